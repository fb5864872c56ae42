package org.allenex.shard;

import com.google.common.collect.ArrayListMultimap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.util.Bytes;
import org.allenex.bitmap.Bitmap;
import org.allenex.bitmap.BitmapRestoreResult;
import org.allenex.bitmap.BitmapRestoreTask;
import org.allenex.bitmap.service.BitmapService;
import org.allenex.common.HBaseUtils;
import org.allenex.common.UnaryCallback;
import org.allenex.exceptions.ActionException;
import org.allenex.query.CompoundQuery;
import org.allenex.query.DynamicTagQuery;
import org.allenex.query.QueryNode;
import org.allenex.query.TagBitmapInfo;
import org.allenex.query.parser.LuceneParser;
import org.allenex.query.parser.TagQueryParser;
import org.allenex.store.BMFile;
import org.allenex.store.BMFileStatus;
import org.allenex.store.CheckpointDirectory;
import org.allenex.store.IncBMFile;
import org.allenex.store.LemonFileSystem;
import org.roaringbitmap.RoaringBitmap;

/**
 * Bitmap cache maintains bitmaps that provide a caching layer for HDFS files.
 * This is also shard's service provider offering index updating and query capabilities.
 */
public class BitmapCache implements BitmapService {

  /**
   * Restores of many tags run at once on the shared executor.
   */
  private final static Log LOG = LogFactory.getLog(BitmapCache.class);

  /**
   * Keyed by term. Reload builds a separate map and swaps the whole reference in, so queries that
   * already captured the old map keep reading it.
   */
  private Map<String, Bitmap> bitmaps = new ConcurrentHashMap<>();
  private TagQueryParser parser;
  private ExecutorService executor;

  private Configuration conf;
  private LemonFileSystem fileSystem;
  private Shard shard;
  private PostingStore postingStore;
  /**
   * Checkpoint the static bitmaps were last restored from. It stays 0 until the first restore, and
   * file deletion has nothing to delete while it is not positive.
   */
  private long lastCheckPoint;
  private int clauseSplitThreshold;
  private int conditionsThresholdPerClause;
  private long checkpoint;
  /**
   * Null when the query cache is disabled, so every use checks for null.
   */
  private LocalQueryCache cache;
  private int maxRetries;
  private int logDumpThreshold;

  /**
   * Lookup failed or the checkpoint name was not numeric. The restore reports failure and leaves
   * the bitmaps as they are.
   */
  private static final long INVALID_CHECKPOINT = -1;
  /**
   * No checkpoint exists. The bitmaps are created empty and the restore reports success.
   */
  private static final long NO_CHECKPOINT = -2;

  /**
   * The executor and posting store stay unset until initialize, and queries and restores need
   * both.
   */
  public BitmapCache(Configuration conf, Shard tagZone) throws IOException {
    this.conf = conf;
    this.shard = tagZone;
    initFileSystem();

    this.clauseSplitThreshold = conf.getInt("lemon.clauses.split.threshold", 9);
    this.conditionsThresholdPerClause = conf.getInt("lemon.tags.threshold.per.clause", 2048);
    this.parser = new LuceneParser(clauseSplitThreshold, conditionsThresholdPerClause);

    this.maxRetries = conf.getInt("lemon.tagzone.tagloader.maxretries", 100);

    this.logDumpThreshold = this.conf.getInt("lemon.tagzone.logdump.threshold", 10);

    // Local cache for compound query results
    boolean cacheEnabled = conf.getBoolean("lemon.query.cache.enabled", true);
    if (cacheEnabled) {
      this.cache = new LocalQueryCache(conf);
    }
  }

  /**
   * Only bitmaps already in the map are restored, so the supplier must register terms through
   * restoreBitmap before this call.
   */
  public void initialize(ExecutorService executor, PostingStore postingStore, UnaryCallback<Boolean> callback) {
    this.executor = executor;
    this.postingStore = postingStore;

    restoreFromLatestCheckpoint(callback);
  }

  /**
   * Get Bitmap instance with specific tag.
   *
   * @param namedKey: bitmap subKey
   * @return Bitmap instance
   */
  public Bitmap getBitmap(String namedKey) {
    return bitmaps.get(namedKey);
  }

