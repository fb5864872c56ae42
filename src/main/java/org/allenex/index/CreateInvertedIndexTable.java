/*
 * Implements the request to create an inverted index table for a user table. Each constructor
 * requires the table name and keeps a positive time to live. The first constructor records a
 * region count, and the second records explicit split keys. The other option in each case stays at
 * its default.
 */
package org.allenex.index;

import com.google.common.base.Preconditions;

import java.util.Optional;

import org.apache.hadoop.hbase.TableName;

/**
 * Request to create an index table
 */
public class CreateInvertedIndexTable implements CreateIndexTableRequest {
  private TableName userTable;
  /**
   * Stays -1 unless a positive value is passed, so 0 or -5 leaves it at -1.
   */
  private Optional<Integer> timeToLive = Optional.of(-1);
  /**
   * Only a count above 1 is kept. A count of 1 or less leaves -1, and the split constructor never
   * changes it.
   */
  private Optional<Integer> regions = Optional.of(-1);
  private Optional<byte[][]> splits = Optional.empty();

  public CreateInvertedIndexTable(TableName table, int timeToLive, int regions) {
    Preconditions.checkNotNull(table, "User table name is null");
    this.userTable = table;
    if (timeToLive > 0) {
      this.timeToLive = Optional.of(timeToLive);
    }
    if (regions > 1) {
      this.regions = Optional.of(regions);
    }
  }

  public CreateInvertedIndexTable(TableName table, int timeToLive, byte[][] splits) {
    Preconditions.checkNotNull(table, "User table name is null");
    this.userTable = table;
    if (timeToLive > 0) {
      this.timeToLive = Optional.of(timeToLive);
    }
    // A null array becomes an empty Optional, the same as the default.
    this.splits = Optional.ofNullable(splits);
  }

  @Override
  public Optional<Integer> getTimeToLive() {
    return this.timeToLive;
  }

  @Override
  public Optional<byte[][]> getSplits() {
    return this.splits;
  }

  @Override
  public TableName getUserTable() {
    return this.userTable;
  }

  public Optional<Integer> getRegions() {
    return this.regions;
  }
}
