/*
 * Represents one HBase cell whose row and family each sit at offset 0 of their own arrays, while
 * the qualifier and value share a single byte array and are located by separate offset and length
 * pairs. Both constructors pass everything to Init, and the shorter one fixes the type to Put. The
 * copy getters use CellUtil to clone just the slice each accessor describes. Arrays are stored by
 * reference, so changing them afterwards changes the cell.
 */
package com.galvitor.fs.hbase;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.KeyValue;

public class  RowColKeyValue implements Cell {
  private byte[] row;
  private byte[] family;
  /**
   * One buffer serves both qualifier and value, for example qualifier at columnOffset 0 with
   * length 3 and value at valueOffset 3 with length 5 in an 8-byte array.
   */
  private byte[] qualifierValueBytes;
  /**
   * Only the first rowLength bytes of row belong to the key, so row may be longer than the key it
   * carries.
   */
  private short rowLength;
  private int columnOffset;
  private int columnLength;
  private int valueOffset;
  private int valueLength;
  private long timestamp;
  private byte type;
   
  @Override
  public byte[] getRowArray() {
    return row;
  }

  @Override
  public int getRowOffset() {
    return 0;
  }

  @Override
  public short getRowLength() {
    return rowLength;
  }

  @Override
  public byte[] getFamilyArray() {
     return family;
  }

  @Override
  public int getFamilyOffset() {
    return 0;
  }

  @Override
  public byte getFamilyLength() {
    // The family length is the whole array, unlike the row, which uses rowLength.
    return (byte) family.length;
  }

  @Override
  public byte[] getQualifierArray() {
    return qualifierValueBytes;
  }

  @Override
  public int getQualifierOffset() {
    return columnOffset;
  }

  @Override
  public int getQualifierLength() {
    return columnLength;
  }

  @Override
  public byte[] getValueArray() {
    return qualifierValueBytes; 
  }

  @Override
  public int getValueOffset() {
    return valueOffset;
  }

  @Override
  public int getValueLength() {
    return valueLength;
  }

  @Override
  public long getTimestamp() {
    return timestamp;
  }


  @Override
  public byte[] getTagsArray() {
    // With a tags length of 0, readers take no tag bytes from this shared buffer.
    return qualifierValueBytes;
  }

  @Override
  public int getTagsOffset() {
    return 0;
  }

  public int getTagsLength() {
    return 0;
  }

  public int getTagsLengthUnsigned() {
    return 0;
  }

  public long getMvccVersion() {
    // Mvcc version and sequence id are both fixed at zero for every instance.
    return  0;
  }

  public long getSequenceId() {
    return 0;
  }

  @Override
  public byte getTypeByte() {
    return type;
  }
  
  public byte[] getValue() {
    // Copies valueLength bytes starting at valueOffset into a new array, so callers may modify the
    // result freely.
    return CellUtil.cloneValue(this);
  }

  public byte[] getFamily() {
    return CellUtil.cloneFamily(this);
  }

  public byte[] getQualifier() {
    return CellUtil.cloneQualifier(this);
  }

  @Override
  public byte[] getRow() {
    return CellUtil.cloneRow(this);
  }
  
  /**
   * Stores the given references and does not check offsets or lengths against the array sizes.
   */
  private void Init(byte[] row, 
                    short rowLength,
                    byte[] family,
                    byte[] qualifierValueBytes,
                    int columnOffset,
                    int columnLength,
                    int valueOffset,
                    int valueLength,
                    long timestamp,
                    byte type) {
    this.row = row;
    this.rowLength = rowLength;
    this.family = family;
    this.qualifierValueBytes = qualifierValueBytes;
    this.columnOffset = columnOffset;
    this.columnLength = columnLength;
    this.valueOffset = valueOffset;
    this.valueLength = valueLength;
    this.timestamp = timestamp;
    this.type = type;
  }

  public RowColKeyValue(byte[]row, 
                        short rowLength,
                        byte[]family,  
                        byte[]qualifierValueBytes,  
                        int columnOffset,
                        int columnLength,
                        int valueOffset,
                        int valueLength,
                        long timestamp,
                        byte type) { 
    Init(row, rowLength, family, qualifierValueBytes, columnOffset, 
         columnLength, valueOffset, valueLength, timestamp, type);
  }

  public RowColKeyValue(byte[]row, 
                        short rowLength,
                        byte[]family,  
                        byte[]qualifierValueBytes,  
                        int columnOffset,
                        int columnLength,
                        int valueOffset,
                        int valueLength,
                        long timestamp) { 
    // Without an explicit type byte, the cell is marked as a Put.
    Init(row, rowLength, family, qualifierValueBytes, columnOffset, 
         columnLength, valueOffset, valueLength, timestamp, KeyValue.Type.Put.getCode());                                   
  }
   
  @Override
  public String toString() {
    return CellUtil.getCellKeyAsString(this);
  }

  @Override
  public boolean equals(Object other) {
    // Compares cell contents through CellComparator, so a different Cell implementation with the
    // same key and value can be equal to this one.
    return other instanceof Cell && org.apache.hadoop.hbase.CellComparator.equals(this, (Cell) other);
  }

  @Override
  public int hashCode() {
    // Ignoring mvcc costs nothing here, because this class always reports zero for it.
    return org.apache.hadoop.hbase.CellComparator.hashCodeIgnoreMvcc(this);
  }
}
