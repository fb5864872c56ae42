/*
 * Answers one tag zone shard's part of a tag query. query parses the condition with the shard's
 * parser, and queryBitmap evaluates it with any macro tags and the filter. One of three paths then
 * shapes the response: grouping by the number of matched SHOULD clauses, grouping by summed boost
 * score, or a plain id list. All three end in countOfInterestTerms and
 * listEntityIDsAndResultsOfFirstPage, which look up tags and keys in the same shard, and the
 * region is used only to name log lines.
 */
package org.welbevik.ipc;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.allenex.filter.WelbevikFilterUtil;
import org.allenex.protobuf.LemonServices.GetEIDRequest;
import org.allenex.protobuf.LemonServices.GetEIDResponse;
import org.allenex.protobuf.LemonServices.ListKeysRequest;
import org.allenex.protobuf.LemonServices.ListKeysResponse;
import org.allenex.query.CompoundQuery;
import org.allenex.query.QueryClause;
import org.allenex.query.QueryNode;
import org.allenex.query.TermQuery;
import org.allenex.shard.Shard;
import org.roaringbitmap.RoaringBitmap;
import org.welbevik.protobuf.WelbevikServiceProtos.InterestTag;
import org.welbevik.protobuf.WelbevikServiceProtos.MarcoTag;
import org.welbevik.protobuf.WelbevikServiceProtos.MatchNumberCount;
import org.welbevik.protobuf.WelbevikServiceProtos.MatchScoreCount;
import org.welbevik.protobuf.WelbevikServiceProtos.QueryRequest;
import org.welbevik.protobuf.WelbevikServiceProtos.QueryResponse;

/**
 * The default QueryExecutor of a tag zone region (lemon.query.executor.class). The condition is
 * evaluated over the static tag bitmaps of the region's shard; internal ids are the shard's entity
 * ids and hosts are their keys. Results are never written back into the shard's bitmaps.
 */
public class HBaseQueryExecutor implements QueryExecutor {

    private static final Log LOG = LogFactory.getLog(HBaseQueryExecutor.class);

    /**
     * Scores are compared at this precision, so sums of float boosts like 0.1 + 0.2 reach 0.3.
     */
    private static final int SCORE_SCALE = 10;

    private HRegion region;
    private Shard tagZone;
    private boolean dumpTracingLogs;

    public HBaseQueryExecutor(HRegion region, Shard tagZone, Boolean dumpTracingLogs) {
        this.region = region;
        this.tagZone = tagZone;
        // Unboxes the Boolean, so a null argument throws NullPointerException here.
        this.dumpTracingLogs = dumpTracingLogs;
    }

    /**
     * With minimumNumberShouldMatch, hosts are grouped by how many SHOULD clauses they match; with
     * minimumScoreShouldMatch, by the summed boosts of the tags they match. Internal ids come
     * highest group first, and the group counts are sent unless the request is count only.
     */
    @Override
    public QueryResponse query(QueryRequest request) throws IOException {
        long start = System.currentTimeMillis();
        // A new parser is taken from the shard for every request.
        QueryNode query = tagZone.newQueryParser().parse(request.getCondition());
        // The bitmap already has macro tags applied and the filter intersected, so every path
        // below works within it.
        RoaringBitmap result = queryBitmap(query, request);
        QueryResponse.Builder builder = QueryResponse.newBuilder();
        // Grouping needs a compound top-level query; a single-term condition falls through to the
        // plain path even when a minimum is set. When both minimums are set, the clause-count one
        // wins.
        if (request.getMinimumNumberShouldMatch() > 0 && query instanceof CompoundQuery) {
            // Each SHOULD clause is evaluated again and intersected with the result, so only hosts
            // that satisfy the whole condition and the filter are counted.
            MnsmQueryResult mnsm = minNumShouldMatch(clauseBitmaps((CompoundQuery) query, result),
                    (short) request.getMinimumNumberShouldMatch());
            // The count is the number of hosts meeting the minimum, which can be fewer than the
            // result, for example when hosts match no SHOULD clause at all.
            builder.setCount(mnsm.getResult().length);
            // Interest counts use the grouped hosts, not the full result.
            countOfInterestTerms4MnsmQuery(builder, request, mnsm.getResult());
            if (!request.getCountOnly()) {
                for (Map.Entry<Integer, Integer> entry : mnsm.getMatchNumberCounts().entrySet()) {
                    builder.addMatchNumberCounts(MatchNumberCount.newBuilder()
                            .setMatchNumber(entry.getKey()).setCount(entry.getValue()));
                }
                // Ids arrive highest match number first, ascending within each group.
                listEntityIDsAndResultsOfFirstPage(builder, request, mnsm.getResult());
            }
        } else if (request.getMinimumScoreShouldMatch() > 0 && query instanceof CompoundQuery) {
            MssmQueryResult mssm = minScoreShouldMatch((CompoundQuery) query, request, result);
            builder.setCount(mssm.getResult().length);
            // The same helper serves both grouped paths, since it needs only an id array.
            countOfInterestTerms4MnsmQuery(builder, request, mssm.getResult());
            if (!request.getCountOnly()) {
                for (Map.Entry<Float, Integer> entry : mssm.getMatchScoreCounts().entrySet()) {
                    builder.addMatchScoreCounts(MatchScoreCount.newBuilder()
                            .setScore(entry.getKey()).setCount(entry.getValue()));
                }
                listEntityIDsAndResultsOfFirstPage(builder, request, mssm.getResult());
            }
        } else {
            builder.setCount(result.getCardinality());
            countOfInterestTerms(builder, request, result);
            if (!request.getCountOnly()) {
                // Takes enough ids for the larger of the two lists: limit 100, firstPageSize 20
                // and 50 matches give 50 ids, and each list is cut to its own bound later.
                int size = Math.min(Math.max(request.getLimit(), request.getFirstPageSize()), result.getCardinality());
                Integer[] ids = new Integer[size];
                for (int i = 0; i < size; i++) {
                    // select(i) is the i-th smallest id, so this path lists ids in ascending
                    // order.
                    ids[i] = result.select(i);
                }
                listEntityIDsAndResultsOfFirstPage(builder, request, ids);
            }
        }
        if (dumpTracingLogs) {
            printTracingLog("Query " + request.getRequestID() + " [" + request.getCondition() + "] found "
                    + builder.getCount() + " in " + (System.currentTimeMillis() - start) + "ms");
        }
        return builder.build();
    }

