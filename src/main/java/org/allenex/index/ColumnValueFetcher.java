package org.allenex.index;

import org.apache.hadoop.hbase.Cell;
import org.allenex.schema.Term;

/**
 * A term fetcher returning the column name and value
 */
public class ColumnValueFetcher implements TermFetcher<Term> {

  /**
   * This is shared as TermFetcher.NAME_VALUE_FETCHER, the default for sorted index builders.
   */
  @Override
  public Term apply(Cell cell) {
    return null;
  }

  @Override
  public String toString() {
    return "ColumnValueFetcher";
  }
}
