/*
 * Defines how a shard stores posting lists: entity ids are indexed under terms, removed, and read
 * back as RoaringBitmaps, including dynamic tag bitmaps. Each stored cell starts its value with a
 * one-byte encoding marker. The static helpers read that marker and merge one cell into an index
 * bitmap, and optionally into an unindex bitmap. Called cell by cell, loadBitmap applies additions
 * and removals in order, so a later cell overrides an earlier one.
 */
package org.allenex.shard;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.allenex.common.Bytes;
import org.allenex.query2.FieldQuery;
import org.allenex.schema.Term;
import org.roaringbitmap.RoaringBitmap;
import org.roaringbitmap.RoaringExt;

public interface PostingStore {

    Log LOG = LogFactory.getLog(PostingStore.class);

    byte ENCODING_DIRECT = 'D';
    byte ENCODING_BITMAP = 'B';
    byte ENCODING_UNINDEX_BITMAP = 'U';
    byte[] ENCODING_UNINDEX_BITMAP_ARRAY = { ENCODING_UNINDEX_BITMAP };

    /**
     * One-byte arrays holding the enum's marker values, which match ENCODING_DIRECT and
     * ENCODING_BITMAP byte for byte.
     */
    byte[] POSTING_DIRECT = { PostingEncoding.DIRECT.value() };
    byte[] POSTING_BITMAP = { PostingEncoding.BITMAP.value() };

    enum PostingEncoding {
        DIRECT((byte) 'D'), BITMAP((byte) 'B');
        private byte v;

        PostingEncoding(byte v) {
            this.v = v;
        }

        public byte value() {
            return v;
        }
    }

    void index(byte[] term, int id) throws IOException;

    void index(byte[] term, int[] ids) throws IOException;

    void unindex(Term term, int id) throws IOException;

    void unindex(Term term, int[] ids) throws IOException;

    void index(int id, List<byte[]> terms) throws IOException;

    void index(Map<byte[], List<Integer>> postingMap) throws IOException;

    RoaringBitmap read(byte[] term) throws IOException;

    RoaringBitmap read(FieldQuery query) throws IOException;

    Map<String, RoaringBitmap> scan(FieldQuery query) throws IOException;

    /**
     * Bitmap of a dynamic tag of a tag zone shard, empty when the tag has no posting row.
     */
    RoaringBitmap readDynamicTag(byte[] tagName) throws IOException;

    /**
     * Adds the ids to the bitmap of a dynamic tag, or removes them when tear is true.
     */
    void updateDynamicTag(byte[] tagName, int[] ids, boolean tear) throws IOException;

    /**
     * Reads each distinct query once, keyed by FieldQuery equality, so a query repeated in the
     * list reuses the first bitmap; an empty list yields an empty map.
     */
    default Map<FieldQuery, RoaringBitmap> read(List<FieldQuery> queries) throws IOException {
        Map<FieldQuery, RoaringBitmap> bitmaps = new HashMap<>();
        for (FieldQuery q : queries) {
            if (bitmaps.containsKey(q)) {
                continue;
            }
            bitmaps.put(q, read(q));
        }
        return bitmaps;
    }

    /**
     * Compares the first value byte with the unindex marker; the cell must carry a value byte,
     * because getStoreType reads it without a bounds check.
     */
    static boolean isUnindexStoreType(Cell cell) {
        return getStoreType(cell) == ENCODING_UNINDEX_BITMAP;
    }

    /**
     * unindexBitmap is touched only when keepUnindex is true, so it may be null otherwise.
     */
    static void loadBitmap(RoaringBitmap indexBitmap, RoaringBitmap unindexBitmap, Cell cell, boolean keepUnindex) {
        Preconditions.checkNotNull(indexBitmap);
        Preconditions.checkNotNull(cell);
        // A value offset at or past the array end means there is no marker byte, so the cell is
        // logged and skipped.
        if (cell.getValueOffset() >= cell.getValueArray().length) {
            LOG.error("Unsupported encoding type, the rowkey is [" + Bytes.toString(CellUtil.cloneRow(cell)) + "]");
            return;
        }
        byte type = getStoreType(cell);
        if (ENCODING_DIRECT == type) {
            int ql = cell.getQualifierLength();
            // The qualifier holds big-endian 4-byte ids: a 12-byte qualifier gives 3 ids, and any
            // bytes past a multiple of four are ignored.
            int ids = ql / 4;
            ByteBuffer qb = ByteBuffer.wrap(cell.getQualifierArray(), cell.getQualifierOffset(), ql);
            for (int i = 0; i < ids; i++) {
                int id = qb.getInt();
                // A negative id marks an unindexed entity. For id -7, entity 7 is removed from
                // indexBitmap and, with keepUnindex, added to unindexBitmap. Zero counts as
                // indexed.
                if (id >= 0) {
                    indexBitmap.add(id);
                } else {
                    if (keepUnindex) {
                        unindexBitmap.add(-id);
                    }
                    indexBitmap.remove(-id);
                }
            }
        } else if (ENCODING_BITMAP == type) {
            RoaringBitmap cellBitmap = RoaringExt.buildBitmap(cell);
            indexBitmap.or(cellBitmap);
        } else if (ENCODING_UNINDEX_BITMAP == type) {
            RoaringBitmap cellBitmap = RoaringExt.buildBitmap(cell);
            if (keepUnindex) {
                unindexBitmap.or(cellBitmap);
            }
            // Clears the cell's ids from the accumulated index bitmap, so cell order decides
            // whether an id ends up present.
            indexBitmap.andNot(cellBitmap);
        } else {
            LOG.error("Unsupported encoding type, the rowkey is [" + Bytes.toString(CellUtil.cloneRow(cell)) + "]");
        }
    }

    static byte getStoreType(Cell cell) {
        byte[] va = cell.getValueArray();
        return va[cell.getValueOffset()];
    }
}
