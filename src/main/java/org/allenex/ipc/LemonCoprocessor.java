/*
 * Keeps bitmap indexes in step with writes to an HBase entity table and answers index queries sent
 * as specially marked Gets. Each region gets its own instance. All instances in the server process
 * share one client connection, a per-table count of open regions, and a lock. On open, a region
 * loads its index definitions from table descriptor attributes. Before each write batch, Puts and
 * Deletes are turned into per-row index and unindex requests for the index service. Gets whose row
 * ends with the hint marker are intercepted and answered with one JSON cell, either region start
 * keys or a page of matching entity rows.
 */
package org.allenex.ipc;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellScanner;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.CoprocessorEnvironment;
import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.coprocessor.BaseRegionObserver;
import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.regionserver.MiniBatchOperationInProgress;
import org.apache.hadoop.hbase.regionserver.Region;
import org.allenex.client.Connection;
import org.allenex.client.ConnectionFactory;
import org.allenex.client.EntityKeySet;
import org.allenex.client.IndexQuery;
import org.allenex.client.IndexRequest;
import org.allenex.client.IndexService;
import org.allenex.client.KeyList;
import org.allenex.common.Bytes;
import org.allenex.common.HBaseUtils;
import org.allenex.common.LemonConstants;
import org.allenex.common.LemonRequestWrapper;
import org.allenex.index.BitmapIndexDescriptor;
import org.allenex.index.ColumnName;
import org.allenex.index.FamilyOnlyName;
import org.allenex.index.KeyOnlyName;
import org.allenex.index.TermExtractor;
import org.allenex.json.JsonConverter;
import org.allenex.json.Results;
import org.allenex.schema.DeleteEntityIdTerm;
import org.allenex.schema.TableMetaEntry;

/**
 * Instance fields belong to one region. Static fields are shared by every region in the server
 * process and are guarded by LOCK where they are created or removed.
 */
public class LemonCoprocessor extends BaseRegionObserver {

    private static final Log LOG = LogFactory.getLog(LemonCoprocessor.class);

    /**
     * Held while the shared connection is created, while a table's counter is created or
     * decremented, and while index metadata is parsed in postOpen.
     */
    private static final Object LOCK = new Object();
    /**
     * Number of open regions per table in this process. postOpen creates and increments the entry,
     * and postClose removes it when it reaches zero.
     */
    private static final Map<TableName, AtomicInteger> counters = new ConcurrentHashMap<>();

    /**
     * Created once by the first region to start and reused by all later ones. It is volatile so
     * the double-checked read in start sees a fully set value. hconnection is the HBase connection
     * taken from it, used for admin calls and entity table reads.
     */
    private static volatile Connection connection;
    private static volatile org.apache.hadoop.hbase.client.Connection hconnection;

    /**
     * Read from the table descriptor in postOpen. When false, preBatchMutate returns before any
     * indexing work.
     */
    private boolean autoIndexEnabled;
    private TableName entityTableName;

    /**
     * Set in postOpen only when auto-index is on and the metadata parses, and cleared in
     * postClose. preBatchMutate skips indexing while it is null.
     */
    TableMetaEntry tableMetaEntry;
    private byte[] startKey;

    /**
     * Holds query key sets between paging calls, keyed by context ID. It belongs to this instance
     * only, so a later page must reach the same coprocessor instance to get a hit.
     */
    private Cache<Long, EntityKeySet> keySetCache;
    /**
     * Paging context IDs, starting from the time in milliseconds when the coprocessor started, so
     * two key sets cached in the same millisecond get different IDs.
     */
    private final AtomicLong queryContextIds = new AtomicLong(System.currentTimeMillis());

    /**
     * When false, getDataByRow returns null, so Puts add new terms without unindexing the values
     * they overwrite.
     */
    private boolean updateEnabled;
    private boolean dumpTracingLogs;
    /**
     * Passed to connection.getIndex, the first for the write path in preBatchMutate and the second
     * for the query paths.
     */
    private boolean cacheWriteClient;
    private boolean cacheQueryClient;

    /**
     * Reads the region's table and start key and the lemon settings, builds this instance's
     * key-set cache, and creates the shared connection if no region has done so yet.
     */
    @Override
    public void start(CoprocessorEnvironment e) throws IOException {
        HRegionInfo regionInfo = ((RegionCoprocessorEnvironment)e).getRegionInfo();
        this.startKey = HBaseUtils.getShardKey(regionInfo.getStartKey());
        this.entityTableName = regionInfo.getTable();

        Configuration c = e.getConfiguration();
        // Defaults: the index client is cached for writes but not for reads.
        cacheWriteClient = c.getBoolean("lemon.cache.indextable.write", true);
        cacheQueryClient = c.getBoolean("lemon.cache.indextable.read", false);

        // Entries expire 180 seconds after being written, whether or not they are read. Size is
        // bounded by lemon.keysets.cache.max.
        keySetCache = CacheBuilder.newBuilder()
                .maximumSize(c.getInt("lemon.keysets.cache.max", 10000))
                .expireAfterWrite(180, TimeUnit.SECONDS)
                .build();

        // Double-checked locking. The retry count and RPC controller factory are written into this
        // region's Configuration before the connection is built, so only the settings of the first
        // region to reach here shape the shared connection.
        if (connection == null) {
            synchronized (LOCK) {
                if (connection == null) {
                    int retries = c.getInt("lemon.index.write.retries", 6);
                    c.setInt("hbase.client.retries.number", retries);
                    c.set("hbase.rpc.controllerfactory.class", LemonRpcControllerFactory.class.getName());
                    connection = ConnectionFactory.createConnection(c);
                    hconnection = connection.getHConnection();
                    LOG.info("Load connection is created");
                }
            }
        }

        this.updateEnabled = c.getBoolean("lemon.update.enabled", false);
        this.dumpTracingLogs = c.getBoolean("lemon.query.tracing.dump", false);
    }

