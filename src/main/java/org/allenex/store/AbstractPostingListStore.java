/*
 * Base for posting-list stores that turns a tag container's ids into bytes and back, and that
 * builds the bounded thread pool and batch, retry and log settings subclasses use. Encoded bytes
 * start with one prefix byte. A prefix of 0 means a protobuf id list follows, and any other value
 * means a serialized Roaring bitmap follows. `decodePostingList` reads that byte to choose the
 * parser.
 */
package org.allenex.store;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.util.Threads;
import org.apache.hadoop.io.DataInputBuffer;
import org.allenex.common.Utils;
import org.allenex.store.protobuf.DynamicTagPostingList;
import org.roaringbitmap.RoaringBitmap;
import org.welbevik.dynamictag.DynamicTagContainer;

public abstract class AbstractPostingListStore implements PostingListStore {

    private static final Log LOG = LogFactory.getLog(AbstractPostingListStore.class);

    /**
     * Configuration keys; each unset key falls back to the matching default constant below.
     */
    public static final String CONF_MAX_POOL_SIZE = "lemon.postinglist.store.threads.max";
    public static final String CONF_MAX_TASKS = "lemon.postinglist.store.tasks.max";
    public static final String CONF_PUT_BATCH_SIZE = "lemon.postinglist.store.batch";
    public static final String CONF_FLUSH_RETRIES = "lemon.postinglist.store.flush.retries";
    public static final String CONF_LOG_DUMP_THRESHOLD = "lemon.postinglist.store.flush.logdumpthreshold";

    // for creating the thread pool executor
    protected final int CORE_POOL_SIZE = 2;
    protected final int MAX_POOL_SIZE = 10;
    protected final int KEEP_ALIVE_TIME = 60; // in seconds
    protected final int MAX_TASKS = 100; // capacity of the work queue
    protected final int BATCH_SIZE = 1000;
    protected final int RETRIES = 10; // max number of tries for flush
    protected final int LOG_DUMP_THRESHOLD = 6;

    protected ExecutorService executor;
    protected int batchSize;
    protected int retries;
    protected int logDumpThreshold;

    /**
     * A batch size of zero or less is replaced by 1000. Retries and the log dump threshold are
     * taken as configured, without range checks.
     */
    public AbstractPostingListStore(Configuration conf) {
        final int batch = conf.getInt(CONF_PUT_BATCH_SIZE, BATCH_SIZE);
        if (batch > 0) {
            this.batchSize = batch;
        } else {
            this.batchSize = BATCH_SIZE;
        }
        this.retries = conf.getInt(CONF_FLUSH_RETRIES, RETRIES);
        this.logDumpThreshold = conf.getInt(CONF_LOG_DUMP_THRESHOLD, LOG_DUMP_THRESHOLD);
        this.executor = getThreadPool(conf);
    }

    /**
     * The work queue holds at most `maxTasks` jobs. Beyond the 2 core threads, the pool adds
     * threads only when that queue is full, up to `maxThreads`. With both full, the executor's
     * default policy rejects the task with `RejectedExecutionException`.
     */
    protected ExecutorService getThreadPool(Configuration conf) {
        final int maxTasks = conf.getInt(CONF_MAX_TASKS, MAX_TASKS);

        final int maxThreads = conf.getInt(CONF_MAX_POOL_SIZE, MAX_POOL_SIZE);

        BlockingQueue<Runnable> workQueue =
                new LinkedBlockingQueue<Runnable>(maxTasks);
        final ThreadPoolExecutor pool = new ThreadPoolExecutor(CORE_POOL_SIZE, maxThreads,
                KEEP_ALIVE_TIME, TimeUnit.SECONDS,
                workQueue, Threads.newDaemonThreadFactory("HBaseDynamicTagStore"));
        // Core threads also exit after 60 idle seconds, so an idle store holds no threads.
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    @Override
    public byte[] encodePostingList(DynamicTagContainer container) {
        byte[] encodedBytes = null;
        if (!container.isStoredAsBitmap()) {
            DynamicTagPostingList.PostingList.Builder builder = DynamicTagPostingList.PostingList.newBuilder();
            for (Integer it : container.getIds()) {
                builder.addPostingList(it);
            }
            DynamicTagPostingList.PostingList postingList = builder.build();
            byte[] serializedBytes = postingList.toByteArray();

            //  prefix byte marks the encoding of the posting list
            //  prefix = 0 represents the protobuf
            encodedBytes = new byte[serializedBytes.length + 1];
            encodedBytes[0] = 0;
            System.arraycopy(serializedBytes, 0, encodedBytes, 1, serializedBytes.length);
        } else {
            RoaringBitmap bitmap = container.bitmap();
            encodedBytes = encodeBitmap(bitmap);
        }
        return encodedBytes;
    }

    @Override
    public byte[] encodeBitmap(RoaringBitmap bitmap) {
        return Utils.encodeBitmap(bitmap);
    }

    @Override
    public RoaringBitmap decodePostingList(byte[] postingList) {
        // Null or zero-length input decodes to an empty bitmap, not null.
        if (null == postingList || 0 == postingList.length) {
            return new RoaringBitmap();
        }
        byte prefix = postingList[0];
        DataInputBuffer in = new DataInputBuffer();
        try {
            // Skips the prefix byte so that either parser starts at the payload.
            in.reset(postingList, 1, postingList.length - 1);
            if (0 == prefix) {
                final DynamicTagPostingList.PostingList list = DynamicTagPostingList.PostingList.parseFrom(in);
                final List<Integer> ids = list.getPostingListList();
                // A protobuf list with no ids gives an empty bitmap.
                if (null != ids && ids.size() > 0) {
                    // Unboxes the ids for `bitmapOf`, which builds the bitmap from an int array.
                    return RoaringBitmap.bitmapOf(ArrayUtils.toPrimitive(ids.toArray(new Integer[0])));
                }
                return new RoaringBitmap();
            } else {
                // Every nonzero prefix is read as a Roaring serialization.
                RoaringBitmap bitmap = new RoaringBitmap();
                bitmap.deserialize(in);
                return bitmap;
            }
        } catch (IOException e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("Deserialize bitmap from bytes failed", e);
            }
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Close data input buffer failed");
                }
            }
        }
        // Reached on a parse failure. Callers get null here, unlike for null or empty input.
        return null;
    }
}
