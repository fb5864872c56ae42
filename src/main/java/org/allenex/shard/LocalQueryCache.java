/*
 * Caches query result bitmaps keyed by CompoundQuery in a Guava cache that is bounded by entry
 * count and expires each entry a fixed time after it is written. The methods starting with check
 * only store or return entries for queries with at least the clause threshold; cacheBitmap and
 * getCachedBitmap skip that check.
 */
package org.allenex.shard;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.allenex.query.CompoundQuery;
import org.allenex.query.QueryClause;
import org.roaringbitmap.RoaringBitmap;

public class LocalQueryCache {
	private static final Log LOG = LogFactory.getLog(LocalQueryCache.class);
	private final Cache<CompoundQuery, RoaringBitmap> bitmapCache;

	private int clausesThreshold = 100;

	/**
	 * The defaults are 1000 entries, a 15-minute TTL and a threshold of 100 clauses.
	 */
	public LocalQueryCache(Configuration conf) {
		this(conf.getInt("lemon.query.cache.maxsize", 1000), // max cache size
				conf.getInt("lemon.query.cache.ttl", 15),    // cache ttl
				TimeUnit.MINUTES);

		clausesThreshold = conf.getInt("lemon.query.cache.clause.threshold", 100);
	}

	/**
	 * Leaves the clause threshold at its default of 100.
	 */
	LocalQueryCache(int maxSize, int ttl, TimeUnit unit) {
		this.bitmapCache = CacheBuilder.newBuilder()
				.maximumSize(maxSize)
				.expireAfterWrite(ttl, unit).build();
	}

	public void cacheBitmap(CompoundQuery query, RoaringBitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		bitmapCache.put(query, bitmap);
	}

	public void checkAndCacheBitmap(CompoundQuery query, RoaringBitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		if (!shouldCacheBitmap(query)){
			return;
		}
		bitmapCache.put(query, bitmap);
	}

	public RoaringBitmap getCachedBitmap(CompoundQuery query) {
		return bitmapCache.getIfPresent(query);
	}

	public RoaringBitmap checkAndGetCachedBitmap(CompoundQuery query) {
		if (!shouldCacheBitmap(query)) {
			return null;
		}

		return bitmapCache.getIfPresent(query);
	}

	/**
	 * With the default threshold, a query of 99 clauses is neither cached nor looked up, while one
	 * of 100 is. A null query or null clause list never qualifies.
	 */
	private boolean shouldCacheBitmap(CompoundQuery query) {
		if (query == null) {
			return false;
		}

		List<QueryClause> clauses = query.clauses();
		if (clauses == null || clauses.size() < clausesThreshold) {
			return false;
		}
		return true;
	}

	public long cacheSize() {
		return bitmapCache.size();
	}

	Cache<CompoundQuery, RoaringBitmap> getBitmapCache() {
		return bitmapCache;
	}

}
