/*
 * Holds the outcome of one index query and serves its matching row keys in ranges. Builder sets
 * the count, per-shard counts and any cached ids or keys once; encodeEntityID packs a shard with
 * an id or a count into one long. listKeys(start, rows) tries cached keys, then resolves cached
 * ids through LemonClient.listKeys, and otherwise pages the shards through LemonClient.pagingQuery
 * using assignPagingQuery. iterator walks every key by calling listKeys(offset, caching) until
 * count keys are fetched.
 */
package org.allenex.client;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.allenex.common.Bytes;
import org.allenex.common.LemonConstants;
import org.allenex.common.Pair;
import org.allenex.ipc.LemonClient;

public class EntityKeySet extends ActionResponse implements Iterable<byte[]> {

  /**
   * Sent with every LemonClient call made for this result.
   */
  private long requestId;

  private IndexQuery query;

  /**
   * Total matches over the shards that answered; listKeys clamps ranges to it and iteration stops
   * at it.
   */
  private int count;

  /**
   * One packed (shard, count) entry per shard, in the order addShardCount was called;
   * assignPagingQuery lays shards out in this order.
   */
  private List<Long> countPerShard;

  /**
   * Packed (shard, id) pairs; for a scored query they fill the leading positions of the result in
   * score order.
   */
  private List<Long> cachedIds;

  /**
   * Keys already fetched; when present they serve positions from 0 onward.
   */
  private List<byte[]> cachedKeys;

  private LemonClient client;

  private List<Integer> failureShard;

  EntityKeySet(long requestId, IndexQuery query, LemonClient client, int count,
               List<Long> countPerShard, List<Long> cachedIds, List<byte[]> cachedKeys) {
    this.requestId = requestId;
    this.query = query;
    this.client = client;
    this.count = count;
    this.countPerShard = countPerShard;
    this.cachedIds = cachedIds;
    this.cachedKeys = cachedKeys;
  }

  /**
   * Leaves every field at its default, with query and client null, so public methods test isAccept
   * before reading query.
   */
  EntityKeySet(String message, Throwable t) {
    withRemoteException(message, t);
  }

  public int getCount() {
    return count;
  }

  /**
   * Ids of the shards whose query failed, or null when none did; the count and keys cover the
   * other shards only.
   */
  public List<Integer> getFailureShard() {
    return failureShard;
  }

  /**
   * Returns only what came cached: the whole key cache or, for a non-sampling query, one key per
   * cached id. With neither cache it returns an empty list and makes no call.
   */
  public KeyList listKeys() {
    if (!isAccept()) {
      return KeyList.emptyResponse();
    }

    if (query.isCountOnly()) {
      return KeyList.failureResponse("ListKeys is not supported on a count-only query");
    }

    if (!isKeyCachingEmpty()) {
      return KeyList.normalResponse(cachedKeys);
    }
    if (!query.isSampling() && !isIdCachingEmpty()) {
      // In that call stop is min(cachedIds.size(), count), which never exceeds the id cache, so it
      // resolves the ids rather than paging.
      return listKeys(cachedIds.size());
    }

    return KeyList.emptyResponse();

  }

  /**
   * A failed, count-only or zero-count result yields an empty iterator without contacting the
   * client.
   */
  @Override
  public Iterator<byte[]> iterator() {
    // isAccept is tested first, so a failure result's null query is never read.
    if (!isAccept() || getQuery().isCountOnly() || getCount() == 0) {
      return KeyList.emptyResponse().iterator();
    }

    return new Stream(this).iterator();
  }

  public KeyList listKeys(int topRows) {
    Preconditions.checkArgument(topRows > 0, "Rows must be a positive number");
    return listKeys(0, topRows);
  }

