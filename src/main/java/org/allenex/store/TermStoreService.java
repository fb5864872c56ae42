/*
 * Passes the dynamic-tag add, remove and read operations to a single PostingListStore. Every call
 * first checks that the store is set, and throws IOException if it is not. The public add and tear
 * methods only rename the private append and tear helpers. Closing does nothing.
 */
package org.allenex.store;

import java.io.Closeable;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.roaringbitmap.RoaringBitmap;

public class TermStoreService implements Closeable {

  private static final Log LOG = LogFactory.getLog(TermStoreService.class);
  private static final long JOIN_WAIT = 100;

  private PostingListStore postingListStore;

  /**
   * A null store is accepted here. Every later operation then fails with IOException instead of
   * NullPointerException.
   */
  public TermStoreService(PostingListStore tagStorage) {
    postingListStore = tagStorage;
  }

  public void addDynamicTag(byte[] tagKey, int[] tagHosts) throws IOException {
    append(tagKey, tagHosts);
  }

  public void addDynamicTag(byte[] tagKey, int tagHost) throws IOException {
    append(tagKey, tagHost);
  }

  public void tearDynamicTag(byte[] tagKey, int[] tagHosts) throws IOException {
    tear(tagKey, tagHosts);
  }

  public void tearDynamicTag(byte[] tagKey, int tagHost) throws IOException {
    tear(tagKey, tagHost);
  }

  public RoaringBitmap read(byte[] term) throws IOException {
    ensureTagStorageAvailable();
    return postingListStore.read(term);
  }


  private void append(byte[] tagKey, int tagHost) throws IOException {
    ensureTagStorageAvailable();
    postingListStore.append(tagKey, tagHost);
  }

  private void append(byte[] tagKey, int[] tagHosts) throws IOException {
    ensureTagStorageAvailable();
    postingListStore.append(tagKey, tagHosts);
  }

  private void tear(byte[] tagKey, int tagHost) throws IOException {
    ensureTagStorageAvailable();
    postingListStore.tear(tagKey, tagHost);
  }

  private void tear(byte[] tagKey, int[] tagHosts) throws IOException {
    ensureTagStorageAvailable();
    postingListStore.tear(tagKey, tagHosts);
  }

  /**
   * Shared guard for every store call. It turns a missing store into a checked IOException that
   * callers must handle.
   */
  private void ensureTagStorageAvailable() throws IOException {
    if (postingListStore == null) {
      throw new IOException("Dynamic tag storage service was not initialized");
    }
  }

  @Override
  public void close() throws IOException {
  }
}
