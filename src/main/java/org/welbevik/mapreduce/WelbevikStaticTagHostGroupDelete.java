/*
 * Builds and runs a MapReduce job that scans the tag zone table and emits DeleteColumn cells as
 * HFiles under a given output directory. The query condition is built from the tags that the
 * delete element selects, and the cells go into the tag host rows listed for the internal IDs that
 * match. doMain checks the element against the host group's tag metadata. createSubmittableJob
 * then stores the table names and the element in the Configuration, where
 * DeleteHostGroupTagMapper.setup reads them back. Each map task opens its own Connection in setup
 * and closes it in cleanup. DeleteHostGroupTagReducer only sorts each row's cells before they are
 * written.
 */
package org.welbevik.mapreduce;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.HTable;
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
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.util.GenericOptionsParser;
import org.allenex.common.HBaseUtils;
import org.allenex.common.WelbevikConstants;
import org.allenex.common.Utils;
import org.allenex.meta.MetaScanner;
import org.welbevik.client.QueryRequest;
import org.welbevik.client.QueryResult;
import org.welbevik.ipc.WelbevikClient;
import org.welbevik.schema.Tag;

public class WelbevikStaticTagHostGroupDelete {

    /**
     * Logs under WelbevikStaticTagDelete's name, so this job's messages appear with that tool's.
     */
    private static final Log LOG = LogFactory.getLog(WelbevikStaticTagDelete.class.getName());
    private final static String NAME = "WelbevikStaticTagHostGroupDelete";
    /**
     * Configuration keys that carry the table names and delete element from createSubmittableJob
     * to each map task's setup.
     */
    private static final String BUILDER_TAGZONE_TABLENAME = "lemon.builder.tagzone.tablename";
    private static final String BUILDER_TAGHOSTGROUP_TABLENAME = "lemon.builder.taghostgroup.tablename";
    private static final String BUILDER_DELETE_TAG_INFO = "lemon.builder.delete.tag.info";
    /**
     * Optional per-task query limit; setup falls back to Integer.MAX_VALUE when it is unset.
     */
    private static final String QUERY_LIMIT_SIZE_PER_REGION = "lemon.query.limit.size.per.region";
    /**
     * Separator used both to join tag entries into the query condition and to split that condition
     * back into column qualifiers.
     */
    private static final String TAG_QUERY_JOIN_OR = " OR ";
    private static final String QUERY_CONDITION_INIT = "";
    /**
     * Positions among the arguments left after GenericOptionsParser strips Hadoop options; the
     * third is the HFile output directory.
     */
    private static final int TAG_HOST_GROUP_ARGS_INDEX = 0;
    private static final int DELETE_TAG_INFO_ARGS_INDEX = 1;
    private static final int DELETE_HFILE_OUTPUT_DIR_ARGS_INDEX = 2;

