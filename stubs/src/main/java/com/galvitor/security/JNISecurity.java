/* Stand-in for MapR's com.galvitor.security.JNISecurity (security calls into the maprfs native library): only
 * IsSecurityEnabled, which says whether a cluster is secure, read from the `secure=` setting of its line in
 * mapr-clusters.conf (com.galvitor.fs.ClusterConf). An unknown cluster is not secure. */
package com.galvitor.security;

import com.galvitor.fs.ClusterConf;

public class JNISecurity {

  public static boolean IsSecurityEnabled(String clusterName) {
    if (clusterName == null) {
      return false;
    }
    for (ClusterConf.ClusterEntry e : new ClusterConf().getClusterList()) {
      if (clusterName.equals(e.getClusterName())) {
        return e.isSecure();
      }
    }
    return false;
  }
}
