/*
 * Verifies that each row of an HBase main table, optionally limited to a [startKey, stopKey)
 * range, is correctly reflected in its inverted index table. main opens a cluster connection, and
 * rangeCheck has init fill the static fields with both table handles, the bitmap index definitions
 * from the main table's descriptor and a region locator for the index table. scanAndCheck then
 * streams main rows through checkRow, which checks that the row-key-to-uid and uid-to-row-key
 * mappings round-trip before checkBitmap confirms the uid is in the posting bitmap of each indexed
 * column value. Failures are tallied in static counters that printInconsistent logs at the end.
 */
package org.allenex.tools;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.allenex.common.Bytes;
import org.allenex.common.LemonConstants;
import org.allenex.common.LemonRowKeys;
import org.allenex.common.LemonUtils;
import org.allenex.index.BitmapIndexDescriptor;
import org.allenex.index.ColumnName;
import org.allenex.index.FamilyOnlyName;
import org.allenex.index.KeyOnlyName;
import org.allenex.index.TermExtractor;
import org.allenex.json.JsonConverter;
import org.allenex.schema.Term;
import org.allenex.shard.PostingStore;
import org.roaringbitmap.RoaringBitmap;

/**
 * 校验数据
 */
public class LemonDataChecker {
  private static final Log LOG = LogFactory.getLog(LemonDataChecker.class);

  // 发现数据不一致的数量
  private static long inconsistent = 0;
  // Row2Uid数据异常
  private static long row2UidBadCount = 0;
  // Uid2Row数据异常
  private static long uid2RowBadCount = 0;
  // Bitmap数据异常
  private static long bitmapBadCount = 0;

  /**
   * Opened by init and closed in rangeCheck's finally block; the scan reads it through a parameter
   * rather than this field.
   */
  private static Table mainTable = null;
  private static Table indexTable = null;
  /**
   * Parsed from the main table's descriptor by init; checkBitmap iterates it for every row, so
   * init must succeed before any row is checked.
   */
  private static List<BitmapIndexDescriptor> indexes = null;
  /**
   * Locates regions of the index table, not the main table, so each main row key is mapped to the
   * index shard that holds its entries.
   */
  private static RegionLocator regionLocator = null;

  public enum OptType {
    checkAll,
    check
  }

  /**
   * Each failing row adds one to inconsistent and one to exactly one of the three bad counts,
   * whichever check failed first, so the three bad counts sum to inconsistent; the counters are
   * static and never reset.
   */
  public static void printInconsistent() {
    LOG.info("+-------------------------------------------+");
    LOG.info("Inconsistent Count:" + inconsistent);
    LOG.info("Row2Uid BadCount:" + row2UidBadCount);
    LOG.info("Uid2Row BadCount:" + uid2RowBadCount);
    LOG.info("Bitmap BadCount:" + bitmapBadCount);
    LOG.info("+-------------------------------------------+");
  }

  public static void usage() {
    LOG.info(
        "+-------------------------------------------+--------------------------------------+");
    LOG.info(
        "|      Command                              |         Description                  |");
    LOG.info(
        "+---------------------------------+------------------------------------------------+");
    LOG.info("| checkAll <Table>                          | Check main table all index.          |");
    LOG.info("| check <Table> <startKey> <stopKey>        | Check main table index by range.     |");
    LOG.info(
        "+---------------------------------+------------------------------------------------+");
  }

