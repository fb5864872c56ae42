/*
 * Exercises the tag source table "ts" of group "tg" through TagSourceClient, TagSourceTable and
 * direct reads and writes of rows. Each tag is a row keyed by its name, or by the part before the
 * colon for a two-part name, in family F. Column "!T" holds the type: "B" for one-part names and
 * "E" for two-part names. Column "!_" holds a one-part tag's id, and "!_" followed by the value
 * holds each value's id. Setup creates the group once with a single zone. All tests share the
 * table, so each test uses its own tag names. The registry test deletes the registry row and
 * relies on reopening the region to restore it.
 */
package org.welbevik.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.allenex.common.Bytes;
import org.allenex.common.HBaseUtils;
import org.allenex.common.WelbevikConstants;
import org.allenex.exceptions.IllegalTermException;
import org.allenex.meta.MetaTable;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.welbevik.client.CreateTagHostGroup;
import org.welbevik.client.HBaseAdminService;
import org.welbevik.client.TagSourceTable;

/**
 * Static tags in a tag source table: added and deleted through its endpoint, and the registry of
 * its tag zone tables rebuilt when its region opens.
 */
public class TagSourceCoprocessorTest {
    /**
     * Family holding every tag column read or written here.
     */
    private static final byte[] F = WelbevikConstants.TAGSOURCE_FAMILY_BYTES;
    private static final TableName TAG_SOURCE = TableName.valueOf("ts");

    private static HBaseTestingUtility util;
    private static Connection connection;

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        util = new HBaseTestingUtility();
        util.getConfiguration().set("lemon.data.root", Files.createTempDirectory("lemon").toString());
        util.startMiniCluster();
        connection = util.getConnection();
        // Constructed only for its effect; the object is not kept.
        new MetaTable(connection);
        // No split keys and one zone, so the tag source has one region and the group one zone
        // table, "tg_TAGZONE".
        new HBaseAdminService(connection).addTagHostGroup(new CreateTagHostGroup()
                .setTagHostGroup("tg").setTagSource("ts").setTagZones(1));
    }

    @AfterClass
    public static void tearDownAfterClass() throws Exception {
        util.shutdownMiniCluster();
    }

    /**
     * The tests compare this against null when the column is absent.
     */
    private static String value(Result row, String qualifier) {
        return Bytes.toString(row.getValue(F, Bytes.toBytes(qualifier)));
    }

    /**
     * The tag source here has a single region, so index 0 holds the whole registry.
     */
    private static List<String> registeredTagZones() throws Exception {
        return HBaseUtils.getTagZoneTableNamesFromTagSource(util.getHBaseCluster().getRegions(TAG_SOURCE).get(0));
    }

    @Test
    public void staticTagsAreAddedAndDeleted() throws Throwable {
        TagSourceClient client = new TagSourceClient(connection, TAG_SOURCE);
        client.addStaticTag("vip");
        client.addStaticTag("color:red");
        client.addStaticTag("color:blue");
        // A repeated add does not use up an id: the ids asserted below are 1, 2 and 3, not 4.
        client.addStaticTag("vip"); // already there: keeps its id
        try {
            // A name with three colon-separated parts is rejected with IllegalTermException.
            client.addStaticTag("x:y:z");
            fail("a tag name of three parts was accepted");
        } catch (IllegalTermException expected) {
        }
        try (Table table = connection.getTable(TAG_SOURCE)) {
            Result vip = table.get(new Get(Bytes.toBytes("vip")));
            Result color = table.get(new Get(Bytes.toBytes("color")));
            assertEquals("B", value(vip, "!T"));
            assertEquals("E", value(color, "!T"));
            // Ids follow the order of first adds: vip 1, color:red 2, color:blue 3.
            assertEquals(Arrays.asList("1", "2", "3"),
                    Arrays.asList(value(vip, "!_"), value(color, "!_red"), value(color, "!_blue")));

            // Deletion works both through TagSourceTable and through the client; each form is used
            // once here.
            new TagSourceTable(connection, "ts").deleteStaticTag("vip");
            client.deleteStaticTag("color:red");
            // Deleting a one-part tag removes its whole row.
            assertTrue(table.get(new Get(Bytes.toBytes("vip"))).isEmpty());
            color = table.get(new Get(Bytes.toBytes("color")));
            assertEquals(null, value(color, "!_red"));
            assertEquals("3", value(color, "!_blue"));
            // The type column stays while another value of the enum row remains.
            assertEquals("E", value(color, "!T"));
            // the last value takes the type with it, though each value's add wrote it again
            client.deleteStaticTag("color:blue");
            assertTrue(table.get(new Get(Bytes.toBytes("color"))).isEmpty());
        }
        // ids continue after the largest one given out
        client.addStaticTag("new");
        try (Table table = connection.getTable(TAG_SOURCE)) {
            assertEquals("4", value(table.get(new Get(Bytes.toBytes("new"))), "!_"));
        }
        // what the tag source pushes: a zone of a group without any checkpoint drops a tag too
        assertTrue(new WelbevikClient(connection, TableName.valueOf("tg_TAGZONE")).mutateStaticTag(true, "new", 0));
    }

    @Test
    public void deletingOneEnumValueKeepsTheTypeOfTheOthers() throws Throwable {
        TagSourceClient client = new TagSourceClient(connection, TAG_SOURCE);
        try (Table table = connection.getTable(TAG_SOURCE)) {
            // one enum row of two values, its type column written once
            table.put(new Put(Bytes.toBytes("size")).addColumn(F, Bytes.toBytes("!T"), Bytes.toBytes("E"))
                    .addColumn(F, Bytes.toBytes("!_s"), Bytes.toBytes("90"))
                    .addColumn(F, Bytes.toBytes("!_m"), Bytes.toBytes("91")));
            client.deleteStaticTag("size:s");
            Result size = table.get(new Get(Bytes.toBytes("size")));
            assertEquals(Arrays.asList("E", null, "91"),
                    Arrays.asList(value(size, "!T"), value(size, "!_s"), value(size, "!_m")));
            // Deleting an absent value changes nothing, so the type and "m" stay.
            client.deleteStaticTag("size:s"); // already gone: the other value and the type stay
            client.deleteStaticTag("size:m");
            // Removing the last value deletes the row, type included.
            assertTrue(table.get(new Get(Bytes.toBytes("size"))).isEmpty());
        }
    }

    @Test
    public void openingTheRegionRebuildsTheTagZoneRegistry() throws Exception {
        try (Table table = connection.getTable(TAG_SOURCE)) {
            // Deleting this one row empties the registry, so the registry is stored in it.
            table.delete(new Delete(WelbevikConstants.ROWKEY_TABLE_NAME_IN_SOURCE));
        }
        assertTrue(registeredTagZones().isEmpty());
        try (Admin admin = connection.getAdmin()) {
            // Disabling and enabling closes and reopens the region, and the open is expected to
            // list tg_TAGZONE again.
            admin.disableTable(TAG_SOURCE);
            admin.enableTable(TAG_SOURCE);
        }
        assertEquals(Arrays.asList("tg_TAGZONE"), registeredTagZones());
    }
}
