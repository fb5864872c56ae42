/*
 * Keeps a per-table registry of open shards, keyed by each table and then by each shard's byte
 * key, and holds the one client connection that every shard is built with. `initialize` must run
 * before `openShard`, because `openShard` passes the connection field into each new `Shard`.
 * `openShard` builds the shard from the region's info and registers it, and `closeShard` removes
 * the shard and closes it. The registry maps are concurrent, so region open and close paths can
 * register, look up and remove shards at the same time.
 */
package org.allenex.shard;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.util.Bytes;
import org.allenex.common.HBaseUtils;

public class ShardContainer {
    private static final Log LOG = LogFactory.getLog(ShardContainer.class);

    /**
     * Outer map per table; each inner map is a skip-list map ordered by byte content, created
     * lazily by `registerShard`.
     */
    private Map<TableName, Map<byte[], Shard>> shards = new ConcurrentHashMap<>();
    private TableFieldCache fieldCache;
    private Configuration conf;
    private Connection connection;
    private volatile boolean initialized = false;
    /**
     * Static, so one lock serializes `initialize` across every container instance, not just this
     * one.
     */
    private static final Object LOCK = new Object();

    /**
     * Runs once per instance: the unlocked check is a fast path, and the second check under the
     * lock stops two racing callers from both creating a connection. A call after the first keeps
     * the first `conf` and ignores its argument.
     */
    public void initialize(Configuration conf) throws IOException {
        if (initialized)
            return;
        synchronized (LOCK) {
            if (initialized)
                return;
            this.conf = conf;
            createConnection();
            initialized = true;
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Derives the host table name from the region's table qualifier and has `HBaseUtils` make sure
     * that table's bitmap directory exists, using the `conf` stored by `initialize`.
     */
    public void ensureBitmapDataDirExist(HRegionInfo region) throws IOException {
        String tagZoneTableName = region.getTable().getQualifierAsString();

        String tagHostTableName = HBaseUtils.getTagHostTableName(tagZoneTableName);
        HBaseUtils.checkAndCreateBitmapDir(conf, tagHostTableName);
    }

    /**
     * Returns null, not an exception, when building the `Shard` fails, and in that case nothing is
     * registered. A later open for the same key replaces the earlier entry.
     */
    public Shard openShard(HRegion region, Configuration regionConf) {
        HRegionInfo regionInfo = region.getRegionInfo();
        byte[] shardKey = Shard.generateShardKey(regionInfo);
        String shardName = ShardUtils.generateShardName(regionInfo);
        ShardInfo shardInfo = new ShardInfo().setShardName(shardName).setShardKey(shardKey);

        Shard shard;
        try {
            shard = new Shard(shardInfo, regionConf, region, connection);
        } catch (IOException e1) {
            LOG.error("Shard " + shardName + " initialization failed", e1);
            return null;
        }
        LOG.info("Register shard for region " + region.toString() + ", shard name: " + shardName);
        registerShard(region.getTableDesc().getTableName(), shardKey, shard);
        return shard;
    }

    public void closeShard(HRegion region) {
        HRegionInfo regionInfo = region.getRegionInfo();
        // The key here comes from the region start key. The removal finds the shard only if this
        // key equals the one `openShard` registered it under.
        byte[] shardKey = HBaseUtils.getShardKey(regionInfo.getStartKey());

        Optional<Shard> shard = removeShard(region.getTableDesc().getTableName(), shardKey);
        shard.ifPresent(s -> {
            try {
                s.close();
            } catch (IOException e) {
                // A close failure is only logged, and the shard stays out of the registry.
                LOG.warn("Close shard of region " + regionInfo.getEncodedName() + " failed");
            }
        });
    }

    /**
     * Byte arrays compare by identity in hash maps, so the inner map orders keys with
     * `Bytes.BYTES_COMPARATOR`; this lets a fresh array with the same bytes find the entry.
     */
    public void registerShard(TableName tableName, byte[] shardKey, Shard shard) {
        Map<byte[], Shard> tableShard = shards.get(tableName);
        if (tableShard == null) {
            tableShard = new ConcurrentSkipListMap<>(Bytes.BYTES_COMPARATOR);
            // If another thread installed a map for this table between the get and here,
            // `putIfAbsent` returns that map and the shard goes into it, so no registration is
            // lost.
            Map<byte[], Shard> existMap = shards.putIfAbsent(tableName, tableShard);
            if (existMap != null) {
                tableShard = existMap;
            }
        }
        tableShard.put(shardKey, shard);
    }

    /**
     * Empty when either the table or the key is unknown.
     */
    public Optional<Shard> getShard(TableName tableName, byte[] shardKey) {
        Map<byte[], Shard> tableShard = shards.get(tableName);
        if (tableShard != null) {
            return Optional.ofNullable(tableShard.get(shardKey));
        }
        return Optional.empty();
    }

    public Optional<Map<byte[], Shard>> getShards(TableName tableName) {
        return Optional.ofNullable(shards.get(tableName));
    }

    public Optional<Shard> removeShard(TableName tableName, byte[] shardKey) {
        Map<byte[], Shard> tableShard = shards.get(tableName);
        if (tableShard != null) {
            return Optional.ofNullable(tableShard.remove(shardKey));
        }
        return Optional.empty();
    }

    /**
     * Package-private; returns the live inner map, or null for an unknown table, so callers see
     * later registrations.
     */
    Map<byte[], Shard> getShardMap(TableName table) {
        return shards.get(table);
    }

    Map<TableName, Map<byte[], Shard>> getShardMap() {
        return shards;
    }

    /**
     * Creates the connection only if none exists yet.
     */
    private void createConnection() throws IOException {
        if (connection == null) {
            connection = ConnectionFactory.createConnection(conf);
        }
    }
}
