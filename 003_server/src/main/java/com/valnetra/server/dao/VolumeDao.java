/*
 * Defines the persistence layer for volumes, snapshots, internal snapshots, virtual databases,
 * per-volume advanced parameters and VDB masking records as a Jdbi SQL Object interface. SQL is
 * assembled from string constants, and Jdbi generates the bodies of the annotated methods, binding
 * named parameters from @Bind arguments or bean getters. Nested RowMapper classes turn result rows
 * back into model objects. createTables must run before any other method, because every query
 * assumes those tables and the two delete triggers exist.
 */
package com.valnetra.server.dao;

import com.valnetra.server.ServerApp;
import com.valnetra.server.enums.VdbStatus;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.Vdb;
import com.valnetra.server.model.VdbMaskingInfo;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.VolumeAdvancedParameter;
import com.valnetra.server.model.representation.response.VdbWithStatusResponse;
import com.valnetra.server.utils.DBUtils;
import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;
import org.jdbi.v3.sqlobject.config.RegisterRowMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.customizer.BindList;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The UPDATE, DELETE and SELECT constants below are fragments with no WHERE clause, and the
 * methods append their own filter. Running one bare would touch every row of its table.
 * createTables joins the CREATE statements, each ending in a semicolon, into one statement. The
 * volumes and snapshots tables come before the triggers that attach to them, and IF NOT EXISTS
 * lets the whole batch run again on an existing database.
 */
public interface VolumeDao {

    /* VOLUMES */
    public static final String CREATE_TABLE_VOLUMES = "CREATE TABLE IF NOT EXISTS volumes (" +
            "id                 VARCHAR(50) PRIMARY KEY NOT NULL, " +
            "type               VARCHAR(50) NOT NULL, " +
            "name               VARCHAR(50) NOT NULL, " +
            "description        VARCHAR(255), " +
            "parent_id          VARCHAR(50), " +
            "created_at         TIMESTAMP(9) DEFAULT CURRENT_TIMESTAMP(9), " +
            "updated_at         TIMESTAMP, " +
            "source_path        VARCHAR(255), " +
            "target_path        VARCHAR(255), " +
            "snapshot_interval  SMALLINT, " +
            "snapshot_schedule  JSON, " +
            "is_failed          BOOLEAN DEFAULT FALSE, " +
            "last_db_sid        VARCHAR(116), " +
            "last_instance_name VARCHAR(116), " +
            "last_db_home       VARCHAR(50)," +
            "last_db_port       INT, " +
            "notification_msg   VARCHAR(255), " +
            "iqn                VARCHAR(255), " +
            "is_masked          BOOLEAN DEFAULT FALSE, " +
            "encryption         BOOLEAN DEFAULT FALSE, " +
            "db_size            BIGINT NOT NULL DEFAULT -1, " +
            "startActivationTime       BIGINT NOT NULL DEFAULT -1, " +
            "endActivationTime         BIGINT NOT NULL DEFAULT -1, " +
            "db_size_error_desc VARCHAR(3000), " +
            "db_scan_enabled         BOOLEAN " +
            "); ";

    /**
     * VolumeMapper reads these columns by their table-qualified labels, so a column removed here
     * breaks mapping for every volume query built on this constant. The trailing space after FROM
     * lets callers append WHERE or INNER JOIN directly, as getVolumesBySrcPaths and
     * getVolumesByRoleId do.
     */
    public static final String SELECT_FROM_VOLUMES =
            "SELECT " +
            "volumes.id, " +
            "volumes.type, " +
            "volumes.name, " +
            "volumes.description, " +
            "volumes.parent_id, " +
            "volumes.created_at, " +
            "volumes.updated_at, " +
            "volumes.source_path, " +
            "volumes.target_path, " +
            "volumes.snapshot_interval, " +
            "volumes.encryption, "+
            "volumes.is_failed, " +
            "volumes.snapshot_schedule, " +
            "volumes.last_db_sid, " +
            "volumes.last_instance_name, " +
            "volumes.last_db_home, " +
            "volumes.last_db_port, " +
            "volumes.notification_msg, " +
            "volumes.iqn, " +
            "volumes.is_masked,  "+
            "volumes.db_size, "+
            "volumes.db_size_error_desc, " +
            "volumes.startActivationTime, " +
            "volumes.endActivationTime, " +
            "volumes.db_scan_enabled " +

            "FROM volumes ";

    /**
     * Only rows with a positive db_size count toward the sum. New rows start at -1 from
     * INSERT_INTO_VOLUMES, and rows at -2 are matched by FIND_FORBIDDEN_GI_VOLUMES, so neither
     * adds anything. For example, three listed-type volumes with sizes 100, -1 and 250 give 350.
     */
    public static final String TOTAL_GI_DB_SIZES =
            "SELECT SUM(v.db_size) AS total_db_size " +
                    " FROM volumes v " +
                    " where v.db_size > 0 " +
                    " and v.type in ('GI_LIVE', 'GI_RMAN', 'GI_RMAN_STANDBY','GI_RAC', 'RDS_ORA_GI_RMAN', 'RDS_MSSQL_GI_BACKUP', 'MSSQL_GI_NATIVE_BACKUP', 'MYSQL_GI_XTRA_BACKUP') ";

    /**
     * Matches only volumes of the listed types whose db_size is exactly -2. findForbiddenGiVolume
     * appends an id filter, so it returns one name or nothing.
     */
    public static final String FIND_FORBIDDEN_GI_VOLUMES =
            "SELECT v.name as gi_name " +
                    " FROM volumes v " +
                    " where v.db_size = -2 " +
                    " and v.type in ('GI_LIVE', 'GI_RMAN', 'GI_RMAN_STANDBY','GI_RAC', 'RDS_ORA_GI_RMAN', 'RDS_MSSQL_GI_BACKUP', 'MSSQL_GI_NATIVE_BACKUP', 'MYSQL_GI_XTRA_BACKUP') ";

    /**
     * db_size is written as the literal -1 rather than bound, so a new volume adds nothing to
     * TOTAL_GI_DB_SIZES until updateVolumeWithDbSize stores a positive value. Several bean
     * properties differ from their columns: failed feeds is_failed, refreshSchedule feeds
     * snapshot_schedule, masked feeds is_masked and encryptionEnabled feeds encryption. Because
     * created_at is listed, the bean's value is stored instead of the column default.
     */
    public static final String INSERT_INTO_VOLUMES = "INSERT INTO volumes " +
            "(id, type, name, description, parent_id, created_at, updated_at, source_path, target_path, snapshot_interval, is_failed, snapshot_schedule, iqn, is_masked, db_size, startActivationTime, endActivationTime, encryption, db_scan_enabled) " +
            "VALUES " +
            "(:id, :type, :name, :description, :parentId, :createdAt, :updatedAt, :sourcePath, :targetPath, :snapshotInterval, :failed, :refreshSchedule, :iqn, :masked, -1, :startActivationTime, :endActivationTime, :encryptionEnabled, :dbScanEnabled)";

