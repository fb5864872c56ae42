/*
 * Reads the field metadata of one entity table out of the shared meta table and turns it into
 * cache objects or Welbevik tags; separately, it finds the largest tag ID stored in a region. Each
 * field row is parsed by readFieldInfo into a FieldInfo holder. One of the two visitResult
 * overloads then decides, from the row's cardinality and in-memory flag, whether the row's value
 * IDs are collected. The only shared state is the Connection; each connection-based read opens its
 * own Table through it and closes that Table before returning.
 */
package org.allenex.meta;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellScanner;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.TableNotFoundException;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.RegionScanner;
import org.allenex.annotation.VisibleForTest;
import org.allenex.common.Bytes;
import org.allenex.common.WelbevikConstants;
import org.allenex.schema.CachableFieldInfo;
import org.allenex.schema.CachableTerm;
import org.allenex.schema.Field;
import org.allenex.schema.FieldCache;
import org.allenex.schema.InvertedField;
import org.allenex.types.DataType;
import org.welbevik.schema.BooleanTag;
import org.welbevik.schema.EnumTag;
import org.welbevik.schema.EnumTagItem;
import org.welbevik.schema.Tag;

public class MetaScanner {
    private static final Log LOG = LogFactory.getLog(MetaScanner.class);
    /** Refer to STOP_ROW calculation in {@link #buildScanForFields(String)} */
    private static int STOP_ROW_OVERHEAD = 5;

    private Connection connection;

    public MetaScanner(Connection connection) {
        this.connection = connection;
    }

    /**
     * Scan all the field metas of input inverted table.
     * @param entityTable inverted table name
     * @throws IOException
     */
    public FieldCache scanCachableFields(String entityTable)
            throws IOException {
        // The scan is built before the table is opened, so a bad table name fails without touching
        // the cluster.
        Scan scan = buildScanForFields(entityTable);
        List<CachableFieldInfo> fieldInfos = new ArrayList<>();
        List<CachableTerm> cachableTerms = new ArrayList<>();
        try (Table table = connection.getTable(MetaTable.META_TABLE)) {
            // The sequence id comes from a single Get on the same Table handle, read before the
            // field rows are scanned, and is stored in the cache alongside them.
            long id = readMaxFieldSequenceId(table, entityTable);
            FieldCache cache = new FieldCache(entityTable, id);
            try (ResultScanner scanner = table.getScanner(scan)) {
                Result result;
                while ((result = scanner.next()) != null) {
                    // Both lists are non-null here, so every readable row adds a
                    // CachableFieldInfo, and rows that are cachable also add their terms.
                    visitResult(result, fieldInfos, cachableTerms);
                }
            }
            // Results are appended only after the scanner is fully drained, so a partial scan that
            // throws produces no cache.
            return cache.setFieldInfos(fieldInfos)
                    .setCachableTerms(cachableTerms);
        }
    }

    /**
     * Scan all the field metas of input inverted table.
     *
     * @param entityTable inverted table name
     * @throws IOException
     */
    public List<Tag> scanCachableFieldsAsList(String entityTable)
            throws IOException {
        Scan scan = buildScanForFields(entityTable);
        try (Table table = connection.getTable(MetaTable.META_TABLE);
             ResultScanner scanner = table.getScanner(scan)) {
            return traverseAndConvertIntoTerms(scanner);
        } catch (TableNotFoundException enf) {
            LOG.error("Lemon meta table was not found", enf);
            throw enf;
        }
    }

    /**
     * Get max field sequence id (the sequence number of latest change) of input index table
     * @throws IOException
     */
    private static long readMaxFieldSequenceId(Table table, String entityTable)
            throws IOException {
        // Sequence ids live in one shared row, with one column per entity table, so the table name
        // is the column qualifier.
        byte[] qualifier = Bytes.toBytes(entityTable);
        Get get = new Get(MetaService.FIELD_META_VERSION_ROW);
        get.addColumn(MetaService.FAMILY, qualifier);
        Result result = table.get(get);
        byte[] value = result.getValue(MetaService.FAMILY, qualifier);
        // The stored value is decoded as an 8-byte long.
        return Bytes.toLong(value);
    }

