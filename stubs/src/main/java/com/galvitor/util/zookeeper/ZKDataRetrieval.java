/* Stand-in for MapR's com.galvitor.util.zookeeper.ZKDataRetrieval, which reads from a cluster's ZooKeeper the host
 * and port of each service's master. Here the registered services are the lines `service=host:port` (or
 * `service=host`) of the properties file .cldb/services.properties under the MapRFileSystem stand-in root
 * (com.galvitor.cli.CldbState); a service with no line has no master: null. */
package com.galvitor.util.zookeeper;

import com.galvitor.cli.CldbState;
import com.galvitor.fs.proto.Common;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;

public class ZKDataRetrieval {
  private final String zkConnectString;

  public ZKDataRetrieval(String zkConnectString) {
    this.zkConnectString = zkConnectString;
  }

  public Common.ServiceData getServiceMasterData(String serviceName) throws IOException {
    String addr = CldbState.of(CldbState.fileSystem(new Configuration())).services().get(serviceName);
    if (addr == null || addr.trim().isEmpty()) {
      return null;
    }
    addr = addr.trim();
    int colon = addr.lastIndexOf(':');
    Common.ServiceData.Builder b = Common.ServiceData.newBuilder();
    if (colon < 0) {
      return b.setHost(addr).build();
    }
    try {
      return b.setHost(addr.substring(0, colon)).setPort(Integer.parseInt(addr.substring(colon + 1).trim())).build();
    } catch (NumberFormatException e) {
      throw new IOException("Bad address '" + addr + "' of service " + serviceName + " (zookeeper " + zkConnectString
          + "): expected host:port");
    }
  }

  @Override
  public String toString() {
    return "ZKDataRetrieval(" + zkConnectString + ")";
  }
}
