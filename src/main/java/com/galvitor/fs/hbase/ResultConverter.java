/*
 * Converts native MapR reply objects for gets, scans, increments and puts into HBase Result
 * objects. For read replies it walks flat per-column and per-cell arrays twice: first to resolve
 * each family id to a name and record where that family's columns and cells begin, then, after
 * sorting families by name, to build cells in family-name order from offsets into the reply's
 * shared buffer. For increments and puts a sizing pass computes the exact byte count, then each
 * cell is serialized into one new array in KeyValue layout and wrapped by a KeyValue. When the
 * slow-ops threshold is positive, read conversions are timed and slow ones are printed to standard
 * error.
 */
package com.galvitor.fs.hbase;

import com.galvitor.fs.MapRClientImpl;
import com.galvitor.fs.MapRHTable;
import com.galvitor.fs.jni.MapRGet;
import com.galvitor.fs.jni.MapRIncrement;
import com.galvitor.fs.jni.MapRKeyValue;
import com.galvitor.fs.jni.MapRPut;
import com.galvitor.fs.jni.MapRResult;
import com.galvitor.fs.jni.MapRRowConstraint;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;

public class ResultConverter {
  /**
   * Describes one column family of a reply: its slot in the reply's own family order (index), its
   * name, and the first indexes it owns in the per-column and per-cell arrays, so families can be
   * reordered by name and still find their slices.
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
      // Families sort by lexicographic byte comparison of their names, which is the order in which
      // their cells are emitted.
      return Bytes.compareTo(this.name, that.name);
    }

    @Override
    public String toString() {
      return String.format("%s => %d; %d; %d", Bytes.toString(name), index,
          columnPos, cellPos);
    }
  }

  /**
   * Every cell gets the request's key as its row, and family names are resolved through the table.
   */
  public static Result createHBaseResult(MapRGet mget, MapRHTable htable)
      throws IOException {
    byte[] key = mget.getKey();
    return toHBaseResult(mget.getResult(), key, key.length, htable, null);
  }

  /**
   * Sorts the caller's array in place by listIndex, so results come back in listIndex order; at
   * least one get is required because mgets[0] is read unconditionally.
   */
  public static Result[] createHBaseResult(MapRGet[] mgets, MapRHTable htable)
      throws IOException {
    long start=0, end=0;
    int thresh = MapRClientImpl.getSlowOpsThreshold();
    if(thresh > 0) {  
      start = System.currentTimeMillis();
    }
    // The arena address is taken from whichever get is first before sorting, cleared there, and
    // set again on whichever get is first after sorting, so it stays on the element at index 0.
    final long arenaAddr = mgets[0].getArena();
    /* Reset the arena to 0 before sorting */
    mgets[0].setArena(0);
    Arrays.sort(mgets, new Comparator<MapRGet>() {
      @Override
      public int compare(MapRGet o1, MapRGet o2) {
        return o1.listIndex < o2.listIndex ? -1 : (o1.listIndex == o2.listIndex ? 0 : 1);
      }
    });
    /* Restore the arena */
    mgets[0].setArena(arenaAddr);
    Result[] res = new Result[mgets.length];
    for (int i=0; i < mgets.length; i++) {
      byte[] key = mgets[i].getKey();
      res[i] = toHBaseResult(mgets[i].getResult(), key, key.length, htable, null); 
    }
    if(thresh > 0) {  
      end = System.currentTimeMillis();
      long diff = end-start;
      // Elapsed milliseconds are compared against the threshold, so a threshold of 50 reports any
      // batch taking 50 ms or more.
      if((int)diff >= thresh) {
        System.err.println("createHbaseResult for table "+htable.getInode().filename()+" took "+diff+" ms");
      }
    }
  
    return res;
  }

  public static Result toHBaseResult(MapRResult mresult,
      MapRHTable htable,
      Map<Integer, String> familyIdMap)
      throws IOException {
    // Passes the result's own bufBytes as the row array along with its keyLength, for callers such
    // as scanners that have no separate key.
    return toHBaseResult(mresult, mresult.bufBytes, mresult.keyLength, htable, familyIdMap);
  }

