/*
 * Mutable request holder whose setters return the same object so calls can be chained;
 * HBaseAdminService reads it field by field when building the host, zone and source tables.
 * Nothing is checked on set, so null names or split keys reach table creation as given.
 */
package org.welbevik.client;

import org.apache.hadoop.hbase.HConstants;

/**
 * Request to create a tag host group. The tag host table is split at splitKeyBytes, and the tag
 * zone table into tagZones regions at some of those keys, so every zone boundary is also a host
 * table boundary.
 */
public class CreateTagHostGroup {
    private String tagHostGroup;
    private String tagSource;
    /**
     * Stored by reference, not copied, so later changes to the array show through the getter.
     */
    private byte[][] splitKeyBytes;
    /**
     * Zero unless set; passed as the region count when the zone table's split keys are derived.
     */
    private int tagZones;
    /**
     * Defaults to false, so all three tables are created unless asked otherwise.
     */
    private boolean onlyTagZoneTable;
    private int dynamicTagTTL = HConstants.FOREVER;

    public String getTagHostGroup() {
        return tagHostGroup;
    }

    public CreateTagHostGroup setTagHostGroup(String tagHostGroup) {
        this.tagHostGroup = tagHostGroup;
        return this;
    }

    public String getTagSource() {
        return tagSource;
    }

    public CreateTagHostGroup setTagSource(String tagSource) {
        this.tagSource = tagSource;
        return this;
    }

    public byte[][] getSplitKeyBytes() {
        return splitKeyBytes;
    }

    public CreateTagHostGroup setSplitKeyBytes(byte[][] splitKeyBytes) {
        this.splitKeyBytes = splitKeyBytes;
        return this;
    }

    public int getTagZones() {
        return tagZones;
    }

    public CreateTagHostGroup setTagZones(int tagZones) {
        this.tagZones = tagZones;
        return this;
    }

    public boolean isOnlyTagZoneTable() {
        return onlyTagZoneTable;
    }

    public CreateTagHostGroup setOnlyTagZoneTable(boolean onlyTagZoneTable) {
        this.onlyTagZoneTable = onlyTagZoneTable;
        return this;
    }

    /**
     * TTL in seconds of the dynamic tag families, forever by default.
     */
    public int getDynamicTagTTL() {
        return dynamicTagTTL;
    }

    public CreateTagHostGroup setDynamicTagTTL(int dynamicTagTTL) {
        this.dynamicTagTTL = dynamicTagTTL;
        return this;
    }
}
