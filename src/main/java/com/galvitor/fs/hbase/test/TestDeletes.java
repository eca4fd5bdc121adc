/*
 * Command-line driver that exercises HBase delete semantics against one table, picked by the first
 * argument, in the mode named by the second (init, delete or colop), with optional ZooKeeper
 * quorum and client port after it. The init mode recreates the table with families fam0..fam2 and
 * fills every cell with five versions: text values for rows 0..2 and 8-byte long values for rows
 * 3..4. The delete mode then issues separate Delete calls of each kind against row0, removes row1,
 * and appends, increments and atomically mutates rows 2 and 3. The colop mode applies the same
 * kinds of deletes to row0, grouped into RowMutations batches. Init must run first, since the
 * other modes assume the data it writes and the maximum versions it configures.
 */
package com.galvitor.fs.hbase.test;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellScanner;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.Append;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Increment;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.RowMutations;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;

public class TestDeletes {
  private static final String ROW = "row";
  private static final String FAM = "fam";
  private static final String COL = "col";

  /**
   * Number of column families created, named fam0, fam1 and fam2.
   */
  private final static int FAMCOUNT = 3;
  /**
   * Versions each family keeps; init writes exactly this many per cell (four fixed timestamps plus
   * one current-time put).
   */
  private final static int MAXVERSION = 5;
  /**
   * Rows 0 up to this bound hold text values written by doPut.
   */
  private static int numRows1 = 3;
  /**
   * Rows from numRows1 up to this bound (rows 3 and 4) hold 8-byte long values written by
   * doBinaryPut.
   */
  private static int numRows2 = 5;
  /**
   * Columns per family, named col0 and col1.
   */
  private static int numCols = 2;

  /**
   * Four delete kinds, each tagged with a one-byte code from 1 to 4.
   */
  public static enum DeleteType {
    LatestVersion((byte) 1),
    GivenVersion((byte) 2),
    UpToGivenVersion((byte) 3),
    UpToNow((byte) 4);

    private final byte code;

    /**
     * The constants pass byte literals, which widen to this int parameter and are narrowed back to
     * a byte here.
     */
    DeleteType(int code) {
      this.code = (byte) code;
    }

    public byte getCode() {
      return this.code;
    }
  }

  /**
   * Drops any existing table of this name, then creates it with familyCount families named FAM
   * plus index, each keeping MAXVERSION versions; it returns true or throws.
   */
  public static boolean creatTable(String tableName, int familyCount, Configuration conf) throws Exception {
    HBaseAdmin admin = new HBaseAdmin(conf);

    if (admin.tableExists(tableName)) {
      System.out.println("recreate table " + tableName);
      admin.deleteTable(tableName);
    }

    HTableDescriptor tableDesc = new HTableDescriptor(tableName);

    for (int i = 0; i < familyCount; i++) {
      HColumnDescriptor hcd = new HColumnDescriptor(FAM+i);
      hcd.setMaxVersions(MAXVERSION);
      tableDesc.addFamily(hcd);
    }
    admin.createTable(tableDesc);
    System.out.println("create table " + tableName + " ok.");
    admin.close();

    return true;
  }

  /**
   * Writes one cell addressed by row, family and column indexes; a ts of -1 leaves the timestamp
   * to HBase, any other value is used as the version timestamp. For ridx 1, fidx 2, cidx 0, ts 3
   * the cell row1/fam2:col0 at version 3 gets the value "row1-fam2col0v3".
   */
  public static void doPut(HTable ht, int ridx, int fidx, int cidx, long ts) throws IOException {
    String strrow = ROW + ridx;
    String strfam = FAM + fidx;
    String strcol = COL + cidx;

    byte[] row = Bytes.toBytes(strrow);
    byte[] fam = Bytes.toBytes(strfam);
    byte[] col = Bytes.toBytes(strcol);
    Put put = new Put(row);
    String strval = null;

    if (ts != -1) {
      strval = strrow + "-" + strfam + strcol + "v" + ts;
      put.addColumn(fam, col, ts, strval.getBytes());
    }
    else {
      strval = strrow + "-" + strfam + strcol + "vCurrentTime";
      put.addColumn(fam, col, strval.getBytes());
    }

    ht.put(put);
  }