    /**
     * id, type, parent_id, created_at, source_path, target_path, db_size and db_size_error_desc
     * are not in this SET list. They keep their insert values or change only through the narrower
     * statements below. Every listed column is overwritten from the bean, including with NULL when
     * a getter returns null.
     */
    public static final String UPDATE_VOLUMES = "UPDATE volumes SET " +
            "volumes.name = :name, " +
            "volumes.description = :description, " +
            "volumes.snapshot_interval = :snapshotInterval, " +
            "volumes.updated_at = :updatedAt, " +
            "volumes.is_failed = :failed, " +
            "volumes.snapshot_schedule = :refreshSchedule, " +
            "volumes.last_db_sid = :lastDbSid, " +
            "volumes.last_instance_name = :lastInstanceName, " +
            "volumes.last_db_home = :lastDbHome, " +
            "volumes.last_db_port = :lastDbPort,"+
            "volumes.notification_msg = :notificationMsg, " +
            "volumes.iqn = :iqn, " +
            "volumes.is_masked = :masked , " +
            "volumes.startActivationTime = :startActivationTime , " +
            "volumes.endActivationTime = :endActivationTime , " +
            "volumes.encryption = :encryptionEnabled, " +
            "volumes.db_scan_enabled = :dbScanEnabled ";

    public static final String UPDATE_VOLUME_WITH_DB_SIZE = "UPDATE volumes SET " +
            "volumes.db_size = :db_size, " +
            "volumes.db_size_error_desc = :db_size_error_desc ";

    /**
     * Although it is grouped with the volume statements, this fragment updates the snapshots
     * table. updateSnapshotWithDbScanResults adds the id filter.
     */
    public static final String UPDATE_SNAPSHOT_WITH_DB_SCAN_RESULTS = "UPDATE snapshots SET " +
            "snapshots.db_scan_status = :db_scan_status, " +
            "snapshots.db_scan_error_desc = :db_scan_error_desc ";

    /**
     * Single-column update, so the masked flag can change without rewriting the other columns that
     * UPDATE_VOLUMES would overwrite from a bean.
     */
    public static final String UPDATE_VOLUMES_IS_MASKED_ONLY = "UPDATE volumes SET volumes.is_masked = :isMasked ";

    /**
     * Single-column update for the failed flag, bound from a plain boolean rather than a bean.
     */
    public static final String UPDATE_VOLUMES_IS_FAILED_ONLY = "UPDATE volumes SET volumes.is_failed = :isFailed ";

    /**
     * Touches only notification_msg. updateVolumeNotification binds it and the id from a Volume
     * bean.
     */
    public static final String UPDATE_VOLUME_NOTIFICATION = "UPDATE volumes SET volumes.notification_msg = :notificationMsg ";

    /**
     * Each row removed through this fragment fires TRG_DELETE_VOLUME once, after the delete.
     */
    public static final String DELETE_FROM_VOLUMES = "DELETE FROM volumes ";

    /* SNAPSHOTS */
    public static final String CREATE_TABLE_SNAPSHOTS = "CREATE TABLE IF NOT EXISTS snapshots (" +
            "id                         VARCHAR(50) PRIMARY KEY NOT NULL, " +
            "parent_id                  VARCHAR(50) NOT NULL, " +
            "source_path                VARCHAR(255) NOT NULL, " +
            "name                       VARCHAR(50), " +
            "description                VARCHAR(255), " +
            "created_at                 TIMESTAMP(9) DEFAULT CURRENT_TIMESTAMP(9), " +
            "is_masked                  BOOLEAN DEFAULT FALSE, " +
            "created_at_db_timestamp    TIMESTAMP(9) DEFAULT CURRENT_TIMESTAMP(9), " +
            "db_scan_status             VARCHAR(50), " +
            " db_scan_error_desc        VARCHAR(3000)" +
            "); ";

    /**
     * Mirrors the first six snapshot columns but has no masking or scan columns. The delete
     * trigger is declared only on snapshots, so removing rows here fires nothing.
     */
    public static final String CREATE_TABLE_SNAPSHOTS_INTERNAL = "CREATE TABLE IF NOT EXISTS snapshots_internal (" +
            "id           VARCHAR(50) PRIMARY KEY NOT NULL, " +
            "parent_id    VARCHAR(50) NOT NULL, " +
            "source_path  VARCHAR(255) NOT NULL, " +
            "name         VARCHAR(50), " +
            "description  VARCHAR(255), " +
            "created_at   TIMESTAMP(9) DEFAULT CURRENT_TIMESTAMP(9) " +
            "); ";

    /**
     * Both created_at and created_at_db_timestamp come from the bean, so the TIMESTAMP(9) defaults
     * do not apply to rows added through this statement.
     */
    public static final String INSERT_INTO_SNAPSHOTS = "INSERT INTO snapshots " +
            "(id, parent_id, name, description, created_at, source_path, is_masked, created_at_db_timestamp, db_scan_status, db_scan_error_desc) " +
            "VALUES " +
            "(:id, :parentId, :name, :description, :createdAt, :sourcePath, :masked, :createdAtDbTimestamp, :dbScanStatus, :dbScanErrorDescription)";

    /**
     * Writes the six columns that snapshots_internal has. SnapshotInternalMapper reads back the
     * same set.
     */
    public static final String INSERT_INTO_SNAPSHOTS_INTERNAL = "INSERT INTO snapshots_internal " +
            "(id, parent_id, name, description, created_at, source_path) " +
            "VALUES " +
            "(:id, :parentId, :name, :description, :createdAt, :sourcePath)";

    /**
     * SnapshotMapper reads these labels. The trailing space after FROM lets getSnapshotsBySrcPaths
     * append WHERE without a leading space.
     */
    public static final String SELECT_FROM_SNAPSHOTS = "SELECT " +
            "snapshots.id, " +
            "snapshots.parent_id, " +
            "snapshots.name, " +
            "snapshots.description, " +
            "snapshots.created_at, " +
            "snapshots.source_path, " +
            "snapshots.is_masked, " +
            "snapshots.created_at_db_timestamp, " +
            "snapshots.db_scan_status, " +
            "snapshots.db_scan_error_desc " +
            "FROM snapshots ";

    /**
     * Column list read by SnapshotInternalMapper. The stray leading space before created_at is
     * harmless inside the SQL.
     */
    public static final String SELECT_FROM_SNAPSHOTS_INTERNAL = "SELECT " +
            "snapshots_internal.id, " +
            "snapshots_internal.parent_id, " +
            "snapshots_internal.name, " +
            "snapshots_internal.description, " +
            " snapshots_internal.created_at, " +
            "snapshots_internal.source_path " +
            "FROM snapshots_internal ";

    /**
     * Rows removed through this fragment fire TRG_DELETE_SHARE once per row.
     */
    public static final String DELETE_FROM_SNAPSHOTS = "DELETE FROM snapshots ";

    /**
     * No trigger is attached to snapshots_internal, so these deletes have no side effects beyond
     * the table.
     */
    public static final String DELETE_FROM_SNAPSHOTS_INTERNAL = "DELETE FROM snapshots_internal ";

    /* VIRTUAL DATABASES */
    public static final String CREATE_TABLE_VDBS = "CREATE TABLE IF NOT EXISTS vdbs (" +
            "id               VARCHAR(50) PRIMARY KEY NOT NULL, " +
            "volume_id        VARCHAR(50), " +
            "name             VARCHAR(50) NOT NULL, " +
            "description      VARCHAR(255), " +
            "created_at       TIMESTAMP(9) DEFAULT CURRENT_TIMESTAMP(9), " +
            "dst_ora_home_id  VARCHAR(10), " +
            "ora_sid          VARCHAR(116), " +
            "instance_name    VARCHAR(116), " +
            "db_port          INT, " +
            "dst_path_suffix  VARCHAR(23), " +
            "pitr_time        VARCHAR(50), " +
            "dnfs_enabled     BOOLEAN DEFAULT FALSE" +
            "); ";

