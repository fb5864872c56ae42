/*
 * Serves queries and entity-ID mapping for one shard backed by a single HBase region. Queries go
 * through executeQuery: the optimizer turns a request into a plan, the plan runs against the
 * posting store, and the result is counted, scored and sorted, paged, or sampled into a
 * ResponsePerShard. Entity keys map to integer IDs through two rows per entity in the region's
 * meta family, one from ID to key and one from key to ID. New IDs come from an in-memory counter
 * seeded from the highest stored ID. A concurrent map of per-key IdAssignStatus objects makes
 * concurrent requests for the same unknown key wait for a single writer instead of each assigning
 * an ID.
 */
package org.allenex.shard;

import com.carrotsearch.hppc.IntIntHashMap;
import com.carrotsearch.hppc.cursors.IntIntCursor;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.regionserver.Region;
import org.apache.hadoop.hbase.regionserver.RegionScanner;
import org.apache.hadoop.hbase.util.Bytes;
import org.allenex.common.HBaseUtils;
import org.allenex.common.LemonConstants;
import org.allenex.common.LemonRowKeys;
import org.allenex.common.Pair;
import org.allenex.protobuf.LemonServices.InterestTerm;
import org.allenex.protobuf.LemonServices.QuantityMatchingSummary;
import org.allenex.protobuf.LemonServices.QueryRequest;
import org.allenex.protobuf.LemonServices.QueryResponse;
import org.allenex.protobuf.LemonServices.ScoreMatchingSummary;
import org.allenex.query2.QueryOptimizer;
import org.allenex.query2.SimpleQueryOptimizer;
import org.allenex.query2.plan.QueryPlan;
import org.allenex.query2.plan.ScoringPlan;
import org.allenex.query2.plan.SequentialPlan;
import org.allenex.query2.plan.WeightedCountPlan;
import org.roaringbitmap.RoaringBitmap;
import org.welbevik.ipc.MnsmQueryResult;
import org.welbevik.ipc.MssmQueryResult;

import static org.allenex.common.LemonConstants.META_FAMILY;

/**
 * Each instance is bound to one region and one shard. The region start key, posting store and
 * worker pool are fixed at construction and shared by every query and ID call.
 */
public class HBaseQueryExecutor implements QueryService {

    private static final Log LOG = LogFactory.getLog(HBaseQueryExecutor.class);
    public static final int HASHMAP_CEILING_SIZE = 200000;
    protected static final short MSM_COUNT_INCREMENT = 1;
    /**
     * Guards only the one-time seeding of idCounter in ensureCounterUpdated.
     */
    private final Object LOCK = new Object();
    /**
     * All reads and writes of the ID mappings, and the max-ID scan, go to this region.
     */
    private Region region;
    private Shard shard;
    private PostingStore postingStore;
    /**
     * Shard prefix derived from the region start key; every mapping row key built here is encoded
     * with it.
     */
    private byte[] startKey;
    private QueryOptimizer optimizer;
    /**
     * When true, executeQuery logs the request parameters, the condition and the elapsed time of
     * each query.
     */
    protected boolean dumpTracingLogs;
    private ExecutorService workerThreadPool;

    /**
     * Counter for auto increment number, will be initialized from the max assigned ID on first use
     */
    protected final AtomicInteger idCounter = new AtomicInteger(-1);

    /**
     * Shared by buildSamplingResult to choose where the sampled window starts.
     */
    private static final Random RANDOM = new Random();
    /**
     * Registry of keys whose ID is being assigned right now. It is keyed by ByteBuffer so that
     * lookups compare key contents rather than array identity. The first thread to insert a status
     * for a key becomes its writer, and later threads find that status through putIfAbsent and
     * wait on it. Each writer removes its entry when done, so later callers fall back to reading
     * storage.
     */
    private final ConcurrentHashMap<ByteBuffer, IdAssignStatus> lockedStatus = new ConcurrentHashMap<>();

    /**
     * startKey is computed once here from the region's start key and reused for every mapping row,
     * and the optimizer is built once for this shard.
     */
    public HBaseQueryExecutor(Region region, Shard shard, PostingStore postingStore, ExecutorService workerThreadPool, boolean dumpTracingLogs) {
        this.shard = shard;
        this.region = region;
        this.startKey = HBaseUtils.getShardKey(region.getRegionInfo().getStartKey());
        this.workerThreadPool = workerThreadPool;
        this.postingStore = postingStore;
        this.optimizer = new SimpleQueryOptimizer(this.shard);
        this.dumpTracingLogs = dumpTracingLogs;
        LOG.info("Create HBaseQueryExecutor for shard " + shard.getShardName());
    }

    @Override
    public ResponsePerShard query(QueryRequest request) {
        // Passing -1 for start and limit means no explicit page: paging then starts at 0 and uses
        // the request's caching size.
        return executeQuery(request, -1, -1);
    }

    @Override
    public CompletableFuture<ResponsePerShard> queryAsync(QueryRequest request) {
        // Runs the same query on workerThreadPool. executeQuery catches every Throwable, so the
        // future completes normally with a response marked failed rather than completing
        // exceptionally.
        return CompletableFuture.supplyAsync(() -> executeQuery(request, -1, -1), workerThreadPool);
    }

    @Override
    public Pair<int[], Set<Integer>> getEntityIds(byte[][] entityKeys) throws IOException {
        // Allows one retry round for keys whose concurrent assignment by another thread failed.
        return getEntityIds(entityKeys, true);
    }

    /**
     * Looks up or creates the ID for one key on workerThreadPool; an IOException from assignment
     * is passed to the returned future as an exceptional completion.
     */
    public CompletableFuture<Integer> getEntityIdAsync(final byte[] entityKey) {
        final HBaseQueryExecutor qs = this;
        CompletableFuture<Integer> future = new CompletableFuture<>();
        CompletableFuture.runAsync(() -> {
            try {
                int id = qs.getEntityIdWithRetry(entityKey, true);
                future.complete(id);
            } catch (IOException e) {
                future.completeExceptionally(e);
            }
        }, workerThreadPool);
        return future;
    }

