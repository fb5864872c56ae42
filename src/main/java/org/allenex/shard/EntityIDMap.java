/*
 * Keeps a two-way mapping between entity ID strings and positive integer positions, split into
 * shards of 2^23 positions each. Each shard has a String array for position-to-ID lookups and a
 * ShardedMap for ID-to-position lookups, and both are created only when the shard is first
 * written. Writers take the StampedLock's write lock and may grow both arrays. Readers first read
 * without locking and take the read lock only when a lookup misses and a write has happened in
 * between. When a shard's map is first created, the map of the shard just before it is frozen, so
 * later adds to that earlier map are rejected.
 */
package org.allenex.shard;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.locks.StampedLock;

/**
 * 描述：entity id映射管理,正向映射和逆向映射都分片管理
 */
public class EntityIDMap {
    /** 移位数: position右移该位数得到分片号 */
    static final int SC = 23;
    /** shard的容量，最多 2^23 个 id映射 */
    static final int RSC = 1 << SC;
    /** 扩容时增加的分片数 */
    static final int EXPANSION = 2;

    /** pos -> ID 的映射,按分片稀疏存储 */
    private String[][] pos2ID;
    /** ID -> pos 的映射,按分片稀疏存储 */
    private ShardedMap[] id2Pos;

    /** sharding数 */
    private int shards;

    /** 锁 */
    private final StampedLock stampedLock = new StampedLock();

    /**
     * Rounds capacity up to whole shards. For 10,000,000, 10,000,000 >> 23 = 1 with a remainder of
     * 1,611,392, so there are 2 shards. A capacity of 0 gives 0 shards, and the first add then
     * resizes.
     */
    public EntityIDMap(int capacity) {
        this.shards = capacity >> SC;
        if (capacity % RSC > 0) {
            shards++;
        }
        this.pos2ID = new String[shards][];
        this.id2Pos = new ShardedMap[shards];
    }

    /**
     * Returns the position for entityID, or -1 if the ID is null or unmapped. A hit from the
     * optimistic read is returned as is. A miss is retried under the read lock only if a write
     * happened after the stamp was taken, because a resize may have replaced the arrays during the
     * unlocked read.
     */
    public int getPosition(String entityID) {
        long stamp = stampedLock.tryOptimisticRead();
        int pos = getPositionWithoutLock(entityID);
        if (pos <= 0 && !stampedLock.validate(stamp)) {
            stamp = stampedLock.readLock();
            try {
                return getPositionWithoutLock(entityID);
            } finally {
                stampedLock.unlock(stamp);
            }
        }
        return pos;
    }

    /**
     * Batch form of getPosition. All IDs are looked up under one optimistic stamp. If any missed
     * and the stamp is no longer valid, only the missed entries are looked up again under the read
     * lock. Returns null for a null array, and IDs that stay unmapped remain -1.
     */
    public int[] getPositions(String[] entityIDs) {
        if (entityIDs == null) {
            return null;
        }

        int ids = entityIDs.length;
        int[] positions = new int[ids];
        long stamp = stampedLock.tryOptimisticRead();
        boolean foundNewID = false;
        for (int i = 0; i < ids; i++) {
            int pos = getPositionWithoutLock(entityIDs[i]);
            if (!foundNewID && pos <= 0) {
                foundNewID = true;
            }
            positions[i] = pos;
        }
        // 如果发现没有的ID，重新查询一次，否则不需要查询
        if (foundNewID && !stampedLock.validate(stamp)) {
            stamp = stampedLock.readLock();
            try {
                for (int i = 0; i < ids; i++) {
                    if (positions[i] <= 0) {
                        positions[i] = getPositionWithoutLock(entityIDs[i]);
                    }
                }
                return positions;
            } finally {
                stampedLock.unlock(stamp);
            }
        }

        return positions;
    }