  /**
   * Same addressing as doPut, but the value is the 8-byte encoding of ts, so these cells can be
   * read as longs and incremented. A ts of -1 writes 1000L at the current time.
   */
  public static void doBinaryPut(HTable ht, int ridx, int fidx, int cidx, long ts) throws IOException {
    String strrow = ROW + ridx;
    String strfam = FAM + fidx;
    String strcol = COL + cidx;

    byte[] row = Bytes.toBytes(strrow);
    byte[] fam = Bytes.toBytes(strfam);
    byte[] col = Bytes.toBytes(strcol);
    Put put = new Put(row);
    if (ts != -1) {
      put.addColumn(fam, col, ts, Bytes.toBytes(ts));
    }
    else {
      put.addColumn(fam, col, Bytes.toBytes(1000L));
    }

    ht.put(put);
  }

  /**
   * Prints every cell of every row; setMaxVersions() with no argument asks for all stored
   * versions, and the true flag makes CellUtil include the value in the printed form.
   */
  public static void runFullScan(HTable table) throws IOException {
    Scan scan = new Scan();
    scan.setMaxVersions();
    ResultScanner scanner = table.getScanner(scan);
    for (Result result : scanner) {
      CellScanner cellScanner = result.cellScanner();
      while (cellScanner.advance()) {
        Cell cell = cellScanner.current();
        System.out.println(CellUtil.toString(cell, true));
      }
    }
    scanner.close();
  }

  public static void usage() throws Exception {
    System.out.println("init: populate intial data.\n" +
        "delete: test the delete results.\n" +
        "colop: test operations on columns that are replicated and not replicated. " +
        "Usage:\n\t hbase com.galvitor.fs.hbase.test.TestDeletes tableA  [init|delete|colop] [zkQuorumIP] [zkClientPort]");
  }

