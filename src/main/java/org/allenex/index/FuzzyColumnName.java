/*
 * Adds no behavior to ColumnName; it passes family and qualifier straight through.
 */
package org.allenex.index;

/**
 * A column name whose qualifier matches partially, not exactly.
 */
public abstract class FuzzyColumnName extends ColumnName {

    protected FuzzyColumnName(byte[] family, byte[] qualifier) {
        super(family, qualifier);
    }
}
