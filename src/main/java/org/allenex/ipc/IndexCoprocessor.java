/*
 * Intercepts index-table puts and gets on each region and serves them as index writes and index
 * queries against shards held in one static container shared by every instance in the JVM. start
 * sets up the container, this region's shard key and the expected query row length, and postOpen
 * opens the region's shard and reads the tracing and shard-selection settings. A put carrying term
 * cells goes to this shard or, when packed, to several shards found by start key. A get whose row
 * matches the query layout queries this shard, or a selected set of shards in parallel, and is
 * answered with encoded result cells. postClose closes the shard, and the request handlers rely on
 * fields set by start and postOpen.
 */
package org.allenex.ipc;

import com.google.common.collect.Maps;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.CoprocessorEnvironment;
import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Durability;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.coprocessor.BaseRegionObserver;
import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.filter.ByteArrayComparable;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.Region;
import org.apache.hadoop.hbase.regionserver.wal.WALEdit;
import org.apache.hadoop.hbase.util.Bytes;
import org.allenex.client.EntityKeySet;
import org.allenex.common.HBaseUtils;
import org.allenex.common.IndexCellWrapper;
import org.allenex.common.LemonConstants;
import org.allenex.common.Utils;
import org.allenex.filter.ListKeysFilter;
import org.allenex.filter.PagingQueryFilter;
import org.allenex.index.ShardServiceException;
import org.allenex.protobuf.LemonServices;
import org.allenex.shard.QueryService;
import org.allenex.shard.Shard;
import org.allenex.shard.ShardContainer;
import org.allenex.shard.WriteStatus;

/**
 * The HBase Coprocessor Implementation to handle RPC requests
 * It overrides 5 methods from BaseRegionObserver:
 *   <ul>
 *     <li>start: to do initialization jobs, for example, initializing shard container</li>
 *     <li>postOpen: to open shard and manage its lifecycle</li>
 *     <li>prePut: to make sure no actual HBase put and handle index write request</li>
 *     <li>preGetOp: to make sure no actual HBase get and handle query request</li>
 *     <li>postClose: to do finalization jobs</li>
 *   </ul>
 */
public class IndexCoprocessor extends BaseRegionObserver {

    private static final Log LOG = LogFactory.getLog(IndexCoprocessor.class);

    /**
     * Static, so all regions on this server share one container; the first start call initializes
     * it and later calls reuse it to open, look up and close shards.
     */
    private static final ShardContainer shardContainer = new ShardContainer();

    /**
     * Keys are byte arrays, so the map compares them by content with Bytes.BYTES_COMPARATOR rather
     * than by array identity; postClose removes the entry for the closing region's shard key.
     */
    private static final Map<byte[], Region> key2Regions = new ConcurrentSkipListMap<>(Bytes.BYTES_COMPARATOR);

    /**
     * Table of this region, used to find the sibling shards of the same index table for packed
     * writes and packed queries.
     */
    private TableName indexTableName;

    /**
     * Opened in postOpen and null before it; used by single writes, non-packed queries and
     * list-keys requests.
     */
    private Shard shard;

    //Shard start key
    private byte[] shardKey;

    /**
     * Set from lemon.query.tracing.dump, default false; gates the per-request info logging.
     */
    private boolean traceEnabled;

    /**
     * Exact length a query row must have: shard key, then an 8-byte request id, then the query
     * suffix. For example, a 4-byte shard key and a 3-byte suffix give 15.
     */
    private int queryRequestKeyLength;

    /**
     * Null or empty when lemon.cbc.prefixquery.field is unset, which turns shard selection off so
     * packed queries go to every shard.
     */
    private String cbcPrefixQueryField;

    /**
     * Field name taken from the table's lemon.cbc.hash.field value; only used when the condition
     * also names the prefix field.
     */
    private String cbcHashField;

    /**
     * Stays 0 unless the table value is valid, and 0 disables hash-based shard selection.
     */
    private int cbcHashFieldNum;

    /**
     * Initializes the Coprocessor by initializing the Shard Container.
     * @param e Coprocessor Environment
     * @throws IOException
     */
    @Override
    public void start(CoprocessorEnvironment e) throws IOException {
        // Non-region environments leave every field unset and are otherwise ignored.
        if (!(e instanceof RegionCoprocessorEnvironment)) {
            return;
        }

        Configuration conf = e.getConfiguration();
        // The container is shared, so only the first region started on this JVM initializes it
        // with that region's configuration.
        if (!shardContainer.isInitialized()) {
            shardContainer.initialize(conf);
        }

        HRegionInfo regionInfo =
            ((RegionCoprocessorEnvironment) e).getRegionInfo();
        shardContainer.ensureBitmapDataDirExist(regionInfo);

        indexTableName = regionInfo.getTable();
        // The shard key is derived from the region start key the same way postClose derives it
        // when removing the region's entry.
        shardKey = HBaseUtils.getShardKey(regionInfo.getStartKey());

        // Computed once here so preGetOp can reject non-query gets by length alone.
        queryRequestKeyLength =
            shardKey.length + Bytes.SIZEOF_LONG + RpcRequestWrapper.QUERY_REQUEST_SUFFIX.length;
    }

