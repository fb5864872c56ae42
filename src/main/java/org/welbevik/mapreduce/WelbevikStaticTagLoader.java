/*
 * Builds and runs a MapReduce job that turns text input into HFiles for a tag host group table and
 * its tagzone table, plus RoaringBitmap files for each region. The mapper parses each line with a
 * configurable parser. It emits Puts keyed by a one-byte prefix plus the row key: "1" for tag
 * values per host, and "2" for the comma-joined tag ids stored at the host's position. The reducer
 * strips the prefix and writes sorted KeyValues to the named output equal to that prefix. It also
 * folds the id lists into bitmaps, which it writes under a ".tmp" directory on cleanup. The driver
 * moves that directory into place after a successful job.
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
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.KeyValueUtil;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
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
import org.allenex.meta.MetaScanner;
import org.roaringbitmap.RoaringBitmap;
import org.welbevik.client.TagHostTable;
import org.welbevik.schema.Tag;

/*
 * Create HFiles for taghostgroup and tagzone data.
 * 
 * Usage:
 *   WelbevikStaticTagLoader <TagHostGroupName> <InputDir> <OutputDir>
 */
public class WelbevikStaticTagLoader
{
    private static final Log LOG = LogFactory.getLog(WelbevikStaticTagLoader.class);
    private static final String NAME = "WelbevikStaticTagLoader";
    /**
     * Configuration keys that carry the table names and the bitmap directory from the driver to
     * the tasks.
     */
    private static final String BUILDER_TAGZONE_TABLENAME = "lemon.builder.tagzone.tablename";
    private static final String BUILDER_TAGHOSTGROUP_TABLENAME = "lemon.builder.taghostgroup.tablename";
    private static final String BUILDER_BMFILE_DIR = "lemon.builder.bmfile.dir";
    /**
     * Set by createSubmittableJob in the driver JVM and read by doMain afterwards; tasks read the
     * directory from BUILDER_BMFILE_DIR instead, since static fields do not travel to them.
     */
    private static Path checkPointDir = null;
    
    /**
     * Qualifier that marks an id-list cell; the reducer recognises cells by it and turns them into
     * bitmap bits instead of writing them out.
     */
    private static final byte[] IDS_QUALIFIER = Bytes.toBytes("!!_IDS");
    
