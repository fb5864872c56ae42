/*
 * Client-side entry point that sends Welbevik coprocessor RPCs to the regions of one HBase table
 * and gathers their replies. Each operation opens a Table from the shared Connection and calls
 * coprocessorService over a key range chosen for that operation: one region picked by row key, a
 * prefix range, or the whole table. It then closes the Table. Multi-ID tagging and untagging, and
 * the row-id conversion used by listTagHosts, rely on a map between each region's shard prefix and
 * a numeric zone ID. ensureTagZoneIdInitialized fills that map once under a lock, and later reads
 * take no lock. Per-region replies are folded into small callback objects or a shared failure
 * list, which each public method turns into a return value or an IOException.
 */
package org.welbevik.ipc;

import com.google.protobuf.ByteString;
import com.google.protobuf.ServiceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.coprocessor.Batch;
import org.apache.hadoop.hbase.ipc.BlockingRpcCallback;
import org.apache.hadoop.hbase.ipc.ServerRpcController;
import org.apache.hadoop.hbase.util.Bytes;
import org.allenex.common.HBaseUtils;
import org.allenex.common.LemonConstants;
import org.allenex.common.LemonRowKeys;
import org.allenex.common.WelbevikConstants;
import org.allenex.filter.TFilter;
import org.allenex.filter.WelbevikFilterUtil;
import org.welbevik.client.QueryRequest;
import org.welbevik.client.QueryResult;
import org.welbevik.protobuf.WelbevikServiceProtos;
import org.welbevik.protobuf.WelbevikServiceProtos.GetTagHostIdRequest;
import org.welbevik.protobuf.WelbevikServiceProtos.GetTagHostIdResponse;
import org.welbevik.protobuf.WelbevikServiceProtos.LoadStaticBitmapFilesRequest;
import org.welbevik.protobuf.WelbevikServiceProtos.LoadStaticBitmapFilesResponse;
import org.welbevik.protobuf.WelbevikServiceProtos.MarcoTag;
import org.welbevik.protobuf.WelbevikServiceProtos.MutateStaticTagRequest;
import org.welbevik.protobuf.WelbevikServiceProtos.MutateStaticTagResponse;
import org.welbevik.protobuf.WelbevikServiceProtos.QueryResponse;
import org.welbevik.protobuf.WelbevikServiceProtos.ReloadStaticTagRequest;
import org.welbevik.protobuf.WelbevikServiceProtos.ReloadStaticTagResponse;
import org.welbevik.protobuf.WelbevikServiceProtos.TaggingRequest;
import org.welbevik.protobuf.WelbevikServiceProtos.TaggingResponse;
import org.welbevik.protobuf.WelbevikServiceProtos.TaggingValue;
import org.welbevik.protobuf.WelbevikServiceProtos.WelbevikService;
import org.welbevik.protobuf.WelbevikServiceProtos.TearTagRequest;
import org.welbevik.protobuf.WelbevikServiceProtos.TearTagResponse;

/**
 * The client of the Welbevik coprocessor. It use {@link Connection} to get {@link org.apache.hadoop.hbase.client.Table} instances via
 * {@link Connection#getTable(TableName)}.
 *
 */
public class WelbevikClient{
    private static final Log LOG = LogFactory.getLog(WelbevikClient.class);
    private final Connection connection;
    /**
     * Sorted by unsigned byte order so floorEntry can find the region prefix at or below a host
     * ID; keys are shard prefixes derived from region start keys, values are zone IDs taken from
     * each region's position in start-key order.
     */
    final ConcurrentSkipListMap<byte[], Integer> prefix2ZoneID = new ConcurrentSkipListMap<>(Bytes.BYTES_COMPARATOR);
    /**
     * Inverse of prefix2ZoneID, used to turn the zone part of an internal row ID back into a
     * prefix; it is a plain HashMap written only inside the LOCK block before the volatile flag is
     * set, so a reader that sees the flag also sees the entries.
     */
    final Map<Integer, byte[]> zoneID2Prefix = new HashMap<>();
    /**
     * Region start keys as the region locator returned them at load time; zone IDs are their
     * indexes in this array.
     */
    private byte[][] tagZoneStartKeys;
    /**
     * Volatile so the unlocked fast-path check in ensureTagZoneIdInitialized sees filled maps; it
     * is set once and never cleared in this class, so the zone mapping reflects the regions
     * present at first use.
     */
    private volatile boolean tagZonePartitionLoaded = false;
    private final Object LOCK = new Object();
    private TableName tagZoneTableName;
    /**
     * When true, query builds a QueryMetrics for each call and prints its timings after the result
     * is built.
     */
    private boolean dumpMetrics;

