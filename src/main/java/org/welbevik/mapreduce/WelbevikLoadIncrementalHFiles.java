/*
 * Bulk-loads the subdirectories of a loader output directory, letting each known subdirectory name
 * pick its target. One name loads HFiles into the tag host group table, others into the tag zone
 * table through LoadIncrementalHFiles, and the bitmap directories go through WelbevikClient.
 * Subdirectories are processed in the order getSubDir returns, and a failed HFile load stops the
 * run with -1. After any bitmap or posting load, static tags are reloaded through TagHostTable
 * unless the auto-reload option is false.
 */
package org.welbevik.mapreduce;

import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.mapreduce.LoadIncrementalHFiles;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.allenex.common.HBaseUtils;
import org.allenex.common.HdfsUtils;
import org.welbevik.client.TagHostTable;
import org.welbevik.ipc.WelbevikClient;

/**
 * Tool to load the output of HFileOutputFormat into an existing table.
 * 
 * @see org.apache.hadoop.hbase.mapreduce.LoadIncrementalHFiles
 */
public class WelbevikLoadIncrementalHFiles extends Configured implements Tool {

    private static final Log LOG = LogFactory.getLog(WelbevikLoadIncrementalHFiles.class);
    /**
     * Configuration switch for the reload after loading; it defaults to true.
     */
    public static final String LOADER_AUTO_RELOAD_STATICTAG = "lemon.loader.auto.reload.statictag";
    public static final boolean LOADER_AUTO_RELOAD_STATICTAG_DEFAULT = true;

    /**
     * Set by run; loadOneTable reads both fields, so run must precede it.
     */
    private String tagHostGroup;
    private String inputPath;

    public static void main(String[] args) throws Exception {
        int ret = doMain(args);
        System.exit(ret);
    }

    /**
     * Perform bulk load with the given command line arguments.
     * 
     * @param args the hfile output directory and the tag host group
     * @throws Exception
     */
    public static int doMain(String[] args) throws Exception {
        Configuration conf = HBaseConfiguration.create();
        // ToolRunner applies generic options to conf before calling run with the remaining
        // arguments.
        return ToolRunner.run(conf, new WelbevikLoadIncrementalHFiles(), args);
    }

    private void usage() {
        System.err
                .println("usage: hbase org.allenex.mapreduce.CTLoadIncrementalHFiles"
                        + " /path/to/hfileoutputformat-output tagHostGroup\n"
                        + "  Note: if you set this to 'no', then the target table must already exist in HBase\n\n");
    }

    @Override
    public int run(String[] args) throws Exception {
        // Requires exactly the output directory and the tag host group.
        if (args.length != 2) {
            usage();
            return -1;
        }
        Configuration conf = getConf();

        int pos = 0;
        inputPath = args[pos++];
        tagHostGroup = args[pos++];

        return loadAllDatas(conf, inputPath, tagHostGroup);
    }

    private int loadAllDatas(Configuration conf, String inputPath, String tagHostTableName) throws IOException,
            Exception {
        String tagZoneName = HBaseUtils.getTagZoneTableName(tagHostTableName);

        Path input = new Path(inputPath);
        // Names not matched below are ignored.
        List<String> subDirs = HdfsUtils.getSubDir(conf, input);

        boolean loadedBitmap = false;

        // Full bitmap files can't coexist with incremental ones; checked before anything is loaded
        if (subDirs.contains("incbitmap") && subDirs.contains("bitmap")) {
            throw new IOException("If there is inc bitmap files, full bitmap files can't be existed");
        }

        for (String subDir : subDirs) {
            if ("incbitmap".equals(subDir)) {
                // true selects an incremental load; the bitmap branch passes false for a full one.
                loadStaticBitmapFiles(conf, tagZoneName, new Path(input, subDir), true);
                loadedBitmap = true;
            } else if (WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX.equals(subDir)) {
                // 1st, load hfile to one table
                LOG.info("Load hfile to taghostgroup table : " + tagHostTableName);
                // A non-zero result aborts the remaining subdirectories and the reload; tables
                // already loaded keep their data.
                if (loadOneTable(conf, subDir, tagHostTableName) != 0) {
                    return -1;
                }
            } else if (WelbevikToolConstants.TAGZONE_TMPDATA_PREFIX.equals(subDir)) {
                // 2nd, load tag mapping files
                LOG.info("Load tag mapping hfile to tagzone table : " + tagZoneName);
                if (loadOneTable(conf, subDir, tagZoneName) != 0) {
                    return -1;
                }
                // the reload drops the shards' cached query results, which may hold the old postings
                loadedBitmap = true;
            } else if ("bitmap".equals(subDir)) {
                loadStaticBitmapFiles(conf, tagZoneName, new Path(input, subDir), false);
                loadedBitmap = true;
            } else if ("D".equals(subDir)) {
                LOG.info("Load dynamic tag hfile to tagzone table : " + tagZoneName);
                if (loadOneTable(conf, subDir, tagZoneName) != 0) {
                    return -1;
                }
                // the reload drops the shards' cached query results, which may hold the old postings
                loadedBitmap = true;
            }
        }

        // reload static tags to memory
        boolean autoReload = conf.getBoolean(LOADER_AUTO_RELOAD_STATICTAG,
                LOADER_AUTO_RELOAD_STATICTAG_DEFAULT);
        // Reload runs only after a bitmap, incbitmap or dynamic posting (2, D) directory was loaded.
        if (loadedBitmap && autoReload) {
            LOG.info("Starting to reload static tag.");
            reloadStaticTag(conf, tagHostTableName);
        }

        return 0;
    }

    private int loadOneTable(Configuration clusterConfig, String subDir, String tableName) throws Exception {
        // Resolves against the inputPath field, which run set to the same value as the parameter
        // of loadAllDatas.
        Path subInputPath = new Path(inputPath, subDir);
        LoadIncrementalHFiles loadTool = new LoadIncrementalHFiles(clusterConfig);
        // LoadIncrementalHFiles takes the HFile directory and the target table name.
        int ret = loadTool.run(new String[] { subInputPath.toString(), tableName });
        if (ret != 0) {
            LOG.error("Load hfiles to usertable[" + tagHostGroup + "] failed!");
        }
        return ret;
    }

    void reloadStaticTag(Configuration conf, String tagHostTableName) throws IOException {
        // A fresh connection is opened for the reload and closed once it finishes.
        try (Connection connection = ConnectionFactory.createConnection(conf)) {
            TagHostTable tagHostTable = new TagHostTable(tagHostTableName, connection);
            tagHostTable.reloadStaticTag();
        }
    }

    void loadStaticBitmapFiles(Configuration conf, String tagZoneName, Path inputDir, boolean incLoad)
            throws IOException {
        // The outer catch also covers failures in opening the connection and building the client.
        try {
            try (Connection connection = ConnectionFactory.createConnection(conf)) {
                WelbevikClient welbevikClient = new WelbevikClient(connection, TableName.valueOf(tagZoneName));
                welbevikClient.loadStaticBitmapFiles(inputDir.toString(), incLoad);
            }
        } catch (Throwable e) {
            // Any Throwable, Errors included, becomes an IOException carrying e as its cause and
            // e's stack trace.
            IOException re = new IOException("Failed to load static bitmap files to table " + tagZoneName, e);
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
    }

}
