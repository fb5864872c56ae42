/*
 * Runs the static tag delete tool through its doMain against a two-zone group, then checks shard
 * counts and host rows after each delete. Setup full-loads six hosts, adds vip to two of them and
 * registers both COLOR values in the tag source table "hs". The tests run in name order, and each
 * starts from the rows the previous ones left. A log4j appender on the Job logger copies every
 * "Map output records" counter into a static list that test1 reads.
 */
package org.welbevik.mapreduce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import org.allenex.schema.InvertedField;
import org.allenex.types.DataType;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.welbevik.ipc.TagSourceClient;

/**
 * WelbevikStaticTagDelete (with WelbevikStaticTagHostGroupDelete inside) runs as its main() runs
 * it (local job runner) against a group of two zones loaded by the static loaders.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WelbevikStaticTagDeleteTest extends TagGroupTestBase {
    /** host rows 1457_110101 .. 1462_110106: hosts 0-2 in the first zone, 3-5 in the second */
    private static final String[] IDS = {"110101", "110102", "110103", "110104", "110105", "110106"};
    /** the "Map output records" of every job the tools ran */
    private static final List<Integer> mapOutputRecords = new ArrayList<>();

    @BeforeClass
    public static void setUpBeforeClass() throws Throwable {
        // The split key "1460" puts host rows 1457 to 1459 in the first zone and 1460 to 1462 in
        // the second, so every tag loaded below spans both zones.
        startCluster("1460",
                new InvertedField("AGE", ColumnValues.enumerableValues(Arrays.asList("20", "30")), DataType.STRING, true),
                new InvertedField("COLOR", ColumnValues.enumerableValues(Arrays.asList("RED", "BLUE")),
                        DataType.STRING, true),
                new InvertedField("vip", ColumnValues.booleanValue(), DataType.STRING, true));
        // Only COLOR's values go into the tag source, never AGE or vip. test4 relies on that, and
        // test3 checks that deleteTagSourceInfo removes this "COLOR" row.
        TagSourceClient tagSource = new TagSourceClient(util.getConnection(), TableName.valueOf("hs"));
        tagSource.addStaticTag("COLOR:RED");
        tagSource.addStaticTag("COLOR:BLUE");
        awaitReady("vip");
        Logger.getLogger(Job.class).setLevel(Level.INFO);
        Logger.getLogger(Job.class).addAppender(new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                // find() looks for the counter anywhere in a message that may hold other text, and
                // group 1 is its digits.
                Matcher m = Pattern.compile("Map output records=(\\d+)").matcher(String.valueOf(event.getMessage()));
                if (m.find()) {
                    // Every job of every test appends here, so a test must clear the list before
                    // the run it measures.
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

        // Each line is id type;full host id;tags. This gives AGE:20 on hosts 0, 2, 3 and 5 and
        // COLOR:RED on 0, 3 and 5, which are the 4 and 3 asserted below.
        write(dir + "/in-full/part-0",
                "SFZH;" + fullId(IDS[0]) + ";" + tag("AGE", "20") + "," + tag("COLOR", "RED"),
                "SFZH;" + fullId(IDS[1]) + ";" + tag("AGE", "30") + "," + tag("COLOR", "BLUE"),
                "DHHM;" + fullId(IDS[2]) + ";" + tag("AGE", "20"),
                "SFZH;" + fullId(IDS[3]) + ";" + tag("AGE", "20") + "," + tag("COLOR", "RED"),
                "CPHM;" + fullId(IDS[4]) + ";" + tag("AGE", "30") + "," + tag("COLOR", "BLUE"),
                "SFZH;" + fullId(IDS[5]) + ";" + tag("AGE", "20") + "," + tag("COLOR", "RED"));
        assertTrue(WelbevikStaticTagLoader.doMain(new String[] {"-conf", confFile, GROUP, dir + "/in-full", dir + "/out-full"}));
        assertEquals(0, WelbevikLoadIncrementalHFiles.doMain(new String[] {"-conf", confFile, dir + "/out-full", GROUP}));
        // Adds vip to host 0 in the first zone and to host 4 in the second.
        write(dir + "/in-inc/part-0", IDS[0] + ",A|vip", IDS[4] + ",A|vip");
        assertTrue(WelbevikStaticTagIncLoader.doMain(new String[] {"-conf", confFile, GROUP, dir + "/in-inc", dir + "/out-inc"}));
        assertEquals(0, WelbevikLoadIncrementalHFiles.doMain(new String[] {"-conf", confFile, dir + "/out-inc", GROUP}));
        assertEquals(2, count("vip"));
        assertEquals(4, count("AGE:20"));
        assertEquals(3, count("COLOR:RED"));
    }

    /**
     * tag("AGE", "20") gives "a_b_c_d_e_AGE_20_h_info", which the loader stores as the column
     * "AGE:20".
     */
    private static String tag(String type, String value) {
        return "a_b_c_d_e_" + type + "_" + value + "_h_info";
    }

    /** the static tag columns of host i */
    private static String columns(int i) throws Exception {
        List<String> columns = new ArrayList<>();
        // The family map is sorted by qualifier bytes, so host 0 prints "[AGE:20, COLOR:RED,
        // IDTYPE:SFZH]". IDTYPE comes from the first field of the full input line.
        for (byte[] qualifier : hostRow(IDS[i]).getFamilyMap(WelbevikConstants.TAGHOST_BASE_FAMILY_BT).keySet()) {
            columns.add(Bytes.toString(qualifier));
        }
        return columns.toString();
    }

    private static boolean delete(String tag, String switchArg) throws Exception {
        return WelbevikStaticTagDelete.doMain(new String[] {"-conf", confFile, GROUP, tag, switchArg});
    }

    @Test
    public void test1DeleteBooleanTag() throws Throwable {
        // An unknown tag makes the tool return false.
        assertFalse(delete("nosuch", "noDeleteTagSourceInfo"));
        // Drops the counters of earlier jobs so that only this delete's jobs are checked.
        mapOutputRecords.clear();
        assertTrue(delete("vip", "noDeleteTagSourceInfo"));
        // one delete per host with the tag: each zone's mapper asks only its own region
        assertEquals(Arrays.asList(2), mapOutputRecords);
        // Only vip goes: hosts 0 and 4 keep their other columns, and AGE:20 keeps its 4 hosts.
        assertEquals(0, count("vip"));
        assertEquals("[AGE:20, COLOR:RED, IDTYPE:SFZH]", columns(0));
        assertEquals("[AGE:30, COLOR:BLUE, IDTYPE:CPHM]", columns(4));
        assertEquals(4, count("AGE:20"));
    }

    @Test
    public void test2DeleteEnumValue() throws Throwable {
        assertTrue(delete("AGE:20", "noDeleteTagSourceInfo"));
        // Hosts 0, 2, 3 and 5 lose AGE:20. Host 2 had no other tag, so only IDTYPE is left, while
        // host 1's AGE:30 stays.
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
        // Both COLOR values are gone from every host, while AGE:30 still has hosts 1 and 4.
        assertEquals(0, count("COLOR:RED"));
        assertEquals(0, count("COLOR:BLUE"));
        assertEquals(2, count("AGE:30"));
        for (int i = 0; i < IDS.length; i++) {
            assertFalse(columns(i), columns(i).contains("COLOR"));
        }
        assertEquals("[AGE:30, IDTYPE:CPHM]", columns(4));
        // deleteTagSourceInfo also removed the "COLOR" row that setup added.
        try (Table table = util.getConnection().getTable(TableName.valueOf("hs"))) {
            assertTrue(table.get(new Get(Bytes.toBytes("COLOR"))).isEmpty());
        }
    }

    @Test
    public void test4DeleteFromTagSourceClearsTheZonesOfATagTheSourceNeverHeld() throws Throwable {
        // Hosts 1 and 4 lose AGE:30 even though "hs" never held it, so host 1, already stripped of
        // COLOR in test3, keeps only IDTYPE.
        assertTrue(delete("AGE:30", "deleteTagSourceInfo"));
        assertEquals(0, count("AGE:30"));
        assertEquals("[IDTYPE:SFZH]", columns(1));
    }
}
