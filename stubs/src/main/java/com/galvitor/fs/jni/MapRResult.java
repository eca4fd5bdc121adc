/* Stand-in for MapR's maprfs client class com.galvitor.fs.jni.MapRResult: one row as the server returns it.
 * bufBytes starts with the row key (keyLength bytes), then holds qualifiers and values; per family (cfIds,
 * cellsPerFamily = columns of that family), per column (offset/length of its qualifier, number of versions) and
 * per cell (offset/length of its value, timestamp), newest version first. */
package com.galvitor.fs.jni;

public class MapRResult {
  public byte[] bufBytes;
  public int keyLength;
  public int[] cfIds;
  public int[] cellsPerFamily;
  public int[] versions;
  public int[] columnOffsets;
  public int[] columnLengths;
  public int[] valueOffsets;
  public int[] valueLengths;
  public long[] timestamps;

  public boolean isEmpty() { return cfIds == null || cfIds.length == 0; }

  public void clear() {
    bufBytes = null; keyLength = 0; cfIds = null; cellsPerFamily = null; versions = null;
    columnOffsets = null; columnLengths = null; valueOffsets = null; valueLengths = null; timestamps = null;
  }
}
