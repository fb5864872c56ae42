/*
 * Evaluates compound queries, both parsed and built by hand, with QueryPlan against a PostingStore
 * stub backed by two fixed postings, f:a = {1,2} and f:b = {2,3}.
 */
package org.allenex.query2.plan;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.allenex.query2.CompoundQuery;
import org.allenex.query2.DefaultQueryParser;
import org.allenex.query2.FieldQuery;
import org.allenex.query2.Query;
import org.allenex.query2.QueryClause;
import org.allenex.query2.QueryClause.Occur;
import org.allenex.schema.Term;
import org.allenex.shard.PostingStore;
import org.junit.Test;
import org.roaringbitmap.RoaringBitmap;

/**
 * Compound queries evaluated over postings f:a = {1, 2} and f:b = {2, 3}.
 */
public class QueryPlanTest {
    private static final Map<String, RoaringBitmap> POSTINGS = new HashMap<>();
    static {
        POSTINGS.put("f:a", RoaringBitmap.bitmapOf(1, 2));
        POSTINGS.put("f:b", RoaringBitmap.bitmapOf(2, 3));
    }

    @SuppressWarnings("unchecked")
    private static final PostingStore STORE = (PostingStore) Proxy.newProxyInstance(
            QueryPlanTest.class.getClassLoader(), new Class<?>[] {PostingStore.class}, (proxy, method, args) -> {
                Map<FieldQuery, RoaringBitmap> read = new HashMap<>();
                for (FieldQuery q : (List<FieldQuery>) args[0]) {
                    // The postings are handed out as clones, so a plan that changes a returned
                    // bitmap in place leaves POSTINGS unchanged for later tests.
                    read.put(q, POSTINGS.get(q.flatTerm()).clone());
                }
                return read;
            });

    private static QueryClause clause(Occur occur, Query query) {
        return new QueryClause(query, occur, (short) 1, (short) 0);
    }

    private static FieldQuery field(String value) {
        return new FieldQuery(Term.valueOf("f", value));
    }

    @Test
    public void leadingMustNotExcludesFromLaterClauses() throws Exception {
        // The parsed "-f:a +f:b" starts with a MUST_NOT: f:b's {2,3} minus f:a's {1,2} is {3}.
        Query query = new DefaultQueryParser().parse("-f:a +f:b");
        assertEquals(RoaringBitmap.bitmapOf(3), QueryPlan.execute(query, STORE));
    }

    @Test
    public void loneMustNotOrNestedClauseGivesBitmap() throws Exception {
        Query mustNot = new CompoundQuery(Arrays.asList(clause(Occur.MUST_NOT, field("a"))));
        // A query made only of a MUST_NOT has nothing to subtract from and gives an empty bitmap.
        assertEquals(new RoaringBitmap(), QueryPlan.execute(mustNot, STORE));
        // The inner SHOULD clauses unite to {1,2,3}, and the outer MUST passes that bitmap on
        // unchanged.
        Query nested = new CompoundQuery(Arrays.asList(clause(Occur.MUST, new CompoundQuery(
                Arrays.asList(clause(Occur.SHOULD, field("a")), clause(Occur.SHOULD, field("b")))))));
        assertEquals(RoaringBitmap.bitmapOf(1, 2, 3), QueryPlan.execute(nested, STORE));
    }
}