    /**
     * Both request-based lookups always throw, so ids are resolved only through getEntityKey(int).
     */
    @Override
    public GetEIDResponse getEntityKey(GetEIDRequest request) throws IOException {
        throw new IOException("A GetEIDRequest carries no entity id; use getEntityKey(int)");
    }

    @Override
    public ListKeysResponse listResults(ListKeysRequest request) throws IOException {
        throw new IOException("A ListKeysRequest carries no entity ids; use getEntityKey(int)");
    }

    /**
     * Only the SHOULD clauses are counted.
     */
    @Override
    public MnsmQueryResult minNumShouldMatch(CompoundQuery booleanQuery, short minNumberShouldMatch)
            throws IOException {
        // There is no base bitmap, so clauses are counted over the whole shard rather than within
        // a query result, unlike the grouping inside query.
        return minNumShouldMatch(clauseBitmaps(booleanQuery, null), minNumberShouldMatch);
    }

    @Override
    public MnsmQueryResult minNumShouldMatch(RoaringBitmap[] bitmaps, short minNumberShouldMatch)
            throws IOException {
        // Example: bitmaps {1,2}, {2,3} and {2} end with atLeast[0]={1,2,3}, atLeast[1]={2} and
        // atLeast[2]={2}. The groups are then {1,3} matching one and {2} matching three, and a
        // minimum of 2 keeps only host 2. With no bitmaps the result is empty.
        int n = bitmaps.length;
        // atLeast[k] holds the hosts found in at least k + 1 of the bitmaps
        RoaringBitmap[] atLeast = new RoaringBitmap[n + 1];
        // atLeast[n] is never written and stays empty, so the top group subtracts nothing.
        for (int k = 0; k <= n; k++) {
            atLeast[k] = new RoaringBitmap();
        }
        for (RoaringBitmap bitmap : bitmaps) {
            // Runs downward so atLeast[k - 1] still holds the state before this bitmap; going
            // upward would let one bitmap lift a host several levels.
            for (int k = n - 1; k > 0; k--) {
                atLeast[k] = RoaringBitmap.or(atLeast[k], RoaringBitmap.and(atLeast[k - 1], bitmap));
            }
            atLeast[0] = RoaringBitmap.or(atLeast[0], bitmap);
        }
        RoaringBitmap[] groupBitmaps = new RoaringBitmap[n];
        // Reverse order puts the highest match number first.
        Map<Integer, Integer> matchNumberCounts = new TreeMap<>(Collections.reverseOrder());
        List<Integer> result = new ArrayList<>();
        for (int k = n - 1; k >= 0; k--) {
            // Hosts in at least k + 1 bitmaps but not k + 2, i.e. matching exactly k + 1.
            groupBitmaps[k] = RoaringBitmap.andNot(atLeast[k], atLeast[k + 1]);
            // Groups below the minimum are still kept in groupBitmaps but left out of the counts
            // and ids; a minimum of 0 or less keeps every group.
            if (k + 1 >= minNumberShouldMatch && !groupBitmaps[k].isEmpty()) {
                matchNumberCounts.put(k + 1, groupBitmaps[k].getCardinality());
                groupBitmaps[k].forEach((int id) -> result.add(id));
            }
        }
        MnsmQueryResult mnsmQueryResult = new MnsmQueryResult();
        mnsmQueryResult.setResult(result.toArray(new Integer[0]));
        mnsmQueryResult.setGroupBitmaps(groupBitmaps);
        mnsmQueryResult.setMatchNumberCounts(matchNumberCounts);
        return mnsmQueryResult;
    }

