/*
 * Serializes per-request index results into HBase cells and parses them back. Each builder
 * collects values, then build() requires that a positive request id was set and writes one
 * KeyValue. That KeyValue's row is the id's bytes, its family is INDEX_FAMILY and its qualifier
 * names the value layout. Each static read method walks the value of a cell in the matching
 * layout. All numbers go through ByteBuffer, so they are big-endian. build() does not clear a
 * builder, so a second call writes the same contents again.
 */
package org.allenex.common;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.KeyValue;

/**
 * Encodes and decodes the index family cells keyed by request id: per-shard counts under $C,
 * per-shard entity id lists under $E, entity keys under $K and ids by score under $S. Each read
 * method expects the layout its builder wrote.
 */
public class IndexCellWrapper {
  /**
   * Only an initial capacity for CountBuilder's list; more shards than this can still be added.
   */
  public static final int DEFAULT_SHARDS = 16;
  private static final int COUNT_RECORD_BYTES = 9;
  public static final byte[] QUALIFIER_COUNT = Bytes.toBytes("$C");
  public static final byte[] QUALIFIER_ENTITYLIST = Bytes.toBytes("$E");
  public static final byte[] QUALIFIER_ENTITYKEYS = Bytes.toBytes("$K");
  public static final byte[] QUALIFIER_SCORELIST = Bytes.toBytes("$S");

  public static CountBuilder countBuilder() {
    return new CountBuilder();
  }

  public static EntityListBuilder entityListBuilder() {
    return new EntityListBuilder();
  }

  public static EntityKeysBuilder entityKeysBuilder() {
    return new EntityKeysBuilder();
  }

  /**
   * Subclasses read requestId in build(), which rejects zero or negative ids, so setRequestId must
   * be called before build().
   */
  public static abstract class CellBuilder {
    protected long requestId;

    public void setRequestId(long id) {
      this.requestId = id;
    }

    public abstract Cell build();
  }

  public static class CountBuilder extends CellBuilder {

    private List<Count> shards = new ArrayList<>(DEFAULT_SHARDS);

    /**
     * Each call appends a record, so repeating a shard gives two records rather than replacing
     * one. A null count is stored as is and fails on unboxing when build() writes it.
     */
    public void setCount(int shard, Integer count) {
      shards.add(new Count(shard, count, false));
    }

    /**
     * failed marks a shard whose query failed; its count is what it found before failing.
     */
    public void setCount(int shard, int count, boolean failed) {
      shards.add(new Count(shard, count, failed));
    }

    @Override
    public Cell build() {
      int ss = shards.size();
      // An empty count list is refused, so this builder never writes a zero-length count value.
      Preconditions.checkState(ss > 0);
      Preconditions.checkState(requestId > 0);
      // Nine bytes per shard, shard id, count, then a failed flag; 16 shards give 144 bytes.
      ByteBuffer buffer = ByteBuffer.allocate(ss * COUNT_RECORD_BYTES);
      for (Count c : shards) {
        buffer.putInt(c.shardId);
        buffer.putInt(c.count);
        buffer.put(c.failed ? (byte) 1 : (byte) 0);
      }
      return new KeyValue(Bytes.toBytes(requestId), LemonConstants.INDEX_FAMILY,
          QUALIFIER_COUNT, buffer.array());
    }

  }

  /**
   * Writes, for each added list, the shard id, the id count and then each id, all as four-byte
   * ints; a list of 3 ids takes 20 bytes.
   */
  public static class EntityListBuilder extends CellBuilder {

    private List<EntityList> entities = new ArrayList<>();

    /**
     * add shard and entity ids.
     */
    public void add(int shard, List<Integer> ids) {
      entities.add(new EntityList(shard, ids));
    }

