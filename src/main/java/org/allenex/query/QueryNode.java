/*
 * Subclasses implement the two query overloads, one of which also receives an ExecutorService, and
 * both return a bitmap of matching ids or null. The macro tag bitmap map is shared with subclasses
 * through a protected field and is null until it is set.
 */
package org.allenex.query;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.roaringbitmap.RoaringBitmap;

/**
 * A node of a tag query tree, evaluated against the bitmaps of one shard. A null result means no
 * match. The weight is the boost given in the query, 1 by default.
 */
public abstract class QueryNode {
  protected Map<String, RoaringBitmap> macroTagBitmaps;
  private float weight = 1.0f;

  public abstract RoaringBitmap query(final TagBitmapInfo tagBitmapInfo) throws IOException;

  public abstract RoaringBitmap query(final TagBitmapInfo tagBitmapInfo, ExecutorService executor)
      throws IOException;

  public Map<String, RoaringBitmap> getMacroTagBitmaps() {
    return macroTagBitmaps;
  }

  public void setMacroTagBitmaps(Map<String, RoaringBitmap> macroTagBitmaps) {
    this.macroTagBitmaps = macroTagBitmaps;
  }

  public float getWeight() {
    return weight;
  }

  public void setWeight(float weight) {
    this.weight = weight;
  }
}
