/*
 * Pairs the keys that passed a minimum score with a tally of keys per score; both fields start
 * null and stay null until their setter runs, so readers must not assume either is filled.
 */
package org.welbevik.ipc;

import java.util.Map;

/**
 * Result of a minimum-score query over boosted tags. It is a plain holder: the array and map are
 * stored and returned as given.
 */
public class MssmQueryResult {
	private Integer[] result; // The tagHosts whose score reaches the set minimum, highest score first
	private Map<Float, Integer> matchScoreCounts; // The number of tagHosts for each score

	public Integer[] getResult() {
		return result;
	}

	public void setResult(Integer[] result) {
		this.result = result;
	}

	public Map<Float, Integer> getMatchScoreCounts() {
		return matchScoreCounts;
	}

	public void setMatchScoreCounts(Map<Float, Integer> matchScoreCounts) {
		this.matchScoreCounts = matchScoreCounts;
	}
}
