/*
 * Describes a sorted index on exactly one explicit column. The Builder checks the name and column
 * and defaults the term fetcher, then hands everything to SortedIndex. Equality and hashing depend
 * only on the indexed column.
 */
package org.allenex.index;

import com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.Optional;

/**
 * Index descriptor describing a single column
 */
public class SimpleIndexDescriptor extends SortedIndex {
  /** Indexed column name */
  private final ExplicitColumnName fieldName;

  protected SimpleIndexDescriptor(String name, ExplicitColumnName fieldName,
                                  TermFetcher valueFetcher,
                                  Optional<ColumnNames<?>> coveredColumns,
                                  boolean optional,
                                  boolean local) {
    super(name, IndexType.SIMPLE, valueFetcher, coveredColumns, optional, local);
    this.fieldName = fieldName;
  }

  public ExplicitColumnName getFieldName() {
    return fieldName;
  }

  /**
   * Matches on class and fieldName alone, so two descriptors on the same column with different
   * names, fetchers or locality are equal. hashCode uses the same single field to stay consistent.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    SimpleIndexDescriptor that = (SimpleIndexDescriptor) o;
    return Objects.equals(fieldName, that.fieldName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(fieldName);
  }

  public static Builder builder() { return new Builder(); }

  /**
   * Builder of SimpleIndexDescriptor
   */
  public static class Builder
      extends SortedIndex.Builder<SimpleIndexDescriptor, SimpleIndexDescriptor.Builder> {
    private ExplicitColumnName fieldName;

    private Builder() {
      super(IndexType.COMPOUND);
    }

    public Builder setFieldName(ExplicitColumnName fieldName) {
      this.fieldName = fieldName;
      return getThis();
    }

    /**
     * The name and column are required, and either one missing throws NullPointerException. With
     * no fetcher set, NAME_VALUE_FETCHER is stored in the builder and used. Covered columns left
     * unset become an empty Optional.
     */
    @Override
    public SimpleIndexDescriptor build() {
      Preconditions.checkNotNull(this.name);
      Preconditions.checkNotNull(this.fieldName);
      if (this.termFetcher == null) {
        this.termFetcher = TermFetcher.NAME_VALUE_FETCHER;
      }
      return new SimpleIndexDescriptor(this.name, this.fieldName,
          this.termFetcher, Optional.ofNullable(this.coveredFields), this.optional, this.local);
    }
  }
}
