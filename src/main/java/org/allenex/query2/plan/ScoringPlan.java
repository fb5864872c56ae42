/*
 * Produces per-id hit counts for a pure-OR compound query instead of a single bitmap. It loads the
 * bitmaps of all leaf queries, trims each one with the query's filter list, then counts. If any
 * leaf carries a non-default weight, the counting is weighted; otherwise it is a plain count.
 */
package org.allenex.query2.plan;

import com.carrotsearch.hppc.IntIntHashMap;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.allenex.query2.CompoundQuery;
import org.allenex.query2.FieldQuery;
import org.allenex.query2.FilterList;
import org.allenex.query2.Query;
import org.allenex.shard.PostingStore;
import org.roaringbitmap.RoaringBitmap;
import org.roaringbitmap.RoaringCounter;

public class ScoringPlan extends QueryPlan<IntIntHashMap> {
    private final CompoundQuery query;

    public ScoringPlan(final Query query) {
        Preconditions.checkArgument(query instanceof CompoundQuery, "ScoringPlan is only available for CompoundQuery");
        this.query = (CompoundQuery) query;
    }


    @Override
    public IntIntHashMap execute(final PostingStore postingStore) throws IOException {
        List<FieldQuery> queries = new ArrayList<>(query.clauses().size());
        QueryContext context = buildQueryContext(query, queries);
        // Purity is judged from the top-level occurs only; any MUST or MUST_NOT clause rejects the
        // query with a non-retryable error.
        if (!context.isPureOr()) {
            throw new DoNotRetryIOException("Scoring can only be enabled on a pure-or query");
        }
        Map<FieldQuery, RoaringBitmap> bitmaps = loadingBitmaps(queries, postingStore);
        // Filtering runs on each loaded bitmap in place before counting, so filtered-out ids add
        // nothing to any count.
        filteredByCandidate(bitmaps, query.getFilterList());
        boolean weighQuery = false;
        // A single leaf whose weight differs from the default switches the whole query to weighted
        // counting.
        for (FieldQuery q : bitmaps.keySet()) {
            if (FieldQuery.DEFAULT_WEIGHT != q.getWeight()) {
                weighQuery = true;
                break;
            }
        }
        if (weighQuery) {
            return RoaringCounter.weightedCount(bitmaps);
        } else {
            return RoaringCounter.simpleCount(bitmaps.values());
        }
    }


    private static void filteredByCandidate(final Map<FieldQuery, RoaringBitmap> bitmaps, final FilterList filterList) {
        if (filterList == null)
            return;
        for (Map.Entry<FieldQuery, RoaringBitmap> entry : bitmaps.entrySet()) {
            filterList.filterEntityIdSet(entry.getValue());
        }
    }


}