  public static Result toHBaseResult(MapRResult mresult,
      byte[] key,
      int keyLength,
      MapRHTable htable,
      Map<Integer, String> familyIdMap)
      throws IOException {

    // A null or empty reply becomes a Result with no cells rather than an error.
    if (mresult == null || mresult.isEmpty()) {
      return new Result(new KeyValue[] {});
    }
    long start=0, end=0;
    int thresh = MapRClientImpl.getSlowOpsThreshold();
    if(thresh > 0) {  
      start = System.currentTimeMillis();
    }
    int cellPos = 0;
    int columnPos = 0;
    int totalResultSize = 0;
    // First pass: with cellsPerFamily {2,1} and versions {3,1,2}, family 0 starts at column 0 and
    // cell 0; its two columns add 3+1 cells, so family 1 starts at column 2 and cell 4, and
    // cellPos ends at 6, the total cell count.
    FamilyNameIdMap[] families = new FamilyNameIdMap[mresult.cfIds.length];
    for (int f = 0; f < mresult.cfIds.length; f++) {
      try {
        byte[] cfname;
        // The table takes precedence; only when it is null is familyIdMap consulted, so one of the
        // two must be supplied.
        if (htable != null) {
          cfname = Bytes.toBytes(htable.getFamilyName(mresult.cfIds[f]));
        } else {
          cfname = Bytes.toBytes(familyIdMap.get(mresult.cfIds[f]));
        }

        families[f] = new FamilyNameIdMap(f, cfname, columnPos, cellPos);
        for (int c = 0; c < mresult.cellsPerFamily[f]; c++) {
          cellPos += mresult.versions[columnPos];
          columnPos++;
        }
      } catch (IOException ioe) {
        throw new IOException("Stale column family id="
            + mresult.cfIds[f],
            ioe);
      }
    }

    // Sorting moves entries, so index is kept to read cellsPerFamily in the reply's original slot.
    Arrays.sort(families);

    // cellPos at this point is the total cell count from the first pass, used as the list's
    // initial capacity.
    List<Cell> kvs = new ArrayList<Cell>(cellPos);
    cellPos = 0;
    columnPos = 0;
    for (int f = 0; f < mresult.cfIds.length; f++) {
      int index = families[f].index;
      byte[] cfname = families[f].name;
      columnPos = families[f].columnPos;
      cellPos = families[f].cellPos;

      // Columns of one family are consecutive, and each column owns versions[columnPos]
      // consecutive cells, so cellPos advances per version and columnPos per column.
      for (int c = 0; c < mresult.cellsPerFamily[index]; c++) {
        for (int v = 0; v < mresult.versions[columnPos]; v++) {
          kvs.add(new RowColKeyValue(
              key, (short) keyLength,
              cfname,
              mresult.bufBytes,
              mresult.columnOffsets[columnPos],
              mresult.columnLengths[columnPos],
              mresult.valueOffsets[cellPos],
              mresult.valueLengths[cellPos],
              mresult.timestamps[cellPos]));
          cellPos++;
        }
        columnPos++;
      }
    }
    if(thresh > 0) {  
      end = System.currentTimeMillis();
      long diff = end-start;
      if((int)diff >= thresh) {
        if(htable != null) {
          System.err.println("toHbaseResult for table "+htable.getInode().filename()+" took "+diff+" ms");
        }
        else {
          System.err.println("toHbaseResult took "+diff+" ms");
        }
      }
    }
    return Result.create(kvs);
  }

