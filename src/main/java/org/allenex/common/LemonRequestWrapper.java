/*
 * Packs lemon query requests into HBase Gets, reads them back on the server side, and carries
 * region start keys in a response cell. wrapQueryRequest and wrapPagingQueryRequest encode the
 * query as JSON or protobuf. They put the encoded query after LEMON_HINT and an encoding byte in a
 * hint-family qualifier, and key the row by region key plus a query id. resolveQueryRequest and
 * resolvePagingQueryRequest undo that qualifier through parseIndexQuery. readQueryRequest and
 * readPagingQueryRequest instead parse a row key whose tail holds a protobuf query, its length,
 * the request type and LEMON_HINT. wrapGetStartKeysRequest asks for start keys, wrapStartKeysCell
 * answers and readStartKeys decodes the answer.
 */
package org.allenex.common;

import com.google.common.base.Preconditions;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.allenex.client.IndexQuery;
import org.allenex.client.LemonQuery;
import org.allenex.ipc.RpcRequestWrapper;
import org.allenex.protobuf.LemonServices;

public class LemonRequestWrapper {
  private static final Log LOG = LogFactory.getLog(LemonRequestWrapper.class);
  /**
   * Context id (8 bytes) plus start and limit (4 each) for paging requests, which makes
   * PAGING_QUERY_OVERHEAD 28.
   */
  private static final int PAGING_QUERY_EXT_LENGTH = 16;
  /**
   * Row-key tail of the layout readQueryRequest parses: one type byte, a four-byte query length
   * and the seven-byte hint, 12 bytes in all.
   */
  private static final int NORMAL_QUERY_OVERHEAD = 1 + 4 + LemonConstants.LEMON_HINT.length;
  private static final int PAGING_QUERY_OVERHEAD = NORMAL_QUERY_OVERHEAD + PAGING_QUERY_EXT_LENGTH;
  public static final byte QUERY_ENCODING_V1 = 0x01;

  /**
   * The value holds the region count as an int, then for each region a two-byte key length and the
   * key. An empty start key is written as length 0 with no bytes, so keys "" and "m" take 4 + 2 +
   * 2 + 1 = 9 bytes. The cell reuses the Get's row.
   */
  public static Cell wrapStartKeysCell(Get get, List<HRegionInfo> regions) {
    Preconditions.checkNotNull(get);
    Preconditions.checkNotNull(regions);

    List<byte[]> startKeys = regions.stream().map(r -> r.getStartKey()).collect(Collectors.toList());
    int keySize = startKeys.stream().mapToInt(k -> k.length).sum();

    ByteBuffer bb = ByteBuffer.allocate(4 + regions.size() * 2 + keySize);
    // region number
    bb.putInt(regions.size());
    for (byte[] k : startKeys) {
      int kl = k.length;
      // key length is less than 2^15
      bb.putShort((short)kl);
      if (kl > 0) {
        bb.put(k);
      }
    }

    return new KeyValue(get.getRow(), LemonConstants.LEMON_REQUEST_FAMILY,
        LemonConstants.RESPONSE_QUALIFIER_GETSTARTKEYS, bb.array());
  }

  /**
   * Returns null when the result has no start-keys cell. A zero length comes back as
   * FIRST_SHARD_PREFIX rather than an empty array.
   */
  public static List<byte[]> readStartKeys(Result result) {
    Preconditions.checkNotNull(result);
    byte[] value = result.getValue(LemonConstants.LEMON_REQUEST_FAMILY,
        LemonConstants.RESPONSE_QUALIFIER_GETSTARTKEYS);
    if (value == null) {
      return null;
    }

    ByteBuffer vb = ByteBuffer.wrap(value);
    int rs = vb.getInt();
    List<byte[]> keys = new ArrayList<>(rs);
    for (int i = 0; i < rs; i++) {
      short kl = vb.getShort();
      if (kl > 0) {
        byte[] key = new byte[kl];
        vb.get(key);
        keys.add(key);
      } else {
        keys.add(LemonConstants.FIRST_SHARD_PREFIX);
      }
    }
    return keys;
  }

  /**
   * The row is GETSTARTKEYS, a fixed key ending in LEMON_HINT; no column is added.
   */
  public static Get wrapGetStartKeysRequest() {
    return new Get(LemonConstants.GETSTARTKEYS);
  }


