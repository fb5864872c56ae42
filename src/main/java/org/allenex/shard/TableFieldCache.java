/*
 * Caches each table's cacheable-field metadata, loaded on first request through a `MetaScanner`. A
 * daemon thread wakes every period, reads the latest field sequence id of each table, and
 * refreshes the cached tables whose id has moved past the cached one. `getFieldCache` is the read
 * path and hides load failures behind a null result. `close` only raises a flag that the monitor
 * thread checks before each sleep.
 */
package org.allenex.shard;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.client.Connection;
import org.allenex.meta.MetaScanner;
import org.allenex.schema.FieldCache;

public class TableFieldCache implements Closeable {
    private static final Log LOG = LogFactory.getLog(TableFieldCache.class);
    private final MetaScanner scanner;
    /**
     * One minute in milliseconds: the default monitor period.
     */
    private static final long DEFAULT_REFRESH_PERIOD = 60 * 1000L;
    private final LoadingCache<String, FieldCache> fieldCache;
    private volatile boolean closed;

    public TableFieldCache(Connection connection) {
        this(new MetaScanner(connection), DEFAULT_REFRESH_PERIOD);
    }

    /**
     * Package-private so a scanner and period can be supplied directly. The monitor thread starts
     * inside the constructor.
     */
    TableFieldCache(MetaScanner scanner, long cacheRefreshPeriod) {
        this.scanner = scanner;
        this.fieldCache = CacheBuilder.newBuilder().build(new CacheLoader<String, FieldCache>() {
            @Override
            public FieldCache load(String table) throws Exception {
                try {
                    return scanner.scanCachableFields(table);
                } catch (IOException e) {
                    // Returning null makes Guava throw `InvalidCacheLoadException` from `get`, and
                    // nothing is cached, so the next request retries the scan.
                    return null;
                }
            }
        });
        startCacheMonitor(cacheRefreshPeriod);
    }

    /**
     * Null means the table's metadata could not be loaded; callers must handle it.
     */
    public FieldCache getFieldCache(String table) {
        try {
            return fieldCache.get(table);
        } catch (ExecutionException | CacheLoader.InvalidCacheLoadException e) {
            // a loader returning null (failed scan) surfaces as InvalidCacheLoadException
            LOG.warn("Get field cache failed for table " + table);
        }
        return null;
    }

    private void startCacheMonitor(long refreshPeriod) {
        // A period of zero or less falls back to 60000 ms.
        final long checkPeriod = refreshPeriod > 0 ? refreshPeriod : DEFAULT_REFRESH_PERIOD;
        Thread monitor = new Thread(() -> {
            while (true) {
                if (closed)
                    break;
                try {
                    // An interrupt only cuts the sleep short; the loop keeps running until
                    // `closed` is seen.
                    Thread.sleep(checkPeriod);
                } catch (InterruptedException e) {

                }

                ConcurrentMap<String, FieldCache> map = fieldCache.asMap();
                // No scan of meta while nothing is cached.
                if (map.isEmpty())
                    continue;
                try {
                    // refresh cached tables whose field sequence id has advanced
                    Map<String, Long> seqIds = scanner.readMaxFieldSequenceIds();
                    for (Map.Entry<String, FieldCache> e : map.entrySet()) {
                        String t = e.getKey();
                        // Tables missing from the sequence id result keep their cached value
                        // unchanged.
                        if (!seqIds.containsKey(t)) {
                            continue;
                        }

                        FieldCache c = e.getValue();
                        long newSeqId = seqIds.get(t);
                        // Example: a cached id of 5 and a read id of 6 trigger a reload through
                        // the same loader, while an equal id of 5 does not.
                        if (newSeqId > c.getSeqId()) {
                            fieldCache.refresh(t);
                        }
                    }
                } catch (IOException e) {
                    LOG.warn("Read field meta version failed due to " + e.getMessage());
                }
            }
        });
        // A daemon thread does not keep the JVM alive.
        monitor.setDaemon(true);
        monitor.start();
    }

    @Override
    public void close() {
        // The monitor exits only at its next loop check, so it can run for up to one more period
        // after this call.
        closed = true;
    }
}