    /**
     * Get max field sequence id (the sequence number of latest change) of all index table
     * @throws IOException
     */
    public Map<String, Long> readMaxFieldSequenceIds()
            throws IOException {
        Map<String, Long> maxSeqIds = new HashMap<>();
        try (Table table = connection.getTable(MetaTable.META_TABLE)) {
            // A single Get with no column restriction returns every table's sequence column at
            // once.
            Result result = table.get(new Get(MetaService.FIELD_META_VERSION_ROW));
            CellScanner scanner = result.cellScanner();
            // Each cell maps qualifier to table name and value to long; an empty row yields an
            // empty map.
            while (scanner.advance()) {
                Cell cell = scanner.current();
                String tableName = Bytes.toString(CellUtil.cloneQualifier(cell));
                long seqId = Bytes.toLong(CellUtil.cloneValue(cell));
                maxSeqIds.put(tableName, seqId);
            }
            return maxSeqIds;
        } catch (TableNotFoundException enf) {
            LOG.error("Lemon meta table was not found", enf);
            throw enf;
        }
    }

    /**
     * Scan all the field metas of input inverted table.
     * Gather the results into Map structure.
     *
     * @param entityTable inverted table name
     * @throws IOException
     */
    public Map<String, Tag> scanCachableFieldsAsMap(String entityTable)
            throws IOException {
        List<Tag> terms = scanCachableFieldsAsList(entityTable);
        Map<String, Tag> name2Terms = new HashMap<>();
        for (Tag term : terms) {
            // Field names are the keys, so if two tags share a name, the later one in scan order
            // replaces the earlier one.
            name2Terms.put(term.getFieldName(), term);
        }
        return name2Terms;
    }

    /**
     * Build scan for the meta table to get meta information of a specific index table
     * @param entityTable
     * @return
     */
    private static Scan buildScanForFields(String entityTable) {
        // build scan for meta data of input inverted table
        // the range should be preciously set.
        byte[] tableName = Bytes.toBytes(entityTable);
        // build stop row key:
        // <prefix>(<table_len>1B<table>)<meta_type>0xFF0xFF0xFF
        byte[] stopRow = ByteBuffer
                .allocate(tableName.length + STOP_ROW_OVERHEAD)
                .put((byte) tableName.length) // prefix
                .put(tableName)
                .put(Field.META_TYPE) // field meta type
                .put((byte) 0xFF)
                .put((byte) 0xFF)
                .put((byte) 0xFF)
                .array();
        // The start row is the first tableName.length + 1 bytes of the stop row: the length byte
        // plus the name. The stop row is exclusive and adds the meta type plus three 0xFF bytes,
        // which is where the overhead of 5 comes from (1 + 1 + 3). For example, "users" (5 bytes)
        // gives the 6-byte start 0x05 u s e r s and a 10-byte stop row. Caching 500 fetches up to
        // 500 rows per round trip.
        return new Scan().setStopRow(stopRow)
                .setStartRow(Arrays.copyOfRange(stopRow, 0, tableName.length + 1))
                .setCaching(500);
    }

    /**
     * This takes a scanner rather than a table so it can be fed a stubbed scanner.
     */
    @VisibleForTest
    static List<Tag> traverseAndConvertIntoTerms(ResultScanner scanner)
            throws IOException {
        Result result;
        List<Tag> terms = new ArrayList<>();
        while ((result = scanner.next()) != null) {
            Tag term = visitResult(result);
            // Null marks rows with missing meta columns and fields that are dynamic or not kept in
            // memory; these rows are dropped rather than added.
            if (term != null) {
                terms.add(term);
            }
        }
        return terms;
    }

