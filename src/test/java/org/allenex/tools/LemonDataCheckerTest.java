/*
 * Runs LemonDataChecker.main against auto-indexed tables on a mini cluster and reads its results
 * from its log. A WriterAppender sends the checker's INFO messages into a StringWriter. check()
 * clears the buffer, runs main, finds the four counters with a regex and returns how much each
 * grew since the last check. The table "agree" is created once and left intact, as the baseline.
 * Another test damages a second table's index rows and expects the counts of each fault.
 */
package org.allenex.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.Table;
import org.allenex.client.IndexHelper;
import org.allenex.common.Bytes;
import org.allenex.common.LemonConstants;
import org.allenex.common.LemonRowKeys;
import org.allenex.common.LemonUtils;
import org.allenex.index.BitmapIndexDescriptor;
import org.allenex.index.ExplicitColumnName;
import org.allenex.index.TermExtractor;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * LemonDataChecker's main against auto-indexed tables of a mini cluster started with conf/'s master
 * coprocessors; the quorum goes in through ToolProperties.address, as ADDRESS would set it.
 */
public class LemonDataCheckerTest {
    private static final byte[] F = Bytes.toBytes("f");
    /**
     * \s+ between the four labels also matches line breaks, so the counters may be spread over
     * several lines.
     */
    private static final Pattern COUNT = Pattern.compile(
            "Inconsistent Count:(\\d+)\\s+Row2Uid BadCount:(\\d+)\\s+Uid2Row BadCount:(\\d+)\\s+Bitmap BadCount:(\\d+)");

