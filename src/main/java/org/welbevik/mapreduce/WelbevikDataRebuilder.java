/*
 * Rebuilds a tag-zone index table from a tag-host HBase table in one MapReduce job. For each
 * tag-host row, the mapper resolves the host's internal position and emits two kinds of Put: one
 * comma-joined list of the position and its resolved static tag ids, and one Put per dynamic
 * column keyed by a posting row key under the region's shard prefix. The reducer collects static
 * ids into per-tag RoaringBitmaps that live across all its keys and writes them as files in
 * cleanup. Dynamic positions become one bitmap cell per key, written as HFiles for incremental
 * load. createSubmittableJob must run before the rest of doMain, because it sets the shared
 * checkPointDir that doMain renames into place on success and then deletes.
 */
package org.welbevik.mapreduce;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat2;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;
import org.allenex.common.HBaseUtils;
import org.allenex.common.LemonRowKeys;
import org.allenex.common.WelbevikConstants;
import org.allenex.common.Utils;
import org.allenex.meta.MetaScanner;
import org.roaringbitmap.RoaringBitmap;
import org.welbevik.client.TagHostTable;
import org.welbevik.schema.Tag;

public class WelbevikDataRebuilder {
    private static final Log LOG = LogFactory.getLog(WelbevikDataRebuilder.class);
    private static final String NAME = "WelbevikDataRebuilder";
    private static final String BUILDER_TAGZONE_TABLENAME = "lemon.builder.tagzone.tablename";
    private static final String BUILDER_TAGHOSTGROUP_TABLENAME = "lemon.builder.taghostgroup.tablename";
    private static final String BUILDER_BMFILE_DIR = "lemon.builder.bmfile.dir";
    /**
     * Qualifier under which the mapper stores the comma-joined id list and under which the reducer
     * reads it back, so both sides must keep using these same bytes.
     */
    private static final byte[] STATIC_IDS_QUALIFIER = Bytes.toBytes("!!_S");
    /**
     * Set by createSubmittableJob and read by doMain; it stays null until a job has been created
     * in this JVM.
     */
    private static Path checkPointDir = null;

    /**
     * Selects which column families getScan reads: ALL adds no family and so reads every family,
     * STATIC reads only the base family, and DYNAMIC reads only the dynamic family.
     */
    public static enum RebuilderMode {
        ALL,
        STATIC,
        DYNAMIC
    }

