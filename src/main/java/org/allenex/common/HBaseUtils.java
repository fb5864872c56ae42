/*
 * Builds HBase table descriptors for a tag source table, a per-group tag zone table, a bitmap
 * change-list table and a tag host group table, marking data and extra column families with the
 * _LEMON_DATA_ and _LEMON_EXTRA_ keys. The tag source table keeps one fixed row whose column
 * qualifiers name the tag zone tables. Those names are written, removed and read through the Put,
 * Delete and Get built here, and read back from a region. Table names are derived by appending
 * _TAGZONE or _CHANGES to the group name. Other helpers compute index-table split keys from a user
 * table's split keys, create or delete owner-only bitmap directories under lemon.data.root, and
 * wrap exceptions as ActionException.
 */
package org.allenex.common;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellScanner;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.KeepDeletedCells;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.compress.Compression.Algorithm;
import org.apache.hadoop.hbase.io.encoding.DataBlockEncoding;
import org.apache.hadoop.hbase.regionserver.BloomType;
import org.apache.hadoop.hbase.regionserver.DisabledRegionSplitPolicy;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.util.Bytes;
import org.allenex.exceptions.ActionException;
import org.allenex.store.LemonFileSystem;
import org.welbevik.client.CreateTagHostGroup;
import org.welbevik.ipc.TagSourceCoprocessor;
import org.welbevik.ipc.WelbevikCoprocessor;

public class HBaseUtils extends LemonUtils {
    /**
     * Splits a comma-separated list into trimmed keys, using the UTF-8 bytes of each. Commons-lang
     * split merges adjacent commas, so "a,,b" gives two keys. A null or empty string returns null
     * rather than an empty array, and generateSplitKeys4InvertedIndexTable passes that null on.
     */
    public static byte[][] convertSplitKeys(String splits) {
        byte[][] splitPoints = null;
        if (!StringUtils.isEmpty(splits)) {
            String[] splitArr = StringUtils.split(splits, ',');
            splitPoints = new byte[splitArr.length][];
            for (int i = 0; i < splitArr.length; i++) {
                splitPoints[i] = Bytes.toBytes(splitArr[i].trim());
            }
        }
        return splitPoints;
    }

    /**
     * Rejects a non-positive region count before calling the byte[][] overload, which divides by
     * it.
     */
    public static byte[][] generateSplitKeys4InvertedIndexTable(String splitKeysOfUserTable, int indexRegions) {
        if (indexRegions <= 0) {
            return null;
        }
        byte[][] splitPoints = convertSplitKeys(splitKeysOfUserTable);
        return generateSplitKeys4InvertedIndexTable(splitPoints, indexRegions);
    }

    /**
     * Groups the user table's regions (keys + 1) into indexRegions contiguous runs and returns the
     * keys that close each run, so each index region covers whole user regions. Example: 9 keys
     * give 10 regions; for 3 index regions, intervals is 3 and remainder is 1, so the picks are
     * keys[3] and keys[6], giving runs of 4, 3 and 3 regions. With fewer or exactly as many user
     * regions as index regions, the user keys are returned unchanged.
     */
    public static byte[][] generateSplitKeys4InvertedIndexTable(byte[][] splitKeysOfUserTable, int indexRegions) {
        if (splitKeysOfUserTable == null) {
            return null;
        }
        int splits = splitKeysOfUserTable.length;
        int regionsOfUserTable = splits + 1;
        int intervals = regionsOfUserTable / indexRegions;
        if (intervals < 1) {
            return splitKeysOfUserTable;
        }
        int remainder = regionsOfUserTable % indexRegions;
        if (intervals == 1 && remainder == 0) {
            return splitKeysOfUserTable;
        }
        // Making indexRegions runs needs indexRegions - 1 boundaries. Example: 11 keys (12
        // regions) and 5 index regions give intervals 2 and remainder 2, so the picks are keys[2],
        // keys[5], keys[7] and keys[9], for runs of 3, 3, 2, 2 and 2 regions.
        int splitKeyCount = indexRegions - 1;
        byte[][] splitKeys = new byte[splitKeyCount][];
        int j = 0;
        // The first 'remainder' index regions each take one extra user region.
        int offset = 0;
        if (remainder > 0) {
            offset = 1;
        }

        // Every intervals-th key closes a group. offset pushes the pick one key further for each
        // extra region until remainder is used up. The loop stops once indexRegions - 1 keys are
        // picked.
        for (int i = 0; i < splits; ++i) {
            if ((i + 1) % intervals == 0) {
                splitKeys[j++] = splitKeysOfUserTable[i + offset];
                if (remainder > offset) {
                    ++offset;
                }
            }

            // Without this stop, later multiples of intervals would keep writing. With 9 keys and
            // 3 index regions, i = 8 would try to fill a third slot in a two-slot array.
            if (j == splitKeyCount) {
                break;
            }
        }

        return splitKeys;
    }

