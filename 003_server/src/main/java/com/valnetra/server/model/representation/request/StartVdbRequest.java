/*
 * Carries the settings for starting a VDB. Validation annotations require a non-blank name of at
 * most 50 characters and a non-blank volume ID. Every other field is optional and may have a
 * default. Lombok generates the accessors, equality and toString.
 */
package com.valnetra.server.model.representation.request;

import com.valnetra.server.model.OraclePitrParameters;
import com.valnetra.server.model.VdbRefreshMetadata;
import com.valnetra.server.model.VolumeAdvancedParameter;

import java.util.Collections;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class StartVdbRequest {

    /**
     * The whole name must match. The lookahead rejects all-whitespace values such as "   ". The
     * length is 1 to 50 characters, so 51 characters fail. "." does not match line breaks.
     */
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).{1,50}", message = "Should not be empty. Size must be between 1 and 50")
    @Getter
    @Setter
    private String name;

    @Getter
    @Setter
    private String description;

    /**
     * Same blank check as name, but no upper length limit.
     */
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    @Getter
    @Setter
    private String volumeId;

    @Getter
    @Setter
    private String dstDbHomeId;

    @Getter
    @Setter
    private String dbSid;

    @Getter
    @Setter
    private int dbPort;

    /**
     * Defaults to an immutable empty list, so reading it before any setter gives an empty list
     * rather than null, but adding to that default throws.
     */
    @Getter
    @Setter
    private List<VolumeAdvancedParameter> advancedParams = Collections.emptyList();

    @Getter
    @Setter
    private List<String> racInstances;

    /**
     * Stays 4 unless set or passed to the all-args constructor.
     */
    @Getter
    @Setter
    private int parallelProcesses = 4;

    /**
     * The rename pair defaults to empty strings, not null.
     */
    @Getter
    @Setter
    private String datafileRenameFrom = "";

    @Getter
    @Setter
    private String datafileRenameTo = "";

    @Getter
    @Setter
    private OraclePitrParameters oraclePitrParameters;

    @Getter
    @Setter
    private String mainPoolVdbCustomId;

    @Getter
    @Setter
    private VdbRefreshMetadata vdbRefreshMetadata;

    @Getter
    @Setter
    private String stoppedVdbVolumeId;

    /**
     * Sets only these five fields. The others keep their initializers, for example
     * parallelProcesses 4 and dbPort 0.
     */
    public StartVdbRequest(String name, String description, String volumeId, String dstDbHomeId, String dbSid) {
        this.name = name;
        this.description = description;
        this.volumeId = volumeId;
        this.dstDbHomeId = dstDbHomeId;
        this.dbSid = dbSid;
    }
}
