/*
 * Runs the meta table end to end on an HBase mini cluster. Tables get index and field definitions
 * through the admin API. The stored rows are then read back two ways: raw through an HBase Table,
 * and through MetaScanner's tag, field-cache and sequence views. All tests share one cluster, one
 * HBase connection, one lemon connection and one scanner, so each test uses its own table names to
 * keep its meta rows, ids and sequences apart. Field writes are accepted only for tables whose
 * inverted index table exists, which indexed() creates first.
 */
package org.allenex.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.allenex.client.AdminService;
import org.allenex.client.ConnectionFactory;
import org.allenex.common.Bytes;
import org.allenex.common.WelbevikConstants;
import org.allenex.index.BitmapIndexDescriptor;
import org.allenex.index.ColumnValues;
import org.allenex.index.ColumnWithValues;
import org.allenex.index.CreateIndexUtils;
import org.allenex.index.ExplicitColumnName;
import org.allenex.index.IndexUtils;
import org.allenex.index.TermExtractor;
import org.allenex.ipc.MetaCoprocessor;
import org.allenex.schema.CachableFieldInfo;
import org.allenex.schema.CachableTerm;
import org.allenex.schema.Field;
import org.allenex.schema.FieldCache;
import org.allenex.schema.InvertedField;
import org.allenex.types.DataType;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.welbevik.schema.BooleanTag;
import org.welbevik.schema.EnumTag;
import org.welbevik.schema.EnumTagItem;
import org.welbevik.schema.Tag;

/**
 * The lemon meta table on a mini cluster: the admin API writes through MetaTable, MetaCoprocessor
 * assigns ids and sequences, MetaScanner reads them back.
 */
