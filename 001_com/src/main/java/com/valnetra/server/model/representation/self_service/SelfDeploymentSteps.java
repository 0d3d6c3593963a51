/*
 * Records the progress of a self-service deployment, where each step field stays null until that
 * step has produced a result. Lombok generates the builder, both constructors, the accessors, and
 * equality over every field. The toString method reads only the null state of ten of these fields
 * to list numbered steps as run or not run.
 */
package com.valnetra.server.model.representation.self_service;

import com.valnetra.server.enums.DatabaseType;
import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.List;

/**
 * With toBuilder enabled, toBuilder() copies the current field values into a builder, so a variant
 * can differ in just one step.
 */
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@EqualsAndHashCode
public class SelfDeploymentSteps {
    DatabaseType databaseType;

    /**
     * Instances made through the builder start at true unless this is set explicitly.
     */
    @Builder.Default
    boolean showPasswordChange = true;

    StoragePoolStep storagePool;

    AgentStep giAgent;

    AgentStep dstAgent;

    BackupFolderStep backupFolderStep;

    /**
     * Jackson skips this list when writing or reading JSON, but it still counts in equals and
     * hashCode.
     */
    @JsonIgnore
    List<MssqlBackupFolderDatabaseList> backupFolderDatabaseList;

    CreateOracleSourceDatabaseStep oracleSourceDatabase;

    CreateMssqlDatabaseStep mssqlSourceDatabase;

    CreateOracleTargetDatabaseStep oracleTargetDatabase;

    CreateMssqlDatabaseStep mssqlTargetDatabase;

    MssqlStorageProtocolStep storageProtocolStep;

    ProvisionOracleVdbStep provisionOracleVdb;

    ProvisionMssqlVdbStep provisionMssqlVdb;

    VolumeStatus createTDE;

    VolumeStatus initialLoad;

    VolumeStatus createVDB;

    StartVdbStep startVDB;


    @Override
    public String toString() {
        // A non-null field is printed as PASSED whatever it holds. For example, if only
        // storagePool is set, the output shows "1.storagePool=PASSED" and every other numbered
        // step as NOT_RUN. Steps 4–6 read only the Oracle fields, and the MSSQL, backup folder and
        // storage protocol fields are not printed.
        return "SelfDeploymentSteps{" +
                "DatabaseType=" + databaseType +
                ", showPasswordChange=" + showPasswordChange +
                ", 1.storagePool=" + (storagePool == null ? "NOT_RUN" : "PASSED") +
                ", 2.giAgent=" + (giAgent == null ? "NOT_RUN" : "PASSED") +
                ", 3.dstAgent=" + (dstAgent == null ? "NOT_RUN" : "PASSED") +
                ", 4.sourceDatabase=" + (oracleSourceDatabase == null ? "NOT_RUN" : "PASSED") +
                ", 5.targetDatabase=" + (oracleTargetDatabase == null ? "NOT_RUN" : "PASSED") +
                ", 6.provisionVdb=" + (provisionOracleVdb == null ? "NOT_RUN" : "PASSED") +
                ", 7.createTDE=" + (createTDE == null ? "NOT_RUN" : "PASSED") +
                ", 8.initialLoad=" + (initialLoad == null ? "NOT_RUN" : "PASSED") +
                ", 9.createVDB=" + (createVDB == null ? "NOT_RUN" : "PASSED") +
                ", 10.startVDB=" + (startVDB == null ? "NOT_RUN" : "PASSED") +
                '}';
    }

}
