/*
 * Collects per-region response times and result counts while holding a private lock, plus stage
 * timings that callers set directly. Extremes are tracked together with the zone that set them.
 * prettyPrint sorts the raw samples in place and logs the stage timings, averages, percentiles and
 * extreme zones.
 */
package org.welbevik.ipc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Per-request latency and result-count statistics. Each region response is recorded through one
 * responded call, and prettyPrint logs the totals.
 */
public class QueryMetrics {

	private static final Log LOG = LogFactory.getLog(QueryMetrics.class);
	
	/**
	 * Only the starting capacity of the sample lists; more zones simply grow them.
	 */
	private static final int DEFAULT_ZONES = 512;
	
	private String requestID; 
	private final Object LOCK = new Object();
	
	/**
	 * Sum of the per-region times passed to responded. Each time is measured from a shared
	 * starting point, so the sum can exceed wall-clock time.
	 */
	private long totalRpcRequestLatency = 0; //milliseconds
	private int totalResults = 0;
	private long maxResponseTime = 0; 
	/**
	 * Stays at Long.MAX_VALUE until the first responded call.
	 */
	private long minResponseTime = Long.MAX_VALUE; 
	private int maxResponseResults = 0; 
	private int minResponseResults = Integer.MAX_VALUE; 
	private byte[] zoneWithMaxResponseTime;
	private byte[] zoneWithMinResponseTime;
	private byte[] zoneWithMaxResults;
	private byte[] zoneWithMinResults;
	/**
	 * Raw samples, one per responded call; prettyPrint sorts them in place to read percentiles.
	 */
	private List<Long> responseTimes;
	private List<Integer> responseResults;
	
	private long totalLatency = 0; //milliseconds
	private long distributedQueryTime = 0; //milliseconds
	private long clientCallbackProcessingTime = 0; //milliseconds
	private long resultBuildTime = 0; //milliseconds
	
	public QueryMetrics(String requestID) {
		this.requestID = requestID;
		responseTimes = new ArrayList<Long>(DEFAULT_ZONES);
		responseResults = new ArrayList<Integer>(DEFAULT_ZONES);
	}
	
	/**
	 * Updates the sums, the extremes and the sample lists in one locked step. Because the
	 * comparisons are strict, a tie keeps the zone that reached the value first.
	 */
	public void responded(byte[] zoneName, long responseTime, int results) {
		synchronized(LOCK) {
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
		synchronized(LOCK) {
			clientCallbackProcessingTime += callbackProcessing;
		}
	}
	
	/**
	 * Plain assignments without the lock; the caller sets each stage time once.
	 */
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
		// Both lists grow together in responded, so either size gives the zone count.
		int totalZones = responseResults.size();
		if (totalZones == 0) {
			LOG.info("[" + requestID + "] No response records exist");
			return;
		}
		
		// Truncating keeps each index below the size. For example, 10 zones give positions 5, 8, 9
		// and 9 (9.9 truncated).
		int pos50Percent = (int) (totalZones * 0.5);
		int pos80Percent = (int) (totalZones * 0.8);
		int pos90Percent = (int) (totalZones * 0.9);
		int pos99Percent = (int) (totalZones * 0.99);
		
		// Sorting reorders the stored lists, so later reads see them sorted rather than in arrival
		// order.
		Collections.sort(responseTimes);
		Collections.sort(responseResults);
		
		LOG.info("[" + requestID + "] Latency details[ms] -> Total:" + totalLatency +
				", DistributedQuery:" + distributedQueryTime +
				", CallbackProcessing:" + clientCallbackProcessingTime + 
				", ResultBuilding:" + resultBuildTime);
		
		// Both averages use integer division; for example, 1003 ms over 10 zones logs 100.
		LOG.info("[" + requestID + "] Latency statistics[ms] -> Total:" + totalRpcRequestLatency +
					", Avg:" + (totalRpcRequestLatency / totalZones) + 
					", Max:" + maxResponseTime + ", Min:" + minResponseTime +
					", 50%:" + responseTimes.get(pos50Percent) +
					", 80%:" + responseTimes.get(pos80Percent) +
					", 90%:" + responseTimes.get(pos90Percent) +
					", 99%:" + responseTimes.get(pos99Percent));
		
		LOG.info("[" + requestID + "] Results statistics -> Total:" + totalResults + 
					", Avg:" + (totalResults / totalZones) +
					", Max:" + maxResponseResults + ", Min:" + minResponseResults +
					", 50%:" + responseResults.get(pos50Percent) +
					", 80%:" + responseResults.get(pos80Percent) +
					", 90%:" + responseResults.get(pos90Percent) +
					", 99%:" + responseResults.get(pos99Percent));
		
		// Prints the zone row names recorded alongside the extremes.
		LOG.info("[" + requestID + "] TagZone statistics -> MaxLatency:" + Bytes.toString(zoneWithMaxResponseTime) + 
					", MinLatency:" + Bytes.toString(zoneWithMinResponseTime) +
					", MaxResults:" + Bytes.toString(zoneWithMaxResults) + 
					", MinResults:" + Bytes.toString(zoneWithMinResults));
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
