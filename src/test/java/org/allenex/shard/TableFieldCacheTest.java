/*
 * Checks TableFieldCache over the meta table on a mini cluster. Fields are written straight
 * through MetaTable.setCachingFields, without the admin API or inverted index tables, and read
 * through a cache built on MetaScanner. The first getFieldCache loads a table's fields. After
 * another put raises that table's field sequence, the cache is expected to pick up the new fields
 * later without being asked to. Tables whose sequence did not move must keep the same FieldCache
 * instance.
 */
package org.allenex.shard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.allenex.index.ColumnValues;
import org.allenex.meta.MetaScanner;
import org.allenex.meta.MetaTable;
import org.allenex.schema.CachableTerm;
import org.allenex.schema.FieldCache;
import org.allenex.schema.InvertedField;
import org.allenex.types.DataType;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TableFieldCache over the meta table: loads a table's fields once, reloads them when
 * MetaCoprocessor has bumped the table's field sequence.
 */
public class TableFieldCacheTest {
    private static HBaseTestingUtility util;

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        util = new HBaseTestingUtility();
        // The data root goes to a fresh temporary directory before the cluster starts.
        util.getConfiguration().set("lemon.data.root",
                Files.createTempDirectory("lemon").toString());
        util.startMiniCluster();
    }

    @AfterClass
    public static void tearDownAfterClass() throws Exception {
        util.shutdownMiniCluster();
    }

    private static Set<String> terms(FieldCache cache) {
        return cache.getCachableTerms().stream().map(CachableTerm::flatTerm).collect(Collectors.toSet());
    }

    @Test
    public void reloadsTableWhoseFieldSequenceAdvanced() throws Exception {
        MetaTable meta = new MetaTable(util.getConnection());
        InvertedField color = new InvertedField("color",
                ColumnValues.enumerableValues(Arrays.asList("red", "green")), DataType.STRING, true);
        // The same field definition is written for two tables, so each starts with sequence 1.
        meta.setCachingFields(TableName.valueOf("c1"), color);
        meta.setCachingFields(TableName.valueOf("c2"), color);
        TableFieldCache cache = new TableFieldCache(new MetaScanner(util.getConnection()), 100);
        try {
            FieldCache c1 = cache.getFieldCache("c1");
            FieldCache c2 = cache.getFieldCache("c2");
            // One field put gives sequence 1, and color's two values give two terms.
            assertEquals(1L, c1.getSeqId());
            assertEquals(set("color:red", "color:green"), terms(c1));

            // Writing vip to c1 raises c1's sequence to 2; c2 is not touched.
            meta.setCachingFields(TableName.valueOf("c1"), new InvertedField("vip",
                    ColumnValues.booleanValue(), DataType.STRING, true));
            // The reload happens in the background, so the test polls every 100 ms for up to 30 s
            // instead of checking right away.
            long deadline = System.currentTimeMillis() + 30000;
            while (cache.getFieldCache("c1").getSeqId() < 2 && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            assertEquals(2L, cache.getFieldCache("c1").getSeqId());
            // The reloaded cache holds color's terms as well as vip's, so earlier fields survive
            // the reload.
            assertEquals(set("color:red", "color:green", "vip"), terms(cache.getFieldCache("c1")));
            // c2's sequence never moved, so the cache must return the very instance it loaded
            // first.
            assertSame(c2, cache.getFieldCache("c2"));
        } finally {
            // The cache is closed in finally, so it is closed even when an assertion fails.
            cache.close();
        }
    }

    private static Set<String> set(String... values) {
        return Arrays.stream(values).collect(Collectors.toSet());
    }
}
