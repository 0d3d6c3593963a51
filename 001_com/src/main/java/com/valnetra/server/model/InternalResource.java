package com.valnetra.server.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A resource of the server itself (volume, snapshot, pool...) that a lock holds by its ID.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class InternalResource {
    private String resourceId;
}