	/**
	 * One instance per map task. setup must run before map, because it fills the tag id map, the
	 * tagzone start keys and the parser.
	 */
	static class WelbevikStaticTagMapper
        extends Mapper<LongWritable, Text, ImmutableBytesWritable, Put>
	{
	    private Map<String, Tag> tagIds = null;
	    // All region start keys of the tagzone table
	    private byte[][] startKeys = null;
	    private Connection connection;
	    private TagHostTable tagHostTable;
	    private WelbevikDataParser dataParser = null;
	    private boolean generateBitmap = true;
	    /**
	     * Instantiates the class chosen by getDataParserClass through its no-argument constructor;
	     * both reflection failures become IOException.
	     */
	    private void setUpDataParser(Configuration conf) throws IOException
	    {
	        Class<?> dataParserClass = getDataParserClass(conf);
	        try
            {
                dataParser = (WelbevikDataParser)dataParserClass.newInstance();
            }
            catch (InstantiationException e)
            {
                throw new IOException("Can't find user-defined data parser class.", e);
            }
            catch (IllegalAccessException e)
            {
                throw new IOException("Can't find user-defined data parser class.", e);
            }
	    }
	    
        protected void setup(Context context)
            throws IOException, InterruptedException
        {
            // Kept open for the whole task and closed in cleanup.
            connection = ConnectionFactory.createConnection(context.getConfiguration());
            String tagHostGroup = context.getConfiguration().get(BUILDER_TAGHOSTGROUP_TABLENAME);
            String tagZoneName = context.getConfiguration().get(BUILDER_TAGZONE_TABLENAME);
            getTagSourceName(connection, tagZoneName);
            generateBitmap = context.getConfiguration().getBoolean("lemon.loader.generate.bitmap", true);
            MetaScanner scanner = new MetaScanner(connection);
            // Tag name to Tag, used by Utils.getTagId to turn tag names into numeric ids for the
            // bitmaps.
            tagIds = scanner.scanCachableFieldsAsMap(tagHostGroup);
            tagHostTable = new TagHostTable(tagHostGroup, connection);
            
            RegionLocator regionLocator = connection.getRegionLocator(TableName.valueOf(tagZoneName));
            // Start keys in table order; getStartKeyByRow relies on this ascending order to stop
            // at the first larger key.
            startKeys = regionLocator.getStartKeys();
            setUpDataParser(context.getConfiguration());
        };
        
        @Override
        protected void cleanup(Context context)
            throws IOException, InterruptedException
        {
            if(connection != null)
            {
                connection.close();
            }
            super.cleanup(context);
        }
        
        private String getTagSourceName(Connection conn, String tagZoneName) throws IOException
        {
            try (Admin admin = conn.getAdmin();)
            {
                HTableDescriptor tableDescriptor = admin.getTableDescriptor(TableName.valueOf(tagZoneName));
                return tableDescriptor.getValue("_TAG_SOURCE_");
            }
        }
        
        /**
         * Returns the start key of the tagzone region that would hold row, by keeping the last
         * start key not greater than it. With start keys {"", "b", "m"} and row "c", "" and "b"
         * are kept and "m" stops the loop, giving "b". Row "a" keeps only the empty first key and
         * gets FIRST_SHARD_PREFIX.
         */
        private byte[] getStartKeyByRow(byte[] row)
        {
            // Without region info every row maps to the empty key.
            if(startKeys == null || startKeys.length == 0)
            {
                return HConstants.EMPTY_BYTE_ARRAY;
            }
            
            byte[] startKey = null;
            for(byte[] sk : startKeys)
            {
                int ret = Bytes.compareTo(sk, row);
                if(ret > 0)
                {
                    break;
                }
                startKey = sk;
            }
            if(startKey == null || startKey.length == 0)
            {
                //return the first shard prefix
                return LemonConstants.FIRST_SHARD_PREFIX;
            }
            return startKey;
        }
        
        /**
         * Emits one Put for the host row, with the tag name as qualifier and its value as cell
         * value. It is keyed by prefix "1" plus the host id, so the reducer routes it to the
         * taghost output.
         */
        private void writeTagInfo(Context context, byte[] idBytes, String tagName, String tagExtendInfo) throws IOException, InterruptedException
        {
            Put tagInfoPut = new Put(idBytes);
            tagInfoPut.addColumn(WelbevikConstants.TAGHOST_BASE_FAMILY_BT, Bytes.toBytes(tagName), Bytes.toBytes(tagExtendInfo));
            byte[] key = Bytes.add(WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX_BYTES, idBytes);
            context.write(new ImmutableBytesWritable(key), tagInfoPut);
        }
        
        /**
         * Emits the comma-joined tag ids under a row built from the region start key and the
         * host's internal position. It is keyed by prefix "2", so the reducer routes it to the
         * tagzone output.
         */
        private void writeIdsInfo(Context context, byte[] regionStartKey, int pos, byte[] idBytes, String idsStr) throws IOException, InterruptedException
        {
            byte[] posVsIdRowKey = LemonRowKeys.encodeRowKeyOfID2Key(regionStartKey, pos);
            Put posVsIdPut = new Put(posVsIdRowKey);
            posVsIdPut.addColumn(WelbevikConstants.TAGZONE_BASE_FAMILY_BT, IDS_QUALIFIER, Bytes.toBytes(idsStr));
            byte[] key = Bytes.add(WelbevikToolConstants.TAGZONE_TMPDATA_PREFIX_BYTES, posVsIdRowKey);
            context.write(new ImmutableBytesWritable(key), posVsIdPut);
        }

        @Override
        protected void map(LongWritable key, Text value, Context context)
            throws IOException, InterruptedException
        {
            String line = value.toString();
            
            // The parser returns host id to a map of tag name to value; null means the line yields
            // nothing.
            Map<String, Map<String, String>> tagIdVsValues = dataParser.parseInputValue(line);
            if(tagIdVsValues == null)
            {
                return;
            }
            
            for (Map.Entry<String, Map<String, String>> entry : tagIdVsValues.entrySet())
            {
                byte[] idBytes = Bytes.toBytes(entry.getKey());
                
                // Generate the TagHost entries
                int pos = tagHostTable.getInternalTagHostID(entry.getKey());
                // This start key, together with pos, forms the id-list row key that the reducer
                // decodes again.
                byte[] regionStartKey = getStartKeyByRow(idBytes);
                List<Integer> ids = new ArrayList<Integer>();
                for(Map.Entry<String, String> tagInfo : entry.getValue().entrySet())
                {
                    writeTagInfo(context, idBytes, tagInfo.getKey(), tagInfo.getValue());
                    if(generateBitmap)
                    {
                        // Tags missing from tagIds give -1 and are left out of the bitmap list,
                        // though their values were still written above.
                        int tagId = Utils.getTagId(tagIds, tagInfo.getKey(), null);
                        if(tagId != -1)
                        {
                            ids.add(tagId);
                        }
                    }
                    
                }
                
                // An empty ids list still produces an id row with an empty value; the reducer's
                // split then yields no ids.
                if(generateBitmap)
                {
                    // Generate the Id2Key entry 
                    String idsStr = StringUtils.join(ids, ',');
                    writeIdsInfo(context, regionStartKey, pos, idBytes, idsStr);
                }
            }
        }
	}

