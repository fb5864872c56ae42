/*
 * Merges per-region query responses from an HBase coprocessor batch call into one QueryResult. The
 * batch framework calls update once for each region. Each call first parses its response into
 * local maps and lists without holding the lock. It then folds them into the shared total, tag
 * counts, summary counts, grouped IDs and first-page rows while holding LOCK, so concurrent
 * callbacks do not interleave. After every region has answered, createResult sorts the summary
 * counts, flattens the grouped IDs and builds the result, or returns a failure result if any
 * region rejected the query.
 */
package org.allenex.ipc;

import com.google.common.collect.Maps;
import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.client.coprocessor.Batch;
import org.apache.hadoop.hbase.util.Bytes;
import org.allenex.common.HBaseUtils;
import org.allenex.common.Utils;
import org.allenex.protobuf.LemonServices;
import org.welbevik.client.QueryResult;

public class QueryCallback implements Batch.Callback<LemonServices.QueryResponse> {

    private static final Log LOG = LogFactory.getLog(QueryCallback.class);

    private final LemonClient lemonClient;

    /**
     * Set by any region that answers with accept false. Once it is true, createResult returns a
     * failure result regardless of what else was gathered.
     */
    private boolean error;

    /**
     * Upper bound for first-page rows gathered across regions. A value of zero or less turns
     * first-page collection off.
     */
    private int firstPageSize;

    /**
     * Sum of the per-region counts from accepted responses.
     */
    private int count;

    /**
     * Maps each tag to its count summed over all regions. It stays null until some region reports
     * tags.
     */
    private Map<String, Integer> countOfInterestTags;

    /**
     * Flattened ID list that createResult builds from one of the three grouped maps below.
     */
    private List<String> internalIDs;

    private List<byte[]> tagHostsOfFirstPage;

    /**
     * Maps each match number to its summed count. It is a HashMap while responses are gathered and
     * is replaced by a descending TreeMap in createResult.
     */
    private Map<Integer, Integer> matchNumberCounts;

    /**
     * Maps each match score to its summed count. It is unordered while gathering and becomes a
     * descending TreeMap in createResult.
     */
    private Map<Float, Integer> matchScoreCounts;

    /**
     * Guards all merged state during update, since region callbacks may arrive on several threads.
     */
    private final Lock LOCK = new ReentrantLock();

    /**
     * Temporary variables
     */
    private Map<Integer, TreeMap<byte[], List<String>>> internalIDsWithMatchNumber;

    /**
     * Maps match score to shard key to IDs. It is filled only for responses that carry score
     * summaries.
     */
    private Map<Float, TreeMap<byte[], List<String>>> internalIDsWithMatchScore;

    /**
     * Maps shard key to IDs for responses that sent neither summary, ordered by unsigned byte
     * comparison of the key.
     */
    private TreeMap<byte[], List<String>> internalIDsWithNormal;

    /**
     * For metric purpose
     */
    private QueryMetrics metrics;

    /**
     * Set at construction, so each region's reported latency runs from callback creation to that
     * region's response.
     */
    private long start;

    public QueryCallback(LemonClient client, QueryMetrics metrics, int firstPageSize) {
        this.lemonClient = client;
        this.metrics = metrics;
        this.firstPageSize = firstPageSize;
        this.start = System.currentTimeMillis();
    }