    /**
     * VdbMapper reads every one of these labels, including pitr_time and dnfs_enabled.
     */
    public static final String SELECT_FROM_VDBS = "SELECT " +
            "vdbs.id, " +
            "vdbs.volume_id, " +
            "vdbs.name, " +
            "vdbs.description, " +
            "vdbs.created_at, " +
            "vdbs.dst_ora_home_id, " +
            "vdbs.ora_sid, " +
            "vdbs.instance_name, " +
            "vdbs.db_port, " +
            "vdbs.dst_path_suffix, " +
            "vdbs.pitr_time, " +
            "vdbs.dnfs_enabled " +
            "FROM vdbs ";

    /**
     * Bean property names differ from the columns: dstDbHomeId goes to dst_ora_home_id and dbSid
     * goes to ora_sid.
     */
    public static final String INSERT_INTO_VDBS = "INSERT INTO vdbs " +
            "(id, volume_id, name, description, created_at, dst_ora_home_id, ora_sid, instance_name, db_port, dst_path_suffix, pitr_time, dnfs_enabled) " +
            "VALUES " +
            "(:id, :volumeId, :name, :description, :createdAt, :dstDbHomeId, :dbSid, :instanceName, :dbPort, :dstPathSuffix, :pitrTime, :dnfsEnabled)";

    /**
     * pitr_time and dnfs_enabled are absent from this SET list, so updateVdb leaves them at their
     * insert values.
     */
    public static final String UPDATE_VDBS = "UPDATE vdbs SET " +
            "vdbs.volume_id = :volumeId, " +
            "vdbs.name = :name, " +
            "vdbs.description = :description, " +
            "vdbs.created_at = :createdAt, " +
            "vdbs.dst_ora_home_id = :dstDbHomeId, " +
            "vdbs.ora_sid = :dbSid, " +
            "vdbs.instance_name = :instanceName, " +
            "vdbs.db_port = :dbPort, " +
            "vdbs.dst_path_suffix = :dstPathSuffix ";

    /**
     * Plain delete with no trigger. The vdb_masking_info rows keyed by the same vdb id are not
     * removed by it.
     */
    public static final String DELETE_FROM_VDBS = "DELETE FROM vdbs ";

    /*  VOLUME ADVANCED PARAMETERS */
    public static final String CREATE_TABLE_ADVANCED_PARAMETERS = "CREATE TABLE IF NOT EXISTS advanced_params (" +
            "volume_id  VARCHAR(50) NOT NULL, " +
            "name       VARCHAR(50) NOT NULL, " +
            "value      VARCHAR(255) NOT NULL" +
            "); ";

    /**
     * advanced_params has no primary key or unique index, so a volume can hold the same parameter
     * name more than once if it is inserted twice.
     */
    public static final String SELECT_FROM_ADVANCED_PARAMETERS = "SELECT " +
            "advanced_params.volume_id, " +
            "advanced_params.name, " +
            "advanced_params.value " +
            "FROM advanced_params ";

    /**
     * Inserts unconditionally. An existing (volume_id, name) pair gains a second row instead of
     * being replaced.
     */
    public static final String INSERT_INTO_ADVANCED_PARAMETERS =
            "INSERT INTO advanced_params (volume_id, name, value) VALUES (:volumeId, :name, :value)";

    /**
     * updateAdvancedParameter filters on the same :name it assigns, so in practice only value
     * changes, and every duplicate row for that pair is updated together.
     */
    public static final String UPDATE_ADVANCED_PARAMETERS = "UPDATE advanced_params SET " +
            "advanced_params.name = :name, " +
            "advanced_params.value = :value ";

    /**
     * deleteAllAdvancedParams uses this as is. The other two delete methods narrow it by volume,
     * or by volume and name.
     */
    public static final String DELETE_FROM_ADVANCED_PARAMETERS = "DELETE FROM advanced_params ";

    /* TRIGGERS */
    public static final String CREATE_TRIGGER_ON_DELETE_VOLUME = "CREATE TRIGGER IF NOT EXISTS TRG_DELETE_VOLUME AFTER DELETE ON volumes FOR EACH ROW CALL \"com.valnetra.server.dao.triggers.OnVolumeDeleteTrigger\"; ";

    /**
     * Like the volume trigger, this names a Java class in quotes that the database calls for each
     * deleted row. createTables places both triggers after the volumes and snapshots tables so the
     * targets exist.
     */
    public static final String CREATE_TRIGGER_ON_DELETE_SHARE = "CREATE TRIGGER IF NOT EXISTS TRG_DELETE_SHARE AFTER DELETE ON snapshots FOR EACH ROW CALL \"com.valnetra.server.dao.triggers.OnShareDeleteTrigger\"; ";

    /* MASKING */
    public static final String CREATE_TABLE_VDB_MASKING_INFO = "CREATE TABLE IF NOT EXISTS vdb_masking_info (" +
            "vdb_id           VARCHAR(50) NOT NULL, " +
            "endpoint_id      VARCHAR(50) NOT NULL, " +
            "data_model_id    VARCHAR(50) NOT NULL, " +
            "policy_id        VARCHAR(50) NOT NULL, " +
            "pid              VARCHAR(50) NOT NULL, " +
            "created_at       TIMESTAMP(9) DEFAULT CURRENT_TIMESTAMP(9)" +
            "); " +
            " CREATE UNIQUE INDEX IF NOT EXISTS MASKING_VDB_INFO_VDB_ID_UNQ ON vdb_masking_info (vdb_id); ";

    /**
     * The unique index on vdb_id allows one row per VDB, so a second insert for the same vdb id
     * fails. Existing rows are changed with updateVdbMaskingInfo.
     */
    public static final String INSERT_INTO_VDB_MASKING_INFO = "INSERT INTO vdb_masking_info " +
            "(vdb_id, endpoint_id, data_model_id, policy_id, pid, created_at) " +
            "VALUES " +
            "(:vdbId, :endpointId, :dataModelId, :policyId, :pid, :createdAt)";

    /**
     * vdb_id and created_at are not reassigned. The caller appends the vdb_id filter.
     */
    public static final String UPDATE_VDB_MASKING_INFO_ALL_FIELDS =
            "UPDATE vdb_masking_info set " +
                    "vdb_masking_info.endpoint_id = :endpointId, " +
                    "vdb_masking_info.data_model_id = :dataModelId, " +
                    "vdb_masking_info.policy_id = :policyId, " +
                    "vdb_masking_info.pid = :pid ";

    /**
     * deleteVdbMaskingInfo appends a vdb_id filter, which removes at most one row because of the
     * unique index.
     */
    public static final String DELETE_FROM_VDB_MASKING_INFO = "DELETE FROM vdb_masking_info ";

    /**
     * VdbMaskingInfoMapper reads these six labels.
     */
    public static final String SELECT_FROM_VDB_MASKING_INFO =
            "SELECT " +
                    "vdb_masking_info.vdb_id, " +
                    "vdb_masking_info.endpoint_id, " +
                    "vdb_masking_info.data_model_id, " +
                    "vdb_masking_info.policy_id, " +
                    "vdb_masking_info.pid, " +
                    "vdb_masking_info.created_at " +
                    "FROM vdb_masking_info ";

    /* VOLUMES */
    @SqlUpdate(CREATE_TABLE_VOLUMES
            + CREATE_TABLE_SNAPSHOTS
            + CREATE_TABLE_SNAPSHOTS_INTERNAL
            + CREATE_TABLE_VDBS
            + CREATE_TABLE_ADVANCED_PARAMETERS
            + CREATE_TRIGGER_ON_DELETE_VOLUME
            + CREATE_TRIGGER_ON_DELETE_SHARE
            + CREATE_TABLE_VDB_MASKING_INFO)
    void createTables();

