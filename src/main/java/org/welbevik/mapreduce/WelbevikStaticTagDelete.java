/*
 * Deletes a static tag from a tag host group in up to three stores. doMain first checks that
 * Utils.getTagInfoMap finds entries for the delete element. deleteTagHostGroup then runs
 * WelbevikStaticTagHostGroupDelete to write delete HFiles and bulk-loads them into the host group
 * table. After that, the tag zone entries are mutated and, in the deleteTagSourceInfo mode, the
 * tag source entries are removed. In both modes the host group step runs first, so a failure there
 * leaves the tag zone and tag source untouched. One Connection opened in doMain is shared by the
 * later steps.
 */
package org.welbevik.mapreduce;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.mapreduce.LoadIncrementalHFiles;
import org.apache.hadoop.util.GenericOptionsParser;
import org.allenex.common.HBaseUtils;
import org.allenex.common.Utils;
import org.allenex.meta.MetaScanner;
import org.welbevik.client.TagSourceTable;
import org.welbevik.ipc.WelbevikClient;
import org.welbevik.schema.Tag;

/**
 * 删除静态标签的操作，包含删除标签域，删除标签来源，删除hostGroup
 * 
 */
public class WelbevikStaticTagDelete {

	private static final Log LOG = LogFactory.getLog(WelbevikStaticTagDelete.class.getName());
	/**
	 * Base directory for the delete HFiles; deleteTagHostGroup appends the current time in
	 * milliseconds so each run gets its own directory.
	 */
	private static final String HFILE_OUTPUT_PATH = "/tmp/tagZoneDelete/";
	/**
	 * Appended to the output directory to form the path handed to LoadIncrementalHFiles.
	 */
	private static final String HFILE_DIR_NAME = "/part";
	/**
	 * Positions among the arguments left after GenericOptionsParser strips Hadoop options: host
	 * group table, delete element, then the tag-source mode.
	 */
	private static final int TAG_HOST_GROUP_ARGS_INDEX = 0;
	private static final int DELETE_TAG_INFO_ARGS_INDEX = 1;
	private static final int DELETE_TAGSOURCE_INFO_ARGS_INDEX = 2;
	/**
	 * The two accepted values of the third argument; any other value makes doMain print usage and
	 * return false before anything is deleted.
	 */
	private static final String DELETE_TAGSOURCE_INFO = "deleteTagSourceInfo";
	private static final String NO_DELETE_TAGSOURCE_INFO = "noDeleteTagSourceInfo";

	/**
	 * Returns strings1 without any element equal to one in strings2, keeping the order of the
	 * rest; e.g. {"-D","k=v","grp"} minus {"grp"} gives {"-D","k=v"}. Both inputs are copied into
	 * new lists, so neither array is changed.
	 */
	private static String[] stringsSubtraction(String[] strings1, String[] strings2) {

		List<String> list1 = new ArrayList<String>(Arrays.asList(strings1));
		List<String> list2 = new ArrayList<String>(Arrays.asList(strings2));

		list1.removeAll(list2);

		return list1.toArray(new String[list1.size()]);
	}

	/**
	 * Concatenates the arrays, strings1 first, keeping duplicates; e.g. {"-D","k=v"} and
	 * {"grp","x","/dir"} give {"-D","k=v","grp","x","/dir"}.
	 */
	private static String[] stringsUnion(String[] strings1, String[] strings2) {

		List<String> list1 = new ArrayList<String>(Arrays.asList(strings1));
		List<String> list2 = new ArrayList<String>(Arrays.asList(strings2));

		list1.addAll(list2);

		return list1.toArray(new String[list1.size()]);
	}

