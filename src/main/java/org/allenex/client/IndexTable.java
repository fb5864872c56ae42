/*
 * Forwards index and query calls to a LemonClient and turns IOExceptions into failure results
 * instead of throwing them. The client is either supplied by the caller or built against the
 * inverted index table derived from the entity table name. Null or empty arguments still fail fast
 * through Guava preconditions, which throw rather than return a failure result.
 */
package org.allenex.client;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.hbase.TableName;
import org.allenex.index.IndexUtils;
import org.allenex.ipc.LemonClient;

/**
 * Index table is used to index document and query terms.
 */

public class IndexTable implements IndexService {
  private LemonClient client;
  
  /**
   * Constructor with LemonClient.
   */
  public IndexTable(TableName table, LemonClient client) {
    Preconditions.checkNotNull(table, "Table name is not set");
    Preconditions.checkNotNull(client, "LemonClient is not set");
    this.client = client;
  }

  /**
   * Constructor with connection.
   */
  @SuppressWarnings("deprecation")
  public IndexTable(TableName table, org.apache.hadoop.hbase.client.Connection connection) {
    Preconditions.checkNotNull(table, "Table name is not set");
    Preconditions.checkNotNull(connection, "Connection is not set");
    // The client talks to the inverted index table named from the entity table, not to the entity
    // table itself.
    this.client = new LemonClient(IndexUtils.getInvertedIndexTableName(table), connection);
  }
  
  @Override
  public EntityKeySet query(IndexQuery request) {
    Preconditions.checkNotNull(request, "Query request can not be null");
    try {
      return client.query(request);
    } catch (IOException e) {
      // Query I/O errors come back as a failure EntityKeySet carrying the message and cause, so
      // callers must inspect the result rather than catch an exception.
      return EntityKeySet.failureResult(e.getMessage(), e);
    }
  }

  @Override
  public IndexResponse index(IndexRequest request) {
    Preconditions.checkNotNull(request, "Index request can not be null");
    try {
      this.client.index(request);
      return IndexResponse.normalResponse();
    } catch (IOException e) {
      return IndexResponse.failureResponse(new IndexException(e.getMessage(), e));
    }
  }

  @Override
  public IndexResponse index(List<IndexRequest> requests) {
    // A null or empty list throws IllegalArgumentException here; only I/O failures of the batch
    // become a failure response.
    Preconditions.checkArgument(requests != null && requests.size() > 0, 
        "Batch index requests must not be empty");
    try {
      this.client.batchIndex(requests);
      return IndexResponse.normalResponse();
    } catch (IOException e) {
      return IndexResponse.failureResponse(new IndexException(e.getMessage(), e));
    }
  }
  
  LemonClient getClient() {
    return this.client;
  }
}
