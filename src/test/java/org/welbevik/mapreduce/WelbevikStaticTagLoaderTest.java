/*
 * Runs the full loader, the incremental loader and WelbevikLoadIncrementalHFiles through their
 * doMain against a two-zone group with AGE, IDTYPE and vip fields, then checks shard counts and
 * host rows. The tests share one cluster and run in name order, so each expected count includes
 * what earlier tests loaded. The inputs mix valid lines with lines that must be skipped. test5
 * checks that the bulk loader refuses an output holding both bitmap kinds.
 */
package org.welbevik.mapreduce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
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
 * The static tag loaders run as their main() runs them (local job runner) against a group of two
 * zones, each followed by WelbevikLoadIncrementalHFiles; the shards then count the loaded hosts.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WelbevikStaticTagLoaderTest extends TagGroupTestBase {
    /** ids of the incremental lines; host rows 1457_110101 .. 1462_110106, zones split at "1460" */
    private static final String[] IDS = {"110101", "110102", "110103", "110104", "110105", "110106"};

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        // With the split at "1460", hosts 0 to 2 fall in the first zone and hosts 3 to 5 in the
        // second.
        startCluster("1460",
                new InvertedField("AGE", ColumnValues.enumerableValues(Arrays.asList("20", "30")), DataType.STRING, true),
                new InvertedField("IDTYPE", ColumnValues.enumerableValues(Arrays.asList("SFZH", "DHHM", "CPHM")),
                        DataType.STRING, true),
                new InvertedField("vip", ColumnValues.booleanValue(), DataType.STRING, true));
        awaitReady("vip");
    }

    @Test
    public void test1FullLoad() throws Throwable {
        // Hosts 0 to 4 load, and host 1 loads despite its extra "short_tag". Host 5's unknown id
        // type XXXX and the "garbage" line yield nothing. The result is AGE:20 on hosts 0, 2 and 3
        // and AGE:30 on hosts 1 and 4.
        write(dir + "/in-full/part-0",
                "SFZH;" + fullId(IDS[0]) + ";" + field("AGE_20"),
                "SFZH;" + fullId(IDS[1]) + ";" + field("AGE_30") + ",short_tag",
                "DHHM;" + fullId(IDS[2]) + ";" + field("AGE_20"),
                "SFZH;" + fullId(IDS[3]) + ";" + field("AGE_20"),
                "CPHM;" + fullId(IDS[4]) + ";" + field("AGE_30"),
                "XXXX;" + fullId(IDS[5]) + ";" + field("AGE_20"),
                "garbage");
        // a threshold of 1 byte writes each host's cells in several sorted batches
        assertTrue(WelbevikStaticTagLoader.doMain(new String[] {"-conf", confFile,
                "-Dputsortreducer.row.threshold=1", GROUP, dir + "/in-full", dir + "/out-full"}));
        // A full load writes a "bitmap" directory, while an incremental one writes "incbitmap"
        // (see test3 and test5).
        assertTrue(fs.exists(new Path(dir + "/out-full/bitmap")));
        assertEquals(0, WelbevikLoadIncrementalHFiles.doMain(new String[] {"-conf", confFile, dir + "/out-full", GROUP}));

        assertEquals(3, count("AGE:20"));
        assertEquals(2, count("AGE:30"));
        // IDTYPE values come from the first field: SFZH for hosts 0, 1 and 3.
        assertEquals(3, count("IDTYPE:SFZH"));
        assertEquals(1, count("IDTYPE:DHHM"));
        assertEquals(1, count("IDTYPE:CPHM"));
        assertEquals(0, count("vip"));
        assertEquals("AGE20info", Bytes.toString(hostRow(IDS[0]).getValue(WelbevikConstants.TAGHOST_BASE_FAMILY_BT,
                Bytes.toBytes("AGE:20"))));
        // The XXXX line writes no row at all, not even its AGE:20.
        assertTrue(hostRow(IDS[5]).isEmpty());
    }

    @Test
    public void test2IncrementalLoad() throws Throwable {
        // D removes and A adds, with several changes per line joined by "&"; X is no known
        // operation and changes nothing. Starting from AGE:20 on hosts 0, 2 and 3, host 0 drops
        // it, leaving 2. Host 3 adds AGE:30, giving 3 with hosts 1 and 4. vip goes to hosts 0 and
        // 4.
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
        // Host 3 keeps AGE:20 while gaining AGE:30, so an add does not clear the other value of
        // the same field.
        assertEquals(1, count("AGE:20 AND AGE:30"));
        Result h1 = hostRow(IDS[0]);
        assertFalse(h1.containsColumn(WelbevikConstants.TAGHOST_BASE_FAMILY_BT, Bytes.toBytes("AGE:20")));
        assertTrue(h1.containsColumn(WelbevikConstants.TAGHOST_BASE_FAMILY_BT, Bytes.toBytes("vip")));
        // IDTYPE:SFZH from the full load survives the incremental change to the same row.
        assertTrue(h1.containsColumn(WelbevikConstants.TAGHOST_BASE_FAMILY_BT, Bytes.toBytes("IDTYPE:SFZH")));
    }

    @Test
    public void test3LoadsWithoutKnownTagEndNormally() throws Throwable {
        // Neither input names a known id type or tag, since XXXX is not an IDTYPE value and HOBBY
        // is no field, yet both loaders still return true.
        write(dir + "/in-none/part-0", "XXXX;" + fullId(IDS[5]) + ";" + field("AGE_20"));
        write(dir + "/in-none-inc/part-0", IDS[3] + ",A|HOBBY:golf");
        assertTrue(WelbevikStaticTagLoader.doMain(new String[] {"-conf", confFile, GROUP, dir + "/in-none", dir + "/out-none"}));
        assertTrue(WelbevikStaticTagIncLoader.doMain(new String[] {"-conf", confFile, GROUP, dir + "/in-none-inc",
                dir + "/out-none-inc"}));
        // With nothing to load, no incbitmap is written, and loading that output still succeeds.
        assertFalse(fs.exists(new Path(dir + "/out-none-inc/incbitmap")));
        assertEquals(0, WelbevikLoadIncrementalHFiles.doMain(new String[] {"-conf", confFile, dir + "/out-none-inc", GROUP}));
        assertEquals(3, count("AGE:30"));
    }

    @Test
    public void test4TagAddedThroughTheTagSourceIsLoadedUnderTheGroupsId() throws Throwable {
        // the meta table numbers the group's tags 0 to 5, the tag source its own from 1
        new TagSourceClient(util.getConnection(), TableName.valueOf("hs")).addStaticTag("star");
        // Adding "star" to the tag source is enough for the incremental loader to accept it for
        // host 2.
        write(dir + "/in-star/part-0", IDS[2] + ",A|star");
        assertTrue(WelbevikStaticTagIncLoader.doMain(new String[] {"-conf", confFile, GROUP, dir + "/in-star",
                dir + "/out-star"}));
        assertEquals(0, WelbevikLoadIncrementalHFiles.doMain(new String[] {"-conf", confFile, dir + "/out-star", GROUP}));
        assertEquals(1, count("star"));
        assertEquals(3, count("AGE:30"));
        // After reopenZones, a query joining star with host 2's AGE:20 from the full load finds
        // that host.
        assertTrue(reopenZones("star"));
        assertEquals(1, count("star AND AGE:20"));
    }

    @Test
    public void test5FullAndIncrementalBitmapsAreRefusedBeforeAnyLoad() throws Throwable {
        fs.mkdirs(new Path(dir + "/out-both/bitmap"));
        fs.mkdirs(new Path(dir + "/out-both/incbitmap"));
        try {
            // Both bitmap directories exist, so doMain must throw IOException.
            WelbevikLoadIncrementalHFiles.doMain(new String[] {"-conf", confFile, dir + "/out-both", GROUP});
            fail("full and incremental bitmaps were loaded together");
        } catch (IOException expected) {
        }
        // The full bitmap is still in place, so the refusal came before anything was loaded from
        // it.
        assertTrue(fs.exists(new Path(dir + "/out-both/bitmap")));
    }
}
