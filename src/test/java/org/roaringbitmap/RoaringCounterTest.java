/*
 * Checks that RoaringCounter.nativeCount, run over a bitmap whose only value was removed and a
 * bitmap spanning two containers, counts only the values still present.
 */
package org.roaringbitmap;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import com.carrotsearch.hppc.IntIntHashMap;
import org.junit.Test;

/**
 * Per-id counts over the containers of several bitmaps.
 */
public class RoaringCounterTest {

    @Test
    public void nativeCountSkipsKeysOfRemovedContainers() {
        RoaringBitmap a = RoaringBitmap.bitmapOf(7);
        a.remove(7);
        RoaringBitmap b = RoaringBitmap.bitmapOf(1, 2, 3 << 16);

        IntIntHashMap count = RoaringCounter.nativeCount(Arrays.asList(a, b));

        // The three keys are 1, 2 and 3 << 16 from b. The value 7, removed from a, gets no entry.
        assertEquals(3, count.size());
        assertEquals(1, count.get(1));
        assertEquals(1, count.get(3 << 16));
    }
}
