/*
 * One clause of a compound query: the subquery, how it must occur, and its nesting priority and
 * position, which are stored in the sortable base class's level and position fields. Occur mirrors
 * Lucene's occur values, and the builder assembles a clause from parts set independently. Equality
 * and hashing use only occur and query, so clauses that differ only in priority or position
 * compare equal.
 */
package org.allenex.query2;

import com.google.common.base.Objects;

import org.apache.lucene.search.BooleanClause;

public class QueryClause extends SortableClause<QueryClause> {
    /**
     * 32767 is the largest short, the type used for priority and position.
     */
    public static final int    MAX_CLAUSES                 = 32767;
    public static final int    MIN_CLAUSES_IN_BOOLEANQUERY = 2;

    private Query      query;
    private Occur occur;

    public QueryClause(Query query, Occur occur, short priority, short position) {
        this.query = query;
        this.occur = occur;
        // Priority is kept in the inherited level field.
        this.level = priority;
        this.position = position;
    }

    public enum Occur {
        MUST, SHOULD, MUST_NOT;

        /**
         * FILTER is folded into MUST; any other value, including null, maps to null.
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

    public Query getQuery() {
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

    /**
     * Fields left unset stay null or 0, so a clause built without setPriority has priority 0.
     */
    public static class Builder {
        private Query query;
        private Occur   occur;
        private short    priority;
        private short    position;

        public Builder setQuery(Query query) {
            this.query = query;
            return this;
        }

        public Builder setOccur(Occur occur) {
            this.occur = occur;
            return this;
        }

        @Override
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

    @Override
    public int hashCode() {
        return Objects.hashCode(occur, query);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj instanceof QueryClause) {
            QueryClause other = (QueryClause)obj;
            return Objects.equal(occur, other.occur) && Objects.equal(query, other.query);
        } else {
            return false;
        }
    }

}
