/*
 * Turns native row data from gets, scans, increments and puts into HBase Result objects by writing
 * every cell as a length-prefixed KeyValue into one byte array. Each converter makes two passes.
 * The first resolves column-family ids to names through the table, sums the exact byte size of all
 * cells and records where each family's columns and cells start. The second sorts the families by
 * name and writes their cells into an array of exactly that size. layoutKeyValue and
 * layoutUptoFamily write the bytes, and getKeySize checks all sizes before anything is written.
 */
package com.galvitor.fs;

import com.galvitor.fs.jni.MapRGet;
import com.galvitor.fs.jni.MapRIncrement;
import com.galvitor.fs.jni.MapRKeyValue;
import com.galvitor.fs.jni.MapRPut;
import com.galvitor.fs.jni.MapRResult;
import com.galvitor.fs.jni.MapRRowConstraint;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;

public class ResultConverter {

  /**
   * Links one family's slots in the native arrays to its resolved name, so families can be sorted
   * by name and still find their data: index is its position in the native family arrays,
   * columnPos and cellPos are the first column and cell slots that belong to it.
   */
  static class FamilyNameIdMap implements Comparable<FamilyNameIdMap> {
    byte[] name;
    int index;
    int columnPos;
    int cellPos;

    FamilyNameIdMap(int id, byte[] cfname, int columnPos, int cellPos) {
      this.index = id;
      this.name = cfname;
      this.columnPos = columnPos;
      this.cellPos = cellPos;
    }

    public int compareTo(FamilyNameIdMap that) {
      // Orders by the family name bytes, so sorting an array of these puts the families in byte
      // order of their names.
      return Bytes.compareTo(this.name, that.name);
    }

    public String toString() {
      return String.format(
          "%s => %d; %d; %d", Bytes.toString(name), index, columnPos, cellPos);
    }
  }

  public static Result createHBaseResult(MapRGet mget, MapRHTable htable) 
    throws IOException { 
    return ResultConverter.toHBaseResult(mget.getResult(), mget.getKey(), htable);
  }

  /**
   * Results come back in the order of each get's listIndex, not in input order. The array must be
   * non-empty, because element 0 is read before sorting, and timing is only taken when the
   * slow-ops threshold is positive.
   */
  public static Result[] createHBaseResult(MapRGet[] mgets, MapRHTable htable) 
    throws IOException { 
    long start = 0, end = 0;
    int thresh = MapRClientImpl.getSlowOpsThreshold();
    if (thresh > 0) {
      start = System.currentTimeMillis();
    }

    // The arena value stays with slot 0 rather than with the get that sat there: it is taken off
    // before sorting and set again on whichever get ends up first.
    long arenaAddr = mgets[0].getArena();
    mgets[0].setArena(0);
    Arrays.sort(mgets, new Comparator<MapRGet>() {
      @Override public int compare(MapRGet o1, MapRGet o2) {
	return ((o1.listIndex < o2.listIndex) ? -1 : (o1.listIndex == o2.listIndex) ? 0 : 1);
      }
    });
    mgets[0].setArena(arenaAddr);
    Result[] res = new Result[mgets.length];
    for (int i = 0; i < mgets.length; i++) {
      res[i] = ResultConverter.toHBaseResult(mgets[i].getResult(), mgets[i].getKey(), htable);
    }

    if (thresh > 0) {
      end = System.currentTimeMillis();
      long diff = end - start;
      // A conversion that takes exactly the threshold is already reported.
      if ((int)diff >= thresh) {
        System.err.println("createHbaseResult for table "+
                           htable.getInode().filename()+
                           " took " + diff + " ms");
      }
    }
    return res;
  }

  public static Result toHBaseResult(MapRResult mresult, MapRHTable htable) 
      throws IOException {
    // The row key is the first keyLength bytes of the buffer. The position is reset first because
    // reads from this buffer, including layoutKeyValue's, move it.
    byte[] key = new byte[mresult.keyLength];
    mresult.bbuf.position(0);
    mresult.bbuf.get(key);

    return toHBaseResult(mresult, key, htable);
  }