    /**
     * Metrics dumping is off for this form.
     */
    public WelbevikClient(Connection connection, TableName tagZoneTableName) {
        this(connection, tagZoneTableName, false);
    }

    /**
     * Creates an instance of the given {@link WelbevikClient} class.
     *
     * @param connection    The connection to the target HBase cluster.
     * @param tagZoneTableName    The name of the coprocessor host table.
     * @param dumpMetrics    Whether query metrics are printed.
     */
    public WelbevikClient(Connection connection, TableName tagZoneTableName, boolean dumpMetrics) {
        this.connection = connection;
        this.tagZoneTableName = tagZoneTableName;
        this.dumpMetrics = dumpMetrics;
    }

    /**
     * Adds tagName to each given tag host ID through the coprocessor's tag RPC. With exactly one
     * ID, the ID itself is the routing row key and the zone map is not loaded. With several IDs,
     * they are grouped by shard prefix so each region gets one request carrying all its IDs.
     * Region-reported failures are collected into totalFailedValues and become one IOException
     * after every request has been sent. An empty array goes through the grouping branch, sends
     * nothing and returns normally.
     */
    public void tag(byte[][] tagHostIDs, byte[] tagName) throws ServiceException, Throwable {
        List<TaggingValue> totalFailedValues = new ArrayList<>();
        if (tagHostIDs.length == 1) {
            byte[] tagHostID = tagHostIDs[0];
            TaggingRequest request = buildTaggingRequest(tagHostID, tagName);
            try (Table table = connection.getTable(tagZoneTableName);) {
                taggingPerRegion(table, tagHostID, request, totalFailedValues);
            }
        } else {
            ensureTagZoneIdInitialized();
            TreeMap<byte[], TaggingValue.Builder> requests = new TreeMap<>(Bytes.BYTES_COMPARATOR);
            for (byte[] tagHostID: tagHostIDs) {
                // floorEntry picks the greatest prefix not above the ID: with prefixes 10 and 20,
                // an ID starting 15 maps to 10 and one starting 25 maps to 20. An ID below every
                // prefix falls back to FIRST_SHARD_PREFIX.
                Entry<byte[], Integer> floorEntry = prefix2ZoneID.floorEntry(tagHostID);
                byte[] prefix;
                if (floorEntry == null) {
                    prefix = LemonConstants.FIRST_SHARD_PREFIX;
                } else {
                    prefix = floorEntry.getKey();
                }
                // One builder per prefix; the tag name is set only when the builder is created,
                // and every ID sharing that prefix is appended to it.
                TaggingValue.Builder builder = requests.get(prefix);
                if (builder == null) {
                    builder = TaggingValue.newBuilder();
                    builder.setTagName(ByteString.copyFrom(tagName));
                    requests.put(prefix, builder);
                }
                builder.addTagHostIds(ByteString.copyFrom(tagHostID));
            }
            try (Table table = connection.getTable(tagZoneTableName);) {
                // Requests go out one prefix at a time, in ascending prefix order from the
                // TreeMap, each routed to the region containing the prefix as a row.
                for (Entry<byte[], TaggingValue.Builder> entry: requests.entrySet()) {
                    byte[] key = entry.getKey();
                    TaggingValue.Builder builder = entry.getValue();
                    TaggingRequest.Builder requestBuilder = TaggingRequest.newBuilder();
                    requestBuilder.addValues(builder.build());
                    TaggingRequest request = requestBuilder.build();
                    taggingPerRegion(table, key, request, totalFailedValues);
                }
            }
        }
        // Reached only after all groups ran, so earlier groups may already be tagged when this
        // throws; the failed values themselves are not carried in the exception.
        if (totalFailedValues.size() > 0) {
            throw new IOException("Insert new tag information failed.");
        }
    }

