package org.allenex.query2;

/**
 * A query that carries a list of filters.
 * Implemented by field queries and compound queries.
 */
public interface Query {
    /**
     * SimpleQueryOptimizer sets this for scoring and sequential plans.
     */
    void setFilterList(FilterList filterList);
    FilterList getFilterList();
}
