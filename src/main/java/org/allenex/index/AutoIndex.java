/*
 * Records the index type fixed at construction; each subclass passes its own IndexType up.
 */
package org.allenex.index;

/**
 * Base of every index descriptor: an index of some type kept up to date with its table.
 */
public abstract class AutoIndex {
    private final IndexType type;

    protected AutoIndex(IndexType type) {
        this.type = type;
    }

    public IndexType getType() {
        return type;
    }
}
