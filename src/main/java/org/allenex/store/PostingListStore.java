/*
 * Contract for a posting-list store. It reads the bitmap for a term, adds or removes tag host ids
 * under a tag key (one at a time or in batches), records a tag-to-entity link, converts between
 * bitmaps and bytes, and saves and loads a flush-progress string.
 */
package org.allenex.store;

import java.io.IOException;

import org.roaringbitmap.RoaringBitmap;
import org.welbevik.dynamictag.DynamicTagContainer;

public interface PostingListStore {
  public RoaringBitmap read(byte[] term) throws IOException;

  public void append(byte[] tagKey, int tagHost) throws IOException;

  public void append(byte[] tagKey, int[] tagHosts) throws IOException;

  public void tear(byte[] tagKey, int tagHost) throws IOException;

  public void tear(byte[] tagKey, int[] tagHosts) throws IOException;

  public void logTag2EntityID(byte[] tagKey, int entityId) throws IOException;

  /**
   * Encoding accepts either a DynamicTagContainer or a RoaringBitmap, but decoding always yields a
   * RoaringBitmap.
   */
  public byte[] encodePostingList(DynamicTagContainer tagBitmap);

  public byte[] encodeBitmap(RoaringBitmap r);

  public RoaringBitmap decodePostingList(byte[] data);

  /**
   * 更新进度
   *
   * @throws IOException
   */
  public void updateFlushProgress(String data) throws IOException;

  /**
   * 获取进度
   *
   * @throws IOException
   */
  public String getFlushProgress() throws IOException;

}
