/*
 * Converts HBase Put, Append and Delete operations into MapRPut records for a MapRHTable, grouping
 * each row's cells by numeric family id and, within each column, by timestamp. Every public entry
 * point reads the table id from an operation attribute and picks a type code. It then hands off to
 * createMapRPut, which fills the record's counts, family and cell arrays and byte total. Passing a
 * callback queue selects a different type code and requires a request object; the two-argument
 * overloads pass neither.
 */
package com.galvitor.fs.hbase;

import com.galvitor.baseutils.BinaryString;
import com.galvitor.fs.MapRHTable;
import com.galvitor.fs.jni.MapRCallBackQueue;
import com.galvitor.fs.jni.MapRKeyValue;
import com.galvitor.fs.jni.MapRPut;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Append;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.OperationWithAttributes;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.regionserver.NoSuchColumnFamilyException;
import org.apache.hadoop.hbase.util.Bytes;

public class PutConverter {

  public static MapRPut toMapRPut(Delete delete, MapRHTable mtable)
  throws IOException {
    return PutConverter.toMapRPut(delete, mtable, null, null);
  }

  /**
   * An empty family map means the whole row is deleted, so no cells are produced. Otherwise
   * deleteCell is passed as true, so delete-typed cells get marked as column deletes. Each case
   * has its own type code, switched when a callback queue is given.
   */
  public static MapRPut toMapRPut(Delete delete, MapRHTable mtable,
      Object request, MapRCallBackQueue cbq)
  throws IOException {
    byte[] tableUuid = getTableUUID(delete);
    Map<byte[], List<KeyValue>> familyMap = delete.getFamilyMap();
    if (familyMap.size() == 0) {
      // Whole-row delete
      byte type = 17;
      if (cbq != null) {
        type = 19;
      }
      return PutConverter.createMapRPut(delete.getRow(), tableUuid, familyMap,
              type, delete.getTimeStamp(), mtable, false, false, request, cbq);
    }
    // Family/column delete
    byte type = 20;
    if (cbq != null) {
        type = 25;
    }
    return PutConverter.createMapRPut(delete.getRow(), tableUuid, familyMap,
        type, delete.getTimeStamp(), mtable, false, true, request, cbq);
  }

  public static MapRPut toMapRPut(Append append, MapRHTable mtable)
  throws IOException {
    return PutConverter.toMapRPut(append, mtable, null, null);
  }

  public static MapRPut toMapRPut(Append append, MapRHTable mtable,
      Object request, MapRCallBackQueue cbq)
  throws IOException {
    byte[] tableUuid = getTableUUID(append);
    // Appends and puts use the same codes: 0 without a callback queue, 2 with one.
    byte type = 0;
    if (cbq != null) {
      type = (byte) 2;
    }
    return PutConverter.createMapRPut(append.getRow(), tableUuid,
              append.getFamilyMap(), type, append.getTimeStamp(), mtable, false, false, request, cbq);
  }

  public static MapRPut toMapRPut(Put put, MapRHTable mtable)
  throws IOException {
    return PutConverter.toMapRPut(put, mtable, null, null);
  }

  public static MapRPut toMapRPut(Put put, MapRHTable mtable, Object request, MapRCallBackQueue cbq)
  throws IOException {
    byte[] tableUuid = getTableUUID(put);
    byte type = 0;
    if (cbq != null) {
      type = (byte) 2;
    }
    return PutConverter.createMapRPut(put.getRow(), tableUuid, put.getFamilyMap(), type,
            put.getTimeStamp(), mtable, false, false, request, cbq);
  }

  /**
   * For cells the caller has already sorted, so createMapRPut skips sorting; no table id, type 0
   * and a zero row timestamp are passed.
   */
  public static MapRPut sortedKeyValuesToMapRPut(byte[] key,
      Map<byte[], List<KeyValue>> familyMap, MapRHTable mtable)
  throws IOException {
    return PutConverter.createMapRPut(key ,null, familyMap, (byte) 0, 0, mtable, true, false, null, null);
  }

