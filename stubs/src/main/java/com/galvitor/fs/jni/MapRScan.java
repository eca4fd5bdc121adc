/* Stand-in for MapR's maprfs client class com.galvitor.fs.jni.MapRScan: a scan request (start row inclusive,
 * stop row exclusive, empty = open; caching; batch = max cells per result; row constraint; serialized
 * Dbfilters.FilterMsg). */
package com.galvitor.fs.jni;

public class MapRScan {
  public byte[] startRow;
  public byte[] stopRow;
  public int caching;
  public int batch;
  public MapRRowConstraint rowConstraint;
  public byte[] filter;
  public boolean flushOnRead;

  public void setFilter(byte[] filterMsg) { filter = filterMsg; }
  public void setFlushOnRead(boolean b) { flushOnRead = b; }
}
