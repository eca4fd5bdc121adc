/*
 * Exercises HBase client operations on one row of a table that has ten column families. main
 * creates the table if it is absent, then puts a randomly chosen set of columns, appends one byte
 * to every cell, increments every cell by one, scans every version, and finally gets the row and
 * rebuilds a Result from its cells to compare. Each step reads the row left by the step before,
 * and printResult shows the cells after each step.
 */
package com.galvitor.fs.hbase.test;

import java.util.Arrays;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.TableExistsException;
import org.apache.hadoop.hbase.client.Append;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Increment;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;

public class TestResultConverter {
  /**
   * Single row key that every put, get, append and increment in main targets.
   */
  private static final byte[] ROW = "row2".getBytes();

  static String time = "TIME";
  public static void main(String[] args) throws Exception {
    Configuration conf = HBaseConfiguration.create();
    String tableName = "/mytableinc";
    HTableDescriptor des = new HTableDescriptor(tableName.getBytes());
    HBaseAdmin admin = new HBaseAdmin(conf);
    // Families are added only when the table is missing; an existing table keeps whatever families
    // it already has.
    if (!admin.tableExists(tableName)) {
      for (int i = 0; i < 10; i++) {
        des.addFamily(new HColumnDescriptor("f"+i));
      }
      try {
        // If another client creates the table between the check and this call, the exception is
        // swallowed and the run continues with that table.
        admin.createTable(des);
      } catch (TableExistsException e) {
      }
    }
    HTable table = new HTable(conf, tableName);

    boolean shouldAppend = true;
    boolean shouldPut = true;

    Result result =null;
    if (shouldPut) {
      // values are shortened to 7 bytes when they will be appended to
      int valLen = shouldAppend? 7: Bytes.SIZEOF_LONG;
      Random rand = new Random();
      Put p = new Put(ROW);
      for (int i =0; i < 10; i++) {
        // For i = 2 the long is 0x0201000000000001, so the big-endian bytes are 02 01 00 00 00 00
        // 00 01 and the first seven are kept; the later one-byte append brings each value back to
        // eight bytes, which the increment step needs as a long.
        byte[] value = Arrays.copyOfRange(Bytes.toBytes( ((long) i << 56) + (1L<<48) + 1), 0, valLen);
        p.add(new String("f"+i).getBytes(), ("c1f"+i).getBytes(), value);
        // Each optional column has a one in three chance of being written, so the set of
        // qualifiers differs between runs.
        if (rand.nextInt(3) == 0) {
          value = Arrays.copyOfRange(Bytes.toBytes( ((long) i << 56) + (1L<<49) + 1), 0, valLen);
          p.add(("f"+i).getBytes(), ("c2f"+i).getBytes(), value);
        }
        if (rand.nextInt(3) == 0) {
          value = Arrays.copyOfRange(Bytes.toBytes( ((long) i << 56) + (3L<<48) + 1), 0, valLen);
          p.add(("f"+i).getBytes(), ("c3f"+i).getBytes(), value);
        }
        if (rand.nextInt(3) == 0) {
          value = Arrays.copyOfRange(Bytes.toBytes( ((long) i << 56) + 1), 0, valLen);
          p.add(("f"+i).getBytes(), null, value); // add a column without name.
        }
      }
      table.put(p);
      System.out.println("did put in " + tableName);
      table.flushCommits();
      Get g = new Get(ROW);

      result = table.get(g);
      if (!result.isEmpty()) {
        System.out.println("After put:");
        printResult(result);
      }
    }

    if (shouldAppend) {
      Get g = new Get(ROW);

      result = table.get(g);

      if (!result.isEmpty()) {
        Append append = new Append(ROW);

        // One single-byte append is built for every cell the get returned, the unnamed column
        // included.
        for (KeyValue cell: result.raw()) {
          append.add(cell.getFamily(), cell.getQualifier(), new byte[]{1});
        }
        result = table.append(append);
        System.out.println("After append:");
        printResult(result);
      }
    }

    boolean shouldInc = true;
    if (shouldInc) {
      Get g = new Get(ROW);

      result = table.get(g);

      if (!result.isEmpty()) {
        Increment inc = new Increment(ROW);

        // After the append each value is eight bytes, so adding 1 turns a trailing 01 into 02.
        for (KeyValue cell: result.raw()) {
          inc.addColumn(cell.getFamily(), cell.getQualifier(), 1L);
        }
        result = table.increment(inc);
        System.out.println("After increment:");
        printResult(result);
      }
    }

    boolean shouldScan = true;
    if (shouldScan) {
      Scan scan = new Scan();
      // Asks for all stored versions rather than only the newest, so cells left by earlier runs or
      // steps can appear.
      scan.setMaxVersions();
      ResultScanner scanner = table.getScanner(scan);
      // Visits every row in the table, not only ROW, until next returns null.
      while ((result = scanner.next()) != null) {
        System.out.println("Scan result for row: " + Bytes.toStringBinary(result.getRow()));
        printResult(result);
      }
      scanner.close();
    }

    boolean shouldGet = true;

    if (shouldGet) {
      Get g = new Get(ROW);
      g.setMaxVersions();
      result = table.get(g);
      System.out.println("Get result:");
      printResult(result);

      Cell[] cells = result.rawCells();

      Result newResult = Result.create(cells);
      // Throws if the rebuilt Result differs from the one returned by the get.
      Result.compareResults(result, newResult);
    }
    table.close();
    admin.close();
  }

  /**
   * Prints family and qualifier as strings and the value in binary-safe form, since values here
   * are raw longs.
   */
  public static void printResult(Result result) {
    KeyValue[] kvs = result.raw();
    for (int i = 0; i < kvs.length; i++) {
      System.out.println(String.format("coulmn => %s:%s\t timestamp => %d\tvalue => %s",
                                       Bytes.toString(kvs[i].getFamily()),
                                       Bytes.toString(kvs[i].getQualifier()),
                                       kvs[i].getTimestamp(),
                                       Bytes.toStringBinary(kvs[i].getValue())));
    }
  }
}
