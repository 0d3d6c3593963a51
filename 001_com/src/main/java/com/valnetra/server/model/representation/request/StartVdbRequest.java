/*
 * Request body describing a VDB start, mapped from JSON through Lombok-generated accessors and
 * constructors. Bean Validation checks only name and volumeId. The hand-written five-argument
 * constructor fills the identity fields and leaves the rest at their declared defaults. The
 * defaults are an empty advanced-parameter list, four parallel processes and empty rename
 * patterns; the all-arguments constructor replaces every default with the caller's values.
 */
package com.valnetra.server.model.representation.request;

import com.valnetra.server.model.OraclePitrParameters;
import com.valnetra.server.model.VdbRefreshMetadata;
import com.valnetra.server.model.VolumeAdvancedParameter;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class StartVdbRequest {

    @ApiModelProperty(value = "The name of the VDB to be started. Changing this name will effectively change the VDB name", example = "vdb1")
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).{1,50}", message = "Should not be empty. Size must be between 1 and 50")
    private String name;

    @ApiModelProperty(value = "A description for the VDB.", example = "This is a test VDB for development")
    private String description;

    @ApiModelProperty(value = "Id of the VDB.\n" +
            "The ID for VDB is generated during call POST: v1/vdb\n" +
            "All ID's with their corresponding VDB can be fetched using GET: v1/lvm/volumes_tree", example = "00000017")
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    private String volumeId;

    @ApiModelProperty(value = "ID of existing target DB Home.\n" +
            "This ID is generated during call POST: v1/databases/dst_db_home. All ID's with their corresponding target database homes can be fetched using GET: v1/databases/dst_db_homes/{dstAgentId}", example = "00000023")
    private String dstDbHomeId;

    @ApiModelProperty(value = "Database name/Oracle SID", example = "ORCL")
    private String dbSid;

    @ApiModelProperty(value = "Database port", example = "1521")
    private int dbPort;

    @ApiModelProperty("A list of advanced parameters for the VDB")
    private List<VolumeAdvancedParameter> advancedParams = new ArrayList<>();

    @ApiModelProperty(value = "A list of RAC instances for the VDB.", example = "[\"ORCL1\", \"ORCL2\"]" )
    private List<String> racInstances;

    @ApiModelProperty(value = "The number of parallel processes to use during VDB start", example = "4" )
    private int parallelProcesses = 4;

    @ApiModelProperty(value = "The 'from' pattern for renaming datafiles.", example = "dataprod")
    private String datafileRenameFrom = "";

    @ApiModelProperty(value = "The 'to' pattern for renaming datafiles.", example = "datatest")
    private String datafileRenameTo = "";

    @ApiModelProperty("Parameters for Oracle Point-in-Time Recovery (PITR).")
    private OraclePitrParameters oraclePitrParameters;

    @ApiModelProperty(value = "The custom path on the main pool for this VDB", example = "vdb1path")
    private String mainPoolVdbCustomId;

    @ApiModelProperty("Configuration for VDB refresh operations")
    private VdbRefreshMetadata vdbRefreshMetadata;

    @ApiModelProperty(value = "The ID of the previously stopped VDB. Required for refresh VDB operation, " +
            "so after the refresh, the new VDB will copy all properties from the old VDB", example = "00000017" )
    private String stoppedVdbVolumeId;

    /**
     * Sets only these five fields, so dbPort stays 0, racInstances and oraclePitrParameters stay
     * null, and the list, process-count and rename defaults remain.
     */
    public StartVdbRequest(String name, String description, String volumeId, String dstDbHomeId, String dbSid) {
        super();
        this.name = name;
        this.description = description;
        this.volumeId = volumeId;
        this.dstDbHomeId = dstDbHomeId;
        this.dbSid = dbSid;
    }
}