	/**
	 * Removes the tag's columns from the host group table in two steps: the MapReduce job writes
	 * DeleteColumn cells as HFiles into a fresh directory, then LoadIncrementalHFiles moves them
	 * into the table. args is the raw command line, parsed again here so the Hadoop options can be
	 * forwarded.
	 */
	private static void deleteTagHostGroup(Configuration conf, String[] args) throws IOException,
			InterruptedException, ClassNotFoundException {
		String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
		String tagHostGroupTable = otherArgs[TAG_HOST_GROUP_ARGS_INDEX];
		String deleteElement = otherArgs[DELETE_TAG_INFO_ARGS_INDEX];
		
		String outputDir = HFILE_OUTPUT_PATH + System.currentTimeMillis();
		LOG.info("Delete HFile dir is " + outputDir);
		
		// build args for WelbevikStaticTagHostGroupDelete
		String[] optionArgs = stringsSubtraction(args, otherArgs);
		// Hadoop options go first so the job's GenericOptionsParser consumes them; the output
		// directory takes the third positional slot in place of this tool's mode argument.
		String[] deleteHostGroupArgs = new String[] { tagHostGroupTable, deleteElement, outputDir };
		WelbevikStaticTagHostGroupDelete
				.doMain(stringsUnion(optionArgs, deleteHostGroupArgs));

		// delete hostGroup,loadIncrementalHFiles
		try {
			// Uses the same conf that parsed the options, so -D settings also reach the loader.
			LoadIncrementalHFiles loadTool = new LoadIncrementalHFiles(conf);
			// A nonzero result fails the run before the tag zone or tag source deletion.
			int ret = loadTool.run(new String[] { outputDir + HFILE_DIR_NAME, tagHostGroupTable });
			if (ret != 0) {
				throw new IOException("Load hfiles to usertable[" + tagHostGroupTable + "] failed!");
			}
		} catch (Exception e) {
			// Every failure, including the nonzero-result IOException above, is rethrown wrapped
			// in this IOException.
			throw new IOException("Error in loading HFile for delete!", e);
		}
	}

	// delete tagZone data
	private static void deleteTagZone(Connection connection, String tagZoneName,
			Map<Integer, String> deleteInfoMap) throws IOException, InterruptedException,
			ClassNotFoundException {
		// key is delete_tag_id,value is delete_tag_info
		@SuppressWarnings("resource")
		WelbevikClient welbevikClient = new WelbevikClient(connection, TableName.valueOf(tagZoneName));
		try {
			// A failure ends the loop and fails the run.
			for (Map.Entry<Integer, String> entry : deleteInfoMap.entrySet()) {
				// Entries are applied in the map's iteration order, each with the flag true, its
				// info string and its id.
				welbevikClient.mutateStaticTag(true, entry.getValue(), entry.getKey());
			}
		} catch (Throwable e) {
			// Catches Throwable, so errors as well as exceptions from the client surface as
			// IOException.
			throw new IOException("Error in deleting tags from tag zone " + tagZoneName, e);
		}
	}

	/**
	 * The tags leave the tag zone as in deleteTagZone, then the tag source table. Each entry's info
	 * string is passed on to the tag source and the map keys are not used there.
	 */
	private static void deleteTagZoneAndTagSource(Connection connection, String tagZoneName,
			String tagSourceName, Map<Integer, String> deleteInfoMap) throws IOException,
			InterruptedException, ClassNotFoundException {
	    // If deleteTagZone throws, the tag source loop below never runs.
	    deleteTagZone(connection, tagZoneName, deleteInfoMap);
		// key is delete_tag_id, value is delete_tag_info
	    TagSourceTable tagSourceTable = new TagSourceTable(connection, tagSourceName);
	    for (Map.Entry<Integer, String> entry : deleteInfoMap.entrySet()) {
	        tagSourceTable.deleteStaticTag(entry.getValue());
	    }
	}

	/**
	 * Reads the table name stored under _TAG_SOURCE_ in the tag zone table's descriptor;
	 * HTableDescriptor.getValue returns null when that key is absent. The Admin is closed in
	 * finally even when the lookup throws.
	 */
	private static String getTagSourceName(Connection conn, String tagZoneName) throws IOException {
	    String returnTagSource = "";
		Admin admin = conn.getAdmin();
		try {
			HTableDescriptor tableDescriptor = admin
					.getTableDescriptor(TableName.valueOf(tagZoneName));
			returnTagSource = tableDescriptor.getValue("_TAG_SOURCE_");
		} finally {
			if (admin != null) {
				admin.close();
			}
		}

		return returnTagSource;
	}

