/*
 * Runs queries against a table by sending each one as a Get to a region picked at random from
 * start keys read from the table itself, then parses the JSON reply into a result set. The start
 * keys are loaded once and kept. While loading fails, queries go to the first shard prefix and the
 * load is retried on the next query. The returned DefaultResultSet keeps the table, region key,
 * family and query context id of that call, so later paging calls address the same region key with
 * the same context.
 */
package org.allenex.client;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.allenex.common.Bytes;
import org.allenex.common.LemonConstants;
import org.allenex.common.LemonRequestWrapper;
import org.allenex.exceptions.ActionException;
import org.allenex.json.JsonConverter;
import org.allenex.json.Results;

/**
 * An implementation of QueryService. Used to query Lemon table.
 */

public class LemonTable implements QueryService {
  private static final Log LOG = LogFactory.getLog(LemonTable.class);
  /**
   * Shared by all queries on this instance to pick the target region.
   */
  private final Random RANDOM = new Random();

  private Table table;
  /**
   * Null until a start-key load succeeds; once set, it is never replaced.
   */
  private List<byte[]> regionStartKeys;
  /**
   * The family handed to every query and paging Get, taken from the table descriptor at
   * construction.
   */
  private byte[] delegateFamily;

  public LemonTable(Table table) throws IOException {
    this.table = table;
    // Load regions' startKeys info
    getRegionStartKeys();
    // The start-key load just before this line only logs on failure, so construction continues. A
    // null descriptor stops construction with NullPointerException.
    HTableDescriptor desc = table.getTableDescriptor();
    Preconditions.checkNotNull(desc);
    // Uses the first family that the descriptor's key set yields.
    this.delegateFamily = desc.getFamiliesKeys().iterator().next();
  }

  /**
   * Sends the query to a randomly picked region and wraps the response into a
   * ResultSet. For a count-only query only the count is meaningful.
   */
  @Override
  public ResultSet query(LemonQuery request) throws ActionException {
    // 1. Try to load regions' startKeys info if necessary
    this.regionStartKeys = getRegionStartKeys();

    // 2. Pick up a random region if any, or use first shard region as default
    byte[] regionKey;
    // This is the default target when no start keys are loaded; the getRegionStartKeys call above
    // only reloads them while the field is still null.
    regionKey = LemonConstants.FIRST_SHARD_PREFIX;
    if (this.regionStartKeys != null) {
      // With four start keys, nextInt(4) gives 0 to 3, so each region is equally likely to serve
      // the query.
      int index = RANDOM.nextInt(this.regionStartKeys.size());
      regionKey = this.regionStartKeys.get(index);
    }

    // 3. Construct Get request
    Get get = LemonRequestWrapper.wrapQueryRequest(request, regionKey, this.delegateFamily, true);

    // 4. Get & Parse response
    try {
      // The reply comes back as a cell in the request family under the query response qualifier,
      // and it holds JSON text for the converter.
      Result result = this.table.get(get);
      byte[] value = result.getValue(LemonConstants.LEMON_REQUEST_FAMILY,
          LemonConstants.RESPONSE_QUALIFIER_QUERY);
      String json = Bytes.toString(value);
      Results results = JsonConverter.readResultsFromJSON(json);
      // A null parse yields the shared empty set: count zero, no rows and no query attached.
      if (results != null) {
        return DefaultResultSet.builder().setQuery(request).setTable(this.table)
            .setRegionKey(regionKey).setHintFamily(this.delegateFamily)
            .setCount(results.getCount()).setQueryContextId(results.getQueryContextId())
            .setResults(results.getResults()).build();
      }
      return DefaultResultSet.EMPTY_SET;
    } catch (IOException e) {
      // I/O failures surface as a remote ActionException carrying the cause.
      throw ActionException.remoteException("Query failed due to " + e.getMessage(), e);
    }
  }

  /**
   * Get regions' start keys info.
   */
  private List<byte[]> getRegionStartKeys() {
    // A loaded key list is reused as is; only a null field triggers a remote call.
    if (this.regionStartKeys != null) {
      return this.regionStartKeys;
    }
    Get get = LemonRequestWrapper.wrapGetStartKeysRequest();
    try {
      Result result = this.table.get(get);
      List<byte[]> keys = LemonRequestWrapper.readStartKeys(result);
      // When no keys come back or an I/O error occurs, the field stays null and the caller falls
      // back to the first shard prefix.
      if (keys == null) {
        LOG.warn("Could not read any valid startKeys");
      } else {
        this.regionStartKeys = keys;
      }
    } catch (IOException e) {
      LOG.warn("Get region startKeys failed due to " + e.getMessage());
    }
    return this.regionStartKeys;
  }

  static class DefaultResultSet implements ResultSet {
    /**
     * The shared result for a reply that parses to null; its fields stay at their defaults, so
     * getCount returns 0.
     */
    public static DefaultResultSet EMPTY_SET = new DefaultResultSet();
    /**
     * Immutable, so callers cannot add to the list returned for empty results.
     */
    public static List<EntityEntry> EMPTY_LIST = ImmutableList.of();

    private int count;
    private Table table;
    private LemonQuery query;
    private byte[] regionKey;
    private byte[] hintFamily;
    /**
     * The context id from the first reply; paging requests send it back together with the query.
     */
    private long queryContextId;
    private List<EntityEntry> entities;

    @Override
    public int getCount() {
      return this.count;
    }

