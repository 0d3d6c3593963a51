/*
 * Stores ZFS pools, their disks and one shared pool IP address in three H2 tables through Jdbi
 * SQL-object methods. The default methods wrap the record-level statements in transactions. A pool
 * and its disks are written, replaced or deleted together, and reads attach each pool's disks
 * after loading the pool rows. The schema declares no foreign keys, so only these methods keep
 * pool_disks.pool_id linked to pools.id. createTables must run before any other call.
 */
package com.valnetra.server.dao;

import com.valnetra.server.enums.ZfsDiskType;
import com.valnetra.server.model.Pool;
import com.valnetra.server.model.PoolDisk;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;
import org.jdbi.v3.sqlobject.config.RegisterRowMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.jdbi.v3.sqlobject.transaction.Transaction;

/**
 * ZFS pools with their disks, and the IP address registered for the pools (the address the agents mount from).
 */
public interface PoolDao {

    String CREATE_TABLE_POOLS = "CREATE TABLE IF NOT EXISTS pools (" +
            "id                 VARCHAR(23) PRIMARY KEY NOT NULL, " +
            "name               VARCHAR(50) NOT NULL, " +
            "type               VARCHAR(50) NOT NULL, " +
            "zfs_ip             VARCHAR(255), " +
            "compression        BOOLEAN DEFAULT FALSE, " +
            "encryption         BOOLEAN DEFAULT FALSE, " +
            "source_zfs_ip      VARCHAR(255), " +
            "target_zfs_ip      VARCHAR(255)" +
            "); ";

    /**
     * The index on pool_id serves getPoolDisks and deletePoolDisks, which both filter on that
     * column.
     */
    String CREATE_TABLE_POOL_DISKS = "CREATE TABLE IF NOT EXISTS pool_disks (" +
            "id                 VARCHAR(23) PRIMARY KEY NOT NULL, " +
            "pool_id            VARCHAR(23) NOT NULL, " +
            "name               VARCHAR(50) NOT NULL, " +
            "disk_id            VARCHAR(200), " +
            "size               BIGINT DEFAULT 0, " +
            "description        VARCHAR(300), " +
            "zfs_disk_type      VARCHAR(10), " +
            "status             VARCHAR(20)" +
            "); " +
            "CREATE INDEX IF NOT EXISTS idx_pool_disks_pool_id ON pool_disks (pool_id); ";

    // one row (id = 1) holding the IP address registered for the pools
    String CREATE_TABLE_POOL_IP = "CREATE TABLE IF NOT EXISTS pool_ip (" +
            "id                 INT PRIMARY KEY NOT NULL, " +
            "ip                 VARCHAR(255)" +
            "); ";

    String SELECT_FROM_POOLS = "SELECT pools.id, pools.name, pools.type, pools.zfs_ip, pools.compression, " +
            "pools.encryption, pools.source_zfs_ip, pools.target_zfs_ip FROM pools ";

    String SELECT_FROM_POOL_DISKS = "SELECT pool_disks.id, pool_disks.pool_id, pool_disks.name, pool_disks.disk_id, " +
            "pool_disks.size, pool_disks.description, pool_disks.zfs_disk_type, pool_disks.status FROM pool_disks ";

    /**
     * The three scripts are joined into one update, and each uses IF NOT EXISTS, so running it on
     * every start leaves existing tables and data as they are.
     */
    @SqlUpdate(CREATE_TABLE_POOLS + CREATE_TABLE_POOL_DISKS + CREATE_TABLE_POOL_IP)
    void createTables();

    // ------------------------------------------ POOL IP -------------------------------------------------------------

    @SqlQuery("SELECT pool_ip.ip FROM pool_ip WHERE pool_ip.id = 1")
    String getCurrentPoolIp();

