/*
 * Drives the index end to end through the client on a mini cluster: each test creates its own
 * entity table split at e, j and q plus an index table, writes IndexRequests, and checks the keys
 * and counts that queries return. Two admins are used: the one from Connection for creating index
 * tables, and the HBase Admin for reading descriptors and regions and for disabling and enabling
 * tables. Keys pick their index region by first letter, so per-shard results can be traced by
 * hand, and the helpers fail a test on any duplicate key or failed shard.
 */
package org.allenex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.regionserver.PostingStoreEngine;
import org.allenex.common.Bytes;
import org.allenex.common.LemonConstants;
import org.allenex.common.LemonRowKeys;
import org.allenex.common.LemonUtils;
import org.allenex.common.Pair;
import org.allenex.exceptions.ActionException;
import org.allenex.index.CreateInvertedIndexTable;
import org.allenex.ipc.IndexCoprocessor;
import org.allenex.schema.BooleanTerm;
import org.allenex.schema.DeleteEntityIdTerm;
import org.allenex.schema.Term;
import org.allenex.shard.Shard;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The lemon index on a mini cluster: index table creation, index writes (single, batch, unindex,
 * entity id delete) and queries through Connection.getIndex, shard lifecycle, failure responses.
 */
public class IndexServiceTest {
    /**
     * Four entity regions: before e, e to j, j to q, and q onward.
     */
    private static final byte[][] ENTITY_SPLITS = {b("e"), b("j"), b("q")};

