/*
 * No-argument callback, used for closing resources. callSilently runs call, logs any Exception as
 * a warning and returns false, and otherwise returns true.
 */
package org.allenex.common;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 *      功能： 无参回调，通常用于实现资源关闭方法。
 * <p>
 */
@FunctionalInterface
public interface Callback {

    Log LOG = LogFactory.getLog(Callback.class);

    void call() throws Exception;

    default boolean callSilently() {
        try {
            call();
        } catch (Exception e) {
            LOG.warn("UnaryCallback call failed", e);
            return false;
        }
        return true;
    }
}
