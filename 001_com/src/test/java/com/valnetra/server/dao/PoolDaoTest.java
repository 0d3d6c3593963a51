/*
 * Exercises PoolDao's insert, read, update and delete calls and its address updates against a
 * throwaway H2 database made before each test. Helper methods build a pool of type MAIN with
 * compression on, plus disks whose id is derived from their name. Each test adds a pool, changes
 * it through the DAO and reads it back by name to compare fields and disk order.
 */
package com.valnetra.server.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnetra.server.enums.ZfsDiskType;
import com.valnetra.server.model.Pool;
import com.valnetra.server.model.PoolDisk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.sqlobject.SqlObjectPlugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * PoolDao queries against an in-memory H2 holding the tables of its own createTables.
 */
class PoolDaoTest {

    private PoolDao poolDao;

    @BeforeEach
    void createDatabase() {
        // A random UUID in the URL gives each test its own database. DB_CLOSE_DELAY=-1 keeps that
        // database alive after onDemand closes the handle of each call; without it the tables
        // would be gone before the next call. NON_KEYWORDS lets VALUE and USER serve as names in
        // the schema.
        Jdbi jdbi = Jdbi.create("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE,USER");
        jdbi.installPlugin(new SqlObjectPlugin());
        poolDao = jdbi.onDemand(PoolDao.class);
        poolDao.createTables();
        poolDao.createTables(); // IF NOT EXISTS: a restart keeps the tables
    }

    private static Pool pool(String id, String name, PoolDisk... disks) {
        // The disks go into an ArrayList because Arrays.asList is fixed-size, and
        // updatedPoolKeepsItsNewDiskList removes and adds disks on this same list.
        return new Pool(id, name, "MAIN", "10.0.0.1", true, false, new ArrayList<>(Arrays.asList(disks)), null, null);
    }

    private static PoolDisk disk(String id, String poolId, String name, ZfsDiskType type) {
        // The disk id is the name with an nvme- prefix, so /dev/sdc gives nvme-/dev/sdc, the value
        // the first test reads back.
        return new PoolDisk(id, poolId, name, "nvme-" + name, 1024L, "disk " + name).setZfsDiskType(type);
    }

    private static List<String> diskNames(Pool pool) {
        return pool.getDisks().stream().map(PoolDisk::getName).collect(Collectors.toList());
    }

    @Test
    void addedPoolIsReadWithItsDisks() {
        poolDao.addPool(pool("00000001", "main_pool", disk("00000002", "00000001", "/dev/sdb", ZfsDiskType.DATA),
                disk("00000003", "00000001", "/dev/sdc", ZfsDiskType.CACHE)));

        Pool read = poolDao.getPoolByName("main_pool");

        assertEquals("00000001", read.getId());
        assertEquals("MAIN", read.getType());
        assertEquals("10.0.0.1", read.getZfsIp());
        assertTrue(read.isCompressionEnabled());
        // The assertion expects disks in the order they were added, so get(1) below is the cache
        // disk.
        assertEquals(Arrays.asList("/dev/sdb", "/dev/sdc"), diskNames(read));
        PoolDisk cache = read.getDisks().get(1);
        assertEquals(ZfsDiskType.CACHE, cache.getZfsDiskType());
        assertEquals(1024L, cache.getSize());
        assertEquals("nvme-/dev/sdc", cache.getDiskId());
        assertEquals(1, poolDao.getAllPools().size());
    }

    @Test
    void updatedPoolKeepsItsNewDiskList() {
        Pool pool = pool("00000001", "main_pool", disk("00000002", "00000001", "/dev/sdb", ZfsDiskType.DATA),
                disk("00000003", "00000001", "/dev/sdc", ZfsDiskType.DATA));
        poolDao.addPool(pool);

        // This drops /dev/sdb, adds a BUSY log disk and turns compression off on the same object,
        // so updatePool has to store both the pool field and the new disk list.
        pool.getDisks().remove(0);
        pool.getDisks().add(disk("00000004", "00000001", "/dev/sdd", ZfsDiskType.LOG).setStatus(PoolDisk.Status.BUSY.name()));
        pool.setCompressionEnabled(false);
        poolDao.updatePool(pool);

        Pool read = poolDao.getPoolByName("main_pool");
        assertFalse(read.isCompressionEnabled());
        assertEquals(Arrays.asList("/dev/sdc", "/dev/sdd"), diskNames(read));
        assertEquals(PoolDisk.Status.BUSY.name(), read.getDisks().get(1).getStatus());
    }

    @Test
    void deletedPoolIsGoneWithItsDisks() {
        poolDao.addPool(pool("00000001", "main_pool", disk("00000002", "00000001", "/dev/sdb", ZfsDiskType.DATA)));

        poolDao.deletePool("00000001");

        assertNull(poolDao.getPoolByName("main_pool"));
        assertTrue(poolDao.getAllPools().isEmpty());
        // The pool's disk rows must be gone too, not just the pool row.
        assertTrue(poolDao.getPoolDisks("00000001").isEmpty());
    }

    @Test
    void registeredPoolIpIsKeptAndSetToEveryPool() {
        assertNull(poolDao.getCurrentPoolIp());
        poolDao.updatePoolIp("10.0.0.5"); // no pool yet: the address is still registered
        poolDao.addPool(pool("00000001", "main_pool"));

        poolDao.updatePoolIp("10.0.0.7");

        assertEquals("10.0.0.7", poolDao.getCurrentPoolIp());
        assertEquals("10.0.0.7", poolDao.getPoolByName("main_pool").getZfsIp());
    }

    @Test
    void sourceAndTargetIpsAreSetToEveryPool() {
        poolDao.addPool(pool("00000001", "main_pool"));

        poolDao.updateSourceAndTargetPoolIps("10.0.1.1", "10.0.2.2");

        Pool read = poolDao.getPoolByName("main_pool");
        assertEquals("10.0.1.1", read.getSourceZfsIp());
        assertEquals("10.0.2.2", read.getTargetZfsIp());
    }
}
