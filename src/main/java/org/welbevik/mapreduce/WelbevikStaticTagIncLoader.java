/*
 * Runs a MapReduce job that applies incremental tag changes from text files to one tag host group.
 * A configurable parser turns each input line into per-host maps of tags to add and tags to
 * delete. The mapper turns these into tag host cells and per-region id-list cells, prefixing each
 * map key so both kinds share one shuffle. The reducer deduplicates and writes the tag host cells
 * through a named output. It folds the id lists into per-tag add and delete RoaringBitmaps over
 * host positions, which it serializes at cleanup into a temporary directory named after its
 * region. The driver submits the job, renames that temporary directory to the checkpoint directory
 * on success and then deletes whatever temporary directory remains; table names, the bitmap
 * directory and one submission timestamp reach the tasks through the Configuration.
 */
package org.welbevik.mapreduce;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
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
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat2;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormatProxy;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.util.GenericOptionsParser;
import org.allenex.common.Bytes;
import org.allenex.common.Configurations;
import org.allenex.common.HBaseUtils;
import org.allenex.common.LemonConstants;
import org.allenex.common.LemonRowKeys;
import org.allenex.common.WelbevikConstants;
import org.allenex.common.Utils;
import org.allenex.meta.MetaScanner;
import org.roaringbitmap.RoaringBitmap;
import org.welbevik.client.TagHostTable;
import org.welbevik.schema.Tag;

public class WelbevikStaticTagIncLoader {
    private static final Log LOG = LogFactory.getLog(WelbevikStaticTagIncLoader.class);
    /**
     * Base of the job name; createSubmittableJob appends the tag host group name, so group g1
     * gives "WelbevikStaticTagLoader_g1".
     */
    private static final String NAME = "WelbevikStaticTagLoader";
    /**
     * Configuration keys set by createSubmittableJob and read back in the mapper and reducer
     * tasks, which only see what travels in the Configuration.
     */
    private static final String BUILDER_TAGZONE_TABLENAME = "lemon.builder.tagzone.tablename";
    private static final String BUILDER_TAGHOSTGROUP_TABLENAME = "lemon.builder.taghostgroup.tablename";
    private static final String BUILDER_BMFILE_DIR = "lemon.builder.bmfile.dir";
    /**
     * Qualifiers of the tag zone cells carrying comma-separated tag ids to add or to delete; the
     * reducer routes each id-list cell to the add or delete bitmaps by comparing against these.
     */
    private static final byte[] IDS_QUALIFIER = Bytes.toBytes("!!_IDS");
    private static final byte[] DEL_IDS_QUALIFIER = Bytes.toBytes("!!_IDS_DEL");
    /**
     * Add/delete flag passed through process, writeTagInfo and writeIdsInfo, and also the last
     * part of every bitmap file name, so files ending in 0 hold deletes and files ending in 1 hold
     * adds.
     */
    private static final int DEL_INFO = 0;
    private static final int ADD_INFO = 1;
    /**
     * Separator between tag id, timestamp and flag in bitmap file names.
     */
    private static final String SPOT = ".";
    // directory the incremental bitmaps are moved to once the job succeeds
    private static Path checkPointDir = null;