    /**
     * Opens the shard instance corresponding to this region after the region is opened.
     * @param c Region Coprocessor Environment
     */
    @Override
    public void postOpen(ObserverContext<RegionCoprocessorEnvironment> c) {
        // The container works with HRegion, so the generic Region is cast.
        HRegion region = (HRegion) c.getEnvironment().getRegion();
        Configuration conf = c.getEnvironment().getConfiguration();
        // The returned shard serves all single-shard work for this region.
        shard = shardContainer.openShard(region, conf);
        //logging
        traceEnabled = conf.getBoolean("lemon.query.tracing.dump", false);
        // Settings are read after the shard is opened, and they are fixed for the life of this
        // instance.
        readCbcQueryField(conf, region);

        if (traceEnabled) {
            LOG.info("Tracing log is enabled");
        }
    }

    /**
     * Read cbc custom config data.
     * @param conf Hbase conf data
     * @param region Current region
     */
    private void readCbcQueryField(Configuration conf, HRegion region) {
        // Comes from the server configuration, while the hash field comes from the table
        // descriptor.
        cbcPrefixQueryField = conf.get("lemon.cbc.prefixquery.field");
        HTableDescriptor desc = region.getTableDesc();
        // Expected as "field:count". For example, "region:16" sets the hash field to "region" and
        // the count to 16, while "region:0", "region:07", "region" or "a:b:c" leave both unset.
        String cbcHashFieldValue = desc.getValue("lemon.cbc.hash.field");
        if (StringUtils.isNotEmpty(cbcHashFieldValue)) {
            String[] hashFieldSplit = cbcHashFieldValue.split(":");
            if (hashFieldSplit != null && hashFieldSplit.length == 2) {
                String hash = hashFieldSplit[1];
                // Accepts only positive decimals without a leading zero; a digit string beyond int
                // range still matches and makes parseInt throw NumberFormatException.
                Pattern pattern = Pattern.compile("[1-9]\\d*");
                if (pattern.matcher(hash).matches()) {
                    cbcHashField = hashFieldSplit[0];
                    cbcHashFieldNum = Integer.parseInt(hash);
                }
            }
        }
    }

    /**
     * Handle the HBase Put with family LemonConstants.INDEX_FAMILY. It basically treats the Put as an index write request.
     * It will return immediately, so won't write into HBase memstore.
     * @param e Region Coprocessor Environment
     * @param put Hbase puts
     * @param edit
     * @param durability
     * @throws IOException
     */
    @Override
    public void prePut(final ObserverContext<RegionCoprocessorEnvironment> e, final Put put, final WALEdit edit, final Durability durability)
        throws IOException {
        // Runtime failures are wrapped in DoNotRetryIOException so the client fails the put at
        // once instead of retrying it.
        try {
            handleIndexPut(e, put);
        } catch (RuntimeException exception) {
            throw new DoNotRetryIOException(exception);
        }
    }

    /**
     * Turns a get into an index query or list-keys request when its row has the query layout and
     * it asks for INDEX_FAMILY columns; any other get falls through to normal HBase handling.
     */
    @Override
    public void preGetOp(final ObserverContext<RegionCoprocessorEnvironment> e, final Get get, final List<Cell> results)
        throws IOException {
        try {
            byte[] row = get.getRow();

            // Length and suffix checks run first, so ordinary gets cost almost nothing here.
            if (row.length != this.queryRequestKeyLength
                || !org.allenex.common.Bytes.endOf(row, RpcRequestWrapper.QUERY_REQUEST_SUFFIX)) {
                return;
            }

            Map<byte[], NavigableSet<byte[]>> map;
            NavigableSet<byte[]> cellSet;
            // The requested INDEX_FAMILY qualifiers act as hints choosing the request kind.
            if (get == null || (map = get.getFamilyMap()) == null || (cellSet = map.get(LemonConstants.INDEX_FAMILY)) == null) {
                return;
            }

            // Bypass happens before dispatch, so the default get never runs and the caller sees
            // only cells added below, or none when no hint matches or the request cannot be
            // parsed.
            e.bypass();
            // The request id sits right after the shard key; with a 4-byte shard key it is read
            // from bytes 4 to 11 as a big-endian long.
            long reqId = Bytes.toLong(row, shardKey.length, Bytes.SIZEOF_LONG);
            // When both hints are present the query path wins, and QUERY_PACKED_HINT decides
            // whether every selected shard is queried or only this one.
            if (cellSet.contains(RpcRequestWrapper.QUERY_HINT)) {
                if (traceEnabled) {
                    LOG.info("Receiving one normal query request " + reqId);
                }
                handleQueryRequest(reqId, get, results, cellSet.contains(RpcRequestWrapper.QUERY_PACKED_HINT));
            } else if (cellSet.contains(RpcRequestWrapper.LISTKEYS_HINT)) {
                if (traceEnabled) {
                    LOG.info("Receiving one list keys request " + reqId);
                }
                handleListKeysRequest(reqId, get, results);
            }
        } catch (RuntimeException exception) {
            throw new DoNotRetryIOException(exception);
        }
    }

