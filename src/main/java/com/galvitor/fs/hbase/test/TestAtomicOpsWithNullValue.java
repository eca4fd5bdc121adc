/*
 * Runs a command-line check of HBase checkAndMutate when the compare value is null, against a
 * table named by the first argument. The table is created with families f0, f1 and f2 if it is
 * missing, and emptied if it already exists. Three rows are then written, and eight numbered cases
 * run in a fixed order. After each case the program prints its result and a full table scan, then
 * asserts the expected outcome. Later cases depend on rows changed by earlier ones, so they cannot
 * be reordered freely.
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
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.util.Bytes;

public class TestAtomicOpsWithNullValue {

    /**
     * Creates the table with one column family for each name in familys. Returns true only when it
     * created the table, and false when a table of that name already exists. The HBaseAdmin it
     * opens is closed on both paths.
     */
    public static boolean creatTable(String tableName, String[] familys,Configuration conf) throws Exception {
        HBaseAdmin admin = new HBaseAdmin(conf);
        // The existing table is left untouched, not checked against familys; the caller clears it
        // instead.
        if (admin.tableExists(tableName)) {
            System.out.println("table already exists!");
            admin.close();
            return false;
        } else {
            HTableDescriptor tableDesc = new HTableDescriptor(tableName);
            for(int i=0; i<familys.length; i++){
                HTableDescriptorProxy.addFamily(tableDesc, new HColumnDescriptor(familys[i]));
            }
            admin.createTable(tableDesc);
            System.out.println("create table " + tableName + " ok.");
            admin.close();

            return true;
        }
    }

    /**
     * Opens a scanner for the given Scan, prints each returned row through
     * SegKeyRangeUtil.resultToString, then closes the scanner. Every test case calls it with the
     * same unfiltered scan, so the whole table is shown after each step.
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

    /* This test checks the atomic operation checkAndMutate (CAS) with a null compare value,
     * including cases where the family, qualifier or row does not exist.
     */
    public static void main(String args[]) throws Exception {

        // Only the table name is required; quorum and port fall back to the defaults set further
        // down.
        if ( args.length < 1 ) {
           System.out.println("NULL Test for SingleColumnValueFilter. Usage:\n\t hbase com.galvitor.fs.hbase.test.TestAtomicOpsWithNullValue tableName zkQuorumIP zkClientPort");
           return;
        }

        /******************** BASICS - Conditions and Parameter Setup ****************************/
        byte[] row0     = Bytes.toBytes("r0");
        byte[] row1     = Bytes.toBytes("r1");
        byte[] row2     = Bytes.toBytes("r2");
        byte[] row3     = Bytes.toBytes("r3");
        byte[] rowx     = Bytes.toBytes("rx");


        byte[] fam0     = Bytes.toBytes("f0");
        byte[] fam1     = Bytes.toBytes("f1");
        byte[] fam2     = Bytes.toBytes("f2");
        byte[] famx     = Bytes.toBytes("fx");

        byte[] qual0    = Bytes.toBytes("c0");
        byte[] qual1    = Bytes.toBytes("c1");
        byte[] qual2    = Bytes.toBytes("c2");
        byte[] qualx    = Bytes.toBytes("cx");

        byte[] r0val00  = Bytes.toBytes("r0-v00");
        byte[] r0val01  = Bytes.toBytes("r0-v01");
        byte[] r0val02  = Bytes.toBytes("r0-v02");
        byte[] r0val10  = Bytes.toBytes("r0-v10");
        byte[] r0val11  = Bytes.toBytes("r0-v11");
        byte[] r0val12  = Bytes.toBytes("r0-v12");
        byte[] r0val20  = Bytes.toBytes("r0-v20");
        byte[] r0val21  = Bytes.toBytes("r0-v21");
        byte[] r0val22  = Bytes.toBytes("r0-v22");


        byte[] r1val00  = Bytes.toBytes("r1-v00");
        byte[] r1val01  = Bytes.toBytes("r1-v01");
        byte[] r1val02  = Bytes.toBytes("r1-v02");
        byte[] r1val10  = Bytes.toBytes("r1-v10");
        byte[] r1val11  = Bytes.toBytes("r1-v11");
        byte[] r1val20  = Bytes.toBytes("r1-v20");

        byte[] binval  = new byte[] {(byte)10,(byte)20,(byte)30,(byte)40,(byte)50,(byte)60,(byte)70,(byte)80,(byte)90 };
        byte[] valempty = Bytes.toBytes("");

        byte[] chgr1val00  = Bytes.toBytes("chg-r1-v00");
        byte[] chgr1val01  = Bytes.toBytes("chg-r1-v01");
        byte[] chgr1val02  = Bytes.toBytes("chg-r1-v02");

        /************************ CREATE TABLE *****************************/
        String tableName1 = args[0];
        // For example, running with just "t1" connects through ZooKeeper at localhost:5181, while
        // "t1 zk1 2181" uses zk1:2181.
        String quorum = "localhost";
        if ( args.length > 1 ) {
           quorum = args[1];
        }
        String port = "5181";
        if ( args.length > 2 ) {
           port = args[2];
        }
        Configuration conf = new Configuration();
        conf.set("hbase.zookeeper.quorum", quorum);
        conf.set("hbase.zookeeper.property.clientPort", port);

        System.out.println("hbase.zookeeper.quorum = "+ conf.get("hbase.zookeeper.quorum") + "hbase.zookeeper.property.clientPort = " + conf.get("hbase.zookeeper.property.clientPort") );

        String[] familys = new String[3];
        familys[0] = new String(fam0);
        familys[1] = new String(fam1);
        familys[2] = new String(fam2);

        // The return value picks the setup path: a reused table must be emptied first so the scans
        // and assertions start from the same three rows.
        boolean table1IsNew=creatTable(tableName1, familys, conf);

        /************************ POPULATE DATA *****************************/
        HTable ht1 = new HTable(conf,tableName1);

        Scan simplescan = new Scan();

        // Deletes every row found by a full scan, one row at a time.
        if ( !table1IsNew ) {
            // old table, so delete all rows
            ResultScanner rs1 = ht1.getScanner(simplescan);
            for (Result result: rs1) {
               ht1.delete(new Delete(result.getRow()));
            }
            rs1.close();
        }

        // Row r0 fills every cell of the 3x3 grid of families f0-f2 and qualifiers c0-c2; no test
        // case checks or changes it.
        Put put0 = new Put(row0);
        put0.add(fam0,qual0,r0val00);
        put0.add(fam0,qual1,r0val01);
        put0.add(fam0,qual2,r0val02);
        put0.add(fam1,qual0,r0val10);
        put0.add(fam1,qual1,r0val11);
        put0.add(fam1,qual2,r0val12);
        put0.add(fam2,qual0,r0val20);
        put0.add(fam2,qual1,r0val21);
        put0.add(fam2,qual2,r0val22);

        // Row r1 leaves f1:c2, f2:c1 and f2:c2 empty; the cases use this row for a column that
        // exists and one that does not.
        Put put11 = new Put(row1);
        put11.add(fam0,qual0,r1val00);
        put11.add(fam0,qual1,r1val01);
        put11.add(fam0,qual2,r1val02);
        put11.add(fam1,qual0,r1val10);
        put11.add(fam1,qual1,r1val11);
        put11.add(fam2,qual0,r1val20);

        // Row r2 holds a non-text value and an empty value, which shows how the scan printout
        // handles them.
        Put put21 = new Put(row2);
        put21.add(fam0,qual0,binval);
        put21.add(fam0,qual1,valempty);

        ht1.put(put0);
        ht1.put(put11);
        ht1.put(put21);
        // Sends any client-side buffered puts before the first scan, so the printout reflects all
        // three rows.
        ht1.flushCommits();

        printscan(ht1, simplescan);
        System.out.println("After populated data to table " + tableName1);
        byte[] chgr1val12  = Bytes.toBytes("chg-r1-v12: this should not be added");

        RowMutations rm112 = new RowMutations(row1);
        Put chgput112 = new Put(row1);
        chgput112.add(fam1,qual2,chgr1val12);
        rm112.add(chgput112);

        // rm100 writes r1:f0:c0 and is passed to Tests 1-3; only Test3 is expected to apply it.
        RowMutations rm100 = new RowMutations(row1);
        Put chgput100 = new Put(row1);
        chgput100.add(fam0,qual0,chgr1val00);
        rm100.add(chgput100);

        RowMutations rm101 = new RowMutations(row1);
        Put chgput101 = new Put(row1);
        chgput101.add(fam0,qual1,chgr1val01);
        rm101.add(chgput101);

        // The value text marks it as a write that must never appear; Tests 5 and 8 both try it and
        // expect no change.
        byte[] chgr1val01b  = Bytes.toBytes("This should not be added for row1:fam0:qual1");
        RowMutations rm101b = new RowMutations(row1);
        Put chgput101b = new Put(row1);
        chgput101b.add(fam0,qual1,chgr1val01b);
        rm101b.add(chgput101b);

        RowMutations rm102 = new RowMutations(row1);
        Put chgput102 = new Put(row1);
        chgput102.add(fam0,qual2,chgr1val02);
        rm102.add(chgput102);

        byte[] chgrxval00  = Bytes.toBytes("This will be added then deleted");
        // Targets row rx, which no setup step creates, so Test6 checks the missing-row case.
        RowMutations rmx00 = new RowMutations(rowx);
        Put chgputx00 = new Put(rowx);
        chgputx00.add(fam0,qual0,chgrxval00);
        rmx00.add(chgputx00);

        RowMutations rmx00d = new RowMutations(rowx);
        // A Delete built from only a row key removes the whole row rx when applied.
        Delete del00 = new Delete(rowx);
        rmx00d.add(del00);


        boolean ret1;

       /**************************************** TEST CASES ***********************************/

        /**** Test1: checkandmutate with not-exist family & EQUAL(fail) ****/
        System.out.println("\n========Test1: checkandmutate with not-exist family ========");
        // Test1 checks against family fx, which the table was not created with; the expected
        // result is false with no write to r1.
        ret1 = ht1.checkAndMutate(row1, famx, qual1, CompareFilter.CompareOp.EQUAL, null, rm100);
        System.out.println("checkandmutate for key(" +Bytes.toStringBinary(row1)+") fam:col("
                            +Bytes.toStringBinary(famx)+":"+Bytes.toStringBinary(qual1)+") "
                            + "input family does not exist, this is an error case, "
                            + "should NOT apply mutate put("+Bytes.toStringBinary(chgr1val00)
                            + "), result=(" + ret1 +")");
        printscan(ht1, simplescan);

        // These assert statements only run when the JVM starts with assertions enabled; otherwise
        // the printed result is the only check.
        assert ( ret1 == false );

        /**** Test2: checkandmutate with existing value(r1:f1:c1), null input & EQUAL(fail) ****/
        System.out.println("\n========Test2: checkandmutate with exist family, qualifier and value ========");
        // r1:f1:c1 holds r1-v11, so comparing it EQUAL to null fails and rm100 must not be
        // applied.
        ret1 = ht1.checkAndMutate(row1, fam1, qual1, CompareFilter.CompareOp.EQUAL, null, rm100);
        System.out.println("checkandmutate for key(" +Bytes.toStringBinary(row1)+") fam:col("
                            +Bytes.toStringBinary(fam1)+":"+Bytes.toStringBinary(qual1)+") "
                            + "has value "+Bytes.toStringBinary(r1val11) + ", input value is null, "
                            + "operator is EQUAL, should NOT apply mutate put("
                            +Bytes.toStringBinary(chgr1val00) + "), result=(" + ret1 +")");

        printscan(ht1, simplescan);

        assert ( ret1 == false );

        /**** Test3: checkandmutate with existing value(r1:f1:c1), null input & NOT_EQUAL(success) ****/
        System.out.println("\n========Test3: checkandmutate with exist family, qualifier and value ========");
        // Same cell with NOT_EQUAL: a present value differs from null, so the check passes and
        // r1:f0:c0 becomes chg-r1-v00.
        ret1 = ht1.checkAndMutate(row1, fam1, qual1, CompareFilter.CompareOp.NOT_EQUAL, null, rm100);
        System.out.println("checkandmutate for key(" +Bytes.toStringBinary(row1)+") fam:col("
                            +Bytes.toStringBinary(fam1)+":"+Bytes.toStringBinary(qual1)+") "
                            + "has value "+Bytes.toStringBinary(r1val11) + ", input value is null, "
                            + "operator is NOT_EQUAL, should apply mutate put("
                            +Bytes.toStringBinary(chgr1val00) + "), result=(" + ret1 +")");

        printscan(ht1, simplescan);

        assert ( ret1 == true );

        /**** Test4: checkandmutate with not-exist qualifier & EQUAL(success) ****/
        System.out.println("\n========Test4: checkandmutate with not-exist qualifier ========");
        // r1:f1 has no cx cell, and a missing cell counts as EQUAL to null, so rm101 writes
        // r1:f0:c1.
        ret1 = ht1.checkAndMutate(row1, fam1, qualx, CompareFilter.CompareOp.EQUAL, null, rm101);
        System.out.println("checkandmutate for key(" +Bytes.toStringBinary(row1)+") fam:col("
                            +Bytes.toStringBinary(fam1)+":"+Bytes.toStringBinary(qualx)+") "
                            + "input qualifier does not exist, should apply mutate put("
                            +Bytes.toStringBinary(chgr1val01) + "), result=(" + ret1 +")");

        printscan(ht1, simplescan);

        assert ( ret1 == true );

        /**** Test5: checkandmutate with not-exist qualifier & NOT_EQUAL(fail) ****/
        System.out.println("\n========Test5: checkandmutate with not-exist qualifier ========");
        // The inverse of Test4: a missing cell is not NOT_EQUAL to null, so this is expected to
        // return false and leave r1:f0:c1 as Test4 set it.
        ret1 = ht1.checkAndMutate(row1, fam1, qualx, CompareFilter.CompareOp.NOT_EQUAL, null, rm101b);
        System.out.println("checkandmutate for key(" +Bytes.toStringBinary(row1)+") fam:col("
                            +Bytes.toStringBinary(fam1)+":"+Bytes.toStringBinary(qualx)+") "
                            + "input qualifier does not exist, the comparator is NOT_EQUAL, "
                            + "should NOT apply mutate put("
                            +Bytes.toStringBinary(chgr1val01b) + "), result=(" + ret1 +")");
        printscan(ht1, simplescan);

        assert ( ret1 == false );

        /**** Test6: checkandmutate with not-exist row & EQUAL(success)   ****/
        System.out.println("\n========Test6: checkandmutate with not-exist row ========");
        // Row rx does not exist yet, so the null EQUAL check passes and rmx00 creates rx with
        // f0:c0.
        ret1 = ht1.checkAndMutate(rowx, fam0, qualx, CompareFilter.CompareOp.EQUAL, null, rmx00);
        System.out.println("checkandmutate for key(" +Bytes.toStringBinary(rowx)+") fam:col("
                            +Bytes.toStringBinary(fam0)+":"+Bytes.toStringBinary(qual0)+") "
                            + "input row does not exist, should apply mutate put("
                            +Bytes.toStringBinary(chgrxval00) + "), result=(" + ret1 +")");

        printscan(ht1, simplescan);

        assert ( ret1 == true );

        /**** Test7: checkandmutate with not-exist row & delete op   ****/
        System.out.println("\n========Test7: checkandmutate with not-exist row ========");
        // This step relies on Test6 running first. rx now exists, but only with f0:c0, so f0:cx is
        // still missing and the null EQUAL check passes again, deleting the whole row.
        ret1 = ht1.checkAndMutate(rowx, fam0, qualx, CompareFilter.CompareOp.EQUAL, null, rmx00d);
        System.out.println("checkandmutate for key(" +Bytes.toStringBinary(rowx)+") fam:col("
                            +Bytes.toStringBinary(fam0)+":"+Bytes.toStringBinary(qual0)+") "
                            + "input qualifier does not exist, should apply mutate deletel), result=(" + ret1 +")");

        printscan(ht1, simplescan);

        assert ( ret1 == true );

        /** Test8: checkandmutate on DIFFERENT row, should throw org.apache.hadoop.hbase.DoNotRetryIOException
         */
        boolean throwerr = false;
        System.out.println("\n========Test8: checkandmutate on different row ========");
        try {
           // The check row is rx, but rm101b was built for r1, so the call is expected to be
           // rejected with DoNotRetryIOException before any write.
           ret1 = ht1.checkAndMutate(rowx, fam1, qualx, CompareFilter.CompareOp.EQUAL, null, rm101b);
        } catch ( org.apache.hadoop.hbase.DoNotRetryIOException e ) {
           throwerr = true;

           System.out.println("checkandmutate for key(" +Bytes.toStringBinary(rowx)+") fam:col("
           +Bytes.toStringBinary(fam1)+":"+Bytes.toStringBinary(qualx)+") "
           + "input qualifier does not exist, the comparator is EQUAL,  however, the mutation is on key("
           + Bytes.toStringBinary(row1 ) + "should NOT apply mutate put("
           + Bytes.toStringBinary(chgr1val01b) + "), result=(" + ret1 + ")");
        }
        printscan(ht1, simplescan);

        // Passes only when the row-mismatch exception was caught; a normal return leaves throwerr
        // false.
        assert ( throwerr == true );

        // Releases the table handle after the final scan.
        ht1.close();

    }
}