  // | regionKey | queryID | REQ_TYPE_QUERY | LEMON_HINT |
  public static int QUERY_KEY_OVERHEAD = 1 + LemonConstants.LEMON_HINT.length;
  // | LEMON_HINT | encoding | QueryRequest |
  public static int QUERY_QUALIFIER_OVERHEAD = LemonConstants.LEMON_HINT.length + 1;
  // | LEMON_HINT | encoding | contextId | start | limit | QueryRequest |
  public static int PAGINGQUERY_QUALIFIER_OVERHEAD =
      QUERY_QUALIFIER_OVERHEAD + PAGING_QUERY_EXT_LENGTH;
  /**
   * Encoding byte written right after LEMON_HINT in the qualifier, chosen by urlEncoding.
   */
  public static byte QUERY_ENCODING_VERSION_JSON = 'J';
  public static byte QUERY_ENCODING_VERSION_PB = 'P';

  /**
   * The row key is regionKey, then the decimal text of query.hashCode(), the REQ_TYPE_QUERY byte
   * and LEMON_HINT. A hash of 42 under a 3-byte region key gives 3 + 2 + 8 = 13 bytes. The query
   * itself travels in the qualifier, not the row.
   */
  public static Get wrapQueryRequest(LemonQuery query, byte[] regionKey, byte[] hintFamily, boolean urlEncoding) {

    return wrapQueryRequest(query, hintFamily, b -> {
      byte[] queryID = Bytes.toBytes(query.hashCode() + "");
      return new Get(ByteBuffer.allocate(regionKey.length + queryID.length + QUERY_KEY_OVERHEAD)
        .put(regionKey).put(queryID).put(LemonConstants.REQ_TYPE_QUERY).put(LemonConstants.LEMON_HINT).array())
        .addColumn(hintFamily, ByteBuffer.allocate(QUERY_QUALIFIER_OVERHEAD + b.length)
          .put(LemonConstants.LEMON_HINT)
          .put(urlEncoding ? QUERY_ENCODING_VERSION_JSON : QUERY_ENCODING_VERSION_PB)
          .put(b).array());
    }, urlEncoding);
  }

  /**
   * Builds the same row as wrapQueryRequest but with REQ_TYPE_PAGINGQUERY. The qualifier adds
   * context id, start and limit between the encoding byte and the query, in the order
   * resolvePagingQueryRequest reads them.
   */
  public static Get wrapPagingQueryRequest(LemonQuery query, byte[] regionKey, byte[] hintFamily,
    long queryContextId, int start, int limit, boolean urlEncoding) {

    return wrapQueryRequest(query, hintFamily, b -> {
      byte[] queryID = Bytes.toBytes(query.hashCode() + "");
      return new Get(ByteBuffer.allocate(regionKey.length + queryID.length + QUERY_KEY_OVERHEAD)
        .put(regionKey).put(queryID).put(LemonConstants.REQ_TYPE_PAGINGQUERY).put(LemonConstants.LEMON_HINT).array())
        .addColumn(hintFamily, ByteBuffer.allocate(PAGINGQUERY_QUALIFIER_OVERHEAD + b.length)
          .put(LemonConstants.LEMON_HINT)
          .put(urlEncoding ? QUERY_ENCODING_VERSION_JSON : QUERY_ENCODING_VERSION_PB)
          .putLong(queryContextId).putInt(start).putInt(limit).put(b).array());
    }, urlEncoding);
  }

  /**
   * The qualifier is LEMON_HINT, one encoding byte, then the query. With the 7-byte hint the
   * encoding byte is at index 7 and the query starts at index 8. A qualifier of 8 bytes or fewer
   * has no query and gives null, as does a query that fails to decode.
   */
  public static IndexQuery resolveQueryRequest(byte[] hintQualifier) {
    int hl;
    if (hintQualifier == null || (hl = hintQualifier.length) <= QUERY_QUALIFIER_OVERHEAD) {
      // no query
      return null;
    }
    int ql = hl - QUERY_QUALIFIER_OVERHEAD;
    byte[] query = new byte[ql];
    System.arraycopy(hintQualifier, QUERY_QUALIFIER_OVERHEAD, query, 0, ql);
    return parseIndexQuery(query, hintQualifier[LemonConstants.LEMON_HINT.length]);
  }

