/*
 * Represents one shard of an entity table hosted in an HBase region, and serves writes, queries
 * and entity-id lookups. A batch write resolves row keys to entity ids, groups each write's terms
 * into per-term id lists for the posting store, then deletes the ids flagged by delete-entity-id
 * terms. Queries and id lookups go to an HBase-backed query executor and an entity id cache. Tag
 * bitmap operations go to a BitmapCache that loads asynchronously during construction. Bitmap
 * methods throw IOException until that cache reports a successful restore.
 */
package org.allenex.shard;

import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.Region;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Threads;
import org.allenex.annotation.VisibleForTest;
import org.allenex.bitmap.Bitmap;
import org.allenex.common.HBaseUtils;
import org.allenex.common.Pair;
import org.allenex.common.UnaryCallback;
import org.allenex.protobuf.LemonServices;
import org.allenex.query.QueryNode;
import org.allenex.query.parser.TagQueryParser;
import org.allenex.schema.DeleteEntityIdTerm;
import org.allenex.store.LemonFileSystem;
import org.roaringbitmap.RoaringBitmap;

public class Shard implements IndexService, QueryService, Closeable {

    public static final byte[] EMPTY_PARTITION_ID = new byte[] { 0, 0 };

    /**
     * Sentinel id. Ids written through this class must be positive, since write and groupByTerm
     * reject ids at or below zero.
     */
    public static final int INVALID_ENTITY_ID = -1;

    private static final Log LOG = LogFactory.getLog(Shard.class);

    private String entityTable;
    private Region region; // region is the parent of posting store
    private String shardName;
    private int shardId;
    private byte[] shardKey;

    /**
     * Assigned asynchronously by loadCache after the constructor returns, so it can be null while
     * the shard is already in use; ensureContainerInitialized guards every bitmap method.
     */
    private BitmapCache bitmapCache;

    private Configuration conf;
    private Connection connection;
    private ExecutorService workerThreadPool;

    private PostingStore postingStore;
    private QueryService queryExecutor;
    private EntityIdCache entityIdCache;

    /**
     * Set to true only by the restore callback passed to BitmapCache.initialize; volatile so
     * readers on other threads see the change.
     */
    private volatile boolean serviceReady;
    /**
     * True only when the constructor created the connection itself; close shuts the connection
     * only in that case.
     */
    private volatile boolean selfManagedConnection;

    @VisibleForTest
    public Shard() {

    }

    /**
     * Test constructor that sets just the name and the derived id, leaving every other field null.
     */
    @VisibleForTest
    Shard(String shardName) {
        this.shardName = shardName;
        this.shardId = ShardUtils.generateShardId(this.shardName);
    }