    /**
     * Counterpart of tag that removes tagName from the IDs via the tearTag RPC, with the same
     * single-ID routing, prefix grouping and deferred failure check; the request payload reuses
     * TaggingValue.
     */
    public void tearTag(byte[][] tagHostIDs, byte[] tagName) throws ServiceException, Throwable {
        List<TaggingValue> totalFailedValues = new ArrayList<>();
        if (tagHostIDs.length == 1) {
            byte[] tagHostID = tagHostIDs[0];
            TearTagRequest request = buildTearTagRequest(tagHostID, tagName);
            try (Table table = connection.getTable(tagZoneTableName);) {
                tearTagPerRegion(table, tagHostID, request, totalFailedValues);
            }
        } else {
            ensureTagZoneIdInitialized();
            TreeMap<byte[], TaggingValue.Builder> requests = new TreeMap<>(Bytes.BYTES_COMPARATOR);
            for (byte[] tagHostID: tagHostIDs) {
                // Same prefix lookup as tag, so an ID is untagged in the region that tag sends it
                // to.
                Entry<byte[], Integer> floorEntry = prefix2ZoneID.floorEntry(tagHostID);
                byte[] prefix;
                if (floorEntry == null) {
                    prefix = LemonConstants.FIRST_SHARD_PREFIX;
                } else {
                    prefix = floorEntry.getKey();
                }
                TaggingValue.Builder builder = requests.get(prefix);
                if (builder == null) {
                    builder = TaggingValue.newBuilder();
                    builder.setTagName(ByteString.copyFrom(tagName));
                    requests.put(prefix, builder);
                }
                builder.addTagHostIds(ByteString.copyFrom(tagHostID));
            }
            try (Table table = connection.getTable(tagZoneTableName);) {
                for (Entry<byte[], TaggingValue.Builder> entry: requests.entrySet()) {
                    byte[] key = entry.getKey();
                    TaggingValue.Builder builder = entry.getValue();
                    TearTagRequest.Builder requestBuilder = TearTagRequest.newBuilder();
                    requestBuilder.addValues(builder.build());
                    TearTagRequest request = requestBuilder.build();
                    tearTagPerRegion(table, key, request, totalFailedValues);
                }
            }
        }
        if (totalFailedValues.size() > 0) {
            throw new IOException("Tear tag information failed.");
        }
    }

    /**
     * Query from Welbevik.
     *
     * @param request the query request.
     * @return query result.
     * @throws ServiceException
     * @throws Throwable
     */
    public QueryResult query (QueryRequest request) throws ServiceException, Throwable {
        return query(request, null, null);
    }

