/*
 * TermFetcher instance held as NAME_FETCHER. The untyped apply inherited from Function casts its
 * argument to Cell and forwards it to the Cell overload.
 */
package org.allenex.index;

import org.apache.hadoop.hbase.Cell;
import org.allenex.schema.BooleanTerm;

/**
 * A simple fetcher only returns column name
 */
public class ColumnNameFetcher implements TermFetcher {
  public BooleanTerm apply(Cell cell) {
    return null;
  }

  @Override
  public String toString() {
    return "ColumnNameFetcher";
  }

  /**
   * Any argument that is not a Cell fails here with a ClassCastException.
   */
  @Override
  public Object apply(Object o) {
    return apply((Cell) o);
  }
}
