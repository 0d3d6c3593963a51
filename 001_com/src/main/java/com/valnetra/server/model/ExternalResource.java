/*
 * Mutable bean carrying one external resource id, with Lombok accessors and constructors.
 */
package com.valnetra.server.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ExternalResource {
    private String externalResourceId;

}