    /**
     * Query from Welbevik table within the special start and end row parameters range.
     * @param request the query request.
     * @param startKey the start key of the row range,which will be sent to the HBase coprocessorService layer.
     * @param endKey the end key of the row range.
     * @return query result.
     * @throws ServiceException
     * @throws Throwable
     */
    public QueryResult query(final QueryRequest request, byte[] startKey, byte[] endKey) throws ServiceException, Throwable {
        ensureTagZoneIdInitialized();
        long wholeStart = System.currentTimeMillis();
        // The millisecond start time doubles as the request ID sent to every region and copied
        // into nested macro-tag requests.
        String requestID = wholeStart +"";
        QueryMetrics metrics = null;
        if (dumpMetrics) {
            metrics = new QueryMetrics(requestID);
        }
        final QueryMetrics finalMetrics = metrics;
        // Built once and shared by every region's call; it is final so the anonymous Batch.Call
        // can capture it.
        final WelbevikServiceProtos.QueryRequest queryReq = buildQueryRequest(request, requestID);
        // Receives each region's QueryResponse and afterwards assembles the combined QueryResult;
        // it is given this client, the metrics holder (null when dumping is off) and the request's
        // first page size.
        QueryCallback queryCallback = new QueryCallback(this, finalMetrics, request.getFirstPageSize());
        Table table = connection.getTable(tagZoneTableName);
        try {
            // Null start and end keys cover the whole table; otherwise only regions overlapping
            // the given range receive the query. The call returns once the regions have answered,
            // and a region failure surfaces as an exception from it.
            table.coprocessorService(WelbevikService.class, startKey, endKey,
                    new Batch.Call<WelbevikService, QueryResponse>() {
                        public QueryResponse call(WelbevikService instance) throws IOException {
                            ServerRpcController controller = new ServerRpcController();
                            BlockingRpcCallback<QueryResponse> rpcCallback =
                                    new BlockingRpcCallback<>();
                            instance.query(controller, queryReq, rpcCallback);
                            // rpcCallback.get blocks until the region answers; the controller is
                            // checked afterwards because a failed call can still leave a null
                            // response, and rethrowing marks that region's call as failed for
                            // coprocessorService.
                            QueryResponse response = rpcCallback.get();
                            if (controller.failedOnException()) {
                                throw controller.getFailedOn();
                            }
                            return response;
                        }
                    }, queryCallback);
        } finally {
            if (table != null) {
                table.close();
            }
        }
        // Timing example: start 1000, this point 1250 and wholeEnd 1300 give a distributed time of
        // 250 (which includes building the protobuf request), a result build time of 50 and a
        // total of 300.
        long distributedQueryAndProcessEnd = System.currentTimeMillis();
        QueryResult result = queryCallback.createResult();
        if (finalMetrics != null) {
            long wholeEnd = System.currentTimeMillis();
            finalMetrics.setDistributedQueryTime(distributedQueryAndProcessEnd - wholeStart);
            finalMetrics.setResultBuildTime(wholeEnd - distributedQueryAndProcessEnd);
            finalMetrics.setTotalLatency(wholeEnd - wholeStart);
            finalMetrics.prettyPrint();
        }
        return result;
    }

    /**
     * Copies the client request into its protobuf form field by field. Interest tags and filter
     * are set only when non-null. Each macro tag is converted by calling this method recursively
     * on its own QueryRequest with the same request ID, so nested macro tags become nested
     * MarcoTag messages.
     */
    private WelbevikServiceProtos.QueryRequest buildQueryRequest(QueryRequest request, String requestID) throws IOException {
        WelbevikServiceProtos.QueryRequest.Builder requestBuilder = WelbevikServiceProtos.QueryRequest.newBuilder();
        requestBuilder.setCondition(request.getCondition());
        requestBuilder.setCountOnly(request.isCountOnly());
        requestBuilder.setFirstPageSize(request.getFirstPageSize());
        requestBuilder.setLimit(request.getLimit());
        requestBuilder.setMinimumNumberShouldMatch(request.getMinimumNumberShouldMatch());
        requestBuilder.setMinimumScoreShouldMatch(request.getMinimumScoreShouldMatch());
        requestBuilder.setCountOfGroups(request.isCountOfGroups());
        requestBuilder.setScoreDynamicTag(request.isScoreDynamicTag());
        requestBuilder.setRequestID(requestID);
        List<String> interestTags = request.getInterestTags();
        if (interestTags != null) {
            requestBuilder.addAllInterestTags(interestTags);
        }
        TFilter filter = request.getFilter();
        if (filter != null) {
            // The filter reaches its protobuf form through WelbevikFilterUtil.
            requestBuilder.setFilter(WelbevikFilterUtil.toFilter(filter));
        }
        Map<String, QueryRequest> macroTags = request.getMacroTags();
        if (macroTags != null && !macroTags.isEmpty()) {
            for (Entry<String, QueryRequest> entry: macroTags.entrySet()) {
                MarcoTag.Builder macroTagBuilder = MarcoTag.newBuilder();
                macroTagBuilder.setTagName(entry.getKey());
                macroTagBuilder.setQueryRequest(buildQueryRequest(entry.getValue(), requestID));
                requestBuilder.addMarcoTags(macroTagBuilder.build());
            }
        }
        return requestBuilder.build();
    }

