/*
 * Pairs each index kind with a one-byte code from LemonConstants, readable through getValue; the
 * values themselves are defined there.
 */
package org.allenex.index;

import org.allenex.common.LemonConstants;

/**
 * Kinds of index, each with its one-byte code (the LemonConstants *_INDEX_CODE values).
 */
public enum IndexType {
    SIMPLE(LemonConstants.SIMPLE_INDEX_CODE),
    COMPOUND(LemonConstants.COMPOUND_INDEX_CODE),
    BITMAP(LemonConstants.BITMAP_INDEX_CODE),
    TEXT(LemonConstants.TEXT_INDEX_CODE);

    private final byte value;

    IndexType(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