    public static class DeleteHostGroupTagMapper extends
	    TableMapper<ImmutableBytesWritable, KeyValue> {
	/**
	 * Column qualifiers to delete, filled from the query condition by setDeleteColumns.
	 */
	private List<byte[]> deleteColumns = new ArrayList<byte[]>();
	private Connection connection;
	private String tagHostGroup;
	private String tagZoneName;
	@SuppressWarnings("unused")
    private String tagSourceName;
	private MetaScanner scanner;
	private int queryLimitSize;
	/**
	 * Static, so it is shared by mapper instances in the same JVM; each setup overwrites it from
	 * the configuration.
	 */
	private static String deleteTagInfo;
	private RegionLocator regionLocator = null;

	@Override
	protected void setup(Mapper.Context context) throws IOException, InterruptedException {
	    connection = ConnectionFactory.createConnection(context.getConfiguration());
	    tagHostGroup = context.getConfiguration().get(BUILDER_TAGHOSTGROUP_TABLENAME);
	    tagZoneName = context.getConfiguration().get(BUILDER_TAGZONE_TABLENAME);

	    scanner = new MetaScanner(connection);
	    // The locator is for the tag zone table, the same table the job scans, so the row key
	    // passed to map lies in one of its regions.
	    regionLocator = connection.getRegionLocator(TableName.valueOf(tagZoneName));
	    deleteTagInfo = context.getConfiguration().get(BUILDER_DELETE_TAG_INFO);
	    queryLimitSize = context.getConfiguration().getInt(QUERY_LIMIT_SIZE_PER_REGION,
		    Integer.MAX_VALUE);
	}

	@Override
	public void map(ImmutableBytesWritable row, Result value, Context context) throws IOException,
		InterruptedException {
	    generateTagHostDelete(row.get(), context);
	}

	/**
	 * Replaces Mapper's default loop: only the split's first record reaches map, so each task
	 * queries once however many rows its split holds. cleanup runs in finally, so the Connection
	 * is closed even if map throws.
	 */
	public void run(Context context) throws IOException, InterruptedException {
	    setup(context);
	    try {
		if (context.nextKeyValue()) {
		    map(context.getCurrentKey(),
			context.getCurrentValue(), context);
		}
	    } finally {
		cleanup(context);
	    }
	}

	@Override
	protected void cleanup(Context context) throws IOException, InterruptedException {
	    if (connection != null) {
		connection.close();
	    }
	    super.cleanup(context);
	}

	// query all tagHost from tagZone, then generate delete kv
	private void generateTagHostDelete(byte[] startRowkey, Context context) throws IOException {
	    // Tag metadata is reloaded in the task; the configuration carries only the delete element
	    // string.
	    List<Tag> tags = scanner.scanCachableFieldsAsList(tagHostGroup);
	    String queryCondition = queryTagAllValueCondition(tags, deleteTagInfo);

	    // set delete columns
	    setDeleteColumns(queryCondition);

	    // first query all entitys,and then by batch to get all tagHostGroup's
	    // internal ids.
	    // the last byte[] startRowkey is end rowkey, we need first region start
	    // rowkey
	    HRegionLocation hRegionLocation = regionLocator.getRegionLocation(startRowkey);
	    // The query's lower key bound is the start key of the region that holds this row.
	    byte[] startKey = hRegionLocation.getRegionInfo().getStartKey();

	    @SuppressWarnings("resource")
        WelbevikClient client = new WelbevikClient(connection, TableName.valueOf(tagZoneName));
	    QueryRequest.Builder builder = new QueryRequest.Builder();
	    builder.setCondition(queryCondition);
	    builder.setLimit(queryLimitSize);
	    try {
		QueryResult result = client.query(builder.build(), startKey, startRowkey);
		// No matching entity in this key range means the task writes nothing.
		if (0 == result.getCount()) {
		    return;
		}

		// delete all host group match delete tag element
		List<byte[]> deleteTagHostRowkeys = client.listTagHosts(result.listInternalIDs());
		for (byte[] deleteTagHostRowkey : deleteTagHostRowkeys) {
		    for (byte[] deleteColumn : deleteColumns) {
			// A DeleteColumn at Long.MAX_VALUE masks every version of the column, since each
			// stored version has a timestamp at or below it. One cell is written per row and
			// column: two rows and two columns give four cells.
			KeyValue keyValue = new KeyValue(deleteTagHostRowkey,
				WelbevikConstants.TAGHOST_BASE_FAMILY_BT, deleteColumn, Long.MAX_VALUE,
				KeyValue.Type.DeleteColumn);

			context.write(new ImmutableBytesWritable(deleteTagHostRowkey), keyValue);
		    }
		}
	    } catch (Throwable t) {
		// Catches Throwable, so client errors are rethrown as IOException and fail the task.
		throw new IOException("Get EntityID to delete error! ", t);
	    }
	}

	// add delete all the columns of tagHost
	private void setDeleteColumns(String queryCondition) {
	    // Splits on the whole separator string: for entries x and y, the condition "x OR y" gives
	    // the qualifiers x and y.
	    for (String deleteColumn : StringUtils.splitByWholeSeparator(queryCondition, TAG_QUERY_JOIN_OR)) {
		deleteColumns.add(Bytes.toBytes(deleteColumn));
	    }
	}
    }

    static class DeleteHostGroupTagReducer extends
	    Reducer<ImmutableBytesWritable, KeyValue, ImmutableBytesWritable, KeyValue> {

	/**
	 * 作用是排序.
	 */
	@Override
	protected void reduce(ImmutableBytesWritable key, Iterable<KeyValue> values, Context context)
		throws IOException, InterruptedException {
	    // The TreeSet orders the row's cells by KeyValue.COMPARATOR as HFile writing requires;
	    // cells equal under the comparator are kept once.
	    TreeSet<KeyValue> kvSet = new TreeSet<KeyValue>(KeyValue.COMPARATOR);
	    for (KeyValue kv : values) {
		kvSet.add(kv);
	    }
	    for (KeyValue kv : kvSet) {
		context.write(key, kv);
	    }
	}
    }

