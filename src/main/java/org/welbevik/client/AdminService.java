package org.welbevik.client;

import java.io.IOException;

/**
 * Administration of the tag system's tables.
 */
public interface AdminService {

    /**
     * Creates the tables of a tag host group: its tag source table when missing, the tag host
     * table and the tag zone table, which is registered in the tag source. With
     * onlyTagZoneTable set, only the tag zone table is created and registered.
     */
    void addTagHostGroup(CreateTagHostGroup request) throws IOException;
}
