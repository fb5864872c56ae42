/*
 * Builds the two bounded thread pools, one that opens tag zone regions and one that runs shard
 * query work. Each reads its core size, max size, keep-alive seconds and queue capacity from the
 * configuration, using the Configurations defaults for unset keys. Tasks run on daemon threads
 * named after the pool, so the pools do not keep the JVM alive.
 */
package org.allenex.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.util.Threads;

/**
 * Thread pools of the tag zone regions, sized by the lemon.tagzone.initialize.* and lemon.shard.*
 * keys of Configurations.
 */
public class ThreadPoolUtils {

    /**
     * The pool that opens tag zone regions and restores their bitmaps.
     */
    public static ExecutorService createWelbevikOpenRegionExecutor(Configuration conf) {
        return createExecutor("welbevik-open-region",
                conf.getInt(Configurations.Optional.TAGZONE_INIT_THREADS_CORE, Configurations.DefaultValues.TAGZONE_INIT_THREADS_CORE),
                conf.getInt(Configurations.Optional.TAGZONE_INIT_THREADS_MAX, Configurations.DefaultValues.TAGZONE_INIT_THREADS_MAX),
                conf.getInt(Configurations.Optional.TAGZONE_INIT_THREADS_KEEPALIVESECONDS, Configurations.DefaultValues.TAGZONE_INIT_THREADS_KEEPALIVESECONDS),
                conf.getInt(Configurations.Optional.TAGZONE_INIT_QUEUESIZE_MAX, Configurations.DefaultValues.TAGZONE_INIT_QUEUESIZE_MAX));
    }

    /**
     * The pool that runs the shards' query work.
     */
    public static ExecutorService createShardWorkExecutor(Configuration conf) {
        return createExecutor("lemon-shard-worker",
                conf.getInt(Configurations.Optional.SHARDWORKER_THREADS_CORE, Configurations.DefaultValues.SHARDWORKER_THREADS_CORE),
                conf.getInt(Configurations.Optional.SHARDWORKER_THREADS_MAX, Configurations.DefaultValues.SHARDWORKER_THREADS_MAX),
                conf.getInt(Configurations.Optional.SHARDWORKER_THREADS_KEEPALIVESECONDS, Configurations.DefaultValues.SHARDWORKER_THREADS_KEEPALIVESECONDS),
                conf.getInt(Configurations.Optional.SHARDWORKER_QUEUESIZE_MAX, Configurations.DefaultValues.SHARDWORKER_QUEUESIZE_MAX));
    }

    private static ExecutorService createExecutor(String name, int core, int max, int keepAliveSeconds, int queueSize) {
        // ThreadPoolExecutor adds threads past core only when the bounded queue is full. Once max
        // threads are busy and queueSize tasks wait, further submits throw
        // RejectedExecutionException. The constructor throws IllegalArgumentException for negative
        // core or keep-alive, or a max that is below core or not positive, and LinkedBlockingQueue
        // rejects a queueSize under 1.
        return new ThreadPoolExecutor(core, max, keepAliveSeconds, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(queueSize), Threads.newDaemonThreadFactory(name));
    }
}
