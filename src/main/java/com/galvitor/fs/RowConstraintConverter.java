/*
 * Builds a MapRRowConstraint from HBase-style family and qualifier selections. Each family name is
 * resolved to a numeric id through the table, and the selection is regrouped in a TreeMap keyed by
 * that id. Qualifiers are then flattened into one columns array in ascending family-id order, with
 * a parallel per-family count array. The increment variant also fills the increment's deltas array
 * at the same indices as columns.
 */
package com.galvitor.fs;

import com.galvitor.fs.jni.MapRIncrement;
import com.galvitor.fs.jni.MapRRowConstraint;

import java.io.IOException;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.TreeMap;

import org.apache.hadoop.hbase.regionserver.NoSuchColumnFamilyException;
import org.apache.hadoop.hbase.util.Bytes;

public class RowConstraintConverter {

  public static MapRRowConstraint toRowConstraint(
      MapRHTable htable,
      Map<byte[], NavigableSet<byte[]>> familyMap,
      int maxVersions, long minStamp, long maxStamp)
      throws NoSuchColumnFamilyException {
    int id = 0;
    // Keying by id sorts families by id rather than by name, which sets the order of the output
    // arrays.
    Map<Integer, NavigableSet<byte[]>> familyIdMap = new TreeMap<Integer, NavigableSet<byte[]>>();
    MapRRowConstraint rc = new MapRRowConstraint();
    rc.maxVersions = maxVersions;
    rc.minStamp = minStamp;
    rc.maxStamp = maxStamp;
    rc.numFamilies = 0;
    rc.numColumns = 0;

    for (Map.Entry<byte[], NavigableSet<byte[]>> entry : familyMap.entrySet()) {
      try {
        id = htable.getFamilyId(Bytes.toString(entry.getKey()));
      } catch (IOException ioe) {
        // A failed id lookup is reported to callers as an unknown column family.
        throw new NoSuchColumnFamilyException(ioe.toString());
      }
      NavigableSet<byte[]> columnSet = entry.getValue();
      familyIdMap.put(id, columnSet);
      // A null qualifier set still counts as a family, but with zero columns, meaning the whole
      // family.
      if (columnSet != null) {
        rc.numColumns += columnSet.size();
      }
      rc.numFamilies++;
    }

    // The arrays are sized from the first pass's counts, so the second pass fills them exactly.
    rc.columns = new byte[rc.numColumns][];
    rc.families = new int[rc.numFamilies];
    rc.columnsPerFamily= new int[rc.numFamilies];

    int ccount = 0;
    int fcount = 0;
    // Example: ids 3→{a,b} and 1→{c} give families [1,3], columnsPerFamily [1,2] and columns
    // [c,a,b].
    for (Map.Entry<Integer, NavigableSet<byte[]>> entry : familyIdMap.entrySet()) {
      rc.families[fcount] = entry.getKey().intValue();
      rc.columnsPerFamily[fcount] = 0;
      NavigableSet<byte[]> columnSet = entry.getValue();
      if (columnSet != null) {
	for (byte[] qualifier : columnSet) {
	  rc.columns[ccount] = qualifier;
	  rc.columnsPerFamily[fcount]++;
	  ccount++;
	}
      }
      fcount++;
    }
    return rc;
  }

  public static MapRRowConstraint toRowConstraint(MapRHTable htable,
      Map<byte[], NavigableMap<byte[], Long>> familyMap,
      long minStamp, long maxStamp, MapRIncrement incr) 
      throws NoSuchColumnFamilyException, IOException {
    int id = 0;
    Map<Integer, NavigableMap<byte[], Long>> familyIdMap = new TreeMap<Integer, NavigableMap<byte[], Long>>();
    MapRRowConstraint rc = new MapRRowConstraint();
    rc.minStamp = minStamp;
    rc.maxStamp = maxStamp;
    rc.numFamilies = 0;
    rc.numColumns = 0;


    for (Map.Entry<byte[], NavigableMap<byte[], Long>> entry : familyMap.entrySet()) {
      try {
        id = htable.getFamilyId(Bytes.toString(entry.getKey()));
      } catch (IOException ioe) {
        throw new NoSuchColumnFamilyException(ioe.toString());
      }
      NavigableMap<byte[], Long> columnSet = entry.getValue();
      familyIdMap.put(id, columnSet);
      if (columnSet != null) {
        rc.numColumns += columnSet.size();
        rc.numFamilies++;
      } else {
        // An increment needs explicit qualifiers, so a family without them fails the whole
        // conversion.
        throw new IOException("At least one column required per family");
      }
    }

    rc.columns = new byte[rc.numColumns][];
    rc.families = new int[rc.numFamilies];
    rc.columnsPerFamily= new int[rc.numFamilies];
    // deltas[i] holds the amount for columns[i], filled in the same pass.
    incr.deltas = new long[rc.numColumns];

    int ccount = 0;
    int fcount = 0;
    for (Map.Entry<Integer, NavigableMap<byte[], Long>> entry : familyIdMap.entrySet()) {
      rc.families[fcount] = entry.getKey().intValue();
      rc.columnsPerFamily[fcount] = 0;
      NavigableMap<byte[], Long> columnSet = entry.getValue();
      if (columnSet != null) {
	for (Map.Entry<byte[], Long> qualifier : columnSet.entrySet()) {
	  rc.columns[ccount] = qualifier.getKey();
          incr.deltas[ccount] = qualifier.getValue().longValue();
	  rc.columnsPerFamily[fcount]++;
	  ccount++;
	}
      }
      fcount++;
    }
    return rc;
  }

  public static MapRRowConstraint toRowConstraint(MapRHTable htable, 
      byte[] family, byte[] qualifier) throws NoSuchColumnFamilyException {
    int id = 0;
    try {
      id = htable.getFamilyId(Bytes.toString(family));
    } catch (IOException ioe) {
      throw new NoSuchColumnFamilyException(ioe.toString());
    }
    MapRRowConstraint rc = new MapRRowConstraint();
    rc.numFamilies = 1;
    rc.families = new int[rc.numFamilies];
    rc.columnsPerFamily = new int[rc.numFamilies];
    rc.families[0] = id;
    // A null qualifier selects the whole family, and columns is left unallocated.
    if (qualifier != null) {
      rc.numColumns = 1;
      rc.columns = new byte[rc.numColumns][];
      rc.columns[0] = qualifier;
      rc.columnsPerFamily[0] = 1;
    }
    else {
      rc.numColumns = 0;
      rc.columnsPerFamily[0] = 0;
    }
    // The single-column form always spans the full timestamp range.
    rc.minStamp = 0l;
    rc.maxStamp = Long.MAX_VALUE;
    return rc;
  }

}