    /**
     * Extract field info from the result, and convert into Welbevik term
     * @param result
     * @return
     */
    private static Tag visitResult(Result result) {
        // The labeled block lets an unreadable row jump straight to the null return without
        // nesting the remaining checks.
        FieldInfo fieldInfo = readFieldInfo(result);
        dealIllegalInfo: {
            if (fieldInfo == null) {
                break dealIllegalInfo;
            }
            // Only non-dynamic fields with the in-memory flag set produce a tag; every other row
            // falls through to null.
            if (InvertedField.Cardinality.DYNAMIC != fieldInfo.cardinality
                    && fieldInfo.inMemory) {
                // This throws IllegalStateException for any non-string type, which aborts the
                // whole traversal in traverseAndConvertIntoTerms rather than skipping the row.
                Preconditions.checkState(DataType.STRING == fieldInfo.dataType,
                        "Only String type is allowed for Welbevik API");
                if (InvertedField.Cardinality.ENUM == fieldInfo.cardinality) {
                    EnumTag enumTag = new EnumTag(fieldInfo.name);
                    // advance walks every cell of the row, including the meta columns, so the
                    // prefix test below is what singles out value cells.
                    while (result.advance()) {
                        Cell cell = result.current();
                        if (cell == null) {
                            continue;
                        }
                        byte[] qua = CellUtil.cloneQualifier(cell);
                        // Value cells use qualifiers that start with "!_". The rest of the
                        // qualifier is the raw value bytes.
                        if (!Bytes.prefixOf(qua, MetaService.QUA_FIELD_VALUE_PREFIX)) {
                            continue;
                        }
                        // For example, the qualifier "!_red" yields the value "red", decoded by
                        // the field's data type, and the cell value holds its int ID.
                        String fieldValue = fieldInfo.dataType.toString(
                                Arrays.copyOfRange(qua,
                                        MetaService.QUA_FIELD_VALUE_PREFIX.length,
                                        qua.length));
                        int valueID = Bytes.toInt(CellUtil.cloneValue(cell));
                        enumTag.addItem(new EnumTagItem(fieldInfo.name,
                                fieldValue, valueID));
                    }
                    return enumTag;
                } else {
                    // A non-enum field keeps a single ID in the column whose qualifier is exactly
                    // the "!_" prefix, with no value suffix.
                    Cell valueCell = result.getColumnLatestCell(MetaService.FAMILY, MetaService.QUA_FIELD_VALUE_PREFIX);
                    int valueID = Bytes.toInt(CellUtil.cloneValue(valueCell));
                    return new BooleanTag(fieldInfo.name, valueID);
                }
            }
        }
        // Reached for unreadable rows and for fields that do not qualify for a tag.
        return null;
    }

    /**
     * Get the meta info (cardinality/ data type/ caahing strategy), and traverse all the value IDs
     * given the current row
     */
    private static void visitResult(
            Result result,
            List<CachableFieldInfo> fieldInfos,
            List<CachableTerm> cachableTerms) {
        // This mirrors the Tag variant but collects into caller lists. Either list may be null,
        // which skips that kind of output.
        FieldInfo fieldInfo = readFieldInfo(result);
        dealIllegalInfo: {
            if (fieldInfo == null) {
                break dealIllegalInfo;
            }
            // Every readable field is listed, whether or not its values are cached.
            if (fieldInfos != null) {
                fieldInfos.add(new CachableFieldInfo(fieldInfo.name));
            }
            // Unlike the Tag variant, this path makes no data-type check, so enum values are
            // decoded with whatever type the row records.
            if (InvertedField.Cardinality.DYNAMIC != fieldInfo.cardinality
                    && fieldInfo.inMemory
                    && cachableTerms != null) {
                // Each "!_"-prefixed cell becomes one enum term, following the same qualifier
                // layout as the Tag variant.
                if (InvertedField.Cardinality.ENUM == fieldInfo.cardinality) {
                    // read the value and IDs, and store
                    while (result.advance()) {
                        Cell cell = result.current();
                        if (cell == null) {
                            continue;
                        }
                        byte[] qua = CellUtil.cloneQualifier(cell);
                        if (!Bytes.prefixOf(qua, MetaService.QUA_FIELD_VALUE_PREFIX)) {
                            continue;
                        }
                        String fieldValue = fieldInfo.dataType.toString(
                                Arrays.copyOfRange(qua,
                                        MetaService.QUA_FIELD_VALUE_PREFIX.length,
                                        qua.length));
                        int valueID = Bytes.toInt(CellUtil.cloneValue(cell));
                        cachableTerms.add(
                                CachableTerm.enumTerm(valueID, fieldInfo.name, fieldValue));
                    }
                } else {
                    // A non-enum cachable field contributes exactly one boolean term from the bare
                    // "!_" column.
                    Cell valueCell = result.getColumnLatestCell(MetaService.FAMILY, MetaService.QUA_FIELD_VALUE_PREFIX);
                    int valueID = Bytes.toInt(CellUtil.cloneValue(valueCell));
                    cachableTerms.add(
                            CachableTerm.boolTerm(valueID, fieldInfo.name));
                }
            }
        }
    }

