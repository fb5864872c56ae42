/*
 * Recreates only the tag zone table of an existing tag host group. doMain strips generic Hadoop
 * options, reads the group name and zone count, checks that the host table exists and the zone
 * table does not, then builds a CreateTagHostGroup request flagged for the zone table only, using
 * the tag source name and the host table's region start keys as split keys. HBaseAdminService
 * submits the request, and main turns doMain's result into exit code 0 or 1.
 */
package org.allenex.tools;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.util.GenericOptionsParser;
import org.allenex.common.HBaseUtils;
import org.allenex.common.Utils;
import org.welbevik.client.AdminService;
import org.welbevik.client.CreateTagHostGroup;
import org.welbevik.client.HBaseAdminService;

public class RecreateTagZoneTable {
    public static void main(String[] args) throws Exception {
        boolean success = doMain(args);
        System.exit(success ? 0 : 1);
    }

    public static boolean doMain(String[] args) throws IOException {
        Configuration conf = HBaseConfiguration.create();
        // Options such as -D are applied to conf here before the connection is created from it.
        String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
        if (otherArgs.length != 2) {
            printUsage("Wrong number of parameters: " + otherArgs.length);
            return false;
        }

        String tagHostGroup = otherArgs[0];
        // A non-numeric zone count throws NumberFormatException, which propagates out of main
        // instead of returning false.
        int tagZoneNumber = Integer.valueOf(otherArgs[1]);
        String tagZoneTable = HBaseUtils.getTagZoneTableName(tagHostGroup);

        // Try-with-resources closes the admin and then the connection, also when an existence
        // check throws.
        try (Connection connection = ConnectionFactory.createConnection(conf)) {
            try (Admin admin = connection.getAdmin()) {
                // The tag host table must exist and the tag zone table must not
                if (!admin.tableExists(TableName.valueOf(tagHostGroup))) {
                    throw new IOException("Tag host table of " + tagHostGroup + " is not existing.");
                }

                if (admin.tableExists(TableName.valueOf(tagZoneTable))) {
                    throw new IOException("Tag zone table of " + tagZoneTable + " is existing.");
                }

                // Get configuration
                String tagSourceName = Utils.getTagSourceName(connection, tagHostGroup);
                // The host table's region start keys become the split keys of the new zone table.
                byte[][] splitKeys = Utils.getTableStartKeysWithoutEmpty(connection,
                        TableName.valueOf(tagHostGroup));
                CreateTagHostGroup request = new CreateTagHostGroup();
                // Only the zone table is requested, since the host table already exists.
                request.setOnlyTagZoneTable(true);
                request.setTagHostGroup(tagHostGroup)
                        .setSplitKeyBytes(splitKeys)
                        .setTagSource(tagSourceName)
                        .setTagZones(tagZoneNumber);
                AdminService adminService = new HBaseAdminService(connection);
                adminService.addTagHostGroup(request);

                return true;
            }
        }
    }

    private static void printUsage(String errorMessage) {
        System.err.println("ERROR: " + errorMessage);
        printUsage();
    }

    private static void printUsage() {
        System.err.println("Usage: RecreateTagZoneTable [options] <TagHostGroupName> <TagZoneNumber>");
    }
}