    /**
     * Drops the region's registry entry under the same derived shard key used in start, then has
     * the container close the region's shard; abortRequested does not change this path.
     */
    @Override
    public void postClose(ObserverContext<RegionCoprocessorEnvironment> c, boolean abortRequested) {
        byte[] startKey = c.getEnvironment().getRegion().getRegionInfo().getStartKey();
        key2Regions.remove(HBaseUtils.getShardKey(startKey));
        shardContainer.closeShard((HRegion)c.getEnvironment().getRegion());
    }

    /**
     * Only puts with at least one INDEX_FAMILY:TERMS_QUALIFIER cell are index writes; others
     * return without bypass and are stored normally.
     */
    private void handleIndexPut(ObserverContext<RegionCoprocessorEnvironment> e, Put put) throws IOException {
        List<Cell> cells = put.get(LemonConstants.INDEX_FAMILY, RpcRequestWrapper.TERMS_QUALIFIER);
        if (cells.isEmpty()) {
            return;
        }

        // PACKED_INDEX_HINT marks a put whose terms cell holds data for several regions rather
        // than this region's terms.
        if (put.has(LemonConstants.INDEX_FAMILY, RpcRequestWrapper.PACKED_INDEX_HINT)) {
            handleBatchIndexRequest(put);
        } else {
            handleSingleIndexRequest(put);
        }
        // Bypass comes only after the write returns, so a failed write throws out of prePut
        // instead.
        e.bypass();
    }

