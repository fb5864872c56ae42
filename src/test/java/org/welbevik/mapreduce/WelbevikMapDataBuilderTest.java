/*
 * Tests the offline map builders and the bitmap builder. Hosts h1..h5 and n1..n5 are written
 * straight into the host table with static and dynamic columns. The tools run through main() under
 * a security manager that turns System.exit into a status, and their HFiles are bulk-loaded into
 * the zone table. After the zones reopen, queries show which hosts carry each tag, and each
 * returned internal id is checked against the host-to-id mapping. Tests run in name order and
 * build on each other: first the mappings, then a bitmap rebuilt after host edits, then usage
 * messages, then runs with the second zone emptied.
 */
package org.welbevik.mapreduce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.security.Permission;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.mapreduce.LoadIncrementalHFiles;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.ToolRunner;
import org.allenex.common.WelbevikConstants;
import org.allenex.index.ColumnValues;
import org.allenex.schema.InvertedField;
import org.allenex.types.DataType;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.welbevik.client.QueryRequest;
import org.welbevik.client.QueryResult;

/**
 * The offline map builders run as their main() runs them (local job runner) over the host table of
 * a group of two zones; their HFiles are bulk-loaded, the zone regions reopened, and the shards
 * answer from the new checkpoint and mappings.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WelbevikMapDataBuilderTest extends TagGroupTestBase {
    private static final String TAG_ZONE = GROUP + "_TAGZONE";
    /** zones split at "m": h1..h5 get positions 1..5 in the first zone, n1..n5 1..5 in the second */
    private static final String[] HOSTS = {"h1", "h2", "h3", "h4", "h5", "n1", "n2", "n3", "n4", "n5"};

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        startCluster("m",
                new InvertedField("color", ColumnValues.enumerableValues(Arrays.asList("red", "blue")),
                        DataType.STRING, true),
                new InvertedField("vip", ColumnValues.booleanValue(), DataType.STRING, true));
        // h4 carries only a dynamic tag and n3 only a tag unknown to the group: a position, no bit
        tag("h1", "vip", "color:red");
        tag("h2", "color:blue");
        tag("h3", "vip");
        put(WelbevikConstants.TAGHOST_DYNAMIC_FAMILY_BT, "h4", "CAR:BMW");
        tag("h5", "vip", "color:blue");
        tag("n1", "color:red");
        tag("n2", "vip", "color:red");
        tag("n3", "other");
        tag("n4", "vip");
        tag("n5", "color:blue");
        assertTrue("the shards did not become ready", awaitReady("vip"));
    }

    private static void tag(String host, String... tags) throws Exception {
        put(WelbevikConstants.TAGHOST_BASE_FAMILY_BT, host, tags);
    }

    private static void put(byte[] family, String host, String... tags) throws Exception {
        // The host name itself is the row key, not a hash id as in hostRow; each tag becomes a
        // column with an empty value.
        Put put = new Put(Bytes.toBytes(host));
        for (String tag : tags) {
            put.addColumn(family, Bytes.toBytes(tag), Bytes.toBytes(""));
        }
        try (Table table = util.getConnection().getTable(TableName.valueOf(GROUP))) {
            table.put(put);
        }
    }

    /**
     * A SecurityException, so checkExit may throw it out of System.exit; it reaches runMain as the
     * cause of InvocationTargetException.
     */
    private static class Exit extends SecurityException {
        final int status;

        Exit(int status) {
            this.status = status;
        }
    }

    /**
     * Runs a tool's main() with the cluster's configuration and answers the status it exits with: the
     * tools end in System.exit, which a security manager turns into an exception here.
     */
    private static int runMain(Class<?> tool, String... args) throws Exception {
        // "-conf" and confFile come first, so each tool reads the mini cluster's configuration.
        String[] withConf = new String[args.length + 2];
        withConf[0] = "-conf";
        withConf[1] = confFile;
        System.arraycopy(args, 0, withConf, 2, args.length);
        // The manager is JVM-wide. The empty checkPermission overrides allow everything else, so
        // only exits are intercepted.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new Exit(status);
            }
        });
        try {
            // main is static, hence the null target. The cast passes the array as the single
            // argument instead of spreading it as varargs.
            tool.getMethod("main", String[].class).invoke(null, (Object) withConf);
            // A main that returns without exiting is a failure; this error is not an
            // InvocationTargetException, so it leaves through the finally.
            throw new AssertionError(tool.getSimpleName() + " returned without exiting");
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exit) {
                return ((Exit) e.getCause()).status;
            }
            // Any other exception from main is rethrown still wrapped.
            throw e;
        } finally {
            // Removed even when main fails, so later tests and the runner can exit normally.
            System.setSecurityManager(null);
        }
    }

    private static int bulkLoad(String hfileDir) throws Exception {
        // Uses the library's bulk loader directly into the zone table and returns its exit status.
        return ToolRunner.run(new LoadIncrementalHFiles(util.getConfiguration()), new String[] {hfileDir, TAG_ZONE});
    }

    /** the hosts of a condition, each checked against the host-to-id mapping of its zone */
    private static Set<String> hosts(String condition) throws Throwable {
        // A limit of 100 exceeds the ten hosts, so all matches come back.
        QueryResult result = client.query(new QueryRequest.Builder().setCondition(condition).setLimit(100).build());
        assertFalse(result.isFailed());
        List<String> ids = result.listInternalIDs();
        List<byte[]> hosts = client.listTagHosts(ids);
        assertEquals(ids.size(), hosts.size());
        for (int i = 0; i < ids.size(); i++) {
            // The part after the first "#" of each internal id must equal the id of the host
            // listed at the same index.
            assertEquals(ids.get(i).split("#")[1], String.valueOf(client.getInternalTagHostID(Bytes.toString(hosts.get(i)))));
        }
        assertEquals(ids.size(), result.getCount());
        return hosts.stream().map(Bytes::toString).collect(Collectors.toSet());
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    @Test
    public void test1MapDataBuilders() throws Throwable {
        // key2id comes first: ids follow i % 5 + 1, so h1 and n1 both get 1 and h5 and n5 both get
        // 5, one sequence per zone.
        assertEquals(0, runMain(WelbevikMapDataBuilder2.class, GROUP, dir + "/out-key2id"));
        assertEquals(0, bulkLoad(dir + "/out-key2id"));
        for (int i = 0; i < HOSTS.length; i++) {
            assertEquals(HOSTS[i], i % 5 + 1, client.getInternalTagHostID(HOSTS[i]));
        }

        assertEquals(0, runMain(WelbevikMapDataBuilder.class, GROUP, dir + "/out-id2key"));
        assertEquals(0, bulkLoad(dir + "/out-id2key"));
        assertTrue("the shards did not become ready", reopenZones("vip"));
        // h4's dynamic column and n3's unknown tag put neither host into any answer.
        assertEquals(set("h1", "h3", "h5", "n2", "n4"), hosts("vip"));
        assertEquals(set("h1", "n1", "n2"), hosts("color:red"));
        assertEquals(set("h2", "h5", "n5"), hosts("color:blue"));
        assertEquals(set("h1", "n2"), hosts("vip AND color:red"));
        // the ids did not move: the bitmaps' positions are those of the host-to-id rows
        for (int i = 0; i < HOSTS.length; i++) {
            assertEquals(HOSTS[i], i % 5 + 1, client.getInternalTagHostID(HOSTS[i]));
        }
    }

    @Test
    public void test2BuildBitMapFile() throws Throwable {
        // After these edits, vip is {h1, h2, h3, h5, n1, n4}: h2 and n1 join and n2 leaves.
        tag("h2", "vip");
        tag("n1", "vip");
        try (Table table = util.getConnection().getTable(TableName.valueOf(GROUP))) {
            table.delete(new Delete(Bytes.toBytes("n2")).addColumns(WelbevikConstants.TAGHOST_BASE_FAMILY_BT,
                    Bytes.toBytes("vip")));
        }
        // "hs" is the tag source startCluster gives the group; no bulk load follows, and the
        // shards are only reopened.
        assertEquals(0, runMain(BuildBitMapFile.class, "hs", GROUP, dir + "/out-bitmap"));
        assertTrue("the shards did not become ready", reopenZones("vip"));
        assertEquals(set("h1", "h2", "h3", "h5", "n1", "n4"), hosts("vip"));
        // red = {h1, n1, n2} ∩ the new vip gives {h1, n1}.
        assertEquals(set("h1", "n1"), hosts("vip AND color:red"));
        assertEquals(set("h2", "h5", "n5"), hosts("color:blue"));
    }

    @Test
    public void test3UsageNamesTheToolAndItsArguments() throws Exception {
        // Each tool gets only GROUP, one argument, and must exit with -1 and print its usage to
        // the error stream, which is captured and restored in the finally.
        String[][] usages = {{"BuildBitMapFile", "<TagSourceName> <TagHostGroupName> <OutputDir>"},
                {"WelbevikMapDataBuilder", "<TagHostGroupName> <OutputDir>"},
                {"WelbevikMapDataBuilder2", "<TagHostGroupName> <OutputDir>"}};
        PrintStream err = System.err;
        for (String[] usage : usages) {
            ByteArrayOutputStream captured = new ByteArrayOutputStream();
            System.setErr(new PrintStream(captured, true));
            try {
                assertEquals(-1, runMain(Class.forName("org.welbevik.mapreduce." + usage[0]), GROUP));
            } finally {
                System.setErr(err);
            }
            String printed = captured.toString();
            assertTrue(printed, printed.contains("Wrong number of parameters: 1\n"));
            assertTrue(printed, printed.contains("Usage: " + usage[0] + " [options] " + usage[1]));
            assertTrue(printed, printed.contains("-Dhbase.client.scanner.caching=100"));
        }
    }

    @Test
    public void test4BuildersEndNormallyWithAZoneWithoutHosts() throws Throwable {
        try (Table table = util.getConnection().getTable(TableName.valueOf(GROUP))) {
            // Deletes n1..n5 (indexes 5 to 9), leaving the second zone without hosts; only the
            // exit status of 0 is checked.
            for (int i = 5; i < HOSTS.length; i++) {
                table.delete(new Delete(Bytes.toBytes(HOSTS[i])));
            }
        }
        assertEquals(0, runMain(WelbevikMapDataBuilder.class, GROUP, dir + "/out-id2key-half"));
        assertEquals(0, runMain(BuildBitMapFile.class, "hs", GROUP, dir + "/out-bitmap-half"));
    }
}
