/*
 * Client for an HBase index table whose regions act as shards: it writes index requests, runs
 * index queries, and fetches entity keys for ids that an earlier query returned. Writes group
 * requests by host and region, wrap them into Puts, and retry after clearing the region cache when
 * a shard service failure is reported. Queries first load a shard-key cache and pick a starting
 * shard from the query's hash. A query then goes either to that one shard (sampling) or as one Get
 * per region server host, and the count, entity-list and score cells are merged into an
 * EntityKeySet that keeps a reference to this client for later listKeys and pagingQuery calls. The
 * region locator, shard maps and per-host delegate regions are built lazily under one shared lock,
 * and the delegate map is dropped whenever a region reports it is not serving.
 */
package org.allenex.ipc;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellScanner;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.NotServingRegionException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.ClusterConnection;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.RetriesExhaustedWithDetailsException;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.allenex.client.EntityKeySet;
import org.allenex.client.IndexQuery;
import org.allenex.client.IndexRequest;
import org.allenex.common.HBaseUtils;
import org.allenex.common.IndexCellWrapper;
import org.allenex.common.LemonConstants;
import org.allenex.common.Pair;
import org.allenex.filter.IndexQueryFilter;
import org.allenex.index.ShardServiceException;
import org.allenex.shard.Shard;

public class LemonClient {
    private static final Log LOG = LogFactory.getLog(LemonClient.class);
    /**
     * Milliseconds to wait before the single retry of a query that hit a
     * NotServingRegionException.
     */
    private static final long RETRY_WAIT = 100;
    /**
     * Guards lazy building of the region locator, shard maps, start keys and delegate regions, so
     * each is built by one thread at a time.
     */
    private final Object LOCK = new Object();

    private final Connection connection;
    private TableName indexTableName;
    private boolean dumpMetrics;

    /**
     * Null if the constructor's lookup failed; getLocator then retries the lookup on first use.
     */
    private RegionLocator regionLocator;

    /**
     * Shard id from Shard.generateShardId to the shard key derived from that region's start key;
     * turns shard ids carried by an EntityKeySet back into row keys for list and paging Gets.
     */
    private Map<Integer, byte[]> shardId2KeyMap;
    /**
     * One shard key per region server host name, taken from the first region location listed for
     * that host; set to null on NotServingRegionException so the next packed query rebuilds it
     * from current locations.
     */
    private volatile Map<String, byte[]> delegateRegions;

    /**
     * A TreeMap with a byte comparator, because byte[] uses identity equals and hashCode, so a
     * hash lookup with an equal-content array from shardStartKeys would miss.
     */
    private Map<byte[], Integer> shardKey2IdMap;
    /**
     * Shard keys sorted ascending by bytes; an index into this array is what selectFirstShard
     * picks and what convertResults walks round-robin.
     */
    private byte[][] shardStartKeys;
    /**
     * Written last in loadShardKeyCache; being volatile, a thread that reads true also sees the
     * maps and start keys assigned before it.
     */
    private volatile boolean shardKeyCacheLoaded;

    /**
     * Attempts allowed per batchIndex call, read from lemon.batchIndex.retry.times (default 10);
     * the wait between attempts is in milliseconds (default 300).
     */
    private int batchIndexRetryTimes;
    private int batchIndexInterval;

    public LemonClient(TableName indexTableName, Connection connection) {
        this(indexTableName, connection, false);
    }

    public LemonClient(TableName indexTableName, Connection connection,
            boolean dumpMetrics) {
        this.connection = connection;
        this.indexTableName = indexTableName;
        this.dumpMetrics = dumpMetrics;
        // Retry settings come from the connection's configuration once, at construction.
        this.batchIndexRetryTimes = connection.getConfiguration().getInt(
                "lemon.batchIndex.retry.times", 10);
        this.batchIndexInterval = connection.getConfiguration().getInt(
                "lemon.batchIndex.retry.interval", 300);
        try {
            this.regionLocator = this.connection
                    .getRegionLocator(indexTableName);
        } catch (IOException e) {
            // Only logged, leaving regionLocator null for getLocator to fetch lazily.
            LOG.warn("Get RegionLocator failed");
        }
    }

