package org.allenex.common;

import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Interface fields are implicitly public static final, so every constant here is shared by client
 * and coprocessor code.
 */
public interface LemonConstants {
  // configuration constants
  // if lemon index can be used
  public static final String INDEX_ENABLED = "lemon.index.enabled";
  // if automatically index columns
  public static final String AUTOINDEX_ENABLED = "lemon.autoindex.enabled";
  // index table regions
  public static final String INDEX_REGIONS = "lemon.index.regions";
  // index meta info
  public static final String INDEX_META = "lemon.index.meta";
  // index splits
  public static final String INDEX_SPLITS = "lemon.index.splits";
  // index data TTL
  public static final String INDEX_TTL = "lemon.index.ttl";

  public static final String INDEX_TABLENAME_SUFFIX = ".lemon.";

  // META info
  // prefix of row keys storing index meta info
  public static final byte[] INDEX_ROWS_PREFIX = Bytes.toBytes("_IDX_");
  // row key of compound index meta info
  public static final byte[] INDEX_ROW_COMPOUND = Bytes.toBytes("_IDX_COMPOUND_");
  // row key of bitmap index meta info
  public static final byte[] INDEX_ROW_BITMAP = Bytes.toBytes("_IDX_BITMAP_");
  // row key of fulltext index meta info
  public static final byte[] INDEX_ROW_FULLTEXT = Bytes.toBytes("_IDX_FULLTEXT_");
  // family to store meta data
  public static final String META_FAMILY_STR = "B";
  public static final byte[] META_FAMILY = Bytes.toBytes(META_FAMILY_STR);

  // family, qualifier and row design
  // family to store index data
  public static final String INDEX_FAMILY_STR = "I";
  public static final byte[] INDEX_FAMILY = Bytes.toBytes(INDEX_FAMILY_STR);
  // family to store entity data
  public static final String ENTITY_FAMILY_STR = "E";
  public static final byte[] ENTITY_FAMILY = Bytes.toBytes(ENTITY_FAMILY_STR);
  // family to store posting lists
  public static final String POSTINGLIST_FAMILY_STR = "P";
  public static final byte[] POSTINGLIST_FAMILY = Bytes.toBytes(POSTINGLIST_FAMILY_STR);
  // cell qualifier
  public static final String INDEX_QUALIFIER_STR = "S";
  public static final byte[] INDEX_QUALIFIER = Bytes.toBytes(INDEX_QUALIFIER_STR);
  /**
   * A single zero byte sorts at or before every non-empty qualifier in HBase's unsigned byte
   * order.
   */
  public static final byte[] FIRST_QUALIFIER = new byte[]{(byte)0};
  public static final byte[] EMPTY = HConstants.EMPTY_BYTE_ARRAY;
  
  // value
  public static final int INVALID_ID = -1;
  /**
   * One-byte codes that tell the index kinds apart.
   */
  public static final byte SIMPLE_INDEX_CODE = 'S';
  public static final byte COMPOUND_INDEX_CODE = 'C';
  public static final byte BITMAP_INDEX_CODE = 'B';
  public static final byte TEXT_INDEX_CODE = 'T';
  public static final String FAMILY_QUALIFIER_CONNECTOR = ":";
  public static final byte FIELD_CLASS_EXPLICIT = (byte)'E';
  public static final byte FIELD_CLASS_PREFIX = (byte)'P';
  public static final byte FIELD_CLASS_FAMILYONLY = (byte)'F';
  public static final byte FIELD_CLASS_KEYONLY = (byte)'K';
  
  // field types
  public static final byte CODE_BOOL = (byte)1;
  public static final byte CODE_TINYINT = (byte)2;
  public static final byte CODE_SMALLINT = (byte)3;
  public static final byte CODE_INT = (byte)4;
  public static final byte CODE_BIGINT = (byte)5;
  public static final byte CODE_FLOAT = (byte)6;
  public static final byte CODE_DOUBLE = (byte)7;
  public static final byte CODE_STRING = (byte)8;
  public static final byte CODE_NA = (byte)0;
  
  /**
   * readStartKeys returns this in place of an empty region start key.
   */
  public static final byte[] FIRST_SHARD_PREFIX = new byte[]{(byte)'!', (byte)'!'};

  // Common
  public static final int DEFAULT_CACHING = 32;
  public static final String COMMA = ",";

  // client and coprocessor
  // client related
  // family for lemon
  public static final byte[] LEMON_REQUEST_FAMILY = Bytes.toBytes("!F!");
  // hint to indicate if it is a lemon request
  public static final byte[] LEMON_HINT = Bytes.toBytes("!LEMON!");
  // hint mark for whole family return
  public static final byte[] WHOLE_FAMILY_RETURN = Bytes.toBytes("!INCLUDE!");
  // hint mark for returning row keys only
  public static final byte[] EMPTY_COLUMN_RETURN = Bytes.toBytes("!EMPTY!");

  // operation code for query request
  public static final byte REQ_TYPE_QUERY = (byte)'Q';
  public static final byte REQ_TYPE_PAGINGQUERY = (byte)'P';
  // query request to get startkeys
  public static final byte[] GETSTARTKEYS = Bytes.toBytes("GET_START_KEYS" + new String(LemonConstants.LEMON_HINT));

  // qualifier returned for query request
  public static final byte[] RESPONSE_QUALIFIER_QUERY = {(byte)'Q'};
  public static final byte[] RESPONSE_QUALIFIER_PAGINGQUERY = {(byte)'P'};
  // qualifier returned for getstartkeys request
  public static final byte[] RESPONSE_QUALIFIER_GETSTARTKEYS = Bytes.toBytes("K");
}
