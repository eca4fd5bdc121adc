/*
 * Runs the same sequence of conditional HBase mutations (checkAndPut, checkAndDelete and
 * checkAndMutate) against two tables and checks that both tables return the same success flags and
 * end up with identical contents. main creates or empties both tables, writes the same seed rows
 * to each, and then runs numbered tests in a fixed order. Each test applies one operation to both
 * tables, scans and compares them with tablesAreSame, and reports the outcome through assertOpsRun
 * or assertOpsNotRun. Later tests depend on the row state left by earlier ones, so the tests
 * cannot be reordered or run alone without changing the expected results.
 */
package com.galvitor.fs.hbase.test;

import com.galvitor.fs.hbase.HTableDescriptorProxy;
import com.galvitor.fs.hbase.tools.mapreduce.SegKeyRangeUtil;

import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.RowMutations;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.CompareFilter.CompareOp;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Holds only static helpers and a main entry point, with no instance state; the two table handles
 * and all test data live in locals of main.
 */
public class TestAtomicOps {

  /**
   * Returns true only when this call created the table, and false when a table with that name
   * already existed and was left untouched. main uses that flag to decide whether leftover rows
   * must be deleted before the test data is written.
   */
  public static boolean creatTable(String tableName, String[] familys, Configuration conf)
    throws Exception {
    // Each call opens its own admin connection, and both branches close it before returning; an
    // exception thrown by tableExists or createTable skips the close.
    HBaseAdmin admin = new HBaseAdmin(conf);
    if (admin.tableExists(tableName)) {
      System.out.println("table already exists!");
      admin.close();
      return false;
    } else {
      // Every name in familys becomes one column family with default settings; an empty array
      // gives a descriptor with no families.
      HTableDescriptor tableDesc = new HTableDescriptor(tableName);
      for(int i = 0; i < familys.length; i++){
        HTableDescriptorProxy.addFamily(tableDesc, new HColumnDescriptor(familys[i]));
      }
      admin.createTable(tableDesc);
      System.out.println("create table " + tableName + " ok.");
    }
    admin.close();
    return true;
  }
  
  /**
   * Returns true when both scans yield the same number of rows and every cell matches by position
   * in row key, family, qualifier and value; timestamps and cell types are not compared. Both
   * tables' contents are printed first, so a mismatch report can be read against the full dumps.
   */
  public static boolean tablesAreSame(HTable ht1, HTable ht2, Scan scan) throws Exception {
      // Every result from each scan is held in memory, because the two scanners are read one after
      // the other and the rows are only compared after both scans finish.
      ArrayList<Result> ht1rs = new ArrayList<Result>();
      ResultScanner rs1 = ht1.getScanner(scan);
      // Print ht1 content
      System.out.println("--------" + ht1.getName() + " Scan Results---------");
      for (Result result : rs1) {
        System.out.println(SegKeyRangeUtil.resultToString(result));
        ht1rs.add(result);
      }
    
      rs1.close();
    
      ArrayList<Result> ht2rs = new ArrayList<Result>();
      // The same Scan object serves both tables, so both are read over the same range and columns.
      ResultScanner rs2 = ht2.getScanner(scan); 
      // Print ht2 content
      System.out.println("--------" + ht2.getName() + " Scan Results---------");
      for (Result result : rs2) {
        System.out.println(SegKeyRangeUtil.resultToString(result));
        ht2rs.add(result);
      }
      rs2.close(); 
      
      // A differing row count is reported before any cell work, which also guarantees that
      // ht2rs.get(i) in the loop below stays in range.
      if (ht1rs.size() != ht2rs.size()) {
        System.out.println("Different: " + ht1.getName() + " has " + ht1rs.size() +
            " entries, but " + ht2.getName() + " has " + ht2rs.size() + " entries");
        return false;
      }
      
      // Rows are paired by index, which relies on both scans returning rows in the same key order;
      // a row present in one table and a different row at the same index in the other fails on the
      // row-key check.
      for (int i = 0; i < ht1rs.size(); i++){
        Result r1 = ht1rs.get(i);
        Result r2 = ht2rs.get(i);
        // Equal cell counts let the inner loop index cs2 with the same j as cs1 without running
        // past its end.
        if (r1.size() != r2.size()) {
          System.out.println("Different: result " + i + " has different size");
          return false;
        }
        Cell[] cs1 = r1.rawCells();
        Cell[] cs2 = r2.rawCells();
      
        // The checks run in the order row, family, qualifier, value length, value, and the first
        // difference returns false with a message naming the result index i and the cell index j.
        for (int j = 0; j < r1.size(); j++) {
          // Each part is compared through its array, offset and length, because a cell's getters
          // can return a shared backing array in which that part is only a slice.
          if (!Bytes.equals(cs1[j].getRowArray(), cs1[j].getRowOffset(), cs1[j].getRowLength(),
              cs2[j].getRowArray(), cs2[j].getRowOffset(), cs2[j].getRowLength())) {
            System.out.println("Different: result " + i + " cell " + j + " has different row key " +
            Bytes.toStringBinary(cs1[j].getRowArray()) + ", and " +
            Bytes.toStringBinary(cs2[j].getRowArray()));
            return false;
          }
          
          if (!Bytes.equals(cs1[j].getFamilyArray(), cs1[j].getFamilyOffset(), cs1[j].getFamilyLength(),
              cs2[j].getFamilyArray(), cs2[j].getFamilyOffset(), cs2[j].getFamilyLength())) {
            System.out.println("Different: result " + i + " cell " + j + " has different family " +
            Bytes.toStringBinary(cs1[j].getFamilyArray()) + ", and " +
            Bytes.toStringBinary(cs2[j].getFamilyArray()));
            return false;
          }
      
          if (!Bytes.equals(cs1[j].getQualifierArray(), cs1[j].getQualifierOffset(), cs1[j].getQualifierLength(),
              cs2[j].getQualifierArray(), cs2[j].getQualifierOffset(), cs2[j].getQualifierLength())) {
            System.out.println("Different: result " + i + " cell " + j + " has different qualifier " +
            Bytes.toStringBinary(cs1[j].getQualifierArray()) + ", and " +
            Bytes.toStringBinary(cs2[j].getQualifierArray()));
            return false;
          }
          
          // Different value lengths get their own message before the byte comparison, so a size
          // mismatch is reported as a size and not as two differing byte strings.
          if (cs1[j].getValueLength() != cs2[j].getValueLength()) {
            System.out.println("Different: result " + i + " cell " + j + " has different value size " +
                    cs1[j].getValueLength() + ", and " +
                    cs2[j].getValueLength());
            return false;
          }
          
          if (!Bytes.equals(cs1[j].getValueArray(), cs1[j].getValueOffset(), cs1[j].getValueLength(),
                  cs2[j].getValueArray(), cs2[j].getValueOffset(), cs2[j].getValueLength())) {
            System.out.println("Different: result " + i + " cell " + j + " has different value " +
            Bytes.toStringBinary(cs1[j].getValueArray()) + ", and " +
            Bytes.toStringBinary(cs2[j].getValueArray()));
            return false;
          }
        }
      }
      // Reached only when every row and cell matched, including when both scans returned no rows
      // at all.
      System.out.println("Same:" + ht1.getName() + " and " + ht2.getName());
      return true;
    }
  
