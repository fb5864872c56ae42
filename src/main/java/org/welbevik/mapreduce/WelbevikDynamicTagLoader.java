/*
 * Turns lines of text into bulk-load HFile data for two tables, using a parser class chosen in the
 * configuration. The mapper emits two kinds of Puts, each keyed by a prefix that marks its
 * destination. Forward Puts go to the tag host group table as id, tag name and extended info.
 * Posting Puts go to the tag zone table, keyed by zone start key plus tag name, with the host's
 * internal position as the qualifier. The reducer strips the prefix and, for host rows, writes
 * sorted KeyValues in memory-bounded batches. For zone rows it merges all positions of one key
 * into one RoaringBitmap cell. createSubmittableJob passes the table names to the mapper through
 * the configuration and routes reducers by the combined zone start keys.
 */
package org.welbevik.mapreduce;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.KeyValueUtil;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat2;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormatProxy;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.util.Bytes;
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
import org.allenex.common.Configurations;
import org.allenex.common.HBaseUtils;
import org.allenex.common.LemonConstants;
import org.allenex.common.LemonRowKeys;
import org.allenex.common.WelbevikConstants;
import org.allenex.common.Utils;
import org.roaringbitmap.RoaringBitmap;
import org.welbevik.client.TagHostTable;

/**
 * Loads dynamic tags from text input into HFiles:
 * <ol>
 * <li>The forward index : written out directly to the tag host group table</li>
 * <li>The reverse index : gathered per tag zone row into a bitmap of positions</li>
 * </ol>
 */
public class WelbevikDynamicTagLoader {
    private static final Log LOG = LogFactory.getLog(WelbevikDynamicTagLoader.class);

    private final static String NAME = "WelbevikDynamicTagLoader";
    /**
     * Configuration keys that carry the two table names from createSubmittableJob to the mapper's
     * setup.
     */
    private static final String BUILDER_TAGZONE_TABLENAME = "lemon.builder.tagzone.tablename";
    private static final String BUILDER_TAGHOSTGROUP_TABLENAME = "lemon.builder.taghostgroup.tablename";

    /**
     * Mapper
     */
    static class WelbevikDynamicTagMapper extends Mapper<LongWritable, Text, ImmutableBytesWritable, Put> {
        /**
         * Start keys of the tag zone table's regions, filled in setup; getStartKeyByRow scans them
         * expecting ascending order and stops at the first key past the row.
         */
        private byte[][] startKeys = null;
        private Connection connection;

        /**
         * Maps an id string to the integer position that becomes the posting's qualifier and, in
         * the reducer, a bitmap bit.
         */
        private TagHostTable tagHostTable;

        private WelbevikDataParser dataParser = null;

        /**
         * Resolves the configured parser class through getDataParserClass, so the same checks run
         * as at job creation, then builds it with its no-arg constructor; instantiation failures
         * surface as IOException.
         */
        private void setUpDataParser(Configuration conf) throws IOException {
            Class<?> dataParserClass;

            dataParserClass = getDataParserClass(conf);

            try {
                dataParser = (WelbevikDataParser) dataParserClass.newInstance();
            } catch (InstantiationException e) {
                throw new IOException("Can't find user-defined data parser class.", e);
            } catch (IllegalAccessException e) {
                throw new IOException("Can't find user-defined data parser class.", e);
            }
        }

        protected void setup(Context context) throws IOException, InterruptedException {
            // The connection stays open for the whole task because tagHostTable uses it on every
            // map call; cleanup closes it.
            connection = ConnectionFactory.createConnection(context.getConfiguration());

            String tagHostGroup = context.getConfiguration().get(BUILDER_TAGHOSTGROUP_TABLENAME);
            String tagZoneName = context.getConfiguration().get(BUILDER_TAGZONE_TABLENAME);

            tagHostTable = new TagHostTable(tagHostGroup, connection);

            // Only the locator is closed here; the start keys array stays in the field.
            try (RegionLocator regionLocator = connection.getRegionLocator(TableName.valueOf(tagZoneName))) {
                startKeys = regionLocator.getStartKeys();
            }

            setUpDataParser(context.getConfiguration());
        }

        /**
         * Release the resources
         */
        protected void cleanup(Context context) throws IOException, InterruptedException {
            if (connection != null) {
                connection.close();
            }

            super.cleanup(context);
        }

