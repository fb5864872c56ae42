/*
 * Parses a full-data line "TYPE;id;tag,tag,…" into a map from the rotated id to "type:value" →
 * info entries, taken from fields 5, 6 and 8 of each "_"-separated tag record. An "IDTYPE:<TYPE>"
 * entry records the line's type; types other than SFZH, DHHM or CPHM give null.
 */
package org.welbevik.mapreduce;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class WelbevikDataDefaultParser implements WelbevikDataParser {

    private final static String SEPA_FIRST = ";";
    private final static String SEPA_SECOND = ",";
    private final static String SEPA_THIRD = "_";

    private final static String TAGTYPE_VALUE_SEPA = ":";
    private final static String ID_TYPE = "IDTYPE";
    private final static String SFZH = "SFZH";
    private final static String DHHM = "DHHM";
    private final static String CPHM = "CPHM";
    private final static String EMPTY_VALUE = "";

    private final static int TAG_INFO_SIZE = 9;
    private final static int TAG_TYPE_INDEX = 5;
    private final static int TAG_VALUE_INDEX = 6;
    private final static int TAG_OTHER_INDEX = 8;
    private final static int REVERSE_SIZE = 2;

    /**
     * Moves the last reverseSize characters to the front, so "12345" with 2 gives "45123"; null, a
     * non-positive size or a string no longer than the size comes back unchanged.
     */
    public static String reverseString(String src, int reverseSize) {
        if (src == null || reverseSize <= 0 || src.length() <= reverseSize)
            return src;
        StringBuilder builder = new StringBuilder();
        builder.append(src.substring(src.length() - reverseSize));
        builder.append(src.substring(0, src.length() - reverseSize));
        return builder.toString();
    }

    @Override
    public Map<String, Map<String, String>> parseInputValue(String line) {

        // StringUtils.split merges adjacent separators, so "SFZH;;x" has two parts and is
        // rejected.
        String[] parts = StringUtils.split(line, SEPA_FIRST);
        if (parts.length < 3) {
            return null;
        }
        if (!parts[0].equals(SFZH) && !parts[0].equals(DHHM) && !parts[0].equals(CPHM)) {
            System.out.println("UNKOWN:" + line);
            return null;
        }

        Map<String, String> tagValues = new HashMap<String, String>();

        String id = parts[1]; // 2500000
        id = reverseString(id, REVERSE_SIZE);// 0025000

        String[] values = StringUtils.split(parts[2], SEPA_SECOND);
        for (String value : values) {
            value = value.trim();
            // Adjacent "_" merge here too, so an empty field shifts later fields to lower indexes.
            String[] tagInfos = StringUtils.split(value, SEPA_THIRD);
            // Records with fewer than nine fields are skipped without failing the line.
            if (tagInfos.length >= TAG_INFO_SIZE) { // 严格要求
                String tagType = tagInfos[TAG_TYPE_INDEX].trim();
                String tagValue = tagInfos[TAG_VALUE_INDEX].trim();
                String otherInfo = tagInfos[TAG_OTHER_INDEX].trim();
                // A repeated type:value pair keeps the info of its last occurrence.
                tagValues.put(tagType + TAGTYPE_VALUE_SEPA + tagValue, otherInfo);
            }
        }

        tagValues.put(ID_TYPE + TAGTYPE_VALUE_SEPA + parts[0], EMPTY_VALUE);
        Map<String, Map<String, String>> ret = new HashMap<String, Map<String, String>>();
        ret.put(id, tagValues);
        return ret;
    }
}
