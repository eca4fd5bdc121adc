/*
 * Creates a renamed copy of an HBase table's schema flagged for bulk loading, and later clears
 * that flag through the MapR file system. createTableForCopy copies the source descriptor, sets
 * BULKLOAD to "true", renames it and creates the destination table. clearBulkLoad goes through
 * setBulkLoadAttr, which sends a table attribute with bulk load switched off for the given path.
 */
package com.galvitor.fs;

import com.galvitor.fs.proto.Dbserver;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;

public class BulkLoadHelper {
  public static void createTableForCopy(Configuration conf, String src, String dst)
       throws IOException {
     HTable srcTable = new HTable(conf, src);
     HTableDescriptor htd;
     try {
       // The descriptor is copied before the source table is closed, so the copy stays usable
       // afterwards.
       htd = new HTableDescriptor(srcTable.getTableDescriptor());
     } finally {
       srcTable.close();
     }
 
     htd.setValue("BULKLOAD", "true");
     HBaseAdmin hbaseAdmin = new HBaseAdmin(conf);
     try {
       // Renaming the copy lets the source's families and settings carry over to the destination.
       htd.setName(dst.getBytes());
       hbaseAdmin.createTable(htd);
     } finally {
       hbaseAdmin.close();
     }
  }
 
  public static void clearBulkLoad(Configuration conf, String tableName)
     throws IOException {
     setBulkLoadAttr(conf, tableName, false);
  }
 
  private static void setBulkLoadAttr(Configuration conf, String tableName, boolean flag) 
      throws IOException {
     Path tablePath = new Path(tableName);
     MapRFileSystem mfs = new MapRFileSystem();
     try {
       mfs.initialize(tablePath.toUri(), conf);
 
       // An empty ACE message is built and sent along with the attribute in the same modify call.
       Dbserver.TableAces aces = Dbserver.TableAces.newBuilder().build();
 
       Dbserver.TableAttr attr = Dbserver.TableAttr.newBuilder()
                                    .setBulkLoad(flag).build();
 
       mfs.modifyTableAttr(tablePath, attr, aces);
     } finally {
       mfs.close();
     }
  }
}
