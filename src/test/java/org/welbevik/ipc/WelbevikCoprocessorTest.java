/*
 * Builds group "hg" with two boolean fields, a and b, and one enum field, color with red and blue.
 * It creates the group with two tag zones split at "m" and gives six hosts internal ids. It then
 * writes checkpoint bitmaps for every tag in both zones and reopens the zone table so the shards
 * load them. Hosts h1 to h3 sort below "m" and fall in zone 0; n1 to n3 fall in zone 1. Each
 * zone's bitmap holds only its own hosts' ids. Tests run in name order, so
 * updatedTagsReachTheShards, which rewrites bitmaps, comes after the query tests and the split
 * test.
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
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.util.Bytes;
import org.allenex.filter.TFilter;
import org.allenex.index.ColumnValues;
import org.allenex.meta.MetaScanner;
import org.allenex.meta.MetaTable;
import org.allenex.query.parser.ParseException;
import org.allenex.schema.InvertedField;
import org.allenex.store.BMFile;
import org.allenex.store.CheckpointDirectory;
import org.allenex.store.BMFileWriter;
import org.allenex.store.LemonFileSystem;
import org.allenex.types.DataType;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.roaringbitmap.RoaringBitmap;
import org.welbevik.client.CreateTagHostGroup;
import org.welbevik.client.HBaseAdminService;
import org.welbevik.client.QueryRequest;
import org.welbevik.client.QueryResult;
import org.welbevik.client.TagHostTable;
import org.welbevik.schema.BooleanTag;
import org.welbevik.schema.EnumTag;
import org.welbevik.schema.EnumTagItem;
import org.welbevik.schema.Tag;

/**
 * The shards of a tag zone table with two regions: static tag bitmaps restored from a checkpoint
 * when the regions open, queried, loaded and reloaded, and mutated, all through WelbevikClient.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WelbevikCoprocessorTest {
    /**
     * The zone table's name is this group name followed by "_TAGZONE".
     */
    private static final String GROUP = "hg";
    private static final TableName TAG_ZONE = TableName.valueOf("hg_TAGZONE");
    /**
     * Name of the checkpoint directory under which both zones' base files are written. The update
     * test locates the base files through it again.
     */
    private static final String CHECKPOINT = "1500000000000";

    private static HBaseTestingUtility util;
    private static Connection connection;
    private static WelbevikClient client;
    private static LemonFileSystem fs;
    /** host to its internal id, tag to its id, zone (0 for hosts below "m", 1 above) to its region */
    private static Map<String, Integer> hostIds = new HashMap<>();
    private static Map<String, Integer> tagIds = new HashMap<>();
    private static String[] zoneNames = new String[2];

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        util = new HBaseTestingUtility();
        util.getConfiguration().set("lemon.data.root", Files.createTempDirectory("lemon").toString());
        util.startMiniCluster();
        connection = util.getConnection();
        // Fields are declared first, and their ids are then read back through MetaScanner below.
        new MetaTable(connection).setCachingFields(TableName.valueOf(GROUP),
                new InvertedField("a", ColumnValues.booleanValue(), DataType.STRING, true),
                new InvertedField("b", ColumnValues.booleanValue(), DataType.STRING, true),
                new InvertedField("color", ColumnValues.enumerableValues(Arrays.asList("red", "blue")),
                        DataType.STRING, true));
        for (Tag tag : new MetaScanner(connection).scanCachableFieldsAsList(GROUP)) {
            if (tag instanceof BooleanTag) {
                tagIds.put(tag.getFieldName(), ((BooleanTag) tag).getId());
            } else {
                // An enum tag iterates over its items. Each item's flat value, such as
                // "color:red", is the key used in the bitmaps map.
                for (EnumTagItem item : (EnumTag) tag) {
                    tagIds.put(item.flatValue(), item.getId());
                }
            }
        }
        // The split key "m" gives two regions. Hosts below "m" go to the first.
        new HBaseAdminService(connection).addTagHostGroup(new CreateTagHostGroup().setTagHostGroup(GROUP)
                .setTagSource("hs").setSplitKeyBytes(new byte[][] {Bytes.toBytes("m")}).setTagZones(2));
        client = new WelbevikClient(connection, TAG_ZONE);
        fs = LemonFileSystem.newInstance(util.getConfiguration());
        for (HRegion region : util.getHBaseCluster().getRegions(TAG_ZONE)) {
            // The region with the empty start key is zone 0 and the other is zone 1. Their encoded
            // names are the per-zone directory names used for checkpoint and incremental files.
            zoneNames[region.getRegionInfo().getStartKey().length == 0 ? 0 : 1] = region.getRegionInfo().getEncodedName();
        }
        // Regions open asynchronously, so the shards may not answer yet.
        awaitShards();

        // the loaders give every host an internal id of its shard
        TagHostTable tagHostTable = new TagHostTable(GROUP, connection);
        for (String host : Arrays.asList("h1", "h2", "h3", "n1", "n2", "n3")) {
            hostIds.put(host, tagHostTable.getInternalTagHostID(host));
        }
        // Asking again for h1 must return the id it already has, not a new one.
        assertEquals(hostIds.get("h1"), (Integer) tagHostTable.getInternalTagHostID("h1"));
        // h1, h2 and h3 share zone 0, so their ids must differ.
        assertEquals(3, new HashSet<>(Arrays.asList(hostIds.get("h1"), hostIds.get("h2"), hostIds.get("h3"))).size());

        // a checkpoint as the loaders leave it, then the regions open on it
        Map<String, List<String>> bitmaps = new LinkedHashMap<>();
        bitmaps.put("a", Arrays.asList("h1", "h2", "n1"));
        bitmaps.put("b", Arrays.asList("h2", "h3", "n1", "n2"));
        bitmaps.put("color:red", Arrays.asList("h1", "h2", "n3"));
        bitmaps.put("color:blue", Arrays.asList("n2"));
        for (int zone = 0; zone < 2; zone++) {
            // One checkpoint directory per zone, named by group, CHECKPOINT and the zone's encoded
            // region name.
            CheckpointDirectory dir = new CheckpointDirectory(fs, fs.getRoot(), GROUP, CHECKPOINT, zoneNames[zone]);
            for (Map.Entry<String, List<String>> tag : bitmaps.entrySet()) {
                try (BMFileWriter writer = new BMFile().withFileSystem(fs).withTagZoneDir(dir)
                        .withTagID(tagIds.get(tag.getKey())).createWriter()) {
                    // Only this zone's share is written. For example, zone 1's "b" file holds n1
                    // and n2.
                    writer.write(bitmapOf(zone, tag.getValue()));
                }
            }
        }
        try (Admin admin = connection.getAdmin()) {
            // Reopening the regions makes the shards restore their bitmaps from the checkpoint
            // just written.
            admin.disableTable(TAG_ZONE);
            admin.enableTable(TAG_ZONE);
        }
        awaitShards();
    }

    @AfterClass
    public static void tearDownAfterClass() throws Exception {
        util.shutdownMiniCluster();
    }

    /** the internal ids of those hosts that live in the zone */
    private static RoaringBitmap bitmapOf(int zone, List<String> hosts) {
        RoaringBitmap bitmap = new RoaringBitmap();
        for (String host : hosts) {
            // A host is kept when "below m" and "zone 0" agree. For example, n2 compares above
            // "m", giving false, and zone 1 also gives false, so n2 is kept for zone 1.
            if ((host.compareTo("m") < 0) == (zone == 0)) {
                bitmap.add(hostIds.get(host));
            }
        }
        return bitmap;
    }

    private static void awaitShards() throws Exception {
        // Up to 300 tries, 200 ms apart, which is about one minute.
        for (int i = 0; i < 300; i++) {
            try {
                // A count query on "a" that does not fail means the shards are ready. Errors
                // thrown while regions are still opening are swallowed and retried.
                if (!client.query(new QueryRequest.Builder().setCondition("a").setCountOnly(true).build()).isFailed()) {
                    return;
                }
            } catch (Throwable notReady) {
            }
            Thread.sleep(200);
        }
        fail("the shards did not become ready");
    }

    private static QueryResult query(QueryRequest.Builder request) throws Throwable {
        QueryResult result = client.query(request.build());
        // Every query made through this helper must succeed.
        assertFalse(result.isFailed());
        return result;
    }

    private static int count(String condition) throws Throwable {
        return query(new QueryRequest.Builder().setCondition(condition)).getCount();
    }

    private static Set<String> hosts(List<byte[]> keys) {
        return keys.stream().map(Bytes::toString).collect(Collectors.toSet());
    }

    /** an incremental file in the loaders' layout: dir/zone/tagId.time.flag */
    private static void writeIncFile(String dir, int zone, int tagId, int flag, String... hosts) throws IOException {
        // Path is dir, then the zone's encoded name, then tagId.time.flag. The update test expects
        // flag 1 to add the listed hosts and flag 0 to remove them.
        try (DataOutputStream out = fs.getBMFileOutput(dir + "/" + zoneNames[zone] + "/" + tagId + "."
                + System.currentTimeMillis() + "." + flag)) {
            bitmapOf(zone, Arrays.asList(hosts)).serialize(out);
        }
    }

    @Test
    public void queriesCountAndListTagHosts() throws Throwable {
        assertEquals(3, count("a"));
        assertEquals(2, count("a AND b"));
        assertEquals(5, count("a OR b"));
        // "a -b" keeps hosts in a but not in b, which is only h1.
        assertEquals(1, count("a -b"));
        assertEquals(3, count("color:red"));
        // An unknown tag counts as zero hosts instead of failing the query.
        assertEquals(0, count("nosuchtag"));
        // a bad condition fails at once: the HBase client does not retry the endpoint's error
        long start = System.currentTimeMillis();
        try {
            count("a AND");
            fail("a bad condition was accepted");
        } catch (ParseException expected) {
        }
        // Ten seconds is far below what retries of the failing endpoint would take.
        assertTrue(System.currentTimeMillis() - start < 10000);

        // Interest counts are taken within the result {h1,h2,n1}: b gives {h2,n1} = 2, red gives
        // {h1,h2} = 2, blue gives none.
        QueryResult result = query(new QueryRequest.Builder().setCondition("a")
                .setInterestTags(Arrays.asList("b", "color:red", "color:blue")).setLimit(10).setFirstPageSize(10));
        Map<String, Integer> interest = new HashMap<>();
        interest.put("b", 2);
        interest.put("color:red", 2);
        interest.put("color:blue", 0);
        assertEquals(interest, result.getCountOfInterestTags());
        // Both the limit and the first page size are 10, at least the 3 matches, so every id and
        // every first-page host comes back.
        assertEquals(3, result.listInternalIDs().size());
        assertEquals(set("h1", "h2", "n1"), hosts(client.listTagHosts(result.listInternalIDs())));
        assertEquals(set("h1", "h2", "n1"), hosts(result.listTagHostsOfFirstPage()));

        QueryResult counted = query(new QueryRequest.Builder().setCondition("a OR b").setCountOnly(true).setLimit(10));
        assertEquals(5, counted.getCount());
        // A count-only query returns the count but no ids.
        assertTrue(counted.listInternalIDs().isEmpty());

        // The filter keeps only h1, h3 and n3. Of a OR b's five hosts, h1 and h3 remain.
        QueryResult filtered = query(new QueryRequest.Builder().setCondition("a OR b")
                .setFilter(new TFilter(Arrays.asList("h1", "h3", "n3"))));
        assertEquals(2, filtered.getCount());

        // The macro both stands for a AND b, giving {h2,n1}. Adding blue's n2 makes three.
        QueryResult macro = query(new QueryRequest.Builder().setCondition("$M:both OR color:blue")
                .setMacroTags(Collections.singletonMap("both", new QueryRequest.Builder().setCondition("a AND b").build())));
        assertEquals(3, macro.getCount());
    }

    // match-number and score groups, highest first
    @Test
    public void minimumShouldMatchGroupsTheHosts() throws Throwable {
        // Matches per host are h1 2 (a, red), h2 3, h3 1, n1 2 (a, b), n2 1 and n3 1. At least 2
        // leaves h2 at 3, and h1 and n1 at 2.
        QueryResult byNumber = query(new QueryRequest.Builder().setCondition("a b color:red")
                .setMinimumNumberShouldMatch(2).setLimit(10).setFirstPageSize(10));
        assertEquals(3, byNumber.getCount());
        Map<Integer, Integer> numbers = new LinkedHashMap<>();
        numbers.put(3, 1);
        numbers.put(2, 2);
        // Map equality ignores order. The highest-first order is checked through the ids instead.
        assertEquals(numbers, new LinkedHashMap<>(byNumber.getMatchNumberCounts()));
        List<String> ids = byNumber.listInternalIDs();
        assertEquals("h2", Bytes.toString(client.listTagHosts(ids.subList(0, 1)).get(0)));
        assertEquals(set("h1", "h2", "n1"), hosts(client.listTagHosts(ids)));

        // Scores with a at 2, b at 1 and red at 0.5 are h2 3.5, n1 3.0, h1 2.5, h3 1, n2 1 and n3
        // 0.5. At least 2.5 leaves the first three.
        QueryResult byScore = query(new QueryRequest.Builder().setCondition("a^2 b color:red^0.5")
                .setMinimumScoreShouldMatch(2.5f).setLimit(10));
        Map<Float, Integer> scores = new LinkedHashMap<>();
        scores.put(3.5f, 1);
        scores.put(3.0f, 1);
        scores.put(2.5f, 1);
        assertEquals(scores, new LinkedHashMap<>(byScore.getMatchScoreCounts()));
        // A list, so the order is checked: highest score first.
        assertEquals(Arrays.asList("h2", "n1", "h1"), client.listTagHosts(byScore.listInternalIDs())
                .stream().map(Bytes::toString).collect(Collectors.toList()));
    }

    // changes the shards' bitmaps, so this runs last
    @Test
    public void updatedTagsReachTheShards() throws Throwable {
        // Before the update, a AND b is {h2,n1}.
        assertEquals(2, count("a AND b"));
        // A fresh directory per run, so no earlier files get picked up.
        String inc = "/inc-" + System.currentTimeMillis() + "/incbitmap";
        writeIncFile(inc, 0, tagIds.get("b"), 1, "h1");
        writeIncFile(inc, 1, tagIds.get("a"), 0, "n1");
        // True marks the load as incremental. The reload that follows is what the counts below
        // depend on: b gains h1 and a loses n1, so a AND b becomes {h1,h2}.
        assertTrue(client.loadStaticBitmapFiles(inc, true));
        assertTrue(client.reloadStaticTag());
        assertEquals(2, count("a AND b")); // now h1 and h2
        assertEquals(set("h1", "h2"), hosts(query(new QueryRequest.Builder().setCondition("a AND b")
                .setFirstPageSize(10)).listTagHostsOfFirstPage()));
        // the incremental files were folded into the base files
        String zone0 = new CheckpointDirectory(fs, fs.getRoot(), GROUP, CHECKPOINT, zoneNames[0]).toAbsolutePath();
        List<String> bFiles = fs.listFilesPathByTagId(zone0, tagIds.get("b"));
        assertEquals(1, bFiles.size());
        // One file for b, named by the bare tag id in the checkpoint directory, so the incremental
        // file was merged into the base file.
        assertTrue(bFiles.get(0).endsWith(zone0 + "/" + tagIds.get("b")));

        // a tag added to the tag source gets hosts by an incremental load, then goes
        assertTrue(client.mutateStaticTag(false, "vip", 90));
        String vip = "/inc-" + System.currentTimeMillis() + "/incbitmap";
        writeIncFile(vip, 0, 90, 1, "h3");
        assertTrue(client.loadStaticBitmapFiles(vip, true));
        assertTrue(client.reloadStaticTag());
        assertEquals(1, count("vip"));
        // vip OR blue is {h3,n2}.
        assertEquals(2, count("vip OR color:blue"));
        // True removes vip. Afterwards only blue's n2 remains, and zone 0 keeps no file for id 90.
        assertTrue(client.mutateStaticTag(true, "vip", 0));
        assertEquals(0, count("vip"));
        assertEquals(1, count("vip OR color:blue"));
        assertTrue(fs.listFilesPathByTagId(zone0, 90).isEmpty());

        // a full load becomes the new checkpoint
        String full = "/full-" + System.currentTimeMillis() + "/bitmap";
        // Only tag a in zone 0 gets a file in the full load, holding h3.
        try (DataOutputStream out = fs.getBMFileOutput(full + "/" + zoneNames[0] + "/" + tagIds.get("a"))) {
            bitmapOf(0, Arrays.asList("h3")).serialize(out);
        }
        // False marks a full load. After the reload, a holds only h3, and b, which had no files,
        // holds nobody, so the full load replaces the previous bitmaps.
        assertTrue(client.loadStaticBitmapFiles(full, false));
        assertTrue(client.reloadStaticTag());
        assertEquals(1, count("a"));
        assertEquals(0, count("b"));
    }

    @Test
    public void regionsRefuseSplits() throws Exception {
        for (HRegion region : util.getHBaseCluster().getRegions(TAG_ZONE)) {
            try {
                // Calling the region's coprocessor host directly must throw IOException for each
                // of the two regions.
                region.getCoprocessorHost().preSplit(Bytes.toBytes("q"));
                fail("a tag zone region accepted a split");
            } catch (IOException expected) {
            }
        }
    }

    /**
     * Builds a HashSet, so the comparisons it takes part in ignore order and duplicates.
     */
    @SafeVarargs
    private static <T> Set<T> set(T... values) {
        return new HashSet<>(Arrays.asList(values));
    }
}