    /**
     * Returns the number of rows inserted. A duplicate id fails on the primary key instead of
     * returning 0.
     */
    @SqlUpdate(INSERT_INTO_VOLUMES)
    int addVolume(@BindBean Volume volume);

    /**
     * Returns the count of rows matched by id, so 0 means no volume with that id exists.
     */
    @SqlUpdate(UPDATE_VOLUMES +
            " WHERE volumes.id = :id")
    int updateVolume(@BindBean Volume volume);

    /**
     * Stores the measured size and its error text for one volume. A positive size makes the volume
     * count in getTotalGiDbSizes, and -2 makes it match findForbiddenGiVolume.
     */
    @SqlUpdate(UPDATE_VOLUME_WITH_DB_SIZE +
            " WHERE volumes.id = :volumeId")
    int updateVolumeWithDbSize(@Bind("volumeId") String volumeId, @Bind("db_size") long dbSize, @Bind("db_size_error_desc") String dbSizeErrorDesc);

    /**
     * Writes the scan status and error text onto one snapshot, returning 0 when the id is unknown.
     */
    @SqlUpdate(UPDATE_SNAPSHOT_WITH_DB_SCAN_RESULTS +
            " WHERE snapshots.id = :snapshotId")
    int updateSnapshotWithDbScanResults(@Bind("snapshotId") String snapshotId,
            @Bind("db_scan_status") String dbScanStatus, @Bind("db_scan_error_desc") String dbScanErrorDesc);

    /**
     * Changes only is_masked for the given volume id.
     */
    @SqlUpdate(UPDATE_VOLUMES_IS_MASKED_ONLY +
            " WHERE volumes.id = :volumeId")
    int updateVolumeMaskedFlag(@Bind("volumeId") String volumeId,
                               @Bind("isMasked") boolean isMasked);

    /**
     * Changes only is_failed for the given volume id.
     */
    @SqlUpdate(UPDATE_VOLUMES_IS_FAILED_ONLY +
            " WHERE volumes.id = :volumeId")
    int updateVolumeFailedFlag(@Bind("volumeId") String volumeId,
                               @Bind("isFailed") boolean isFailed);

    /**
     * Reads only getId and getNotificationMsg from the bean. Every other field of the passed
     * Volume is ignored.
     */
    @SqlUpdate(UPDATE_VOLUME_NOTIFICATION +
            " WHERE volumes.id = :id")
    int updateVolumeNotification(@BindBean Volume volume);

    /**
     * Loads every volume with no ordering.
     */
    @SqlQuery(SELECT_FROM_VOLUMES)
    @RegisterRowMapper(VolumeMapper.class)
    List<Volume> getAllVolumes();

    /**
     * Sum of positive sizes over the listed GI volume types, as described in TOTAL_GI_DB_SIZES.
     */
    @SqlQuery(TOTAL_GI_DB_SIZES)
    long getTotalGiDbSizes();

    /**
     * Returns the volume's name when that id is one of the listed types and its db_size is -2.
     * Otherwise the query yields no row.
     */
    @SqlQuery(FIND_FORBIDDEN_GI_VOLUMES + " AND v.id = :volumeId")
    String findForbiddenGiVolume(@Bind("volumeId") String giVolumeId);

    /**
     * Looks up one volume by primary key.
     */
    @SqlQuery(SELECT_FROM_VOLUMES +
            " WHERE volumes.id = :volumeId")
    @RegisterRowMapper(VolumeMapper.class)
    Volume getVolume(@Bind("volumeId") String volumeId);

    /**
     * Walks upward from the given volume. At each step it finds the snapshot whose id equals the
     * current row's PARENT_ID, then the volume owning that snapshot, raising LEVEL by one. The
     * highest level is returned. Example: C has parent snapshot S2, S2 belongs to B, B has parent
     * snapshot S1, and S1 belongs to A, which has none. That gives C=0, B=1 and A=2, so A is
     * returned. A volume with no parent snapshot returns itself, and an unknown id yields no row.
     */
    @SqlQuery("WITH " +
            "LINK(ID, PARENT_ID, LEVEL) AS (" +
            " SELECT v.ID, v.PARENT_ID, 0" +
            " FROM VOLUMES v" +
            " WHERE v.ID = :volumeId" +
            " UNION ALL" +
            " SELECT v.ID, v.PARENT_ID, LEVEL + 1" +
            " FROM VOLUMES v, SNAPSHOTS s, LINK l" +
            " WHERE" +
            " s.ID = l.PARENT_ID and" +
            " v.ID = s.PARENT_ID" +
            " )" +
            " SELECT v.*" +
            " from VOLUMES v" +
            " WHERE v.ID =" +

            " (SELECT ID " +

            " FROM LINK ORDER BY LEVEL DESC LIMIT 1)")
    @RegisterRowMapper(VolumeMapper.class)
    Volume getTopVolume(@Bind("volumeId") String volumeId);

    /**
     * Unlike getTopVolume, this recursion links volumes to volumes directly. Level 0 is every
     * volume whose PARENT_ID equals the argument, and each further level takes volumes whose
     * PARENT_ID equals an id already found. The argument's own row is not included. Ordering by
     * LEVEL lists nearer descendants before deeper ones.
     */
    @SqlQuery("WITH RECURSIVE CHILDREN(ID, PARENT_ID, LEVEL) AS (" +
            " SELECT v.ID, v.PARENT_ID, 0" +
            " FROM VOLUMES v" +
            " WHERE v.PARENT_ID = :parentId" +
            " UNION ALL" +
            " SELECT v.ID, v.PARENT_ID, c.LEVEL + 1" +
            " FROM VOLUMES v" +
            " JOIN CHILDREN c ON v.PARENT_ID = c.ID" +
            " )" +
            " SELECT v.*" +
            " FROM VOLUMES v" +
            " JOIN CHILDREN c ON v.ID = c.ID" +
            " ORDER BY c.LEVEL")
    @RegisterRowMapper(VolumeMapper.class)
    List<Volume> getChildrenVolumes(@Bind("parentId") String parentId);

    /**
     * Direct children only. Deeper descendants come from getChildrenVolumes.
     */
    @SqlQuery(SELECT_FROM_VOLUMES +
            " WHERE volumes.parent_id = :parentId")
    @RegisterRowMapper(VolumeMapper.class)
    List<Volume> getVolumesByParentId(@Bind("parentId") String parentId);

    /**
     * Finds a child volume by name under one parent.
     */
    @SqlQuery(SELECT_FROM_VOLUMES +
            " WHERE volumes.parent_id = :parentId" +
            " AND volumes.name = :name")
    @RegisterRowMapper(VolumeMapper.class)
    Volume getVolumeByParentIdAndName(@Bind("parentId") String parentId, @Bind("name") String name);

    /**
     * Same SQL as getVolumesByParentId, with the argument bound under a different name.
     */
    @SqlQuery(SELECT_FROM_VOLUMES +
            " WHERE volumes.parent_id = :volumeId")
    @RegisterRowMapper(VolumeMapper.class)
    List<Volume> getVolumeChildren(@Bind("volumeId") String volumeId);

    @SqlQuery(SELECT_FROM_VOLUMES + "WHERE source_path IN (<srcPaths>)")
    @RegisterRowMapper(VolumeMapper.class)
    List<Volume> getVolumesBySrcPaths(@BindList("srcPaths") List<String> srcPaths);

