/*
 * A plain bean holding the list of indexes; the setter stores the caller's list as given, without
 * copying it.
 */
package org.allenex.json;

import java.util.List;

/**
 * JSON form of the "lemon.index.meta" table value: the list of bitmap indexes.
 */
public class BitmapIndexes {
  private List<BitmapIndex> indexes;

  public List<BitmapIndex> getIndexes() {
    return indexes;
  }

  public void setIndexes(List<BitmapIndex> indexes) {
    this.indexes = indexes;
  }
}