    /**
     * Splits the position into shard = position >> 23 and offset = position % 2^23; for 9,000,000
     * that is shard 1, offset 611,392. Returns null for non-positive positions, unwritten slots
     * and shards whose array was never created. It retries under the read lock only after a miss
     * with an invalid stamp.
     */
    public String getEntityID(int position) {
        if (position <= 0) {
            return null;
        }

        int shard = position >> SC;
        int relativePos = position % RSC;

        long stamp = stampedLock.tryOptimisticRead();
        String[] subPos2ID = pos2ID[shard];
        String id = null;
        if (subPos2ID != null) {
            id = subPos2ID[relativePos];
        }
        if (id == null && !stampedLock.validate(stamp)) {
            stamp = stampedLock.readLock();
            try {
                subPos2ID = pos2ID[shard];
                if (subPos2ID == null) {
                    return null;
                }
                return subPos2ID[relativePos];
            } finally {
                stampedLock.unlock(stamp);
            }
        }
        return id;
    }

    /**
     * Batch form of getEntityID. Non-positive positions leave null in their slot and are not
     * counted as misses, so they alone never trigger the locked retry.
     */
    public String[] getEntityIDs(int[] positions) {
        if (positions == null) {
            return null;
        }

        int poses = positions.length;
        String[] ids = new String[poses];
        boolean foundNewPos = false;
        long stamp = stampedLock.tryOptimisticRead();
        for (int i = 0; i < poses; i++) {
            int position = positions[i];
            if (position <= 0) {
                continue;
            }

            int shard = position >> SC;
            int relativePos = position % RSC;

            String[] subPos2ID = pos2ID[shard];
            String id = null;
            if (subPos2ID != null) {
                id = subPos2ID[relativePos];
            }
            ids[i] = id;
            if (!foundNewPos && id == null) {
                foundNewPos = true;
            }
        }

        // 如果发现没有的position，重新查询一次，否则不需要查询
        if (foundNewPos && !stampedLock.validate(stamp)) {
            stamp = stampedLock.readLock();
            try {
                for (int i = 0; i < poses; i++) {
                    if (ids[i] != null) {
                        continue;
                    }

                    int position = positions[i];
                    if (position <= 0) {
                        continue;
                    }

                    int shard = position >> SC;
                    int relativePos = position % RSC;

                    String[] subPos2ID = pos2ID[shard];
                    if (subPos2ID != null) {
                        ids[i] = subPos2ID[relativePos];
                    }
                }
                return ids;
            } finally {
                stampedLock.unlock(stamp);
            }
        }

        return ids;
    }

    /**
     * Rejects a null ID or a non-positive position before locking. Otherwise it returns whether
     * the shard's ID-to-position map accepted the entry.
     */
    public boolean addPosition(String entityID, int position) {
        if (entityID == null || position <= 0) {
            return false;
        }

        long stamp = stampedLock.writeLock();
        try {
            return addPositionWithoutLock(entityID, position);
        } finally {
            stampedLock.unlock(stamp);
        }
    }

    /**
     * Adds every pair under a single write lock, so a reader whose stamp stays valid sees none of
     * the batch or all of it. Returns null when either array is null or their lengths differ.
     */
    public boolean[] addPositions(String[] entityIDs, int[] positions) {
        if (entityIDs == null || positions == null) {
            return null;
        }

        int size = entityIDs.length;
        if (size != positions.length) {
            return null;
        }
        boolean[] result = new boolean[size];

        long stamp = stampedLock.writeLock();
        try {
            for (int i = 0; i < size; i++) {
                result[i] = addPositionWithoutLock(entityIDs[i], positions[i]);
            }
        } finally {
            stampedLock.unlock(stamp);
        }

        return result;
    }

    int getShardNumber() {
        return shards;
    }

    /**
     * Returns the live array, not a copy; a later resize replaces the field, so a reference held
     * from before then no longer reflects new shards.
     */
    String[][] getPos2ID() {
        return pos2ID;
    }

    ShardedMap[] getId2Pos() {
        return id2Pos;
    }

    /**
     * Searches every shard's map in array order and returns the first hit, so lookup cost grows
     * with the number of shards. -1 means a null ID or no match. The caller supplies the locking.
     */
    private int getPositionWithoutLock(String entityID) {
        if (entityID == null) {
            return -1;
        }

        for (ShardedMap map : id2Pos) {
            if (map == null) {
                continue;
            }
            Integer p = map.getPosition(entityID);
            if (p != null) {
                return p;
            }
        }

        return -1;
    }