  /*
   * ret1: the check and mutate result of table1
   * ret2: the check and mutate result of table2
   * opname: CheckAndPut, CheckAndDelete, CheckAndMutate
   */
  public static void assertOpsNotRun(boolean ret1, boolean ret2, boolean tsame, String opname){
    // Passes only when neither table applied the operation and the tables still match; the
    // messages separate the case where both calls returned false but the tables diverged from the
    // case where at least one call reported that it ran.
    if (!ret1 && !ret2 && tsame) {
      System.out.println("Test Pass: " + opname + " for mismatched value does not change value");
    } else if (!ret1 && !ret2) {
      System.out.println("Test Fail: after run " + opname + ", tables are different.");
    } else {
      System.out.println("Test Fail: " + opname + " for mismatched value should not run");
    }
    // Java assert statements only fire when the JVM runs with assertions enabled; without that
    // flag a failure shows only in the printed "Test Fail" line and the run continues.
    assert(!ret1 && !ret2 && tsame);
  }
  
  /**
   * Mirror of assertOpsNotRun: passes only when both tables report success and their contents
   * still match after the mutation.
   */
  public static void assertOpsRun(boolean ret1, boolean ret2, boolean tsame, String opname){
    if (ret1 && ret2 && tsame) {
      System.out.println("Test Pass: after run " + opname + ", tables are same.");
    } else if (ret1 && ret2) {
      System.out.println("Test Fail: after run " + opname + ", tables are different.");
    } else {
      System.out.println("Test Fail: " + opname + " for matched value should run");
    }
    assert(ret1 && ret2 && tsame);
  }