  /**
   * Get bound lemon filesystem
   *
   * @return LemonFileSystem instance
   */
  public LemonFileSystem getLemonFileSystem() {
    return fileSystem;
  }

  @Override
  public Map<String, Bitmap> getBitmaps() {
    // This is the live map, not a copy, and after a reload it is the new map.
    return bitmaps;
  }

  @Override
  public RoaringBitmap query(String condition) throws IOException {
    if (StringUtils.isEmpty(condition)) {
      ActionException.throwException(ActionException.ErrorCode.ILLEGAL_QUERY, "Query condition is empty", LOG);
    }
    // Each call gets a new parser from newQueryParser, so a parser set through setQueryParser is
    // not used here.
    TagQueryParser tempParser = newQueryParser();
    QueryNode query = tempParser.parse(condition);
    if (query == null) {
      String message =
          "Provided query condition can not be parsed. " + "Condition: " + condition;
      ActionException.throwException(ActionException.ErrorCode.ILLEGAL_QUERY, message, LOG);
    }
    return query(query);
  }

  @Override
  public RoaringBitmap query(QueryNode query) throws IOException {
    if (query == null) {
      ActionException.throwException(ActionException.ErrorCode.ILLEGAL_QUERY, "Query is null.", LOG);
    }
    CompoundQuery cq = null;
    // Only compound queries use the result cache. A hit returns at once, without reading dynamic
    // tags or evaluating.
    if (query instanceof CompoundQuery) {
      cq = (CompoundQuery) query;
      if (cache != null) {
        RoaringBitmap cachedResult = cache.getCachedBitmap(cq);
        if (cachedResult != null) {
          return cachedResult;
        } else {
          // let the compound query use the cache, transparently to clients
          cq.setCache(cache);
        }
      }
    }

    // Null when the query has no dynamic tags.
    Map<String, RoaringBitmap> dynamicTagBitmaps = getDynamicTagBitmaps(query);

    // Captures the current map reference, so a reload that completes during evaluation does not
    // change what this query sees.
    TagBitmapInfo tagBitmapInfo = new TagBitmapInfo()
        .setStaticBitmaps(bitmaps)
        .setDynamicBitmaps(dynamicTagBitmaps)
        .setMacroBitmaps(query.getMacroTagBitmaps());

    RoaringBitmap result = query.query(tagBitmapInfo, executor);

    if (cache != null && cq != null) {
      cache.cacheBitmap(cq, result);
    }

    return result;
  }

  @Override
  public void setQueryParser(TagQueryParser parser) {
    this.parser = parser;
  }

  @Override
  public boolean addNewBitmap(String term, Integer tagID) throws IOException {
    // The first registration of a term wins, and a duplicate returns false with the existing
    // bitmap kept. An unknown consistency level name makes valueOf throw IllegalArgumentException.
    if (bitmaps.containsKey(term)) {
      // cached bitmap with the term existing
      return false;
    } else {
      Bitmap.ConsistencyLevel consistencyLevel = Bitmap.ConsistencyLevel.valueOf(conf.get
          ("lemon.consistency.level", "SOFT"));
      Bitmap bitmap = new Bitmap(tagID, consistencyLevel);
      // TODO bitmap will write into hdfs with green color
      bitmap.green();
      bitmaps.put(term, bitmap);
      return true;
    }
  }

  @Override
  public boolean deleteBitmap(String term) throws IOException {
    if (!bitmaps.containsKey(term)) {
      // cached bitmap with the term does not exist
      return false;
    } else {
      // Files are deleted before the map entry is removed because the lookup needs the tag id from
      // the map. If deletion throws, the term stays registered.
      boolean result = deleteStaticBitmapFile(term);
      bitmaps.remove(term);
      invalidateCachedResults();
      return result;
    }
  }

