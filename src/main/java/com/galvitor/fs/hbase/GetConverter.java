/*
 * Converts HBase Get requests into MapRGet objects, each carrying the row key, a row constraint
 * built from the Get's families, max versions and time range, and a serialized filter when one is
 * set. The list form records each Get's input position before ordering by key.
 */
package com.galvitor.fs.hbase;

import com.galvitor.fs.MapRHTable;
import com.galvitor.fs.jni.MapRGet;
import com.galvitor.fs.jni.MapRResult;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.util.Bytes;

public class GetConverter {

  public static MapRGet[] toMapRGets(List<Get> gets, MapRHTable htable)
      throws IOException {
    // construct a fixed-sized array
    MapRGet[] mgets = new MapRGet[gets.size()];
    int i=0;
    for (Get get : gets) {
      mgets[i] = toMapRGet(get, htable);
      // The post-increment stores the position first, so gets for rows c and a become a (listIndex
      // 1) then c (listIndex 0) after sorting.
      mgets[i].listIndex = i++;
    }

    // sort on key, but maintain list index
    // to return list of results in the same
    // order as the list of gets
    Arrays.sort(mgets, new Comparator<MapRGet>() {

      @Override
      public int compare(MapRGet o1, MapRGet o2) {
        // Bytes.compareTo orders keys as unsigned bytes, and Arrays.sort is stable for objects, so
        // duplicate row keys keep their input order.
        return Bytes.compareTo(o1.key, o2.key);
      }

    });

    return mgets;
  }


  public static MapRGet toMapRGet(Get get, MapRHTable htable)
      throws IOException {
    MapRGet mrget = new MapRGet();
    mrget.result = new MapRResult();

    // *** key ***
    mrget.key = get.getRow();

    // *** rowConstraint ***
    mrget.rowConstraint = RowConstraintConverter.toRowConstraint(
        htable, get.getFamilyMap(), get.getMaxVersions(),
        get.getTimeRange().getMin(), get.getTimeRange().getMax());

    // *** filter ***
    if (get.getFilter() != null)
      mrget.setFilter(FilterSerializer.serialize(
          get.getFilter()).toByteArray());

    return mrget;
  }


}
