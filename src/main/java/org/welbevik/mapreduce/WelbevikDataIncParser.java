/*
 * Turns one incremental input line into ids mapped to their DataIncInfo changes.
 */
package org.welbevik.mapreduce;

import java.util.Map;

public interface WelbevikDataIncParser {
    public Map<String, DataIncInfo> parseInputValue(String line);
}
