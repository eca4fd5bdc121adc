/* Stand-in for MapR's maprfs client class com.galvitor.fs.jni.MapRKeyValue: one cell of a MapRPut, pointing into
 * the client's KeyValue buffer (qualifier and value ranges), with its timestamp; `deleteVersion` marks a delete of
 * a single version. The server replaces the value after an append that returns results. */
package com.galvitor.fs.jni;

import java.util.Arrays;

public class MapRKeyValue {
  private final byte[] buffer;
  private final int columnOffset, columnLength, valueOffset, valueLength;
  public final long timestamp;
  public final boolean firstVersion, lastVersion, deleteVersion;
  private byte[] value;

  public MapRKeyValue(byte[] buffer, int columnOffset, int columnLength, int valueOffset, int valueLength,
                      long timestamp, boolean firstVersion, boolean lastVersion, boolean deleteVersion) {
    this.buffer = buffer;
    this.columnOffset = columnOffset;
    this.columnLength = columnLength;
    this.valueOffset = valueOffset;
    this.valueLength = valueLength;
    this.timestamp = timestamp;
    this.firstVersion = firstVersion;
    this.lastVersion = lastVersion;
    this.deleteVersion = deleteVersion;
  }

  public byte[] getBuffer() { return buffer; }
  public int getColumnOffset() { return columnOffset; }
  public int getColumnLength() { return columnLength; }
  public byte[] getColumn() { return Arrays.copyOfRange(buffer, columnOffset, columnOffset + columnLength); }

  /** The value: the one sent, or the one the server set (append results). */
  public byte[] getValue() {
    if (value == null) value = Arrays.copyOfRange(buffer, valueOffset, valueOffset + valueLength);
    return value;
  }

  public void setValue(byte[] v) { value = v; }

  /** KeyValue type code of the cell when the buffer holds it in KeyValue layout (type byte just before the
   *  value), else -1. */
  public int getKeyValueType() {
    return valueOffset == columnOffset + columnLength + 9 && valueOffset - 1 < buffer.length
        ? buffer[valueOffset - 1] & 0xff : -1;
  }
}
