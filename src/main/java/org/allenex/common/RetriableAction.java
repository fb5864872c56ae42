/*
 * Runs execute() until it returns, catching only IOException, for at most maxRetries + 1 attempts.
 * Subclasses supply the name used in log lines, the attempt itself and the fallback value. An
 * interrupt during a sleep restores the thread's interrupt flag and ends the attempts at once,
 * going straight to failureReturn().
 */
package org.allenex.common;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An action run up to maxRetries more times after a failed first attempt, sleeping by
 * Utils.getRetrySleepTime between attempts. Failures are logged with their stack trace once
 * logDumpThreshold attempts have failed. When every attempt fails, failureReturn() is returned.
 */
public abstract class RetriableAction<T> {

    private static final Log LOG = LogFactory.getLog(RetriableAction.class);

    private final int maxRetries;
    private final int logDumpThreshold;

    public RetriableAction(int maxRetries, int logDumpThreshold) {
        this.maxRetries = maxRetries;
        this.logDumpThreshold = logDumpThreshold;
    }

    protected abstract String getActionName();

    protected abstract T failureReturn();

    protected abstract T execute() throws IOException;

    public T executeWithRetries() {
        // tries counts from 0, so maxRetries 2 gives attempts 0, 1 and 2; a negative maxRetries
        // makes no attempt and returns failureReturn() directly.
        for (int tries = 0; tries <= maxRetries; tries++) {
            try {
                return execute();
            } catch (IOException e) {
                // With logDumpThreshold 2, the first failure logs only its message and later
                // failures log the full stack trace; a threshold of 0 or 1 logs every trace.
                if (tries + 1 >= logDumpThreshold) {
                    LOG.warn(getActionName() + " failed, tries=" + (tries + 1), e);
                } else {
                    LOG.warn(getActionName() + " failed, tries=" + (tries + 1) + ": " + e.getMessage());
                }
            }
            // Skips the sleep after the last attempt so the failure is reported without a final
            // delay.
            if (tries < maxRetries) {
                try {
                    Thread.sleep(Utils.getRetrySleepTime(tries));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // Reports maxRetries + 1 tries even when an interrupt ended the loop early.
        LOG.error(getActionName() + " failed after " + (maxRetries + 1) + " tries");
        return failureReturn();
    }
}
