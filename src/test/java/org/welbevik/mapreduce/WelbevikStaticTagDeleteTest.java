package org.welbevik.mapreduce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Job;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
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
import org.welbevik.ipc.TagSourceClient;
import org.welbevik.ipc.WelbevikClient;

/**
 * WelbevikStaticTagDelete (with WelbevikStaticTagHostGroupDelete inside) runs as its main() runs
 * it (local job runner) against a group of two zones loaded by the static loaders.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WelbevikStaticTagDeleteTest {
    private static final String GROUP = "hg";
    /** host rows 1457_110101 .. 1462_110106: hosts 0-2 in the first zone, 3-5 in the second */
    private static final String[] IDS = {"110101", "110102", "110103", "110104", "110105", "110106"};

    private static HBaseTestingUtility util;
    private static WelbevikClient client;
    private static FileSystem fs;
    private static String confFile;
    private static String dir;
    /** the "Map output records" of every job the tools ran */
    private static final List<Integer> mapOutputRecords = new ArrayList<>();

    @BeforeClass
    public static void setUpBeforeClass() throws Throwable {
        util = new HBaseTestingUtility();
        util.getConfiguration().set("lemon.data.root", util.getDataTestDir("lemon").toString());
        util.getConfiguration().set("hbase.fs.tmp.dir", util.getDataTestDir("hbase-staging").toString());
        // HBase on the local file system, as in WelbevikStaticTagLoaderTest
        util.startMiniZKCluster();
        util.startMiniHBaseCluster(1, 1);
        new MetaTable(util.getConnection()).setCachingFields(TableName.valueOf(GROUP),
                new InvertedField("AGE", ColumnValues.enumerableValues(Arrays.asList("20", "30")), DataType.STRING, true),
                new InvertedField("COLOR", ColumnValues.enumerableValues(Arrays.asList("RED", "BLUE")),
                        DataType.STRING, true),
                new InvertedField("vip", ColumnValues.booleanValue(), DataType.STRING, true));
        new HBaseAdminService(util.getConnection()).addTagHostGroup(new CreateTagHostGroup().setTagHostGroup(GROUP)
                .setTagSource("hs").setSplitKeyBytes(new byte[][] {Bytes.toBytes("1460")}).setTagZones(2));
        TagSourceClient tagSource = new TagSourceClient(util.getConnection(), TableName.valueOf("hs"));
        tagSource.addStaticTag("COLOR:RED");
        tagSource.addStaticTag("COLOR:BLUE");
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
        Logger.getLogger(Job.class).setLevel(Level.INFO);
        Logger.getLogger(Job.class).addAppender(new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                Matcher m = Pattern.compile("Map output records=(\\d+)").matcher(String.valueOf(event.getMessage()));
                if (m.find()) {
                    mapOutputRecords.add(Integer.valueOf(m.group(1)));
                }
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        });

        write(dir + "/in-full/part-0",
                "SFZH;" + fullId(0) + ";" + tag("AGE", "20") + "," + tag("COLOR", "RED"),
                "SFZH;" + fullId(1) + ";" + tag("AGE", "30") + "," + tag("COLOR", "BLUE"),
                "DHHM;" + fullId(2) + ";" + tag("AGE", "20"),
                "SFZH;" + fullId(3) + ";" + tag("AGE", "20") + "," + tag("COLOR", "RED"),
                "CPHM;" + fullId(4) + ";" + tag("AGE", "30") + "," + tag("COLOR", "BLUE"),
                "SFZH;" + fullId(5) + ";" + tag("AGE", "20") + "," + tag("COLOR", "RED"));
        assertTrue(WelbevikStaticTagLoader.doMain(new String[] {"-conf", confFile, GROUP, dir + "/in-full", dir + "/out-full"}));
        assertEquals(0, WelbevikLoadIncrementalHFiles.doMain(new String[] {"-conf", confFile, dir + "/out-full", GROUP}));
        write(dir + "/in-inc/part-0", IDS[0] + ",A|vip", IDS[4] + ",A|vip");
        assertTrue(WelbevikStaticTagIncLoader.doMain(new String[] {"-conf", confFile, GROUP, dir + "/in-inc", dir + "/out-inc"}));
        assertEquals(0, WelbevikLoadIncrementalHFiles.doMain(new String[] {"-conf", confFile, dir + "/out-inc", GROUP}));
        assertEquals(2, count("vip"));
        assertEquals(4, count("AGE:20"));
        assertEquals(3, count("COLOR:RED"));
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
        return "a_b_c_d_e_" + type + "_" + value + "_h_info";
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

    /** the static tag columns of host i */
    private static String columns(int i) throws Exception {
        try (Table table = util.getConnection().getTable(TableName.valueOf(GROUP))) {
            Get get = new Get(Bytes.toBytes(WelbevikDataIncDefaultParser.idToHashId(IDS[i])));
            List<String> columns = new ArrayList<>();
            for (byte[] qualifier : table.get(get.addFamily(WelbevikConstants.TAGHOST_BASE_FAMILY_BT))
                    .getFamilyMap(WelbevikConstants.TAGHOST_BASE_FAMILY_BT).keySet()) {
                columns.add(Bytes.toString(qualifier));
            }
            return columns.toString();
        }
    }

    private static boolean delete(String tag, String switchArg) throws Exception {
        return WelbevikStaticTagDelete.doMain(new String[] {"-conf", confFile, GROUP, tag, switchArg});
    }

    @Test
    public void test1DeleteBooleanTag() throws Throwable {
        assertFalse(delete("nosuch", "noDeleteTagSourceInfo"));
        mapOutputRecords.clear();
        assertTrue(delete("vip", "noDeleteTagSourceInfo"));
        // one delete per host with the tag: each zone's mapper asks only its own region
        assertEquals(Arrays.asList(2), mapOutputRecords);
        assertEquals(0, count("vip"));
        assertEquals("[AGE:20, COLOR:RED, IDTYPE:SFZH]", columns(0));
        assertEquals("[AGE:30, COLOR:BLUE, IDTYPE:CPHM]", columns(4));
        assertEquals(4, count("AGE:20"));
    }

    @Test
    public void test2DeleteEnumValue() throws Throwable {
        assertTrue(delete("AGE:20", "noDeleteTagSourceInfo"));
        assertEquals(0, count("AGE:20"));
        assertEquals(2, count("AGE:30"));
        assertEquals(3, count("COLOR:RED"));
        assertEquals("[COLOR:RED, IDTYPE:SFZH]", columns(0));
        assertEquals("[IDTYPE:DHHM]", columns(2));
        assertEquals("[COLOR:RED, IDTYPE:SFZH]", columns(5));
        assertEquals("[AGE:30, COLOR:BLUE, IDTYPE:SFZH]", columns(1));
    }

    @Test
    public void test3DeleteWholeEnumTagFromTagSource() throws Throwable {
        // the condition is "COLOR:RED OR COLOR:BLUE" (in either order)
        assertTrue(delete("COLOR", "deleteTagSourceInfo"));
        assertEquals(0, count("COLOR:RED"));
        assertEquals(0, count("COLOR:BLUE"));
        assertEquals(2, count("AGE:30"));
        for (int i = 0; i < IDS.length; i++) {
            assertFalse(columns(i), columns(i).contains("COLOR"));
        }
        assertEquals("[AGE:30, IDTYPE:CPHM]", columns(4));
        try (Table table = util.getConnection().getTable(TableName.valueOf("hs"))) {
            assertTrue(table.get(new Get(Bytes.toBytes("COLOR"))).isEmpty());
        }
    }
}
