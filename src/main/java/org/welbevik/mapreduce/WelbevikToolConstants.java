/*
 * One-byte key prefixes route intermediate rows: "1" for taghost rows and "2" for tagzone id rows.
 * The class also names the bitmap output directories.
 */
package org.welbevik.mapreduce;

import org.apache.hadoop.hbase.util.Bytes;

public interface WelbevikToolConstants
{
    String TAGHOST_TMPDATA_PREFIX = "1";
    String TAGZONE_TMPDATA_PREFIX = "2";
    byte[] TAGHOST_TMPDATA_PREFIX_BYTES = Bytes.toBytes(TAGHOST_TMPDATA_PREFIX);
    byte[] TAGZONE_TMPDATA_PREFIX_BYTES = Bytes.toBytes(TAGZONE_TMPDATA_PREFIX);
    String LOADER_BITMAP_DIR = "bitmap";
    String INC_LOADER_BITMAP_DIR = "incbitmap";
}
