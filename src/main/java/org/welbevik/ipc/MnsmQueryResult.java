package org.welbevik.ipc;

import java.util.Map;

import org.roaringbitmap.RoaringBitmap;

/**
 * Result of a minimum-match query over several tags. It is a plain holder: the arrays and map are
 * stored and returned as given.
 */
public class MnsmQueryResult {
	private Integer[] result; // The tagHosts that match all the tags with at
								// least the set match number
	private RoaringBitmap[] groupBitmaps; // The ith row store the group bitmap
											// of i+1 match number
	private Map<Integer, Integer> matchNumberCounts; // The number of tagShosts
														// for each match number

	public Integer[] getResult() {
		return result;
	}

	public void setResult(Integer[] result) {
		this.result = result;
	}

	public RoaringBitmap[] getGroupBitmaps() {
		return groupBitmaps;
	}

	public void setGroupBitmaps(RoaringBitmap[] groupBitmaps) {
		this.groupBitmaps = groupBitmaps;
	}

	public Map<Integer, Integer> getMatchNumberCounts() {
		return matchNumberCounts;
	}

	public void setMatchNumberCounts(Map<Integer, Integer> matchNumberCounts) {
		this.matchNumberCounts = matchNumberCounts;
	}
}