    /**
     * Sets up to limit internal ids and the hosts of the first firstPageSize of them.
     */
    @Override
    public void listEntityIDsAndResultsOfFirstPage(QueryResponse.Builder responseBuilder,
            QueryRequest request, Integer[] entityIdArray) throws IOException {
        // Ids go out in the order given, cut at limit.
        for (int i = 0; i < entityIdArray.length && i < request.getLimit(); i++) {
            responseBuilder.addInternalIds(entityIdArray[i]);
        }
        // Bounded only by firstPageSize, so keys are fetched even for ids past limit, with one
        // shard lookup per id.
        for (int i = 0; i < entityIdArray.length && i < request.getFirstPageSize(); i++) {
            responseBuilder.addTagHostsOfFirstPage(ByteString.copyFrom(getEntityKey(entityIdArray[i])));
        }
    }

    /**
     * Each interest tag is a condition; its count is the number of matched hosts it also matches.
     */
    @Override
    public void countOfInterestTerms(QueryResponse.Builder responseBuilder, QueryRequest request,
            RoaringBitmap queryBitmap) throws IOException {
        List<String> interestTags = request.getInterestTagsList();
        // With no interest tags nothing is added and the shard is not called.
        if (interestTags.isEmpty()) {
            return;
        }
        // Counts are read by index, so one count per tag, in the same order, is expected.
        List<Integer> counts = tagZone.countWithBaseBitmap(interestTags, queryBitmap);
        for (int i = 0; i < interestTags.size(); i++) {
            responseBuilder.addInterestTags(InterestTag.newBuilder().setTag(interestTags.get(i)).setCount(counts.get(i)));
        }
    }

    @Override
    public void countOfInterestTerms4MnsmQuery(QueryResponse.Builder responseBuilder,
            QueryRequest request, Integer[] entityIDs) throws IOException {
        // Rebuilds a bitmap so grouped results can share the counting above; duplicate ids
        // collapse.
        RoaringBitmap queryBitmap = new RoaringBitmap();
        for (Integer id : entityIDs) {
            queryBitmap.add(id);
        }
        countOfInterestTerms(responseBuilder, request, queryBitmap);
    }

    /**
     * Keys without an internal id are left out.
     */
    @Override
    public RoaringBitmap buildBitmapById(List<byte[]> entityKeyList) throws IOException {
        RoaringBitmap bitmap = new RoaringBitmap();
        for (byte[] entityKey : entityKeyList) {
            int id = getEntityId(entityKey);
            // -1 marks a key without an id; skipping it means filter hosts unknown to this shard
            // drop out.
            if (id != -1) {
                bitmap.add(id);
            }
        }
        return bitmap;
    }

    /**
     * @return the internal id of the key, or -1 if it has none
     */
    @Override
    public int getEntityId(byte[] entityKey) throws IOException {
        return tagZone.getEntityId(entityKey, false);
    }

    @Override
    public int[] getEntityIds(byte[][] entityKeyList) throws IOException {
        int[] ids = new int[entityKeyList.length];
        for (int i = 0; i < ids.length; i++) {
            // Unknown keys stay as -1 in place so positions match the input, unlike
            // buildBitmapById.
            ids[i] = getEntityId(entityKeyList[i]);
        }
        return ids;
    }

    @Override
    public byte[] getEntityKey(int entityId) throws IOException {
        return tagZone.getEntityKey(entityId);
    }

    @Override
    public void printTracingLog(String message) {
        LOG.info("Region [" + region.getRegionInfo().getEncodedName() + "], " + message);
    }