    /**
     * Sets up the actual job.
     *
     * @param conf The current configuration.
     * @param args The command line parameters.
     * @return The newly created job.
     * @throws IOException When setting up the job fails.
     */
    public static Job createSubmittableJob(Configuration conf, String[] args) throws IOException {
        // At least three positional arguments are expected, checked in doMain: group name, input
        // directory, output directory.
        String tagHostGroupName = args[0];
        String inputDir = args[1];
        String outputDir = args[2];
        // One timestamp taken at submission and stored in the Configuration so every reducer uses
        // the same value in its bitmap file names, however late its task starts.
        long time = System.currentTimeMillis();
        conf.set("lemon.inc.loader.time", String.valueOf(time));
        String tagZoneTable = HBaseUtils.getTagZoneTableName(tagHostGroupName);
        conf.set(BUILDER_TAGHOSTGROUP_TABLENAME, tagHostGroupName);
        conf.set(BUILDER_TAGZONE_TABLENAME, tagZoneTable);
        // Assigning the static field here is what lets doMain find the directory later, so doMain
        // must call this method before getTmpDir; reducers write to this path plus ".tmp", not to
        // the path itself.
        checkPointDir = new Path(outputDir, "incbitmap");
        conf.set(BUILDER_BMFILE_DIR, checkPointDir.toString());
        // Loads and checks the parser class at submission, so a missing or wrong class fails here
        // rather than in every mapper, and ships its jar with the job.
        addExtendJar(conf);


        Job job = Job.getInstance(conf, NAME + "_" + tagHostGroupName);
        job.setJarByClass(WelbevikStaticTagMapper.class);

        FileInputFormat.setInputPaths(job, inputDir);

        job.setInputFormatClass(TextInputFormat.class);
        job.setMapperClass(WelbevikStaticTagMapper.class);
        job.setMapOutputKeyClass(ImmutableBytesWritable.class);
        // configureIncrementalLoad reads the map output value class when it sets up the job, so
        // these settings stay before it.
        job.setMapOutputValueClass(KeyValue.class);



        try (Connection connection = ConnectionFactory.createConnection(conf);) {
            HTable table = (HTable)connection.getTable(TableName.valueOf(tagZoneTable));
            // configureIncrementalLoad sets the reducer count, partitioner, output format and
            // reducer for the tag zone table; the lines after it replace each of these, so they
            // must stay after this call.
            HFileOutputFormat2.configureIncrementalLoad(job, table, table.getRegionLocator());
        }

        try (Connection conn = ConnectionFactory.createConnection(conf)) {
            // One reduce task per returned split point; the reducer's init takes its region from
            // the first key it receives, so this partitioning decides which region each task's
            // bitmaps are filed under.
            List<ImmutableBytesWritable> splitPoints = Utils.getCombineStartKeys(conn,  tagHostGroupName, tagZoneTable);
            job.setNumReduceTasks(splitPoints.size());
            HFileOutputFormatProxy.configurePartitioner(job, splitPoints);
        }

        job.setOutputFormatClass(MultiTableOutputFormat.class);
        // The named outputs use the key prefixes as their names; the reducer writes tag host cells
        // through the TAGHOST one.
        MultipleOutputs.addNamedOutput(job, WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX, MultiTableOutputFormat.class, ImmutableBytesWritable.class, KeyValue.class);
        MultipleOutputs.addNamedOutput(job, WelbevikToolConstants.TAGZONE_TMPDATA_PREFIX, MultiTableOutputFormat.class, ImmutableBytesWritable.class, KeyValue.class);
        job.setReducerClass(WelbevikStaticTagReducer.class);
        Path outputPath = new Path(outputDir);
        // The output root also holds the incbitmap checkpoint directory and its .tmp sibling.
        FileOutputFormat.setOutputPath(job,outputPath);
        return job;
    }

    /**
     * Turns each parsed line into tag host cells and, when bitmaps are enabled, one tag zone
     * id-list cell per host for each of its add and delete maps; map depends on the parser, tag
     * cache, host table and start keys that setup fills.
     */
    static class WelbevikStaticTagMapper extends Mapper<LongWritable, Text, ImmutableBytesWritable, KeyValue> {
        /**
         * Cached tag metadata of the group, passed to Utils.getTagId to turn each input tag key
         * into a numeric id.
         */
        private Map<String, Tag> tagIds = null;
        /**
         * Region start keys of the tag zone table, in the ascending order getStartKeyByRow relies
         * on.
         */
        private byte[][] startKeys =  null;
        private Connection connection;
        private TagHostTable tagHostTable;
        private WelbevikDataIncParser dataParser = null;
        /**
         * Read from lemon.loader.generate.bitmap, default true; when false no tag ids are looked
         * up and no id-list cells are written.
         */
        private boolean generateBitmap = true;

        @SuppressWarnings("unchecked")
        private void setUpDataParser(Configuration conf) throws IOException {
            Class<?> dataParserClass = getDataParserClass(conf);

            try {
                dataParser = (WelbevikDataIncParser)dataParserClass.newInstance();
            } catch (InstantiationException e) {
                throw new IOException("Can't find user-defined data parser class.", e);
            } catch (IllegalAccessException e) {
                throw new IOException("Can't find user-defined data parser class.", e);
            }
        }

