/*
 * Tests the parts of the shard engine that need no cluster. EntityIDMap is checked for growing
 * past its initial shards and for building from a short array. EntityIdCache is checked for its
 * size bound, and a Shard without a region for how it behaves when its bitmap load fails.
 */
package org.allenex.shard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.stream.IntStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Connection;
import org.allenex.common.Bytes;
import org.junit.Test;

/**
 * Parts of the shard engine that run without HBase: the entity id map, the entity id cache and a
 * shard built without a region.
 */
public class ShardEngineTest {

    @Test
    public void entityIdMapTakesPositionsBeyondItsShards() {
        // one shard, and a position three shards further
        EntityIDMap map = new EntityIDMap(1);
        // 3 * RSC + 5 lies three whole shards past a map built for one shard.
        int position = 3 * EntityIDMap.RSC + 5;
        // The map accepts the position and resolves it both ways, from position to id and from id
        // to position.
        assertTrue(map.addPosition("far", position));
        assertEquals("far", map.getEntityID(position));
        assertEquals(position, map.getPosition("far"));
    }

    @Test
    public void buildMapOverShortArrayIsMutable() {
        // Positions follow the array index, "b" at 1 and "c" at 2, and the built map is mutable
        // and accepts "d" at the next position, 3.
        EntityIDMap.ShardedMap map = EntityIDMap.ShardedMap.buildMap(new String[] {"a", "b", "c"}, 1, 4);
        assertFalse(map.isImmutable());
        assertEquals(Integer.valueOf(1), map.getPosition("b"));
        assertEquals(Integer.valueOf(2), map.getPosition("c"));
        assertTrue(map.addPosition("d", 3));
    }

    @Test
    public void entityIdCacheKeepsAtMostItsSize() {
        Configuration conf = new Configuration(false);
        // A configuration without defaults, holding only a cache size of 2 per region.
        conf.setInt("lemon.id.cache.per.region", 2);
        // a key no longer cached goes to the shard, which has no query executor here: null
        EntityIdCache cache = new EntityIdCache(conf, new Shard());
        for (int id = 1; id <= 100; id++) {
            cache.putEntityIdAndKey(Bytes.toBytes("k" + id), id);
        }
        // Counts the ids that still resolve after 100 puts; the test allows at most 2 and does not
        // pin which ones survive.
        long cached = IntStream.rangeClosed(1, 100).filter(id -> cache.getEntityKey(id) != null).count();
        assertTrue("cached: " + cached, cached <= 2);
    }

    @Test
    public void shardWithoutRegionIsBuilt() throws Exception {
        // a shared connection whose calls all fail, so the bitmap load on the workers fails
        Connection connection = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Connection.class}, (p, m, a) -> {
                    // Every call on this connection throws with the method's name.
                    throw new UnsupportedOperationException(m.getName());
                });
        ShardInfo info = new ShardInfo().setEntityTable("t").setShardName("s");
        // A null region. try-with-resources closes the shard even when an assertion fails.
        try (Shard shard = new Shard(info, HBaseConfiguration.create(), null, connection)) {
            // The failed bitmap load leaves the shard not ready, and an entity key lookup returns
            // null.
            assertFalse(shard.isServiceReady());
            assertNull(shard.getEntityKey(1));
        }
    }
}
