/*
 * Holds the byte-array names of the families, qualifiers and fixed rows in the tag zone, tag host
 * group and tag source tables. The tag host base family and the tag source family share the bytes
 * "I", which is unambiguous because they belong to different tables. The fields are public static
 * final, but the arrays themselves can still be written, so callers must treat them as read-only.
 */
package org.allenex.common;

import org.apache.hadoop.hbase.util.Bytes;

/**
 * Families, qualifiers and rows of the tag system's tables: tag zone, tag host group and tag source.
 */
public interface WelbevikConstants {

    // tag zone families: static tag mappings, dynamic tag postings and the change log
    byte[] TAGZONE_BASE_FAMILY_BT = Bytes.toBytes("B");
    byte[] TAGZONE_DYNAMIC_FAMILY_BT = Bytes.toBytes("D");
    byte[] TAGZONE_LOG_FAMILY_BT = Bytes.toBytes("L");

    // identity qualifier of tag zone families, the same as LemonConstants.FIRST_QUALIFIER
    byte[] TAGZONE_QUALIFIER = LemonConstants.FIRST_QUALIFIER;

    // tag host group families: static tags and dynamic tags
    byte[] TAGHOST_BASE_FAMILY_BT = Bytes.toBytes("I");
    byte[] TAGHOST_DYNAMIC_FAMILY_BT = Bytes.toBytes("Z");

    // tag source family, tag type and boolean tag id columns
    byte[] TAGSOURCE_FAMILY_BYTES = Bytes.toBytes("I");
    byte[] QUA_TAG_TYPE_BT = Bytes.toBytes("!T");
    byte[] QUA_TAG_ID_BT = Bytes.toBytes("!_");

    /**
     * The tag source row listing the tag zone tables. '!' is rejected in tag names, so no tag
     * takes this row.
     */
    byte[] ROWKEY_TABLE_NAME_IN_SOURCE = Bytes.toBytes("!TAGZONES");

    /**
     * The tag id sent with a tag deletion, which has no id.
     */
    int INITIAL_TAGID = 0;
}