    /**
     * Fires TRG_DELETE_VOLUME for every row removed.
     */
    @SqlUpdate(DELETE_FROM_VOLUMES)
    int deleteAllVolumes();

    /**
     * Removes the volume row, which fires the delete trigger. Advanced parameters and vdbs rows
     * for the volume are left to their own delete methods.
     */
    @SqlUpdate(DELETE_FROM_VOLUMES + " WHERE volumes.id = :volumeId")
    int deleteVolume(@Bind("volumeId") String volumeId);

    /* SNAPSHOTS */
    @SqlUpdate(INSERT_INTO_SNAPSHOTS)
    int addSnapshot(@BindBean Snapshot snapshot);

    /**
     * Writes to snapshots_internal only, so nothing appears in the regular snapshot queries.
     */
    @SqlUpdate(INSERT_INTO_SNAPSHOTS_INTERNAL)
    int addSnapshotInternal(@BindBean Snapshot snapshot);

    /**
     * Loads every snapshot without the shared flag, since this query selects no shared column.
     */
    @SqlQuery(SELECT_FROM_SNAPSHOTS)
    @RegisterRowMapper(SnapshotMapper.class)
    List<Snapshot> getAllSnapshots();

    /**
     * Maps with SnapshotInternalMapper because the labels carry the snapshots_internal prefix.
     */
    @SqlQuery(SELECT_FROM_SNAPSHOTS_INTERNAL)
    @RegisterRowMapper(SnapshotInternalMapper.class)
    List<Snapshot> getAllSnapshotsInternal();

    /**
     * Single snapshot by id, without the shared flag.
     */
    @SqlQuery(SELECT_FROM_SNAPSHOTS + " WHERE snapshots.id = :snapshotId")
    @RegisterRowMapper(SnapshotMapper.class)
    Snapshot getSnapshot(@Bind("snapshotId") String snapshotId);

    /**
     * Single internal snapshot by id.
     */
    @SqlQuery(SELECT_FROM_SNAPSHOTS_INTERNAL + " WHERE snapshots_internal.id = :snapshotId")
    @RegisterRowMapper(SnapshotInternalMapper.class)
    Snapshot getSnapshotInternal(@Bind("snapshotId") String snapshotId);

    /**
     * Adds a computed shared column that is true when at least one roles_shares row for this
     * snapshot joins to an existing role. SnapshotMapper reads it only when the column is present.
     * Rows come newest first.
     */
    @SqlQuery("SELECT " +
            "snapshots.id, " +
            "snapshots.parent_id, " +
            "snapshots.name, " +
            "snapshots.description, " +
            "snapshots.created_at, " +
            "snapshots.source_path, " +
            "snapshots.is_masked, " +
            "snapshots.created_at_db_timestamp, " +
            "snapshots.db_scan_status, " +
            "snapshots.db_scan_error_desc, " +
            " (SELECT count(*) > 0 FROM roles_shares INNER JOIN ROLES roles ON roles.id = roles_shares.role_id WHERE roles_shares.snapshot_id = snapshots.id) shared " +
            "FROM snapshots" +
            " WHERE snapshots.parent_id = :parentId " +
            " ORDER BY snapshots.created_at DESC")
    @RegisterRowMapper(SnapshotMapper.class)
    List<Snapshot> getSnapshotsByParentIdWithSharedInfo(@Bind("parentId") String parentId);

    /**
     * Oldest first, the reverse of getSnapshotsByParentIdWithSharedInfo.
     */
    @SqlQuery(SELECT_FROM_SNAPSHOTS + " WHERE snapshots.parent_id = :parentId ORDER BY snapshots.created_at")
    @RegisterRowMapper(SnapshotMapper.class)
    List<Snapshot> getSnapshotsByParentId(@Bind("parentId") String parentId);

    /**
     * Newest snapshot of the parent, taken as the first row of a descending sort.
     */
    @SqlQuery(SELECT_FROM_SNAPSHOTS + " WHERE snapshots.parent_id = :parentId ORDER BY snapshots.created_at DESC LIMIT 1")
    @RegisterRowMapper(SnapshotMapper.class)
    Snapshot getLatestSnapshotByParentId(@Bind("parentId") String parentId);

    /**
     * Returns the number of snapshot rows under the parent, or 0 when it has none.
     */
    @SqlQuery("SELECT count(id) FROM snapshots WHERE snapshots.parent_id = :parentId")
    int getSnapshotsCountByParentId(@Bind("parentId") String parentId);

    /**
     * Returns the parent's snapshots created strictly after createdAt, other than snapshotId,
     * oldest first. Example: snapshots at 10:00, 10:05 and 10:10 with createdAt 10:05 and
     * snapshotId set to the 10:05 row return only the 10:10 row.
     */
    @SqlQuery(SELECT_FROM_SNAPSHOTS +
            " WHERE snapshots.parent_id = :parentId" +
            " AND snapshots.id <> :snapshotId" +
            " AND snapshots.created_at > :createdAt" +
            " ORDER BY snapshots.created_at")
    @RegisterRowMapper(SnapshotMapper.class)
    List<Snapshot> getSnapshotsByParentIdAndAfterGivenTime(@Bind("parentId") String entityId, @Bind("snapshotId") String snapshotId, @Bind("createdAt") Timestamp createdAt);

    /**
     * Internal snapshots of a parent, newest first.
     */
    @SqlQuery(SELECT_FROM_SNAPSHOTS_INTERNAL + " WHERE snapshots_internal.parent_id = :parentId ORDER BY snapshots_internal.created_at DESC")
    @RegisterRowMapper(SnapshotInternalMapper.class)
    List<Snapshot> getSnapshotsInternalByParentId(@Bind("parentId") String parentId);

    /**
     * Finds a snapshot by name within one parent.
     */
    @SqlQuery(SELECT_FROM_SNAPSHOTS +
            " WHERE snapshots.parent_id = :parentId" +
            " AND snapshots.name = :name")
    @RegisterRowMapper(SnapshotMapper.class)
    Snapshot getSnapshotByParentIdAndName(@Bind("parentId") String parentId, @Bind("name") String name);

    @SqlQuery(SELECT_FROM_SNAPSHOTS + "WHERE source_path IN (<srcPaths>)")
    @RegisterRowMapper(SnapshotMapper.class)
    List<Snapshot> getSnapshotsBySrcPaths(@BindList("srcPaths") List<String> srcPaths);

    /**
     * Fires TRG_DELETE_SHARE for each deleted row.
     */
    @SqlUpdate(DELETE_FROM_SNAPSHOTS)
    int deleteAllSnapshots();

    @SqlUpdate(DELETE_FROM_SNAPSHOTS_INTERNAL)
    int deleteAllSnapshotsInternal();

    /**
     * Removes one snapshot, firing TRG_DELETE_SHARE for it.
     */
    @SqlUpdate(DELETE_FROM_SNAPSHOTS + " WHERE snapshots.id = :snapshotId")
    int deleteSnapshot(@Bind("snapshotId") String snapshotId);

    /**
     * Removes one internal snapshot with no trigger.
     */
    @SqlUpdate(DELETE_FROM_SNAPSHOTS_INTERNAL + " WHERE snapshots_internal.id = :snapshotId")
    int deleteSnapshotInternal(@Bind("snapshotId") String snapshotId);

