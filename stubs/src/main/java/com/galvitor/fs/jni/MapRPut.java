/* Stand-in for MapR's maprfs client class com.galvitor.fs.jni.MapRPut: one row mutation as PutConverter fills it
 * (type: 0 put, 2 buffered put, 17/19 row delete, 20/25 family or column delete), the families by id with their
 * cells, and for buffered operations the client request and the callback queue failures go to. */
package com.galvitor.fs.jni;

public class MapRPut {
  public byte[] key;
  public byte[] tableUuid;
  public byte type;
  public long rowTimeStamp;
  public int numFamilies;
  public int numCells;
  public int[] families;
  public int[] cellsPerFamily;
  public MapRKeyValue[] keyvals;
  public long rowTotalBytes;
  private final Object request;
  private final MapRCallBackQueue cbq;

  public MapRPut() { this(null, null); }

  public MapRPut(Object request, MapRCallBackQueue cbq) {
    this.request = request;
    this.cbq = cbq;
  }

  public MapRKeyValue[] getKeyValues() { return keyvals; }
  public long rowTotalBytes() { return rowTotalBytes; }
  public Object getRequest() { return request; }
  public MapRCallBackQueue getCallBackQueue() { return cbq; }
  public boolean isDelete() { return type == MapRConstants.ROW_DELETE_TYPE || type == MapRConstants.BUFFERED_ROW_DELETE_TYPE
      || type == MapRConstants.CELL_DELETE_TYPE || type == MapRConstants.BUFFERED_CELL_DELETE_TYPE; }
  public boolean isRowDelete() { return type == MapRConstants.ROW_DELETE_TYPE || type == MapRConstants.BUFFERED_ROW_DELETE_TYPE; }
}