    /**
     * Null responses are ignored. Rejected responses only set the error flag and contribute no
     * counts, tags or IDs.
     */
    @Override
    public void update(byte[] region, byte[] row, LemonServices.QueryResponse result) {
        if (result == null) {
            return;
        }

        if (!result.getAccept()) {
            LOG.error("Region "+Bytes.toString(region)+" return an error.");
            error = true;
            return;
        }

        if (metrics != null) {
            metrics.responded(region, System.currentTimeMillis() - start, result.getCount());
        }

        // Marks the start of client-side processing. The time reported to metrics includes any
        // wait for the lock.
        long processStart = System.currentTimeMillis();

        String regionName = Bytes.toString(region);

        int countPerZone = result.getCount();
        if (LOG.isDebugEnabled()) {
            LOG.debug("Found " + countPerZone + " satisfied records from tagzone region " + regionName);
        }

        /**
         * 1. Interest Tags
         */
        List<LemonServices.InterestTerm> interestTagsPerZone = result.getInterestTermList();
        Map<String, Integer> interestTags = null;
        // Tags from one response are collected into a map, so a term repeated within the same
        // response keeps only its last count.
        if (interestTagsPerZone != null && interestTagsPerZone.size() > 0) {
            interestTags = new HashMap<>();
            for (LemonServices.InterestTerm interestTag : interestTagsPerZone) {
                interestTags.put(interestTag.getTerm(), interestTag.getCount());
            }
        }

        /**
         * 2. Match Score Counts
         */
        List<LemonServices.ScoreMatchingSummary> tmpMatchScoreCounts = result
                .getScoreMatchingSummaryList();

        Map<Float, Integer> matchScoreCountsPerZone = null;

        if (tmpMatchScoreCounts != null && tmpMatchScoreCounts.size() > 0) {

            Map<Float, Integer> tmpMatchScoreCountsPerZone = new HashMap<>();

            for (LemonServices.ScoreMatchingSummary matchScoreCount : tmpMatchScoreCounts) {
                tmpMatchScoreCountsPerZone.put(matchScoreCount.getScore(),
                        matchScoreCount.getCount());
            }

            // The HashMap above collapses duplicate scores to the last count. The reverse-ordered
            // TreeMap then iterates scores from highest to lowest, which is the order
            // addInternalIDs uses to slice the ID list.
            matchScoreCountsPerZone = new TreeMap<>(Comparator.reverseOrder());
            matchScoreCountsPerZone.putAll(tmpMatchScoreCountsPerZone);

        }

        /**
         * 3. Match Number Counts
         */
        List<LemonServices.QuantityMatchingSummary> tmpMatchNumberCounts = result
                .getQuantityMatchingSummaryList();

        Map<Integer, Integer> matchNumberCountsPerZone = null;

        if (tmpMatchNumberCounts != null && tmpMatchNumberCounts.size() > 0) {

            Map<Integer, Integer> tmpMatchNumberCountsPerZone = new HashMap<>();

            for (LemonServices.QuantityMatchingSummary matchNumberCount : tmpMatchNumberCounts) {
                tmpMatchNumberCountsPerZone.put(matchNumberCount.getMatchNumber(),
                        matchNumberCount.getCount());
            }

            // As with scores, this orders match numbers highest first so the ID list can be sliced
            // in that order.
            matchNumberCountsPerZone = new TreeMap<>(Comparator.reverseOrder());
            matchNumberCountsPerZone.putAll(tmpMatchNumberCountsPerZone);

        }

        /**
         * 4. internal IDs
         */
        byte[] shardID = HBaseUtils.getShardKey(row);

        // Each entity ID is prefixed with the row's shard key and '#', so entity 42 under shard
        // key s1 becomes s1#42. This keeps equal entity IDs from different shards distinct.
        List<String> innerIDs = null;
        List<Integer> internalIDsPerZone = result.getEntityIDList();
        if (internalIDsPerZone != null && internalIDsPerZone.size() > 0) {

            innerIDs = new ArrayList<>();
            for (Integer innerID : internalIDsPerZone) {
                innerIDs.add(Bytes.toString(shardID) + '#' + innerID);
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug(
                        "Returned " + innerIDs.size() + " internal IDs from tagzone region " + regionName);
            }
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug(
                        "Returned 0 internal IDs from tagzone region " + regionName);
            }
        }

