/*
 * Runs the whole auto-index flow: create a table with a bitmap index over family f, wait for its
 * index table, write rows with ordinary puts, then read the terms back two ways. The writes go
 * through the plain HBase Table with no index call. Then city:bj is queried through LemonTable,
 * and level:3 is counted through the connection's IndexService. Try-with-resources closes the
 * connection, the admin and the table.
 */
package org.allenex.example;

import java.util.Arrays;
import java.util.Collections;

import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.allenex.client.Connection;
import org.allenex.client.ConnectionFactory;
import org.allenex.client.IndexHelper;
import org.allenex.client.IndexQuery;
import org.allenex.client.LemonQuery;
import org.allenex.client.LemonTable;
import org.allenex.client.ResultSet;
import org.allenex.common.LemonUtils;
import org.allenex.index.BitmapIndexDescriptor;
import org.allenex.index.FamilyOnlyName;
import org.allenex.index.TermExtractor;

/**
 * Creates an auto-indexed table (every column of family f indexed as qualifier:value), writes a few
 * rows with plain puts, then prints the rows of a LemonTable query and the count of an IndexService
 * query. Usage: bin/lemon-tool.sh org.allenex.example.AutoIndexExample [table]
 */
public class AutoIndexExample {
    private static final byte[] F = Bytes.toBytes("f");

    public static void main(String[] args) throws Exception {
        // Uses the table lemon_example when no argument is given.
        TableName name = TableName.valueOf(args.length > 0 ? args[0] : "lemon_example");
        try (Connection connection = ConnectionFactory.createConnection(HBaseConfiguration.create());
             Admin admin = connection.getHConnection().getAdmin()) {
            // An existing table is used as it is, without checking its descriptor or index
            // settings. A rerun writes the same three rows again, overwriting their values.
            if (!admin.tableExists(name)) {
                HTableDescriptor desc = new HTableDescriptor(name);
                desc.addFamily(new HColumnDescriptor(F));
                // FamilyOnlyName over f covers every qualifier of the family, and
                // NAME_VALUE_EXTRACTOR turns the puts below into terms such as city:bj and
                // level:3.
                IndexHelper.enableAutoIndex(desc, 1, Collections.singletonList(BitmapIndexDescriptor.builder()
                        .setColumnName(FamilyOnlyName.valueOf(F))
                        .setTermExtractor(TermExtractor.NAME_VALUE_EXTRACTOR).build()));
                // AdminCoprocessor creates the index table along with it
                admin.createTable(desc);
                TableName index = LemonUtils.getInvertedIndexTableName(name);
                // Polls every 100 ms, with no timeout, until the index table exists and is
                // available.
                while (!admin.tableExists(index) || !admin.isTableAvailable(index)) {
                    Thread.sleep(100);
                }
            }
            try (Table table = connection.getHConnection().getTable(name)) {
                // city:bj matches u1 and u2 and level:3 matches u1 and u3, so both queries find 2
                // rows once all three are indexed.
                table.put(Arrays.asList(put("u1", "bj", "3"), put("u2", "bj", "5"), put("u3", "sh", "3")));

                ResultSet rs = new LemonTable(table).query(LemonQuery.builder().setQuery("city:bj").build());
                System.out.println("LemonTable query city:bj: " + rs.getCount() + " rows");
                rs.listRows().forEach(System.out::println);

                // setCountOnly asks for the number of matches only, which getCount returns.
                int count = connection.getIndex(name)
                        .query(IndexQuery.builder().setQuery("level:3").setCountOnly().build()).getCount();
                System.out.println("IndexService query level:3: count " + count);
            }
        }
    }

    /**
     * Builds one row with columns city and level in f, storing each value as the bytes of the
     * given string.
     */
    private static Put put(String row, String city, String level) {
        return new Put(Bytes.toBytes(row)).addColumn(F, Bytes.toBytes("city"), Bytes.toBytes(city))
                .addColumn(F, Bytes.toBytes("level"), Bytes.toBytes(level));
    }
}
