package org.allenex.index;

import java.util.Optional;

import org.apache.hadoop.hbase.TableName;

/**
 * Request to create the index table
 */
public interface CreateIndexTableRequest {
  /**
   * Get the time to live limit of the index table. The returned value
   * should be forever or positive value with unit of seconds
   */
  Optional<Integer> getTimeToLive();

  /**
   * Get the splits of regions for index table creation.
   */
  Optional<byte[][]> getSplits();

  /**
   * Name of the user table that the index table belongs to; CreateInvertedIndexTable rejects null.
   */
  TableName getUserTable();
}