    /**
     * Handle batch write requests. This also supposes to happen in one server where we have got each shard.
     * @param put Hbase puts
     * @throws IOException Exception to handle
     */
    @SuppressWarnings("all")
    private void handleBatchIndexRequest(Put put) throws IOException {
        // Only the first terms cell is read; its value is a serialized PackedIndexData.
        Optional<Cell> cellOptional =
            put.get(LemonConstants.INDEX_FAMILY, RpcRequestWrapper.TERMS_QUALIFIER).stream().findFirst();
        if (!cellOptional.isPresent()) {
            LOG.warn("Illegal packed index put without find any term cells");
            return;
        }
        Cell termCell = cellOptional.get();
        byte[] value = CellUtil.cloneValue(termCell);
        LemonServices.PackedIndexData packedData;
        try {
            packedData = LemonServices.PackedIndexData.parseFrom(value);
        } catch (InvalidProtocolBufferException e) {
            LOG.error("Illegal packed index data that cannot readable", e);
            // Unparsable data is wrapped in DoNotRetryIOException so the client does not resend
            // the same bytes.
            throw new DoNotRetryIOException(e);
        }
        List<LemonServices.IndexDataPerRegion>  dataList = packedData.getDataPerRegionList();

        int ss;
        // With no region data the method returns, and handleIndexPut still bypasses, so the put
        // writes nothing anywhere.
        if (dataList == null || (ss = dataList.size()) == 0) {
            LOG.warn("Illegal packed index put without find data for any region");
            return;
        }

        // All shards are resolved before any write starts, so a missing shard fails the request
        // before any shard is written.
        Shard[] shards = new Shard[ss];
        for (int i = 0; i < ss; i++) {
            LemonServices.IndexDataPerRegion idpr = dataList.get(i);
            byte[] startKey = idpr.getRegionStartKey().toByteArray();
            Optional<Shard> shard = shardContainer.getShard(this.indexTableName, startKey);
            if (!shard.isPresent()) {
                ShardServiceException exception =
                    new ShardServiceException(
                        "Shard with start key " + Bytes.toString(startKey) + " of table " + this.indexTableName
                            + "does not exist");
                LOG.error(exception);
                throw exception;
            }
            shards[i] = shard.get();
        }

        // A single region is written synchronously, and its IOException is rethrown as
        // ShardServiceException.
        if (ss == 1) {
            LemonServices.IndexDataPerRegion idpr = dataList.get(0);
            // Each record becomes a WriteStatus of row, term bytes and the unindex flag, which is
            // false when the record does not set it.
            List<WriteStatus> rowAndTerms =
                idpr.getIndexRecordList().stream().map(r -> new WriteStatus(r.getRow().toByteArray(), r.getTermList()
                .stream().map(bs -> bs.toByteArray()).collect(Collectors.toList()), r.hasUnindex() ? r.getUnindex() : false))
                    .collect(Collectors.toList());
            try {
                shards[0].write(rowAndTerms);
            } catch (IOException e) {
                LOG.error("Write shard " + shards[0].getShardName() + " failed", e);
                throw new ShardServiceException(e);
            }
        } else {
            // Several regions are written in parallel, and each failed future increments the
            // failure counter used in the log message.
            List<CompletableFuture<Void>> writeFutures = new ArrayList<>(ss);
            AtomicInteger failed = new AtomicInteger(0);
            for (int i = 0; i < ss; i++) {
                LemonServices.IndexDataPerRegion idpr = dataList.get(i);
                List<WriteStatus> rowAndTerms =
                    idpr.getIndexRecordList().stream().map(r -> new WriteStatus(r.getRow().toByteArray(), r.getTermList()
                    .stream().map(bs -> bs.toByteArray()).collect(Collectors.toList()), r.hasUnindex() ? r.getUnindex() : false))
                        .collect(Collectors.toList());
                CompletableFuture<Void> writeFuture = shards[i].writeAsync(rowAndTerms);
                writeFutures.add(writeFuture);
                writeFuture.exceptionally(x -> {
                    failed.incrementAndGet();
                    return null;
                });
            }

            // join waits for every write and throws CompletionException if any failed, and writes
            // that already succeeded on other shards stay applied.
            CompletableFuture<Void> allFutures =
                CompletableFuture.allOf(writeFutures.toArray(new CompletableFuture[0]));
            try {
                allFutures.join();
            } catch (CompletionException e) {
                LOG.error("Got " + failed.get() + " shard write failures", e);
                throw new ShardServiceException(e);
            }
        }
    }

    /**
     * Handle write request for general env.
     * @param put Hbase puts
     * @throws IOException Exception to handle
     */
    @SuppressWarnings("all")
    private void handleSingleIndexRequest(Put put) throws IOException {
        // Without an opened shard the put is rejected with DoNotRetryIOException, naming the shard
        // key.
        if (shard == null) {
            throw new DoNotRetryIOException("Shard is un-initialized, shard Key: "
                + Bytes.toString(shardKey));
        }
        Optional<Cell> cellOptional = put.get(LemonConstants.INDEX_FAMILY, RpcRequestWrapper.TERMS_QUALIFIER).stream().findFirst();
        if (!cellOptional.isPresent()) {
            LOG.warn("Illegal single index put without find any term cells");
            return;
        }
        Cell termCell = cellOptional.get();
        byte[] value = CellUtil.cloneValue(termCell);
        // The value is big-endian: a 2-byte term count, then for each term a 2-byte length and its
        // bytes. For example, 00 02 00 01 61 00 02 62 63 gives the terms "a" and "bc".
        ByteBuffer buffer = ByteBuffer.wrap(value);
        short ts = buffer.getShort();
        List<byte[]> terms = new ArrayList<>(ts);
        for (int i = 0; i < ts; i++) {
            // A value shorter than its counts declare throws BufferUnderflowException, which
            // prePut wraps as DoNotRetryIOException.
            int tl = buffer.getShort();
            byte[] termBytes = new byte[tl];
            buffer.get(termBytes);
            terms.add(termBytes);
        }

        // The put's row is the indexed row, and this path sets no unindex flag.
        WriteStatus status = new WriteStatus(put.getRow(), terms);
        shard.write(status);
    }

