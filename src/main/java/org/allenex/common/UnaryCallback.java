/*
 * A one-argument callback whose call may throw any Exception; callSilently turns a failure into a
 * false return plus a logged warning, for callers that must carry on.
 */
package org.allenex.common;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 *      功能： 单参数回调。
 * <p>
 */
@FunctionalInterface
public interface UnaryCallback<T> {

    /**
     * Interface fields are implicitly static final, so every implementation shares this one
     * logger.
     */
    Log LOG = LogFactory.getLog(UnaryCallback.class);

    void call(T t) throws Exception;

    /**
     * Runs call(t) and returns false instead of throwing, logging the exception as a warning.
     * Returns true on success.
     */
    default boolean callSilently(T t) {
        try {
            call(t);
        } catch (Exception e) {
            LOG.warn("UnaryCallback call failed", e);
            return false;
        }
        return true;
    }
}
