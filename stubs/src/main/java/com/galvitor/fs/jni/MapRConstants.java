/* Stand-in for MapR's maprfs client interface com.galvitor.fs.jni.MapRConstants: constants shared by the MapR-DB
 * client and server (MapRDBConstants extends it). Here: the MapRPut type codes PutConverter sends. */
package com.galvitor.fs.jni;

public interface MapRConstants {
  byte PUT_TYPE = 0, BUFFERED_PUT_TYPE = 2;
  byte ROW_DELETE_TYPE = 17, BUFFERED_ROW_DELETE_TYPE = 19;
  byte CELL_DELETE_TYPE = 20, BUFFERED_CELL_DELETE_TYPE = 25;
}
