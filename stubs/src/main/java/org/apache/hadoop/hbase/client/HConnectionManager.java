/* Stand-in for MapR's fork of the HBase client class org.apache.hadoop.hbase.client.HConnectionManager: the old
 * connection entry points, making MapR cluster connections through ConnectionFactory. */
package org.apache.hadoop.hbase.client;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.security.User;

public class HConnectionManager extends ConnectionFactory {

  protected HConnectionManager() {
  }

  /** A managed connection: tables without a pool only, no Admin. The caller closes it. */
  public static HConnection getConnection(Configuration conf) throws IOException {
    return createConnection(conf, true, null, null);
  }

  public static HConnection createConnection(Configuration conf) throws IOException {
    return createConnection(conf, false, null, null);
  }

  public static HConnection createConnection(Configuration conf, ExecutorService pool) throws IOException {
    return createConnection(conf, false, pool, null);
  }

  public static HConnection createConnection(Configuration conf, User user) throws IOException {
    return createConnection(conf, false, null, user);
  }

  public static HConnection createConnection(Configuration conf, ExecutorService pool, User user) throws IOException {
    return createConnection(conf, false, pool, user);
  }

  /** Runs connectable.connect on a connection made for connectable.conf and closes the connection. */
  public static <T> T execute(HConnectable<T> connectable) throws IOException {
    if (connectable == null || connectable.conf == null) return null;
    HConnection connection = getConnection(connectable.conf);
    try {
      return connectable.connect(connection);
    } finally {
      // If close() throws, its exception replaces any from connect; HBase's execute ignores close
      // failures after connect has failed.
      connection.close();
    }
  }
}