    @Override
    public byte[] getEntityKey(int entityId) throws IOException {
        return internalGetEntityKey(entityId);
    }

    /**
     * TODO:
     * Should consider batch for this method, maybe use Region.batchGet
     */
    @Override
    public byte[][] getEntityKeys(List<Integer> entityIds) throws IOException {
        // A null list gives a null array. Otherwise each slot holds the key for the id at the same
        // index, or null where no ID2Key row exists, with one storage read per id.
        if (entityIds == null) {
            return null;
        }

        int es = entityIds.size();
        byte[][] keys = new byte[es][];
        for (int i = 0; i < es; i++) {
            keys[i] = internalGetEntityKey(entityIds.get(i));
        }
        return keys;
    }

    @Override
    public byte[][] getEntityKeys(QueryRequest request, int start, int limit) throws IOException {
        // Runs the query with the given page and resolves the page's ids through the shard rather
        // than through this region directly.
        ResponsePerShard result = executeQuery(request, start, limit);
        List<Integer> ids = result.getEntities();
        return shard.getEntityKeys(ids);
    }

    @Override
    public int getEntityId(byte[] entityKey, boolean createIfNotExist) throws IOException {
        // Without creation, the Key2ID row is read straight from storage and its four-byte value
        // is decoded; a missing row gives Shard.INVALID_ENTITY_ID.
        if (!createIfNotExist) {
            byte[] existID = readEntityID(entityKey);
            if (existID != null) {
                return Bytes.toInt(existID);
            } else {
                return Shard.INVALID_ENTITY_ID;
            }
        }
        // Creation goes through the shared assignment path, which first asks the shard and then
        // coordinates with concurrent callers for the same key.
        return getEntityIdWithRetry(entityKey, true);
    }

    @Override
    public void loadEntityIds(EntityIdCache idCache, int maxSize) {
        if (LOG.isInfoEnabled()) {
            LOG.info("Start to load entity cache for region=" + region.toString());
        }

        Preconditions.checkArgument(idCache != null, "Entity id cache should not be null");
        Scan scan = new Scan();
        scan.setStartRow(LemonRowKeys.encodeRowKeyOfID2Key(startKey, 0));
        // The scan covers ID2Key rows from id 0 up to, but not including, id maxSize + 1, reading
        // only the column that holds the entity key.
        scan.setStopRow(LemonRowKeys.encodeRowKeyOfID2Key(startKey, maxSize + 1));
        scan.addColumn(META_FAMILY, LemonConstants.FIRST_QUALIFIER);
        int count = 0;
        RegionScanner scanner = null;
        try {
            scanner = region.getScanner(scan);
            List<Cell> cells = new ArrayList<>();
            boolean hasMore;
            do {
                hasMore = scanner.next(cells);
                if (!cells.isEmpty()) {
                    // Only the first cell of each row is used, since the scan requests a single
                    // column.
                    Cell cell = cells.iterator().next();
                    try {
                        // A row that fails to decode is logged and skipped, but it is still
                        // counted in the size reported at the end.
                        int id = LemonRowKeys.decodeIdFromRowKey(CellUtil.cloneRow(cell), startKey);
                        idCache.putEntityIdAndKey(CellUtil.cloneValue(cell), id);
                    } catch (Exception e) {
                        LOG.warn("Invalid data when ");
                    }
                    // cells is reused across next() calls, so it must be cleared or the next row
                    // would be appended behind this one.
                    cells.clear();
                    ++count;
                }

            } while (hasMore);
        } catch (IOException e) {
            // A read failure ends loading early, and whatever was already put in the cache stays
            // there.
            LOG.warn("Load entity id to cache failed.", e);
        } finally {
            if (scanner != null) {
                try {
                    scanner.close();
                } catch (IOException e) {
                    LOG.warn("Close region scanner failed", e);
                }
            }
        }

        if (LOG.isInfoEnabled()) {
            LOG.info("End to load entity cache for region=" + region.toString() + ", size=" + count);
        }
    }

    @Override
    public void deleteEntityIds(Map<Integer, byte[]> ids) throws IOException {
        if (MapUtils.isEmpty(ids)) {
            return;
        }

        // Each entry yields two deletes, one for the ID2Key row and one for the Key2ID row, and
        // all of them are sent in one batch.
        List<Mutation> mutations = new ArrayList<>(ids.size() * 2);
        for (Map.Entry<Integer, byte[]> entry : ids.entrySet()) {
            Mutation[] pairs = getTwoWayMappingDeleteMutations(entry.getValue(), entry.getKey());
            for (Mutation m : pairs) {
                mutations.add(m);
            }

        }
        region.batchMutate(mutations.toArray(new Mutation[mutations.size()]), 0, 0);
    }

