/*
 * Merges the per-region QueryResponse messages of a batch coprocessor call into one QueryResult.
 * Each responding region triggers update, which first turns the protobuf lists into local maps and
 * "zone#id" strings without holding the lock. It then folds them into the shared totals while
 * holding LOCK. createResult should run after all regions have reported. It reorders the summed
 * count maps in descending key order and flattens the bucketed internal IDs into one list. One
 * region error or an unknown zone prefix turns the whole result into a failure.
 */
package org.welbevik.ipc;

import com.google.common.collect.Maps;
import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.client.coprocessor.Batch;
import org.apache.hadoop.hbase.util.Bytes;
import org.allenex.common.HBaseUtils;
import org.allenex.common.Utils;
import org.welbevik.client.QueryResult;
import org.welbevik.protobuf.WelbevikServiceProtos.InterestTag;
import org.welbevik.protobuf.WelbevikServiceProtos.MatchNumberCount;
import org.welbevik.protobuf.WelbevikServiceProtos.MatchScoreCount;
import org.welbevik.protobuf.WelbevikServiceProtos.QueryResponse;

public class QueryCallback implements Batch.Callback<QueryResponse> {

	private static final Log LOG = LogFactory.getLog(QueryCallback.class);

	/**
	 * Supplies prefix2ZoneID, which maps a row's shard key to the numeric tag zone ID used to make
	 * per-region internal IDs unique across regions.
	 */
	private final WelbevikClient welbevikClient;

	private boolean error; // true if any server return error
	/**
	 * Caps tagHostsOfFirstPage once a second contributing region arrives; zero or negative
	 * disables first-page collection.
	 */
	private int firstPageSize;
	private int count; // the number of the satisfied records
	/**
	 * Summed per tag across regions; stays null until some region reports interest tags.
	 */
	private Map<String, Integer> countOfInterestTags;
	private List<String> internalIDs;
	private List<byte[]> tagHostsOfFirstPage;
	/**
	 * A HashMap while regions are merged in; createResult replaces it with a descending TreeMap.
	 */
	private Map<Integer, Integer> matchNumberCounts;
	private Map<Float, Integer> matchScoreCounts;
	/**
	 * Held only for the merge step of update, so concurrent region callbacks cannot interleave
	 * changes to the shared totals.
	 */
	private final Lock LOCK = new ReentrantLock();
	//<msm, <tagZoneId, List<internalID>>>
	private Map<Integer, TreeMap<Integer, List<String>>> internalIDsWithMatchNumber;
	//<mssm,<tagZoneId, List<internalID>>>
	private Map<Float, TreeMap<Integer, List<String>>> internalIDsWithMatchScore;
	//<tagZoneId, List<internalID>>
	private TreeMap<Integer, List<String>> internalIDsWithNormal;

	private QueryMetrics metrics;
	/**
	 * Taken at construction, so each latency passed to metrics.responded is time since this
	 * callback was created, not the region's own request time.
	 */
	private long start;

	public QueryCallback(WelbevikClient welbevikClient, QueryMetrics metrics, int firstPageSize) {
		this.welbevikClient = welbevikClient;
		this.metrics = metrics;
		this.firstPageSize = firstPageSize;
		this.start = System.currentTimeMillis();
	}