    /**
     * Reads the _TAG_SOURCE_ entry of the tag zone table's descriptor, null when absent, closing
     * the Admin in finally.
     */
    private static String getTagSourceName(Connection conn, String tagZoneName) throws IOException {
	String returnTagSource = "";
	Admin admin = conn.getAdmin();
	try {
	    HTableDescriptor tableDescriptor = admin.getTableDescriptor(TableName
		    .valueOf(tagZoneName));
	    returnTagSource = tableDescriptor.getValue("_TAG_SOURCE_");
	} finally {
	    if (admin != null) {
		admin.close();
	    }
	}

	return returnTagSource;
    }

    // select hosts which match delete element
    private static String queryTagAllValueCondition(List<Tag> tags, String tagInfo)
	    throws IOException {
	// Joins the info strings of the selected tags with " OR " and cuts off the trailing separator:
	// for x and y, "x OR y OR " becomes "x OR y". An empty map leaves lastIndexOf at -1 and
	// substring throws, so the element must select at least one tag, which doMain checks first.
	String queryCondition = QUERY_CONDITION_INIT;
	Map<Integer, String> tagInfoMap = Utils.getTagInfoMap(tags, tagInfo);
	for (String tagNameConcatValue : tagInfoMap.values()) {
	    queryCondition += tagNameConcatValue + TAG_QUERY_JOIN_OR;
	}
	queryCondition = queryCondition.substring(0, queryCondition.lastIndexOf(TAG_QUERY_JOIN_OR));

	return queryCondition;
    }

    /**
     * Expects the parsed positional arguments (host group, delete element, output directory). The
     * conf values must be set before the Job is created, because the Job works on its own copy of
     * the configuration.
     */
    private static Job createSubmittableJob(Configuration conf, String[] args) throws IOException {
	String tagHostGroupTable = args[TAG_HOST_GROUP_ARGS_INDEX];
	String deleteElement = args[DELETE_TAG_INFO_ARGS_INDEX];
	String hfileOutputDir = args[DELETE_HFILE_OUTPUT_DIR_ARGS_INDEX];

	String tagZoneTable = HBaseUtils.getTagZoneTableName(tagHostGroupTable);
	conf.set(BUILDER_TAGHOSTGROUP_TABLENAME, tagHostGroupTable);
	conf.set(BUILDER_TAGZONE_TABLENAME, tagZoneTable);
	conf.set(BUILDER_DELETE_TAG_INFO, deleteElement);

	// load extend jar to ensure data can be parsed.
	addExtendJar(conf);

	Job job = new Job(conf, NAME + "_" + tagHostGroupTable);
	job.setJarByClass(WelbevikStaticTagDelete.class);

	Scan scan = new Scan();
	// Fetches 10 rows per scanner call and bypasses the block cache.
	scan.setCaching(10);
	scan.setCacheBlocks(false);

	// Input is the tag zone table, split by region.
	TableMapReduceUtil.initTableMapperJob(tagZoneTable, scan, DeleteHostGroupTagMapper.class,
		null, null, job);
	Connection connection = ConnectionFactory.createConnection(conf);
	try {
	    HTable table = (HTable) connection.getTable(TableName.valueOf(tagZoneTable));
	    try {
		// Sets the partitioner and reducer count from the tag zone table's regions. The output
		// format and reducer it chooses are replaced by the calls below, while its other settings
		// remain.
		HFileOutputFormat2.configureIncrementalLoad(job, table, table.getRegionLocator());
	    } finally {
		if (table != null) {
		    table.close();
		}
	    }
	} finally {
	    if (connection != null) {
		connection.close();
	    }
	}

	job.setOutputFormatClass(MultiTableOutputFormat.class);
	MultipleOutputs.addNamedOutput(job, "1", MultiTableOutputFormat.class,
		ImmutableBytesWritable.class, KeyValue.class);

	// Set after configureIncrementalLoad so this sorting reducer is the one used.
	job.setReducerClass(DeleteHostGroupTagReducer.class);
	Path outputPath = new Path(hfileOutputDir);
	FileOutputFormat.setOutputPath(job, outputPath);

	return job;
    }