public class MetaTableTest {
    /**
     * Mini cluster started once for the whole class and shut down after the last test, so meta
     * rows written by one test are still there in the next.
     */
    private static HBaseTestingUtility util;
    private static Connection connection;
    /**
     * Client connection from ConnectionFactory over the mini cluster's configuration; every admin
     * call in the tests goes through it.
     */
    private static org.allenex.client.Connection lemon;
    private static AdminService admin;
    /**
     * Read side for most assertions; it works over the plain HBase connection rather than the
     * lemon client.
     */
    private static MetaScanner scanner;

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        util = new HBaseTestingUtility();
        // Points the data root at a fresh temporary directory, set before the cluster starts so
        // the started servers get it in their configuration.
        util.getConfiguration().set("lemon.data.root",
                Files.createTempDirectory("lemon").toString());
        util.startMiniCluster();
        connection = util.getConnection();
        lemon = ConnectionFactory.createConnection(util.getConfiguration());
        admin = lemon.getAdmin();
        scanner = new MetaScanner(connection);
    }

    @AfterClass
    public static void tearDownAfterClass() throws Exception {
        // The lemon connection is closed while the cluster is still up, then the cluster goes
        // down.
        lemon.close();
        util.shutdownMiniCluster();
    }

    /** an entity table whose inverted index table exists, which the admin API asks for */
    private static TableName indexed(String name) throws Exception {
        TableName table = TableName.valueOf(name);
        // Only the inverted index table is created, with one family "I", and its Table handle is
        // closed at once since only its existence counts; the entity table itself is never
        // created.
        util.createTable(IndexUtils.getInvertedIndexTableName(table), Bytes.toBytes("I")).close();
        return table;
    }

    /**
     * The final true is what brings the field into the tag view: scannerReadsFieldsBack builds
     * city with false and city never shows up among the tags.
     */
    private static InvertedField enumField(String name, String... values) {
        return new InvertedField(name, ColumnValues.enumerableValues(Arrays.asList(values)),
                DataType.STRING, true);
    }

    private static InvertedField booleanField(String name) {
        return new InvertedField(name, ColumnValues.booleanValue(), DataType.STRING, true);
    }

    /** field name (or "field:value") to id, as the tag system sees them */
    private static Map<String, Integer> tagIds(String table) throws Exception {
        Map<String, Integer> ids = new HashMap<>();
        for (Tag tag : scanner.scanCachableFieldsAsList(table)) {
            if (tag instanceof BooleanTag) {
                ids.put(tag.getFieldName(), ((BooleanTag) tag).getId());
            } else {
                for (EnumTagItem item : (EnumTag) tag) {
                    ids.put(item.flatValue(), item.getId());
                }
            }
        }
        return ids;
    }

    private static long seqId(String table) throws Exception {
        // The Long from the map is unboxed, so a table with no stored sequence throws
        // NullPointerException here; it is only called for tables that were written.
        return scanner.readMaxFieldSequenceIds().get(table);
    }

    @Test
    public void metaTableRunsMetaCoprocessor() throws Exception {
        new MetaTable(connection); // creates the table unless the admin API did already
        HTableDescriptor desc = util.getHBaseAdmin().getTableDescriptor(MetaTable.META_TABLE);
        assertTrue(desc.hasCoprocessor(MetaCoprocessor.class.getName()));
        // The meta family must keep exactly MetaTable.VERSIONS versions.
        assertEquals(MetaTable.VERSIONS, desc.getFamily(MetaService.FAMILY).getMaxVersions());
        // Goes past the descriptor to the live region, whose coprocessor host must hold a loaded
        // MetaCoprocessor; the meta table has a single region here, hence get(0).
        HRegion region = util.getHBaseCluster().getRegions(MetaTable.META_TABLE).get(0);
        assertNotNull(region.getCoprocessorHost().findCoprocessor(MetaCoprocessor.class.getName()));
    }

    @Test
    public void createIndexStoresDefinitions() throws Exception {
        TableName t1 = indexed("idx1");
        TableName t2 = indexed("idx2");
        BitmapIndexDescriptor color = BitmapIndexDescriptor.builder()
                .setColumnName(ExplicitColumnName.valueOf(Bytes.toBytes("f"), Bytes.toBytes("color")))
                .setTermExtractor(TermExtractor.NAME_VALUE_EXTRACTOR).build();
        BitmapIndexDescriptor tags = BitmapIndexDescriptor.builder()
                .setColumnName(ExplicitColumnName.valueOf(Bytes.toBytes("f"), Bytes.toBytes("tags")))
                .setTermExtractor(TermExtractor.NAME_ONLY_EXTRACTOR).build();
        assertTrue(admin.createIndex(t1, color, tags).isAccept());
        assertTrue(admin.createIndex(t2, color).isAccept());
        // vip is the first field on idx1 and gets id 0, which shows that the two index definitions
        // took no ids from the field counter.
        assertTrue(admin.setFields(t1, booleanField("vip")).isAccept());

        try (Table table = connection.getTable(MetaTable.META_TABLE)) {
            // Each descriptor is looked up by the row key CreateIndexUtils.asPut builds for it.
            // NAME_VALUE_EXTRACTOR is stored under the QualifierValueExtractor class name, and
            // NAME_ONLY_EXTRACTOR under QualifierExtractor.
            assertEquals(TermExtractor.QualifierValueExtractor.class.getName(),
                    extractorOf(table, CreateIndexUtils.asPut(t1, color)));
            assertEquals(TermExtractor.QualifierExtractor.class.getName(),
                    extractorOf(table, CreateIndexUtils.asPut(t1, tags)));
            // The same descriptor on idx2 lands in its own row, because the row key carries the
            // table.
            assertEquals(TermExtractor.QualifierValueExtractor.class.getName(),
                    extractorOf(table, CreateIndexUtils.asPut(t2, color)));
        }
        // index rows share the table's key range with field rows and do not disturb them
        assertEquals(Collections.singletonMap("vip", 0), tagIds("idx1"));
        // idx2 has an index but no fields, so it has no tags.
        assertTrue(tagIds("idx2").isEmpty());
    }

    private static String extractorOf(Table table, Put put) throws Exception {
        // Reads the QUA_CONFIG cell of the row the descriptor's Put targets, skips its first two
        // bytes and decodes the rest as the extractor's class name.
        byte[] v = table.get(new Get(put.getRow())).getValue(MetaService.FAMILY, MetaService.QUA_CONFIG);
        return Bytes.toString(v, 2, v.length - 2);
    }

    @Test
    public void setFieldsAssignsIdsPerTableAndKeepsThem() throws Exception {
        TableName t1 = indexed("fld1");
        TableName t2 = indexed("fld12"); // shares t1's name as a prefix
        // fld1 gets four ids, three for color's values and one for vip, all numbered from 0 within
        // the table.
        assertTrue(admin.setFields(t1, enumField("color", "red", "green", "blue"),
                booleanField("vip")).isAccept());
        assertTrue(admin.setFields(t2, enumField("size", "s", "m"), booleanField("vip")).isAccept());
        // a table without its inverted index table is refused
        assertFalse(admin.setFields(TableName.valueOf("noindex"), booleanField("vip")).isAccept());
        assertTrue(tagIds("noindex").isEmpty());

        // the row as stored: cardinality byte where Field.asPut wrote it, a 4-byte id per value
        try (Table table = connection.getTable(MetaTable.META_TABLE)) {
            // Only the row key of the Put is used, so a one-value field finds the same row as the
            // three-value color field put above.
            Result row = table.get(new Get(Field.asPut(t1, enumField("color", "red")).getRow()));
            assertEquals('E', row.getValue(MetaService.FAMILY, MetaService.QUA_FIELD_CARDINALITY)[0]);
            // Each value has its own column holding a 4-byte int id; here that column is "!_red".
            assertEquals(4, row.getValue(MetaService.FAMILY, Bytes.toBytes("!_red")).length);
        }
        Map<String, Integer> ids1 = tagIds("fld1");
        Map<String, Integer> ids2 = tagIds("fld12");
        // The ids are counted per table, so each table starts at 0: fld1 gives 3 values + vip =
        // ids 0..3, and fld12 gives 2 values + vip = ids 0..2, even though fld12 starts with
        // fld1's name.
        assertEquals(set(0, 1, 2, 3), new HashSet<>(ids1.values()));
        assertEquals(set(0, 1, 2), new HashSet<>(ids2.values()));
        assertEquals(set("color:red", "color:green", "color:blue", "vip"), ids1.keySet());
        assertEquals(set("size:s", "size:m", "vip"), ids2.keySet());
        // Each table's sequence counts field puts: two fields put, so the sequence is 2.
        assertEquals(2L, seqId("fld1"));
        assertEquals(2L, seqId("fld12"));

        // re-putting keeps the ids given out, a new value gets the next one
        assertTrue(admin.setFields(t1, enumField("color", "blue", "black", "red"),
                booleanField("vip")).isAccept());
        Map<String, Integer> again = tagIds("fld1");
        // black takes 4, the next id after fld1's highest, 3; once black is removed, the map
        // equals the earlier one, so green keeps its id although it was not put again.
        assertEquals(Integer.valueOf(4), again.remove("color:black"));
        assertEquals(ids1, again);
        assertEquals(ids2, tagIds("fld12"));
        // Two more field puts take fld1's sequence from 2 to 4, while fld12's stays at 2.
        assertEquals(4L, seqId("fld1"));
        assertEquals(2L, seqId("fld12"));
    }

    // the ids given out survive a reopen of the meta region, which makes a new coprocessor
    @Test
    public void idsContinueAfterMetaRegionReopens() throws Exception {
        TableName t = indexed("reopen");
        assertTrue(admin.setFields(t, enumField("a", "x", "y")).isAccept());
        try (Admin hAdmin = connection.getAdmin()) {
            // Disabling and enabling the meta table reopens its region with a new coprocessor
            // instance, which must go on from the ids already stored.
            hAdmin.disableTable(MetaTable.META_TABLE);
            hAdmin.enableTable(MetaTable.META_TABLE);
        }
        // x and y must keep 0 and 1. The new b and z must take 2 and 3; they are compared as a set
        // because the order in which they were numbered within the call is not pinned.
        assertTrue(admin.setFields(t, booleanField("b"), enumField("a", "x", "y", "z")).isAccept());
        Map<String, Integer> ids = tagIds("reopen");
        assertEquals(set(0, 1), set(ids.get("a:x"), ids.get("a:y")));
        assertEquals(set(2, 3), set(ids.get("b"), ids.get("a:z")));
    }

    // a stored maximum ahead of the cache (another writer gave out ids) is kept, not
    // lowered again after the retry that numbered past it
    @Test
    public void retryKeepsHigherStoredMaximum() throws Exception {
        TableName t = indexed("ahead");
        // x takes id 0, so the assigner's maximum for this table is 0.
        assertTrue(admin.setFields(t, enumField("a", "x")).isAccept());
        try (Table table = connection.getTable(MetaTable.META_TABLE)) {
            // Writes 10 as the table's maximum straight into the id assigner row, as a 4-byte int
            // under a column named by the table, as if another writer had given out ids up to 10.
            table.put(new Put(MetaService.ID_ASSIGNER_ROW)
                    .addColumn(MetaService.FAMILY, t.getName(), Bytes.toBytes(10)));
            assertTrue(admin.setFields(t, enumField("a", "x", "y")).isAccept());
            // y takes 11, one past the stored 10, not 1 as the cached maximum of 0 would give.
            assertEquals(Integer.valueOf(11), tagIds("ahead").get("a:y"));
            // The stored maximum ends at 11, the value the retry reached, and is not left at 10 or
            // lowered.
            assertEquals(11, Bytes.toInt(table.get(new Get(MetaService.ID_ASSIGNER_ROW))
                    .getValue(MetaService.FAMILY, t.getName())));
        }
    }

    @Test
    public void scannerReadsFieldsBack() throws Exception {
        TableName t1 = indexed("scan1");
        TableName t2 = indexed("scan2");
        // city is an enum field built with false, which keeps it out of the tag view.
        InvertedField stored = new InvertedField("city",
                ColumnValues.enumerableValues(Arrays.asList("paris", "rome")), DataType.STRING, false);
        // name has dynamic values, so it has no fixed items to give terms for.
        InvertedField dynamic = new InvertedField("name", ColumnValues.dynamicValues(),
                DataType.STRING, true);
        // a ColumnWithValues is the field named after its qualifier
        InvertedField color = ColumnWithValues.enumField(Bytes.toBytes("f"), Bytes.toBytes("color"),
                Arrays.asList("red", "green"));
        // Four fields in one call count as four puts for the sequence.
        assertTrue(admin.setFields(t1, color, booleanField("vip"), stored, dynamic).isAccept());
        assertTrue(admin.setFields(t2, booleanField("vip")).isAccept());

        FieldCache cache = scanner.scanCachableFields("scan1");
        assertEquals(4L, cache.getSeqId()); // one per field put
        // The field infos list every field put, including city and name, which give no terms.
        assertEquals(set("city", "color", "name", "vip"), cache.getFieldInfos().stream()
                .map(CachableFieldInfo::getFieldName).collect(Collectors.toSet()));
        // only in-memory, non-dynamic fields give terms, with the ids the tag view has
        Map<String, Integer> terms = new HashMap<>();
        for (CachableTerm term : cache.getCachableTerms()) {
            terms.put(term.flatTerm(), term.getValueId());
        }
        Map<String, Integer> tags = tagIds("scan1");
        assertEquals(set("color:red", "color:green", "vip"), tags.keySet());
        // Terms and tags must agree key for key, ids included.
        assertEquals(tags, terms);
        // city got ids too (it is an enum), so the three ids in view are three of 0..4
        assertEquals(3, new HashSet<>(tags.values()).size());
        assertTrue(tags.values().stream().allMatch(i -> i >= 0 && i <= 4));

        // The map view is keyed by field name and holds the same two fields as the tag view.
        Map<String, Tag> byName = scanner.scanCachableFieldsAsMap("scan1");
        assertEquals(set("color", "vip"), byName.keySet());
        assertEquals(2, ((EnumTag) byName.get("color")).getItemsMap().size());
        // scan2 is numbered on its own: its only field, vip, gets 0, and one put gives sequence 1.
        assertEquals(Collections.singletonMap("vip", 0), tagIds("scan2"));
        assertEquals(1L, scanner.scanCachableFields("scan2").getSeqId());
        // A table that was never written has no entry in the sequence map.
        assertNull(scanner.readMaxFieldSequenceIds().get("scan3"));
    }

    // largest decimal tag id of a tag source region
    @Test
    public void scanForMaxTagIdSkipsZoneRowAndTypeColumn() throws Exception {
        // The tag source table is made directly by the testing utility, not through the admin API.
        TableName source = TableName.valueOf("tagsource");
        byte[] f = WelbevikConstants.TAGSOURCE_FAMILY_BYTES;
        try (Table table = util.createTable(source, f)) {
            // The rows hold a table-name row with 900, a color row with 3, 17 and 800 under "!T",
            // and a vip row with 9 and a non-numeric "x". A result of 17 shows that the table-name
            // row and the "!T" column were skipped and that "x" did not stop the scan.
            table.put(Arrays.asList(
                    new Put(WelbevikConstants.ROWKEY_TABLE_NAME_IN_SOURCE)
                            .addColumn(f, Bytes.toBytes("zone"), Bytes.toBytes("900")),
                    new Put(Bytes.toBytes("color")).addColumn(f, Bytes.toBytes("red"), Bytes.toBytes("3"))
                            .addColumn(f, Bytes.toBytes("blue"), Bytes.toBytes("17"))
                            .addColumn(f, Bytes.toBytes("!T"), Bytes.toBytes("800")),
                    new Put(Bytes.toBytes("vip")).addColumn(f, Bytes.toBytes("vip"), Bytes.toBytes("9"))
                            .addColumn(f, Bytes.toBytes("bad"), Bytes.toBytes("x"))));
        }
        // scanForMaxTagId works on the HRegion itself, so the test takes the table's one region
        // from the cluster.
        HRegion region = util.getHBaseCluster().getRegions(source).get(0);
        assertEquals(17, MetaScanner.scanForMaxTagId(region));
    }

    @SafeVarargs
    private static <T> Set<T> set(T... values) {
        return new HashSet<>(Arrays.asList(values));
    }
}
