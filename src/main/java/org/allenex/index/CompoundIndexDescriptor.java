/*
 * Describes a COMPOUND sorted index over two or more columns. The Builder collects the name,
 * columns, fetcher, covered columns and flags, checks them, and then passes them through
 * SortedIndex. Covered fields are stored as an Optional, so getCoveredFields returns null when
 * none were set.
 */
package org.allenex.index;

import com.google.common.base.Preconditions;

import java.util.Optional;

/**
 * Index descriptor for a list of fields
 */
public class CompoundIndexDescriptor extends SortedIndex {
  /** The indexed field list */
  private final ColumnNames<?> fieldNames;


  protected CompoundIndexDescriptor(String name, ColumnNames<?> fieldNames,
                                 TermFetcher valueFetcher,
                                 Optional<ColumnNames<?>> coveredFields,
                                 boolean optional,
                                 boolean local) {
    super(name, IndexType.COMPOUND, valueFetcher, coveredFields, optional, local);
    this.fieldNames = fieldNames;
  }

  public ColumnNames<?> getFieldNames() { return this.fieldNames; }

  public static Builder builder() { return new Builder(); }

  /**
   * Builder of CompoundIndexDescriptor
   */
  public static class Builder
      extends SortedIndex.Builder<CompoundIndexDescriptor, CompoundIndexDescriptor.Builder> {
    private ColumnNames<?> columnNames;

    private Builder() {
      super(IndexType.COMPOUND);
    }

    public Builder setFieldNames(ColumnNames<?> columnNames) {
      this.columnNames = columnNames;
      return getThis();
    }

    /**
     * The checks run in this order: name, column set, then multi-column. A missing value throws
     * NullPointerException, and a SingleColumn throws IllegalStateException. For example,
     * ColumnNames.valueOf with a one-element list is accepted, because it is MultipleColumns, but
     * a Builder with one add is rejected. The default fetcher is written into the builder's own
     * field, so later builds keep it.
     */
    @Override
    public CompoundIndexDescriptor build() {
      Preconditions.checkNotNull(this.name);
      Preconditions.checkNotNull(this.columnNames);
      Preconditions.checkState(!this.columnNames.isSingleColumn(),
          "Build index on single column should use SimpleIndex instead of CompoundIndex");
      if (this.termFetcher == null) {
        this.termFetcher = TermFetcher.NAME_VALUE_FETCHER;
      }
      return new CompoundIndexDescriptor(this.name, this.columnNames, this.termFetcher,
          Optional.ofNullable(this.coveredFields), this.optional, this.local);
    }
  }
}
