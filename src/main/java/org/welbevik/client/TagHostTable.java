/*
 * Client-side handle that turns a tag host group name into its tag zone table and forwards calls
 * to a WelbevikClient bound to it, converting every failure into IOException.
 */
package org.welbevik.client;

import java.io.IOException;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.allenex.common.HBaseUtils;
import org.welbevik.ipc.WelbevikClient;

/**
 * A tag host group, served by the shards of its tag zone table.
 */
public class TagHostTable {
    private final WelbevikClient client;

    public TagHostTable(String tagHostGroup, Connection connection) {
        // The client is built once and targets the zone table, not the host table named by the
        // group.
        this.client = new WelbevikClient(connection, TableName.valueOf(HBaseUtils.getTagZoneTableName(tagHostGroup)));
    }

    /**
     * @return the internal id of the host in its shard, assigned on first use
     */
    public int getInternalTagHostID(String tagHostID) throws IOException {
        try {
            return client.getInternalTagHostID(tagHostID);
        } catch (Throwable t) {
            throw toIOException(t);
        }
    }

    /**
     * Every shard reloads its static bitmaps from the latest checkpoint.
     */
    public void reloadStaticTag() throws IOException {
        boolean success;
        try {
            success = client.reloadStaticTag();
        } catch (Throwable t) {
            throw toIOException(t);
        }
        // A false result, not an exception, marks a partial failure, so it is turned into one
        // here.
        if (!success) {
            throw new IOException("Reloading static tags failed in some tag zones");
        }
    }

    /**
     * IOExceptions pass through unchanged; anything else, including Errors, is wrapped with it as
     * the cause. TagSourceTable uses it as well.
     */
    static IOException toIOException(Throwable t) {
        return t instanceof IOException ? (IOException) t : new IOException(t);
    }
}
