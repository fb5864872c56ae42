package org.apache.hadoop.hbase.regionserver;

/**
 * Store engine of the index family (I) of the lemon index tables, named by
 * IndexUtils.getInvertedIndexTableDescriptor. Posting cells are plain HBase cells, so it stores,
 * flushes and compacts them as the default engine does.
 */
public class PostingStoreEngine extends DefaultStoreEngine {
}
