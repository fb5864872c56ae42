/*
 * Evaluates a query tree against a posting store into a bitmap of matching ids, and gives
 * subclasses shared helpers for doing so. For a compound query, buildQueryContext walks the tree
 * once, counting top-level MUST and SHOULD clauses and gathering every leaf field query.
 * loadingBitmaps then reads all the leaves in one store call, and execCompoundQuery combines the
 * bitmaps from that map, recursing into nested queries. The top query's filter list trims the
 * result last. Subclasses implement execute(PostingStore) with their own result type.
 */
package org.allenex.query2.plan;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.allenex.query2.CompoundQuery;
import org.allenex.query2.FieldQuery;
import org.allenex.query2.Query;
import org.allenex.query2.QueryClause;
import org.allenex.shard.PostingStore;
import org.roaringbitmap.FastAggregation;
import org.roaringbitmap.RoaringBitmap;

public abstract class QueryPlan<T> {
    public abstract T execute(PostingStore postingStore) throws IOException;


    public static RoaringBitmap execute(final Query query, final PostingStore postingStore) throws IOException {
        Preconditions.checkNotNull(query);
        Preconditions.checkNotNull(postingStore);
        if (query instanceof CompoundQuery) {
            return execute((CompoundQuery) query, postingStore);
        }
        // Anything that is not a CompoundQuery is cast to FieldQuery, so any other Query type
        // throws ClassCastException here.
        return postingStore.read((FieldQuery) query);
    }

    private static RoaringBitmap execute(final CompoundQuery query, final PostingStore postingStore) throws IOException {
        List<FieldQuery> queries = new ArrayList<>(query.clauses().size());
        // Besides counting, this fills queries with every leaf, nested ones included, so it must
        // run before the bitmaps are loaded.
        QueryContext context = buildQueryContext(query, queries);
        Map<FieldQuery, RoaringBitmap> bitmaps = loadingBitmaps(queries, postingStore);
        RoaringBitmap result = execCompoundQuery(query, bitmaps, context);
        // Only the top-level query's filter list is applied, and it trims the combined result in
        // place; execCompoundQuery never reads the filter lists of nested queries.
        if (query.getFilterList() != null) {
            query.getFilterList().filterEntityIdSet(result);
        }
        return result;
    }


    /**
     * Counts only the occurs of the top-level clauses, while collecting leaves depth-first from
     * the whole tree. A MUST_NOT adds to the clause total but to neither counter. For example, [A
     * MUST, B MUST] gives clauses 2 and ands 2, so the query is pure AND. Passing null for
     * fieldQueries only counts.
     */
    static QueryContext buildQueryContext(CompoundQuery query, List<FieldQuery> fieldQueries) {
        QueryContext context = new QueryContext(query);
        List<QueryClause> clauses = query.clauses();
        for (QueryClause c : clauses) {
            Query q = c.getQuery();
            if (q instanceof CompoundQuery) {
                context.nested = true;
                if (fieldQueries != null) collectNestedFieldQueries((CompoundQuery) q, fieldQueries);
            } else {
                if (fieldQueries != null) fieldQueries.add((FieldQuery) q);
            }
            switch (c.getOccur()) {
                case MUST:
                    context.incrementAnd();
                    continue;
                case SHOULD:
                    context.incrementOr();
                    continue;
                default:
                    continue;
            }
        }
        return context;
    }

