/*
 * Signals that a shard could not serve a request, carrying either a message or a wrapped cause.
 * Being a DoNotRetryIOException, it is not retried by the HBase client itself.
 */
package org.allenex.index;

import org.apache.hadoop.hbase.DoNotRetryIOException;

/**
 * A shard of the index table could not serve a request, e.g. it is not open on the server the
 * request reached. HBase's client does not retry it; LemonClient retries batch writes that fail
 * with it, after clearing its region cache.
 */
public class ShardServiceException extends DoNotRetryIOException {
    private static final long serialVersionUID = 2213517036722839516L;

    public ShardServiceException(String message) {
        super(message);
    }

    public ShardServiceException(Throwable cause) {
        super(cause);
    }
}