    /* VIRTUAL DATABASES */
    @SqlUpdate(INSERT_INTO_VDBS)
    int addVdb(@BindBean Vdb vdb);

    /**
     * The WHERE clause binds :id from the same bean that supplies the SET values.
     */
    @SqlUpdate(UPDATE_VDBS + " WHERE vdbs.id = :id")
    int updateVdb(@BindBean Vdb vdb);

    /**
     * Loads every vdbs row with no ordering.
     */
    @SqlQuery(SELECT_FROM_VDBS)
    @RegisterRowMapper(VdbMapper.class)
    List<Vdb> getAllVdbs();

    /**
     * VdbWithStatusMapper reads this result by position, so the column order must stay as written:
     * 1 volume id, 2 vdbs.volume_id, 3 name, 4 description, 5 created_at, 6 home id, 7 sid, 8
     * port, 9 path suffix, 10 is_failed. Only CLONE, DUPLICATE and VDB volumes are listed. The
     * LEFT JOIN keeps volumes without a vdbs row and leaves columns 2 and 6 to 9 NULL for them.
     */
    @SqlQuery("SELECT vols.id, " +
            "vdbs.volume_id, " +
            "vols.name, " +
            "vols.description, " +
            "vols.created_at, " +
            "vdbs.dst_ora_home_id, " +
            "vdbs.ora_sid, " +
            "vdbs.db_port, " +
            "vdbs.dst_path_suffix, " +
            "vols.is_failed " +
            "FROM (SELECT v.id, v.name, v.description, v.created_at, v.is_failed FROM volumes v WHERE v.type IN ( 'CLONE', 'DUPLICATE', 'VDB')) vols " +
            "LEFT JOIN vdbs ON vols.id = vdbs.volume_id ")
    @RegisterRowMapper(VdbWithStatusMapper.class)
    List<VdbWithStatusResponse> getAllVdbsWithStatus();

    /**
     * Single VDB by its own id.
     */
    @SqlQuery(SELECT_FROM_VDBS + " WHERE vdbs.id = :vdbId")
    @RegisterRowMapper(VdbMapper.class)
    Vdb getVdb(@Bind("vdbId") String vdbId);

    /**
     * Looks up the VDB whose volume_id matches the given volume.
     */
    @SqlQuery(SELECT_FROM_VDBS + " WHERE vdbs.volume_id = :volumeId")
    @RegisterRowMapper(VdbMapper.class)
    Vdb getVolumeVdb(@Bind("volumeId") String volumeId);

    /**
     * All VDBs attached to any of the listed volume ids.
     */
    @SqlQuery(SELECT_FROM_VDBS + " WHERE vdbs.volume_id IN (<volumeIdList>)")
    @RegisterRowMapper(VdbMapper.class)
    List<Vdb> getVolumeVdbs(@BindList("volumeIdList") List<String> volumeIdList);

    /**
     * Compares vdbs.volume_id against the given ids, so it returns VDBs whose volume_id equals one
     * of them.
     */
    @SqlQuery(SELECT_FROM_VDBS + " WHERE vdbs.volume_id IN (<snapshotIdList>)")
    @RegisterRowMapper(VdbMapper.class)
    List<Vdb> getVdbBySnapshotId(@BindList("snapshotIdList") List<String> snapshotIdList);

    /**
     * All VDBs placed on the given destination home id.
     */
    @SqlQuery(SELECT_FROM_VDBS + " WHERE vdbs.dst_ora_home_id = :dstOraHomeId")
    @RegisterRowMapper(VdbMapper.class)
    List<Vdb> getVdbsByDstDbHome(@Bind("dstOraHomeId") String dstOraHomeId);

    /**
     * VDBs sharing both a destination home and a port.
     */
    @SqlQuery(SELECT_FROM_VDBS + " WHERE vdbs.dst_ora_home_id = :dstOraHomeId AND vdbs.db_port = :dbPort")
    @RegisterRowMapper(VdbMapper.class)
    List<Vdb> getVdbByDstOraHomeAndDbPort(@Bind("dstOraHomeId") String dstOraHomeId, @Bind("dbPort") int dbPort);

    /**
     * VDBs sharing both a destination home and a SID.
     */
    @SqlQuery(SELECT_FROM_VDBS + " WHERE vdbs.dst_ora_home_id = :dstOraHomeId AND vdbs.ora_sid = :oraSid")
    @RegisterRowMapper(VdbMapper.class)
    List<Vdb> getVdbBySidAndDstOraHome(@Bind("oraSid") String oraSid, @Bind("dstOraHomeId") String dstOraHomeId);

    /**
     * Clears the vdbs table. No trigger is attached to it.
     */
    @SqlUpdate(DELETE_FROM_VDBS)
    int deleteAllVdbs();

    /**
     * Deletes one VDB row. Its vdb_masking_info row stays until deleteVdbMaskingInfo is called.
     */
    @SqlUpdate(DELETE_FROM_VDBS + " WHERE vdbs.id = :vdbId")
    int deleteVdb(@Bind("vdbId") String vdbId);

    /*  VOLUME ADVANCED PARAMETERS */
    @SqlUpdate(INSERT_INTO_ADVANCED_PARAMETERS)
    int addAdvancedParameter(@BindBean VolumeAdvancedParameter parameter);

    /**
     * The bean supplies volumeId and name for the filter and name and value for the SET. Every
     * duplicate row with that pair is updated.
     */
    @SqlUpdate(UPDATE_ADVANCED_PARAMETERS + " WHERE advanced_params.volume_id = :volumeId AND advanced_params.name = :name")
    int updateAdvancedParameter(@BindBean VolumeAdvancedParameter parameter);

    /**
     * All parameter rows of one volume, including any duplicate names.
     */
    @SqlQuery(SELECT_FROM_ADVANCED_PARAMETERS + " WHERE advanced_params.volume_id = :volumeId")
    @RegisterRowMapper(VolumeAdvancedParameterMapper.class)
    List<VolumeAdvancedParameter> getVolumeAdvancedParameters(@Bind("volumeId") String volumeId);

    @SqlUpdate(DELETE_FROM_ADVANCED_PARAMETERS)
    int deleteAllAdvancedParams();

    /**
     * Removes every parameter of one volume.
     */
    @SqlUpdate(DELETE_FROM_ADVANCED_PARAMETERS + " WHERE advanced_params.volume_id = :volumeId")
    int deleteVolumeAdvancedParams(@Bind("volumeId") String volumeId);

    /**
     * Removes every row with this volume and name, so duplicates go together.
     */
    @SqlUpdate(DELETE_FROM_ADVANCED_PARAMETERS + " WHERE advanced_params.volume_id = :volumeId AND advanced_params.name = :name")
    int deleteAdvancedParam(@Bind("volumeId") String volumeId, @Bind("name") String name);

    @SqlQuery(SELECT_FROM_VOLUMES + "WHERE volumes.id IN (<volumeIds>)")
    @RegisterRowMapper(VolumeMapper.class)
    List<Volume> getVolumesByIds(@BindList("volumeIds") List<String> volumeIds);

    /**
     * The join is appended straight after SELECT_FROM_VOLUMES. Without DISTINCT, a volume listed
     * twice for the role would appear twice.
     */
    @SqlQuery(SELECT_FROM_VOLUMES +
            "INNER JOIN ROLES_VOLUMES role_vol ON volumes.ID = role_vol.VOLUME_ID" +
            " WHERE role_vol.ROLE_ID = :roleId")
    @RegisterRowMapper(VolumeMapper.class)
    List<Volume> getVolumesByRoleId(@Bind("roleId") String roleId);

