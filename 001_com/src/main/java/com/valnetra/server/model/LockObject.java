package com.valnetra.server.model;

import com.valnetra.server.enums.LockActionEnum;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What a lock holds: an internal resource for the given actions, and/or an external resource as a whole.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class LockObject {
    private InternalResource internalResource;
    private ExternalResource externalResource;
    private Set<LockActionEnum> lockActions;
}
