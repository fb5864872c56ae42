package org.allenex.index;

import java.util.List;

/**
 * A column name with values descriptor
 */
public class ColumnWithValues {
  private ExplicitColumnName name;
  private ColumnValues values;

  /**
   * Specify column name and values for a field
   */
  protected ColumnWithValues(ExplicitColumnName name, ColumnValues values) {
    this.name = name;
    this.values = values;
  }

  /**
   * Enumerable field whose possible values are the given strings.
   */
  public static ColumnWithValues enumField(byte[] family, byte[] qualifier,
                                    List<String> values) {
    ExplicitColumnName fieldName = ExplicitColumnName.
        valueOf(family, qualifier);
    ColumnValues fieldValues = ColumnValues.enumerableValues(values);
    return new ColumnWithValues(fieldName, fieldValues);
  }

  /**
   * Boolean field; no value list is supplied.
   */
  public static <V> ColumnWithValues booleanField(byte[] family, byte[] qualifier) {
    ExplicitColumnName fieldName = ExplicitColumnName.valueOf(family, qualifier);
    return new ColumnWithValues(fieldName, ColumnValues.booleanValue());
  }



  /**
   * Its values come from ColumnValues.dynamicValues() rather than a given list.
   */
  public static <V> ColumnWithValues dynamicField(byte[] family, byte[] qualifier) {
    ExplicitColumnName fieldName = ExplicitColumnName.valueOf(family, qualifier);
    return new ColumnWithValues(fieldName, ColumnValues.dynamicValues());
  }

  public ExplicitColumnName getName() { return name; }

  public ColumnValues getValues() { return values; }
}
