/*
 * Stores and reads inverted-index postings in an HBase region. Each term's row key is the region's
 * shard prefix plus the term. Each index call adds a cell to the index family whose qualifier
 * holds the sorted entity ids as 4-byte big-endian ints. Reads collect all cells of a row oldest
 * first and merge them into one RoaringBitmap through PostingStore.loadBitmap; scan does the same
 * for each row in a field's key range. Dynamic tags are kept apart, as one serialized bitmap cell
 * per tag that is rewritten under a row lock, and un-indexing throws.
 */
package org.allenex.shard;

import com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.Region;
import org.apache.hadoop.hbase.regionserver.RegionScanner;
import org.apache.hadoop.hbase.util.Bytes;
import org.allenex.common.HBaseUtils;
import org.allenex.common.LemonConstants;
import org.allenex.common.LemonRowKeys;
import org.allenex.common.Utils;
import org.allenex.common.WelbevikConstants;
import org.allenex.query2.FieldQuery;
import org.allenex.schema.Term;
import org.roaringbitmap.RoaringBitmap;

/**
 * Posting store
 *
 */
public class HBasePostingStore implements PostingStore {
    private static final Log LOG = LogFactory.getLog(HBasePostingStore.class);
    private HRegion region;
    private byte[] shardPrefix;

    /**
     * The shard prefix is derived once from the region's start key and starts every row key this
     * store writes or reads.
     */
    public HBasePostingStore(HRegion region) {
        this.region = region;
        this.shardPrefix = HBaseUtils.getShardKey(this.region.getRegionInfo().getStartKey());
    }

    @Override
    public void index(byte[] term, int entity) throws IOException {
        Preconditions.checkArgument((term != null && term.length > 0), "Illegal term");
        Preconditions.checkArgument((entity > 0), "Entity id must be a positive number");

        Mutation put = buildPostingPut(term, entity);
        region.batchMutate(new Mutation[] {put});
    }

    @Override
    public void index(byte[] term, int[] entities) throws IOException {
        Preconditions.checkArgument((term != null && term.length > 0), "Illegal term");
        Preconditions.checkArgument((entities != null && entities.length > 0),
            "Entity id array is empty");

        Mutation put = buildPostingPut(term, entities);
        region.batchMutate(new Mutation[] {put});
    }

    @Override
    public void index(int entity, List<byte[]> terms) throws IOException {

        int ts = terms.size();
        Mutation[] puts = new Mutation[ts];
        for (int i = 0; i < ts; i++) {
            puts[i] = buildPostingPut(terms.get(i), entity);
        }

        region.batchMutate(puts);
    }

    @Override
    public void index(Map<byte[], List<Integer>> postingsMap) throws IOException {
        int terms = postingsMap.size();
        Mutation[] mutations = new Mutation[terms];

        int offset = 0;
        for (Map.Entry<byte[], List<Integer>> e : postingsMap.entrySet()) {
            byte[] term = e.getKey();
            List<Integer> posting = e.getValue();

            Mutation put;
            int count = posting.size();
            if (count == 1) {
                // 单个
                int id = posting.get(0);
                put = buildPostingPut(term, id);
            } else {
                // 批量
                put = buildPostingPut(term, posting);
            }
            mutations[offset++] = put;
        }

        region.batchMutate(mutations);
    }

    @Override
    public RoaringBitmap read(byte[] term) throws IOException {
        RoaringBitmap bitmap = new RoaringBitmap();

        Result result = region.get(new Get(term).addFamily(LemonConstants.INDEX_FAMILY));
        if (result == null) {
            return bitmap;
        }

        List<Cell> cells = result.listCells();
        if (cells == null || cells.isEmpty()) {
            return bitmap;
        }

        // 结果按照时间排序
        Collections.sort(cells, Comparator.comparingLong(Cell::getTimestamp));

        for (Cell cell : cells) {
            PostingStore.loadBitmap(bitmap, null, cell, false);
        }

        return bitmap;
    }

    @Override
    public RoaringBitmap read(FieldQuery query) throws IOException {
        RoaringBitmap result = read(LemonRowKeys.encodeRowKeyForPosting(shardPrefix, query.flatTerm()));
        if (query.getFilterList() != null) {
            query.getFilterList().filterEntityIdSet(result);
        }
        return result;
    }