    @VisibleForTest
    public Shard(ShardInfo shardInfo, Configuration conf, HRegion region, Connection connection) throws IOException {
        this.entityTable = shardInfo.getEntityTable();
        this.shardName = shardInfo.getShardName();
        this.shardId = ShardUtils.generateShardId(shardName);
        this.shardKey = shardInfo.getShardKey();
        this.region = region;
        if (conf == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Creating a new Configuration instance instead of use a shared instance");
            }
            conf = HBaseConfiguration.create();
        }
        this.conf = conf;
        // Pool size comes from lemon.shard.workers, default 32; daemon threads do not keep the JVM
        // alive.
        this.workerThreadPool = Executors.newFixedThreadPool(conf.getInt("lemon.shard.workers", 32),
                Threads.newDaemonThreadFactory("Lemon-Shard-Worker"));
        if (connection == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Creating a new Connection instance instead of use a shared instance");
            }
            connection = ConnectionFactory.createConnection(this.conf);
            selfManagedConnection = true;
        }
        this.connection = connection;
        this.entityIdCache = new EntityIdCache(this.conf, this);
        // With a null region, postingStore and queryExecutor stay null.
        if (region != null) {
            this.postingStore = new HBasePostingStore(region);
            this.queryExecutor = new HBaseQueryExecutor(region, this, postingStore, workerThreadPool, conf.getBoolean("lemon.query.tracing.dump", false));
        }
        // Starts the bitmap cache load in the background; the constructor returns before the cache
        // is ready.
        initializeBitmapCache();
        this.entityIdCache.loadEntityCache();
    }

    @Override
    public void write(WriteStatus write) throws IOException {
        Preconditions.checkNotNull(write);
        int id = getEntityId(write.getRow(), true);
        if (id > 0) {
            postingStore.index(id, write.getTerms());
            write.setAccept(true);
        } else {
            throw new IOException("Illegal entity id, please retry later");
        }
    }

    @Override
    public void write(List<WriteStatus> writes) throws IOException {
        Preconditions.checkNotNull(writes);
        List<byte[]> rows = writes.stream().map(w -> w.getRow()).collect(Collectors.toList());
        // Looks up ids for all rows in one call. The result needs one id per write, in order: the
        // length is checked here and each id in groupByTerm.
        Pair<int[], Set<Integer>> idsPair = queryExecutor.getEntityIds(rows.toArray(new byte[rows.size()][]));
        int[] ids = idsPair.getKey();
        if (ids == null || (writes.size() != ids.length)) {
            throw new IOException("ID length " + (ids == null ? 0 : ids.length) + " does not match writeSync count " + writes.size());
        }

        // A TreeMap with the byte comparator is needed because byte[] keys compare by identity in
        // a hash map. Two writes carrying equal term bytes thus share one list.
        Map<byte[], List<Integer>> postingMap = new TreeMap<byte[], List<Integer>>(Bytes.BYTES_COMPARATOR);
        Map<Integer, byte[]> idsToDelete = new HashMap<>();
        groupByTerm(writes, ids, postingMap, idsToDelete);

        // Postings are written before ids are deleted, and writes are marked accepted only after
        // both succeed, so an exception leaves every write unaccepted.
        postingStore.index(postingMap);
        deleteEntityIds(idsToDelete);

        for (int i = 0; i < writes.size(); i++) {
            writes.get(i).setAccept(true);
        }
    }

    /**
     * The start key is inclusive and the end key exclusive; an empty end key means the region runs
     * to the end of the table. For example, start b and end d accept c and reject d.
     */
    public boolean inShardRange(byte[] rowkey){
        byte[] startkey=region.getRegionInfo().getStartKey();
        byte[] endkey=region.getRegionInfo().getEndKey();
        if(org.apache.hadoop.hbase.util.Bytes.compareTo(startkey,rowkey) <= 0 &&
                (endkey.length==0||org.apache.hadoop.hbase.util.Bytes.compareTo(rowkey,endkey) < 0 )){
            return true;
        }else {
            return false;
        }
    }

    @Override
    public CompletableFuture<Void> writeAsync(List<WriteStatus> writes) {
        Preconditions.checkNotNull(writes);
        // Row keys are collected on the caller's thread before the task is submitted.
        List<byte[]> rows = writes.stream().map(w -> w.getRow()).collect(Collectors.toList());
        CompletableFuture<Void> response = new CompletableFuture<>();
        CompletableFuture.runAsync(() -> {
            try {
                Pair<int[], Set<Integer>> idsPair = null;
                try {
                    idsPair = queryExecutor.getEntityIds(rows.toArray(new byte[rows.size()][]));
                } catch (IOException e) {
                    response.completeExceptionally(e);
                    return;
                }
                int[] ids = idsPair.getKey();
                if (ids == null || (writes.size() != ids.length)) {
                    response.completeExceptionally(
                            new IOException("ID length " + (ids == null ? 0 : ids.length) + " does not match write count " + writes.size()));
                    return;
                }
                Map<byte[], List<Integer>> postingMap = new TreeMap<byte[], List<Integer>>(Bytes.BYTES_COMPARATOR);
                Map<Integer, byte[]> idsToDelete = new HashMap<>();
                groupByTerm(writes, ids, postingMap, idsToDelete);
                try {
                    postingStore.index(postingMap);
                    deleteEntityIds(idsToDelete);
                    for (int i = 0; i < writes.size(); i++) {
                        writes.get(i).setAccept(true);
                    }
                    response.complete(null);
                } catch (IOException e) {
                    response.completeExceptionally(e);
                }
            } catch (Exception e) {
                LOG.error("Encounter un-expected exception", e);
                response.completeExceptionally(e);
            }
        }, workerThreadPool);

        return response;
    }

    /**
     * Rejects the batch at the first id at or below zero, though entries from earlier writes stay
     * in the maps. A delete-entity-id term records the write's row for deletion instead of adding
     * a posting. Every other term collects the id, so id 42 from an unindexed write becomes -42,
     * the negative-id convention that PostingStore.loadBitmap reads as a removal.
     */
    private void groupByTerm(List<WriteStatus> writes, int[] ids, Map<byte[], List<Integer>> postingMap,
            Map<Integer, byte[]> idsToDelete) throws IOException {
        for (int i = 0; i < writes.size(); i++) {
            int id = ids[i];
            if (id <= 0) {
                throw new IOException("Found 1 illegal id: " + id);
            }
            WriteStatus writeStatus = writes.get(i);
            writeStatus.getTerms().forEach(t -> {
                if (DeleteEntityIdTerm.isDeleteEntityIdTerm(t)) {
                    idsToDelete.put(id, writeStatus.getRow());
                } else {
                    List<Integer> list = postingMap.get(t);
                    if (list == null) {
                        list = new ArrayList<>();
                        postingMap.put(t, list);
                    }
                    // unindexed entities are stored as negative ids
                    list.add(writeStatus.isUnindex() ? -id : id);
                }
            });
        }
    }

    /**
     * Query data from shard
     * @param request query parameters wrapped to QueryRequest.
     * @return query result
     */
    @Override
    public ResponsePerShard query(LemonServices.QueryRequest request) {
        Preconditions.checkNotNull(request);
        return queryExecutor.query(request);
    }

    @Override
    public CompletableFuture<ResponsePerShard> queryAsync(LemonServices.QueryRequest request) {
        Preconditions.checkNotNull(request);
        return queryExecutor.queryAsync(request);
    }

    /**
     * get the shard key
     * @return shard key
     */
    public byte[] getShardKey() {
        return shardKey;
    }

    /**
     * get the shard id
     * @return shard id
     */
    public int getShardId() {
        return shardId;
    }

    @Override
    public Pair<int[], Set<Integer>> getEntityIds(byte[][] entityKeys) {
        return null;
    }

    @Override
    public byte[] getEntityKey(int entityId) {
        // Reads only from the id cache, without consulting the query executor.
        return entityIdCache.getEntityKey(entityId);
    }

    @Override
    public byte[][] getEntityKeys(List<Integer> entityIDs) throws IOException {
        if (entityIDs == null)
            return null;

        int es = entityIDs.size();
        byte[][] keys = new byte[es][];

        // Returns keys in the order of entityIDs, one cache lookup per id; a null list returns
        // null.
        for (int i = 0; i < es; i++) {
            keys[i] = getEntityKey(entityIDs.get(i));
        }

        return keys;
    }

    @Override
    public byte[][] getEntityKeys(LemonServices.QueryRequest request, int start, int limit) throws IOException {
        Preconditions.checkNotNull(request);
        return queryExecutor.getEntityKeys(request, start, limit);
    }

    @Override
    public int getEntityId(byte[] entityKey, boolean createIfNotExist) throws IOException {

        // A null or empty key fails here with IllegalStateException.
        Preconditions.checkState(entityKey != null && entityKey.length > 0);

        // Creation goes through the query executor, while plain lookups read only the cache.
        if (createIfNotExist) {
            return queryExecutor.getEntityId(entityKey, createIfNotExist);
        }
        return entityIdCache.getEntityId(entityKey);
    }

    @Override
    public void loadEntityIds(EntityIdCache idCache, int maxSize) {
        queryExecutor.loadEntityIds(idCache, maxSize);
    }

    @Override
    public void deleteEntityIds(Map<Integer, byte[]> ids) throws IOException {
        // Removes the cache entries first, then asks the query executor to delete the stored ones.
        entityIdCache.removeEntityIdAndKey(ids);
        queryExecutor.deleteEntityIds(ids);
    }

    /**
     * Query bitmap of the given condition from the bitmap cache.
     *
     * @param condition
     *            a simple query statement specified the bitmap name and operators.
     * @return the bitmap of the given condition.
     * @throws IOException
     *             if the bitmap cache is not ready or the query fails.
     */
    public RoaringBitmap query(String condition) throws IOException {
        ensureContainerInitialized();
        return bitmapCache.query(condition);
    }

    public boolean reloadStaticBitmap() throws IOException {
        ensureContainerInitialized();
        return bitmapCache.reloadStaticBitmap();
    }

    public boolean addNewBitmap(String term, Integer tagID) throws IOException {
        ensureContainerInitialized();
        return bitmapCache.addNewBitmap(term, tagID);
    }

    public boolean deleteBitmap(String term) throws IOException {
        ensureContainerInitialized();
        return bitmapCache.deleteBitmap(term);
    }

    public void updateDynamicTag(byte[] tagName, int[] ids, boolean tear) throws IOException {
        ensureContainerInitialized();
        bitmapCache.updateDynamicTag(tagName, ids, tear);
    }

    /**
     * Obtain the bitmaps loaded in this shard.
     *
     * @return a map contains name to bitmap.
     * @throws IOException
     *             if the bitmap cache is not ready.
     */
    public Map<String, Bitmap> getBitmaps() throws IOException {
        ensureContainerInitialized();
        return bitmapCache.getBitmaps();
    }

    /**
     * Specify the tag query parser
     *
     * @param parser
     *            the parser implementation.
     * @throws IOException
     *             if the bitmap cache is not ready.
     */
    public void setQueryParser(TagQueryParser parser) throws IOException {
        ensureContainerInitialized();
        bitmapCache.setQueryParser(parser);
    }

    /**
     * Return the fully qualified shard name
     *
     * @return full shard name
     */
    public String getFullShardName() {
        // Joins table and shard name with a comma, so table t and shard s give t,s.
        return entityTable + ',' + shardName;
    }

    public boolean isServiceReady() {
        return serviceReady;
    }

    public Connection getConnection() {
        return connection;
    }

    public Configuration getConf() {
        return conf;
    }

    public String getEntityTable() {
        return entityTable;
    }

    public String getShardName() {
        return shardName;
    }

    QueryService getQueryExecutor() {
        return queryExecutor;
    }

    public ExecutorService getWorkThreads() {
        return workerThreadPool;
    }

    EntityIdCache getEntityIdCache() {
        return entityIdCache;
    }

    public LemonFileSystem getFileSystem() {
        return bitmapCache.getLemonFileSystem();
    }

    @VisibleForTest
    public BitmapCache getBitmapCache() {
        return bitmapCache;
    }

    @Override
    public void close() throws IOException {
        // Closes the connection only if this shard created it, and stops workers with shutdownNow,
        // which interrupts running tasks and drops queued ones, possibly including an unfinished
        // bitmap cache load.
        if (selfManagedConnection && connection != null) {
            connection.close();
        }
        if (workerThreadPool != null) {
            workerThreadPool.shutdownNow();
        }
    }

    public RoaringBitmap query(QueryNode query) throws IOException {
        ensureContainerInitialized();
        return bitmapCache.query(query);
    }

    public TagQueryParser newQueryParser() throws IOException {
        ensureContainerInitialized();
        return bitmapCache.newQueryParser();
    }

    public List<Integer> countWithBaseBitmap(List<String> conditions, RoaringBitmap baseBitmap) throws IOException {
        ensureContainerInitialized();
        return bitmapCache.countWithBaseBitmap(conditions, baseBitmap);
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash use only shardName, so two Shard objects with the same name are equal
        // even if they wrap different regions.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Shard shard = (Shard) o;
        return Objects.equals(shardName, shard.shardName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(shardName);
    }

    public static int generateShardId(HRegionInfo regionInfo) {
        Preconditions.checkNotNull(regionInfo);
        // Uses the same ShardUtils.generateShardId as the constructor, applied to a name generated
        // from the region info.
        return ShardUtils.generateShardId(ShardUtils.generateShardName(regionInfo));
    }

    public static byte[] generateShardKey(HRegionInfo regionInfo) {
        Preconditions.checkNotNull(regionInfo);
        // The shard key derives from the region's start key alone.
        return HBaseUtils.getShardKey(regionInfo.getStartKey());
    }

    private void initializeBitmapCache() {
        // BitmapCacheSupplier builds the cache on the worker pool, and loadCache runs when it
        // completes. If the supplier throws, the future completes exceptionally, thenAccept skips
        // loadCache, and the shard never becomes ready.
        CompletableFuture<BitmapCache> loadFuture = CompletableFuture.supplyAsync(new BitmapCacheSupplier(this), workerThreadPool);
        loadFuture.thenAccept(this::loadCache);
    }

    private void loadCache(BitmapCache cache) {
        // A null cache leaves bitmapCache null and serviceReady false.
        if (cache == null) return;

        Shard tagZoneRef = this;
        // The shard becomes ready only when initialize reports true through this callback; a false
        // result logs nothing and leaves bitmap methods throwing.
        UnaryCallback<Boolean> callback = (r) -> {
            if (r) {
                LOG.info("Shard " + this.getFullShardName() + " restore bitmaps successfully");
                tagZoneRef.serviceReady = true;
            }
        };

        cache.initialize(workerThreadPool, this.postingStore, callback);
        // Assigned after initialize is called, so the callback may set serviceReady before this
        // field is set; ensureContainerInitialized checks both.
        this.bitmapCache = cache;
    }

    private void ensureContainerInitialized() throws IOException {
        // Both checks are needed: the field is set by loadCache, and readiness is set only by the
        // restore callback.
        if (bitmapCache == null || !isServiceReady()) {
            throw new IOException("Shard bitmap bitmapCache was not initialized.");
        }
    }
}