    /**
     * One instance per reduce task. State that init sets from the first key is shared by all later
     * reduce calls and by cleanup.
     */
    static class WelbevikStaticTagReducer
        extends Reducer<ImmutableBytesWritable, Put, ImmutableBytesWritable, KeyValue> 
    {
        /**
         * Tag id to the set of host positions, gathered across all reduce calls and written only
         * in cleanup.
         */
        private Map<Integer, RoaringBitmap> bitmaps = new HashMap<Integer, RoaringBitmap>();
        private String partitionId = null;
        private byte[] regionStartKey = null;
        private boolean generateBitmap = true;
        private boolean delOldHostInfo = false;
        private long currTime;
        private MultipleOutputs<ImmutableBytesWritable, KeyValue> mos;
        
        /**
         * Runs its body once, guarded by partitionId being null. The table is chosen from the
         * first key's prefix. That row's region supplies partitionId (the bitmap subdirectory
         * name) and regionStartKey, which are then reused for every row of this task.
         */
        private void init(String prefix, byte[] actualRowKey, Context context) throws IOException
        {
            if(partitionId == null)
            {
                Configuration conf = context.getConfiguration();
                generateBitmap = context.getConfiguration().getBoolean("lemon.loader.generate.bitmap", true);
                delOldHostInfo = context.getConfiguration().getBoolean("lemon.loader.delete.old.host.info", false);
                // One millisecond before now; a DeleteFamily marker at this timestamp masks only
                // cells stamped at or before it.
                currTime = System.currentTimeMillis() - 1;
                mos = new MultipleOutputs<ImmutableBytesWritable, KeyValue>(context);
                String tableName = prefix.equals(WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX) ? conf.get(BUILDER_TAGHOSTGROUP_TABLENAME) : conf.get(BUILDER_TAGZONE_TABLENAME);
                // contact to the remote cluster for region location info
                try (Connection conn = ConnectionFactory.createConnection(conf);)
                {
                    RegionLocator regionLocator = conn.getRegionLocator(TableName.valueOf(tableName));
                    HRegionLocation regionLocation = regionLocator.getRegionLocation(actualRowKey);
                    if (regionLocation == null)
                    {
                        throw new IOException("Can't get region info in table " + tableName + " with rowkey="
                            + Bytes.toString(actualRowKey));
                    }
                    partitionId = regionLocation.getRegionInfo().getEncodedName();
                    byte[] startKey = regionLocation.getRegionInfo().getStartKey();
                    // The first region has an empty start key, which is replaced by
                    // FIRST_SHARD_PREFIX, as in the mapper's getStartKeyByRow, so positions decode
                    // against the same key.
                    if (startKey == null || startKey.length == 0)
                    {
                        regionStartKey = LemonConstants.FIRST_SHARD_PREFIX;
                    }
                    else
                    {
                        regionStartKey = startKey;
                    }
                }
            }
        }
        
        /**
         * Creates a tag's bitmap on first use; adding the same position twice leaves the bitmap
         * unchanged.
         */
        private void addToBitmap(int position, int tagId) throws IOException
        {
            RoaringBitmap bitmap = bitmaps.get(tagId);
            if (bitmap == null)
            {
                bitmap = new RoaringBitmap();
                bitmaps.put(tagId, bitmap);
            }
            bitmap.add(position);
        }
        
        /**
         * Only for taghost rows, and only when lemon.loader.delete.old.host.info is true: adds a
         * DeleteFamily marker for the base family at currTime.
         */
        private void delOldHostInfo(String prefix, byte[] rowKey, TreeSet<KeyValue> kvSet)  throws IOException, InterruptedException
        {
            if(delOldHostInfo && prefix.equals(WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX))
            {
                KeyValue deleteKv = new KeyValue(rowKey, WelbevikConstants.TAGHOST_BASE_FAMILY_BT, null, currTime,
                    KeyValue.Type.DeleteFamily);
                kvSet.add(deleteKv);
            }
        }

        protected void reduce(ImmutableBytesWritable row, java.lang.Iterable<Put> puts,
                              Reducer<ImmutableBytesWritable, Put, ImmutableBytesWritable, KeyValue>.Context context)
            throws java.io.IOException, InterruptedException
        {
            // Both prefixes are one byte ("1" and "2"), so cutting the taghost prefix length works
            // for either one and restores the Put's own row key.
            byte[] actualRowKey = Bytes.copy(row.get(), WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX_BYTES.length, row.get().length - WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX_BYTES.length);
            String prefix = Bytes.toString(row.get(), 0, WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX_BYTES.length);
            
            // initialize on the first call
            init(prefix, actualRowKey, context);

            // The default is 1 << 30 bytes (1 GiB) of KeyValue heap size per batch; a larger group
            // of Puts for one key is split into several sorted batches.
            long threshold = context.getConfiguration().getLong("putsortreducer.row.threshold", 1L * (1 << 30));
            Iterator<Put> iter = puts.iterator();
            while (iter.hasNext())
            {
                // KeyValue.COMPARATOR keeps each batch in the sorted order that HFiles need, and
                // KeyValues that compare equal collapse into one.
                TreeSet<KeyValue> kvSet = new TreeSet<KeyValue>(KeyValue.COMPARATOR);
                long curSize = 0;
                // stop at the end or the RAM threshold
                while (iter.hasNext() && curSize < threshold)
                {
                    Put p = iter.next();
                    for (List<Cell> cells : p.getFamilyCellMap().values())
                    {
                        for (Cell cell : cells)
                        {
                            // Id-list cells only feed the bitmaps and add nothing to curSize or to
                            // the output.
                            if (Bytes.compareTo(CellUtil.cloneQualifier(cell), IDS_QUALIFIER) == 0)
                            {
                                // The host position is decoded from the id row key using the
                                // region start key fixed in init.
                                int position = LemonRowKeys.readIdFromMappingRow(regionStartKey, actualRowKey);
                                String tagIdStr = Bytes.toString(CellUtil.cloneValue(cell));
                                String[] tagIds = StringUtils.split(tagIdStr, ',');
                                for(String tagId : tagIds)
                                {
                                    // Integer.valueOf throws NumberFormatException on a
                                    // non-numeric id.
                                    addToBitmap(position, Integer.valueOf(tagId));
                                }
                            }
                            else
                            {
                                KeyValue kv = KeyValueUtil.ensureKeyValue(cell);
                                kvSet.add(kv);
                                curSize += kv.heapSize();
                            }
                        }
                    }
                }
                
                // Delete the old host info data
                delOldHostInfo(prefix, actualRowKey, kvSet);

                context.setStatus("Read " + kvSet.size() + " entries of " + kvSet.getClass() + "(" + curSize + ")");
                int index = 0;
                ImmutableBytesWritable rowKey =  new ImmutableBytesWritable(actualRowKey);
                for (KeyValue kv : kvSet)
                {
                    // The named output equals the prefix, so "1" rows go to the taghost output and
                    // "2" rows to the tagzone output registered in createSubmittableJob.
                    mos.write(prefix, rowKey, kv);
                    index++;
                    if (index % 100 == 0)
                    {
                        context.setStatus("Wrote " + index);
                    }
                }

                // Mark the end of this batch for the writer
                if (iter.hasNext())
                {
                    mos.write(prefix, null, null);
                }
            }
            
        }

        @Override
        protected void cleanup(Context context)
            throws IOException, InterruptedException
        {
            // Closes the named outputs first. Bitmaps are stored only if init ran (the task saw at
            // least one key) and bitmaps are enabled.
            if(mos != null)
            {
                mos.close();
            }
            if(partitionId != null && generateBitmap)
            {
                storeBitmap(context);
            }
        }
        
        /**
         * Writes one file per tag id at <bitmap dir>.tmp/<partitionId>/<tagId>, each holding the
         * serialized RoaringBitmap; for example, tag 7 goes to out/bitmap.tmp/<encoded region
         * name>/7. fs.create overwrites a file of the same name.
         */
        private void storeBitmap(Context context) throws IOException
        {
            Configuration conf = context.getConfiguration();
            FileSystem fs = FileSystem.get(conf);
            // This local reads the path from the configuration and hides the static field, which
            // tasks do not have.
            String checkPointDir = conf.get(BUILDER_BMFILE_DIR);
            Path tmpPartitionIdPath = new Path(checkPointDir + ".tmp", partitionId);
            for (Map.Entry<Integer, RoaringBitmap> entry : bitmaps.entrySet())
            {
                Path bmFilePath = new Path(tmpPartitionIdPath, String.valueOf(entry.getKey()));
                FSDataOutputStream bmFileOs = fs.create(bmFilePath);
                try
                {
                    entry.getValue().serialize(bmFileOs);
                }
                finally
                {
                    if (bmFileOs != null)
                    {
                        bmFileOs.close();
                    }
                }
            }
        }
    }

