package org.allenex.index;

import java.util.Optional;

/**
 * A base index supporting seeking for target. One typical sorted index is B+ tree.
 * The underlying storage engine depends on the implementation
 */
public abstract class SortedIndex extends AutoIndex {
  /** Name of the index */
  protected final String name;
  /** Function to extract terms from the cell */
  protected final TermFetcher valueFetcher;
  /** Fields covered by the index */
  protected Optional<ColumnNames<?>> coveredFields;
  protected final boolean optional;
  /** Locality of the index */
  protected final boolean local;
  protected Optional<byte[][]> splits = Optional.empty();

  /**
   * coveredFields must be a non-null Optional, because getCoveredFields calls orElse on it; the
   * shown builders pass Optional.ofNullable.
   */
  protected SortedIndex(String name, IndexType type,
                        TermFetcher valueFetcher, Optional<ColumnNames<?>> coveredFields,
                        boolean optional, boolean local) {
    super(type);
    this.name = name;
    this.valueFetcher = valueFetcher;
    this.coveredFields = coveredFields;
    this.optional = optional;
    this.local = local;
  }

  public String getName() {
    return this.name;
  }

  public boolean isLocal() {
    return this.local;
  }

  public TermFetcher getValueFetcher() { return this.valueFetcher; }
  /**
   * Returns null, not an empty Optional, when no covered fields were set.
   */
  public ColumnNames<?> getCoveredFields() { return this.coveredFields.orElse(null); }
  public boolean isOptional() { return this.optional; }

  /**
   * B is the concrete builder type, so inherited setters return it through getThis() and calls can
   * be chained.
   */
  public static abstract class Builder<I extends AutoIndex, B extends IndexBuilder<I, B>>
      extends IndexBuilder<I, B> {
    /**
     * Unset flags stay false: the index is not local and not optional.
     */
    protected boolean local;
    /**
     * Stays null until set; the shown build() methods substitute NAME_VALUE_FETCHER.
     */
    protected TermFetcher termFetcher;
    protected ColumnNames<?> coveredFields;
    protected boolean optional;

    protected Builder(IndexType indexType) {
      super(indexType);
    }

    public B setLocal(boolean local) {
      this.local = local;
      return getThis();
    }

    public B setTermFetcher(TermFetcher fetcher) {
      this.termFetcher = fetcher;
      return getThis();
    }

    public B setCoveredColumns(ColumnNames<?> coveredColumns) {
      this.coveredFields = coveredColumns;
      return getThis();
    }

    public B setOptional(boolean optional) { this.optional = optional; return getThis(); }
  }
}
