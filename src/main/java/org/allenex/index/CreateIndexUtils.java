/*
 * Encodes a bitmap index definition as a Put for the meta table. The row key joins the entity
 * table and the indexed column, and a config cell records which term fetcher class to use.
 */
package org.allenex.index;

import java.nio.ByteBuffer;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.allenex.meta.MetaService;

/**
 * Utility methods when creating indexes
 */
public class CreateIndexUtils {
  public static Put asPut(TableName entityTable, BitmapIndexDescriptor index) {
    byte[] tn = entityTable.getName();
    byte[] fn = index.getColumnName().asBytes();
    // Row layout: one byte for the table-name length, the table name, the bitmap type value, then
    // the column bytes. The two extra allocated bytes hold the prefix and the type.
    ByteBuffer buffer = ByteBuffer.allocate(tn.length+fn.length+2).put((byte) tn.length)
        .put(tn).put(IndexType.BITMAP.getValue()).put(fn);
    // Flip resets the position to zero and the limit to the bytes written, so the Put reads the
    // whole key.
    buffer.flip();
    Put put = new Put(buffer);
    byte[] termFetcherClass = Bytes.toBytes(index.getExtractor().getClass().getName());
    // The value is a two-byte length followed by the class name, so a 40-byte name gives a 42-byte
    // value.
    put.addColumn(MetaService.FAMILY, MetaService.QUA_CONFIG,
        ByteBuffer.allocate(termFetcherClass.length+2)
            .putShort((short)termFetcherClass.length).put(termFetcherClass).array());
    return put;
  }
}