  /**
   * delete Bitmap HDFS file corresponding to a given term from a given check point.
   *
   * @param term will be used to create file name
   */
  private boolean deleteStaticBitmapFile(String term) throws IOException {
    // A value of 0 means nothing has been restored from a real checkpoint yet, so there are no
    // files to delete.
    if (lastCheckPoint <= 0) {
      return true;
    }

    // Files are looked up by tag id under the last restored checkpoint of this shard.
    CheckpointDirectory tagZoneDir = new CheckpointDirectory(fileSystem, fileSystem.getRoot(),
        shard.getEntityTable(),
        String.valueOf(lastCheckPoint),
        shard.getShardName());

    Bitmap bitmap = bitmaps.get(term);
    if (bitmap != null) {
      int tagId = bitmap.getTagID();
      List<String> paths = fileSystem.listFilesPathByTagId(tagZoneDir.toAbsolutePath(), tagId);

      for (int i = 0; i < paths.size(); i++) {
        fileSystem.delete(paths.get(i));
      }
    } else {
      LOG.warn("delete static tag bitmap " + term + " failed because it doesn't exist");
      return false;
    }
    return true;
  }

  @Override
  public TagQueryParser newQueryParser() {
    return new LuceneParser(clauseSplitThreshold, conditionsThresholdPerClause);
  }

  /**
   * Restore a Bitmap into cache.
   *
   * @param namedKey: subKey of bitmap
   * @param bitmap: restored bitmap
   * @return boolean value indicates whether restoring operation succeeds
   */
  boolean restoreBitmap(String namedKey, Bitmap bitmap) {
    // Existing entries are never replaced, so duplicate terms keep the first bitmap.
    if (bitmaps.containsKey(namedKey)) {
      // bitmaps existing
      return false;
    }
    bitmaps.put(namedKey, bitmap);
    return true;
  }

  @Override
  public boolean reloadStaticBitmap() throws IOException {
    LOG.info("Starting to reload static bitmap files.");
    // The copies carry only tag ids and consistency levels, so they start empty. The restore runs
    // on the executor and this call waits for it; the new map replaces the current one, and the
    // cached query results go, only when the callback reports success. If no checkpoint exists at
    // all, the empty bitmaps are still swapped in.
    Map<String, Bitmap> newBitmaps = cloneBitmaps();
    CompletableFuture<Boolean> reloaded = new CompletableFuture<>();
    restoreFromLatestCheckpoint(newBitmaps, result -> {
      LOG.info("Reload static tag " + (result ? "successfully" : "failed"));
      if (result) {
        LOG.info("Reload static tag successfully. Current " +
            "checkpoint is " + lastCheckPoint);
        bitmaps = newBitmaps;
        invalidateCachedResults();
      }
      reloaded.complete(result);
    });
    try {
      return reloaded.get();
    } catch (InterruptedException | ExecutionException e) {
      throw new IOException("Reload static tag interrupted", e);
    }
  }

  @Override
  public List<Integer> countWithBaseBitmap(List<String> conditions, RoaringBitmap baseBitmap)
      throws IOException {
    if (conditions == null || conditions.isEmpty()) {
      return null;
    }
    // One count per condition: the hosts of baseBitmap that the condition matches.
    List<Integer> results = new ArrayList<>(conditions.size());
    for (String condition : conditions) {
      RoaringBitmap bitmap = query(condition);
      results.add(bitmap == null ? 0 : RoaringBitmap.andCardinality(bitmap, baseBitmap));
    }
    return results;
  }

  private void invalidateCachedResults() {
    if (cache != null) {
      cache.getBitmapCache().invalidateAll();
    }
  }

  private void initFileSystem() throws IOException {
    this.fileSystem = LemonFileSystem.newInstance(conf);
  }