    /**
     * Evaluates the query with its macro tags, each the result of its own request, and restricts
     * the result to the request's filter. A query matching nothing gives an empty bitmap.
     */
    private RoaringBitmap queryBitmap(QueryNode query, QueryRequest request) throws IOException {
        // Each macro tag is its own request, evaluated recursively with its own macro tags and
        // filter; if a tag name repeats, the last one wins.
        if (request.getMarcoTagsCount() > 0) {
            Map<String, RoaringBitmap> macroTagBitmaps = new HashMap<>();
            for (MarcoTag macroTag : request.getMarcoTagsList()) {
                QueryRequest macroRequest = macroTag.getQueryRequest();
                macroTagBitmaps.put(macroTag.getTagName(),
                        queryBitmap(tagZone.newQueryParser().parse(macroRequest.getCondition()), macroRequest));
            }
            // Set before tagZone.query so references to macro names resolve; clauseBitmaps passes
            // these on to each clause.
            query.setMacroTagBitmaps(macroTagBitmaps);
        }
        RoaringBitmap result = tagZone.query(query);
        // A null from the shard is treated as no match.
        if (result == null) {
            result = new RoaringBitmap();
        }
        if (request.hasFilter()) {
            // The filter narrows the result to those of its hosts that have ids in this shard.
            result = RoaringBitmap.and(result, buildBitmapById(WelbevikFilterUtil.toTagHostIds(request.getFilter())));
        }
        return result;
    }

    /**
     * The bitmaps of the SHOULD clauses, each limited to base unless base is null.
     */
    private RoaringBitmap[] clauseBitmaps(CompoundQuery query, RoaringBitmap base) throws IOException {
        List<RoaringBitmap> bitmaps = new ArrayList<>();
        for (QueryClause clause : query.clauses()) {
            // Only SHOULD clauses count toward grouping; the others are skipped.
            if (clause.isShouldSatisfied()) {
                QueryNode clauseQuery = clause.getQuery();
                clauseQuery.setMacroTagBitmaps(query.getMacroTagBitmaps());
                RoaringBitmap bitmap = tagZone.query(clauseQuery);
                if (bitmap == null) {
                    bitmap = new RoaringBitmap();
                }
                bitmaps.add(base == null ? bitmap : RoaringBitmap.and(bitmap, base));
            }
        }
        return bitmaps.toArray(new RoaringBitmap[0]);
    }

    /**
     * A host's score is the sum of the boosts of the tags it matches among those that take part in
     * boosting; hosts of the result whose score reaches the minimum are kept.
     */
    private MssmQueryResult minScoreShouldMatch(CompoundQuery query, QueryRequest request, RoaringBitmap result)
            throws IOException {
        Map<Integer, Float> scores = new HashMap<>();
        // The request's scoreDynamicTag flag is passed on to choose the boost terms.
        for (TermQuery term : query.getBoostTagQuery(request.getScoreDynamicTag())) {
            RoaringBitmap bitmap = tagZone.query(term);
            if (bitmap != null) {
                float weight = term.getWeight();
                // Only hosts in the result get a score; merge adds each matching term's weight to
                // the host's total.
                RoaringBitmap.and(bitmap, result).forEach((int id) -> scores.merge(id, weight, Float::sum));
            }
        }
        // The minimum is rounded to one decimal the same way: 0.25 becomes round(2.5)/10 = 0.3.
        float minScore = (float) Math.round(request.getMinimumScoreShouldMatch() * SCORE_SCALE) / SCORE_SCALE;
        List<Map.Entry<Integer, Float>> matched = new ArrayList<>();
        for (Map.Entry<Integer, Float> entry : scores.entrySet()) {
            // Stores the rounded score back in the map entry, so sorting and the score counts use
            // it too.
            entry.setValue((float) Math.round(entry.getValue() * SCORE_SCALE) / SCORE_SCALE);
            if (entry.getValue() >= minScore) {
                matched.add(entry);
            }
        }
        // Highest score first, ties broken by ascending id, the same shape as the clause-count
        // ordering.
        Collections.sort(matched, (e1, e2) -> e1.getValue().equals(e2.getValue())
                ? e1.getKey().compareTo(e2.getKey()) : e2.getValue().compareTo(e1.getValue()));
        Integer[] ids = new Integer[matched.size()];
        // Keys are rounded scores, highest first.
        Map<Float, Integer> matchScoreCounts = new TreeMap<>(Collections.reverseOrder());
        for (int i = 0; i < ids.length; i++) {
            ids[i] = matched.get(i).getKey();
            matchScoreCounts.merge(matched.get(i).getValue(), 1, Integer::sum);
        }
        MssmQueryResult mssmQueryResult = new MssmQueryResult();
        mssmQueryResult.setResult(ids);
        mssmQueryResult.setMatchScoreCounts(matchScoreCounts);
        return mssmQueryResult;
    }
}