    /**
     * H2 MERGE with KEY (id) is an upsert: the first call inserts row 1 and later calls overwrite
     * its ip, so this method only ever writes that single row.
     */
    @SqlUpdate("MERGE INTO pool_ip (id, ip) KEY (id) VALUES (1, :ip)")
    int saveCurrentPoolIp(@Bind("ip") String ip);

    /**
     * There is no WHERE clause, so every pool row gets the address; the return value is the number
     * of pools changed.
     */
    @SqlUpdate("UPDATE pools SET pools.zfs_ip = :ip")
    int updateAllPoolsIp(@Bind("ip") String ip);

    /**
     * Registers the IP address of the pools and sets it to every pool.
     */
    @Transaction
    default void updatePoolIp(String ip) {
        // This runs in one transaction with the next line, so the registered address and the
        // pools' addresses are committed together or rolled back together.
        saveCurrentPoolIp(ip);
        updateAllPoolsIp(ip);
    }

    /**
     * Like updateAllPoolsIp, this has no WHERE clause and sets both addresses on every pool.
     */
    @SqlUpdate("UPDATE pools SET pools.source_zfs_ip = :sourceIp, pools.target_zfs_ip = :targetIp")
    int updateSourceAndTargetPoolIps(@Bind("sourceIp") String sourceIp, @Bind("targetIp") String targetIp);

    // ------------------------------------------ POOLS ---------------------------------------------------------------

    @SqlUpdate("INSERT INTO pools (id, name, type, zfs_ip, compression, encryption, source_zfs_ip, target_zfs_ip) " +
            "VALUES (:id, :name, :type, :zfsIp, :compressionEnabled, :encryptionEnabled, :sourceZfsIp, :targetZfsIp)")
    int insertPool(@BindBean Pool pool);

    /**
     * The values are bound from Pool bean properties by name, so the compression and encryption
     * columns take the properties compressionEnabled and encryptionEnabled; it returns 0 when no
     * pool has the id.
     */
    @SqlUpdate("UPDATE pools SET pools.name = :name, pools.type = :type, pools.zfs_ip = :zfsIp, " +
            "pools.compression = :compressionEnabled, pools.encryption = :encryptionEnabled, " +
            "pools.source_zfs_ip = :sourceZfsIp, pools.target_zfs_ip = :targetZfsIp " +
            "WHERE pools.id = :id")
    int updatePoolRecord(@BindBean Pool pool);

    @SqlUpdate("DELETE FROM pools WHERE pools.id = :id")
    int deletePoolRecord(@Bind("id") String id);

    @SqlQuery(SELECT_FROM_POOLS + "ORDER BY pools.name")
    @RegisterRowMapper(PoolMapper.class)
    List<Pool> getAllPoolRecords();

    @SqlQuery(SELECT_FROM_POOLS + "WHERE pools.name = :name")
    @RegisterRowMapper(PoolMapper.class)
    Pool getPoolRecordByName(@Bind("name") String name);

    // ------------------------------------------ POOL DISKS ----------------------------------------------------------

    @SqlUpdate("INSERT INTO pool_disks (id, pool_id, name, disk_id, size, description, zfs_disk_type, status) " +
            "VALUES (:id, :poolId, :name, :diskId, :size, :description, :zfsDiskType, :status)")
    int insertPoolDisk(@BindBean PoolDisk disk);

    /**
     * Removes every disk of the pool; updatePool uses it before re-inserting the disks, and
     * deletePool before removing the pool.
     */
    @SqlUpdate("DELETE FROM pool_disks WHERE pool_disks.pool_id = :poolId")
    int deletePoolDisks(@Bind("poolId") String poolId);

    /**
     * The order is by disk id compared as text, since the column is VARCHAR.
     */
    @SqlQuery(SELECT_FROM_POOL_DISKS + "WHERE pool_disks.pool_id = :poolId ORDER BY pool_disks.id")
    @RegisterRowMapper(PoolDiskMapper.class)
    List<PoolDisk> getPoolDisks(@Bind("poolId") String poolId);