    /**
     * Registers one more open region for the table, then loads the index definitions only if the
     * descriptor attribute lemon.autoindex.enabled parses as true.
     */
    @Override
    public void postOpen(ObserverContext<RegionCoprocessorEnvironment> e) {
        // Lock-free lookup first, then a recheck under LOCK, so concurrent opens of the same table
        // create only one counter.
        AtomicInteger tableCounter = counters.get(entityTableName);
        if (tableCounter == null) {
            synchronized (LOCK) {
                tableCounter = counters.get(entityTableName);
                if (tableCounter == null) {
                    tableCounter = new AtomicInteger();
                    counters.put(entityTableName, tableCounter);
                }
            }
        }
        // Counted before the auto-index checks, so the decrement in postClose matches every open,
        // whether or not indexing is on.
        tableCounter.incrementAndGet();

        HTableDescriptor desc = e.getEnvironment().getRegion().getTableDesc();
        // A missing attribute gives false. Boolean.valueOf gives true only for "true" in any
        // letter case, so any other text also gives false.
        autoIndexEnabled = Optional.ofNullable(desc.getValue("lemon.autoindex.enabled"))
                .map(s -> Boolean.valueOf(s))
                .orElse(false);
        if (!autoIndexEnabled) {
            return;
        }
        String meta = desc.getValue("lemon.index.meta");
        // Auto-index is on but no index is defined, so tableMetaEntry stays null and writes are
        // not indexed.
        if (meta == null) {
            LOG.warn("Auto-index enabled, but index was not defined");
            return;
        }
        synchronized (LOCK) {
            List<BitmapIndexDescriptor> indexes = null;
            try {
                indexes = JsonConverter.readIndexesFromJSON(meta);
                // Builds each index's column-to-extractor map before the metadata is published, so
                // preBatchMutate never sees an index without it.
                transferSpecialExtractorColumns(indexes);
            } catch (IOException e1) {
                // On a parse failure tableMetaEntry is left unchanged, and indexing stays off for
                // this region.
                LOG.warn("Read bitmap index meta failed", e1);
                return;
            }
            tableMetaEntry = new TableMetaEntry(indexes);
            LOG.info("Load lemon meta data successful for table " + entityTableName);
        }
    }

    @Override
    public void postClose(ObserverContext<RegionCoprocessorEnvironment> e, boolean abortRequested) {
        //TODO: close connections smarter? Check timestamp periodically and close old connections?
        //TODO: Right now, we expect life time of all regions of a particular table live in the same server.
        // But, there could be case that life times are different. Switching connections back and forth may
        // be costly, especially while scanning the index.
        this.tableMetaEntry = null;
        // A missing counter means no matching postOpen was recorded. Nothing is decremented then.
        AtomicInteger tableCounter = counters.get(entityTableName);
        if (tableCounter == null) {
            LOG.warn("Online region counter does not exist for table " + entityTableName);
            return;
        }
        synchronized (LOCK) {
            // Decrement and removal run under the same lock that postOpen holds when it creates a
            // counter.
            int regions = tableCounter.decrementAndGet();
            // When the last open region of the table in this process closes, its counter is
            // dropped and the client's cached state for the table is cleared. The shared
            // connection itself stays open.
            if (regions == 0) {
                LOG.info("Clear lemon client cache for table " + entityTableName);
                if (counters != null) {
                    counters.remove(entityTableName);
                }
                if (connection != null) {
                    connection.clearCache(entityTableName);
                }
            }
        }
    }

    /**
     * Runs before the batch is written, so region reads made while building requests still see the
     * old values. Index requests are sent synchronously, and an IOException from the index service
     * fails the batch as is. Runtime errors are wrapped in DoNotRetryIOException so the client
     * does not retry.
     */
    @Override
    public void preBatchMutate(ObserverContext<RegionCoprocessorEnvironment> c,
                               MiniBatchOperationInProgress<Mutation> miniBatchOp)
            throws IOException {
        if (!autoIndexEnabled) {
            return;
        }
        try {
            if (tableMetaEntry == null ||
                    tableMetaEntry.getIndexes() == null) {
                return;
            }
            List<IndexRequest> requests = buildIndexRequests(c.getEnvironment().getRegion(),
                    miniBatchOp, tableMetaEntry.getIndexes());
            // No call is made when no mutation touched an indexed column.
            if (requests.size() > 0) {
                IndexService indexService = connection.getIndex(entityTableName, cacheWriteClient);
                indexService.index(requests);
            }
        } catch (RuntimeException exception) {
            throw new DoNotRetryIOException(exception);
        }
    }