        /**
         * 5. First Page Result
         */
        List<ByteString> firstPageResultPerZone = result.getEntityIDsOfFirstPageList();
        // First-page rows are collected only when a first page was requested and the response
        // carries the list.
        boolean foundFirstPageRecord = (firstPageSize <= 0 || firstPageResultPerZone == null)
                ? false : true;
        if (foundFirstPageRecord) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Found " + firstPageResultPerZone.size()
                        + " satisfied records for first page from tagzone region " + regionName);
            }
        }

        // All parsing above ran without the lock. Only the merges below touch shared fields.
        LOCK.lock();
        try {
            /**
             * 1. For counting
             */
            count += countPerZone;

            /**
             * 2. For interest tags
             */
            addInterestTags(interestTags);

            /**
             * 3. For match number counts
             */
            addMatchNumberCounts(matchNumberCountsPerZone);

            /**
             * 4. For match score counts
             */
            addMatchScoreCounts(matchScoreCountsPerZone);

            /**
             * 5. For internal IDs
             */
            addInternalIDs(innerIDs, matchNumberCountsPerZone, matchScoreCountsPerZone, shardID);

            /**
             * 6. For first page result
             */
            addTagHostsOfFirstPage(firstPageResultPerZone, foundFirstPageRecord);

        } finally {
            LOCK.unlock();
        }

        if (metrics != null) {
            long processEnd = System.currentTimeMillis();
            metrics.callbackProcessed((processEnd - processStart));
        }

    }

    /**
     * Sums per-tag counts across regions: {x:3} followed by {x:2, y:1} gives {x:5, y:1}. The first
     * non-null map is copied rather than kept by reference.
     */
    private void addInterestTags(Map<String, Integer> interestTags) {
        if (interestTags != null) {
            if (countOfInterestTags == null) {
                countOfInterestTags = new HashMap<>(interestTags.size());
                countOfInterestTags.putAll(interestTags);
            } else {
                for (Map.Entry<String, Integer> entry : interestTags.entrySet()) {
                    String tag = entry.getKey();
                    Integer count = entry.getValue();
                    Integer current = countOfInterestTags.get(tag);
                    if (current == null) {
                        current = 0;
                    }
                    countOfInterestTags.put(tag, count + current);
                }
            }
        }
    }

    /**
     * Appends one region's first-page rows as byte arrays. The first contributing region's list is
     * taken whole. Later regions only fill the room left below firstPageSize: with a size of 10
     * and 7 rows held, at most 3 more are taken. Rows are kept in callback arrival order and are
     * not sorted.
     */
    private void addTagHostsOfFirstPage(List<ByteString> firstPageResultPerZone,
            boolean foundFirstPageRecord) {
        if (foundFirstPageRecord) {
            if (tagHostsOfFirstPage == null) {
                tagHostsOfFirstPage = new ArrayList<>(
                        firstPageResultPerZone.size());

                for (ByteString bs : firstPageResultPerZone) {
                    tagHostsOfFirstPage.add(bs.toByteArray());
                }
            } else {
                int obtainedResults = tagHostsOfFirstPage.size();
                if (obtainedResults < firstPageSize) {
                    int rest = firstPageSize - obtainedResults;
                    for (ByteString bs : firstPageResultPerZone) {
                        if (rest <= 0) {
                            break;
                        }
                        tagHostsOfFirstPage.add(bs.toByteArray());
                        rest--;
                    }
                }
            }
        }
    }

    /**
     * Files one region's IDs under its shard key. When a summary is present, the ID list is cut
     * into consecutive slices whose lengths are the summary counts, taken in descending key order.
     * For example, scores {3.0:2, 1.5:3} with IDs [a,b,c,d,e] give 3.0 -> [a,b] and 1.5 ->
     * [c,d,e].
     */
    private void addInternalIDs(List<String> innerIDs,
            Map<Integer, Integer> matchNumberCountsPerZone,
            Map<Float, Integer> matchScoreCountsPerZone, byte[] shardID) {

        if (innerIDs == null) {
            return;
        }

        // With no summaries, the whole list is stored as is. A later response with the same shard
        // key replaces the earlier list.
        if (matchNumberCountsPerZone == null && matchScoreCountsPerZone == null) {
            if (internalIDsWithNormal == null) {
                internalIDsWithNormal = new TreeMap<>(Bytes.BYTES_COMPARATOR);
            }
            internalIDsWithNormal.put(shardID, innerIDs);
        } else {

            // When both summaries are present, scores take precedence and match numbers are not
            // used for grouping.
            if (matchScoreCountsPerZone != null) {

                if (internalIDsWithMatchScore == null) {
                    internalIDsWithMatchScore = Maps.newTreeMap(Utils.newDescFloatComparator());
                }

                int idStartIndex = 0;
                for (Map.Entry<Float, Integer> entry : matchScoreCountsPerZone.entrySet()) {

                    // Stops once the IDs run out, so later keys get no slice. The inner loop bound
                    // also cuts a slice short if a count exceeds the IDs left.
                    if (idStartIndex >= innerIDs.size()) {
                        break;
                    }

                    /**
                     * match score => internal id map
                     */
                    TreeMap<byte[], List<String>> tmpInternalIDsWithMssm = internalIDsWithMatchScore.get(
                            entry.getKey());
                    if (tmpInternalIDsWithMssm == null) {
                        tmpInternalIDsWithMssm = new TreeMap<>(Bytes.BYTES_COMPARATOR);
                        internalIDsWithMatchScore.put(entry.getKey(), tmpInternalIDsWithMssm);
                    }

                    /**
                     * Internal id list
                     */
                    List<String> tmpInternalIDs = tmpInternalIDsWithMssm.get(shardID);
                    // The list is shared per key and shard, so slices from several responses for
                    // the same shard are appended rather than replaced.
                    if (tmpInternalIDs == null) {
                        tmpInternalIDs = new ArrayList<>();
                        tmpInternalIDsWithMssm.put(shardID, tmpInternalIDs);
                    }

                    /**
                     * copy entity IDs
                     */
                    int counts = entry.getValue();
                    int i = idStartIndex;
                    for (; i < counts + idStartIndex && i < innerIDs.size(); i++) {
                        tmpInternalIDs.add(innerIDs.get(i));
                    }

                    // The next key's slice begins where this one ended.
                    idStartIndex = i;

                }

            } else if (matchNumberCountsPerZone != null) {

                if (internalIDsWithMatchNumber == null) {
                    internalIDsWithMatchNumber = Maps.newTreeMap(Utils.newDescIntComparator());
                }

                int idStartIndex = 0;
                // Uses the same consecutive slicing as the score branch, keyed by match number.
                for (Map.Entry<Integer, Integer> entry : matchNumberCountsPerZone.entrySet()) {

                    if (idStartIndex >= innerIDs.size()) {
                        break;
                    }

                    /**
                     * match number => internal id map
                     */
                    TreeMap<byte[], List<String>> tmpInternalIDsWithMsm = internalIDsWithMatchNumber.get(
                            entry.getKey());
                    if (tmpInternalIDsWithMsm == null) {
                        tmpInternalIDsWithMsm = new TreeMap<>(Bytes.BYTES_COMPARATOR);
                        internalIDsWithMatchNumber.put(entry.getKey(), tmpInternalIDsWithMsm);
                    }

                    /**
                     * Internal id list
                     */
                    List<String> tmpInternalIDs = tmpInternalIDsWithMsm.get(shardID);
                    if (tmpInternalIDs == null) {
                        tmpInternalIDs = new ArrayList<>();
                        tmpInternalIDsWithMsm.put(shardID, tmpInternalIDs);
                    }

                    /**
                     * copy entity IDs
                     */
                    int counts = entry.getValue();
                    int i = idStartIndex;
                    for (; i < counts + idStartIndex && i < innerIDs.size(); i++) {
                        tmpInternalIDs.add(innerIDs.get(i));
                    }

                    idStartIndex = i;

                }
            }

        }

    }

    /**
     * Sums counts per match number across regions in the same way as addInterestTags. The merged
     * map stays unordered until sortMatchNumberCounts runs.
     */
    private void addMatchNumberCounts(Map<Integer, Integer> matchNumberCountsPerZone) {
        if (matchNumberCountsPerZone != null) {
            if (matchNumberCounts == null) {
                matchNumberCounts = new HashMap<>();
                matchNumberCounts.putAll(matchNumberCountsPerZone);
            } else {
                for (Map.Entry<Integer, Integer> entry : matchNumberCountsPerZone.entrySet()) {
                    Integer current = matchNumberCounts.get(entry.getKey());
                    if (current == null) {
                        current = 0;
                    }
                    matchNumberCounts.put(entry.getKey(), entry.getValue() + current);
                }
            }
        }
    }

    /**
     * Sums counts per match score across regions. Float keys compare by value, so equal scores
     * from different regions merge into one entry.
     */
    private void addMatchScoreCounts(Map<Float, Integer> matchScoreCountsPerZone) {
        if (matchScoreCountsPerZone != null) {
            if (matchScoreCounts == null) {
                matchScoreCounts = new HashMap<>();
                matchScoreCounts.putAll(matchScoreCountsPerZone);
            } else {
                for (Map.Entry<Float, Integer> entry : matchScoreCountsPerZone.entrySet()) {
                    Integer current = matchScoreCounts.get(entry.getKey());
                    if (current == null) {
                        current = 0;
                    }
                    matchScoreCounts.put(entry.getKey(), entry.getValue() + current);
                }
            }
        }
    }

    /**
     * Rebuilds the merged counts as a reverse-ordered TreeMap, so the result lists the highest
     * match number first.
     */
    private void sortMatchNumberCounts() {
        if (matchNumberCounts != null) {
            Map<Integer, Integer> tmpMatchNumberCounts = new TreeMap<>(
                    Comparator.reverseOrder());
            tmpMatchNumberCounts.putAll(matchNumberCounts);
            matchNumberCounts = tmpMatchNumberCounts;
        }
    }

    /**
     * Rebuilds the merged score counts as a reverse-ordered TreeMap, so the highest score comes
     * first.
     */
    private void sortMatchScoreCounts() {
        if (matchScoreCounts != null) {
            Map<Float, Integer> tmpMatchScoreCounts = new TreeMap<>(
                    Comparator.reverseOrder());
            tmpMatchScoreCounts.putAll(matchScoreCounts);
            matchScoreCounts = tmpMatchScoreCounts;
        }
    }

    /**
     * Flattens at most one grouped map into internalIDs, in priority order: scores, then match
     * numbers, then ungrouped IDs. Within a key, IDs follow shard key byte order. If every map is
     * empty, internalIDs ends up as an empty list rather than null.
     */
    private void convertToInternalIDs() {
        if (this.internalIDs == null) {
            this.internalIDs = new ArrayList<>();
        }

        if (internalIDsWithMatchScore != null && !(internalIDsWithMatchScore.isEmpty())) {
            for (TreeMap<byte[], List<String>> mssmIds : internalIDsWithMatchScore.values()) {
                for (List<String> ids : mssmIds.values()) {
                    this.internalIDs.addAll(ids);
                }
            }
        } else if (internalIDsWithMatchNumber != null && !(internalIDsWithMatchNumber.isEmpty())) {
            for (TreeMap<byte[], List<String>> msmIds : internalIDsWithMatchNumber.values()) {
                for (List<String> ids : msmIds.values()) {
                    this.internalIDs.addAll(ids);
                }
            }
        } else if (internalIDsWithNormal != null && !(internalIDsWithNormal.isEmpty())) {
                for (List<String> ids : internalIDsWithNormal.values()) {
                    this.internalIDs.addAll(ids);
                }
        }
    }

    /**
     * Call this after every region has responded, because it reads the shared fields without
     * taking LOCK. A single rejected region makes the whole query a failure.
     */
    public QueryResult createResult() {

        if (error) {
            return QueryResult.createFailureResult();
        }

        sortMatchScoreCounts();

        sortMatchNumberCounts();

        convertToInternalIDs();

        return QueryResult.create(count, countOfInterestTags,
                internalIDs, tagHostsOfFirstPage, matchNumberCounts, matchScoreCounts);

    }

}
