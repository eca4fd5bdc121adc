/* Stand-in for MapR's maprfs client class com.galvitor.fs.jni.MapRIncrement: an increment (row key, columns in
 * the row constraint, one delta per column); the server fills newValues (same order) and the timestamp. */
package com.galvitor.fs.jni;

public class MapRIncrement {
  public byte[] key;
  public MapRRowConstraint rowConstraint;
  public long[] deltas;
  public long[] newValues;
  public long timestamp;
}