    private boolean addPositionWithoutLock(String entityID, int position) {
        // Each resize call grows the arrays by EXPANSION shards, until the position's shard fits.
        int shard = position >> SC;
        while (shard >= shards) {
            resize();
        }

        // The ID is stored in pos2ID before the map is updated, so it is written there even when
        // the target map is frozen and the method returns false.
        String[] subPos2ID = pos2ID[shard];
        if (subPos2ID == null) {
            subPos2ID = new String[RSC];
            pos2ID[shard] = subPos2ID;
        }
        int shardPosition = position % RSC;
        subPos2ID[shardPosition] = entityID;

        ShardedMap subId2Pos = id2Pos[shard];
        // A ConcurrentSkipListMap tolerates the unlocked optimistic reads that can run while this
        // write is in progress.
        if (subId2Pos == null) {
            Map<String, Integer> id2PosMap = new ConcurrentSkipListMap<>();
            subId2Pos = new ShardedMap(id2PosMap, false);
            id2Pos[shard] = subId2Pos;

            // 新分片建立后，前一个分片不再写入
            if (shard > 0) {
                ShardedMap lastSubId2Pos = id2Pos[shard - 1];
                if (lastSubId2Pos != null) {
                    lastSubId2Pos.setMapImmutable();
                }
            }
        }
        return subId2Pos.addPosition(entityID, position);
    }

    /**
     * Grows both arrays by EXPANSION (2) shards and copies the existing shard references; the new
     * slots stay null until they are written.
     */
    private void resize() {
        shards += EXPANSION;

        String[][] newPos2ID = new String[shards][];
        ShardedMap[] newId2Pos = new ShardedMap[shards];

        System.arraycopy(pos2ID, 0, newPos2ID, 0, pos2ID.length);
        System.arraycopy(id2Pos, 0, newId2Pos, 0, id2Pos.length);

        pos2ID = newPos2ID;
        id2Pos = newId2Pos;
    }

    // ------------------------------------------内部类------------------------------------------ //

    /**
     * entityID到position映射
     * 对外设计为：写单线程，读多线程
     */
    public static class ShardedMap {

        /** immutable标识 */
        private boolean immutable;
        private Map<String, Integer> id2Pos;

        private ShardedMap(Map<String, Integer> id2Pos, boolean immutable) {
            this.id2Pos = id2Pos;
            this.immutable = immutable;
        }

        public boolean isImmutable() {
            return immutable;
        }

        public Map<String, Integer> getId2Pos() {
            return id2Pos;
        }

        public Integer getPosition(String entityID) {
            return id2Pos.get(entityID);
        }

        public void setMapImmutable() {
            immutable = true;
        }

        /**
         * Once setMapImmutable has been called, returns false without storing. Otherwise it puts
         * the entry, replacing any earlier position for the same ID.
         */
        public boolean addPosition(String entityID, Integer pos) {
            if (immutable) {
                return false;
            }
            id2Pos.put(entityID, pos);

            return true;
        }

        /**
         * Builds the map for pos2ID indices offset through offset + length - 1, mapping each ID to
         * its absolute index. If the array covers the whole range, the result is a presized
         * HashMap marked immutable. If the array ends early, the indices that exist go into a
         * mutable ConcurrentSkipListMap. For an array of 10: offset 0, length 8 gives an immutable
         * map of 8 entries; offset 5, length 8 gives a mutable map of indices 5 to 9.
         */
        public static ShardedMap buildMap(String[] pos2ID, int offset, int length) {

            boolean immutable;
            Map<String, Integer> id2Pos;
            if (pos2ID.length >= offset + length) {
                immutable = true;
                id2Pos = new HashMap<>(length);
            } else {
                immutable = false;
                id2Pos = new ConcurrentSkipListMap<>();
            }

            for (int i = offset; i < Math.min(offset + length, pos2ID.length); i++) {
                id2Pos.put(pos2ID[i], i);
            }

            return new ShardedMap(id2Pos, immutable);
        }

    }

}