  public static PagingQuery resolvePagingQueryRequest(byte[] hintQualifier) {
    int hl;
    // At least one query byte must follow the 24-byte header, otherwise null.
    if (hintQualifier == null || (hl = hintQualifier.length) <= PAGINGQUERY_QUALIFIER_OVERHEAD) {
      return null;
    }
    // Skips the hint and encoding byte, so the view starts with the context id, then start and
    // limit, and the query bytes follow from index 24.
    ByteBuffer bb = ByteBuffer.wrap(hintQualifier, QUERY_QUALIFIER_OVERHEAD, hl - QUERY_QUALIFIER_OVERHEAD);
    PagingQuery query = new PagingQuery();
    query.setQueryContextId(bb.getLong());
    query.setStart(bb.getInt());
    query.setLimit(bb.getInt());
    byte[] qb = new byte[hl - PAGINGQUERY_QUALIFIER_OVERHEAD];
    bb.get(qb);
    IndexQuery iq = parseIndexQuery(qb, hintQualifier[LemonConstants.LEMON_HINT.length]);
    query.setQuery(iq);
    return query;
  }

  /**
   * Decode failures are logged and returned as null rather than thrown, so every caller must
   * handle a null query.
   */
  private static IndexQuery parseIndexQuery(byte[] value, byte version) {
    if (QUERY_ENCODING_VERSION_JSON == version) {
      String s = Bytes.toString(value);
      try {
        return QueryUrlEncoder.decode(s);
      } catch (IOException e) {
        LOG.error("Decode query " + s + " failed", e);
        return null;
      }
    }
    // any other encoding is read as protobuf
    LemonServices.QueryRequest request = null;
    try {
      request = LemonServices.QueryRequest.parseFrom(value);
    } catch (InvalidProtocolBufferException e) {
      LOG.warn("Invalid protocol buffer exception");
      return null;
    }
    IndexQuery.Builder lb = IndexQuery.builder();
    lb.setQuery(request.getCondition()).setCaching(request.getCaching())
      .setSampling(request.getSampling()).setCountOnly(request.getCountOnly());
    return lb.build();
  }

  /**
   * Encodes the query once and lets queryWrapper build the row and request qualifier from those
   * bytes. It then adds the query's requested columns to the same Get.
   */
  private static Get wrapQueryRequest(LemonQuery query, byte[] hintFamily,
      Function<byte[], Get> queryWrapper, boolean urlEncoding) {
    byte[] queryKey;
    if (urlEncoding) {
      String json = QueryUrlEncoder.encode(query);
      queryKey = Bytes.toBytes(json);
    } else {
      LemonServices.QueryRequest qr = RpcRequestWrapper.encodingQueryRequest(query, 0L, null);
      queryKey = qr.toByteArray();
    }

    Get get = queryWrapper.apply(queryKey);
    Map<byte[], NavigableSet<byte[]>> familyMap = query.getFamilyMap();

    for (Map.Entry<byte[], NavigableSet<byte[]>> entry : familyMap.entrySet()) {
      byte[] fam = entry.getKey();
      NavigableSet<byte[]> cols = entry.getValue();
      if (cols != null && cols.size() > 0) {
        for (byte[] col : cols) {
          get.addColumn(fam, col);
        }
      } else {
        // HBase's Get.addFamily drops any columns already listed for that family, which would lose
        // the query qualifier. The WHOLE_FAMILY_RETURN marker column asks for the whole family
        // while keeping that qualifier.
        if (Bytes.equals(fam, hintFamily)) {
          // mark for returning only whole family
          get.addColumn(fam, LemonConstants.WHOLE_FAMILY_RETURN);
        } else {
          get.addFamily(fam);
        }
      }
    }

    return get;
  }