    public static HTableDescriptor getDefaultDescriptor4TagSource(String tagSource) throws IOException {
        HTableDescriptor descriptor = new HTableDescriptor(TableName.valueOf(NamespaceDescriptor.DEFAULT_NAMESPACE_NAME, Bytes.toBytes(tagSource)));
        HColumnDescriptor dataFamily = new HColumnDescriptor(Bytes.toBytes("I"));
        dataFamily.setBloomFilterType(BloomType.NONE);
        dataFamily.setMaxVersions(10);
        dataFamily.setKeepDeletedCells(KeepDeletedCells.TRUE);
        dataFamily.setInMemory(true);
        addDataFamilyTag(dataFamily);
        descriptor.addFamily(dataFamily);
        descriptor.setRegionSplitPolicyClassName(DisabledRegionSplitPolicy.class.getName());
        descriptor.addCoprocessor(TagSourceCoprocessor.class.getName());
        return descriptor;
    }

    /**
     * Tag zone table for one host group, named <group>_TAGZONE, with _TAG_SOURCE_ recording the
     * group's tag source and WelbevikCoprocessor attached. Of its three families, only the base
     * family is tagged as data and kept in memory. The dynamic family expires cells after the
     * request's dynamic tag TTL. The dynamic and log families are tagged extra and use row Bloom
     * filters, and all three use FAST_DIFF encoding and Snappy compression.
     */
    public static HTableDescriptor getDescriptor4TagZone(CreateTagHostGroup tagHostGroup) throws IOException {
        String tagHostGroupName = tagHostGroup.getTagHostGroup();
        String tagSource = tagHostGroup.getTagSource();
        String tagZoneTable = getTagZoneTableName(tagHostGroupName);
        HTableDescriptor descriptor = new HTableDescriptor(TableName.valueOf(NamespaceDescriptor.DEFAULT_NAMESPACE_NAME, Bytes.toBytes(tagZoneTable)));
        descriptor.setValue("_TAG_SOURCE_", tagSource);
        descriptor.setRegionSplitPolicyClassName(DisabledRegionSplitPolicy.class.getName());
        descriptor.addCoprocessor(WelbevikCoprocessor.class.getName());

        HColumnDescriptor baseFamily = new HColumnDescriptor(WelbevikConstants.TAGZONE_BASE_FAMILY_BT);
        baseFamily.setBloomFilterType(BloomType.NONE);
        baseFamily.setDataBlockEncoding(DataBlockEncoding.FAST_DIFF);
        baseFamily.setCompressionType(Algorithm.SNAPPY);
        baseFamily.setInMemory(true);
        addDataFamilyTag(baseFamily);

        HColumnDescriptor dynamicFamily = new HColumnDescriptor(WelbevikConstants.TAGZONE_DYNAMIC_FAMILY_BT);
        dynamicFamily.setBloomFilterType(BloomType.ROW);
        dynamicFamily.setDataBlockEncoding(DataBlockEncoding.FAST_DIFF);
        dynamicFamily.setCompressionType(Algorithm.SNAPPY);
        dynamicFamily.setTimeToLive(tagHostGroup.getDynamicTagTTL());
        dynamicFamily.setInMemory(false);
        addExtraFamilyTag(dynamicFamily);

        HColumnDescriptor logFamily = new HColumnDescriptor(WelbevikConstants.TAGZONE_LOG_FAMILY_BT);
        logFamily.setBloomFilterType(BloomType.ROW);
        logFamily.setDataBlockEncoding(DataBlockEncoding.FAST_DIFF);
        logFamily.setCompressionType(Algorithm.SNAPPY);
        logFamily.setInMemory(false);
        addExtraFamilyTag(logFamily);

        descriptor.addFamily(baseFamily);
        descriptor.addFamily(dynamicFamily);
        descriptor.addFamily(logFamily);
        return descriptor;
    }

    public static HTableDescriptor getDescriptor4BitmapChangelist(String tagHostGroup) {
        String changeListTable = getBitmapChangeListTableName(tagHostGroup);
        HTableDescriptor descriptor = new HTableDescriptor(TableName.valueOf(NamespaceDescriptor.DEFAULT_NAMESPACE_NAME, Bytes.toBytes(changeListTable)));
        HColumnDescriptor dataFamily = new HColumnDescriptor(Bytes.toBytes("I"));
        dataFamily.setBloomFilterType(BloomType.NONE);
        dataFamily.setDataBlockEncoding(DataBlockEncoding.FAST_DIFF);
        dataFamily.setCompressionType(Algorithm.SNAPPY);
        dataFamily.setInMemory(false);
        addDataFamilyTag(dataFamily);
        descriptor.addFamily(dataFamily);
        return descriptor;
    }