  public static Result createHBaseResult(
      MapRIncrement incr,
      MapRHTable htable)
      throws IOException {
    // The reply must carry exactly one new value per requested column, since both arrays are
    // indexed by the same cell position.
    if (incr.newValues.length != incr.rowConstraint.numColumns) {
      throw new IOException(
          String.format("Mistmatch in increment request (%d) and reply (%d).",
              incr.rowConstraint.numColumns,
              incr.newValues.length));
    }

    int cellPos = 0;
    int totalResultSize = 0;
    MapRRowConstraint rc = incr.rowConstraint;
    int kBaseRowInfraSize = getBaseRowInfraSize(incr.key.length);
    FamilyNameIdMap[] families = new FamilyNameIdMap[rc.families.length];
    // Sizing pass: with a 3-byte row, family "cf" and qualifier "q", each cell needs 24 + 3 + 2 +
    // 1 + 8 = 38 bytes, the 8 being the long counter value.
    for (int f = 0; f < rc.families.length; f++) {
      try {
        byte[] cfname = Bytes.toBytes(htable.getFamilyName(rc.families[f]));
        int kBaseCFInfraSize = kBaseRowInfraSize + cfname.length;
        families[f] = new FamilyNameIdMap(f, cfname, 0, cellPos);
        for (int c = 0; c < rc.columnsPerFamily[f]; c++) {
          totalResultSize += (kBaseCFInfraSize + rc.columns[cellPos].length + Bytes.SIZEOF_LONG); // long value
          cellPos++;
        }
      } catch (IOException ioe) {
        throw new IOException(
            "Stale column family id=" + rc.families[f], ioe);
      }
    }

    // Families are emitted in name order while cellPos is reset to each family's recorded start in
    // rc.columns and incr.newValues.
    Arrays.sort(families);
    cellPos = 0;
    int resultBufferOffset = 0;
    byte[] resultBuffer = new byte[totalResultSize];
    List<KeyValue> kvs = new ArrayList<KeyValue>();

    for (int f = 0; f < rc.numFamilies; f++) {
      int index = families[f].index;
      byte[] family = families[f].name;
      cellPos = families[f].cellPos;

      for (int c = 0; c < rc.columnsPerFamily[index]; c++) {
        byte[] qualifier = rc.columns[cellPos];
        // Each counter is stored as its 8-byte big-endian long encoding.
        byte[] value = Bytes.toBytes(incr.newValues[cellPos]);
        int newOffset = layoutKeyValue(
            resultBuffer,
            resultBufferOffset,
            incr.key,
            family,
            qualifier,
            value,
            incr.timestamp);

        // Skipping the leading 4-byte total length makes the KeyValue begin at its key-length
        // field; the remaining span up to newOffset is exactly the length that leading field
        // holds.
        resultBufferOffset += Bytes.SIZEOF_INT;
        kvs.add(new KeyValue(resultBuffer,
            resultBufferOffset,
            newOffset - resultBufferOffset));
        resultBufferOffset = newOffset;
        cellPos++;
      }
    }

    return new Result(kvs);
  }

  public static Result toHBaseResult(MapRPut mput, MapRHTable htable)
      throws IOException {
    // A null put, missing cells or zero cells all yield an empty Result.
    if (mput == null || mput.getKeyValues() == null || mput.numCells == 0) {
      return new Result(new KeyValue[] {});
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
        families[f] = new FamilyNameIdMap(f, cfname, 0, cellPos);
        // Unlike the increment path, a put cell's value length is taken from the cell itself
        // instead of a fixed 8 bytes.
        for (int c = 0; c < mput.cellsPerFamily[f]; c++) {
          totalResultSize += (kBaseCFInfraSize
              + mcells[cellPos].getColumnLength()
              + mcells[cellPos].getValue().length);
          cellPos++;
        }
      } catch (IOException ioe) {
        throw new IOException(
            "Stale column family id=" + mput.families[f], ioe);
      }
    }

    Arrays.sort(families);
    cellPos = 0;
    int resultBufferOffset = 0;
    byte[] resultBuffer = new byte[totalResultSize];
    List<KeyValue> kvs = new ArrayList<KeyValue>();

    for (int f = 0; f < mput.numFamilies; f++) {
      int index = families[f].index;
      byte[] family = families[f].name;
      cellPos = families[f].cellPos;

      for (int c = 0; c < mput.cellsPerFamily[index]; c++) {
        MapRKeyValue mcell = mcells[cellPos];
        // The qualifier is copied from the cell's shared buffer at its column offset, the value is
        // copied whole, and every cell gets the row's timestamp.
        int newOffset = layoutKeyValue(
            resultBuffer,
            resultBufferOffset,
            mput.key,
            0, // row offset
            mput.key.length,
            family,
            0, // family offset
            family.length,
            mcell.getBuffer(),
            mcell.getColumnOffset(),
            mcell.getColumnLength(),
            mcell.getValue(),
            0, // value offset
            mcell.getValue().length,
            mput.rowTimeStamp);

        resultBufferOffset += Bytes.SIZEOF_INT; // skip the leading total length field
        kvs.add(new KeyValue(resultBuffer,
            resultBufferOffset,
            newOffset - resultBufferOffset));
        resultBufferOffset = newOffset;
        cellPos++;
      }
    }