    static class WelbevikMapDataMapper
            extends TableMapper<ImmutableBytesWritable, Put> {
        /**
         * Filled once per task in setup; Utils.getTagId looks up a static column name and value
         * here to get the numeric tag id.
         */
        private Map<String, Tag> tagIds = null;
        private Connection connection;
        private TagHostTable tagHostTable;
        private String tagZoneName;
        /**
         * Taken from the tag-zone region that holds the first row this task maps, then reused for
         * every later row.
         */
        private byte[] tagZoneStartKey;

        @Override
        protected void setup(Context context)
                throws IOException, InterruptedException {
            // Opened once per task and closed in cleanup; the MetaScanner, the TagHostTable and
            // the region lookup in init all share it.
            connection = ConnectionFactory.createConnection(context.getConfiguration());

            String tagHostGroup = context.getConfiguration().get(BUILDER_TAGHOSTGROUP_TABLENAME);
            tagZoneName = context.getConfiguration().get(BUILDER_TAGZONE_TABLENAME);

            MetaScanner scanner = new MetaScanner(connection);
            tagIds = scanner.scanCachableFieldsAsMap(tagHostGroup);
            tagHostTable = new TagHostTable(tagHostGroup, connection);

            super.setup(context);
        }

        @Override
        protected void cleanup(Context context) throws IOException, InterruptedException {
            if (connection != null) {
                connection.close();
            }
            super.cleanup(context);
        }

        /**
         * On the first call only, finds the tag-zone region containing this host row key and turns
         * its start key into a shard prefix with HBaseUtils.getShardKey.
         */
        private void init(byte[] row) throws IOException {
            if (tagZoneStartKey == null) {
                try (RegionLocator regionLocator = connection.getRegionLocator(TableName.valueOf(tagZoneName))) {
                    HRegionLocation regionLocation = regionLocator.getRegionLocation(row);
                    byte[] startKey = regionLocation.getRegionInfo().getStartKey();
                    tagZoneStartKey = HBaseUtils.getShardKey(startKey);
                }
            }
        }

        @Override
        public void map(ImmutableBytesWritable row, Result values, Context context)
                throws IOException, InterruptedException {
            // Must run before writeDynamicIdsInfo, which builds posting keys from tagZoneStartKey
            // and would get a null prefix on the first row otherwise.
            init(row.get());
            int position = tagHostTable.getInternalTagHostID(Bytes.toString(row.get()));
            writeStaticIdsInfo(context, values, position, row.get());
            writeDynamicIdsInfo(context, values, position);
        }

        /**
         * For each dynamic column, writes a Put keyed by the posting key of the shard prefix and
         * the column qualifier, with the host position as a 4-byte big-endian qualifier and an
         * empty value. For example, position 7 becomes qualifier bytes 00 00 00 07, which
         * parseDynamicTag reads back with Bytes.toInt. A row without the family writes nothing.
         */
        private void writeDynamicIdsInfo(Context context, Result values, int position)
                throws IOException, InterruptedException {
            NavigableMap<byte[], byte[]> dynamicFamilyMap =
                    values.getFamilyMap(WelbevikConstants.TAGHOST_DYNAMIC_FAMILY_BT);
            if (dynamicFamilyMap != null) {
                for (Map.Entry<byte[], byte[]> entry : dynamicFamilyMap.entrySet()) {
                    byte[] rowKey = LemonRowKeys.encodeRowKeyForPosting(tagZoneStartKey, entry.getKey());
                    Put put = new Put(rowKey);
                    put.addColumn(WelbevikConstants.TAGZONE_DYNAMIC_FAMILY_BT, Bytes.toBytes(position), HConstants.EMPTY_BYTE_ARRAY);
                    context.write(new ImmutableBytesWritable(rowKey), put);
                }
            }
        }

        /**
         * Opens an Admin per call to read the _TAG_SOURCE_ attribute from the tag-zone table's
         * descriptor; the Admin is closed when the call returns.
         */
        private String getTagSourceName(Connection conn, String tagZoneName) throws IOException {
            try (Admin admin = conn.getAdmin()) {
                HTableDescriptor tableDescriptor = admin.getTableDescriptor(TableName.valueOf(tagZoneName));
                return tableDescriptor.getValue("_TAG_SOURCE_");
            }
        }

        /**
         * Keys the Put by the host row itself, so the reducer sees it under that row. For example,
         * position 5 with columns resolving to 12, 30 and -1 writes "5,12,30". If no column
         * resolves, it still writes "5", which the reducer ignores. An absent or empty base family
         * writes nothing.
         */
        private void writeStaticIdsInfo(Context context, Result values, int position, byte[] idBytes)
                throws IOException, InterruptedException {
            NavigableMap<byte[], byte[]> staticFamilyMap =
                    values.getFamilyMap(WelbevikConstants.TAGHOST_BASE_FAMILY_BT);
            if (staticFamilyMap != null && !staticFamilyMap.isEmpty()) {
                // The first id is the host position, the following ones are its tag ids
                List<Integer> ids = new ArrayList<Integer>();
                ids.add(position);
                for (Map.Entry<byte[], byte[]> entry : staticFamilyMap.entrySet()) {
                    int tagId = Utils.getTagId(tagIds,
                            Bytes.toString(entry.getKey()),
                            Bytes.toString(entry.getValue()));
                    // -1 means the column and value pair has no cached tag, so the pair is dropped
                    // instead of being added as an id.
                    if (tagId == -1) {
                        continue;
                    }
                    ids.add(tagId);
                }
                String idsStr = StringUtils.join(ids, ',');
                Put put = new Put(idBytes);
                put.addColumn(WelbevikConstants.TAGZONE_BASE_FAMILY_BT, STATIC_IDS_QUALIFIER, Bytes.toBytes(idsStr));
                context.write(new ImmutableBytesWritable(idBytes), put);
            }
        }
    }

