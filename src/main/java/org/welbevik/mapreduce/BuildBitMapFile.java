/*
 * Builds per-tag RoaringBitmap files from an HBase table of tag rows in one MapReduce pass. The
 * mapper reads each row's "I" family, turns every qualifier/value pair into an integer tag id and
 * emits a Put holding those ids joined by "#". configureIncrementalLoad partitions reduce input by
 * the regions of the tag-zone table, so a reducer gets one region's keys in sorted order. It
 * numbers them 1, 2, 3… and sets that number in the bitmap of every tag the row carries. In
 * cleanup each reducer writes its bitmaps under a ".tmp" directory named after its region, and
 * main renames that directory into place only after the job succeeds.
 */
package org.welbevik.mapreduce;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.TableName;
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
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;
import org.allenex.common.HBaseUtils;
import org.allenex.common.WelbevikConstants;
import org.allenex.common.Utils;
import org.allenex.meta.MetaScanner;
import org.roaringbitmap.RoaringBitmap;
import org.welbevik.schema.Tag;

public class BuildBitMapFile {

    private final static Log LOG = LogFactory.getLog(BuildBitMapFile.class);

    private final static String NAME = "BuildBitMapFile";
    /**
     * Configuration keys that carry the driver's table names and bitmap directory to the map and
     * reduce tasks.
     */
    private final static String BUILDMAPFILE_HOSTGROUP_TABLENAME = "lemon.buildmapfile.taghostgroup.tablename";
    private final static String BUILDMAPFILE_SOURCE_TABLENAME = "lemon.buildmapfile.tagsource.tablename";
    private final static String BUILDMAPFILE_BMFILE_DIR = "lemon.buildmapfile.bmfile.dir";

    /**
     * Set by createSubmittableJob and read by main afterwards, so main must build the job before
     * deriving the temporary directory from it; it holds a value only in the driver JVM.
     */
    private static Path checkPointDir = null;

    static class BuildBitMapFileMapper extends TableMapper<ImmutableBytesWritable, Put> {

        /**
         * Lookup data that Utils.getTagId uses to turn a column name and value into a tag id;
         * filled once per task in setup.
         */
        private Map<String, Tag> tagIds = null;

        protected void setup(Context context) throws IOException, InterruptedException {

            Connection connection = ConnectionFactory.createConnection(context.getConfiguration());
            MetaScanner scanner = new MetaScanner(connection);
            // Keyed by the host-group table, so tags are resolved with that table's field
            // metadata.
            this.tagIds = scanner.scanCachableFieldsAsMap(context.getConfiguration()
                    .get(BUILDMAPFILE_HOSTGROUP_TABLENAME));

            super.setup(context);
        }

        @Override
        public void map(ImmutableBytesWritable row, Result values, Context context) throws IOException,
                InterruptedException {

            // Only the "I" family is read; every other family in the row is ignored.
            NavigableMap<byte[], byte[]> familyMap = values.getFamilyMap(Bytes.toBytes("I"));
            List<Integer> ids = new ArrayList<Integer>();
            for (Map.Entry<byte[], byte[]> entry : familyMap.entrySet()) {
                int tagId = Utils.getTagId(this.tagIds, Bytes.toString(entry.getKey()), Bytes.toString(entry.getValue()));
                // Pairs that do not resolve to a tag come back as -1 and are dropped, so a row
                // with no known tags yields an empty string.
                if (tagId == -1) {
                    continue;
                }
                ids.add(tagId);
            }

            // For example, ids 3 and 7 become "3#7".
            String value = StringUtils.join(ids, "#");

            Put put = new Put(values.getRow());
            // Written to family "B" under the tag-zone qualifier, where the reducer reads it back.
            put.addColumn(Bytes.toBytes("B"), WelbevikConstants.TAGZONE_QUALIFIER, Bytes.toBytes(value));
            context.write(row, put);

        }
    }
    
