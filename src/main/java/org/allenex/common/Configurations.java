package org.allenex.common;

import org.welbevik.mapreduce.WelbevikDataDefaultParser;
import org.welbevik.mapreduce.WelbevikDataIncDefaultParser;

/**
 * <p>
 *      功能： 全局配置
 * <p>
 */
public interface Configurations {

    /**
     * required configurations
     */
    interface Required {
        /**
         * Defaults to "SOFT" in DefaultValues.
         */
        String CONSISTENCY_LEVEL = "lemon.consistency.level";
    }

    /**
     * optional configurations
     */
    interface Optional {
        // shard worker pool configurations
        String SHARDWORKER_WORKER_THREADS = "lemon.shard.workers";
        /**
         * Shard worker pool defaults are core 1, max 32 threads, 60 seconds keep-alive and a queue
         * of 1,000,000 tasks.
         */
        String SHARDWORKER_THREADS_CORE = "lemon.shard.threads.core";
        String SHARDWORKER_THREADS_MAX = "lemon.shard.threads.max";
        String SHARDWORKER_THREADS_KEEPALIVESECONDS = "lemon.shard.threads.keepalive";
        String SHARDWORKER_QUEUESIZE_MAX = "lemon.shard.queuesize.max";

        String SHARDREADER_THREADS_MAX = "lemon.shard.reader.max";

        String QUERY_EXECUTOR_CLASS = "lemon.query.executor.class";
        String QUERY_DUMP_TRACING = "lemon.query.tracing.dump";

        // index write relevant
        String INDEX_WRITER_RETRIES = "lemon.index.write.retries";

        String KEYSET_CACHES = "lemon.keysets.cache.max";

        // tag loader relevant
        String TAG_LOADER_MAXRETRIES = "lemon.tagzone.tagloader.maxretries";

        // tag source relevant
        String TAGSOURCE_EXECUTOR_CLASS = "lemon.tagsource.executor.class";

        String LOADER_DATA_PARSER_CLASS = "lemon.loader.data.parser.class";

        String LOADER_GENERATE_BITMAP= "lemon.loader.generate.bitmap";

        String LOADER_DELETE_OLD_HOST_INFO= "lemon.loader.delete.old.host.info";

        String INC_LOADER_TIME ="lemon.inc.loader.time";

        /**
         * Defaults to "ALL" in DefaultValues.
         */
        String REBUILDER_MODE = "lemon.rebuilder.mode";

        // dynamic tag query executor relevant
        String DYNAMIC_QUERY_THREADS_CORE = "lemon.dynamic.query.threads.core";
        /**
         * Defaults are core 8, max 200 threads, 60 seconds keep-alive and a queue of 1,000,000.
         */
        String DYNAMIC_QUERY_THREADS_MAX = "lemon.dynamic.query.threads.max";
        String DYNAMIC_QUERY_THREADS_KEEPALIVESECONDS = "lemon.dynamic.query.threads.keepalive";
        String DYNAMIC_QUERY_QUEUESIZE_MAX = "lemon.dynamic.query.queuesize.max";

        // tag zone initialize relevant
        String TAGZONE_INIT_THREADS_CORE = "lemon.tagzone.initialize.threads.core";
        /**
         * Defaults are core 1, max 200 threads, 60 seconds keep-alive and a queue of 1,000,000.
         */
        String TAGZONE_INIT_THREADS_MAX = "lemon.tagzone.initialize.threads.max";
        String TAGZONE_INIT_THREADS_KEEPALIVESECONDS = "lemon.tagzone.initialize.threads.keepalive";
        String TAGZONE_INIT_QUEUESIZE_MAX = "lemon.tagzone.initialize.queuesize.max";

        //dynamic tag merge  relevant
        String DYNAMIC_MERGE_THRESHOLD = "lemon.dynamictag.merge.threshold";
        String DYNAMIC_MERGE_SOFTCHECK = "lemon.dynamictag.merge.softcheck";
        String DYNAMIC_COUNTER_RESET_THRESHOLD = "lemon.dynamictag.counter.reset.threshold";

        // tag zone filesystem type
        String FILE_SYSTEM_TYPE = "lemon.tagzone.filesystem";

        // log/dynamic dump threshold
        String LOG_DUMP_THRESHOLD = "lemon.tagzone.logdump.threshold";

        // query clause split threshold
        String QUERY_CLAUSE_SPLIT_THRESHOLD = "lemon.clauses.split.threshold";
        String QUERY_TAGS_THRESHOLD_PER_CLAUSE = "lemon.tags.threshold.per.clause";

        // whether enable dynamic tag chunk buffer to reduce RPC
        String DYNAMICTAG_ENABLE_CHUNKBUFFER = "lemon.dynamictag.chunkbuffer.enable";

        // query result cache configurations
        String QUERY_CACHE_ENABLE = "lemon.query.cache.enabled";  // is cache enabled
        /**
         * Defaults are 1000 queries, a ttl of 15 and a clause threshold of 100.
         */
        String QUERY_CACHE_SIZE = "lemon.query.cache.maxsize";    // cache max size, number of queries
        String QUERY_CACHE_EXPIREDTIME = "lemon.query.cache.ttl";
        String QUERY_CACHE_CLAUSE_THRESHOLD = "lemon.query.cache.clause.threshold"; // how many clauses in query can be cached

