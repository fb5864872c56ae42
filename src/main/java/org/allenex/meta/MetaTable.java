/*
 * Stores field and bitmap-index definitions as Puts in a single system-namespace table named
 * "_lemon_". It also answers whether an entity table's inverted index table exists. The
 * constructor creates the meta table on first use, so an instance always has a table to write to.
 * The table allows no splits, keeps up to VERSIONS versions per cell, retains deleted cells, and
 * carries the meta coprocessor.
 */
package org.allenex.meta;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.KeepDeletedCells;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableExistsException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.regionserver.BloomType;
import org.apache.hadoop.hbase.regionserver.DisabledRegionSplitPolicy;
import org.allenex.index.BitmapIndexDescriptor;
import org.allenex.index.ColumnName;
import org.allenex.index.CreateIndexUtils;
import org.allenex.index.IndexUtils;
import org.allenex.ipc.MetaCoprocessor;
import org.allenex.schema.Field;
import org.allenex.schema.InvertedField;

public class MetaTable implements MetaService {

    /**
     * Used as the column family's max versions, so each meta cell keeps its six most recent
     * values.
     */
    public static int VERSIONS = 6;
    public static TableName META_TABLE = TableName
            .valueOf(NamespaceDescriptor.SYSTEM_NAMESPACE_NAME_STR, "_lemon_");

    private static final Log LOG = LogFactory.getLog(MetaTable.class);

    private Connection connection;

    public MetaTable(Connection connection) throws IOException {
        this.connection = connection;
        // Creating the table in the constructor means later writes never meet a missing table, at
        // the cost of an admin round trip for each new instance.
        ensureMetaTableExist();
    }

    @Override
    public void setCachingFields(TableName userTableName, InvertedField... fields)
            throws IOException {
        // Each field becomes one Put built by Field.asPut, keyed under the user table. All Puts
        // then go out in a single batched put call.
        List<Put> fieldPuts = Arrays.stream(fields)
                .map(f -> Field.asPut(userTableName, f))
                .collect(Collectors.toList());
        try (Table table = connection.getTable(META_TABLE)) {
            table.put(fieldPuts);
        }
    }

    @Override
    public void addBitmapIndexes(
            TableName entityTable,
            BitmapIndexDescriptor... indexes) throws IOException {
        // Index descriptors follow the same batch pattern, with CreateIndexUtils building the Put
        // for each one.
        List<Put> puts = Arrays.stream(indexes)
                .map(i-> CreateIndexUtils.asPut(entityTable, i))
                .collect(Collectors.toList());
        try (Table table = connection.getTable(META_TABLE)) {
            table.put(puts);
        }
    }

    @Override
    public void appendValues(ColumnName column, List<byte[]> values) throws IOException {
        // TODO: append values to meta
        throw new IOException("Unimplemented Method");
    }

    @Override
    public void modifyCacheStrategy(ColumnName column, boolean inMemory) throws IOException {
        // TODO: modify meta info and relocate values
        throw new IOException("Unimplemented Method");
    }

    @Override
    public boolean isIndexTableExist(TableName entityTable)
            throws IOException {
        // The check targets the derived inverted index table, not the meta table or the entity
        // table itself.
        TableName indexTable = IndexUtils.getInvertedIndexTableName(entityTable);
        try (Admin admin = connection.getAdmin()) {
            return admin.tableExists(indexTable);
        }
    }

    private void ensureMetaTableExist() throws IOException {
        try (Admin admin = connection.getAdmin()) {
            // Two clients can both see the table as absent; bootstrap tolerates losing that race.
            if (!admin.tableExists(META_TABLE)) {
                // create the meta table
                bootstrap(admin);
            }
        } catch (IOException e) {
            LOG.error("Initialize Admin failed", e);
            throw e;
        }
    }

    private void bootstrap(Admin admin) throws IOException {
        HTableDescriptor table = getMetaTableDescriptor();
        // A TableExistsException means a concurrent client won the creation race, so it is logged
        // at info level and treated as success.
        try {
            admin.createTable(table);
        } catch (TableExistsException e) {
            LOG.info("Meta table already created by other client");
        }
    }

    public static HTableDescriptor getMetaTableDescriptor()
            throws IOException {
        HTableDescriptor descriptor = new HTableDescriptor(META_TABLE);
        HColumnDescriptor dataFamily = new HColumnDescriptor(MetaService.FAMILY);
        // Splits are disabled further down, so the meta table stays a single region. Keeping
        // deleted cells, together with six versions, preserves older meta values for time-range
        // reads.
        dataFamily.setBloomFilterType(BloomType.NONE);
        dataFamily.setMaxVersions(VERSIONS);
        dataFamily.setKeepDeletedCells(KeepDeletedCells.TRUE);
        dataFamily.setInMemory(true);
        descriptor.addFamily(dataFamily);
        descriptor.setRegionSplitPolicyClassName(
                DisabledRegionSplitPolicy.class.getName());
        try {
            descriptor.addCoprocessor(MetaCoprocessor.class.getName());
        } catch (IOException e) {
            LOG.error("Add meta coprocessor failed", e);
            throw e;
        }
        return descriptor;
    }
}
