/*
 * Static helpers for the tag tooling: jittered retry delays, mapping tag names and values to flat
 * tag ids, deriving and filtering HBase table names by the _TAGZONE suffix and the _TAG_SOURCE_
 * attribute, collecting region start keys, encoding roaring bitmaps into prefixed cell bytes,
 * collecting field/value pairs from parsed query conditions, and building zero-padded hash
 * prefixes. The class keeps no state beyond the shared RANDOM and logger. Several methods read
 * HBase metadata through a Connection the caller supplies; they close only the RegionLocator or
 * Admin they open, never the Connection. getTableStartKeys feeds both start-key variants, and
 * getCbcHashByHashNumber feeds generateCbcHashPrefixField.
 */
package org.allenex.common;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.allenex.query2.CompoundQuery;
import org.allenex.query2.DefaultQueryParser;
import org.allenex.query2.FieldQuery;
import org.allenex.query2.Query;
import org.allenex.query2.QueryClause;
import org.roaringbitmap.RoaringBitmap;
import org.welbevik.mapreduce.WelbevikToolConstants;
import org.welbevik.schema.BooleanTag;
import org.welbevik.schema.EnumTag;
import org.welbevik.schema.EnumTagItem;
import org.welbevik.schema.FlatTag;
import org.welbevik.schema.Flattable;
import org.welbevik.schema.Tag;

public class Utils {
    private static final Log LOG = LogFactory.getLog(Utils.class);
    public static final Random RANDOM = new Random();

    /**
     * Base retry delays in milliseconds, indexed by retry count; getRetrySleepTime reuses the last
     * entry for every retry past the end of the array.
     */
    public static final int[] RETRY_BACKOFF = {1000, 2000, 3000, 5000, 5000, 5000, 5000,
        10000, 10000, 10000};

    /**
     * Prefix signifying the row cell contains a serialized list.
     */
    public static final byte LIST_PREFIX = 0;
    /**
     * First byte of a cell written by encodeBitmap, marking the rest as a serialized roaring
     * bitmap; LIST_PREFIX is the alternative marker.
     */
    public static final byte BITMAP_PREFIX = 1;

    /**
     * Returns a delay between base and twice base minus one, where base comes from RETRY_BACKOFF,
     * so concurrent retries spread out; for example, retries 0 gives 1000 to 1999 ms, and retries
     * 12 is capped to base 10000, giving 10000 to 19999 ms. retries must not be negative, or the
     * array index fails.
     */
    public static long getRetrySleepTime(int retries) {
        int base;
        if (retries < RETRY_BACKOFF.length) {
            base = RETRY_BACKOFF[retries];
        } else {
            base = RETRY_BACKOFF[RETRY_BACKOFF.length - 1];
        }
        return base + RANDOM.nextInt(base);
    }

    /**
     * Resolves a tag to its flat id, or returns -1 when the map, name, tag, items or item is
     * missing. A name such as "color:red" is split and overrides tagValue with "red".
     * StringUtils.split drops empty tokens, so "color:" counts as one part and keeps the passed
     * tagValue, while more than one colon is rejected.
     */
    public static int getTagId(Map<String, Tag> tagIds, String tagName, String tagValue) {
        if (tagIds == null || StringUtils.isEmpty(tagName)) {
            return -1;
        }
        String [] parts = StringUtils.split(tagName, ':');
        if (parts.length == 1 ) {
            // just has tag name;
        } else if (parts.length == 2) {
            tagName = parts[0];
            tagValue = parts[1];
        } else {
            LOG.warn("Invalid fieldName:" + tagName);
            return -1;
        }
        Tag tag = tagIds.get(tagName);
        if (tag == null) {
            return -1;
        }
        // Flattable tags map to a single flat id, so tagValue is ignored here; every other tag is
        // treated as an EnumTag, and its value selects one item.
        if (tag instanceof Flattable) {
            BooleanTag booleanTag = (BooleanTag) tag;
            FlatTag flatTag = booleanTag.flatTerm();
            return flatTag.getTagID();
        }
        EnumTag enumTag = (EnumTag) tag;
        Map<String,EnumTagItem> items = enumTag.getItemsMap();
        if (items == null) {
            return -1;
        }
        EnumTagItem item = items.get(tagValue);
        if(item == null) {
            return -1;
        }
        FlatTag flatTag = item.flatTerm();
        return flatTag.getTagID();
    }

