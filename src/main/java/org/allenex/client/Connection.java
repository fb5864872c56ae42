/*
 * Declares what a client connection offers: an admin service, an index service per table (with or
 * without the usingPool flag), the underlying HBase connection and cache clearing for all tables
 * or one.
 */
package org.allenex.client;

import java.io.Closeable;

import org.apache.hadoop.hbase.TableName;

public interface Connection extends Closeable {

  AdminService getAdmin();

  IndexService getIndex(TableName tableName);

  IndexService getIndex(TableName tableName, boolean usingPool);

  org.apache.hadoop.hbase.client.Connection getHConnection();

  void clearCache();

  void clearCache(TableName tableName);

}