    return new Result(kvs);
  }

  /**
   * Treats a null family, qualifier or value as zero length; the row key must be non-null because
   * its length is read directly.
   */
  private static int layoutKeyValue(
      byte[] resultBuffer,
      int resultBufferOffset,
      byte[] rowkey,
      byte[] family,
      byte[] qualifier,
      byte[] value,
      long timestamp) {
    return layoutKeyValue(
        resultBuffer,
        resultBufferOffset,
        rowkey,
        0, // rowkeyoffset
        rowkey.length,
        family,
        0, // family offset
        family == null ? 0 : family.length,
        qualifier,
        0, // qualifier offset
        qualifier == null ? 0 : qualifier.length,
        value,
        0, // value offset
        value == null ? 0 : value.length,
        timestamp);

  }

  /**
   * Writes one complete cell at resultBufferOffset and returns the offset just past it; the caller
   * must have sized the buffer, as the sizing passes above do, or Bytes.putBytes will overrun it.
   */
  private static int layoutKeyValue(byte[] resultBuffer,
      int resultBufferOffset,
      byte[] rowKey,
      int rowKeyOffset,
      int rowKeyLen,
      byte[] family,
      int familyOffset,
      int familyLen,
      byte[] qualifier,
      int qualifierOffset,
      int qualifierLen,
      byte[] value,
      int valueOffset,
      int valueLen,
      long timestamp) {

    // NOTE: keep in sync with the version below that
    //       takes a ByteBuffer.
    int pos = layoutUptoFamily(
        resultBuffer,
        resultBufferOffset,
        rowKey,
        rowKeyOffset,
        rowKeyLen,
        family,
        familyOffset,
        familyLen,
        qualifierLen,
        valueLen);

    if (qualifierLen > 0) {
      pos = Bytes.putBytes(resultBuffer,
          pos,
          qualifier,
          qualifierOffset,
          qualifierLen);
    }
    // After the qualifier come the 8-byte timestamp and a single type byte, always the Put code,
    // then the value.
    pos = Bytes.putLong(resultBuffer, pos, timestamp);
    pos = Bytes.putByte(resultBuffer, pos, KeyValue.Type.Put.getCode());
    if (valueLen > 0) {
      pos = Bytes.putBytes(resultBuffer, pos, value, valueOffset, valueLen);
    }
    return pos;
  }

  /**
   * Variant that reads the qualifier and value from a ByteBuffer at absolute offsets instead of
   * from arrays.
   */
  private static int layoutKeyValue(ByteBuffer byteBuffer,
      byte[] resultBuffer,
      int resultBufferOffset,
      byte[] rowKey,
      byte[] family,
      int qualifierOffset,
      int qualifierLen,
      int valueOffset,
      int valueLen,
      long timestamp) {
    return layoutKeyValue(
        byteBuffer,
        resultBuffer,
        resultBufferOffset,
        rowKey,
        0, // rowkeyoffset
        rowKey.length,
        family,
        0, // family offset
        family == null ? 0 : family.length,
        qualifierOffset,
        qualifierLen,
        valueOffset,
        valueLen,
        timestamp);
  }

  private static int layoutKeyValue(ByteBuffer byteBuffer,
      byte[] resultBuffer,
      int resultBufferOffset,
      byte[] rowKey,
      int rowKeyOffset,
      int rowKeyLen,
      byte[] family,
      int familyOffset,
      int familyLen,
      int qualifierOffset,
      int qualifierLen,
      int valueOffset,
      int valueLen,
      long timestamp) {
    // NOTE: keep in sync with the version above that takes byte[]
    int pos = layoutUptoFamily(
        resultBuffer,
        resultBufferOffset,
        rowKey,
        rowKeyOffset,
        rowKeyLen,
        family,
        familyOffset,
        familyLen,
        qualifierLen,
        valueLen);
    if (qualifierLen != 0) {
      // Setting the position changes the caller's ByteBuffer state, and the bulk get advances it
      // again, so after this call it rests just past the last bytes copied.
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
   * Writes the header part of a cell: total length, key length, value length, 2-byte row length,
   * row, 1-byte family length and family. For a 3-byte row, 2-byte family, 1-byte qualifier and
   * 8-byte value, the key length is 12 + 3 + 2 + 1 = 18 and the total length is 8 + 18 + 8 = 34.
   */
  private static int layoutUptoFamily(byte[] resultBuffer,
      int resultBufferOffset,
      byte[] rowKey,
      int rowKeyOffset,
      int rowKeyLen,
      byte[] family,
      int familyOffset,
      int familyLen,
      int qualifierLen,
      int valueLen) {

    int pos = resultBufferOffset;
    int keyLength = getKeySize(rowKeyLen, familyLen, qualifierLen, valueLen);
    int keyValueLength = KeyValue.KEYVALUE_INFRASTRUCTURE_SIZE + keyLength + valueLen;
    pos = Bytes.putInt(resultBuffer, pos, keyValueLength);
    pos = Bytes.putInt(resultBuffer, pos, keyLength);
    pos = Bytes.putInt(resultBuffer, pos, valueLen);
    // getKeySize has already rejected rows longer than Short.MAX_VALUE, so the 16-bit mask and
    // narrowing keep the true length.
    short rowLength = (short) (rowKeyLen & 0xffff);
    pos = Bytes.putShort(resultBuffer, pos, rowLength);
    pos = Bytes.putBytes(resultBuffer, pos, rowKey, rowKeyOffset, rowKeyLen);
    pos = Bytes.putByte(resultBuffer, pos, (byte) (familyLen & 0xff));
    if (familyLen != 0) {
      pos = Bytes.putBytes(resultBuffer, pos, family, familyOffset, familyLen);
    }
    return pos;
  }

  /**
   * Fixed bytes per cell besides family, qualifier and value: 4 + 4 + 4 + 2 + 1 + 8 + 1 = 24, plus
   * the row length.
   */
  private static int getBaseRowInfraSize(int rowKeyLength) {
    // kv length ( 4) + key length ( 4) + value length ( 4) +
    // row length (+ 2) +          rowkey ( n)                +
    // family length (+ 1) +       timestamp (+ 8) + type    (+ 1)
    return
        4 + 4 + 4 +
            2 + rowKeyLength +
            1 + /* column_family_length */
            8 + /* timestamp */
            1 /* KeyValue.Type.Put.getCode() */;
  }

  /**
   * Checks each length against what its length field or an int can hold, then returns the key
   * length: 12 fixed bytes plus row, family and qualifier.
   */
  private static int getKeySize(int rowKeyLen,
      int familyLen,
      int qualifierLen,
      int valueLen) {

    // illegalArgument always throws, so only the first failing check is reported.
    if (rowKeyLen > Short.MAX_VALUE) {
      illegalArgument("Row size %d > %d", rowKeyLen, Short.MAX_VALUE);
    } else if (familyLen > Byte.MAX_VALUE) {
      illegalArgument("Column family size %d > %d",
          familyLen,
          Byte.MAX_VALUE);
    } else if (qualifierLen > Integer.MAX_VALUE - (rowKeyLen + familyLen)) {
      // we don't have room for the qualifier
      illegalArgument("Qualifier size %d > %d",
          qualifierLen,
          Integer.MAX_VALUE);
    } else if (valueLen > Integer.MAX_VALUE - 1 /* type field */) {
      // we don't have room for the value
      illegalArgument("Value size %d > %d",
          valueLen,
          Integer.MAX_VALUE - 1 /* type field */);
    }

    // The sum is computed as a long so that a key longer than Integer.MAX_VALUE is caught before
    // it is narrowed.
    long keySize = (
        2 // row
            + 1 // family
            + 8 // timestamp
            + 1 // type
        ) + rowKeyLen + familyLen + qualifierLen;

    if (keySize > Integer.MAX_VALUE) {
      illegalArgument("Key size %d > %d", keySize, Integer.MAX_VALUE);
    }

    return (int) keySize;
  }

  /**
   * Never returns normally; it formats the message and throws IllegalArgumentException, which
   * callers of the layout methods receive unchecked.
   */
  protected static void illegalArgument(String format, Object... args)  {
    throw new IllegalArgumentException(String.format(format, args));
  }
}
