package org.allenex.ipc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellScanner;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Durability;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Increment;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.coprocessor.BaseRegionObserver;
import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.regionserver.Region;
import org.apache.hadoop.hbase.regionserver.wal.WALEdit;
import org.apache.hadoop.hbase.util.Bytes;
import org.allenex.common.Callback;
import org.allenex.meta.MetaService;
import org.allenex.schema.Field;
import org.allenex.schema.InvertedField;

/**
 * Region observer for the meta table. Before a field meta put is written, it assigns value IDs to
 * ENUM and BOOLEAN fields. After the put, it bumps a per-table version counter. The per-table
 * maximum IDs are cached in idAssigners and persisted in ID_ASSIGNER_ROW.
 */
public class MetaCoprocessor extends BaseRegionObserver {
    protected static final Log LOG = LogFactory.getLog(MetaCoprocessor.class);

    private volatile boolean loaded = false;
    private final ReentrantLock LOCK = new ReentrantLock();
    /**
     * BYTES_COMPARATOR makes byte[] keys match by content rather than array identity. Accessed
     * under LOCK in getMaxID, readMaximumIds and the assign methods.
     */
    private Map<byte[], AtomicInteger> idAssigners = new TreeMap<>(Bytes.BYTES_COMPARATOR);

    @Override
    public void prePut(ObserverContext<RegionCoprocessorEnvironment> c, Put put, WALEdit edit, Durability durability)
            throws IOException
    {
        if (! isFieldMetaPut(put)) {
            return;
        }
        assignValueID4Field(c.getEnvironment().getRegion(), put);
    }

    @Override
    public void postPut(ObserverContext<RegionCoprocessorEnvironment> e, Put put, WALEdit edit, Durability durability)
            throws IOException
    {
        if (! isFieldMetaPut(put)) {
            return;
        }
        byte[] row = put.getRow();
        byte[] tableName = readTableName(row);
        // Adds 1 to the column named after the table in FIELD_META_VERSION_ROW, once per field
        // meta put.
        incrementFieldSeqId(e.getEnvironment().getRegion(), tableName);
    }

    private void incrementFieldSeqId(Region region, byte[] table) throws IOException {
        Increment increment = new Increment(MetaService.FIELD_META_VERSION_ROW);
        increment.addColumn(MetaService.FAMILY, table, 1L);
        region.increment(increment, HConstants.NO_NONCE, HConstants.NO_NONCE);
    }

    /**
     * Row layout: byte 0 holds the table name length, followed by the name, then a meta type byte.
     * 70 marks field meta. For table "ab" the type byte is at offset 3. The two counter rows are
     * excluded so this coprocessor's own writes to them are never treated as field meta.
     */
    private boolean isFieldMetaPut(Put put) {
        // Don't update the max ID directly
        byte[] row = put.getRow();
        if (Bytes.compareTo(MetaService.ID_ASSIGNER_ROW, row) == 0
                || Bytes.compareTo(MetaService.FIELD_META_VERSION_ROW, row) == 0) {
            return false;
        }

        // Only for field meta put
        byte tableNameLength = row[0];
        int metaTypeOffset = 1 + tableNameLength;
        // Rows too short to hold the type byte are not field meta.
        if (row.length <= metaTypeOffset) {
            return false;
        }
        byte metaType = row[metaTypeOffset];
        if (Field.META_TYPE != metaType) {
            return false;
        }
        return true;
    }

