/*
 * Immutable value describing a file system by its ids, name, capacity in GiB, compression and a
 * dropped flag. Instances come only from the static factories, because the all-args constructor is
 * private. The Bean Validation annotations are checked only when a validator runs, not by the
 * factories.
 */
package com.valnetra.server.model;

import javax.annotation.Nullable;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class FsxFileSystem {

    /**
     * Builds an entry flagged as dropped that keeps only the given id, placed in rootId; the other
     * strings are null and both capacities are zero.
     */
    public static FsxFileSystem droppedFileSystem(String resourceId) {
       return of(null, resourceId, null, 0, 0d, null, true);
    }

    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(fs-[0-9a-f]{8,})$", message = "Should not be empty. Length Constraints: Minimum length of 11. " +
                    "Maximum length of 21")
    private final String fileSystemId;

    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(fsvol-[0-9a-f]{17,})$", message = "Should not be empty. Size must be 23")
    private final String rootId;

    @NotNull(message = "Should not be empty.")
    private final String name;

    @Min(value = 64, message = "Minimum storage capacity is 64 GibiByte")
    @Max(value = 512_000,  message= "Maximum storage capacity is 512 Tebibytes ")
    private final int capacityGiB;

    @Min(value = 0, message = "Minimum value of used capacity is 0 in GibiByte")
    @Max(value = 512_000, message = "Maximum of used capacity is 512 Tebibytes ")
    private final double usedCapacityGiB;

    @Nullable
    private final String compressionType;

    private final boolean isDropped;

    /**
     * Passes every argument straight through without checks.
     */
    public static FsxFileSystem of(
            String fileSystemId
            , String rootId
            , String name
            , int capacityGiB
            , double usedCapacityGiB
            , @Nullable String compressionType
            , boolean isDropped) {
        return new FsxFileSystem(fileSystemId, rootId, name, capacityGiB, usedCapacityGiB, compressionType, isDropped);
    }
}
