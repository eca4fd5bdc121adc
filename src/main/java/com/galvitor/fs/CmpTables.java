/*
 * Checks that two tables hold the same rows, using the source table's region boundaries to split
 * the work. run starts one LoaderThread per source region on a fixed pool. Each thread scans that
 * key range in both tables in lockstep, compares each pair of rows and counts matches in the
 * shared numRowsMatched. An exception or one scanner ending before the other sets the shared
 * misMatchOrError flag, which makes run return 1. Otherwise run prints the elapsed time and the
 * number of matched rows.
 */
package com.galvitor.fs;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class CmpTables extends Configured implements Tool {

  class LoaderThread implements Runnable {
  
    byte[] startKey;
    byte[] endKey;
    int myid;

    LoaderThread(int id, byte[] s, byte[] e) {
      myid = id;
      startKey = s;
      endKey = e;
    }

    public void run() {
      ResultScanner srcScanner = null;
      ResultScanner dstScanner = null;
      try {
        Scan scan = new Scan(startKey, endKey);
        // The same scan, with the version limit from the command line, is used on both tables, so
        // the same versions are compared on each side.
        scan.setMaxVersions(maxVersions);
        srcScanner = srcTable.getScanner(scan);
        dstScanner = dstTable.getScanner(scan);

        Result srcRes = srcScanner.next();
        Result dstRes = dstScanner.next();
        Result srcResPrev = null;
        Result dstResPrev = null;

        // The loop goes on while either side still has rows; if only one side runs out, the tables
        // differ in row count for this range.
        while((srcRes != null) || (dstRes != null)) {
          if(srcRes == null) {
            System.err.println("scanner on " + srcPath + " ended prematurely");
            if(srcResPrev != null) {
              System.err.println("last row on " + srcPath + ": " + srcResPrev);
            }
            throw new Exception("table mismatch");
          }
          if(dstRes == null) {
            System.err.println("scanner on " + dstPath + " ended prematurely");
            if(dstResPrev != null) {
              System.err.println("last row on " + dstPath + ": " + dstResPrev);
            }
            throw new Exception("table mismatch");
          }
          // compareResults throws when the two rows differ, which ends this range and goes to the
          // catch block.
          Result.compareResults(srcRes, dstRes);
          srcResPrev = srcRes;
          dstResPrev = dstRes;
          srcRes = srcScanner.next();
          dstRes = dstScanner.next();
          numRowsMatched.getAndIncrement();
        }
      } catch(Exception e) {
        // Any worker can set this; run reads it only after the pool has terminated.
        misMatchOrError = true;
        e.printStackTrace();
      } finally {
        if(srcScanner != null) {
          srcScanner.close();
        }
        if(dstScanner != null) {
          dstScanner.close();
        }
      }
    }
  }

  String srcPath;
  String dstPath;
  int numThreads = 16;
  int maxVersions = Integer.MAX_VALUE;

  HTable srcTable;
  HTable dstTable;

  AtomicLong numRowsMatched;
  boolean misMatchOrError = false;

  /**
   * Exits the whole process with status 1, so argument parsing never carries on after a bad
   * option.
   */
  private void Usage() {
    System.err.println("usage: CmpTables -src srcPath -dst dstPath [-numthreads num (default:" + numThreads + ")] -maxVersions maxCmpVersions (default: Integer.MAX_VALUE)"); 
    System.exit(1);
  } 

  private void ParseArgs(String [] args) throws Exception {
    for(int i = 0; i < args.length; i++) {
      // For example, with "-src t1 -dst" the loop reaches i = 2, the last index, and stops before
      // reading past the array.
      if(i == args.length - 1) { // every option takes a value
        Usage();
      }
      if(args[i].equalsIgnoreCase("-src")) {
        srcPath = args[++i];
      } else if (args[i].equalsIgnoreCase("-dst")) {
        dstPath = args[++i];
      } else if(args[i].equalsIgnoreCase("-numthreads")) {
        numThreads = Integer.parseInt(args[++i]);
      } else if (args[i].equalsIgnoreCase("-maxVersions")) {
        maxVersions = Integer.parseInt(args[++i]);
      } else {
        Usage();
      }
    } 

    if((srcPath == null) || (dstPath == null)) {
      Usage();
    }
  }

  public int run(String args[]) throws Exception {
    Configuration conf = getConf();
    // Points the default file system and the table implementation at the MapR classes before any
    // table is opened.
    conf.set("fs.default.name", "maprfs:///");
    conf.set("fs.maprfs.impl", "com.galvitor.fs.MapRFileSystem");
    conf.set("mapr.htable.impl", "com.galvitor.fs.MapRHTable");
 
    ParseArgs(args);

    srcTable = new HTable(conf, srcPath.getBytes());
    // There is one start and one end key per region, and the first start and last end are empty,
    // so together the ranges cover the whole key space.
    byte[][] startKeys = srcTable.getStartKeys();
    byte[][] endKeys = srcTable.getEndKeys();

    int numSplits = startKeys.length;
    dstTable = new HTable(conf, dstPath.getBytes());

    numRowsMatched = new AtomicLong();

    long ts = System.currentTimeMillis();
    ExecutorService executor = Executors.newFixedThreadPool(numThreads);

    for(int i = 0; i < numSplits; i++) {
      executor.execute(new LoaderThread(i, startKeys[i], endKeys[i]));
    }

    executor.shutdown();
    // Busy-waits until every queued comparison has finished.
    while(!(executor.isTerminated())) {}
    if(misMatchOrError) {
      return 1;
    }

    long te = System.currentTimeMillis();
    System.out.println("Test completed in " + (te - ts) + " ms");
    System.out.println("The tables match, compared " + numRowsMatched.get() + " rows");
   
    return 0;
  }

  public static void main(String [] args) throws Exception {
    int ret = 0;
    try {
      // ToolRunner applies generic Hadoop options to the configuration before calling run with the
      // remaining arguments.
      ret = ToolRunner.run(new Configuration(), new CmpTables(), args);
    } catch(Exception e) {
      ret = 1;
      e.printStackTrace();
    }

    System.exit(ret);
  }
}
