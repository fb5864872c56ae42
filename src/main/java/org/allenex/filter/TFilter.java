/*
 * Holds the tag host ids a tag query may return; the list is kept as given, not copied.
 */
package org.allenex.filter;

import java.util.List;

/**
 * Restricts a tag query to the given tag hosts: only they can be in its result.
 */
public class TFilter {
    private final List<String> tagHostIds;

    public TFilter(List<String> tagHostIds) {
        this.tagHostIds = tagHostIds;
    }

    public List<String> getTagHostIds() {
        return tagHostIds;
    }
}
