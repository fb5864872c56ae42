/*
 * Carries the three bitmap maps a query reads: static tag bitmaps keyed by name, dynamic bitmaps
 * and macro bitmaps. Each map is set through a fluent setter that returns this.
 */
package org.allenex.query;

import java.util.Map;

import org.allenex.bitmap.Bitmap;
import org.roaringbitmap.RoaringBitmap;

public class TagBitmapInfo {
  /**
   * Values are Bitmap wrappers whose getBitmap() supplies the RoaringBitmap. Any of the three maps
   * may be left null, and the matching term query then returns null.
   */
  private Map<String, Bitmap> staticBitmaps;
  private Map<String, RoaringBitmap> dynamicBitmaps;
  private Map<String, RoaringBitmap> macroBitmaps;

  public Map<String, Bitmap> getStaticBitmaps() {
    return staticBitmaps;
  }

  public TagBitmapInfo setStaticBitmaps(Map<String, Bitmap> staticBitmaps) {
    this.staticBitmaps = staticBitmaps;
    return this;
  }

  public Map<String, RoaringBitmap> getDynamicBitmaps() {
    return dynamicBitmaps;
  }

  public TagBitmapInfo setDynamicBitmaps(Map<String, RoaringBitmap> dynamicBitmaps) {
    this.dynamicBitmaps = dynamicBitmaps;
    return this;
  }

  public Map<String, RoaringBitmap> getMacroBitmaps() {
    return macroBitmaps;
  }

  public TagBitmapInfo setMacroBitmaps(Map<String, RoaringBitmap> macroBitmaps) {
    this.macroBitmaps = macroBitmaps;
    return this;
  }
}