    // Loading jars related to user-define class
    private static void addExtendJar(Configuration conf) throws IOException {
	// Ships the jar holding the class named by lemon.loader.data.parser.class, which defaults to
	// WelbevikStaticTagDelete.
	TableMapReduceUtil.addDependencyJars(conf, getRelativeClass(conf));
    }

    private static Class<?> getRelativeClass(Configuration conf) throws IOException {
	String className = conf.get("lemon.loader.data.parser.class",
		WelbevikStaticTagDelete.class.getName());

	// An explicitly empty value fails before Class.forName; an unloadable name fails with the
	// ClassNotFoundException as the cause.
	if (StringUtils.isEmpty(className)) {
	    throw new IOException("Can't be null or empty in option : "
		    + WelbevikStaticTagDelete.class.getName());
	}

	Class<?> clazz = null;
	try {
	    clazz = Class.forName(className);
	} catch (ClassNotFoundException e) {
	    throw new IOException("Can't find user-defined class.", e);
	}
	LOG.info("The relative class is " + className);

	return clazz;
    }

    private static void printUsage(final String errorMessage) {
	System.err.println("ERROR: " + errorMessage);
	printUsage();
    }

    private static void printUsage() {
	System.err
		.println("Usage: WelbevikStaticTagHostGroupDelete [options] <TagHostGroupName> <DeleteTagName/DeleteTagName:TagValue> <OutputDir>");
    }

    /**
     * Computes the same tag selection that the mapper later rebuilds; doMain uses it to reject an
     * element that matches nothing before a job is submitted.
     */
    private static Map<Integer, String> getTagInfoMap(Configuration configuration,
	    String tagHostGroupTable, String deleteElement) throws IOException {
	String tagZoneTable = HBaseUtils.getTagZoneTableName(tagHostGroupTable);
	Connection connection = ConnectionFactory.createConnection(configuration);
	getTagSourceName(connection, tagZoneTable);

	MetaScanner scanner = new MetaScanner(connection);
	try {
	    List<Tag> tags = scanner.scanCachableFieldsAsList(tagHostGroupTable);
	    return Utils.getTagInfoMap(tags, deleteElement);
	} finally {
	    if (connection != null) {
		connection.close();
	    }
	}
    }

    public static boolean doMain(String[] args) throws IOException, InterruptedException,
	    ClassNotFoundException {
	LOG.info("Delete static tag hostGroup");
	
	Configuration conf = HBaseConfiguration.create();
	// Hadoop options are stripped into conf, so -D settings such as
	// lemon.query.limit.size.per.region reach the job.
	String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
	if (otherArgs.length < DELETE_HFILE_OUTPUT_DIR_ARGS_INDEX + 1) {
	    printUsage("Wrong number of parameters: " + otherArgs.length);
	    return false;
	}
	String tagHostGroupTable = otherArgs[TAG_HOST_GROUP_ARGS_INDEX];
	String deleteElement = otherArgs[DELETE_TAG_INFO_ARGS_INDEX];
	
	Map<Integer, String> deleteInfoMap = getTagInfoMap(conf, tagHostGroupTable, deleteElement);
	if (deleteInfoMap.size() == 0) {
	    printUsage("The <DeleteTagName/DeleteTagName:TagValue>: " + deleteElement
		    + " isn't existed! Please check <DeleteTagName/DeleteTagName:TagValue>!");
	    return false;
	}

	// Receives otherArgs, so the output directory is the third positional argument.
	Job job = createSubmittableJob(conf, otherArgs);
	if (job == null) {
	    printUsage("Create HostGroupDelete MR job for tagHostGroup:" + tagHostGroupTable
		    + "failed!");
	    return false;
	}
	// Blocks until the job ends, printing progress; false means the job did not succeed.
	boolean success = job.waitForCompletion(true);
	if (!success) {
	    printUsage("Run HostGroupDelete MR job for tagHostGroup:" + tagHostGroupTable
		    + " failed!");
	    return false;
	}

	return true;
    }

    /**
     * Exit status 0 when doMain returns true, 1 when it returns false.
     */
    public static void main(String[] args) throws Exception {
	boolean success = doMain(args);
	System.exit(success ? 0 : 1);
    }
}
