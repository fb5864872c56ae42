/*
 * Region endpoint and observer for tag zone tables: postOpen wraps each region in a Shard, and the
 * RPCs for queries, dynamic tagging, host id lookup and static bitmap loading and mutation run
 * against that shard. start sets up state shared by every instance loaded through the same class
 * loader, two thread pools and one Connection whose pool is the open-region pool, and makes sure
 * the bitmap directory of the tag host table exists. If postOpen returns early, tagZone and
 * queryExecutor stay null and the RPCs fail. Splits are refused so each region stays one shard
 * keyed by its start key's prefix, and preClose closes the shard.
 */
package org.welbevik.ipc;

import com.google.protobuf.ByteString;
import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcController;
import com.google.protobuf.Service;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.CoprocessorEnvironment;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Durability;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.coprocessor.CoprocessorException;
import org.apache.hadoop.hbase.coprocessor.CoprocessorService;
import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.protobuf.ResponseConverter;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.wal.WALEdit;
import org.allenex.common.HBaseUtils;
import org.allenex.common.ThreadPoolUtils;
import org.allenex.common.Utils;
import org.allenex.shard.Shard;
import org.allenex.shard.ShardInfo;
import org.allenex.store.LemonFileSystem;
import org.welbevik.protobuf.WelbevikServiceProtos;

@Deprecated
public class WelbevikCoprocessor extends WelbevikBaseCoprocessor implements CoprocessorService {
    
    private static final Log LOG = LogFactory.getLog(WelbevikCoprocessor.class);
    
    /**
     * The shard over this region, built in postOpen and closed in preClose; every RPC except query
     * works on it directly.
     */
    private Shard tagZone;
    
    private HRegion region;
    
    /**
     * Shard key taken from the region start key; assigned last in postOpen, only after the shard
     * and query executor are set up.
     */
    private byte[] tagZonePrefix;
    
    private volatile Configuration conf;
    
    private RegionCoprocessorEnvironment env;
    
    /**
     * Static, so the first instance to start creates it and all later instances reuse it.
     */
    private static volatile ExecutorService bitmapOpenExecutor;
    
    private static volatile ExecutorService bitmapQueryExecutor;
    
    /**
     * Static and shared by every shard; it uses bitmapOpenExecutor as its pool, so the executors
     * must exist before it is created.
     */
    private static volatile Connection connection;
    
    /**
     * Guards creation of the three static members, paired with the null checks repeated inside
     * createExecutor and createConnection.
     */
    private static final Object LOCK = new Object();
    
    /**
     * Null until postOpen succeeds; query refuses to run while it is null.
     */
    private QueryExecutor queryExecutor;

    @Override
    public void start(CoprocessorEnvironment e) throws IOException {
        if (e instanceof RegionCoprocessorEnvironment) {
            this.env = (RegionCoprocessorEnvironment) e;
            this.conf = e.getConfiguration();
            
            // Checked once outside the lock to skip locking after start-up; createExecutor checks
            // again inside, so only one instance creates the pools.
            if (bitmapOpenExecutor == null) {
                synchronized (LOCK) {
                    createExecutor(conf);
                }
            }
            
            // Must come after createExecutor because the connection is handed bitmapOpenExecutor.
            if (connection == null) {
                synchronized (LOCK) {
                    createConnection(conf);
                }
            }

            checkAndCreateBitmapDir();
            
        } else {
            throw new CoprocessorException("Must be loaded on a table region!");
        }
    }
    
    @Override
    public void postOpen(ObserverContext<RegionCoprocessorEnvironment> e) {
        this.region = (HRegion) e.getEnvironment().getRegion();
        HTableDescriptor descriptor = this.region.getTableDesc();
        String tableName = descriptor.getNameAsString();
        // An empty group means the table name gave no tag host group; the region then runs without
        // a shard.
        String tagHostGroup = Utils.getTagHostGroupName(tableName);
        if (StringUtils.isEmpty(tagHostGroup)) {
            LOG.error("Tag Zone table name is error" + tableName);
            return;
        }
        // The tag source table is required in the descriptor, stored under the _TAG_SOURCE_ key.
        String tagSource = descriptor.getValue("_TAG_SOURCE_");
        if (StringUtils.isEmpty(tagSource)) {
            LOG.error("No tag source table was specified in table descriptor of table " + tableName);
            return;
        }
        
        HRegionInfo regionInfo = region.getRegionInfo();
        String regionEncodeName = regionInfo.getEncodedName();

        ShardInfo shard = new ShardInfo();
        // The shard is named by the encoded region name and keyed by the shard key of the region
        // start key, the prefix of its rows.
        shard.setEntityTable(tagHostGroup).setShardName(regionEncodeName)
                .setShardKey(HBaseUtils.getShardKey(regionInfo.getStartKey()));
        try {
            // Every shard shares the one static connection created in start.
            tagZone = new Shard(shard, conf, region, connection);
        } catch (IOException e1) {
            LOG.error("TagZone " + regionEncodeName + " initialization failed", e1);
            return;
        }
        // The class comes from lemon.query.executor.class, defaulting to HBaseQueryExecutor, and
        // must have a public (HRegion, Shard, Boolean) constructor; lemon.query.tracing.dump is
        // passed as the Boolean, false by default.
        queryExecutor = initializeQueryExecutor(region, tagZone,
                conf.get("lemon.query.executor.class", "org.welbevik.ipc.HBaseQueryExecutor"),
                conf.getBoolean("lemon.query.tracing.dump", false));
        tagZonePrefix = HBaseUtils.getShardKey(region.getRegionInfo().getStartKey());
    }
    
