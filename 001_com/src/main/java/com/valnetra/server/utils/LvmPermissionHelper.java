/*
 * Holds two fixed lookup tables, built once at class load, that map a state key to the ordered
 * list of actions allowed for a volume or for a snapshot. The static initializer fills the volume
 * table first and then the snapshot table, and nothing writes to either map afterwards. The two
 * getters only read these maps, returning the stored list for the key or null when the key has no
 * entry. Every list is the same ArrayList instance held in the static map, so all callers and all
 * instances share it.
 */
package com.valnetra.server.utils;

import com.valnetra.server.enums.SnapshotActionEnum;
import com.valnetra.server.enums.SnapshotActionKey;
import com.valnetra.server.enums.VolumeActionEnum;
import com.valnetra.server.enums.VolumeActionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Singleton;

/**
 * The container can hand out a single instance. Because both tables are static, any instance,
 * including one built with new, reads the same maps.
 */
@Singleton
public class LvmPermissionHelper {

    /**
     * Each volume key is put exactly once below. Every list in this table ends with INFO, so even
     * the most restricted states, such as ADM_GI_REFRESH_NO_FORCE_STOP or NA_VDB_STOP, still
     * return a one-element list rather than an empty one.
     */
    private static final Map<VolumeActionKey, List<VolumeActionEnum>> volumeActions;
    /**
     * Every list in this table starts with COMPARE_SNAPSHOTS followed by CREATE_VDB, and none
     * contains INFO. CREATE_DUPLICATE appears only under ADM_ keys.
     */
    private static final Map<SnapshotActionKey, List<SnapshotActionEnum>> snapshotActions;