        /**
         * Returns the start key of the region that would hold row: the last start key not greater
         * than row. Example: start keys "", "g", "p" and row "k" give "g", since "p" > "k" ends
         * the scan. Row "a" matches only the empty key.
         */
        private byte[] getStartKeyByRow(final byte[] row) {
            // With no start keys the result is the empty array, not FIRST_SHARD_PREFIX.
            if (startKeys == null || startKeys.length == 0) {
                return HConstants.EMPTY_BYTE_ARRAY;
            }

            byte[] startKey = null;
            for (byte[] sk : startKeys) {
                int ret = Bytes.compareTo(sk, row);
                if (ret <= 0) {
                    startKey = sk;
                } else {
                    break;
                }
            }

            // The first region's empty start key is replaced by FIRST_SHARD_PREFIX, so posting
            // rows of that zone still carry a non-empty zone part.
            if (startKey == null || startKey.length == 0) {
                return LemonConstants.FIRST_SHARD_PREFIX;
            }

            return startKey;
        }

        /**
         * Forward index cell: row is the id, qualifier the tag name, value the extended info.
         */
        private void writeTagHostInfo(Context context, byte[] idBytes, byte[] tagName, byte[] tagExtendInfo)
                throws IOException, InterruptedException {
            Put tagInfoPut = new Put(idBytes);
            tagInfoPut.addColumn(WelbevikConstants.TAGHOST_DYNAMIC_FAMILY_BT, tagName, tagExtendInfo);
            // reduce strips TAGHOST_TMPDATA_PREFIX_BYTES.length from every key, including zone
            // keys, so both prefixes must have the same length.
            byte[] newKey = Bytes.add(WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX_BYTES, idBytes);
            context.write(new ImmutableBytesWritable(newKey), tagInfoPut);
        }

        /**
         * One Put per posting, holding only the position; the reducer folds all Puts with the same
         * row key into one bitmap.
         */
        private void writeTagZoneInfo(Context context, int position, byte[] tagName, byte[] tagZoneStartKey)
                throws IOException, InterruptedException {
            byte[] rowKey = LemonRowKeys.encodeRowKeyForPosting(tagZoneStartKey, tagName);
            Put put = new Put(rowKey);
            // Bytes.toBytes(int) gives 4 big-endian bytes, which parseDynamicTag reads back with
            // Bytes.toInt.
            put.addColumn(WelbevikConstants.TAGZONE_DYNAMIC_FAMILY_BT, Bytes.toBytes(position),
                    HConstants.EMPTY_BYTE_ARRAY);

            byte[] newKey = Bytes.add(WelbevikToolConstants.TAGZONE_TMPDATA_PREFIX_BYTES, rowKey);
            context.write(new ImmutableBytesWritable(newKey), put);
        }

        /**
         * Write a row of forward index and several rows of reverse index(actually gather the same key to only one row)
         * 
         * The reverse index uses the two level key structure:
         * first level is zone start key, second level is key, third level is positions
         * 
         */
        private void writeDynamicTagInfo(Context context, byte[] idBytes, Map<String, String> values, int position,
                byte[] tagZoneStartKey) throws IOException, InterruptedException {
            if (values == null) {
                return;
            }

            // Every tag produces one forward cell and one posting Put. The same tag name on many
            // ids in one zone yields the same posting row key, so these Puts meet in a single
            // reduce call.
            for (Map.Entry<String, String> entry : values.entrySet()) {
                byte[] tagName = Bytes.toBytes(entry.getKey());
                byte[] tagValue = Bytes.toBytes(entry.getValue());

                writeTagHostInfo(context, idBytes, tagName, tagValue);
                writeTagZoneInfo(context, position, tagName, tagZoneStartKey);
            }
        }

        @Override
        protected void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
            String line = value.toString();
            // A null map from the parser drops the whole line.
            Map<String, Map<String, String>> tagIdVsValues = dataParser.parseInputValue(line);
            if (tagIdVsValues == null) {
                return;
            }