  /**
   * Expects two table names, then an optional ZooKeeper quorum and an optional client port. Both
   * tables are created if missing or emptied if they already exist, seeded with identical rows,
   * and then put through the tests in order, each building on the rows the previous tests left
   * behind.
   */
  public static void main(String[] args) throws Exception {
    // With fewer than two arguments the usage text is printed and nothing is created or changed.
    if (args.length < 2) {
      System.out.println("Compare the CheckAndMutate result between two tables, " +
              "used to test CheckAndMutate behavior for mapr and hbase tables. Usage:\n" +
              "\t hbase com.galvitor.fs.hbase.test.TestAtomicOps tableA tableB zkQuorumIP zkClientPort");
      return;
    }
    
    byte[] row0 = Bytes.toBytes("surow0");
    byte[] row1 = Bytes.toBytes("surow1");
    byte[] row2 = Bytes.toBytes("surow2");
    byte[] row3 = Bytes.toBytes("surow3");
    
    byte[] fam0 = Bytes.toBytes("fam0");
    byte[] fam1 = Bytes.toBytes("fam1");
    byte[] famx = Bytes.toBytes("famx");
    
    byte[] qual0 = Bytes.toBytes("col0");
    byte[] qual1 = Bytes.toBytes("col1");
    byte[] qual2 = Bytes.toBytes("col2");
    byte[] qualx = Bytes.toBytes("colx");
    
    // valempty is a zero-length value and valnull is a null reference; both are written into row2
    // so the tests can check how a stored empty value compares against empty and non-empty input.
    byte[] valempty = Bytes.toBytes("");
    byte[] valnull = null;
   
    byte[] r0val00 = Bytes.toBytes("surow0-val00");
    byte[] r0val01 = Bytes.toBytes("surow0-val01");
    byte[] r0val02 = Bytes.toBytes("surow0-val02");
    byte[] r0val10 = Bytes.toBytes("surow0-val10");
    byte[] r0val11 = Bytes.toBytes("surow0-val11");
    byte[] r0val12 = Bytes.toBytes("surow0-val12");
    
    byte[] r1val00 = Bytes.toBytes("surow1-val00");
    byte[] r1val01 = Bytes.toBytes("surow1-val01");
    byte[] r1val02 = Bytes.toBytes("surow1-val02");
    byte[] r1val10 = Bytes.toBytes("surow1-val10");
    byte[] r1val11 = Bytes.toBytes("surow1-val11");
    byte[] r1val12 = Bytes.toBytes("surow1-val12");

    byte[] r3val00 = Bytes.toBytes("surow3-val00");
    byte[] r3val01 = Bytes.toBytes("surow3-val01");
    
    // These two values are only used as comparison operands in the GREATER, LESS and NO_OP tests
    // on row3 and are never stored.
    byte[] r3bigval = Bytes.toBytes("surow4");
    byte[] r3smallval = Bytes.toBytes("surow2");
    
    // The chg* values are only written by the conditional mutations; their varying lengths make a
    // partly applied change visible as a value-length difference in tablesAreSame.
    byte[] chgr0val00 = Bytes.toBytes("chg-surow0-val00");
    byte[] chgr0val11 = Bytes.toBytes("chg-surow0-val11-123456789");
    byte[] chgr0val02 = Bytes.toBytes("chg-surow0-val02-123");

    byte[] chgr1val00 = Bytes.toBytes("chg-surow1-val00-abcdefghijklmnopqrestuvwxyz");
    byte[] chgr1val01 = Bytes.toBytes("chg-surow1-val01-1234567890-abcdefghijklmnopqrestuvwxyz");
    byte[] chgr1val112 = Bytes.toBytes("chg-surow1-val12-nullvalueintablematchesnullvalueininput");
    byte[] chgr2val10 = Bytes.toBytes("chg-surow2-val10-emotyvalueintablematchesemptyvalueininput, this will be added");
    byte[] chgr2val11 = Bytes.toBytes("chg-surow2-val11-nullvalueintablematchesnullvalueininput, this will be added");

 
    byte[] chgr3val10 = Bytes.toBytes("chg-surow3-val10-surow3-val00 is greater than surow2, this will be added");
    byte[] chgr3val11 = Bytes.toBytes("chg-surow3-val10-surow3-val00 is not less surow2, this will not be added");
    
    String tableName1 = args[0];
    String tableName2 = args[1];
    
    // When the third and fourth arguments are missing, the quorum falls back to "localhost" and
    // the client port to "5181".
    String quorum = "localhost";
    if (args.length > 2){
      quorum = args[2];
    }
    String port = "5181";
    if (args.length > 3){
      port = args[3];
    }
    
    // A plain Hadoop Configuration with the two ZooKeeper keys set by hand; these keys are the
    // only settings main supplies for reaching the cluster.
    Configuration conf = new Configuration();
    conf.set("hbase.zookeeper.quorum", quorum);
    conf.set("hbase.zookeeper.property.clientPort", port);

    System.out.println("hbase.zookeeper.quorum = " + conf.get("hbase.zookeeper.quorum")
        + "\nhbase.zookeeper.property.clientPort = " + conf.get("hbase.zookeeper.property.clientPort"));
    // Both tables get exactly fam0 and fam1, so famx in Test16 names a family the tables do not
    // have.
    String[] familys = {new String(fam0), new String(fam1)};
    // Each flag is true only for a table created just now; an existing table keeps its schema and
    // is only emptied below.
    boolean table1IsNew = creatTable(tableName1, familys, conf);
    boolean table2IsNew = creatTable(tableName2, familys, conf);
    
    HTable ht1 = new HTable(conf, tableName1);
    HTable ht2 = new HTable(conf, tableName2);
    
    // tsame is reassigned after every operation and always holds the result of the most recent
    // comparison.
    boolean tsame = false;
    
    Scan simplescan = new Scan();
    
    // Rows left from an earlier run are deleted one at a time so both tables start empty; each
    // Delete is built from a row key only, so it removes every column of that row.
    if (!table1IsNew) {
      ResultScanner rs1 = ht1.getScanner(simplescan);
      for (Result result : rs1) {
        ht1.delete(new Delete(result.getRow()));
      }
      rs1.close();
    }
    if (!table2IsNew) {
      ResultScanner rs2 = ht2.getScanner(simplescan); 
      for (Result result : rs2) {
        ht2.delete(new Delete(result.getRow()));
      }
      rs2.close(); 
    }
    
    // Seed layout: row0 has fam0:col0, fam0:col1, fam1:col0 and fam1:col1; row1 has fam0:col0 and
    // fam0:col1; row2 has fam0:col0 empty and fam0:col1 written from valnull; row3 has fam0:col0
    // and fam0:col1.
    Put put0 = new Put(row0);
    put0.add(fam0, qual0, r0val00);
    put0.add(fam0, qual1, r0val01);
    put0.add(fam1, qual0, r0val10);
    put0.add(fam1, qual1, r0val11);
    
    Put put10 = new Put(row1);
    put10.add(fam0, qual0, r1val00);
    put10.add(fam0, qual1, r1val01);
    
    Put put21 = new Put(row2);
    put21.add(fam0, qual0, valempty);
    put21.add(fam0, qual1, valnull);
    
    Put put31 = new Put(row3);
    put31.add(fam0, qual0, r3val00);
    put31.add(fam0, qual1, r3val01);
    
    // The identical Put objects go to both tables, and flushCommits pushes each table's buffered
    // writes before any comparison or check runs.
    ht1.put(put0);
    ht1.put(put10);
    ht1.put(put21);
    ht1.put(put31);
    ht1.flushCommits();
    
    ht2.put(put0);
    ht2.put(put10);
    ht2.put(put21);
    ht2.put(put31);
    ht2.flushCommits();
    
    // This comparison only prints whether seeding gave matching tables; no assert helper is called
    // on it.
    tsame = tablesAreSame(ht1, ht2, simplescan);
    System.out.println((tsame?"Same:":"Different:") + " after populated data to table " + tableName1 + " and " + tableName2);
    
    // put110 is only used by the mismatch test and put111 only by the match test, so the two tests
    // write different cells of row1.
    Put put110 = new Put(row1);
    Put put111 = new Put(row1);
    put110.add(fam1, qual0, r1val10);
    put111.add(fam1, qual1, r1val11);
    
    boolean ret1 = false;
    boolean ret2 = false;
    System.out.println("\n========Test1: mismatch case for checkandput========");
    // fam0:col0 of row1 holds r1val00, so checking it against r1val01 fails and both calls should
    // return false without writing fam1:col0.
    ret1 = ht1.checkAndPut(row1, fam0, qual0, r1val01, put110); //Does not apply
    ret2 = ht2.checkAndPut(row1, fam0, qual0, r1val01, put110); //Does not apply
    System.out.println("After checkandput " + Bytes.toStringBinary(row1) + ", col:qual(" + Bytes.toStringBinary(fam0) + ":" + Bytes.toStringBinary(qual0) + "=" + Bytes.toStringBinary(r1val00) + ") mismatch value(" + Bytes.toStringBinary(r1val01)+ "), should not apply put");
    tsame = tablesAreSame(ht1, ht2, simplescan);
    assertOpsNotRun(ret1, ret2, tsame, "CheckAndPut");

    System.out.println("\n========Test2: match case for checkandput========");
    // The check now uses the stored value r1val00, so fam1:col1 = r1val11 is added to row1 in both
    // tables; Test4 depends on that cell.
    ret1 = ht1.checkAndPut(row1, fam0, qual0, r1val00, put111); //Does apply
    ret2 = ht2.checkAndPut(row1, fam0, qual0, r1val00, put111); //Does apply
    System.out.println("After checkandput " + Bytes.toStringBinary(row1) + ", col:qual(" + Bytes.toStringBinary(fam0) + ":" + Bytes.toStringBinary(qual0) + "=" + Bytes.toStringBinary(r1val00) + ") match value(" + Bytes.toStringBinary(r1val00) + "), should apply put (" + Bytes.toStringBinary(r1val11) +")");
    tsame = tablesAreSame(ht1, ht2, simplescan);
    assertOpsRun(ret1, ret2, tsame, "CheckAndPut");
    
    System.out.println("\n========Test3: mismatch case for checkanddelete========");
    // del100 is reused in Test3 and Test4, and del101 is built here but never applied.
    Delete del100 = new Delete(row1);
    Delete del101 = new Delete(row1);
    del100.deleteColumn(fam0, qual0);
    del101.deleteColumn(fam0, qual1);
    // Same mismatch as Test1, with a delete instead of a put: fam0:col0 holds r1val00, not
    // r1val01, so the column must survive.
    ret1 = ht1.checkAndDelete(row1, fam0, qual0, r1val01, del100); //Does not apply
    ret2 = ht2.checkAndDelete(row1, fam0, qual0, r1val01, del100); //Does not apply
    System.out.println("After checkanddelete " + Bytes.toStringBinary(row1) + ", col:qual(" + Bytes.toStringBinary(fam0) + ":" + Bytes.toStringBinary(qual0) + "=" + Bytes.toStringBinary(r1val00) + ") mismatch value(" + Bytes.toStringBinary(r1val01)+ "), should not apply delete fam0:col0");
    tsame = tablesAreSame(ht1, ht2, simplescan);
    assertOpsNotRun(ret1, ret2, tsame, "CheckAndDelete");
    
    System.out.println("\n========Test4: match case for checkanddelete========");
    // The check cell is fam1:col1, whose r1val11 was written by Test2, while the delete removes a
    // different cell, fam0:col0; this shows that the checked column and the mutated column need
    // not be the same.
    ret1 = ht1.checkAndDelete(row1, fam1, qual1, r1val11, del100); //Does apply
    ret2 = ht2.checkAndDelete(row1, fam1, qual1, r1val11, del100); //Does apply
    System.out.println("After checkanddelete " + Bytes.toStringBinary(row1) + ", col:qual(" + Bytes.toStringBinary(fam1) + ":" + Bytes.toStringBinary(qual1) + "=" + Bytes.toStringBinary(r1val11) + ") match value(" + Bytes.toStringBinary(r1val11) + "), will delete fam0:col0");
    tsame = tablesAreSame(ht1, ht2, simplescan);
    assertOpsRun(ret1, ret2, tsame, "CheckAndDelete");
    
    // delete fam0, then put 3 columns
    RowMutations rm = new RowMutations(row0);
    // rm first deletes all of fam0 in row0 and then puts three cells; the same rm is reused by
    // Test5 and Test6.
    Delete chgdel00 = new Delete(row0);
    chgdel00.deleteFamily(fam0);
    rm.add(chgdel00);
    
    Put chgput0 = new Put(row0);
    chgput0.add(fam0, qual0, chgr0val00);
    chgput0.add(fam1, qual1, chgr0val11);
    chgput0.add(fam0, qual2, chgr0val02);
    rm.add(chgput0);
    
    System.out.println("\n========Test5: mismatch case for checkandmutate========");   
    // row0's fam1:col1 holds r0val11 from the seed, so comparing it with r0val00 should fail and
    // leave the row unchanged.
    ret1 = ht1.checkAndMutate(row0, fam1, qual1, CompareOp.EQUAL, r0val00, rm);
    ret2 = ht2.checkAndMutate(row0, fam1, qual1, CompareOp.EQUAL, r0val00, rm);
    System.out.println("checkandmutate for key(" + Bytes.toStringBinary(row0) +
            ") fam:col(" + Bytes.toStringBinary(fam1) + ":" + Bytes.toStringBinary(qual1) + ")" +
            " val(" + Bytes.toStringBinary(r0val00) + ")" +
            	" mismatch should not apply mutate, result=(" + ret1 + "," + ret2 + ")");
    tsame = tablesAreSame(ht1, ht2, simplescan);
    assertOpsNotRun(ret1, ret2, tsame, "CheckAndMutate");

    
    System.out.println("\n========Test6: match case for checkandmutate========");
    // This time the check matches r0val11, so fam0 of row0 is cleared and fam0:col0, fam0:col2 and
    // fam1:col1 take the chg values; fam1:col0 is not touched by the mutation and keeps r0val10.
    ret1 = ht1.checkAndMutate(row0, fam1, qual1, CompareOp.EQUAL, r0val11, rm);
    ret2 = ht2.checkAndMutate(row0, fam1, qual1, CompareOp.EQUAL, r0val11, rm);
    System.out.println("checkandmutate for key(" + Bytes.toStringBinary(row0) +
            ") fam:col(" + Bytes.toStringBinary(fam1) + ":" + Bytes.toStringBinary(qual1) + ")" +
            " matches val(" + Bytes.toStringBinary(r0val11) + "), should apply mutation, del(fam0), put (" +
            Bytes.toStringBinary(chgr0val00) + ", " + Bytes.toStringBinary(chgr0val11) + ", " + Bytes.toStringBinary(chgr0val02) + ")" +
            " result=(" + ret1 + "," + ret2 + ")");
    tsame = tablesAreSame(ht1, ht2, simplescan);
    assertOpsRun(ret1, ret2, tsame, "CheckAndMutate");
    
    // Three single-mutation batches on row3: rm310 and rm311 each put into fam1:col0 with
    // different values, and rm301 deletes the whole row.
    RowMutations rm310 = new RowMutations(row3);
    Put chgput310 = new Put(row3);
    chgput310.add(fam1, qual0, chgr3val10);
    rm310.add(chgput310);
    
    RowMutations rm311 = new RowMutations(row3);
    Put chgput311 = new Put(row3);
    chgput311.add(fam1, qual0, chgr3val11);
    rm311.add(chgput311);
    
    RowMutations rm301 = new RowMutations(row3);
    Delete chgdel301 = new Delete(row3);
    rm301.add(chgdel301);

    System.out.println("\n========Test7: checkandmutate with CompareOp GREATER ========");
    // The check reads row3's fam0:col0 (r3val00) with GREATER against r3smallval; the test expects
    // it to run and add fam1:col0 = chgr3val10.
    ret1 = ht1.checkAndMutate(row3, fam0, qual0, CompareOp.GREATER, r3smallval, rm310);
    ret2 = ht2.checkAndMutate(row3, fam0, qual0, CompareOp.GREATER, r3smallval, rm310);
    System.out.println("checkandmutate for key(" + Bytes.toStringBinary(row3) +
            ") fam:col(" + Bytes.toStringBinary(fam0) + ":" + Bytes.toStringBinary(qual0) + ")" +
            " > val(" + Bytes.toStringBinary(r3smallval) + ")" +
            	" should apply change (" + Bytes.toStringBinary(chgr3val10) + ") result=(" + ret1 + "," + ret2 + ")");
    tsame = tablesAreSame(ht1, ht2, simplescan);
    assertOpsRun(ret1, ret2, tsame, "CheckAndMutate");
    
    System.out.println("\n========Test8: checkandmutate with CompareOp LESS ========");
    // fam0:col1 holds r3val01
    ret1 = ht1.checkAndMutate(row3, fam0, qual1, CompareOp.LESS, r3smallval, rm311);
    // The check reads row3's fam0:col1 with LESS against r3smallval; the test expects no change,
    // so fam1:col0 keeps the value from Test7.
    ret2 = ht2.checkAndMutate(row3, fam0, qual1, CompareOp.LESS, r3smallval, rm311);
    System.out.println("checkandmutate for key(" + Bytes.toStringBinary(row3) +
            ") fam:col(" + Bytes.toStringBinary(fam0) + ":" + Bytes.toStringBinary(qual1) + ")" +
            " < val(" + Bytes.toStringBinary(r3smallval) + ")" +
            	" should not apply change (" + Bytes.toStringBinary(chgr3val11) + ") result=(" + ret1 + "," + ret2 + ")");
    tsame = tablesAreSame(ht1, ht2, simplescan);
    assertOpsNotRun(ret1, ret2, tsame, "CheckAndMutate");
    
    System.out.println("\n========Test9: checkandmutate with CompareOp NOOP ========");
    // With NO_OP as the operator the test expects neither table to apply the row delete, so row3
    // must still be fully present afterwards.
    ret1 = ht1.checkAndMutate(row3, fam1, qual1, CompareOp.NO_OP, r3bigval, rm301);
    ret2 = ht2.checkAndMutate(row3, fam1, qual1, CompareOp.NO_OP, r3bigval, rm301);
    System.out.println("checkandmutate for key(" + Bytes.toStringBinary(row0) +
            ") fam:col(" + Bytes.toStringBinary(fam1) + ":" + Bytes.toStringBinary(qual1) +
            " NO_OP val(" + Bytes.toStringBinary(r3bigval) + ")" +
            " should not apply delete surow3. result=(" + ret1 + "," + ret2 + ")");
    tsame = tablesAreSame(ht1, ht2, simplescan);
    assertOpsNotRun(ret1, ret2, tsame, "CheckAndMutate");

    // rm1 deletes all of row1 and then writes two new fam0 cells; Tests 11, 12 and 13 all expect
    // it not to run, so row1 keeps its earlier state.
    RowMutations rm1 = new RowMutations(row1);
    Delete chgdel1 = new Delete(row1);
    rm1.add(chgdel1);
    
    Put chgput1 = new Put(row1);
    chgput1.add(fam0, qual0, chgr1val00);
    chgput1.add(fam0, qual1, chgr1val01);
    rm1.add(chgput1);
    
    System.out.println("\n========Test11: Empty qualifier for checkandmutate========");   
    // HConstants.EMPTY_BYTE_ARRAY is a zero-length array, used here as the qualifier, in Test12 as
    // the family, and in Tests 13 and 15 to 17 as the compared value.
    byte[] emptybytes = HConstants.EMPTY_BYTE_ARRAY;
    // The value r1val11 sits in fam1:col1, not under an empty qualifier in fam1, so the check is
    // expected to fail.
    ret1 = ht1.checkAndMutate(row1, fam1, emptybytes, CompareOp.EQUAL, r1val11, rm1); //Does not apply
    ret2 = ht2.checkAndMutate(row1, fam1, emptybytes, CompareOp.EQUAL, r1val11, rm1); //Does not apply
    System.out.println("checkandmutate for key(" + Bytes.toStringBinary(row1) +
            ") fam:col(" + Bytes.toStringBinary(fam1) + ":" + Bytes.toStringBinary(emptybytes) + ")" +
                    " val(" + Bytes.toStringBinary(r1val11) + ")" +
                    ", for empty qualifier should not apply mutate(delete surow1 and put " +
                    Bytes.toStringBinary(chgr1val00) + " and " + Bytes.toStringBinary(chgr1val01) +
                    "), result=(" + ret1 + "," + ret2 + ")");
    tsame = tablesAreSame(ht1, ht2, simplescan);
    assertOpsNotRun(ret1, ret2, tsame, "CheckAndMutate");

    System.out.println("\n========Test12: Empty family for checkandmutate========");
    // An empty family name matches neither fam0 nor fam1; the test expects both tables to return
    // false without raising an error.
    ret1 = ht1.checkAndMutate(row1, emptybytes, qual1, CompareOp.EQUAL, r1val11, rm1); //Does not apply
    ret2 = ht2.checkAndMutate(row1, emptybytes, qual1, CompareOp.EQUAL, r1val11, rm1); //Does not apply
    System.out.println("checkandmutate for key(" + Bytes.toStringBinary(row1) +
            ") fam:col(" + Bytes.toStringBinary(emptybytes) + ":" + Bytes.toStringBinary(qual1) + ")" +
                    " val(" + Bytes.toStringBinary(r1val11) + ")" +
                    ", for empty family should not apply mutate(delete surow1 and put " +
                    Bytes.toStringBinary(chgr1val00) + " and " + Bytes.toStringBinary(chgr1val01) +
                    "), "+
                    " result=(" + ret1 + "," + ret2 + ")");
    tsame = tablesAreSame(ht1, ht2, simplescan);
    assertOpsNotRun(ret1, ret2, tsame, "CheckAndMutate");
    
    System.out.println("\n========Test13: checkandmutate with not-empty value in the table and empty value in input========");   
    // fam1:col1 of row1 still holds r1val11, so comparing it with an empty value should not match.
    ret1 = ht1.checkAndMutate(row1, fam1, qual1, CompareOp.EQUAL, emptybytes, rm1); //Does not apply
    ret2 = ht2.checkAndMutate(row1, fam1, qual1, CompareOp.EQUAL, emptybytes, rm1); //Does not apply
    System.out.println("checkandmutate for key(" + Bytes.toStringBinary(row1) +
            ") fam:col(" + Bytes.toStringBinary(fam1) + ":" + Bytes.toStringBinary(qual1) + ")" +
                    " table has val, and input val is empty(" + Bytes.toStringBinary(emptybytes) + ")"+
                    ", should not apply mutate(delete surow1 and put " +
                    Bytes.toStringBinary(chgr1val00) + " and " + Bytes.toStringBinary(chgr1val01) +
                    "), result=(" + ret1 + "," + ret2 + ")");
    tsame = tablesAreSame(ht1, ht2, simplescan);
    assertOpsNotRun(ret1, ret2, tsame, "CheckAndMutate");
    
    // rm2 removes only fam0:col1 of row2, the cell seeded from valnull; Tests 14 and 15 share it.
    RowMutations rm2 = new RowMutations(row2);
    Delete chgdel201 = new Delete(row2);
    chgdel201.deleteColumn(fam0, qual1);
    rm2.add(chgdel201);

    System.out.println("\n========Test14: checkandmutate with empty value in the table and not empty value in input========");   
    // The test treats row2's fam0:col1 as holding an empty value, so a non-empty operand should
    // not match and the cell stays.
    ret1 = ht1.checkAndMutate(row2, fam0, qual1, CompareOp.EQUAL, r1val01, rm2); //Does not apply
    ret2 = ht2.checkAndMutate(row2, fam0, qual1, CompareOp.EQUAL, r1val01, rm2); //Does not apply
    System.out.println("checkandmutate for key(" + Bytes.toStringBinary(row2) +
            ") fam:col(" + Bytes.toStringBinary(fam0) + ":" + Bytes.toStringBinary(qual1) + ")" +
                    " table has empty val, and input val is " + Bytes.toStringBinary(r1val01) + 
                    ", should not apply mutate delete surow2:fam0:qual1, result=(" + ret1 + "," + ret2 + ")");
    tsame = tablesAreSame(ht1, ht2, simplescan);
    assertOpsNotRun(ret1, ret2, tsame, "CheckAndMutate");

    System.out.println("\n========Test15: checkandmutate with empty value in the table and empty value in input========");   
    // An empty operand is expected to match the empty stored value, so fam0:col1 is removed from
    // row2 in both tables.
    ret1 = ht1.checkAndMutate(row2, fam0, qual1, CompareOp.EQUAL, emptybytes, rm2); //Does apply
    ret2 = ht2.checkAndMutate(row2, fam0, qual1, CompareOp.EQUAL, emptybytes, rm2); //Does apply
    System.out.println("checkandmutate for key(" + Bytes.toStringBinary(row2) +
            ") fam:col(" + Bytes.toStringBinary(fam0) + ":" + Bytes.toStringBinary(qual1) + ")" +
                    " val in table is empty, and input val is empty(" + Bytes.toStringBinary(emptybytes) + ")"+
                    ", should apply mutate (del surow2:fam0:qual1)" +
                    ", result=(" + ret1 + "," + ret2 + ")"); 
    tsame = tablesAreSame(ht1, ht2, simplescan);
    assertOpsRun(ret1, ret2, tsame, "CheckAndMutate");
        
    // rm112 writes only fam1:col1 of row1; Tests 16 and 17 share it and both expect no write.
    RowMutations rm112 = new RowMutations(row1);
    Put chgput112 = new Put(row1);
    chgput112.add(fam1, qual1, chgr1val112);
    rm112.add(chgput112);
    
    System.out.println("\n========Test16: checkandmutate with not-exist family ========");      
    // famx was never added to either table, so the check refers to a family that does not exist;
    // both calls should return false without an exception.
    ret1 = ht1.checkAndMutate(row1, famx, qual1, CompareOp.EQUAL, emptybytes, rm112); //Does not apply
    ret2 = ht2.checkAndMutate(row1, famx, qual1, CompareOp.EQUAL, emptybytes, rm112); //Does not apply
    System.out.println("checkandmutate for key(" + Bytes.toStringBinary(row1) +
            ") fam:col(" + Bytes.toStringBinary(famx) + ":" + Bytes.toStringBinary(qual1) + ")" +
                    " input family does not exist, "+
                    "should not apply mutate put(" + Bytes.toStringBinary(chgr1val112) + ")" +
                    ", result=(" + ret1 + "," + ret2 + ")");
    tsame = tablesAreSame(ht1, ht2, simplescan);
    assertOpsNotRun(ret1, ret2, tsame, "CheckAndMutate");
    
    System.out.println("\n========Test17: checkandmutate with not-exist qualifier ========");      
    // qualx was never written to row1; with an empty value as operand the test still expects the
    // check to report no match.
    ret1 = ht1.checkAndMutate(row1, fam1, qualx, CompareOp.EQUAL, emptybytes, rm112); //Does not apply
    ret2 = ht2.checkAndMutate(row1, fam1, qualx, CompareOp.EQUAL, emptybytes, rm112); //Does not apply
    System.out.println("checkandmutate for key(" + Bytes.toStringBinary(row1) +
            ") fam:col(" + Bytes.toStringBinary(fam1) + ":" + Bytes.toStringBinary(qualx) + ")" +
                    " input qualifier does not exist, "+
                    "should not apply mutate put(" + Bytes.toStringBinary(chgr1val112) + ")" +
                    ", result=(" + ret1 + "," + ret2 + ")");
    tsame = tablesAreSame(ht1, ht2, simplescan);
    assertOpsNotRun(ret1, ret2, tsame, "CheckAndMutate");
    
    System.out.println("\n========Test18: checkandmutate with empty mutation ========");      
    // rm1empty holds no mutations at all; even though fam1:col1 matches r1val11, the test expects
    // both calls to report that nothing was applied.
    RowMutations rm1empty = new RowMutations(row1);
    ret1 = ht1.checkAndMutate(row1, fam1, qual1, CompareOp.EQUAL, r1val11, rm1empty); //Does not apply
    ret2 = ht2.checkAndMutate(row1, fam1, qual1, CompareOp.EQUAL, r1val11, rm1empty); //Does not apply
    System.out.println("checkandmutate for key(" + Bytes.toStringBinary(row1) +
            ") fam:col(" + Bytes.toStringBinary(fam1) + ":" + Bytes.toStringBinary(qual1) + ")" +
                    " input val(" + Bytes.toStringBinary(r1val11) + ")"+
                    ", mutation is empty, "+
                    "should not apply, result=(" + ret1 + "," + ret2 + ")");
    tsame = tablesAreSame(ht1, ht2, simplescan);
    assertOpsNotRun(ret1, ret2, tsame, "CheckAndMutate");

    // Closing releases both table handles; the admin connections were already closed inside
    // creatTable.
    ht1.close();
    ht2.close(); 
  }
}
