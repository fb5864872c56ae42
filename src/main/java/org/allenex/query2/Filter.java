/*
 * Base for filters over an entity id bitmap; its package-private method limits subclasses to this
 * package.
 */
package org.allenex.query2;

import org.roaringbitmap.RoaringBitmap;

public abstract class Filter {
    abstract void filterEntityIdSet(RoaringBitmap entityIdSet);
}