    @Override
    public Cell build() {
      Preconditions.checkState(requestId > 0);
      // With nothing added the value is empty, which readEntityList turns into an empty list.
      if (entities == null || entities.size() == 0) {
        return new KeyValue(Bytes.toBytes(requestId), LemonConstants.INDEX_FAMILY,
            QUALIFIER_ENTITYLIST, HConstants.EMPTY_BYTE_ARRAY);
      }

      // Sums the sizes each EntityList fixed when it was constructed, so an ids list must not
      // change length after add or the writes below would not fit the buffer.
      int bytes = 0;
      for (EntityList c : entities) {
        bytes += c.heapSize;
      }
      ByteBuffer buffer = ByteBuffer.allocate(bytes);

      for (EntityList c : entities) {
        // shard id
        buffer.putInt(c.shardId);
        // id count
        int idc = c.ids.size();
        buffer.putInt(idc);
        // ids
        for (Integer id : c.ids) {
          buffer.putInt(id);
        }
      }
      return new KeyValue(Bytes.toBytes(requestId), LemonConstants.INDEX_FAMILY,
          QUALIFIER_ENTITYLIST, buffer.array());
    }

  }

  /**
   * Writes the key count as an int, then each key as a two-byte length and its bytes; keys "ab"
   * and "xyz" take 4 + 4 + 5 = 13 bytes.
   */
  public static class EntityKeysBuilder extends CellBuilder {

    private byte[][] keys;

    public void setKeys(byte[][] keys) {
      this.keys = keys;
    }

    @Override
    public Cell build() {
      Preconditions.checkState(requestId > 0);
      // No keys gives an empty value, which readEntityKeys maps to an empty list.
      if (keys == null || keys.length == 0) {
        return new KeyValue(Bytes.toBytes(requestId), LemonConstants.INDEX_FAMILY,
            QUALIFIER_ENTITYKEYS, HConstants.EMPTY_BYTE_ARRAY);
      }

      int ks = keys.length;
      int bytes = 4;
      for (byte[] k : keys) {
        // use short for key length
        int kl = k.length;
        // Each length must fit a signed short, so the (short) cast below keeps it and
        // readEntityKeys reads back the same positive length.
        Preconditions.checkState(kl < Short.MAX_VALUE);
        bytes += 2;
        bytes += kl;
      }
      ByteBuffer buffer = ByteBuffer.allocate(bytes);
      buffer.putInt(ks);

      for (byte[] k : keys) {
        buffer.putShort((short)k.length);
        buffer.put(k);
      }
      return new KeyValue(Bytes.toBytes(requestId), LemonConstants.INDEX_FAMILY,
          QUALIFIER_ENTITYKEYS, buffer.array());
    }
  }

  /**
   * Entity ids grouped by score, highest score first: for each score, the score, the number of
   * ids, then each id as 8 bytes (shard in the high half, id in the low half).
   */
  public static class ScoreListBuilder extends CellBuilder {

    /**
     * Cells are written in this map's iteration order, so the kind of map passed in decides the
     * score order stored in the cell.
     */
    private Map<Integer, List<Long>> scoreToEncodedIds;

    public ScoreListBuilder(Map<Integer, List<Long>> scoreToEncodedIds) {
      this.scoreToEncodedIds = scoreToEncodedIds;
    }

    @Override
    public Cell build() {
      Preconditions.checkState(requestId > 0);
      int bytes = 0;
      for (List<Long> ids : scoreToEncodedIds.values()) {
        // Four bytes for the score and four for the id count, then eight per id; 2 ids take 24
        // bytes.
        bytes += 8 + ids.size() * 8;
      }
      ByteBuffer buffer = ByteBuffer.allocate(bytes);
      for (Map.Entry<Integer, List<Long>> e : scoreToEncodedIds.entrySet()) {
        buffer.putInt(e.getKey());
        buffer.putInt(e.getValue().size());
        for (Long id : e.getValue()) {
          buffer.putLong(id);
        }
      }
      return new KeyValue(Bytes.toBytes(requestId), LemonConstants.INDEX_FAMILY,
          QUALIFIER_SCORELIST, buffer.array());
    }
  }

  public static List<byte[]> readEntityKeys(Cell cell) {
    Preconditions.checkNotNull(cell);
    // Refuses a cell with any other qualifier, whose bytes would be misread in this layout.
    Preconditions.checkArgument(Bytes.equals(QUALIFIER_ENTITYKEYS, 0, QUALIFIER_ENTITYKEYS.length,
        cell.getQualifierArray(), cell.getQualifierOffset(), cell.getQualifierLength()));
    ByteBuffer buffer = ByteBuffer.wrap(cell.getValueArray(), cell.getValueOffset(),
        cell.getValueLength());
    // An empty value is what EntityKeysBuilder writes for no keys.
    if (buffer.remaining() == 0) {
      return Lists.<byte[]>newArrayList();
    }
    int ks = buffer.getInt();
    List<byte[]> keys = new ArrayList<>(ks);
    for (int i = 0; i < ks; i++) {
      short l = buffer.getShort();
      byte[] k = new byte[l];
      buffer.get(k);
      keys.add(k);
    }
    return keys;
  }