        // configuration of bitmap checkpoint
        String BITMAP_CHECKPOINT_MAXVERSION = "lemon.bitmap.checkpoint.maxversion";

        // configuration of region location check period
        String REGION_LOCATION_CHECK_PERIOD = "lemon.region.location.checkperiod";

        // configuration of running mode
        String RUNNING_MODE = "lemon.running.mode";

        // whether to load id cache on start up
        String ID_CACHE_LOAD_ONSTART = "lemon.id.cache.load.onstart";
    }

    /**
     * suggested configurations
     */
    interface Suggestion {
        /**
         * Defaults to "/lemon" in DefaultValues.
         */
        String ROOT_PATH = "lemon.data.root";
    }

    /**
     * Interface fields are implicitly public static final, so entries without final, such as
     * QUERY_CLAUSE_BOOST_MAX, are constants too. Entries pair by name with the keys above.
     */
    interface DefaultValues {

        // required default values
        final String CONSISTENCY_LEVEL = "SOFT";

        //suggested default values
        final String ROOT_PATH = "/lemon";

        /////////// optional default values /////////////////////////
        final int DEFAULT_SHARD_WORKERS = 32;

        // shard worker pool relevant
        final int SHARDWORKER_THREADS_CORE = 1;
        final int SHARDWORKER_THREADS_MAX = 32;
        final int SHARDWORKER_THREADS_KEEPALIVESECONDS = 60;
        final int SHARDWORKER_QUEUESIZE_MAX = 1000000;

        final int SHARDREADER_THREADS_MAX = 32;

        // tag loader and index write relevant
        final int TAG_LOADER_MAXRETRIES = 100;
        final int INDEX_WRITER_RETRIES = 6;

        // tag query relevant
        final int KEYSET_CACHES = 10000;

        // dynamic tag query executor relevant
        final int DYNAMIC_QUERY_THREADS_CORE = 8;
        final int DYNAMIC_QUERY_THREADS_MAX = 200;
        final int DYNAMIC_QUERY_THREADS_KEEPALIVESECONDS = 60;
        final int DYNAMIC_QUERY_QUEUESIZE_MAX = 1000000;

        // tag zone initialize relevant
        final int TAGZONE_INIT_THREADS_CORE = 1;
        final int TAGZONE_INIT_THREADS_MAX = 200;
        final int TAGZONE_INIT_THREADS_KEEPALIVESECONDS = 60;
        final int TAGZONE_INIT_QUEUESIZE_MAX = 1000000;

        // tag merge threshold which trigger then merge from log to base-store
        final int DYNAMIC_MERGE_THRESHOLD = 50;
        final boolean DYNAMIC_MERGE_SOFTCHECK = true;  // lightweight check vs heavyweight check when check the size of a tagzone
        final int DYNAMIC_COUNTER_RESET_THRESHOLD = 1000000;

        /**
         * The default tag zone filesystem type is "HDFS".
         */
        final String FILE_SYSTEM_TYPE = "HDFS";

        // tag zone log dump threshold
        final int LOG_DUMP_THRESHOLD = 10;

        // query clause split threshold
        final int QUERY_CLAUSE_SPLIT_THRESHOLD = 9;

        /**
         * No key in Optional matches this value, so it cannot be overridden through these keys.
         */
        final int QUERY_MAX_CLAUSE_COUNT = 2048;

        final boolean DYNAMICTAG_ENABLE_CHUNKBUFFER = false;

        final boolean QUERY_CACHE_ENABLE = true;

        final int QUERY_CACHE_SIZE = 1000;

        final int QUERY_CACHE_EXPIREDTIME = 15;

        final int QUERY_CACHE_CLAUSE_THRESHOLD = 100;

        /**
         * Executor defaults are given as fully qualified class names.
         */
        final String QUERY_EXECUTOR_CLASS = "org.welbevik.ipc.HBaseQueryExecutor";

        final String TAGSOURCE_EXECUTOR_CLASS = "org.welbevik.ipc.HBaseTagSourceExecutor";

        final String LOADER_DATA_PARSER_CLASS = WelbevikDataDefaultParser.class.getName();

        /**
         * This value also has no matching key. Both parser defaults come from class literals, so
         * renaming the parser classes keeps these names in step.
         */
        final String INC_LOADER_DATA_PARSER_CLASS = WelbevikDataIncDefaultParser.class.getName();

        final boolean LOADER_GENERATE_BITMAP = true;

        final boolean LOADER_DELETE_OLD_HOST_INFO= false;

        final String REBUILDER_MODE = "ALL";

        final boolean QUERY_DUMP_TRACING = false;

        final int BITMAP_CHECKPOINT_MAXVERSION = 10;

        int QUERY_CLAUSE_BOOST_MAX = 1000000;
        float QUERY_TAG_SCORE_PRECISION = 0.1f;

        final int REGION_LOCATION_CHECK_PERIOD = 30000;

        final String RUNNING_MODE = "default";

        final boolean ID_CACHE_LOAD_ONSTART = true;
    }

}