    /**
     * Bitmaps are looked up by their FieldQuery key, so the keys the store returns must be equal
     * to the query objects held in the clauses.
     */
    private static RoaringBitmap execCompoundQuery(final CompoundQuery query, final Map<FieldQuery, RoaringBitmap> bitmaps, final QueryContext context) {

        QueryContext $context = context;
        // Nested calls pass a null context, so the counts are rebuilt for this level without
        // collecting leaves again.
        if ($context == null) $context = buildQueryContext(query, null);

        List<QueryClause> clauses = query.clauses();

        // The fast paths apply only to flat queries; a single nested clause forces the
        // left-to-right fold even when every occur is MUST.
        if (!$context.isNested()) {
            final List<RoaringBitmap> ownBitmaps = clauses.stream()

                    .map((qc -> {
                        return bitmaps.get(qc.getQuery());
                    }))
                    .collect(Collectors.toList());

            if ($context.isPureAnd()) {
                // Sorting by ascending cardinality makes the intersection start from the smallest
                // set.
                Collections.sort(ownBitmaps, Comparator.comparing(RoaringBitmap::getCardinality));
                return FastAggregation.and(ownBitmaps.iterator());
            } else if ($context.isPureOr()) {
                return FastAggregation.or(ownBitmaps.iterator());
            }
        }

        // Mixed or nested clauses are folded strictly left to right, with no precedence, and the
        // first clause's occur is ignored unless it is MUST_NOT. For example, [A MUST, B SHOULD, C
        // MUST_NOT] gives (A or B) and not C. A leading MUST_NOT is excluded from what the clauses
        // after it match, so alone it matches nothing; any other lone clause gives its own bitmap.
        RoaringBitmap bitmap1 = bitmapOf(clauses.get(0), bitmaps);
        int cs = clauses.size();
        if (clauses.get(0).getOccur() == QueryClause.Occur.MUST_NOT) {
            RoaringBitmap rest = cs == 1 ? new RoaringBitmap()
                    : execCompoundQuery(new CompoundQuery(clauses.subList(1, cs)), bitmaps, null);
            return RoaringBitmap.andNot(rest, bitmap1);
        }
        if (cs == 1)
            return bitmap1;
        QueryClause qc2 = clauses.get(1);
        RoaringBitmap bitmap2 = bitmapOf(qc2, bitmaps);
        // calculate builds a new bitmap through the static RoaringBitmap operations, so the
        // in-place and, or and andNot calls in the loop change only this result and never the
        // loaded bitmaps in the map.
        RoaringBitmap result = calculate(qc2.getOccur(), bitmap1, bitmap2);
        if (cs == 2)
            return result;

        for (int i = 2; i < cs; i++) {
            QueryClause qc = clauses.get(i);
            RoaringBitmap bitmap = bitmapOf(qc, bitmaps);
            switch (qc.getOccur()) {
                case MUST: {
                    result.and(bitmap);
                    break;
                }
                case SHOULD: {
                    result.or(bitmap);
                    break;
                }
                case MUST_NOT: {
                    result.andNot(bitmap);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * A nested compound clause is evaluated recursively against the same preloaded map; a leaf is
     * looked up directly.
     */
    private static RoaringBitmap bitmapOf(final QueryClause qc, Map<FieldQuery, RoaringBitmap> bitmaps) {
        Query q = qc.getQuery();
        if (q instanceof CompoundQuery)
            return execCompoundQuery((CompoundQuery) q, bitmaps, null);
        else
            return bitmaps.get(q);
    }


    private static RoaringBitmap calculate(final QueryClause.Occur occur, final RoaringBitmap bitmap1, final RoaringBitmap bitmap2) {
        RoaringBitmap result;
        switch (occur) {
            case MUST:
                result = RoaringBitmap.and(bitmap1, bitmap2);
                break;
            case SHOULD:
                result = RoaringBitmap.or(bitmap1, bitmap2);
                break;
            case MUST_NOT:
                result = RoaringBitmap.andNot(bitmap1, bitmap2);
                break;
            // An occur other than the three handled ones yields an empty bitmap.
            default:
                result = new RoaringBitmap();
        }
        return result;
    }

    /**
     * Sorts the caller's list in place by flatTerm before the batch read. An empty list returns
     * null instead of an empty map.
     */
    static Map<FieldQuery, RoaringBitmap> loadingBitmaps(List<FieldQuery> queries, PostingStore postingStore) throws IOException {
        int qs = queries.size();
        if (qs == 0)
            return null;
        Collections.sort(queries, Comparator.comparing(FieldQuery::flatTerm));
        return postingStore.read(queries);
    }

    /**
     * Wildcard values are handed to the store's scan. Any other query is read alone and its bitmap
     * is re-keyed by the query's value string; the map stays empty if nothing was read.
     */
    static Map<String, RoaringBitmap> loadingBitmaps(FieldQuery query, PostingStore postingStore) throws IOException {
        if (query.isWildcardValue()) {
            return postingStore.scan(query);
        }
        ArrayList<FieldQuery> queries = Lists.newArrayList();
        queries.add(query);
        Map<FieldQuery, RoaringBitmap> bitmaps = loadingBitmaps(queries, postingStore);
        Map<String, RoaringBitmap> ret = new HashMap<>();
        if (bitmaps != null) {
            bitmaps.entrySet().stream().forEach((e) -> {
                ret.put(e.getKey().getValue(), e.getValue());
            });
        }
        return ret;
    }

    /**
     * Adds leaves in depth-first order, at any depth; the occurs of nested clauses are not
     * counted.
     */
    private static void collectNestedFieldQueries(final CompoundQuery nestedQuery, final List<FieldQuery> fieldQueries) {
        List<QueryClause> clauses = nestedQuery.clauses();
        for (QueryClause c : clauses) {
            Query q = c.getQuery();
            if (q instanceof CompoundQuery) {
                collectNestedFieldQueries((CompoundQuery) q, fieldQueries);
            } else {
                fieldQueries.add((FieldQuery) q);
            }
        }
    }



    /**
     * Per-level summary used to choose between the fast aggregation paths and the general fold;
     * clauses is fixed at construction, and the counters are filled by buildQueryContext.
     */
    static class QueryContext {
        boolean nested;
        int ands;
        int ors;
        int clauses;

        QueryContext(final CompoundQuery query) {
            this.clauses = query.clauses().size();
        }

        void incrementAnd() {
            ++ands;
        }

        void incrementOr() {
            ++ors;
        }

        boolean isNested() {
            return nested;
        }

        boolean isPureAnd() {
            // The ands > 0 guard stops a query with no clauses from counting as pure. With three
            // SHOULD clauses, ors equals clauses (3), so the query is pure OR; one MUST_NOT among
            // them breaks this.
            return ands > 0 && clauses == ands;
        }

        boolean isPureOr() {
            return ors > 0 && clauses == ors;
        }
    }

}
