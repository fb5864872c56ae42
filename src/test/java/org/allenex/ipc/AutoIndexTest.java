/*
 * Runs the auto-index feature end to end on an HBase mini cluster whose master coprocessors come
 * from the project's conf/hbase-site.xml. setUpBeforeClass starts the cluster and opens the shared
 * connection and admin that every test and helper uses; each test uses its own table name so tests
 * do not share rows. Tables are made through create, which waits for both the user table and its
 * inverted index table, and results are read back either as index counts or as row-key sets
 * through LemonTable.
 */
package org.allenex.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ClusterConnection;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.allenex.client.Connection;
import org.allenex.client.ConnectionFactory;
import org.allenex.client.EntityEntry;
import org.allenex.client.IndexHelper;
import org.allenex.client.IndexQuery;
import org.allenex.client.LemonQuery;
import org.allenex.client.LemonTable;
import org.allenex.client.ResultSet;
import org.allenex.common.Bytes;
import org.allenex.common.LemonConstants;
import org.allenex.common.LemonUtils;
import org.allenex.index.BitmapIndexDescriptor;
import org.allenex.index.ExplicitColumnName;
import org.allenex.index.FamilyOnlyName;
import org.allenex.index.TermExtractor;
import org.allenex.meta.MetaTable;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Auto-indexed user tables on a mini cluster started with conf/'s master coprocessors: meta table at
 * master start, coupled index table on create/delete/truncate, indexing of puts and deletes by
 * LemonCoprocessor, row queries through LemonTable, the RPC controller factory of its connection.
 */
public class AutoIndexTest {
    /**
     * The two families of every table; F holds the indexed city column and G the family indexed by
     * qualifier.
     */
    private static final byte[] F = b("f");
    private static final byte[] G = b("g");
    /**
     * Three split keys give each user table four regions: keys before e, e to j, j to q, and from
     * q on.
     */
    private static final byte[][] SPLITS = {b("e"), b("j"), b("q")};

