/*
 * Wraps one schema Term with a mutable weight and filter list, and answers the field, value and
 * flat term from that term. The wildcard checks compare against "*" exactly, so a query matches
 * every entity only when both its field and its value are "*".
 */
package org.allenex.query2;

import java.util.Objects;

import org.allenex.schema.Term;

/**
 * A query of one term, with an optional weight (boost). The value "*" stands for every value of
 * the field, and "*:*" for every entity.
 */
public class FieldQuery implements Query {
    public static final float DEFAULT_WEIGHT = 1.0f;
    public static final String WILDCARD = "*";

    private final Term term;
    private float weight = DEFAULT_WEIGHT;
    private FilterList filterList;

    public FieldQuery(Term term) {
        this.term = term;
    }

    public String flatTerm() {
        return term.flatTerm();
    }

    public String getField() {
        return term.getField();
    }

    public String getValue() {
        return term.getValue();
    }

    /**
     * The field and the separator, the common prefix of the field's terms.
     */
    public String getFieldAndSplit() {
        return term.getField() + Term.SPLIT_CHAR;
    }

    public boolean isWildcardValue() {
        return WILDCARD.equals(term.getValue());
    }

    public boolean isAllEntity() {
        return WILDCARD.equals(term.getField()) && isWildcardValue();
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    @Override
    public void setFilterList(FilterList filterList) {
        this.filterList = filterList;
    }

    @Override
    public FilterList getFilterList() {
        return filterList;
    }

    /**
     * The weight takes part, so "a^2 OR a" keeps both clauses.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FieldQuery that = (FieldQuery) o;
        // Float.compare is used, so two NaN weights count as equal while 0.0 and -0.0 do not; the
        // filter list takes no part in equality.
        return Float.compare(weight, that.weight) == 0 && Objects.equals(term, that.term);
    }

    @Override
    public int hashCode() {
        // Uses the same two members as equals, so a weight change alters the hash; set the weight
        // before the query is used as a map key.
        return Objects.hash(term, weight);
    }

    @Override
    public String toString() {
        // The comparison is on exact floats: a weight of 2 prints the flat term then "^2.0", while
        // 1.0 prints the flat term alone.
        return weight == DEFAULT_WEIGHT ? flatTerm() : flatTerm() + "^" + weight;
    }
}
