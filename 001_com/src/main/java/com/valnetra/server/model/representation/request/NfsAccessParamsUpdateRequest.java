/*
 * Carries one required enabled flag for updating NFS access, with Lombok generating its
 * constructors, accessors, equality and string form.
 */
package com.valnetra.server.model.representation.request;

import javax.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Object to describe update NFS access on obligatory parameters
 */
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class NfsAccessParamsUpdateRequest {

    /**
     * Boxed so that a missing value stays null, which Bean Validation then rejects with the given
     * message.
     */
    @NotNull(message = "Must not be null")
    @Getter @Setter
    private Boolean isEnabled;
    

}