  /**
   * Lookup order is the cached keys, then the cached ids resolved per shard, then a paging query
   * to the shards. Failed, count-only, zero-count and sampling results are answered before these.
   */
  public KeyList listKeys(int start, int rows) {
    Preconditions.checkArgument(start >= 0);
    Preconditions.checkArgument(rows > 0);
    if (!isAccept()) {
      return KeyList.emptyResponse();
    }

    KeyList keyList = null;
    boolean keyCacheEmpty = isKeyCachingEmpty();
    boolean idCacheEmpty = isIdCachingEmpty();

    if (query.isCountOnly()) {
      keyList = KeyList.failureResponse("ListKeys is not supported on a count-only query");
    } else if (count == 0) {
      keyList = KeyList.emptyResponse();
    } else if (query.isSampling()) {
      if (keyCacheEmpty) {
        keyList = KeyList.emptyResponse();
      } else if (start + rows > cachedKeys.size()) {
        keyList = KeyList.normalResponse(
            cachedKeys.subList(Math.min(start, cachedKeys.size()), cachedKeys.size()));
      } else {
        keyList = KeyList.normalResponse(cachedKeys.subList(start, start + rows));
      }
    }

    if (keyList != null) return keyList;

    // stop is clamped to the total: count 25, start 20 and rows 10 give stop 25, so five keys.
    int stop = start + rows;
    if (stop >= count) {
      stop = count;
    }

    // The key cache is used only when it covers the whole range [start, stop).
    if (!keyCacheEmpty && stop <= cachedKeys.size()) {
      keyList = KeyList.normalResponse(cachedKeys.subList(start, stop));
    } else if (!idCacheEmpty && stop <= cachedIds.size()) {
      final TreeMap<Integer, List<Integer>> shardAndIds = assignListKeysQuery(start, stop);
      // When every id is on one shard, a single call is enough and its keys already follow cache
      // order.
      if (shardAndIds.size() == 1) {
        Map.Entry<Integer, List<Integer>> e = shardAndIds.entrySet().iterator().next();
        try {
          keyList = KeyList.normalResponse(client.listKeys(requestId, e.getKey(), e.getValue()));
        } catch (IOException e1) {
          keyList = KeyList.failureResponse("TopN request failed", e1);
        }
      } else {
        // Keys are put back in the order of the cached ids (score order for a scored query), and
        // null groups are skipped.
        List<Pair<Integer, List<Integer>>> groupedIds = shardAndIds.entrySet().stream()
            .map(e -> new Pair<>(e.getKey(), e.getValue())).collect(Collectors.toList());
        List<byte[]> keys = new ArrayList<>(stop - start);
        try {
          List<Pair<Integer, List<byte[]>>> groupedKeys = client.listKeys(requestId, groupedIds);
          Map<Integer, Iterator<byte[]>> keysPerShard = new HashMap<>();
          for (Pair<Integer, List<byte[]>> p : groupedKeys) {
            List<byte[]> ks = p.getValue();
            if (ks != null) {
              keysPerShard.put(p.getKey(), ks.iterator());
            }
          }
          for (int i = start; i < stop; i++) {
            // A shard's keys are taken in the order its ids were sent, so position i gets the next
            // key of the shard its cached id names.
            Iterator<byte[]> it = keysPerShard.get(decodeEntityID(cachedIds.get(i)).getKey());
            // A shard that returned no keys, or too few, leaves those positions out, so the list
            // can hold fewer than stop - start keys.
            if (it != null && it.hasNext()) {
              keys.add(it.next());
            }
          }
          keyList = KeyList.normalResponse(keys);
        } catch (IOException e1) {
          keyList = KeyList.failureResponse("TopN request failed", e1);
        }
      }
    } else {
      // A scored query caches its top ids in score order: a range that starts in that cache takes
      // its cached part first, and the shards are paged from the first position past the cache.
      List<byte[]> keys = new ArrayList<>(stop - start);
      // cached counts the leading positions held as ids. It stays 0 for an unscored query, whose
      // whole range is paged.
      int cached = query.isScoring() && !idCacheEmpty ? cachedIds.size() : 0;
      if (start < cached) {
        // Here stop is cached, inside the id cache, so the head comes from the caches and not from
        // paging. With 100 cached ids, count 500, start 90 and rows 20, positions 90 to 99 are
        // resolved by id and positions 100 to 109 are paged.
        KeyList head = listKeys(start, cached - start);
        // A failed head is returned as it is and nothing is paged.
        if (!head.isAccept()) return head;
        keys.addAll(head.keys());
      }
      List<Pair<Integer, Pair<Integer, Integer>>> pagePerShard = assignPagingQuery(Math.max(start, cached), stop);

      try {
        // Pages come back grouped per shard and are appended in the returned order; a null group
        // adds nothing.
        List<Pair<Integer, List<byte[]>>> groupedKeys = client.pagingQuery(requestId, query, pagePerShard);

        for (Pair<Integer, List<byte[]>> p : groupedKeys) {
          List<byte[]> ks = p.getValue();
          if (ks == null) continue;

          keys.addAll(ks);
        }

        keyList = KeyList.normalResponse(keys);
      } catch (IOException e) {
        keyList = KeyList.failureResponse("TopN request failed", e);
      }
    }

    return keyList;
  }

  /**
   * Empties both lists in place, including a key list the builder was given. Afterwards listKeys()
   * is empty and every range is paged; a scored query then pages its shards from their first
   * entries, because cached is 0.
   */
  public void clearCaching() {
    if (cachedKeys != null) {
      cachedKeys.clear();
    }
    if (cachedIds != null) {
      cachedIds.clear();
    }
  }