    /**
     * Handle query request. If packedRequest, then send query request to all shards and build the results
     * that match that particular request id. Note that, the results can be empty.
     * @param requestId
     * @param get
     * @param results
     * @param packedRequest
     */
    @SuppressWarnings("all")
    private void handleQueryRequest(long requestId, Get get, List<Cell> results, boolean packedRequest) {
        // A null request adds no cells, and because preGetOp already bypassed, the get returns
        // empty.
        LemonServices.QueryRequest request = extractQueryRequest(get);
        if (request == null) {
            if (traceEnabled) {
                tracing("Seems like a query request but could not build query request");
            }
            return;
        }

        if (packedRequest) {
            if (traceEnabled) {
                LOG.info("Packed query request: " + requestId);
            }
            // Packed queries use every shard of this index table held by the container, not only
            // this region's shard.
            Optional<Map<byte[], Shard>> shardMap = shardContainer.getShards(indexTableName);
            if (!shardMap.isPresent()) {
                LOG.warn("Shard of index table " + indexTableName + " does not exist on this server");
                return;
            }

            Map<byte[], Shard> m = shardMap.get();

            // Responses are keyed by shard key in byte order, which is the order the packed result
            // builder walks them in.
            ConcurrentSkipListMap<byte[], QueryService.ResponsePerShard> responseMap = new ConcurrentSkipListMap<>(Bytes.BYTES_COMPARATOR);
            Collection<Shard> shards = selectShards(m.values(), request.getCondition());
            // The latch expects one completion per selected shard and is counted down on success
            // or failure; if no shard is selected it starts at zero and await returns at once.
            CountDownLatch latch = new CountDownLatch(shards.size());
            shards.forEach(s -> {
                CompletableFuture<QueryService.ResponsePerShard> f = s.queryAsync(request);
                f.whenComplete((r, t) -> {
                    // A failed future gives a null response, so that shard is left out of the map
                    // and contributes no count.
                    if (r != null) {
                        responseMap.put(s.getShardKey(), r);
                    }

                    if (traceEnabled) {
                        LOG.info("Query response from " + s.getShardName() + ": " + r + ". Request ID: " + requestId);
                    }

                    latch.countDown();
                });
            });

            try {
                // On interrupt the method goes on and builds results from whatever responses have
                // arrived.
                latch.await();
            } catch (InterruptedException e1) {
                LOG.warn("Latch on shard queries got interrupted");
            }

            buildResultCells(requestId, request, responseMap, results);
        } else {
            // Non-packed queries run synchronously on this region's shard, and a null response
            // adds no cells.
            QueryService.ResponsePerShard r = shard.query(request);
            if (r != null) {
                buildResultCells(request, r, results);
            }
        }
    }

    /**
     * Select the shards that the query condition need to query.
     * @param totalShards All shards
     * @param condition Query condition
     * @return Collection that qualified shards
     */
    Collection<Shard> selectShards(Collection<Shard> totalShards, String condition) {
        // Every shard is returned when no prefix field is configured or the condition does not use
        // it. When it does, hash selection is used if a hash field and count are configured and
        // the condition names the hash field; otherwise prefix matching is used.
        Collection<Shard> shards = null;
        boolean enableCbcPrefixQuery = StringUtils.isNotEmpty(cbcPrefixQueryField);
        if (enableCbcPrefixQuery) {
            // Maps each field named in the condition to the set of values it is compared with.
            Map<String, Set<String>> fieldConditionMap = Utils.resolveFieldsFromCondition(condition);
            if (!fieldConditionMap.containsKey(cbcPrefixQueryField)) {
                shards = totalShards;
            } else {
                boolean enableCbcHashPrefix = cbcHashFieldNum != 0 && StringUtils.isNotEmpty(cbcHashField);
                if (enableCbcHashPrefix && fieldConditionMap.containsKey(cbcHashField)) {
                    shards = selectShardByHash(totalShards, fieldConditionMap);
                } else {
                    shards = selectShardByPrefix(totalShards, fieldConditionMap);
                }
            }
        } else {
            shards = totalShards;
        }
        return shards;
    }

    /**
     * Select shards by cbcPrefixQueryField and cbcHashField.
     * @param totalShards All shards
     * @param fieldConditionMap Query condition field map
     * @return Collection that qualified shards
     */
    private Collection<Shard> selectShardByHash(Collection<Shard> totalShards, Map<String, Set<String>> fieldConditionMap) {
        Set<String> prefixFields = fieldConditionMap.get(cbcPrefixQueryField);
        Set<String> hashFields = fieldConditionMap.get(cbcHashField);
        // Utils builds the exact shard-key strings for the prefix and hash values with the
        // configured count, and a shard is kept only when its key as a string is in that set.
        Set<String> cbcRegionKeys = Utils.generateCbcHashPrefixField(prefixFields, hashFields, cbcHashFieldNum);
        List<Shard> queryShards = new ArrayList<>();
        for (Shard shard : totalShards) {
            if (cbcRegionKeys.contains(Bytes.toString(shard.getShardKey()))) {
                queryShards.add(shard);
            }
        }
        return queryShards;
    }