    /**
     * Rejects a null or empty list. One Table serves every attempt, and the uuid only tags log
     * lines. Only a failure whose first cause is a ShardServiceException is retried; any other
     * failure, and the failure of the last allowed attempt, is rethrown. With 10 retry times,
     * attempts 1 to 9 sleep and retry, and attempt 10 rethrows. If the configured count is 0 or
     * less, the loop body never runs and the method returns without sending a Put.
     */
    public void batchIndex(List<IndexRequest> requests) throws IOException {
        Preconditions.checkNotNull(requests);
        Preconditions.checkArgument(requests.size() > 0,
                "Empty index requests");

        try (Table table = connection.getTable(indexTableName)) {

            String uuid = System.currentTimeMillis() + "-"
                    + RandomStringUtils.randomAlphabetic(10);

            for (int retries = 1; retries <= batchIndexRetryTimes; retries++) {
                // Grouping is recomputed on each attempt, after the previous attempt cleared the
                // region cache, so each attempt groups by the locations current at that time.
                List<Put> puts = RpcRequestWrapper
                        .wrapIndexRequests(groupRequests(requests));

                try {
                    table.put(puts);
                    return;
                } catch (RetriesExhaustedWithDetailsException e) {
                    // Only the cause of the first failed action decides whether the batch is
                    // retried.
                    if (e.getCause(0) instanceof ShardServiceException) {
                        if (retries >= batchIndexRetryTimes) {
                            throw e;
                        }
                        LOG.warn("request[" + uuid + "], retry to batchIndex "
                                + (retries + 1) + " times.");
                        try {
                            // An interrupted sleep is only logged; the retry still goes ahead.
                            Thread.sleep(batchIndexInterval);
                        } catch (InterruptedException e1) {
                            LOG.warn(e1);
                        }
                        // Drops the connection's cached locations for the index table so the next
                        // attempt's region lookups are fresh.
                        clearShardCache();
                    } else {
                        throw e;
                    }
                }
            }
        }
    }

    private void clearShardCache() {
        // Only a ClusterConnection can clear its region cache; otherwise nothing is cleared. This
        // client's own shard maps and delegate regions are not touched either way.
        if (connection instanceof ClusterConnection) {
            LOG.info("Clear region cache of table " + indexTableName);
            ClusterConnection cc = (ClusterConnection) connection;
            cc.clearRegionCache(indexTableName);
        } else {
            LOG.error("clear region cache failure");
        }
    }

    /**
     * A single request is sent as one Put, without grouping or retry. That Put has no room for the
     * unindex flag, so an unindex request goes the batch way.
     */
    public void index(IndexRequest request) throws IOException {
        Preconditions.checkNotNull(request);
        if (request.isUnindex()) {
            batchIndex(Collections.singletonList(request));
            return;
        }
        Put put = RpcRequestWrapper.wrapIndexRequest(request);

        // Each call opens its own Table and closes it through try-with-resources.
        try (Table table = connection.getTable(indexTableName)) {
            table.put(put);
        }
    }

    public EntityKeySet query(IndexQuery request) throws IOException {
        // Throws IOException if the table has no region locations, before any request is built.
        ensureShardKeysInitialized();

        // The current time in milliseconds becomes the request id; each response row must decode
        // to it, and later listKeys and pagingQuery calls carry it through the EntityKeySet.
        long requestID = System.currentTimeMillis();
        int firstShard = selectFirstShard(request, shardStartKeys);
        byte[] shardKey = shardStartKeys[firstShard];
        IndexQueryFilter.Builder fb = IndexQueryFilter.builder()
                .setRequestId(requestID).setRequest(request);

        // A sampling query asks only the chosen first shard and is converted with a shard count of
        // 1.
        if (request.isSampling()) {
            IndexQueryFilter filter = fb.build();
            Result result = sendSingleShardQueryRequest(requestID, shardKey,
                    filter, true);
            return convertResult(requestID, request, result);
        } else {
            // Otherwise the start shard key rides in the filter, one Get goes to each host, and
            // convertResults walks shards from the same index so that cached ids begin at that
            // shard.
            IndexQueryFilter filter = fb.setStartShard(shardKey).build();
            Result[] results = sendPackedQueryRequest(requestID, filter, true);
            return convertResults(requestID, request, results,
                    firstShard);
        }
    }

