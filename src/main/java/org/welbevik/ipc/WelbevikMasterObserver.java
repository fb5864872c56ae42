/*
 * Master observer that cleans up after tag zone tables. Before such a table is deleted it keeps
 * the table's _TAG_SOURCE_ descriptor value in a static map, so the value is still known once the
 * descriptor is gone. After the delete it removes the table's bitmap directory and, when a tag
 * source was kept, deletes the table's record from that tag source table. Truncating a tag zone
 * table removes its bitmap directory and creates it again empty.
 */
package org.welbevik.ipc;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.coprocessor.BaseMasterObserver;
import org.apache.hadoop.hbase.coprocessor.MasterCoprocessorEnvironment;
import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.allenex.common.HBaseUtils;
import org.allenex.store.LemonFileSystem;

public class WelbevikMasterObserver extends BaseMasterObserver {
    
    private static final Log LOG = LogFactory.getLog(WelbevikMasterObserver.class);
    
    /**
     * Holds an entry only between preDeleteTable and postDeleteTable of the same table; a
     * concurrent map because the master may delete several tables at once.
     */
    private static Map<TableName, String> tagSourceTables = Maps.newConcurrentMap();
    
    @Override
    public void preDeleteTable(ObserverContext<MasterCoprocessorEnvironment> observercontext,
            TableName tableName) throws IOException {
        if (!HBaseUtils.isTagZoneTable(tableName.getQualifierAsString())) {
            return;
        }
        HTableDescriptor hTableDescriptor = observercontext
                .getEnvironment().getMasterServices().getTableDescriptors().get(tableName);
        // Tables without a _TAG_SOURCE_ value get no map entry, so postDeleteTable deletes no
        // record for them.
        String configTagSource = hTableDescriptor.getValue("_TAG_SOURCE_");
        if (StringUtils.isNotEmpty(configTagSource)) {
            tagSourceTables.put(tableName, configTagSource);
        }
    }
    
    @Override
    public void postDeleteTable(ObserverContext<MasterCoprocessorEnvironment> ctx,
            TableName tableName) throws IOException {
        if (!HBaseUtils.isTagZoneTable(tableName.getQualifierAsString())) {
            return;
        }
        String tagHostTableName = HBaseUtils
                .getTagHostTableName(tableName.getQualifierAsString());
        LemonFileSystem tfs = LemonFileSystem
                .newInstance(ctx.getEnvironment().getConfiguration());
        // Bitmap directory is <bitmap root>/<tag host table name>, the same name
        // checkAndCreateBitmapDir is given.
        Path bitmapPath = new Path(tfs.getRoot(), tagHostTableName);
        LOG.info("Delete the bitmap directory of table : " + tableName);
        tfs.delete(bitmapPath.toString());
        // remove clears the entry as it is read, so the map does not keep deleted tables.
        String tagSourceName = tagSourceTables.remove(tableName);
        if (!StringUtils.isEmpty(tagSourceName)) {
            // The record to delete is located by the deleted table's qualifier.
            Delete delete = HBaseUtils.getDeleteForTagSource(tableName.getQualifier());
            try (Table table = ctx.getEnvironment().getMasterServices().getConnection()
                    .getTable(TableName.valueOf(tagSourceName))) {
                table.delete(delete);
            } catch (IOException e) {
                // A failed record delete is only logged, so it does not fail the table deletion,
                // which has already happened.
                LOG.warn("Delete record in tag source table filed.TagSourceTable="
                        + tagSourceName + ", TagZoneTable=" + tableName.getQualifierAsString(), e);
            }
        }
    }
    
    @Override
    public void postTruncateTable(ObserverContext<MasterCoprocessorEnvironment> ctx,
            TableName tableName) throws IOException {
        if (!HBaseUtils.isTagZoneTable(tableName.getQualifierAsString())) {
            return;
        }
        String tagHostTableName = HBaseUtils
                .getTagHostTableName(tableName.getQualifierAsString());
        LemonFileSystem tfs = LemonFileSystem
                .newInstance(ctx.getEnvironment().getConfiguration());
        Path bitmapPath = new Path(tfs.getRoot(), tagHostTableName);
        LOG.info("Truncate the bitmap directory of table : " + tableName);
        tfs.delete(bitmapPath.toString());
        // Recreated so the truncated table still has its bitmap directory, as region start would
        // otherwise ensure.
        HBaseUtils.checkAndCreateBitmapDir(ctx.getEnvironment().getConfiguration(),
                tagHostTableName);
    }
    
}
