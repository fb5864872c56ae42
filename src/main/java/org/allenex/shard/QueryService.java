/*
 * Declares the shard query contract: synchronous and asynchronous execution of protobuf
 * QueryRequests, two-way lookups between entity keys and integer entity ids, and bulk loading and
 * deletion of those ids. ResponsePerShard carries one shard's result: a failure flag, the shard
 * id, a count, and entity, score and key collections.
 */
package org.allenex.shard;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.allenex.common.Pair;
import org.allenex.protobuf.LemonServices;

public interface QueryService {

    ResponsePerShard query(LemonServices.QueryRequest request);

    CompletableFuture<ResponsePerShard> queryAsync(LemonServices.QueryRequest request);

    /**
     * Shard.write pairs ids[i] with the i-th key and rejects a result whose length differs from
     * the number of keys.
     */
    Pair<int[], Set<Integer>> getEntityIds(byte[][] entityKeys) throws IOException;

    byte[] getEntityKey(int entityId) throws IOException;

    byte[][] getEntityKeys(List<Integer> entityIDs) throws IOException;

    byte[][] getEntityKeys(LemonServices.QueryRequest request, int start, int limit) throws IOException;

    int getEntityId(byte[] entityKey, boolean createIfNotExist) throws IOException;

    void loadEntityIds(EntityIdCache idCache, int maxSize);

    void deleteEntityIds(Map<Integer, byte[]> ids) throws IOException;

    /**
     * Mutable result holder. Only setFailed returns this for chaining; the other setters return
     * void.
     */
    class ResponsePerShard {

        private boolean failed;
        private int shard;
        private int count;
        private List<Integer> entities;
        private List<Integer> scores;
        private byte[][] keys;

        public boolean isFailed() {
            return failed;
        }

        public ResponsePerShard setFailed(boolean failed) {
            this.failed = failed;
            return this;
        }

        public int getCount() {
            return count;
        }

        public int getShard() {
            return shard;
        }

        public void setShard(int shardId) {
            this.shard = shardId;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public List<Integer> getEntities() {
            return entities;
        }

        public void setEntities(List<Integer> entities) {
            this.entities = entities;
        }

        public List<Integer> getScores() {
            return scores;
        }

        public void setScores(List<Integer> scores) {
            this.scores = scores;
        }

        public byte[][] getKeys() {
            return keys;
        }

        public void setKeys(byte[][] keys) {
            this.keys = keys;
        }

        @Override
        public String toString() {
            // Prints the size of the entity list rather than its contents, and shows 0 when
            // entities is null.
            return "ResponsePerShard {failed: " + failed + ", count: " + count + ", entities: "
                    + (entities == null ? 0 : entities.size()) + "}";
        }
    }
}
