/*
 * Adds nothing to AutoIndex beyond passing the type through.
 */
package org.allenex.index;

/**
 * Base of the indexes that map terms to entities.
 */
public abstract class InvertedIndex extends AutoIndex {

    protected InvertedIndex(IndexType type) {
        super(type);
    }
}
