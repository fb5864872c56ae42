/*
 * Maps a fixed set of column types to one-byte codes and converts values between their text form
 * and the byte form produced by the Bytes helper. Codes go out through getOrdinal and come back
 * through valueOf(byte). getDataType resolves a type name, and toString and toBytes are inverse
 * conversions chosen per constant.
 */
package org.allenex.types;

import org.allenex.common.Bytes;

public enum DataType {

  BOOL("BOOL", (byte)1),
  TINYINT("TINYINT", (byte)2), // single byte;
  SMALLINT("SMALLINT", (byte)3), // 2 bytes
  INT("INT", (byte)4), // 4 bytes
  BIGINT("BIGINT", (byte)5), // 8 bytes
  FLOAT("FLOAT", (byte)6), // 4 bytes
  DOUBLE("DOUBLE", (byte)7), // 8bytes
  STRING("STRING", (byte)8), // text string
  /**
   * NA is declared last, so its built-in ordinal() is 8 while its stored code is 0; persist
   * getOrdinal rather than ordinal().
   */
  NA("NA", (byte)0);
  // total 9 types

  private String name;
  private byte ordinal;

  private DataType(String name, byte ordinal) {
    this.name = name;
    this.ordinal = ordinal;
  }

  public byte getOrdinal() {
    return ordinal;
  }

  /**
   * Inverse of getOrdinal; a code outside 0..8, such as 9, returns null rather than throwing.
   */
  public static DataType valueOf(byte code) {
    switch(code) {
    case 0: return NA;
    case 1: return BOOL;
    case 2: return TINYINT;
    case 3: return SMALLINT;
    case 4: return INT;
    case 5: return BIGINT;
    case 6: return FLOAT;
    case 7: return DOUBLE;
    case 8: return STRING;
    default: return null;
    }
  }

  /**
   * Compares against the enum constant name case-insensitively, so "int" and "Int" both give INT.
   * NA has no branch here, so "NA", any unknown string and null all give null.
   */
  public static DataType getDataType(String type) {

    if (BOOL.name().equalsIgnoreCase(type)) {
      return BOOL;
    } else if (TINYINT.name().equalsIgnoreCase(type)) {
      return TINYINT;
    } else if (SMALLINT.name().equalsIgnoreCase(type)) {
      return SMALLINT;
    } else if (INT.name().equalsIgnoreCase(type)) {
      return INT;
    } else if (BIGINT.name().equalsIgnoreCase(type)) {
      return BIGINT;
    } else if (FLOAT.name().equalsIgnoreCase(type)) {
      return FLOAT;
    } else if (DOUBLE.name().equalsIgnoreCase(type)) {
      return DOUBLE;
    } else if (STRING.name().equalsIgnoreCase(type)) {
      return STRING;
    }
    return null;
  }

  /**
   * Decodes bytes stored for this type. TINYINT reads only value[0], so a longer array is accepted
   * and an empty one throws. NA returns null.
   */
  public String toString(byte[] value) {
    String strValue;
    switch(this) {
    case STRING:
      strValue = Bytes.toString(value);
      break;
    case INT:
      strValue = Integer.toString(Bytes.toInt(value));
      break;
    case BOOL:
      strValue = Boolean.toString(Bytes.toBoolean(value));
      break;
    case TINYINT:
      strValue = Byte.toString(value[0]);
      break;
    case SMALLINT:
      strValue = Short.toString(Bytes.toShort(value));
      break;
    case BIGINT:
      strValue = Long.toString(Bytes.toLong(value));
      break;
    case FLOAT:
      strValue = Float.toString(Bytes.toFloat(value));
      break;
    case DOUBLE:
      strValue = Double.toString(Bytes.toDouble(value));
      break;
    default:
      return null;
    }
    return strValue;
  }

  /**
   * Parses the text with the boxed type's valueOf, so non-numeric or out-of-range text throws
   * NumberFormatException; for example "200" fails for TINYINT, whose range is -128..127. BOOL
   * instead maps anything other than "true", in any case, to false.
   */
  public byte[] toBytes(String value) {
    byte[] byteValue;
    switch(this) {
    case STRING:
      byteValue = Bytes.toBytes(value);
      break;
    case INT:
      byteValue = Bytes.toBytes(Integer.valueOf(value).intValue());
      break;
    case BOOL:
      byteValue = Bytes.toBytes(Boolean.valueOf(value).booleanValue());
      break;
    case TINYINT:
      byteValue = new byte[] {Byte.valueOf(value)};
      break;
    case SMALLINT:
      byteValue = Bytes.toBytes(Short.valueOf(value).shortValue());
      break;
    case BIGINT:
      byteValue = Bytes.toBytes(Long.valueOf(value).longValue());
      break;
    case FLOAT:
      byteValue = Bytes.toBytes(Float.valueOf(value).floatValue());
      break;
    case DOUBLE:
      byteValue = Bytes.toBytes(Double.valueOf(value).doubleValue());
      break;
    default:
      return null;
    }
    return byteValue;
  }

}
