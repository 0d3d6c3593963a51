/*
 * Report payload with single key/value fields plus a list of rows, each row its own string map;
 * both start empty, and the chained setters return this object.
 */
package com.valnetra.server.model.representation.response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class ReportResponse {
    private Map<String, String> fields = new HashMap<>();
    private List<Map<String, String>> listableFields = new ArrayList<>();
}
