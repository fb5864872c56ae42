/*
 * Holds either one ExplicitColumnName or an immutable list of them. The boolean flag tells callers
 * whether get returns a single name or a list. Instances come only from the valueOf factories or
 * the Builder, because the constructors are private. The two entry points classify a one-element
 * list differently.
 */
package org.allenex.index;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

/**
 * A single column name or a list of column names
 * @param <T> Specify either ExplicitColumnName or list of them
 */
public class ColumnNames<T>  {
  private boolean singleColumn;
  private T nameOrNameList;

  private ColumnNames(T nameOrNameList, boolean singleColumn) {
    this.nameOrNameList = nameOrNameList;
    this.singleColumn = singleColumn;
  }

  public T get() { return nameOrNameList; }
  public boolean isSingleColumn() { return singleColumn; }

  /**
   * Always returns MultipleColumns, even for a one-element list, so isSingleColumn is false in
   * that case. The Guava copy keeps the result from changing when the caller later edits its list.
   */
  public static MultipleColumns valueOf(List<ExplicitColumnName> columns) {
    if (columns == null || columns.size() == 0) {
      throw new IllegalArgumentException("Empty ColumnName list");
    }
    List<ExplicitColumnName> copyColumns = ImmutableList.copyOf(columns);
    return new MultipleColumns(copyColumns);
  }

  /**
   * No null check is made here, so a null column yields a SingleColumn whose get returns null.
   */
  public static SingleColumn valueOf(ExplicitColumnName column) {
    return new SingleColumn(column);
  }

  public static class MultipleColumns extends ColumnNames<List<ExplicitColumnName>> {
    private MultipleColumns(List<ExplicitColumnName> columns) {
      super(columns, false);
    }
  }

  public static class SingleColumn extends ColumnNames<ExplicitColumnName> {
    private SingleColumn(ExplicitColumnName column) {
      super(column, true);
    }
  }

  public static Builder newBuilder() { return new Builder(); }

  /**
   * A builder of ColumnNames
   */
  public static class Builder {
    private List<ExplicitColumnName> columns;

    public Builder add(ExplicitColumnName column) {
      if (this.columns == null) {
        this.columns = new ArrayList<ExplicitColumnName>();
      }
      this.columns.add(column);
      return this;
    }

    public Builder setColumns(List<ExplicitColumnName> columns) {
      this.columns = columns;
      return this;
    }

    /**
     * Chooses the subtype from the size: one column gives a SingleColumn, while two or more are
     * copied into an immutable MultipleColumns. For example, adding a:x and then b:y gives a
     * MultipleColumns of two names, and later add calls do not change that list.
     */
    public ColumnNames<?> build() {
      if (this.columns == null || this.columns.size() == 0) {
        throw new IllegalArgumentException("Empty ColumnName list");
      }
      if (this.columns.size() == 1) {
        return new SingleColumn(this.columns.get(0));
      }
      List<ExplicitColumnName> columns = ImmutableList.copyOf(this.columns);
      return new MultipleColumns(columns);
    }
  }
}