    static {
        // This block runs once, during class initialization, before either getter can be reached.
        // The JVM's class-initialization lock makes these puts visible to any thread that later
        // uses the class, and no other code in the class writes to the maps.
        volumeActions = new HashMap<>();

        // ACTIVATE_LIVE_GI appears only in this list. Comparing it with ADM_GI_LIVE_ACTIVE below,
        // the active state drops ACTIVATE_LIVE_GI and DELETE and gains TAKE_SNAPSHOT, while
        // REMOUNT, EDIT and INFO stay in both.
        List<VolumeActionEnum> lstVolAdmGiLiveNotActive = new ArrayList<>();
        lstVolAdmGiLiveNotActive.add(VolumeActionEnum.ACTIVATE_LIVE_GI);
        lstVolAdmGiLiveNotActive.add(VolumeActionEnum.REMOUNT);
        lstVolAdmGiLiveNotActive.add(VolumeActionEnum.DELETE);
        lstVolAdmGiLiveNotActive.add(VolumeActionEnum.EDIT);
        lstVolAdmGiLiveNotActive.add(VolumeActionEnum.INFO);

        volumeActions.put(VolumeActionKey.ADM_GI_LIVE_NOT_ACTIVE, lstVolAdmGiLiveNotActive);

        // For the Azure GI keys, the not-active list offers DELETE, while the list under
        // ADM_GI_AZURE offers TAKE_SNAPSHOT instead. REFRESH_MSSQL_GI and EDIT are in both.
        List<VolumeActionEnum> lstVolAdmGiAzureNotActive = new ArrayList<>();
        lstVolAdmGiAzureNotActive.add(VolumeActionEnum.REFRESH_MSSQL_GI);
        lstVolAdmGiAzureNotActive.add(VolumeActionEnum.DELETE);
        lstVolAdmGiAzureNotActive.add(VolumeActionEnum.EDIT);
        lstVolAdmGiAzureNotActive.add(VolumeActionEnum.INFO);

        volumeActions.put(VolumeActionKey.ADM_GI_AZURE_NOT_ACTIVE, lstVolAdmGiAzureNotActive);

        List<VolumeActionEnum> lstVolAdmGiLiveActive = new ArrayList<>();
        lstVolAdmGiLiveActive.add(VolumeActionEnum.REMOUNT);
        lstVolAdmGiLiveActive.add(VolumeActionEnum.TAKE_SNAPSHOT);
        lstVolAdmGiLiveActive.add(VolumeActionEnum.EDIT);
        lstVolAdmGiLiveActive.add(VolumeActionEnum.INFO);

        volumeActions.put(VolumeActionKey.ADM_GI_LIVE_ACTIVE, lstVolAdmGiLiveActive);

        // This admin key carries no _ACTIVE suffix, yet its contents match NA_GI_AZURE_ACTIVE
        // exactly: REFRESH_MSSQL_GI, TAKE_SNAPSHOT, EDIT, INFO. The two keys differ only in name.
        List<VolumeActionEnum> lstVolAdmGiAzure = new ArrayList<>();
        lstVolAdmGiAzure.add(VolumeActionEnum.REFRESH_MSSQL_GI);
        lstVolAdmGiAzure.add(VolumeActionEnum.TAKE_SNAPSHOT);
        lstVolAdmGiAzure.add(VolumeActionEnum.EDIT);
        lstVolAdmGiAzure.add(VolumeActionEnum.INFO);

        volumeActions.put(VolumeActionKey.ADM_GI_AZURE, lstVolAdmGiAzure);

        // This is the fullest GI list, with six entries. ADM_GI_NO_ROLLBACK, next, is this same
        // sequence with ROLLBACK removed and the other five in the same order. The same pairing
        // holds for the MySQL, Postgres, clone and zombie-clone keys that end in _NO_ROLLBACK.
        List<VolumeActionEnum> lstVolAdmGi = new ArrayList<>();
        lstVolAdmGi.add(VolumeActionEnum.REFRESH_RMAN_GI);
        lstVolAdmGi.add(VolumeActionEnum.TAKE_SNAPSHOT);
        lstVolAdmGi.add(VolumeActionEnum.ROLLBACK);
        lstVolAdmGi.add(VolumeActionEnum.DELETE);
        lstVolAdmGi.add(VolumeActionEnum.EDIT);
        lstVolAdmGi.add(VolumeActionEnum.INFO);

        volumeActions.put(VolumeActionKey.ADM_GI, lstVolAdmGi);

        List<VolumeActionEnum> lstVolAdmGiNoRollback = new ArrayList<>();
        lstVolAdmGiNoRollback.add(VolumeActionEnum.REFRESH_RMAN_GI);
        lstVolAdmGiNoRollback.add(VolumeActionEnum.TAKE_SNAPSHOT);
        lstVolAdmGiNoRollback.add(VolumeActionEnum.DELETE);
        lstVolAdmGiNoRollback.add(VolumeActionEnum.EDIT);
        lstVolAdmGiNoRollback.add(VolumeActionEnum.INFO);

        volumeActions.put(VolumeActionKey.ADM_GI_NO_ROLLBACK, lstVolAdmGiNoRollback);

        // While a RMAN GI refresh runs, the only choices are FORCE_STOP_REFRESH_RMAN_GI and INFO.
        // The _NO_FORCE_STOP variant below removes the force-stop entry and leaves INFO alone.
        List<VolumeActionEnum> lstVolAdmGiRefresh = new ArrayList<>();
        lstVolAdmGiRefresh.add(VolumeActionEnum.FORCE_STOP_REFRESH_RMAN_GI);
        lstVolAdmGiRefresh.add(VolumeActionEnum.INFO);

        volumeActions.put(VolumeActionKey.ADM_GI_REFRESH, lstVolAdmGiRefresh);

        List<VolumeActionEnum> lstVolAdmGiRefreshNoForceStop = new ArrayList<>();
        lstVolAdmGiRefreshNoForceStop.add(VolumeActionEnum.INFO);

        volumeActions.put(VolumeActionKey.ADM_GI_REFRESH_NO_FORCE_STOP, lstVolAdmGiRefreshNoForceStop);

        // The key is spelled AMD_GI_AZURE_REFRESH here, so lookups must use that exact constant.
        // Like NA_GI_AZURE_REFRESH, it offers only INFO, because neither table has a force-stop
        // entry for an MSSQL refresh.
        List<VolumeActionEnum> lstVolAdmGiAzureRefresh = new ArrayList<>();
        lstVolAdmGiAzureRefresh.add(VolumeActionEnum.INFO);

        volumeActions.put(VolumeActionKey.AMD_GI_AZURE_REFRESH, lstVolAdmGiAzureRefresh);

        // Unlike ADM_GI, neither the MySQL lists nor the Postgres lists include TAKE_SNAPSHOT. The
        // _NO_ROLLBACK form is the ADM_GI_MYSQL list below with ROLLBACK removed.
        List<VolumeActionEnum> lstVolAdmGiMySqlNoRollback = new ArrayList<>();
        lstVolAdmGiMySqlNoRollback.add(VolumeActionEnum.REFRESH_MYSQL_GI);
        lstVolAdmGiMySqlNoRollback.add(VolumeActionEnum.DELETE);
        lstVolAdmGiMySqlNoRollback.add(VolumeActionEnum.EDIT);
        lstVolAdmGiMySqlNoRollback.add(VolumeActionEnum.INFO);

        volumeActions.put(VolumeActionKey.ADM_GI_MYSQL_NO_ROLLBACK, lstVolAdmGiMySqlNoRollback);

        List<VolumeActionEnum> lstVolAdmGiMysql = new ArrayList<>();
        lstVolAdmGiMysql.add(VolumeActionEnum.REFRESH_MYSQL_GI);
        lstVolAdmGiMysql.add(VolumeActionEnum.ROLLBACK);
        lstVolAdmGiMysql.add(VolumeActionEnum.DELETE);
        lstVolAdmGiMysql.add(VolumeActionEnum.EDIT);
        lstVolAdmGiMysql.add(VolumeActionEnum.INFO);

        volumeActions.put(VolumeActionKey.ADM_GI_MYSQL, lstVolAdmGiMysql);

        // This list mirrors ADM_GI_REFRESH, with the MySQL-specific force stop.
        // NA_GI_MYSQL_REFRESH holds the same two entries.
        List<VolumeActionEnum> lstVolAdmGiMysqlRefresh = new ArrayList<>();
        lstVolAdmGiMysqlRefresh.add(VolumeActionEnum.FORCE_STOP_REFRESH_MYSQL_GI);
        lstVolAdmGiMysqlRefresh.add(VolumeActionEnum.INFO);

        volumeActions.put(VolumeActionKey.ADM_GI_MYSQL_REFRESH, lstVolAdmGiMysqlRefresh);

        // These Postgres keys follow the MySQL pattern exactly, using REFRESH_POSTGRES_GI and
        // FORCE_STOP_REFRESH_POSTGRES_GI in place of the MySQL actions.
        List<VolumeActionEnum> lstVolAdmGiPostgresNoRollback = new ArrayList<>();
        lstVolAdmGiPostgresNoRollback.add(VolumeActionEnum.REFRESH_POSTGRES_GI);
        lstVolAdmGiPostgresNoRollback.add(VolumeActionEnum.DELETE);
        lstVolAdmGiPostgresNoRollback.add(VolumeActionEnum.EDIT);
        lstVolAdmGiPostgresNoRollback.add(VolumeActionEnum.INFO);

        volumeActions.put(VolumeActionKey.ADM_GI_POSTGRES_NO_ROLLBACK, lstVolAdmGiPostgresNoRollback);

        List<VolumeActionEnum> lstVolAdmGiPostgres = new ArrayList<>();
        lstVolAdmGiPostgres.add(VolumeActionEnum.REFRESH_POSTGRES_GI);
        lstVolAdmGiPostgres.add(VolumeActionEnum.ROLLBACK);
        lstVolAdmGiPostgres.add(VolumeActionEnum.DELETE);
        lstVolAdmGiPostgres.add(VolumeActionEnum.EDIT);
        lstVolAdmGiPostgres.add(VolumeActionEnum.INFO);

        volumeActions.put(VolumeActionKey.ADM_GI_POSTGRES, lstVolAdmGiPostgres);

        List<VolumeActionEnum> lstVolAdmGiPostgresRefresh = new ArrayList<>();
        lstVolAdmGiPostgresRefresh.add(VolumeActionEnum.FORCE_STOP_REFRESH_POSTGRES_GI);
        lstVolAdmGiPostgresRefresh.add(VolumeActionEnum.INFO);

        volumeActions.put(VolumeActionKey.ADM_GI_POSTGRES_REFRESH, lstVolAdmGiPostgresRefresh);

        // ADM_CLONE and NA_CLONE hold identical lists. The zombie variant below keeps START_VDB
        // and ROLLBACK but swaps TAKE_SNAPSHOT for FORCE_STOP_VDB, which is placed after ROLLBACK.
        List<VolumeActionEnum> lstVolAdmClone = new ArrayList<>();
        lstVolAdmClone.add(VolumeActionEnum.START_VDB);
        lstVolAdmClone.add(VolumeActionEnum.TAKE_SNAPSHOT);
        lstVolAdmClone.add(VolumeActionEnum.ROLLBACK);
        lstVolAdmClone.add(VolumeActionEnum.DELETE);
        lstVolAdmClone.add(VolumeActionEnum.EDIT);
        lstVolAdmClone.add(VolumeActionEnum.INFO);

        volumeActions.put(VolumeActionKey.ADM_CLONE, lstVolAdmClone);

        List<VolumeActionEnum> lstVolAdmCloneZombie = new ArrayList<>();
        lstVolAdmCloneZombie.add(VolumeActionEnum.START_VDB);
        lstVolAdmCloneZombie.add(VolumeActionEnum.ROLLBACK);
        lstVolAdmCloneZombie.add(VolumeActionEnum.FORCE_STOP_VDB);
        lstVolAdmCloneZombie.add(VolumeActionEnum.DELETE);
        lstVolAdmCloneZombie.add(VolumeActionEnum.EDIT);
        lstVolAdmCloneZombie.add(VolumeActionEnum.INFO);

        volumeActions.put(VolumeActionKey.ADM_CLONE_ZOMBIE, lstVolAdmCloneZombie);

        List<VolumeActionEnum> lstVolAdmCloneNoRollback = new ArrayList<>();
        lstVolAdmCloneNoRollback.add(VolumeActionEnum.START_VDB);
        lstVolAdmCloneNoRollback.add(VolumeActionEnum.TAKE_SNAPSHOT);
        lstVolAdmCloneNoRollback.add(VolumeActionEnum.DELETE);
        lstVolAdmCloneNoRollback.add(VolumeActionEnum.EDIT);
        lstVolAdmCloneNoRollback.add(VolumeActionEnum.INFO);

        volumeActions.put(VolumeActionKey.ADM_CLONE_NO_ROLLBACK, lstVolAdmCloneNoRollback);

        // Equals ADM_CLONE_ZOMBIE with ROLLBACK removed: START_VDB, FORCE_STOP_VDB, DELETE, EDIT,
        // INFO. The NA_ side has no _NO_ROLLBACK clone keys.
        List<VolumeActionEnum> lstVolAdmCloneZombieNoRollback = new ArrayList<>();
        lstVolAdmCloneZombieNoRollback.add(VolumeActionEnum.START_VDB);
        lstVolAdmCloneZombieNoRollback.add(VolumeActionEnum.FORCE_STOP_VDB);
        lstVolAdmCloneZombieNoRollback.add(VolumeActionEnum.DELETE);
        lstVolAdmCloneZombieNoRollback.add(VolumeActionEnum.EDIT);
        lstVolAdmCloneZombieNoRollback.add(VolumeActionEnum.INFO);

        volumeActions.put(VolumeActionKey.ADM_CLONE_ZOMBIE_NO_ROLLBACK, lstVolAdmCloneZombieNoRollback);

        // Once a clone is started, zombie or not, for admin or NA keys alike, all four _START keys
        // return [FORCE_STOP_VDB, INFO].
        List<VolumeActionEnum> lstVolAdmCloneStart = new ArrayList<>();
        lstVolAdmCloneStart.add(VolumeActionEnum.FORCE_STOP_VDB);
        lstVolAdmCloneStart.add(VolumeActionEnum.INFO);

        volumeActions.put(VolumeActionKey.ADM_CLONE_START, lstVolAdmCloneStart);

        List<VolumeActionEnum> lstVolAdmCloneZombieStart = new ArrayList<>();
        lstVolAdmCloneZombieStart.add(VolumeActionEnum.FORCE_STOP_VDB);
        lstVolAdmCloneZombieStart.add(VolumeActionEnum.INFO);

        volumeActions.put(VolumeActionKey.ADM_CLONE_ZOMBIE_START, lstVolAdmCloneZombieStart);

        // No NA_ duplicate keys are defined. A lookup with such a key, if one existed, would
        // return null from the getter.
        List<VolumeActionEnum> lstVolAdmDuplicate = new ArrayList<>();
        lstVolAdmDuplicate.add(VolumeActionEnum.DELETE);
        lstVolAdmDuplicate.add(VolumeActionEnum.EDIT);
        lstVolAdmDuplicate.add(VolumeActionEnum.INFO);

        volumeActions.put(VolumeActionKey.ADM_DUPLICATE, lstVolAdmDuplicate);

        List<VolumeActionEnum> lstVolAdmDuplicateStart = new ArrayList<>();
        lstVolAdmDuplicateStart.add(VolumeActionEnum.FORCE_STOP_DUPLICATE_CREATION);
        lstVolAdmDuplicateStart.add(VolumeActionEnum.INFO);

        volumeActions.put(VolumeActionKey.ADM_DUPLICATE_START, lstVolAdmDuplicateStart);

        // No VDB list contains DELETE or START_VDB. NA_VDB is this list without EDIT, leaving five
        // entries: TAKE_SNAPSHOT, STOP_VDB, FORCE_STOP_VDB, REFRESH_VDB, INFO.
        List<VolumeActionEnum> lstVolAdmVdb = new ArrayList<>();
        lstVolAdmVdb.add(VolumeActionEnum.TAKE_SNAPSHOT);
        lstVolAdmVdb.add(VolumeActionEnum.STOP_VDB);
        lstVolAdmVdb.add(VolumeActionEnum.FORCE_STOP_VDB);
        lstVolAdmVdb.add(VolumeActionEnum.EDIT);
        lstVolAdmVdb.add(VolumeActionEnum.REFRESH_VDB);
        lstVolAdmVdb.add(VolumeActionEnum.INFO);

        volumeActions.put(VolumeActionKey.ADM_VDB, lstVolAdmVdb);

        // After a stop, admin keys still allow FORCE_STOP_VDB, while NA_VDB_STOP further down
        // offers only INFO.
        List<VolumeActionEnum> lstVolAdmVdbStop = new ArrayList<>();
        lstVolAdmVdbStop.add(VolumeActionEnum.FORCE_STOP_VDB);
        lstVolAdmVdbStop.add(VolumeActionEnum.INFO);

        volumeActions.put(VolumeActionKey.ADM_VDB_STOP, lstVolAdmVdbStop);

        // Compared with ADM_GI, the NA_ GI list drops TAKE_SNAPSHOT, ROLLBACK and DELETE, keeping
        // only REFRESH_RMAN_GI, EDIT and INFO. The NA_ MySQL and Postgres lists are cut back the
        // same way.
        List<VolumeActionEnum> lstVolNaGi = new ArrayList<>();
        lstVolNaGi.add(VolumeActionEnum.REFRESH_RMAN_GI);
        lstVolNaGi.add(VolumeActionEnum.EDIT);
        lstVolNaGi.add(VolumeActionEnum.INFO);

        volumeActions.put(VolumeActionKey.NA_GI, lstVolNaGi);

        List<VolumeActionEnum> lstVolNaGiRefresh = new ArrayList<>();
        lstVolNaGiRefresh.add(VolumeActionEnum.FORCE_STOP_REFRESH_RMAN_GI);
        lstVolNaGiRefresh.add(VolumeActionEnum.INFO);

        volumeActions.put(VolumeActionKey.NA_GI_REFRESH, lstVolNaGiRefresh);

        // This list is identical to ADM_GI_LIVE_ACTIVE.
        List<VolumeActionEnum> lstVolNaGiLiveActive = new ArrayList<>();
        lstVolNaGiLiveActive.add(VolumeActionEnum.REMOUNT);
        lstVolNaGiLiveActive.add(VolumeActionEnum.TAKE_SNAPSHOT);
        lstVolNaGiLiveActive.add(VolumeActionEnum.EDIT);
        lstVolNaGiLiveActive.add(VolumeActionEnum.INFO);

        volumeActions.put(VolumeActionKey.NA_GI_LIVE_ACTIVE, lstVolNaGiLiveActive);

        List<VolumeActionEnum> lstVolNaGiAzureActive = new ArrayList<>();
        lstVolNaGiAzureActive.add(VolumeActionEnum.REFRESH_MSSQL_GI);
        lstVolNaGiAzureActive.add(VolumeActionEnum.TAKE_SNAPSHOT);
        lstVolNaGiAzureActive.add(VolumeActionEnum.EDIT);
        lstVolNaGiAzureActive.add(VolumeActionEnum.INFO);

        volumeActions.put(VolumeActionKey.NA_GI_AZURE_ACTIVE, lstVolNaGiAzureActive);

        // Compared with ADM_GI_LIVE_NOT_ACTIVE, this drops both ACTIVATE_LIVE_GI and DELETE.
        List<VolumeActionEnum> lstVolNaGiLiveNotActive = new ArrayList<>();
        lstVolNaGiLiveNotActive.add(VolumeActionEnum.REMOUNT);
        lstVolNaGiLiveNotActive.add(VolumeActionEnum.EDIT);
        lstVolNaGiLiveNotActive.add(VolumeActionEnum.INFO);

        volumeActions.put(VolumeActionKey.NA_GI_LIVE_NOT_ACTIVE, lstVolNaGiLiveNotActive);

        List<VolumeActionEnum> lstVolNaGiAzureNotActive = new ArrayList<>();
        lstVolNaGiAzureNotActive.add(VolumeActionEnum.REFRESH_MSSQL_GI);
        lstVolNaGiAzureNotActive.add(VolumeActionEnum.EDIT);
        lstVolNaGiAzureNotActive.add(VolumeActionEnum.INFO);

        volumeActions.put(VolumeActionKey.NA_GI_AZURE_NOT_ACTIVE, lstVolNaGiAzureNotActive);

        List<VolumeActionEnum> lstVolNaGiAzureRefresh = new ArrayList<>();
        lstVolNaGiAzureRefresh.add(VolumeActionEnum.INFO);

        volumeActions.put(VolumeActionKey.NA_GI_AZURE_REFRESH, lstVolNaGiAzureRefresh);

        List<VolumeActionEnum> lstVolNaGiMysql = new ArrayList<>();
        lstVolNaGiMysql.add(VolumeActionEnum.REFRESH_MYSQL_GI);
        lstVolNaGiMysql.add(VolumeActionEnum.EDIT);
        lstVolNaGiMysql.add(VolumeActionEnum.INFO);

        volumeActions.put(VolumeActionKey.NA_GI_MYSQL, lstVolNaGiMysql);

        List<VolumeActionEnum> lstVolNaGiMysqlRefresh = new ArrayList<>();
        lstVolNaGiMysqlRefresh.add(VolumeActionEnum.FORCE_STOP_REFRESH_MYSQL_GI);
        lstVolNaGiMysqlRefresh.add(VolumeActionEnum.INFO);

        volumeActions.put(VolumeActionKey.NA_GI_MYSQL_REFRESH, lstVolNaGiMysqlRefresh);

        List<VolumeActionEnum> lstVolNaGiPostgres = new ArrayList<>();
        lstVolNaGiPostgres.add(VolumeActionEnum.REFRESH_POSTGRES_GI);
        lstVolNaGiPostgres.add(VolumeActionEnum.EDIT);
        lstVolNaGiPostgres.add(VolumeActionEnum.INFO);

        volumeActions.put(VolumeActionKey.NA_GI_POSTGRES, lstVolNaGiPostgres);

        List<VolumeActionEnum> lstVolNaGiPostgresRefresh = new ArrayList<>();
        lstVolNaGiPostgresRefresh.add(VolumeActionEnum.FORCE_STOP_REFRESH_POSTGRES_GI);
        lstVolNaGiPostgresRefresh.add(VolumeActionEnum.INFO);

        volumeActions.put(VolumeActionKey.NA_GI_POSTGRES_REFRESH, lstVolNaGiPostgresRefresh);

        // The four NA_ clone lists that follow are identical, entry for entry and in the same
        // order, to their ADM_ counterparts.
        List<VolumeActionEnum> lstVolNaClone = new ArrayList<>();
        lstVolNaClone.add(VolumeActionEnum.START_VDB);
        lstVolNaClone.add(VolumeActionEnum.TAKE_SNAPSHOT);
        lstVolNaClone.add(VolumeActionEnum.ROLLBACK);
        lstVolNaClone.add(VolumeActionEnum.DELETE);
        lstVolNaClone.add(VolumeActionEnum.EDIT);
        lstVolNaClone.add(VolumeActionEnum.INFO);

        volumeActions.put(VolumeActionKey.NA_CLONE, lstVolNaClone);

        List<VolumeActionEnum> lstVolNaCloneZombie = new ArrayList<>();
        lstVolNaCloneZombie.add(VolumeActionEnum.START_VDB);
        lstVolNaCloneZombie.add(VolumeActionEnum.ROLLBACK);
        lstVolNaCloneZombie.add(VolumeActionEnum.FORCE_STOP_VDB);
        lstVolNaCloneZombie.add(VolumeActionEnum.DELETE);
        lstVolNaCloneZombie.add(VolumeActionEnum.EDIT);
        lstVolNaCloneZombie.add(VolumeActionEnum.INFO);

        volumeActions.put(VolumeActionKey.NA_CLONE_ZOMBIE, lstVolNaCloneZombie);

        List<VolumeActionEnum> lstVolNaCloneStart = new ArrayList<>();
        lstVolNaCloneStart.add(VolumeActionEnum.FORCE_STOP_VDB);
        lstVolNaCloneStart.add(VolumeActionEnum.INFO);

        volumeActions.put(VolumeActionKey.NA_CLONE_START, lstVolNaCloneStart);

        List<VolumeActionEnum> lstVolNaCloneZombieStart = new ArrayList<>();
        lstVolNaCloneZombieStart.add(VolumeActionEnum.FORCE_STOP_VDB);
        lstVolNaCloneZombieStart.add(VolumeActionEnum.INFO);

        volumeActions.put(VolumeActionKey.NA_CLONE_ZOMBIE_START, lstVolNaCloneZombieStart);

        List<VolumeActionEnum> lstVolNaVdb = new ArrayList<>();
        lstVolNaVdb.add(VolumeActionEnum.TAKE_SNAPSHOT);
        lstVolNaVdb.add(VolumeActionEnum.STOP_VDB);
        lstVolNaVdb.add(VolumeActionEnum.FORCE_STOP_VDB);
        lstVolNaVdb.add(VolumeActionEnum.REFRESH_VDB);
        lstVolNaVdb.add(VolumeActionEnum.INFO);

        volumeActions.put(VolumeActionKey.NA_VDB, lstVolNaVdb);

        // The last volume entry; together with the puts above, it completes the volume table
        // before the snapshot table is created.
        List<VolumeActionEnum> lstVolNaVdbStop = new ArrayList<>();
        lstVolNaVdbStop.add(VolumeActionEnum.INFO);

        volumeActions.put(VolumeActionKey.NA_VDB_STOP, lstVolNaVdbStop);

        /*
        * Snapshot actions
        * */

        snapshotActions = new HashMap<>();

        // Each snapshot key ending in _START holds its counterpart's list with ROLLBACK removed
        // and the order kept. For example, ADM_REGULAR has six entries and ADM_REGULAR_START has
        // five, lacking ROLLBACK. The same holds for the shared, volume-from-duplicate and all NA_
        // _START pairs.
        List<SnapshotActionEnum> lstAdminRegular = new ArrayList<>();
        lstAdminRegular.add(SnapshotActionEnum.COMPARE_SNAPSHOTS);
        lstAdminRegular.add(SnapshotActionEnum.CREATE_VDB);
        lstAdminRegular.add(SnapshotActionEnum.SHARE_SNAPSHOT);
        lstAdminRegular.add(SnapshotActionEnum.ROLLBACK);
        lstAdminRegular.add(SnapshotActionEnum.CREATE_DUPLICATE);
        lstAdminRegular.add(SnapshotActionEnum.DELETE);

        snapshotActions.put(SnapshotActionKey.ADM_REGULAR, lstAdminRegular);

        List<SnapshotActionEnum> lstAdminRegularStart = new ArrayList<>();
        lstAdminRegularStart.add(SnapshotActionEnum.COMPARE_SNAPSHOTS);
        lstAdminRegularStart.add(SnapshotActionEnum.CREATE_VDB);
        lstAdminRegularStart.add(SnapshotActionEnum.SHARE_SNAPSHOT);
        lstAdminRegularStart.add(SnapshotActionEnum.CREATE_DUPLICATE);
        lstAdminRegularStart.add(SnapshotActionEnum.DELETE);

        snapshotActions.put(SnapshotActionKey.ADM_REGULAR_START, lstAdminRegularStart);

        // The shared lists swap SHARE_SNAPSHOT for UNSHARE_SNAPSHOT in the same position and are
        // otherwise the same as the regular lists.
        List<SnapshotActionEnum> lstAdminShared = new ArrayList<>();
        lstAdminShared.add(SnapshotActionEnum.COMPARE_SNAPSHOTS);
        lstAdminShared.add(SnapshotActionEnum.CREATE_VDB);
        lstAdminShared.add(SnapshotActionEnum.UNSHARE_SNAPSHOT);
        lstAdminShared.add(SnapshotActionEnum.ROLLBACK);
        lstAdminShared.add(SnapshotActionEnum.CREATE_DUPLICATE);
        lstAdminShared.add(SnapshotActionEnum.DELETE);

        snapshotActions.put(SnapshotActionKey.ADM_SHARED, lstAdminShared);

        List<SnapshotActionEnum> lstAdminSharedStart = new ArrayList<>();
        lstAdminSharedStart.add(SnapshotActionEnum.COMPARE_SNAPSHOTS);
        lstAdminSharedStart.add(SnapshotActionEnum.CREATE_VDB);
        lstAdminSharedStart.add(SnapshotActionEnum.UNSHARE_SNAPSHOT);
        lstAdminSharedStart.add(SnapshotActionEnum.CREATE_DUPLICATE);
        lstAdminSharedStart.add(SnapshotActionEnum.DELETE);

        snapshotActions.put(SnapshotActionKey.ADM_SHARED_START, lstAdminSharedStart);

        // ADM_GI_LIVE has the same contents as ADM_REGULAR_START, and ADM_GI_LIVE_SHARED has the
        // same contents as ADM_SHARED_START, so live-GI snapshots never offer ROLLBACK.
        List<SnapshotActionEnum> lstAdminLiveGI = new ArrayList<>();
        lstAdminLiveGI.add(SnapshotActionEnum.COMPARE_SNAPSHOTS);
        lstAdminLiveGI.add(SnapshotActionEnum.CREATE_VDB);
        lstAdminLiveGI.add(SnapshotActionEnum.SHARE_SNAPSHOT);
        lstAdminLiveGI.add(SnapshotActionEnum.CREATE_DUPLICATE);
        lstAdminLiveGI.add(SnapshotActionEnum.DELETE);

        snapshotActions.put(SnapshotActionKey.ADM_GI_LIVE, lstAdminLiveGI);

        List<SnapshotActionEnum> lstAdminLiveGIShared = new ArrayList<>();
        lstAdminLiveGIShared.add(SnapshotActionEnum.COMPARE_SNAPSHOTS);
        lstAdminLiveGIShared.add(SnapshotActionEnum.CREATE_VDB);
        lstAdminLiveGIShared.add(SnapshotActionEnum.UNSHARE_SNAPSHOT);
        lstAdminLiveGIShared.add(SnapshotActionEnum.CREATE_DUPLICATE);
        lstAdminLiveGIShared.add(SnapshotActionEnum.DELETE);

        snapshotActions.put(SnapshotActionKey.ADM_GI_LIVE_SHARED, lstAdminLiveGIShared);

        // The duplicate lists offer no share or unshare. The single-snapshot variant below is this
        // list without DELETE, leaving three entries.
        List<SnapshotActionEnum> lstAdminDuplicate = new ArrayList<>();
        lstAdminDuplicate.add(SnapshotActionEnum.COMPARE_SNAPSHOTS);
        lstAdminDuplicate.add(SnapshotActionEnum.CREATE_VDB);
        lstAdminDuplicate.add(SnapshotActionEnum.CREATE_DUPLICATE);
        lstAdminDuplicate.add(SnapshotActionEnum.DELETE);

        snapshotActions.put(SnapshotActionKey.ADM_DUPLICATE, lstAdminDuplicate);

        List<SnapshotActionEnum> lstAdminDuplicateSingle = new ArrayList<>();
        lstAdminDuplicateSingle.add(SnapshotActionEnum.COMPARE_SNAPSHOTS);
        lstAdminDuplicateSingle.add(SnapshotActionEnum.CREATE_VDB);
        lstAdminDuplicateSingle.add(SnapshotActionEnum.CREATE_DUPLICATE);

        snapshotActions.put(SnapshotActionKey.ADM_DUPLICATE_SINGLE_SNAPSHOT, lstAdminDuplicateSingle);

        // Unlike ADM_DUPLICATE, this list includes ROLLBACK, and it still has no SHARE_SNAPSHOT.
        List<SnapshotActionEnum> lstAdminVolFromDuplicate = new ArrayList<>();
        lstAdminVolFromDuplicate.add(SnapshotActionEnum.COMPARE_SNAPSHOTS);
        lstAdminVolFromDuplicate.add(SnapshotActionEnum.CREATE_VDB);
        lstAdminVolFromDuplicate.add(SnapshotActionEnum.ROLLBACK);
        lstAdminVolFromDuplicate.add(SnapshotActionEnum.CREATE_DUPLICATE);
        lstAdminVolFromDuplicate.add(SnapshotActionEnum.DELETE);

        snapshotActions.put(SnapshotActionKey.ADM_VOLUME_FROM_DUPLICATE, lstAdminVolFromDuplicate);

        List<SnapshotActionEnum> lstAdminVolFromDuplicateStart = new ArrayList<>();
        lstAdminVolFromDuplicateStart.add(SnapshotActionEnum.COMPARE_SNAPSHOTS);
        lstAdminVolFromDuplicateStart.add(SnapshotActionEnum.CREATE_VDB);
        lstAdminVolFromDuplicateStart.add(SnapshotActionEnum.CREATE_DUPLICATE);
        lstAdminVolFromDuplicateStart.add(SnapshotActionEnum.DELETE);

        snapshotActions.put(SnapshotActionKey.ADM_VOLUME_FROM_DUPLICATE_START, lstAdminVolFromDuplicateStart);

        // Compared with ADM_REGULAR, this list lacks CREATE_DUPLICATE and lists ROLLBACK before
        // SHARE_SNAPSHOT rather than after. Callers receive entries in exactly this insertion
        // order.
        List<SnapshotActionEnum> lstNonAdminRegular = new ArrayList<>();
        lstNonAdminRegular.add(SnapshotActionEnum.COMPARE_SNAPSHOTS);
        lstNonAdminRegular.add(SnapshotActionEnum.CREATE_VDB);
        lstNonAdminRegular.add(SnapshotActionEnum.ROLLBACK);
        lstNonAdminRegular.add(SnapshotActionEnum.SHARE_SNAPSHOT);
        lstNonAdminRegular.add(SnapshotActionEnum.DELETE);

        snapshotActions.put(SnapshotActionKey.NA_REGULAR, lstNonAdminRegular);

        List<SnapshotActionEnum> lstNonAdminRegularStart = new ArrayList<>();
        lstNonAdminRegularStart.add(SnapshotActionEnum.COMPARE_SNAPSHOTS);
        lstNonAdminRegularStart.add(SnapshotActionEnum.CREATE_VDB);
        lstNonAdminRegularStart.add(SnapshotActionEnum.SHARE_SNAPSHOT);
        lstNonAdminRegularStart.add(SnapshotActionEnum.DELETE);

        snapshotActions.put(SnapshotActionKey.NA_REGULAR_START, lstNonAdminRegularStart);

        // The owner of a shared snapshot under an NA_ key gets no DELETE, unlike the ADM_SHARED
        // list.
        List<SnapshotActionEnum> lstNonAdminSharedOwner = new ArrayList<>();
        lstNonAdminSharedOwner.add(SnapshotActionEnum.COMPARE_SNAPSHOTS);
        lstNonAdminSharedOwner.add(SnapshotActionEnum.CREATE_VDB);
        lstNonAdminSharedOwner.add(SnapshotActionEnum.ROLLBACK);
        lstNonAdminSharedOwner.add(SnapshotActionEnum.UNSHARE_SNAPSHOT);

        snapshotActions.put(SnapshotActionKey.NA_SHARED_OWNER, lstNonAdminSharedOwner);

        List<SnapshotActionEnum> lstNonAdminSharedOwnerStart = new ArrayList<>();
        lstNonAdminSharedOwnerStart.add(SnapshotActionEnum.COMPARE_SNAPSHOTS);
        lstNonAdminSharedOwnerStart.add(SnapshotActionEnum.CREATE_VDB);
        lstNonAdminSharedOwnerStart.add(SnapshotActionEnum.UNSHARE_SNAPSHOT);

        snapshotActions.put(SnapshotActionKey.NA_SHARED_OWNER_START, lstNonAdminSharedOwnerStart);

        // This is the smallest snapshot list, holding only the two entries common to every
        // snapshot list. No _START variant exists for this key.
        List<SnapshotActionEnum> lstNonAdminSharedReceiver = new ArrayList<>();
        lstNonAdminSharedReceiver.add(SnapshotActionEnum.COMPARE_SNAPSHOTS);
        lstNonAdminSharedReceiver.add(SnapshotActionEnum.CREATE_VDB);

        snapshotActions.put(SnapshotActionKey.NA_SHARED_RECEIVER, lstNonAdminSharedReceiver);

        // NA_VDB_FROM_SHARED_SNAPSHOT_OWNER holds the same sequence as NA_REGULAR, and its _START
        // form matches NA_REGULAR_START.
        List<SnapshotActionEnum> lstNonAdminFromSharedOwner = new ArrayList<>();
        lstNonAdminFromSharedOwner.add(SnapshotActionEnum.COMPARE_SNAPSHOTS);
        lstNonAdminFromSharedOwner.add(SnapshotActionEnum.CREATE_VDB);
        lstNonAdminFromSharedOwner.add(SnapshotActionEnum.ROLLBACK);
        lstNonAdminFromSharedOwner.add(SnapshotActionEnum.SHARE_SNAPSHOT);
        lstNonAdminFromSharedOwner.add(SnapshotActionEnum.DELETE);

        snapshotActions.put(SnapshotActionKey.NA_VDB_FROM_SHARED_SNAPSHOT_OWNER, lstNonAdminFromSharedOwner);

        List<SnapshotActionEnum> lstNonAdminFromSharedOwnerStart = new ArrayList<>();
        lstNonAdminFromSharedOwnerStart.add(SnapshotActionEnum.COMPARE_SNAPSHOTS);
        lstNonAdminFromSharedOwnerStart.add(SnapshotActionEnum.CREATE_VDB);
        lstNonAdminFromSharedOwnerStart.add(SnapshotActionEnum.SHARE_SNAPSHOT);
        lstNonAdminFromSharedOwnerStart.add(SnapshotActionEnum.DELETE);

        snapshotActions.put(SnapshotActionKey.NA_VDB_FROM_SHARED_SNAPSHOT_OWNER_START, lstNonAdminFromSharedOwnerStart);

        // The receiver-side lists add ROLLBACK and DELETE to the base pair but never share or
        // unshare. Their _START form drops ROLLBACK, leaving COMPARE_SNAPSHOTS, CREATE_VDB and
        // DELETE.
        List<SnapshotActionEnum> lstNonAdminFromSharedReceiver = new ArrayList<>();
        lstNonAdminFromSharedReceiver.add(SnapshotActionEnum.COMPARE_SNAPSHOTS);
        lstNonAdminFromSharedReceiver.add(SnapshotActionEnum.CREATE_VDB);
        lstNonAdminFromSharedReceiver.add(SnapshotActionEnum.ROLLBACK);
        lstNonAdminFromSharedReceiver.add(SnapshotActionEnum.DELETE);

        snapshotActions.put(SnapshotActionKey.NA_VDB_FROM_SHARED_SNAPSHOT_RECEIVER, lstNonAdminFromSharedReceiver);

        List<SnapshotActionEnum> lstNonAdminFromSharedReceiverStart = new ArrayList<>();
        lstNonAdminFromSharedReceiverStart.add(SnapshotActionEnum.COMPARE_SNAPSHOTS);
        lstNonAdminFromSharedReceiverStart.add(SnapshotActionEnum.CREATE_VDB);
        lstNonAdminFromSharedReceiverStart.add(SnapshotActionEnum.DELETE);

        snapshotActions.put(SnapshotActionKey.NA_VDB_FROM_SHARED_SNAPSHOT_RECEIVER_START, lstNonAdminFromSharedReceiverStart);
    }

    /**
     * This is a direct HashMap lookup. For example, ADM_CLONE_START returns [FORCE_STOP_VDB,
     * INFO]. A null key, or any key with no put above, returns null rather than an empty list, so
     * callers must check before iterating. The list returned is the shared stored instance, so
     * changes made through it affect every later lookup.
     */
    public List<VolumeActionEnum> getVolumeActions(VolumeActionKey volumeKey) {
        return volumeActions.get(volumeKey);
    }

    /**
     * This works the same way as getVolumeActions, using the snapshot table. For example,
     * NA_SHARED_RECEIVER returns [COMPARE_SNAPSHOTS, CREATE_VDB], and a key with no entry returns
     * null.
     */
    public List<SnapshotActionEnum> getSnapshotActionsByKey(SnapshotActionKey snapshotKey) {
        return snapshotActions.get(snapshotKey);
    }
}