	private static void printUsage(final String errorMessage) {
		System.err.println("ERROR: " + errorMessage);
		printUsage();
	}

	private static void printUsage() {
		System.err.println("Usage: WelbevikStaticTagDelete [options] <TagHostGroupName> <DeleteTagName/DeleteTagName:TagValue>  \""
						+ DELETE_TAGSOURCE_INFO + "\"/\"" + NO_DELETE_TAGSOURCE_INFO + "\"");
	}

	/**
	 * Returns true only when all deletes for the chosen mode finished; usage errors return false,
	 * while HBase or job failures propagate as exceptions. The Connection is closed in finally on
	 * every path.
	 */
	public static boolean doMain(String[] args) throws IOException, InterruptedException,
			ClassNotFoundException {

	    LOG.info("Delete static tag");

	    Configuration conf = HBaseConfiguration.create();

		String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
		// Three positional arguments are required; extra ones are ignored.
		if (otherArgs.length < DELETE_TAGSOURCE_INFO_ARGS_INDEX + 1) {
			printUsage("Wrong number of parameters: " + otherArgs.length);

			return false;
		}
		String tagHostGroupTable = otherArgs[TAG_HOST_GROUP_ARGS_INDEX];
		String deleteElement = otherArgs[DELETE_TAG_INFO_ARGS_INDEX];
		String tagZoneTable = HBaseUtils.getTagZoneTableName(tagHostGroupTable);
		
		String deleteTagSourceInfo = otherArgs[DELETE_TAGSOURCE_INFO_ARGS_INDEX];

		Connection connection = ConnectionFactory.createConnection(conf);
		try {
		    // Looked up for both modes, before the mode is checked, though only
		    // deleteTagZoneAndTagSource uses it.
		    String tagSourceTable = getTagSourceName(connection, tagZoneTable);
	        MetaScanner scanner = new MetaScanner(connection);
	        List<Tag> tags = scanner.scanCachableFieldsAsList(tagHostGroupTable);
	        
	        // key is delete_tag_id, value is delete_tag_info
	        Map<Integer, String> deleteInfoMap = Utils.getTagInfoMap(tags, deleteElement);
	        // An element with no entries stops here before any job runs, so nothing is deleted.
	        if (deleteInfoMap.size() == 0) {
	            printUsage("The <DeleteTagName/DeleteTagName:TagValue>: "
	                    + deleteElement
	                    + " isn't existed! Please check <DeleteTagName/DeleteTagName:TagValue>!");
	            return false;
	        }
	        if (deleteTagSourceInfo.equals(DELETE_TAGSOURCE_INFO)) {
	            // Gets the raw args rather than otherArgs because it re-parses them to forward the
	            // Hadoop options.
	            deleteTagHostGroup(conf, args);
	            deleteTagZoneAndTagSource(connection, tagZoneTable, tagSourceTable, deleteInfoMap);
	        } else if (deleteTagSourceInfo.equals(NO_DELETE_TAGSOURCE_INFO)) {
	            deleteTagHostGroup(conf, args);
	            deleteTagZone(connection, tagZoneTable, deleteInfoMap);
	        } else {
	            printUsage("The " + deleteTagSourceInfo
	                    + " is invalid, the argument must be \"" + DELETE_TAGSOURCE_INFO
	                    + "\" or \"" + NO_DELETE_TAGSOURCE_INFO + "\"");
	            return false;
	        }
            return true;
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
	}

	public static void main(String[] args) throws Exception {
	    boolean success = doMain(args);
	    // Exit status 0 when doMain returns true, 1 when it returns false.
	    System.exit(success ? 0 : 1);
	}
}