	@Override
	public void update(byte[] tagZone, byte[] row, QueryResponse result) {

		// A null response adds nothing and does not mark the query as failed.
		if (result == null) {
			return;
		}

		//check error
		if (result.getError()) {
			LOG.error("Region " + Bytes.toString(tagZone) + " return an error.");
			// The remaining regions still merge, but createResult will return a failure result.
			error = true;
			return;
		}

		// update metrics
		if (metrics != null) {
			metrics.responded(tagZone, System.currentTimeMillis() - start, result.getCount());
		}
		long processStart = System.currentTimeMillis();

		String tagZoneStr = Bytes.toString(tagZone);
		int countPerZone = result.getCount();
		if (LOG.isDebugEnabled()) {
			LOG.debug("Found " + countPerZone + " satisfied records from tagzone region " + tagZoneStr);
		}

		//update count of interest tags
		List<InterestTag> interestTagsPerZone = result.getInterestTagsList();
		// Stays null when the region reports no tags, which makes addInterestTags skip it.
		Map<String, Integer> interestTags = null;
		if (interestTagsPerZone != null && interestTagsPerZone.size() > 0) {
			interestTags = new HashMap<String, Integer>();
			for (InterestTag interestTag : interestTagsPerZone) {
				interestTags.put(interestTag.getTag(), interestTag.getCount());
			}
		}

		// MatchScoreCount
		List<MatchScoreCount> tmpMatchScoreCounts = result.getMatchScoreCountsList();
		Map<Float, Integer> matchScoreCountsPerZone = null;
		if (tmpMatchScoreCounts != null && tmpMatchScoreCounts.size() > 0) {
			Map<Float, Integer> tmpMatchScoreCountsPerZone = new HashMap<Float, Integer>();
			for (MatchScoreCount matchScoreCount : tmpMatchScoreCounts) {
				tmpMatchScoreCountsPerZone.put(matchScoreCount.getScore(), matchScoreCount.getCount());
			}
			// Descending order matters: addInternalIDs walks this map to slice the region's ID
			// list, highest score first.
			matchScoreCountsPerZone = new TreeMap<Float, Integer>(new Comparator<Float>() {
				@Override
				public int compare(Float o1, Float o2) {
					//use desc order
					return o2.compareTo(o1);
				}
			});
			matchScoreCountsPerZone.putAll(tmpMatchScoreCountsPerZone);
		}

		// MatchNumberCount
		List<MatchNumberCount> tmpMatchNumberCounts = result.getMatchNumberCountsList();
		Map<Integer, Integer> matchNumberCountsPerZone = null;
		if (tmpMatchNumberCounts != null && tmpMatchNumberCounts.size() > 0) {
			Map<Integer, Integer> tmpMatchNumberCountsPerZone = new HashMap<Integer, Integer>();
			for (MatchNumberCount matchNumberCount : tmpMatchNumberCounts) {
				tmpMatchNumberCountsPerZone.put(matchNumberCount.getMatchNumber(), matchNumberCount.getCount());
			}
			// Same descending order, used the same way when IDs are sliced by match number.
			matchNumberCountsPerZone = new TreeMap<Integer, Integer>(new Comparator<Integer>() {
				@Override
				public int compare(Integer o1, Integer o2) {
					//use desc order
					return o2.compareTo(o1);
				}
			});
			matchNumberCountsPerZone.putAll(tmpMatchNumberCountsPerZone);
		}

		//get tag zone prefix. this is used to rebuild the internal ID
		Integer tagZoneId = welbevikClient.prefix2ZoneID.get(HBaseUtils.getShardKey(row));
		// Without a zone ID the region's local IDs cannot be made globally unique, so the region
		// is dropped and the query is flagged failed.
		if (tagZoneId == null) {
			//skip this result, if we can't find the tag zone id, the query may be failed
			LOG.error("Can't find tag zong id for this region " + Bytes.toString(tagZone));
			error = true;
			return;
		}

		//append tag zone prefix to internal ID
		List<String> innerIDs = null;
		List<Integer> internalIDsPerZone = result.getInternalIdsList();
		if (internalIDsPerZone != null && internalIDsPerZone.size() > 0) {
			innerIDs = new ArrayList<String>();
			for (Integer innerID : internalIDsPerZone) {
				// For example, zone 7 and local ID 42 give "7#42".
				innerIDs.add(tagZoneId + "" + '#' + innerID);
			}
			if (LOG.isDebugEnabled()) {
				LOG.debug("Returned " + innerIDs.size() + " internal IDs from tagzone region " + tagZoneStr);
			}
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Returned 0 internal IDs from tagzone region " + tagZoneStr);
			}
		}