    /**
     * Returns -1 when the table has no cached counter.
     */
    int getMaxID(TableName table) {
        byte[] tableName = table.getName();
        LOCK.lock();
        try {
            Optional<AtomicInteger> counter = Optional.ofNullable(idAssigners.get(tableName));
            return counter.map(a -> a.get()).orElse(-1);
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Needs a one-byte cardinality value in the put. A missing or wrongly sized value is logged
     * and the put goes through unchanged. DYNAMIC and any other kinds get no IDs.
     */
    void assignValueID4Field(Region region, Put put) throws IOException {
        // Get cardinality
        byte[] row = put.getRow();
        Optional<Cell> cardinalityCell = put.get(MetaService.FAMILY, MetaService.QUA_FIELD_CARDINALITY).stream()
                .findFirst();
        if (! cardinalityCell.isPresent()) {
            LOG.error("Cardinality column does not exist. Row: " + Bytes.toString(row));
            return;
        }
        Cell cell = cardinalityCell.get();
        byte[] value = CellUtil.cloneValue(cell);
        if (1 != value.length) {
            LOG.error("Illegal Cardinality value length. Value: " + Bytes.toString(value));
            return;
        }

        // Check cardinality
        InvertedField.Cardinality cardinality = InvertedField.Cardinality.valueOf(value[0]);
        if (InvertedField.Cardinality.DYNAMIC == cardinality) {
            return;
        }

        byte[] tableName = readTableName(row);

        switch (cardinality) {
            case ENUM:
                assignID4EnumField(region, tableName, put, true);
                break;
            case BOOLEAN:
                assignID4BooleanField(region, tableName, put, true);
                break;
            default:
                break;
        }
    }

    /**
     * Strips every value-prefixed column and re-adds it with its stored ID, or with the next ID if
     * the value is new. With a cached max of 4 and three new value columns, the IDs are 5, 6 and 7,
     * and 7 is persisted.
     */
    private void assignID4EnumField(Region region, byte[] userTable, Put put, boolean allowRetry) throws IOException {
        // The cache is filled lazily on the first assignment after load.
        if (!loaded) {
            readMaximumIds(region);
        }
        List<byte[]> columnNames = removeExistValueColumns(put);
        Result stored = region.get(new Get(put.getRow()).addFamily(MetaService.FAMILY));
        LOCK.lock();
        try {
            AtomicInteger assigner = getIDAssigner(userTable);
            int previous = assigner.get();
            columnNames.stream().forEach(c -> {
                byte[] storedId = stored.getValue(MetaService.FAMILY, c);
                int id = storedId != null ? Bytes.toInt(storedId) : assigner.incrementAndGet();
                put.addColumn(MetaService.FAMILY, c, Bytes.toBytes(id));
            });
            // If the stored max has passed previous, the cache jumps to it and this runs once more
            // after 500 ms. LOCK is reentrant, so the retry can lock again. The IDs just added are
            // value-prefixed columns themselves, so the retry strips them and numbers the new ones
            // again.
            checkAndSetMaximumID(region, userTable, previous, assigner.get(), () -> {
                if (allowRetry) {
                    Thread.sleep(500);
                    assignID4EnumField(region, userTable, put, false);
                }
            });
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * A boolean field gets exactly one ID, stored under QUA_FIELD_VALUE_PREFIX itself. A field
     * that already has one keeps it.
     */
    private void assignID4BooleanField(Region region, byte[] userTable, Put put, boolean allowRetry) throws IOException {
        if (!loaded) {
            readMaximumIds(region);
        }
        if (!region.get(new Get(put.getRow()).addColumn(MetaService.FAMILY,
                MetaService.QUA_FIELD_VALUE_PREFIX)).isEmpty()) {
            return;
        }
        LOCK.lock();
        try {
            AtomicInteger assigner = getIDAssigner(userTable);
            int previous = assigner.get();
            int id = assigner.incrementAndGet();
            // The retry strips the ID cell added before it, so the put carries one ID.
            removeExistValueColumns(put);
            put.addColumn(MetaService.FAMILY, MetaService.QUA_FIELD_VALUE_PREFIX, Bytes.toBytes(id));
            checkAndSetMaximumID(region, userTable, previous, id, () -> {
                if (allowRetry) {
                    Thread.sleep(500);
                    assignID4BooleanField(region, userTable, put, false);
                }
            });
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Reads the table name stored after the leading length byte of the row.
     */
    private static byte[] readTableName(byte[] row) {
        int tableNameLength = row[0];
        byte[] tableName = new byte[tableNameLength];
        System.arraycopy(row, 1, tableName, 0, tableNameLength);
        return tableName;
    }

    /**
     * Caller holds LOCK. A new table starts at -1, so its first ID is 0.
     */
    private AtomicInteger getIDAssigner(byte[] table) {
        AtomicInteger assigner = idAssigners.get(table);
        if (assigner == null) {
            assigner = new AtomicInteger(-1);
            idAssigners.put(table, assigner);
        }
        return assigner;
    }

    /**
     * Edits the put's cell list for FAMILY in place and keeps non-value cells in their order. The
     * list is non-null here because the cardinality cell was found in FAMILY.
     */
    private List<byte[]> removeExistValueColumns(Put put) {
        List<Cell> cells = put.getFamilyCellMap().get(MetaService.FAMILY);
        List<byte[]> columnNames = new ArrayList<>(cells.size());
        List<Cell> nonValueCells = cells.stream().filter(c -> {
            byte[] column = CellUtil.cloneQualifier(c);
            int len = MetaService.QUA_FIELD_VALUE_PREFIX.length;
            if (Bytes.compareTo(MetaService.QUA_FIELD_VALUE_PREFIX, 0, len, column, 0, len) == 0) {
                columnNames.add(column);
                return false;
            } else {
                return true;
            }
        }).collect(Collectors.toList());
        cells.clear();
        nonValueCells.stream().forEach(c -> cells.add(c));
        return columnNames;
    }

    /**
     * One column per table name, each holding a 4-byte int. On a read failure, loaded stays false,
     * so the next assignment reads again.
     */
    private void readMaximumIds(Region region) throws IOException {
        Result result = null;
        try {
            result = region.get(new Get(MetaService.ID_ASSIGNER_ROW));
        } catch (IOException e) {
            LOG.error("Failed to read all the maximum IDs", e);
            throw e;
        }
        CellScanner scanner = result.cellScanner();
        LOCK.lock();
        try {
            // A concurrent first assignment may have loaded and moved the counters meanwhile.
            if (loaded) {
                return;
            }
            while (scanner.advance()) {
                Cell cell = scanner.current();
                byte[] table = CellUtil.cloneQualifier(cell);
                byte[] value = CellUtil.cloneValue(cell);
                Integer counter = Bytes.toInt(value);
                AtomicInteger ai = new AtomicInteger(counter);
                idAssigners.put(table, ai);
            }
            loaded = true;
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Holds the row lock on ID_ASSIGNER_ROW across the read and the write. A missing stored value
     * counts as -1. When the stored max has passed expectValue, the callback runs in place of the
     * write, so the retry's higher max is kept. Exceptions from the callback become IOException.
     */
    private void checkAndSetMaximumID(Region region, byte[] table, int expectValue,
                                                  int newValue, Callback failureCallable) throws IOException {
        Region.RowLock rowLock = region.getRowLock(MetaService.ID_ASSIGNER_ROW, false);
        try {
            Result result = region.get(new Get(MetaService.ID_ASSIGNER_ROW).addColumn(MetaService.FAMILY, table));
            CellScanner scanner = result.cellScanner();
            Cell cell = scanner.advance() ? scanner.current() : null;
            int existValue = cell == null ? -1 : Bytes.toInt(CellUtil.cloneValue(cell));
            if (existValue > expectValue) {
                AtomicInteger assigner = getIDAssigner(table);
                assigner.set(existValue);
                try {
                    failureCallable.call();
                } catch (Exception e) {
                    LOG.error("Call failure callable failed", e);
                    throw new IOException("Call failure callable failed");
                }
                return;
            }
            region.put(new Put(MetaService.ID_ASSIGNER_ROW)
                    .addColumn(MetaService.FAMILY, table, Bytes.toBytes(newValue)));
        } catch (IOException e) {
            LOG.error("Failed to check and set maximum ID for table " + Bytes.toString(table), e);
            throw e;
        } finally {
            if (rowLock != null) {
                rowLock.release();
            }
        }
    }
}
