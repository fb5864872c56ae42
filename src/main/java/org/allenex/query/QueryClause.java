/*
 * Pairs a query node with an Occur that tells CompoundQuery whether to intersect, subtract or
 * union its bitmap. It also carries a priority and a position inherited from SortableClause, which
 * are used for ordering. The nested Occur enum maps Lucene's BooleanClause.Occur onto these three
 * operators. Clauses are built directly or through the fluent Builder.
 */
package org.allenex.query;

import com.google.common.base.Objects;

import org.apache.lucene.search.BooleanClause;

public class QueryClause extends SortableClause<QueryClause> {
  /**
   * Priority and position are shorts, so this equals the largest value they can hold, 32767.
   */
  public static final int MAX_CLAUSES = Short.MAX_VALUE;
  public static final int MIN_CLAUSES_IN_BOOLEANQUERY = 2;

  /** Specifies how clauses are to occur in matching documents. */
  public enum Occur {
    /** Use this operator for clauses that must appear in the matching documents. */
    MUST,

    /** Use this operator for clauses that should appear in the matching documents. */
    SHOULD,

    /** Use this operator for clauses that must not appear in the matching documents. */
    MUST_NOT;

    /**
     * FILTER maps to MUST because both only require a match. Any other input, including null,
     * gives null.
     */
    public static Occur valueOf(BooleanClause.Occur occur) {
      if (BooleanClause.Occur.MUST.equals(occur) || BooleanClause.Occur.FILTER.equals(occur)) {
        return MUST;
      } else if (BooleanClause.Occur.SHOULD.equals(occur)) {
        return SHOULD;
      } else if (BooleanClause.Occur.MUST_NOT.equals(occur)) {
        return MUST_NOT;
      } else {
        return null;
      }
    }
  }

  private QueryNode query;
  private Occur occur;

  /**
   * The priority is stored as the level that compareTo orders by.
   */
  public QueryClause(QueryNode query, Occur occur, short priority, short position) {
    this.query = query;
    this.occur = occur;
    this.level = priority;
    this.position = position;
  }

  public QueryNode getQuery() {
    return query;
  }

  public Occur getOccur() {
    return occur;
  }

  public boolean isProhibited() {
    return Occur.MUST_NOT == occur;
  }

  public boolean isRequired() {
    return Occur.MUST == occur;
  }

  public boolean isShouldSatisfied() {
    return Occur.SHOULD == occur;
  }

  public static class Builder {
    private QueryNode query;
    private Occur occur;
    private short priority;
    private short position;

    public Builder setQuery(QueryNode query) {
      this.query = query;
      return this;
    }

    public Builder setOccur(Occur occur) {
      this.occur = occur;
      return this;
    }

    public int hashCode() {
      return super.hashCode();
    }

    public Builder setPriority(short priority) {
      this.priority = priority;
      return this;
    }

    public Builder setPosition(short position) {
      this.position = position;
      return this;
    }

    public QueryClause build() {
      return new QueryClause(query, occur, priority, position);
    }
  }

  /**
   * Only occur and query take part in hashing and equality; priority and position are ignored, so
   * copies with a different position compare equal.
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(occur, query);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj instanceof QueryClause) {
      QueryClause other = (QueryClause)obj;
      return Objects.equal(occur, other.occur) && Objects.equal(query, other.query);
    }
    return false;
  }
}
