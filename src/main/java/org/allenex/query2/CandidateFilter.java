/*
 * Restricts a result set to a fixed set of candidate entity ids.
 */
package org.allenex.query2;

import org.roaringbitmap.RoaringBitmap;

public class CandidateFilter extends Filter {
    protected RoaringBitmap candidateRoaringBitmap;

    public CandidateFilter(RoaringBitmap candidateRoaringBitmap) {
        this.candidateRoaringBitmap = candidateRoaringBitmap;
    }

    /**
     * Intersects in place: the passed bitmap keeps only ids that are also candidates, while the
     * candidate bitmap itself is left unchanged.
     */
    @Override
    public void filterEntityIdSet(RoaringBitmap entityIdSet) {
        entityIdSet.and(candidateRoaringBitmap);
    }
}