    /**
     * Returns the entity keys for ids in one shard of an earlier query. A null or empty result
     * gives an empty list; otherwise exactly one cell is required, and any other count throws
     * IllegalStateException.
     */
    public List<byte[]> listKeys(long requestId, int shard, List<Integer> ids)
            throws IOException {
        Get get = RpcRequestWrapper.wrapListKeysRequest(
                shardId2KeyMap.get(shard), requestId, ids);

        try (Table table = connection.getTable(indexTableName)) {
            Result result = table.get(get);
            if (result == null || result.isEmpty()) {
                return Lists.newArrayList();
            }
            List<Cell> cells = result.listCells();
            Preconditions.checkState(cells.size() == 1);
            return IndexCellWrapper.readEntityKeys(cells.get(0));
        }
    }

    public List<byte[]> pagingQuery(long requestId, IndexQuery query,
            int shard, int start, int limit) throws IOException {
        // Request id, start and limit must all be positive, or IllegalArgumentException is thrown
        // before any lookup.
        Preconditions.checkArgument(requestId > 0);
        Preconditions.checkArgument(start > 0);
        Preconditions.checkArgument(limit > 0);

        byte[] shardKey = this.shardId2KeyMap.get(shard);
        Get get = RpcRequestWrapper.wrapPagingQueryRequest(requestId, query,
                shardKey, start, limit);

        try (Table table = connection.getTable(indexTableName)) {
            Result result = table.get(get);
            if (result == null || result.isEmpty()) {
                return Lists.newArrayList();
            }
            List<Cell> cells = result.listCells();
            Preconditions.checkState(cells.size() == 1);
            return IndexCellWrapper.readEntityKeys(cells.get(0));
        }
    }

    /**
     * Builds one Get per (shard id, ids) pair. An unknown shard id logs an error and returns null
     * before anything is sent. The i-th key list is paired with the i-th input pair, relying on a
     * batched Table get returning results in the order of its Gets.
     */
    public List<Pair<Integer, List<byte[]>>> listKeys(long requestId,
            List<Pair<Integer, List<Integer>>> groupedIds) throws IOException {
        List<Get> gets = new ArrayList<>(groupedIds.size());
        for (Pair<Integer, List<Integer>> p : groupedIds) {
            byte[] key = shardId2KeyMap.get(p.getKey());
            if (key == null) {
                LOG.error("Unknown shard id: " + p.getKey());
                return null;
            }
            gets.add(RpcRequestWrapper.wrapListKeysRequest(key, requestId,
                    p.getValue()));
        }

        List<List<byte[]>> keys = executeListKeysQuery(gets);

        List<Pair<Integer, List<byte[]>>> pairs = new ArrayList<>();
        // Bounded by the results rather than the input, so a null batch result gives an empty list
        // of pairs.
        for (int i = 0; i < keys.size(); i++) {
            Pair<Integer, List<Integer>> p = groupedIds.get(i);
            pairs.add(new Pair<>(p.getKey(), keys.get(i)));
        }
        return pairs;
    }

    /**
     * Same as the grouped listKeys, but each shard id is sent with its Pair of integers to build
     * paging Gets, and the results are paired back by position with their shard ids.
     */
    public List<Pair<Integer, List<byte[]>>> pagingQuery(long requestId,
            IndexQuery query, List<Pair<Integer, Pair<Integer, Integer>>> keysPerShard)
            throws IOException {
        Preconditions.checkArgument(requestId > 0);
        Preconditions.checkNotNull(query);
        Preconditions.checkNotNull(keysPerShard);

        List<Get> gets = RpcRequestWrapper.wrapPagingQueryRequest(requestId,
                query, keysPerShard.stream()
                        .map(e -> new Pair<>(shardId2KeyMap.get(e.getKey()),
                                e.getValue()))
                        .collect(Collectors.toList()));

        List<List<byte[]>> keys = executeListKeysQuery(gets);
        List<Pair<Integer, List<byte[]>>> pairs = new ArrayList<>();
        for (int i = 0; i < keys.size(); i++) {
            Pair<Integer, Pair<Integer, Integer>> p = keysPerShard.get(i);
            pairs.add(new Pair<>(p.getKey(), keys.get(i)));
        }
        return pairs;
    }

