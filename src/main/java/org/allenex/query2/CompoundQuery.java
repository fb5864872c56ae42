/*
 * Holds the clauses of a boolean group plus a filter list, with a builder that collects clauses
 * and can replace the freshly created filter list. Equality and hashing look only at the clause
 * list, so two queries with the same clauses but different filters are equal.
 */
package org.allenex.query2;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class CompoundQuery implements Query {
    public static final int MINIMUM_CLAUSES = 2;
    private List<QueryClause> clauses;
    private FilterList filterList = new FilterList();

    /**
     * Keeps the given list itself rather than a copy, so later changes to it show through
     * clauses().
     */
    public CompoundQuery(List<QueryClause> clauses) {
        this.clauses = clauses;
    }

    public List<QueryClause> clauses() {
        return clauses;
    }

    public void setFilterList(FilterList filterList) {
        this.filterList = filterList;
    }

    public FilterList getFilterList() {
        return filterList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CompoundQuery that = (CompoundQuery) o;

        return Objects.equals(clauses, that.clauses);
    }

    @Override
    public int hashCode() {
        return Objects.hash(clauses);
    }

    public static class Builder {
        private final List<QueryClause> clauses;
        private FilterList filterList;

        /**
         * A positive size presizes the list; zero or a negative size falls back to the default
         * capacity.
         */
        public Builder(int clauseSize) {
            if (clauseSize > 0) {
                clauses = new ArrayList<>(clauseSize);
            } else {
                clauses = new ArrayList<>();
            }
        }

        /**
         * Adopts the caller's list directly, so clauses added through the builder also appear in
         * that list; null starts an empty one.
         */
        public Builder(List<QueryClause> clauses) {
            if (clauses != null) {
                this.clauses = clauses;
            } else {
                this.clauses = new ArrayList<>();
            }
        }

        public Builder add(QueryClause clause) {
            clauses.add(clause);
            return this;
        }

        public Builder setFilter(FilterList filterList) {
            this.filterList = filterList;
            return this;
        }

        /**
         * Without setFilter, the query keeps its own freshly created FilterList rather than null.
         */
        public CompoundQuery build() {
            CompoundQuery compoundQuery = new CompoundQuery(clauses);
            if (filterList != null) {
                compoundQuery.setFilterList(filterList);
            }
            return compoundQuery;
        }
    }
}