    /**
     * Select shards by cbcPrefixQueryField.
     * @param totalShards All shards
     * @param fieldConditionMap Query condition field map
     * @return Collection that qualified shards
     */
    private Collection<Shard> selectShardByPrefix(Collection<Shard> totalShards, Map<String, Set<String>> fieldConditionMap) {
        Set<String> prefixValues = fieldConditionMap.get(cbcPrefixQueryField);
        List<Shard> queryShards = new ArrayList<>();
        for (Shard shard : totalShards) {
            boolean inShard = false;
            for (String prefix : prefixValues) {
                // This is a substring test, not a starts-with test; for example, a shard key
                // "ab12" is picked for the value "b1", and an empty value set selects no shard.
                if (Bytes.toString(shard.getShardKey()).contains(prefix)) {
                    inShard = true;
                    break;
                }
            }
            if (inShard) {
                queryShards.add(shard);
            }
        }
        return queryShards;
    }

    /**
     * Handle get paging request. This request basically will not use bitmap query, instead, it will query the inverted index directly.
     * So, this request get handled only in this server that hosting that shard.
     * @param requestId request ID
     * @param get HBase get
     * @param results Results
     */
    private void handleListKeysRequest(long requestId, Get get, List<Cell> results) throws IOException {
        // The filter qualifier picks between a list of keys by entity id and a paging query; both
        // run only on this region's shard.
        Filter filter = get.getFilter();
        if (filter == null || !(filter instanceof SingleColumnValueFilter)) {
            LOG.warn("Filter was not set correctly for list keys request");
            return;
        }

        SingleColumnValueFilter scvf = (SingleColumnValueFilter) filter;
        ByteArrayComparable bac = scvf.getComparator();
        if (bac == null || bac.getValue() == null) {
            LOG.warn("Query condition was not set correctly");
            return;
        }

        byte[] value = bac.getValue();
        byte[] queryType = scvf.getQualifier();
        if (Bytes.equals(RpcRequestWrapper.LISTKEYS_HINT, queryType)) {
            // A null result means the comparator bytes could not be resolved, and the get then
            // returns no cells.
            List<Integer> ids = ListKeysFilter.resolve(value);
            if (ids == null) {
                LOG.warn("Could not resolve list key request");
                return;
            }
            try {
                buildEntityKeysCell(requestId, this.shard.getEntityKeys(ids), results);
            } catch (IOException e) {
                LOG.warn("List entity keys failed, request id: " + requestId, e);
                // IOException is rethrown unchanged, since preGetOp only wraps runtime exceptions.
                throw e;
            }
        } else if (Bytes.equals(RpcRequestWrapper.PAGING_QUERY_HINT, queryType)) {
            // Start and limit come from the resolved request and are passed straight to the shard.
            LemonServices.PagingQueryRequest pqr = PagingQueryFilter.resolve(value);
            if (pqr == null) {
                LOG.warn("Could not resolve paging query request");
                return;
            }
            try {
                buildEntityKeysCell(requestId,
                    this.shard.getEntityKeys(pqr.getQuery(), pqr.getStart(), pqr.getLimit()), results);
            } catch (IOException e) {
                LOG.warn("Paging query failed, request id: " + requestId, e);
                throw e;
            }
        } else {
            // An unrecognized qualifier adds no cell, so the get returns empty.
            LOG.warn("Unknown list keys request");
        }
    }

    /**
     * Wraps the found keys and the request id into one result cell.
     */
    private void buildEntityKeysCell(long requestId, byte[][] keys, List<Cell> results) {
        IndexCellWrapper.EntityKeysBuilder b = IndexCellWrapper.entityKeysBuilder();
        b.setRequestId(requestId);
        b.setKeys(keys);
        results.add(b.build());
    }