    /**
     * Takes the mapper's Puts and outputs KeyValues for the HFile writer. Static ids never leave
     * through context.write; they build up in bitmaps over every reduce call and are flushed once
     * in cleanup.
     */
    static class WelbevikMapDataReducer
            extends Reducer<ImmutableBytesWritable, Mutation, ImmutableBytesWritable, KeyValue> {
        /**
         * Keyed by tag id; each bitmap holds the positions of every host seen with that tag across
         * all rows this reducer handled.
         */
        private Map<Integer, RoaringBitmap> bitmaps = new HashMap<Integer, RoaringBitmap>();
        /**
         * Encoded name of the tag-zone region holding the first key. configureIncrementalLoad
         * partitions reducer input by that table's region start keys, so one name covers a
         * reducer's keys and names its bitmap subdirectory.
         */
        private String partitionId = null;
        private RoaringBitmap dynamicBitmap = null;

        /**
         * Runs its lookup once per reducer on a short-lived connection; if no region holds the
         * key, it fails the task with an IOException instead of writing under a null name.
         */
        private void init(ImmutableBytesWritable row, Context context) throws IOException {
            if (partitionId == null) {
                Configuration conf = context.getConfiguration();
                String tagZoneName = conf.get(BUILDER_TAGZONE_TABLENAME);
                try (Connection conn = ConnectionFactory.createConnection(conf);
                        RegionLocator regionLocator = conn.getRegionLocator(TableName.valueOf(tagZoneName))) {
                    HRegionLocation regionLocation = regionLocator.getRegionLocation(row.get());
                    if (regionLocation == null) {
                        throw new IOException("Can't get region info in table " +
                                tagZoneName + " with rowkey=" + Bytes.toString(row.get()));
                    }
                    partitionId = regionLocation.getRegionInfo().getEncodedName();
                }
            }
        }

        /**
         * Creates the tag's bitmap the first time the tag appears. For example, calls (5, 12) and
         * then (9, 12) leave bitmap 12 holding {5, 9}.
         */
        private void addToBitmap(int position, int tagId) throws IOException {
            RoaringBitmap bitmap = bitmaps.get(tagId);
            if (bitmap == null) {
                bitmap = new RoaringBitmap();
                bitmaps.put(tagId, bitmap);
            }

            bitmap.add(position);
        }

        @Override
        protected void reduce(ImmutableBytesWritable row,
                              Iterable<Mutation> mutations,
                              Context context)
                throws IOException, InterruptedException {
            init(row, context);
            // Cleared per key so positions from the previous row key never leak into this key's
            // dynamic cell.
            dynamicBitmap = null;
            Iterator<Mutation> iter = mutations.iterator();
            while (iter.hasNext()) {
                // The mapper only emits Put, so this cast holds for output from
                // WelbevikMapDataMapper.
                Put put = (Put) iter.next();
                if (put == null) {
                    continue;
                }

                // Both parsers run on every Put. A mapper Put carries only one of the two
                // families, so the parser for the other family finds no cells and does nothing.
                parseStaticTag(put);
                parseDynamicTag(put);
            }
            // Keys that had only static Puts produce no HFile cell here; their data leaves through
            // cleanup instead.
            if (dynamicBitmap != null) {
                // The cell family is given as the literal bytes of "D", and the value is whatever
                // Utils.encodeBitmap makes of the collected positions.
                KeyValue kv = new KeyValue(
                        row.get(),
                        Bytes.toBytes("D"),
                        WelbevikConstants.TAGZONE_QUALIFIER,
                        Utils.encodeBitmap(dynamicBitmap));
                context.write(row, kv);
            }

        }

        /**
         * Reads only the first cell of the id list. Index 0 is the position and the rest are tag
         * ids, so "5,12,30" adds 5 to bitmaps 12 and 30, while a one-element list carries no tags
         * and returns. A non-numeric entry makes Integer.valueOf throw NumberFormatException.
         */
        private void parseStaticTag(Put put) throws IOException {
            List<Cell> cells = put.get(WelbevikConstants.TAGZONE_BASE_FAMILY_BT, STATIC_IDS_QUALIFIER);
            if (cells != null && !cells.isEmpty()) {
                String tagIdStr = Bytes.toString(CellUtil.cloneValue(cells.get(0)));
                String[] tagIds = StringUtils.split(tagIdStr, ',');
                if (tagIds.length <= 1) {
                    return;
                }

                int position = Integer.valueOf(tagIds[0]);
                for (int i = 1; i < tagIds.length; ++i) {
                    addToBitmap(position, Integer.valueOf(tagIds[i]));
                }
            }
        }

        /**
         * The family lookup works by array content because Put keeps its family map sorted with a
         * byte comparator. Each qualifier is decoded as a 4-byte position into this key's
         * dynamicBitmap, which is created on first use.
         */
        private void parseDynamicTag(Put put) throws IOException {
            List<Cell> cells = put.getFamilyCellMap().get(WelbevikConstants.TAGZONE_DYNAMIC_FAMILY_BT);
            if (cells != null && !cells.isEmpty()) {
                for(Cell cell : cells) {
                    int position = Bytes.toInt(CellUtil.cloneQualifier(cell));
                    if (dynamicBitmap == null) {
                        dynamicBitmap = new RoaringBitmap();
                    }
                    dynamicBitmap.add(position);
                }
            }
        }

        /**
         * Writes one serialized bitmap per tag id to <bmfile.dir>.tmp/<partitionId>/<tagId>, for
         * example /out/bitmap.tmp/<partition>/12. It writes nothing when the reducer saw no key or
         * collected no static tags.
         */
        @Override
        protected void cleanup(Context context)
                throws IOException, InterruptedException {
            if (partitionId == null || bitmaps.isEmpty()) {
                return;
            }
            Configuration conf = context.getConfiguration();
            FileSystem fs = FileSystem.get(conf);
            String checkPointDir = conf.get(BUILDER_BMFILE_DIR);
            Path tmpPartitionIdPath = new Path(checkPointDir + ".tmp", partitionId);
            for (Map.Entry<Integer, RoaringBitmap> entry : bitmaps.entrySet()) {
                Path bmFilePath = new Path(tmpPartitionIdPath, String.valueOf(entry.getKey()));
                FSDataOutputStream bmFileOs = fs.create(bmFilePath);
                try {
                    entry.getValue().serialize(bmFileOs);
                } finally {
                    if (bmFileOs != null) {
                        bmFileOs.close();
                    }
                }
            }
        }
    }