  /**
   * Read the bitmaps of the dynamic tags in the query; returns null if the query has none.
   */
  private Map<String, RoaringBitmap> getDynamicTagBitmaps(QueryNode query) throws IOException {
    // Queries other than dynamic or compound ones have no dynamic tags.
    DynamicTagQuery[] dynamicTagQueries = null;
    if (query instanceof DynamicTagQuery) {
      dynamicTagQueries = new DynamicTagQuery[]{(DynamicTagQuery) query};
    } else if ((query instanceof CompoundQuery)) {
      dynamicTagQueries = ((CompoundQuery) query).getDynamicTags();
    }

    if (dynamicTagQueries == null) {
      return null;
    }

    Map<String, RoaringBitmap> bitmaps;
    // A single dynamic tag is read straight from the posting store by its byte key and stored
    // under its term.
    if (dynamicTagQueries.length == 1) {
      RoaringBitmap bitmap = postingStore.readDynamicTag(dynamicTagQueries[0].asBytes());
      bitmaps = new HashMap<>();
      bitmaps.put(dynamicTagQueries[0].getTerm(), bitmap);
    } else {
      bitmaps = readDynamicTagBitmaps(dynamicTagQueries);
    }

    return bitmaps;
  }

  private Map<String, RoaringBitmap> readDynamicTagBitmaps(DynamicTagQuery[] dynamicTagQueries)
      throws IOException {
    Map<String, RoaringBitmap> bitmaps = new HashMap<>();
    for (DynamicTagQuery dynamicTagQuery : dynamicTagQueries) {
      bitmaps.put(dynamicTagQuery.getTerm(), postingStore.readDynamicTag(dynamicTagQuery.asBytes()));
    }
    return bitmaps;
  }

  /**
   * Adds the ids to the posting bitmap of a dynamic tag, or removes them when tear is true. Cached
   * query results may hold the tag's old hosts, so they go.
   */
  public void updateDynamicTag(byte[] tagName, int[] ids, boolean tear) throws IOException {
    postingStore.updateDynamicTag(tagName, ids, tear);
    invalidateCachedResults();
  }

  /**
   * Create new empty bitmaps with the tag ids and consistency levels of the static bitmaps
   *
   * @return Map
   */
  private Map<String, Bitmap> cloneBitmaps() {
    // Null values are skipped, and each copy gets only the tag id and consistency level.
    Map<String, Bitmap> rets = new ConcurrentHashMap<>(bitmaps.size());
    for (Map.Entry<String, Bitmap> entry : bitmaps.entrySet()) {
      Bitmap bitmap = entry.getValue();
      if (bitmap != null) {
        rets.put(entry.getKey(), new Bitmap(bitmap.getTagID(), bitmap.getConsistencyLevel()));
      }
    }
    return rets;
  }

  /**
   * Restore from latest check point including base and incremental bitmap
   */
  private void restoreFromLatestCheckpoint(UnaryCallback<Boolean> callback) {
    // On this path the callback is never invoked.
    if (fileSystem == null) {
      LOG.error("Lemon FileSystem was not initialized");
      return;
    }

    Map<String, Bitmap> bitmaps = this.getBitmaps();
    // An empty map counts as a successful restore with nothing to load.
    if (bitmaps == null || bitmaps.isEmpty()) {
      if (LOG.isInfoEnabled()) {
        LOG.info("No bitmap found from container in TagZone " + shard.getFullShardName());
      }
      // no static bitmap to restore
      callback.callSilently(true);
    } else {
      restoreFromLatestCheckpoint(bitmaps, callback);
    }
  }

  private void restoreFromLatestCheckpoint(Map<String, Bitmap> bitmaps, UnaryCallback<Boolean>
      callback) {
    long latestCheckpoint = findoutLatestCheckPoint();

    if (INVALID_CHECKPOINT == latestCheckpoint) {
      callback.callSilently(false);
      return;
    } else if (NO_CHECKPOINT == latestCheckpoint) {
      for (Bitmap bitmap : bitmaps.values()) {
        bitmap.create();
        // TODO should delete from fileSystem
      }
      callback.callSilently(true);
      return;
    }

    boolean incremental = false;
    // Finding the same checkpoint again means an incremental load. A newer one is recorded before
    // restoring, so lastCheckPoint advances even if the restore later fails.
    if (latestCheckpoint == lastCheckPoint) {
      incremental = true;
      LOG.info(shard.getFullShardName() + " : doing incremental loading..");
    } else {
      lastCheckPoint = latestCheckpoint;
    }

    // lastCheckPoint equals latestCheckpoint in both branches.
    restoreFromCheckpoint(bitmaps, callback, lastCheckPoint, incremental);
  }

