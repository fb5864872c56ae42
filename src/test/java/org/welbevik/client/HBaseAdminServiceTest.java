/*
 * Runs HBaseAdminService and the RecreateTagZoneTable tool on an HBase mini cluster whose master
 * loads WelbevikMasterObserver. It checks the table descriptors, region start keys, tag zone
 * registry and bitmap directories they leave behind. Setup points lemon.data.root at a fresh
 * temporary directory, and bitmapDir expects each group's directory directly under that root. The
 * cluster and its tables are shared by every test and nothing is dropped between tests, so each
 * test uses its own group and tag source names: g1 and g2 on src1, and g3 on src3.
 */
package org.welbevik.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.util.Bytes;
import org.allenex.common.HBaseUtils;
import org.allenex.meta.MetaTable;
import org.allenex.tools.RecreateTagZoneTable;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.welbevik.ipc.TagSourceCoprocessor;
import org.welbevik.ipc.WelbevikCoprocessor;
import org.welbevik.ipc.WelbevikMasterObserver;

/**
 * Tag host groups on a mini cluster whose master runs WelbevikMasterObserver: creating a group,
 * recreating its tag zone table with the tool, and the bitmap directory following the tag zone
 * table through drop and truncate.
 */
public class HBaseAdminServiceTest {
    /**
     * Two split keys give every host and zone table three regions, starting at the empty row, "h"
     * and "p".
     */
    private static final byte[][] SPLIT_KEYS = {Bytes.toBytes("h"), Bytes.toBytes("p")};

