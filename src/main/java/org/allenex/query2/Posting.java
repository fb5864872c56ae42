/*
 * Pairs a query with a bitmap that is supplied after construction.
 */
package org.allenex.query2;

import org.roaringbitmap.RoaringBitmap;

public class Posting {
    private Query q;
    private RoaringBitmap bitmap;

    public Posting(Query q) {
        this.q = q;
    }

    public void setBitmap(RoaringBitmap bitmap) {
        this.bitmap = bitmap;
    }

}