        /**
         * Opens the connection, caches the tags and region start keys and
         * creates the data parser.
         *
         * @param context The current context.
         */
        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
            connection = ConnectionFactory.createConnection(context.getConfiguration());
            String tagHostGroup = context.getConfiguration().get(BUILDER_TAGHOSTGROUP_TABLENAME);
            String tagZoneName = context.getConfiguration().get(BUILDER_TAGZONE_TABLENAME);
            getTagSourceName(connection, tagZoneName);
            generateBitmap = context.getConfiguration().getBoolean("lemon.loader.generate.bitmap", true);

            // Cache all NewTag
            MetaScanner scanner = new MetaScanner(connection);
            // Loaded once per task so map does not query metadata for each record.
            tagIds = scanner.scanCachableFieldsAsMap(tagHostGroup);
            tagHostTable = new TagHostTable(tagHostGroup, connection);
            RegionLocator regionLocator = connection.getRegionLocator(TableName.valueOf(tagZoneName));

            // Start keys are read once per task, so getStartKeyByRow does not see a region split
            // that happens while the task runs.
            startKeys = regionLocator.getStartKeys();
            // set up data parser
            setUpDataParser(context.getConfiguration());
        }

        @Override
        protected void map(LongWritable key, Text value, Context context)
                throws IOException, InterruptedException {

            String line = value.toString();
            // The parser maps each host id on the line to its add/delete maps; null means the line
            // is skipped.
            Map<String, DataIncInfo> tagIdVsValues = dataParser.parseInputValue(line);
            if (tagIdVsValues == null) {
                return;
            }
            for (Map.Entry<String, DataIncInfo> entry: tagIdVsValues.entrySet()) {
                byte[] idBytes = Bytes.toBytes(entry.getKey());
                // The internal numeric host id is the bit position used for this host in every
                // bitmap, and is encoded into its id-list row key.
                int position = tagHostTable.getInternalTagHostID(entry.getKey());
                DataIncInfo dataIncInfo = entry.getValue();
                Map<String, String> addDataInfo = dataIncInfo.getAddMap();
                Map<String, String> delDataInfo = dataIncInfo.getDeleteMap();
                // Both maps go through process even when empty; with bitmaps enabled an empty map
                // still yields an id-list cell with an empty value.
                process(context, position, idBytes, addDataInfo, ADD_INFO);
                process(context, position, idBytes, delDataInfo, DEL_INFO);
            }
        }

        /**
         * Cleans up anything allocated in <code>setup</code> (right now only the connection)
         * @param context The current context
         */
        @Override
        protected void cleanup(Context context) throws IOException, InterruptedException {
            // Null when setup failed before the connection was opened.
            if (connection != null) {
                connection.close();
            }
            super.cleanup(context);
        }

        /**
         * Returns the _TAG_SOURCE_ value from the table descriptor, or null if that attribute is
         * unset; try-with-resources closes the Admin.
         */
        private String getTagSourceName(Connection conn,String tagZoneName) throws IOException {
            try(Admin admin = conn.getAdmin()) {
                HTableDescriptor tableDescriptor =  admin.getTableDescriptor(TableName.valueOf(tagZoneName));
                return tableDescriptor.getValue("_TAG_SOURCE_");
            }

        }

        /**
         * Scans the ascending start keys and keeps the last one not greater than row. With start
         * keys "" and "m", row "k" keeps "" and stops at "m", so it returns FIRST_SHARD_PREFIX for
         * the first region; row "p" returns "m". With no start keys loaded it returns an empty
         * array.
         */
        private byte[] getStartKeyByRow(byte[] row) {
            if (startKeys == null || startKeys.length == 0) {
                return HConstants.EMPTY_BYTE_ARRAY;
            }
            byte[] startKey = null;
            for (byte[] sk : startKeys) {
                int ret = Bytes.compareTo(sk, row);
                if (ret > 0) {
                    break;
                }
                startKey = sk;
            }
            if (startKey == null || startKey.length == 0) {
                return LemonConstants.FIRST_SHARD_PREFIX;
            }
            return startKey;
        }

