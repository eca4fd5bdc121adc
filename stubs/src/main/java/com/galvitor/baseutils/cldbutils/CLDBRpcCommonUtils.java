/* Stand-in for MapR's com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils (the client's CLDB RPC context): only the
 * current cluster name, which is the default cluster of mapr-clusters.conf (its first line, com.galvitor.fs.ClusterConf)
 * until setCurrentClusterName names another one, and again after resetCurrentClusterName. */
package com.galvitor.baseutils.cldbutils;

import com.galvitor.fs.ClusterConf;

import java.util.List;

public class CLDBRpcCommonUtils {
  private static final CLDBRpcCommonUtils INSTANCE = new CLDBRpcCommonUtils();

  private volatile String currentClusterName;

  public static CLDBRpcCommonUtils getInstance() {
    return INSTANCE;
  }

  public String getCurrentClusterName() {
    String name = currentClusterName;
    return name != null ? name : defaultClusterName();
  }

  public void setCurrentClusterName(String clusterName) {
    currentClusterName = clusterName;
  }

  public void resetCurrentClusterName() {
    currentClusterName = null;
  }

  private static String defaultClusterName() {
    List<ClusterConf.ClusterEntry> list = new ClusterConf().getClusterList();
    return list == null || list.isEmpty() ? null : list.get(0).getClusterName();
  }
}