  /**
   * At least two arguments are needed here, and checkArgs then demands an exact count per command:
   * checkAll takes exactly 2 and check exactly 4.
   */
  public static void main(String[] args) {
    if (args == null || args.length < 2) {
      LOG.error("Illegal input.");
      usage();
      return;
    }

    String command = args[0];
    String table = args[1];

    Configuration conf = HBaseConfiguration.create();
    // An empty ADDRESS keeps whatever quorum the HBase configuration on the classpath supplies.
    if (StringUtils.isNotEmpty(ToolProperties.address)) {
      conf.set("hbase.zookeeper.quorum", ToolProperties.address);
    }

    Connection connection = null;
    try {
      connection = ConnectionFactory.createConnection(conf);
    } catch (IOException e) {
      LOG.error("Cluster connection failure");
      return;
    }

    // Command names must match the OptType names exactly, including case.
    String startkey = null;
    String stopKey = null;
    switch (command) {
      case "checkAll":
        if (!checkArgs(args, 2)) {
          break;
        }
        // Null keys leave both ends of the scan open, so the whole main table is checked.
        rangeCheck(connection, table, null, null);
        break;
      case "check":
        if (!checkArgs(args, 4)) {
          break;
        }
        startkey = args[2];
        stopKey = args[3];
        rangeCheck(connection, table, startkey, stopKey);
        break;
      default:
        LOG.error("Unknown command: " + command);
        usage();
    }
    // Reached on every path after the connection opens, including bad arguments and unknown
    // commands, so the connection is always closed.
    try {
      connection.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * 按照主表rowkey范围校验数据
   *
   * @param table table name
   * @param startKey 主表rowKey范围 - [startKey
   * @param stopKey 主表rowKey范围 - stopKey)
   */
  private static void rangeCheck(Connection connection, String table, String startKey,
      String stopKey) {
    TableName tableName = TableName.valueOf(table);
    // The index table's name is derived from the main table's name, so only the main table name is
    // given on the command line.
    TableName indexTableName = LemonUtils.getInvertedIndexTableName(tableName);
    try {
      if (!init(connection, tableName, indexTableName)) {
        return;
      }
      scanAndCheck(mainTable, indexTable, regionLocator, startKey, stopKey);
      printInconsistent();
    } finally {
      // The null checks cover an init that fails before opening a table; the finally block closes
      // whatever was opened.
      if (mainTable != null) {
        try {
          mainTable.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      if (indexTable != null) {
        try {
          indexTable.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Opens resources in a fixed order (main table, index definitions, index table, locator) and
   * returns false at the first failure, so later fields keep their previous values.
   */
  private static boolean init(Connection connection, TableName tableName,
      TableName indexTableName) {
    // 打开主表
    try {
      mainTable = connection.getTable(tableName);
    } catch (IOException e) {
      LOG.error("Prepare failed for table " + tableName, e);
      return false;
    }

    // 加载Bitmap索引定义
    try {
      indexes = loadBitmapIndexes(connection, tableName);
    } catch (IOException e) {
      LOG.error("Prepare bitmap indexes for table " + tableName, e);
      return false;
    }

    // 打开索引表
    try {
      indexTable = connection.getTable(indexTableName);
    } catch (IOException e) {
      LOG.error("Prepare failed for table " + indexTableName, e);
      return false;
    }

    try {
      regionLocator = connection.getRegionLocator(indexTableName);
    } catch (IOException e) {
      LOG.error("Prepare regionLocator for table " + indexTableName, e);
      return false;
    }
    return true;
  }

  /**
   * 扫描主表数据并且进行数据校验
   *
   * @param mainTable       主表
   * @param indexTable      索引表
   * @param regionLocator   位置相关信息
   * @param startKey        主表rowKey范围 - [startKey
   * @param stopKey         主表rowKey范围 - stopKey)
   */
  private static void scanAndCheck(Table mainTable, Table indexTable,
      RegionLocator regionLocator, String startKey, String stopKey) {
    Scan scan = new Scan();
    // A null or empty key leaves that side of the scan unbounded; the stop row is exclusive.
    if (StringUtils.isNotEmpty(startKey)) {
      scan.setStartRow(Bytes.toBytes(startKey));
    }
    if (StringUtils.isNotEmpty(stopKey)) {
      scan.setStopRow(Bytes.toBytes(stopKey));
    }
    LOG.info(String.format("Begin to scan %s, startkey:%s, stopkey:%s",
        mainTable.getName().getNameAsString(), startKey, stopKey));
    try {
      ResultScanner scanner = mainTable.getScanner(scan);
      Result result = null;
      // An IOException from any row ends the whole scan, is logged below, and rangeCheck still
      // prints the counts reached so far.
      while ((result = scanner.next()) != null) {
        if (!checkRow(indexTable, regionLocator, result)) {
          inconsistent++;
        }
      }
    } catch (IOException e) {
      LOG.error("Check table failed.", e);
    }
  }

  /**
   * 加载索引
   *
   * @param connection hbase 集群连接
   * @param tablename  表名
   * @return List<BitmapIndexDescriptor> 索引定义信息
   * @throws IOException
   */
  private static List<BitmapIndexDescriptor> loadBitmapIndexes(Connection connection,
      TableName tablename)
      throws IOException {
    HTableDescriptor desc = connection.getAdmin().getTableDescriptor(tablename);
    // Index definitions are stored as JSON under this key in the main table's descriptor.
    String meta = desc.getValue("lemon.index.meta");
    return JsonConverter.readIndexesFromJSON(meta);
  }

  private static boolean checkRow(Table indexTable,
      RegionLocator regionLocator, Result result) throws IOException {
    byte[] rowKey = result.getRow();
    // 获取Rowkey对应的regionInfo
    HRegionLocation regionLocation = regionLocator.getRegionLocation(rowKey);
    // The shard key comes from the start key of the index-table region whose range covers the main
    // row key, so every index lookup for this row targets that shard.
    byte[] shardKey = LemonUtils.getShardKey(regionLocation.getRegionInfo().getStartKey());

    // 行号对应的唯一标示
    byte[] key2Uid = LemonRowKeys.encodeRowKeyOfKey2ID(shardKey, rowKey);
    Get key2UidGet = new Get(key2Uid);
    // The forward mapping from main row key to uid is read from the index table under the shard.
    Result row2UidResult = indexTable.get(key2UidGet);
    if (row2UidResult == null) {
      row2UidBadCount++;
      return false;
    }
    byte[] uid = row2UidResult.getValue(LemonConstants.META_FAMILY,
        LemonConstants.FIRST_QUALIFIER);
    // A missing META_FAMILY:FIRST_QUALIFIER cell means the forward mapping is absent.
    if (uid == null) {
      row2UidBadCount++;
      return false;
    }

    // 通过Uid获取行号
    byte[] id2Key = LemonRowKeys.encodeRowKeyOfID2Key(shardKey, uid);
    Get id2KeyGet = new Get(id2Key);
    // The reverse mapping must lead from the uid back to the same main row key.
    Result uid2RowResult = indexTable.get(id2KeyGet);
    if (uid2RowResult == null) {
      uid2RowBadCount++;
      return false;
    }
    byte[] key = uid2RowResult.getValue(LemonConstants.META_FAMILY,
        LemonConstants.FIRST_QUALIFIER);
    if (key == null) {
      uid2RowBadCount++;
      return false;
    }
    // Both keys are decoded to strings before comparing, so equal decoded strings count as a
    // match.
    if (!Bytes.toString(key).equals(Bytes.toString(rowKey))) {
      uid2RowBadCount++;
      return false;
    }

    // 查看每个列的Bitmap数据是否正确
    if (LOG.isDebugEnabled()) {
      LOG.debug(String.format("Begin to check column bitmap, Rowkey:%s, uid:%s",
          Bytes.toString(rowKey), Bytes.toInt(uid)));
    }
    return checkBitmap(indexTable, result, uid, shardKey);
  }

  /**
   * For each indexed column, builds the posting row key from the shard key and the term extracted
   * from the row's cell, merges that row's bitmap cells and requires the uid to be a member.
   * Key-only and family-only index columns are skipped, as are columns missing from the row, and
   * the loop stops at the first missing or mismatched bitmap.
   */
  private static boolean checkBitmap(Table indexTable, Result result, byte[] uid, byte[] shardKey)
      throws IOException {
    for (BitmapIndexDescriptor indexDescriptor : indexes) {
      ColumnName indexColumn = indexDescriptor.getColumnName();
      boolean keyColumn = indexColumn instanceof KeyOnlyName;
      boolean familyOnlyName = indexColumn instanceof FamilyOnlyName;
      TermExtractor extractor = indexDescriptor.getExtractor();
      if (keyColumn || familyOnlyName) {
        continue;
      }
      byte[] family = indexColumn.getFamily();
      byte[] qualifier = indexColumn.getQualifier();
      // Only the newest version of the cell is indexed against, so older versions are ignored.
      Cell cell = result.getColumnLatestCell(family, qualifier);
      if (cell == null) {
        continue;
      }
      Term term = extractor.extractTerm(cell);
      // The posting row key combines the shard key with the term's bytes, so the same value in
      // different shards maps to different index rows.
      byte[] bitmapKey = LemonRowKeys.encodeRowKeyForPosting(shardKey, term.toBytes());
      Get get = new Get(bitmapKey);
      // Restricting the Get to INDEX_FAMILY keeps only bitmap cells in the result.
      get.addFamily(LemonConstants.INDEX_FAMILY);
      Result bitmapResult = indexTable.get(get);
      if (bitmapResult == null) {
        bitmapBadCount++;
        return false;
      }
      List<Cell> cells = bitmapResult.listCells();
      if (cells == null || cells.isEmpty()) {
        bitmapBadCount++;
        return false;
      }
      // Cells are sorted by ascending timestamp so they are loaded into the bitmap oldest first.
      Collections.sort(cells, Comparator.comparingLong(Cell::getTimestamp));
      RoaringBitmap bitmap = new RoaringBitmap();
      for (Cell bitCell : cells) {
        PostingStore.loadBitmap(bitmap, null, bitCell, false);
      }
      // The uid must be set in the merged bitmap; for example a row whose uid decodes to 7 fails
      // here if bit 7 is absent for any of its terms.
      if (!bitmap.contains(Bytes.toInt(uid))) {
        bitmapBadCount++;
        return false;
      }
    }
    return true;
  }

  /**
   * Logs usage and returns false when args is null or its length differs from expect.
   */
  public static boolean checkArgs(String[] args, int expect) {
    // Unlike main's check, this needs an exact count, so extra arguments are rejected too.
    if (args == null || args.length != expect) {
      LOG.error("Illegal input..");
      usage();
      return false;
    }
    return true;
  }

}
