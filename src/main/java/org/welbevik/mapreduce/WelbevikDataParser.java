/*
 * Turns one full-data input line into ids mapped to their tag entries.
 */
package org.welbevik.mapreduce;

import java.util.Map;

public interface WelbevikDataParser {
    public Map<String, Map<String, String>> parseInputValue(String line);
}