    @Override
    public List<EntityEntry> listRows() {
      // The shared empty set has no query: it has no rows to list.
      if (this == EMPTY_SET) {
        return EMPTY_LIST;
      }
      // Count-only queries are refused with IllegalArgumentException rather than answered with an
      // empty list.
      Preconditions.checkArgument(!this.query.isCountOnly(), 
          "ListRows does not supported for count-only query");
      if (this.entities == null) {
        return EMPTY_LIST;
      }
      // Returns a fresh copy each time, so callers may change it without touching the stored rows.
      return Lists.newArrayList(this.entities);
    }

    @Override
    public List<EntityEntry> listRows(int start, int limit) throws ActionException {
      if (this == EMPTY_SET) {
        return EMPTY_LIST;
      }
      // For example, start 0 with limit 10 passes, while a negative start or a limit of 0 throws
      // IllegalArgumentException before any remote call.
      Preconditions.checkArgument(start >= 0, 
          "Start offset should be a non-negative number");
      Preconditions.checkArgument(limit > 0, 
          "Limit should be a positive number");
      // Do NOT support pageable query for count-only query and sampling query
      Preconditions.checkArgument(!this.query.isCountOnly() && !this.query.isSampling(), 
          "Paging query does not supported for count-only or sampling query");

      // The page request reuses the region key, family and context id from the first query, so
      // each page is asked of the same region key within the same query context.
      Get pagingGet = LemonRequestWrapper.wrapPagingQueryRequest(this.query, 
          regionKey, this.hintFamily, this.queryContextId, 
          start, limit, true);

      try {
        Result result = this.table.get(pagingGet);
        byte[] value = 
            result.getValue(LemonConstants.LEMON_REQUEST_FAMILY, 
                LemonConstants.RESPONSE_QUALIFIER_QUERY);
        String json = Bytes.toString(value);
        Results results = JsonConverter.readResultsFromJSON(json);
        // A missing reply or result list yields the shared immutable empty list.
        if (results == null || results.getResults() == null) {
          return EMPTY_LIST;
        }
        List<EntityEntry> es = new ArrayList<EntityEntry>(limit);
        for (Results.Result rr : results.getResults()) {
          EntityEntry.Builder eb = EntityEntry.builder();
          // Rows arrive hex-encoded in the JSON and are decoded to bytes, for example "0a1b"
          // becomes {0x0a, 0x1b}; columns are copied as family, qualifier and value.
          eb.setRow(org.apache.hadoop.hbase.util.Bytes.fromHex(rr.getRow()));
          List<Results.KeyValue> columns = rr.getColumns();
          if (columns != null) {
            for (Results.KeyValue kv : columns) {
              eb.addColumn(kv.getF(), kv.getQ(), kv.getV());
            }
          }
          es.add(eb.build());
        }
        return es;
      } catch (IOException e) {
        throw ActionException.remoteException(e.getMessage(), e);
      }
    }

    private void setCount(int count) {
      this.count = count;
    }

    private void setEntities(List<EntityEntry> entities) {
      this.entities = entities;
    }

    private void setQueryContextId(long queryContextId) {
      this.queryContextId = queryContextId;
    }

    private void setQuery(LemonQuery query) {
      this.query = query;
    }

    private void setTable(Table table) {
      this.table = table;
    }

    private void setHintFamily(byte[] family) {
      this.hintFamily = family;
    }

    private void setRegionKey(byte[] regionKey) {
      this.regionKey = regionKey;
    }

    private static Builder builder() {
      return new Builder();
    }

    public static class Builder {
      private int count;
      private long queryContextId;
      private List<EntityEntry> entities;
      private LemonQuery query;
      private Table table;
      private byte[] regionKey;
      private byte[] hintFamily;

      private Builder setTable(Table table) {
        this.table = table;
        return this;
      }

      private Builder setQuery(LemonQuery query) {
        this.query = query;
        return this;
      }

      private Builder setRegionKey(byte[] regionKey) {
        this.regionKey = regionKey;
        return this;
      }

      private Builder setHintFamily(byte[] family) {
        this.hintFamily = family;
        return this;
      }

      private Builder setCount(int count) {
        this.count = count;
        return this;
      }

      private Builder setQueryContextId(long queryContextId) {
        this.queryContextId = queryContextId;
        return this;
      }

      /**
       * A null list leaves entities null, which listRows reports as an empty list. Otherwise each
       * result is converted as in paging, by decoding the hex row and adding its columns.
       */
      private Builder setResults(List<Results.Result> results) {
        if (results == null) {
          return this;
        }
        this.entities = new ArrayList<>(results.size());
        for (Results.Result rr : results) {
          EntityEntry.Builder eb = EntityEntry.builder();
          eb.setRow(org.apache.hadoop.hbase.util.Bytes.fromHex(rr.getRow()));
          List<Results.KeyValue> columns = rr.getColumns();
          if (columns != null) {
            for (Results.KeyValue kv : columns) {
              eb.addColumn(kv.getF(), kv.getQ(), kv.getV());
            }
          }
          this.entities.add(eb.build());
        }
        return this;
      }

      /**
       * Copies every builder field into a new result set through its private setters; the builder
       * itself is left as it was.
       */
      private DefaultResultSet build() {
        DefaultResultSet resultSet = new DefaultResultSet();
        resultSet.setTable(this.table);
        resultSet.setQuery(this.query);
        resultSet.setRegionKey(this.regionKey);
        resultSet.setHintFamily(this.hintFamily);
        resultSet.setCount(this.count);
        resultSet.setQueryContextId(this.queryContextId);
        resultSet.setEntities(this.entities);
        return resultSet;
      }
    }
  }
}