    /**
     * Sends all Gets as one batch. Every Result adds exactly one list, which is empty when the
     * Result has no cells, so the output positions line up with the Gets; a Result with more than
     * one cell throws IllegalStateException.
     */
    private List<List<byte[]>> executeListKeysQuery(List<Get> gets)
            throws IOException {
        List<List<byte[]>> mergedKeys = new ArrayList<>(gets.size());
        try (Table table = connection.getTable(indexTableName)) {
            Result[] results = table.get(gets);
            // A null batch result gives an empty list, not one list per Get.
            if (results == null) {
                return mergedKeys;
            }

            for (Result result : results) {
                List<Cell> cells = result.listCells();
                if (cells == null || cells.size() == 0) {
                    mergedKeys.add(Lists.newArrayList());
                } else {
                    Preconditions.checkState(cells.size() == 1);
                    mergedKeys.add(IndexCellWrapper.readEntityKeys(cells.get(0)));
                }
            }
        }

        return mergedKeys;
    }

    /**
     * Asks one shard directly. On NotServingRegionException it drops the delegate map, waits
     * RETRY_WAIT, and calls itself once with allowRetry false, so at most two attempts are made
     * and a second failure propagates. Other IOExceptions propagate at once.
     */
    private Result sendSingleShardQueryRequest(long requestId, byte[] shardKey,
            IndexQueryFilter queryFilter, boolean allowRetry)
            throws IOException {
        Get get = RpcRequestWrapper.encodingQueryRequest(shardKey, requestId,
                queryFilter, false);

        try (Table table = connection.getTable(indexTableName)) {
            return table.get(get);
        } catch (NotServingRegionException e) {
            // The single-shard path does not use delegate regions, but a moved region means the
            // per-host map may be stale for the next packed query.
            delegateRegions = null;
            LOG.warn("Found not serving region exception while doing packed query request. Allow retry: "
                    + allowRetry);
            if (allowRetry) {
                try {
                    Thread.sleep(RETRY_WAIT);
                } catch (InterruptedException e1) {
                    // ignore
                }
                return sendSingleShardQueryRequest(requestId, shardKey,
                        queryFilter, false);
            } else {
                throw e;
            }
        }
    }

    /**
     * Sends the filter once per region server host, each Get addressed to the shard key of that
     * host's delegate region; for example, 12 regions on 3 hosts give 3 Gets. The retry behaves as
     * in sendSingleShardQueryRequest, and because the field was cleared, the retry rebuilds the
     * host map from current locations.
     */
    private Result[] sendPackedQueryRequest(long requestId,
            IndexQueryFilter queryFilter, boolean allowRetry)
            throws IOException {
        // This local shadows the field of the same name, so clearing the cache below has to go
        // through this.
        Map<String, byte[]> delegateRegions = getDelegateRegions();
        List<Get> gets = delegateRegions.entrySet().stream()
                .map(e -> RpcRequestWrapper.encodingQueryRequest(e.getValue(),
                        requestId, queryFilter, true))
                .collect(Collectors.toList());

        // The collector never returns null; the list is empty only when no region locations, and
        // so no hosts, were found.
        if (gets == null || gets.size() == 0) {
            throw new IOException("Build query Gets failed");
        }

        try (Table table = connection.getTable(indexTableName)) {
            return table.get(gets);
        } catch (NotServingRegionException e) {
            this.delegateRegions = null;
            LOG.warn("Found not serving region exception while doing packed query request. Allow retry: "
                    + allowRetry);
            if (allowRetry) {
                try {
                    Thread.sleep(RETRY_WAIT);
                } catch (InterruptedException e1) {
                    // ignore
                }
                return sendPackedQueryRequest(requestId, queryFilter, false);
            } else {
                throw e;
            }
        }
    }

