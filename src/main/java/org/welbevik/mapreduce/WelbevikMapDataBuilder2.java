/*
 * Numbers the rows of a host group table within each region of its tag zone table and writes
 * key-to-number cells for them as HFiles. The mapper scans only the first cell of each row and
 * sends the row key on with an empty Put, so no cell data reaches the reducer. Each reducer finds,
 * on its first call, the start key of the region its keys fall in. It then gives rows 1, 2, 3 and
 * so on in key order, storing for each the number under a key built from that start key and the
 * original row key. WelbevikMapDataBuilder's reducer counts rows the same way but keys its cells
 * by the number and stores the row key as the value.
 */
package org.welbevik.mapreduce;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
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
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FirstKeyOnlyFilter;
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

public class WelbevikMapDataBuilder2 {

  private final static Log LOG = LogFactory.getLog(WelbevikMapDataBuilder2.class);

  private static final String NAME = "WelbevikMapDataBuilder2";

  /**
   * Configuration key that carries the table name to the reducers, which use it to find the tag
   * zone region.
   */
  private static final String BUILDER_HOSTGROUP_TABLENAME = "lemon.builder.taghostgroup.tablename";

  static class WelbevikMapDataMapper extends TableMapper<ImmutableBytesWritable, Put> {

    /**
     * Actually, the mapper does nothing but generates {@link Put} to
     * the reducer. The reducer will do the creation of each host group's ID.
     */
    @Override
    public void map(ImmutableBytesWritable row, Result values, Context context)
        throws IOException, InterruptedException {

      Put put = new Put(values.getRow());
      // The empty value is never read; the reducer uses only the key this Put is written under.
      put.addColumn(Bytes.toBytes("B"), WelbevikConstants.TAGZONE_QUALIFIER, Bytes.toBytes(""));
      context.write(row, put);
    }
  }

  static class WelbevikMapDataReducer extends
      Reducer<ImmutableBytesWritable, Mutation, ImmutableBytesWritable, KeyValue> {

    /**
     * Per-reducer counter starting at 1; it counts each distinct row key once, however many values
     * the key has.
     */
    private AtomicInteger bitmapIndex = new AtomicInteger(1);

    /**
     * Null until checkRegionStartKey runs, so it also records whether the lookup has been done.
     */
    private byte[] regionStartKey = null;

    @Override
    protected void reduce(ImmutableBytesWritable row, Iterable<Mutation> mutations, Context context)
        throws IOException, InterruptedException {
      checkRegionStartKey(row, context);

      // The key combines the region's start key with the original row key, so the lookup goes from
      // host row key to number.
      byte[] newRowKey = LemonRowKeys.encodeRowKeyOfKey2ID(regionStartKey, row.get());
      KeyValue kv =
          new KeyValue(newRowKey, Bytes.toBytes("B"), WelbevikConstants.TAGZONE_QUALIFIER,
            Bytes.toBytes(bitmapIndex.getAndAdd(1)));
      context.write(new ImmutableBytesWritable(newRowKey), kv);
    }

    /**
     * Looks up the region only for the first row key a reducer sees and reuses its start key for
     * all later rows in that task.
     */
    private void checkRegionStartKey(ImmutableBytesWritable row, Context context)
        throws IOException {
      if (regionStartKey == null) {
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
        byte[] startKey = regionLocation.getRegionInfo().getStartKey();
        // The first region has an empty start key, so a fixed prefix stands in for it in every
        // key.
        if (startKey == null || startKey.length == 0) {
          regionStartKey = LemonConstants.FIRST_SHARD_PREFIX;
        } else {
          regionStartKey = startKey;
        }

      }
    }

  }


  public static Job createSubmittableJob(Configuration conf, String[] args) throws IOException {
    String tableName = args[0];
    String outputDir = args[1];

    conf.set(BUILDER_HOSTGROUP_TABLENAME, tableName);

    Job job = new Job(conf, NAME + "_" + tableName);
    job.setJarByClass(WelbevikMapDataBuilder2.class);

    Scan scan = new Scan();
    scan.setCacheBlocks(false);
    
    // The mapper needs only the row key, so returning just the first cell of each row cuts the
    // data scanned and shipped.
    Filter keyOnly = new FirstKeyOnlyFilter();
    scan.setFilter(keyOnly);

    TableMapReduceUtil.initTableMapperJob(tableName, scan, WelbevikMapDataMapper.class,
        ImmutableBytesWritable.class, Put.class, job);

    Path outputDirPath = new Path(outputDir);
    FileOutputFormat.setOutputPath(job, outputDirPath);

    String partitionTable = HBaseUtils.getTagZoneTableName(tableName);
    // Partitions the map output by the tag zone table's regions, giving one reducer per region,
    // and picks a default reducer for Put values.
    HFileOutputFormat2.configureIncrementalLoad(job, new HTable(conf, TableName
        .valueOf(partitionTable)));
    // Must come after configureIncrementalLoad, which would otherwise leave its own Put reducer in
    // place of this one.
    job.setReducerClass(WelbevikMapDataReducer.class);

    return job;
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
    if (otherArgs.length < 2) {
      printUsage("Wrong number of parameters: " + otherArgs.length);
      System.exit(-1);
    }

    // create a job
    Job job = createSubmittableJob(conf, otherArgs);
    if (job == null) System.exit(-1);

    boolean success = true;
      // Waits for the job with progress shown; an exception here leaves main without reaching
      // System.exit.
      success = job.waitForCompletion(true);

    // Exits 0 on success and 1 on failure; the HFiles stay in the output directory and are not
    // loaded into the table here.
    System.exit(success ? 0 : 1);
  }

}