    /**
     * Asks the region holding the host ID's UTF-8 bytes as a row key for its internal integer ID.
     * Start and end key are both that ID, so only one region is called and the callback holds its
     * answer; if no update arrives, the int default 0 is returned.
     */
    public int getInternalTagHostID(String tagHostID) throws ServiceException, Throwable {
        ensureTagZoneIdInitialized();
        final byte[] tagHostIDBT = Bytes.toBytes(tagHostID);
        GetTagHostIdRequest.Builder builder = GetTagHostIdRequest.newBuilder();
        ByteString bs = ByteString.copyFrom(tagHostIDBT);
        builder.setTagHostId(bs);
        final GetTagHostIdRequest req = builder.build();
        GetInternalIDCallback queryCallback = new GetInternalIDCallback();
        Table table = connection.getTable(tagZoneTableName);
        try {
            table.coprocessorService(WelbevikService.class, tagHostIDBT, tagHostIDBT,
                    new Batch.Call<WelbevikService, GetTagHostIdResponse>() {
                        public GetTagHostIdResponse call(WelbevikService instance) throws IOException {
                            ServerRpcController controller = new ServerRpcController();
                            BlockingRpcCallback<GetTagHostIdResponse> rpcCallback =
                                    new BlockingRpcCallback<>();
                            instance.getInternalTagHostID(controller, req, rpcCallback);
                            GetTagHostIdResponse response = rpcCallback.get();
                            if (controller.failedOnException()) {
                                throw controller.getFailedOn();
                            }
                            return response;
                        }
                    }, queryCallback);
        } finally {
            if (table != null) {
                table.close();
            }
        }
        return queryCallback.tagHostID;
    }

    /**
     * Broadcasts an empty reload request to every region, since null keys span the table. Returns
     * false when any region answered with null or set the error flag; a region exception
     * propagates instead of returning false.
     */
    public boolean reloadStaticTag() throws ServiceException, Throwable {
        ensureTagZoneIdInitialized();
        ReloadStaticTagRequest.Builder builder = ReloadStaticTagRequest.newBuilder();
        final ReloadStaticTagRequest req = builder.build();
        ReloadStaticTagCallback callback = new ReloadStaticTagCallback();
        Table table = connection.getTable(tagZoneTableName);
        try {
            table.coprocessorService(WelbevikService.class, null, null,
                    new Batch.Call<WelbevikService, ReloadStaticTagResponse>() {
                        public ReloadStaticTagResponse call(WelbevikService instance) throws IOException {
                            ServerRpcController controller = new ServerRpcController();
                            BlockingRpcCallback<ReloadStaticTagResponse> rpcCallback =
                                    new BlockingRpcCallback<>();
                            instance.reloadStaticTag(controller, req, rpcCallback);
                            ReloadStaticTagResponse response = rpcCallback.get();
                            if (controller.failedOnException()) {
                                throw controller.getFailedOn();
                            }
                            return response;
                        }
                    }, callback);
        } finally {
            if (table != null) {
                table.close();
            }
        }
        return callback.success;
    }

    /**
     * Tells regions to load bitmap files from filesDir. A full load (incLoad false) uses
     * FIRST_SHARD_PREFIX as the stop row, so it reaches regions from the table start through the
     * one holding that row. An incremental load uses a null stop row and reaches every region. The
     * result is false if any reached region returned null or an error.
     */
    public boolean loadStaticBitmapFiles(String filesDir, boolean incLoad) throws ServiceException, Throwable {
        ensureTagZoneIdInitialized();
        LoadStaticBitmapFilesRequest.Builder builder = LoadStaticBitmapFilesRequest.newBuilder();
        builder.setInputDir(filesDir);
        builder.setIncLoad(incLoad);
        final LoadStaticBitmapFilesRequest req = builder.build();
        byte[] stopRow = LemonConstants.FIRST_SHARD_PREFIX;
        if (incLoad) {
            stopRow = null;
        }
        LoadStaticBitmapFilesCallback callback = new LoadStaticBitmapFilesCallback();
        Table table = connection.getTable(tagZoneTableName);
        try {
            table.coprocessorService(WelbevikService.class, null, stopRow,
                    new Batch.Call<WelbevikService, LoadStaticBitmapFilesResponse>() {
                        public LoadStaticBitmapFilesResponse call(WelbevikService instance) throws IOException {
                            ServerRpcController controller = new ServerRpcController();
                            BlockingRpcCallback<LoadStaticBitmapFilesResponse> rpcCallback =
                                    new BlockingRpcCallback<>();
                            instance.loadStaticBitmapFiles(controller, req, rpcCallback);
                            LoadStaticBitmapFilesResponse response = rpcCallback.get();
                            if (controller.failedOnException()) {
                                throw controller.getFailedOn();
                            }
                            return response;
                        }
                    }, callback);
        } finally {
            if (table != null) {
                table.close();
            }
        }
        return callback.success;
    }

