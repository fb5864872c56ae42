/*
 * Base of the mapreduce tests. startCluster brings up ZooKeeper and HBase, registers the cached
 * fields and a two-zone group, writes the configuration to confFile and opens the client.
 * Subclasses call it from their own @BeforeClass, and tearDownAfterClass here stops the cluster.
 * The static fields are shared by all tests of a class and must be set by startCluster before any
 * helper runs. The helpers write tool input, wait for or reopen the shards, count query answers,
 * read host rows, and derive the ids and field text the tools' parsers read.
 */
package org.welbevik.mapreduce;

import static org.junit.Assert.assertFalse;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.allenex.meta.MetaTable;
import org.allenex.schema.InvertedField;
import org.junit.AfterClass;
import org.welbevik.client.CreateTagHostGroup;
import org.welbevik.client.HBaseAdminService;
import org.welbevik.client.QueryRequest;
import org.welbevik.client.QueryResult;
import org.welbevik.ipc.WelbevikClient;

/**
 * The mini cluster of the tag tools' tests: the tag host group {@link #GROUP} of two zones (tag
 * source "hs"), and the configuration the tools get with -conf. One cluster per test class.
 */
public abstract class TagGroupTestBase {
    protected static final String GROUP = "hg";

    protected static HBaseTestingUtility util;
    protected static WelbevikClient client;
    protected static FileSystem fs;
    /** the mini cluster's configuration, handed to the tools with -conf */
    protected static String confFile;
    /** the directory of the tools' input and output */
    protected static String dir;

    /** starts the cluster and creates the group with the given fields, its zones split at splitKey */
    protected static void startCluster(String splitKey, InvertedField... fields) throws Exception {
        util = new HBaseTestingUtility();
        // Both are set before any cluster starts, so the cluster and the configuration written to
        // confFile carry them.
        util.getConfiguration().set("lemon.data.root", util.getDataTestDir("lemon").toString());
        util.getConfiguration().set("hbase.fs.tmp.dir", util.getDataTestDir("hbase-staging").toString());
        // HBase on the local file system, as the standalone HBase the tools run against: the job
        // submitter of the local job runner cannot ship local jars to a default HDFS
        util.startMiniZKCluster();
        // One master and one region server.
        util.startMiniHBaseCluster(1, 1);
        new MetaTable(util.getConnection()).setCachingFields(TableName.valueOf(GROUP), fields);
        new HBaseAdminService(util.getConnection()).addTagHostGroup(new CreateTagHostGroup().setTagHostGroup(GROUP)
                .setTagSource("hs").setSplitKeyBytes(new byte[][] {Bytes.toBytes(splitKey)}).setTagZones(2));
        // write() and the subclasses' checkpoint listing go through this file system.
        fs = FileSystem.get(util.getConfiguration());
        dir = util.getDataTestDir().toString();
        confFile = dir + "/cluster.xml";
        // Written after the clusters started, so it carries the settings the start put into the
        // configuration, such as the mini ZooKeeper's client port; the tools need these to reach
        // this cluster.
        try (OutputStream out = new FileOutputStream(confFile)) {
            util.getConfiguration().writeXml(out);
        }
        // The name must match the zone table that reopenZones disables and enables.
        client = new WelbevikClient(util.getConnection(), TableName.valueOf(GROUP + "_TAGZONE"));
    }

    @AfterClass
    public static void tearDownAfterClass() throws Exception {
        util.shutdownMiniCluster();
    }

    /** the zone regions close and open again, restoring the latest checkpoint; false if never ready */
    protected static boolean reopenZones(String condition) throws Exception {
        try (Admin admin = util.getConnection().getAdmin()) {
            // Disabling and then enabling closes and reopens every zone region; queries fail or
            // throw meanwhile, hence awaitReady.
            admin.disableTable(TableName.valueOf(GROUP + "_TAGZONE"));
            admin.enableTable(TableName.valueOf(GROUP + "_TAGZONE"));
        }
        return awaitReady(condition);
    }

    /** waits up to a minute for the shards to answer the condition; false if they never did */
    protected static boolean awaitReady(String condition) throws InterruptedException {
        // 300 tries × 200 ms = 60 s. An exception while regions are offline is treated like a
        // failed result; the probe asks only for a count.
        for (int i = 0; i < 300; i++) {
            try {
                if (!client.query(new QueryRequest.Builder().setCondition(condition).setCountOnly(true).build()).isFailed()) {
                    return true;
                }
            } catch (Throwable notReady) {
            }
            Thread.sleep(200);
        }
        return false;
    }

    /** the full parser's id of a host: the incremental row key with its first two chars moved to the end */
    protected static String fullId(String id) {
        String row = WelbevikDataIncDefaultParser.idToHashId(id);
        // For example, a hash id "abcdef" would give "cdefab".
        return row.substring(2) + row.substring(0, 2);
    }

    /** the field of tag "TYPE_value" in a full loader line, its info "TYPEvalueinfo" */
    protected static String field(String tag) {
        // field("CAR_BMW") gives "a_b_c_d_e_CAR_BMW_h_CARBMWinfo".
        return "a_b_c_d_e_" + tag + "_h_" + tag.replace("_", "") + "info";
    }

    protected static void write(String file, String... lines) throws Exception {
        try (FSDataOutputStream out = fs.create(new Path(file))) {
            // Lines are joined with "\n" and the last has no trailing newline.
            out.write(String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        }
    }

    protected static int count(String condition) throws Throwable {
        QueryResult result = client.query(new QueryRequest.Builder().setCondition(condition).setCountOnly(true).build());
        assertFalse(result.isFailed());
        return result.getCount();
    }

    /** the host table's row of the host with the incremental id */
    protected static Result hostRow(String id) throws Exception {
        try (Table table = util.getConnection().getTable(TableName.valueOf(GROUP))) {
            // The row key is the incremental parser's hash id, not fullId.
            return table.get(new Get(Bytes.toBytes(WelbevikDataIncDefaultParser.idToHashId(id))));
        }
    }
}
