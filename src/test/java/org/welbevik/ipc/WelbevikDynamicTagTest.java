/*
 * Starts a mini HBase cluster with a tag host group "dg" whose zone table is split at "m", gives
 * five hosts internal ids, and loads a static boolean tag "a" for h1, h3 and n1 from per-region
 * bitmap files before any test runs. The tests then tag and untag hosts through the shared client
 * and check counts and host sets from queries. The cluster, the client and hostIds are set once in
 * setUpBeforeClass and shared by all tests. Each test uses its own dynamic tag names, so no test
 * sees another's tags; only the static tag and the ids are common to all of them.
 */
package org.welbevik.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.util.Bytes;
import org.allenex.common.LemonConstants;
import org.allenex.common.LemonRowKeys;
import org.allenex.common.Utils;
import org.allenex.common.WelbevikConstants;
import org.allenex.index.ColumnValues;
import org.allenex.meta.MetaScanner;
import org.allenex.meta.MetaTable;
import org.allenex.schema.InvertedField;
import org.allenex.store.LemonFileSystem;
import org.allenex.types.DataType;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.roaringbitmap.RoaringBitmap;
import org.welbevik.client.CreateTagHostGroup;
import org.welbevik.client.HBaseAdminService;
import org.welbevik.client.QueryRequest;
import org.welbevik.client.QueryResult;
import org.welbevik.client.TagHostTable;
import org.welbevik.schema.BooleanTag;

/**
 * Dynamic tags of a tag zone table with two regions (hosts below "m" and above): tag and tearTag
 * through WelbevikClient, and queries naming dynamic tags, alone and with the static tag "a".
 */
public class WelbevikDynamicTagTest {
    private static final String GROUP = "dg";
    /**
     * The zone table of GROUP; its regions are read after addTagHostGroup, so this name must keep
     * following GROUP.
     */
    private static final TableName TAG_ZONE = TableName.valueOf("dg_TAGZONE");

    private static HBaseTestingUtility util;
    private static Connection connection;
    private static WelbevikClient client;
    /**
     * Host name to internal tag host id, filled once in the setup; ids() unboxes these values, so
     * a host missing here makes it throw NullPointerException.
     */
    private static Map<String, Integer> hostIds = new HashMap<>();

    @BeforeClass
    public static void setUpBeforeClass() throws Throwable {
        util = new HBaseTestingUtility();
        // Set before the cluster starts, so every run writes its bitmap files and checkpoints
        // under a fresh, empty root.
        util.getConfiguration().set("lemon.data.root", Files.createTempDirectory("lemon").toString());
        util.startMiniCluster();
        connection = util.getConnection();
        new MetaTable(connection).setCachingFields(TableName.valueOf(GROUP),
                new InvertedField("a", ColumnValues.booleanValue(), DataType.STRING, true));
        // "a" is the only cachable field registered, so the first entry is its tag; its id names
        // the per-region bitmap file written below.
        int a = ((BooleanTag) new MetaScanner(connection).scanCachableFieldsAsList(GROUP).get(0)).getId();
        // Two zones split at "m": h1, h2 and h3 sort before "m" and fall in the region with the
        // empty start key, while n1 and n2 fall in the other.
        new HBaseAdminService(connection).addTagHostGroup(new CreateTagHostGroup().setTagHostGroup(GROUP)
                .setTagSource("ds").setSplitKeyBytes(new byte[][] {Bytes.toBytes("m")}).setTagZones(2));
        client = new WelbevikClient(connection, TAG_ZONE);
        TagHostTable tagHostTable = new TagHostTable(GROUP, connection);
        for (String host : Arrays.asList("h1", "h2", "h3", "n1", "n2")) {
            // The ids come from the host table; the tests never assume their values and only read
            // them back through ids().
            hostIds.put(host, tagHostTable.getInternalTagHostID(host));
        }

        // static tag a = {h1, h3, n1}, loaded as a full load of the loaders' bitmap files
        LemonFileSystem fs = LemonFileSystem.newInstance(util.getConfiguration());
        // The timestamp keeps each run's full-load directory distinct; files go to full/<encoded
        // region name>/<field id>.
        String full = "/full-" + System.currentTimeMillis() + "/bitmap";
        for (HRegion region : util.getHBaseCluster().getRegions(TAG_ZONE)) {
            // The first region has an empty start key, so it gets h1 and h3 and the other region
            // gets n1, matching the split at "m".
            boolean zone0 = region.getRegionInfo().getStartKey().length == 0;
            try (DataOutputStream out = fs.getBMFileOutput(full + "/" + region.getRegionInfo().getEncodedName() + "/" + a)) {
                (zone0 ? ids("h1", "h3") : ids("n1")).serialize(out);
            }
        }
        // Waits up to 300 × 200 ms = 60 s for a query on "a" to stop failing; if it never does,
        // the loop just ends and the asserts below fail.
        for (int i = 0; i < 300 && !ready(); i++) {
            Thread.sleep(200);
        }
        assertTrue(client.loadStaticBitmapFiles(full, false));
        assertTrue(client.reloadStaticTag());
        // 3 counts h1 and h3 from the first zone plus n1 from the second, so both zones answered.
        assertEquals(3, count("a"));
    }

