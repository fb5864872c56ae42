/*
 * Lemon's failure type: an IOException that HBase treats as not retriable, tagged with an
 * ErrorCode. The factories give LOCAL_ERROR for a bad request and REMOTE_ERROR with a cause for a
 * cluster failure. throwException also logs the message at error level before throwing. The
 * one-argument constructor leaves the code null, so callers of getErrorCode must allow for null.
 */
package org.allenex.exceptions;

import org.apache.commons.logging.Log;
import org.apache.hadoop.hbase.DoNotRetryIOException;

/**
 * A failed lemon action, with a code telling where and why it failed. Endpoints answer with it, and
 * being a DoNotRetryIOException, it reaches the client at once instead of after the HBase client's
 * retries.
 */
public class ActionException extends DoNotRetryIOException {
    private static final long serialVersionUID = -3140236410366734911L;

    public enum ErrorCode {
        LOCAL_ERROR, REMOTE_ERROR, ILLEGAL_QUERY, ILLEGAL_STATE, ILLEGAL_TERM
    }

    private ErrorCode errorCode;

    public ActionException(String msg) {
        super(msg);
    }

    public ActionException(ErrorCode errorCode, String msg) {
        super(msg);
        this.errorCode = errorCode;
    }

    public ActionException(ErrorCode errorCode, String msg, Throwable cause) {
        super(msg, cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public static ActionException localException(String msg) {
        return new ActionException(ErrorCode.LOCAL_ERROR, msg);
    }

    public static ActionException remoteException(String msg, Throwable cause) {
        return new ActionException(ErrorCode.REMOTE_ERROR, msg, cause);
    }

    public static void throwRemoteException(String msg, Throwable cause) throws ActionException {
        throw remoteException(msg, cause);
    }

    /**
     * Writes the message to the given log as well as into the thrown exception, so it is recorded
     * even where the exception is caught and dropped.
     */
    public static void throwException(ErrorCode errorCode, String msg, Log log) throws ActionException {
        log.error(msg);
        throw new ActionException(errorCode, msg);
    }
}
