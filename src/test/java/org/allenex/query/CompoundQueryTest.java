/*
 * Checks how CompoundQuery combines clause bitmaps by occur, both on the calling thread and, once
 * there are more clauses than the split threshold, through an executor. Every clause wraps a leaf
 * that ignores its TagBitmapInfo and returns fixed ids, so each result depends only on how the
 * bitmaps are combined.
 */
package org.allenex.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.allenex.query.QueryClause.Occur;
import org.junit.Test;
import org.roaringbitmap.RoaringBitmap;

/**
 * Clause bitmaps combined by occur, sequentially and split over an executor.
 */
public class CompoundQueryTest {

    /**
     * The leaf's executor variant calls the plain query, so any work seen on the executor was
     * submitted by CompoundQuery itself.
     */
    private static QueryClause clause(Occur occur, int... ids) {
        QueryNode leaf = new QueryNode() {
            @Override
            public RoaringBitmap query(TagBitmapInfo tagBitmapInfo) {
                return RoaringBitmap.bitmapOf(ids);
            }

            @Override
            public RoaringBitmap query(TagBitmapInfo tagBitmapInfo, ExecutorService executor) {
                return query(tagBitmapInfo);
            }
        };
        return new QueryClause(leaf, occur, (short) 1, (short) 0);
    }

    private static CompoundQuery query(int threshold, QueryClause... clauses) {
        return new CompoundQuery.Builder(Arrays.asList(clauses)).setClauseSplitThreshold(threshold).build();
    }

    @Test
    public void clausesOverThresholdSplitOverExecutor() throws Exception {
        // Two fixed threads over an unbounded queue, so submitted clause work is queued rather
        // than rejected.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 2, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        try {
            // Three MUST clauses over a threshold of 2 take the split path: {1,2,3} ∩ {2,3} ∩
            // {2,3,9} = {2,3}.
            CompoundQuery must = query(2, clause(Occur.MUST, 1, 2, 3), clause(Occur.MUST, 2, 3),
                    clause(Occur.MUST, 3, 2, 9));
            assertEquals(RoaringBitmap.bitmapOf(2, 3), must.query(new TagBitmapInfo(), executor));
            // Three SHOULD clauses give the union {1} ∪ {2} ∪ {3} = {1,2,3}.
            CompoundQuery should = query(2, clause(Occur.SHOULD, 1), clause(Occur.SHOULD, 2),
                    clause(Occur.SHOULD, 3));
            assertEquals(RoaringBitmap.bitmapOf(1, 2, 3), should.query(new TagBitmapInfo(), executor));
            // At least one task reached the executor, so the split path was really taken.
            assertTrue(executor.getTaskCount() > 0);
        } finally {
            executor.shutdown();
        }
    }

    @Test
    public void leadingMustNotExcludesFromLaterClauses() throws Exception {
        // A MUST_NOT in first place removes its ids from the clauses that follow it: {2,3} minus
        // {1,2} leaves {3}.
        CompoundQuery query = query(0, clause(Occur.MUST_NOT, 1, 2), clause(Occur.MUST, 2, 3));
        assertEquals(RoaringBitmap.bitmapOf(3), query.query(new TagBitmapInfo()));
    }
}
