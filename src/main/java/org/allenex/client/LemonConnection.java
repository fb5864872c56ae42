/*
 * Opens one HBase connection and hands out index and admin services built on it. Each index
 * service reaches the inverted index table of an entity table through a LemonClient, which is
 * either made fresh per call or cached per entity table in a concurrent map. The cache is emptied
 * by clearCache and close. Clearing a single table also drops the HBase region locations held for
 * that table and its inverted index table.
 */
package org.allenex.client;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.ClusterConnection;
import org.apache.hadoop.hbase.security.User;
import org.allenex.index.IndexUtils;
import org.allenex.ipc.LemonClient;

/**
 * Connection that creates index services and caches lemon clients per entity table.
 */
public class LemonConnection implements Connection {
  private static final Log LOG = LogFactory.getLog(LemonConnection.class);
  private org.apache.hadoop.hbase.client.Connection connection;
  private ConcurrentHashMap<TableName, LemonClient> lemonClients;

  LemonConnection(Configuration conf, ExecutorService pool, User user)
      throws IOException {
    this.connection = org.apache.hadoop.hbase.client.ConnectionFactory
        .createConnection(conf, pool, user);
    this.lemonClients = new ConcurrentHashMap<>();
  }

  @Override
  public AdminService getAdmin() {
    // A new IndexManager is made on every call, and all of them share this connection.
    return new IndexManager(this.connection);
  }

  @Override
  public IndexService getIndex(TableName entityTable) {
    // Uncached path: every call builds a new LemonClient on the shared connection.
    return new IndexTable(entityTable,
        new LemonClient(IndexUtils.getInvertedIndexTableName(entityTable), this.connection));
  }

  @Override
  public IndexService getIndex(TableName entityTable, boolean cachingClient) {
    // Cached path: the first caller for a table builds its client, and later callers reuse it
    // until clearCache drops it.
    if (cachingClient) {      
      LemonClient client = this.lemonClients.get(entityTable);
      if (client == null) {
        LOG.info("Creating and caching lemon client for " + entityTable);
        client =
            new LemonClient(IndexUtils.getInvertedIndexTableName(entityTable), this.connection);
        // Two threads may both miss and build a client; putIfAbsent keeps the first, and every
        // caller that lost the race takes that same cached instance.
        LemonClient cached = this.lemonClients.putIfAbsent(entityTable, client);
        if (cached != null) {
          client = cached;
        }
      }
      return new IndexTable(entityTable, client);
    } else {
      return getIndex(entityTable);
    }
  }

  @Override
  public org.apache.hadoop.hbase.client.Connection getHConnection() {
    return this.connection;
  }

  @Override
  public void clearCache() {
    this.lemonClients.clear();
  }

  @Override
  public void clearCache(TableName entityTable) {
    if (entityTable == null) {
      return;
    }
    // Region caches can only be cleared through ClusterConnection; other connection types just
    // lose the cached client.
    if (this.connection instanceof ClusterConnection) {
      LOG.info("Clear region cache of entity table " + entityTable);
      ClusterConnection cc = (ClusterConnection) this.connection;
      cc.clearRegionCache(entityTable);
      cc.clearRegionCache(IndexUtils.getInvertedIndexTableName(entityTable));
    }
    this.lemonClients.remove(entityTable);
  }

  @Override
  public void close() throws IOException {
    // Cached clients are dropped before the connection closes, so none stays cached over a closed
    // connection.
    this.lemonClients.clear();
    if (this.connection == null) {
      return;
    }
    this.connection.close();
  }

  int getCachedClients() {
    return this.lemonClients.size();
  }
}
