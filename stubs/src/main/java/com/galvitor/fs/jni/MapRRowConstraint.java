/* Stand-in for MapR's maprfs client class com.galvitor.fs.jni.MapRRowConstraint: which families (by id, none =
 * all) and columns (per family, none = whole family), how many versions and which time range [minStamp, maxStamp)
 * a read returns. */
package com.galvitor.fs.jni;

public class MapRRowConstraint {
  public int maxVersions;
  public long minStamp;
  public long maxStamp = Long.MAX_VALUE;
  public int numFamilies;
  public int numColumns;
  public int[] families;
  public int[] columnsPerFamily;
  public byte[][] columns;
}