    @Override
    public void preSplit(ObserverContext<RegionCoprocessorEnvironment> c, byte[] splitRow)
            throws IOException {
        // Throwing here aborts the split, so a region keeps its start key and with it the shard
        // key computed in postOpen.
        throw new IOException("Welbevik partition region is not splittable");
    }
    
    @Override
    public void preMultiSplit(ObserverContext<RegionCoprocessorEnvironment> e) throws IOException {
        throw new IOException("Welbevik partition region is not splittable");
    }
    
    @Override
    public void preClose(ObserverContext<RegionCoprocessorEnvironment> c, boolean abortRequested)
            throws IOException {
        // tagZone is null when postOpen returned before building the shard.
        if (tagZone != null) {
            this.tagZone.close();
        }
    }
    
    @Override
    public Service getService() {
        return this;
    }
    
    /**
     * Empty body: no work is done here before a put.
     */
    @Override
    public void prePut(ObserverContext<RegionCoprocessorEnvironment> e, Put put, WALEdit edit,
            Durability durability) throws IOException {
    }
    
    @Override
    public void query(RpcController controller, WelbevikServiceProtos.QueryRequest request,
            RpcCallback<WelbevikServiceProtos.QueryResponse> done) {
        // done always gets a response. On failure it is error=true with count=0, together with
        // the controller exception.
        WelbevikServiceProtos.QueryResponse response = null;
        try {
            // Throws when postOpen did not build an executor, which turns into the error response
            // below.
            ensureQueryExecutorInitialized();
            response = queryExecutor.query(request);
        } catch (Exception e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("Query failed due to " + e.getMessage(), e);
            }
            ResponseConverter.setControllerException(controller, HBaseUtils.convertException(e));
            WelbevikServiceProtos.QueryResponse.Builder builder = WelbevikServiceProtos.QueryResponse.newBuilder();
            builder.setError(true);
            builder.setCount(0);
            response = builder.build();
        } finally {
            done.run(response);
        }
    }
    
    @Override
    public void tag(RpcController controller, WelbevikServiceProtos.TaggingRequest request,
            RpcCallback<WelbevikServiceProtos.TaggingResponse> done) {
        // Failures reach the client only through the failed values; no controller exception is
        // set.
        done.run(WelbevikServiceProtos.TaggingResponse.newBuilder()
                .addAllFailedValues(updateDynamicTag(request.getValuesList(), false)).build());
    }

    @Override
    public void tearTag(RpcController controller, WelbevikServiceProtos.TearTagRequest request,
            RpcCallback<WelbevikServiceProtos.TearTagResponse> done) {
        // Same as tag with tear set, so the hosts' ids are removed from the bitmap.
        done.run(WelbevikServiceProtos.TearTagResponse.newBuilder()
                .addAllFailedValues(updateDynamicTag(request.getValuesList(), true)).build());
    }

    /**
     * Adds the internal ids of each value's hosts to the bitmap of its dynamic tag, or removes them
     * when tear is true. Hosts without an internal id in this shard come back as failed, and all
     * hosts of a value whose bitmap could not be changed.
     */
    private List<WelbevikServiceProtos.TaggingValue> updateDynamicTag(
            List<WelbevikServiceProtos.TaggingValue> values, boolean tear) {
        List<WelbevikServiceProtos.TaggingValue> failedValues = new ArrayList<>();
        for (WelbevikServiceProtos.TaggingValue value : values) {
            WelbevikServiceProtos.TaggingValue.Builder failed = WelbevikServiceProtos.TaggingValue.newBuilder()
                    .setTagName(value.getTagName());
            List<Integer> ids = new ArrayList<>();
            try {
                for (ByteString tagHostId : value.getTagHostIdsList()) {
                    // false asks for an existing id only, without assigning one; a result of zero
                    // or less counts as missing.
                    int id = tagZone.getEntityId(tagHostId.toByteArray(), false);
                    if (id > 0) {
                        ids.add(id);
                    } else {
                        failed.addTagHostIds(tagHostId);
                    }
                }
                // Only hosts with an id reach the bitmap; e.g. hosts A with id 7 and B with no id
                // update the bitmap with [7], and the value comes back failed with just B.
                if (!ids.isEmpty()) {
                    tagZone.updateDynamicTag(value.getTagName().toByteArray(),
                            ArrayUtils.toPrimitive(ids.toArray(new Integer[0])), tear);
                }
            } catch (Exception e) {
                LOG.warn((tear ? "Tear" : "Add") + " dynamic tag " + value.getTagName().toStringUtf8()
                        + " failed due to " + e.getMessage(), e);
                // Any exception marks every host of the value as failed, replacing the partial
                // list built so far.
                failed = value.toBuilder();
            }
            // A value whose hosts all succeeded is left out of the result.
            if (failed.getTagHostIdsCount() > 0) {
                failedValues.add(failed.build());
            }
        }
        return failedValues;
    }

    /**
     * Answers the internal id of a host row in this shard, assigning one when the host has none.
     */
    @Override
    public void getInternalTagHostID(RpcController controller,
            WelbevikServiceProtos.GetTagHostIdRequest request,
            RpcCallback<WelbevikServiceProtos.GetTagHostIdResponse> done) {
        WelbevikServiceProtos.GetTagHostIdResponse.Builder builder = WelbevikServiceProtos.GetTagHostIdResponse.newBuilder();
        try {
            // true lets the shard assign a new id to a host that has none; on failure the response
            // is sent with no id set.
            builder.setTagHostId(tagZone.getEntityId(request.getTagHostId().toByteArray(), true));
        } catch (Exception e) {
            LOG.warn("Get internal tag host id failed due to " + e.getMessage(), e);
            ResponseConverter.setControllerException(controller, HBaseUtils.convertException(e));
        } finally {
            done.run(builder.build());
        }
    }

    /**
     * Reloads the shard's static bitmaps from the latest checkpoint and answers when done.
     */
    @Override
    public void reloadStaticTag(RpcController controller, WelbevikServiceProtos.ReloadStaticTagRequest request,
            RpcCallback<WelbevikServiceProtos.ReloadStaticTagResponse> done) {
        WelbevikServiceProtos.ReloadStaticTagResponse.Builder builder = WelbevikServiceProtos.ReloadStaticTagResponse.newBuilder();
        try {
            // A false result from the reload is reported as error=true without a controller
            // exception.
            builder.setError(!tagZone.reloadStaticBitmap());
        } catch (Exception e) {
            LOG.warn("Reload static tag failed due to " + e.getMessage(), e);
            ResponseConverter.setControllerException(controller, HBaseUtils.convertException(e));
            builder.setError(true);
        } finally {
            done.run(builder.build());
        }
    }

    /**
     * A full load moves the input directory, which holds one directory of bitmap files per tag
     * zone, in as the group's new checkpoint; the client sends it to one region only. An
     * incremental load moves the incremental files of this zone's input directory into the zone's
     * directory of the latest checkpoint. reloadStaticTag then applies them.
     */
    @Override
    public void loadStaticBitmapFiles(RpcController controller,
            WelbevikServiceProtos.LoadStaticBitmapFilesRequest request,
            RpcCallback<WelbevikServiceProtos.LoadStaticBitmapFilesResponse> done) {
        WelbevikServiceProtos.LoadStaticBitmapFilesResponse.Builder builder = WelbevikServiceProtos.LoadStaticBitmapFilesResponse.newBuilder();
        try {
            LemonFileSystem fs = tagZone.getFileSystem();
            String tagHostGroup = tagZone.getEntityTable();
            String tagHostGroupDir = LemonFileSystem.getTagHostGroupDir(fs.getRoot(), tagHostGroup);
            boolean loaded = true;
            if (request.getIncLoad()) {
                // Incremental files go into the latest checkpoint, so one must exist already.
                String checkpoint = fs.findoutLatestCheckPoint(tagHostGroup);
                if (checkpoint == null) {
                    throw new IOException("No checkpoint of " + tagHostGroup + " to load incremental bitmap files into");
                }
                // Target is <group dir>/<checkpoint>/<shard name>; e.g. checkpoint c1 and shard s1
                // give <group dir>/c1/s1, and the source is <input dir>/s1.
                String shardDir = new Path(new Path(tagHostGroupDir, checkpoint), tagZone.getShardName()).toString();
                String inputDir = new Path(request.getInputDir(), tagZone.getShardName()).toString();
                // No input directory for this shard is not an error; loaded stays true and nothing
                // moves.
                if (fs.isDirExisted(inputDir)) {
                    HBaseUtils.ensureShardDirExist(fs, shardDir);
                    for (String file : fs.listIncBMFiles(inputDir)) {
                        // &= keeps going after a failed rename, so one failure marks the whole
                        // load as an error while later files are still moved.
                        loaded &= fs.rename(file, new Path(shardDir, new Path(file).getName()).toString());
                    }
                }
            } else {
                // The whole input directory becomes a new checkpoint named by the current time in
                // milliseconds.
                loaded = fs.rename(request.getInputDir(),
                        new Path(tagHostGroupDir, String.valueOf(System.currentTimeMillis())).toString());
            }
            builder.setError(!loaded);
        } catch (Exception e) {
            LOG.warn("Load static bitmap files failed due to " + e.getMessage(), e);
            ResponseConverter.setControllerException(controller, HBaseUtils.convertException(e));
            builder.setError(true);
        } finally {
            done.run(builder.build());
        }
    }

    /**
     * Adds the empty bitmap of a tag added to the tag source, or drops a deleted tag's bitmap and
     * its files. A tag already present, or already gone, is left as it is.
     */
    @Override
    public void mutateStaticTag(RpcController controller, WelbevikServiceProtos.MutateStaticTagRequest request,
            RpcCallback<WelbevikServiceProtos.MutateStaticTagResponse> done) {
        WelbevikServiceProtos.MutateStaticTagResponse.Builder builder = WelbevikServiceProtos.MutateStaticTagResponse.newBuilder();
        try {
            if (request.getDelete()) {
                // The request's delete flag picks the branch; only adding uses the tag id.
                tagZone.deleteBitmap(request.getTagKey());
            } else {
                tagZone.addNewBitmap(request.getTagKey(), request.getTagId());
            }
            builder.setError(false);
        } catch (Exception e) {
            LOG.warn("Mutate static tag " + request.getTagKey() + " failed due to " + e.getMessage(), e);
            ResponseConverter.setControllerException(controller, HBaseUtils.convertException(e));
            builder.setError(true);
        } finally {
            done.run(builder.build());
        }
    }

    /**
     * Lets query report a missing executor as an ordinary error response instead of a
     * NullPointerException.
     */
    private void ensureQueryExecutorInitialized() throws IOException {
        if (queryExecutor == null) {
            throw new IOException("QueryExecutor was not initialized");
        }
    }

    /**
     * Loads the class with this class's class loader and calls its (HRegion, Shard, Boolean)
     * constructor; any lookup or construction failure is logged and null is returned.
     */
    static QueryExecutor initializeQueryExecutor(HRegion region, Shard tagZone, String className,
            boolean dumpTracingLogs) {
        Class<?> implClass = null;
        try {
            implClass = WelbevikCoprocessor.class.getClassLoader().loadClass(className);
        } catch (ClassNotFoundException e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(
                        "Query executor class " + className + " was not found. Will use default class",
                        e);
            }
            return null;
        }
        
        try {
            Constructor<?> constructor = implClass
                    .getConstructor(HRegion.class, Shard.class, Boolean.class);
            try {
                return (QueryExecutor) constructor.newInstance(region, tagZone, dumpTracingLogs);
            } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
                    | InvocationTargetException e) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("Construct executor class " + className
                            + " failed. Will use default class", e);
                }
                return null;
            }
        } catch (NoSuchMethodException | SecurityException e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("Get default constructor failed for query executor class " + className
                        + ". Will use default class", e);
            }
            return null;
        }
    }
    
    /**
     * Called under LOCK; each pool is checked again so a second caller that waited on the lock
     * does not replace it.
     */
    private static void createExecutor(Configuration conf) {
        if (bitmapOpenExecutor == null) {
            bitmapOpenExecutor = ThreadPoolUtils.createWelbevikOpenRegionExecutor(conf);
        }
        
        if (bitmapQueryExecutor == null) {
            bitmapQueryExecutor = ThreadPoolUtils.createShardWorkExecutor(conf);
        }
    }
    
    private static void createConnection(Configuration conf) throws IOException {
        if (connection == null) {
            // bitmapOpenExecutor becomes the connection's pool, which is why createExecutor runs
            // first.
            connection = ConnectionFactory.createConnection(conf, bitmapOpenExecutor);
        }
    }
    
    private void checkAndCreateBitmapDir() throws IOException {
        // The tag host table name is derived from the tag zone table's qualifier, and the bitmap
        // directory is made for that name.
        String tagZoneTableName = this.env.getRegionInfo().getTable().getQualifierAsString();
        String tagHostTableName = HBaseUtils.getTagHostTableName(tagZoneTableName);
        HBaseUtils.checkAndCreateBitmapDir(env.getConfiguration(), tagHostTableName);
    }
}