    private static HBaseTestingUtility util;
    /**
     * Name of the undamaged table, shared by every test that needs a consistent index.
     */
    private static String agree;
    /**
     * Receives every message the checker logs; each run clears it before it starts.
     */
    private static final StringWriter log = new StringWriter();
    // the checker's counters live for the JVM, so each run is reported as the change since the last
    private static long[] total = new long[4];

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        util = new HBaseTestingUtility();
        Configuration conf = util.getConfiguration();
        Configuration site = new Configuration(false);
        // The site file is read only to copy its master coprocessor classes into the mini
        // cluster's configuration. Its directory comes from the basedir system property, or the
        // working directory if that property is not set.
        site.addResource(new Path(new File(System.getProperty("basedir", "."), "conf/hbase-site.xml").toURI()));
        conf.set("hbase.coprocessor.master.classes", site.get("hbase.coprocessor.master.classes"));
        conf.set("lemon.data.root", Files.createTempDirectory("lemon").toString());
        util.startMiniCluster();
        // The checker reaches the cluster through this static address, which must hold the mini
        // cluster's ZooKeeper client port before main runs.
        ToolProperties.address = "127.0.0.1:" + util.getZkCluster().getClientPort();
        Logger logger = Logger.getLogger(LemonDataChecker.class);
        logger.setLevel(Level.INFO);
        // The "%m%n" pattern writes bare messages, so the regex sees no logging prefixes.
        logger.addAppender(new WriterAppender(new PatternLayout("%m%n"), log));
        agree = createTable("agree").getNameAsString();
    }

    @AfterClass
    public static void tearDownAfterClass() throws Exception {
        util.shutdownMiniCluster();
    }

    private static TableName createTable(String name) throws Exception {
        HTableDescriptor desc = new HTableDescriptor(TableName.valueOf(name));
        desc.addFamily(new HColumnDescriptor(F));
        List<BitmapIndexDescriptor> indexes = Arrays.asList(BitmapIndexDescriptor.builder()
                .setColumnName(ExplicitColumnName.valueOf(F, Bytes.toBytes("city")))
                .setTermExtractor(TermExtractor.NAME_VALUE_EXTRACTOR).build());
        // Auto indexing is turned on with one name-value index on f:city.
        IndexHelper.enableAutoIndex(desc, 2, indexes);
        // The split key "j" gives the table two regions.
        util.getHBaseAdmin().createTable(desc, new byte[][]{Bytes.toBytes("j")});
        util.waitUntilAllRegionsAssigned(desc.getTableName());
        // The rows are written only after the regions of both the entity table and its inverted
        // index table are assigned.
        util.waitUntilAllRegionsAssigned(LemonUtils.getInvertedIndexTableName(desc.getTableName()));
        try (Table table = util.getConnection().getTable(desc.getTableName())) {
            // two index shards: "!!" holds a1 and c2, "j" holds k3, m4 and p5
            String[][] rows = {{"a1", "bj"}, {"c2", "bj"}, {"k3", "sh"}, {"m4", "gz"}, {"p5", "sh"}};
            for (String[] r : rows) {
                table.put(new Put(Bytes.toBytes(r[0])).addColumn(F, Bytes.toBytes("city"), Bytes.toBytes(r[1])));
            }
        }
        return desc.getTableName();
    }

    /**
     * Runs main and returns the inconsistent, row-to-uid, uid-to-row and bitmap counts of this run.
     */
    private static long[] check(String... args) {
        // The buffer is emptied first, so find() can only match this run's counts.
        log.getBuffer().setLength(0);
        LemonDataChecker.main(args);
        Matcher m = COUNT.matcher(log.toString());
        // If no counts line is found, the whole log becomes the failure message.
        assertTrue(log.toString(), m.find());
        long[] run = new long[4];
        for (int i = 0; i < 4; i++) {
            long now = Long.parseLong(m.group(i + 1));
            // Turns running totals into this run's counts: totals 3,1,1,1 followed by 4,1,2,1 give
            // 1,0,1,0.
            run[i] = now - total[i];
            total[i] = now;
        }
        return run;
    }

    @Test
    public void agreeingIndexReportsNothing() throws Exception {
        // The full scan and a scan of the [b, n) range must both find nothing on the undamaged
        // table.
        assertArrayEquals(new long[]{0, 0, 0, 0}, check("checkAll", agree));
        assertArrayEquals(new long[]{0, 0, 0, 0}, check("check", agree, "b", "n"));
    }

    @Test
    public void entriesRemovedOrChangedBehindItsBackAreReported() throws Exception {
        TableName t = createTable("damaged");
        TableName it = LemonUtils.getInvertedIndexTableName(t);
        try (Table index = util.getConnection().getTable(it);
             RegionLocator locator = util.getConnection().getRegionLocator(it)) {
            // Shard keys from the start keys of the index regions that hold a1 and k3; the
            // assertion below makes sure the damage hits two different shards.
            byte[] first = LemonUtils.getShardKey(locator.getRegionLocation(Bytes.toBytes("a1")).getRegionInfo().getStartKey());
            byte[] second = LemonUtils.getShardKey(locator.getRegionLocation(Bytes.toBytes("k3")).getRegionInfo().getStartKey());
            assertFalse(Bytes.equals(first, second));
            // a1 loses its key-to-id row
            index.delete(new Delete(LemonRowKeys.encodeRowKeyOfKey2ID(first, Bytes.toBytes("a1"))));
            // k3's id now maps back to another key
            byte[] uid = index.get(new Get(LemonRowKeys.encodeRowKeyOfKey2ID(second, Bytes.toBytes("k3"))))
                    .getValue(LemonConstants.META_FAMILY, LemonConstants.FIRST_QUALIFIER);
            index.put(new Put(LemonRowKeys.encodeRowKeyOfID2Key(second, uid))
                    .addColumn(LemonConstants.META_FAMILY, LemonConstants.FIRST_QUALIFIER, Bytes.toBytes("zz")));
            // m4's posting of city:gz is gone
            index.delete(new Delete(LemonRowKeys.encodeRowKeyForPosting(second, "city:gz")));
        }
        // Three damaged entities, a1, k3 and m4, each counted once under its own kind of fault.
        assertArrayEquals(new long[]{3, 1, 1, 1}, check("checkAll", t.getNameAsString()));
        // [k3, m4) holds k3 alone
        assertArrayEquals(new long[]{1, 0, 1, 0}, check("check", t.getNameAsString(), "k3", "m4"));
        // [c, k) holds only c2, which was not damaged, so nothing is reported.
        assertArrayEquals(new long[]{0, 0, 0, 0}, check("check", t.getNameAsString(), "c", "k"));
    }

    @Test
    public void wrongArgumentsPrintTheUsage() {
        // Bad argument lists: checkAll without a table, checkAll with an extra argument, check
        // without an end key, and a command in the wrong case.
        for (String[] args : new String[][]{{"checkAll"}, {"checkAll", agree, "x"}, {"check", agree, "a"},
                {"checkall", agree}}) {
            // These runs never call check(), so the totals stay as they were.
            log.getBuffer().setLength(0);
            LemonDataChecker.main(args);
            String out = log.toString();
            // Each bad call must print the usage and must not start a scan.
            assertTrue(out, out.contains("| checkAll <Table>"));
            assertFalse(out, out.contains("Begin to scan"));
        }
    }
}