    @AfterClass
    public static void tearDownAfterClass() throws Exception {
        util.shutdownMiniCluster();
    }

    private static boolean ready() {
        try {
            // Both a failed result and any exception thrown while the regions are still opening
            // count as not ready.
            return !client.query(new QueryRequest.Builder().setCondition("a").build()).isFailed();
        } catch (Throwable notReady) {
            return false;
        }
    }

    private static RoaringBitmap ids(String... hosts) {
        RoaringBitmap bitmap = new RoaringBitmap();
        for (String host : hosts) {
            bitmap.add(hostIds.get(host));
        }
        return bitmap;
    }

    private static byte[][] keys(String... hosts) {
        // The row keys tag and tearTag take are the UTF-8 bytes of the host names.
        return Arrays.stream(hosts).map(Bytes::toBytes).toArray(byte[][]::new);
    }

    private static int count(String condition) throws Throwable {
        QueryResult result = client.query(new QueryRequest.Builder().setCondition(condition).build());
        // A failed query fails the test here instead of being read as a count of zero.
        assertFalse(result.isFailed());
        return result.getCount();
    }

    private static Set<String> hosts(String condition) throws Throwable {
        // A limit and first page size of 10 exceed the five hosts, so every match lands on the
        // first page.
        QueryResult result = client.query(new QueryRequest.Builder().setCondition(condition).setLimit(10)
                .setFirstPageSize(10).build());
        assertFalse(result.isFailed());
        // The listed ids must match the count. The hosts resolved from those ids through
        // listTagHosts must equal the hosts of the first page, so both ways of reading the answer
        // agree.
        assertEquals(result.getCount(), result.listInternalIDs().size());
        Set<String> hosts = client.listTagHosts(result.listInternalIDs()).stream().map(Bytes::toString)
                .collect(Collectors.toSet());
        assertEquals(hosts, result.listTagHostsOfFirstPage().stream().map(Bytes::toString).collect(Collectors.toSet()));
        return hosts;
    }