	/**
	 * Job configuration.
	 */
	public static Job createSubmittableJob(Configuration conf, String[] args)
	    throws IOException
	{
	    // args must hold at least three entries; doMain checks this before calling.
	    String tagHostGroupName = args[0];
	    String inputDir = args[1];
	    String outputDir = args[2];
	    
	    String tagZoneTable = HBaseUtils.getTagZoneTableName(tagHostGroupName);
	    conf.set(BUILDER_TAGHOSTGROUP_TABLENAME, tagHostGroupName);
	    conf.set(BUILDER_TAGZONE_TABLENAME, tagZoneTable);
	    // Sets the static checkPointDir that doMain needs after this call, and passes the same
	    // path to the tasks through the configuration.
	    checkPointDir = new Path(outputDir, WelbevikToolConstants.LOADER_BITMAP_DIR);
	    conf.set(BUILDER_BMFILE_DIR, checkPointDir.toString());
	    
	    // Adds the jar that holds the parser class to the job, so mappers can load it.
	    addExtendJar(conf);
	    Job job = Job.getInstance(conf, NAME + "_" + tagHostGroupName);
	    job.setJarByClass(WelbevikStaticTagMapper.class);
	    
	    FileInputFormat.setInputPaths(job, inputDir);
	    job.setInputFormatClass(TextInputFormat.class);
	    
	    job.setMapperClass(WelbevikStaticTagMapper.class);
        job.setMapOutputKeyClass(ImmutableBytesWritable.class);
        job.setMapOutputValueClass(Put.class);
        
        try (Connection connection = ConnectionFactory.createConnection(conf);)
        {
            try (HTable table = (HTable)connection.getTable(TableName.valueOf(tagZoneTable));)
            {
                // Applies HBase incremental-load settings from the tagzone table. The partitioner,
                // reducer count, output format and reducer set below replace what it chose, so
                // they must stay after this call.
                HFileOutputFormat2.configureIncrementalLoad(job, table, table.getRegionLocator());
            }
        }
        
        try (Connection conn = ConnectionFactory.createConnection(conf);)
        {
            // Reconfigure partitioner
            List<ImmutableBytesWritable> splitPoints = Utils.getCombineStartKeys(conn, 
                tagHostGroupName, tagZoneTable);
            // One reduce task per split point, matching the partitioner built from the same list.
            job.setNumReduceTasks(splitPoints.size());
            HFileOutputFormatProxy.configurePartitioner(job, splitPoints);
        }
        
        job.setOutputFormatClass(MultiTableOutputFormat.class);
        // The named-output names equal the two key prefixes, which the reducer passes to
        // mos.write.
        MultipleOutputs.addNamedOutput(job, WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX,
            MultiTableOutputFormat.class, ImmutableBytesWritable.class, KeyValue.class);
        MultipleOutputs.addNamedOutput(job, WelbevikToolConstants.TAGZONE_TMPDATA_PREFIX,
            MultiTableOutputFormat.class, ImmutableBytesWritable.class, KeyValue.class);
        
        job.setReducerClass(WelbevikStaticTagReducer.class);
        Path outputPath = new Path(outputDir);
        FileOutputFormat.setOutputPath(job, outputPath);
        return job;
	}
	
