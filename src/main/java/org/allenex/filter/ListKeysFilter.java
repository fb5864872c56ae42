/*
 * Sends entity ids as the EQUAL comparison value of a SingleColumnValueFilter on LISTKEYS_HINT.
 * build writes each id as 4 big-endian bytes in list order, and resolve reads them back in that
 * order, so the two must keep the same layout.
 */
package org.allenex.filter;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.allenex.common.LemonConstants;
import org.allenex.ipc.RpcRequestWrapper;

/**
 * Carries the entity ids whose keys a list-keys request wants: a SingleColumnValueFilter on the
 * list-keys hint column whose value is the ids, 4 big-endian bytes each.
 */
public class ListKeysFilter extends SingleColumnValueFilter {

    private ListKeysFilter(byte[] ids) {
        super(LemonConstants.INDEX_FAMILY, RpcRequestWrapper.LISTKEYS_HINT, CompareFilter.CompareOp.EQUAL, ids);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The ids in the filter value, or null when the value is not a list of ids.
     */
    public static List<Integer> resolve(byte[] value) {
        // Rejects a null value or a length that is not a multiple of 4; an empty array gives an
        // empty list, and 8 bytes 00 00 00 01 00 00 00 07 give [1, 7].
        if (value == null || value.length % 4 != 0) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(value);
        List<Integer> ids = new ArrayList<>(value.length / 4);
        while (buffer.hasRemaining()) {
            ids.add(buffer.getInt());
        }
        return ids;
    }

    public static class Builder {
        private List<Integer> entityIds;

        public Builder setEntityIds(List<Integer> entityIds) {
            this.entityIds = entityIds;
            return this;
        }

        public ListKeysFilter build() {
            // A null list throws NullPointerException here, and a null element throws it when
            // unboxed in the loop; duplicates are kept.
            Preconditions.checkNotNull(entityIds);
            // A new ByteBuffer is big-endian, matching getInt in resolve.
            ByteBuffer buffer = ByteBuffer.allocate(entityIds.size() * 4);
            for (int id : entityIds) {
                buffer.putInt(id);
            }
            return new ListKeysFilter(buffer.array());
        }
    }
}