    private static FieldInfo readFieldInfo(Result result) {
        Cell cardinalityCell = result
                .getColumnLatestCell(MetaService.FAMILY, MetaService.QUA_FIELD_CARDINALITY);
        Cell dataTypeCell = result
                .getColumnLatestCell(MetaService.FAMILY, MetaService.QUA_FIELD_DATA_TYPE);
        Cell inMemoryCell = result
                .getColumnLatestCell(MetaService.FAMILY, MetaService.QUA_FIELD_IN_MEMORY);
        // All three meta columns must be present; if any one is missing, the row is logged as
        // illegal and skipped by both callers.
        if (cardinalityCell != null
                && dataTypeCell != null
                && inMemoryCell != null) {
            // Data type and cardinality are each encoded in the first byte of their cell value.
            DataType dataType = DataType.valueOf(CellUtil.cloneValue(dataTypeCell)[0]);
            // The field name is recovered from the row key, not from a column.
            String fieldName = Field.readFieldNameFromKey(result.getRow());
            InvertedField.Cardinality cardinality = InvertedField.Cardinality
                    .valueOf(CellUtil.cloneValue(cardinalityCell)[0]);
            boolean inMemory = Bytes.toBoolean(CellUtil.cloneValue(inMemoryCell));
            return new FieldInfo(fieldName, cardinality, dataType, inMemory);
        } else {
            LOG.warn("Illegal meta result: " + result);
            return null;
        }
    }

    /**
     * An immutable-by-convention holder; the outer class reads its private fields directly.
     */
    private static class FieldInfo {
        private String name;
        private InvertedField.Cardinality cardinality;
        private DataType dataType;
        private boolean inMemory;

        private FieldInfo(String name, InvertedField.Cardinality cardinality, DataType dataType, boolean inMemory) {
            this.name = name;
            this.cardinality = cardinality;
            this.dataType = dataType;
            this.inMemory = inMemory;
        }
    }

    /**
     * Reads the region directly instead of going through a Connection, and returns the largest
     * numeric tag ID in the tag-source family, or 0 if none is larger.
     */
    public static int scanForMaxTagId(HRegion region) throws IOException {
        int currMaxId = 0;
        Scan scan = new Scan();
        scan.setCaching(500);
        scan.addFamily(WelbevikConstants.TAGSOURCE_FAMILY_BYTES);

        RegionScanner scanner = region.getScanner(scan);
        try {
            List<Cell> cells = new ArrayList<>();
            boolean hasMore = true;
            while (hasMore) {
                // Each call fills cells with the next batch and reports whether more remain. The
                // batch is processed even when the result is false, so the last batch is not lost.
                hasMore = scanner.next(cells);
                for (Cell cell: cells) {
                    // The row holding the table name is not a tag row and is skipped.
                    if (Bytes.equals(WelbevikConstants.ROWKEY_TABLE_NAME_IN_SOURCE, CellUtil.cloneRow(cell))) {
                        continue;
                    }
                    String qualifier = Bytes.toString(CellUtil.cloneQualifier(cell));
                    // Cells with the "!T" qualifier are not tag IDs and are skipped.
                    if (qualifier.equals("!T")) {
                        continue;
                    }
                    // Values are decimal strings. For example, "3", "17" and "x" give 17, with a
                    // warning logged for "x"; negative IDs never lift the result above 0.
                    try {
                        int tagId = Integer.parseInt(Bytes.toString(CellUtil.cloneValue(cell)));
                        if (tagId > currMaxId) {
                            currMaxId = tagId;
                        }
                    } catch (Exception e) {
                        LOG.warn("Find an invalid record in " +
                                region.getTableDesc().getTableName(), e);
                    }
                }
                // Clearing the list matters: next appends to it, so without the clear, earlier
                // batches would be rescanned.
                cells.clear();
            }
            return currMaxId;
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
    }
}