    private void ensureShardKeysInitialized() throws IOException {
        // Fast path reads the volatile flag without locking; loading happens at most once unless
        // getShardId2KeyMap built the maps first.
        if (!shardKeyCacheLoaded) {
            loadShardKeyCache();
        }
        if (shardStartKeys == null || shardStartKeys.length == 0) {
            throw new IOException("It seems that table does not exist");
        }
    }

    /**
     * Builds all maps and the start-key array into locals and publishes them only at the end,
     * setting the flag last. A second thread that waited on the lock sees the flag and returns. If
     * two regions produce the same shard id or shard key, the later region overwrites the earlier
     * one in the maps, while the start-key list still holds both.
     */
    private void loadShardKeyCache() throws IOException {
        synchronized (LOCK) {
            // check again
            if (shardKeyCacheLoaded) {
                return;
            }

            List<HRegionLocation> locs = getLocator().getAllRegionLocations();
            Map<Integer, byte[]> id2KeyMap = new HashMap<>();
            Map<byte[], Integer> key2IdMap = new TreeMap<>(Bytes.BYTES_COMPARATOR);
            List<byte[]> startKeys = new ArrayList<>(locs.size());
            for (HRegionLocation hrl : locs) {
                HRegionInfo r = hrl.getRegionInfo();
                byte[] shardKey = HBaseUtils.getShardKey(r.getStartKey());
                startKeys.add(shardKey);

                int shardId = Shard.generateShardId(r);
                id2KeyMap.put(shardId, shardKey);
                key2IdMap.put(shardKey, shardId);
            }

            // Sorting by bytes makes an index mean the same shard regardless of the order the
            // locator lists regions; for example, keys 0x20, 0x00, 0x10 become 0x00, 0x10, 0x20.
            Collections.sort(startKeys, (o1, o2) -> Bytes.compareTo(o1, o2));
            shardStartKeys = startKeys.toArray(new byte[startKeys.size()][]);

            this.shardId2KeyMap = id2KeyMap;
            this.shardKey2IdMap = key2IdMap;
            this.shardKeyCacheLoaded = true;
        }
    }

    /**
     * Builds the same maps and start keys as loadShardKeyCache, but decides by whether
     * shardId2KeyMap is null and leaves shardKeyCacheLoaded unchanged. After query's
     * initialization it simply returns the cached map.
     */
    private Map<Integer, byte[]> getShardId2KeyMap() throws IOException {
        if (this.shardId2KeyMap != null) {
            return this.shardId2KeyMap;
        }

        synchronized (LOCK) {
            // check again
            if (this.shardId2KeyMap != null) {
                return this.shardId2KeyMap;
            }

            List<HRegionLocation> locs = getLocator().getAllRegionLocations();
            Map<Integer, byte[]> id2KeyMap = new HashMap<>();
            Map<byte[], Integer> key2IdMap = new TreeMap<>(Bytes.BYTES_COMPARATOR);
            List<byte[]> startKeys = new ArrayList<>(locs.size());

            for (HRegionLocation hrl : locs) {
                HRegionInfo r = hrl.getRegionInfo();
                byte[] shardKey = HBaseUtils.getShardKey(r.getStartKey());
                startKeys.add(shardKey);

                int shardId = Shard.generateShardId(r);
                id2KeyMap.put(shardId, shardKey);

                key2IdMap.put(shardKey, shardId);
            }

            Collections.sort(startKeys, (o1, o2) -> Bytes.compareTo(o1, o2));
            shardStartKeys = startKeys.toArray(new byte[startKeys.size()][]);

            this.shardId2KeyMap = id2KeyMap;
            this.shardKey2IdMap = key2IdMap;
        }

        return this.shardId2KeyMap;
    }

