/*
 * Helpers for copying tables. createTableForCopy creates the destination through CopyMetaHelper
 * with the bulk-load attribute set as requested. clearBulkLoad later turns that flag off through a
 * short-lived MapRFileSystem, which is closed even when the change fails. getColumnFamiliesList
 * turns a column spec into the family list that the create call takes.
 */
package com.galvitor.fs.hbase;

import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.proto.Dbserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

public class TableUtil {
  public static void createTableForCopy(Configuration conf, String src,
      String dst, List<String> cfList, boolean useBulkLoad) throws IOException {
    Dbserver.TableAttr.Builder attrBuilder = Dbserver.TableAttr.newBuilder();
    attrBuilder.setBulkLoad(useBulkLoad);
    // The attribute message carries only the bulk-load flag; the source, destination and family
    // list are passed through unchanged.
    CopyMetaHelper.createTable(conf, src, dst, CopyMetaHelper.METATYPE_ALL, attrBuilder.build(), cfList);
  }

  public static void clearBulkLoad(Configuration conf, String tableName) throws IOException {
    setBulkLoadAttr(conf, tableName, false);
  }

  private static void setBulkLoadAttr(Configuration conf, String tableName, boolean flag) throws IOException {
    Path tablePath = new Path(tableName);
    MapRFileSystem mfs = new MapRFileSystem();
    try {
      mfs.initialize(tablePath.toUri(), conf);
      // An empty access-control message is sent, so the request carries only the bulk-load
      // attribute change.
      Dbserver.TableAces aces =
          Dbserver.TableAces.newBuilder().build();
      Dbserver.TableAttr attr =
          Dbserver.TableAttr.newBuilder().setBulkLoad(flag).build();
      mfs.modifyTableAttr(tablePath, attr, aces);
    } finally {
      mfs.close();
    }
  }

  /**
   * Keeps the text before the first colon of each comma-separated entry, without duplicates, in
   * order of first appearance. "cf1:a,cf1:b,cf2" gives [cf1, cf2]. A null spec gives an empty
   * list, while an empty string gives a single empty name.
   */
  public static List<String> getColumnFamiliesList(String columnSpec) {
    List<String> cfList = new ArrayList<String>();
    if(null != columnSpec) {
      String []cols = columnSpec.split(",");
      String column = null;
      for (String col: cols) {
        if (col.contains(":")) {
          String []names = col.split(":");
          column = names[0];
        } else {
          column = col;
        }
        // Add column family
        if(!cfList.contains(column)) {
          cfList.add(column);
        }
      }
    }
    return cfList;
  }
}
