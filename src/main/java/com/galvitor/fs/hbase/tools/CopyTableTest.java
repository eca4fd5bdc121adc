/*
 * Copies one table into another by scanning the source region by region in parallel and writing
 * every cell version through BulkLoadRecordWriter. run creates the destination through TableUtil
 * only if it is missing, submits one LoaderThread per source region to a fixed pool, and waits for
 * all of them. The tasks share the failed flag, and only when no task set it does run print the
 * time and clear the destination's bulk-load attribute.
 */
package com.galvitor.fs.hbase.tools;

import com.galvitor.fs.hbase.BulkLoadHelper;
import com.galvitor.fs.hbase.BulkLoadRecordWriter;
import com.galvitor.fs.hbase.TableUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class CopyTableTest extends Configured implements Tool {
  String srcPath;
  String dstPath;
  Configuration conf;
  HTable srcTable;
  boolean failed = false;
  int numThreads = 16;
  
  /**
   * Each task opens its own writer on dstPath, so no writer is shared between threads; the writer
   * is closed in finally even after a scan error, and a failed close also sets failed.
   */
  class LoaderThread implements Runnable {
    int myid;
    byte[] startKey;
    byte[] endKey;

    LoaderThread(int id, byte[] s, byte[] e) {
      myid = id;
      startKey = s;
      endKey = e;
    }

    public void run() {
      ResultScanner scanner = null;
      RecordWriter<ImmutableBytesWritable, KeyValue> writer = null;
      try {
        writer = new BulkLoadRecordWriter<KeyValue>(conf, new Path(dstPath));
        Scan scan = new Scan(startKey, endKey);
        // With no argument every version of each cell is read, so older versions are copied as
        // well as the latest values.
        scan.setMaxVersions();
        scanner = srcTable.getScanner(scan);
	Result r = scanner.next();
	while (r != null) { 
          KeyValue[] kvList = r.raw();		  
	  for (KeyValue kv : kvList) { 
  	    // Cells go to the writer one at a time in the order raw() returns them, with a null key.
  	    writer.write(null, kv);
	  }
	  r = scanner.next();
	}
      } catch (Exception e) {
        e.printStackTrace();
	failed = true;
      } finally {
        if (scanner != null) 
          scanner.close();
	try {
	  if (null != writer) {
	    writer.close(null);
	  }
	} catch (Exception e) {
	  e.printStackTrace();
	  failed = true;
	}
      }
    }
  }

  private void Usage() {
    System.err.println("usage: CopyTableTest -src srcPath -dst dstPath " +
	"[-numthreads numThreads (default:"+numThreads+")]");
    System.exit(1);
  }

  private void ParseArgs(String[] args) throws Exception {
    for (int i = 0; i < args.length; i++) {
      if (args[i].equalsIgnoreCase("-src")) {
        srcPath = args[++i];
      } else if (args[i].equalsIgnoreCase("-dst")) {
        dstPath = args[++i];
      } else if (args[i].equalsIgnoreCase("-numthreads")) {
        numThreads = Integer.parseInt(args[++i]);
      } else {
        Usage();
      }
    }
    if ((srcPath == null) ||
        (dstPath == null)) {
     Usage();
    }
  }

  public int run(String[] args) throws Exception {
    conf = getConf();
    conf.set("fs.default.name", "maprfs:///");
    conf.set("fs.maprfs.impl", "com.galvitor.fs.MapRFileSystem");
    conf.set("mapr.htable.impl", "com.galvitor.fs.MapRHTable");
    ParseArgs(args);
    srcTable = new HTable(conf, srcPath.getBytes());
    byte[][] startKeys = srcTable.getStartKeys();
    byte[][] endKeys = srcTable.getEndKeys();
    int numSplits = startKeys.length;
    HBaseAdmin hbaseAdmin = new HBaseAdmin(conf);
    // An existing destination is reused as is; only a missing one is created from srcPath.
    if (!hbaseAdmin.tableExists(dstPath)) {
      TableUtil.createTableForCopy(conf, srcPath, dstPath, null, true);
    }
    hbaseAdmin.close();

    long ts = System.currentTimeMillis();
    ExecutorService executor = Executors.newFixedThreadPool(numThreads);
    for (int i = 0; i < numSplits; i++) {
      executor.execute(new LoaderThread(i, startKeys[i], endKeys[i]));
    }
    executor.shutdown();
    // shutdown only stops new submissions, so this spins until every region's task has closed its
    // writer and finished.
    while (!executor.isTerminated())
      ;
    // On failure the bulk-load attribute stays set, because clearBulkLoad is reached only when
    // every task succeeded.
    if (failed) {
      return 1;
    }
    long te = System.currentTimeMillis();
    System.out.println("Test completed in " + (te-ts) + " ms");

    // Runs after the pool has terminated, so no writer on the table is still open when its flag is
    // cleared.
    BulkLoadHelper.clearBulkLoad(conf, dstPath);
    return 0;
  }

  public static void main(String[] args) throws Exception {
    int ret = 0;
    try {
      // Any exception escaping ToolRunner becomes exit status 1.
      ret = ToolRunner.run(new Configuration(), new CopyTableTest(), args);
    } catch (Exception e) {
      ret = 1;
      e.printStackTrace();
    }
    System.exit(ret);
  }
}