            for (Map.Entry<String, Map<String, String>> entry : tagIdVsValues.entrySet()) {
                byte[] idBytes = Bytes.toBytes(entry.getKey());

                int position = tagHostTable.getInternalTagHostID(entry.getKey());
                // The id's raw bytes are located among the tag zone region start keys, and that
                // start key becomes the leading part of the posting row key.
                byte[] regionStartKey = getStartKeyByRow(idBytes);

                // Write forward and reverse index
                writeDynamicTagInfo(context, idBytes, entry.getValue(), position, regionStartKey);
            }
        }
    }

    /**
     * Reducer
     */
    static class WelbevikDynamicTagReducer extends
            Reducer<ImmutableBytesWritable, Put, ImmutableBytesWritable, KeyValue> {
        /**
         * Read once per task in init from lemon.loader.delete.old.host.info.
         */
        private boolean delOldHostInfo = false;
        /**
         * Positions gathered for the current zone row within one reduce call; null means none yet,
         * and writeDynamicBitmap resets it.
         */
        private RoaringBitmap dynamicBitmap = null;
        /**
         * Fixed once per task, one millisecond before init ran, and used for every DeleteFamily
         * marker this task writes; such a marker covers cells with timestamps up to this value.
         */
        private long currTime;

        /**
         * Created in the first reduce call and closed in cleanup.
         */
        private MultipleOutputs<ImmutableBytesWritable, KeyValue> mos;

        /**
         * Only the first call does any work, because mos is non-null afterwards.
         */
        private void init(String prefix, byte[] actualRowKey, Context context) throws IOException {
            if (mos == null) {
                // By default the old host data is kept.
                delOldHostInfo = context.getConfiguration().getBoolean("lemon.loader.delete.old.host.info", false);
                currTime = System.currentTimeMillis() - 1;
                mos = new MultipleOutputs(context);
            }
        }

        private void delOldHostInfo(String prefix, byte[] rowKey, TreeSet<KeyValue> kvSet) throws IOException,
                InterruptedException {
            // Markers go only on host rows, and only when deletion is enabled.
            if (!delOldHostInfo || !prefix.equals(WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX)) {
                return;
            }

            // The marker over the host row's dynamic family goes into kvSet, so it is written in
            // sorted position with that row's other cells. It is added again for each batch.
            KeyValue deleteKv = new KeyValue(rowKey, WelbevikConstants.TAGHOST_DYNAMIC_FAMILY_BT, null, currTime,
                    KeyValue.Type.DeleteFamily);
            kvSet.add(deleteKv);
        }

        /**
         * Only cells in the tag zone dynamic family count. Each qualifier is decoded as an int and
         * added to the bitmap, so duplicate positions collapse into one bit.
         */
        private void parseDynamicTag(Put put) throws IOException {
            List<Cell> cells = put.getFamilyCellMap().get(WelbevikConstants.TAGZONE_DYNAMIC_FAMILY_BT);
            if (cells == null || cells.isEmpty()) {
                return;
            }

            for (Cell cell : cells) {
                int position = Bytes.toInt(CellUtil.cloneQualifier(cell));
                System.out.println(Bytes.toString(put.getRow()) + "=" + position);

                if (dynamicBitmap == null) {
                    dynamicBitmap = new RoaringBitmap();
                }

                dynamicBitmap.add(position);
            }
        }

        private void writeDynamicBitmap(Context context, byte[] actualRowKey) throws IOException, InterruptedException {
            // Host rows never fill the bitmap, so for them this returns at once.
            if (dynamicBitmap == null) {
                return;
            }

            ImmutableBytesWritable bitmapRow = new ImmutableBytesWritable(actualRowKey);

            // The family delete is written before the bitmap cell because, with its null
            // qualifier, it sorts ahead of a qualified cell in the same row and family. Older
            // postings in that family of the row are hidden and replaced by the full bitmap.
            KeyValue deleteKv = new KeyValue(actualRowKey, WelbevikConstants.TAGZONE_DYNAMIC_FAMILY_BT, null, currTime,
                    KeyValue.Type.DeleteFamily);
            mos.write(WelbevikToolConstants.TAGZONE_TMPDATA_PREFIX, bitmapRow, deleteKv);

            KeyValue kv = new KeyValue(actualRowKey, WelbevikConstants.TAGZONE_DYNAMIC_FAMILY_BT,
                    WelbevikConstants.TAGZONE_QUALIFIER, Utils.encodeBitmap(dynamicBitmap));
            mos.write(WelbevikToolConstants.TAGZONE_TMPDATA_PREFIX, bitmapRow, kv);

            // Cleared so the next reduce call, for another row, starts empty.
            dynamicBitmap = null;
        }

        /**
         * Write all sorted key-values of one rowkey to different HFiles
         */
        protected void reduce(ImmutableBytesWritable row, Iterable<Put> puts, Context context) throws IOException,
                InterruptedException {
            // Drops the destination prefix. Example: a key of prefix + "abc" gives actualRowKey
            // "abc" and prefix as the string of the leading bytes.
            byte[] actualRowKey = Bytes.copy(row.get(), WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX_BYTES.length, row
                    .get().length - WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX_BYTES.length);
            String prefix = Bytes.toString(row.get(), 0, WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX_BYTES.length);
            init(prefix, actualRowKey, context);

            // Largest summed KeyValue heap size held in one sorted batch; the default 1L << 30 is
            // 1073741824 bytes.
            long threshold = context.getConfiguration().getLong("putsortreducer.row.threshold", 1L << 30);
            Iterator<Put> iter = puts.iterator();
            while (iter.hasNext()) {
                // The key is fixed for one reduce call, so the prefix and the branch taken are the
                // same on every pass. The host branch drains the iterator in batches; the zone
                // branch consumes one Put per pass.
                if (WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX.equals(prefix)) {
                    TreeSet<KeyValue> kvSet = new TreeSet<KeyValue>(KeyValue.COMPARATOR);

                    // stop at the end or the RAM threshold
                    long curSize = 0;
                    // The check runs only before each Put, so the Put that crosses the threshold
                    // is still added whole and a batch can exceed it by one Put.
                    while (iter.hasNext() && curSize < threshold) {
                        Put p = iter.next();
                        for (List<Cell> cells : p.getFamilyCellMap().values()) {
                            for (Cell cell : cells) {
                                KeyValue kv = KeyValueUtil.ensureKeyValue(cell);
                                kvSet.add(kv);
                                curSize += kv.heapSize();
                            }
                        }
                    }

                    delOldHostInfo(prefix, actualRowKey, kvSet);
                    context.setStatus("Read " + kvSet.size() + " entries of " + kvSet.getClass() + "(" + curSize + ")");

                    int index = 0;
                    ImmutableBytesWritable rowKey = new ImmutableBytesWritable(actualRowKey);
                    // Cells go out in KeyValue.COMPARATOR order, which HFile writers require
                    // within a file.
                    for (KeyValue kv : kvSet) {
                        mos.write(prefix, rowKey, kv);
                        if (++index % 100 == 0)
                            context.setStatus("Wrote " + index);
                    }

                    // if have more data, insert nothing to write out current KeyValues
                    // mostly case, it also means the RAM threshold
                    if (iter.hasNext()) {
                        mos.write(prefix, null, null);
                    }
                } else if (WelbevikToolConstants.TAGZONE_TMPDATA_PREFIX.equals(prefix)) {
                    // Each posting Put adds its positions to the shared bitmap; the bitmap is
                    // written only after every Put for this key has been read.
                    Put p = iter.next();
                    parseDynamicTag(p);
                }
            }

            // Runs once per reduce call, after all values, so each zone row gets exactly one
            // bitmap cell.
            writeDynamicBitmap(context, actualRowKey);

        }

        protected void cleanup(Context context) throws IOException, InterruptedException {
            if (mos != null) {
                // Closing MultipleOutputs closes the record writers it opened for the named
                // outputs.
                mos.close();
            }
        }
    }

    /**
     * Job configuration.
     */

    public static Job createSubmittableJob(Configuration conf, String[] args) throws IOException {
        // Expects at least three positional arguments: group name, input directory and output
        // directory; doMain checks the count.
        String tagHostGroupName = args[0];
        String inputDir = args[1];
        String outputDir = args[2];
        String tagZoneTable = HBaseUtils.getTagZoneTableName(tagHostGroupName);

        /*
         * TagHostTable name and TagZoneTable name
         */
        conf.set(BUILDER_TAGHOSTGROUP_TABLENAME, tagHostGroupName);
        conf.set(BUILDER_TAGZONE_TABLENAME, tagZoneTable);

        // Also validates the parser class through getDataParserClass, so a missing or wrongly
        // typed parser fails job creation before submission.
        addExtendJar(conf);

        Job job = Job.getInstance(conf, NAME + "_" + tagHostGroupName);
        job.setJarByClass(WelbevikDynamicTagMapper.class);

        FileInputFormat.setInputPaths(job, inputDir);
        job.setInputFormatClass(TextInputFormat.class);

        job.setMapperClass(WelbevikDynamicTagMapper.class);
        job.setMapOutputKeyClass(ImmutableBytesWritable.class);
        job.setMapOutputValueClass(Put.class);

        try (Connection connection = ConnectionFactory.createConnection(conf);
                HTable table = (HTable) connection.getTable(TableName.valueOf(tagZoneTable));) {
            // configureIncrementalLoad also sets the reducer, partitioner, reduce count and output
            // format. The calls that follow must come after it, or its settings would replace
            // theirs.
            HFileOutputFormat2.configureIncrementalLoad(job, table, table.getRegionLocator());
        }

        // determine the reducer by tag kv zone start keys
        try (Connection conn = ConnectionFactory.createConnection(conf)) {
            List<ImmutableBytesWritable> splitPoints = Utils.getCombineStartKeys(conn, tagHostGroupName, tagZoneTable);
            // One reduce task per split point, so each reducer's output covers one range of the
            // combined start keys.
            job.setNumReduceTasks(splitPoints.size());
            HFileOutputFormatProxy.configurePartitioner(job, splitPoints);
        }

        // The reducer writes only through mos, never through context.write.
        job.setOutputFormatClass(MultiTableOutputFormat.class);

        // Named outputs "1" and "2" match the key prefixes the reducer tests.
        // WelbevikLoadIncrementalHFiles loads subdirectory 1 into the tag host group table and 2
        // into the tag zone table.
        MultipleOutputs.addNamedOutput(job, WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX, MultiTableOutputFormat.class, ImmutableBytesWritable.class,
                KeyValue.class);
        MultipleOutputs.addNamedOutput(job, WelbevikToolConstants.TAGZONE_TMPDATA_PREFIX, MultiTableOutputFormat.class, ImmutableBytesWritable.class,
                KeyValue.class);

        job.setReducerClass(WelbevikDynamicTagReducer.class);

        Path outputPath = new Path(outputDir);
        FileOutputFormat.setOutputPath(job, outputPath);

        return job;
    }

    /**
     * Called twice: at job creation, through addExtendJar, and in every mapper's setup. It checks
     * that the name is non-empty, that the class loads, and that the class extends
     * WelbevikDataParser.
     */
    private static Class<?> getDataParserClass(Configuration conf) throws IOException {
        String parserClassName = conf.get("lemon.loader.data.parser.class",
                Configurations.DefaultValues.LOADER_DATA_PARSER_CLASS);
        if (StringUtils.isEmpty(parserClassName)) {
            throw new IOException("Can't be null or empty in option : lemon.loader.data.parser.class");
        }

        Class<?> clazz = null;

        try {
            clazz = Class.forName(parserClassName);
        } catch (ClassNotFoundException e2) {
            throw new IOException("Can't find user-defined data parser class.", e2);
        }

        if (!WelbevikDataParser.class.isAssignableFrom(clazz)) {
            throw new IOException("Value in option lemon.loader.data.parser.class"
                    + " must be a subclass of " + WelbevikDataParser.class.getName() + ". Currently it's "
                    + clazz.getName());
        }

        LOG.info("The data parser class is " + parserClassName);

        return clazz;
    }

    private static void addExtendJar(Configuration conf) throws IOException {
        // Add extend jar
        TableMapReduceUtil.addDependencyJars(conf, new Class[] { getDataParserClass(conf) });
    }

    /*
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
        System.err.println("Usage: " + NAME + " [options]" + "<TagHostGroupName> <InputDir> <OutputDir> ");
    }

    public static boolean doMain(String[] args) throws Exception {

        Configuration conf = HBaseConfiguration.create();
        // GenericOptionsParser applies options such as -D to conf and leaves only the positional
        // arguments.
        String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
        if (otherArgs.length < 3) {
            printUsage("Wrong number of parameters: " + args.length);
            System.exit(-1);
        }

        Job job = createSubmittableJob(conf, otherArgs);
        if (job == null) {
            return false;
        }
        // true prints job progress while blocking until the job ends.
        return job.waitForCompletion(true);
    }

    /**
     * Main entry point.
     * 
     * @param args The command line parameters.
     * @throws Exception When running the job fails.
     */
    public static void main(String[] args) throws Exception {
        boolean success = doMain(args);
        System.exit(success ? 0 : 1);
    }

}
