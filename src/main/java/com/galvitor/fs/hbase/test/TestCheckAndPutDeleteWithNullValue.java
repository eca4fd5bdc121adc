/*
 * Runs a console check of HBase checkAndPut and checkAndDelete when the value to compare is null,
 * against a table named on the command line, with an optional ZooKeeper quorum and client port.
 * main creates the table with families f0, f1 and f2 through creatTable, or empties it row by row
 * if it already exists, then writes three fixed rows and runs ten numbered cases in order. Each
 * case resets its result flags, calls the conditional mutation, prints what it expected, dumps the
 * table with printscan and asserts the outcome. Later cases depend on the cells earlier ones left
 * behind, so their order matters.
 */
package com.galvitor.fs.hbase.test;

import com.galvitor.fs.hbase.HTableDescriptorProxy;
import com.galvitor.fs.hbase.tools.mapreduce.SegKeyRangeUtil;

import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.RowMutations;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.regionserver.NoSuchColumnFamilyException;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Holds only static helpers and the main entry point; no instance state is kept between calls.
 */
public class TestCheckAndPutDeleteWithNullValue {

  /**
   * Returns true only when it created the table, and returns false without changing anything if a
   * table of that name already exists; main uses the false result to decide whether old rows must
   * be cleared. Each name in familys becomes one column family, added through
   * HTableDescriptorProxy before the single createTable call.
   */
  public static boolean creatTable(String tableName, String[] familys, Configuration conf)
      throws Exception {
    HBaseAdmin admin = new HBaseAdmin(conf);
    if (admin.tableExists(tableName)) {
      System.out.println("table already exists!");
      admin.close();
      return false;
    } else {
      HTableDescriptor tableDesc = new HTableDescriptor(tableName);
      for (int i = 0; i < familys.length; i++) {
        HTableDescriptorProxy.addFamily(tableDesc, new HColumnDescriptor(familys[i]));
      }
      admin.createTable(tableDesc);
      System.out.println("create table " + tableName + " ok.");
      admin.close();
      return true;
    }
  }

  /**
   * Prints every row the scan returns, one line per Result formatted by SegKeyRangeUtil, under a
   * header with the table name, then closes the scanner. main passes the same unfiltered Scan
   * after each case, so every call shows the whole table as it then stands.
   */
  public static void printscan(HTable ht1, Scan scan) throws Exception {
    ArrayList<Result> ht1rs = new ArrayList<Result>();
    ResultScanner rs1 = ht1.getScanner(scan);
    System.out.println("--------" + ht1.getName() + " Scan Results---------");
    for (Result result : rs1) {
      System.out.println(SegKeyRangeUtil.resultToString(result));
      ht1rs.add(result);
    }
    rs1.close();
  }

