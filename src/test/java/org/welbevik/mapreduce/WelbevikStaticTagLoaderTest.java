package org.welbevik.mapreduce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.allenex.common.WelbevikConstants;
import org.allenex.index.ColumnValues;
import org.allenex.meta.MetaTable;
import org.allenex.schema.InvertedField;
import org.allenex.types.DataType;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.welbevik.client.CreateTagHostGroup;
import org.welbevik.client.HBaseAdminService;
import org.welbevik.client.QueryRequest;
import org.welbevik.client.QueryResult;
import org.welbevik.ipc.WelbevikClient;

/**
 * The static tag loaders run as their main() runs them (local job runner) against a group of two
 * zones, each followed by WelbevikLoadIncrementalHFiles; the shards then count the loaded hosts.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WelbevikStaticTagLoaderTest {
    private static final String GROUP = "hg";

    private static HBaseTestingUtility util;
    private static WelbevikClient client;
    private static FileSystem fs;
    /** the mini cluster's configuration, handed to the tools with -conf */
    private static String confFile;
    /** the directory of the tools' input and output */
    private static String dir;
    /** ids of the incremental lines; host rows 1457_110101 .. 1462_110106, zones split at "1460" */
    private static final String[] IDS = {"110101", "110102", "110103", "110104", "110105", "110106"};

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        util = new HBaseTestingUtility();
        util.getConfiguration().set("lemon.data.root", util.getDataTestDir("lemon").toString());
        util.getConfiguration().set("hbase.fs.tmp.dir", util.getDataTestDir("hbase-staging").toString());
        // HBase on the local file system, as the standalone HBase the tools run against: the job
        // submitter of the local job runner cannot ship local jars to a default HDFS
        util.startMiniZKCluster();
        util.startMiniHBaseCluster(1, 1);
        new MetaTable(util.getConnection()).setCachingFields(TableName.valueOf(GROUP),
                new InvertedField("AGE", ColumnValues.enumerableValues(Arrays.asList("20", "30")), DataType.STRING, true),
                new InvertedField("IDTYPE", ColumnValues.enumerableValues(Arrays.asList("SFZH", "DHHM", "CPHM")),
                        DataType.STRING, true),
                new InvertedField("vip", ColumnValues.booleanValue(), DataType.STRING, true));
        new HBaseAdminService(util.getConnection()).addTagHostGroup(new CreateTagHostGroup().setTagHostGroup(GROUP)
                .setTagSource("hs").setSplitKeyBytes(new byte[][] {Bytes.toBytes("1460")}).setTagZones(2));
        fs = FileSystem.get(util.getConfiguration());
        dir = util.getDataTestDir().toString();
        confFile = dir + "/cluster.xml";
        try (OutputStream out = new FileOutputStream(confFile)) {
            util.getConfiguration().writeXml(out);
        }
        client = new WelbevikClient(util.getConnection(), TableName.valueOf(GROUP + "_TAGZONE"));
        for (int i = 0; i < 300 && !ready(); i++) {
            Thread.sleep(200);
        }
    }

    @AfterClass
    public static void tearDownAfterClass() throws Exception {
        util.shutdownMiniCluster();
    }

    private static boolean ready() {
        try {
            return !client.query(new QueryRequest.Builder().setCondition("vip").setCountOnly(true).build()).isFailed();
        } catch (Throwable notReady) {
            return false;
        }
    }

    /** the full parser's id of host i: the incremental row key with its first two chars moved to the end */
    private static String fullId(int i) {
        String row = WelbevikDataIncDefaultParser.idToHashId(IDS[i]);
        return row.substring(2) + row.substring(0, 2);
    }

    private static String tag(String type, String value) {
        return "a_b_c_d_e_" + type + "_" + value + "_h_" + type + value + "info";
    }

    private static void write(String file, String... lines) throws Exception {
        try (FSDataOutputStream out = fs.create(new Path(file))) {
            out.write(String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static int count(String condition) throws Throwable {
        QueryResult result = client.query(new QueryRequest.Builder().setCondition(condition).setCountOnly(true).build());
        assertFalse(result.isFailed());
        return result.getCount();
    }

    private static Result hostRow(int i) throws Exception {
        try (Table table = util.getConnection().getTable(TableName.valueOf(GROUP))) {
            return table.get(new Get(Bytes.toBytes(WelbevikDataIncDefaultParser.idToHashId(IDS[i]))));
        }
    }

    @Test
    public void test1FullLoad() throws Throwable {
        write(dir + "/in-full/part-0",
                "SFZH;" + fullId(0) + ";" + tag("AGE", "20"),
                "SFZH;" + fullId(1) + ";" + tag("AGE", "30") + ",short_tag",
                "DHHM;" + fullId(2) + ";" + tag("AGE", "20"),
                "SFZH;" + fullId(3) + ";" + tag("AGE", "20"),
                "CPHM;" + fullId(4) + ";" + tag("AGE", "30"),
                "XXXX;" + fullId(5) + ";" + tag("AGE", "20"),
                "garbage");
        // a threshold of 1 byte writes each host's cells in several sorted batches
        assertTrue(WelbevikStaticTagLoader.doMain(new String[] {"-conf", confFile,
                "-Dputsortreducer.row.threshold=1", GROUP, dir + "/in-full", dir + "/out-full"}));
        assertTrue(fs.exists(new Path(dir + "/out-full/bitmap")));
        assertEquals(0, WelbevikLoadIncrementalHFiles.doMain(new String[] {"-conf", confFile, dir + "/out-full", GROUP}));

        assertEquals(3, count("AGE:20"));
        assertEquals(2, count("AGE:30"));
        assertEquals(3, count("IDTYPE:SFZH"));
        assertEquals(1, count("IDTYPE:DHHM"));
        assertEquals(1, count("IDTYPE:CPHM"));
        assertEquals(0, count("vip"));
        assertEquals("AGE20info", Bytes.toString(hostRow(0).getValue(WelbevikConstants.TAGHOST_BASE_FAMILY_BT,
                Bytes.toBytes("AGE:20"))));
        assertTrue(hostRow(5).isEmpty());
    }

    @Test
    public void test2IncrementalLoad() throws Throwable {
        write(dir + "/in-inc/part-0",
                IDS[0] + ",D|AGE:20&A|vip",
                IDS[3] + ",A|AGE:30",
                IDS[4] + ",A|vip",
                IDS[1] + ",X|AGE:20",
                "garbage");
        assertTrue(WelbevikStaticTagIncLoader.doMain(new String[] {"-conf", confFile, GROUP, dir + "/in-inc", dir + "/out-inc"}));
        assertEquals(0, WelbevikLoadIncrementalHFiles.doMain(new String[] {"-conf", confFile, dir + "/out-inc", GROUP}));

        assertEquals(2, count("AGE:20"));
        assertEquals(3, count("AGE:30"));
        assertEquals(2, count("vip"));
        assertEquals(1, count("AGE:20 AND AGE:30"));
        Result h1 = hostRow(0);
        assertFalse(h1.containsColumn(WelbevikConstants.TAGHOST_BASE_FAMILY_BT, Bytes.toBytes("AGE:20")));
        assertTrue(h1.containsColumn(WelbevikConstants.TAGHOST_BASE_FAMILY_BT, Bytes.toBytes("vip")));
        assertTrue(h1.containsColumn(WelbevikConstants.TAGHOST_BASE_FAMILY_BT, Bytes.toBytes("IDTYPE:SFZH")));
    }
}