    /**
     * Sent to every region. A region's exception is thrown; otherwise the result is false if any
     * region returned null or reported an error.
     */
    public boolean mutateStaticTag(boolean delete, String tagKey, int tagId) throws ServiceException, Throwable {
        ensureTagZoneIdInitialized();
        MutateStaticTagRequest.Builder builder = MutateStaticTagRequest.newBuilder();
        builder.setDelete(delete).setTagKey(tagKey).setTagId(tagId);
        final MutateStaticTagRequest req = builder.build();
        MutateStaticTagCallback callback = new MutateStaticTagCallback();
        Table table = connection.getTable(tagZoneTableName);
        try {
            table.coprocessorService(WelbevikService.class, null, null,
                    new Batch.Call<WelbevikService, MutateStaticTagResponse>() {
                        public MutateStaticTagResponse call(WelbevikService instance) throws IOException {
                            ServerRpcController controller = new ServerRpcController();
                            BlockingRpcCallback<MutateStaticTagResponse> rpcCallback =
                                    new BlockingRpcCallback<>();
                            instance.mutateStaticTag(controller, req, rpcCallback);
                            MutateStaticTagResponse response = rpcCallback.get();
                            if (controller.failedOnException()) {
                                throw controller.getFailedOn();
                            }
                            return response;
                        }
                    }, callback);
        } finally {
            if (table != null) {
                table.close();
            }
        }
        return callback.success;
    }

    /**
     * Converts each internal row ID into a Get, fetches them in one batch and returns the
     * base-family value of every row found. Missing or empty rows are skipped, so the list can be
     * shorter than the input and positions need not match input positions. A row present without
     * that column contributes a null entry.
     */
    public List<byte[]> listTagHosts(List<String> internalRowIds) throws ServiceException, Throwable {
        ensureTagZoneIdInitialized();
        List<Get> gets = buildListResultsRequest(internalRowIds);
        Table table = connection.getTable(tagZoneTableName);
        try {
            List<byte[]> rets = new ArrayList<>();
            Result[] results = table.get(gets);
            byte[] idBytes;
            for (Result result: results) {
                if (result == null || result.isEmpty()) {
                    continue;
                }
                idBytes = result.getValue(WelbevikConstants.TAGZONE_BASE_FAMILY_BT, WelbevikConstants.TAGZONE_QUALIFIER);
                rets.add(idBytes);
            }
            return rets;
        } finally {
            if (table != null) {
                table.close();
            }
        }
    }

    /**
     * A null or empty list is reported as an IOException rather than producing an empty batch.
     */
    private List<Get> buildListResultsRequest(List<String> internalRowIds) throws IOException {
        if (internalRowIds == null || internalRowIds.isEmpty()) {
            throw new IOException("InternalRowIds can't be null or empty.InternalRowIds=" + internalRowIds);
        }
        // internalRowID 转化为 rowkey
        return convertInternalRowIds(internalRowIds);
    }

    /**
     * Builds the request for tag's one-ID path: a single TaggingValue holding the ID and the tag
     * name.
     */
    private TaggingRequest buildTaggingRequest(byte[] tagHostID, byte[] tagName) throws IOException {
        TaggingValue.Builder valueBuilder = TaggingValue.newBuilder();
        ByteString tagNameBS = ByteString.copyFrom(tagName);
        valueBuilder.addTagHostIds(ByteString.copyFrom(tagHostID));
        valueBuilder.setTagName(tagNameBS);
        TaggingRequest.Builder requestBuilder = TaggingRequest.newBuilder();
        requestBuilder.addValues(valueBuilder.build());
        return requestBuilder.build();
    }