  /**
   * Builds the record in two passes. The first resolves family names to ids and counts families
   * and cells; the second sizes the arrays from those counts and fills them in ascending family id
   * order. Cells sharing a column and timestamp collapse to one, so the cell array may be trimmed
   * at the end.
   */
  public static MapRPut createMapRPut(byte[] key, byte[] tableUuid,
      Map<byte[], List<KeyValue>> familyMap,
      byte type, long rowTimeStamp, MapRHTable mtable, boolean sortedCells, boolean deleteCell,
      Object request, MapRCallBackQueue cbq)
  throws IOException, NoSuchColumnFamilyException {
    int id = 0;
    // A buffered put needs the request object to pair with the queue, and this is checked before
    // anything is built.
    if (cbq != null && request == null) {
      throw new IOException("This put is specified as buffered put " +
        "with a callback queue, however, the requested put object is missing.");
    }
    MapRPut mrput = new MapRPut(request, cbq);

    mrput.numFamilies = 0;
    mrput.numCells = 0;
    mrput.type = type;
    mrput.rowTimeStamp = rowTimeStamp;

    Map<Integer, List<KeyValue>> familyIdMap = new TreeMap<Integer, List<KeyValue>>();
    for (Map.Entry<byte[], List<KeyValue>> entry : familyMap.entrySet()) {
      List<KeyValue> cells = entry.getValue();
      // Families with no cells are skipped, contributing neither an id nor a count.
      if (cells.size() > 0) {
        try {
          id = mtable.getFamilyId(Bytes.toString(entry.getKey()));
        }
        catch(IOException ioe)
        {
          /* Report a failed family lookup as NoSuchColumnFamily,
             keeping the original exception as the cause */
          throw (NoSuchColumnFamilyException)
                (new NoSuchColumnFamilyException(ioe.toString())).initCause(ioe);
        }
        // Sorting is done in place on the caller's list and brings equal qualifiers together, so
        // the grouping pass below sees each column as one adjacent run. JSON tables and presorted
        // input keep their given order.
        if (!sortedCells && !mtable.isJson()) {
          Collections.sort(cells, KeyValue.COMPARATOR);
        }
        // The TreeMap orders families by id, which fixes the order of families and cellsPerFamily.
        familyIdMap.put(id, cells);
        mrput.numFamilies++;
        mrput.numCells += cells.size();
      }
    }

    mrput.key = key;
    mrput.tableUuid = tableUuid;
    // Account for the row key plus 8 bytes of overhead
    mrput.rowTotalBytes += mrput.key.length + 8;
    // With no cells, as in a whole-row delete, the arrays are not allocated here.
    if (mrput.numCells > 0) {
      mrput.families = new int[mrput.numFamilies];
      mrput.keyvals = new MapRKeyValue[mrput.numCells];
      mrput.cellsPerFamily = new int[mrput.numFamilies];

      int ccount = 0;
      int fcount = 0;
      for (Map.Entry<Integer, List<KeyValue>> entry : familyIdMap.entrySet()) {
        mrput.families[fcount] = entry.getKey();
        mrput.cellsPerFamily[fcount] = 0;

        int lb = 0;
        int ub = 0;
        List<KeyValue> cells = entry.getValue();
        // Each pass takes the run lb..ub of adjacent cells with equal qualifiers, which is one
        // column, then moves lb past it.
        while (lb < cells.size() ) {
          // Identify the qualifier pair (lb,ub)
          for(ub = lb;
              ub < cells.size() - 1 &&
                Bytes.compareTo(cells.get(ub).getQualifier(),
                                cells.get(ub+1).getQualifier() ) == 0;
              ub++); // Do nothing

          // Keyed by timestamp, so for a duplicate timestamp the later cell in the list replaces
          // the earlier one.
          TreeMap<Long, KeyValue> cellTreeMap = new TreeMap<Long, KeyValue>();
          for (int i = lb; i <= ub; i++) {
            KeyValue cell = cells.get(i);
            cellTreeMap.put(cell.getTimestamp(), cell);
          }

          int i = 0;
          // Versions are emitted newest first; the two flags mark the first (newest) and last
          // (oldest) version of the column. Example: cells a@5, a@5, a@3, b@1 give run a with map
          // {3,5}, emitting a@5 first and a@3 last. Then b@1 is emitted with both flags true, and
          // ccount ends at 3 against numCells 4.
          for (KeyValue kv : cellTreeMap.descendingMap().values()) {
            boolean deleteColumn = false;
            // The column-delete flag is set only on the family/column delete path.
            if (deleteCell && CellUtilProxy.isDeleteType(kv, kv)) {
              deleteColumn = true;
            }
            mrput.keyvals[ccount] = new MapRKeyValue(kv.getBuffer(),
                                                     kv.getQualifierOffset(),
                                                     kv.getQualifierLength(),
                                                     kv.getValueOffset(),
                                                     kv.getValueLength(),
                                                     kv.getTimestamp(),
                                                     (i==0),
                                                     (i == cellTreeMap.size() - 1),
                                                     deleteColumn);
            // Each cell adds its qualifier and value lengths plus 8 to the row's byte total.
            mrput.rowTotalBytes += kv.getQualifierLength() +
                                   kv.getValueLength() + 8;
            mrput.cellsPerFamily[fcount]++;
            ccount++;
            i++;
          }
          lb = ub+1;
        }
        fcount++;
      }
      if (ccount < mrput.numCells) {  // cells of one column and timestamp were merged
        mrput.keyvals = Arrays.copyOf(mrput.keyvals, ccount);
        mrput.numCells = ccount;
      }
    }
    return mrput;
  }

  /**
   * Returns null when the operation has no table id attribute; otherwise the attribute's string
   * form is converted to the binary id.
   */
  private static byte[] getTableUUID(OperationWithAttributes op) {
    byte[] uuidStr = op.getAttribute("MAPR_UUID");
    return uuidStr == null ? null : BinaryString.fromUUIDString(Bytes.toString(uuidStr));
  }
}
