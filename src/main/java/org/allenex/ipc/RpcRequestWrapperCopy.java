/*
 * Builds HBase Gets for query, list-keys and paging requests, and Puts for index writes, from
 * client request objects. Every Get row is built by buildRequestRow from shard key, request id and
 * suffix. The Get holds a filter with the request details and names a hint qualifier in the index
 * family. Single index writes are encoded by hand into a terms cell. Grouped writes go into one
 * protobuf PackedIndexData per group, written with an empty packed-marker cell. A protobuf
 * QueryRequest builder covers the remaining query fields.
 */
package org.allenex.ipc;

import com.google.common.base.Preconditions;
import com.google.protobuf.ByteString;

import java.io.IOException;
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

public class RpcRequestWrapperCopy {

  /**
   * Suffix closing every request row key built by buildRequestRow.
   */
  public static byte[] QUERY_REQUEST_SUFFIX = Bytes.toBytes("!!");

  public static byte[] QUERY_HINT = Bytes.toBytes("!Q!");

  public static byte[] LISTKEYS_HINT = Bytes.toBytes("!L!");

  public static byte[] PAGING_QUERY_HINT = Bytes.toBytes("!P!");

  /**
   * Same bytes as PACKED_INDEX_HINT, so query Gets and packed index Puts share one qualifier.
   */
  public static byte[] QUERY_PACKED_HINT = org.apache.hadoop.hbase.util.Bytes.toBytes("$P$");

  public static byte[] PACKED_INDEX_HINT = org.apache.hadoop.hbase.util.Bytes.toBytes("$P$");

  /**
   * Qualifier of the terms cell for both single and packed index Puts.
   */
  public static byte[] TERMS_QUALIFIER = org.apache.hadoop.hbase.util.Bytes.toBytes("$T$");

  /**
   * Builds the filter from the query, then uses the filter overload so both paths produce
   * identical Gets.
   */
  public static Get wrapQueryRequest(byte[] shardKey,
                                                     long requestId,
                                                     IndexQuery request,
                                                     boolean packed) {
    IndexQueryFilter filter = IndexQueryFilter.builder().setRequest(request).build();
    return wrapQueryRequest(shardKey, requestId, filter, packed);
  }

  public static Get wrapQueryRequest(byte[] shardKey,
                                                     long requestId,
                                                     IndexQueryFilter filter,
                                                     boolean packed) {
    Get get = new Get(buildRequestRow(shardKey, requestId))
        .setFilter(filter)
        .addColumn(LemonConstants.INDEX_FAMILY, QUERY_HINT);
    // The packed flag only adds a second requested column; the row and filter are unchanged.
    if (packed) {
      get.addColumn(LemonConstants.INDEX_FAMILY, QUERY_PACKED_HINT);
    }
    return get;
  }