  //arrange the MapRResult data into a serialized buffer of KeyValues
  public static Result toHBaseResult(MapRResult mresult, byte[] key, MapRHTable htable)
      throws IOException {
    if (mresult == null || mresult.isEmpty()) {
      // need to return an empty Result object here
      return new Result((KeyValue [])null);
    }

    int cellPos = 0, columnPos = 0;
    int totalResultSize = 0;
    FamilyNameIdMap[] families = new FamilyNameIdMap[mresult.cfIds.length];
    long start = 0, end = 0;
    int thresh = MapRClientImpl.getSlowOpsThreshold();
    if (thresh > 0) {
      start = System.currentTimeMillis();
    }
    // Fixed bytes each cell costs besides its row key, family, qualifier and value; adding the
    // family, qualifier and value lengths gives a cell's exact size.
    int kBaseRowInfraSize = getBaseRowInfraSize(key.length);
    // First pass, in native family order. columnPos and cellPos run across all families, so a
    // family's starting slots are only known once every earlier family has been counted. Each
    // column adds one cell per version. Example: a 3-byte row key, family "cf", a 4-byte qualifier
    // and a 5-byte value with one version add 24+3+2+4+5 = 38 bytes.
    for (int f = 0; f < mresult.cfIds.length; f++) {
      try {
        byte[] cfname = Bytes.toBytes(htable.getFamilyName(mresult.cfIds[f]));
        int kBaseCFInfraSize = kBaseRowInfraSize + cfname.length;
        families[f] = new FamilyNameIdMap(f, cfname, columnPos, cellPos);
        for (int c = 0; c < mresult.cellsPerFamily[f]; c++) {
          int kBaseColumnInfraSize = kBaseCFInfraSize + mresult.columnLengths[columnPos];
          for (int v = 0; v < mresult.versions[columnPos]; v++) {
            totalResultSize += kBaseColumnInfraSize + mresult.valueLengths[cellPos];
            cellPos++;
          }
          columnPos++;
        }
      }  catch (IOException ioe) {
        // A family id the table cannot name fails the whole conversion, and the id goes into the
        // message.
        throw new IOException("Stale column family id=" + mresult.cfIds[f], ioe);
      }
    }

    // Second pass, in name order: each family jumps to the slots recorded for it. Example: if the
    // native order is family b with two single-version columns, then family a with one, a was
    // recorded at column 2 and cell 2 and b at 0 and 0. So a's cell is written first from slot 2,
    // then b's two cells from slot 0.
    Arrays.sort(families);
    cellPos = 0;
    columnPos = 0;
    int resultBufferOffset = 0;
    // Sized exactly by the first pass: each layout call advances resultBufferOffset by the amount
    // counted for that cell, so the array ends full.
    byte[] resultBuffer = new byte[totalResultSize];
    for (int f = 0; f < mresult.cfIds.length; f++) {
      int index = families[f].index;
      byte[] cfname = families[f].name;
      columnPos = families[f].columnPos;
      cellPos = families[f].cellPos;
      for (int c = 0; c < mresult.cellsPerFamily[index]; c++) {
        for (int v = 0; v < mresult.versions[columnPos]; v++) {
          resultBufferOffset = layoutKeyValue(
              mresult.bbuf, resultBuffer, resultBufferOffset, key, cfname,
              mresult.columnOffsets[columnPos], mresult.columnLengths[columnPos],
              mresult.valueOffsets[cellPos], mresult.valueLengths[cellPos],
              mresult.timestamps[cellPos]);
          cellPos++;
        }
        columnPos++;
      }
    }

    if (thresh > 0) {
      end = System.currentTimeMillis();
      long diff = end - start;
      if ((int)diff >= thresh) {
        System.err.println("toHbaseResult for table "+
                           htable.getInode().filename()+
                           " took " + diff + " ms");
      }
    }
    // The buffer holds the cells back to back, each preceded by its int total length as
    // layoutUptoFamily writes it.
    return new Result(new ImmutableBytesWritable(resultBuffer));
  }

