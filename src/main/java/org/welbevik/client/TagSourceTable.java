/*
 * Thin client over a tag source table that forwards static tag deletion to TagSourceClient and
 * reports any failure as IOException.
 */
package org.welbevik.client;

import java.io.IOException;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.welbevik.ipc.TagSourceClient;

/**
 * A tag source table: static tags are added and deleted through its endpoint, which also pushes
 * the change to every tag zone table registered there.
 */
public class TagSourceTable {
    private final TagSourceClient client;

    public TagSourceTable(Connection connection, String tagSourceName) {
        this.client = new TagSourceClient(connection, TableName.valueOf(tagSourceName));
    }

    /**
     * @param tagName "name" for a boolean tag, "field:value" for an enum value
     */
    public void deleteStaticTag(String tagName) throws IOException {
        try {
            client.deleteStaticTag(tagName);
        } catch (Throwable t) {
            // Reuses TagHostTable's conversion: IOExceptions pass through and any other throwable
            // is wrapped.
            throw TagHostTable.toIOException(t);
        }
    }
}
