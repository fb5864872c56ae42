/*
 * A term under the inherited MACRO_FIELD whose value is the macro name.
 */
package org.allenex.schema;

import com.google.common.base.Preconditions;

public class MacroTerm extends Term {

  public static final String FIELD_NAME = MACRO_FIELD;

  MacroTerm(String value) {
    super(FIELD_NAME, value);
  }

  public static MacroTerm valueOf(String value) {
    // A null or empty name throws IllegalArgumentException.
    Preconditions.checkArgument(value != null && !value.isEmpty());
    return new MacroTerm(value);
  }
}
