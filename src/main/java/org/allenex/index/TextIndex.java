/*
 * Describes a TEXT index on one column and the type of the values it holds. Both values are fixed
 * by the constructor, which TextIndexBuilder calls after checking them.
 */
package org.allenex.index;

/**
 * Inverted index
 */
public class TextIndex extends InvertedIndex {
  private ColumnName column;
  private ValueType valueType;

  protected TextIndex(ColumnName column, ValueType valueType) {
    super(IndexType.TEXT);
    this.column = column;
    this.valueType = valueType;
  }

  public ColumnName getColumn() {
    return column;
  }

  public ValueType getValueType() {
    return valueType;
  }

  public static enum ValueType {
    INT, LONG, TEXT, STRING,
    FLOAT, DOUBLE
  }
}
