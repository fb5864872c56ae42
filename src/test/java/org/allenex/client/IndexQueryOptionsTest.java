/*
 * Runs each query option against a real mini cluster, with its own entity table and index table
 * per test, so every test starts from its own data. Row keys are chosen by first letter to land in
 * a known index region: below j, from j up to q, or from q on. Expected counts and key orders are
 * worked out by hand from the rows each test indexes, and per-shard results are mapped back to
 * region start keys through the shard id the client computes.
 */
package org.allenex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.allenex.common.Bytes;
import org.allenex.common.LemonConstants;
import org.allenex.common.LemonRowKeys;
import org.allenex.common.LemonUtils;
import org.allenex.common.Pair;
import org.allenex.index.CreateInvertedIndexTable;
import org.allenex.ipc.RpcRequestWrapper;
import org.allenex.schema.BooleanTerm;
import org.allenex.schema.Term;
import org.allenex.shard.Shard;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Index query options on a mini cluster: sampling, scoring with boosts and minimum-should-match,
 * weighted counts with interest terms, candidates and failed shards. Every index table has the
 * shards "", "j" and "q".
 */
public class IndexQueryOptionsTest {
    private static HBaseTestingUtility util;
    private static Connection connection;

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        util = new HBaseTestingUtility();
        // Each run gets a fresh temporary data root so no files from earlier runs are read.
        util.getConfiguration().set("lemon.data.root", Files.createTempDirectory("lemon").toString());
        util.startMiniCluster();
        connection = ConnectionFactory.createConnection(util.getConfiguration());
    }

    @AfterClass
    public static void tearDownAfterClass() throws Exception {
        connection.close();
        util.shutdownMiniCluster();
    }

    private static byte[] b(String s) {
        return Bytes.toBytes(s);
    }

    private static IndexRequest request(String row, String... terms) {
        IndexRequest.Builder builder = IndexRequest.builder().setRow(b(row));
        for (String t : terms) {
            int i = t.indexOf(':');
            // No colon makes a boolean term such as vip; otherwise the first colon splits field
            // from value, so qty:3 becomes field qty with value 3.
            builder.addTerm(i < 0 ? BooleanTerm.valueOf(t) : Term.valueOf(t.substring(0, i), t.substring(i + 1)));
        }
        return builder.build();
    }

    private static IndexService indexed(String name, IndexRequest... requests) throws Exception {
        TableName table = TableName.valueOf(name);
        // Four entity regions split at e, j and q, with one family f.
        util.createTable(table, new byte[][]{b("f")}, new byte[][]{b("e"), b("j"), b("q")});
        // The last argument asks for 3 index regions; the index table is created and fully
        // assigned before any write is sent.
        assertTrue(connection.getAdmin().createIndexTable(new CreateInvertedIndexTable(table, 0, 3)).isAccept());
        util.waitUntilAllRegionsAssigned(LemonUtils.getInvertedIndexTableName(table));
        IndexService index = connection.getIndex(table);
        // All requests go in one batch; a refused batch fails the test before any query runs.
        assertTrue(index.index(Arrays.asList(requests)).isAccept());
        return index;
    }

    private static EntityKeySet query(IndexService index, IndexQuery query) {
        EntityKeySet result = index.query(query);
        // Checks only that the query as a whole was accepted; per-shard failures still pass here
        // and are asserted by the tests themselves.
        assertTrue(String.valueOf(result.getException()), result.isAccept());
        return result;
    }

    private static List<String> keys(Iterable<byte[]> keys) {
        List<String> list = new ArrayList<>();
        keys.forEach(k -> list.add(Bytes.toString(k)));
        return list;
    }

    private static Set<String> set(String... keys) {
        return new TreeSet<>(Arrays.asList(keys));
    }

    /**
     * A later pair with the same shard id would overwrite an earlier one.
     */
    private static Map<Integer, Integer> countsPerShard(EntityKeySet result) {
        Map<Integer, Integer> counts = new HashMap<>();
        for (Pair<Integer, Integer> p : result.getCountPerShard()) {
            counts.put(p.getKey(), p.getValue());
        }
        return counts;
    }

    /** Shard id by index region start key. */
    private static Map<String, Integer> shardIds(String name) throws Exception {
        Map<String, Integer> ids = new HashMap<>();
        TableName indexTable = LemonUtils.getInvertedIndexTableName(TableName.valueOf(name));
        for (HRegionInfo region : connection.getHConnection().getAdmin().getTableRegions(indexTable)) {
            // The first region's start key is empty, so that shard is found under the empty
            // string.
            ids.put(Bytes.toString(region.getStartKey()), Shard.generateShardId(region));
        }
        return ids;
    }

    @Test
    public void samplingAsksOneShardAndBringsItsKeys() throws Exception {
        IndexService index = indexed("sampled", request("a1", "t:1"), request("c2", "t:1"), request("k3", "t:1"),
                request("r4", "t:1"), request("w5", "t:1"), request("x6", "t:1"));
        // Without sampling, all 6 rows across the three shards match.
        assertEquals(6, query(index, IndexQuery.builder().setQuery("t:1").build()).getCount());

        EntityKeySet sample = query(index, IndexQuery.builder().setQuery("t:1").setSampling().build());
        // a1 and c2 sort before j, k3 falls between j and q, the rest from q on; which shard is
        // sampled is not fixed, so any one of the three sets is accepted.
        List<Set<String>> shards = Arrays.asList(set("a1", "c2"), set("k3"), set("r4", "w5", "x6"));
        Set<String> keys = new TreeSet<>(keys(sample.getCachedKeys()));
        assertTrue(String.valueOf(keys), shards.contains(keys));
        // The count and the per-shard list describe only the sampled shard, not the whole index.
        assertEquals(keys.size(), sample.getCount());
        assertEquals(1, sample.getCountPerShard().size());
        // listKeys() returns exactly that shard's cached keys.
        assertEquals(keys, new TreeSet<>(keys(sample.listKeys())));
    }

    @Test
    public void scoringOrdersKeysAndMinimumShouldMatchIsRefused() throws Exception {
        // boosts a 1, b 3, c 5: f2 9, w6 8, k3 5, m4 4, r5 3, a1 1, spread over the three shards
        IndexService index = indexed("scored", request("a1", "t:a"), request("f2", "t:a", "t:b", "t:c"),
                request("k3", "t:c"), request("m4", "t:a", "t:b"), request("r5", "t:b"), request("w6", "t:b", "t:c"));
        String boosted = "t:a OR t:b^3 OR t:c^5";
        // The same query without scoring, used only to show that scoring changes the order and not
        // the set.
        List<String> plain = keys(query(index, IndexQuery.builder().setQuery(boosted).build()).listKeys());
        EntityKeySet scored = query(index, IndexQuery.builder().setQuery(boosted).setScoring().build());
        assertEquals(6, scored.getCount());
        List<String> byScore = Arrays.asList("f2", "w6", "k3", "m4", "r5", "a1");
        // Scores from the comment above, highest first: 9, 8, 5, 4, 3, 1.
        assertEquals(byScore, keys(scored.listKeys()));
        assertNotEquals(byScore, plain);
        assertEquals(new TreeSet<>(byScore), new TreeSet<>(plain));
        // paged by 2: the first page in score order, then each key once, also from a range across the cache
        EntityKeySet paged = query(index, IndexQuery.builder().setQuery(boosted).setScoring().setCaching(2).build());
        // With caching 2, the first page is the top two by score.
        assertEquals(byScore.subList(0, 2), keys(paged.listKeys()));
        List<String> iterated = keys(paged);
        assertEquals(byScore.subList(0, 2), iterated.subList(0, 2));
        assertEquals(new TreeSet<>(byScore), new TreeSet<>(iterated));
        assertEquals(6, iterated.size());
        // Offsets 1 to 3 cross from the cached page (index 1) into fetched keys (2 and 3), and 4
        // to 5 are fetched only; together they must equal iteration positions 1 to 5.
        List<String> pages = keys(paged.listKeys(1, 3));
        pages.addAll(keys(paged.listKeys(4, 2)));
        assertEquals(iterated.subList(1, 6), pages);
        // no boost: the score is the number of matching tags
        List<String> byMatches = keys(query(index, IndexQuery.builder().setQuery("t:a OR t:b OR t:c").setScoring()
                .build()).listKeys());
        assertEquals("f2", byMatches.get(0));
        // f2 matches all three tags; m4 and w6 tie at two, so their order is not checked; k3, r5
        // and a1 match one each.
        assertEquals(set("m4", "w6"), new TreeSet<>(byMatches.subList(1, 3)));

        // the server refuses minimum-should-match: every shard reports failure and counts nothing
        for (IndexQuery q : Arrays.asList(
                IndexQuery.builder().setQuery(boosted).setScoring().setMinimumNumberShouldMatch(2).build(),
                IndexQuery.builder().setQuery(boosted).setScoring().setMinimumScoreShouldMatch(4.5f).build())) {
            // The query helper still sees the result as accepted; the refusal shows only per
            // shard.
            EntityKeySet refused = query(index, q);
            assertEquals(new TreeSet<>(shardIds("scored").values()), new TreeSet<>(refused.getFailureShard()));
            assertEquals(0, refused.getCount());
            assertTrue(refused.getCountPerShard().isEmpty());
        }
    }

    @Test
    public void weightedCountSumsValuesAndInterestTermsAreCarried() throws Exception {
        IndexService index = indexed("stock", request("a1", "color:red", "qty:3"), request("c2", "color:blue", "qty:5"),
                request("k3", "color:red", "qty:4"), request("r4", "color:red", "qty:2"), request("w5", "color:red"));
        // color:red matches a1, k3, r4 and w5; c2 is blue.
        assertEquals(4, query(index, IndexQuery.builder().setQuery("color:red").build()).getCount());

        IndexQuery weighted = IndexQuery.builder().setQuery("color:red").setWeightedCount("qty:*")
                .setInterestTerms(Collections.singletonList(Term.valueOf("color", "blue"))).build();
        EntityKeySet result = query(index, weighted);
        // Sum of qty over the red rows: a1 gives 3, k3 4, r4 2; w5 has no qty term and adds
        // nothing.
        assertEquals(3 + 4 + 2, result.getCount());
        Map<String, Integer> shards = shardIds("stock");
        Map<Integer, Integer> expected = new HashMap<>();
        // Per shard: a1 sorts before j, k3 falls in j, r4 and w5 in q, so shard q holds only the 2
        // of r4.
        expected.put(shards.get(""), 3);
        expected.put(shards.get("j"), 4);
        expected.put(shards.get("q"), 2);
        assertEquals(expected, countsPerShard(result));
        // The interest term does not enter the count; this checks that it travels in the encoded
        // request as a focus term.
        assertEquals(Collections.singletonList("color:blue"),
                RpcRequestWrapper.encodingQueryRequest(weighted, 1, null).getFocusTermsList());

        // every entity: no base query
        assertEquals(3 + 5 + 4 + 2, query(index, IndexQuery.builder().setQuery("*:*").setWeightedCount("qty:*")
                .setCountOnly().build()).getCount());
    }

    @Test
    public void candidatesLimitTheQuery() throws Exception {
        IndexService index = indexed("picked", request("a1", "t:1", "qty:1"), request("b0", "t:2"),
                request("c2", "t:1", "qty:2"), request("k3", "t:1", "qty:3"), request("m4", "t:1", "qty:4"),
                request("r5", "t:1", "qty:5"), request("w6", "t:1", "qty:6"));
        // b0 carries only t:2, so six of the seven rows match t:1.
        assertEquals(6, query(index, IndexQuery.builder().setQuery("t:1").build()).getCount());

        // b0 does not match, zz is not indexed
        List<byte[]> candidates = Arrays.asList(b("c2"), b("k3"), b("w6"), b("b0"), b("zz"));
        EntityKeySet result = query(index, IndexQuery.builder().setQuery("t:1").setCandidates(candidates).build());
        // Of the five candidates only c2, k3 and w6 both exist and match t:1.
        assertEquals(3, result.getCount());
        assertEquals(set("c2", "k3", "w6"), new TreeSet<>(keys(result.listKeys())));
        // a weighted count keeps to the candidates too
        assertEquals(2 + 3 + 6, query(index, IndexQuery.builder().setQuery("t:1").setCandidates(candidates)
                .setWeightedCount("qty:*").build()).getCount());
    }

    @Test
    public void failedShardIsReportedNotCounted() throws Exception {
        IndexService index = indexed("flaky", request("a1", "t:1"), request("k2", "t:1", "t:2"), request("x3", "t:1"));
        Map<String, Integer> shards = shardIds("flaky");
        // a posting cell of t:1 in shard j that cannot be read
        try (Table table = connection.getHConnection().getTable(LemonUtils.getInvertedIndexTableName(
                TableName.valueOf("flaky")))) {
            // The row key is built from shard start key j and the term, so the cell lands in the
            // t:1 posting row of shard j; the t:2 query below shows the rest of shard j still
            // answers.
            table.put(new Put(LemonRowKeys.encodeRowKeyForPosting(b("j"), "t:1"))
                    .addColumn(LemonConstants.INDEX_FAMILY, b("x"), new byte[]{'B'}));
        }

        EntityKeySet result = query(index, IndexQuery.builder().setQuery("t:1").build());
        // Only shard j fails, and its match k2 is lost, leaving a1 and x3 for a count of 2.
        assertEquals(Collections.singletonList(shards.get("j")), result.getFailureShard());
        assertEquals(2, result.getCount());
        // shard j is not listed with a count of 0
        assertEquals(new TreeSet<>(Arrays.asList(shards.get(""), shards.get("q"))),
                new TreeSet<>(countsPerShard(result).keySet()));
        assertEquals(set("a1", "x3"), new TreeSet<>(keys(result.listKeys())));

        EntityKeySet other = query(index, IndexQuery.builder().setQuery("t:2").build());
        // With no failing shard, the list is null rather than empty.
        assertNull(other.getFailureShard());
        // k2 lives in shard j, so shard j still answers queries that do not read the t:1 posting
        // row.
        assertEquals(Collections.singletonList("k2"), keys(other.listKeys()));
    }
}
