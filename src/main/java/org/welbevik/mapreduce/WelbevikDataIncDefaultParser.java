/*
 * Parses an incremental line "id,op|tag&op|tag…" into a single-entry map from a hash-prefixed id
 * to a DataIncInfo, with "A" tags in its add map and "D" tags in its delete map.
 */
package org.welbevik.mapreduce;

import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class WelbevikDataIncDefaultParser implements WelbevikDataIncParser {

	private final static String SEPA_FIRST = ",";
	private final static String SEPA_SECOND = "&";
	private final static String SEPA_THIRD = "|";
	private final static String SEPA_ID = "_";

	private final static int TAG_INFO_SIZE = 2;
	private final static int TAG_OPERATE_INDEX = 0;
	private final static int TAG_TYPE_INDEX = 1;
	private final static String TAG_ADD_OPERATION = "A";
	private final static String TAG_DELETE_OPERATION = "D";
	private final static String EMPTY_VALUE = "";

	@Override
	public Map<String, DataIncInfo> parseInputValue(String line) {

		String[] parts = StringUtils.split(line, SEPA_FIRST);
		// Fewer than two comma parts gives null; parts after the second are ignored.
		if (parts.length < 2) {
			return null;
		}

		DataIncInfo dataIncInfo = new DataIncInfo();

		String id = parts[0];
		String hashId = idToHashId(id);

		String[] values = StringUtils.split(parts[1], SEPA_SECOND);
		for (String value : values) {

			value = value.trim();
			String[] labelInfos = StringUtils.split(value, SEPA_THIRD);
			// A single malformed entry rejects the whole line: null is returned and no partial
			// result escapes.
			if (labelInfos.length != TAG_INFO_SIZE) { // 严格要求
				return null;
			}

			String operType = labelInfos[TAG_OPERATE_INDEX].trim();
			String tagValue = labelInfos[TAG_TYPE_INDEX].trim();
			if (operType.equals(TAG_ADD_OPERATION)) {
				// A tag both added and deleted in one line ends up in both maps.
				dataIncInfo.put2AddMap(tagValue, EMPTY_VALUE);
			} else if (operType.equals(TAG_DELETE_OPERATION)) {
				dataIncInfo.put2DeleteMap(tagValue, EMPTY_VALUE);
			} else {
				return null;
			}
		}

		Map<String, DataIncInfo> ret = Maps.newHashMap();
		ret.put(hashId, dataIncInfo);

		return ret;
	}

	public static String idToHashId(String id) {
		// Zero-padded hash, "_", then the id; for id "A" the hash is 65, giving "0065_A".
		return String.format("%04d", ELFHash(id)) + SEPA_ID + id;
	}

	/**
	 * 生成hash key,hash key:0-9999
	 */
	private static long ELFHash(String str) {
		long hash = 0;
		long x = 0;
		for (int i = 0; i < str.length(); i++) {
			hash = (hash << 4) + str.charAt(i);
			// When bits 28 to 31 are set, they are XORed back in 24 bits lower and then cleared
			// below; with x zero that clearing changes nothing.
			if ((x = hash & 0xF0000000L) != 0) {
				hash ^= (x >> 24);
			}
			hash &= ~x;
		}
		return hash % 10000;
	}
}
