/*
 * Names one exact column by a non-empty family and qualifier and matches cells against both. It
 * serializes to its magic char, one family-length byte, the family and then the qualifier. The
 * magic char is looked up from the ColumnNameType annotation once, when the class initializes.
 * Building from arrays copies them; building from a buffer reads the layout back, with the
 * qualifier taking whatever bytes remain.
 */
package org.allenex.index;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.hadoop.hbase.Cell;
import org.allenex.common.Bytes;
import org.allenex.common.HBaseUtils;

/**
 * Data structure about the full description for fields of an inverted index.
 * <p>
 * `MAGIC_CHAR` is used to maintain the inheritance of this ExplicitColumnName as all
 * derived classes holding the same char for recognition. MAGIC_CHAR = 'E' here.
 * <p>
 * This class does not default construction as there is no default values
 * for family and qualifier
 */
@ColumnNameType('E')
public class ExplicitColumnName extends ColumnName {

    /**
     * Computed at class initialization. getMagicChar throws IllegalStateException there if 'E' is
     * not registered to this class, and the class then fails to load. ColumnName's static block,
     * which runs first as the superclass initializer, registers it.
     */
    public static final byte MAGIC_CHAR = getMagicChar(ExplicitColumnName.class);

    /**
     * 1   byte for magic char
     * 1   byte for family length
     * F   bytes for family byte array
     * Q   bytes for qualifier byte array
     */
    public static final int OVERHEAD_SIZE = 2;

    protected ExplicitColumnName(byte[] family, byte[] qualifier) {
        super(family, qualifier);
    }

    /**
     * The lengths are assigned inside the condition; reaching the else branch means every operand
     * ran, so both are set. The copies keep later writes to the caller's arrays out of this name.
     * More than 127 bytes in either part makes the constructor throw IllegalArgumentException.
     */
    public static ExplicitColumnName valueOf(byte[] family, byte[] qualifier) {
        int fLen, qLen;
        if (family == null || qualifier == null || (fLen = family.length) == 0 || (qLen = qualifier.length) == 0) {
            throw new IllegalArgumentException("Empty input bytes for building ExplicitColumnName");
        } else {
            byte[] familyCopy = new byte[fLen];
            byte[] qualifierCopy = new byte[qLen];
            System.arraycopy(family, 0, familyCopy, 0, fLen);
            System.arraycopy(qualifier, 0, qualifierCopy, 0, qLen);
            return new ExplicitColumnName(familyCopy, qualifierCopy);
        }
    }

    /**
     * Expects the buffer positioned after the magic char, since the first byte read is taken as
     * the family length. Example: remaining bytes [1, 'f', 'q', '1'] give family "f" and qualifier
     * "q1". An empty remainder for the qualifier is rejected by the constructor.
     */
    public static ExplicitColumnName valueOf(ByteBuffer buffer) {
        Preconditions.checkNotNull(buffer, "Buffer is empty");
        Preconditions.checkArgument(buffer.remaining() > 0, "Illegal buffer");
        byte fl = buffer.get();
        byte[] family = new byte[fl];
        buffer.get(family);
        byte[] qualifier = new byte[buffer.remaining()];
        buffer.get(qualifier);
        return new ExplicitColumnName(family, qualifier);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ExplicitColumnName)) return false;

        ExplicitColumnName that = (ExplicitColumnName) o;

        return Arrays.equals(family, that.family) && Arrays.equals(qualifier, that.qualifier);
    }

    @Override
    public int hashCode() {
        int result = Arrays.hashCode(family);
        result = 31 * result + Arrays.hashCode(qualifier);
        return result;
    }

    /**
     * Returns the stored array itself, as does getQualifier.
     */
    @Override
    public byte[] getFamily() {
        return super.getFamily();
    }

    @Override
    public byte[] getQualifier() {
        return super.getQualifier();
    }

    /**
     * Checks the family first and skips the qualifier test when the family differs.
     */
    @Override
    public boolean match(Cell cell) {
        if (!HBaseUtils.matchingFamily(cell, family)) {
            return false;
        } else {
            return HBaseUtils.matchingQualifier(cell, qualifier);
        }
    }

    @Override
    public boolean matchFamily(byte[] family) {
        if (family == null) {
            return false;
        } else {
            return Bytes.equals(this.family, family);
        }
    }

    @Override
    public boolean matchQualifier(byte[] qualifier) {
        if (qualifier == null) {
            return false;
        } else {
            return Bytes.equals(this.qualifier, qualifier);
        }
    }

    @Override
    public boolean matchQualifier(Cell cell) {
        if (cell == null) {
            return false;
        } else {
            return HBaseUtils.matchingQualifier(cell, qualifier);
        }
    }

    /**
     * Example: family "f" and qualifier "q1" allocate 1 + 2 + 2 = 5 bytes: 'E', 1, 'f', 'q', '1'.
     * The length cast is exact because the constructor limits families to 127 bytes.
     */
    @Override
    public byte[] asBytes() {
        int fl = this.family.length;
        int ql = this.qualifier.length;
        ByteBuffer buffer = ByteBuffer.allocate(fl + ql + OVERHEAD_SIZE);
        // Asks the registry again rather than reading MAGIC_CHAR; both give the same byte.
        buffer.put(getMagicChar(ExplicitColumnName.class));
        buffer.put((byte) family.length);
        buffer.put(family);
        buffer.put(qualifier);
        return buffer.array();
    }
}
