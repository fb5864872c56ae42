/*
 * Builds a TextIndex from a column and a value type. Setting the column also derives and sets a
 * default index name, and build checks that both values are present.
 */
package org.allenex.index;

import com.google.common.base.Preconditions;

/**
 * Builder of TextIndex
 */
public class TextIndexBuilder extends IndexBuilder<TextIndex, TextIndexBuilder> {
  private ColumnName column;
  private TextIndex.ValueType valueType;

  private TextIndexBuilder() {
    super(IndexType.TEXT);
  }

  public static TextIndexBuilder builder() {
    return new TextIndexBuilder();
  }

  public TextIndexBuilder setColumn(ColumnName column) {
    Preconditions.checkNotNull(column);
    Preconditions.checkNotNull(column.getFamily());
    Preconditions.checkNotNull(column.getQualifier());
    this.column = column;
    // Construct the index name from column name
    setIndexName(IndexUtils.createDefaultIndexName(IndexType.TEXT, column));
    return getThis();
  }

  public TextIndexBuilder setValueType(TextIndex.ValueType valueType) {
    this.valueType = valueType;
    return getThis();
  }

  @Override
  public TextIndexBuilder getThis() {
    return this;
  }

  /**
   * Throws NullPointerException if setColumn or setValueType was never called.
   */
  @Override
  public TextIndex build() {
    Preconditions.checkNotNull(column);
    Preconditions.checkNotNull(valueType);
    return new TextIndex(column, valueType);
  }

  public static enum IndexOptions {
    DOCS,
    DOCS_AND_FREQS,
    DOCS_AND_FREQS_AND_POSITIONS,
    DOCS_AND_FREQS_AND_POSITIONS_AND_OFFSETS
  }
}