    private static HBaseTestingUtility util;
    private static Connection connection;
    private static String root;

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        util = new HBaseTestingUtility();
        root = Files.createTempDirectory("lemon").toString();
        // bitmapDir builds its paths from this same root, so both must stay in step.
        util.getConfiguration().set("lemon.data.root", root);
        // The master observer is loaded at cluster start. The second test's expectations about the
        // bitmap directory after a delete and a truncate are made with it in place.
        util.getConfiguration().set("hbase.coprocessor.master.classes", WelbevikMasterObserver.class.getName());
        util.startMiniCluster();
        connection = util.getConnection();
        // the shards of tag zone regions read their tags from the meta table
        new MetaTable(connection);
    }

    @AfterClass
    public static void tearDownAfterClass() throws Exception {
        util.shutdownMiniCluster();
    }

    /**
     * Every group gets three tag zones, which the first test sees as three column families on the
     * zone table.
     */
    private static void createGroup(String group, String tagSource) throws Exception {
        new HBaseAdminService(connection).addTagHostGroup(new CreateTagHostGroup()
                .setTagHostGroup(group).setTagSource(tagSource).setSplitKeyBytes(SPLIT_KEYS).setTagZones(3));
    }

    /**
     * Reads the registry straight from region 0 of the tag source table through the mini cluster's
     * region objects, not through a client call.
     */
    private static List<String> registeredTagZones(String tagSource) throws Exception {
        return HBaseUtils.getTagZoneTableNamesFromTagSource(
                util.getHBaseCluster().getRegions(TableName.valueOf(tagSource)).get(0));
    }

    /**
     * For example, group "g3" maps to root/g3.
     */
    private static Path bitmapDir(String group) {
        return new Path(root, group);
    }

    @Test
    public void addTagHostGroupCreatesTheThreeTables() throws Exception {
        createGroup("g1", "src1");
        try (Admin admin = connection.getAdmin()) {
            HTableDescriptor host = admin.getTableDescriptor(TableName.valueOf("g1"));
            HTableDescriptor zone = admin.getTableDescriptor(TableName.valueOf("g1_TAGZONE"));
            HTableDescriptor source = admin.getTableDescriptor(TableName.valueOf("src1"));
            // The host table and the zone table both carry the name of their tag source under
            // "_TAG_SOURCE_".
            assertEquals("src1", host.getValue("_TAG_SOURCE_"));
            assertEquals("src1", zone.getValue("_TAG_SOURCE_"));
            assertTrue(zone.hasCoprocessor(WelbevikCoprocessor.class.getName()));
            assertTrue(source.hasCoprocessor(TagSourceCoprocessor.class.getName()));
            assertEquals(3, zone.getFamilies().size());
        }
        byte[][] hostKeys = connection.getRegionLocator(TableName.valueOf("g1")).getStartKeys();
        // The zone table must be split exactly like its host table.
        assertArrayEquals(hostKeys, connection.getRegionLocator(TableName.valueOf("g1_TAGZONE")).getStartKeys());
        assertArrayEquals(new byte[][] {HConstants.EMPTY_START_ROW, SPLIT_KEYS[0], SPLIT_KEYS[1]}, hostKeys);
        assertEquals(Arrays.asList("g1_TAGZONE"), registeredTagZones("src1"));
        // the tag zone regions made the group's bitmap directory
        assertTrue(util.getTestFileSystem().isDirectory(bitmapDir("g1")));

        // a second group shares the tag source table
        createGroup("g2", "src1");
        // The list is compared in order, so g1's zone table must be registered before g2's.
        assertEquals(Arrays.asList("g1_TAGZONE", "g2_TAGZONE"), registeredTagZones("src1"));
    }

    @Test
    public void droppedTagZoneTableIsCleanedUpAndRecreated() throws Exception {
        createGroup("g3", "src3");
        FileSystem fs = util.getTestFileSystem();
        TableName zone = TableName.valueOf("g3_TAGZONE");
        try (Admin admin = connection.getAdmin()) {
            admin.disableTable(zone);
            admin.deleteTable(zone);
        }
        // Deleting the zone table removes both the group's bitmap directory and the zone's entry
        // in the registry.
        assertFalse(fs.exists(bitmapDir("g3")));
        assertTrue(registeredTagZones("src3").isEmpty());

        // Passes the mini cluster's ZooKeeper quorum and client port as -D options, so that the
        // tool connects to this cluster.
        String[] cluster = {"-D" + HConstants.ZOOKEEPER_QUORUM + "=" + util.getConfiguration().get(HConstants.ZOOKEEPER_QUORUM),
                "-D" + HConstants.ZOOKEEPER_CLIENT_PORT + "=" + util.getConfiguration().get(HConstants.ZOOKEEPER_CLIENT_PORT)};
        // With only the group name the tool is expected to return false. Adding the zone count "3"
        // makes it return true.
        assertFalse(RecreateTagZoneTable.doMain(new String[] {cluster[0], cluster[1], "g3"}));
        assertTrue(RecreateTagZoneTable.doMain(new String[] {cluster[0], cluster[1], "g3", "3"}));
        try (Admin admin = connection.getAdmin()) {
            // The recreated table gets its tag source value back without the tool being given
            // src3.
            assertEquals("src3", admin.getTableDescriptor(zone).getValue("_TAG_SOURCE_"));
        }
        assertArrayEquals(connection.getRegionLocator(TableName.valueOf("g3")).getStartKeys(),
                connection.getRegionLocator(zone).getStartKeys());
        assertEquals(Arrays.asList("g3_TAGZONE"), registeredTagZones("src3"));
        assertTrue(fs.isDirectory(bitmapDir("g3")));

        // truncating empties the directory and keeps it
        Path checkpoint = new Path(bitmapDir("g3"), "1000");
        fs.mkdirs(checkpoint);
        try (Admin admin = connection.getAdmin()) {
            admin.disableTable(zone);
            // HBase requires the table to be disabled before truncating it. Passing true keeps the
            // split points, so the region layout is unchanged.
            admin.truncateTable(zone, true);
        }
        assertFalse(fs.exists(checkpoint));
        assertTrue(fs.isDirectory(bitmapDir("g3")));
    }
}