    public static HTableDescriptor getDefaultDescriptor4TagHostGroup(CreateTagHostGroup tagHostGroup) {
        String tagHostGroupName = tagHostGroup.getTagHostGroup();
        String tagSource = tagHostGroup.getTagSource();
        HTableDescriptor descriptor = new HTableDescriptor(TableName.valueOf(NamespaceDescriptor.DEFAULT_NAMESPACE_NAME, Bytes.toBytes(tagHostGroupName)));
        descriptor.setValue("_TAG_SOURCE_", tagSource);
        HColumnDescriptor dataFamily = new HColumnDescriptor(Bytes.toBytes("I"));
        dataFamily.setDataBlockEncoding(DataBlockEncoding.FAST_DIFF);
        dataFamily.setBloomFilterType(BloomType.NONE);
        dataFamily.setCompressionType(Algorithm.SNAPPY);
        addDataFamilyTag(dataFamily);
        descriptor.addFamily(dataFamily);

        HColumnDescriptor extraFamily = new HColumnDescriptor(Bytes.toBytes("Z"));
        extraFamily.setCompressionType(Algorithm.SNAPPY);
        extraFamily.setDataBlockEncoding(DataBlockEncoding.FAST_DIFF);
        extraFamily.setTimeToLive(tagHostGroup.getDynamicTagTTL());
        extraFamily.setInMemory(true);
        addExtraFamilyTag(extraFamily);
        descriptor.addFamily(extraFamily);

        return descriptor;
    }

    /**
     * Tags an existing family of a caller-built descriptor, and throws IOException when no family
     * has that name.
     */
    public static void addFamilyTag4TagSource(HTableDescriptor descriptor, String dataFamilyName) throws IOException {
        addDataFamilyTag(descriptor, dataFamilyName);
    }

    /**
     * Mutates the descriptor in place. _TAG_SOURCE_ is set before either family is looked up, so
     * an IOException for a missing family leaves the descriptor already partly tagged.
     */
    public static void addTableAndFamilyTag4TagHostGroup(HTableDescriptor descriptor, String dataFamilyName, String extraFamilyName, String tagSource) throws IOException {
        descriptor.setValue("_TAG_SOURCE_", tagSource);
        addDataFamilyTag(descriptor, dataFamilyName);
        HColumnDescriptor extraFamily = descriptor.getFamily(Bytes.toBytes(extraFamilyName));
        if (extraFamily == null) {
            throw new IOException("Specified extra family " + extraFamilyName + " does not exist");
        } else {
            addExtraFamilyTag(extraFamily);
        }
    }

    public static String getTagZoneTableName(String tagHostGroup) {
        return  tagHostGroup + "_TAGZONE";
    }

    /**
     * Inverse of getTagZoneTableName: "grp_TAGZONE" becomes "grp", and a name without the suffix
     * comes back unchanged, which isTagZoneTable relies on.
     */
    public static String getTagHostTableName(String tagZoneTableName) {
        return tagZoneTableName.endsWith("_TAGZONE")
                ? tagZoneTableName.substring(0, tagZoneTableName.length() - "_TAGZONE".length()) : tagZoneTableName;
    }

    public static String getBitmapChangeListTableName(String tagHostGroup) {
        return  tagHostGroup + "_CHANGES";
    }

    /**
     * Registers a tag zone table in the tag source table by writing a cell with an empty value
     * into the fixed row, using the table name as the qualifier. getTagZoneTableNamesFromTagSource
     * reads these qualifiers back.
     */
    public static Put getPutForTagSource(byte[] tagZoneTableName) {
        Put put = new Put(WelbevikConstants.ROWKEY_TABLE_NAME_IN_SOURCE);
        put.addColumn(WelbevikConstants.TAGSOURCE_FAMILY_BYTES, tagZoneTableName, HConstants.EMPTY_BYTE_ARRAY);
        return put;
    }

    /**
     * addColumns removes every version of that qualifier, not just the latest one.
     */
    public static Delete getDeleteForTagSource(byte[] tagZoneTableName) {
        Delete delete = new Delete(WelbevikConstants.ROWKEY_TABLE_NAME_IN_SOURCE);
        delete.addColumns(WelbevikConstants.TAGSOURCE_FAMILY_BYTES, tagZoneTableName);
        return delete;
    }