    /**
     * Only Gets whose row ends with LEMON_HINT are handled here. Others fall through to the normal
     * region read.
     */
    @Override
    public void preGetOp(ObserverContext<RegionCoprocessorEnvironment> e, Get get, List<Cell> results) throws IOException {
        try {
            byte[] row = get.getRow();
            /**
             *  Skip regular get. We expect coordinator client send get with row ends with hints
             */
            if (!Bytes.endOf(row, LemonConstants.LEMON_HINT)) {
                return;
            }

            // Skip super class involks
            e.bypass();
            // The start-keys request is one fixed row. It is answered with a single cell that
            // wraps the entity table's region list.
            if (org.apache.hadoop.hbase.util.Bytes.equals(LemonConstants.GETSTARTKEYS, row)) {
                try (Admin admin = hconnection.getAdmin()) {
                    List<HRegionInfo> regions = admin.getTableRegions(entityTableName);
                    results.add(LemonRequestWrapper.wrapStartKeysCell(get, regions));
                }catch (IOException e1){
                    LOG.error("Get entity table regions failed", e1);
                }
            } else {
                doIndexBasedQuery(get, results);
            }
        } catch (RuntimeException exception) {
            throw new DoNotRetryIOException(exception);
        }
    }

    /**
     * The query itself is encoded in the hint qualifier of the Get. The row carries only the
     * request type, one byte located QUERY_KEY_OVERHEAD bytes before the end of the row.
     */
    private void doIndexBasedQuery(Get get, List<Cell> results) throws DoNotRetryIOException {
        byte[] row = get.getRow();
        int rl = row.length;

        // The row must hold at least one byte before the trailing overhead, so rows of length
        // QUERY_KEY_OVERHEAD or less are rejected.
        if (rl <= LemonRequestWrapper.QUERY_KEY_OVERHEAD) {
            throw new DoNotRetryIOException("Illegal lemon query key: " +
                    org.apache.hadoop.hbase.util.Bytes.toString(row));
        }

        Map<byte[], NavigableSet<byte[]>> familyMap = get.getFamilyMap();
        if (familyMap == null || familyMap.size() == 0) {
            throw new DoNotRetryIOException("No hint column found from index query Get");
        }

        int reqTypePos = rl - LemonRequestWrapper.QUERY_KEY_OVERHEAD;
        byte reqType = row[reqTypePos];

        byte[] hintFamily = null;
        byte[] hintQualifier = null;
        // Takes the first qualifier starting with LEMON_HINT in each family. break leaves only the
        // inner loop, so when several families hold a hint, the last family visited wins.
        for (Map.Entry<byte[], NavigableSet<byte[]>> f : familyMap.entrySet()) {
            NavigableSet<byte[]> s = f.getValue();
            if (s == null) {
                continue;
            }

            for (byte[] c : s) {
                if (Bytes.prefixOf(c, LemonConstants.LEMON_HINT)) {
                    hintQualifier = c;
                    hintFamily = f.getKey();
                    break;
                }
            }
        }

        if (hintQualifier == null) {
            throw new DoNotRetryIOException("Could not find column with lemon query hint");
        }

        // The type byte selects how the hint qualifier is decoded and which query path runs.
        switch (reqType) {
            case LemonConstants.REQ_TYPE_QUERY: { // normal query
                IndexQuery query = LemonRequestWrapper.resolveQueryRequest(hintQualifier);
                if (query == null) {
                    throw new DoNotRetryIOException("Query request can not resolved");
                }
                if (dumpTracingLogs) LOG.info("Lemon index query: " + query);
                doNormalQuery(get, query, results, hintFamily);
                break;
            }
            case LemonConstants.REQ_TYPE_PAGINGQUERY: { // paging query
                LemonRequestWrapper.PagingQuery pQuery = LemonRequestWrapper.resolvePagingQueryRequest(hintQualifier);
                if (pQuery == null || pQuery.getQuery() == null) {
                    throw new DoNotRetryIOException("Paging query request can not resolved");
                }
                doPagingQuery(get, pQuery, results, hintFamily);
                break;
            }
            // Unknown types are logged and produce no cells. The Get was already bypassed.
            default: //TODO: more request types
                LOG.warn("Unknown query type");
                break;
        }
    }

