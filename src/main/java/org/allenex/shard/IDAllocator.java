/*
 * Maps byte-array keys to int ids without storing the keys. Each key is hashed with MurmurHash
 * under two seeds, and each hash is a key in its own IntIntHashMap. A lookup succeeds only when
 * both maps return the same nonzero id, so a collision in one hash alone does not produce a false
 * hit.
 */
package org.allenex.shard;

import com.carrotsearch.hppc.IntIntHashMap;

import org.allenex.common.MurmurHash;

public class IDAllocator {

    private final static int ILLEGAL_ID = -1;
    private final static int SEED1 = 111111111;
    private final static int SEED2 = 999999999;
    private final static int MAX = 10240000;
    private IntIntHashMap key2IdMap1;
    private IntIntHashMap key2IdMap2;
    private MurmurHash hash;

    public boolean contains(byte[] key) {
        return ILLEGAL_ID != idOf(key);
    }

    public void add(byte[] key, int id) {
        key2IdMap1.put(hash.hash(key, 0, key.length, SEED1), id);
        key2IdMap2.put(hash.hash(key, 0, key.length, SEED2), id);
    }

    /**
     * HPPC's get returns 0 for a missing key, so a stored id of 0 reads as absent and yields -1.
     */
    public int idOf(byte[] key) {
        int h1 = hash.hash(key, 0, key.length, SEED1);
        int id1 = key2IdMap1.get(h1);
        if (id1 == 0) {
            return ILLEGAL_ID;
        }

        // 两个种子的哈希都命中同一个id才认为存在
        int h2 = hash.hash(key, 0, key.length, SEED2);
        int id2 = key2IdMap2.get(h2);

        return id1 == id2 ? id1 : ILLEGAL_ID;
    }

    public IDAllocator() {
        this.key2IdMap1 = new IntIntHashMap(MAX);
        this.key2IdMap2 = new IntIntHashMap(MAX);
        this.hash = MurmurHash.getInstance();
    }

    int size1() {
        return this.key2IdMap1.size();
    }

    int size2() {
        return this.key2IdMap2.size();
    }
}