  /**
   * Rebuilds the row an increment returned: one cell per incremented column, holding its new value
   * and stamped with the increment's single timestamp. A reply whose count of new values differs
   * from the requested column count is rejected before anything is built.
   */
  public static Result createHBaseResult(MapRIncrement incr, MapRHTable htable) 
    throws IOException {
    if (incr.newValues.length != incr.rowConstraint.numColumns) {
        throw new IOException(String.format(
                "Mistmatch in increment request (%d) and reply (%d).", 
                incr.rowConstraint.numColumns, incr.newValues.length));
    }

    int cellPos = 0;
    int totalResultSize = 0;
    MapRRowConstraint rc = incr.rowConstraint;
    int kBaseRowInfraSize = getBaseRowInfraSize(incr.key.length);
    FamilyNameIdMap[] families = new FamilyNameIdMap[rc.families.length];
    for (int f = 0; f < rc.families.length; f++) {
      try {
        byte[] cfname = Bytes.toBytes(htable.getFamilyName(rc.families[f]));
        int kBaseCFInfraSize = kBaseRowInfraSize + cfname.length;
        // An increment has one cell per column, so only cellPos is tracked; columnPos stays 0 and
        // is not read.
        families[f] = new FamilyNameIdMap(f, cfname, 0, cellPos);
        for (int c = 0; c < rc.columnsPerFamily[f]; c++) {
          // The value is counted as 8 bytes, the size of a long, on top of the fixed overhead,
          // family and qualifier.
          totalResultSize += kBaseCFInfraSize + rc.columns[cellPos].length + (Long.SIZE/Byte.SIZE);
          cellPos++;
        }
      }  catch (IOException ioe) {
        throw new IOException("Stale column family id=" + rc.families[f], ioe);
      }
       
    }

    Arrays.sort(families);
    cellPos = 0;
    int resultBufferOffset = 0;
    byte[] resultBuffer = new byte[totalResultSize];
    for (int f = 0; f < rc.numFamilies; f++) {
      int index = families[f].index;
      byte[] family = families[f].name;
      cellPos = families[f].cellPos;
      for (int c = 0; c < rc.columnsPerFamily[index]; c++) {
        byte[] qualifier = rc.columns[cellPos];
        byte[] value = Bytes.toBytes(incr.newValues[cellPos]);
        resultBufferOffset = layoutKeyValue(resultBuffer, resultBufferOffset,
            incr.key, family, qualifier, value, incr.timestamp);
        cellPos++;
      }
    }

    return new Result(new ImmutableBytesWritable(resultBuffer));
  }

  /**
   * Echoes a put back as a Result. Each cell's qualifier is read from the cell's own buffer at its
   * column offset and its value from getValue, and all cells share the put's rowTimeStamp. A null
   * put, a put without key values or one with zero cells yields an empty Result.
   */
  public static Result toHBaseResult(MapRPut mput, MapRHTable htable) throws IOException {
    if (mput == null || mput.getKeyValues() == null || mput.numCells == 0) {
      // need to return an empty Result object here
      return new Result((KeyValue [])null);
    }

    int cellPos = 0;
    int totalResultSize = 0;
    MapRKeyValue[] mcells = mput.getKeyValues();
    int kBaseRowInfraSize = getBaseRowInfraSize(mput.key.length);
    FamilyNameIdMap[] families = new FamilyNameIdMap[mput.families.length];
    for (int f = 0; f < mput.families.length; f++) {
      try {
        byte[] cfname = Bytes.toBytes(htable.getFamilyName(mput.families[f]));
        int kBaseCFInfraSize = kBaseRowInfraSize + cfname.length;
        // cellPos indexes the flat cell array, which holds the families' cells back to back in
        // native order.
        families[f] = new FamilyNameIdMap(f, cfname, 0, cellPos);
        for (int c = 0; c < mput.cellsPerFamily[f]; c++) {
          totalResultSize += kBaseCFInfraSize + mcells[cellPos].getColumnLength() +
          mcells[cellPos].getValue().length;
          cellPos++;
        }
      }  catch (IOException ioe) {
        throw new IOException("Stale column family id=" + mput.families[f], ioe);
      }
       
    }
    Arrays.sort(families);
    cellPos = 0;
    int resultBufferOffset = 0;
    byte[] resultBuffer = new byte[totalResultSize];
    for (int f = 0; f < mput.numFamilies; f++) {
      int index = families[f].index;
      byte[] family = families[f].name;
      cellPos = families[f].cellPos;
      for (int c = 0; c < mput.cellsPerFamily[index]; c++) {
        MapRKeyValue mcell = mcells[cellPos];
        resultBufferOffset = layoutKeyValue(
            resultBuffer, resultBufferOffset,
            mput.key, 0, mput.key.length, 
            family, 0, family.length, 
            mcell.getBuffer(), mcell.getColumnOffset(), mcell.getColumnLength(),
            mcell.getValue(), 0, mcell.getValue().length, mput.rowTimeStamp);
        cellPos++;
      }
    }

    return new Result(new ImmutableBytesWritable(resultBuffer));
  }

