/*
 * Wraps a list of advanced template strings, with Lombok accessors and both an empty and a full
 * constructor.
 */
package com.valnetra.server.model.representation;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class UsageMateAdvancedParams {
    private List<String> advancedTemplates;
}
