/*
 * Summarises a table's bitmap index descriptors so that cells can be checked quickly. The
 * constructor sorts each descriptor's column name into flags for fuzzy, whole-family and key
 * indexes, and stores a hash code for each explicit column. mightBeIndexed answers yes whenever a
 * fuzzy index exists; otherwise it hashes the cell's family and qualifier the same way and looks
 * up that code.
 */
package org.allenex.schema;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.TableName;
import org.allenex.index.BitmapIndexDescriptor;
import org.allenex.index.ColumnName;
import org.allenex.index.ExplicitColumnName;
import org.allenex.index.FamilyOnlyName;
import org.allenex.index.FuzzyColumnName;
import org.allenex.index.KeyOnlyName;

public class TableMetaEntry {

    private List<BitmapIndexDescriptor> indexes;

    private boolean containFuzzyColumnName;
    private boolean containWholeFamilyIndex;
    private boolean hasKeyColumn;
    /**
     * Holds codes, not names, so distinct columns whose codes collide are indistinguishable here.
     */
    private Set<Integer> explicitColumnCode = new HashSet<>();

    public TableMetaEntry(List<BitmapIndexDescriptor> indexes) {
        this.indexes = indexes;
        if (this.indexes != null) {
            for (BitmapIndexDescriptor index : indexes) {
                ColumnName columnName = index.getColumnName();
                // Each descriptor sets at most one flag, chosen by the first matching type; any
                // other column-name type is ignored.
                if (columnName instanceof FuzzyColumnName) {
                    containFuzzyColumnName = true;
                } else if (columnName instanceof FamilyOnlyName) {
                    containWholeFamilyIndex = true;
                } else if (columnName instanceof KeyOnlyName) {
                    hasKeyColumn = true;
                }else if(columnName instanceof ExplicitColumnName){
                    explicitColumnCode.add(encodeColumn(columnName.getFamily(),columnName.getQualifier()));
                }
            }
        }
    }


    public List<BitmapIndexDescriptor> getIndexes() {
        return indexes;
    }



    public boolean containWholeFamilyIndex() {
        return containWholeFamilyIndex;
    }

    public boolean isKeyIndexed() {
        return hasKeyColumn;
    }

    /**
     * The indexTable argument plays no part in the answer. A true result only means the column
     * codes are equal, so a column whose code collides with an indexed one also gets true.
     */
    public boolean mightBeIndexed(TableName indexTable, Cell cell) {
        if (containFuzzyColumnName)
            return true;//FIXME 模糊列索引,可以把公式里的列去掉来判断
        ByteBuffer family = ByteBuffer.wrap(cell.getFamilyArray(), cell.getFamilyOffset(), cell.getFamilyLength());
        ByteBuffer qualifier = ByteBuffer.wrap(cell.getQualifierArray(), cell.getQualifierOffset(), cell.getQualifierLength());
        int columnCode = encodeColumn(family, qualifier);
        return explicitColumnCode.contains(columnCode);
    }


    /**
     * Both overloads apply the same base-31 formula starting from 1, so the same bytes give the
     * same code whether they come as an array or a buffer. For example, family {1} and qualifier
     * {2} give encode values 32 and 33, and (31 + 32) * 31 + 33 = 1986.
     */
    private static int encodeColumn(byte[] family, byte[] qualifier) {
        int result = 1;
        result = 31 * result + encode(family);
        result = 31 * result + encode(qualifier);
        return result;
    }

    private static int encodeColumn(ByteBuffer family, ByteBuffer qualifier) {
        int result = 1;
        result = 31 * result + encode(family);
        result = 31 * result + encode(qualifier);
        return result;
    }

    private static int encode(byte[] bytes) {
        // A null input encodes as 0, while an empty array or buffer encodes as 1.
        if (bytes == null)
            return 0;
        int result = 1;
        for (byte element : bytes)
            result = 31 * result + element;
        return result;
    }

    private static int encode(ByteBuffer buffer) {
        if (buffer == null)
            return 0;
        int result = 1;
        // Reading advances the buffer's position; the buffers built in mightBeIndexed are fresh
        // wraps, so only they are consumed.
        while (buffer.hasRemaining()) {
            result = 31 * result + buffer.get();
        }
        return result;
    }

}