    @Override
    public Map<String, RoaringBitmap> scan(FieldQuery query) throws IOException {
        Map<String, RoaringBitmap> ret = new HashMap<>();
        Scan scan = new Scan();
        scan.addFamily(LemonConstants.INDEX_FAMILY);
        scan.setStartRow(LemonRowKeys.encodeStartRowForPosting(shardPrefix, query.getFieldAndSplit()));
        scan.setStopRow(LemonRowKeys.encodeStopRowForPosting(shardPrefix, query.getFieldAndSplit()));

        RegionScanner scanner = null;
        try {
            scanner = region.getScanner(scan);
            byte[] fieldBytes = Bytes.toBytes(query.getField());
            List<Cell> cells = new ArrayList<>();
            boolean hasMore;
            do {
                // cells is checked before hasMore because the final call returns false but may
                // still have filled the last row.
                hasMore = scanner.next(cells);
                if (!cells.isEmpty()) {
                    Collections.sort(cells, Comparator.comparingLong(Cell::getTimestamp));
                    RoaringBitmap bitmap = new RoaringBitmap();
                    for (Cell cell : cells) {
                        PostingStore.loadBitmap(bitmap, null, cell, false);
                    }

                    ret.put(LemonRowKeys.decodeValueFromRowKey(CellUtil.cloneRow(cells.get(0)), shardPrefix, fieldBytes), bitmap);
                    // Cleared so the next row's cells are not merged into this row's bitmap.
                    cells.clear();
                }
            } while (hasMore);
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
        return ret;
    }

    /**
     * A dynamic tag's posting row, in the tag zone's dynamic family, holds one cell: the tag's ids
     * as Utils.encodeBitmap writes them (BITMAP_PREFIX, then the serialized bitmap), the format
     * of the dynamic tag loader and the data rebuilder.
     */
    @Override
    public RoaringBitmap readDynamicTag(byte[] tagName) throws IOException {
        // When the cell is missing, value is null and the result is an empty bitmap. Otherwise the
        // first byte is skipped and the rest is deserialized.
        RoaringBitmap bitmap = new RoaringBitmap();
        byte[] value = region.get(new Get(LemonRowKeys.encodeRowKeyForPosting(shardPrefix, tagName))
                .addColumn(WelbevikConstants.TAGZONE_DYNAMIC_FAMILY_BT, WelbevikConstants.TAGZONE_QUALIFIER))
                .getValue(WelbevikConstants.TAGZONE_DYNAMIC_FAMILY_BT, WelbevikConstants.TAGZONE_QUALIFIER);
        if (value != null) {
            bitmap.deserialize(new DataInputStream(new ByteArrayInputStream(value, 1, value.length - 1)));
        }
        return bitmap;
    }

    /**
     * Rewrites the tag's cell under the row's lock, so concurrent changes of one tag are not lost.
     */
    @Override
    public void updateDynamicTag(byte[] tagName, int[] ids, boolean tear) throws IOException {
        byte[] row = LemonRowKeys.encodeRowKeyForPosting(shardPrefix, tagName);
        // Passing false requests the exclusive lock, so the read-modify-write below runs alone for
        // this row.
        Region.RowLock lock = region.getRowLock(row, false);
        try {
            RoaringBitmap bitmap = readDynamicTag(tagName);
            // tear removes the ids with andNot; otherwise they are OR-ed in. For example, {1,2,3}
            // torn by {2} gives {1,3}.
            if (tear) {
                bitmap.andNot(RoaringBitmap.bitmapOf(ids));
            } else {
                bitmap.or(RoaringBitmap.bitmapOf(ids));
            }
            region.put(new Put(row).addColumn(WelbevikConstants.TAGZONE_DYNAMIC_FAMILY_BT,
                    WelbevikConstants.TAGZONE_QUALIFIER, Utils.encodeBitmap(bitmap)));
        } finally {
            lock.release();
        }
    }

    @Override
    public void unindex(Term term, int entity) throws IOException {
        throw new IOException("Un-supported API");
    }

    @Override
    public void unindex(Term term, int[] entities) throws IOException {
        throw new IOException("Un-supported API");
    }

    private Mutation buildPostingPut(byte[] term, int entity) {
        return buildPostingPut(term, Bytes.toBytes(entity));
    }

    private Mutation buildPostingPut(byte[] term, int[] posting) {
        Arrays.sort(posting);
        // Each id takes 4 bytes, so sorted [1,3,7] becomes the 12-byte qualifier 00000001 00000003
        // 00000007.
        ByteBuffer buffer = ByteBuffer.allocate(posting.length * 4);
        for (int id : posting) {
            Preconditions.checkState(id > 0, "ID must be a positive number");
            buffer.putInt(id);
        }
        return buildPostingPut(term, buffer.array());
    }

    private Mutation buildPostingPut(byte[] term, List<Integer> posting) {
        // posting排序
        Collections.sort(posting);
        ByteBuffer buffer = ByteBuffer.allocate(posting.size() * 4);
        for (int id : posting) {
            buffer.putInt(id);
        }

        return buildPostingPut(term, buffer.array());
    }

    /**
     * Every index path ends here. The ids become the column qualifier and POSTING_DIRECT the cell
     * value, so each distinct posting is its own column in the term's row.
     */
    private Mutation buildPostingPut(byte[] term, byte[] posting) {
        byte[] row = LemonRowKeys.encodeRowKeyForPosting(shardPrefix, term);
        Put put = new Put(row);
        put.addColumn(LemonConstants.INDEX_FAMILY, posting, POSTING_DIRECT);
        return put;
    }

    /**
     * Prints ints round-tripped through Bytes.toBytes and ByteBuffer.getInt, which shows that both
     * use the same big-endian layout, negatives included.
     */
    public static void main(String[] args) {
        int[] x = {-1,0,1,2,3,10,25};
        byte[][] bytes = new byte[x.length][];
        for (int i = 0; i < x.length; i++) {
            bytes[i] = Bytes.toBytes(x[i]);
        }

        for (byte[] bt : bytes) {
            ByteBuffer bb = ByteBuffer.wrap(bt);
            System.out.println(bb.getInt());
        }
    }
}