    /**
     * Runs the index query, reports count and failed shards, and fetches entity rows for the keys
     * the key set lists. The JSON for the Results goes back as one cell under LEMON_REQUEST_FAMILY
     * and RESPONSE_QUALIFIER_QUERY, even when the count is zero.
     */
    private void doNormalQuery(Get get, IndexQuery query, List<Cell> results, byte[] hintFamily) {
        IndexService indexService = connection.getIndex(entityTableName, cacheQueryClient);
        EntityKeySet keySet = indexService.query(query);
        Results qr = new Results();
        
        // Shards that failed are passed to the client, which still receives the partial count and
        // rows.
        if (keySet.getFailureShard() != null && keySet.getFailureShard().size() > 0) {
        	LOG.warn("failed query shard num is " + keySet.getFailureShard().size());
        	qr.setFailureShard(keySet.getFailureShard());
        }

        int count = keySet.getCount();
        qr.setCount(count);
        if (count > 0) {
            // Sampling, count-only and candidate queries never open a paging context. Their
            // context ID is 0.
            if (query.isSampling()) {
                fetchEntityRows(get, qr, keySet.listKeys(), hintFamily);
                qr.setQueryContextId(0);
            }else{
                //test legal request of only count
                if (query.isCountOnly()){
                    qr.setQueryContextId(0);
                }else {
                    if (query.getCandidates() != null) {
                        fetchEntityRows(get, qr, keySet.listKeys(), hintFamily);
                        qr.setQueryContextId(0);
                    } else {
                        KeyList keyList = keySet.listKeys();
                        fetchEntityRows(get, qr, keyList, hintFamily);
                        int ks = keyList.size();
                        // Example: count=1000 with 100 keys listed. The key set is cached under
                        // the next context ID, and that ID goes back to the client
                        // for paging. Equal sizes mean everything was returned and the ID is 0.
                        if (ks == count) {
                            qr.setQueryContextId(0);
                        } else if (ks < count) {
                            // IDs come from the per-instance counter, so each cached key set in
                            // this instance gets its own ID.
                            long queryContextId = queryContextIds.incrementAndGet();
                            // TODO: clear caching here?
                            keySet.clearCaching();
                            // FIXME: it should be queryContextId hashcode
                            keySetCache.put(queryContextId, keySet);
                            qr.setQueryContextId(queryContextId);
                        } else {
                            // When more keys are listed than counted, no context ID is set and the
                            // rows already fetched are still returned.
                            LOG.error("Return key list size should smaller than total count! ");
                        }
                    }
                }
            }
        }

        String resultAsJson = JsonConverter.convertResultsToJSON(qr);
        byte[] resultAsBytes = org.apache.hadoop.hbase.util.Bytes.toBytes(resultAsJson);
        results.add(new KeyValue(get.getRow(), LemonConstants.LEMON_REQUEST_FAMILY,
                LemonConstants.RESPONSE_QUALIFIER_QUERY, resultAsBytes));
    }

    /**
     * Serves one page, from start for up to limit keys, of a plain query. It uses the key set
     * cached under the client's context ID, or reruns the query when none is cached. A context ID
     * goes back only while rows remain after this page.
     */
    private void doPagingQuery(Get get, LemonRequestWrapper.PagingQuery queryInfo,
                               List<Cell> results, byte[] hintFamily) throws DoNotRetryIOException {
        IndexQuery query = queryInfo.getQuery();
        // Paging applies only to plain queries. These flags, like candidates below, are rejected
        // before any lookup.
        if (query.isCountOnly() || query.isSampling()){
            throw new DoNotRetryIOException("Paging query cannot be a count-only or sampling query");
        }

        if (query.getCandidates() != null){
            throw new DoNotRetryIOException("Paging query cannot be a candidate query");
        }

        EntityKeySet keySet = null;
        long queryContextId = queryInfo.getQueryContextId();
        // A positive ID is looked up in this instance's cache. A miss, from expiry, eviction or
        // another instance, falls through to rerunning the query.
        if (queryContextId > 0) {
            EntityKeySet cachedKeySet = keySetCache.getIfPresent(queryContextId);
            if (cachedKeySet != null) {
                // FIXME: then should touch cache here?
                keySet = cachedKeySet;
            }
        }else{
            LOG.warn("Found an illegal QueryContextID");
        }

        int start = queryInfo.getStart();
        int limit = queryInfo.getLimit();
        Results qr = new Results();
        // No cached key set for this query context (new or expired context),
        // so the query has to be re-run.
        if (keySet == null) {
            IndexService indexService = connection.getIndex(entityTableName, cacheQueryClient);
            keySet = indexService.query(query);
            if (keySet == null) {
                LOG.warn("EntityKeySet should not be null. Query: " + query.getQuery());
                // With no key set, the method returns without adding a cell, so the client gets an
                // empty result.
                return;
            }

            //Cache the result only there are records need to return to client
            if (start + limit < keySet.getCount()) {
                // Only a negative ID is replaced, with the current time in milliseconds. A
                // positive ID that missed the cache is reused as the key for the rerun result.
                if (queryContextId < 0) {
                    queryContextId = System.currentTimeMillis();
                }
                keySetCache.put(queryContextId, keySet);
            }
        }

        if (keySet.getFailureShard() != null && keySet.getFailureShard().size() > 0) {
        	LOG.warn("failed shard num is " + keySet.getFailureShard().size());
        	qr.setFailureShard(keySet.getFailureShard());
        }
        
        int count = keySet.getCount();
        qr.setCount(count);
        // Example: start=200, limit=100, count=250 gives 300 >= 250, so this is the last page. The
        // cached entry is dropped and no context ID is returned. With start >= count only the
        // count is returned.
        if (count > 0 && start < count) {
            if (start + limit >= count) {
                // Invalidates by the ID the client sent, which on a rerun can differ from the one
                // the key set was just stored under.
                keySetCache.invalidate(queryInfo.getQueryContextId());
            } else {
                qr.setQueryContextId(queryContextId);
            }
            KeyList keyList = keySet.listKeys(queryInfo.getStart(), queryInfo.getLimit());
            fetchEntityRows(get, qr, keyList, hintFamily);
            //clear caches of row keys which are no long used
            keySet.clearCaching();
        }

        String resultAsJson = JsonConverter.convertResultsToJSON(qr);
        byte[] resultAsBytes = org.apache.hadoop.hbase.util.Bytes.toBytes(resultAsJson);
        results.add(new KeyValue(get.getRow(), LemonConstants.LEMON_REQUEST_FAMILY,
                LemonConstants.RESPONSE_QUALIFIER_QUERY, resultAsBytes));
    }

