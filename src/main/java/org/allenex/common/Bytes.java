/*
 * Adds null-tolerant prefix and suffix tests to HBase's Bytes, so callers get the inherited
 * helpers and these checks from one class; LemonRowKeys uses prefixOf to confirm that a row
 * belongs to a shard.
 */
package org.allenex.common;

/**
 * HBase's byte utilities, plus the prefix and suffix tests the lemon row keys need.
 */
public class Bytes extends org.apache.hadoop.hbase.util.Bytes {

    /**
     * True if bytes starts with prefix.
     */
    public static boolean prefixOf(byte[] bytes, byte[] prefix) {
        // Either array being null gives false, and an empty prefix matches any non-null array; the
        // length test comes first so the range compare never reads past bytes.
        return bytes != null && prefix != null && bytes.length >= prefix.length
                && equals(bytes, 0, prefix.length, prefix, 0, prefix.length);
    }

    /**
     * True if bytes ends with suffix.
     */
    public static boolean endOf(byte[] bytes, byte[] suffix) {
        // Compares the last suffix.length bytes: for a 6-byte array and a 2-byte suffix, the
        // compare starts at offset 4.
        return bytes != null && suffix != null && bytes.length >= suffix.length
                && equals(bytes, bytes.length - suffix.length, suffix.length, suffix, 0, suffix.length);
    }
}