    /**
     * DISTINCT collapses repeats when several of the user's roles grant the same volume. The
     * column list repeats SELECT_FROM_VOLUMES so VolumeMapper finds every label it reads.
     */
    @SqlQuery("SELECT DISTINCT" +
            " volumes.id, " +
            "volumes.type, " +
            "volumes.name, " +
            "volumes.description, " +
            "volumes.parent_id, " +
            "volumes.created_at, " +
            "volumes.updated_at, " +
            "volumes.source_path, " +
            "volumes.target_path, " +
            "volumes.snapshot_interval, " +
            "volumes.is_failed, " +
            "volumes.is_masked, " +
            "volumes.snapshot_schedule, " +
            "volumes.last_db_sid, " +
            "volumes.last_instance_name, " +
            "volumes.last_db_home, " +
            "volumes.last_db_port, " +
            "volumes.notification_msg, " +
            "volumes.iqn, " +
            "volumes.db_size, " +
            "volumes.db_size_error_desc, " +
            "volumes.startActivationTime, " +
            "volumes.endActivationTime, " +
            "volumes.encryption, " +
            "volumes.db_scan_enabled" +
            " FROM volumes" +
            " INNER JOIN ROLES_VOLUMES role_vol ON volumes.ID = role_vol.VOLUME_ID" +
            " INNER JOIN ROLES_USERS role_user ON role_user.role_id = role_vol.role_id" +
            " INNER JOIN USERS us ON us.id = role_user.user_id" +
            " WHERE us.id = :userId")
    @RegisterRowMapper(VolumeMapper.class)
    List<Volume> getVolumesByUserId(@Bind("userId") String userId);

    /**
     * Returns volumes that own at least one snapshot shared with any role of the user. DISTINCT
     * collapses the repeats from several shared snapshots or several roles.
     */
    @SqlQuery("SELECT DISTINCT" +
            " volumes.id, " +
            "volumes.type, " +
            "volumes.name, " +
            "volumes.description, " +
            "volumes.parent_id, " +
            "volumes.created_at, " +
            "volumes.updated_at, " +
            "volumes.source_path, " +
            "volumes.target_path, " +
            "volumes.snapshot_interval, " +
            "volumes.is_failed, " +
            "volumes.snapshot_schedule, " +
            "volumes.last_db_sid, " +
            "volumes.last_instance_name, " +
            "volumes.last_db_home, " +
            "volumes.last_db_port, " +
            "volumes.notification_msg, " +
            "volumes.iqn, " +
            "volumes.is_masked, " +
            "volumes.db_size, " +
            "volumes.db_size_error_desc, " +
            "volumes.startActivationTime, " +
            "volumes.endActivationTime, " +
            "volumes.encryption, " +
            "volumes.db_scan_enabled" +
            " FROM volumes" +
            " INNER JOIN SNAPSHOTS snapshots ON snapshots.parent_id = volumes.id" +
            " INNER JOIN ROLES_SHARES roles_shares ON roles_shares.snapshot_id = snapshots.id" +
            " INNER JOIN ROLES_USERS role_user ON role_user.role_id = roles_shares.role_id" +
            " INNER JOIN USERS us ON us.id = role_user.user_id" +
            " WHERE us.id = :userId")
    @RegisterRowMapper(VolumeMapper.class)
    List<Volume> getSharedVolumesByUserId(@Bind("userId") String userId);


    /* VDB MASKING INFO */
    @SqlUpdate(INSERT_INTO_VDB_MASKING_INFO)
    int addVdbMaskingInfo(@BindBean VdbMaskingInfo vdbMaskingInfo);

    /**
     * Replaces the four masking fields of the single row for the bean's vdbId.
     */
    @SqlUpdate(UPDATE_VDB_MASKING_INFO_ALL_FIELDS + " WHERE vdb_masking_info.vdb_id = :vdbId")
    int updateVdbMaskingInfo(@BindBean VdbMaskingInfo vdbMaskingInfo);

    /**
     * Removes the masking row of one VDB.
     */
    @SqlUpdate(DELETE_FROM_VDB_MASKING_INFO + " WHERE vdb_masking_info.vdb_id = :vdbId")
    int deleteVdbMaskingInfo(@Bind("vdbId") String vdbId);

    /**
     * The unique index on vdb_id limits this to at most one row, despite the list type and the
     * sort.
     */
    @SqlQuery(SELECT_FROM_VDB_MASKING_INFO +
            " WHERE vdb_masking_info.vdb_id = :vdbId" +
            " AND vdb_masking_info.policy_id = :policyId" +
            " order by vdb_masking_info.created_at desc")
    @RegisterRowMapper(VdbMaskingInfoMapper.class)
    List<VdbMaskingInfo> getVdbMaskingInfoByVdbIdAndPolicyId(@Bind("vdbId") String vdbId, @Bind("policyId") String policyId);

    /**
     * Loads every masking row.
     */
    @SqlQuery(SELECT_FROM_VDB_MASKING_INFO)
    @RegisterRowMapper(VdbMaskingInfoMapper.class)
    List<VdbMaskingInfo> getAllVdbMaskingInfo();


    /**
     * Builds a Volume from a row carrying the volumes column labels, such as those produced by
     * SELECT_FROM_VOLUMES.
     */
    class VolumeMapper implements RowMapper<Volume> {
        private static final Logger logger = LoggerFactory.getLogger(VolumeMapper.class);

        @Override
        public Volume map(ResultSet rs, StatementContext ctx) throws SQLException {
            // The constructor takes updated_at but not created_at. JDBC getInt and getLong turn
            // NULL into 0, so a NULL snapshot_interval or last_db_port arrives as 0, and
            // getBoolean turns a NULL db_scan_enabled into false.
            Volume volume = new Volume(
                    rs.getString("volumes.id"),
                    rs.getString("volumes.parent_id"),
                    rs.getString("volumes.type"),
                    rs.getString("volumes.name"),
                    rs.getString("volumes.description"),
                    rs.getTimestamp("volumes.updated_at"),
                    rs.getString("volumes.source_path"),
                    rs.getString("volumes.target_path"),
                    rs.getInt("volumes.snapshot_interval"),
                    rs.getString("volumes.last_db_sid"),
                    rs.getString("volumes.last_instance_name"),
                    rs.getString("volumes.last_db_home"),
                    rs.getInt("volumes.last_db_port"),
                    rs.getString("volumes.notification_msg"),
                    rs.getString("volumes.iqn"),
                    rs.getBoolean("encryption"),
                    rs.getLong("db_size"),
                    rs.getString("db_size_error_desc"),
                    rs.getBoolean("db_scan_enabled")
            );

            // created_at, the two flags and the activation times are set after construction
            // because the constructor has no parameters for them.
            volume.setCreatedAt(rs.getTimestamp("volumes.created_at"));
            volume.setFailed(rs.getBoolean("volumes.is_failed"));
            volume.setMasked(rs.getBoolean("volumes.is_masked"));
            volume.setStartActivationTime(rs.getLong("volumes.startActivationTime"));
            volume.setEndActivationTime(rs.getLong("volumes.endActivationTime"));

            // The schedule is parsed only when Utils.isEmpty reports text in the column. Otherwise
            // refreshSchedule is never set.
            String snapshotScheduleData = rs.getString("volumes.snapshot_schedule");
            if (!Utils.isEmpty(snapshotScheduleData)) {
                // The shared application ObjectMapper is used for parsing.
                ObjectMapper mapper = ServerApp.getObjectMapper();
                JsonNode jsonRefreshScheduleData;
                // The stored value is a JSON string whose text is itself a JSON object. The first
                // readTree gives a text node, asText unwraps the inner JSON, and the second
                // readTree parses it into the schedule object.
                try {
                    // Important! We need to deserialize this in two steps
                    jsonRefreshScheduleData = mapper.readTree(mapper.readTree(snapshotScheduleData).asText());
                    // The cast assumes the inner JSON is an object. Anything else throws and is
                    // caught below.
                    volume.setRefreshSchedule((ObjectNode) jsonRefreshScheduleData);
                } catch (Exception e) {
                    // Only the message is logged. The volume is still returned, just without a
                    // schedule, so one bad row does not fail the whole query.
                    logger.error(e.getMessage());
                }
            }

            return volume;
        }
    }

