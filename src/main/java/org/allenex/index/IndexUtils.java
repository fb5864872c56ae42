package org.allenex.index;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.io.encoding.DataBlockEncoding;
import org.apache.hadoop.hbase.regionserver.BloomType;
import org.apache.hadoop.hbase.regionserver.DisabledRegionSplitPolicy;
import org.apache.hadoop.hbase.regionserver.PostingStoreEngine;
import org.apache.hadoop.hbase.util.Bytes;
import org.allenex.common.HBaseUtils;
import org.allenex.common.LemonConstants;
import org.allenex.common.LemonUtils;
import org.allenex.ipc.IndexCoprocessor;

/**
 * Tool methods for creating index/index table in lemon
 */
public class IndexUtils extends LemonUtils {
  /** Suffix to name the index table */
  public static String IDX_TABLE_SUFFIX = ".lemon.";
  /**
   * Byte form of the suffix that separates the user table qualifier from the index name.
   */
  public static byte[] INDEX_TABLE_IDENTIFIER = Bytes.toBytes(IDX_TABLE_SUFFIX);

  /**
   * Get the table name of the global index.
   * @param table base table name
   * @param indexName index name
   * @return name of the global index table
   */
  public static TableName getGlobalIndexTableName(TableName table, String indexName) {
    Preconditions.checkNotNull(table, "IndexService name is null");
    // Table names already ending with the suffix throw IllegalStateException.
    Preconditions.checkState(!table.getNameAsString().endsWith(IDX_TABLE_SUFFIX),
        "Illegal table name");
    Preconditions.checkArgument(!StringUtils.isEmpty(indexName), "Index name is null");
    byte[] idxNameAsBytes = Bytes.toBytes(indexName);
    byte[] qualifier = table.getQualifier();
    // Keeps the user table namespace; the qualifier is user qualifier + ".lemon." + index name.
    // For example, ns:orders with index byDate gives ns:orders.lemon.byDate. TableName.valueOf
    // validates the result, so the index name must use legal table-name characters.
    return TableName.valueOf(table.getNamespace(),
        ByteBuffer.allocate(qualifier.length+INDEX_TABLE_IDENTIFIER.length+idxNameAsBytes.length)
        .put(qualifier).put(INDEX_TABLE_IDENTIFIER).put(idxNameAsBytes).array());
  }



  /**
   * Generate splits keys for pre-splitting index table
   * @param regions number of regions
   * @return split key list
   */
  public static byte[][] generateSplits(int regions) {
    return null;
  }

  /**
   * Split keys for the index table are derived from the user table's splits and the region count.
   */
  public static byte[][] generateSplits(byte[][] splitsOfUserTable, int regions) {
    return HBaseUtils.generateSplitKeys4InvertedIndexTable(splitsOfUserTable, regions);
  }

  /**
   * Get inverted index table descriptor using default setting
   * @param userTable user table
   * @param timeToLive ttl of the index table which will limit the lifetime of the index
   * @return Inverted index table descriptor
   */
  public static HTableDescriptor getInvertedIndexTableDescriptor(TableName userTable,
                                                                 int timeToLive) throws IOException {
    // Snappy compression is on by default for all three families.
    return getInvertedIndexTableDescriptor(userTable, timeToLive, true);
  }