    /**
     * Shared by all tests; set once in setUpBeforeClass and closed in tearDownAfterClass.
     */
    private static HBaseTestingUtility util;
    private static Connection connection;
    private static Admin admin;

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        util = new HBaseTestingUtility();
        Configuration conf = util.getConfiguration();
        Configuration site = new Configuration(false);
        // basedir falls back to the working directory, so the site file is found relative to where
        // the test runs; only the master coprocessor list is copied from it.
        site.addResource(new Path(new File(System.getProperty("basedir", "."), "conf/hbase-site.xml").toURI()));
        conf.set("hbase.coprocessor.master.classes", site.get("hbase.coprocessor.master.classes"));
        conf.set("lemon.data.root", Files.createTempDirectory("lemon").toString());
        conf.setBoolean("lemon.update.enabled", true);
        util.startMiniCluster();
        connection = ConnectionFactory.createConnection(conf);
        admin = connection.getHConnection().getAdmin();
    }

    @AfterClass
    public static void tearDownAfterClass() throws Exception {
        // Admin and connection are closed before the cluster they talk to is shut down.
        admin.close();
        connection.close();
        util.shutdownMiniCluster();
    }

    private static byte[] b(String s) {
        return Bytes.toBytes(s);
    }

    /**
     * f:city by qualifier and value; the whole family g by qualifier ($B), except g:level, which
     * the special extractor indexes by qualifier and value.
     */
    private static List<BitmapIndexDescriptor> indexes() {
        Map<TermExtractor, List<String>> special =
                Collections.singletonMap(TermExtractor.NAME_VALUE_EXTRACTOR, Arrays.asList("level"));
        return Arrays.asList(
                BitmapIndexDescriptor.builder().setColumnName(ExplicitColumnName.valueOf(F, b("city")))
                        .setTermExtractor(TermExtractor.NAME_VALUE_EXTRACTOR).build(),
                BitmapIndexDescriptor.builder().setColumnName(FamilyOnlyName.valueOf(G))
                        .setTermExtractor(TermExtractor.NAME_ONLY_EXTRACTOR)
                        .setSpecialExtractorColumnsMap(special).build());
    }

    private static HTableDescriptor descriptor(String name) {
        HTableDescriptor desc = new HTableDescriptor(TableName.valueOf(name));
        desc.addFamily(new HColumnDescriptor(F));
        desc.addFamily(new HColumnDescriptor(G));
        return desc;
    }

    private static TableName create(HTableDescriptor desc) throws Exception {
        // The inverted index table comes with the user table, and both must have all regions
        // assigned before a test writes or queries.
        admin.createTable(desc, SPLITS);
        util.waitUntilAllRegionsAssigned(desc.getTableName());
        util.waitUntilAllRegionsAssigned(LemonUtils.getInvertedIndexTableName(desc.getTableName()));
        return desc.getTableName();
    }

    private static TableName createAutoIndexed(String name) throws Exception {
        HTableDescriptor desc = descriptor(name);
        // 2 is the index table's region count, as createDeleteAndTruncateFollowTheUserTable
        // asserts.
        IndexHelper.enableAutoIndex(desc, 2, indexes());
        return create(desc);
    }

    private static Put put(String row, String... columns) {
        Put put = new Put(b(row));
        for (String c : columns) {
            // Each argument is family:qualifier:value; no part may contain a colon, since a fourth
            // piece is dropped and fewer than three pieces throw ArrayIndexOutOfBoundsException.
            String[] fqv = c.split(":");
            put.addColumn(b(fqv[0]), b(fqv[1]), b(fqv[2]));
        }
        return put;
    }

    private static int count(TableName table, String condition) {
        // Asks the index for a count only, so matches are checked without fetching rows through
        // LemonTable.
        return connection.getIndex(table).query(IndexQuery.builder().setQuery(condition).setCountOnly().build())
                .getCount();
    }

    private static Set<String> rows(List<EntityEntry> entries) {
        Set<String> rows = new TreeSet<>();
        // add returns false for a row seen before, so a duplicate row in one result fails the
        // test; TreeSet order makes comparisons independent of result order.
        entries.forEach(e -> assertTrue(rows.add(Bytes.toString(e.getRow()))));
        return rows;
    }

    private static Set<String> rows(Table table, String condition) throws Exception {
        ResultSet rs = new LemonTable(table).query(LemonQuery.builder().setQuery(condition).build());
        // Uses only the first listRows page and requires the reported count to match the distinct
        // rows in it, so every match must come back in that page.
        Set<String> rows = rows(rs.listRows());
        assertEquals(rs.getCount(), rows.size());
        return rows;
    }

    private static Set<String> set(String... rows) {
        return new TreeSet<>(Arrays.asList(rows));
    }

    @Test
    public void masterStartCreatesMetaTable() throws Exception {
        // created by a procedure started from postStartMaster, so it may still be on its way
        util.waitFor(30000, () -> admin.tableExists(MetaTable.META_TABLE));
        // Existence alone does not make the descriptor readable, so the test also waits until the
        // table is available.
        util.waitTableAvailable(MetaTable.META_TABLE);
        assertTrue(admin.getTableDescriptor(MetaTable.META_TABLE).hasCoprocessor(MetaCoprocessor.class.getName()));
    }

    @Test
    public void createDeleteAndTruncateFollowTheUserTable() throws Exception {
        // region count overload (attaches LemonCoprocessor itself), ttl from the descriptor
        HTableDescriptor byRegions = descriptor("byRegions");
        IndexHelper.enableAutoIndex(byRegions, 2, indexes());
        byRegions.setValue("lemon.index.ttl", "86400");
        TableName t1 = create(byRegions);
        TableName i1 = LemonUtils.getInvertedIndexTableName(t1);
        assertTrue(admin.getTableDescriptor(t1).hasCoprocessor(LemonCoprocessor.class.getName()));
        // The region count 2 passed to enableAutoIndex sets the index table's regions, independent
        // of the four user regions.
        assertEquals(2, admin.getTableRegions(i1).size());
        assertEquals(86400, admin.getTableDescriptor(i1).getFamily(b("I")).getTimeToLive());

        // split keys overload
        HTableDescriptor bySplits = descriptor("bySplits");
        IndexHelper.enableAutoIndex(bySplits, "j, q", indexes());
        TableName t2 = create(bySplits);
        TableName i2 = LemonUtils.getInvertedIndexTableName(t2);
        assertTrue(admin.getTableDescriptor(t2).hasCoprocessor(LemonCoprocessor.class.getName()));
        // The split keys "j, q" give three index regions; the first region's empty start key sorts
        // first.
        assertEquals(Arrays.asList("", "j", "q"), startKeys(i2));

        // delete drops the index table
        admin.disableTable(t2);
        admin.deleteTable(t2);
        // Polls for up to 30 seconds instead of checking the index table once right after
        // deleteTable.
        util.waitFor(30000, () -> !admin.tableExists(i2));

        // truncate empties the index table, which keeps its splits and takes new rows
        try (Table table = connection.getHConnection().getTable(t1)) {
            table.put(put("a1", "f:city:bj"));
            // Shows the index holds a1 before truncation, so the later zero count proves
            // truncation removed it.
            assertEquals(1, count(t1, "city:bj"));
            admin.disableTable(t1);
            // true preserves the user table's splits; the next region check shows the index table
            // keeps its own two regions as well.
            admin.truncateTable(t1, true);
            util.waitUntilAllRegionsAssigned(t1);
            util.waitUntilAllRegionsAssigned(i1);
            assertEquals(2, admin.getTableRegions(i1).size());
            assertEquals(0, count(t1, "city:bj"));
            table.put(put("k2", "f:city:bj"));
            // A row written after truncation is indexed again, while a1 stays gone.
            assertEquals(set("k2"), rows(table, "city:bj"));
        }
    }

    private static List<String> startKeys(TableName table) throws Exception {
        List<String> keys = new ArrayList<>();
        admin.getTableRegions(table).forEach(r -> keys.add(Bytes.toString(r.getStartKey())));
        Collections.sort(keys);
        return keys;
    }

    @Test
    public void putsUpdatesAndDeletesAreIndexed() throws Exception {
        TableName t = createAutoIndexed("people");
        try (Table table = connection.getHConnection().getTable(t)) {
            table.put(Arrays.asList(put("a1", "f:city:bj", "f:name:ann", "g:vip:1"),
                    put("f2", "f:city:bj", "g:level:3"),
                    put("k3", "f:city:sh", "g:vip:1"),
                    put("m4", "f:city:sh"),
                    put("r5", "f:city:gz", "g:level:5")));
            // The five rows fall into all four user regions (a1 | f2 | k3, m4 | r5), so every
            // shard takes part in the counts.
            assertEquals(2, count(t, "city:bj"));
            assertEquals(set("a1", "f2"), rows(table, "city:bj"));
            // Family g is indexed by qualifier, so vip matches a1 and k3 whatever value is stored.
            assertEquals(set("a1", "k3"), rows(table, "vip"));
            // special column: level by value, not by qualifier
            assertEquals(set("f2"), rows(table, "level:3"));
            // level is left out of the qualifier-only terms, so the bare name matches nothing.
            assertEquals(0, count(t, "level"));

            // a changed value is found under the new value only; an unchanged one stays
            table.put(put("a1", "f:city:sh"));
            table.put(put("f2", "f:city:bj", "g:level:4"));
            // Worked case: a1 moves from bj to sh while f2 keeps bj, so city:bj drops to f2,
            // city:sh becomes a1, k3, m4, and f2's level 3 is replaced by 4.
            assertEquals(set("f2"), rows(table, "city:bj"));
            assertEquals(set("a1", "k3", "m4"), rows(table, "city:sh"));
            assertEquals(0, count(t, "level:3"));
            assertEquals(set("f2"), rows(table, "level:4"));

            // a whole-row delete and a column delete leave the results
            table.delete(new Delete(b("k3")));
            table.delete(new Delete(b("m4")).addColumns(F, b("city")));
            table.delete(new Delete(b("f2")).addColumns(G, b("level")));
            assertEquals(set("a1"), rows(table, "city:sh"));
            assertEquals(set("a1"), rows(table, "vip"));
            assertEquals(1, count(t, "city:sh"));
            assertEquals(0, count(t, "level:4"));
        }
    }

    @Test
    public void rowQueryPagesAndReturnsRequestedColumns() throws Exception {
        TableName t = createAutoIndexed("pages");
        List<Put> puts = new ArrayList<>();
        Set<String> all = new TreeSet<>();
        // The nine keys fall over the four user regions as a0 c1 | f2 h3 | k4 n5 p6 | s7 v8, so
        // the pages span shards.
        for (String r : new String[]{"a0", "c1", "f2", "h3", "k4", "n5", "p6", "s7", "v8"}) {
            puts.add(put(r, "f:city:bj", "f:name:n" + r, "g:vip:1"));
            all.add(r);
        }
        try (Table table = connection.getHConnection().getTable(t)) {
            table.put(puts);
            LemonTable lemon = new LemonTable(table);

            // first page of 4 rows, then the remaining pages through the cached key set
            ResultSet rs = lemon.query(LemonQuery.builder().setQuery("city:bj").setCaching(4).build());
            assertEquals(9, rs.getCount());
            List<EntityEntry> first = rs.listRows();
            assertEquals(4, first.size());
            // listRows(start, limit) pages over the same keys: 0-4 matches the first page, 4-8
            // gives the next four, and 8-12 yields only the ninth row.
            Set<String> paged = rows(rs.listRows(0, 4));
            assertEquals(rows(first), paged);
            paged.addAll(rows(rs.listRows(4, 4)));
            paged.addAll(rows(rs.listRows(8, 4)));
            // The union has nine elements only if the three pages are disjoint and together cover
            // every row.
            assertEquals(all, paged);

            // columns: one qualifier of the hint family, a whole other family, row keys only
            EntityEntry e = lemon.query(LemonQuery.builder().setQuery("city:bj").addColumn(F, b("name")).build())
                    .listRows().get(0);
            assertEquals(Collections.singleton("f"), e.getColumns().keySet());
            // Each row's name was written as n plus its row key, so the returned value ties back
            // to its row.
            assertEquals("n" + Bytes.toString(e.getRow()), e.getColumns().get("f").get("name"));
            assertFalse(e.getColumns().get("f").containsKey("city"));
            e = lemon.query(LemonQuery.builder().setQuery("city:bj").addFamily(G).build()).listRows().get(0);
            assertEquals(Collections.singleton("g"), e.getColumns().keySet());
            // A whole family returns all its columns, here both city and name.
            e = lemon.query(LemonQuery.builder().setQuery("city:bj").addFamily(F).build()).listRows().get(0);
            assertEquals(set("city", "name"), new TreeSet<>(e.getColumns().get("f").keySet()));
            rs = lemon.query(LemonQuery.builder().setQuery("city:bj")
                    .addColumn(F, LemonConstants.EMPTY_COLUMN_RETURN).build());
            assertEquals(9, rs.getCount());
            assertTrue(rs.listRows().stream().allMatch(r -> r.getColumns().isEmpty()));

            // A count-only query through LemonTable counts the nine vip rows without listing them.
            assertEquals(9, lemon.query(LemonQuery.builder().setQuery("vip").setCountOnly().build()).getCount());
        }
    }

    @Test
    public void lemonConnectionUsesLemonRpcControllers() throws Exception {
        // Creating an auto-indexed table loads LemonCoprocessor in the mini cluster, which runs in
        // this JVM, so its field can be read directly.
        createAutoIndexed("controllers");
        java.lang.reflect.Field field = LemonCoprocessor.class.getDeclaredField("hconnection");
        field.setAccessible(true);
        // get(null) works because hconnection is static; the cast fails the test if it holds
        // anything but a ClusterConnection.
        ClusterConnection hconnection = (ClusterConnection) field.get(null);
        assertNotNull(hconnection);
        LemonRpcControllerFactory.LemonRpcController controller =
                (LemonRpcControllerFactory.LemonRpcController) hconnection.getRpcControllerFactory().newController();
        controller.setPriority(TableName.META_TABLE_NAME);
        // The cast above fails unless the factory makes LemonRpcController instances, and a
        // request for the HBase meta table must get priority 200.
        assertEquals(200, controller.getPriority());
    }
}