    /**
     * Build the result cells for a single shard response: count, entities, keys and scores.
     * @param request Query request
     * @param response QueryService.ResponsePerShard
     * @param results Results
     */
    void buildResultCells(LemonServices.QueryRequest request, QueryService.ResponsePerShard response,
            List<Cell> results) {
        // The request id comes from the protobuf body, not from the row key.
        long reqId = request.getRequestID();
        IndexCellWrapper.CountBuilder cb = IndexCellWrapper.countBuilder();
        cb.setRequestId(reqId);
        // The count cell goes first and carries the failure flag; it is added only when the
        // builder returns a cell.
        cb.setCount(response.getShard(), response.getCount(), response.isFailed());
        Cell cell = cb.build();
        if (cell != null) {
            results.add(cell);
        }

        // A failed shard yields at most the count cell.
        if (response.isFailed()) {
            LOG.error("Query failed, shard name is [" + shard.getShardName() + "], shardId is [" + shard.getShardId() + "]");
            return;
        }

        if (traceEnabled) {
            tracing("Found " + response.getCount() + " from shard " + shard.getShardName());
        }

        // Count-only requests stop after the count cell.
        if (request.getCountOnly()) {
            return;
        }

        // Sampling requests leave out the entity list, but keys and scores may still follow.
        if (!request.getSampling()) {
            IndexCellWrapper.EntityListBuilder eb = IndexCellWrapper.entityListBuilder();
            eb.setRequestId(reqId);
            eb.add(response.getShard(), response.getEntities());
            results.add(eb.build());
        }

        byte[][] keys = response.getKeys();
        if (keys != null) {
            IndexCellWrapper.EntityKeysBuilder kb = IndexCellWrapper.entityKeysBuilder();
            kb.setRequestId(reqId);
            kb.setKeys(keys);
            results.add(kb.build());
        }

        // Scores come from the full entity list of this response, grouped by score from high to
        // low.
        if (request.getScoring()) {
            Map<Integer, List<Long>> scoreMapIds = sortByScores(response);
            IndexCellWrapper.ScoreListBuilder scoreListBuilder = new IndexCellWrapper.ScoreListBuilder(scoreMapIds);
            scoreListBuilder.setRequestId(reqId);
            results.add(scoreListBuilder.build());
        }
    }

    /**
     * Build results for Packed query request. That is, this request implies that each shard results have been
     * collected and a complete results are expected.
     *
     * The default caching number of documents to return is 32.
     * @param requestId request Id
     * @param request query request
     * @param responseMap Result map
     * @param results Query results
     */
    @SuppressWarnings("all")
    static void buildResultCells(long requestId, LemonServices.QueryRequest request,
            ConcurrentSkipListMap<byte[], QueryService.ResponsePerShard> responseMap, List<Cell> results) {
        // The walk begins at the first shard whose key is at least the request's start shard and
        // wraps around. With keys A, B, C, D and start "B5", the ceiling is C, start is 2, and the
        // order is C, D, A, B; with no such key, start stays 0.
        int start = 0;
        List<Map.Entry<byte[], QueryService.ResponsePerShard>> entries = new ArrayList<>(responseMap.entrySet());

        ByteString bs = request.getStartShard();
        if (bs != null) {
            byte[] startShard = bs.toByteArray();
            Map.Entry<byte[], QueryService.ResponsePerShard> e = responseMap.ceilingEntry(startShard);
            if (e != null) {
                start = entries.indexOf(e);
            }
        }

        //Number of entities to return; 32 when the request sets no caching size
        int caching = request.getCaching();
        // DEFAULT_CACHING is used when caching is zero or negative.
        int limit = caching > 0 ? caching : LemonConstants.DEFAULT_CACHING;

        IndexCellWrapper.CountBuilder cb = IndexCellWrapper.countBuilder();
        cb.setRequestId(request.getRequestID());
        IndexCellWrapper.EntityListBuilder eb = null;
        int count = 0;

        // No entity builder exists for count-only requests, so only counts are gathered.
        if (!request.getCountOnly()) {
            eb = IndexCellWrapper.entityListBuilder();
            eb.setRequestId(requestId);
        }

        int ss = entries.size();
        for (int i = 0; i < ss; i++) {
            // The modulo wraps the index, so every shard is visited once from the start position.
            int index = (start + i) % ss;
            Map.Entry<byte[], QueryService.ResponsePerShard> et = entries.get(index);
            int shard = et.getValue().getShard();
            QueryService.ResponsePerShard r = et.getValue();
            if (r.isFailed()) {
                LOG.error("Query failed, shardId is [" + shard + "]");
            }

            // Every response's count, failed or not, is added to the single count cell.
            cb.setCount(shard, r.getCount(), r.isFailed());

            // Entities are taken only from successful, non-empty shards while under the limit and
            // not for weighted counts. With limit 32 and two 20-id shards, the first adds 20, the
            // second adds only its first 12, and later shards add only counts.
            if (!request.getCountOnly() && r.getCount() != 0 && !r.isFailed() && count < limit && !request.hasWeightedCount()) {
                List<Integer> ids = r.getEntities();
                int idc = ids.size();
                int remaining = limit - count;
                if (remaining >= idc) {
                    eb.add(shard, ids);
                    count += idc;
                } else {
                    List<Integer> subIds = ids.subList(0, remaining);
                    eb.add(shard, subIds);
                    count += remaining;
                }
            }
        }

        Cell cell = cb.build();
        if (cell != null) {
            results.add(cell);
        }

        // The entity cell is added only when at least one id was taken.
        if (eb != null && count > 0) {
            results.add(eb.build());
        }

        if (request.getScoring()) {
            // Scores use every response in key order, not the limited page or the wrapped start
            // order.
            Map<Integer, List<Long>> scoreMapIds = sortByScores(entries);
            IndexCellWrapper.ScoreListBuilder scoreListBuilder = new IndexCellWrapper.ScoreListBuilder(scoreMapIds);
            scoreListBuilder.setRequestId(requestId);
            results.add(scoreListBuilder.build());
        }
    }

