/*
 * Runs the tag loaders end to end against group "hg", split at "1460", with one enumerable static
 * field AGE loaded in the setup. The tests then load dynamic tags, wipe and rebuild the second
 * zone, rebuild only the dynamic postings, and finally replace a posting. Each test depends on the
 * cluster state the earlier ones leave, so the name-ordered run and the numeric prefixes must
 * stay. Results are checked by counting query answers and reading host table rows; tests two and
 * three compare the answers of a condition list before a wipe with those after the rebuild.
 */
package org.welbevik.mapreduce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.util.Bytes;
import org.allenex.common.WelbevikConstants;
import org.allenex.index.ColumnValues;
import org.allenex.schema.InvertedField;
import org.allenex.types.DataType;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * WelbevikDynamicTagLoader and WelbevikDataRebuilder run as their main() runs them (local job
 * runner) against a group of two zones with static tags loaded by WelbevikStaticTagLoader, each
 * followed by WelbevikLoadIncrementalHFiles; the shards then count the hosts.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WelbevikDynamicTagLoaderTest extends TagGroupTestBase {
    /** host rows 1457_110101 .. 1463_110107: hosts 0-2 in the first zone (split "1460"), 3-6 in the second */
    private static final String[] IDS = {"110101", "110102", "110103", "110104", "110105", "110106", "110107"};
    /**
     * "\\:" keeps the colon inside the dynamic tag name, which appears in the host table as the
     * column "CAR:BMW".
     */
    private static final String BMW = "$D:CAR\\:BMW";
    private static final String VW = "$D:CAR\\:VW";

    @BeforeClass
    public static void setUpBeforeClass() throws Throwable {
        startCluster("1460",
                new InvertedField("AGE", ColumnValues.enumerableValues(Arrays.asList("20", "30")), DataType.STRING, true));
        // Waits for the shards before loading, so the counts below read loaded data and do not
        // fail on regions still opening.
        awaitReady("AGE:20");
        // static tags: AGE:20 on hosts 0, 2, 3; AGE:30 on hosts 1, 4, 5
        write(dir + "/in-static/part-0", line("SFZH", 0, "AGE_20"), line("SFZH", 1, "AGE_30"),
                line("SFZH", 2, "AGE_20"), line("SFZH", 3, "AGE_20"), line("SFZH", 4, "AGE_30"),
                line("SFZH", 5, "AGE_30"));
        // The tool writes HFiles to out-static, and the bulk load must exit with 0; the 3 counts
        // hosts 0, 2 and 3.
        assertTrue(WelbevikStaticTagLoader.doMain(new String[] {"-conf", confFile, GROUP, dir + "/in-static",
                dir + "/out-static"}));
        assertEquals(0, WelbevikLoadIncrementalHFiles.doMain(new String[] {"-conf", confFile, dir + "/out-static", GROUP}));
        assertEquals(3, count("AGE:20"));
    }

    /** a line of the default parser for host i, each tag "TYPE_value" */
    private static String line(String idType, int i, String... tags) {
        // line("SFZH", 0, "AGE_20") gives "SFZH;<fullId of 110101>;a_b_c_d_e_AGE_20_h_AGE20info,",
        // keeping the trailing comma.
        StringBuilder line = new StringBuilder(idType + ";" + fullId(IDS[i]) + ";");
        for (String tag : tags) {
            line.append(field(tag)).append(",");
        }
        return line.toString();
    }

    private static Map<String, Integer> answers(String... conditions) throws Throwable {
        // Keyed by condition, so keySet can ask the same conditions again after a rebuild and the
        // two maps compare with equals.
        Map<String, Integer> answers = new LinkedHashMap<>();
        for (String condition : conditions) {
            answers.put(condition, count(condition));
        }
        return answers;
    }

    private static HRegion wipeSecondZonePostings() throws Exception {
        // The zone whose start key is not empty is the second of the two.
        HRegion zone = util.getHBaseCluster().getRegions(TableName.valueOf(GROUP + "_TAGZONE")).stream()
                .filter(r -> r.getRegionInfo().getStartKey().length > 0).findFirst().get();
        // A scan from the zone's start key with no stop row runs to the table's end, which is only
        // this zone because it is the last region.
        try (Table table = util.getConnection().getTable(TableName.valueOf(GROUP + "_TAGZONE"));
                ResultScanner scanner = table.getScanner(new Scan(zone.getRegionInfo().getStartKey())
                        .addFamily(WelbevikConstants.TAGZONE_DYNAMIC_FAMILY_BT))) {
            for (Result posting : scanner) {
                table.delete(new Delete(posting.getRow()).addFamily(WelbevikConstants.TAGZONE_DYNAMIC_FAMILY_BT));
            }
        }
        return zone;
    }

    @Test
    public void test1DynamicLoad() throws Throwable {
        // Host 2 is DHHM and host 4 is CPHM. The "XXXX" line gives host 5 a VW, the "short" tag
        // has no underscore, and "garbage" has no fields.
        write(dir + "/in-dyn/part-0",
                line("SFZH", 0, "CAR_BMW", "CITY_sh"),
                line("SFZH", 1, "CAR_VW"),
                line("DHHM", 2, "CAR_BMW"),
                line("SFZH", 3, "CAR_BMW", "CITY_sh"),
                line("CPHM", 4, "CAR_VW"),
                line("SFZH", 5, "CAR_BMW"),
                line("SFZH", 6, "CAR_VW", "CITY_sh"),
                line("XXXX", 5, "CAR_VW"),
                line("SFZH", 1, "short"),
                "garbage");
        assertTrue(WelbevikDynamicTagLoader.doMain(new String[] {"-conf", confFile, GROUP, dir + "/in-dyn",
                dir + "/out-dyn"}));
        assertEquals(0, WelbevikLoadIncrementalHFiles.doMain(new String[] {"-conf", confFile, dir + "/out-dyn", GROUP}));

        // BMW is hosts 0, 2, 3 and 5; VW is hosts 1, 4 and 6, so the XXXX line added no VW to host
        // 5.
        assertEquals(4, count(BMW));
        assertEquals(3, count(VW));
        assertEquals(3, count("$D:CITY\\:sh"));
        // The SFZH lines that loaded are hosts 0, 1, 3, 5 and 6.
        assertEquals(5, count("$D:IDTYPE\\:SFZH"));
        // AGE:20 = {0, 2, 3} and BMW = {0, 2, 3, 5}: the intersection has 3 hosts and BMW minus
        // AGE:20 is {5}.
        assertEquals(3, count("AGE:20 AND " + BMW));
        assertEquals(1, count(BMW + " -AGE:20"));
        // {1, 4, 6} ∪ {0, 3, 6} = {0, 1, 3, 4, 6}, five hosts.
        assertEquals(5, count(VW + " OR $D:CITY\\:sh"));
        Result h0 = hostRow(IDS[0]);
        // The host row keeps the info part of the field as the value of the dynamic column, next
        // to its static AGE column.
        assertEquals("CARBMWinfo", Bytes.toString(h0.getValue(WelbevikConstants.TAGHOST_DYNAMIC_FAMILY_BT,
                Bytes.toBytes("CAR:BMW"))));
        assertTrue(h0.containsColumn(WelbevikConstants.TAGHOST_BASE_FAMILY_BT, Bytes.toBytes("AGE:20")));
        assertTrue(hostRow(IDS[6]).containsColumn(WelbevikConstants.TAGHOST_DYNAMIC_FAMILY_BT, Bytes.toBytes("CITY:sh")));
    }

    @Test
    public void test2WipeZoneRebuildAndLoad() throws Throwable {
        Map<String, Integer> before = answers("AGE:20", "AGE:30", BMW, VW, "$D:CITY\\:sh",
                "AGE:20 AND " + BMW, VW + " OR $D:CITY\\:sh");
        // the second zone loses its dynamic postings and its static bitmaps
        HRegion zone = wipeSecondZonePostings();
        // FileStatus sorts by path, so the last entry is the checkpoint directory whose name sorts
        // last; the zone's directory is deleted from it.
        FileStatus[] checkpoints = fs.listStatus(new Path(util.getConfiguration().get("lemon.data.root"), GROUP));
        Arrays.sort(checkpoints);
        assertTrue(fs.delete(new Path(checkpoints[checkpoints.length - 1].getPath(), zone.getRegionInfo().getEncodedName()), true));
        assertTrue(client.reloadStaticTag());
        // Only the first zone answers now: AGE:20 keeps hosts 0 and 2, and BMW keeps hosts 0 and
        // 2.
        assertEquals(2, count("AGE:20"));
        assertEquals(2, count(BMW));

        // The default mode rebuilds both postings and static bitmaps from the host table; after
        // the bulk load, every earlier answer must return.
        assertTrue(WelbevikDataRebuilder.doMain(new String[] {"-conf", confFile, GROUP, dir + "/out-rebuild"}));
        assertEquals(0, WelbevikLoadIncrementalHFiles.doMain(new String[] {"-conf", confFile, dir + "/out-rebuild", GROUP}));
        assertEquals(before, answers(before.keySet().toArray(new String[0])));
    }

    @Test
    public void test3DynamicRebuild() throws Throwable {
        Map<String, Integer> before = answers(BMW, VW, "AGE:20 AND " + BMW, VW + " OR $D:CITY\\:sh");
        // the second zone loses its dynamic postings (the reload drops results cached before)
        wipeSecondZonePostings();
        assertTrue(client.reloadStaticTag());
        // answered from the postings left, and cached: the load below must drop it
        assertEquals(2, count("AGE:20 AND " + BMW));

        assertTrue(WelbevikDataRebuilder.doMain(new String[] {"-conf", confFile, "-Dlemon.rebuilder.mode=DYNAMIC",
                GROUP, dir + "/out-rebuild-dyn"}));
        // The dynamic mode writes no bitmap directory, so the static bitmaps stay as they are.
        assertFalse(fs.exists(new Path(dir + "/out-rebuild-dyn/bitmap")));
        assertEquals(0, WelbevikLoadIncrementalHFiles.doMain(new String[] {"-conf", confFile, dir + "/out-rebuild-dyn", GROUP}));
        assertEquals(before, answers(before.keySet().toArray(new String[0])));
    }

    @Test
    public void test4ReplacingLoad() throws Throwable {
        // each zone's CAR:BMW posting is replaced by the hosts of this load; hosts 1 and 4 lose their
        // other dynamic tags from the host table, and keep their static ones
        write(dir + "/in-dyn2/part-0", line("SFZH", 1, "CAR_BMW"), line("SFZH", 4, "CAR_BMW"));
        assertTrue(WelbevikDynamicTagLoader.doMain(new String[] {"-conf", confFile,
                "-Dlemon.loader.delete.old.host.info=true", GROUP, dir + "/in-dyn2", dir + "/out-dyn2"}));
        assertEquals(0, WelbevikLoadIncrementalHFiles.doMain(new String[] {"-conf", confFile, dir + "/out-dyn2", GROUP}));

        // BMW is now exactly {1, 4}, and {1, 4} ∩ AGE:20 {0, 2, 3} is empty.
        assertEquals(2, count(BMW));
        // cached as 3 before this load
        assertEquals(0, count("AGE:20 AND " + BMW));
        // VW stays at 3: its postings are untouched, although host 1's row loses CAR:VW below.
        assertEquals(3, count(VW));
        Result h1 = hostRow(IDS[1]);
        assertTrue(h1.containsColumn(WelbevikConstants.TAGHOST_DYNAMIC_FAMILY_BT, Bytes.toBytes("CAR:BMW")));
        assertFalse(h1.containsColumn(WelbevikConstants.TAGHOST_DYNAMIC_FAMILY_BT, Bytes.toBytes("CAR:VW")));
        assertTrue(h1.containsColumn(WelbevikConstants.TAGHOST_BASE_FAMILY_BT, Bytes.toBytes("AGE:30")));
    }
}