    /**
     * Reads the whole fixed row, so every registered tag zone qualifier comes back in one call.
     */
    public static Get getGetForTagSource() {
        return new Get(WelbevikConstants.ROWKEY_TABLE_NAME_IN_SOURCE);
    }

    private static void addDataFamilyTag(HTableDescriptor descriptor, String dataFamilyName) throws IOException {
        HColumnDescriptor dataFamily = descriptor.getFamily(Bytes.toBytes(dataFamilyName));
        if (dataFamily == null) {
            throw new IOException("Specified data family " + dataFamilyName + " does not exist");
        } else {
            addDataFamilyTag(dataFamily);
        }
    }

    /**
     * Marks a family by setting the _LEMON_DATA_ key on its column descriptor. addExtraFamilyTag
     * does the same with _LEMON_EXTRA_.
     */
    private static void addDataFamilyTag(HColumnDescriptor dataFamily) {
        dataFamily.setValue("_LEMON_DATA_", "");
    }

    private static void addExtraFamilyTag(HColumnDescriptor extraFamily) {
        extraFamily.setValue("_LEMON_EXTRA_", "");
    }

    /**
     * Creates <lemon.data.root, default /lemon>/<tableName> with owner-only rwx (700) permission
     * when it is missing. FileSystem.newInstance gives an uncached instance, so closing it at the
     * end of the try does not close the shared cached FileSystem.
     */
    public static void checkAndCreateBitmapDir(Configuration conf, String tableName) throws IOException {
        try (FileSystem fs = FileSystem.newInstance(conf)) {
            Path bitmapDir = new Path(conf.get("lemon.data.root", "/lemon"), tableName);
            if (!fs.exists(bitmapDir)) {
                FsPermission permission = new FsPermission(FsAction.ALL, FsAction.NONE, FsAction.NONE);
                fs.mkdirs(bitmapDir, permission);
            }
        }
    }

    /**
     * Applies the same owner-only permission as the bitmap directory, through LemonFileSystem, and
     * only when the shard directory is not there yet.
     */
    public static void ensureShardDirExist(LemonFileSystem fs, String shardDir) throws IOException {
        if (!fs.isDirExisted(shardDir)) {
            FsPermission permission = new FsPermission(FsAction.ALL, FsAction.NONE, FsAction.NONE);
            fs.mkdirs(shardDir, permission);
        }
    }

    /**
     * Recursively deletes the directory that checkAndCreateBitmapDir creates, together with
     * everything under it.
     */
    public static void deleteBitmapDir(Configuration conf, String tableName) throws IOException {
        try (FileSystem fs = FileSystem.newInstance(conf))  {
            Path bitmapDir = new Path(conf.get("lemon.data.root", "/lemon"), tableName);
            if (fs.exists(bitmapDir)) {
                fs.delete(bitmapDir, true);
            }
        }
    }

    /**
     * An ActionException is returned as it is, so its error code survives. Any other exception
     * becomes a REMOTE_ERROR ActionException that keeps the original message and cause.
     */
    public static IOException convertException(Exception e) {
        if (e instanceof ActionException) {
            return (ActionException)e;
        } else {
            return new ActionException(ActionException.ErrorCode.REMOTE_ERROR, e.getMessage(), e);
        }

    }

    /**
     * Reads the fixed row straight from a tag source region and turns each cell's qualifier back
     * into a table name. The result is the list of names registered through getPutForTagSource.
     */
    public static List<String> getTagZoneTableNamesFromTagSource(HRegion tagSource) throws IOException {
        List<String> tableNames = new ArrayList<>();
        Get get = HBaseUtils.getGetForTagSource();
        Result result = tagSource.get(get);
        if (result != null) {
            for (Cell cell : result.rawCells()) {
                tableNames.add(Bytes.toString(CellUtil.cloneQualifier(cell)));
            }
        }
        return tableNames;
    }

    /**
     * True only when the name ends in _TAGZONE, judged by whether stripping the suffix changed it:
     * "a_TAGZONE" counts as a tag zone name, and "a" does not.
     */
    public static boolean isTagZoneTable(String tableName) {
        String tagHostTableName = getTagHostTableName(tableName);
        if (tagHostTableName.equals(tableName)) {
            return false;
        }
        return true;
    }

    /**
     * The result must be non-null, or Preconditions throws. The method advances the result's cell
     * scanner once and returns the cell it lands on; an IOException from advance yields null.
     */
    public static Cell firstCell(Result result) {
        Preconditions.checkNotNull(result);
        CellScanner scanner = result.cellScanner();
        try {
            scanner.advance();
        } catch (IOException e) {
            return null;
        }
        return scanner.current();
    }
}
