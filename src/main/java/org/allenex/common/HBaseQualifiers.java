package org.allenex.common;

import org.apache.hadoop.hbase.util.Bytes;

/**
 * Saving some constants for accessing lemon tables
 */
public interface HBaseQualifiers {

    byte[] TAGZONE_BASE_FAMILY = WelbevikConstants.TAGZONE_BASE_FAMILY_BT;
    byte[] TAGZONE_DYNAMIC_FAMILY = WelbevikConstants.TAGZONE_DYNAMIC_FAMILY_BT;
    /**
     * This holds the same bytes as TAGZONE_DYNAMIC_FAMILY, so log and dynamic cells use one column
     * family.
     */
    byte[] TAGZONE_LOG_FAMILY = WelbevikConstants.TAGZONE_DYNAMIC_FAMILY_BT;

    byte[] TAGHOST_BASE_FAMILY = WelbevikConstants.TAGHOST_BASE_FAMILY_BT;
    byte[] TAGHOST_DYNAMIC_FAMILY = WelbevikConstants.TAGHOST_DYNAMIC_FAMILY_BT;

    /**
     * This one array is shared by every user, so nobody may write into it.
     */
    byte[] EMPTY_BYTES = new byte[0];
    byte[] TAGZONE_DYNAMIC_TEAR_VALUE =  Bytes.toBytes("-");

    // identity qualifier of tag zone families(base, log and dynamic)
    byte[] TAGZONE_QUALIFIER = WelbevikConstants.TAGZONE_QUALIFIER;

    // qualifier denotes the static tags
    byte[] STATIC_TAG_QUALIFIER = Bytes.toBytes("!S");

    // qualifier denotes the dynamic tags
    byte[] DYNAMIC_TAG_QUALIFIER = Bytes.toBytes("!D");

}