    /**
     * Fills results with one entry per entity row for the listed keys. Row-key-only requests skip
     * the table read. Otherwise one multi-get covers the entity table, using the client's column
     * selection.
     */
    private void fetchEntityRows(Get get, Results results, KeyList keyList, byte[] hintFamily) {
        List<byte[]> keys = keyList.keys();
        // With no keys, results gets no row list. Callers still send the count.
        if (keys == null || keys.size() == 0) {
            LOG.error("Entity KeyList should not be empty, so weird!");
            return;
        }

        //Check whether the client is only requiring rowkey
        //if true client does not need any entity data
        if(isQueryRowkeyOnly(get)){
            fillInResultsWithEmptyColumn(results, keyList);
            return;
        }

        List<Get> gets = keys.stream()
                .map(k -> buildEntityGet(get, hintFamily, k))
                .collect(Collectors.toList());

        // A read failure is logged and leaves results without rows. The query still answers with
        // its count.
        try (Table table = hconnection.getTable(entityTableName)) {
            Result[] entities = table.get(gets);
            fillInResults(results, entities);
        } catch (IOException e) {
            // TODO: complete error process of get entity data
            LOG.error("Get entity table instance failed", e);
        }
    }

    /**
     * Convert the index query request to entity table Get request
     *
     * @param queryGet client get request to index table
     * @param hintFamily family of the hint column
     * @param rowKey row key of entity table
     * @return get request to entity table
     */
    static Get buildEntityGet(Get queryGet, byte[] hintFamily, byte[] rowKey) {
        // The entity Get copies the client's column selection with the hint columns removed.
        // Example: hint family {hint, a, b} becomes addColumn a and b. Another family with no
        // columns becomes addFamily.
        Get get = new Get(rowKey);
        Map<byte[], NavigableSet<byte[]>> fams = queryGet.getFamilyMap();
        byte[] fam;
        NavigableSet<byte[]> cols;
        for (Map.Entry<byte[], NavigableSet<byte[]>> entry : fams.entrySet()) {
            fam = entry.getKey();
            cols = entry.getValue();
            if (org.apache.hadoop.hbase.util.Bytes.equals(hintFamily, fam)) {
                // A hint family holding only one column, the hint itself, adds nothing for that
                // family.
                if (cols.size() == 1) {
                    continue;
                }
                // FIXME: only one cont in set now
                if (cols.contains(LemonConstants.WHOLE_FAMILY_RETURN)) {
                    get.addFamily(fam);
                } else {
                    for (byte[] col : cols) {
                        if (Bytes.prefixOf(col, LemonConstants.LEMON_HINT)) {
                            continue;
                        }
                        get.addColumn(fam, col);
                    }
                }
            } else {
                if (cols != null && cols.size() > 0) {
                    for (byte[] col : cols) {
                        get.addColumn(fam, col);
                    }
                } else {
                    get.addFamily(fam);
                }
            }
        }

        return get;
    }

    /**
     * Gathers terms from every index for every mutation into one builder per row for indexing and
     * one for unindexing. So a row touched by several indexes yields at most two requests. In the
     * returned list, unindex requests come before index requests, and empty builders are dropped.
     */
    List<IndexRequest> buildIndexRequests(Region region,
                                          MiniBatchOperationInProgress<Mutation> miniBatchOp,
                                          List<BitmapIndexDescriptor> indexes)
            throws DoNotRetryIOException {
        // ByteBuffer keys compare by content, unlike byte[] keys, which compare by identity.
        // Mutations on the same row therefore share a builder.
        Map<ByteBuffer, IndexRequest.Builder> indexBuilders = new HashMap<>();
        Map<ByteBuffer, IndexRequest.Builder> unindexBuilders = new HashMap<>();
        for (BitmapIndexDescriptor bid: indexes) {
            buildIndexRequests(region, bid, miniBatchOp, indexBuilders, unindexBuilders);
        }
        // TODO: allow index & unindex requests sent in one call
        // TODO: Optimize the memory space

        List<IndexRequest> requests = new ArrayList<>(indexBuilders.size() + unindexBuilders.size());
        // HashMap order, so rows in each group come out in no particular order.
        for (IndexRequest.Builder ib: unindexBuilders.values()) {
            if (ib.isEmpty()) {
                continue;
            }
            requests.add(ib.setUnindex(true).build());
        }

        for (IndexRequest.Builder ib: indexBuilders.values()) {
            if (ib.isEmpty()) {
                continue;
            }
            requests.add(ib.build());
        }

        return requests;
    }

