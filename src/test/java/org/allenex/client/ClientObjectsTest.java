/*
 * Every EntityKeySet here is built by hand over a fixed key cache and a client whose paging always
 * throws, so any key that has to be fetched turns into an error and the tests can tell cached
 * pages from fetched ones. The remaining tests check builders, the empty result set and JSON
 * without touching the client.
 */
package org.allenex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.allenex.common.Bytes;
import org.allenex.common.Pair;
import org.allenex.ipc.LemonClient;
import org.allenex.json.JsonConverter;
import org.allenex.schema.BooleanTerm;
import org.allenex.schema.Term;
import org.junit.Test;

/**
 * Client-side objects without a cluster: key pages of an EntityKeySet, KeyList, the empty result
 * set, builders reused after build() and the JSON form of a query.
 */
public class ClientObjectsTest {

    private static byte[] b(String s) {
        return Bytes.toBytes(s);
    }

    /**
     * Keeps iteration order, so callers can compare against an ordered list.
     */
    private static List<String> strings(Iterable<byte[]> keys) {
        List<String> out = new ArrayList<>();
        for (byte[] k : keys) {
            out.add(Bytes.toString(k));
        }
        return out;
    }

    /** A client whose paging queries fail, as when a shard is down. */
    private static LemonClient failingClient() {
        // The proxy answers only getConfiguration, with a configuration that loads no default
        // resources; any other call on the connection fails with no cluster.
        org.apache.hadoop.hbase.client.Connection hc = (org.apache.hadoop.hbase.client.Connection) Proxy.newProxyInstance(
                ClientObjectsTest.class.getClassLoader(), new Class<?>[]{org.apache.hadoop.hbase.client.Connection.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getConfiguration")) return new Configuration(false);
                    throw new IOException("no cluster");
                });
        // Overriding pagingQuery makes the shard failure come from the client itself, independent
        // of the proxy.
        return new LemonClient(TableName.valueOf("t.lemon."), hc) {
            @Override
            public List<Pair<Integer, List<byte[]>>> pagingQuery(long requestId, IndexQuery query,
                    List<Pair<Integer, Pair<Integer, Integer>>> keysPerShard) throws IOException {
                throw new IOException("shard down");
            }
        };
    }

    private static EntityKeySet keySet(IndexQuery query, int count, String... cachedKeys) {
        List<byte[]> keys = new ArrayList<>();
        for (String k : cachedKeys) {
            keys.add(b(k));
        }
        // One shard, index 0, holding all count keys; keys past the cached ones can only come
        // through the failing pagingQuery.
        return EntityKeySet.builder().setRequestId(1).setQuery(query).setClient(failingClient()).setCount(count)
                .setShards(1).addShardCount(0, count).setCachedKeys(keys).build();
    }

    @Test
    public void samplingPagesStartWhereAsked() {
        EntityKeySet sample = keySet(IndexQuery.builder().setQuery("t:1").setSampling().build(), 3, "a", "b", "c");
        // From offset 1 with room for 5, only b and c remain of the three cached keys.
        assertEquals(Arrays.asList("b", "c"), strings(sample.listKeys(1, 5)));
        assertEquals(Arrays.asList("c"), strings(sample.listKeys(2, 2)));
        // An offset equal to the count yields an empty page rather than an error.
        assertEquals(0, sample.listKeys(3, 1).size());
    }

    @Test
    public void failedKeyPagesIterateEmptyAndSurfaceTheirError() {
        assertFalse(KeyList.failureResponse("failed").iterator().hasNext());

        // first page from the key cache, the second from a shard that fails
        Iterator<byte[]> it = keySet(IndexQuery.builder().setQuery("t:1").setCaching(2).build(), 5, "a", "b")
                .iterator();
        it.next();
        it.next();
        // A count of 5 exceeds the 2 cached keys, so more keys are still promised after the cache
        // is drained.
        assertTrue(it.hasNext());
        try {
            it.next();
            fail("a failed page must not pass as a key");
        } catch (UncheckedIOException e) {
            // The IOException from pagingQuery sits two causes down: the UncheckedIOException
            // wraps an IOException whose cause is the one thrown.
            assertEquals("shard down", e.getCause().getCause().getMessage());
        }
    }

    @Test
    public void emptyResultSetListsNoRows() throws Exception {
        assertTrue(LemonTable.DefaultResultSet.EMPTY_SET.listRows().isEmpty());
        // Both the whole list and a page at offset 0 with limit 10 must be empty.
        assertTrue(LemonTable.DefaultResultSet.EMPTY_SET.listRows(0, 10).isEmpty());
    }

    @Test
    public void builtRequestsAndQueriesSurviveBuilderReuse() {
        IndexRequest.Builder rb = IndexRequest.builder().setRow(b("r1")).addTerm(Term.valueOf("t", "1"));
        IndexRequest r1 = rb.build();
        // Adding t:22 after build() and then resetting the builder must both leave r1 with its one
        // term and its size of 3.
        rb.addTerm(Term.valueOf("t", "22"));
        assertEquals(Arrays.asList("t:1"), strings(r1.getTerms()));
        rb.reset();
        assertEquals(Arrays.asList("t:1"), strings(r1.getTerms()));
        assertEquals(3, r1.getBytes());

        LemonQuery.Builder qb = LemonQuery.builder().setQuery("t:1").addColumn(b("f"), b("a"));
        LemonQuery q1 = qb.build();
        // A new qualifier in f and a new family g added after build() must not reach q1, which
        // keeps one family with one column.
        qb.addColumn(b("f"), b("b")).addFamily(b("g"));
        assertEquals(1, q1.getFamilyMap().size());
        assertEquals(1, q1.getFamilyMap().get(b("f")).size());
        qb.reset();
        assertEquals(1, q1.getFamilyMap().size());
    }

    @Test
    public void queryJsonKeepsInterestTermsAndMinimumMatch() {
        LemonQuery query = LemonQuery.builder().setQuery("color:red OR x").setCaching(10)
                .setInterestTerms(Arrays.asList(Term.valueOf("color", "red"), BooleanTerm.valueOf("x")))
                .setMinimumNumberShouldMatch(2).setMinimumScoreShouldMatch(1.5f).build();
        LemonQuery back = JsonConverter.readQueryFromJSON(JsonConverter.convertQuery2JSON(query));
        assertEquals(2, back.getMinimumNumberShouldMatch());
        // A delta of 0 demands that the float survive the JSON trip exactly.
        assertEquals(1.5f, back.getMinimumScoreShouldMatch(), 0f);
        // Expects the interest terms, one field term and one boolean term, to come back equal as
        // well.
        assertEquals(query, back);
    }
}