    /**
     * Merges per-host results into one EntityKeySet. Count cells may hold counts for several
     * shards; failed shards are recorded and left out of the total. Entity-list cells give ids per
     * shard, and a later cell for the same shard replaces an earlier one. Score-list cells merge
     * into idsByScore. Then, for example, with 4 shards, start index 2, a limit of 5, 3 ids at
     * index 2 and 4 at index 3, indexes 2, 3, 0 and 1 are visited in that order. Three ids are
     * cached from index 2 and two from index 3, and indexes 0 and 1 record counts only.
     */
    private EntityKeySet convertResults(long requestId, IndexQuery request,
            Result[] results, int startShardIndex) throws IOException {
        Preconditions.checkArgument(results != null && results.length > 0);
        EntityKeySet.Builder builder = EntityKeySet.builder();
        builder.setRequestId(requestId);
        builder.setQuery(request);
        builder.setClient(this);
        // The shard count is the number of known shards, not the number of results, which is one
        // per host.
        builder.setShards(getShardId2KeyMap().size());

        Map<Integer, List<Integer>> idsPerShard = null;
        boolean countOnly = request.isCountOnly();
        if (!countOnly) {
            idsPerShard = new HashMap<>();
        }
        Map<Integer, Integer> countPerShard = new HashMap<>();
        // A scored query's ids merged across results, highest score first.
        Map<Integer, List<Long>> idsByScore = new TreeMap<>(Collections.reverseOrder());
        int total = 0;
        for (Result result : results) {
            // Every result row must decode to this query's request id, otherwise
            // IllegalStateException.
            Preconditions.checkState(requestId == Bytes.toLong(result.getRow()));

            CellScanner scanner = result.cellScanner();
            while (scanner.advance()) {
                Cell cell = scanner.current();
                // Wraps the qualifier bytes in place, without copying, to compare them against the
                // known qualifiers.
                ByteBuffer buffer = ByteBuffer.wrap(cell.getQualifierArray(),
                        cell.getQualifierOffset(), cell.getQualifierLength());
                if (Bytes.equals(IndexCellWrapper.QUALIFIER_COUNT, buffer)) {
                    List<IndexCellWrapper.Count> cl = IndexCellWrapper.readCount(cell);
                    for (IndexCellWrapper.Count c : cl) {
                        // A failed shard is reported, and its count is left out of the total and
                        // the per-shard counts.
                        if (c.isFailed()) {
                            builder.addFailureShard(c.getShardId());
                            continue;
                        }
                        int sc = c.getCount();
                        total += sc;
                        countPerShard.put(c.getShardId(), sc);
                    }
                }

                // For count-only queries idsPerShard is null, so entity and score cells must be
                // skipped before they are used.
                if (countOnly) {
                    continue;
                }

                if (Bytes.equals(IndexCellWrapper.QUALIFIER_ENTITYLIST, buffer)) {
                    List<IndexCellWrapper.EntityList> el = IndexCellWrapper.readEntityList(cell);
                    for (IndexCellWrapper.EntityList e : el) {
                        int shard = e.getShardId();
                        if (e.getIds() == null) {
                            continue;
                        }

                        idsPerShard.put(shard, e.getIds());
                    }
                } else if (Bytes.equals(IndexCellWrapper.QUALIFIER_SCORELIST, buffer)) {
                    IndexCellWrapper.readScoreList(cell).forEach((score, ids) ->
                            idsByScore.computeIfAbsent(score, k -> new ArrayList<>()).addAll(ids));
                }
            }
        }

        int ss = shardStartKeys.length;
        int count = 0;

        int caching = request.getCaching();
        // A non-positive caching value falls back to LemonConstants.DEFAULT_CACHING, and the
        // chosen limit is recorded on the result.
        int limit = (caching > 0) ? caching : LemonConstants.DEFAULT_CACHING;
        builder.setCaching(limit);

        // walk the shards starting from the selected first shard, caching at most 'limit' ids
        for (int i = 0; i < ss; i++) {
            // Wraps around the end of the array, so every shard is visited exactly once, starting
            // at startShardIndex.
            int index = (startShardIndex + i) % ss;

            byte[] startKey = shardStartKeys[index];
            int si = shardKey2IdMap.get(startKey);
            Integer sc = countPerShard.get(si);
            if (sc != null) {
                builder.addShardCount(si, sc);
            }

            // Shard counts are still recorded after the limit is reached; only id caching stops.
            // A scored query caches its ids by score below instead.
            if (countOnly || count >= limit || request.isScoring()) {
                continue;
            }

            List<Integer> ids = idsPerShard.get(si);
            if (ids == null) {
                continue;
            }

            for (int id : ids) {
                builder.cachingEntityId(si, id);
                count++;

                // Leaves only the inner loop; the outer loop keeps going to record the remaining
                // shard counts.
                if (count == limit) {
                    break;
                }
            }
        }

        if (!countOnly && request.isScoring()) {
            // The limit applies to the merged list in descending score order, so the
            // highest-scored ids across all shards are cached. Each long id is split back into a
            // shard and id pair before caching.
            idsByScore.values().stream().flatMap(List::stream).limit(limit).forEach(id -> {
                Pair<Integer, Integer> p = EntityKeySet.decodeEntityID(id);
                builder.cachingEntityId(p.getKey(), p.getValue());
            });
        }

        builder.setCount(total);
        return builder.build();
    }