    /**
     * One instance per reduce task; its fields accumulate across every reduce call of the task and
     * are flushed in cleanup.
     */
    static class BuildBitMapFileReducer extends Reducer<ImmutableBytesWritable, Mutation, ImmutableBytesWritable, KeyValue> {
        
        /**
         * Row position counter for this task, starting at 1 and advanced once per key, including
         * keys that turn out to carry no tags.
         */
        private AtomicInteger bitmapIndex = new AtomicInteger(1);
        /**
         * Tag id to the bitmap of row positions that carry that tag.
         */
        private Map<Integer, RoaringBitmap> bitmaps = new HashMap<Integer, RoaringBitmap>();
        /**
         * Encoded name of the tag-zone region holding this task's first key; it names the task's
         * output directory.
         */
        private String partitionId = null;
        
        /**
         * Resolved on the first key only; later keys reuse it, which fits because reduce input is
         * partitioned by that table's regions.
         */
        private void checkPartitionId(ImmutableBytesWritable row, Context context) throws IOException {
            if (this.partitionId == null) {
                Configuration conf = context.getConfiguration();
                String tableName = conf.get(BUILDMAPFILE_HOSTGROUP_TABLENAME);
                Connection conn = ConnectionFactory.createConnection(conf);
                RegionLocator  regionLocator = conn.getRegionLocator(TableName.valueOf(tableName + "_TAGZONE"));
                HRegionLocation regionLocation = regionLocator.getRegionLocation(row.get());
                if (regionLocation == null) {
                    throw new IOException("Can't get region info in table " + tableName + " with rowkey=" + Bytes.toString(row.get()));
                }
                this.partitionId = regionLocation.getRegionInfo().getEncodedName();
            }
        }
        
        private void addToBitmap(int position, int tagId) throws IOException{
            RoaringBitmap bitmap = this.bitmaps.get(tagId);
            if (bitmap == null) {
                bitmap = new RoaringBitmap();
                this.bitmaps.put(tagId, bitmap);
            }
            bitmap.add(position);
        }
        
        protected void reduce(ImmutableBytesWritable row, Iterable<Mutation> mutations, Context context) throws IOException, InterruptedException {
            checkPartitionId(row, context);
            // Taken before the empty checks below, so a row without tags still uses up a position
            // and positions follow the sorted key order. Rows a ("3#7"), b ("") and c ("7") get 1,
            // 2 and 3, giving bitmap 3 = {1} and bitmap 7 = {1, 3}.
            int currentIndex = this.bitmapIndex.getAndAdd(1);
            Iterator<Mutation> iter = mutations.iterator();
            // Only the first mutation for a key is read; the mapper emits one Put per row key.
            Put put = (Put)iter.next();
            if (put == null) {
                return;
            }
            
            List<Cell> cells = put.get(Bytes.toBytes("B"), WelbevikConstants.TAGZONE_QUALIFIER);
            if (cells == null || cells.isEmpty()) {
                return;
            }
            
            String tagIdStr = Bytes.toString(cells.get(0).getValue());
            // split drops empty tokens, so an empty value adds nothing; a non-numeric token makes
            // Integer.valueOf throw NumberFormatException and fails the task.
            String[] tagIds = StringUtils.split(tagIdStr, "#");
            
            for (String tagId : tagIds) {
                this.addToBitmap(currentIndex, Integer.valueOf(tagId));
            }
        }
        