    /**
     * Get old data by row key
     * @throws DoNotRetryIOException if reading the row fails
     */
    private Result getDataByRow(Region region, byte [] row, List<Cell> cells) throws DoNotRetryIOException {
        // FIXME: use get lock in original method.

        if (!updateEnabled) {
            // Updates disabled means old values are not read, so nothing is unindexed for Puts.
            return null;
        }

        // Reads only the columns being written, so the old cells line up with the new ones by
        // qualifier. A null list reads the whole row.
        Get get = new Get(row);
        if (cells != null) {
            for (Cell cell : cells) {
                get.addColumn(CellUtil.cloneFamily(cell), CellUtil.cloneQualifier(cell));
            }
        }
        try {
            return region.get(get);
        } catch (IOException e) {
            throw new DoNotRetryIOException(
                    "Get data by row failed. Row=" + org.apache.hadoop.hbase.util.Bytes.toString(row), e);
        }
    }

    /**
     * Get old data by Delete Mutation
     * @throws DoNotRetryIOException if reading the row fails
     */
    private Result getDataByDelete (Region region, byte[] row, List<Cell> cells, byte[] family)
            throws DoNotRetryIOException {
        // An empty delete reads nothing and returns null.
        if (cells == null || cells.isEmpty()) {
            return null;
        }
        Get get = new Get(row);

        for (Cell cell : cells) {
            // A DeleteFamily cell reads the whole family and ends the loop. Columns added before
            // it are kept, but the family read covers them. Every other delete cell reads its
            // qualifier in the given family.
            if (CellUtil.isDeleteFamily(cell)) {
                get.addFamily(family);
                break;
            }
            if (CellUtil.isDelete(cell)) {
                get.addColumn(family, CellUtil.cloneQualifier(cell));
            }
        }
        try {
            return region.get(get);
        } catch (IOException e) {
            throw new DoNotRetryIOException(
                    "Get data by delete failed. Row=" + org.apache.hadoop.hbase.util.Bytes.toString(row), e);
        }
    }

    void buildIndexRequests(Region region,
                            BitmapIndexDescriptor index,
                            MiniBatchOperationInProgress<Mutation> miniBatchOp,
                            Map<ByteBuffer, IndexRequest.Builder> indexBuilders,
                            Map<ByteBuffer, IndexRequest.Builder> unindexBuilders)
            throws DoNotRetryIOException {
        // FIXME: indexes for rows
        int size = miniBatchOp.size();

        ColumnName indexColumn = index.getColumnName();
        // Key-only indexes are rejected for both Puts and Deletes, which fails the whole batch.
        boolean keyColumn = indexColumn instanceof KeyOnlyName;
        boolean familyOnlyName = indexColumn instanceof FamilyOnlyName;

        TermExtractor extractor = index.getExtractor();
        for (int i = 0; i < size; i++) {
            Mutation m = miniBatchOp.getOperation(i);
            if (m instanceof Put) {
                handlePutMutation(region, index, indexBuilders, unindexBuilders,
                        indexColumn, keyColumn, familyOnlyName, extractor, m);
            } else if (m instanceof Delete) {
                handleDeleteMutation(region, index, unindexBuilders,
                        indexColumn, keyColumn, familyOnlyName, extractor, (Delete)m);
            }
        }
    }

    /**
     * Adds terms for the new values of the indexed columns to the row's index builder. With
     * updates enabled, it also adds terms for the values they replace to the unindex builder. Both
     * builders are created for the row up front, and empty ones are dropped later.
     */
    private void handlePutMutation(Region region, BitmapIndexDescriptor index,
                                   Map<ByteBuffer, IndexRequest.Builder> indexBuilders,
                                   Map<ByteBuffer, IndexRequest.Builder> unindexBuilders,
                                   ColumnName indexColumn, boolean keyColumn,
                                   boolean familyOnlyName, TermExtractor extractor,
                                   Mutation m) throws DoNotRetryIOException {
        NavigableMap<byte [], List<Cell>> cellMap = m.getFamilyCellMap();
        if (cellMap == null) {
            return;
        }
        IndexRequest.Builder indexBuilder = getBuilder(indexBuilders, m.getRow());
        IndexRequest.Builder unindexBuilder = getBuilder(unindexBuilders, m.getRow());

        if (keyColumn) {
            // FIXME: how to support key-only column
            throw new DoNotRetryIOException("Key-only column could not supported yet");
        } else if (familyOnlyName){
            // Family-only index: every written cell in the indexed family is indexed. A
            // per-qualifier special extractor, when one is defined, replaces the index's default
            // extractor.
            List<Cell> cells = cellMap.get(indexColumn.getFamily());
            if (cells == null || cells.size() <= 0){
                return;
            }
            // One region read per Put per index, covering just the written columns of the family.
            Result oldData = getDataByRow(region, m.getRow(), cells);

            for (Cell cell: cells) {
                TermExtractor specialExtractor = getSpecialExtractor(index, cell);
                if (specialExtractor != null) {
                    TermExtractor.addTerms(specialExtractor, indexBuilder, cell);
                }else {
                    TermExtractor.addTerms(extractor, indexBuilder, cell);
                }

                if (oldData == null) {
                    continue;
                }

                // Only the newest stored version is unindexed. The old cell uses the same
                // extractor choice as the new cell so that the terms match.
                Cell oldCell = oldData.getColumnLatestCell(indexColumn.getFamily(),
                        CellUtil.cloneQualifier(cell));

                if (oldCell == null) {
                    continue;
                }
                if (specialExtractor != null) {
                    TermExtractor.addTerms(specialExtractor, unindexBuilder, oldCell);
                }else {
                    TermExtractor.addTerms(extractor, unindexBuilder, oldCell);
                }
            }
        }else {
            // Column Specified name index
            for (Map.Entry<byte [], List<Cell>> e: cellMap.entrySet()) {
                byte [] family = e.getKey();
                // Named-column index: families and qualifiers must match the column name. Special
                // extractors are not consulted on this path.
                if (!indexColumn.matchFamily(family)) {
                    continue;
                }

                List<Cell> cells = e.getValue();
                if (cells == null) {
                    continue;
                }

                // The read covers every written cell of the family, including qualifiers the index
                // then skips.
                Result oldData = getDataByRow(region, m.getRow(), cells);

                for (Cell cell: cells) {
                    if (!indexColumn.matchQualifier(cell)) {
                        continue;
                    }
                    if (oldData != null) {
                        // The old value's terms are added to unindex before the new value's terms
                        // are added to index.
                        Cell oldCell = oldData.getColumnLatestCell(family, CellUtil.cloneQualifier(cell));
                        if (oldCell != null) {
                            TermExtractor.addTerms(extractor, unindexBuilder, oldCell);
                        }
                    }
                    TermExtractor.addTerms(extractor, indexBuilder, cell);
                }
            }
        }
    }

