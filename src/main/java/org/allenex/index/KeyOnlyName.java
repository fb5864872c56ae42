/*
 * Shared, stateless column name that matches every cell, family and qualifier alike, and has no
 * family and the fixed qualifier KEY. asBytes encodes it as a marker byte plus KEY, and valueOf
 * checks those bytes and hands back the one shared instance instead of building a new one.
 */
package org.allenex.index;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.util.Bytes;

@ColumnNameType(75)
public class KeyOnlyName extends ColumnName {
    // 1 = magic char
    public static final int OVERHEAD_SIZE = 1;

    public static final byte[] KEY = Bytes.toBytes("!KEY");

    public static final KeyOnlyName KEY_ONLY_NAME = new KeyOnlyName();

    protected KeyOnlyName() {
        super(null, KEY);
    }

    @Override
    public boolean match(Cell cell) {
        return true;
    }

    @Override
    public boolean matchFamily(byte[] family) {
        return true;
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
        int ql = KEY.length;

        // One marker byte plus the four bytes of KEY, five bytes in all.
        ByteBuffer buffer = ByteBuffer.allocate(ql + OVERHEAD_SIZE);

        buffer.put(ColumnName.getMagicChar(KeyOnlyName.class));
        buffer.put(KEY);

        return buffer.array();
    }

    public static KeyOnlyName valueOf(ByteBuffer buffer) {
        Preconditions.checkNotNull(buffer, "Buffer is empty");
        // The remainder must be exactly KEY's length and, as checked below, equal to KEY;
        // otherwise an exception is thrown.
        Preconditions.checkArgument(buffer.remaining() == KEY.length, "Illegal buffer");

        byte[] qualifier = new byte[buffer.remaining()];
        buffer.get(qualifier);

        Preconditions.checkState(Bytes.compareTo(qualifier, KEY) == 0, "Name mismatching");

        return KEY_ONLY_NAME;
    }
}
