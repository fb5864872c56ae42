/*
 * Sums weight times match count over the values of weightedQuery. Each value's bitmap is
 * intersected with the ids that query matches; when query is an all-entity field query, no
 * intersection is done. The value string itself is read as the integer weight.
 */
package org.allenex.query2.plan;

import java.io.IOException;
import java.util.Map;

import org.allenex.query2.FieldQuery;
import org.allenex.query2.Query;
import org.allenex.shard.PostingStore;
import org.roaringbitmap.RoaringBitmap;

public class WeightedCountPlan extends QueryPlan<Integer> {

    private final Query query;
    private final FieldQuery weightedQuery;
    private boolean allEntity = false;

    public WeightedCountPlan(final Query query, final FieldQuery weightedQuery) {
        this.query = query;
        this.weightedQuery = weightedQuery;

        if (query instanceof FieldQuery) {
            FieldQuery fq = (FieldQuery) query;
            // When query covers all entities, it is never evaluated, and baseBitmap stays null.
            allEntity = fq.isAllEntity();
        }
    }

    @Override
    public Integer execute(final PostingStore postingStore) throws IOException {
        RoaringBitmap bb = null;
        if (!allEntity)
            bb = execute(query, postingStore);
        final RoaringBitmap baseBitmap = bb;
        Map<String, RoaringBitmap> weightedBitmaps = loadingBitmaps(weightedQuery, postingStore);
        if (weightedBitmaps == null || weightedBitmaps.isEmpty())
            return 0;

        return weightedBitmaps.entrySet().stream().mapToInt((e -> {
            RoaringBitmap tmpBitmap = e.getValue();
            // The intersection modifies the loaded bitmap in place rather than a copy.
            if (!allEntity)
                tmpBitmap.and(baseBitmap);
            try {
                // For example, value "3" with 4 matching ids adds 12; a value that does not parse
                // as an integer adds 0.
                return Integer.valueOf(e.getKey()) * tmpBitmap.getCardinality();
            } catch (NumberFormatException nfe) {
                return 0;
            }
        })).sum();

    }


}
