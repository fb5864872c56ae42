/*
 * Keeps one query and runs it against whichever posting store is given at execution time.
 */
package org.allenex.query2.plan;

import java.io.IOException;

import org.allenex.query2.Query;
import org.allenex.shard.PostingStore;
import org.roaringbitmap.RoaringBitmap;

/**
 * Evaluates a query clause by clause into the bitmap of matching entity ids.
 */
public class SequentialPlan extends QueryPlan<RoaringBitmap> {
    private final Query query;

    public SequentialPlan(Query query) {
        this.query = query;
    }

    @Override
    public RoaringBitmap execute(PostingStore postingStore) throws IOException {
        // Delegates to the inherited two-argument execute, passing the stored query.
        return execute(query, postingStore);
    }
}
