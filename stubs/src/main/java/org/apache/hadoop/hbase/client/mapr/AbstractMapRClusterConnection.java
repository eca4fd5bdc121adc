/* Stand-in for MapR's fork of the HBase client class org.apache.hadoop.hbase.client.mapr.AbstractMapRClusterConnection:
 * the base of com.galvitor.fs.hbase.MapRClusterConnectionImpl, the connection ConnectionFactory hands out for a
 * MapR cluster. Declares what the fork's HTable, HBaseAdmin and BufferedMutatorImpl ask the connection for. */
package org.apache.hadoop.hbase.client.mapr;

import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.hadoop.hbase.RegionLocations;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.ClusterConnection;
import org.apache.hadoop.hbase.security.User;

public abstract class AbstractMapRClusterConnection implements ClusterConnection {

  /** The mapping of table names to MapR-DB table paths this connection uses. */
  public abstract BaseTableMappingRules getTableMappingRule();

  /** A new MapR-DB admin for this connection's configuration and mapping rules; the caller closes it. */
  public abstract AbstractHBaseAdmin createAbstractHBaseAdmin() throws IOException;

  /** The shared pool that runs BufferedMutator exception listener callbacks. */
  public abstract ThreadPoolExecutor getBMPool();

  public abstract User getUser();

  @Override
  public void cacheLocation(TableName tableName, RegionLocations location) {
    throw new UnsupportedOperationException("cacheLocation");
  }
}
