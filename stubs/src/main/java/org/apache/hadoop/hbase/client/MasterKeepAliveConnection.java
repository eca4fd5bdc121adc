/* Stand-in for MapR's fork of the HBase client interface org.apache.hadoop.hbase.client.MasterKeepAliveConnection
 * (public in the fork, MapRClusterConnectionImpl names it): a master service stub that is released by close(). */
package org.apache.hadoop.hbase.client;

import org.apache.hadoop.hbase.protobuf.generated.MasterProtos;

public interface MasterKeepAliveConnection extends MasterProtos.MasterService.BlockingInterface {
  void close();
}
