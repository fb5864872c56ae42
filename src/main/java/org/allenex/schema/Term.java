/*
 * Holds a trimmed field and value and builds a flat string and its bytes once, at construction.
 * The flat form omits the field when it equals the static default field; otherwise it joins field
 * and value with a colon. readFrom parses that form back, so changing the default field between
 * writing and reading changes how bare values are read.
 */
package org.allenex.schema;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.Objects;

import org.allenex.common.Bytes;

/**
 * Currently, only support an unanalyzed term
 */

public class Term {

  public static final String BOOLEAN_FIELD = "$B";
  public static final String DYNAMIC_FIELD = "$D";
  public static final String MACRO_FIELD = "$M";
  public static final String SPLIT_CHAR = ":";

  /**
   * Shared by all terms and read both at construction and in readFrom. Changing it does not alter
   * the flat form of terms already built.
   */
  public static String defaultField = BOOLEAN_FIELD;

  public static void setDefaultField(final String field) {
    defaultField = field;
  }

  String field;
  String value;
  String flatTerm;
  byte[] byteTerm;

  public static final int DEFAULT_TERM_PARTS = 2;

  Term(String field, String value) {
    this.field = field.trim();
    this.value = value.trim();
    this.flatTerm = buildFlatTerm();
    this.byteTerm = Bytes.toBytes(flatTerm);
  }

  public String getField() {
    return field;
  }

  public String getValue() {
    return value;
  }

  public String flatTerm() {
    return flatTerm;
  }

  /**
   * Example with default $B: field $B and value x give x; field color and value red give
   * color:red.
   */
  private String buildFlatTerm() {
    if (defaultField.equals(field)) {
      return value;
    }
    return field + SPLIT_CHAR + value;
  }

  public static Term valueOf(final String field, final String value) {
    Preconditions.checkNotNull(field);
    Preconditions.checkNotNull(value);
    return new Term(field, value);
  }

  public static Term valueOf(final ByteBuffer buffer) {
    Preconditions.checkArgument(buffer != null);
    final byte[] v = new byte[buffer.remaining()];
    buffer.get(v);
    // Splits on every colon and requires exactly two parts. A value containing a colon, or a
    // string like color: whose trailing empty part is dropped by split, fails with
    // IllegalStateException. This method always builds a plain Term.
    final String[] fv = Bytes.toString(v).split(SPLIT_CHAR);
    Preconditions.checkState(Term.DEFAULT_TERM_PARTS == fv.length, "Illegal term structure");
    return new Term(fv[0], fv[1]);
  }

  @Override
  public String toString() {
    return flatTerm();
  }

  public byte[] toBytes() {
    return byteTerm;
  }

  /**
   * Equality ignores the subclass, so a BooleanTerm equals a plain Term with the same field and
   * value.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (!(o instanceof Term))
      return false;
    final Term term = (Term) o;
    return Objects.equals(field, term.field) &&
        Objects.equals(value, term.value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(field, value);
  }

  /**
   * A string without a colon becomes a value in the default field, returned as a BooleanTerm when
   * that default is $B; for example, x becomes BooleanTerm x. With a colon, the two-part rule of
   * valueOf applies, and a $B field again yields a BooleanTerm.
   */
  public static Term readFrom(final byte[] value) {
    final String v = Bytes.toString(value);
    if (v.indexOf(SPLIT_CHAR) == -1) {
      if (defaultField.equals(BooleanTerm.FIELD_NAME)) {
        return new BooleanTerm(v);
      }
      return new Term(defaultField, v);
    }
    final String[] fv = v.split(SPLIT_CHAR);
    Preconditions.checkState(Term.DEFAULT_TERM_PARTS == fv.length, "Illegal term structure");
    final String f = fv[0];
    if (f.equals(BooleanTerm.FIELD_NAME)) {
      return new BooleanTerm(fv[1]);
    }
    return new Term(f, fv[1]);
  }
}
