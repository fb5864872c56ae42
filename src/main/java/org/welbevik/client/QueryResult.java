/*
 * Plain result holder made only by its two factories. createFailureResult sets just the failed
 * flag, leaving count zero and every collection null, so callers must test isFailed before reading
 * anything else. create stores the given collections by reference without copying or checking
 * them, and leaves failed false.
 */
package org.welbevik.client;

import java.util.List;
import java.util.Map;

/**
 * The merged result of a tag query over all tag zones. Internal ids have the form
 * "zoneId#internalId" and resolve to hosts through WelbevikClient.listTagHosts. A failed result,
 * from any zone failing, holds nothing else.
 */
public class QueryResult {
    /**
     * False for every result made by create.
     */
    private boolean failed;
    private int count;
    private Map<String, Integer> countOfInterestTags;
    private List<String> internalIDs;
    private List<byte[]> tagHostsOfFirstPage;
    private Map<Integer, Integer> matchNumberCounts;
    private Map<Float, Integer> matchScoreCounts;

    public static QueryResult createFailureResult() {
        QueryResult result = new QueryResult();
        result.failed = true;
        return result;
    }

    /**
     * Arguments are stored as given, so the highest-first order the getters describe holds only if
     * the maps passed in are already ordered that way.
     */
    public static QueryResult create(int count, Map<String, Integer> countOfInterestTags,
            List<String> internalIDs, List<byte[]> tagHostsOfFirstPage,
            Map<Integer, Integer> matchNumberCounts, Map<Float, Integer> matchScoreCounts) {
        QueryResult result = new QueryResult();
        result.count = count;
        result.countOfInterestTags = countOfInterestTags;
        result.internalIDs = internalIDs;
        result.tagHostsOfFirstPage = tagHostsOfFirstPage;
        result.matchNumberCounts = matchNumberCounts;
        result.matchScoreCounts = matchScoreCounts;
        return result;
    }

    public boolean isFailed() {
        return failed;
    }

    public int getCount() {
        return count;
    }

    /**
     * @return interest tag to the number of matched hosts carrying it, or null if none was asked
     */
    public Map<String, Integer> getCountOfInterestTags() {
        return countOfInterestTags;
    }

    /**
     * Returns the stored list itself, so changes made by the caller are visible in this result.
     */
    public List<String> listInternalIDs() {
        return internalIDs;
    }

    public List<byte[]> listTagHostsOfFirstPage() {
        return tagHostsOfFirstPage;
    }

    /**
     * @return match number to the number of hosts matching that many clauses, highest first
     */
    public Map<Integer, Integer> getMatchNumberCounts() {
        return matchNumberCounts;
    }

    /**
     * @return score to the number of hosts with that score, highest first
     */
    public Map<Float, Integer> getMatchScoreCounts() {
        return matchScoreCounts;
    }
}
