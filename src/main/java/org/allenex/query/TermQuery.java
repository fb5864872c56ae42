/*
 * Base for leaf queries that look up one bitmap by a term and a field type. Equality and hashing
 * use both fields, and the overload that takes an executor just runs the single-lookup query.
 */
package org.allenex.query;

import com.google.common.base.Objects;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.allenex.common.Bytes;
import org.roaringbitmap.RoaringBitmap;
import org.welbevik.schema.FieldType;

public abstract class TermQuery extends QueryNode {
  private String term;
  private FieldType type;

  public TermQuery(String term, FieldType type) {
    this.term = term;
    this.type = type;
  }

  public String getTerm() {
    return term;
  }

  public FieldType getType() {
    return type;
  }

  /**
   * Changing the type changes hashCode, so a query must not be retyped while it sits in a
   * hash-based set.
   */
  public void setType(FieldType type) {
    this.type = type;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(term, type);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj instanceof TermQuery) {
      TermQuery other = (TermQuery) obj;
      return Objects.equal(term, other.term) && Objects.equal(type, other.type);
    }
    return false;
  }

  @Override
  public RoaringBitmap query(final TagBitmapInfo tagBitmapInfo, ExecutorService executor)
      throws IOException {
    return query(tagBitmapInfo);
  }

  /**
   * Encodes only the term; the type is not included.
   */
  public byte[] asBytes() {
    return Bytes.toBytes(term);
  }
}
