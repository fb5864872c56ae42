/*
 * Builds client connections. Each overload fills its missing arguments with null, and the
 * no-argument form also uses a fresh HBase configuration, before delegating to the three-argument
 * method. That method resolves a null user to the current user from the configuration's
 * UserProvider, then constructs a LemonConnection.
 */
package org.allenex.client;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.security.User;
import org.apache.hadoop.hbase.security.UserProvider;

public class ConnectionFactory {

  public static Connection createConnection() throws IOException {
    return createConnection(HBaseConfiguration.create(), null, null);
  }

  public static Connection createConnection(Configuration conf) throws IOException {
    return createConnection(conf, null, null);
  }

  public static Connection createConnection(Configuration conf, ExecutorService pool) throws IOException {
    return createConnection(conf, pool, null);
  }

  public static Connection createConnection(Configuration conf, User user) throws IOException {
    return createConnection(conf, null, user);
  }

  public static Connection createConnection(Configuration conf, ExecutorService pool, User user) throws IOException {
      // Only the user gets a default here; a null pool is passed to LemonConnection unchanged.
      if (user == null) {
          UserProvider provider = UserProvider.instantiate(conf);
          user = provider.getCurrent();
      }

      return new LemonConnection(conf, pool, user);
  }
}
