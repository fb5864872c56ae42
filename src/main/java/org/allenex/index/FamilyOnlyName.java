/*
 * Column name that selects a whole column family: a cell matches if its family equals the stored
 * one, whatever its qualifier. It is built by either valueOf factory and written by asBytes as a
 * marker byte followed by the family.
 */
package org.allenex.index;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

import org.apache.hadoop.hbase.Cell;
import org.allenex.common.Bytes;
import org.allenex.common.HBaseUtils;

@ColumnNameType(70)
public class FamilyOnlyName extends ColumnName {
    public static final int OVERHEAD_SIZE = 1;

    private FamilyOnlyName(byte[] family) {
        super(family, null);
    }

    @Override
    public boolean match(Cell cell) {
        return HBaseUtils.matchingFamily(cell, family);
    }

    @Override
    public boolean matchFamily(byte[] family) {
        // A null family counts as no match instead of being passed on to the comparison.
        if (family == null) {
            return false;
        }
        return Bytes.equals(this.family, family);
    }

    @Override
    public boolean matchQualifier(byte[] qualifier) {
        return true;
    }

    @Override
    public boolean matchQualifier(Cell cell) {
        return true;
    }

    @Override
    public byte[] asBytes() {
        int fl = family.length;

        // Sized exactly, so array() returns only the encoded bytes: a 3-byte family gives a 4-byte
        // array.
        ByteBuffer buffer = ByteBuffer.allocate(fl + OVERHEAD_SIZE);

        buffer.put(ColumnName.getMagicChar(FamilyOnlyName.class));
        buffer.put(family);

        return buffer.array();
    }

    public static FamilyOnlyName valueOf(byte[] family) {
        Preconditions.checkNotNull(family, "Family is empty");

        return new FamilyOnlyName(family);
    }

    public static FamilyOnlyName valueOf(ByteBuffer buffer) {
        Preconditions.checkNotNull(buffer, "Buffer is empty");
        // Every remaining byte becomes the family, an empty remainder is refused, and the marker
        // byte that asBytes writes is not read here.
        Preconditions.checkArgument(buffer.remaining() > 0, "Illegal buffer");

        byte[] family = new byte[buffer.remaining()];
        buffer.get(family);

        return new FamilyOnlyName(family);
    }
}