    /**
     * Same shape as buildTaggingRequest, wrapped in a TearTagRequest for tearTag's one-ID path.
     */
    private TearTagRequest buildTearTagRequest(byte[] tagHostID, byte[] tagName) throws IOException {
        TaggingValue.Builder valueBuilder = TaggingValue.newBuilder();
        ByteString tagNameBS = ByteString.copyFrom(tagName);
        valueBuilder.addTagHostIds(ByteString.copyFrom(tagHostID));
        valueBuilder.setTagName(tagNameBS);
        TearTagRequest.Builder requestBuilder = TearTagRequest.newBuilder();
        requestBuilder.addValues(valueBuilder.build());
        return requestBuilder.build();
    }

    /**
     * Double-checked initialization: the volatile read skips the lock once loaded, and the second
     * check inside the lock stops two threads from both filling the maps. Zone IDs follow region
     * order, so with three regions the first gets 0, the next 1 and the last 2, each stored with
     * its shard prefix in both maps. If the region locator throws, the flag stays false and the
     * next call retries.
     */
    private void ensureTagZoneIdInitialized() throws IOException {
        if (tagZonePartitionLoaded) {
            return;
        }
        synchronized (LOCK) {
            if (tagZonePartitionLoaded) {
                return;
            }
            int regionIndex = 0;
            try (RegionLocator regionLocator = connection.getRegionLocator(tagZoneTableName)) {
                tagZoneStartKeys = regionLocator.getStartKeys();
            }
            byte[] tagZonePrefix;
            int currIndex;
            // If two start keys yield the same shard prefix, the later region's index overwrites
            // the earlier one in prefix2ZoneID, while zoneID2Prefix keeps both zone IDs.
            for (byte[] startKey: tagZoneStartKeys) {
                currIndex = regionIndex++;
                tagZonePrefix = HBaseUtils.getShardKey(startKey);
                prefix2ZoneID.put(tagZonePrefix, currIndex);
                zoneID2Prefix.put(currIndex, tagZonePrefix);
            }
            tagZonePartitionLoaded = true;
        }
    }

    /**
     * Each internal row ID has the form zone#number, for example 3#42: zone 3 is looked up in
     * zoneID2Prefix, and LemonRowKeys encodes that prefix with 42 into the row key.
     * StringUtils.split ignores empty tokens, so 3##42 also yields two parts, while 3 or 3#4#2 are
     * rejected. A non-numeric part throws NumberFormatException from Integer.valueOf instead of
     * IOException, and an unknown zone throws IOException.
     */
    private List<Get> convertInternalRowIds(List<String> internalRowIds) throws IOException {
        if (zoneID2Prefix == null) {
            throw new IOException("TagZoneIdVsRegion infomation is not initialized.");
        }

        List<Get> results = new ArrayList<>();
        for (String internalRowId: internalRowIds) {
            String[] parts = StringUtils.split(internalRowId, '#');
            if (parts.length != 2) {
                throw new IOException("There is an invalid value in the param. value=" + internalRowId);
            }
            byte[] prefix = zoneID2Prefix.get(Integer.valueOf(parts[0]));
            if (prefix == null) {
                throw new IOException("There is an invalid value in the param. value=" + internalRowId);
            }
            results.add(new Get(LemonRowKeys.encodeRowKeyOfID2Key(prefix, Integer.valueOf(parts[1]))));
        }
        return results;
    }