  private void restoreFromCheckpoint(Map<String, Bitmap> bitmaps, UnaryCallback<Boolean>
      callback, long latestCheckpoint, boolean incremental) {
    CheckpointDirectory shardDir = new CheckpointDirectory(fileSystem,
        fileSystem.getRoot(),
        shard.getEntityTable(),
        String.valueOf(latestCheckpoint),
        shard.getShardName());

    try {
      // If the directory cannot be ensured, the restore reports failure before any bitmap is
      // touched.
      HBaseUtils.ensureShardDirExist(fileSystem, shardDir.toAbsolutePath());
    } catch (IOException e) {
      LOG.error("Restore from checkpoint failed." + "tagZoneDir=" + shardDir.toAbsolutePath(), e);
      callback.callSilently(false);
      return;
    }

    // Guava's ArrayListMultimap.get returns an empty list view, never null, for a tag with no
    // files.
    ArrayListMultimap<Integer, BMFileStatus> allBitmapFiles = fileSystem.listFilesByTagId
        (shardDir.toAbsolutePath());

    CompletableFuture<BitmapRestoreResult>[] futures = new CompletableFuture[bitmaps.size()];
    // Only tags that have files fill slots, in order. For example, with 5 bitmaps of which 3 have
    // files, offset ends at 3.
    int offset = 0;
    Integer tagID;
    List<BMFileStatus> bitmapFiles;
    for (Map.Entry<String, Bitmap> entry : bitmaps.entrySet()) {
      String term = entry.getKey();
      Bitmap bitmap = entry.getValue();
      tagID = bitmap.getTagID();
      // no bitmap files exist for this tag
      bitmapFiles = allBitmapFiles.get(tagID);
      if (bitmapFiles == null || bitmapFiles.isEmpty()) {
        // Tags without files are created empty right here and are not counted as tasks.
        bitmap.create();
      } else {
        // createBMFile removes the base entries from bitmapFiles, which is a live view into
        // allBitmapFiles.
        BMFile bmFile = createBMFile(fileSystem, shardDir, tagID, incremental, bitmapFiles);
        futures[offset++] = CompletableFuture.supplyAsync(new BitmapRestoreTask(term, bitmap,
            bmFile, maxRetries, logDumpThreshold), executor);
      }
    }

    // only the slots filled with restore tasks
    CompletableFuture<BitmapRestoreResult>[] restoreFutures = Arrays.copyOf(futures, offset);

    // allOf over zero futures completes immediately, so with no tasks the handler reports success.
    CompletableFuture<Void> finalResult = CompletableFuture.allOf(restoreFutures);

    // Runs on failure too, so a task that threw is counted as failed and the callback still gets
    // its answer.
    finalResult.whenCompleteAsync((v, t) -> {
      handleRestoreResults(restoreFutures, callback);
    }, executor);
  }

  private void handleRestoreResults(CompletableFuture<BitmapRestoreResult>[] restoreFutures,
                                    UnaryCallback<Boolean> callback) {
    // The futures are already complete here, so get does not block. Success requires every task to
    // return success.
    int tasks = restoreFutures.length;
    if (LOG.isInfoEnabled()) {
      LOG.info("Waiting for " + tasks + " restore tasks in shard " + shard.getFullShardName());
    }
    int finished = 0;
    int failures = 0;
    BitmapRestoreResult result;

    List<BitmapRestoreResult> results = new ArrayList<>(tasks);
    for (CompletableFuture<BitmapRestoreResult> future : restoreFutures) {
      try {
        result = future.get();
        if (result.isSuccess()) {
          results.add(result);
          ++finished;
        } else {
          ++failures;
        }
      } catch (InterruptedException e) {
        LOG.warn("Restore task monitor thread got interrupted");
      } catch (ExecutionException e) {
        LOG.warn("Restore task execution failed due to " + e.getMessage(), e);
      }
    }
    if (LOG.isInfoEnabled()) {
      LOG.info(finished + " bitmaps were restored from check point " + checkpoint);
    }
    if (finished == tasks) {
      if (LOG.isInfoEnabled()) {
        LOG.info(finished + " bitmaps were restored from check point " + checkpoint);
      }
      if (callback != null) {
        callback.callSilently(true);
      }
    } else {
      if (LOG.isInfoEnabled()) {
        LOG.info("Restore task process status: Total tasks:" + tasks + ", finished: " + finished +
            ", failures: " + failures);
      }
      if (callback != null) {
        callback.callSilently(false);
      }
    }
  }