    /**
     * Reads the parser class name, falling back to the configured default, and checks that it
     * loads and implements WelbevikDataParser. It is called by the driver through addExtendJar and
     * by each mapper.
     */
    private static Class<?> getDataParserClass(Configuration conf) throws IOException
    {
        String parserClassName = conf.get("lemon.loader.data.parser.class", 
            Configurations.DefaultValues.LOADER_DATA_PARSER_CLASS);
        if(StringUtils.isEmpty(parserClassName))
        {
            throw new IOException("Can't be null or empty in option : lemon.loader.data.parser.class");
        }
        
        Class<?> clazz = null;
        try
        {
            clazz = Class.forName(parserClassName);
        }
        catch (ClassNotFoundException e)
        {
            throw new IOException("Can't find user-defined data parser class.", e);
        }
        // The parser must implement WelbevikDataParser, because the mapper casts the new instance to
        // that type.
        if(!WelbevikDataParser.class.isAssignableFrom(clazz))
        {
            throw new IOException("Value in option lemon.loader.data.parser.class" 
                + " must be a subclass of " + WelbevikDataParser.class.getName() 
                + ". Currently it's " + clazz.getName());
        }
        LOG.info("The data parser class is " + parserClassName);
        return clazz;
    }
	
	private static void addExtendJar(Configuration conf) throws IOException
	{
	    // Adds the jar that holds the parser class to the job configuration, so tasks can load the
	    // class.
	    TableMapReduceUtil.addDependencyJars(conf, getDataParserClass(conf));
	}
	