    /**
     * The mode defaults to ALL. Any string that does not match an enum name exactly, case
     * included, becomes an IOException. Block caching is turned off so this full-table scan does
     * not fill the region servers' block cache.
     */
    private static Scan getScan(Configuration conf) throws IOException {
        String mode = conf.get("lemon.rebuilder.mode", RebuilderMode.ALL.toString());
        RebuilderMode rebuilderMode;
        try {
            rebuilderMode = RebuilderMode.valueOf(mode);
        } catch (Exception e) {
            throw new IOException("The value '" + mode + "' of option " +
                    "lemon.rebuilder.mode" + " is invalid.");
        }

        Scan scan = new Scan();
        scan.setCacheBlocks(false);
        switch (rebuilderMode) {
            case DYNAMIC:
                scan.addFamily(WelbevikConstants.TAGHOST_DYNAMIC_FAMILY_BT);
                break;
            case ALL:
                break;
            case STATIC:
                scan.addFamily(WelbevikConstants.TAGHOST_BASE_FAMILY_BT);
                break;
            default:
                throw new IOException("The value of option " +
                        "lemon.rebuilder.mode" + " is invalid.");
        }

        return scan;
    }

    /**
     * args[0] is the tag-host table and args[1] the output directory. The tag-zone table name is
     * derived from the first and stored in the configuration so mappers and reducers can read it.
     */
    public static Job createSubmittableJob(Configuration conf, String[] args) throws IOException {
        String tagHostGroupName = args[0];
        String outputDir = args[1];

        String tagZoneTable = HBaseUtils.getTagZoneTableName(tagHostGroupName);
        conf.set(BUILDER_TAGHOSTGROUP_TABLENAME, tagHostGroupName);
        conf.set(BUILDER_TAGZONE_TABLENAME, tagZoneTable);

        TableMapReduceUtil.addDependencyJars(conf,
                WelbevikDataRebuilder.class);
        // With an output dir of /out, this points at /out/bitmap; reducers write under
        // /out/bitmap.tmp, which doMain later renames to /out/bitmap.
        checkPointDir = new Path(outputDir, "bitmap");
        conf.set(BUILDER_BMFILE_DIR, checkPointDir.toString());

        Job job = new Job(conf, NAME + "_" + tagHostGroupName);
        job.setJarByClass(WelbevikDataRebuilder.class);

        Scan scan = getScan(conf);

        TableMapReduceUtil.initTableMapperJob(
                tagHostGroupName,        // input table
                scan,               // Scan instance to control CF and attribute selection
                WelbevikMapDataMapper.class,     // mapper class
                ImmutableBytesWritable.class,         // mapper output key
                Put.class,  // mapper output value
                job);

        // The HFiles go to <OutputDir>/D/<family>/, the layout LoadIncrementalHFiles loads from "D".
        Path outputDirPath = new Path(outputDir, "D");
        FileOutputFormat.setOutputPath(job, outputDirPath);
        // configureIncrementalLoad installs its own reducer for Put values, so the setReducerClass
        // call below must come after it to replace that reducer.
        HFileOutputFormat2.configureIncrementalLoad(job, new HTable(conf, TableName.valueOf(tagZoneTable)));

        job.setReducerClass(WelbevikMapDataReducer.class);

        return job;
    }

