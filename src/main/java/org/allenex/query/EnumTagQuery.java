/*
 * Matches one value of an enum field. EnumTagItem.flatValue combines the field name and the value
 * into a single key, and the query returns the static bitmap stored under that key. It gives null
 * when the static map or the key is missing.
 */
package org.allenex.query;

import com.google.common.base.Objects;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.allenex.bitmap.Bitmap;
import org.roaringbitmap.RoaringBitmap;
import org.welbevik.schema.EnumTagItem;
import org.welbevik.schema.FieldType;

public class EnumTagQuery extends TermQuery {
  private static final Log LOG = LogFactory.getLog(EnumTagQuery.class);
  
  private String value;

  public EnumTagQuery(final String fieldName, final String value) {
    super(fieldName, FieldType.ENUM);
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  @Override
  public RoaringBitmap query(final TagBitmapInfo tagBitmapInfo) throws IOException {
    final Map<String, Bitmap> staticBitmaps = tagBitmapInfo.getStaticBitmaps();
    if (staticBitmaps == null) {
      return null;
    }
    String namedKey = EnumTagItem.flatValue(getTerm(), value);
    Bitmap bitmap = staticBitmaps.get(namedKey);
    if (bitmap != null) {
      if (LOG.isTraceEnabled()) {
        LOG.trace("BooleanFieldQuery name=" + namedKey + ",tagId=" + bitmap.getTagID());
      }
      return bitmap.getBitmap();
    } else {
      LOG.warn("No such tag : fieldName=" + namedKey);
      return null;
    }
  }

  /**
   * Equal only when term, type and value all match, so different values of one field stay
   * distinct, for example in getBoostTagQuery's set.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj instanceof EnumTagQuery) {
      EnumTagQuery that = (EnumTagQuery)obj;
      return super.equals(obj)
          && Objects.equal(this.value, that.value);
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds the value into TermQuery's hash with the multiplier 31, keeping the hash consistent
    // with equals.
    int result = super.hashCode();
    result = 31 * result + value.hashCode();
    return result;
  }
}