  /**
   * With only a table name given, no mode flag is set and the final else prints usage and returns.
   */
  public static void main(String[] args) throws Exception {
    if (args.length<1) {
      usage();
      return;
    }

    byte[] row0 = Bytes.toBytes(ROW+0);
    byte[] row1 = Bytes.toBytes(ROW+1);
    byte[] row2 = Bytes.toBytes(ROW+2);
    byte[] row3 = Bytes.toBytes(ROW+3);
    byte[] fam0 = Bytes.toBytes(FAM+0);
    byte[] fam1 = Bytes.toBytes(FAM+1);
    byte[] fam2 = Bytes.toBytes(FAM+2);
    byte[] col0 = Bytes.toBytes(COL+0);
    byte[] col1 = Bytes.toBytes(COL+1);

    // Fixed timestamps that the delete and colop steps target; init wrote versions 0..3 plus one
    // current-time version, so 1, 2 and 3 hit real versions.
    long ts1=1, ts2=2, ts3=3, ts4=4, ts5=5, ts6=6;
    String tableName1 = args[0];

    boolean isInit=false;
    boolean isDelete=false;
    boolean isColop=false;
    if (args.length>1) {
      if (args[1].equalsIgnoreCase("init")) {
        isInit=true;
      }
      else if (args[1].equalsIgnoreCase("delete")) {
        isDelete=true;
      }
      else if (args[1].equalsIgnoreCase("colop")) {
        isColop=true;
      }
      else {
        usage();
        return;
      }
    }

    // ZooKeeper quorum and client port default to localhost and 5181 unless the third and fourth
    // arguments override them.
    String quorum="localhost";
    if (args.length>2) {
      quorum = args[2];
    }

    String port="5181";
    if (args.length>3) {
      port = args[3];
    }

    Configuration conf = new Configuration();
    conf.set("hbase.zookeeper.quorum", quorum);
    conf.set("hbase.zookeeper.property.clientPort", port);

    HTable ht1=null;
    if (isInit) {
      creatTable(tableName1, FAMCOUNT, conf);
      ht1 = new HTable(conf, tableName1);

      // Text rows: 3 rows × 3 families × 2 columns × (4 fixed + 1 current) puts gives 90 cells
      // versions.
      for (int i=0; i<numRows1; i++) {
        for (int j=0; j<FAMCOUNT; j++) {
          for (int k=0; k<numCols; k++)  {
            for (int m=0; m<MAXVERSION-1; m++) {
              doPut(ht1, i, j, k, m);
            }
            doPut(ht1, i, j, k, -1);
          }
        }
      }

      // Binary rows 3 and 4 get the same layout with long values, 60 puts in all.
      for (int i=numRows1; i<numRows2; i++) {
        for (int j=0; j<FAMCOUNT; j++) {
          for (int k=0; k<numCols; k++)  {
            for (int m=0; m<MAXVERSION-1; m++) {
              doBinaryPut(ht1, i, j, k, m);
            }
            doBinaryPut(ht1, i, j, k, -1);
          }
        }
      }

      // Flushes any client-side buffered puts before closing the table handle.
      ht1.flushCommits();
      ht1.close();
      return;
    }

    Delete del = null;
    if (isDelete) {
      ht1 = new HTable(conf, tableName1);

      // delete different versions
      {
        Put put=null;
        String strval;

        // add and delete multiple versions
        {
          // Adds a current-time version on top of the five init versions; with MAXVERSION 5 the
          // oldest becomes eligible for removal.
          put = new Put(row0);
          strval = "row0-fam0col0vCurrentTime2";
          put.addColumn(fam0, col0, strval.getBytes());
          ht1.put(put);

          del = new Delete(row0);
          // addColumn without a timestamp removes only the latest version of fam0:col1.
          del.addColumn(fam0, col1);
          ht1.delete(del);

          del = new Delete(row0);
          // Removes only the version stamped exactly ts1 of fam0:col0.
          del.addColumn(fam0, col0, ts1);
          ht1.delete(del);
        }

        // delete all versions of a column
        {
          del = new Delete(row0);
          del.addColumns(fam1, col0);
          ht1.delete(del);
        }

        // delete all versions up to timestamp
        {
          del = new Delete(row0);
          // addColumns with ts2 removes every version with timestamp up to and including 2, so of
          // init's versions 0..3 and current time only 3 and the current one stay.
          del.addColumns(fam1, col1, ts2);
          ht1.delete(del);
        }

        // delete all versions of a family
        {
          del = new Delete(row0);
          del.addFamily(fam1);
          ht1.delete(del);
        }

        // delete the exact given version
        {
          del = new Delete(row0);
          // Removes the version stamped exactly 2 in every column of fam2.
          del.addFamilyVersion(fam2, ts2);
          ht1.delete(del);
        }

        // delete all versions up to and including the given timestamp
        {
          del = new Delete(row0);
          // Removes all fam2 versions up to 3; after this and the previous step only current-time
          // versions remain in fam2.
          del.addFamily(fam2, ts3);
          ht1.delete(del);
        }

        // delete an entire row
        {
          del = new Delete(row1);
          ht1.delete(del);
        }

        Append append = new Append(row2);
        strval = "-append-value1";
        // Append concatenates these bytes onto the latest value of row2/fam0:col0 rather than
        // replacing it.
        append.add(fam0, col0, strval.getBytes());
        ht1.append(append);

        Increment inc = new Increment(row3);
        // Works because row3 cells hold 8-byte longs; the latest version is the 1000L current-time
        // put, so it becomes 1002.
        inc.addColumn(fam0, col0, 2);
        ht1.increment(inc);

        // All six mutations below apply to row2 atomically in the single mutateRow call; every Put
        // and Delete must address the same row as the RowMutations.
        RowMutations mutations = new RowMutations(row2);
        // put mutations
        Put put11 = new Put(row2);
        strval = "-mutated-value01";
        put11.addColumn(fam0, col1, ts6, strval.getBytes());
        mutations.add(put11);

        Put put21 = new Put(row2);
        strval = "-mutated-value11";
        put21.addColumn(fam1, col1, ts6, strval.getBytes());
        mutations.add(put21);

        Put put31 = new Put(row2);
        strval = "-mutated-value21";
        put31.addColumn(fam2, col1, ts6,  strval.getBytes());
        mutations.add(put31);

        Delete del1 = new Delete(row2);
        // Removes version ts3 of the same column that put11 writes at ts6, so the new version
        // survives.
        del1.addColumn(fam0, col1, ts3);
        mutations.add(del1);

        Delete del2 = new Delete(row2);
        del2.addColumn(fam1, col1, ts3);
        mutations.add(del2);

        Delete del3 = new Delete(row2);
        del3.addColumn(fam2, col1, ts3);
        mutations.add(del3);

        ht1.mutateRow(mutations);

        ht1.close();
      }
    }
    else if (isColop) {
      ht1 = new HTable(conf, tableName1);
      // Test column deletion.
      {
        RowMutations mutations = null;
        // Put 4 column values in one exist row.
        {
          mutations = new RowMutations(row0);
          Put put11 = new Put(row0);
          String strval = "row0-fam0col0vCurrentTime2";
          put11.addColumn(fam0, col0, strval.getBytes());
          mutations.add(put11);

          Put put21 = new Put(row0);
          strval = "row0-fam1col0vCurrentTime2";
          put21.addColumn(fam1, col0, strval.getBytes());
          mutations.add(put21);

          Put put31 = new Put(row0);
          strval = "row0-fam1col1vCurrentTime2";
          put31.addColumn(fam1, col1, strval.getBytes());
          mutations.add(put31);

          Put put4 = new Put(row0);
          strval = "row0-fam2col0vCurrentTime2";
          put4.addColumn(fam2, col0, strval.getBytes());
          mutations.add(put4);

          ht1.mutateRow(mutations);
        }

        // Delete the latest version of 4 columns one by one.
        {
          // Each Delete here has no timestamp, so only the newest version of each column is
          // removed, which for the first three is the version just written.
          mutations = new RowMutations(row0);
          Delete del1 = new Delete(row0);
          del1.addColumn(fam0, col0);
          mutations.add(del1);

          Delete del2 = new Delete(row0);
          del2.addColumn(fam1, col0);
          mutations.add(del2);

          Delete del3 = new Delete(row0);
          del3.addColumn(fam1, col1);
          mutations.add(del3);

          Delete del4 = new Delete(row0);
          del4.addColumn(fam2, col1);
          mutations.add(del4);

          ht1.mutateRow(mutations);
        }

        // Delete specific version of 4 columns one by one.
        {
          mutations = new RowMutations(row0);
          Delete del1 = new Delete(row0);
          del1.addColumn(fam0, col0, ts1);
          mutations.add(del1);

          Delete del2 = new Delete(row0);
          del2.addColumn(fam1, col0, ts1);
          mutations.add(del2);

          Delete del3 = new Delete(row0);
          del3.addColumn(fam1, col1, ts1);
          mutations.add(del3);

          Delete del4 = new Delete(row0);
          del4.addColumn(fam2, col1, ts1);
          mutations.add(del4);

          ht1.mutateRow(mutations);
        }

        // Delete columns.
        {
          mutations = new RowMutations(row0);
          Delete del1 = new Delete(row0);
          // Removes versions of each column at or below ts2.
          del1.addColumns(fam0, col0, ts2);
          mutations.add(del1);

          Delete del2 = new Delete(row0);
          del2.addColumns(fam1, col0, ts2);
          mutations.add(del2);

          Delete del3 = new Delete(row0);
          del3.addColumns(fam1, col1, ts2);
          mutations.add(del3);

          Delete del4 = new Delete(row0);
          del4.addColumns(fam2, col1, ts2);
          mutations.add(del4);

          ht1.mutateRow(mutations);
        }

        // Delete all versions of columns.
        {
          mutations = new RowMutations(row0);
          Delete del1 = new Delete(row0);
          del1.addColumns(fam0, col0);
          mutations.add(del1);

          Delete del2 = new Delete(row0);
          del2.addColumns(fam1, col0);
          mutations.add(del2);

          Delete del3 = new Delete(row0);
          del3.addColumns(fam1, col1);
          mutations.add(del3);

          Delete del4 = new Delete(row0);
          del4.addColumns(fam2, col1);
          mutations.add(del4);

          ht1.mutateRow(mutations);
        }

        // Delete families.
        {
          mutations = new RowMutations(row0);
          Delete del1 = new Delete(row0);
          // Family deletes bounded at ts3 remove every column version up to 3 across fam0, fam1
          // and fam2.
          del1.addFamily(fam0, ts3);
          mutations.add(del1);

          Delete del2 = new Delete(row0);
          del2.addFamily(fam1, ts3);
          mutations.add(del2);

          Delete del3 = new Delete(row0);
          del3.addFamily(fam2, ts3);
          mutations.add(del3);

          ht1.mutateRow(mutations);
        }

        // Delete all versions of families.
        {
          mutations = new RowMutations(row0);
          Delete del1 = new Delete(row0);
          del1.addFamily(fam0);
          mutations.add(del1);

          Delete del2 = new Delete(row0);
          del2.addFamily(fam1);
          mutations.add(del2);

          Delete del3 = new Delete(row0);
          del3.addFamily(fam2);
          mutations.add(del3);

          ht1.mutateRow(mutations);
        }

        // Delete row.
        {
          // Whole-row delete sent directly rather than through RowMutations.
          Delete del1 = new Delete(row0);
          ht1.delete(del1);
        }

        ht1.close();
      }
    }
    else {
      usage();
      return;
    }

    // Reached only by the delete and colop modes; init returns earlier.
    System.out.println("\n========Done.========");
  }
}