    /**
     * Appends ".tmp", so out/bitmap becomes out/bitmap.tmp, the directory the reducers write to.
     */
    private static Path getTmpDir(Path path)
    {
        return new Path(path.toString() + ".tmp");
    }

	private static void printUsage(final String errorMessage)
	{
		System.err.println("ERROR: " + errorMessage);
		printUsage();
	}

	private static void printUsage()
	{
		System.err.println("Usage: WelbevikStaticTagLoader [options]" + "<TagHostGroupName> <InputDir> <OutputDir> ");
	}

	public static void main(String[] args)
	    throws Exception
	{
	    boolean success = doMain(args);
	    // Exit code 0 on success and 1 otherwise.
	    System.exit(success ? 0 : 1);
	}

	public static boolean doMain(final String[] args)
	    throws IOException, InterruptedException, ClassNotFoundException
	{
		Configuration conf = HBaseConfiguration.create();
		// Applies -D and other generic options to conf and leaves the three positional arguments.
		String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
		if (otherArgs.length < 3)
		{
			printUsage("Wrong number of parameters: " + args.length);
			System.exit(-1);
		}
		Job job = createSubmittableJob(conf, otherArgs);
		if (job == null)
		    System.exit(-1);
		
		FileSystem fs = FileSystem.newInstance(conf);
		// Valid only after createSubmittableJob has set checkPointDir.
		Path tmpCheckPointDir = getTmpDir(checkPointDir);
		boolean success = true;
		try
		{
		    success = job.waitForCompletion(true);
		    if(success && fs.exists(tmpCheckPointDir))
		    {
		        // The bitmap directory is replaced only when the job succeeds, and a failed rename
		        // fails the run. A load without a known tag writes no bitmaps, and renaming the
		        // missing dir would throw.
		        success = fs.rename(tmpCheckPointDir, checkPointDir);
		    }
		}
		finally
        {
		    // Always runs. After a successful rename there is nothing left to delete. After a
		    // failure, partial or unmoved bitmaps are removed.
		    fs.delete(tmpCheckPointDir, true);
        }

		return success;
	}
}
