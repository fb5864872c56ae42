/*
 * Column name whose qualifier acts as a prefix: a cell matches when its family equals the stored
 * family and its qualifier starts with the stored bytes. In each method the length check comes
 * before the byte comparison, so the comparison never reads past the end of a shorter qualifier.
 */
package org.allenex.index;

import org.apache.hadoop.hbase.Cell;
import org.allenex.common.Bytes;
import org.allenex.common.HBaseUtils;

/**
 * A extension of @FuzzyColumnName which allow partial matching of Qualifier
 * <p>
 * eg. for a family called DOMAIN, there are values under DOMAIN for QUALIFIER
 * App:app1
 * App:app2
 * APK:apk1
 * <p>
 * {@link PrefixColumnName} will have a API call afterwards
 * <p>
 * match("App") in {@link #matchQualifier(Cell)}
 */
@ColumnNameType(80)
public class PrefixColumnName extends FuzzyColumnName {
    private PrefixColumnName(byte[] family, byte[] qualifier) {
        super(family, qualifier);
    }

    public static PrefixColumnName valueOf(byte[] family, byte[] qualifier) {
        return new PrefixColumnName(family, qualifier);
    }

    @Override
    public boolean match(Cell cell) {
        if (!HBaseUtils.matchingFamily(cell, family)) {
            return false;
        }

        int qLen = cell.getQualifierLength();
        int prefixLen = qualifier.length;

        // A qualifier shorter than the prefix cannot start with it; for example, prefix "App" (3
        // bytes) against qualifier "Ap" (2 bytes) returns false here.
        if (qLen < prefixLen) {
            return false;
        }

        // Only the first prefixLen bytes of the cell's qualifier are compared, read from its
        // offset in the backing array.
        return Bytes.equals(
                cell.getQualifierArray(), cell.getQualifierOffset(), prefixLen,
                qualifier, 0, prefixLen
        );
    }

    @Override
    public boolean matchFamily(byte[] family) {
        if (family == null)
            return false;

        return Bytes.equals(this.family, family);
    }

    @Override
    public boolean matchQualifier(byte[] qualifier) {
        if (qualifier == null) {
            return false;
        }

        int pl = this.qualifier.length;
        int ql = qualifier.length;

        if (ql < pl) {
            return false;
        }

        return Bytes.equals(qualifier, 0, pl, this.qualifier, 0, pl);
    }

    /**
     * Unlike match, this checks the qualifier alone and ignores the cell's family.
     */
    @Override
    public boolean matchQualifier(Cell cell) {
        if (cell == null) {
            return false;
        }

        int pl = qualifier.length;
        int ql = cell.getQualifierLength();

        if (ql < pl) {
            return false;
        }

        return Bytes.equals(
                cell.getQualifierArray(),
                cell.getQualifierOffset(),
                pl,
                qualifier, 0, pl
        );
    }

    @Override
    public byte[] asBytes() {
        return new byte[0];
    }
}