    /**
     * The ".tmp" suffix must match the one the reducer's cleanup appends, or doMain would rename
     * and delete the wrong directory.
     */
    private static Path getTmpDir(Path path) {
        return new Path(path.toString() + ".tmp");
    }

    private static void printUsage(final String errorMessage) {
        System.err.println("ERROR: " + errorMessage);
        printUsage();
    }

    private static void printUsage() {
        System.err.println("Usage: " + NAME + " [options] "
                + "<TagHostGroupName> "
                + "<OutputDir> ");
        System.err.println("Options: "
                        + "-D" + "lemon.rebuilder.mode" + "=ALL/STATIC/DYNAMIC, "
                        + "the default value is 'ALL'");
        System.err.println("For performance consider the following options:\n"
                + "-Dhbase.client2.scanner.caching=100\n"
                + "-Dmapreduce.map.speculative=false");
    }

    /**
     * Turns the job result into the process exit status: 0 on success, 1 on failure.
     */
    public static void main(String[] args) throws Exception {
        boolean success = doMain(args);
        System.exit(success ? 0 : 1);
    }

    /**
     * GenericOptionsParser moves -D options such as lemon.rebuilder.mode into conf before the two
     * positional arguments are checked; with fewer than two, it prints usage and exits.
     */
    public static boolean doMain(String[] args)
            throws IOException, InterruptedException, ClassNotFoundException {
        Configuration conf = HBaseConfiguration.create();
        String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
        if (otherArgs.length < 2) {
            printUsage("Wrong number of parameters: " + args.length);
            System.exit(-1);
        }
        Job job = createSubmittableJob(conf, otherArgs);
        if (job == null) {
            printUsage();
            System.exit(-1);
        }
        // newInstance returns a FileSystem object that is not shared through the cache, for use
        // only by the rename and delete below.
        FileSystem fs = FileSystem.newInstance(conf);
        Path tmpCheckPointDir = getTmpDir(checkPointDir);
        boolean success = true;
        try {
            success = job.waitForCompletion(true);
            if (success && fs.exists(tmpCheckPointDir)) {
                // Bitmap files are published only when the whole job succeeds, so a failed run
                // never leaves a partial bitmap dir in place. A run without static tags (DYNAMIC
                // mode) writes none, and the local file system throws on renaming a missing dir.
                fs.rename(tmpCheckPointDir, checkPointDir);
            }
        } finally {
            // Runs whether the job succeeded or failed. After a successful rename the temporary
            // path no longer exists, and after a failure this recursive delete removes whatever
            // bitmap files were written.
            fs.delete(tmpCheckPointDir, true);
        }

        return success;
    }
}