    /**
     * Converts the single result of a sampling query. The row must decode to the request id, and
     * each count or entity-list cell must hold exactly one entry, or IllegalStateException is
     * thrown. A failed count marks the shard as failed instead of setting a count. An entity list
     * caches every returned id, with caching set to their number. An entity-keys cell is stored as
     * already resolved keys.
     */
    private EntityKeySet convertResult(long requestId, IndexQuery request,
            Result result) throws IOException {
        Preconditions.checkArgument(result != null && result.size() != 0);
        Preconditions.checkArgument(requestId == Bytes.toLong(result.getRow()));
        EntityKeySet.Builder builder = EntityKeySet.builder();
        builder.setQuery(request);
        builder.setShards(1);
        builder.setRequestId(requestId);
        builder.setClient(this);

        CellScanner scanner = result.cellScanner();
        while (scanner.advance()) {
            Cell cell = scanner.current();
            ByteBuffer buffer = ByteBuffer.wrap(cell.getQualifierArray(),
                    cell.getQualifierOffset(), cell.getQualifierLength());
            if (Bytes.equals(IndexCellWrapper.QUALIFIER_COUNT, buffer)) {
                List<IndexCellWrapper.Count> cl = IndexCellWrapper.readCount(cell);
                Preconditions.checkState(cl.size() == 1);
                IndexCellWrapper.Count cc = cl.get(0);
                if (cc.isFailed()) {
                    builder.addFailureShard(cc.getShardId());
                    // Only skips the rest of this count cell; later cells of the result are still
                    // read.
                    continue;
                }
                int c = cc.getCount();
                builder.setCount(c);
                builder.addShardCount(cc.getShardId(), c);
            }
            if (!request.isCountOnly()) {
                if (Bytes.equals(IndexCellWrapper.QUALIFIER_ENTITYLIST, buffer)) {
                    List<IndexCellWrapper.EntityList> el = IndexCellWrapper
                            .readEntityList(cell);
                    Preconditions.checkState(el.size() == 1);
                    IndexCellWrapper.EntityList ce = el.get(0);
                    int shard = ce.getShardId();
                    List<Integer> ids = ce.getIds();
                    if (ids == null) {
                        continue;
                    }
                    builder.setCaching(ids.size());
                    for (int id : ce.getIds()) {
                        builder.cachingEntityId(shard, id);
                    }
                } else if (Bytes.equals(IndexCellWrapper.QUALIFIER_ENTITYKEYS,
                        buffer)) {
                    List<byte[]> keys = IndexCellWrapper.readEntityKeys(cell);
                    builder.setCachedKeys(keys);
                }
            }
        }

        return builder.build();
    }

