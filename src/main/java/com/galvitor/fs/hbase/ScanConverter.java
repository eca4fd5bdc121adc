/*
 * Converts an HBase client Scan into a MapRScan by copying batch, caching and row bounds, building
 * a row constraint from the family map, max versions and time range, and attaching any filter as
 * serialized protobuf bytes.
 */
package com.galvitor.fs.hbase;

import com.galvitor.fs.MapRHTable;
import com.galvitor.fs.jni.MapRScan;
import com.galvitor.fs.proto.Dbfilters;

import java.io.IOException;

import org.apache.hadoop.hbase.client.Scan;

public class ScanConverter {
  public static MapRScan toMapRScan(Scan scan, MapRHTable htable) throws IOException {

    MapRScan maprscan = new MapRScan();
    maprscan.batch = scan.getBatch();
    maprscan.caching = scan.getCaching();

    maprscan.startRow = scan.getStartRow();
    maprscan.stopRow = scan.getStopRow();

    // The filter stays null when the Scan has no filter, since the branch below runs only for a
    // non-null one.
    maprscan.filter = null;

    maprscan.rowConstraint = RowConstraintConverter.toRowConstraint(htable,
        scan.getFamilyMap(), scan.getMaxVersions(),
        scan.getTimeRange().getMin(), scan.getTimeRange().getMax());

    // The filter is passed in its serialized protobuf form
    if (scan.getFilter() != null) {
      Dbfilters.FilterMsg filterMsg = FilterSerializer.serialize(scan.getFilter());
      maprscan.setFilter(filterMsg.toByteArray());
    }

    return maprscan;
  }
}
