/*
 * Compares two tables by checksum first, and row by row only where the checksums disagree. main
 * parses the arguments into static fields with doCommandLine, runs DiffTablesMeta to compare
 * metadata, and then calls run, which reads those same static fields. run writes region and
 * sub-region key-range files for the source and destination tables, submits a RangeChecksum job on
 * each table's cluster and waits for both to finish. It then merges the two sorted checksum files
 * into a file of mismatched range start keys. DiffTables runs on those ranges only when that file
 * is non-empty. run dereferences srcCTPath and dstCTPath, so it must follow a successful
 * doCommandLine.
 */
package com.galvitor.fs.hbase.tools.mapreduce;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.security.JNISecurity;

import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class DiffTablesWithCrc extends Configured implements Tool {
  private final static Log LOG = LogFactory.getLog(DiffTablesWithCrc.class);
  public final int NumThreads = 16;
  final static public String NAME = "Difftableswithcrc";
  final static public String SrcChecksumJobNAME = "DiffTablesComputeSrcChecksum";
  final static public String DstChecksumJobNAME = "DiffTablesComputeDstChecksum";

  /**
   * Static fields are filled by doCommandLine and read later by run. outputDir is the final
   * DiffTables output, while outputDiffCrcDir is the scratch path that run prefixes with each
   * cluster's URI.
   */
  public static String outputDir = null;
  public static String outputDiffCrcDir = null;
  public static String outputFileLocation = null;
  /**
   * The defaults cover every timestamp: "-INF" maps back to 0 and "INF" maps back to
   * Long.MAX_VALUE.
   */
  static long startTime = 0;
  static long endTime = Long.MAX_VALUE;
  static String srcTableName = null;
  static String dstTableName = null;
  static ClusterTablePath outputDirCTPath = null;
  static ClusterTablePath srcCTPath = null;
  static ClusterTablePath dstCTPath = null;
  static String columnSpec = null;
  /**
   * Integer.MAX_VALUE as the default means versions are not limited unless -maxversions is given.
   */
  static int maxVersions = Integer.MAX_VALUE;
  static boolean exitOnFirstDiff = false;
  static String inputRegionKeyFile = null;
  static String inputSubRegionKeyFile = null;

  static List<ImmutableBytesWritable> mismatchedStartKeys = null;

  /**
   * Merge-joins two SequenceFiles of (range start key, checksum) that must both be sorted
   * ascending by key, and writes each start key whose range appears on only one side or whose
   * checksums differ. Example: source keys a,b,d and destination keys a,c,d give a=a (checksums
   * compared), b<c (b written, source advances), d>c (c written, destination advances), d=d
   * (checksums compared).
   */
  public static void compareChecksum(String srcFileUri, String dstFileUri, String mismatchedFile) throws IOException {

    // The checksum paths carry full cluster URIs, so each reader resolves its own file system from
    // the path; the mismatch path has no URI and resolves on the default file system.
    Configuration srcConf = new Configuration();
    Configuration dstConf = new Configuration();
    Configuration localConf = new Configuration();
    Path srcPath = new Path(srcFileUri);
    Path dstPath = new Path(dstFileUri);

    SequenceFile.Reader srcReader = new SequenceFile.Reader(srcConf, SequenceFile.Reader.file(srcPath));
    SequenceFile.Reader dstReader = new SequenceFile.Reader(dstConf, SequenceFile.Reader.file(dstPath));

    Path mismatchedFilePath = new Path(mismatchedFile);
    SequenceFile.Writer writer = SequenceFile.createWriter(localConf, SequenceFile.Writer.file(mismatchedFilePath),
      SequenceFile.Writer.keyClass(ImmutableBytesWritable.class), SequenceFile.Writer.valueClass(NullWritable.class));

    // These holders are reused: each next() call overwrites them in place, so a key must be
    // written before the reader advances.
    ImmutableBytesWritable srcKey = new ImmutableBytesWritable();
    LongWritable srcVal = new LongWritable();
    ImmutableBytesWritable dstKey = new ImmutableBytesWritable();
    LongWritable dstVal = new LongWritable();
    boolean srcHasNext = srcReader.next(srcKey, srcVal);
    boolean dstHasNext = dstReader.next(dstKey, dstVal);
    while (srcHasNext && dstHasNext) {
      // Bytes.compareTo orders keys as unsigned bytes, lexicographically; the merge is correct
      // only if both files follow that order.
      int cmpret = Bytes.compareTo(srcKey.get(), dstKey.get());
      if (cmpret < 0) {
        LOG.info(srcFileUri + " has an extra key range with start key ("
          + Bytes.toStringBinary(srcKey.get()) + ")");
        writer.append(srcKey, NullWritable.get());
        srcHasNext = srcReader.next(srcKey, srcVal);
        continue;
      }
      if (cmpret > 0) {
        LOG.info(dstFileUri + " has an extra key range with start key ("
          + Bytes.toStringBinary(dstKey.get()) + ")");
        writer.append(dstKey, NullWritable.get());
        dstHasNext = dstReader.next(dstKey, dstVal);
        continue;
      }
      // Keys are equal here, so writing srcKey records the shared start key of the differing
      // range.
      if(!srcVal.equals(dstVal)) {
        LOG.info(srcFileUri + " checksum(" + srcVal.toString() + ") and " + dstFileUri + "  checksum("
          + dstVal.toString() + ") are different for range start key ("
          + Bytes.toStringBinary(srcKey.get()) + ")");
        writer.append(srcKey, NullWritable.get());
      }

      // Both sides advance only after a matching key, which keeps the two cursors aligned on the
      // same range.
      srcHasNext = srcReader.next(srcKey, srcVal);
      dstHasNext = dstReader.next(dstKey, dstVal);
    }

    //Handles the case when source has more range and destination is ending.
    while (srcHasNext) {
      LOG.info(srcFileUri + " has an extra key range with start key "
        + Bytes.toStringBinary(srcKey.get()));
      // These trailing ranges exist on only one side, so every one of them counts as a mismatch.
      writer.append(srcKey, NullWritable.get());
      srcHasNext = srcReader.next(srcKey, srcVal);
    }

    //Handles the case when destination has more range and source is ending.
    while (dstHasNext) {
      LOG.info(dstFileUri + " has an extra key range with start key "
        + Bytes.toStringBinary(dstKey.get()));
      writer.append(dstKey, NullWritable.get());
      dstHasNext = dstReader.next(dstKey, dstVal);
    }

    // The writer must be closed before run reads the file back with readKeyRange, or buffered keys
    // could be missing.
    writer.close();
    srcReader.close();
    dstReader.close();
  }

  /**
   * Scans the arguments once into static fields, then validates them. It returns false after
   * printing usage on any problem, including exceptions such as a malformed number, and true only
   * when every check passes. If both paths name the same table, it ends the process with status 0.
   */
  private static boolean doCommandLine(final String[] args) {
    if (args.length <= 0) {
      printUsage(null);
      return false;
    }
    try {
      String master = null;
      for (int i = 0; i < args.length; i++) {
        String cmd = args[i];
        // Any argument starting with "--h" also counts as a help request, for example "--help".
        if (cmd.equalsIgnoreCase("-h") || cmd.startsWith("--h")) {
          printUsage(null);
          return false;
        }

        if (cmd.equalsIgnoreCase("-src")) {
          if (!checkNextArg(args, i))
            return false;
          srcTableName = args[++i];
          // The path is parsed as soon as it is read, so the table-equality check and run can use
          // srcCTPath.
          srcCTPath = ClusterTablePath.parse(srcTableName);
        } else if (cmd.equalsIgnoreCase("-dst")) {
          if (!checkNextArg(args, i))
            return false;
          dstTableName = args[++i];
          dstCTPath = ClusterTablePath.parse(dstTableName);
        } else if (args[i].equalsIgnoreCase("-columns")) {
          if (!checkNextArg(args, i))
            return false;
          columnSpec = args[++i];
        } else if (args[i].equalsIgnoreCase("-starttime")) {
          if (!checkNextArg(args, i))
            return false;
          String startTimeStr = args[++i];
          // "-INF" passes checkNextArg because 'I' is not in its option letter set. Any other
          // value must parse as a long.
          startTime = startTimeStr.equalsIgnoreCase("-INF") ? 0
            : Long.parseLong(startTimeStr);
        } else if (args[i].equalsIgnoreCase("-endtime")) {
          if (!checkNextArg(args, i))
            return false;
          String endTimeStr = args[++i];
          endTime = endTimeStr.equalsIgnoreCase("INF") ? Long.MAX_VALUE
            : Long.parseLong(endTimeStr);
        } else if (cmd.equalsIgnoreCase("-maxversions")) {
          if (!checkNextArg(args, i))
            return false;
          // A non-numeric value throws NumberFormatException here, and the outer catch turns it
          // into a usage error.
          maxVersions = Integer.parseInt(args[++i]);
        } else if (cmd.equalsIgnoreCase("-outdir")) {
          if (!checkNextArg(args, i))
            return false;
          outputDir = args[++i];
        } else if (cmd.equalsIgnoreCase("-first_exit")) {
          // This is a flag and does not consume a following value.
          exitOnFirstDiff = true;
        } else if (cmd.equalsIgnoreCase("-master")) {
          if (!checkNextArg(args, i))
            return false;
          // The master value is only validated below; run passes the raw args on to the checksum
          // and DiffTables helpers.
          master = args[++i];
        } else if (cmd.equalsIgnoreCase("-useRegionKeyFile")) {
          if (!checkNextArg(args, i))
            return false;
          inputRegionKeyFile = args[++i];
        } else if (cmd.equalsIgnoreCase("-useSubRegionKeyFile")) {
          if (!checkNextArg(args, i))
            return false;
          inputSubRegionKeyFile = args[++i];
        } else if (args[i].equalsIgnoreCase("-mapreduce")) {
          if (!checkNextArg(args, i))
            return false;
          String isMapreduce = args[++i];
          // Only "false" is rejected; any other value is accepted and ignored.
          if (isMapreduce.equalsIgnoreCase("false")) {
            printUsage("Non-mapreduce version is not supported.");
            return false;
          }
        } else if (args[i].equalsIgnoreCase("-cmpmeta")) {
          // The value is skipped without checkNextArg. If -cmpmeta is the last argument, i moves
          // past the end and the loop stops.
          ++i;
        } else {
          printUsage("unrecognized argument " + args[i]);
          return false;
        }
      }
      if (srcTableName == null) {
        printUsage("Missing -src.");
        return false;
      }
      if (dstTableName == null) {
        printUsage("Missing -dst.");
        return false;
      }

      Configuration conf = HBaseConfiguration.create();
      // The cast requires the default file system to be MapRFileSystem. A ClassCastException is
      // caught below and reported as a usage error.
      MapRFileSystem mfs = (MapRFileSystem)FileSystem.get(conf);
      if (!mfs.isTable(new Path(srcTableName))) {
        printUsage("Table " + srcTableName + " does not exist.");
        return false;
      }

      if (!mfs.isTable(new Path(dstTableName))) {
        printUsage("Table " + dstTableName + " does not exist.");
        return false;
      }

      // Two paths that resolve to the same table need no diff, so the process exits successfully
      // at this point.
      if(ClusterTablePath.equal(srcCTPath, dstCTPath)) {
        System.out.println("The tables match. " + srcTableName + " and " +
          dstTableName + " are the same table.");
        System.exit(0);
      }

      // Negative values can only come from explicit numbers, because checkNextArg lets "-5"
      // through as a value.
      if (startTime < 0) {
        printUsage("starttime (" + startTime + ") cannot be negative.");
        return false;
      }
      if (endTime < 0) {
        printUsage("endtime (" + endTime + ") cannot be negative.");
        return false;
      }

      // Equal start and end times are allowed; only an inverted range is rejected.
      if (startTime > endTime) {
        printUsage("endtime is smaller than starttime.");
        return false;
      }

      if (master != null && !master.equalsIgnoreCase("src") && !master.equalsIgnoreCase("dst")) {
        printUsage("-master should be given as either src or dst");
        return false;
      }

      if (maxVersions < 0) {
        printUsage("maxVersions (" + maxVersions + ") cannot be negative.");
        return false;
      }
      if (outputDir == null) {
        printUsage("Missing -outdir");
        return false;
      }
      outputDirCTPath = ClusterTablePath.parse(outputDir);
      // An existing output directory stops the tool, so earlier results are not overwritten.
      if (SegKeyRangeUtil.checkPathExists(conf, outputDirCTPath)) {
        printUsage("Output directory " + outputDir + " already exists");
        return false;
      }
      // Plain string concatenation: a tmp dir name of /var/tmp and -outdir /out/d1 give
      // /var/tmp/out/d1.
      outputDiffCrcDir = SegKeyRangeUtil.getTmpDirName(conf) + outputDir;
    } catch (Exception e) {
      e.printStackTrace();
      printUsage("Can't start because " + e.getMessage());
      return false;
    }
    return true;
  }

  private static boolean checkNextArg(String[] args, int i) {
    // A next element counts as an option, and so as a missing value, when it matches a dash, one
    // of c,d,e,f,m,n,o,s,u, then letters or underscores. "-src" is rejected; "-INF" and "-5" are
    // accepted.
    if (i + 1 < args.length && !args[i + 1].matches("-[cdefmnosu][a-zA-Z_]*")) {
      return true;
    }
    printUsage("Missing argument after " + args[i]);
    return false;
  }

  private static void printUsage(final String errorMsg) {
    // The usage text is always printed; an ERROR line comes first only for a non-empty message.
    if (errorMsg != null && errorMsg.length() > 0) {
      System.err.println("ERROR: " + errorMsg);
    }
    System.err
      .println("Usage: hbase com.galvitor.fs.hbase.tools.mapreduce.DiffTablesWithCrc \n"
        + "-src <source table path>\n"
        + "-dst <destination table path>\n"
        + "-outdir <output directory>\n"
        + "[-master <src|dst> ] The master table to use for the diff.\n"
        + "[-first_exit] Exit when first difference is found.\n"
        + "[-columns <comma separated list of family[:column]> ]\n"
        + "[-starttime <start diff at timestamp>]\n"
        + "[-endtime <end diff at timestamp>]\n"
        + "[-maxversions] <max number of versions to copy>\n"
        + "[-cmpmeta <true|false> (default: true)]\n");
  }

  /**
   * Uses the static fields from doCommandLine. It returns 0 when all ranges match or DiffTables
   * succeeds, and 1 when a job cannot be created, waiting on a job fails, or DiffTables fails.
   */
  @Override
  public int run(String[] args) throws Exception {

    Configuration conf = getConf();
    // Builds a file-name-safe form of the table path by prefixing the cluster name and removing
    // '/' and ':'. For example, cluster c1 with path /user/t1 gives c1usert1.
    String srcTableNameWithoutSpecialChar = ((srcCTPath.clusterName == null ? "" : srcCTPath.clusterName) + srcCTPath.tablePathName).replace("/", "").replace(":", "");
    String dstTableNameWithoutSpecialChar = ((dstCTPath.clusterName == null ? "" : dstCTPath.clusterName) + dstCTPath.tablePathName).replace("/", "").replace(":", "");

    // Each side gets its scratch directory on its own cluster. Any existing copy is deleted
    // recursively so stale checksum output cannot mix with new results.
    String srcOutDiffCrcDirName = srcCTPath.getClusterUri().toString() + outputDiffCrcDir;
    Configuration srcConf = HBaseConfiguration.create();
    String srcFullClusterName = srcCTPath.getClusterUri().toString();
    if (srcFullClusterName != null) {
      // Setting fs.defaultFS makes scheme-less paths in jobs built from this configuration resolve
      // on the table's cluster.
      srcConf.set("fs.defaultFS", srcFullClusterName);
    }
    Path srcOutDiffCrcDirPath = new Path(srcOutDiffCrcDirName);
    FileSystem srcFs = srcOutDiffCrcDirPath.getFileSystem(srcConf);
    if (srcFs.exists(srcOutDiffCrcDirPath)) {
      srcFs.delete(srcOutDiffCrcDirPath, true);
    }

    // Layout: <scratch>/<flat name>.keyrange holds the region key file, used for splits, and the
    // sub-region key file, used for checksum ranges.
    String srcKeyRangeDirName = new String(srcOutDiffCrcDirName + "/"
      + srcTableNameWithoutSpecialChar + ".keyrange");
    String srcRegionKeyFilePathName = srcKeyRangeDirName + "/"
      + SegKeyRangeUtil.getTabletKeyFileName(srcTableNameWithoutSpecialChar);
    String srcSubRegionKeyFilePathName = srcKeyRangeDirName + "/"
      + SegKeyRangeUtil.getSegKeyFileName(srcTableNameWithoutSpecialChar);

    String dstOutDiffCrcDirName = dstCTPath.getClusterUri().toString() + outputDiffCrcDir;
    Configuration dstConf = HBaseConfiguration.create();
    String dstFullClusterName = dstCTPath.getClusterUri().toString();
    if (dstFullClusterName != null) {
      dstConf.set("fs.defaultFS", dstFullClusterName);
    }
    Path dstOutDiffCrcDirPath = new Path(dstOutDiffCrcDirName);
    FileSystem dstFs = dstOutDiffCrcDirPath.getFileSystem(dstConf);
    if (dstFs.exists(dstOutDiffCrcDirPath)) {
      dstFs.delete(dstOutDiffCrcDirPath, true);
    }

    String dstKeyRangeDirName = new String(dstOutDiffCrcDirName + "/" +
      dstTableNameWithoutSpecialChar + ".keyrange");
    String dstRegionKeyFilePathName = dstKeyRangeDirName + "/" +
      SegKeyRangeUtil.getTabletKeyFileName(dstTableNameWithoutSpecialChar);
    String dstSubRegionKeyFilePathName = dstKeyRangeDirName + "/" +
      SegKeyRangeUtil.getSegKeyFileName(dstTableNameWithoutSpecialChar);
    String diffTableOutDirPathName = outputDir;
    LOG.info("DiffTables output directory:" + diffTableOutDirPathName
      + "\nsrc side key range directory:" + srcKeyRangeDirName
      + ", mapper job split region file:" + srcRegionKeyFilePathName
      + ", checksum calculation subregion file:" + srcSubRegionKeyFilePathName
      + "\ndst side key range directory:" + dstKeyRangeDirName
      + ", mapper job split region file:" + dstRegionKeyFilePathName
      + ", checksum calculation subregion file:" + dstSubRegionKeyFilePathName);

    // Kept so that main can tell the user where output landed if a later step throws.
    outputFileLocation = "DiffTables output are located at " + diffTableOutDirPathName
      + "\nsource table checksum output are located at " + srcOutDiffCrcDirName
      + "\ndestination table checksum output are located at " + dstOutDiffCrcDirName;

    // Calculate range for each region in source and destination
    if (inputRegionKeyFile != null) {
      // A user-supplied region key file goes to both sides, so both jobs split on the same ranges.
      SegKeyRangeUtil.copyKeyRangeFile(conf, inputRegionKeyFile, conf, srcRegionKeyFilePathName);
      SegKeyRangeUtil.copyKeyRangeFile(conf, inputRegionKeyFile, conf, dstRegionKeyFilePathName);
    } else {
      // Each destination region needs a different key
      SegKeyRangeUtil.writeTabletKeyRange(srcRegionKeyFilePathName, srcTableName);
      SegKeyRangeUtil.writeTabletKeyRange(dstRegionKeyFilePathName, dstTableName);
    }

    // Calculate range for each segment in source and destination
    if (inputSubRegionKeyFile != null) {
      // With no sub-region file given, the source ranges are computed and then copied to the
      // destination. Both checksum files then use the same start keys, which compareChecksum needs
      // to pair ranges.
      SegKeyRangeUtil.copyKeyRangeFile(conf, inputSubRegionKeyFile, conf, srcSubRegionKeyFilePathName);
      SegKeyRangeUtil.copyKeyRangeFile(conf, inputSubRegionKeyFile, conf, dstSubRegionKeyFilePathName);
    } else {
      // assume source and destination segments are identical
      SegKeyRangeUtil.writeSegKeyRange(srcSubRegionKeyFilePathName, srcTableName);
      SegKeyRangeUtil.copyKeyRangeFile(conf, srcSubRegionKeyFilePathName, conf, dstSubRegionKeyFilePathName);
    }

    String localCluster = CLDBRpcCommonUtils.getInstance().getCurrentClusterName();
    // On a secure cluster, the maprfs file system cache is disabled for both sides, so each file
    // system lookup builds a new instance instead of reusing a cached one.
    boolean isSecureCluster = JNISecurity.IsSecurityEnabled(localCluster);
    LOG.info(localCluster + " is " + (isSecureCluster ? "" : "not ") + "secure cluster.");
    if (isSecureCluster) {
      srcConf.setBoolean("fs.maprfs.impl.disable.cache", true);
      dstConf.setBoolean("fs.maprfs.impl.disable.cache", true);
    }

    // source table
    String srcChecksumDirUri = srcOutDiffCrcDirName;
    // The boolean marks the source side. The original args are forwarded so RangeChecksum receives
    // options such as columns and time range.
    String[] srcRCArgs = RangeChecksum.convertFromDiffTablesArg(true, srcRegionKeyFilePathName,
      srcSubRegionKeyFilePathName, null, srcChecksumDirUri, SrcChecksumJobNAME, args);

    // destination table
    String dstChecksumDirUri = dstOutDiffCrcDirName;
    String[] dstRCArgs = RangeChecksum.convertFromDiffTablesArg(false, dstRegionKeyFilePathName,
      dstSubRegionKeyFilePathName, null, dstChecksumDirUri, DstChecksumJobNAME, args);

    // The process-wide current cluster name is set to each table's cluster around job creation and
    // waiting; a null cluster name resets it to the local cluster.
    if (srcCTPath.clusterName != null &&
        srcCTPath.clusterName.compareTo(
            CLDBRpcCommonUtils.getInstance().getCurrentClusterName()) != 0) {
      CLDBRpcCommonUtils.getInstance().setCurrentClusterName(srcCTPath.clusterName);
    }
    // Create source table range checksum job.
    Job srcJob = RangeChecksum.createSubmittableJob(srcConf, srcRCArgs);
    // A failure here returns before anything has been submitted.
    if (srcJob == null) {
      LOG.error("Failed to create job on cluster " +
        (srcCTPath.clusterName == null ? "local" : srcCTPath.clusterName));
      return 1;
    }
    // Submit the job asynchronously
    srcJob.submit();

    if (dstCTPath.clusterName != null) {
      if (dstCTPath.clusterName.compareTo(
              CLDBRpcCommonUtils.getInstance().getCurrentClusterName()) != 0) {
        CLDBRpcCommonUtils.getInstance().setCurrentClusterName(dstCTPath.clusterName);
      }
    } else {
      CLDBRpcCommonUtils.getInstance().resetCurrentClusterName();
    }
    // Create destination table range checksum job.
    Job dstJob = RangeChecksum.createSubmittableJob(dstConf, dstRCArgs);
    // By this point the source job is already submitted, and returning 1 does not stop it.
    if (dstJob == null) {
      LOG.error("Failed to create job on cluster " +
        (dstCTPath.clusterName == null ? "local" : dstCTPath.clusterName));
      return 1;
    }
    // Submit the job asynchronously
    dstJob.submit();

    // Wait for the two jobs to complete
    if (srcCTPath.clusterName != null) {
      if (srcCTPath.clusterName.compareTo(
              CLDBRpcCommonUtils.getInstance().getCurrentClusterName()) != 0) {
        CLDBRpcCommonUtils.getInstance().setCurrentClusterName(srcCTPath.clusterName);
      }
    } else {
      CLDBRpcCommonUtils.getInstance().resetCurrentClusterName();
    }
    // Waits on the source job first. If it fails, run returns without waiting on the destination
    // job.
    int ret = srcJob.waitForCompletion(true) ? 0 : 1;
    if (ret != 0) {
      LOG.error("Wait for job to complete failed on cluster " + (srcCTPath.clusterName == null ? "local" : srcCTPath.clusterName));
      return ret;
    }

    if (dstCTPath.clusterName != null) {
      if (dstCTPath.clusterName.compareTo(
              CLDBRpcCommonUtils.getInstance().getCurrentClusterName()) != 0) {
        CLDBRpcCommonUtils.getInstance().setCurrentClusterName(dstCTPath.clusterName);
      }
    } else {
      CLDBRpcCommonUtils.getInstance().resetCurrentClusterName();
    }
    ret = dstJob.waitForCompletion(true) ? 0 : 1;
    if (ret != 0) {
      LOG.error("Wait for job to complete failed on cluster " + (dstCTPath.clusterName == null ? "local" : dstCTPath.clusterName));
      return ret;
    }
    // Reset so that the comparison and DiffTables below run against the local cluster.
    CLDBRpcCommonUtils.getInstance().resetCurrentClusterName();

    // Run DiffTables to compare mismatch
    String srcChecksumFileUri = RangeChecksum.getOutputPathName(srcChecksumDirUri, srcTableName) + "/part-r-00000";
    String destChecksumFileUri = RangeChecksum.getOutputPathName(dstChecksumDirUri, dstTableName) + "/part-r-00000";
    // The mismatch file is placed under the scratch path without a cluster URI and named from both
    // flattened table names plus ".mismatchedkeyrange".
    String mismatchedPathName = new String(outputDiffCrcDir + "/"
      + ((srcCTPath.clusterName == null ? "" : srcCTPath.clusterName) + srcCTPath.tablePathName).replace("/", "").replace(":", "")
      + ((dstCTPath.clusterName == null ? "" : dstCTPath.clusterName) + dstCTPath.tablePathName).replace("/", "").replace(":", "")
      + ".mismatchedkeyrange");

    LOG.info("srcChecksumFileUri=(" + srcChecksumFileUri + "), " +
      "destChecksumFileUri=(" + destChecksumFileUri + "), " +
      "mismatchedPathName=(" + mismatchedPathName + "), " +
      "diffTableOutDirPathName =(" + diffTableOutDirPathName + ")");
    compareChecksum(srcChecksumFileUri, destChecksumFileUri, mismatchedPathName);

    // This local list shadows the static field of the same name.
    List<ImmutableBytesWritable> mismatchedStartKeys = SegKeyRangeUtil.readKeyRange(conf, new Path(mismatchedPathName));
    if(mismatchedStartKeys.isEmpty()) {
      LOG.info("Succeed. Checksum for each range matches, skip row by row comparison. ");
      // No differing ranges means the row comparison is skipped, and an empty _SUCCESS marker is
      // written to the output directory.
      SegKeyRangeUtil.writeStringToFile(conf, "", diffTableOutDirPathName + "/_SUCCESS");
      return 0;
    }

    // DiffTables is restricted to the mismatched start keys and uses the source sub-region file to
    // find range boundaries.
    String[] diffRangeArgs = DiffTables.convertFromDiffTablesArg(diffTableOutDirPathName,
      srcSubRegionKeyFilePathName, mismatchedPathName, args);

    // DiffTables validates its own derived arguments, and the process exits with status 1 if they
    // are rejected.
    if (!DiffTables.doCommandLine(diffRangeArgs)) {
      System.exit(1);
    }

    try {
      Configuration diffTableConf = new Configuration();
      // DiffTables gets a fresh configuration, carrying over only the cache setting needed on a
      // secure cluster.
      if (isSecureCluster) {
        diffTableConf.setBoolean("fs.maprfs.impl.disable.cache", true);
      }
      ret = ToolRunner.run(diffTableConf, new DiffTables(), diffRangeArgs);
    } catch (Exception e) {
      ret = 1;
      e.printStackTrace();
    }
    if (ret != 0) {
      LOG.error("DiffTables job failed on this cluster.");
    }
    return ret;
  }
  /**
   * Main entry point.
   * @param args The command line parameters.
   * @throws Exception When running the job fails.
   */
  public static void main(String[] args) throws Exception {
    Configuration conf = HBaseConfiguration.create();
    int ret = 0;
    try {
      // doCommandLine must succeed first, because it fills the static fields that the later run
      // call reads.
      if (!doCommandLine(args)) {
        System.exit(1);
      }

      // DIFFERENT_METADATA_RET ends the process with that code. The skip and same-metadata codes
      // only print a message, and every code other than DIFFERENT_METADATA_RET continues to the
      // checksum diff.
      ret = ToolRunner.run(conf, new DiffTablesMeta(true), args);
      if (ret == DiffTablesMeta.DIFFERENT_METADATA_RET) {
        System.out.println("ERROR: Metadata is different.");
        System.out.println("To skip metadata comparison, use the option -cmpmeta false.");
        System.exit(ret);
      } else if (ret == DiffTablesMeta.SKIP_META_TEST) {
        System.out.println("Skip Metadata test.");
      } else if (ret == DiffTablesMeta.SAME_METADATA_RET) {
        System.out.println("DiffTablesMeta completed. Metadata of the two tables is same.");
      }

      // A new tool instance still sees the parsed options, because they live in static fields.
      ret = ToolRunner.run(conf, new DiffTablesWithCrc(), args);
    } catch (Exception e) {
      ret = 1;
      e.printStackTrace();
      // outputFileLocation is non-null only if run got far enough to set it, so paths are printed
      // only once they are known.
      if (outputFileLocation != null) {
        System.err.println(outputFileLocation);
      }
    }
    System.exit(ret);
  }
}
