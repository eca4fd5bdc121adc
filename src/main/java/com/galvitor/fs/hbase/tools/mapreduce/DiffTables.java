/*
 * Compares two HBase tables row by row and cell by cell and writes the differences as sequence
 * files of Results under an output directory. There are two ways to run it: a map-only MapReduce
 * job, where each mapper merges its source split with a destination scanner over the same key
 * range, or a local thread pool with one worker per source region. The option fields are static.
 * doCommandLine fills them, setupConfig copies them into the Configuration, and mapper setup reads
 * them back from it. Calls run in this order: main, then doCommandLine, then the DiffTablesMeta
 * metadata check, then run, then flattening of the output folders.
 */
package com.galvitor.fs.hbase.tools.mapreduce;

import com.galvitor.fs.MapRFileSystem;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.HConnectable;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.ResultSerialization;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.mapreduce.TableSplit;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Counters;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.LazyOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Tool entry point whose static fields carry the parsed command-line options between the parsing,
 * configuration and execution steps.
 */
public class DiffTables extends Configured implements Tool {
  private static final Log LOG = LogFactory.getLog(DiffTables.class);
  public static final String NAME = "difftables";
  /**
   * Appended to NAME to form a Configuration key: run sets it to false after the job, and
   * copyMerge sets it to true whenever it created a merged output file.
   */
  public static final String tablesAreDifferent = "tablesAreDifferent";
  /**
   * Set by -outdir. Both modes write their diff files under this directory, and afterwards the
   * prefixed files are gathered into the opsForDst and opsForSrc subfolders.
   */
  public static String outputDir = null;

  /**
   * Direction of a diff. SRC_TO_DST holds source cells that the destination lacks or holds with
   * another value; DST_TO_SRC holds destination cells that the source lacks.
   */
  enum DiffType{
    SRC_TO_DST,
    DST_TO_SRC
  }

  /**
   * Incremented once per written non-empty diff Result, not once per distinct row, so a row that
   * differs in both directions adds one to each counter.
   */
  public enum COUNTERS {
    NUM_ROWS_MISMATCH_IN_SRC,
    NUM_ROWS_MISMATCH_IN_DST
  }
  
  static String srcPath = null;
  static String dstPath = null;
  static String masterPath = null; //null means not specified => no master.
  static ClusterTablePath outputDirCTPath = null;
  /**
   * Set by setupConfig when the master is the destination. The paths are then swapped so the
   * master is always scanned as source, and output names are flipped so opsForDst still names the
   * original destination.
   */
  static boolean switchSrcWithDst = false;
  /**
   * Used only by the thread-pool mode: any written diff or any worker exception sets it, which
   * makes runNonMapReduceJob return 1.
   */
  static boolean misMatchOrError = false;
  static long startTime = 0; // start from 0
  static long endTime = Long.MAX_VALUE;  // end till the end
  static String columnSpec;
  static int maxVersions = Integer.MAX_VALUE;
  static boolean runMR = true;
  static boolean exitOnFirstDiff = false;

  /**
   * Shared by mappers in the same JVM. setup creates it only when null and cleanup closes and
   * nulls it, so each mapper run starts with a fresh instance.
   */
  static MultipleOutputs<ImmutableBytesWritable, Result> mos = null;

  /**
   * Size of the fixed thread pool in non-MapReduce mode; -numthreads overrides the default of 16.
   */
  static int numThreads = 16;

  static String splitKeyRangeFileName = null;
  static String includeKeyRangeFileName = null;

  /**
   * Start true and are cleared by the first write to the matching worker writer. While a flag is
   * still true, runNonMapReduceJob deletes that output subfolder, so a direction with no diffs
   * leaves no folder.
   */
  static boolean deleteRW1 = true;
  static boolean deleteRW2 = true;

  /**
   * Read by the mapper input loop, the timer task and every worker thread. Once set, scans stop
   * taking new rows, so the run ends after at most the diff that triggered it.
   */
  public static volatile boolean shouldExit = false;
  
  /**
   * Opened only by runNonMapReduceJob and shared by all LoaderThread workers, each of which opens
   * its own scanners on them.
   */
  HTable srcTable;
  HTable dstTable;
  
  /**
   * Cursor over the destination rows. result is the current destination row not yet matched, or
   * null once the scanner is exhausted; resultScanner supplies the next row.
   */
  public static class ScanState{
    public Result result = null;
    public ResultScanner resultScanner = null;
  }
  
  /**
   * Differences for one row key. Either side may be null when that direction does not apply, and a
   * side may also be an empty Result, which writeDiff skips.
   */
  public static class Diff{
    ImmutableBytesWritable row = null;
    Result srcToDstDiff = null;
    Result dstToSrcDiff = null;
    public Diff(ImmutableBytesWritable row, Result srcToDstDiff, Result dstToSrcDiff){
      this.row = row;
      this.srcToDstDiff = srcToDstDiff;
      this.dstToSrcDiff = dstToSrcDiff;
    }
  }
  
  /**
   * Mapper that is handed source rows in key order for one TableSplit. It keeps a destination
   * scanner over the same start and stop rows and merge-joins the two streams, so rows only in the
   * destination are found too.
   */
  public static class DiffTableMapper extends TableMapper<ImmutableBytesWritable, Result> {
    /**
     * Marker file in the shared tmp directory; the first task to create it wins the first-exit
     * race.
     */
    private Path firstExitFilePath = null;
    private Timer timer = null;
    private ScanState dstScanState = new ScanState();
    /**
     * These per-instance copies shadow the outer statics and are filled from the Configuration in
     * setup, because the static options are only set in the client process.
     */
    private String dstPath = null;
    private boolean switchSrcWithDst = false;
    public static String outputSrcToDstName = null;
    public static String outputDstToSrcName = null;
    
    // Timer task for detecting the first diff
    public class FirstExitChecker extends TimerTask {
      private FileSystem fs;
      private TaskAttemptID id;
      private Path firstExitFilePath;

      public FirstExitChecker(FileSystem fs, TaskAttemptID id, Path tmpFile) throws IOException {
        this.fs = fs;
        this.id = id;
        this.firstExitFilePath = tmpFile;
      }

