/*
 * Holds one id's incremental tag changes: tag values to add and tag values to delete, each stored
 * as a map key. The getters return the live maps, not copies.
 */
package org.welbevik.mapreduce;

import java.util.HashMap;
import java.util.Map;

public class DataIncInfo {

    private Map<String, String> addMap = new HashMap<String, String>();
    private Map<String, String> deleteMap = new HashMap<String, String>();

    public Map<String, String> getAddMap() {
        return this.addMap;
    }

    public Map<String, String> getDeleteMap() {
        return this.deleteMap;
    }

    public void put2AddMap(String key, String value) {
        this.addMap.put(key, value);
    }

    public void put2DeleteMap(String key, String value) {
        this.deleteMap.put(key, value);
    }
}