  /**
   * Array form that treats a null family, qualifier or value as zero bytes; the row key must be
   * non-null, because its length is read directly.
   */
  private static int layoutKeyValue(
      byte[] resultBuffer, int resultBufferOffset,
      byte[] rowkey, byte[] family, byte[] qualifier, byte[] value,
      long timestamp) {
    return layoutKeyValue(resultBuffer, resultBufferOffset,
        rowkey, 0, rowkey.length, family, 0, 
        family == null ? 0 : family.length,
            qualifier, 0, 
            qualifier == null ? 0 : qualifier.length,
                value, 0, value == null ? 0 : value.length,
                    timestamp);
  }

  /**
   * Writes one whole cell at resultBufferOffset and returns the offset just past it: the head and
   * family from layoutUptoFamily, then the qualifier, the 8-byte timestamp, the type byte and the
   * value. A zero-length part writes nothing but is still counted in the lengths.
   */
  private static int layoutKeyValue(
      byte[] resultBuffer, int resultBufferOffset,
      byte[] rowKey, int rowKeyOffset, int rowKeyLen, 
      byte[] family, int familyOffset, int familyLen,
      byte[] qualifier, int qualifierOffset, int qualifierLen,
      byte[] value, int valueOffset, int valueLen,
      long timestamp) {
    int pos = layoutUptoFamily(resultBuffer, resultBufferOffset,
        rowKey, rowKeyOffset, rowKeyLen, family, familyOffset, familyLen,
	qualifierLen, valueLen);
    if (qualifierLen > 0)
      pos = Bytes.putBytes(resultBuffer, pos, 
          qualifier, qualifierOffset, qualifierLen);
    pos = Bytes.putLong(resultBuffer, pos, timestamp);
    // Every cell is marked as a Put, whatever operation produced it.
    pos = Bytes.putByte(resultBuffer, pos, KeyValue.Type.Put.getCode());
    if (valueLen > 0)
      pos = Bytes.putBytes(resultBuffer, pos, value, valueOffset, valueLen);
    return pos;
  }
  /**
   * Same null handling as the array form, but the qualifier and value come from the native
   * ByteBuffer at absolute offsets.
   */
  private static int layoutKeyValue(ByteBuffer byteBuffer,
      byte[] resultBuffer, int resultBufferOffset,
      byte[] rowKey, byte[] family, 
      int qualifierOffset, int qualifierLen, 
      int valueOffset, int valueLen,
      long timestamp) {
    return layoutKeyValue(byteBuffer, resultBuffer, resultBufferOffset,
            rowKey, 0, rowKey.length, family, 0, 
            family == null ? 0 : family.length,
                qualifierOffset, qualifierLen,
                    valueOffset, valueLen, timestamp);
  }

  /**
   * Each copy sets the buffer's position before reading, so a call does not depend on where the
   * previous one left it. The buffer's position is left moved afterwards.
   */
  private static int layoutKeyValue(ByteBuffer byteBuffer,
      byte[] resultBuffer, int resultBufferOffset,
      byte[] rowKey, int rowKeyOffset, int rowKeyLen, 
      byte[] family, int familyOffset, int familyLen,
      int qualifierOffset, int qualifierLen, 
      int valueOffset, int valueLen,
      long timestamp) {
    int pos = layoutUptoFamily(resultBuffer, resultBufferOffset,
        rowKey, rowKeyOffset, rowKeyLen, family, familyOffset, familyLen,
	qualifierLen, valueLen);
    if (qualifierLen != 0) {
      byteBuffer.position(qualifierOffset);
      byteBuffer.get(resultBuffer, pos, qualifierLen);
      pos += qualifierLen;
    }

    pos = Bytes.putLong(resultBuffer, pos, timestamp);
    pos = Bytes.putByte(resultBuffer, pos, KeyValue.Type.Put.getCode());
    if (valueLen > 0) {
      byteBuffer.position(valueOffset);
      byteBuffer.get(resultBuffer, pos, valueLen);
      pos += valueLen;
    }
    return pos;
  }

