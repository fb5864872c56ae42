/*
 * Checks that a row-query Get built by LemonRequestWrapper can be read back field by field, with
 * both hint encodings. The helpers find the hint qualifier and the request-type byte the same way
 * for plain and paging requests, and assertQuery holds the expectations both share.
 */
package org.allenex.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.NavigableSet;

import org.apache.hadoop.hbase.client.Get;
import org.allenex.client.IndexQuery;
import org.allenex.client.LemonQuery;
import org.junit.Test;

/**
 * The row query Get of LemonTable read back the way LemonCoprocessor reads it: request type byte,
 * hint qualifier (URL-encoded text or protobuf), paging fields, returned columns.
 */
public class LemonRequestWrapperTest {
    /**
     * Mixes quotes, spaces, operators and the characters /#%&=?, that URL encoding must escape, so
     * the text form only round trips if encoding and decoding agree.
     */
    private static final String CONDITION = "+(city:bj OR city:\"a b\") -name:x-_1^2 /#%&=?, u_v";

    private static byte[] b(String s) {
        return Bytes.toBytes(s);
    }

    /** As LemonCoprocessor.doIndexBasedQuery finds it. */
    private static byte[] hint(Get get) {
        // Returns the first qualifier in any family that starts with LEMON_HINT; a Get without one
        // fails the test instead of yielding null.
        for (Map.Entry<byte[], NavigableSet<byte[]>> f : get.getFamilyMap().entrySet()) {
            for (byte[] c : f.getValue()) {
                if (Bytes.prefixOf(c, LemonConstants.LEMON_HINT)) {
                    return c;
                }
            }
        }
        throw new AssertionError("no hint qualifier");
    }

    private static byte type(Get get) {
        byte[] row = get.getRow();
        // The type byte sits QUERY_KEY_OVERHEAD bytes before the end of the row, after the
        // caller's key prefix, so it is found from the end whatever the prefix length.
        return row[row.length - LemonRequestWrapper.QUERY_KEY_OVERHEAD];
    }

    private static void assertQuery(IndexQuery q) {
        assertEquals(CONDITION, q.getQuery());
        assertTrue(q.isSampling());
        assertFalse(q.isCountOnly());
        assertEquals(7, q.getCaching());
    }

    @Test
    public void queryAndPagingRequestsRoundTrip() {
        LemonQuery query = LemonQuery.builder().setQuery(CONDITION).setSampling().setCaching(7)
                .addFamily(b("f")).addColumn(b("g"), b("name")).build();
        // Runs both the URL-encoded text form and the protobuf form of the hint through the same
        // checks.
        for (boolean urlEncoding : new boolean[]{true, false}) {
            Get get = LemonRequestWrapper.wrapQueryRequest(query, b("k"), b("f"), urlEncoding);
            assertTrue(Bytes.prefixOf(get.getRow(), b("k")));
            assertEquals(LemonConstants.REQ_TYPE_QUERY, type(get));
            assertQuery(LemonRequestWrapper.resolveQueryRequest(hint(get)));
            // addFamily shows up as the WHOLE_FAMILY_RETURN marker among the family's qualifiers,
            // while addColumn lists the qualifier itself.
            assertTrue(get.getFamilyMap().get(b("f")).contains(LemonConstants.WHOLE_FAMILY_RETURN));
            assertArrayEquals(b("name"), get.getFamilyMap().get(b("g")).first());

            // The context id 1234567890123 is larger than Integer.MAX_VALUE, so it only comes back
            // intact if the hint keeps all 64 bits.
            get = LemonRequestWrapper.wrapPagingQueryRequest(query, b("k"), b("f"), 1234567890123L, 40, 20,
                    urlEncoding);
            assertEquals(LemonConstants.REQ_TYPE_PAGINGQUERY, type(get));
            LemonRequestWrapper.PagingQuery paging = LemonRequestWrapper.resolvePagingQueryRequest(hint(get));
            assertEquals(1234567890123L, paging.getQueryContextId());
            assertEquals(40, paging.getStart());
            assertEquals(20, paging.getLimit());
            assertQuery(paging.getQuery());
        }
    }
}