    /**
     * Deletes only remove terms. These come from the values stored before the delete, read from
     * the region. A whole-row delete also adds a marker term that removes the entity ID.
     */
    private void handleDeleteMutation(Region region, BitmapIndexDescriptor index,
                                      Map<ByteBuffer, IndexRequest.Builder> unindexBuilders,
                                      ColumnName indexColumn, boolean keyColumn,
                                      boolean familyOnlyName, TermExtractor extractor,
                                      Delete delete) throws DoNotRetryIOException {
        NavigableMap<byte [], List<Cell>> cellMap = delete.getFamilyCellMap();
        if (cellMap == null || cellMap.isEmpty()) {
            return;
        }
        if (keyColumn) {
            throw new DoNotRetryIOException("Key-only column could not supported yet");
        } else if (familyOnlyName) {
            List<Cell> cells = cellMap.get(indexColumn.getFamily());
            if (CollectionUtils.isEmpty(cells)) {
                return;
            }
            // Reads what the delete will remove. If nothing is stored, no builder is created and
            // no request results.
            Result oldData = getDataByDelete(region, delete.getRow(), cells, indexColumn.getFamily());
            if (oldData != null && !oldData.isEmpty()) {
                IndexRequest.Builder unindexBuilder = getBuilder(unindexBuilders, delete.getRow());
                for (Cell cell : oldData.listCells()) {
                    TermExtractor specialExtractor = getSpecialExtractor(index, cell);
                    if (specialExtractor != null) {
                        TermExtractor.addTerms(specialExtractor, unindexBuilder, cell);
                    } else {
                        TermExtractor.addTerms(extractor, unindexBuilder, cell);
                    }
                }
                // The marker is added only when the delete covers every family of the table.
                if (isDeleteRow(region, cellMap)) {
                    unindexBuilder.addTerm(DeleteEntityIdTerm.getInstance());
                }
            }
        }else {
            // Column Specified name index
            for (Map.Entry<byte [], List<Cell>> e: cellMap.entrySet()) {
                byte [] family = e.getKey();
                if (!indexColumn.matchFamily(family)) {
                    continue;
                }

                List<Cell> cells = e.getValue();
                if (CollectionUtils.isEmpty(cells)) {
                    continue;
                }

                // The read uses the index's family, and the cells of the matched family supply the
                // qualifiers.
                Result oldData = getDataByDelete(region, delete.getRow(), cells, indexColumn.getFamily());

                if (oldData == null || oldData.isEmpty()) {
                    continue;
                }
                IndexRequest.Builder unindexBuilder = getBuilder(unindexBuilders, delete.getRow());
                // Of the old cells, only those whose qualifier matches the indexed column are
                // unindexed.
                oldData.listCells().stream().filter(cell -> indexColumn.matchQualifier(cell))
                        .forEach(cell -> TermExtractor.addTerms(extractor, unindexBuilder, cell));
                if (isDeleteRow(region, cellMap)) {
                    unindexBuilder.addTerm(DeleteEntityIdTerm.getInstance());
                }
            }
        }
    }

    /**
     * Check whether Delete command is to delete whole row
     */
    private boolean isDeleteRow(Region region, NavigableMap<byte[], List<Cell>> cellMap) {
        // A whole-row delete has an entry for every column family of the table, and the first cell
        // of each entry is a DeleteFamily marker. Example: a table with f1 and f2 where the delete
        // covers only f1 compares 2 against 1, which gives false.
        if (region.getTableDesc().getColumnFamilies().length != cellMap.size()) {
            return false;
        }
        for (Map.Entry<byte[], List<Cell>> entry : cellMap.entrySet()) {
            // Only the first cell of each family is checked.
            Cell cell = entry.getValue().iterator().next();
            if (cell.getTypeByte() != KeyValue.Type.DeleteFamily.getCode()) {
                return false;
            }
        }
        return true;
    }

