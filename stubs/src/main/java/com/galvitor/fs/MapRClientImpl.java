/* Stand-in for MapR's maprfs client class com.galvitor.fs.MapRClientImpl: client settings. Here only the slow
 * operation threshold (ms) above which ResultConverter logs timings; system property fs.mapr.slowops.threshold,
 * default 0 = off. */
package com.galvitor.fs;

public class MapRClientImpl {
  public static final String SLOW_OPS_THRESHOLD_KEY = "fs.mapr.slowops.threshold";

  public static int getSlowOpsThreshold() {
    return Integer.getInteger(SLOW_OPS_THRESHOLD_KEY, 0);
  }
}