        /**
         * DEL_INFO emits a DeleteColumn marker at Long.MAX_VALUE, which masks every version of
         * that tag column; otherwise the extend info is emitted as a put at the latest timestamp.
         * The tag host prefix on the map key lets the reducer tell these cells from id-list cells.
         */
        private void writeTagInfo(Context context, byte[] idBytes,String tagName
                , String tagExtendInfo,int delOrAdd) throws IOException, InterruptedException {
            KeyValue tagInfoKV;
            if(delOrAdd == DEL_INFO) {
                tagInfoKV = new KeyValue(idBytes, WelbevikConstants.TAGHOST_BASE_FAMILY_BT, Bytes.toBytes(tagName), Long.MAX_VALUE, KeyValue.Type.DeleteColumn);
            } else {
                tagInfoKV = new KeyValue(idBytes, WelbevikConstants.TAGHOST_BASE_FAMILY_BT, Bytes.toBytes(tagName), Bytes.toBytes(tagExtendInfo));
            }
            byte[] key = Bytes.add(WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX_BYTES, idBytes);
            context.write(new ImmutableBytesWritable(key), tagInfoKV);
        }

        private void writeIdsInfo(Context context, byte[] regionStartKey, int position, byte[] idBytes
                , String idsStr,int delOrAdd) throws IOException, InterruptedException {
            // The tag zone row combines the region start key and the host position; the reducer
            // decodes the position back from this row.
            byte[] posVsIdRowKey = LemonRowKeys.encodeRowKeyOfID2Key(regionStartKey, position);
            byte[] qualifier = IDS_QUALIFIER;
            if(delOrAdd == DEL_INFO) {
                qualifier = DEL_IDS_QUALIFIER;
            }
            // The value is the comma-joined tag ids, such as "3,7", or empty when no tag key
            // resolved to an id.
            KeyValue tagInfoKV = new KeyValue(posVsIdRowKey, WelbevikConstants.TAGZONE_BASE_FAMILY_BT, qualifier, Bytes.toBytes(idsStr));
            byte[] key = Bytes.add(WelbevikToolConstants.TAGZONE_TMPDATA_PREFIX_BYTES, posVsIdRowKey);
            context.write(new ImmutableBytesWritable(key), tagInfoKV);
        }



