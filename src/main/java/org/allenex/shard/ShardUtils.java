/*
 * Two static helpers: one names a shard after its region, the other hashes that name to an int id.
 */
package org.allenex.shard;

import org.apache.hadoop.hbase.HRegionInfo;

/**
 * Names and ids of shards. A shard is named after its region's encoded name, and its id is
 * derived from the name alone, so the client and every server compute the same id.
 */
public class ShardUtils {

    public static String generateShardName(HRegionInfo regionInfo) {
        return regionInfo.getEncodedName();
    }

    /**
     * The id is String.hashCode, so it may be negative.
     */
    public static int generateShardId(String shardName) {
        return shardName.hashCode();
    }
}
