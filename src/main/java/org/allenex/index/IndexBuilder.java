/*
 * Stores the index type and an optional name for subclasses to use in build. getThis casts to B
 * unchecked, which is correct only when each subclass names itself as B.
 */
package org.allenex.index;

/**
 * Base of the index builders. B is the concrete builder's own type, so chained setters keep it.
 */
public abstract class IndexBuilder<I extends AutoIndex, B extends IndexBuilder<I, B>> {
    protected final IndexType type;
    protected String name;

    protected IndexBuilder(IndexType type) {
        this.type = type;
    }

    public B setIndexName(String name) {
        this.name = name;
        return getThis();
    }

    @SuppressWarnings("unchecked")
    public B getThis() {
        return (B) this;
    }

    public abstract I build();
}
