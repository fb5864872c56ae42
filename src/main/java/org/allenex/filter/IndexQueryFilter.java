/*
 * Packs an IndexQuery, a request id and an optional start shard into the comparison value of an
 * EQUAL SingleColumnValueFilter on INDEX_FAMILY and QUERY_HINT, so the query travels with a scan.
 * Only the builder can create one.
 */
package org.allenex.filter;

import com.google.common.base.Preconditions;

import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.allenex.client.IndexQuery;
import org.allenex.common.LemonConstants;
import org.allenex.ipc.RpcRequestWrapper;

/**
 * Carries a query to IndexCoprocessor: a SingleColumnValueFilter on the query hint column whose
 * value is the serialized LemonServices.QueryRequest. It has no parseFrom of its own, so the
 * server reads it back as a plain SingleColumnValueFilter.
 */
public class IndexQueryFilter extends SingleColumnValueFilter {

    private IndexQueryFilter(byte[] queryRequest) {
        super(LemonConstants.INDEX_FAMILY, RpcRequestWrapper.QUERY_HINT, CompareFilter.CompareOp.EQUAL, queryRequest);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private IndexQuery request;
        private long requestId;
        /**
         * Stays null when unset and is passed to encodingQueryRequest as it is.
         */
        private byte[] startShard;

        public Builder setRequest(IndexQuery request) {
            this.request = request;
            return this;
        }

        public Builder setRequestId(long requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setStartShard(byte[] startShard) {
            this.startShard = startShard;
            return this;
        }

        public IndexQueryFilter build() {
            // Throws NullPointerException when setRequest was not called; requestId defaults to 0
            // and startShard to null.
            Preconditions.checkNotNull(request);
            return new IndexQueryFilter(
                    RpcRequestWrapper.encodingQueryRequest(request, requestId, startShard).toByteArray());
        }
    }
}
