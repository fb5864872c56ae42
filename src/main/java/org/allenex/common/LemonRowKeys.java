/*
 * Builds and parses the row keys of a shard's rows, each made of the shard key, one category byte
 * and a payload. Encoders are plain concatenations through Bytes.add. The readers assume the row
 * starts with the given shard key and skip shardKey.length + 1 bytes to reach the payload. The
 * stop-row helpers make exclusive scan bounds by raising a final byte, so a scan from start to
 * stop covers exactly one category or one term prefix.
 */
package org.allenex.common;

import java.nio.ByteBuffer;

/**
 * Row keys of a shard's rows. Each starts with the shard key (LemonUtils.getShardKey of the region
 * start key), then one category byte (see shard.ResultParser.Category):
 * <ul>
 * <li>0x23 key-to-id mapping: shard key, 0x23, entity key;</li>
 * <li>0x24 id-to-key mapping: shard key, 0x24, 4-byte big-endian id, so rows sort by id;</li>
 * <li>0x26 posting: shard key, 0x26, flat term.</li>
 * </ul>
 */
public class LemonRowKeys {

    private static final byte KEY2ID = 0x23;
    private static final byte ID2KEY = 0x24;
    private static final byte POSTING = 0x26;

    public static byte[] encodeRowKeyOfKey2ID(byte[] shardKey, byte[] entityKey) {
        return Bytes.add(shardKey, new byte[]{KEY2ID}, entityKey);
    }

    public static byte[] encodeRowKeyOfID2Key(byte[] shardKey, int id) {
        // Bytes.toBytes(int) gives 4 big-endian bytes, so id 1 becomes 00 00 00 01 and
        // non-negative ids sort in numeric order.
        return encodeRowKeyOfID2Key(shardKey, Bytes.toBytes(id));
    }

    public static byte[] encodeRowKeyOfID2Key(byte[] shardKey, byte[] idBytes) {
        return Bytes.add(shardKey, new byte[]{ID2KEY}, idBytes);
    }

    public static byte[] encodeRowKeyForPosting(byte[] shardKey, byte[] term) {
        return Bytes.add(shardKey, new byte[]{POSTING}, term);
    }

    public static byte[] encodeRowKeyForPosting(byte[] shardKey, String term) {
        return encodeRowKeyForPosting(shardKey, Bytes.toBytes(term));
    }

    /**
     * First posting row of the terms starting with termPrefix (inclusive).
     */
    public static byte[] encodeStartRowForPosting(byte[] shardKey, String termPrefix) {
        return encodeRowKeyForPosting(shardKey, termPrefix);
    }

    /**
     * Row after the last posting row of the terms starting with termPrefix (exclusive).
     */
    public static byte[] encodeStopRowForPosting(byte[] shardKey, String termPrefix) {
        byte[] start = encodeStartRowForPosting(shardKey, termPrefix);
        // Copies the start row so raising the last byte leaves the start row intact; for the
        // prefix "city:" the final ':' (0x3A) becomes ';' (0x3B), so every term beginning with
        // "city:" sorts below the stop row.
        byte[] stop = Bytes.copy(start, 0, start.length);
        // the prefix ends with the ':' after the field, which is never 0xFF
        stop[stop.length - 1]++;
        return stop;
    }

    public static byte[] getStartRowOfPos2ID(byte[] shardKey) {
        // Shard key plus the bare category byte sorts before every id-to-key row of the shard, so
        // it is the inclusive start of that range.
        return Bytes.add(shardKey, new byte[]{ID2KEY});
    }

    public static byte[] getStopRowOfPos2ID(byte[] shardKey) {
        // ID2KEY + 1 is the constant 0x25, so the range ends before any row of a higher category.
        return Bytes.add(shardKey, new byte[]{ID2KEY + 1});
    }

    /**
     * The id of an id-to-key row, or -1 when the row is not one of this shard.
     */
    public static int readIdFromMappingRow(byte[] shardKey, byte[] row) {
        // Requires exactly shard key, category byte and 4 id bytes, the shard's prefix and the
        // id-to-key category; any other row, including null, gives INVALID_ID rather than a
        // misread id.
        if (row == null || row.length != shardKey.length + 1 + Bytes.SIZEOF_INT
                || !Bytes.prefixOf(row, shardKey) || row[shardKey.length] != ID2KEY) {
            return LemonConstants.INVALID_ID;
        }
        return Bytes.toInt(row, shardKey.length + 1);
    }

    /**
     * Same as readIdFromMappingRow with the arguments in the other order.
     */
    public static int decodeIdFromRowKey(byte[] row, byte[] shardKey) {
        return readIdFromMappingRow(shardKey, row);
    }

    public static ByteBuffer readKeyFromMappingRow(byte[] shardKey, byte[] row) {
        // Wraps the row without copying, so the buffer shares row's bytes; it covers everything
        // after the category byte and does not check that row begins with shardKey.
        return ByteBuffer.wrap(row, shardKey.length + 1, row.length - shardKey.length - 1);
    }

    public static ByteBuffer readTermFromPostingRow(byte[] shardKey, byte[] row) {
        // Same slicing as readKeyFromMappingRow, applied to a posting row to expose its flat term.
        return ByteBuffer.wrap(row, shardKey.length + 1, row.length - shardKey.length - 1);
    }

    /**
     * The value of a posting row of field: the row's term after "field:".
     */
    public static String decodeValueFromRowKey(byte[] row, byte[] shardKey, byte[] field) {
        // Skips the shard key, the category byte, the field and the ':' after it: a 4-byte shard
        // key and field "city" give offset 4 + 1 + 4 + 1 = 10, so a row ending in city:bj yields
        // "bj".
        int offset = shardKey.length + 1 + field.length + 1;
        return Bytes.toString(row, offset, row.length - offset);
    }
}