  /**
   * Create BMFile from the base and incremental bitmap files of a tag
   *
   * @param tagBitmapFiles bitmap files of the tag
   */
  private BMFile createBMFile(LemonFileSystem fileSystem, CheckpointDirectory tagZoneDir,
                              Integer tagID, boolean incLoad, List<BMFileStatus> tagBitmapFiles) {
    BMFileStatus baseBMFile = null;
    BMFileStatus tmpBaseBMFile = null;

    for (BMFileStatus bmFileStatus : tagBitmapFiles) {
      // If several base or temporary base files are listed, the last one wins.
      if (bmFileStatus.isBaseBMF()) {
        baseBMFile = bmFileStatus;
      } else if (bmFileStatus.isTmpBaseBMF()) {
        tmpBaseBMFile = bmFileStatus;
      }
    }

    boolean validBaseBMFile = false;
    boolean validTmpBaseBMFile = false;

    if (baseBMFile != null) {
      validBaseBMFile = baseBMFile.isValidFile();
      // Base files are removed so that whatever remains is treated as incremental files.
      tagBitmapFiles.remove(baseBMFile);
    }

    if (tmpBaseBMFile != null) {
      validTmpBaseBMFile = tmpBaseBMFile.isValidFile();
      tagBitmapFiles.remove(tmpBaseBMFile);
    }

    IncBMFile incBMFile = null;
    // With no incremental files, a null IncBMFile is passed on.
    if (!tagBitmapFiles.isEmpty()) {
      incBMFile = new IncBMFile();
      incBMFile.withFileSystem(fileSystem)
          .withIncBitmapFiles(tagBitmapFiles);
    }

    BMFile bmFile = new BMFile();
    return bmFile.withFileSystem(this.fileSystem)
        .withTagZoneDir(tagZoneDir)
        .withTagID(tagID)
        .withIncrementalLoad(incLoad)
        .withIncrementalBMFile(incBMFile)
        .withValidBaseBMFile(validBaseBMFile)
        .withValidTmpBaseBMFile(validTmpBaseBMFile);
  }

  private long findoutLatestCheckPoint() {
    String latestCheckpoint;
    try {
      // The lookup is per entity table, not per shard.
      latestCheckpoint = fileSystem.findoutLatestCheckPoint(shard.getEntityTable());
    } catch (IOException e) {
      LOG.error("Got exception while finding latest check point in TagZone " + shard
          .getFullShardName(), e);
      return INVALID_CHECKPOINT;
    }

    if (latestCheckpoint == null) {
      if (LOG.isInfoEnabled()) {
        LOG.info("No check point found in TagZone " + shard.getFullShardName());
      }
      return NO_CHECKPOINT;
    }

    try {
      // Checkpoint names must parse as a long.
      return Long.valueOf(latestCheckpoint);
    } catch (NumberFormatException nfe) {
      LOG.error("Invalid checkpoint name " + latestCheckpoint + " that could not be converted into "
          + "Long value");
      return INVALID_CHECKPOINT;
    }
  }

  @Override
  public void index(byte[] term, int entity) throws IOException {
    // Term bytes are decoded with Bytes.toString to match the string keys. An unknown term is
    // logged and ignored, and no bitmap is created for it.
    Bitmap bitmap = bitmaps.get(Bytes.toString(term));
    if (bitmap == null) {
      if (LOG.isWarnEnabled()) {
        LOG.warn("Unknown bitmap with tag key " + Bytes.toString(term));
      }
      return;
    }
    bitmap.add(entity);
  }

  @Override
  public void index(byte[] term, int[] entities) throws IOException {
  }

  @Override
  public void unindex(byte[] term, int entity) throws IOException {
  }

  @Override
  public void unindex(byte[] term, int[] entities) throws IOException {
  }
}