  /**
   * Wrap the listkeys request to a single Get object.
   * @param shardKey The shard key is the key prefix
   * @param requestId The unique request id of this request
   * @param entityIds The limit entities in the ListKeys request
   * @return A Get request
   */
  public static Get wrapListKeysRequest(byte[] shardKey,
      long requestId,
      List<Integer> entityIds) {
    // The filter limits results to the given entity ids; the Get requests LISTKEYS_HINT.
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

    // Byte layout is a short term count, then a short length and the raw bytes for each term,
    // big-endian. It is sized from getBytes: if that is below the real total, put throws
    // BufferOverflowException, and if it is above, zero padding remains at the end. Example: one
    // 4-byte term with getBytes 4 gives 2 + 4 + 2 = 8 bytes.
    ByteBuffer bb = ByteBuffer.allocate(2 + termBytes + (termCount * 2));
    // Count and each length are cast to short, giving signed 16-bit values.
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
      Map<HRegionInfo, List<IndexRequest>>> groupedRequest) throws IOException {
    // Returns one Put per outer group. Inside a group, each region contributes an
    // IndexDataPerRegion with its shard key and one IndexData (row plus terms) per request.
    List<Put> puts = new ArrayList<>(groupedRequest.size());

    for (Map.Entry<String, Map<HRegionInfo, List<IndexRequest>>> e : groupedRequest.entrySet()) {
      LemonServices.PackedIndexData.Builder packedData = LemonServices.PackedIndexData.newBuilder();
      byte[] regionStartKey = null;
      for (Map.Entry<HRegionInfo, List<IndexRequest>> re : e.getValue().entrySet()) {
        LemonServices.IndexDataPerRegion.Builder dpr = LemonServices.IndexDataPerRegion.newBuilder();

        byte[] shardKey = HBaseUtils.getShardKey(re.getKey().getStartKey());
        // The first region visited in map order fixes the row-key prefix for the whole group.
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
          dpr.addIndexRecord(indexRecord.build());
        }
        packedData.addDataPerRegion(dpr.build());
      }

      // Row key: first region's shard key followed by the current timestamp.
      Preconditions.checkArgument(regionStartKey != null, "impossible logic");
      // With no regions in a group, regionStartKey is null and the check above throws
      // IllegalArgumentException. Otherwise the row is that shard key plus the current epoch
      // millis as a big-endian long.
      Put put = new Put(ByteBuffer
          .allocate(regionStartKey.length + 8)
          .put(regionStartKey)
          .putLong(System.currentTimeMillis())
          .array());
      put.addColumn(LemonConstants.INDEX_FAMILY, TERMS_QUALIFIER, packedData.build().toByteArray());
      // An empty value under PACKED_INDEX_HINT flags a packed payload; wrapIndexRequest writes no
      // such column.
      put.addColumn(LemonConstants.INDEX_FAMILY, PACKED_INDEX_HINT, LemonConstants.EMPTY);
      puts.add(put);
    }
    return puts;
  }

  /**
   * Wrap a paging query request to a get with filter to send.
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
    // Each argument is validated before building; failures throw IllegalArgumentException, or
    // NullPointerException for a null query.
    Preconditions.checkArgument(requestId > 0);
    Preconditions.checkArgument(shardKey != null);
    Preconditions.checkNotNull(query);
    Preconditions.checkArgument(start >= 0);
    Preconditions.checkArgument(limit > 0);

    return toListKeyGet(requestId, query, shardKey, start, limit);
  }

  /**
   * Maps each (shard key, (start, limit)) entry to a Get in list order with the same request id
   * and query. Offset checks here throw IllegalStateException. The shard key is not null-checked
   * and fails later in buildRequestRow.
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
   * Used by both paging overloads: the PagingQueryFilter holds query, request id, start and limit,
   * and the Get requests the LISTKEYS_HINT column.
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
  public static LemonServices.QueryRequest wrapQueryRequest(IndexQuery request,
                                                              long requestId,
                                                              byte[] startShard) {
    // Copies condition, countOnly, caching, request id, start shard and sampling into a
    // QueryRequest. It requires a positive requestId, else IllegalArgumentException.
    Preconditions.checkNotNull(request);
    Preconditions.checkArgument(requestId > 0);
    LemonServices.QueryRequest.Builder b = LemonServices.QueryRequest.newBuilder();
    b.setCondition(request.getQuery());
    b.setCountOnly(request.isCountOnly());
    b.setCaching(request.getCaching());

    b.setRequestID(requestId);
    // The start shard field is left unset when null.
    if (startShard != null) {
      b.setStartShard(ByteString.copyFrom(startShard));
    }
    // Sampling is only set when true; otherwise the protobuf default stays.
    if (request.isSampling()) {
      b.setSampling(true);
    }
    return b.build();
  }

  /**
   * Row layout is shard key, then request id as 8 big-endian bytes, then QUERY_REQUEST_SUFFIX. For
   * a 5-byte shard key the array is 5 + 8 + suffix length bytes. A null shardKey throws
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
