/*
 * Loads one term's bitmap from a BMFile into a Bitmap as a Supplier, handing retries to
 * RetriableAction. Each attempt opens a reader, installs the read RoaringBitmap through restore,
 * compacts the file when it is incremental, and only then promotes the Bitmap to GREEN. An
 * IOException is logged and rethrown to the retry logic, and failureReturn supplies the
 * unsuccessful result.
 */
package org.allenex.bitmap;

import java.io.IOException;
import java.util.function.Supplier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.allenex.common.RetriableAction;
import org.allenex.store.BMFile;
import org.allenex.store.BMFileReader;
import org.roaringbitmap.RoaringBitmap;

/**
 * 将BMFile恢复为Bitmap
 */
public class BitmapRestoreTask implements Supplier<BitmapRestoreResult> {
    private static final Log LOG = LogFactory.getLog(BitmapRestoreTask.class);

    /**
     * Built once in the constructor, so repeated get calls share one action and its start time.
     */
    private BitmapRestoreAction restoreAction;

    public BitmapRestoreTask(String term, Bitmap bitmap, BMFile bmFile, int retries, int logDumpThreshold) {
        restoreAction = new BitmapRestoreAction(term, bitmap, bmFile, retries, logDumpThreshold);
    }


    @Override
    public BitmapRestoreResult get() {
        return restoreAction.executeWithRetries();
    }

    private class BitmapRestoreAction extends RetriableAction<BitmapRestoreResult> {
        private String term;
        private Bitmap bitmap;
        private BMFile bmFile;
        /**
         * Taken at construction, so a failure's time cost spans any wait before get plus every
         * attempt.
         */
        private long start;

        public BitmapRestoreAction(String term, Bitmap bitmap, BMFile bmFile, int retries, int logDumpThreshold) {
            super(retries, logDumpThreshold);
            this.term = term;
            this.bitmap = bitmap;
            this.bmFile = bmFile;

            start = System.currentTimeMillis();
        }

        @Override
        protected String getActionName() {
            return "BitmapRestore-" + term;
        }

        @Override
        protected BitmapRestoreResult failureReturn() {
            BitmapRestoreResult taskStatus = new BitmapRestoreResult();
            taskStatus.setSuccess(false);
            taskStatus.setRestoreTimeCost(System.currentTimeMillis() - start);
            return taskStatus;
        }

        @Override
        protected BitmapRestoreResult execute() throws IOException {
            if(LOG.isDebugEnabled()) {
                LOG.debug("Restore bitmap from " + bmFile.toPath() + " for tag " + term);
            }

            BitmapRestoreResult taskStatus = new BitmapRestoreResult();
            try (BMFileReader reader = bmFile.createReader()){
                // Shadows the field: a successful result times only reader.read, not opening the
                // file, restore or compaction.
                long start = System.currentTimeMillis();
                RoaringBitmap rbm = reader.read();
                long end = System.currentTimeMillis();
                bitmap.restore(rbm);

                // 增量文件处理
                if(bmFile.isIncremental()) {
                    // Receives the same RoaringBitmap object that restore just installed as the
                    // base.
                    bmFile.compact(rbm);
                }

                long cost = end - start;
                taskStatus.setRestoreTimeCost(cost);
                taskStatus.setSuccess(true);
                if(LOG.isInfoEnabled()) {
                    LOG.info("Deserialize bitmap for tag " + term + " from file " + bmFile.toAbsolutePath() +
                            " cost " + (end - start) + "ms. Bitmap cardinality: " + rbm.getCardinality());
                }
            } catch (IOException e) {
                LOG.error("Deserialize bitmap for tag " + term + " from file " + bmFile.toAbsolutePath() +
                         " failed", e);
                throw e;
            }

            // Reached only when no IOException escaped; if compact throws after restore, the
            // Bitmap stays YELLOW for that attempt.
            bitmap.applyChangeList();
            return taskStatus;
        }
    }

}
