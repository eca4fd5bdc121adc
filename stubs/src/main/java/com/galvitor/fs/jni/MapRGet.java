/* Stand-in for MapR's maprfs client class com.galvitor.fs.jni.MapRGet: one get (row key, row constraint,
 * serialized Dbfilters.FilterMsg) and the MapRResult the server fills; listIndex keeps the request order.
 * The arena (native memory of the results) does not exist here: always 0. */
package com.galvitor.fs.jni;

public class MapRGet {
  public byte[] key;
  public int listIndex;
  public MapRRowConstraint rowConstraint;
  public byte[] filter;
  public MapRResult result;
  private long arena;

  public byte[] getKey() { return key; }
  public MapRResult getResult() { return result; }
  public void setFilter(byte[] filterMsg) { filter = filterMsg; }
  public byte[] getFilter() { return filter; }
  public long getArena() { return arena; }
  public void setArena(long a) { arena = a; }
}