  /**
   * Get inverted index table descriptor
   * @param userTable user table
   * @param timeToLive ttl of the index table which will limit the lifetime of the index
   * @param enableSnappy parameter enabling snappy or not
   * @return Inverted index table descriptor
   */
  public static HTableDescriptor getInvertedIndexTableDescriptor(TableName userTable,
                                                                 int timeToLive,
                                                                 boolean enableSnappy)
      throws IOException {
    Preconditions.checkNotNull(userTable, "User table name cannot be null");
    HTableDescriptor descriptor = new HTableDescriptor(getInvertedIndexTableName(userTable));
    // Automatic splitting is disabled, so regions keep the boundaries the table was created with.
    descriptor.setRegionSplitPolicyClassName(DisabledRegionSplitPolicy.class.getName());
    // Every region of the index table loads IndexCoprocessor.
    descriptor.addCoprocessor(IndexCoprocessor.class.getName());
    // Meta family uses row bloom filters, FAST_DIFF encoding and in-memory caching.
    HColumnDescriptor metaFamily = new HColumnDescriptor(LemonConstants.META_FAMILY);
    metaFamily.setBloomFilterType(BloomType.ROW);
    metaFamily.setDataBlockEncoding(DataBlockEncoding.FAST_DIFF);
    if (enableSnappy) {
      metaFamily.setCompressionType(Compression.Algorithm.SNAPPY);
    }
    metaFamily.setInMemory(true);
    // The index family is the only one with a TTL and a per-family store engine,
    // PostingStoreEngine.
    HColumnDescriptor indexFamily = new HColumnDescriptor(LemonConstants.INDEX_FAMILY);
    indexFamily.setBloomFilterType(BloomType.ROW);    // To be modified
    indexFamily.setDataBlockEncoding(DataBlockEncoding.FAST_DIFF);
    if (enableSnappy) {
      indexFamily.setCompressionType(Compression.Algorithm.SNAPPY);
    }
    // TTL, in seconds, is set only when positive; otherwise the family default is kept.
    if (timeToLive > 0) {
      indexFamily.setTimeToLive(timeToLive);
    }
    indexFamily.setInMemory(false);    // To be modified
    // Choose PostingStoreEngine
    indexFamily.setConfiguration("hbase.hstore.engine.class",
        PostingStoreEngine.class.getName());
    // Default settings
    HColumnDescriptor entityFamily = new HColumnDescriptor(LemonConstants.ENTITY_FAMILY);
    entityFamily.setBloomFilterType(BloomType.ROW);
    entityFamily.setDataBlockEncoding(DataBlockEncoding.FAST_DIFF);
    if (enableSnappy) {
      entityFamily.setCompressionType(Compression.Algorithm.SNAPPY);
    }
    // Add all families
    descriptor.addFamily(metaFamily);
    descriptor.addFamily(indexFamily);
    descriptor.addFamily(entityFamily);
    return descriptor;
  }

  public static Put buildCompoundIndexAsPut(String indexSchemaAsJSON) {
    return buildIndexAsPut(IndexType.COMPOUND, indexSchemaAsJSON);
  }

  public static Put buildBitmapIndexAsPut(String indexSchemaAsJSON) {
    return buildIndexAsPut(IndexType.BITMAP, indexSchemaAsJSON);
  }

  public static Put buildFullTextIndexAsPut(String indexSchemaAsJSON) {
    return buildIndexAsPut(IndexType.TEXT, indexSchemaAsJSON);
  }

  /**
   * Build a index description as Put, with the row chosen by the index type
   * and the schema json as the value
   * @param type index type
   * @param indexSchemaAsJSON index schema description json
   * @return Put instance
   */
  public static Put buildIndexAsPut(IndexType type, String indexSchemaAsJSON) {
    Put indexPut;
    switch (type) {
      case COMPOUND:
        indexPut = new Put(LemonConstants.INDEX_ROW_COMPOUND);
        break;
      case BITMAP:
        indexPut = new Put(LemonConstants.INDEX_ROW_BITMAP);
        break;
      case TEXT:
        indexPut = new Put(LemonConstants.INDEX_ROW_FULLTEXT);
        break;
      default:
        indexPut = null;
        break;
    }
    // The schema JSON is stored as UTF-8 bytes under INDEX_FAMILY:INDEX_QUALIFIER. Each type has
    // one fixed row, so a later Put of the same type writes the same cell.
    indexPut.addColumn(LemonConstants.INDEX_FAMILY, LemonConstants.INDEX_QUALIFIER,
        Bytes.toBytes(indexSchemaAsJSON));
    return indexPut;
  }

  /**
   * Only ExplicitColumnName is accepted. The name is the type value followed by family:qualifier;
   * for example, family "f" and qualifier "q" give type.getValue() + "f:q".
   */
  public static String createDefaultIndexName(IndexType type, ColumnName name) {
    if (! (name instanceof ExplicitColumnName)) {
      throw new IllegalArgumentException("Can only create default index name for ExplicitColumnName");
    }
    return type.getValue()+ Bytes.toString(name.getFamily())+":"+Bytes.toString(name.getQualifier());
  }
}
