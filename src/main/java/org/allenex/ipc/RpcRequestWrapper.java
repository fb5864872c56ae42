/*
 * Turns client index and query requests into HBase Get and Put objects and into protobuf query
 * messages. Query, list-keys and paging requests become Gets whose row key comes from
 * buildRequestRow. Each Get carries a filter object holding the request and asks for a hint column
 * in the index family that marks the request kind. A single index request becomes a Put with a
 * length-prefixed terms cell. Grouped index requests are packed into one protobuf PackedIndexData
 * cell per group. All methods are static and hold no state beyond the shared qualifier arrays.
 */
package org.allenex.ipc;

import com.google.common.base.Preconditions;
import com.google.protobuf.ByteString;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.allenex.client.IndexQuery;
import org.allenex.client.IndexRequest;
import org.allenex.common.Bytes;
import org.allenex.common.HBaseUtils;
import org.allenex.common.LemonConstants;
import org.allenex.common.Pair;
import org.allenex.filter.IndexQueryFilter;
import org.allenex.filter.ListKeysFilter;
import org.allenex.filter.PagingQueryFilter;
import org.allenex.protobuf.LemonServices;

public class RpcRequestWrapper {

  /**
   * Appended after the shard key and request id in every request row built by buildRequestRow.
   */
  public static byte[] QUERY_REQUEST_SUFFIX = Bytes.toBytes("!!");

  /**
   * Qualifier requested by every query Get; packed queries also request QUERY_PACKED_HINT.
   */
  public static byte[] QUERY_HINT = Bytes.toBytes("!Q!");

  public static byte[] LISTKEYS_HINT = Bytes.toBytes("!L!");

  public static byte[] PAGING_QUERY_HINT = Bytes.toBytes("!P!");

  /**
   * Holds the same bytes as PACKED_INDEX_HINT, so the packed query column and the packed index
   * marker column use one qualifier.
   */
  public static byte[] QUERY_PACKED_HINT = Bytes.toBytes("$P$");

  public static byte[] PACKED_INDEX_HINT = Bytes.toBytes("$P$");

  /**
   * Qualifier of the cell holding serialized terms, used both for single-request Puts and for
   * packed protobuf payloads.
   */
  public static byte[] TERMS_QUALIFIER = Bytes.toBytes("$T$");

  /**
   * Wraps the query in an IndexQueryFilter and delegates to the filter overload, so both overloads
   * yield the same row key and columns.
   */
  public static Get encodingQueryRequest(byte[] shardKey,
                                               long requestId,
                                               IndexQuery request,
                                               boolean packed) {
    IndexQueryFilter filter = IndexQueryFilter.builder().setRequest(request).build();
    return encodingQueryRequest(shardKey, requestId, filter, packed);
  }

  public static Get encodingQueryRequest(byte[] shardKey,
                                               long requestId,
                                               IndexQueryFilter filter,
                                               boolean packed) {
    Get get = new Get(buildRequestRow(shardKey, requestId))
        .setFilter(filter)
        .addColumn(LemonConstants.INDEX_FAMILY, QUERY_HINT);
    // Packed queries request a second hint column in addition to QUERY_HINT.
    if (packed) {
      get.addColumn(LemonConstants.INDEX_FAMILY, QUERY_PACKED_HINT);
    }
    return get;
  }

  /**
   * Wrap the listkeys request to a single Get object.
   *
   * @param shardKey The shard key is the key prefix
   * @param requestId The unique request id of this request
   * @param entityIds The limit entities in the ListKeys request
   * @return A Get request
   */
  public static Get wrapListKeysRequest(byte[] shardKey,
      long requestId,
      List<Integer> entityIds) {
    ListKeysFilter filter = ListKeysFilter.builder().setEntityIds(entityIds).build();
    return new Get(buildRequestRow(shardKey, requestId))
        .setFilter(filter)
        .addColumn(LemonConstants.INDEX_FAMILY, LISTKEYS_HINT);
  }