		//get result tag host list of first page
		List<ByteString> firstPageResultPerZone = result.getTagHostsOfFirstPageList();
		// True even for an empty list; a firstPageSize of zero or less turns collection off.
		boolean foundFirstPageRecord = firstPageSize>0 && firstPageResultPerZone != null;
		if (foundFirstPageRecord) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Found " + firstPageResultPerZone.size() + " satisfied records for first page from tagzone region " + tagZoneStr);
			}
		}

		LOCK.lock();
		try {
			//update results count
			count += countPerZone;

			addInterestTags(interestTags);

			addMatchNumberCounts(matchNumberCountsPerZone);

			addMatchScoreCounts(matchScoreCountsPerZone);

			// Takes this region's own count maps, because they decide how its ID list is split
			// into buckets.
			addInternalIDs(innerIDs, matchNumberCountsPerZone, matchScoreCountsPerZone, tagZoneId);

			//update results of first page
			addTagHostsOfFirstPage(firstPageResultPerZone, foundFirstPageRecord);
		} finally {
			LOCK.unlock();
		}

		//add callback process metrics
		if (metrics != null) {
			long processEnd = System.currentTimeMillis();
			metrics.callbackProcessed(processEnd - processStart);
		}
	}

	/**
	 * The first non-null map is copied whole, and later maps are added per tag. For example,
	 * existing {a:3} plus {a:2, b:1} gives {a:5, b:1}.
	 */
	private void addInterestTags(Map<String, Integer> interestTags) {
		if (interestTags != null) {
			if (countOfInterestTags == null) {
				countOfInterestTags = new HashMap<String, Integer>(interestTags.size());
				countOfInterestTags.putAll(interestTags);
			} else {
				for (Entry<String, Integer> entry : interestTags.entrySet()) {
					String tag = entry.getKey();
					int count = entry.getValue().intValue();
					Integer current = countOfInterestTags.get(tag);
					if (current == null) {
						current = Integer.valueOf(0);
					}
					countOfInterestTags.put(tag, count + current);
				}
			}
		}
	}

	private void addTagHostsOfFirstPage(List<ByteString> firstPageResultPerZone,
												boolean foundFirstPageRecord) {
		if (foundFirstPageRecord) {
			if (tagHostsOfFirstPage == null) {
				// The first contributing region is copied whole, without trimming to
				// firstPageSize.
				tagHostsOfFirstPage = new ArrayList<byte[]>(firstPageResultPerZone.size());
				for (ByteString bs : firstPageResultPerZone) {
					tagHostsOfFirstPage.add(bs.toByteArray());
				}
			} else {
				int obtainedResults = tagHostsOfFirstPage.size();
				if (obtainedResults < firstPageSize) {
					// For example, with firstPageSize 10 and 6 held, a region offering 8 hosts
					// adds only its first 4.
					int rest = firstPageSize - obtainedResults;
					for (ByteString bs : firstPageResultPerZone) {
						if (rest > 0) {
							tagHostsOfFirstPage.add(bs.toByteArray());
							rest--;
						} else {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Files one region's IDs under its zone ID, either in the plain map or sliced into score or
	 * number buckets. It treats the ID list as grouped by bucket in the descending key order of
	 * the count map. Later regions add to buckets that already exist.
	 */
	private void addInternalIDs(List<String> innerIDs,
			Map<Integer, Integer> matchNumberCountsPerZone,
			Map<Float, Integer> matchScoreCountsPerZone, Integer tagZoneId) {

		if (innerIDs != null) {
			// Only a region with no bucket counts goes into the plain map, keyed by zone ID.
			if (matchNumberCountsPerZone == null && matchScoreCountsPerZone == null) {
				if (internalIDsWithNormal == null) {
					internalIDsWithNormal = Maps.newTreeMap();
				}
				internalIDsWithNormal.put(tagZoneId, innerIDs);
			} else if (matchScoreCountsPerZone != null) {
				if (internalIDsWithMatchScore == null) {
					// Outer keys descend so that convertToInternalIDs emits the highest bucket
					// first. Inner maps order zones by ascending ID.
					internalIDsWithMatchScore = Maps.newTreeMap(Utils.newDescFloatComparator());
				}
				// Example: counts {0.9:2, 0.5:3} with 4 IDs put IDs 0–1 under 0.9 and IDs 2–3
				// under 0.5. The 0.5 slice is cut short by the list size.
				int idStartIndex = 0;
				for (Entry<Float, Integer> entry : matchScoreCountsPerZone.entrySet()) {
					if (idStartIndex >= innerIDs.size()) {
						break;
					}
					//treeMap:<mssm,<tagZoneId, List<internalID>>>
					TreeMap<Integer, List<String>> tmpInternalIDsWithMssm = internalIDsWithMatchScore.get(entry.getKey());
					if (tmpInternalIDsWithMssm == null) {
						tmpInternalIDsWithMssm = Maps.newTreeMap();
						internalIDsWithMatchScore.put(entry.getKey(), tmpInternalIDsWithMssm);
					}
					//get list in treemap
					List<String> tmpInternalIDs = tmpInternalIDsWithMssm.get(tagZoneId);
					if (tmpInternalIDs == null) {
						tmpInternalIDs = new ArrayList<String>();
						tmpInternalIDsWithMssm.put(tagZoneId, tmpInternalIDs);
					}
					int counts = entry.getValue();
					int i = idStartIndex;
					for (; i < (counts + idStartIndex) && i < innerIDs.size(); i++) {
						tmpInternalIDs.add(innerIDs.get(i));
					}
					// The next bucket starts where this one stopped; the loop exits early once the
					// IDs run out.
					idStartIndex = i;
				}
			} else if (matchNumberCountsPerZone != null) {
				if (internalIDsWithMatchNumber == null) {
					// Descending outer order, so convertToInternalIDs emits the highest match
					// number first.
					internalIDsWithMatchNumber = Maps.newTreeMap(Utils.newDescIntComparator());
				}
				int idStartIndex = 0;
				for (Entry<Integer, Integer> entry : matchNumberCountsPerZone.entrySet()) {
					if (idStartIndex >= innerIDs.size()) {
						break;
					}
					//treeMap:<msm, <tagZoneId, List<internalID>>>
					TreeMap<Integer, List<String>> tmpInternalIDsWithMsm = internalIDsWithMatchNumber.get(entry.getKey());
					if (tmpInternalIDsWithMsm == null) {
						tmpInternalIDsWithMsm = Maps.newTreeMap();
						internalIDsWithMatchNumber.put(entry.getKey(), tmpInternalIDsWithMsm);
					}
					//get list in treemap
					List<String> tmpInternalIDs = tmpInternalIDsWithMsm.get(tagZoneId);
					if (tmpInternalIDs == null) {
						tmpInternalIDs = new ArrayList<String>();
						tmpInternalIDsWithMsm.put(tagZoneId, tmpInternalIDs);
					}
					int counts = entry.getValue();
					int i = idStartIndex;
					for (; i < (counts + idStartIndex) && i < innerIDs.size(); i++) {
						tmpInternalIDs.add(innerIDs.get(i));
					}
					idStartIndex = i;
				}
			}
		}
	}

	/**
	 * Sums counts per match number; the first region's map is copied as the starting point.
	 */
	private void addMatchNumberCounts(Map<Integer, Integer> matchNumberCountsPerZone) {
		if (matchNumberCountsPerZone != null) {
			if (matchNumberCounts == null) {
				matchNumberCounts = new HashMap<Integer, Integer>();
				matchNumberCounts.putAll(matchNumberCountsPerZone);
			} else {
				for (Entry<Integer, Integer> entry : matchNumberCountsPerZone.entrySet()) {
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
	 * Sums counts per score in the same way as addMatchNumberCounts.
	 */
	private void addMatchScoreCounts(Map<Float, Integer> matchScoreCountsPerZone) {
		if (matchScoreCountsPerZone != null) {
			if (matchScoreCounts == null) {
				matchScoreCounts = new HashMap<Float, Integer>();
				matchScoreCounts.putAll(matchScoreCountsPerZone);
			} else {
				for (Entry<Float, Integer> entry : matchScoreCountsPerZone.entrySet()) {
					Integer current = matchScoreCounts.get(entry.getKey());
					if (current == null) {
						current = Integer.valueOf(0);
					}
					matchScoreCounts.put(entry.getKey(), entry.getValue() + current);
				}
			}
		}
	}

	/**
	 * The summed counts sit in a HashMap with no order, so they are rebuilt into a descending
	 * TreeMap before QueryResult gets them.
	 */
	private void sortMatchNumberCounts() {
		if (matchNumberCounts != null) {
			Map<Integer, Integer> tmpMatchNumberCounts = new TreeMap<Integer, Integer>(new Comparator<Integer>() {
				@Override
				public int compare(Integer o1, Integer o2) {
					//use desc order
					return o2.compareTo(o1);
				}
			});
			tmpMatchNumberCounts.putAll(matchNumberCounts);
			matchNumberCounts = tmpMatchNumberCounts;
		}
	}

	private void sortMatchScoreCounts() {
		if (matchScoreCounts != null) {
			Map<Float, Integer> tmpMatchScoreCounts = new TreeMap<Float, Integer>(new Comparator<Float>() {
				@Override
				public int compare(Float o1, Float o2) {
					//use desc order
					return o2.compareTo(o1);
				}
			});
			tmpMatchScoreCounts.putAll(matchScoreCounts);
			matchScoreCounts = tmpMatchScoreCounts;
		}
	}

	/**
	 * Flattens only one bucket family: score if present, else number, else plain. Within a bucket,
	 * zones come out in ascending zone ID order, and each zone's IDs keep the order the region
	 * returned.
	 */
	private void convertToInternalIDs() {
		if (internalIDs == null) {
			internalIDs = new ArrayList<String>();
		}
		if (internalIDsWithMatchScore != null && !internalIDsWithMatchScore.isEmpty()) {
			for (TreeMap<Integer, List<String>> mssmIds : internalIDsWithMatchScore.values()) {
				for (List<String> ids : mssmIds.values()) {
					internalIDs.addAll(ids);
				}
			}
		} else if (internalIDsWithMatchNumber != null && !internalIDsWithMatchNumber.isEmpty()) {
			for (TreeMap<Integer, List<String>> msmIds : internalIDsWithMatchNumber.values()) {
				for (List<String> ids : msmIds.values()) {
					internalIDs.addAll(ids);
				}
			}
		} else if (internalIDsWithNormal != null && !internalIDsWithNormal.isEmpty()) {
			for (List<String> ids : internalIDsWithNormal.values()) {
				internalIDs.addAll(ids);
			}
		}
	}

	public QueryResult createResult() {
		// Returns before any sorting or flattening, so a failed query carries none of the partial
		// totals.
		if (error) {
			return QueryResult.createFailureResult();
		}
		//sort matchNumberCounts and matchScoreCounts again
		sortMatchScoreCounts();
		sortMatchNumberCounts();
		//convert internal IDs to List
		convertToInternalIDs();
		//build and return result
		return QueryResult.create(count, countOfInterestTags, internalIDs, tagHostsOfFirstPage,
								matchNumberCounts, matchScoreCounts);
	}
}
