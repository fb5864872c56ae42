/*
 * Only Builder writes the fields, setting them on one instance directly; outside code gets getters
 * only. Defaults are an empty condition, zero sizes and minimums, false flags, and null interest
 * tags, filter and macro map. Lists and maps are kept by reference, so one changed after being set
 * also changes the request.
 */
package org.welbevik.client;

import java.util.List;
import java.util.Map;

import org.allenex.filter.TFilter;

/**
 * A tag query over a tag host group, built with {@link Builder}. Each tag zone returns its count,
 * the counts of the interest tags among its matches, up to limit internal ids and the hosts of its
 * first firstPageSize matches. With minimumNumberShouldMatch, a host must match that many clauses
 * of the condition; with minimumScoreShouldMatch, the boosts of its matched tags must add up to
 * that score. Macro tags name sub-queries whose results the condition refers to as "$M:name".
 */
public class QueryRequest {
    /**
     * Empty rather than null by default, so a request built without a condition still carries a
     * string.
     */
    private String condition = "";
    private boolean countOnly;
    private int firstPageSize;
    private int limit;
    private int minimumNumberShouldMatch;
    private float minimumScoreShouldMatch;
    private boolean countOfGroups;
    private boolean scoreDynamicTag;
    private List<String> interestTags;
    private TFilter filter;
    /**
     * Values are full requests, so a macro tag can carry its own condition, filter and further
     * macro tags.
     */
    private Map<String, QueryRequest> macroTags;

    public String getCondition() {
        return condition;
    }

    public boolean isCountOnly() {
        return countOnly;
    }

    public int getFirstPageSize() {
        return firstPageSize;
    }

    public int getLimit() {
        return limit;
    }

    public int getMinimumNumberShouldMatch() {
        return minimumNumberShouldMatch;
    }

    public float getMinimumScoreShouldMatch() {
        return minimumScoreShouldMatch;
    }

    public boolean isCountOfGroups() {
        return countOfGroups;
    }

    public boolean isScoreDynamicTag() {
        return scoreDynamicTag;
    }

    public List<String> getInterestTags() {
        return interestTags;
    }

    public TFilter getFilter() {
        return filter;
    }

    public Map<String, QueryRequest> getMacroTags() {
        return macroTags;
    }

    /**
     * Each setter returns the builder for chaining and does no validation, so negative sizes or a
     * null condition are stored as given.
     */
    public static class Builder {
        private final QueryRequest request = new QueryRequest();

        public Builder setCondition(String condition) {
            request.condition = condition;
            return this;
        }

        public Builder setCountOnly(boolean countOnly) {
            request.countOnly = countOnly;
            return this;
        }

        public Builder setFirstPageSize(int firstPageSize) {
            request.firstPageSize = firstPageSize;
            return this;
        }

        public Builder setLimit(int limit) {
            request.limit = limit;
            return this;
        }

        public Builder setMinimumNumberShouldMatch(int minimumNumberShouldMatch) {
            request.minimumNumberShouldMatch = minimumNumberShouldMatch;
            return this;
        }

        public Builder setMinimumScoreShouldMatch(float minimumScoreShouldMatch) {
            request.minimumScoreShouldMatch = minimumScoreShouldMatch;
            return this;
        }

        public Builder setCountOfGroups(boolean countOfGroups) {
            request.countOfGroups = countOfGroups;
            return this;
        }

        public Builder setScoreDynamicTag(boolean scoreDynamicTag) {
            request.scoreDynamicTag = scoreDynamicTag;
            return this;
        }

        public Builder setInterestTags(List<String> interestTags) {
            request.interestTags = interestTags;
            return this;
        }

        public Builder setFilter(TFilter filter) {
            request.filter = filter;
            return this;
        }

        public Builder setMacroTags(Map<String, QueryRequest> macroTags) {
            request.macroTags = macroTags;
            return this;
        }

        /**
         * Returns this same instance rather than a copy, so setting more fields on the builder
         * afterwards also changes every request it already returned.
         */
        public QueryRequest build() {
            return request;
        }
    }
}
