/*
 * Term fixed to the $B field, whose valueOf refuses a null or empty value.
 */
package org.allenex.schema;

import com.google.common.base.Preconditions;

public class BooleanTerm extends Term {

  public static String FIELD_NAME = "$B";

  BooleanTerm(String value) {
    super(FIELD_NAME, value);
  }

  public static BooleanTerm valueOf(String value) {
    Preconditions.checkArgument(value != null && !value.isEmpty());
    return new BooleanTerm(value);
  }
}
