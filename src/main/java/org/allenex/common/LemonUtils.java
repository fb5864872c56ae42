/*
 * Maps HBase region and table identities onto the lemon index layout: the shard key that prefixes
 * a region's rows, and the index table name derived from an entity table. The cell matchers only
 * delegate to CellUtil, so callers can get them from this class.
 */
package org.allenex.common;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.TableName;

/**
 * Helpers shared by the lemon index and the tag system.
 */
public class LemonUtils {

    /**
     * The prefix of every row a shard writes in its region: the region start key, or
     * FIRST_SHARD_PREFIX for the first region, whose start key is empty.
     */
    public static byte[] getShardKey(byte[] regionStartKey) {
        // Only the first region has an empty start key, and it gets FIRST_SHARD_PREFIX instead.
        // Every other start key is returned as the same array, not a copy.
        if (regionStartKey == null || regionStartKey.length == 0) {
            return LemonConstants.FIRST_SHARD_PREFIX;
        }
        return regionStartKey;
    }

    /**
     * The inverted index table of an entity table: same namespace, qualifier plus ".lemon.".
     */
    public static TableName getInvertedIndexTableName(TableName entityTable) {
        // For table ns:users the result is users plus INDEX_TABLENAME_SUFFIX, still in namespace
        // ns.
        return TableName.valueOf(entityTable.getNamespaceAsString(),
                entityTable.getQualifierAsString() + LemonConstants.INDEX_TABLENAME_SUFFIX);
    }

    public static boolean matchingFamily(Cell cell, byte[] family) {
        return CellUtil.matchingFamily(cell, family);
    }

    public static boolean matchingQualifier(Cell cell, byte[] qualifier) {
        return CellUtil.matchingQualifier(cell, qualifier);
    }
}