  /**
   * Build a put request for an index request.
   */
  public static Put wrapIndexRequest(IndexRequest request) {
    byte[] row = request.getRow();
    int termBytes = request.getBytes();
    Preconditions.checkArgument(row != null);
    Preconditions.checkArgument(termBytes > 0);

    List<byte[]> terms = request.getTerms();
    int termCount = terms.size();

    // Layout is a 2-byte term count, then for each term a 2-byte length and its bytes, big-endian.
    // The size assumes getBytes equals the sum of term lengths: if it is smaller, put throws
    // BufferOverflowException, and if it is larger the array keeps trailing zero bytes. Example:
    // terms of 2 and 3 bytes with getBytes 5 give 2 + 5 + 4 = 11 bytes.
    ByteBuffer bb = ByteBuffer.allocate(2 + termBytes + (termCount * 2));
    // Count and lengths are narrowed to signed 16-bit values.
    bb.putShort((short) termCount);
    for (byte[] term : request.getTerms()) {
      bb.putShort((short) term.length);
      bb.put(term);
    }

    Put put = new Put(row);
    put.addColumn(LemonConstants.INDEX_FAMILY, TERMS_QUALIFIER, bb.array());
    return put;
  }

  public static List<Put> wrapIndexRequests(Map<String,
      Map<HRegionInfo, List<IndexRequest>>> groupedRequest) {
    // Produces one Put per outer map entry. Each inner entry becomes one IndexDataPerRegion, keyed
    // by the shard key of that region's start key and holding one IndexData per request.
    List<Put> puts = new ArrayList<>(groupedRequest.size());

    for (Map.Entry<String, Map<HRegionInfo, List<IndexRequest>>> e : groupedRequest.entrySet()) {
      LemonServices.PackedIndexData.Builder packedData = LemonServices.PackedIndexData.newBuilder();
      byte[] regionStartKey = null;
      for (Map.Entry<HRegionInfo, List<IndexRequest>> re : e.getValue().entrySet()) {
        LemonServices.IndexDataPerRegion.Builder dpr = LemonServices.IndexDataPerRegion.newBuilder();

        byte[] shardKey = HBaseUtils.getShardKey(re.getKey().getStartKey());
        // Only the first region in the inner map's iteration order supplies the row-key prefix.
        if (regionStartKey == null) {
          regionStartKey = shardKey;
        }
        dpr.setRegionStartKey(ByteString.copyFrom(shardKey));

        for (IndexRequest req : re.getValue()) {
          LemonServices.IndexData.Builder indexRecord = LemonServices.IndexData.newBuilder();
          indexRecord.setRow(ByteString.copyFrom(req.getRow()));
          for (byte[] term : req.getTerms()) {
            indexRecord.addTerm(ByteString.copyFrom(term));
          }
          // The flag is set only when true, so a false value leaves the protobuf field at its
          // default.
          if (req.isUnindex()) {
            indexRecord.setUnindex(true);
          }
          dpr.addIndexRecord(indexRecord.build());
        }
        packedData.addDataPerRegion(dpr.build());
      }

      // Row key: first region's shard key followed by the current timestamp.
      Preconditions.checkArgument(regionStartKey != null, "impossible logic");
      // An empty inner map leaves regionStartKey null, so the check above throws
      // IllegalArgumentException. Otherwise the row is the shard key followed by 8 bytes of
      // big-endian epoch milliseconds.
      Put put = new Put(ByteBuffer
          .allocate(regionStartKey.length + 8)
          .put(regionStartKey)
          .putLong(System.currentTimeMillis())
          .array());
      put.addColumn(LemonConstants.INDEX_FAMILY, TERMS_QUALIFIER, packedData.build().toByteArray());
      // The empty marker cell flags this Put as packed; Puts from wrapIndexRequest carry only
      // TERMS_QUALIFIER.
      put.addColumn(LemonConstants.INDEX_FAMILY, PACKED_INDEX_HINT, LemonConstants.EMPTY);
      puts.add(put);
    }
    return puts;
  }

  /**
   * Wrap a paging query request to a get with filter to send.
   *
   * @param requestId A unique request id
   * @param query The query
   * @param shardKey The shard key to send request to
   * @param start The start offset
   * @param limit The limit records starts from {@code start}
   * @return A get object to send
   */
  public static Get wrapPagingQueryRequest(long requestId,
                                                 IndexQuery query,
                                                 byte[] shardKey,
                                                 int start,
                                                 int limit) {
    Preconditions.checkArgument(requestId > 0);
    Preconditions.checkArgument(shardKey != null);
    Preconditions.checkNotNull(query);
    Preconditions.checkArgument(start >= 0);
    Preconditions.checkArgument(limit > 0);

    return toListKeyGet(requestId, query, shardKey, start, limit);
  }

