/*
 * Exposes HBase's Murmur hash through one shared instance of this subclass, created when the class
 * loads.
 */
package org.allenex.common;

/**
 * HBase's 32-bit Murmur hash, with a getInstance typed to this class.
 */
public class MurmurHash extends org.apache.hadoop.hbase.util.MurmurHash {

    private static final MurmurHash INSTANCE = new MurmurHash();

    public static MurmurHash getInstance() {
        return INSTANCE;
    }
}
