package org.allenex.index;

import java.util.List;

import org.allenex.common.Bytes;
import org.allenex.schema.InvertedField;
import org.allenex.types.DataType;

/**
 * A column name with values descriptor: an in-memory STRING field named after the qualifier,
 * the field name the qualifier-value extractor gives its terms.
 */
public class ColumnWithValues extends InvertedField {
  private ExplicitColumnName name;

  /**
   * Specify column name and values for a field
   */
  protected ColumnWithValues(ExplicitColumnName name, ColumnValues values) {
    super(Bytes.toString(name.getQualifier()), values, DataType.STRING, true);
    this.name = name;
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
}
