/*
 * Chains filters in insertion order; because FilterList is itself a Filter, one list can be nested
 * inside another.
 */
package org.allenex.query2;

import java.util.ArrayList;
import java.util.List;

import org.roaringbitmap.RoaringBitmap;

/**
 * Filters applied in turn to a query's entity id set.
 */
public class FilterList extends Filter {
    private final List<Filter> filters = new ArrayList<>();

    public FilterList addFilter(Filter filter) {
        filters.add(filter);
        return this;
    }

    @Override
    public void filterEntityIdSet(RoaringBitmap entityIdSet) {
        // Each filter changes the same bitmap in place, and an empty list leaves the bitmap
        // untouched.
        for (Filter filter : filters) {
            filter.filterEntityIdSet(entityIdSet);
        }
    }
}
