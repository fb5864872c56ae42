/*
 * Maps an HBase Cell to a term of interest. It provides two shared instances, and both
 * sorted-index builders fall back to NAME_VALUE_FETCHER when no fetcher is set.
 */
package org.allenex.index;

import java.util.function.Function;

import org.apache.hadoop.hbase.Cell;
import org.allenex.schema.Term;

/**
 * Fetcher to extract terms of interests from row
 */
public interface TermFetcher<R> extends Function<Cell, R> {
  public static TermFetcher<Term> NAME_FETCHER = new ColumnNameFetcher();
  public static TermFetcher<Term> NAME_VALUE_FETCHER = new ColumnValueFetcher();

  public enum FetcherType {
    NAME_ONLY_FETCHER,
    NAME_VALUE_FETCHER

  }
}
