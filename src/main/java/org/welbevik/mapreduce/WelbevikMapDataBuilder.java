/*
 * Builds, for each region of a host group's tag zone table, a numbering of host rows plus one
 * bitmap per tag id marking which rows carry that tag. The mapper turns each row's family "I"
 * cells into integer tag ids and sends them, comma-joined, to the reducer inside a Put. Each
 * reducer numbers its rows from 1 in key order, sets that number in the bitmap of every tag the
 * row carries, and writes number-to-row-key cells as HFiles. When the reducer finishes, it
 * serializes its bitmaps under a ".tmp" sibling of a timestamped checkpoint directory, which main
 * renames into place only if the job succeeds. The static checkPointDir is set by
 * createSubmittableJob and read by main, so createSubmittableJob must run first.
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
import org.apache.hadoop.hbase.CellUtil;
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
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;
import org.allenex.common.HBaseUtils;
import org.allenex.common.LemonConstants;
import org.allenex.common.LemonRowKeys;
import org.allenex.common.WelbevikConstants;
import org.allenex.common.Utils;
import org.allenex.meta.MetaScanner;
import org.roaringbitmap.RoaringBitmap;
import org.welbevik.schema.Tag;

public class WelbevikMapDataBuilder {

  private final static Log LOG = LogFactory.getLog(WelbevikMapDataBuilder.class);

  private static final String NAME = "WelbevikMapDataBuilder";

  /**
   * Configuration key that carries the host group table name from the client to the tasks: the
   * mapper uses it to load tag metadata, the reducer to find the tag zone region.
   */
  private static final String BUILDER_HOSTGROUP_TABLENAME = "lemon.builder.taghostgroup.tablename";

  private static final String BUILDMAPFILE_SOURCE_TABLENAME = "lemon.buildmapfile.tagsource.tablename";

  /**
   * Configuration key that passes the checkpoint path to the reducers, because the static field
   * below is set only in the submitting process.
   */
  private static final String BUILDER_BMFILE_DIR = "lemon.builder.bmfile.dir";

  /**
   * Set by createSubmittableJob and used by main to find the temporary and final bitmap
   * directories; it stays null until createSubmittableJob has run.
   */
  private static Path checkPointDir = null;

  static class WelbevikMapDataMapper extends TableMapper<ImmutableBytesWritable, Put> {

    /**
     * Tag metadata loaded once per map task in setup and used by every map call to turn a
     * qualifier/value pair into a tag id.
     */
    private Map<String, Tag> tagIds = null;

    @Override
    protected void setup(Context context) throws IOException, InterruptedException {
      Connection connection = ConnectionFactory.createConnection(context.getConfiguration());
          MetaScanner scanner = new MetaScanner(connection);
      tagIds = scanner.scanCachableFieldsAsMap(context.getConfiguration().get(
          WelbevikMapDataBuilder.BUILDER_HOSTGROUP_TABLENAME));
      super.setup(context);
    }

    /**
     * Collects the tag IDs of a host row and emits them as a {@link Put} to
     * the reducer, which builds the bitmaps and the ID row keys.
     */
    @Override
    public void map(ImmutableBytesWritable row, Result values, Context context)
        throws IOException, InterruptedException {
      byte[] staticTagFamily = Bytes.toBytes("I");
      // Only family "I" gives tag ids. A row without that family (only dynamic tags) gives an
      // empty map here, and still takes an index as in WelbevikMapDataBuilder2.
      NavigableMap<byte[], byte[]> familyMap = values.getFamilyMap(staticTagFamily);
      int tagId;
      List<Integer> ids = new ArrayList<>();
      for (Map.Entry<byte[], byte[]> entry : familyMap.entrySet()) {
        tagId =
            Utils.getTagId(tagIds, Bytes.toString(entry.getKey()), Bytes.toString(entry.getValue()));
        if (tagId == -1) continue;
        ids.add(tagId);
      }

      // Example: ids [3, 17] become "3,17"; a row with no known tags gives an empty string, which
      // the reducer still numbers and writes.
      String value = StringUtils.join(ids, ',');
      Put put = new Put(values.getRow());
      put.addColumn(Bytes.toBytes("B"), WelbevikConstants.TAGZONE_QUALIFIER, // value
          Bytes.toBytes(value));

      context.write(row, put);
    }
  }

  static class WelbevikMapDataReducer extends
      Reducer<ImmutableBytesWritable, Mutation, ImmutableBytesWritable, KeyValue> {

    /**
     * Per-reducer row counter; getAndAdd returns the old value, so the first row reduced gets 1,
     * the next 2, and so on.
     */
    private AtomicInteger bitmapIndex = new AtomicInteger(1);

    /**
     * Bitmaps keyed by tag id, whose set positions are the row numbers from bitmapIndex; all are
     * held in memory until cleanup writes them.
     */
    private Map<Integer, RoaringBitmap> bitmaps = new HashMap<>();

    /**
     * Encoded name of the region this reducer writes to; it also marks whether init has run, and
     * cleanup uses it as the output subdirectory.
     */
    private String partitionId = null;

    private byte[] regionStartKey = null;

    @Override
    protected void reduce(ImmutableBytesWritable row, Iterable<Mutation> mutations, Context context)
        throws IOException, InterruptedException {
      init(row, context);
      // The number is taken before the early returns below, so a row whose Put lacks the "B" cell
      // still uses up a number and leaves a gap in the sequence.
      int currentIndex = bitmapIndex.getAndAdd(1);
      Iterator<Mutation> iter = mutations.iterator();
      // Only the first mutation for a key is read; the mapper writes one Put per row key.
      Put put = (Put) iter.next();
      if (put == null) return;
      List<Cell> cells = put.get(Bytes.toBytes("B"), WelbevikConstants.TAGZONE_QUALIFIER);
      if (cells == null || cells.isEmpty()) return;
      String tagIdStr = Bytes.toString(CellUtil.cloneValue(cells.get(0)));
      // Example: "3,17" sets this row's number in the bitmaps of tags 3 and 17; an empty string
      // splits to no ids, so no bit is set but the cell below is still written.
      String[] tagIds = StringUtils.split(tagIdStr, ',');
      for (String tagId : tagIds) {
        addToBitmap(currentIndex, Integer.valueOf(tagId));
      }

      byte[] newRowKey = LemonRowKeys.encodeRowKeyOfID2Key(regionStartKey, currentIndex);
      // The cell maps the region-prefixed row number back to the original host row key.
      KeyValue kv =
          new KeyValue(newRowKey, Bytes.toBytes("B"), WelbevikConstants.TAGZONE_QUALIFIER,
            row.get());
      context.write(new ImmutableBytesWritable(newRowKey), kv);
    }


    /**
     * Runs its lookup only on the first reduce call and looks up the region of the first row key,
     * so every later row in this task is taken to belong to the same region.
     */
    private void init(ImmutableBytesWritable row, Context context) throws IOException {
      if (partitionId == null) {
        Configuration conf = context.getConfiguration();
        String tableName = conf.get(BUILDER_HOSTGROUP_TABLENAME);
        Connection conn = ConnectionFactory.createConnection(conf);
        RegionLocator regionLocator =
            conn.getRegionLocator(TableName.valueOf(tableName + "_TAGZONE"));
        HRegionLocation regionLocation = regionLocator.getRegionLocation(row.get());
        if (regionLocation == null) {
          throw new IOException("Can't get region info in table " + tableName + " with rowkey="
              + Bytes.toString(row.get()));
        }
        partitionId = regionLocation.getRegionInfo().getEncodedName();
        byte[] startKey = regionLocation.getRegionInfo().getStartKey();
        // The first region has an empty start key, so a fixed prefix stands in for it.
        if (startKey == null || startKey.length == 0) {
          regionStartKey = LemonConstants.FIRST_SHARD_PREFIX;
        } else {
          regionStartKey = startKey;
        }

      }
    }

  @SuppressWarnings("resource")
  @Override
  protected void cleanup(Context context) throws IOException, InterruptedException {
    // A reducer whose region received no host rows has no bitmaps to write.
    if (partitionId == null) {
      return;
    }
    Configuration conf = context.getConfiguration();
    FileSystem fs = FileSystem.newInstance(conf);

    // Read from the configuration rather than the static field, which is never set in the task
    // process.
    String checkPointDir = conf.get(BUILDER_BMFILE_DIR);
    // Files go to <checkpoint>.tmp/<encoded region name>/<tag id>, which main later renames to the
    // checkpoint directory.
    Path tmpPartitionIdPath = new Path(checkPointDir + ".tmp", partitionId);

    for (Map.Entry<Integer, RoaringBitmap> entry : bitmaps.entrySet()) {
      Path bmFilePath = new Path(tmpPartitionIdPath, String.valueOf(entry.getKey()));
      FSDataOutputStream bmFileOs = fs.create(bmFilePath);
      try {
        entry.getValue().serialize(bmFileOs);
      } finally {
        if (bmFileOs != null) bmFileOs.close();
      }
    }

  }

    /**
     * Creates the bitmap for a tag the first time it is seen; if a row lists the same tag twice,
     * its position is set only once.
     */
    private void addToBitmap(int position, int tagId) throws IOException {
      RoaringBitmap bitmap = bitmaps.get(tagId);
      if (bitmap == null) {
        bitmap = new RoaringBitmap();
        bitmaps.put(tagId, bitmap);
      }
      bitmap.add(position);
    }
  }

  public static Job createSubmittableJob(Configuration conf, String[] args) throws IOException {
    // args[0] is the host group table name and args[1] is the HFile output directory; main checks
    // that both are present.
    String tagHostGroupName = args[0];
    String outputDir = args[1];

    conf.set(BUILDER_HOSTGROUP_TABLENAME, tagHostGroupName);

    // Example: with lemon.data.root unset and table "hg", the path is /lemon/hg/<current
    // milliseconds>, so each run gets its own directory.
    checkPointDir =
        new Path(new Path(conf.get("lemon.data.root", "/lemon"),
            tagHostGroupName), String.valueOf(System.currentTimeMillis()));

    conf.set(BUILDER_BMFILE_DIR, checkPointDir.toString());

    Job job = new Job(conf, NAME + "_" + tagHostGroupName);
    job.setJarByClass(WelbevikMapDataBuilder.class);

    Scan scan = new Scan();
    // A full-table scan for MapReduce would otherwise push every block it reads into the region
    // servers' block cache.
    scan.setCacheBlocks(false);

    TableMapReduceUtil.initTableMapperJob(tagHostGroupName, scan, WelbevikMapDataMapper.class,
        ImmutableBytesWritable.class, Put.class, job);

    Path outputDirPath = new Path(outputDir);
    FileOutputFormat.setOutputPath(job, outputDirPath);

    String partitionTable = HBaseUtils.getTagZoneTableName(tagHostGroupName);
    // Uses the tag zone table's regions to set the reducer count and the key partitioning, so each
    // reducer gets the keys of one region; it also picks a default reducer for Put values.
    HFileOutputFormat2.configureIncrementalLoad(job, new HTable(conf, TableName
        .valueOf(partitionTable)));
    // Must come after configureIncrementalLoad, which would otherwise leave its own Put reducer in
    // place of this one.
    job.setReducerClass(WelbevikMapDataReducer.class);

    return job;
  }

  /**
   * Get TMP dir in a given path.
   */
  private static Path getTmpDir(Path path) {
    // Adds the same ".tmp" suffix that the reducers use in cleanup, so main renames exactly the
    // directory the tasks wrote.
    return new Path(path.toString() + ".tmp");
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
    System.err
        .println("Usage: " + NAME + " [options] <TagHostGroupName> <OutputDir> ");
    System.err
        .println("For performance consider the following options:\n"
            + "-Dhbase.client.scanner.caching=100\n"
            + "-Dmapreduce.map.speculative=false");
  }

  public static void main(String[] args) throws Exception {

    Configuration conf = HBaseConfiguration.create();

    String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
    // Both positional arguments are required; createSubmittableJob indexes args[0] and args[1]
    // without checking.
    if (otherArgs.length < 2) {
      printUsage("Wrong number of parameters: " + otherArgs.length);
      System.exit(-1);
    }

    // create a job
    Job job = createSubmittableJob(conf, otherArgs);
    if (job == null) System.exit(-1);

    FileSystem fs = FileSystem.newInstance(conf);
    Path tmpCheckPointDir = getTmpDir(checkPointDir);
    boolean success = true;
    try {
      success = job.waitForCompletion(true);
      if (success) {
        // Bitmaps become visible at the checkpoint path only after the whole job succeeds.
        fs.rename(tmpCheckPointDir, checkPointDir);
      }
    } finally {
      // After a successful rename the temporary path is already gone; after a failed job or an
      // exception this removes any partial bitmap files.
      fs.delete(tmpCheckPointDir, true);
    }

    System.exit(success ? 0 : 1);
  }

}