    /**
     * Never throws. Any failure, including a plan of an unexpected type failing the SequentialPlan
     * cast, is logged and returned as a response marked failed, carrying whatever count was set
     * before the failure.
     */
    private ResponsePerShard executeQuery(QueryRequest request, int start, int limit) {
        long wholeStart = System.currentTimeMillis();
        if (dumpTracingLogs) {
            printTracingLog("Query " + request.getRequestID() + " -> {countOnly:" + request.getCountOnly()
                    + ", sampling:" + request.getSampling()
                    + ", caching:" + request.getCaching()
                    + ", focusTerms:" + request.getFocusTermsList()
                    + ", total candidates size:" + request.getCandidateCount()
                    + ", start:" + start + ", limit:" + limit
                    + "}");
            printTracingLog("Query string of " + request.getRequestID() + ": " + request.getCondition());
        }

        // The count starts at 0 so that a failed query still reports a count.
        ResponsePerShard response = new ResponsePerShard();
        response.setShard(this.shard.getShardId());
        response.setCount(0);
        try {
            QueryPlan plan = this.optimizer.optimize(request);
            // A weighted count plan yields only a total, so the response carries no entities.
            if (plan instanceof WeightedCountPlan) {
                WeightedCountPlan wcp = (WeightedCountPlan) plan;
                Integer wc = wcp.execute(this.postingStore);
                response.setCount(wc);
            } else if (plan instanceof ScoringPlan) {
                ScoringPlan sp = (ScoringPlan) plan;
                IntIntHashMap map = sp.execute(this.postingStore);
                // Scored ids are sorted by score before paging, so a page holds the highest scores
                // from start onward.
                Pair<int[], int[]> idAndScores = sortByScore(map);
                buildResult(request, response, idAndScores, start, limit);
            } else {
                SequentialPlan sp = (SequentialPlan) plan;
                RoaringBitmap bitmap = sp.execute(this.postingStore);
                // Sampling ignores start and limit, and it is the only branch that resolves entity
                // keys into the response.
                if (request.getSampling()) {
                    buildSamplingResult(request, response, bitmap);
                    addEntityKeys(response);
                } else {
                    buildResult(request, response, bitmap, start, limit);
                }
            }

            if (dumpTracingLogs) {
                long wholeEnd = System.currentTimeMillis();
                if (LOG.isInfoEnabled()) {
                    LOG.info("Query [" + request.getRequestID() + "] finished with " + (wholeEnd - wholeStart) + "ms, found " + response.getCount() + " results.");
                }
            }
        } catch (Throwable t) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("Query " + request.getRequestID() + " failed", t);
            }
            response.setFailed(true);
        }

        return response;
    }

    private void addEntityKeys(ResponsePerShard response) throws IOException {
        List<Integer> ids = response.getEntities();
        // Keys are fetched only when entities were set; a count-only response has none.
        if (ids != null && ids.size() > 0) {
            byte[][] keys = this.shard.getEntityKeys(ids);
            response.setKeys(keys);
        }
    }

    /**
     * A row is in range when it is at or after the region start key and before the end key. An
     * empty end key marks the last region and has no upper bound.
     */
    private boolean inShardRange(byte[] rowkey) {
        byte[] startkey = region.getRegionInfo().getStartKey();
        byte[] endkey = region.getRegionInfo().getEndKey();
        if (Bytes.compareTo(startkey, rowkey) <= 0
                && (endkey.length == 0 || Bytes.compareTo(rowkey, endkey) < 0)) {
            return true;
        }
        return false;
    }

    /**
     * @return the sorted id and its corresponding score
     */
    public static Pair<int[], int[]> sortByScore(IntIntHashMap map) {
        // An empty map returns two empty arrays rather than null.
        int ms = map.size();
        if (ms == 0) {
            return new Pair<>(new int[0], new int[0]);
        }

        Long[] ids = new Long[ms];
        int offset = 0;
        Iterator<IntIntCursor> iter = map.iterator();
        while (iter.hasNext()) {
            IntIntCursor iic = iter.next();
            int k = iic.key;
            int v = iic.value;
            // The score goes into the high 32 bits and the id into the low 32, so sorting the
            // longs orders by score first. The mask keeps a negative id from sign-extending over
            // the score. Example: id 7 with score 3 gives 0x0000000300000007.
            long id = ((long) v << 32) | (((long) k) & 0xffffffffL);
            ids[offset++] = id;
        }

        // The order is descending, so higher scores come first and equal scores are ordered by the
        // id bits, larger first.
        Arrays.sort(ids, (o1, o2) -> {
            long id = o2 - o1;
            return id == 0 ? 0 : (id > 0 ? 1 : -1);
        });

        int[] sortedIds = new int[ms];
        int[] sortedScores = new int[ms];
        offset = 0;
        for (Long l : ids) {
            long id = l;
            // The cast to int keeps the low 32 bits, which hold the id; the shift back by 32
            // recovers the score.
            int k = (int) (id & 0xffffffffffffffffL);
            sortedIds[offset] = k;
            int v = (int) (id >> 32);
            sortedScores[offset] = v;
            offset++;
        }

        return new Pair<>(sortedIds, sortedScores);
    }

    /**
     * Pages through the bitmap in ascending id order. index is compared before its increment for
     * the skip and after it for the stop, so positions offset through stop - 1 are kept. Example:
     * offset 2 and stop 4 keep positions 2 and 3, and the loop breaks when position 4 is reached.
     */
    static void buildResult(QueryRequest request, ResponsePerShard response, RoaringBitmap result, int start, int limit) {
        Pair<Integer, Integer> boundary = getPageBoundary(request, response, result.getCardinality(), start, limit);
        if (boundary == null) {
            return;
        }
        int offset = boundary.getKey();
        int stop = boundary.getValue();

        List<Integer> subIds = new ArrayList<>(stop - offset);
        Iterator<Integer> it = result.iterator();
        int index = 0;
        while (it.hasNext()) {
            int id = it.next();
            if (index++ < offset) {
                continue;
            }
            if (index > stop) {
                break;
            }
            subIds.add(id);
        }

        response.setEntities(subIds);
    }

    /**
     * Pages through ids already sorted by score, keeping ids and scores in step so that the two
     * response lists line up by index.
     */
    static void buildResult(QueryRequest request, ResponsePerShard response, Pair<int[], int[]> idAndScores, int start, int limit) {
        int[] ids = idAndScores.getKey();
        int[] scores = idAndScores.getValue();

        int count = ids.length;
        Pair<Integer, Integer> boundary = getPageBoundary(request, response, count, start, limit);
        if (boundary == null) {
            return;
        }
        int offset = boundary.getKey();
        int stop = boundary.getValue();

        List<Integer> subIds = new ArrayList<>(stop - offset);
        List<Integer> subScores = new ArrayList<>(stop - offset);

        // stop can exceed count when an explicit limit is larger than what remains; the loop bound
        // then ends the page early.
        for (int i = 0; i < count; i++) {
            if (i < offset) {
                continue;
            }
            if (i >= stop) {
                break;
            }
            subIds.add(ids[i]);
            subScores.add(scores[i]);
        }

        response.setEntities(subIds);
        response.setScores(subScores);
    }

    /**
     * Sets the total count on the response in every case, then returns the half-open range from
     * offset to offset + limit to copy, or null when nothing should be copied. A count-only
     * request stops here with no entity list, and an offset past the end sets an empty list.
     */
    static Pair<Integer, Integer> getPageBoundary(QueryRequest request, ResponsePerShard response, int count, int start, int limit) {
        response.setCount(count);
        if (request.getCountOnly()) {
            return null;
        }

        int offset = (start >= 0) ? start : 0;
        if (offset >= count) {
            response.setEntities(Lists.newArrayList());
            return null;
        }

        // Without an explicit limit, the page size is the request's caching value, or the default
        // when caching is not positive, capped at count. Example: caching 0 and count 5 give
        // min(DEFAULT_CACHING, 5).
        if (limit <= 0) {
            int caching = request.getCaching();
            limit = Math.min(caching > 0 ? caching : LemonConstants.DEFAULT_CACHING, count);
        }
        return new Pair<>(offset, offset + limit);
    }

    /**
     * Picks up to limit consecutive ids from the bitmap, starting at a random position rather than
     * at the first page.
     */
    static void buildSamplingResult(QueryRequest request, ResponsePerShard response, RoaringBitmap result) {
        int count = result.getCardinality();
        response.setCount(count);
        if (request.getCountOnly()) {
            return;
        }

        int limit = request.getCaching();
        // Only zero falls back to the default; any other caching value is used as the sample size.
        if (limit == 0) {
            limit = LemonConstants.DEFAULT_CACHING;
        }
        List<Integer> ids = new ArrayList<>(limit);
        Iterator<Integer> it = result.iterator();
        if (count > limit) {
            // multiple is how many whole samples fit in count. With exactly one, the start is any
            // offset below count - limit, so the window always fits. Otherwise the start is a
            // multiple of limit chosen from the first multiple - 1 blocks. Example: count 1000 and
            // limit 100 give multiple 10 and a start of 0, 100, up to 800.
            int multiple = count / limit;
            int start = 0;
            if (multiple == 1) {
                int diff = count - limit;
                start = RANDOM.nextInt(diff);
            } else {
                start = RANDOM.nextInt(multiple - 1) * limit;
            }
            int index = 0;
            int added = 0;
            while (it.hasNext()) {
                int id = it.next();
                if (index++ < start) {
                    continue;
                }
                ids.add(id);
                if (++added == limit) {
                    break;
                }
            }

        } else {
            // When count does not exceed the sample size, every id is returned.
            while (it.hasNext()) {
                int id = it.next();
                ids.add(id);
            }
        }

        response.setEntities(ids);
    }

    /**
     * Resolves each key to an id in input order. Keys the shard already knows are filled directly
     * and collected in the returned set. Unknown keys are grouped by content, so a key repeated in
     * the input is assigned once and its id is copied to every position it occupies. With
     * allowRetry false, any key still unassigned after one round makes the call throw.
     */
    public Pair<int[], Set<Integer>> getEntityIds(byte[][] entityKeys, boolean allowRetry) throws IOException {
        int keys = entityKeys.length;
        Set<Integer> existIDs = new HashSet<>(keys);
        Map<ByteBuffer, UnAssignedKey> unassignedKeys = null;
        int[] ids = new int[keys];
        for (int i = 0; i < keys; i++) {
            byte[] key = entityKeys[i];
            // The shard lookup runs without creation, so only ids that already existed land in
            // existIDs; newly assigned ids never appear in that set.
            int id = shard.getEntityId(key, false);
            if (id != Shard.INVALID_ENTITY_ID) {
                ids[i] = id;
                existIDs.add(id);
            } else {
                // The slot stays invalid until handleUnAssignedKeys fills it.
                ids[i] = Shard.INVALID_ENTITY_ID;
                if (unassignedKeys == null) {
                    unassignedKeys = new HashMap<>(keys);
                }
                // A wrapped ByteBuffer compares contents, so a repeated key array finds the entry
                // created for its first occurrence.
                UnAssignedKey unAssignedKey = unassignedKeys.get(ByteBuffer.wrap(key));
                if (unAssignedKey != null) {
                    unAssignedKey.offsets.add(i);
                } else {
                    List offsets = new ArrayList<>(1);
                    offsets.add(i);
                    unassignedKeys.put(ByteBuffer.wrap(key), new UnAssignedKey(key, offsets));
                }
            }
        }
        if (unassignedKeys != null) {
            handleUnAssignedKeys(unassignedKeys, ids, allowRetry);
        }

        return new Pair<>(ids, existIDs);
    }

    /**
     * Prefixes each trace line with the shard name and id so that logs from several shards can be
     * told apart.
     */
    public void printTracingLog(String msg) {
        if (LOG.isInfoEnabled()) {
            LOG.info("shardName [" + this.shard.getShardName() + "]" + ", shardId [ " + this.shard.getShardId() + "], " + msg);
        }
    }

    /**
     * Adds one InterestTerm per tag, in tag order, with the count the shard computes against the
     * base bitmap; a tag with no matching result entry gets 0. If counting throws IOException, it
     * is logged and no terms are added, so the caller sees no exception.
     */
    void countOfInterestTags(QueryResponse.Builder builder, List<String> interestTags, RoaringBitmap resultMap) throws IOException {
        try {
            List<Integer> results = shard.countWithBaseBitmap(interestTags, resultMap);
            for (int i = 0; i < interestTags.size(); i++) {
                InterestTerm.Builder tagBuilder = InterestTerm.newBuilder();
                tagBuilder.setTerm(interestTags.get(i));
                int count = i < results.size() ? results.get(i) : 0;
                tagBuilder.setCount(count);
                builder.addInterestTerm(tagBuilder.build());
            }
        } catch (IOException e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("Count of interest tag failed", e);
            }
        }
    }

    /**
     * Reads the ID2Key row for entityID. A missing row or column is logged and returns null; a
     * storage failure is logged and rethrown.
     */
    byte[] internalGetEntityKey(int entityID) throws IOException {
        byte[] rowKey = LemonRowKeys.encodeRowKeyOfID2Key(startKey, entityID);
        Get get = new Get(rowKey);
        get.addColumn(META_FAMILY, LemonConstants.FIRST_QUALIFIER);
        byte[] value = null;
        try {
            Result result = region.get(get);
            if (result != null && !result.isEmpty()) {
                value = result.getValue(META_FAMILY, LemonConstants.FIRST_QUALIFIER);
            }

            if (value == null) {
                LOG.warn("Query data in partition table failed, RowKey: " + Bytes.toString(rowKey));
            }

            return value;
        } catch (IOException e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("Query data in partition table failed, RowKey: " + Bytes.toString(rowKey), e);
            }
            throw e;
        }
    }

    /**
     * The fast path asks the shard for an existing id. Otherwise the caller races to register an
     * IdAssignStatus for the key: the winner reads storage and writes a new id if needed, and a
     * loser waits for the winner's outcome.
     */
    private int getEntityIdWithRetry(byte[] entityKey, boolean allowRetry) throws IOException {
        //TODO add logs when need to handle unassigned key
        int existID = shard.getEntityId(entityKey, false);
        if (existID != Shard.INVALID_ENTITY_ID) {
            return existID;
        }
        ByteBuffer wrappedKey = ByteBuffer.wrap(entityKey);
        IdAssignStatus currentStatus = new IdAssignStatus(entityKey);
        IdAssignStatus existStatus = lockedStatus.putIfAbsent(wrappedKey, currentStatus);
        if (existStatus != null) {
            return waitingOthersAssigningId(existStatus, allowRetry);
        }
        return assignId(currentStatus, wrappedKey);
    }

    /**
     * Splits the unknown keys into those this thread registered first, which it assigns in one
     * batch, and those another thread is already assigning, which it waits for. Assignment
     * finishes, releasing every lock it took, before any waiting starts, so this thread holds none
     * of its own status locks while blocked. Keys still without a valid id afterwards either cause
     * an IOException or are looked up once more when retry is allowed.
     */
    private void handleUnAssignedKeys(Map<ByteBuffer, UnAssignedKey> unassignedKeys, int[] ids, boolean allowRetry) throws IOException {
        // This local list shadows the field of the same name; the shared registry is reached
        // through this.lockedStatus below.
        List<IdAssignStatus> lockedStatus = new ArrayList<>(unassignedKeys.size());
        List<IdAssignStatus> holdByOthers = new ArrayList<>();
        for (UnAssignedKey key : unassignedKeys.values()) {
            IdAssignStatus currentLock = new IdAssignStatus(key.key);
            IdAssignStatus otherLock = this.lockedStatus.putIfAbsent(ByteBuffer.wrap(key.key), currentLock);
            if (otherLock == null) {
                lockedStatus.add(currentLock);
            } else {
                holdByOthers.add(otherLock);
            }
        }

        batchAssignIds(lockedStatus);

        waitingOthersAssigningIds(holdByOthers);

        List<byte[]> unCompleteKeys = new ArrayList<>();
        fillAssignedIds(lockedStatus, unassignedKeys, unCompleteKeys, ids);
        fillAssignedIds(holdByOthers, unassignedKeys, unCompleteKeys, ids);

        if (unCompleteKeys.size() != 0) {
            if (!allowRetry) {
                String msg = "Still has " + unCompleteKeys.size() + " keys unassigned, please retry later";
                LOG.warn(msg);
                throw new IOException(msg);
            }
            handleUnCompleteKeys(unCompleteKeys, unassignedKeys, ids);
        }
        // TODO check interrupt
    }

    private void handleUnCompleteKeys(List<byte[]> unCompleteKeys, Map<ByteBuffer, UnAssignedKey> unassignedKeys, int[] ids) throws IOException {
        // The retry resolves the leftover keys with allowRetry false, so a second failure throws
        // instead of recursing again. restIds is indexed like unCompleteKeys, and each id is
        // copied to every input position recorded for that key.
        Pair<int[], Set<Integer>> pair = getEntityIds(unCompleteKeys.toArray(new byte[0][]), false);
        int[] restIds = pair.getKey();
        for (int i = 0; i < unCompleteKeys.size(); i++) {
            byte[] k = unCompleteKeys.get(i);
            UnAssignedKey keyInfo = unassignedKeys.get(ByteBuffer.wrap(k));
            if (keyInfo == null) {
                LOG.warn("Could not find key " + Bytes.toString(k) + " from unassigned key map");
                continue;
            }
            for (Integer integer : keyInfo.offsets) {
                int offset = integer;
                ids[offset] = restIds[i];
            }
        }
    }

    /**
     * Copies each valid id, whether newly written or found already stored, to all positions of its
     * key. Statuses that failed, or that ended without a positive id, are collected as incomplete.
     */
    private static void fillAssignedIds(List<IdAssignStatus> statuses, Map<ByteBuffer, UnAssignedKey> unassignedKeysMap, List<byte[]> unCompleteKeys, int[] ids) {
        if (statuses.size() == 0) {
            return;
        }
        for (IdAssignStatus status : statuses) {
            if (status.containsValidId()) {
                UnAssignedKey keyInfo = unassignedKeysMap.get(ByteBuffer.wrap(status.key));
                if (keyInfo == null) {
                    LOG.warn("Could not find key " + Bytes.toString(status.key) + " from unassigned key map");
                    continue;
                }
                for (Integer integer : keyInfo.offsets) {
                    int offset = integer;
                    ids[offset] = status.id;
                }
            } else {
                // TODO verify key
                unCompleteKeys.add(status.key);
            }
        }
    }

    /**
     * Blocks on each status until its writer marks it complete. The volatile check skips the lock
     * when the result is already published, and the second check under the lock avoids waiting for
     * a signal sent before this thread locked. Writers set complete and signal while holding the
     * same lock.
     */
    private void waitingOthersAssigningIds(List<IdAssignStatus> holdByOthers) {
        if (holdByOthers.size() == 0) {
            return;
        }
        for (IdAssignStatus status : holdByOthers) {
            if (status.complete) {
                continue;
            }
            status.lock();
            try {
                if (status.complete) {
                    continue;
                }
                status.await();
            } finally {
                status.release();
            }
        }
    }

    /**
     * Assigns ids to every status this thread registered and writes all mappings in one batch.
     * Each status stays locked from its storage check until the batch is written, so waiters
     * cannot see a result before it is stored. A key found already stored is completed as
     * hijacked, then signalled and removed at once; the rest are accepted and signalled only after
     * the batch succeeds.
     */
    private void batchAssignIds(List<IdAssignStatus> acquiredStatus) {
        int size = acquiredStatus.size();
        if (size == 0) {
            return;
        }
        // Two puts per key, so the list is sized at twice the status count.
        List<Mutation> mutations = new ArrayList<>(size << 1);
        try {
            for (IdAssignStatus status : acquiredStatus) {
                status.lock();

                byte[] existID = readEntityID(status.key);
                if (existID != null) {
                    int id = Bytes.toInt(existID);
                    status.completeHijacked(id);
                    status.signalThenRelease();
                    lockedStatus.remove(ByteBuffer.wrap(status.key));
                    continue;
                } else {
                    // The id is taken from the counter now, but becomes visible to waiters only if
                    // the batch write succeeds.
                    int entityID = assignId();
                    status.id = entityID;
                    Mutation[] ms = getTwoWayMappingPutMutations(status.key, entityID);
                    for (Mutation m : ms) {
                        mutations.add(m);
                    }
                }
            }
            region.batchMutate(mutations.toArray(new Mutation[0]), 0, 0);
            // Hijacked statuses were already signalled and unlocked in the first loop, so they are
            // skipped here and in the cleanup below.
            for (IdAssignStatus status : acquiredStatus) {
                if (status.hijacked()) {
                    continue;
                }
                status.completeAccept();
                status.signalThenRelease();
            }
        } catch (IOException ioe) {
            LOG.error("Got exception when batch write mappings between ID and Keys", ioe);
            // Statuses later in the list may not have been locked yet if the failure came from a
            // storage read, so they are locked here before being marked failed and signalled.
            for (IdAssignStatus status : acquiredStatus) {
                if (status.hijacked()) {
                    continue;
                }
                if (!status.lock.isHeldByCurrentThread()) {
                    status.lock();
                }
                // Each remaining status is marked failed so its waiters wake and treat the key as
                // incomplete.
                status.completeFailed();
                status.signalThenReleaseIfLocked();
            }
        } finally {
            // Entries are removed whether the batch succeeded or failed, so a later caller can
            // start a fresh assignment for a failed key.
            for (IdAssignStatus status : acquiredStatus) {
                if (status.hijacked()) {
                    continue;
                }
                lockedStatus.remove(ByteBuffer.wrap(status.key));
            }
        }
    }

    /**
     * Returns the other writer's id once it is complete and valid. A failed outcome falls through:
     * without retry it throws, and with retry it runs the whole lookup again with retry disabled,
     * so at most one extra attempt is made.
     */
    private int waitingOthersAssigningId(IdAssignStatus existStatus, boolean allowRetry) throws IOException {
        if (existStatus.complete) {
            if (existStatus.containsValidId()) {
                return existStatus.id;
            }
        } else {
            existStatus.lock();
            try {
                if (!existStatus.complete) {
                    existStatus.await();
                }
                if (existStatus.containsValidId()) {
                    return existStatus.id;
                }
            } finally {
                existStatus.release();
            }
        }

        byte[] entityKey = existStatus.key;
        if (!allowRetry) {
            throw new IOException("Get entity ID failed for " + Bytes.toString(entityKey));
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Get entity ID failed for " + Bytes.toString(entityKey) + ", will retry..");
        }
        return getEntityIdWithRetry(entityKey, false);
    }

    /**
     * Called only by the thread that registered assignStatus. Storage is re-read under the lock
     * because the key may have been written since the shard lookup; an existing id is reported as
     * hijacked and nothing is written. The finally block signals waiters and drops the registry
     * entry on success and on failure alike.
     */
    private int assignId(IdAssignStatus assignStatus, ByteBuffer wrappedKey) throws IOException {
        byte[] key = assignStatus.key;
        assignStatus.lock();
        try {
            byte[] existID = readEntityID(key);
            if (existID != null) {
                int id = Bytes.toInt(existID);
                assignStatus.completeHijacked(id);
                return id;
            } else {
                int entityID = assignId();
                writeTwoWayMappings(key, entityID);
                assignStatus.completeAccept(entityID);
                return entityID;
            }
        } catch (IOException ioe) {
            assignStatus.completeFailed();
            throw ioe;
        } finally {
            assignStatus.signalThenRelease();
            lockedStatus.remove(wrappedKey);
        }
    }

    /**
     * Number of keys with an assignment in progress.
     */
    int getLockedKeys() {
        return this.lockedStatus.size();
    }

    /**
     * Returns the raw stored id bytes, or null when the Key2ID row or its column is absent.
     */
    byte[] readEntityID(byte[] entityKey) throws IOException {
        byte[] idKey = LemonRowKeys.encodeRowKeyOfKey2ID(startKey, entityKey);
        Get get = new Get(idKey);
        get.addColumn(META_FAMILY, LemonConstants.FIRST_QUALIFIER);
        Result result = region.get(get);
        if (result == null) {
            return null;
        }
        return result.getValue(META_FAMILY, LemonConstants.FIRST_QUALIFIER);
    }

    /**
     * Both mapping rows go out in one batchMutate call.
     */
    void writeTwoWayMappings(byte[] entityKey, int entityID) throws IOException {
        region.batchMutate(getTwoWayMappingPutMutations(entityKey, entityID), 0, 0);
    }

    /**
     * Builds the two rows that make up a mapping: ID2Key holds the entity key and Key2ID holds the
     * id as four big-endian bytes, both under this shard's startKey.
     */
    Mutation[] getTwoWayMappingPutMutations(byte[] entityKey, int entityID) {
        byte[] idAsBytes = Bytes.toBytes(entityID);

        // ID2KEY
        byte[] rowOfID2Key = LemonRowKeys.encodeRowKeyOfID2Key(startKey, entityID);
        Put putOfID2Key = new Put(rowOfID2Key);
        putOfID2Key.addColumn(META_FAMILY, LemonConstants.FIRST_QUALIFIER, entityKey);

        // KEY2ID
        byte[] rowOfKey2ID = LemonRowKeys.encodeRowKeyOfKey2ID(startKey, entityKey);
        Put putOfKey2ID = new Put(rowOfKey2ID);
        putOfKey2ID.addColumn(META_FAMILY, LemonConstants.FIRST_QUALIFIER, idAsBytes);

        return new Mutation[]{putOfID2Key, putOfKey2ID};
    }

    /**
     * Deletes the whole meta family on both mapping rows, so both directions of the mapping are
     * removed.
     */
    Mutation[] getTwoWayMappingDeleteMutations(byte[] entityKey, int entityID) {
        byte[] idAsBytes = Bytes.toBytes(entityID);

        // ID2KEY
        byte[] rowOfID2Key = LemonRowKeys.encodeRowKeyOfID2Key(startKey, entityID);
        Delete deleteOfID2Key = new Delete(rowOfID2Key);
        deleteOfID2Key.addFamily(META_FAMILY);

        // KEY2ID
        byte[] rowOfKey2ID = LemonRowKeys.encodeRowKeyOfKey2ID(startKey, entityKey);
        Delete deleteOfKey2ID = new Delete(rowOfKey2ID);
        deleteOfKey2ID.addFamily(META_FAMILY);

        return new Mutation[]{deleteOfID2Key, deleteOfKey2ID};
    }

    /**
     * Returns the next id after the highest assigned so far. With no stored ids the counter is
     * seeded with 0, so the first id is 1, which keeps assigned ids above the 0 that
     * containsValidId rejects.
     */
    int assignId() throws IOException {
        ensureCounterUpdated();
        return idCounter.addAndGet(1);
    }

    /**
     * Double-checked seeding: the unsynchronized check skips the lock once the counter is
     * non-negative, and the check inside LOCK stops two threads from both scanning storage. A
     * failed read leaves the counter at -1, so the next call tries again.
     */
    void ensureCounterUpdated() throws IOException {
        if (this.idCounter.get() < 0) {
            synchronized (LOCK) {
                if (idCounter.get() < 0) {
                    int currMaxPosition = readMaxIdAlreadyAssigned();
                    idCounter.set(currMaxPosition);
                }
            }
        }
    }

    /**
     * Scans the position-to-id range in reverse with caching 1 and reads only the first row, which
     * is the one with the highest key; the id is decoded from the row key, not the value. An empty
     * range gives 0, and a row that cannot be decoded, signalled by -1, fails with an IOException.
     */
    int readMaxIdAlreadyAssigned() throws IOException {
        int currMaxID = 0;
        Scan scan = new Scan().setStartRow(LemonRowKeys.getStopRowOfPos2ID(startKey))
                .setStopRow(LemonRowKeys.getStartRowOfPos2ID(startKey))
                .setReversed(true)
                .setCaching(1)
                .addColumn(META_FAMILY, LemonConstants.FIRST_QUALIFIER);

        RegionScanner scanner = region.getScanner(scan);
        try {
            List<Cell> cells = new ArrayList<>();
            scanner.next(cells); // Only read one record when call next method
            if (!cells.isEmpty()) {
                Cell result = cells.get(0);
                byte[] valueArray = CellUtil.cloneRow(result);
                currMaxID = LemonRowKeys.readIdFromMappingRow(startKey, valueArray);
                if (-1 == currMaxID) {
                    throw new IOException("Init current max position failed as invalid data:" + Bytes.toString(valueArray));
                }
                LOG.info("Max ID for table " + region.getTableDesc().getTableName() + " is " + currMaxID);
            }

            return currMaxID;
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
    }

    /**
     * Keeps entries whose score is at least minScoreShouldMatch, in their original order, without
     * changing the input list.
     */
    private List<Map.Entry<Integer, Float>> filterUnmatchedWithIntBoost(List<Map.Entry<Integer, Float>> entries, float minScoreShouldMatch) {
        List<Map.Entry<Integer, Float>> tmpEntries = new ArrayList<>();
        for (Map.Entry<Integer, Float> entry : entries) {
            if (entry.getValue() >= minScoreShouldMatch) {
                tmpEntries.add(entry);
            }
        }
        return tmpEntries;
    }

    /**
     * Compares scores after rounding both sides to one decimal place. An entry passes the quick
     * test when it is at least the threshold or within 0.1 of it, and must then still reach the
     * rounded threshold. Example: threshold 2.36 rounds to 2.4; 2.37 rounds to 2.4 and is kept,
     * while 2.34 rounds to 2.3 and is dropped. Kept entries have their value replaced by the
     * rounded score, which also changes the caller's entries.
     */
    private List<Map.Entry<Integer, Float>> filterUnmatchedWithFloatBoost(List<Map.Entry<Integer, Float>> entries, float minScoreShouldMatch) {
        int dividend = 10; // 放大10倍斤进行比较，避免浮点运算的精度问题
        float divider = dividend;
        float precisionMssm = (float) Math.round(minScoreShouldMatch * dividend) / divider;
        List<Map.Entry<Integer, Float>> tmpEntries = new ArrayList<>();
        for (Map.Entry<Integer, Float> entry : entries) {
            if (!(entry.getValue() >= minScoreShouldMatch) // 为了优化，让下面的更小一些
                    && !(Math.abs(minScoreShouldMatch - entry.getValue()) < 0.1f)) {
                continue;
            }
            // 经过浮点运算后重新判断一遍是否符合条件
            float tmpValue = (float) Math.round(entry.getValue() * dividend) / divider;
            if (tmpValue < precisionMssm) {
                continue;
            }
            // 四舍五入
            entry.setValue(tmpValue);
            tmpEntries.add(entry);
        }
        return tmpEntries;
    }

    /**
     * Adds one QuantityMatchingSummary per match number with its count; count-only requests and
     * null or empty maps add nothing.
     */
    private void setMatchNumberCounts(QueryResponse.Builder builder, QueryRequest request, MnsmQueryResult mnsmQueryResult) {
        if (request.getCountOnly()) {
            return;
        }
        Map<Integer, Integer> matchNumberCounts = mnsmQueryResult.getMatchNumberCounts();
        if (matchNumberCounts == null || matchNumberCounts.isEmpty()) {
            return;
        }
        for (Map.Entry<Integer, Integer> entry : matchNumberCounts.entrySet()) {
            QuantityMatchingSummary.Builder summaryBuilder = QuantityMatchingSummary.newBuilder();
            summaryBuilder.setMatchNumber(entry.getKey());
            summaryBuilder.setCount(entry.getValue());
            builder.addQuantityMatchingSummary(summaryBuilder.build());
        }
    }

    /**
     * Works like setMatchNumberCounts, but per match score, producing ScoreMatchingSummary
     * entries.
     */
    private void setMatchScoreCounts(QueryResponse.Builder builder, QueryRequest request, MssmQueryResult mssmQueryResult) {
        if (request.getCountOnly()) {
            return;
        }
        Map<Float, Integer> matchScoreCounts = mssmQueryResult.getMatchScoreCounts();
        if (matchScoreCounts == null || matchScoreCounts.isEmpty()) {
            return;
        }
        for (Map.Entry<Float, Integer> entry : matchScoreCounts.entrySet()) {
            ScoreMatchingSummary.Builder summaryBuilder = ScoreMatchingSummary.newBuilder();
            summaryBuilder.setScore(entry.getKey());
            summaryBuilder.setCount(entry.getValue());
            builder.addScoreMatchingSummary(summaryBuilder.build());
        }
    }

    /**
     * One unknown key plus every position in the input array where it occurs, so that a single
     * assigned id can be copied to all of them.
     */
    static class UnAssignedKey {
        byte[] key;
        List<Integer> offsets;

        UnAssignedKey(byte[] key, List offsets) {
            this.key = key;
            this.offsets = offsets;
        }
    }

    /**
     * Per-key handoff between the thread assigning an id and any threads waiting for it. The
     * writer holds lock while it works and sets id, state and complete before signalling
     * condition. Waiters read id and state only after seeing complete, either through the volatile
     * flag or under the lock.
     */
    static class IdAssignStatus {

        byte[] key;
        int id;
        State state;
        /**
         * Volatile so waiters can check it without taking the lock. It is set after id and state,
         * so seeing true means both are ready.
         */
        volatile boolean complete;
        ReentrantLock lock = new ReentrantLock();
        Condition condition = lock.newCondition();

        public IdAssignStatus(byte[] key) {
            this.key = key;
        }

        public void lock() {
            this.lock.lock();
        }

        /**
         * An interrupt ends the wait early and restores the interrupt flag; complete may then
         * still be false, and the callers treat the key as not assigned.
         */
        public void await() {
            try {
                this.condition.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        public void accept() {
            this.state = State.ACCEPT;
        }

        /**
         * Both a freshly written id and one found in storage count as valid; a failed or unset
         * state, or an id of 0 or below, does not.
         */
        public boolean containsValidId() {
            return (State.ACCEPT == state || State.HIJACK == state) && id > 0;
        }

        public void failed() {
            this.state = State.FAILED;
        }

        public void signalAll() {
            this.condition.signalAll();
        }

        /**
         * Used on the failure path, where this thread may never have locked the status, and
         * unlocking a lock it does not hold would throw.
         */
        public void signalThenReleaseIfLocked() {
            if (this.lock.isHeldByCurrentThread()) {
                signalAll();
                this.lock.unlock();
            }
        }

        public void release() {
            this.lock.unlock();
        }

        public void signalThenRelease() {
            this.condition.signalAll();
            this.lock.unlock();
        }

        public void completeAccept() {
            this.state = State.ACCEPT;
            this.complete = true;
        }

        public void completeAccept(int id) {
            this.id = id;
            this.state = State.ACCEPT;
            this.complete = true;
        }

        public void completeFailed() {
            this.state = State.FAILED;
            this.complete = true;
        }

        /**
         * Records that the id was found already stored rather than written here; batchAssignIds
         * relies on this to skip statuses it has already released.
         */
        public void completeHijacked(int id) {
            this.id = id;
            this.state = State.HIJACK;
            this.complete = true;
        }

        public boolean hijacked() {
            return State.HIJACK == this.state;
        }

        /**
         * ACCEPT means this executor wrote the id, HIJACK means an existing stored id was found,
         * and FAILED means the assignment threw.
         */
        public static enum State {
            ACCEPT, HIJACK, FAILED
        }
    }
}
