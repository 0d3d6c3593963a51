/*
 * Carries a single sync type value as a request parameter object.
 */
package com.valnetra.server.model.representation.request;

import com.valnetra.server.enums.ZfsSyncType;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@Data
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ZfsSyncParameters {
    /**
     * Left null when built through the no-arg constructor.
     */
    private ZfsSyncType zfsSyncType;
}