    @SafeVarargs
    private static <T> Set<T> set(T... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    // hosts of both zones, then one host (the single-host path) torn off
    @Test
    public void tagQueryTearQuery() throws Throwable {
        // The tagged hosts span both zones: h1 and h2 in the first, n1 in the second.
        client.tag(keys("h1", "h2", "n1"), Bytes.toBytes("vip"));
        assertEquals(3, count("$D:vip"));
        assertEquals(set("h1", "h2", "n1"), hosts("$D:vip"));
        client.tearTag(keys("h2"), Bytes.toBytes("vip"));
        assertEquals(set("h1", "n1"), hosts("$D:vip"));
        client.tearTag(keys("h1", "n1"), Bytes.toBytes("vip"));
        // Zero here comes from a successful query, because count asserts the result did not fail
        // once the posting is empty.
        assertEquals(0, count("$D:vip"));
    }

    // with the static tag, and two dynamic tags; changed tags are not answered from the cache
    @Test
    public void dynamicAndStaticTags() throws Throwable {
        client.tag(keys("h1", "h2", "n1", "n2"), Bytes.toBytes("gold"));
        client.tag(keys("h2", "h3", "n1"), Bytes.toBytes("new"));
        // a = {h1, h3, n1} and gold = {h1, h2, n1, n2}, so their intersection is {h1, n1}.
        assertEquals(set("h1", "n1"), hosts("a AND $D:gold"));
        // "-a" removes a's hosts from gold: {h1, h2, n1, n2} minus {h1, n1} leaves {h2, n2}.
        assertEquals(set("h2", "n2"), hosts("$D:gold -a"));
        // new = {h2, h3, n1}, so gold AND new is {h2, n1}, and gold OR new covers all five hosts.
        assertEquals(set("h2", "n1"), hosts("$D:gold AND $D:new"));
        assertEquals(set("h1", "h2", "h3", "n1", "n2"), hosts("$D:gold OR $D:new"));
        // a AND (all five hosts) is a itself: {h1, h3, n1}.
        assertEquals(set("h1", "h3", "n1"), hosts("a AND ($D:gold OR $D:new)"));
        client.tearTag(keys("n1"), Bytes.toBytes("gold"));
        // Both conditions were asked above while n1 was in gold; the new answers drop n1.
        assertEquals(set("h1"), hosts("a AND $D:gold"));
        assertEquals(set("h2"), hosts("$D:gold AND $D:new"));
    }

    // the format the dynamic tag loader and the data rebuilder write is the one read and rewritten
    @Test
    public void loadersPostingRowsAreReadAndUpdated() throws Throwable {
        // The posting row of dynamic tag "loaded" is written straight into the table in the
        // dynamic family, bypassing the client.
        byte[] row = LemonRowKeys.encodeRowKeyForPosting(LemonConstants.FIRST_SHARD_PREFIX, Bytes.toBytes("loaded"));
        try (Table table = connection.getTable(TAG_ZONE)) {
            table.put(new Put(row).addColumn(WelbevikConstants.TAGZONE_DYNAMIC_FAMILY_BT,
                    WelbevikConstants.TAGZONE_QUALIFIER, Utils.encodeBitmap(ids("h1", "h2"))));
            assertEquals(set("h1", "h2"), hosts("$D:loaded"));
            // h3 is added through the client on top of the bitmap written by hand.
            client.tag(keys("h3"), Bytes.toBytes("loaded"));
            assertEquals(set("h1", "h2", "h3"), hosts("$D:loaded"));
            byte[] value = table.get(new Get(row)).getValue(WelbevikConstants.TAGZONE_DYNAMIC_FAMILY_BT,
                    WelbevikConstants.TAGZONE_QUALIFIER);
            // The stored value must equal the encoding of {h1, h2, h3}, so tag merged into the
            // existing bitmap instead of replacing it.
            assertEquals(Bytes.toString(Utils.encodeBitmap(ids("h1", "h2", "h3"))), Bytes.toString(value));
        }
    }

    // unknown hosts come back as failed and raise; the known hosts are tagged all the same
    @Test
    public void taggingAnUnknownHostFails() throws Throwable {
        try {
            // "nobody" and "n9" have no host ids, while h1 does.
            client.tag(keys("h1", "nobody", "n9"), Bytes.toBytes("x"));
            fail("tagging unknown hosts did not fail");
        } catch (IOException expected) {
        }
        // Only h1 carries x after the failed call.
        assertEquals(set("h1"), hosts("$D:x"));
        try {
            client.tearTag(keys("h0"), Bytes.toBytes("x"));
            fail("tearing an unknown host did not fail");
        } catch (IOException expected) {
        }
        // Tearing the unknown h0 raised, yet h1 still carries x.
        assertEquals(1, count("$D:x"));
    }
}