    /**
     * Group the encoded entity IDs by score, in descending score order.
     * @param entries The List of Entry<byte[], ResponsePerShard>
     * @return Sorted map
     */
    private static Map<Integer, List<Long>> sortByScores(
            List<Map.Entry<byte[], QueryService.ResponsePerShard>> entries) {
        // The reversed comparator keeps scores in descending order, and ids with equal scores from
        // different shards share one list in walk order.
        Map<Integer, List<Long>> mapByScores = Maps.newTreeMap((o1, o2) -> o2.compareTo(o1));

        for (Map.Entry<byte[], QueryService.ResponsePerShard> entry : entries) {
            int shard = entry.getValue().getShard();

            List<Integer> ids = entry.getValue().getEntities();
            List<Integer> scores = entry.getValue().getScores();
            // A failed or count-only response has no page.
            if (ids == null) {
                continue;
            }

            for (int i = 0; i < ids.size(); i++) {
                Integer id = ids.get(i);
                // Scores are read by the same position as ids, so each response's scores list must
                // be at least as long as its ids list.
                Integer score = scores.get(i);

                List<Long> mergeIds = mapByScores.get(score);

                if (mergeIds == null) {
                    mergeIds = new ArrayList<>();
                    mapByScores.put(score, mergeIds);
                }

                mergeIds.add(EntityKeySet.encodeEntityID(shard, id));
            }
        }
        return mapByScores;
    }

    /**
     * Group the encoded entity IDs by score, in descending score order.
     * @param rps ResponsePerShard
     * @return Sorted map
     */
    private static Map<Integer, List<Long>> sortByScores(QueryService.ResponsePerShard rps) {
        // Same grouping as the list overload but for one response, with its own inline id
        // encoding.
        Map<Integer, List<Long>> mapByScores = Maps.newTreeMap((o1, o2) -> o2.compareTo(o1));
        int shard = rps.getShard();
        List<Integer> ids = rps.getEntities();
        List<Integer> scores = rps.getScores();

        for (int i = 0; i < ids.size(); i++) {
            Integer id = ids.get(i);
            Integer score = scores.get(i);

            List<Long> mergeIds = mapByScores.get(score);

            if (mergeIds == null) {
                mergeIds = new ArrayList<>();
                mapByScores.put(score, mergeIds);
            }

            // The shard goes in the high 32 bits, and the id is masked so a negative int does not
            // sign-extend. For example, shard 3 and id 5 give 12884901893, and id -1 fills the low
            // 32 bits with ones.
            long mergeId = (((long) shard) << 32) | (ids.get(i).intValue() & 0xffffffffL);
            mergeIds.add(mergeId);
        }
        return mapByScores;
    }

    /**
     * Logs unconditionally at info level; callers check traceEnabled first.
     */
    private static void tracing(String msg) {
        LOG.info(msg);
    }

    /**
     * Returns the QueryRequest carried in the comparator of a SingleColumnValueFilter whose
     * qualifier is QUERY_HINT. It returns null after logging when the filter, qualifier or
     * comparator is wrong or the bytes are not a valid protobuf.
     */
    private static LemonServices.QueryRequest extractQueryRequest(Get get) {
        Filter filter = get.getFilter();
        if (filter == null || !(filter instanceof SingleColumnValueFilter)) {
            LOG.warn("Filter was not set correctly for index based query");
            return null;
        }

        SingleColumnValueFilter queryFilter = (SingleColumnValueFilter) filter;
        ByteArrayComparable bac;
        if (!Bytes.equals(RpcRequestWrapper.QUERY_HINT, queryFilter.getQualifier())
                || (bac = queryFilter.getComparator()) == null) {
            LOG.warn("Qualifier or query condition was not set correctly");
            return null;
        }

        byte[] value = bac.getValue();
        try {
            return LemonServices.QueryRequest.parseFrom(value);
        } catch (InvalidProtocolBufferException e1) {
            LOG.error("Invalid Protocol Buffer bytes");
            return null;
        }
    }
}
