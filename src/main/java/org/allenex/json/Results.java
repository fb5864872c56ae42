/*
 * A mutable bean tree for one row query response: Results holds the totals and a list of Result
 * rows, and each Result holds a list of KeyValue cells. Setters store the given lists as they are,
 * and nothing checks that the count matches the number of rows.
 */
package org.allenex.json;

import java.util.List;

/**
 * JSON body of a row query response: total count, paging context, failed shards and the rows.
 */
public class Results {
  private int count;
  private long queryContextId;
  private List<Integer> failureShard;
  private List<Result> results;

  public int getCount() {
    return count;
  }

  public void setCount(int count) {
    this.count = count;
  }

  public long getQueryContextId() {
    return queryContextId;
  }

  public void setQueryContextId(long queryContextId) {
    this.queryContextId = queryContextId;
  }

  public List<Integer> getFailureShard() {
    return failureShard;
  }

  public void setFailureShard(List<Integer> failureShard) {
    this.failureShard = failureShard;
  }

  public List<Result> getResults() {
    return results;
  }

  public void setResults(List<Result> results) {
    this.results = results;
  }

  /**
   * One row: hex row key and its cells.
   */
  public static class Result {
    /**
     * The row key is kept as a string, hex per the class comment, not as raw bytes.
     */
    private String row;
    private List<KeyValue> columns;

    public String getRow() {
      return row;
    }

    public void setRow(String row) {
      this.row = row;
    }

    public List<KeyValue> getColumns() {
      return columns;
    }

    public void setColumns(List<KeyValue> columns) {
      this.columns = columns;
    }
  }

  /**
   * One cell: family, qualifier and value.
   */
  public static class KeyValue {
    /**
     * Family, qualifier and value are all strings, so the cell bytes must already be encoded as
     * text before they are set here.
     */
    private String f;
    private String q;
    private String v;

    public String getF() {
      return f;
    }

    public void setF(String f) {
      this.f = f;
    }

    public String getQ() {
      return q;
    }

    public void setQ(String q) {
      this.q = q;
    }

    public String getV() {
      return v;
    }

    public void setV(String v) {
      this.v = v;
    }
  }
}