        private void process(Context context, int position, byte[] idBytes, Map<String, String> tagIdVsValues,int delOrAdd)
                throws IOException, InterruptedException {
            // The region is chosen by comparing the host id bytes with the tag zone start keys.
            byte[] regionStartKey = getStartKeyByRow(idBytes);
            List<Integer> ids = new ArrayList<Integer>();
            for (Map.Entry<String, String> tagInfo: tagIdVsValues.entrySet()) {
                writeTagInfo(context, idBytes,  tagInfo.getKey(), tagInfo.getValue(),delOrAdd);
                if (generateBitmap) {
                    int tagId = Utils.getTagId(tagIds, tagInfo.getKey(), null);
                    // Tags unknown to the cached metadata come back as -1 and stay out of the id
                    // list, though their tag host cell was already written above.
                    if(tagId != -1){
                        ids.add(tagId);
                    }
                }
            }

            if (generateBitmap) {
                // Ids 3 and 7 give "3,7"; no ids give "", which the reducer splits into no ids.
                String idsStr = StringUtils.join(ids, ',');
                writeIdsInfo(context, regionStartKey, position, idBytes, idsStr,delOrAdd);

            }
        }

    }

    /**
     * 聚合 Mapper 的输出：标签数据写入命名输出 "1"，标签 ID 汇总成位图后写到文件系统
     */
    static class WelbevikStaticTagReducer extends Reducer<ImmutableBytesWritable, KeyValue, ImmutableBytesWritable, KeyValue> {
        /**
         * Per tag id, the host positions to add and to delete, gathered across every reduce call
         * of this task and written only in cleanup.
         */
        private Map<Integer, RoaringBitmap> bitmaps = new HashMap<Integer, RoaringBitmap>();
        private Map<Integer, RoaringBitmap> bitmapsForDel = new HashMap<Integer, RoaringBitmap>();
        /**
         * Encoded name of this task's region; it stays null until init runs, so init does its work
         * only once per task.
         */
        private String partitionId = null;
        /**
         * Start key used to decode host positions from id-list rows; FIRST_SHARD_PREFIX stands in
         * for the empty first-region key, as in the mapper's getStartKeyByRow.
         */
        private byte[] regionStartKey = null;
        private boolean generateBitmap = true;
        private boolean delOldHostInfo = false;
        /**
         * The driver's submission timestamp, shared by all tasks in their bitmap file names.
         */
        private long time;
        private MultipleOutputs<ImmutableBytesWritable,KeyValue> mos;
        /**
         * For the first key of the task only, reads the settings, opens the named outputs and
         * locates that key's region in the tag host group table or the tag zone table, chosen by
         * the key's prefix. A missing region location raises IOException and fails the task.
         */
        private void init(String prefix, byte[] actualRowKey, Context context) throws IOException {
            if (partitionId == null) {
                // 使用提交作业时写入配置的时间
                time = context.getConfiguration().getLong("lemon.inc.loader.time", System.currentTimeMillis());
                Configuration conf = context.getConfiguration();
                generateBitmap = context.getConfiguration().getBoolean("lemon.loader.generate.bitmap", true);
                delOldHostInfo = context.getConfiguration().getBoolean("lemon.loader.delete.old.host.info", false);
                mos = new MultipleOutputs<ImmutableBytesWritable,KeyValue>(context);
                String tableName;
                if(prefix.equals(WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX)){
                    tableName = conf.get(BUILDER_TAGHOSTGROUP_TABLENAME);
                } else {
                    tableName = conf.get(BUILDER_TAGZONE_TABLENAME);
                }

                // Short-lived connection used only to locate the region, closed in the finally
                // block.
                Connection conn = ConnectionFactory.createConnection(conf);
                try {
                    RegionLocator regionLocator = conn.getRegionLocator(TableName.valueOf(tableName));
                    HRegionLocation regionLocation = regionLocator.getRegionLocation(actualRowKey);
                    if (regionLocation == null) {
                        throw new IOException("Can't get region info in table " + tableName + " with rowkey=" + Bytes.toString(actualRowKey));
                    }
                    partitionId = regionLocation.getRegionInfo().getEncodedName();
                    byte[] startKey = regionLocation.getRegionInfo().getStartKey();
                    if (startKey != null && startKey.length != 0) {
                        regionStartKey = startKey;
                    } else {
                        regionStartKey = LemonConstants.FIRST_SHARD_PREFIX;
                    }
                } finally {
                    if (conn != null) {
                        conn.close();
                    }
                }
            }
        }

        /**
         * Creates a tag's bitmap on first use, then sets the host's bit; adding the same position
         * again leaves the bitmap unchanged.
         */
        private void addToBitmap(int position, int tagId, Map<Integer, RoaringBitmap> bitmaps) throws IOException {
            RoaringBitmap bitmap = bitmaps.get(tagId);
            if (bitmap == null) {
                bitmap = new RoaringBitmap();
                bitmaps.put(tagId, bitmap);
            }
            bitmap.add(position);
        }
        /**
         * @param row     prefixed row key
         * @param puts
         * @param context
         * @throws IOException
         * @throws InterruptedException
         */
        @Override
        protected void reduce(ImmutableBytesWritable row, java.lang.Iterable<KeyValue> puts, Context context)
                throws IOException, InterruptedException {
            // Get actual row key while it is prepared with region belonged to
            byte[] actualRowKey = Bytes.copy(row.get(), WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX_BYTES.length, row.get().length -
                    WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX_BYTES.length);
            // Both kinds of key are cut using the tag host prefix length, so the code assumes the
            // two prefixes have equal length.
            String prefix = Bytes.toString(row.get(), 0, WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX_BYTES.length);
            // init acts only on the first key the task sees; later keys reuse its region start key
            // and partition id.
            init(prefix, actualRowKey, context);
            // although reduce() is called per-row, handle pathological case
            // 两种输出port=1定义的是tagramHost端
            // port=2是定义增量Host角度
            long threshold = context.getConfiguration().getLong("putsortreducer.row.threshold", 1024L * 1024 * 1024);
            java.util.Iterator<KeyValue> iter = puts.iterator();
            while (iter.hasNext()) {
                // KeyValue.COMPARATOR orders the cells and drops any that compare equal, so
                // duplicate cells for a row are written once.
                TreeSet<KeyValue> kvSet = new TreeSet<KeyValue>(KeyValue.COMPARATOR);
                long curSize = 0;
                // stop at the end or the RAM threshold
                while (iter.hasNext() && curSize < threshold) {
                    KeyValue keyValue = iter.next();
                    // Example: value "3,7" on a row decoding to position 42 sets bit 42 in the add
                    // bitmaps of tags 3 and 7. A non-numeric id throws NumberFormatException.
                    if (Bytes.compareTo(keyValue.getQualifier(),IDS_QUALIFIER) == 0) {
                        int position = LemonRowKeys.readIdFromMappingRow(regionStartKey, actualRowKey);
                        String tagIdStr = new String(keyValue.getValue());
                        String [] tagIds = StringUtils.split(tagIdStr, ',');
                        for (String tagId: tagIds) {
                            addToBitmap(position, Integer.valueOf(tagId), bitmaps);
                        }
                        // Add id lists only feed the bitmaps; continue skips the collection step
                        // below.
                        continue;
                    } else if(Bytes.compareTo(keyValue.getQualifier(),DEL_IDS_QUALIFIER) == 0){
                        int position = LemonRowKeys.readIdFromMappingRow(regionStartKey, actualRowKey);
                        String tagIdStr = new String(keyValue.getValue());
                        String [] tagIds = StringUtils.split(tagIdStr, ',');
                        for (String tagId: tagIds) {
                            addToBitmap(position, Integer.valueOf(tagId), bitmapsForDel);
                        }
                    }

                    // 尝试干掉重复数据
                    if(WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX.equals(prefix)) {
                        // Only cells whose key carries the tag host prefix are collected and
                        // written out.
                        kvSet.add(keyValue);
                        // 计算KeyValue的大小
                        curSize += keyValue.heapSize();
                    }

                }
                context.setStatus("Read " + kvSet.size() + " entries of " + kvSet.getClass()
                        + "(" + curSize + ")");
                // Write out the TreeSet
                int index = 0;
                // Cells are written under the row key without its prefix, to the tag host named
                // output.
                ImmutableBytesWritable rowKey = new ImmutableBytesWritable(actualRowKey);
                for (KeyValue kv : kvSet) {
                    System.out.println(prefix + "-- " + rowKey + "  ++-- " + kv);
                    mos.write(WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX ,rowKey, kv);
                    if (++index % 100 == 0)
                        context.setStatus("Wrote " + index);
                }

                if(iter.hasNext()) {
                    // Reset the kvSet for further content.
                    mos.write(WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX , null, null);
                }
            }

        }

        /**
         * If we generates bitmap on servers, we should dump bitmaps in memory
         * onto the file system.
         */
        protected void cleanup(Context context) throws IOException, InterruptedException {
            // Closing MultipleOutputs flushes and closes the named output writers.
            if (mos != null) {
                mos.close();
            }
            // A task that received no keys never ran init, so it has no partition id and writes no
            // bitmap files.
            if (partitionId != null && generateBitmap) {
                storeBitmap(context);
            }

        }

        /**
         * Both maps go under checkPointDir.tmp/<encoded region name>, the directory doMain renames
         * on success; add files and delete files differ only by their trailing flag.
         */
        private void storeBitmap(Context context) throws IOException {
            Configuration conf = context.getConfiguration();
            FileSystem fs = FileSystem.get(conf);
            String checkPointDir = conf.get(BUILDER_BMFILE_DIR);
            Path tmpPartitionIdPath = new Path(checkPointDir + ".tmp", partitionId);
            writeBitmap(fs, tmpPartitionIdPath, bitmaps, ADD_INFO);
            writeBitmap(fs, tmpPartitionIdPath, bitmapsForDel, DEL_INFO);
        }

        /**
         * Writes one file per tag id, naming it with tag id, timestamp and flag joined by dots:
         * tag 3 with time 1000 in the add map gives "3.1000.1". fs.create replaces an existing
         * file of that name, and each bitmap is stored in RoaringBitmap's serialized form.
         */
        private void writeBitmap(FileSystem fs, Path tmpPartitionIdPath, Map<Integer,RoaringBitmap> bitmaps, int delOrAdd) throws IOException {
            for (Map.Entry<Integer, RoaringBitmap> entry: bitmaps.entrySet()) {
                //tmpPartitionIdPath为tmp/encodedRegionName,子文件名字是tagID.时间.增删标记
                Path bmFilePath = new Path(tmpPartitionIdPath, String.valueOf(entry.getKey() + SPOT + time + SPOT + delOrAdd));
                FSDataOutputStream bmFileOs = fs.create(bmFilePath);
                try {
                    //bitmap的序列化方法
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
     * Reads lemon.loader.data.parser.class, falling back to the default from Configurations. It
     * returns the class only if it is a WelbevikDataIncParser type; an empty name, an unknown
     * class or a wrong type raises IOException. It runs at submission and in every mapper's setup.
     */
    private static Class<?> getDataParserClass(Configuration conf)
            throws IOException {
        String parserClassName = conf.get("lemon.loader.data.parser.class",
                Configurations.DefaultValues.INC_LOADER_DATA_PARSER_CLASS);
        System.out.println(parserClassName+"----------");

        if (StringUtils.isEmpty(parserClassName)) {
            throw new IOException("Can't be null or empty in option : " + "lemon.loader.data.parser.class");
        }

        Class<?> clazz = null;
        try {
            clazz = Class.forName(parserClassName);
        } catch (ClassNotFoundException e) {
            throw new IOException("Can't find user-defined data parser class.", e);
        }
        if (!WelbevikDataIncParser.class.isAssignableFrom(clazz)) {
            throw new IOException("Value in option " + "lemon.loader.data.parser.class" +
                    " must be a subclass of " + WelbevikDataParser.class.getName()
                    + ". Currently it's " + clazz.getName());
        }
        LOG.info("The data parser class is " + parserClassName);
        return clazz;
    }

    /**
     * 添加外部jar,主要是外部的DataParserClass
     * @param conf
     * @throws IOException
     */
    private static void addExtendJar(Configuration conf) throws IOException {
        // Checks the parser class through getDataParserClass and adds the jar containing it to the
        // job's dependency jars.
        TableMapReduceUtil.addDependencyJars(conf, getDataParserClass(conf));
    }

    /**
     * get tmp dir
     * @param path
     * @return
     */
    private static Path getTmpDir(Path path) {
        // Must give the same name as storeBitmap's checkPointDir + ".tmp", since doMain renames
        // and deletes the directory the reducers wrote.
        return new Path(path.toString() + ".tmp");
    }
    /**
     * Print usage
     *
     * @param errorMessage Can attach a message when error occurs.
     */
    private static void printUsage(String errorMessage) {
        System.err.println("ERROR: " + errorMessage);
        printUsage();
    }


    /**
     * Prints usage without error message.
     */
    private static void printUsage() {
        System.err.println("Usage: WelbevikStaticTagLoader [options]<TagHostGroupName> <InputDir> <OutputDir> ");
    }

    public static void main(final String[] args) throws Exception {
        boolean success = doMain(args);
        // Exit status 0 on success, 1 on failure.
        System.exit(success ? 0 : 1);
    }

    public static boolean doMain(final String[] args) throws IOException, InterruptedException, ClassNotFoundException {
        Configuration conf = HBaseConfiguration.create();
        // GenericOptionsParser applies generic Hadoop options such as -D settings to conf; the
        // remaining arguments are the positional ones.
        String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
        if (otherArgs.length < 3) {
            // 需要三个参数
            printUsage("Wrong number of parameters: " + args.length);
            System.exit(-1);
        }
        // Also sets the static checkPointDir that getTmpDir reads next.
        Job job = createSubmittableJob(conf, otherArgs);

        if (job == null) System.exit(-1);

        FileSystem fs = FileSystem.newInstance(conf);
        // The directory the reducers wrote into: <OutputDir>/incbitmap.tmp.
        Path tmpCheckPointDir = getTmpDir(checkPointDir);
        boolean success = true;
        try {
            success = job.waitForCompletion(true);
            // On success the tmp directory becomes checkPointDir, if a known tag wrote any; a
            // failed rename fails the run. On failure or exception the delete in the finally block
            // removes the tmp bitmaps.
            if (success && fs.exists(tmpCheckPointDir)) {
                //程序执行成功, 则rename新生成的bitmap
                success = fs.rename(tmpCheckPointDir, checkPointDir);
            }
        } finally {
            // delete all temporary files anyway
            fs.delete(tmpCheckPointDir, true);
        }
        // False when the job fails or when the rename fails.
        return success;

    }



}
