/*
 * Resolves a boolean tag by name to the RoaringBitmap stored for it among the static bitmaps of a
 * TagBitmapInfo.
 */
package org.allenex.query;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.allenex.bitmap.Bitmap;
import org.roaringbitmap.RoaringBitmap;
import org.welbevik.schema.FieldType;

public class BooleanTermQuery extends TermQuery {
  private static final Log LOG = LogFactory.getLog(BooleanTermQuery.class);

  public BooleanTermQuery(final String tagName) {
    super(tagName, FieldType.BOOLEAN);
  }

  @Override
  public RoaringBitmap query(final TagBitmapInfo tagBitmapInfo) throws IOException {
    final Map<String, Bitmap> staticBitmaps= tagBitmapInfo.getStaticBitmaps();
    if (staticBitmaps == null) {
      return null;  
    }
    // The tag name alone is the key. A missing static map and a missing tag both give null, which
    // CompoundQuery folds as an empty match.
    Bitmap bitmap = staticBitmaps.get(getTerm());
    if (bitmap != null) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("BooleanFieldQuery name=" + getTerm() + ",tagId=" + bitmap.getTagID());
      }
      return bitmap.getBitmap();
    } else {
      LOG.warn("No such tag : fieldName=" + getTerm());
      return null;
    }
  }
}
