/*
 * Request body naming a file system to validate, where each field must pass both a null check and
 * a regex before the request is accepted.
 */
package com.valnetra.server.model.representation.request;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

@AllArgsConstructor
@Getter
@EqualsAndHashCode
@ToString
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ValidateFsxPoolRequest {
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(fs-[0-9a-f]{8,})$", message = "Should not be empty. Length Constraints: Minimum length of 11. Maximum length of 21")
    private String fileSystemId;

    /**
     * The negative lookahead rejects blank input, so "   " fails but " x" passes.
     */
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    private String clientRequestID;

}
