/*
 * Counts, for each integer id, how many of a group of roaring bitmaps contain it, optionally
 * weighted per bitmap. simpleCount and weightedCount first OR all inputs into one union, let a
 * FilterList act on that union, and then AND each input with it so only ids left in the union are
 * tallied. simpleCount2 skips the union and filter, and nativeCount walks the bitmaps' internal
 * containers directly. Every result is an IntIntHashMap from id to count.
 */
package org.roaringbitmap;

import com.carrotsearch.hppc.IntIntHashMap;
import com.carrotsearch.hppc.ShortHashSet;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.allenex.query2.FieldQuery;
import org.allenex.query2.FilterList;

public class RoaringCounter {

  public static IntIntHashMap simpleCount(Collection<RoaringBitmap> bitmaps) {
    return simpleCount(bitmaps, null);
  }

  /**
   * Example: inputs {1,2} and {2,3} give 1→1, 2→2, 3→1. count.get returns 0 for an absent id, so
   * the first hit stores 1. The map is sized to the union's cardinality, an upper bound on the
   * number of distinct keys.
   */
  public static IntIntHashMap simpleCount(Collection<RoaringBitmap> bitmaps, FilterList filterList) {
    RoaringBitmap result = FastAggregation.or(bitmaps.iterator());
    if (filterList != null) {
      filterList.filterEntityIdSet(result);
    }
    IntIntHashMap count = new IntIntHashMap(result.getCardinality());
    for (RoaringBitmap bitmap : bitmaps) {
      RoaringBitmap middle = RoaringBitmap.and(bitmap, result);
      Iterator<Integer> iter = middle.iterator();
      while (iter.hasNext()) {
        Integer id = iter.next();
        int v = count.get(id);
        count.put(id, ++v);
      }
    }
    return count;
  }
  
  public static IntIntHashMap weightedCount(Map<FieldQuery, RoaringBitmap> bitmaps) {
    return weightedCount(bitmaps, null);
  }

  public static IntIntHashMap weightedCount(Map<FieldQuery, RoaringBitmap> bitmaps, FilterList filterList) {
    RoaringBitmap result = FastAggregation.or(bitmaps.values().iterator());
    if (filterList != null) {
      filterList.filterEntityIdSet(result);
    }
    IntIntHashMap count = new IntIntHashMap(result.getCardinality());

    for (Map.Entry<FieldQuery, RoaringBitmap> e : bitmaps.entrySet()) {
      FieldQuery fq = e.getKey();
      // Weights are scaled by 100 and truncated to int, so a weight of 0.5 adds 50 and 0.257 adds
      // 25 for each matching bitmap.
      int weight = (int)(fq.getWeight() * 100.0F);
      RoaringBitmap rb = e.getValue();
      RoaringBitmap middle = RoaringBitmap.and(rb, result);
      Iterator<Integer> iter = middle.iterator();
      while (iter.hasNext()) {
        Integer id = iter.next();
        int v = count.get(id);
        count.put(id, v + weight);
      }
    }
    
    return count;
  }
  
  /**
   * No union or filter here, so every id in every bitmap is counted; the 1024 capacity is only an
   * initial size and the map grows as needed.
   */
  public static IntIntHashMap simpleCount2(List<RoaringBitmap> bitmaps) {
    IntIntHashMap count = new IntIntHashMap(1024);
    for (RoaringBitmap bitmap : bitmaps) {
      Iterator<Integer> iter = bitmap.iterator();
      while (iter.hasNext()) {
        Integer id = iter.next();
        int v = count.get(id);
        count.put(id, ++v);
      }
    }
    return count;
  }
  
  /**
   * Merges the bitmaps container by container: keys holds every distinct high 16-bit key in
   * ascending order, and offsets[j] is a cursor into bitmap j. Because each RoaringArray keeps its
   * keys sorted, a bitmap's next unconsumed container is either for the current key or a later
   * one, so one pass visits each container once.
   */
  public static IntIntHashMap nativeCount(List<RoaringBitmap> bitmaps) {
    int bs = bitmaps.size();
    ShortHashSet set = new ShortHashSet();
    RoaringArray[] roarings = new RoaringArray[bs];
    for (int i = 0; i < bs; i++) {
      RoaringArray ra = bitmaps.get(i).highLowContainer;
      roarings[i] = ra;
      // Only the first size keys are live; the spare capacity may hold stale keys.
      set.addAll(Arrays.copyOf(ra.keys, ra.size));
    }
    short[] keys = set.toArray();
    Arrays.sort(keys);
    int[] offsets = new int[bs];
    Arrays.fill(offsets, 0);
    IntIntHashMap count = new IntIntHashMap();
    
    for (int i = 0; i < keys.length; i++) {
      // must positive value
      short k = keys[i];
      // Signed sort order agrees with container order only for non-negative keys, that is ids
      // below 2^31; any other key throws IllegalStateException.
      Preconditions.checkState(k >= 0, "Only positive value is allowed");
      int key = (k << 16); // k * 65536
      for (int j = 0; j < bs; j++) {
        RoaringArray ra = roarings[j];
        int offset = offsets[j];
        // This seems not necessary, still use it just to avoid array index out of bounds
        if (ra.size <= offset) {
          continue;
        }
        short c = ra.keys[offset];
        if (c == k) {
          Container container = ra.values[offset];
          Iterator<Short> it = container.iterator();
          while (it.hasNext()) {
            short v = it.next();
            // Rebuilds the full id from its high and low halves; for example k = 2 and v =
            // (short)0x8001 give 131072 | 32769 = 163841.
            int id = key | Util.toIntUnsigned(v);
            int e = count.get(id);
            e += 1;
            count.put(id, e);
          }
          // forward!
          offsets[j] = offset + 1;
        }
      }
    }
    return count;
  }
  
}
