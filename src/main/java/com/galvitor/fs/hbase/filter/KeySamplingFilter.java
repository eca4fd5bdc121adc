package com.galvitor.fs.hbase.filter;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.exceptions.DeserializationException;
import org.apache.hadoop.hbase.filter.FilterBase;

/**
 * Asks a MapR-DB table for its segment start keys: a scan with this filter gets one result per segment
 * (a tablet's rows are stored in segments), whose row is the segment's start key; the table's first segment
 * starts at the empty key, and an empty table gives no result. The MapR-DB server recognizes the filter
 * by its class name (FilterSerializer sends unknown filters as class name plus {@link #toByteArray()}) and
 * answers it itself. Applied row by row elsewhere, it keeps the first cell of each row, i.e. samples every
 * row key. It has no state to serialize.
 */
public class KeySamplingFilter extends FilterBase {
  private boolean sampled;

  @Override
  public void reset() {
    sampled = false;
  }

  @Override
  public ReturnCode filterKeyValue(Cell cell) {
    if (sampled) {
      return ReturnCode.NEXT_ROW;
    }
    sampled = true;
    return ReturnCode.INCLUDE;
  }

  @Override
  public byte[] toByteArray() {
    return new byte[0];
  }

  public static KeySamplingFilter parseFrom(byte[] bytes) throws DeserializationException {
    if (bytes != null && bytes.length != 0) {
      throw new DeserializationException("KeySamplingFilter has no state, got " + bytes.length + " bytes");
    }
    return new KeySamplingFilter();
  }
}