    private static HBaseTestingUtility util;
    private static Connection connection;
    private static Admin admin;

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        util = new HBaseTestingUtility();
        util.getConfiguration().set("lemon.data.root", Files.createTempDirectory("lemon").toString());
        util.startMiniCluster();
        connection = ConnectionFactory.createConnection(util.getConfiguration());
        admin = connection.getHConnection().getAdmin();
    }

    @AfterClass
    public static void tearDownAfterClass() throws Exception {
        // Closed in reverse order of creation, with the cluster last.
        admin.close();
        connection.close();
        util.shutdownMiniCluster();
    }

    private static byte[] b(String s) {
        return Bytes.toBytes(s);
    }

    private static Term term(String flat) {
        int i = flat.indexOf(':');
        // Same rule as the request helper: no colon means a boolean term, otherwise the first
        // colon splits field and value.
        return i < 0 ? BooleanTerm.valueOf(flat) : Term.valueOf(flat.substring(0, i), flat.substring(i + 1));
    }

    private static IndexRequest request(String row, String... terms) {
        IndexRequest.Builder builder = IndexRequest.builder().setRow(b(row));
        for (String t : terms) {
            builder.addTerm(term(t));
        }
        return builder.build();
    }

    /**
     * An entity table split at e, j, q and its index table of 3 regions (split at j and q).
     */
    private static TableName createIndexedTable(String name) throws Exception {
        TableName table = TableName.valueOf(name);
        util.createTable(table, new byte[][]{b("f")}, ENTITY_SPLITS);
        ActionResponse response = connection.getAdmin().createIndexTable(new CreateInvertedIndexTable(table, 0, 3));
        // The response's exception text becomes the failure message.
        assertTrue(String.valueOf(response.getException()), response.isAccept());
        util.waitUntilAllRegionsAssigned(LemonUtils.getInvertedIndexTableName(table));
        return table;
    }

    private static Set<String> keys(Iterable<byte[]> keys) {
        Set<String> set = new TreeSet<>();
        // Fails on the first repeated key, so a key returned by two shards or two pages is caught.
        keys.forEach(k -> assertTrue("duplicate " + Bytes.toString(k), set.add(Bytes.toString(k))));
        return set;
    }

    private static Set<String> set(String... keys) {
        return new TreeSet<>(Arrays.asList(keys));
    }

    private static EntityKeySet query(IndexService index, String condition) {
        EntityKeySet result = index.query(IndexQuery.builder().setQuery(condition).build());
        assertTrue(String.valueOf(result.getException()), result.isAccept());
        // Also demands that no shard failed; getFailureShard is null when every shard answered.
        assertNull(result.getFailureShard());
        return result;
    }

    private static void assertQuery(IndexService index, String condition, String... expected) {
        EntityKeySet result = query(index, condition);
        // Count and keys are checked apart, so a shard that counts but returns no keys, or the
        // reverse, is caught; an empty expected list means a count of 0.
        assertEquals(condition, expected.length, result.getCount());
        KeyList list = result.listKeys();
        assertTrue(list.isAccept());
        assertEquals(condition, set(expected), keys(list));
    }

    private static List<String> startKeys(TableName table) throws Exception {
        // Sorted as strings, which puts the empty first start key first.
        return admin.getTableRegions(table).stream().map(r -> Bytes.toString(r.getStartKey()))
                .sorted().collect(Collectors.toList());
    }

    @Test
    public void createIndexTableFromEntityRegionsOrSplits() throws Exception {
        TableName users = createIndexedTable("users");
        TableName indexTable = TableName.valueOf("users.lemon.");
        // The index table's name is the entity table's name with the .lemon. suffix.
        assertEquals(indexTable, LemonUtils.getInvertedIndexTableName(users));
        // 4 entity regions grouped into 3 index regions: every index split is an entity split
        assertEquals(Arrays.asList("", "j", "q"), startKeys(indexTable));

        HTableDescriptor desc = admin.getTableDescriptor(indexTable);
        // Index regions must carry the IndexCoprocessor and three families: meta, index and
        // entity.
        assertTrue(desc.hasCoprocessor(IndexCoprocessor.class.getName()));
        assertEquals(3, desc.getFamilies().size());
        HColumnDescriptor index = desc.getFamily(LemonConstants.INDEX_FAMILY);
        // The index family gets PostingStoreEngine through the store engine class key.
        assertEquals(PostingStoreEngine.class.getName(), index.getConfigurationValue("hbase.hstore.engine.class"));
        for (byte[] family : new byte[][]{LemonConstants.META_FAMILY, LemonConstants.INDEX_FAMILY,
                LemonConstants.ENTITY_FAMILY}) {
            assertEquals(Compression.Algorithm.SNAPPY, desc.getFamily(family).getCompressionType());
        }

        // explicit split keys; the entity table need not exist
        TableName orders = TableName.valueOf("orders");
        ActionResponse response = connection.getAdmin()
                .createIndexTable(new CreateInvertedIndexTable(orders, 3600, new byte[][]{b("m")}));
        assertTrue(response.isAccept());
        util.waitUntilAllRegionsAssigned(TableName.valueOf("orders.lemon."));
        assertEquals(Arrays.asList("", "m"), startKeys(TableName.valueOf("orders.lemon.")));
        assertEquals(3600, admin.getTableDescriptor(TableName.valueOf("orders.lemon."))
                .getFamily(LemonConstants.INDEX_FAMILY).getTimeToLive());

        // bad requests come back as failure responses
        response = connection.getAdmin().createIndexTable(new CreateInvertedIndexTable(users, 0, 3));
        assertFalse(response.isAccept());
        assertEquals(ActionException.ErrorCode.REMOTE_ERROR, response.getException().getErrorCode());
        // The region-count form for orders, whose entity table was never created, comes back as
        // LOCAL_ERROR.
        response = connection.getAdmin().createIndexTable(new CreateInvertedIndexTable(orders, 0, 2));
        assertFalse(response.isAccept());
        assertEquals(ActionException.ErrorCode.LOCAL_ERROR, response.getException().getErrorCode());
        util.createTable(TableName.valueOf("small"), new byte[][]{b("f")}, ENTITY_SPLITS);
        // small has 4 entity regions, which cannot be grouped into the 5 index regions asked for,
        // so the request fails and no index table is left behind.
        response = connection.getAdmin().createIndexTable(
                new CreateInvertedIndexTable(TableName.valueOf("small"), 0, 5));
        assertFalse(response.isAccept());
        assertEquals(ActionException.ErrorCode.LOCAL_ERROR, response.getException().getErrorCode());
        assertFalse(admin.tableExists(TableName.valueOf("small.lemon.")));
        // A null request yields a failure response rather than an exception.
        assertFalse(connection.getAdmin().createIndexTable(null).isAccept());
    }

    @Test
    public void indexRowsAndQueryKeys() throws Exception {
        IndexService index = connection.getIndex(createIndexedTable("items"));
        // shard "" holds a1, c2, f3; shard j holds k4, m5; shard q holds r6, w7
        for (IndexRequest r : Arrays.asList(request("a1", "color:red", "size:L", "vip"),
                request("c2", "color:blue", "size:M"), request("f3", "color:red", "size:M"))) {
            assertTrue(index.index(r).isAccept());
        }
        assertTrue(index.index(Arrays.asList(request("k4", "color:red", "size:L"), request("m5", "color:blue", "vip"),
                request("r6", "color:red", "size:M", "vip"), request("w7", "color:green", "size:L"))).isAccept());

        assertQuery(index, "color:red", "a1", "f3", "k4", "r6");
        // The red rows a1, f3, k4 and r6, minus the size L rows a1, k4 and w7, leave f3 and r6.
        assertQuery(index, "+color:red -size:L", "f3", "r6");
        assertQuery(index, "color:red OR color:blue", "a1", "c2", "f3", "k4", "m5", "r6");
        // The bare term vip matches as a boolean term.
        assertQuery(index, "vip", "a1", "m5", "r6");
        // m5 has no size and r6 is M, so only a1 has both.
        assertQuery(index, "+vip +size:L", "a1");
        // No row is black: count 0 and an empty key list.
        assertQuery(index, "color:black");

        EntityKeySet countOnly = index.query(IndexQuery.builder().setQuery("color:red").setCountOnly().build());
        assertEquals(4, countOnly.getCount());
        // Count-only gives the number but no keys: listKeys is not accepted and the iterator is
        // empty.
        assertFalse(countOnly.listKeys().isAccept());
        assertFalse(countOnly.iterator().hasNext());

        // caching 2: two ids come with the answer, later pages are paging queries to the shards
        EntityKeySet paged = index.query(IndexQuery.builder().setQuery("color:red OR color:blue").setCaching(2).build());
        assertEquals(6, paged.getCount());
        // Only the two cached ids are in the first page.
        assertEquals(2, paged.listKeys().size());
        List<String> all = new ArrayList<>();
        paged.forEach(k -> all.add(Bytes.toString(k)));
        assertEquals(set("a1", "c2", "f3", "k4", "m5", "r6"), new TreeSet<>(all));
        // Six keys, each once, so paging across shards neither drops nor repeats a key.
        assertEquals(6, all.size());
        // Each range must match the same positions of the iteration order, including one that
        // crosses the cached page and one whose limit of 10 runs past the last 2 keys.
        assertEquals(all.subList(0, 2), new ArrayList<>(keysInOrder(paged.listKeys(0, 2))));
        assertEquals(all.subList(2, 5), new ArrayList<>(keysInOrder(paged.listKeys(2, 3))));
        assertEquals(all.subList(4, 6), new ArrayList<>(keysInOrder(paged.listKeys(4, 10))));
    }

    private static List<String> keysInOrder(KeyList list) {
        // A list that was not accepted fails here before its keys are read.
        assertTrue(list.isAccept());
        List<String> keys = new ArrayList<>();
        list.forEach(k -> keys.add(Bytes.toString(k)));
        return keys;
    }

    @Test
    public void unindexTermsAndDeleteEntityId() throws Exception {
        TableName notes = createIndexedTable("notes");
        IndexService index = connection.getIndex(notes);
        assertTrue(index.index(Arrays.asList(request("b1", "tag:x", "tag:y"), request("d2", "tag:x", "tag:y"),
                request("k3", "tag:x", "tag:y"), request("s4", "tag:x"))).isAccept());
        assertQuery(index, "tag:x", "b1", "d2", "k3", "s4");

        // single unindex request: b1 loses tag:x only
        IndexRequest unindexB1 = IndexRequest.builder().setRow(b("b1")).addTerm(term("tag:x")).setUnindex(true).build();
        assertTrue(index.index(unindexB1).isAccept());
        assertQuery(index, "tag:x", "d2", "k3", "s4");
        assertQuery(index, "tag:y", "b1", "d2", "k3");

        // batch: k3 loses its terms and its entity id, s4 loses tag:x
        IndexRequest deleteK3 = IndexRequest.builder().setRow(b("k3")).addTerm(term("tag:x")).addTerm(term("tag:y"))
                .addTerm(DeleteEntityIdTerm.getInstance()).setUnindex(true).build();
        IndexRequest unindexS4 = IndexRequest.builder().setRow(b("s4")).addTerm(term("tag:x")).setUnindex(true).build();
        assertTrue(index.index(Arrays.asList(deleteK3, unindexS4)).isAccept());
        assertQuery(index, "tag:x", "d2");
        assertQuery(index, "tag:y", "b1", "d2");
        try (Table indexTable = connection.getHConnection().getTable(LemonUtils.getInvertedIndexTableName(notes))) {
            // The key-to-id row is keyed by shard start key and entity key: k3 sits in shard j and
            // its row is gone, while s4 in shard q keeps its id.
            assertTrue(indexTable.get(new Get(LemonRowKeys.encodeRowKeyOfKey2ID(b("j"), b("k3")))).isEmpty());
            assertFalse(indexTable.get(new Get(LemonRowKeys.encodeRowKeyOfKey2ID(b("q"), b("s4")))).isEmpty());
        }

        // k3 comes back with a new id and only the terms written now
        assertTrue(index.index(request("k3", "tag:y")).isAccept());
        assertQuery(index, "tag:y", "b1", "d2", "k3");
        // The old tag:x posting of k3 does not reappear with the new id.
        assertQuery(index, "tag:x", "d2");
    }

    @Test
    public void shardPerRegionAcrossReopen() throws Exception {
        TableName events = createIndexedTable("events");
        TableName indexTable = LemonUtils.getInvertedIndexTableName(events);
        IndexService index = connection.getIndex(events);
        // One row per index region: a in the first, k in j, x in q.
        assertTrue(index.index(Arrays.asList(request("a", "t:1"), request("k", "t:1"), request("x", "t:1"))).isAccept());

        Set<Integer> shardIds = new HashSet<>();
        for (HRegionInfo region : admin.getTableRegions(indexTable)) {
            // The same id function the client uses, applied to each region.
            shardIds.add(Shard.generateShardId(region));
        }
        // Three regions must give three distinct ids.
        assertEquals(3, shardIds.size());
        // every region answers with its own shard, under the id the client computes
        assertEquals(shardIds, countsPerShard(query(index, "t:1")).keySet());

        // close and reopen every region: shards are closed and opened again, data stays
        admin.disableTable(indexTable);
        // Enabling reopens the regions; waiting for assignment keeps the test from writing to
        // regions that are still opening.
        admin.enableTable(indexTable);
        util.waitUntilAllRegionsAssigned(indexTable);
        index = connection.getIndex(events);
        // b joins the first shard with t:1; z gets only t:2 and must not change the t:1 result.
        assertTrue(index.index(Arrays.asList(request("b", "t:1"), request("z", "t:2"))).isAccept());
        EntityKeySet result = query(index, "t:1");
        assertEquals(4, result.getCount());
        assertEquals(set("a", "b", "k", "x"), keys(result.listKeys()));
        Map<Integer, Integer> counts = countsPerShard(result);
        // Shard ids survive the reopen: the same three ids answer, and their counts add up to the
        // 4 matches.
        assertEquals(shardIds, counts.keySet());
        assertEquals(4, counts.values().stream().mapToInt(Integer::intValue).sum());
    }

    private static Map<Integer, Integer> countsPerShard(EntityKeySet result) {
        Map<Integer, Integer> counts = new HashMap<>();
        for (Pair<Integer, Integer> p : result.getCountPerShard()) {
            counts.put(p.getKey(), p.getValue());
        }
        return counts;
    }

    @Test
    public void badRequestsComeBackAsFailureResponses() throws Exception {
        IndexService unknown = connection.getIndex(TableName.valueOf("nosuchtable"));
        EntityKeySet result = unknown.query(IndexQuery.builder().setQuery("a").build());
        assertFalse(result.isAccept());
        assertNotNull(result.getException());
        // On a failed result, listing and iterating stay empty instead of throwing.
        assertEquals(0, result.listKeys().size());
        assertEquals(0, result.listKeys(0, 10).size());
        assertFalse(result.iterator().hasNext());
        // Writes to a missing table also fail as responses, both single and batch.
        assertFalse(unknown.index(request("r", "a")).isAccept());
        assertFalse(unknown.index(Arrays.asList(request("r", "a"))).isAccept());

        // a condition no shard can parse: every shard reports failure
        IndexService index = connection.getIndex(createIndexedTable("broken"));
        assertTrue(index.index(request("a", "t:1")).isAccept());
        // The unbalanced parenthesis is accepted at the top level but fails in every shard, so
        // nothing is counted and all three index regions are listed as failed.
        result = index.query(IndexQuery.builder().setQuery("(t:1").build());
        assertTrue(result.isAccept());
        assertEquals(0, result.getCount());
        assertNotNull(result.getFailureShard());
        assertEquals(3, result.getFailureShard().size());
    }
}
