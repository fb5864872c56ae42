/*
 * Adds an int value id to a Term; the constructor is package-private, so code outside the package
 * uses the two factories.
 */
package org.allenex.schema;

/**
 * A term of a cached field with the value id MetaCoprocessor gave it. An enum value flattens to
 * "field:value"; a boolean field is a BooleanTerm-style term whose flat form is the field name.
 */
public class CachableTerm extends Term {

    private int valueId;

    CachableTerm(int valueId, String field, String value) {
        super(field, value);
        this.valueId = valueId;
    }

    public static CachableTerm enumTerm(int valueId, String field, String value) {
        return new CachableTerm(valueId, field, value);
    }

    public static CachableTerm boolTerm(int valueId, String field) {
        // The boolean field's name becomes the term value under BooleanTerm.FIELD_NAME, so all
        // boolean fields share one term field.
        return new CachableTerm(valueId, BooleanTerm.FIELD_NAME, field);
    }

    public int getValueId() {
        return valueId;
    }
}