    /**
     * Builds a Snapshot from rows carrying the snapshots column labels.
     */
    class SnapshotMapper implements RowMapper<Snapshot> {
        private static final Logger logger = LoggerFactory.getLogger(SnapshotMapper.class);

        @Override
        public Snapshot map(ResultSet rs, StatementContext ctx) throws SQLException {
            Snapshot snapshot = new Snapshot(
                    rs.getString("snapshots.id"),
                    rs.getString("snapshots.parent_id"),
                    rs.getString("snapshots.name"),
                    rs.getString("snapshots.description"),
                    rs.getString("snapshots.source_path")
            );
            snapshot.setCreatedAt(rs.getTimestamp("snapshots.created_at"));
            snapshot.setMasked(rs.getBoolean("snapshots.is_masked"));
            snapshot.setCreatedAtDbTimestamp(rs.getTimestamp("snapshots.created_at_db_timestamp"));
            snapshot.setDbScanStatus(rs.getString("snapshots.db_scan_status"));
            snapshot.setDbScanErrorDescription(rs.getString("snapshots.db_scan_error_desc"));
            // Only getSnapshotsByParentIdWithSharedInfo selects a shared column. For the other
            // snapshot queries the flag is left as the Snapshot object holds it.
            if (DBUtils.hasColumn(rs, "shared")) {
                snapshot.setShared(rs.getBoolean("shared"));
            }

            return snapshot;
        }
    }

    /**
     * Fills only the six columns that snapshots_internal stores. Masking, scan and shared fields
     * stay as the Snapshot object holds them.
     */
    class SnapshotInternalMapper implements RowMapper<Snapshot> {
        private static final Logger logger = LoggerFactory.getLogger(SnapshotInternalMapper.class);

        @Override
        public Snapshot map(ResultSet rs, StatementContext ctx) throws SQLException {
            Snapshot snapshot = new Snapshot(
                    rs.getString("snapshots_internal.id"),
                    rs.getString("snapshots_internal.parent_id"),
                    rs.getString("snapshots_internal.name"),
                    rs.getString("snapshots_internal.description"),
                    rs.getString("snapshots_internal.source_path")
            );
            snapshot.setCreatedAt(rs.getTimestamp("snapshots_internal.created_at"));
            return snapshot;
        }
    }

    /**
     * A NULL db_port becomes 0 through getInt, and a NULL dnfs_enabled becomes false through
     * getBoolean.
     */
    class VdbMapper implements RowMapper<Vdb> {
        private static final Logger logger = LoggerFactory.getLogger(VdbMapper.class);

        @Override
        public Vdb map(ResultSet rs, StatementContext ctx) throws SQLException {
            return new Vdb(
                    rs.getString("vdbs.id"),
                    rs.getString("vdbs.volume_id"),
                    rs.getString("vdbs.name"),
                    rs.getString("vdbs.description"),
                    rs.getTimestamp("vdbs.created_at"),
                    rs.getString("vdbs.dst_ora_home_id"),
                    rs.getString("vdbs.ora_sid"),
                    rs.getString("vdbs.instance_name"),
                    rs.getInt("vdbs.db_port"),
                    rs.getString("vdbs.dst_path_suffix"),
                    rs.getString("vdbs.pitr_time"),
                    rs.getBoolean("vdbs.dnfs_enabled")
            );
        }
    }

    /**
     * Reads by position because getAllVdbsWithStatus mixes columns from vols and vdbs. Its column
     * order is the contract.
     */
    class VdbWithStatusMapper implements RowMapper<VdbWithStatusResponse> {
        private static final Logger logger = LoggerFactory.getLogger(VdbWithStatusMapper.class);

        @Override
        public VdbWithStatusResponse map(ResultSet rs, StatementContext ctx) throws SQLException {
            VdbWithStatusResponse res = new VdbWithStatusResponse();
            // The id and volumeId fields both come from column 1, the volume id, which is present
            // even when no vdbs row joined.
            res.setId(rs.getString(1));
            res.setVolumeId(rs.getString(1));
            res.setName(rs.getString(3));
            res.setDescription(rs.getString(4));
            res.setCreatedAt(rs.getTimestamp(5));
            // Columns 6 to 9 are null for volumes without a vdbs row. The checks leave those
            // fields unset in that case.
            if (null != rs.getString(6)) {
                res.setDstDbHomeId(rs.getString(6));
            }
            if (null != rs.getString(7)) {
                res.setDbSid(rs.getString(7));
            }
            // The port is tested through getString because getInt would report a NULL port as 0.
            if (null != rs.getString(8)) {
                res.setDbPort(rs.getInt(8));
            }
            if (null != rs.getString(9)) {
                res.setDstPathSuffix(rs.getString(9));
            }
            // hasVolume is true when column 2 is null, that is, when no vdbs row matched the
            // volume.
            boolean hasVolume = null == rs.getString(2);
            // A failed volume is ERROR in either branch. Otherwise it is STOPPED without a vdbs
            // row and UP with one. Example: is_failed false with a NULL column 2 gives STOPPED.
            res.setStatus(hasVolume ? rs.getBoolean(10) ? VdbStatus.ERROR : VdbStatus.STOPPED : rs.getBoolean(10) ? VdbStatus.ERROR : VdbStatus.UP);
            return res;
        }
    }

    /**
     * Maps one advanced_params row to its volume id, name and value.
     */
    class VolumeAdvancedParameterMapper implements RowMapper<VolumeAdvancedParameter> {
        private static final Logger logger = LoggerFactory.getLogger(VolumeAdvancedParameterMapper.class);

        @Override
        public VolumeAdvancedParameter map(ResultSet rs, StatementContext ctx) throws SQLException {
            return new VolumeAdvancedParameter(
                    rs.getString("advanced_params.volume_id"),
                    rs.getString("advanced_params.name"),
                    rs.getString("advanced_params.value")
            );
        }
    }

    /**
     * Maps one masking row, including its creation timestamp.
     */
    class VdbMaskingInfoMapper implements RowMapper<VdbMaskingInfo> {
        private static final Logger logger = LoggerFactory.getLogger(VdbMaskingInfoMapper.class);

        @Override
        public VdbMaskingInfo map(ResultSet rs, StatementContext ctx) throws SQLException {
            return new VdbMaskingInfo(
                    rs.getString("vdb_masking_info.vdb_id"),
                    rs.getString("vdb_masking_info.endpoint_id"),
                    rs.getString("vdb_masking_info.data_model_id"),
                    rs.getString("vdb_masking_info.policy_id"),
                    rs.getString("vdb_masking_info.pid"),
                    rs.getTimestamp("vdb_masking_info.created_at")
            );
        }
    }
}
