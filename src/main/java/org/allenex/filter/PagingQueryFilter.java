/*
 * Carries one page of a query to a shard as the EQUAL comparison value of a
 * SingleColumnValueFilter on PAGING_QUERY_HINT. The builder wraps the encoded query together with
 * start and limit in a PagingQueryRequest and serializes it. resolve parses the same bytes back on
 * the receiving side. The embedded query always gets a null start shard, unlike
 * IndexQueryFilter's.
 */
package org.allenex.filter;

import com.google.common.base.Preconditions;
import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.allenex.client.IndexQuery;
import org.allenex.common.LemonConstants;
import org.allenex.ipc.RpcRequestWrapper;
import org.allenex.protobuf.LemonServices;

/**
 * Carries one page of a query to a shard: a SingleColumnValueFilter on the paging hint column
 * whose value is the serialized LemonServices.PagingQueryRequest.
 */
public class PagingQueryFilter extends SingleColumnValueFilter {

    private PagingQueryFilter(byte[] pagingQueryRequest) {
        super(LemonConstants.INDEX_FAMILY, RpcRequestWrapper.PAGING_QUERY_HINT, CompareFilter.CompareOp.EQUAL,
                pagingQueryRequest);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The paging request in the filter value, or null when the value cannot be read.
     */
    public static LemonServices.PagingQueryRequest resolve(byte[] value) {
        try {
            // A value that fails to parse gives null instead of an exception, so callers must
            // check the result before using it.
            return LemonServices.PagingQueryRequest.parseFrom(value);
        } catch (InvalidProtocolBufferException e) {
            return null;
        }
    }

    public static class Builder {
        private IndexQuery query;
        private long requestId;
        /**
         * start and limit default to 0 when not set and are copied into the request without any
         * range check.
         */
        private int start;
        private int limit;

        public Builder setQuery(IndexQuery query) {
            this.query = query;
            return this;
        }

        public Builder setRequestId(long requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setStart(int start) {
            this.start = start;
            return this;
        }

        public Builder setLimit(int limit) {
            this.limit = limit;
            return this;
        }

        public PagingQueryFilter build() {
            Preconditions.checkNotNull(query);
            LemonServices.PagingQueryRequest request = LemonServices.PagingQueryRequest.newBuilder()
                    .setQuery(RpcRequestWrapper.encodingQueryRequest(query, requestId, null))
                    .setStart(start)
                    .setLimit(limit)
                    .build();
            return new PagingQueryFilter(request.toByteArray());
        }
    }
}
