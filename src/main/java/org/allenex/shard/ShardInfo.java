/*
 * Value object naming a shard by entity table, shard name and key bytes, with chainable setters so
 * callers can build it in one expression.
 */
package org.allenex.shard;

import java.util.Arrays;
import java.util.Objects;

public class ShardInfo {
    private String entityTable;
    private String shardName;
    private byte[] shardKey;

    public String getEntityTable() {
        return entityTable;
    }

    public ShardInfo setEntityTable(String entityTable) {
        this.entityTable = entityTable;
        return this;
    }

    public String getShardName() {
        return shardName;
    }

    public ShardInfo setShardName(String shardName) {
        this.shardName = shardName;
        return this;
    }

    public byte[] getShardKey() {
        return shardKey;
    }

    public ShardInfo setShardKey(byte[] shardKey) {
        this.shardKey = shardKey;
        return this;
    }

    /**
     * Key bytes compare by content through `Arrays.equals`, so two infos built from separately
     * generated key arrays are equal when all three fields match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ShardInfo shardInfo = (ShardInfo) o;
        return Objects.equals(entityTable, shardInfo.entityTable) &&
                Objects.equals(shardName, shardInfo.shardName) &&
                Arrays.equals(shardKey, shardInfo.shardKey);
    }

    /**
     * Hashes the key array's content, matching `equals`; mutating the array after the info is
     * placed in a hash set breaks lookups.
     */
    @Override
    public int hashCode() {
        int result = Objects.hash(entityTable, shardName);
        result = 31 * result + Arrays.hashCode(shardKey);
        return result;
    }
}
