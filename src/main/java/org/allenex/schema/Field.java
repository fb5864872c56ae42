/*
 * Builds the meta table Put that records one field of an entity table, and reads the field name
 * back from such a row key. asPut and readFieldNameFromKey share the key layout, so a change to
 * one must be made in both.
 */
package org.allenex.schema;

import java.nio.ByteBuffer;

import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Put;
import org.allenex.common.Bytes;
import org.allenex.index.ColumnValues;
import org.allenex.meta.MetaService;

/**
 * Meta table row of a field. The row key is a one-byte table-name length, the table name, the
 * field meta type byte 'F', then the field name. For example, field "color" of table "t1" is
 * 0x02 't' '1' 'F' 'c' 'o' 'l' 'o' 'r'.
 */
public class Field {

    /**
     * Meta type byte of field rows, the byte MetaCoprocessor looks for (70).
     */
    public static final byte META_TYPE = 'F';

    /**
     * Writes the cardinality, data type and caching strategy of the field, plus one empty "!_value"
     * column per enum value, which MetaCoprocessor fills with the value id.
     */
    public static Put asPut(TableName entityTable, InvertedField field) {
        byte[] tn = entityTable.getName();
        byte[] fn = Bytes.toBytes(field.getFieldName());
        // The two extra bytes hold the length prefix and the meta type byte; for "t1" and "color"
        // the buffer is 2 + 5 + 2 = 9 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(tn.length + fn.length + 2).put((byte) tn.length)
                .put(tn).put(META_TYPE).put(fn);
        // The buffer is filled exactly, so its backing array is the whole key.
        Put put = new Put(buffer.array());
        put.addColumn(MetaService.FAMILY, MetaService.QUA_FIELD_CARDINALITY,
                new byte[] {field.getCardinality().getValue()});
        put.addColumn(MetaService.FAMILY, MetaService.QUA_FIELD_DATA_TYPE,
                new byte[] {field.getDataType().getOrdinal()});
        put.addColumn(MetaService.FAMILY, MetaService.QUA_FIELD_IN_MEMORY,
                Bytes.toBytes(field.isInMemory()));
        // Only enumerable values get per-value columns; other value kinds write just the three
        // descriptor columns.
        if (field.getValues() instanceof ColumnValues.EnumerableValues) {
            for (byte[] value : ((ColumnValues.EnumerableValues) field.getValues()).getValues()) {
                put.addColumn(MetaService.FAMILY, Bytes.add(MetaService.QUA_FIELD_VALUE_PREFIX, value),
                        HConstants.EMPTY_BYTE_ARRAY);
            }
        }
        return put;
    }

    /**
     * Inverse of the row key built by asPut: the bytes after the meta type byte.
     */
    public static String readFieldNameFromKey(byte[] row) {
        // Skips the length byte, the row[0] bytes of table name and the meta type byte: for the
        // 9-byte key above the offset is 4, and five bytes remain.
        int offset = row[0] + 2;
        return Bytes.toString(row, offset, row.length - offset);
    }
}
