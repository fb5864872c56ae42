/*
 * Creates a tag host group's tables through one Admin per call, then records the new tag zone
 * table in the tag source table with a single put. The steps run in order with no undo, so a
 * failure partway leaves the earlier tables in place, and createTable on a table that already
 * exists fails the whole call.
 */
package org.welbevik.client;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.allenex.common.HBaseUtils;

/**
 * AdminService on an HBase connection, which stays open after each call.
 */
public class HBaseAdminService implements AdminService {
    private static final Log LOG = LogFactory.getLog(HBaseAdminService.class);

    private final Connection connection;

    public HBaseAdminService(Connection connection) {
        this.connection = connection;
    }

    @Override
    public void addTagHostGroup(CreateTagHostGroup request) throws IOException {
        String tagHostGroup = request.getTagHostGroup();
        byte[][] splitKeys = request.getSplitKeyBytes();
        // The Admin is closed at the end of the block; the shared connection is not.
        try (Admin admin = connection.getAdmin()) {
            // With onlyTagZoneTable the tag source table must already exist, since the
            // registration put at the end writes to it.
            if (!request.isOnlyTagZoneTable()) {
                HTableDescriptor tagSource = HBaseUtils.getDefaultDescriptor4TagSource(request.getTagSource());
                // An existing tag source is reused, so several groups can share one.
                if (!admin.tableExists(tagSource.getTableName())) {
                    LOG.info("Creating tag source table " + tagSource.getNameAsString());
                    admin.createTable(tagSource);
                }
                LOG.info("Creating tag host table " + tagHostGroup);
                admin.createTable(HBaseUtils.getDefaultDescriptor4TagHostGroup(request), splitKeys);
            }
            HTableDescriptor tagZone = HBaseUtils.getDescriptor4TagZone(request);
            LOG.info("Creating tag zone table " + tagZone.getNameAsString());
            // The zone table is split from the host table's own split keys, cut into tagZones
            // regions.
            admin.createTable(tagZone, HBaseUtils.generateSplitKeys4InvertedIndexTable(splitKeys, request.getTagZones()));
            // The tag source pushes static tag changes to every tag zone table recorded here.
            try (Table table = connection.getTable(TableName.valueOf(request.getTagSource()))) {
                table.put(HBaseUtils.getPutForTagSource(Bytes.toBytes(tagZone.getNameAsString())));
            }
        }
    }
}
