/*
 * Translates between integer entity ids and byte-array entity keys for one shard by putting two
 * Guava LoadingCaches, one per direction, in front of the shard's query executor. Both caches
 * share one size limit from configuration; when that limit is 0, every call skips the caches and
 * asks the executor directly. putEntityIdAndKey and removeEntityIdAndKey update both caches
 * together, and loadEntityCache hands warm-up work to the shard on a static pool shared by all
 * instances.
 */
package org.allenex.shard;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.util.Threads;
import org.allenex.common.Bytes;

public class EntityIdCache {
	private static final Log LOG = LogFactory.getLog(EntityIdCache.class);
	
	private int cacheMaxSize;
	private LoadingCache<Integer, byte[]> id2KeyCache;
	private LoadingCache<String, Integer> key2IdCache;
	private Shard shard ;
	private boolean isLoadOnStart;
	static ThreadPoolExecutor loadExecutor = null;
    /**
     * Core and maximum threads both equal the CPU count, and at most 1024 tasks wait in the queue.
     * Threads are daemons, and idle core threads exit after 60 seconds.
     */
    static
    {
        BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(1024);
        loadExecutor =
            new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors(),
        			    Runtime.getRuntime().availableProcessors(), 60, TimeUnit.SECONDS, workQueue,
                Threads.newDaemonThreadFactory("LoadEntityIdCache"));
        loadExecutor.allowCoreThreadTimeOut(true);
    }

    public EntityIdCache(Configuration conf,final Shard shard) {
        this.shard = shard;
    	   // The default of 0 disables both caches, so every lookup goes to the query executor.
    	   // The value sets both the initial capacity and the maximum size of each cache.
    	   cacheMaxSize = conf.getInt("lemon.id.cache.per.region", 0);
        isLoadOnStart = conf.getBoolean("lemon.id.cache.load.onstart", true);
        // id to key cache
        this.id2KeyCache =
            CacheBuilder.newBuilder().initialCapacity(cacheMaxSize).maximumSize(cacheMaxSize)
                .concurrencyLevel(Runtime.getRuntime().availableProcessors())
                .build(new CacheLoader<Integer, byte[]>() {
                    // Returning null on IOException makes Guava's getUnchecked throw
                    // InvalidCacheLoadException, so the failure is not cached and getEntityKey's
                    // catch turns it into null.
                    @Override
                    public byte[] load(Integer key) throws Exception {
                        try {
                            return shard.getQueryExecutor().getEntityKey(key);
                        } catch (IOException e) {
                            return null;
                        }
                    }
                });
        // key to id cache
        this.key2IdCache =
            CacheBuilder.newBuilder().initialCapacity(cacheMaxSize).maximumSize(cacheMaxSize)
                .concurrencyLevel(Runtime.getRuntime().availableProcessors())
                .build(new CacheLoader<String, Integer>() {
                    @Override
                    public Integer load(String key) throws Exception {
                        try {
                        	int entityId = shard.getQueryExecutor().getEntityId(Bytes.toBytes(key), false);
							// An unknown key is not cached either: the null return makes the
							// lookup throw, and getEntityId reports INVALID_ENTITY_ID.
							if (entityId == Shard.INVALID_ENTITY_ID) {
								return null;
                        	}
                            return entityId;
                        } catch (IOException e) {
                            return null;
                        }
                    }
                });
    }
    
    /**
     * Does nothing unless load-on-start is enabled and the caches are on. Otherwise it passes this
     * cache and the size limit to the shard's loadEntityIds on a pool thread, so the caller does
     * not wait. Under the executor's default policy, a submit while 1024 tasks are queued throws
     * RejectedExecutionException.
     */
    public void loadEntityCache() {
		if (isLoadOnStart && cacheMaxSize > 0) {
			loadExecutor.submit(() -> {
				shard.loadEntityIds(this, cacheMaxSize);
			});
    }
    }

	/**
	 * Keys are cached as Bytes.toString(key), the same conversion getEntityId uses, so a key put
	 * here matches later lookups.
	 */
	public void putEntityIdAndKey(byte[] key, int id) {
		if (cacheMaxSize > 0){
			id2KeyCache.put(id, key);
			key2IdCache.put(Bytes.toString(key), id);
		}
	}
    
	public void removeEntityIdAndKey(byte[] key, int id) {
		if (cacheMaxSize > 0) {
			id2KeyCache.invalidate(id);
			key2IdCache.invalidate(Bytes.toString(key));
		}
	}
	
	/**
	 * Each entry is an id and its key, and both are invalidated in their respective caches.
	 */
	public void removeEntityIdAndKey(Map<Integer, byte[]> ids) {
		if (cacheMaxSize > 0) {
			for (Map.Entry<Integer, byte[]> entry : ids.entrySet()) {
				id2KeyCache.invalidate(entry.getKey());
				key2IdCache.invalidate(Bytes.toString(entry.getValue()));
			}
		}
	}
	
	/**
	 * Any failure, including a load that found no key, returns null.
	 */
	public byte[] getEntityKey(int entityId) {
		try {
			if (cacheMaxSize > 0) {
				return id2KeyCache.getUnchecked(Integer.valueOf(entityId));
			}
			return shard.getQueryExecutor().getEntityKey(entityId);
		} catch (Exception e) {
			return null;
		}
	}
    
	/**
	 * Errors and misses return Shard.INVALID_ENTITY_ID; with the caches off, the executor's answer
	 * is returned directly.
	 */
	public int getEntityId(byte[] entityKey) {
		try {
			if (cacheMaxSize > 0) {
				return key2IdCache.getUnchecked(Bytes.toString(entityKey));
    }
			return shard.getQueryExecutor().getEntityId(entityKey, false);
		} catch (Exception e) {
			return Shard.INVALID_ENTITY_ID;
		}
	}

}