  public static void main(String[] args) throws Exception {
    // Only the table name is required; the quorum falls back to localhost and the client port to
    // 5181 when the second or third argument is absent.
    if (args.length < 1) {
      System.out.println("NULL Test for SingleColumnValueFilter. Usage:\n\t "
          + "hbase com.galvitor.fs.hbase.test.TestAtomicOpsWithNullValue tableName zkQuorumIP zkClientPort");
      return;
    }

    // Row rx, family fx and qualifier cx are not written by the setup puts, so they serve as the
    // missing row, family and column in the cases below.
    byte[] row0 = Bytes.toBytes("r0");
    byte[] row1 = Bytes.toBytes("r1");
    byte[] row2 = Bytes.toBytes("r2");
    byte[] row3 = Bytes.toBytes("r3");
    byte[] rowx = Bytes.toBytes("rx");

    byte[] fam0 = Bytes.toBytes("f0");
    byte[] fam1 = Bytes.toBytes("f1");
    byte[] fam2 = Bytes.toBytes("f2");
    byte[] famx = Bytes.toBytes("fx");

    byte[] qual0 = Bytes.toBytes("c0");
    byte[] qual1 = Bytes.toBytes("c1");
    byte[] qual2 = Bytes.toBytes("c2");
    byte[] qualx = Bytes.toBytes("cx");

    byte[] r0val00 = Bytes.toBytes("r0-v00");
    byte[] r0val01 = Bytes.toBytes("r0-v01");
    byte[] r0val02 = Bytes.toBytes("r0-v02");
    byte[] r0val10 = Bytes.toBytes("r0-v10");
    byte[] r0val11 = Bytes.toBytes("r0-v11");
    byte[] r0val12 = Bytes.toBytes("r0-v12");
    byte[] r0val20 = Bytes.toBytes("r0-v20");
    byte[] r0val21 = Bytes.toBytes("r0-v21");
    byte[] r0val22 = Bytes.toBytes("r0-v22");

    byte[] r1val00 = Bytes.toBytes("r1-v00");
    byte[] r1val01 = Bytes.toBytes("r1-v01");
    byte[] r1val02 = Bytes.toBytes("r1-v02");
    byte[] r1val10 = Bytes.toBytes("r1-v10");
    byte[] r1val11 = Bytes.toBytes("r1-v11");
    byte[] r1val20 = Bytes.toBytes("r1-v20");

    byte[] binval = { 10, 20, 30, 40, 50, 60, 70, 80, 90 };
    byte[] valempty = Bytes.toBytes("");

    // Replacement values for r1 family f0, written only when a conditional put succeeds.
    byte[] chgr1val00 = Bytes.toBytes("chg-r1-v00");
    byte[] chgr1val01 = Bytes.toBytes("chg-r1-v01");
    byte[] chgr1val02 = Bytes.toBytes("chg-r1-v02");

    String tableName1 = args[0];
    String quorum = "localhost";
    if (args.length > 1) {
      quorum = args[1];
    }

    String port = "5181";
    if (args.length > 2) {
      port = args[2];
    }

    Configuration conf = new Configuration();
    conf.set("hbase.zookeeper.quorum", quorum);
    conf.set("hbase.zookeeper.property.clientPort", port);

    System.out
        .println("hbase.zookeeper.quorum = " + conf.get("hbase.zookeeper.quorum")
            + "hbase.zookeeper.property.clientPort = "
            + conf.get("hbase.zookeeper.property.clientPort"));

    // Family names are turned back into strings because creatTable takes String names.
    String[] familys = { new String(fam0), new String(fam1), new String(fam2) };
    boolean table1IsNew = creatTable(tableName1, familys, conf);
    HTable ht1 = new HTable(conf, tableName1);

    Scan simplescan = new Scan();

    // Deleting each scanned row by key clears old data while keeping the table and its families,
    // so a rerun starts from the same three rows.
    if (table1IsNew == false) {
      // clean the table without delete existing table
      ResultScanner rs1 = ht1.getScanner(simplescan);
      for (Result result : rs1) {
        ht1.delete(new Delete(result.getRow()));
      }
      rs1.close();
    }

    // Row r0 gets all nine cells, r1 gets six (f1:c2, f2:c1 and f2:c2 are absent) and r2 only two
    // cells in f0; the conditional cases touch only r1 and rx.
    Put put0 = new Put(row0);
    put0.add(fam0, qual0, r0val00);
    put0.add(fam0, qual1, r0val01);
    put0.add(fam0, qual2, r0val02);
    put0.add(fam1, qual0, r0val10);
    put0.add(fam1, qual1, r0val11);
    put0.add(fam1, qual2, r0val12);
    put0.add(fam2, qual0, r0val20);
    put0.add(fam2, qual1, r0val21);
    put0.add(fam2, qual2, r0val22);

    Put put1 = new Put(row1);
    put1.add(fam0, qual0, r1val00);
    put1.add(fam0, qual1, r1val01);
    put1.add(fam0, qual2, r1val02);
    put1.add(fam1, qual0, r1val10);
    put1.add(fam1, qual1, r1val11);
    put1.add(fam2, qual0, r1val20);

    Put put2 = new Put(row2);
    put2.add(fam0, qual0, binval);
    put2.add(fam0, qual1, valempty);

    ht1.put(put0);
    ht1.put(put1);
    ht1.put(put2);
    // Pushes any puts still held in the client write buffer before the first scan, so the printed
    // table already shows all three rows.
    ht1.flushCommits();

    printscan(ht1, simplescan);
    System.out.println("After populated data to table " + tableName1);

    RowMutations rm100 = new RowMutations(row1);
    Put chgput100 = new Put(row1);
    chgput100.add(fam0, qual0, chgr1val00);
    rm100.add(chgput100);

    RowMutations rm101 = new RowMutations(row1);
    Put chgput101 = new Put(row1);
    chgput101.add(fam0, qual1, chgr1val01);
    rm101.add(chgput101);

    // Value of a put keyed on r1, used in Test9 where the check row is rx; the row mismatch makes
    // the call fail before anything is written.
    byte[] chgr1val01b = Bytes.toBytes("This should not be added for row1:fam0:qual1");
    RowMutations rm101b = new RowMutations(row1);
    Put chgput101b = new Put(row1);
    chgput101b.add(fam0, qual1, chgr1val01b);
    rm101b.add(chgput101b);

    // chgputx00 creates row rx in Test7 and the whole-row delete del00 removes it again in Test8.
    byte[] chgrxval00 = Bytes.toBytes("This will be added then deleted");
    RowMutations rmx00 = new RowMutations(rowx);
    Put chgputx00 = new Put(rowx);
    chgputx00.add(fam0, qual0, chgrxval00);
    rmx00.add(chgputx00);

    RowMutations rmx00d = new RowMutations(rowx);
    Delete del00 = new Delete(rowx);
    rmx00d.add(del00);

    // deleteColumn targets the newest version of r1 f0:c0; no case before Test6 changes that cell,
    // so Test6 removes r1-v00.
    Delete del100 = new Delete(row1);
    del100.deleteColumn(fam0, qual0);

    // please keep in mind:
    // checkAndPut(row, family, qualifier, valueToCompare, mutation)
    // is comparing
    // HTable.get(row, family, qualifier) == valueToCompare

    System.out.println("\n========Test1: checkandput with not-exist family, equal case========");
    // throwerr records whether the expected exception was caught; ret1 stays false when the call
    // throws, so the printed result is false in that case.
    boolean throwerr = false;
    boolean ret1 = false;
    try {
      // Family fx is not in the table, so the call is expected to raise
      // NoSuchColumnFamilyException and leave chgput100 unapplied.
      ret1 = ht1.checkAndPut(row1, famx, qual1, null, chgput100);
    } catch (NoSuchColumnFamilyException e) {
      throwerr = true;
    }
    System.out.println("checkandput for key(" + Bytes.toStringBinary(row1) + ") fam:col("
        + Bytes.toStringBinary(famx) + ":" + Bytes.toStringBinary(qual1)
        + ") input family does not exist, this is an error case, "
        + "should NOT apply mutate put(" + Bytes.toStringBinary(chgr1val00) + "), result=(" + ret1
        + ")");
    printscan(ht1, simplescan);
    // assert statements run only when the JVM has assertions enabled; otherwise each case just
    // prints its result.
    assert (throwerr == true);

    System.out
        .println("\n========Test2: checkandput with exist family, qualifier and value, input value is null ========");
    ret1 = false;
    // A null compare value asks that the cell be absent; r1 f1:c1 holds r1-v11, so the check
    // fails, false comes back and chgput100 is not written.
    ret1 = ht1.checkAndPut(row1, fam1, qual1, null, chgput100);
    System.out.println("checkandput for key(" + Bytes.toStringBinary(row1) + ") fam:col("
        + Bytes.toStringBinary(fam1) + ":" + Bytes.toStringBinary(qual1) + ") has value "
        + Bytes.toStringBinary(r1val11) + ", input value is null, " + "should NOT apply mutate put("
        + Bytes.toStringBinary(chgr1val00) + "), result=(" + ret1 + ")");
    printscan(ht1, simplescan);
    assert (ret1 == false);

    System.out.println("\n========Test3: checkanddelete with non-exist family========");
    ret1 = false;
    throwerr = false;
    try {
      // Same missing-family case on the delete path; here the message is printed inside the catch,
      // so it appears only when the exception occurs.
      ret1 = ht1.checkAndDelete(row1, famx, qual1, null, del100);
    } catch (NoSuchColumnFamilyException e) {
      throwerr = true;

      System.out.println("checkanddelete for key(" + Bytes.toStringBinary(row1) + ") fam:col("
          + Bytes.toStringBinary(fam1) + ":" + Bytes.toStringBinary(qual1) + ") has value "
          + Bytes.toStringBinary(r1val11) + ", input value is null, "
          + "should apply mutate delete(del100), result=(" + ret1 + ")");

    }
    printscan(ht1, simplescan);
    assert (throwerr == true);

    System.out
        .println("\n========Test4: checkanddelete with exist family, qualifier and value, input value is null ========");
    ret1 = false;
    // The check fails as in Test2, so del100 is held back and r1 f0:c0 keeps r1-v00 for Test6.
    ret1 = ht1.checkAndDelete(row1, fam1, qual1, null, del100);
    System.out.println("checkanddelete for key(" + Bytes.toStringBinary(row1) + ") fam:col("
        + Bytes.toStringBinary(fam1) + ":" + Bytes.toStringBinary(qual1) + ") has value "
        + Bytes.toStringBinary(r1val11) + ", input value is null, "
        + "should NOT apply mutate delete(row0), result=(" + ret1 + ")");
    printscan(ht1, simplescan);
    assert (ret1 == false);

    System.out
        .println("\n========Test5: checkandput with not-exist qualifier,  input value is null ========");
    ret1 = false;

    // The checked column f1:cx differs from the column written: because r1 f1:cx is absent,
    // chgput101 changes r1 f0:c1 from r1-v01 to chg-r1-v01.
    ret1 = ht1.checkAndPut(row1, fam1, qualx, null, chgput101);

    System.out.println("checkandput for key(" + Bytes.toStringBinary(row1) + ") fam:col("
        + Bytes.toStringBinary(fam1) + ":" + Bytes.toStringBinary(qualx)
        + ") input qualifier does not exist, " + "should apply mutate put("
        + Bytes.toStringBinary(chgr1val01) + "), result=(" + ret1 + ")");
    printscan(ht1, simplescan);
    assert (ret1 == true);

    System.out
        .println("\n========Test6: checkanddelete with not-exist qualifier, input value is null ========");
    ret1 = false;
    // f1:cx is still absent (Test5 wrote f0:c1, not f1:cx), so del100 now runs and removes r1
    // f0:c0.
    ret1 = ht1.checkAndDelete(row1, fam1, qualx, null, del100);
    System.out.println("checkanddelete for key(" + Bytes.toStringBinary(row1) + ") fam:col("
        + Bytes.toStringBinary(fam1) + ":" + Bytes.toStringBinary(qualx)
        + ") input qualifier does not exist, "
        + "should apply mutate delete(del100, r1-v00), result=(" + ret1 + ")");
    printscan(ht1, simplescan);
    assert (ret1 == true);

    System.out.println("\n========Test7: checkandput with not-exist row ========");
    ret1 = false;
    // A row that does not exist has no cells, so the null check passes and the put creates row rx
    // with f0:c0.
    ret1 = ht1.checkAndPut(rowx, fam0, qualx, null, chgputx00);
    System.out.println("checkandput for key(" + Bytes.toStringBinary(rowx) + ") fam:col("
        + Bytes.toStringBinary(fam0) + ":" + Bytes.toStringBinary(qual0)
        + ") input row does not exist, " + "should apply mutate put("
        + Bytes.toStringBinary(chgrxval00) + "), result=(" + ret1 + ")");
    printscan(ht1, simplescan);
    assert (ret1 == true);

    System.out.println("\n========Test8: checkanddelete with not-exist row ========");
    ret1 = false;
    // f0:cx was never written on rx, so the check passes and del00, which names no columns,
    // removes the whole row rx.
    ret1 = ht1.checkAndDelete(rowx, fam0, qualx, null, del00);
    System.out.println("checkanddelete for key(" + Bytes.toStringBinary(rowx) + ") fam:col("
        + Bytes.toStringBinary(fam0) + ":" + Bytes.toStringBinary(qual0)
        + ") input qualifier does not exist, "
        + "should apply mutate deletel), result=(" + ret1 + ")");
    printscan(ht1, simplescan);
    assert (ret1 == true);

    System.out.println("\n========Test9: checkandput on different row ========");
    ret1 = false;
    throwerr = false;

    try {
      // The check row rx and the put row r1 differ, which HBase rejects with
      // DoNotRetryIOException; r1 f0:c1 keeps chg-r1-v01 and the text of chgr1val01b never reaches
      // the table.
      ret1 = ht1.checkAndPut(rowx, fam1, qualx, null, chgput101b);
    } catch (DoNotRetryIOException e) {
      throwerr = true;
      System.out.println("checkandput for key(" + Bytes.toStringBinary(rowx) + ") fam:col("
          + Bytes.toStringBinary(fam1) + ":" + Bytes.toStringBinary(qualx)
          + ") input qualifier does not exist,  "
          + "however, the mutation is on key(" + Bytes.toStringBinary(row1)
          + "should NOT apply mutate put(" + Bytes.toStringBinary(chgr1val01b) + "), result=("
          + ret1 + ")");
    }
    printscan(ht1, simplescan);
    assert (throwerr == true);

    System.out.println("\n========Test10: checkanddelete on different row ========");
    ret1 = false;
    throwerr = false;
    try {
      // Mirrors Test9 for deletes: del100 is keyed on r1 while the check is on rx, so the call is
      // expected to throw and r1 stays as Test6 left it.
      ret1 = ht1.checkAndDelete(rowx, fam1, qualx, null, del100);
    } catch (DoNotRetryIOException e) {
      throwerr = true;
      System.out.println("checkanddelete for key(" + Bytes.toStringBinary(rowx) + ") fam:col("
          + Bytes.toStringBinary(fam1) + ":" + Bytes.toStringBinary(qualx)
          + ") input qualifier does not exist,  "
          + "however, the mutation is on key(" + Bytes.toStringBinary(row1)
          + "should NOT apply mutate delete(del00), result=(" + ret1 + ")");
    }

    printscan(ht1, simplescan);

    assert (throwerr == true);

    // Releases the table handle; the table and its remaining rows r0, r1 and r2 stay in place, and
    // the next run clears them before writing again.
    ht1.close();
  }

}