    /**
     * Returns the cached locator, or fetches it under the lock. On failure the exception is logged
     * and rethrown, and the field stays null so a later call tries again.
     */
    private RegionLocator getLocator() throws IOException {
        if (this.regionLocator != null) {
            return this.regionLocator;
        }

        synchronized (LOCK) {
            // check again
            if (this.regionLocator != null) {
                return this.regionLocator;
            }

            try {
                this.regionLocator = connection
                        .getRegionLocator(indexTableName);
                return this.regionLocator;
            } catch (IOException e) {
                LOG.warn("Get RegionLocator failed");
                throw e;
            }
        }
    }

    /**
     * Maps each host name to the shard key of the first region listed for it; other regions on
     * that host are ignored. For example, regions r1 and r3 on host a and r2 on host b give {a:
     * key of r1, b: key of r2}. The map is built fully in a local and only then published, so
     * readers never see a partly filled map.
     */
    private Map<String, byte[]> getDelegateRegions() throws IOException {
        // The field is read once into the local, as a region move may set it to null meanwhile.
        Map<String, byte[]> delegateRegions = this.delegateRegions;
        if (delegateRegions != null) {
            return delegateRegions;
        }

        synchronized (LOCK) {
            // check again
            delegateRegions = this.delegateRegions;
            if (delegateRegions != null) {
                return delegateRegions;
            }

            try {
                delegateRegions = new HashMap<>();
                List<HRegionLocation> locs = getLocator()
                        .getAllRegionLocations();
                for (HRegionLocation loc : locs) {
                    String host = loc.getHostname();
                    if (!delegateRegions.containsKey(host)) {
                        delegateRegions.put(host, HBaseUtils.getShardKey(loc
                                .getRegionInfo().getStartKey()));
                    }
                }
                this.delegateRegions = delegateRegions;
            } catch (IOException e) {
                LOG.warn("Load/Update delegate regions failed", e);
                throw e;
            }
        }

        return delegateRegions;
    }

    /**
     * Groups requests into host, then region, then requests in input order, which is the shape
     * batchIndex hands to the Put wrapper. Each request needs a non-empty row and a positive byte
     * size, or IllegalArgumentException is thrown. Each row's location is looked up through the
     * region locator.
     */
    public Map<String, Map<HRegionInfo, List<IndexRequest>>> groupRequests(
            List<IndexRequest> requests) throws IOException {
        Map<String, Map<HRegionInfo, List<IndexRequest>>> hostMap = new HashMap<>();
        for (IndexRequest req : requests) {
            byte[] row = req.getRow();
            Preconditions.checkArgument(row != null && row.length > 0);
            Preconditions.checkArgument(req.getBytes() > 0);
            HRegionLocation loc = getLocator().getRegionLocation(row);
            String hc = loc.getHostname();
            HRegionInfo ri = loc.getRegionInfo();

            Map<HRegionInfo, List<IndexRequest>> regionMap = hostMap
                    .get(hc);
            if (regionMap == null) {
                regionMap = new HashMap<>();
                hostMap.put(hc, regionMap);
            }

            List<IndexRequest> rl = regionMap.get(ri);
            if (rl == null) {
                rl = new ArrayList<>();
                regionMap.put(ri, rl);
            }

            rl.add(req);
        }

        return hostMap;
    }

    /**
     * The same query maps to the same shard index while the number of shards stays the same.
     * Taking the remainder before abs keeps the result in [0, length), so abs never overflows. The
     * array must be non-empty, which ensureShardKeysInitialized checks.
     */
    private static int selectFirstShard(IndexQuery request,
            byte[][] shardStartKeys) {
        // For example, a hash of -7 with 4 shards gives |−7 % 4| = 3.
        return Math.abs(request.getQuery().hashCode() % shardStartKeys.length);
    }

    /**
     * Sends one Get per known shard key with the filter set directly on it, with no retry on a
     * region move.
     */
    private Result[] sendQueryRequestPerRegion(IndexQueryFilter queryFilter)
            throws IOException {
        Map<Integer, byte[]> shardKeys = getShardId2KeyMap();
        List<Get> gets = shardKeys.values().stream()
                .map(k -> new Get(k).setFilter(queryFilter))
                .collect(Collectors.toList());
        try (Table table = connection.getTable(indexTableName)) {
            return table.get(gets);
        }
    }
}
