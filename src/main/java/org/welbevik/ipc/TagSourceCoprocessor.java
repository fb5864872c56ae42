/*
 * Region endpoint of the tag source table. start builds a TagSourceExecutor by reflection from a
 * configured class name, and the addStaticTag and deleteStaticTag RPCs pass the tag name on to it.
 * Each RPC answers through done with an error flag, and on failure also sets the converted
 * exception on the controller, which is what the client side checks. When the region opens and
 * holds no tag zone records yet, it scans the default namespace's table directories for tag zone
 * tables whose descriptor names this table as their tag source and writes a record for each.
 */
package org.welbevik.ipc;

import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcController;
import com.google.protobuf.Service;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.CoprocessorEnvironment;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.coprocessor.CoprocessorException;
import org.apache.hadoop.hbase.coprocessor.CoprocessorService;
import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.protobuf.ResponseConverter;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.FSTableDescriptors;
import org.apache.hadoop.hbase.util.FSUtils;
import org.allenex.common.HBaseUtils;
import org.welbevik.protobuf.WelbevikServiceProtos;

public class TagSourceCoprocessor extends TagSourceBaseCoprocessor implements CoprocessorService {
    
    protected static final Log LOG = LogFactory.getLog(TagSourceCoprocessor.class);
    
    /**
     * Set only in start, and only for a region environment; checkTagZoneRecords reads the region
     * and configuration through it.
     */
    private RegionCoprocessorEnvironment env;
    
    /**
     * Built once in start; both RPCs delegate to it.
     */
    private TagSourceExecutor tagSourceExecutor;
    
    @Override
    public void start(CoprocessorEnvironment env) throws IOException {
        if (env instanceof RegionCoprocessorEnvironment) {
            this.env = (RegionCoprocessorEnvironment) env;
            // The named class must be visible to this class's class loader and have a public
            // constructor taking (Connection, HRegion).
            String executorClass = this.env.getConfiguration().get("lemon.tagsource.executor.class",
                    "org.welbevik.ipc.HBaseTagSourceExecutor");
            this.tagSourceExecutor = initializeTagSourceExecutor(
                    this.env.getRegionServerServices().getConnection(), (HRegion) this.env.getRegion(), executorClass);
        } else {
            // Loading on anything but a table region makes start fail, which stops the coprocessor
            // from loading.
            throw new CoprocessorException("Must be loaded on a table region!");
        }
    }
    
    @Override
    public void stop(CoprocessorEnvironment env) throws IOException {
        
    }
    
    @Override
    public void postOpen(ObserverContext<RegionCoprocessorEnvironment> c) {
        // Runs after the region is open, so reads and puts against it can be done here.
        checkTagZoneRecords();
    }
    
    @Override
    public Service getService() {
        // The coprocessor itself serves as the endpoint implementation.
        return this;
    }
    
    @Override
    public void addStaticTag(RpcController controller, WelbevikServiceProtos.AddStaticTagRequest request,
            RpcCallback<WelbevikServiceProtos.AddStaticTagResponse> done) {
        WelbevikServiceProtos.AddStaticTagResponse.Builder builder = WelbevikServiceProtos.AddStaticTagResponse.newBuilder();
        // done.run sits in finally so the client's blocking callback is always released, whether
        // the executor succeeded or threw.
        try {
            tagSourceExecutor.addStaticTag(request.getTagName());
            builder.setError(false);
        } catch (Exception e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("Add static tag failed due to " + e.getMessage(), e);
            }
            // The client detects failure through the controller, so this line, not the error flag,
            // is what makes its call throw.
            ResponseConverter.setControllerException(controller, HBaseUtils.convertException(e));
            builder.setError(true);
        } finally {
            done.run(builder.build());
        }
    }
    
    @Override
    public void deleteStaticTag(RpcController controller, WelbevikServiceProtos.DeleteStaticTagRequest request,
            RpcCallback<WelbevikServiceProtos.DeleteStaticTagResponse> done) {
        WelbevikServiceProtos.DeleteStaticTagResponse.Builder builder = WelbevikServiceProtos.DeleteStaticTagResponse.newBuilder();
        try {
            tagSourceExecutor.deleteStaticTag(request.getTagName());
            builder.setError(false);
        } catch (Exception e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("Delete static tag failed due to " + e.getMessage(), e);
            }
            ResponseConverter.setControllerException(controller, HBaseUtils.convertException(e));
            builder.setError(true);
        } finally {
            done.run(builder.build());
        }
    }
    
    /**
     * Rebuilds tag zone records from table descriptors on disk, but only when the region holds
     * none; a failed read or a failed directory scan is logged and the method gives up without
     * retrying.
     */
    private void checkTagZoneRecords() {
        List<String> tableNameRecords = null;
        try {
            tableNameRecords = HBaseUtils.getTagZoneTableNamesFromTagSource((HRegion) env.getRegion());
        } catch (IOException e) {
            LOG.warn("Get tag zone table name from tag source table failed.", e);
            return;
        }
        // Any existing record skips the whole scan, so records are only rebuilt into an empty
        // region.
        if (tableNameRecords.size() > 0) {
            return;
        }
        String tagSourceTableName = env.getRegion().getTableDesc().getNameAsString();
        Configuration conf = env.getConfiguration();
        try {
            FileSystem fs = FSUtils.getCurrentFileSystem(conf);
            Path rootDir = FSUtils.getRootDir(conf);
            // Only tables in the default namespace are looked at.
            List<Path> tableDirs = FSUtils.getLocalTableDirs(fs, FSUtils.getNamespaceDir(rootDir, "default"));
            for (Path p : tableDirs) {
                if (p.getName().endsWith("_TAGZONE")) {
                    HTableDescriptor htd = FSTableDescriptors.getTableDescriptorFromFs(fs, p);
                    String configTagSource = htd.getValue("_TAG_SOURCE_");
                    // The descriptor's _TAG_SOURCE_ value must be non-empty and equal to this
                    // table's name string for the table to be recorded.
                    if (StringUtils.isNotEmpty(configTagSource) && configTagSource.equals(tagSourceTableName)
                            && !(tableNameRecords.contains(configTagSource))) {
                        // The record's row is built from the table directory name, and is written
                        // straight into this region rather than through a client connection.
                        Put put = HBaseUtils.getPutForTagSource(Bytes.toBytes(p.getName()));
                        env.getRegion().put(put);
                    }
                }
            }
        } catch (IOException e) {
            LOG.warn("Check TagZone record error.", e);
            return;
        }
    }
    
    /**
     * Loads the class with this class's class loader and calls its (Connection, HRegion)
     * constructor; a missing class, missing constructor or failing constructor is logged and null
     * is returned.
     */
    static TagSourceExecutor initializeTagSourceExecutor(Connection connection, HRegion region,
            String className) {
        Class<?> implClass;
        try {
            implClass = TagSourceCoprocessor.class.getClassLoader().loadClass(className);
        } catch (ClassNotFoundException e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("Query executor class " + className + " was not found. Will use default class", e);
            }
            return null;
        }
        
        try {
            Constructor<?> constructor = implClass.getConstructor(Connection.class, HRegion.class);
            try {
                return (TagSourceExecutor) constructor.newInstance(connection, region);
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
    
}