  /**
   * Parses the row backwards from its end: LEMON_HINT, the type byte, and for paging the context
   * id, limit and start, then the four-byte query length. The protobuf query sits right after
   * startKey. Example: a 3-byte start key and a 10-byte query give a 41-byte paging row, with the
   * type at 33, context id at 25, limit at 21, start at 17 and length at 13.
   */
  private static PagingQuery readPagingQueryRequest(byte[] row, byte[] startKey) throws DoNotRetryIOException {
    // read request bytes
    int rl = row.length;
    int skl = startKey.length;
    // | startKey | query | query length | REQ_TYPE | LEMON_HINT |
    int expect = skl + NORMAL_QUERY_OVERHEAD;
    // DoNotRetryIOException tells the HBase client not to resend a malformed request.
    if (rl < expect) {
      // illegal query request
      throw new DoNotRetryIOException("Illegal lemon query request");
    }

    int offset = rl - LemonConstants.LEMON_HINT.length - 1;
    byte reqType = row[offset];

    PagingQuery query = new PagingQuery();

    if (LemonConstants.REQ_TYPE_PAGINGQUERY == reqType) {
      expect += PAGING_QUERY_EXT_LENGTH;
      if (rl < expect) {
        // illegal query request
        throw new DoNotRetryIOException("Illegal lemon paging query request");
      }

      offset -= 8;
      query.setQueryContextId(Bytes.toLong(row, offset, 8));

      offset -= 4;
      query.setLimit(Bytes.toInt(row, offset, 4));

      offset -= 4;
      query.setStart(Bytes.toInt(row, offset, 4));
    } else if (LemonConstants.REQ_TYPE_QUERY != reqType) {
      throw new DoNotRetryIOException("Unsupported query request");
    }

    // read value length
    offset -= 4;
    int ql = Bytes.toInt(row, offset, 4);
    expect += ql;

    // The total length must match exactly and the row must begin with startKey, so a row of the
    // right size keyed for another region is refused.
    if (expect != rl || !Bytes.prefixOf(row, startKey)) {
      // illegal query request
      throw new DoNotRetryIOException("Illegal lemon query request. Expect length: " + expect
          + ", actual length: " + rl);
    }

    byte[] value = new byte[ql];
    System.arraycopy(row, skl, value, 0, ql);

    LemonServices.QueryRequest request = null;
    try {
      request = LemonServices.QueryRequest.parseFrom(value);
    } catch (InvalidProtocolBufferException e) {
      LOG.warn("Invalid protocol buffer exception");
      // A protobuf parse failure returns null instead of throwing, unlike the framing checks
      // above.
      return null;
    }
    IndexQuery.Builder lb = IndexQuery.builder();
    lb.setQuery(request.getCondition()).setCaching(request.getCaching());
    // Sampling and count-only are switched on only when the request sets them.
    if (request.getSampling()) {
      lb.setSampling();
    }
    if (request.getCountOnly()) {
      lb.setCountOnly();
    }

    query.setQuery(lb.build());
    return query;
  }

  /**
   * Uses the same framing as the non-paging branch of readPagingQueryRequest. With a 3-byte start
   * key and a 10-byte query the row is 25 bytes, with the type at 17 and the length at 13.
   */
  public static IndexQuery readQueryRequest(byte[] row, byte[] startKey) throws DoNotRetryIOException {
    // read request bytes
    int rl = row.length;
    int skl = startKey.length;
    // | startKey | query | query length | REQ_TYPE | LEMON_HINT |
    int expect = skl + NORMAL_QUERY_OVERHEAD;
    if (rl < expect) {
      // illegal query request
      throw new DoNotRetryIOException("Illegal lemon query request");
    }

    int offset = rl - LemonConstants.LEMON_HINT.length - 1;
    byte reqType = row[offset];

    // Only plain query rows are accepted; a paging type byte is rejected as unsupported.
    if (LemonConstants.REQ_TYPE_QUERY != reqType) {
      throw new DoNotRetryIOException("Unsupported query request");
    }

    // read value length
    int ql = Bytes.toInt(row, offset - 4, 4);
    expect += ql;

    if (expect != rl || !Bytes.prefixOf(row, startKey)) {
      // illegal query request
      throw new DoNotRetryIOException("Illegal lemon query request");
    }

    byte[] value = new byte[ql];
    System.arraycopy(row, skl, value, 0, ql);

    LemonServices.QueryRequest request = null;
    try {
      request = LemonServices.QueryRequest.parseFrom(value);
    } catch (InvalidProtocolBufferException e) {
      LOG.warn("Invalid protocol buffer exception");
      return null;
    }
    IndexQuery.Builder lb = IndexQuery.builder();
    lb.setQuery(request.getCondition()).setCaching(request.getCaching());
    if (request.getSampling()) {
      lb.setSampling();
    }
    if (request.getCountOnly()) {
      lb.setCountOnly();
    }

    return lb.build();
  }

  /**
   * Filled by resolvePagingQueryRequest and readPagingQueryRequest; query may be null when the
   * embedded query could not be decoded.
   */
  public static class PagingQuery {
    private IndexQuery query;
    private int start;
    private int limit;
    private long queryContextId;

    public IndexQuery getQuery() {
      return query;
    }

    public void setQuery(IndexQuery query) {
      this.query = query;
    }

    public int getStart() {
      return start;
    }

    public void setStart(int start) {
      this.start = start;
    }

    public int getLimit() {
      return limit;
    }

    public void setLimit(int limit) {
      this.limit = limit;
    }

    public long getQueryContextId() {
      return queryContextId;
    }

    public void setQueryContextId(long queryContextId) {
      this.queryContextId = queryContextId;
    }
  }
}