    /**
     * Strips the _TAGZONE suffix, so "ORDERS_TAGZONE" gives "ORDERS"; returns null for an empty
     * name or any name without the suffix.
     */
    public static String getTagHostGroupName(String partitionTableName) {
        if (StringUtils.isEmpty(partitionTableName)) {
            return null;
        }
        if (partitionTableName.endsWith("_TAGZONE")) {
            return partitionTableName.substring(0,
                partitionTableName.length() - "_TAGZONE".length());
        } else {
            return null;
        }
    }

    /**
     * Get start keys of table regions.
     *
     * @param conn lemon hbase connection
     * @param tableName table name
     * @return table region start keys
     * @throws IOException IOException
     */
    public static byte[][] getTableStartKeys(Connection conn, TableName tableName)
        throws IOException {
        try (RegionLocator regionLocator = conn.getRegionLocator(tableName)) {
            return regionLocator.getStartKeys();
        }
    }

    /**
     * HBase gives the first region an empty start key. That key is dropped only when it is first,
     * so ["", "m", "t"] becomes ["m", "t"], and a null or empty result is returned unchanged.
     */
    public static byte[][] getTableStartKeysWithoutEmpty(Connection conn, TableName tableName)
        throws IOException {
        byte[][] allStartKeys = getTableStartKeys(conn, tableName);
        if (allStartKeys == null || allStartKeys.length == 0) {
            return allStartKeys;
        }
        if (!org.apache.hadoop.hbase.util.Bytes.equals(HConstants.EMPTY_BYTE_ARRAY, allStartKeys[0])) {
            return allStartKeys;
        }
        // Copies every key after the empty first one, shifting each down by one index.
        byte[][] ret = new byte[allStartKeys.length - 1][];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = allStartKeys[i + 1];
        }
        return ret;
    }

    /**
     * Get all rows start keys of table regions which contacted by the
     * specified tables.
     *
     * @param conn lemon hbase connection
     * @param firstTableName first table name
     * @param secondTableName second table name
     * @return combining tags table start keys
     * @throws IOException IOException
     */
    public static List<ImmutableBytesWritable> getCombineStartKeys(Connection conn,
            String firstTableName, String secondTableName)
        throws IOException {
        if (StringUtils.isEmpty(firstTableName) || StringUtils.isEmpty(secondTableName)) {
            throw new IOException("IndexService is null or empty");
        }

        // The result lists the first table's keys and then the second table's keys, each rewritten
        // into the shared temporary-data key space by its own prefix.
        byte[][] firstStartKeys =
            getTableStartKeys(conn, TableName.valueOf(firstTableName));
        byte[][] secondStartKeys =
            getTableStartKeys(conn, TableName.valueOf(secondTableName));

        List<ImmutableBytesWritable> selectedKeys = new ArrayList<>();
        for (byte[] startKey : firstStartKeys) {
            // The empty start key of the first table is kept unprefixed, so the combined list
            // still begins at the start of the key space.
            if (org.apache.hadoop.hbase.util.Bytes.equals(startKey, HConstants.EMPTY_BYTE_ARRAY)) {
                selectedKeys.add(new ImmutableBytesWritable(startKey));
                continue;
            }
            // Prefix of tag_host_group's rowkey
            byte[] newKey = org.apache.hadoop.hbase.util.Bytes
                .add(WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX_BYTES, startKey);
            selectedKeys.add(new ImmutableBytesWritable(newKey));
        }

        // Unlike the first loop, empty keys here are also prefixed, so an empty start key becomes
        // the bare tag-zone prefix.
        for (byte[] startKey : secondStartKeys) {
            // Prefix of tag_zone's rowkey
            byte[] newKey = org.apache.hadoop.hbase.util.Bytes
                .add(WelbevikToolConstants.TAGZONE_TMPDATA_PREFIX_BYTES, startKey);
            selectedKeys.add(new ImmutableBytesWritable(newKey));
        }

        return selectedKeys;
    }

    /**
     * New a descend {@link Comparator} of int type.
     *
     * @return a descend {@link Comparator} of int type
     */
    public static Comparator<Integer> newDescIntComparator() {
        return new Comparator<Integer>() {
            public int compare(Integer o1, Integer o2) {
                // Swapping the arguments reverses natural order, so sorting [1, 3, 2] yields [3,
                // 2, 1].
                return o2.compareTo(o1);
            }
        };
    }

    /**
     * New a descend {@link Comparator} of float type.
     *
     * @return a descend {@link Comparator} of float type
     */
    public static Comparator<Float> newDescFloatComparator() {
        return new Comparator<Float>() {
            public int compare(Float o1, Float o2) {
                // Reverses Float.compareTo, which ranks NaN above every other value, so NaN sorts
                // first in descending order.
                return o2.compareTo(o1);
            }
        };
    }

    /**
     * Encode a roaring formatted bitmap to column encoded bytes.
     *
     * @param bitmap a roaring formatted bitmap
     * @return column encoded bytes
     */
    public static byte[] encodeBitmap(RoaringBitmap bitmap) {
        // Stays null if serialization throws, so callers receive null instead of an exception.
        byte[] encodedBytes = null;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteStream);
        try {
            bitmap.serialize(out);
            out.close();
            // Clearing the reference after the close tells the finally block that the stream is
            // already closed; the finally block closes it only when an exception struck first.
            out = null;
            byte[] bitmapBytes = byteStream.toByteArray();
            // The layout is one BITMAP_PREFIX byte followed by the roaring serialization, so the
            // array is one byte longer than the bitmap bytes.
            encodedBytes = new byte[bitmapBytes.length + 1];
            encodedBytes[0] = Utils.BITMAP_PREFIX;
            System.arraycopy(bitmapBytes, 0, encodedBytes, 1, bitmapBytes.length);
        } catch (IOException e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("Serialize bitmap as bytes failed", e);
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Close data input buffer failed");
                    }
                }
            }
        }
        return encodedBytes;
    }

    /**
     * Check whether the specified float value is integer.
     *
     * @param value specified float value
     * @return true if the specified float value is integer
     */
    public static boolean isInteger(float value) {
        // The remainder after dividing by 1 is zero only for whole values: 3.0f gives true and
        // 2.5f gives false. NaN and infinities give a NaN remainder, so they return false.
        return value % 1 == 0;
    }

    /**
     * 获取fieldName对应的code-name的映射
     *
     *
     * @param tags
     *            tags to search
     * @param tagInfo
     *            String
     * @return Map<Integer，String>
     */
    public static Map<Integer, String> getTagInfoMap(List<Tag> tags, String tagInfo) throws IOException {
        EnumTag enumTag = null;
        BooleanTag booleanTag = null;
        String enumTagConcatValue = null;
        int enumTagItemId = 0;

        // Walks the tags until one has a field name equal to tagInfo. While walking, each
        // non-matching EnumTag is searched for an item whose flat value equals tagInfo, and its id
        // is recorded. A later EnumTag with a matching item overwrites an earlier one.
        for (Tag tag : tags) {
            if (!tag.getFieldName().equals(tagInfo)) {
                if (tag instanceof EnumTag) {
                    EnumTag tmpEnumTag = (EnumTag) tag;
                    for (Map.Entry<String, EnumTagItem> e : tmpEnumTag.getItemsMap().entrySet()) {
                        String tagNameConcatValue = e.getValue().flatValue();
                        if (tagNameConcatValue.equals(tagInfo)) {
                            enumTagConcatValue = tagInfo;
                            enumTagItemId = e.getValue().getId();
                            // Leaves only the item loop; the outer loop continues to the next tag.
                            break;
                        }
                    }
                }
                continue;
            }
            if (tag instanceof EnumTag) {
                enumTag = (EnumTag) tag;
            } else {
                // Any matching tag that is not an EnumTag is cast to BooleanTag.
                booleanTag = (BooleanTag) tag;
            }
            break;
        }

        // Precedence decides the result: a matching EnumTag gives every item as id to flat value;
        // a matching BooleanTag gives its id to its field name; otherwise a matched enum item
        // gives one entry. When nothing matches, the map is empty.
        Map<Integer, String> tagInfoMap = new HashMap<Integer, String>();
        if (null != enumTag) {
            for (Map.Entry<String, EnumTagItem> e : enumTag.getItemsMap().entrySet()) {
                String tagNameConcatValue = e.getValue().flatValue();
                tagInfoMap.put(e.getValue().getId(), tagNameConcatValue);
            }
        } else if (null != booleanTag) {
            tagInfoMap.put(booleanTag.getId(), booleanTag.getFieldName());
        } else if (null != enumTagConcatValue) {
            tagInfoMap.put(enumTagItemId, enumTagConcatValue);
        }

        return tagInfoMap;
    }

    /**
     *获取与tagSource相关的所有tagHostGroup表名;
     * tag_zone用于建立schema和侧输入数据，不需要此表名;
     * @param hTableDescriptors
     * @param tagSource
     * @return  List<String>
     */
    public static List<String> getRelativeTagHostGroupByTagSource(HTableDescriptor[] hTableDescriptors,
                                                            String tagSource) {
        // Keeps only tables whose _TAG_SOURCE_ attribute equals tagSource, leaving out the
        // _TAGZONE tables of that source.
        List<String> tagHostGroupTables = new ArrayList<>();
        for(HTableDescriptor hTableDescriptor : hTableDescriptors) {
            if (hTableDescriptor.getValue("_TAG_SOURCE_") != null
                    && hTableDescriptor.getValue("_TAG_SOURCE_").equals(tagSource)) {
                String tableName = hTableDescriptor.getNameAsString();
                if (!tableName.endsWith("_TAGZONE")) {
                    tagHostGroupTables.add(tableName);
                }
            }
        }
        return tagHostGroupTables;
    }

    /**
     * 获取表所属的tag_source
     * @param conn接口，表名
     * @return tag_source名称
     */
    public static String getTagSourceName(Connection conn, String tableName) throws IOException {
        // try-with-resources closes the Admin after the descriptor is read, while the caller's
        // Connection stays open.
        try (Admin admin = conn.getAdmin()){
            HTableDescriptor tableDescriptor = admin.getTableDescriptor(TableName.valueOf(tableName));
            return tableDescriptor.getValue("_TAG_SOURCE_");
        }
    }

    /**
     * 通过表达式获取所有条件的列名和值(map类型)
     * @param condition
     * @return 表达式中中出现的列名和值
     */
    public static Map<String,Set<String>> resolveFieldsFromCondition(String condition){
        // Returns a map from each field to the set of values it is compared with. If the parser
        // throws IOException, null is returned, not an empty map.
        DefaultQueryParser parser = new DefaultQueryParser();
        Map<String,Set<String>> maps = new HashMap<>();
        try {
            Query parseQuery = parser.parse(condition);
            resolveFieldsMap(parseQuery,maps);
            return maps;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Recurses through compound queries and records each FieldQuery leaf. Repeated values for a
     * field collapse in its set, and query types other than these two add nothing.
     */
    private static void resolveFieldsMap(Query parseQuery, Map<String,Set<String>> maps){
        if(parseQuery instanceof FieldQuery){
            FieldQuery fieldQuery = (FieldQuery) parseQuery;
            String field = fieldQuery.getField();
            String fieldValue = fieldQuery.getValue();
            Set<String> values = maps.get(field);
            if(values == null){
                values = new HashSet<String>();
                values.add(fieldValue);
                maps.put(field, values);
            }else{
                values.add(fieldValue);
            }
        }else if (parseQuery instanceof CompoundQuery){
            CompoundQuery compoundQuery = (CompoundQuery) parseQuery;
            List<QueryClause> clauses = compoundQuery.clauses();
            if(clauses == null || clauses.isEmpty()){
                return;
            }
            for(QueryClause clause : clauses){
                resolveFieldsMap(clause.getQuery(), maps);
            }
        }
    }

    /**
     * customer_behavior_cplus 得到hash字段值前缀
     *
     * @param hashNumber
     * @param hashFieldValue
     * @return hashFieldValue的hash值
     */
    public static String getCbcHashByHashNumber(int hashNumber , String hashFieldValue){
        // length is the number of decimal digits in hashNumber, so 100 gives 3 and 64 gives 2.
        int length = (int)Math.log10(hashNumber) + 1;
        int hashCodeTemp = hashFieldValue.hashCode();
        int hashCode;
        // Math.abs(Integer.MIN_VALUE) stays negative, so that case takes the remainder first and
        // then the absolute value; the result always lies between 0 and hashNumber - 1.
        if (hashCodeTemp != Integer.MIN_VALUE) {
             hashCode = Math.abs(hashCodeTemp) % hashNumber;
        } else {
            hashCode = Math.abs(Integer.MIN_VALUE % hashNumber);
        }
        // Left-pads with zeros to length, so with hashNumber 100 a bucket of 7 becomes "007".
        return org.apache.commons.lang.StringUtils.leftPad(hashCode+"", length, '0');
    }

    /**
     * 生成 where条件字段中加入hash前缀后的字段集合，供Lemon侧输入
     *
     *
     * @param prefixFieldValues
     * @param hashFieldValues
     * @param hashNumber
     * @return set of prefix values joined with hash prefixes
     */

    public static Set<String> generateCbcHashPrefixField(
            Set<String> prefixFieldValues, Set<String> hashFieldValues, int hashNumber) {

        // Builds the cross product: each prefix value is joined with the hash of each hash-field
        // value. For example, two prefixes and three hash values give at most six entries, fewer
        // when hashes collide.
        Set<String> hashPrefixFields = new HashSet<String>();
        for (String prefixFieldValue : prefixFieldValues) {
            for (String customerId : hashFieldValues) {
                String hash = getCbcHashByHashNumber(hashNumber, customerId);
                hashPrefixFields.add(prefixFieldValue + hash);
            }
        }
        return hashPrefixFields;
    }
}
