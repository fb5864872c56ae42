/*
 * Carries the outcome of writing one row: the row key, the terms it produced, whether the write
 * was accepted and whether the row is to be unindexed.
 */
package org.allenex.shard;

import java.util.List;

public class WriteStatus {
    private byte[] row;
    private List<byte[]> terms;
    /**
     * Starts false; callers set it through the chainable `setAccept`.
     */
    private boolean accept;
    private boolean unindex;

    /**
     * Leaves `unindex` false.
     */
    public WriteStatus(byte[] row, List<byte[]> terms) {
        this.row = row;
        this.terms = terms;
    }

    public WriteStatus(byte[] row, List<byte[]> terms, boolean unindex) {
        this.row = row;
        this.terms = terms;
        this.unindex = unindex;
    }

    public boolean isAccept() {
        return accept;
    }

    public WriteStatus setAccept(boolean accept) {
        this.accept = accept;
        return this;
    }

    public byte[] getRow() {
        return row;
    }

    public List<byte[]> getTerms() {
        return terms;
    }

    public boolean isUnindex() {
        return unindex;
    }

    public WriteStatus setUnindex(boolean unindex) {
        this.unindex = unindex;
        return this;
    }
}
