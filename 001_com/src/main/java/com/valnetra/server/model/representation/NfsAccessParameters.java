/*
 * Carries one nullable Boolean telling whether NFS access is enabled.
 */
package com.valnetra.server.model.representation;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class NfsAccessParameters {
    private Boolean isEnabled;
}