  /**
   * Reads records until the value is used up; a zero-length value gives an empty list.
   */
  public static List<Count> readCount(Cell cell) {
    Preconditions.checkNotNull(cell);
    byte[] value = CellUtil.cloneValue(cell);
    // One Count per nine bytes; a value length that is not a multiple of nine ends in
    // BufferUnderflowException.
    List<Count> counts = new ArrayList<>(value.length / COUNT_RECORD_BYTES);
    ByteBuffer buffer = ByteBuffer.wrap(cell.getValueArray(), cell.getValueOffset(),
        cell.getValueLength());
    while (buffer.hasRemaining()) {
      // Java evaluates arguments left to right, so the shard id is read before the count and the
      // flag, matching the writer.
      counts.add(new Count(buffer.getInt(), buffer.getInt(), buffer.get() != 0));
    }
    return counts;
  }

  /**
   * Reads what ScoreListBuilder wrote: score to encoded ids, in the cell's (descending score)
   * order.
   */
  public static Map<Integer, List<Long>> readScoreList(Cell cell) {
    Preconditions.checkNotNull(cell);
    ByteBuffer buffer = ByteBuffer.wrap(cell.getValueArray(), cell.getValueOffset(),
        cell.getValueLength());
    Map<Integer, List<Long>> scoreToEncodedIds = new LinkedHashMap<>();
    // Reads groups until the value is used up. A score that appears twice keeps only its later
    // list.
    while (buffer.hasRemaining()) {
      int score = buffer.getInt();
      int ids = buffer.getInt();
      List<Long> encodedIds = new ArrayList<>(ids);
      for (int i = 0; i < ids; i++) {
        encodedIds.add(buffer.getLong());
      }
      scoreToEncodedIds.put(score, encodedIds);
    }
    return scoreToEncodedIds;
  }

  public static List<EntityList> readEntityList(Cell cell) {
    Preconditions.checkNotNull(cell);
    ByteBuffer buffer = ByteBuffer.wrap(cell.getValueArray(), cell.getValueOffset(),
        cell.getValueLength());

    List<EntityList> entityLists = new ArrayList<>();
    // Each group starts with a shard id; an empty value gives an empty list.
    while (buffer.hasRemaining()) {
      int shard = buffer.getInt();
      int ids = buffer.getInt();
      List<Integer> entities = new ArrayList<>(ids);
      for (int i = 0; i < ids; i++) {
        entities.add(buffer.getInt());
      }
      entityLists.add(new EntityList(shard, entities));
    }

    return entityLists;
  }

  /**
   * Pairs a shard with its entity ids and the number of bytes its encoding takes, which
   * EntityListBuilder adds up to size its buffer.
   */
  public static class EntityList {
    private Integer shardId;
    private List<Integer> ids;
    /**
     * Fixed when constructed; 3 ids give 20.
     */
    private int heapSize;

    public EntityList(int shard, List<Integer> ids) {
      Preconditions.checkNotNull(ids);
      this.shardId = shard;
      this.ids = ids;
      // shardId (4), ids.size (4), ids (4 * size)
      this.heapSize += (this.ids.size() + 1 + 1) * 4;
    }

    public Integer getShardId() {
      return this.shardId;
    }

    public List<Integer> getIds() {
      return this.ids;
    }
  }

  /**
   * One shard's result as written to or read from a count cell; setCount without a flag stores
   * failed as false.
   */
  public static class Count {
    private Integer shardId;
    private Integer count;
    private boolean failed;

    public Count(int shardId, Integer count, boolean failed) {
      this.shardId = shardId;
      this.count = count;
      this.failed = failed;
    }

    public boolean isFailed() {
      return this.failed;
    }

    public Integer getShardId() {
      return this.shardId;
    }

    public Integer getCount() {
      return this.count;
    }
  }

}
