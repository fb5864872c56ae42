/*
 * Looks up a macro tag's bitmap by name in a TagBitmapInfo's macro bitmaps. It returns null when
 * that map is null, empty or lacks the name.
 */
package org.allenex.query;

import java.io.IOException;
import java.util.Map;

import org.roaringbitmap.RoaringBitmap;
import org.welbevik.schema.FieldType;

public class MacroTagQuery extends TermQuery {
 public MacroTagQuery(String macroTerm) {
    super(macroTerm, FieldType.MACRO);
  }

  @Override
  public RoaringBitmap query(final TagBitmapInfo tagBitmapInfo) throws IOException {
    Map<String, RoaringBitmap> macroBitmaps = tagBitmapInfo.getMacroBitmaps();
    if (macroBitmaps == null || macroBitmaps.isEmpty()) {
      return null;
    }
    return macroBitmaps.get(getTerm());
  }
}