    /**
     * Saves the pool with its disks.
     */
    @Transaction
    default void addPool(Pool pool) {
        // Disks are inserted after the pool row, and insertDisks stamps each one with the pool's
        // id.
        insertPool(pool);
        insertDisks(pool);
    }

    /**
     * Saves the pool fields and replaces its disks by the pool's current disk list.
     */
    @Transaction
    default void updatePool(Pool pool) {
        // Disks are replaced, not compared: all stored disks are dropped and the current list is
        // re-inserted, so a null disk list leaves the pool with no disks in the table.
        updatePoolRecord(pool);
        deletePoolDisks(pool.getId());
        insertDisks(pool);
    }

    @Transaction
    default void deletePool(String poolId) {
        // Disks are deleted first, in the same transaction as the pool row, so no pool_disks rows
        // are left pointing at a removed pool.
        deletePoolDisks(poolId);
        deletePoolRecord(poolId);
    }

    @Transaction
    default List<Pool> getAllPools() {
        List<Pool> pools = getAllPoolRecords();
        // Each pool costs one extra disk query, so two pools mean three queries; the mapper's
        // empty list is replaced by the stored disks.
        pools.forEach(pool -> pool.setDisks(getPoolDisks(pool.getId())));
        return pools;
    }

    @Transaction
    default Pool getPoolByName(String name) {
        Pool pool = getPoolRecordByName(name);
        // The result is null when no pool has the name, and in that case the disk query is
        // skipped.
        if (null != pool) {
            pool.setDisks(getPoolDisks(pool.getId()));
        }
        return pool;
    }

    private void insertDisks(Pool pool) {
        // A pool with a null disk list inserts nothing; an empty list also inserts nothing,
        // through the loop.
        if (null == pool.getDisks()) {
            return;
        }
        for (PoolDisk disk : pool.getDisks()) {
            // setPoolId overwrites any pool id the disk already carried, so each saved disk points
            // at the pool it is saved with.
            insertPoolDisk(disk.setPoolId(pool.getId()));
        }
    }

    // ------------------------------------------ MAPPERS -------------------------------------------------------------

    class PoolMapper implements RowMapper<Pool> {
        @Override
        public Pool map(ResultSet rs, StatementContext ctx) throws SQLException {
            // Disks start as an empty list; getAllPools and getPoolByName fill it, while callers
            // of getAllPoolRecords get pools without disks.
            return new Pool(
                    rs.getString("pools.id"),
                    rs.getString("pools.name"),
                    rs.getString("pools.type"),
                    rs.getString("pools.zfs_ip"),
                    rs.getBoolean("pools.compression"),
                    rs.getBoolean("pools.encryption"),
                    new ArrayList<>(),
                    rs.getString("pools.source_zfs_ip"),
                    rs.getString("pools.target_zfs_ip"));
        }
    }

    class PoolDiskMapper implements RowMapper<PoolDisk> {
        @Override
        public PoolDisk map(ResultSet rs, StatementContext ctx) throws SQLException {
            // getLong returns 0 for a SQL NULL size, which matches the column default.
            PoolDisk disk = new PoolDisk(
                    rs.getString("pool_disks.id"),
                    rs.getString("pool_disks.pool_id"),
                    rs.getString("pool_disks.name"),
                    rs.getString("pool_disks.disk_id"),
                    rs.getLong("pool_disks.size"),
                    rs.getString("pool_disks.description"));
            // A NULL type leaves the field unset; a stored value must match an enum constant name
            // exactly, otherwise valueOf throws IllegalArgumentException and the whole read fails.
            String zfsDiskType = rs.getString("pool_disks.zfs_disk_type");
            if (null != zfsDiskType) {
                disk.setZfsDiskType(ZfsDiskType.valueOf(zfsDiskType));
            }
            disk.setStatus(rs.getString("pool_disks.status"));
            return disk;
        }
    }
}
