package com.galvitor.fs.hbase.tools.mapreduce;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterTablePath
{
  private static final Logger LOG = LoggerFactory.getLogger(ClusterTablePath.class);

  public static final String CLUSTERPREFIX = "maprfs:///mapr/";
  public static final String CLUSTERPREFIX2 = "/mapr/";
  public static final String CLUSTERPREFIX3 = "maprfs://";
  public static final String WRONGCLUSTERPREFIX = "maprfs:";

  public final String clusterName;
  public final String tablePathName;

  /**
   * At least one argument must be non-null. An empty cName is stored as null, so the path is later
   * returned without any cluster prefix.
   */
  public ClusterTablePath(String cName, String tPath)
  {
    if ((cName == null) && (tPath == null)) {
      throw new NullPointerException("cluster name and table path name cannot both be null.");
    }

    this.tablePathName = tPath;

    if ((cName == null) || (cName.equals(""))) {
      this.clusterName = null;
    }
    else {
      this.clusterName = cName;
    }
  }

  public String toString() {
    return getFullPathName();
  }

  /**
   * If the cluster name makes an invalid URI (for example, one containing a space), the error is
   * logged and null is returned.
   */
  public URI getClusterUri()
  {
    URI uri = null;
    try {
      if (this.clusterName == null)
        uri = new URI("maprfs:///");
      else {
        uri = new URI("maprfs://" + this.clusterName + "/");
      }
    }
    catch (URISyntaxException e) {
      LOG.error("Fail to generate cluster uri. Reason:");
      e.printStackTrace();
    }
    return uri;
  }

  public String getFullPathName() {
    if (this.clusterName == null) {
      return this.tablePathName;
    }
    return "maprfs://" + this.clusterName + this.tablePathName;
  }

  public Path getFullPath() {
    return new Path(getFullPathName());
  }

  /**
   * Neither argument may be null, but either field may be. Clusters are compared first, and the
   * first field that differs returns false after a debug log.
   */
  public static boolean equal(ClusterTablePath ctp1, ClusterTablePath ctp2) {
    boolean clusterIsSame = false;
    if ((ctp1.clusterName == null) && (ctp2.clusterName == null)) {
      clusterIsSame = true;
    }
    else if ((ctp1.clusterName == null) && (ctp2.clusterName != null)) {
      clusterIsSame = false;
    }
    else if ((ctp1.clusterName != null) && (ctp2.clusterName == null)) {
      clusterIsSame = false;
    }
    else if (ctp1.clusterName.equals(ctp2.clusterName))
      clusterIsSame = true;
    else {
      clusterIsSame = false;
    }
    if (!clusterIsSame) {
      LOG.debug(ctp1 + "'s cluster is different from " + ctp2 + "'s cluster");

      return false;
    }
    boolean tablePathIsSame = false;
    if ((ctp1.tablePathName == null) && (ctp2.tablePathName == null)) {
      tablePathIsSame = true;
    }
    else if ((ctp1.tablePathName == null) && (ctp2.tablePathName != null)) {
      tablePathIsSame = false;
    }
    else if ((ctp1.tablePathName != null) && (ctp2.tablePathName == null)) {
      tablePathIsSame = false;
    }
    else if (ctp1.tablePathName.equals(ctp2.tablePathName))
      tablePathIsSame = true;
    else {
      tablePathIsSame = false;
    }
    if (!tablePathIsSame) {
      LOG.debug(ctp1 + "'s tablePath is different from " + ctp2 + "'s tablePath");

      return false;
    }
    LOG.debug(ctp1 + " is same as " + ctp2);
    return true;
  }

  public boolean equal(ClusterTablePath ctp)
  {
    return equal(this, ctp);
  }

  public static ClusterTablePath parse(String tablePathName) {
    String cName = null;
    String tPath = null;
    String sub = null;
    if (tablePathName.startsWith("maprfs:///mapr/")) {
      sub = tablePathName.substring("maprfs:///mapr/".length());
    }
    else if (tablePathName.startsWith("/mapr/")) {
      sub = tablePathName.substring("/mapr/".length());
    }
    else if (tablePathName.startsWith("maprfs://")) {
      sub = tablePathName.substring("maprfs://".length());
    }
    else if (tablePathName.startsWith("maprfs:")) {
      sub = tablePathName.substring("maprfs:".length());
      LOG.error("'/' is missing from input path(" + tablePathName + "), it should start with /mapr/, or maprfs://");

      return null;
    }
    else {
      // A string with none of these prefixes is kept whole as a path with no cluster.
      return new ClusterTablePath(null, tablePathName);
    }if (sub.equals("")) {
      return new ClusterTablePath(null, "/");
    }
    // A limit of 2 splits only at the first slash: "c1/a/b" gives "c1" and "a/b".
    String[] splits = sub.split("/", 2);
    if (splits.length <= 0) {
      LOG.error("cluster name is missing from input path(" + tablePathName + "), it should start with /mapr/clustername/tablepathname");

      return null;
    }if (splits.length <= 1) {
      LOG.error("tablepathname is missing from input path(" + tablePathName + "), to get the root directory of cluster " + splits[0] + ", use maprfs://" + splits[0] + "/");

      return null;
    }LOG.debug("cluster(" + splits[0] + "), table path(/" + splits[1] + ")");
    // The slash consumed by the split is added back to the front of the path.
    return new ClusterTablePath(splits[0], "/" + splits[1]);
  }
}
