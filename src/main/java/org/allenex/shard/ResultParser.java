/*
 * Classifies an HBase Result row from a shard by the category byte that follows the shard key
 * prefix, then decodes the row as either an id/key mapping or a posting list. The constructor
 * reads the category at once and fails if the row does not start with the shard key, so the
 * category stays fixed for the parser's life. readMapping and readPosting each return null when
 * the row is of the other kind or the result is null.
 */
package org.allenex.shard;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellScanner;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Pair;
import org.allenex.common.Bytes;
import org.allenex.common.HBaseUtils;
import org.allenex.common.LemonConstants;
import org.allenex.common.LemonRowKeys;
import org.allenex.schema.Term;

public class ResultParser {

    private Category category;

    private byte[] shardKey;

    private Result result;

    public ResultParser(Result result, byte[] shardKey) {
        this.result = result;
        this.shardKey = shardKey;
        readCategoryOnly(result, shardKey);
    }

    public Category getCategory() {
        return category;
    }

    public enum Category {
        /**
         * The category byte sits right after the shard key in the row key. An unknown byte maps to
         * null, which isMapping treats as a posting row.
         */
        ID2KEY((byte) 0x24), KEY2ID((byte) 0x23), POSTING((byte) 0x26);

        private byte id;

        private Category(byte id) {
            this.id = id;
        }

        public byte id() {
            return id;
        }

        public static Category valueOf(byte value) {
            switch (value) {
            case 0x23:
                return KEY2ID;
            case 0x24:
                return ID2KEY;
            case 0x26:
                return POSTING;
            default:
                return null;
            }
        }
    }

    public boolean isMapping() {
        return Category.ID2KEY == category || Category.KEY2ID == category;
    }

    public Pair<Integer, byte[]> readMapping() {
        if (!isMapping()) {
            return null;
        }
        if (result == null) {
            return null;
        }
        if (Category.ID2KEY == category) {
            return readId2KeyMapping();
        } else {
            return readKey2IdMapping();
        }
    }

    /**
     * The term bytes come from the row key after the shard key prefix. Every cell's qualifier is
     * read as consecutive 4-byte ints, so an 8-byte qualifier adds two ids, with signs kept as
     * stored. An IOException from the scanner discards the partial list and yields null.
     */
    public Pair<Term, List<Integer>> readPosting() {
        if (isMapping()) {
            return null;
        }
        if (result == null) {
            return null;
        }

        ByteBuffer tbb = LemonRowKeys.readTermFromPostingRow(shardKey, result.getRow());
        byte[] tb = new byte[tbb.remaining()];
        tbb.get(tb);
        Term term = Term.readFrom(tb);

        List<Integer> posting = new ArrayList<>();
        CellScanner scanner = result.cellScanner();
        try {
            while (scanner.advance()) {
                Cell cell = scanner.current();
                int ql = cell.getQualifierLength();
                ByteBuffer qb = ByteBuffer.wrap(cell.getQualifierArray(), cell.getQualifierOffset(), ql);
                for (int i = 0; i < ql / 4; i++) {
                    posting.add(qb.getInt());
                }
            }
        } catch (IOException ioe) {
            return null;
        }
        return new Pair<>(term, posting);
    }

    private Pair<Integer, byte[]> readId2KeyMapping() {

        // ID2KEY rows carry the id in the row key and the entity key in the value of the first
        // cell, which must use the FIRST_QUALIFIER column or checkState throws.
        int id = LemonRowKeys.readIdFromMappingRow(shardKey, result.getRow());
        Cell cell = HBaseUtils.firstCell(result);
        Preconditions.checkState(Bytes.equals(LemonConstants.FIRST_QUALIFIER, CellUtil.cloneQualifier(cell)), "Qualifier name mismatching");
        byte[] key = CellUtil.cloneValue(cell);

        return new Pair<>(id, key);
    }

    private Pair<Integer, byte[]> readKey2IdMapping() {

        ByteBuffer buffer = LemonRowKeys.readKeyFromMappingRow(shardKey, result.getRow());
        byte[] key = new byte[buffer.remaining()];
        buffer.get(key);

        Cell cell = HBaseUtils.firstCell(result);
        Preconditions.checkState(Bytes.equals(LemonConstants.FIRST_QUALIFIER, CellUtil.cloneQualifier(cell)), "Qualifier name mismatching");
        // KEY2ID rows are the reverse: the key comes from the row key and the id from the first
        // four bytes of the value.
        int id = Bytes.toInt(cell.getValueArray(), cell.getValueOffset());

        return new Pair<>(id, key);
    }

    private void readCategoryOnly(Result result, byte[] shardKey) {
        byte[] row = result.getRow();
        // Throws IllegalStateException when the row lacks the shard key prefix; the row also needs
        // at least one byte after the prefix for the category.
        Preconditions.checkState(Bytes.prefixOf(row, shardKey));
        int offset = shardKey.length;
        this.category = Category.valueOf(row[offset]);
    }
}