    private IndexRequest.Builder getBuilder(Map<ByteBuffer, IndexRequest.Builder> builders, byte[] rowKey) {
        // ByteBuffer.wrap does not copy the row. The key shares the mutation's row array, which is
        // not changed here.
        ByteBuffer row = ByteBuffer.wrap(rowKey);
        // The builder is created the first time the row is seen and then reused for every later
        // term on that row.
        return builders.computeIfAbsent(row, key -> IndexRequest.builder().setRow(rowKey));
    }

    /**
     * Transfer all special columns and special extractors
     * to a Map which contains special column name and special
     * extractor for it.
     * @param indexes index descriptors to update
     */
    private void transferSpecialExtractorColumns(List<BitmapIndexDescriptor> indexes) {
        // For family-only indexes, turns the map from extractor to column list into a map from
        // column name to extractor for lookups during writes. When a column is listed under
        // several extractors, the last one put wins.
        indexes.stream().forEach(
                index -> {
                    Map<TermExtractor, List<String>> map = index.getSpecialExtractorColumnsMap();
                    if (index.getColumnName() instanceof FamilyOnlyName && map != null){
                        int specialColumnNum = map.values().stream().mapToInt(columns -> columns.size()).sum();
                        // Indexes with no special columns get no map. The return here skips only
                        // the current index.
                        if (specialColumnNum <= 0) {
                            return;
                        }
                        Map<String, TermExtractor> specialColumnExtractor = new HashMap<>(specialColumnNum);
                        for (Map.Entry<TermExtractor, List<String>> entry: map.entrySet()) {
                            TermExtractor extractor = entry.getKey();
                            entry.getValue().stream().forEach(
                                    column -> {
                                        specialColumnExtractor.put(column, extractor);
                                        // TODO: only one extractor match for one columns?
                                    }
                            );
                        }
                        index.setSpecialColumnExtractorMap(specialColumnExtractor);
                    }
                }
        );
    }

    /**
     * Find the special term extractor for special column,
     * if does not belongs to special, return null.
     * @param cell the cell to be checked
     * @return the special extractor or null
     */
    private static TermExtractor getSpecialExtractor(BitmapIndexDescriptor index, Cell cell) {
        // Named-column indexes get no map, so the lookup returns null and the default extractor is
        // used.
        if (index == null || index.getSpecialColumnExtractorMap() == null) {
            return null;
        }
        // The qualifier is decoded as UTF-8 to match the string column names in the map.
        String column = org.apache.hadoop.hbase.util.Bytes.toString(CellUtil.cloneQualifier(cell));
        return index.getSpecialColumnExtractorMap().get(column);
    }

    /**
     * Converts entity rows to Results entries. Family, qualifier and value are decoded as UTF-8
     * text, and the row key becomes a hex string with two digits per byte. Rows with no cells are
     * skipped, so there can be fewer entries than keys.
     */
    static void fillInResults(Results resultSet, Result[] entityResults) throws IOException {
        List<Results.Result> resultList = new ArrayList<>(entityResults.length);
        for (Result r: entityResults) {
            if (r.isEmpty()) {
                continue;
            }

            List<Results.KeyValue> kvs = new ArrayList<>();
            CellScanner scanner = r.cellScanner();
            while (scanner.advance()) {
                Cell cell = scanner.current();
                Results.KeyValue kv = new Results.KeyValue();
                kv.setF(org.apache.hadoop.hbase.util.Bytes.toString(cell.getFamilyArray(), cell.getFamilyOffset(), cell.getFamilyLength()));
                kv.setQ(org.apache.hadoop.hbase.util.Bytes.toString(cell.getQualifierArray(), cell.getQualifierOffset(), cell.getQualifierLength()));
                kv.setV(org.apache.hadoop.hbase.util.Bytes.toString(cell.getValueArray(), cell.getValueOffset(), cell.getValueLength()));
                kvs.add(kv);
            }

            Results.Result result = new Results.Result();
            result.setColumns(kvs);
            result.setRow(org.apache.hadoop.hbase.util.Bytes.toHex(r.getRow()));
            resultList.add(result);
        }
        resultSet.setResults(resultList);
    }

    /**
     * True if any family's requested columns include EMPTY_COLUMN_RETURN. In that case no entity
     * data is read and only row keys are returned.
     */
    boolean isQueryRowkeyOnly(Get queryGet) {
        Map<byte[], NavigableSet<byte[]>> fams = queryGet.getFamilyMap();
        for (Map.Entry<byte[], NavigableSet<byte[]>> entry : fams.entrySet()) {
            NavigableSet<byte[]> cols = entry.getValue();
            if (cols != null && cols.contains(LemonConstants.EMPTY_COLUMN_RETURN)){
                return true;
            }
        }
        return false;
    }

    /**
     * Builds one entry per listed key, with the hex row key and null columns, without reading the
     * entity table.
     */
    static void fillInResultsWithEmptyColumn(Results resultSet, KeyList keyList) {
        List<Results.Result> resultList = new ArrayList<>(keyList.size());
        List<byte[]> rowkeyList = keyList.keys();
        Results.Result result;
        for (byte[] rowkey: rowkeyList) {
            result = new Results.Result();
            result.setColumns(null);
            result.setRow(org.apache.hadoop.hbase.util.Bytes.toHex(rowkey));
            resultList.add(result);
        }
        resultSet.setResults(resultList);
    }
}