      @Override
      public void run() {
        try {
          if (fs.exists(firstExitFilePath)) {
            LOG.info("In Timer, first diff exists, Task " + id + " should exit.");
            shouldExit = true;
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    /**
     * The timer runs as a daemon, so it cannot keep the task JVM alive. It fires at once and then
     * every 10 seconds until cleanup cancels it.
     */
    public void startFirstExitChecker(Context context) throws IOException {
      FileSystem fs = FileSystem.get(context.getConfiguration());
      firstExitFilePath = new Path(SegKeyRangeUtil.getTmpDirName(context.getConfiguration()) + "/firstExit");

      TimerTask timerTask = new FirstExitChecker(fs, context.getTaskAttemptID(), firstExitFilePath);

      // running timer task as daemon thread
      timer = new Timer(true);
      timer.scheduleAtFixedRate(timerTask, 0, 10 * 1000);
      LOG.info("Task "+ context.getTaskAttemptID() + " start FirstExitChecker.");
    }
    
    /**
     * Steps run in this order: create the named outputs, read the split bounds, start the
     * first-exit poller if asked, load the options, open a destination scanner limited to the
     * split's rows, and prime the cursor with its first row.
     */
    @SuppressWarnings("deprecation")
    @Override 
    public void setup(Context context) throws IOException, InterruptedException{
      super.setup(context);
      if(mos == null){
        mos = new MultipleOutputs<ImmutableBytesWritable, Result>(context);
      }

      TableSplit tableSplit = (TableSplit) context.getInputSplit();
      final byte[] startRow = tableSplit.getStartRow();
      final byte[] stopRow = tableSplit.getEndRow();
      
      final Configuration conf = context.getConfiguration();
      
      exitOnFirstDiff = conf.getBoolean("difftables.exitOnFirstDiff", false);
      if(exitOnFirstDiff) {
        startFirstExitChecker(context);
      }
      dstPath = conf.get("difftables.dstPath");
      masterPath = conf.get("difftables.masterPath");
      switchSrcWithDst = conf.getBoolean("difftables.switchSrcWithDst", false);
      final Scan dstScan = buildScan(conf);
      
      //connect to dst table & scan the current range and initialize scan state
      HConnectionManager.execute(new HConnectable<Void>(conf) {

        @Override
        public Void connect(HConnection conn) throws IOException {
          HTable dstTable = new HTable(this.conf, dstPath);
          dstScan.setStartRow(startRow);
          dstScan.setStopRow(stopRow);
          dstScanState.resultScanner = dstTable.getScanner(dstScan);
          dstTable.close();
          return null;
        }
      });
      // Primes the cursor. If the destination range is empty the result is null, and every source
      // row in this split is then reported as source-only.
      dstScanState.result = dstScanState.resultScanner.next();
      // Routing of the two diff directions. With a master, both directions go to the non-master
      // side's output; for example, master src with no switch sends both to opsForDst. Without a
      // master, SRC_TO_DST goes to opsForDst and DST_TO_SRC to opsForSrc, and a switch flips both.
      if (isAuthEnable()) {
        // to move data from src cluster to dst cluster, we should convert 
        // all diff in dst cluster to delete mutations.
        outputSrcToDstName = switchSrcWithDst ? "opsForSrc" : "opsForDst";
        outputDstToSrcName = switchSrcWithDst ? "opsForSrc" : "opsForDst";
      } else {
        outputSrcToDstName = switchSrcWithDst ? "opsForSrc" : "opsForDst";
        outputDstToSrcName = switchSrcWithDst ? "opsForDst" : "opsForSrc";
      }
      
    }
    
    /**
     * Same as the default Mapper loop except that it also checks shouldExit before each record, so
     * a first-exit stop ends input consumption while cleanup still runs and flushes output.
     */
    @Override
    public void run(Context context) throws IOException, InterruptedException {
      setup(context);
      while (context.nextKeyValue() && !shouldExit) {
        map(context.getCurrentKey(),
            context.getCurrentValue(), context);
      }
      cleanup(context);
    }
    
    @Override
    public void map(ImmutableBytesWritable row, Result srcResult, Context context)
        throws IOException, InterruptedException {      
      ArrayList<Diff> diffs = scanAndGetDiff(row, srcResult, dstScanState);
      writeDiffs(diffs, context);
    }
    
    /**
     * Destination rows left after the last source row of the split exist only in the destination,
     * so they are written as DST_TO_SRC before the scanner closes. mos must be closed for the
     * named output files to be complete.
     */
    protected void cleanup(Context context) throws IOException,
    InterruptedException {
      if (dstScanState.resultScanner != null) {
        ArrayList<Diff> diffs = dumpRemainingScanner(dstScanState);
        writeDiffs(diffs, context);
        dstScanState.resultScanner.close();
      }
      mos.close();
      mos = null;
      if (timer != null) {
        timer.cancel();
      }
    }
    
    /**
     * Writes each direction of each Diff separately and skips null sides.
     */
    private void writeDiffs(ArrayList<Diff> diffs, Context context) throws IOException, InterruptedException
    {
      for (Diff diff: diffs) {
        if (diff.srcToDstDiff != null){
          writeDiff(diff.row, diff.srcToDstDiff, DiffType.SRC_TO_DST, context);
        }
        if (diff.dstToSrcDiff != null){
          writeDiff(diff.row, diff.dstToSrcDiff, DiffType.DST_TO_SRC, context);
        }
      }
    }
    
    /**
     * Skips empty Results, so a direction with no cell differences writes nothing. With
     * first-exit, the marker is created with overwrite disabled: if another task already created
     * it the call fails, and this task returns without writing. A later diff in the same task also
     * fails to create it, so only the first diff found in the job is written.
     */
    private void writeDiff(ImmutableBytesWritable row, Result diff, DiffType type, Context context)
        throws IOException, InterruptedException {
      if (diff == null || diff.size() == 0) {
        return;
      }
      if (exitOnFirstDiff) {
        shouldExit = true;
        try{
          FileSystem fs = FileSystem.get(context.getConfiguration());
          fs.create(firstExitFilePath, false).close();
          LOG.info("A first difference was encountered. Task " + context.getTaskAttemptID() + 
              " creates first_diff file and should exit.");
        } catch (IOException e) {
          LOG.info("Create first exit file fails. first diff exists, Task "+ context.getTaskAttemptID() + " should exit.");
          return;
        }
      }
      // With a master, destination-only cells become delete markers, so applying the output to the
      // non-master table removes the cells the master lacks.
      if (isAuthEnable() && type == DiffType.DST_TO_SRC) {
        diff = convertPutToDelete(diff);
      }
      mos.write(row, diff, (type == DiffType.SRC_TO_DST) ? outputSrcToDstName : outputDstToSrcName);
      // A source cell that the destination lacks counts as a mismatch in the destination, and the
      // reverse counts against the source.
      if (type == DiffType.SRC_TO_DST) {
        context.getCounter(COUNTERS.NUM_ROWS_MISMATCH_IN_DST).increment(1L);
      } else {
        context.getCounter(COUNTERS.NUM_ROWS_MISMATCH_IN_SRC).increment(1L);
      }
    }
  }
  
  /**
   * Compares one source row with the destination scan state, advancing the
   * destination scanner past rows that are missing in the source.
   * @param row
   * @param srcResult
   * @param dstScanState
   * @return the differences found
   * @throws IOException
   */ 
  private static ArrayList<Diff> scanAndGetDiff(ImmutableBytesWritable row, Result srcResult, ScanState dstScanState) 
      throws IOException {

    // Merge-join step. Destination rows whose key is below the current source key are reported as
    // destination-only and consumed. Then the source row is compared with the cursor row, and the
    // cursor advances only on an equal key. Example: source a,c and destination a,b,c. For c the
    // cursor is at b, so b is reported and the cursor moves to c, which is then compared.
    ArrayList<Diff> diffs = new ArrayList<Diff>(); 

    if (dstScanState.result == null) { //end of dst scan result
      //all the src scan data after should be reported as diff
      Diff diff = new Diff(row, srcResult, null);
      diffs.add(diff);
      return diffs;
    }

    int rowkeyCmpResult;
    // The sign of this result orders the source key against the cursor key; a positive value means
    // the destination is behind.
    rowkeyCmpResult = compareRowKey(srcResult.getRow(), dstScanState.result.getRow()); 
    // dst is lagging behind, report the just scan data as diff
    while (dstScanState.result != null && rowkeyCmpResult > 0) {
      Diff diff = new Diff(new ImmutableBytesWritable(dstScanState.result.getRow()), null, dstScanState.result);
      diffs.add(diff);

      // An early return leaves the cursor on the row that was just reported; the caller's loop
      // then stops on shouldExit.
      if (shouldExit == true) {
        return diffs; // break out of the Diff Job
      }

      dstScanState.result = dstScanState.resultScanner.next();
      if (dstScanState.result == null)
        break;
      rowkeyCmpResult = compareRowKey(srcResult.getRow(), dstScanState.result.getRow());
    }

    // Result.compareResults throws when the two Results differ, including a null destination side;
    // a normal return means they are identical and no Diff is added. A smaller source key also
    // lands in the catch and is reported as source-only by compareAndGetDiff.
    try {
      Result.compareResults(srcResult, dstScanState.result);
    } catch (Exception e) {
      //enter to compare and get the diff results
      Diff diff = compareAndGetDiff(row, srcResult, dstScanState.result);
      diffs.add(diff);

      if (shouldExit == true) {
        return diffs;  // break out of the Diff Job
      }
    }

    // Only an equal key consumes the destination row. When the source key is smaller, the cursor
    // stays for the next source row.
    if (dstScanState.result != null && rowkeyCmpResult == 0) {
      //if dst scan result has finished, keep the same src scan sate;
      //otherwise dst scan state advance to next row
      dstScanState.result = dstScanState.resultScanner.next();
    }
    return diffs;
  }

  /**
   * Reports the whole source row when the destination is exhausted or ahead. Otherwise it merges
   * the two sorted cell arrays on family, qualifier and timestamp. Example: source f:a=x and
   * f:b=y, destination f:a=z and f:c=w. f:a keys match but the values differ, so x goes to
   * srcToDst and z to dstToSrc. f:b sorts before f:c and goes to srcToDst, and the tail f:c goes
   * to dstToSrc.
   */
  private static Diff compareAndGetDiff(ImmutableBytesWritable row, Result srcResult, Result dstResult) {

    if (dstResult == null || compareRowKey(srcResult.getRow(), dstResult.getRow()) < 0) {
      LOG.debug("rowKeyResult < 0");
      return new Diff(row, srcResult, null);
    }

    ArrayList<Cell> srcToDstDiff = new ArrayList<Cell>();
    ArrayList<Cell> dstToSrcDiff = new ArrayList<Cell>();

    try {
      int srcCount = 0;
      int dstCount = 0;

      Cell[] srcKeyValues = srcResult.rawCells();
      Cell[] dstKeyValues = dstResult.rawCells();

      while (srcCount < srcKeyValues.length && dstCount < dstKeyValues.length) {
        Cell srcKeyValue = srcKeyValues[srcCount];
        Cell dstKeyValue = dstKeyValues[dstCount];
        int kvResult = compareKeyValue(srcKeyValue, dstKeyValue); 
        if (kvResult < 0) {
          srcToDstDiff.add(srcKeyValue);
          ++srcCount;
        } else if (kvResult > 0) {
          dstToSrcDiff.add(dstKeyValue);
          ++dstCount;
        } else {
          // Keys are equal, so now the values decide. With a master only the source cell is kept,
          // and its put replaces the destination value without the destination cell also being
          // turned into a delete.
          kvResult = compareKeyValue(srcKeyValue, dstKeyValue, FieldType.VALUE);
          if (kvResult != 0) {
            srcToDstDiff.add(srcKeyValue);
            if (!isAuthEnable()) {
              dstToSrcDiff.add(dstKeyValue);
            }
          }
          ++srcCount;
          ++dstCount;
        }
      }

      // Cells left in one array after the other is used up have no counterpart and go entirely to
      // that side's diff.
      while (srcCount < srcKeyValues.length) {
        Cell srcKeyValue = srcKeyValues[srcCount];
        srcToDstDiff.add(srcKeyValue);
        ++srcCount;
      }

      while (dstCount < dstKeyValues.length) {     
        Cell dstKeyValue = dstKeyValues[dstCount];
        dstToSrcDiff.add(dstKeyValue);
        ++dstCount;
      }

    } catch (Exception e) {
      LOG.error(e);
    }
    // An empty list yields an empty Result, which writeDiff then ignores.
    return new Diff(row, Result.create(srcToDstDiff), Result.create(dstToSrcDiff));
  }
  /**
   * Builds one Delete-typed KeyValue per cell with the same row, family, qualifier, timestamp and
   * value, and a tags length of 0. A cell whose type code lies between Delete and DeleteFamily
   * raises an exception that is caught and printed, so only the cells converted before it are
   * returned.
   */
  private static Result convertPutToDelete(Result diff) {
    ArrayList<KeyValue> deletes = new ArrayList<KeyValue>();
    try {
      for (Cell c : diff.rawCells()) {
        if (KeyValue.Type.Delete.getCode() <= c.getTypeByte()
            && c.getTypeByte() <= KeyValue.Type.DeleteFamily.getCode()) {
          throw new Exception("keyvalue type only can be PUT!");
        }
        KeyValue delete = new KeyValue(c.getRowArray(), c.getRowOffset(), c.getRowLength(), c.getFamilyArray(),
            c.getFamilyOffset(), c.getFamilyLength(), c.getQualifierArray(), c.getQualifierOffset(),
            c.getQualifierLength(), c.getTimestamp(), KeyValue.Type.Delete, c.getValueArray(), c.getValueOffset(),
            c.getValueLength(), c.getTagsArray(), c.getTagsOffset(), /* Tags length */0);
        deletes.add(delete);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return new Result(deletes);

  }

  /**
   * Every row still in the scanner exists only in the destination. With first-exit, it stops after
   * one row, because only one diff will be written anyway.
   */
  private static ArrayList<Diff> dumpRemainingScanner(ScanState scanState) 
      throws IOException {

    ArrayList<Diff> diffs = new ArrayList<Diff>();

    while (scanState.result != null) {
      Diff diff = new Diff(new ImmutableBytesWritable(scanState.result.getRow()), null, scanState.result);
      diffs.add(diff);

      if (exitOnFirstDiff)
        return diffs;
      scanState.result = scanState.resultScanner.next();
    }
    return diffs;
  }
  /**
   * True exactly when -master was given; in a mapper the value comes from the Configuration loaded
   * in setup.
   */
  private static boolean isAuthEnable() {
    return masterPath != null;
  }
  
  /**
   * Wraps both arrays and compares their remaining bytes element by element; only the sign of the
   * result is used.
   */
  private static int compareRowKey(byte[] srcRowKey, byte[] destRowKey) {
    return ByteBuffer.wrap(srcRowKey).compareTo(ByteBuffer.wrap(destRowKey));
  }

  enum FieldType{COLUMN_FAMILY, QUANTIFIER, TIMESTAMP, VALUE};

  /**
   * Orders two cells by family, then qualifier, then timestamp. The value is left out, so cells
   * with equal keys but different values reach the VALUE check in compareAndGetDiff.
   */
  private static int compareKeyValue(Cell srcKeyValue, Cell dstKeyValue) throws Exception{
    int cfResult = compareKeyValue(srcKeyValue, dstKeyValue, FieldType.COLUMN_FAMILY);    
    if(cfResult != 0)
      return cfResult;

    int quantifierResult = compareKeyValue(srcKeyValue, dstKeyValue, FieldType.QUANTIFIER);
    if(quantifierResult != 0)
      return quantifierResult;

    return compareKeyValue(srcKeyValue, dstKeyValue, FieldType.TIMESTAMP);
  }

  private static int compareKeyValue(Cell srcKeyValue, Cell dstKeyValue, FieldType dataModel) throws Exception{
      switch(dataModel){
        case COLUMN_FAMILY:
          return Bytes.compareTo(srcKeyValue.getFamilyArray(),
                                 srcKeyValue.getFamilyOffset(),
                                 srcKeyValue.getFamilyLength(),
                                 dstKeyValue.getFamilyArray(), 
                                 dstKeyValue.getFamilyOffset(), 
                                 dstKeyValue.getFamilyLength());

        case QUANTIFIER:
          return Bytes.compareTo(srcKeyValue.getQualifierArray(),
                                 srcKeyValue.getQualifierOffset(),
                                 srcKeyValue.getQualifierLength(),
                                 dstKeyValue.getQualifierArray(),
                                 dstKeyValue.getQualifierOffset(), 
                                 dstKeyValue.getQualifierLength());

        // The operands are reversed so that newer timestamps sort first, as HBase orders versions
        // within a column. For source 10 and destination 5 the result is 5.compareTo(10) = -1, so
        // the source cell comes first.
        case TIMESTAMP:
          Long srcTimestamp = srcKeyValue.getTimestamp();
          Long dstTimestamp = dstKeyValue.getTimestamp();
          return dstTimestamp.compareTo(srcTimestamp);

        case VALUE:
          return Bytes.compareTo(srcKeyValue.getValueArray(), 
                                 srcKeyValue.getValueOffset(),
                                 srcKeyValue.getValueLength(), 
                                 dstKeyValue.getValueArray(), 
                                 dstKeyValue.getValueOffset(),
                                 dstKeyValue.getValueLength());

        default:
          throw new Exception("Unsupport data model.");
      }
  }

  /**
   * Rebuilds the scan from Configuration keys so client and tasks use identical scans. Example:
   * "cf1,cf2:q" adds all of family cf1 and only column cf2:q. An entry with two colons keeps just
   * its first two parts. The time range is HBase's half-open interval [startTime, endTime).
   */
  private static Scan buildScan(Configuration conf) {
    Scan scan = new Scan();
    long startTime = conf.getLong("difftables.startTime", 0L);
    long endTime = conf.getLong("difftables.endTime", Long.MAX_VALUE);
    String columnSpec = conf.get("difftables.columnSpec", null);
    if (columnSpec != null) {
      String[] cols = columnSpec.split(",");
      for (String col : cols) {
        if (col.contains(":")) {
          String[] names = col.split(":");
          scan.addColumn(Bytes.toBytes(names[0]), Bytes.toBytes(names[1]));
        } else {
          scan.addFamily(Bytes.toBytes(col));
        }
      }
    }
    try {
      scan.setTimeRange(startTime, endTime);
    } catch (IOException e) {
      e.printStackTrace();
    }
    scan.setMaxVersions(conf.getInt("difftables.maxVersions",
        Integer.MAX_VALUE));
    return scan;
  }

  /**
   * Builds an argument array for a run over key ranges. Example: args -src /a -outdir /x with
   * outdir /y and split file s give -src /a -outdir /y -split_keyrange s. The -outdir value is
   * replaced in the caller's own array. With no args and no files, the result is empty.
   */
  static String[] convertFromDiffTablesArg(String diffTableOutdir,
    String splitKRFile, String includeKRFile, String[] diffArgs) {

    if ( diffArgs.length == 0 && splitKRFile == null && includeKRFile == null ) {
      return new String[0] ;
    }

    // if -keyrange_included is specified, -split_keyrange is mandatory.
    if ( includeKRFile!=null && splitKRFile==null ) {
      throw new IllegalArgumentException(
        "Input key range file is missing." )  ;
    }

    ArrayList<String> rangeArgs = new ArrayList<String>() ;

    // copy the given args, replacing the value of -outdir
    for ( int i = 0 ; i < diffArgs.length ; ++i ) {
      if (diffArgs[i].equalsIgnoreCase("-outdir")) {
        diffArgs[i+1] = diffTableOutdir;
        LOG.info("diffTables -outdir =(" + diffArgs[i+1] + ")");
      }
      rangeArgs.add(diffArgs[i]);
    }

    if ( splitKRFile!=null ) {
      rangeArgs.add("-split_keyrange") ; 
      rangeArgs.add(splitKRFile);
    }

    if ( includeKRFile!=null ) {
      rangeArgs.add("-keyrange_included") ; 
      rangeArgs.add(includeKRFile);
    }

    String[] retArr = new String[rangeArgs.size()];
    retArr = rangeArgs.toArray(retArr);
    LOG.info(rangeArgs.toString());
    return retArr ; 

  }
  /**
   * Map-only job over srcPath, which is already swapped by setupConfig when the master is the
   * destination. The input format's splits are cast to TableSplit in mapper setup.
   * LazyOutputFormat creates output files only when a record is written, and the diffs themselves
   * go through the mapper's named outputs.
   */
  public static Job createSubmittableMapReduceJob(Configuration conf,
      String[] args) throws IOException {
    Job job = new Job(conf, NAME);
    job.setJarByClass(DiffTables.class);
    TableMapReduceUtil.initTableMapperJob(srcPath, buildScan(conf),
        DiffTableMapper.class,
        ImmutableBytesWritable.class, Result.class, job, true, RangeChecksumInputFormat.class);
    job.setNumReduceTasks(0);
    job.setOutputKeyClass(ImmutableBytesWritable.class);
    job.setOutputValueClass(Result.class);
    FileOutputFormat.setOutputPath(job, new Path(outputDir));
    LazyOutputFormat.setOutputFormatClass(job, SequenceFileOutputFormat.class);
    return job;
  }

  /**
   * Guards the check-and-set of shouldExit among worker threads, so exactly one worker is first to
   * report a diff.
   */
  private static final Object lock = new Object();
  /**
   * Created fresh by runNonMapReduceJob and shared by all workers; they replace the job counters
   * in thread-pool mode.
   */
  private static AtomicLong numRowsMismatchedInSrc;
  private static AtomicLong numRowsMismatchedInDst;

/**
 * Worker for one source region. It runs the same merge-join as the mapper with its own source and
 * destination scanners over the region's key range, and writes to files suffixed with its id so
 * workers never share a file.
 */
class LoaderThread implements Runnable {
  byte []startKey;
  byte []endKey;
  int myid;
  Configuration conf;
  RecordWriter<ImmutableBytesWritable, Result> rw1 = null;
  RecordWriter<ImmutableBytesWritable, Result> rw2 = null;
 
  LoaderThread(int id, byte[]s, byte []e, Configuration conf) throws IOException {
    myid = id;
    startKey = s;
    endKey = e;
    this.conf = conf;
  }
  @Override
  public void run() {
    ResultScanner srcScanner = null;
    ResultScanner dstScanner = null; 
    try {
      Scan scan = buildScan(conf);
      scan.setStartRow(startKey);
      scan.setStopRow(endKey);
      srcScanner = srcTable.getScanner(scan);
      dstScanner = dstTable.getScanner(scan);
      // rw1 receives the original destination side's diffs. rw2 exists only without a master,
      // because with a master every diff goes to rw1.
      String rw1Path = outputDir + "/" + (switchSrcWithDst ? "opsForSrc" : "opsForDst") + "_" + myid;
      rw1 = createRecordWriter(conf, rw1Path);
      if (!isAuthEnable()) {
        String rw2Path = outputDir + "/" + (switchSrcWithDst ? "opsForDst" : "opsForSrc") + "_" + myid;
        rw2 = createRecordWriter(conf, rw2Path);
      }
      Result srcRes = srcScanner.next();

      ScanState dstScanState = new ScanState();
      dstScanState.result = dstScanner.next();
      dstScanState.resultScanner = dstScanner;

      // shouldExit is checked before each source row, so the other workers stop soon after one
      // finds the first diff.
      while (srcRes != null) {
        if(shouldExit) {
          return;
        }
        ArrayList<Diff> diffs = scanAndGetDiff(new ImmutableBytesWritable(srcRes.getRow()), srcRes, dstScanState);
        writeDiffs(diffs);
        srcRes = srcScanner.next();
      }
      // Destination rows beyond the last source row in this range exist only in the destination.
      if (dstScanState.resultScanner != null) {
        ArrayList<Diff> diffs = dumpRemainingScanner(dstScanState);
        writeDiffs(diffs);
      }
    }catch (Exception e) {
      e.printStackTrace();
      misMatchOrError = true;
    }finally {
      if (srcScanner != null) {
        srcScanner.close();
      }
      if (dstScanner != null) {
        dstScanner.close();
      }
      try {
        if (rw1 != null) {
          // The anonymous writer ignores its context argument, so null is passed here.
          rw1.close(null);
        }
        if (rw2 != null) {
          rw2.close(null);
        }
      }catch (Exception e) {
        e.printStackTrace();
      }

    }
  }
  private void writeDiffs(ArrayList<Diff> diffs) throws IOException, InterruptedException
  {
    for (Diff diff: diffs) {
      if (diff.srcToDstDiff != null){
        writeDiff(diff.row, diff.srcToDstDiff, DiffType.SRC_TO_DST);
      }
      if (diff.dstToSrcDiff != null){
        writeDiff(diff.row, diff.dstToSrcDiff, DiffType.DST_TO_SRC);
      }
    }
  }

  /**
   * With first-exit, the first caller under the lock sets shouldExit and goes on to write its
   * diff, and every later caller in any thread returns without writing. Empty Results never reach
   * the lock.
   */
  private void writeDiff(ImmutableBytesWritable row, Result diff, DiffType type)
  {
    if (diff == null || diff.size() == 0) {
      return;
    }
    if (exitOnFirstDiff) {
      synchronized(DiffTables.lock) {
        if (!shouldExit) {
          shouldExit = true;
          System.out.println("Thread " + myid + " see the first diff, set shouldExit to true.");
        } else {
          System.out.println("First diff exists, Thread " + myid + " exit.");
          return;
        }
      }
    }
    misMatchOrError = true;
    if (isAuthEnable() && type == DiffType.DST_TO_SRC) {
      diff = convertPutToDelete(diff);
    }

    try {
      // With a master all diffs go to rw1; otherwise SRC_TO_DST goes to rw1 and DST_TO_SRC to rw2.
      // Clearing the delete flag keeps that folder after flattening. Write errors are printed and
      // the counters are still incremented.
      if(isAuthEnable() || type == DiffType.SRC_TO_DST){
        deleteRW1 = false;
        rw1.write(row, diff);
      }else {
        deleteRW2 = false;
        rw2.write(row, diff);
      }
    }catch(Exception e) {
      e.printStackTrace();
    }
    if (type == DiffType.SRC_TO_DST) {
      numRowsMismatchedInDst.getAndIncrement(); 
    } else {
      numRowsMismatchedInSrc.getAndIncrement();
    }
  }

  /**
   * Adds ResultSerialization to io.serializations so the SequenceFile writer can serialize Result
   * values, then wraps that writer in a RecordWriter whose close closes the file.
   */
  public  RecordWriter<ImmutableBytesWritable, Result> createRecordWriter(
      Configuration conf, String filePath) 
          throws IOException {
    conf.setStrings("io.serializations", new String[]{conf.get("io.serializations"), ResultSerialization.class.getName()});
    Path path = new Path(filePath);
    FileSystem fs = path.getFileSystem(conf);
    final SequenceFile.Writer out = SequenceFile.createWriter(fs, conf, path, ImmutableBytesWritable.class, Result.class);

    return new RecordWriter<ImmutableBytesWritable, Result>() {
      @Override
      public void write(ImmutableBytesWritable key, Result value) throws IOException {
        out.append(key, value);
      }

      @Override
      public void close(TaskAttemptContext context) throws IOException, InterruptedException {
        out.close();
      }
    };
  }
}
/**
 * Sets maprfs as the default filesystem, opens both tables and submits one worker per source
 * region to a pool of numThreads. It polls each second until all workers finish, then gathers the
 * output into folders and deletes unused ones. It returns 1 on any mismatch or error; only a clean
 * match writes _SUCCESS and returns 0.
 */
private int runNonMapReduceJob(Configuration conf) throws Exception {
    System.out.println("Non MapReduce job starts");
    byte [][] startKeys;
    byte [][] endKeys;
    conf.set("fs.default.name", "maprfs:///");
    conf.set("fs.maprfs.impl","com.galvitor.fs.MapRFileSystem");
    conf.set("mapr.htable.impl","com.galvitor.fs.MapRHTable");
    srcTable = new HTable(conf, srcPath.getBytes());
    startKeys = srcTable.getStartKeys();
    endKeys = srcTable.getEndKeys();
    int numSplits = startKeys.length;

    dstTable = new HTable(conf, dstPath.getBytes());
    numRowsMismatchedInSrc = new AtomicLong();
    numRowsMismatchedInDst = new AtomicLong();
    long ts = System.currentTimeMillis();

    //create a pool of threads and assign work to threads
    ExecutorService executor = Executors.newFixedThreadPool(numThreads);
    for (int i = 0; i < numSplits; ++i) {
      Runnable worker = new LoaderThread(i, startKeys[i], endKeys[i], conf);
      executor.execute(worker);
    }
    executor.shutdown();
    //wait for all the threads to finish
    while (!executor.isTerminated()) {
      Thread.sleep(1000);
    }
    Path srcDir = new Path(outputDir);
    FileSystem fs = srcDir.getFileSystem(conf);
    
    // Flatten output directory
    boolean mv1 = SegKeyRangeUtil.copyFileWithPrefix(fs, srcDir, new Path(outputDir + "/opsForDst"), conf, "opsForDst");
    boolean mv2 = SegKeyRangeUtil.copyFileWithPrefix(fs, srcDir, new Path(outputDir + "/opsForSrc"), conf, "opsForSrc");
    if(!mv1 || !mv2) {
      LOG.info("Failed to move output diff results " + outputDir + " into its sub folder opsForSrc or opsForDst");
    }
    
    Path rw1Path = new Path(outputDir + "/"
          + (switchSrcWithDst ? "opsForSrc" : "opsForDst"));
    Path rw2Path = new Path(outputDir + "/"
          + (switchSrcWithDst ? "opsForDst" : "opsForSrc"));

    LOG.debug("rw1Path" + "=" + rw1Path + ", rw2Path=" + rw2Path + ", deleteRW1=" + deleteRW1 + ", deleteRW2=" + deleteRW2);
    
    // A folder whose writer never received a diff still has its delete flag true and is removed.
    if (fs.exists(rw1Path) && deleteRW1) {
      fs.delete(rw1Path, true);
    }

    if (fs.exists(rw2Path) && deleteRW2) {
      fs.delete(rw2Path, true);
    }

    if(misMatchOrError) {
      System.out.println("The tables mismatch." +
          " numRowsMismatchedInSrc:" + numRowsMismatchedInSrc +
          "; numRowsMismatchedInDst:" + numRowsMismatchedInDst + 
          ". Please check diff in " + outputDir);
      return 1;
    }	    
    long te = System.currentTimeMillis();
    System.out.println("Job completed in " + (te - ts) + " ms");
    SegKeyRangeUtil.writeStringToFile(conf, "", outputDir + "/_SUCCESS");
    System.out.println("The tables match.");
    return 0;

  }
  /**
   * setupConfig must run first so the Configuration carries the options that the mapper and
   * buildScan read. In MapReduce mode the return code reflects only job success; a mismatch is
   * printed from the counters but still returns 0.
   */
  public int run(String[] args) throws Exception {
    Configuration conf = getConf();
    setupConfig(conf);
    int ret = 0;
    if(runMR) {
      Job job = createSubmittableMapReduceJob(conf, args);
      if (job != null) {
        ret = job.waitForCompletion(true) ? 0 : 1;
      }
      // Flatten output directory
      Path srcDir = new Path(outputDir);
      FileSystem fs = srcDir.getFileSystem(conf);
      conf.setBoolean(NAME + tablesAreDifferent, false);
      boolean mv1 = SegKeyRangeUtil.copyFileWithPrefix(fs, srcDir, new Path(outputDir + "/opsForDst"), conf, "opsForDst");
      boolean mv2 = SegKeyRangeUtil.copyFileWithPrefix(fs, srcDir, new Path(outputDir + "/opsForSrc"), conf, "opsForSrc");
      if(!mv1 || !mv2) {
        LOG.info("Failed to move output diff results " + outputDir + " into its sub folder opsForSrc or opsForDst");
      }

      Counters counters = job.getCounters();
      Counter srcMismatch = counters.findCounter(COUNTERS.NUM_ROWS_MISMATCH_IN_SRC); 
      Counter dstMismatch = counters.findCounter(COUNTERS.NUM_ROWS_MISMATCH_IN_DST);
      System.out.print("Mapreduce job " + (ret == 0 ? "completed. " : "failed. "));
      boolean printcounter = false;
      if (ret == 0) {
        if (srcMismatch.getValue() == 0 && dstMismatch.getValue() == 0) {
          System.out.println("The tables match.");
        } else {
          System.out.println("The tables mismatch.");
          printcounter = true;
        }
      } else {
        printcounter = true;
      }
      if (printcounter) {
        System.out.println(srcMismatch.getDisplayName() + ":" + srcMismatch.getValue() + "; " 
                         + dstMismatch.getDisplayName() + ":" + dstMismatch.getValue() 
                        + ". Please check diff in " + outputDir);
      }

      // Removes the first-exit marker so a later run sharing the tmp directory does not stop at
      // once.
      Path firstExitFilePath = new Path(SegKeyRangeUtil.getTmpDirName(conf) + "/firstExit");      
      if(fs.exists(firstExitFilePath)) {
        fs.delete(firstExitFilePath, false);
      }
    } else {
      ret = runNonMapReduceJob(conf);
    }
    return ret;
  }
  /**
   * Copies the static options into the keys read by buildScan and mapper setup. Example: -src A
   * -dst B -master dst makes masterPath B, which differs from A, so srcPath becomes B, dstPath
   * becomes A and switchSrcWithDst is true.
   */
  private void setupConfig(Configuration conf) {
    conf.setBoolean("difftables.exitOnFirstDiff", exitOnFirstDiff);
    if(columnSpec != null) {
      conf.set("difftables.columnSpec", columnSpec);
    }
    conf.setLong("difftables.startTime", startTime);
    conf.setLong("difftables.endTime", endTime);
    conf.setInt("difftables.maxVersions", maxVersions);

    if (masterPath != null) {
      conf.set("difftables.masterPath", masterPath); 

      if (!masterPath.equals(srcPath)) { //if master is dstPath
        String tmp = srcPath;
        srcPath = dstPath;
        dstPath = tmp;
        switchSrcWithDst = true;
      }
    }
    conf.setBoolean("difftables.switchSrcWithDst", switchSrcWithDst);
    conf.set("difftables.dstPath", dstPath);
    if(splitKeyRangeFileName != null) {
      conf.set("splitfilename", splitKeyRangeFileName);
    } 
    if(includeKeyRangeFileName != null) {
      conf.set("includedregionfilename", includeKeyRangeFileName);
    }
  }

  /**
   * Parses options into the static fields. printUsage ends the process with status 1, so every
   * check that calls it stops the program there, including those with no return after the call.
   * Parse errors such as a non-numeric -maxversions reach the catch and end the same way.
   */
  public static boolean doCommandLine(final String[] args) {
    // read in the arguments
    if (args.length <= 0) {
      printUsage(null);
      return false;
    }
    try {
      boolean hasNumThreads = false;
      String master = null;
      for (int i = 0; i < args.length; ++i) {
        String cmd = args[i];
        // Accepts -h in any case and any argument starting with --h.
        if (cmd.equalsIgnoreCase("-h") || cmd.startsWith("--h")) {
          printUsage(null);
          return false;
        }
  
        if (cmd.equalsIgnoreCase("-src")) {
          if(!checkNextArg(args, i)){
            return false;
          }
          srcPath = args[++i];
        } else if (cmd.equalsIgnoreCase("-dst")) {
          if(!checkNextArg(args, i)){
            return false;
          }
          dstPath = args[++i];
        } else if (args[i].equalsIgnoreCase("-columns")) {
          if(!checkNextArg(args, i)){
            return false;
          }
          columnSpec = args[++i];
        } else if (args[i].equalsIgnoreCase("-starttime")) {
          if(!checkNextArg(args, i)){
            return false;
          }
          String startTimeStr = args[++i];
          startTime = startTimeStr.equalsIgnoreCase("-INF") ? 0L : Long
              .parseLong(startTimeStr);
        } else if (args[i].equalsIgnoreCase("-endtime")) {
          if(!checkNextArg(args, i)){
            return false;
          }
          String endTimeStr = args[++i];
          endTime = endTimeStr.equalsIgnoreCase("INF") ? Long.MAX_VALUE : Long
              .parseLong(endTimeStr);
        } else if(args[i].equalsIgnoreCase("-split_keyrange")) {    
          if(!checkNextArg(args, i)) {
            return false;
          }    
          splitKeyRangeFileName = args[++i];    
        } else if(args[i].equalsIgnoreCase("-keyrange_included")) {
          if(!checkNextArg(args, i)) {
            return false;
          }
          includeKeyRangeFileName = args[++i];
        } else if (cmd.equalsIgnoreCase("-maxversions")) {
          if(!checkNextArg(args, i)){
            return false;
          }
          maxVersions = Integer.parseInt(args[++i]);
        } else if (cmd.equalsIgnoreCase("-outdir")) {
          if(!checkNextArg(args, i)){
            return false;
          }
          outputDir = args[++i];
        } else if (cmd.equalsIgnoreCase("-first_exit")) {
          exitOnFirstDiff = true;
        } else if (cmd.equalsIgnoreCase("-master")) {
          if(!checkNextArg(args, i)){
            return false;
          }
          master = args[++i];
        }  else if (args[i].equalsIgnoreCase("-mapreduce")) {
          if(!checkNextArg(args, i)){
            return false;
          }
          String isMapreduce = args[++i];
          if(isMapreduce.equalsIgnoreCase("false")){
            runMR = false;
          }else if(isMapreduce.equalsIgnoreCase("true")){
            runMR = true;
          }
        } else if (args[i].equalsIgnoreCase("-cmpmeta")) {
          // skip the switch and its value
          ++i;
          continue;
        } else if (args[i].equalsIgnoreCase("-numthreads")) {
          numThreads = Integer.parseInt(args[++i]);
          hasNumThreads = true;
        } else {
          printUsage("unrecognized argument " + args[i]);
          return false;
        }
      }
      //sanity check
      Configuration conf = HBaseConfiguration.create();
      if(includeKeyRangeFileName != null && splitKeyRangeFileName == null) {
        printUsage("when specifying -keyrange_included, please also "
            + "specify -split_keyrange.");
      }
      
      //sanity check for path
      if (srcPath == null){
        printUsage("Missing -src.");
        return false;
      }
      if (dstPath == null){
        printUsage("Missing -dst.");
        return false;
      }
      
      // The cast throws if the default filesystem is of another type, and the catch then stops the
      // program. The parsed cluster URIs are only printed.
      MapRFileSystem mfs = (MapRFileSystem)FileSystem.get(conf);
      ClusterTablePath srcCTPath = ClusterTablePath.parse(srcPath);
      ClusterTablePath dstCTPath = ClusterTablePath.parse(dstPath);
      URI sUri = srcCTPath.getClusterUri();
      URI dUri = dstCTPath.getClusterUri();
      System.out.println("src URI: " + sUri + " scheme: " + sUri.getScheme() + " host: " + 
          sUri.getHost() + " path: " + sUri.getPath() + " isAbs: " + sUri.isAbsolute());
      System.out.println("dst URI: " + dUri + " scheme: " + dUri.getScheme() + " host: " + 
          dUri.getHost() + " path: " + dUri.getPath() + " isAbs: " + dUri.isAbsolute());

           
      if(hasNumThreads && runMR) {
        printUsage("-numthreads should be used only when -mapreduce is false.");
      }
      if (startTime < 0){
        printUsage("starttime (" + startTime + ") cannot be negative.");
        return false;
      }
      if (endTime < 0){
        printUsage("endtime (" + endTime + ") cannot be negative.");
        return false;
      }
      if(startTime > endTime){
        printUsage("endtime is smaller than starttime.");
        return false;
      }
      // The master is resolved to a table path only after both paths are known, so the order of
      // options on the command line does not matter.
      if(master != null) {

        if (master.equalsIgnoreCase("src")) {
          masterPath = srcPath;
        } else if (master.equalsIgnoreCase("dst")) {
          masterPath = dstPath;
        } else {
          printUsage("-master should be given as either src or dst");
        }
      }
      // sanity check on maxversions
      if (maxVersions < 0) {
        printUsage("maxVersions (" + maxVersions + ") cannot be negative.");
        return false;
      }
      //sanity check on output dir
      if(outputDir == null){
        printUsage("Missing -outdir");
        return false;
      }
      // The output directory must not exist yet, because both modes create files and folders
      // directly under it.
      outputDirCTPath = ClusterTablePath.parse(outputDir);
      if (SegKeyRangeUtil.checkPathExists(conf, outputDirCTPath)) {
        printUsage("Output directory " + outputDir + " already exists");
        return false;
      }
    } catch (Exception e) {
      e.printStackTrace();
      printUsage("Can't start because " + e.getMessage());
      return false;
    }
    return true;
  }
  /**
   * Accepts the next argument only if one exists and it does not look like an option. Example:
   * "-src -dst" fails because "-dst" matches the pattern, while "-5" or "-INF" pass and are
   * checked later.
   */
  private static boolean checkNextArg(String[] args, int i){
    if (i+1 < args.length &&
        !args[i+1].matches("-[cdefkmnosu][a-zA-Z_]*")){
      return true;
    }else{
      printUsage("Missing argument after " + args[i]);
      return false;
    }
  }
  
  /**
   * Prints usage on error.
   * 
   * @param errorMsg
   *          Error message. Can be null.
   */
  public static void printUsage(String errorMsg) {
    if (errorMsg != null && errorMsg.length() > 0) {
      System.err.println("ERROR: " + errorMsg);
    }
    System.err
        .println("Usage: hbase com.galvitor.fs.hbase.tools.mapreduce.DiffTables \n-src <source table path>"
            + "\n-dst <destination table path>"
            + "\n-outdir <output directory>"
            + "\n[-master <src|dst> ] The master table to use for the diff."
            + "\n[-first_exit] Exit when first difference is found."
            + "\n[-columns <comma separated list of family[:column]> ]"
            + "\n[-starttime <start diff at timestamp>]"
            + "\n[-endtime <end diff at timestamp>]"
            + "\n[-maxversions] <max number of versions to copy>"
            + "\n[-mapreduce] <true|false> (default: true)]"
            + "\n[-numthreads <numThreads> (default:16, valid only when -mapreduce is false)]"
            + "\n[-cmpmeta <true|false> (default: true)]"
            + "\n");
    System.exit(1);
  }
  
  /**
   * Concatenates every regular file in srcDir whose name starts with prefix into the single
   * sequence file dstFile, in sorted path order, deleting each source file once it is copied. It
   * returns false if srcDir is not a directory or a delete fails. The writer is created lazily, so
   * no target file appears and the flag stays unset when nothing matches.
   */
  public static boolean copyMerge(FileSystem srcFS, Path srcDir, FileSystem dstFS,
          Path dstFile, Configuration conf, String prefix) throws IOException {
    if (!srcFS.exists(srcDir)) throw new IOException("Source " + srcDir + " doesn't exist");
    if (dstFS.exists(dstFile)) throw new IOException("Target " + dstFile + " already exists");
    
    if (!srcFS.getFileStatus(srcDir).isDirectory()) {
      return false;
    }else{ 
      conf.set("fs.default.name", "maprfs:///");
      conf.set("fs.maprfs.impl","com.galvitor.fs.MapRFileSystem");
      conf.set("mapr.htable.impl","com.galvitor.fs.MapRHTable");
      conf.setStrings("io.serializations", new String[]{conf.get("io.serializations"), ResultSerialization.class.getName()});
      SequenceFile.Writer writer = null;
      SequenceFile.Reader reader = null;
          
      try {
        FileStatus contents[] = srcFS.listStatus(srcDir);
        Arrays.sort(contents);
        for (int i = 0; i < contents.length; i++) {
          if (!contents[i].isFile()){ 
          } else if (!contents[i].getPath().getName().startsWith(prefix)){
          }else{
            if (writer == null) {
              writer = SequenceFile.createWriter(conf, 
                SequenceFile.Writer.file(dstFile),
                SequenceFile.Writer.keyClass(ImmutableBytesWritable.class),
                SequenceFile.Writer.valueClass(Result.class));
            } 
            reader = new SequenceFile.Reader(srcFS, contents[i].getPath(), conf);
            ImmutableBytesWritable key = (ImmutableBytesWritable) ReflectionUtils.newInstance(reader.getKeyClass(), conf);
            Result value = (Result) ReflectionUtils.newInstance(reader.getValueClass(), conf);
            try {
              while (reader.next(key)) {
                // Passing null lets the registered serialization build a new Result for each
                // record.
                value = (Result) reader.getCurrentValue((Result) null);
                writer.append(key, value);
              }
            } catch (Throwable e) {
              reader.close();
              throw e;
            }
            reader.close();
            if (!srcFS.delete(contents[i].getPath(), true)) {
              return false;
            }
          }
          
        } 
      }finally{
        if (writer != null) {
          conf.setBoolean(NAME + tablesAreDifferent, true);
          writer.close();
        }
      }
      return true;
    } 
  } 

  /**
   * Runs in two phases over the same args: DiffTablesMeta compares table metadata first and exits
   * with its code when the metadata differs, then DiffTables compares the data. Any exception from
   * either phase gives exit status 1.
   */
  public static void main(String[] args) throws Exception {
    Configuration conf = HBaseConfiguration.create();
    int ret = 0;

    if (!doCommandLine(args)) {
      System.exit(1);
    }
    
    try {

      DiffTablesMeta dtm = new DiffTablesMeta(true);
      ret = ToolRunner.run(conf, dtm, args);
      if (ret == DiffTablesMeta.DIFFERENT_METADATA_RET) {
        System.out.println("ERROR: Metadata is different.");
        System.out.println("To skip metadata comparison, use the option -cmpmeta false.");
        System.exit(ret);
      } else if (ret == DiffTablesMeta.SKIP_META_TEST) {
        System.out.println("Skip Metadata test.");
      }else if(ret == DiffTablesMeta.SAME_METADATA_RET) {
        System.out.println("DiffTablesMeta completed. Metadata of the two tables is same.");
      }

      DiffTables diffTable = new DiffTables();
      ret = ToolRunner.run(conf, diffTable, args);
    } catch(Exception e) {
      ret = 1;
      e.printStackTrace();
    }
    System.exit(ret);
  }

}