    /**
     * Sends one tagging request to the single region holding key, since start and end are the same
     * key. The call returns null and no callback is passed, so besides an exception the only
     * outcome is failed values appended to the caller's list.
     */
    private void taggingPerRegion(Table table, byte[] key, final TaggingRequest request, final List<TaggingValue> totalFailedValues)
            throws ServiceException, Throwable {
        table.coprocessorService(WelbevikService.class, key, key,
                new Batch.Call<WelbevikService, TaggingResponse>() {
                    public TaggingResponse call(WelbevikService instance) throws IOException {
                        ServerRpcController controller = new ServerRpcController();
                        BlockingRpcCallback<TaggingResponse> rpcCallback =
                                new BlockingRpcCallback<>();
                        instance.tag(controller, request, rpcCallback);
                        TaggingResponse response = rpcCallback.get();
                        if (controller.failedOnException()) {
                            throw controller.getFailedOn();
                        }
                        List<TaggingValue> failedValues = response.getFailedValuesList();
                        if (failedValues != null && !failedValues.isEmpty()) {
                            totalFailedValues.addAll(failedValues);
                        }
                        return null;
                    }
                }, null);
    }

    /**
     * Untagging counterpart of taggingPerRegion, with the same single-region routing and failure
     * collection into the caller's list.
     */
    private void tearTagPerRegion(Table table, byte[] key, final TearTagRequest request, final List<TaggingValue> totalFailedValues)
            throws ServiceException, Throwable {
        table.coprocessorService(WelbevikService.class, key, key,
                new Batch.Call<WelbevikService, TearTagResponse>() {
                    public TearTagResponse call(WelbevikService instance) throws IOException {
                        ServerRpcController controller = new ServerRpcController();
                        BlockingRpcCallback<TearTagResponse> rpcCallback =
                                new BlockingRpcCallback<>();
                        instance.tearTag(controller, request, rpcCallback);
                        TearTagResponse response = rpcCallback.get();
                        if (controller.failedOnException()) {
                            throw controller.getFailedOn();
                        }
                        List<TaggingValue> failedValues = response.getFailedValuesList();
                        if (failedValues != null && !failedValues.isEmpty()) {
                            totalFailedValues.addAll(failedValues);
                        }
                        return null;
                    }
                }, null);
    }

    /**
     * Groups ID strings by the name of the region that holds each one as a row key, keeping input
     * order within each group; an ID whose location lookup returns null is left out.
     */
    private Map<String, List<String>> splitIdByRegion(List<String> idFilters) throws IOException {
        Map<String, List<String>> results = new HashMap<>(idFilters.size());
        for (String idFilter: idFilters) {
            HRegionLocation regionLocation = connection.getRegionLocator(tagZoneTableName).getRegionLocation(Bytes.toBytes(idFilter));
            if (regionLocation == null) {continue;}
            String regionName = regionLocation.getRegionInfo().getRegionNameAsString();
            List<String> ids = results.get(regionName);
            if (ids == null) {
                ids = new ArrayList<>();
                results.put(regionName, ids);
            }
            ids.add(idFilter);
        }
        return results;
    }

    /**
     * Utility class to help communicate query result.
     */
    private class GetInternalIDCallback implements Batch.Callback<GetTagHostIdResponse> {
        int tagHostID;
        @Override
        public void update(byte[] region, byte[] row, GetTagHostIdResponse response) {
            this.tagHostID = response.getTagHostId();
        }
    }

    /**
     * success starts true and only ever turns false, so one region answering null or with the
     * error flag marks the whole broadcast as failed.
     */
    private class ReloadStaticTagCallback implements Batch.Callback<ReloadStaticTagResponse> {
        boolean success = true;
        @Override
        public void update(byte[] region, byte[] row, ReloadStaticTagResponse response) {
            if (response == null || response.getError()) {
                success = false;
            }
        }
    }

    /**
     * Same rule as ReloadStaticTagCallback, applied to the regions a bitmap load reaches.
     */
    private class LoadStaticBitmapFilesCallback implements Batch.Callback<LoadStaticBitmapFilesResponse> {
        boolean success = true;
        @Override
        public void update(byte[] region, byte[] row, LoadStaticBitmapFilesResponse response) {
            if (response == null || response.getError()) {
                success = false;
            }
        }
    }

    /**
     * Feeds mutateStaticTag's return value with the same null-or-error rule across all regions.
     */
    private class MutateStaticTagCallback implements Batch.Callback<MutateStaticTagResponse> {
        boolean success = true;
        @Override
        public void update(byte[] region, byte[] row, MutateStaticTagResponse response) {
            if (response == null || response.getError()) {
                success = false;
            }
        }
    }
}
