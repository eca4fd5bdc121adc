/* Stand-in for MapR's fork of the HBase client class org.apache.hadoop.hbase.client.ConnectionFactory: every
 * connection is a com.galvitor.fs.hbase.MapRClusterConnectionImpl (made by class name) with the table mapping
 * rules of the configuration. */
package org.apache.hadoop.hbase.client;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutorService;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.mapr.BaseTableMappingRules;
import org.apache.hadoop.hbase.client.mapr.TableMappingRulesFactory;
import org.apache.hadoop.hbase.security.User;

public class ConnectionFactory {

  static final String MAPR_CONNECTION_CLASS = "com.galvitor.fs.hbase.MapRClusterConnectionImpl";

  protected ConnectionFactory() {
  }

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
    return createConnection(conf, false, pool, user);
  }

  /** managed: a connection that hands out tables only without a pool (HConnectionManager's). */
  static ClusterConnection createConnection(Configuration conf, boolean managed, ExecutorService pool, User user)
      throws IOException {
    if (user == null) user = User.getCurrent();
    BaseTableMappingRules rules = TableMappingRulesFactory.create(conf);
    try {
      Constructor<?> c = Class.forName(MAPR_CONNECTION_CLASS)
          .getConstructor(Configuration.class, boolean.class, User.class, BaseTableMappingRules.class);
      // Unlike HBase's ConnectionFactory, which hands the pool to the connection it builds, this
      // stub never passes the pool on. It also always loads this one fixed class, where HBase
      // reads the class name from hbase.client.connection.impl.
      return (ClusterConnection) c.newInstance(conf, managed, user, rules);
    } catch (InvocationTargetException e) {
      Throwable t = e.getCause();
      if (t instanceof IOException) throw (IOException) t;
      if (t instanceof RuntimeException) throw (RuntimeException) t;
      throw new IOException(t);
    } catch (ReflectiveOperationException e) {
      throw new IOException("Cannot create " + MAPR_CONNECTION_CLASS, e);
    }
  }
}
