/*
 * Holds the parameters for the create-and-start VDB action, set through a Lombok builder that also
 * carries ip and token from ApiData. getData takes the parent's IP and TOKEN map and adds fifteen
 * upper-case keys, one per field here. Each key is written even when its field was never set, in
 * which case its value is null.
 */
package com.valnetra.server.script.generation.context;

import java.util.Map;

import lombok.experimental.SuperBuilder;

@SuperBuilder
public class CreateAndStartVdbData extends ApiData {
    private final String vdbName;
    private final String sid;
    private final String dbPort;
    private final String dstDbHomeId;
    private final String parallelProcesses;
    private final String giId;
    private final String snapshotId;
    private final String volumeDescription;
    private final String volumeRefreshInterval;
    private final String vdbDescription;
    private final String advancedParams;
    private final String racInstances;
    private final String datafileRenameFrom;
    private final String datafileRenameTo;
    private final String oraclePitrParameters;

    @Override
    public Map<String, String> getData() {
        // Relies on the parent returning a new mutable map on each call. The puts below extend
        // that map.
        Map<String, String> data = super.getData();
        data.put("VDB_NAME", vdbName);
        data.put("SID", sid);
        data.put("DB_PORT", dbPort);
        data.put("DST_DB_HOME_ID", dstDbHomeId);
        data.put("PARALLEL_PROCESSES", parallelProcesses);
        data.put("GI_ID", giId);
        data.put("SNAPSHOT_ID", snapshotId);
        data.put("VOLUME_DESCRIPTION", volumeDescription);
        data.put("VOLUME_REFRESH_INTERVAL", volumeRefreshInterval);
        data.put("VDB_DESCRIPTION", vdbDescription);
        data.put("ADVANCED_PARAMS", advancedParams);
        data.put("RAC_INSTANCES", racInstances);
        data.put("DATAFILE_RENAME_FROM", datafileRenameFrom);
        data.put("DATAFILE_RENAME_TO", datafileRenameTo);
        data.put("ORACLE_PITR_PARAMETERS", oraclePitrParameters);
        return data;
    }
}