  /**
   * Writes the fixed head of a cell and returns the position where the qualifier goes. The head is
   * the total, key and value lengths as ints, the row length as a short, the row bytes, the family
   * length as one byte and the family bytes. getKeySize runs first, so an oversized part throws
   * before any byte is written.
   */
  private static int layoutUptoFamily(byte[] resultBuffer, 
      int resultBufferOffset,
      byte[] rowKey, int rowKeyOffset, int rowKeyLen, 
      byte[] family, int familyOffset, int familyLen,
      int qualifierLen, int valueLen) {
    int keyLength       = getKeySize(rowKeyLen, familyLen, qualifierLen, valueLen);
    // Example: a 3-byte row, 2-byte family, 4-byte qualifier and 5-byte value give keyLength
    // 2+3+1+2+4+9 = 21 (9 for timestamp and type) and keyValueLength 8+21+5 = 34. With the leading
    // 4-byte length the cell takes 38 bytes, the same as 24+3+2+4+5.
    int keyValueLength  = KeyValue.KEYVALUE_INFRASTRUCTURE_SIZE + keyLength + valueLen;

    int pos = resultBufferOffset;
    pos = Bytes.putInt(resultBuffer, pos, keyValueLength);
    pos = Bytes.putInt(resultBuffer, pos, keyLength);
    pos = Bytes.putInt(resultBuffer, pos, valueLen);
    // The masks only narrow the types; getKeySize has already rejected lengths that would not fit
    // them.
    pos = Bytes.putShort(resultBuffer, pos, (short)(rowKeyLen & 0xffff));
    pos = Bytes.putBytes(resultBuffer, pos, rowKey, rowKeyOffset, rowKeyLen);
    pos = Bytes.putByte(resultBuffer, pos, (byte) (familyLen & 0xff));
    if (familyLen != 0)
      pos = Bytes.putBytes(resultBuffer, pos, family, familyOffset, familyLen);
    return pos;
  }

  // per-cell overhead in the result buffer, excluding family, qualifier and value bytes
  private static int getBaseRowInfraSize(int rowKeyLength) {
    // 24 is three 4-byte ints (total, key and value lengths) plus a 2-byte row length, a 1-byte
    // family length, an 8-byte timestamp and a 1-byte type, which is everything the layout methods
    // write besides the variable parts.
    return 24 + rowKeyLength;
  }

  /**
   * Returns the byte length of the key part. It throws IllegalArgumentException when the row
   * exceeds 32767 bytes, when the family exceeds 127 bytes, or when the qualifier together with
   * the row and family would overflow an int.
   */
  private static int getKeySize(int rowKeyLen, int familyLen, int qualifierLen, int valueLen) {
    // KeyValue keys are of the format <keylen><vallen><keydata><valuedata>
    // where keydata is rowkey, family, qualifier, timestamp, optype
    // Here we calculate the size of keydata.
    if (rowKeyLen > Short.MAX_VALUE) {
      illegalArgument("Row size %d > %d", rowKeyLen, Short.MAX_VALUE);
    } else if (familyLen > Byte.MAX_VALUE) {
      illegalArgument("Column family size %d > %d", familyLen, Byte.MAX_VALUE);
    } else if (qualifierLen > (Integer.MAX_VALUE - (rowKeyLen + familyLen))) {
      illegalArgument("Qualifier size %d > %d", qualifierLen, Integer.MAX_VALUE);
    } else if (valueLen > Integer.MAX_VALUE) {
      illegalArgument("Value size %d > %d", valueLen, Integer.MAX_VALUE);
    }
    // Key is row len, row, family len, family, qualifier, optype, timestamp
    long keylength = (long)
    Bytes.SIZEOF_SHORT     // row len length
    + rowKeyLen 
    + 1                    // family length
    + familyLen
    + qualifierLen
    + KeyValue.TIMESTAMP_TYPE_SIZE; // timestamp + type
    // The sum is taken in long, so a key longer than Integer.MAX_VALUE is caught here instead of
    // wrapping to a negative int.
    if (keylength > Integer.MAX_VALUE) {
      illegalArgument("Key size %d > %d", keylength, Integer.MAX_VALUE);
    }
    return (int) keylength;
  }

  /**
   * Always throws, so the size check in getKeySize stops there and no size is returned.
   */
  protected static void illegalArgument(String format, Object... args) {
    throw new IllegalArgumentException(String.format(format, args));
  }
}
