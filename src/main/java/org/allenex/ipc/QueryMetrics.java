/*
 * Accumulates per-query statistics and logs them. responded records each zone's response time and
 * result count, callbackProcessed adds client callback time, and the setters store the overall
 * phase timings. Running totals, extremes and the zone that set each extreme are updated as
 * responses arrive. The raw samples are also kept so prettyPrint can sort them for percentiles.
 * Because prettyPrint sorts those lists in place, it sees a consistent picture only after the last
 * responded call.
 */
package org.allenex.ipc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Collects per-request timing and result-size statistics across zones. responded and
 * callbackProcessed synchronize on LOCK; the setters and prettyPrint do not.
 */
public class QueryMetrics {

    private static final Log LOG = LogFactory.getLog(QueryMetrics.class);

    /**
     * Sets only the initial capacity of the two per-zone lists; more zones simply grow them.
     */
    private static final int DEFAULT_ZONES = 512;

    private String requestID;

    private final Object LOCK = new Object();

    private long totalRpcRequestLatency = 0;

    private int totalResults = 0;

    private long maxResponseTime = 0;
    /**
     * Extremes start at the ends of the range, so the first response sets the minimum and, if its
     * value is above zero, the maximum.
     */
    private long minResponseTime = Long.MAX_VALUE;

    private int maxResponseResults = 0;
    private int minResponseResults = Integer.MAX_VALUE;

    /**
     * Zone names are kept by reference for each extreme. Because the comparisons are strict, a tie
     * keeps the earlier zone.
     */
    private byte[] zoneWithMaxResponseTime;
    private byte[] zoneWithMinResponseTime;
    private byte[] zoneWithMaxResults;
    private byte[] zoneWithMinResults;

    /**
     * Raw per-zone samples, left unsorted until prettyPrint sorts them in place.
     */
    private List<Long> responseTimes;
    private List<Integer> responseResults;

    private long totalLatency = 0;
    private long distributedQueryTime = 0;
    private long clientCallbackProcessingTime = 0;
    private long resultBuildTime = 0;

    public QueryMetrics(String requestID) {
        this.requestID = requestID;
        responseTimes = new ArrayList<>(DEFAULT_ZONES);
        responseResults = new ArrayList<>(DEFAULT_ZONES);
    }

    /**
     * The caller measures responseTime. QueryCallback passes the time elapsed since its own
     * construction.
     */
    public void responded(byte[] zoneName, long responseTime, int results) {
        synchronized (LOCK) {
            totalRpcRequestLatency += responseTime;
            totalResults += results;
            if (responseTime > maxResponseTime) {
                maxResponseTime = responseTime;
                zoneWithMaxResponseTime = zoneName;
            }
            if (responseTime < minResponseTime) {
                minResponseTime = responseTime;
                zoneWithMinResponseTime = zoneName;
            }
            if (results > maxResponseResults) {
                maxResponseResults = results;
                zoneWithMaxResults = zoneName;
            }
            if (results < minResponseResults) {
                minResponseResults = results;
                zoneWithMinResults = zoneName;
            }
            responseTimes.add(responseTime);
            responseResults.add(results);
        }
    }

    public void callbackProcessed(long callbackProcessing) {
        synchronized (LOCK) {
            clientCallbackProcessingTime += callbackProcessing;
        }
    }

    public void setDistributedQueryTime(long distributedQueryTime) {
        this.distributedQueryTime = distributedQueryTime;
    }

    public void setResultBuildTime(long resultBuildTime) {
        this.resultBuildTime = resultBuildTime;
    }

    public void setTotalLatency(long totalLatency) {
        this.totalLatency = totalLatency;
    }

    public void prettyPrint() {
        int totalZones = responseResults.size();
        // Returning early here also avoids dividing by zero in the averages below.
        if (totalZones == 0) {
            LOG.info("[" + requestID + "] No response records exist");
            return;
        }

        // Percentile indices are found by truncation. With 10 zones, 50% is index 5 and 99% is
        // index 9; with one zone, every percentile is index 0. Since every factor is below 1,
        // every index stays below the list size.
        int pos50Percent = (int)(0.5 * totalZones);
        int pos80Percent = (int)(0.8 * totalZones);
        int pos90Percent = (int)(0.9 * totalZones);
        int pos99Percent = (int)(0.99 * totalZones);

        // The two lists are sorted separately, so entries at the same index may come from
        // different zones.
        Collections.sort(responseTimes);
        Collections.sort(responseResults);

        LOG.info("[" + requestID + "] Latency details[ms] -> Total:" + totalLatency
                + ", DistributedQuery:" + distributedQueryTime + ", CallbackProcessing:" + clientCallbackProcessingTime
                + ", ResultBuilding:" + resultBuildTime);

        // Averages use integer division and drop any fraction, e.g. 25 ms over 4 zones logs as 6.
        LOG.info("[" + requestID + "] Latency statistics[ms] -> Total:" + totalRpcRequestLatency
                + ", Avg:" + totalRpcRequestLatency/totalZones
                + ", Max:" + maxResponseTime
                + ", Min:" + minResponseTime
                + ", 50%:" + responseTimes.get(pos50Percent)
                + ", 80%:" + responseTimes.get(pos80Percent)
                + ", 90%:" + responseTimes.get(pos90Percent)
                + ", 99%:" + responseTimes.get(pos99Percent));

        LOG.info("[" + requestID + "] Results statistics -> Total:" + totalResults
                + ", Avg:" + totalResults/totalZones
                + ", Max:" + maxResponseResults
                + ", Min:" + minResponseResults
                + ", 50%:" + responseResults.get(pos50Percent)
                + ", 80%:" + responseResults.get(pos80Percent)
                + ", 90%:" + responseResults.get(pos90Percent)
                + ", 99%:" + responseResults.get(pos99Percent));

        LOG.info("[" + requestID + "] TagZone statistics -> MaxLatency:" + Bytes.toString(zoneWithMaxResponseTime)
                + ", MinLatency:" + Bytes.toString(zoneWithMinResponseTime)
                + ", MaxResults:" + Bytes.toString(zoneWithMaxResults)
                + ", MinResults:" + Bytes.toString(zoneWithMinResults));

    }

    public long getTotalRpcLatency() {
        return totalRpcRequestLatency;
    }

    public int getTotalResults() {
        return totalResults;
    }

    public long getMaxResponseTime() {
        return maxResponseTime;
    }

    /**
     * Stays at Long.MAX_VALUE until the first response arrives.
     */
    public long getMinResponseTime() {
        return minResponseTime;
    }

    public int getMaxResponseResults() {
        return maxResponseResults;
    }

    public int getMinResponseResults() {
        return minResponseResults;
    }

    public byte[] getZoneWithMaxResponseTime() {
        return zoneWithMaxResponseTime;
    }

    public byte[] getZoneWithMinResponseTime() {
        return zoneWithMinResponseTime;
    }

    public byte[] getZoneWithMaxResults() {
        return zoneWithMaxResults;
    }

    public byte[] getZoneWithMinResults() {
        return zoneWithMinResults;
    }

    public long getTotalLatency() {
        return totalLatency;
    }

    public long getDistributedQueryTime() {
        return distributedQueryTime;
    }

    public long getClientCallbackProcessTime() {
        return clientCallbackProcessingTime;
    }

    public long getResultBuildTime() {
        return resultBuildTime;
    }
}