  /**
   * Builds one Get for each (shard key, (start, limit)) pair, in list order, all sharing requestId
   * and query. Invalid offsets throw IllegalStateException here, unlike the
   * IllegalArgumentException of the single-shard overload. A null shard key or a null boxed offset
   * fails with NullPointerException.
   */
  public static List<Get> wrapPagingQueryRequest(
      long requestId,
      IndexQuery query,
      List<Pair<byte[], Pair<Integer, Integer>>> keysPerShard) {
    Preconditions.checkArgument(requestId > 0);
    Preconditions.checkNotNull(query);
    Preconditions.checkArgument(keysPerShard != null && keysPerShard.size() > 0);

    return keysPerShard.stream()
        .map(e -> {
          Pair<Integer, Integer> startAndLimit = e.getValue();
          int start = startAndLimit.getKey();
          int limit = startAndLimit.getValue();
          Preconditions.checkState(start >= 0);
          Preconditions.checkState(limit > 0);
          return toListKeyGet(requestId, query, e.getKey(), start, limit);
        })
        .collect(Collectors.toList());
  }

  /**
   * Shared by both paging overloads. The PagingQueryFilter carries the query, request id, start
   * and limit, and the Get asks for LISTKEYS_HINT, the same column that list-keys Gets use.
   */
  private static Get toListKeyGet(long requestId,
                                        IndexQuery query,
                                        byte[] shardKey,
                                        int start,
                                        int limit) {
    PagingQueryFilter filter = PagingQueryFilter
        .builder()
        .setQuery(query)
        .setRequestId(requestId)
        .setStart(start)
        .setLimit(limit)
        .build();

    return new Get(buildRequestRow(shardKey, requestId))
        .addColumn(LemonConstants.INDEX_FAMILY, LISTKEYS_HINT)
        .setFilter(filter);
  }

  /**
   * Build the protobuf model from the clients request.
   */
  public static LemonServices.QueryRequest encodingQueryRequest(IndexQuery request,
                                                        long requestId,
                                                        byte[] startShard) {
    Preconditions.checkNotNull(request);
    LemonServices.QueryRequest.Builder b = LemonServices.QueryRequest.newBuilder();
    b.setCondition(request.getQuery());
    b.setCountOnly(request.isCountOnly());
    b.setCaching(request.getCaching());

    b.setRequestID(requestId);
    // A null startShard leaves the field unset rather than empty.
    if (startShard != null) {
      b.setStartShard(ByteString.copyFrom(startShard));
    }
    if (request.isSampling()) {
      b.setSampling(true);
    }
    b.setScoring(request.isScoring());
    if (request.getWeightedCount() != null) {
      b.setWeightedCount(request.getWeightedCount());
    }
    if (request.getCandidates() != null) {
      // Each candidate byte array is copied into its own ByteString.
      request.getCandidates().forEach(c -> b.addCandidate(ByteString.copyFrom(c)));
    }
    if (request.getInterestTerms() != null) {
      // Each interest term is sent in the flattened form returned by flatTerm.
      request.getInterestTerms().forEach(t -> b.addFocusTerms(t.flatTerm()));
    }
    b.setMinimumNumberShouldMatch(request.getMinimumNumberShouldMatch());
    b.setMinimumScoreShouldMatch(request.getMinimumScoreShouldMatch());
    return b.build();
  }

  /**
   * The row is the shard key, an 8-byte big-endian request id, then QUERY_REQUEST_SUFFIX. Example:
   * a 3-byte shard key gives 3 + 8 + suffix length bytes. A null shardKey throws
   * NullPointerException.
   */
  private static byte[] buildRequestRow(byte[] shardKey, long requestId) {
    return ByteBuffer
        .allocate(shardKey.length + 8 + QUERY_REQUEST_SUFFIX.length)
        .put(shardKey)
        .putLong(requestId)
        .put(QUERY_REQUEST_SUFFIX)
        .array();
  }
}