  @Override
  public String toString() {
    // Keys are shown through Bytes.toString; ids stay in their packed long form.
    StringBuilder b = new StringBuilder();
    b.append("[");
    if (cachedKeys != null) {
      for(int i = 0; i < cachedKeys.size(); i++) {
        if (i > 0) {
          b.append(",");
        }

        b.append(Bytes.toString(cachedKeys.get(i)));
      }
    }
    b.append("]");

    return "EntityKeySet{" +
        "requestId=" + requestId +
        ", count=" + count +
        ", countPerShard=" + countPerShard +
        ", cachedIds=" + cachedIds +
        ", cachedKeys=" + b.toString() +
        '}';
  }

  List<Long> getCachedIds() {
    return cachedIds;
  }

  List<byte[]> getCachedKeys() {
    return cachedKeys;
  }

  IndexQuery getQuery() {
    return query;
  }

  long getRequestId() {
    return requestId;
  }

  List<Pair<Integer, Integer>> getCountPerShard() {
    // Unpacks each entry into (shard, count); returns null when setShards was never called on the
    // builder.
    if (countPerShard == null) return null;

    List<Pair<Integer, Integer>> counts = new ArrayList<Pair<Integer, Integer>>(countPerShard.size());
    for (Long l : countPerShard) {
      counts.add(decodeEntityID(l));
    }

    return counts;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static EntityKeySet failureResult(String message, Throwable t) {
    return new EntityKeySet(message, t);
  }

  /**
   * Groups the cached ids at positions [start, stop) by shard. The TreeMap keeps shards in
   * ascending order and each shard's ids in cache order: ids (1,4), (0,9), (1,2) give {0:[9],
   * 1:[4,2]}.
   */
  private TreeMap<Integer, List<Integer>> assignListKeysQuery(int start, int stop) {
    TreeMap<Integer, List<Integer>> shardAndIds = new TreeMap<>();

    for (int i = start; i < stop; i++) {
      long shardAndId = cachedIds.get(i);
      final Pair<Integer, Integer> p = decodeEntityID(shardAndId);
      int shard = p.getKey();
      int id = p.getValue();

      List<Integer> ids = shardAndIds.get(shard);
      if (ids == null) {
        ids = new ArrayList<>();
        shardAndIds.put(shard, ids);
      }
      ids.add(id);
    }

    return shardAndIds;
  }

  /**
   * Maps the global range [start, stop) onto per-shard (shard, (offset, length)) pages. Shards are
   * walked in countPerShard order, so global order is the shards laid end to end. With counts 5,
   * 4, 6 for shards 0, 1, 2 and range [7, 12), shard 0 is skipped, shard 1 gives (2, 2) and shard
   * 2 gives (0, 3). A scored query's cached ids (the merged top ids, a head of each shard's own
   * score list) take the first positions, and each shard is laid out without its cached head.
   */
  List<Pair<Integer, Pair<Integer, Integer>>> assignPagingQuery(int start, int stop) {
    Preconditions.checkArgument(stop > start, "Stop must larger than start");

    int index = 0;
    Map<Integer, Integer> cachedPerShard = new HashMap<>();
    // Counts the cached ids on each shard. They take positions 0 to cachedIds.size() - 1, so the
    // shard layout starts after them.
    if (query.isScoring() && !isIdCachingEmpty()) {
      cachedIds.forEach(id -> cachedPerShard.merge(decodeEntityID(id).getKey(), 1, Integer::sum));
      index = cachedIds.size();
    }
    Iterator<Long> it = countPerShard.iterator();
    List<Pair<Integer, Pair<Integer, Integer>>> pairs = new ArrayList<>();

    // The loop ends at stop or after the last shard, so a range past the total gets pages only for
    // entries that exist.
    while (index < stop && it.hasNext()) {
      long shardAndId = it.next();
      Pair<Integer, Integer> p = decodeEntityID(shardAndId);
      int shard = p.getKey();
      int skipped = cachedPerShard.getOrDefault(shard, 0);
      // sc is the number of the shard's entries that are not already in the cache.
      int sc = p.getValue() - skipped;

      int min = index;
      int max = index + sc;
      // A shard that ends at or before start adds no page but moves index past its entries.
      if (max <= start) {
        index = max;
        continue;
      }

      int rangeStart = Math.max(min, start);
      int rangeStop = Math.min(max, stop);

      // The offset is moved past the shard's cached head. With 3 cached ids on shard 0, 1 on shard
      // 1, counts 5 and 4 and range [5, 8): index starts at 4, shard 0 covers [4, 6) and gives (4,
      // 1), and shard 1 covers [6, 9) and gives (1, 2).
      pairs.add(new Pair<>(shard, new Pair<>(rangeStart - index + skipped, rangeStop - rangeStart)));
      index = rangeStop;
    }

    return pairs;
  }

  private boolean isIdCachingEmpty() {
    return (cachedIds == null || cachedIds.size() == 0);
  }

  private boolean isKeyCachingEmpty() {
    return (cachedKeys == null || cachedKeys.size() == 0);
  }

  /**
   * Collects a result before build. setShards and setCaching create the lists that addShardCount
   * and cachingEntityId append to, so they must be called first.
   */
  public static class Builder {

    private long requestId;

    private IndexQuery query;

    private int count;

    private List<Long> countPerShard;

    private List<Long> cachedIds;

    private List<byte[]> cachedKeys;

    private LemonClient client;

    private List<Integer> failureShard;

    public Builder setRequestId(long requestId) {
      this.requestId = requestId;
      return this;
    }

    public Builder setQuery(IndexQuery query) {
      this.query = query;
      return this;
    }

    public Builder setClient(LemonClient client) {
      this.client = client;
      return this;
    }

    public Builder setCount(int count) {
      this.count = count;
      return this;
    }

    public Builder setShards(int shards) {
      countPerShard = new ArrayList<Long>(shards);
      return this;
    }

    public Builder setCaching(int caching) {
      // The argument only sizes the list; a non-positive value falls back to
      // LemonConstants.DEFAULT_CACHING.
      cachedIds = new ArrayList<Long>(caching > 0 ? caching : LemonConstants.DEFAULT_CACHING);
      return this;
    }

    /**
     * The order of these calls fixes the order in which assignPagingQuery lays out the shards.
     */
    public Builder addShardCount(int shard, int count) {
      Preconditions.checkNotNull(countPerShard);

      countPerShard.add(encodeEntityID(shard, count));

      return this;
    }

    public Builder cachingEntityId(int shard, int entityId) {
      cachedIds.add(encodeEntityID(shard, entityId));
      return this;
    }

    public Builder setCachedKeys(List<byte[]> keys) {
      // The list is kept as given, so clearCaching also empties the caller's list.
      cachedKeys = keys;
      return this;
    }

    public Builder addFailureShard(int shard) {
      if (failureShard == null) {
        failureShard = new ArrayList<>();
      }
      failureShard.add(shard);
      return this;
    }

    public EntityKeySet build() {
      Preconditions.checkNotNull(requestId);
      Preconditions.checkNotNull(query);

      // A count-only result never fetches keys, so it may be built without a client.
      if (!query.isCountOnly()) {
        Preconditions.checkNotNull(client);
      }

      EntityKeySet keySet = new EntityKeySet(requestId, query, client, count, countPerShard, cachedIds, cachedKeys);
      // failureShard has no constructor parameter, so it is set here.
      keySet.failureShard = failureShard;
      return keySet;
    }
  }

  public static long encodeEntityID(int shard, int id) {
    // Puts shard in the high 32 bits and id in the low 32. The mask keeps a negative id from
    // sign-extending over the shard: shard 2 and id -1 give 0x00000002FFFFFFFF.
    return ((long)shard << 32) | ((long)id & 0xFFFFFFFFL);
  }

  public static Pair<Integer, Integer> decodeEntityID(long shardAndId) {
    // The arithmetic shift recovers the shard and the int cast keeps the low 32 bits, so any pair
    // of ints round-trips through encodeEntityID.
    int shard = (int)(shardAndId >> 32);
    int id = (int)shardAndId;
    return new Pair<>(shard, id);
  }

  /**
   * Walks all keys of a result; iterator() uses it only for an accepted, key-bearing result with a
   * non-zero count.
   */
  private class Stream implements Iterable<byte[]> {

    private EntityKeySet response;

    Stream(EntityKeySet response) {
      this.response = response;
    }

    @Override
    public Iterator<byte[]> iterator() {
      // The first batch is whatever listKeys() has cached, possibly nothing; offset then marks the
      // next position to fetch.
      final KeyList startList = response.listKeys();

      return new Iterator<byte[]>() {

        private int offset = startList.size();

        private int count = response.getCount();

        private int caching = response.getQuery().getCaching();

        private Iterator<byte[]> keyIter = startList.iterator();

        @Override
        public boolean hasNext() {
          // More keys remain while the current batch has some left or fewer than count positions
          // have been fetched.
          if (!keyIter.hasNext() && offset >= count) {
            return false;
          }

          return true;
        }

        @Override
        public byte[] next() {
          if (!keyIter.hasNext()) {
            // Fetches the next caching keys from offset. Iterator.next cannot throw IOException,
            // so a failure comes out as UncheckedIOException.
            KeyList keyList = response.listKeys(offset, caching);
            if (!keyList.isAccept()) {
              throw new UncheckedIOException(keyList.getException());
            }
            int ks = keyList.size();
            // offset moves by the number of keys actually returned, which can be fewer than
            // caching near the end.
            offset += ks;
            keyIter = keyList.iterator();
          }

          return keyIter.next();
        }
      };
    }
  }
}