        protected void cleanup(Context context) throws IOException, InterruptedException {
            // A reducer whose region received no rows has no bitmaps to write.
            if (this.partitionId == null) {
                return;
            }
            Configuration conf = context.getConfiguration();
            FileSystem fs = FileSystem.newInstance(conf);
            String checkPointDir = conf.get(BUILDMAPFILE_BMFILE_DIR);
            // Layout is <bitmap dir>.tmp/<region encoded name>/<tag id>, one file per tag.
            Path tmpPartitionIdPath = new Path(checkPointDir + ".tmp", this.partitionId);
            for (Map.Entry<Integer, RoaringBitmap> entry : this.bitmaps.entrySet()) {
                Path bmFilePath = new Path(tmpPartitionIdPath, String.valueOf(entry.getKey()));
                FSDataOutputStream bmFileOs = fs.create(bmFilePath);
                try {
                    // The stream is closed in finally, so a failed serialize does not leave it
                    // open.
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
     * Takes the positional arguments source table, host-group table and output dir; args must hold
     * at least three entries, which main checks.
     */
    public static Job createSubmittableJob(Configuration conf, String[] args) throws IOException {
        String tagSourceName = args[0];
        String tagHostGroupName = args[1];
        String outputDir = args[2];

        conf.set(BUILDMAPFILE_HOSTGROUP_TABLENAME, tagHostGroupName);
        conf.set(BUILDMAPFILE_SOURCE_TABLENAME, tagSourceName);
        // With the default root, host group "hg" and current time T, this gives /lemon/hg/T.
        checkPointDir = new Path(new Path(conf.get("lemon.data.root", "/lemon"), tagHostGroupName), String.valueOf(System.currentTimeMillis()));
        conf.set(BUILDMAPFILE_BMFILE_DIR, checkPointDir.toString());
        // Every conf.set comes before this line because Job copies the configuration, and later
        // changes to conf would not reach the tasks.
        Job job = new Job(conf, NAME + "_" + tagHostGroupName);
        job.setJarByClass(BuildBitMapFile.class);
        Scan scan = new Scan();
        // A full-table scan; turning block caching off keeps it from filling the region servers'
        // block cache.
        scan.setCacheBlocks(false);
        TableMapReduceUtil.initTableMapperJob(tagHostGroupName, scan, BuildBitMapFileMapper.class, ImmutableBytesWritable.class,
                Put.class, job);
        Path outputDirPath = new Path(outputDir);
        FileOutputFormat.setOutputPath(job, outputDirPath);
        String partitionTable = HBaseUtils.getTagZoneTableName(tagHostGroupName);
        // Sets partitioning by the tag-zone table's regions and the reducer count to its region
        // count; it also installs its own reducer, which the next line replaces.
        HFileOutputFormat2.configureIncrementalLoad(job, new HTable(conf, TableName.valueOf(partitionTable)));
        job.setReducerClass(BuildBitMapFileReducer.class);
        return job;
    }
    
    /**
     * Must match the path the reducer builds, checkPointDir + ".tmp".
     */
    private static Path getTmpDir(Path path) {
        return new Path(path.toString() + ".tmp");
    }

    private static void printUsage(final String errorMessage) {
        System.err.println("ERROR: " + errorMessage);
        printUsage();
    }

    private static void printUsage() {
        System.err.println("Usage: " + NAME + " [options]" + " <TagSourceName> <TagHostGroupName> <OutputDir> ");
        System.err
                .println("For performance consider the following options:\n" + "-Dhbase.client.scanner.caching=100\n"
                        + "-Dmapreduce.map.speculative=false");
    }

    public static void main(String[] args) throws Exception {
        Configuration conf = HBaseConfiguration.create();

        // GenericOptionsParser moves -D and other generic options into conf; what remains are the
        // positional arguments.
        String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
        if (otherArgs.length < 3) {
            printUsage("Wrong number of parameters: " + otherArgs.length);
            System.exit(-1);
        }

        Job job = createSubmittableJob(conf, otherArgs);
        if (job == null) System.exit(-1);
        FileSystem fs = FileSystem.newInstance(conf);
        // checkPointDir holds a value only after createSubmittableJob has run.
        Path tmpCheckPointDir = getTmpDir(checkPointDir);
        boolean success = true;
        try {
            success = job.waitForCompletion(true);
            // On success the finished ".tmp" directory becomes the final bitmap directory.
            if (success)
                fs.rename(tmpCheckPointDir, checkPointDir);
        } finally {
            // Runs either way; after a failed job it removes whatever the reducers wrote.
            fs.delete(tmpCheckPointDir, true);
        }
        
        System.exit(success ? 0 : 1);
    }
}
