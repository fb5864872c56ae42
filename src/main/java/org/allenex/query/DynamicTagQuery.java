/*
 * Looks up a dynamic tag's bitmap by name in a TagBitmapInfo's dynamic bitmaps. It returns null
 * when that map is null, empty or lacks the name.
 */
package org.allenex.query;

import java.io.IOException;
import java.util.Map;

import org.roaringbitmap.RoaringBitmap;
import org.welbevik.schema.FieldType;

public class DynamicTagQuery extends TermQuery {
  public DynamicTagQuery(String tagName) {
    super(tagName, FieldType.DYNAMIC);
  }

  @Override
  public RoaringBitmap query(final TagBitmapInfo tagBitmapInfo) throws IOException {
    Map<String, RoaringBitmap> dynamicBitmaps = tagBitmapInfo.getDynamicBitmaps();
    if (dynamicBitmaps == null || dynamicBitmaps.isEmpty()) {
      return null;
    }
    return dynamicBitmaps.get(getTerm());
  }
}
