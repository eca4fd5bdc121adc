/*
 * Computes a CRC32 checksum for each key segment of an HBase table with a MapReduce job.
 * Command-line options are parsed into static fields. createSubmittableJob copies those fields
 * into the Configuration, prepares key-range files through SegKeyRangeUtil, and wires up the table
 * mapper, a single reducer and lazy SequenceFile output. Each mapper reads the segment start keys
 * for its split, folds every cell of each row into a running checksum, and emits one (start key,
 * checksum) pair per listed segment, including segments with no rows. The reducer keeps the first
 * checksum it sees for each key. convertFromDiffTablesArg turns another tool's argument array into
 * this tool's options.
 */
package com.galvitor.fs.hbase.tools.mapreduce;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Checksum;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.mapreduce.TableSplit;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.LazyOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.util.PureJavaCrc32;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Options are held in static fields so that doCommandLine and createSubmittableJob share them. A
 * later run in the same JVM starts from whatever values an earlier parse left behind.
 */
public class RangeChecksum extends Configured implements Tool
{

    private static final Log LOG = LogFactory.getLog(RangeChecksum.class);
    /**
     * Serves as the default job name and as the prefix of the configuration keys this class sets,
     * e.g. "ComputeChecksum.tableName".
     */
    public final static String NAME = "ComputeChecksum";

    static String      jobDisplayName = null;
    /**
     * Together with endTime below, the defaults 0 and Long.MAX_VALUE leave the time range
     * unbounded. The command-line values "-INF" and "INF" map to these same numbers.
     */
    static long        startTime = 0;
    static long        endTime   = Long.MAX_VALUE;
    static String      tableName = null;
    static String      inputSplitKeyRangeFileName = null;
    /**
     * Becomes true when -sub_keyrange is given, or when createSubmittableJob generates the sub key
     * range file itself.
     */
    static boolean     needSplit = false;
    static String      subKeyRangeFileName = null;
    static String      includeKeyRangeFileName = null;
    static String      columnSpec = null;
    static int         maxVersions = Integer.MAX_VALUE;
    /**
     * Generated key-range files and the checksum output are all placed under this directory.
     */
    static String      outputDir = "/difftablesOut";

    static boolean     exit = false;
    static boolean     diffChecksum = false;


    /**
     * Uses {@link TableMapper} to iterate over the rows of a table split and
     * computes a checksum of all cells in each segment of the split.
     * <p>
     * The segment start keys of the split are read from the directory set
     * as "KeyRangeDirName" in the job configuration; one checksum is emitted
     * per segment start key.
     */
    static public class RangeCheckSumMapper extends TableMapper<ImmutableBytesWritable, LongWritable> 
    {
       private boolean             hasRows = false;
       /**
        * Accumulates only the cells of the current segment. It is reset each time a segment's
        * value has been emitted.
        */
       private Checksum            checksum = new PureJavaCrc32();

       private String              keyRangeFileName = null;
       private String              keyRangeDirName = null;
       private List<ImmutableBytesWritable> keysInThisMapper = null;
       /**
        * cIdx indexes the current segment in keysInThisMapper. nIdx indexes the next segment's
        * start key, or is -1 while the current segment is the last one.
        */
       private int                 cIdx = -1;
       private int                 nIdx = -1;

       public void setup(Context context) throws IOException, InterruptedException 
       {
           super.setup(context);

           TableSplit	          split = (TableSplit)context.getInputSplit();
           byte[]	          startRow = split.getStartRow();
           byte[]	          endRow   = split.getEndRow();

           if (LOG.isInfoEnabled())
               LOG.info("Mapper Setup: startRow(" + Bytes.toStringBinary(startRow) + 
                               ") endRow(" + Bytes.toStringBinary(endRow) + ")");

           Configuration conf = context.getConfiguration();
           keyRangeDirName = conf.get("KeyRangeDirName", null);
           // The per-split file name comes from the split's start row. An empty start row (the
           // first region) maps to "neginf"; otherwise it is "k_" plus the printable binary form,
           // so start row "abc" reads file "k_abc". This must match the file names in
           // KeyRangeDirName.
           if (startRow.length == 0) keyRangeFileName = "neginf";
           else keyRangeFileName = "k_" + Bytes.toStringBinary(startRow);
           keysInThisMapper = SegKeyRangeUtil.readKeyRange(conf, 
                                           keyRangeDirName + "/" + keyRangeFileName);
           // Without at least one key, cIdx would have no segment to point at, so the task fails
           // here instead of in map.
           if(keysInThisMapper.size() == 0) throw new IOException(
                           "No segment keys found for tablet with start at row (" 
                           + Bytes.toStringBinary(startRow) + ")");
           // The first segment must start exactly at the split start row, so that every row of the
           // split falls into some segment.
           if(!Bytes.equals(keysInThisMapper.get(0).get(), startRow)) 
           {
               throw new IOException("First segment key(" 
                              + Bytes.toStringBinary(keysInThisMapper.get(0).get()) 
                              + ") is NOT the tablet start key("
                              + Bytes.toStringBinary(startRow) + ")");
           }

           cIdx = 0;
           // With a single segment, nIdx stays -1, map never advances, and all rows count toward
           // segment 0.
           if(keysInThisMapper.size() > 1) nIdx = 1;

           checksum.reset();
       }

       public void updateChecksum(ImmutableBytesWritable row, Result result)
       {
            // The row key is fed once per row, and then again inside each cell below. Changing
            // what is fed, or in what order, changes every checksum, and the values then no longer
            // match checksums computed the old way.
            checksum.update(row.get(), 0, row.getSize());

            for (Cell c: result.rawCells()) 
            {
                checksum.update(c.getRowArray(), c.getRowOffset(), c.getRowLength());
                if (LOG.isDebugEnabled())
                    LOG.debug("row: " + Bytes.toStringBinary(c.getRowArray(), 
                                     c.getRowOffset(), c.getRowLength()));

                checksum.update(c.getFamilyArray(), c.getFamilyOffset(), c.getFamilyLength());
                if (LOG.isDebugEnabled())
                    LOG.debug("column family: " + Bytes.toStringBinary(c.getFamilyArray(),
                                            c.getFamilyOffset(), c.getFamilyLength()));

                checksum.update(c.getQualifierArray(), c.getQualifierOffset(), c.getQualifierLength());
                if (LOG.isDebugEnabled())
                    LOG.debug("column qualifier: " + Bytes.toStringBinary(c.getQualifierArray(),
                                            c.getQualifierOffset(), c.getQualifierLength()));

                // The buffer is Bytes.SIZEOF_LONG * 8 = 64 bytes. putLong fills only the first 8
                // bytes, and all 64 are fed to the checksum. For example, timestamp 1 yields seven
                // zero bytes, then 0x01, then 56 zero bytes.
                byte[] tsbytes = ByteBuffer.allocate(Bytes.SIZEOF_LONG * 8).
                                                         putLong(c.getTimestamp()).array();
                checksum.update(tsbytes, 0, Bytes.SIZEOF_LONG * 8);
                if (LOG.isDebugEnabled()) LOG.debug("timestamp: " + Bytes.toStringBinary(tsbytes));

                checksum.update(c.getValueArray(), c.getValueOffset(), c.getValueLength());
                if (LOG.isDebugEnabled())
                    LOG.debug("value: " + Bytes.toStringBinary(c.getValueArray(),
                                         c.getValueOffset(), c.getValueLength()));
            }
       }

       public void map(ImmutableBytesWritable row, Result result, Context context) 
                                         throws IOException, InterruptedException 
       {
         // Only read in cleanup, where it decides whether to log that the split was empty.
         if(!hasRows) hasRows = true;

         // Rows arrive in ascending key order within a split, so a row sorting before the current
         // segment start means the key file does not match the split.
         if (Bytes.compareTo(keysInThisMapper.get(cIdx).get(), row.get()) > 0)
         {
             throw new IOException("Row(" + Bytes.toStringBinary(row.get()) +
                                 ") is larger that its segment start key("
                                 + Bytes.toStringBinary(keysInThisMapper.get(cIdx).get()) + ")");
         }

         // Advances past every segment whose successor starts at or before this row, emitting the
         // current checksum before each step. A skipped segment emits the checksum of no input,
         // which is 0 for CRC32. Example with keys [a, c, e] and row f arriving while in segment
         // a: segment a is emitted and cIdx becomes 1; then segment c is emitted with value 0 and
         // cIdx becomes 2; nIdx becomes -1 and the loop stops.
         while((nIdx != -1) && (Bytes.compareTo(keysInThisMapper.get(nIdx).get(), row.get()) <= 0))
         {
             context.write(keysInThisMapper.get(cIdx), 
                                              new LongWritable(checksum.getValue()));
             if (LOG.isInfoEnabled())
                LOG.info("Segment with start key: " + 
                    Bytes.toStringBinary(keysInThisMapper.get(cIdx).get()) + 
                    ", checksum: " + checksum.getValue());

             checksum.reset();
             cIdx++;
             if(cIdx >= keysInThisMapper.size()) 
                 throw new IOException("No more segments to cover row(" +
                                       Bytes.toStringBinary(row.get()) + ")");
             nIdx = cIdx + 1;
             // Once the last segment is current, nIdx -1 stops any further advance, and all
             // remaining rows go into that segment.
             if(nIdx == keysInThisMapper.size()) nIdx = -1;
         }
         // The row is added only after advancing, so it counts toward the segment that actually
         // contains it.
         updateChecksum(row, result);
       }

       /**
        * Emits the open segment, then an empty-input checksum for every start key after it. As a
        * result, every key listed for the split gets one record, even when no row reached it.
        */
       protected void cleanup(Context context) throws IOException, InterruptedException 
       {
             // With no rows, cIdx is still 0, so the record written next is the empty checksum of
             // the first segment.
             if(!hasRows)
                 LOG.info("This Split does not contain any row, "
                                      + "will log default checksum for empty segment");

             context.write(keysInThisMapper.get(cIdx), 
                                              new LongWritable(checksum.getValue()));
             if (LOG.isInfoEnabled())
                 LOG.info("Segment with start key: " +
                         Bytes.toStringBinary(keysInThisMapper.get(cIdx).get()) +
                         ", checksum: " + checksum.getValue());
             checksum.reset();
             // The pre-increment skips the segment just written. checksum was reset above, so each
             // of these records carries the empty-input value.
             while(++cIdx < keysInThisMapper.size())
                 context.write(keysInThisMapper.get(cIdx),
                                              new LongWritable(checksum.getValue()));
             // Resets the indices and checksum so that no segment state outlives the task.
             cIdx = -1;
             nIdx = -1;
             checksum.reset();
       }
    }

    /**
     * Writes one record per segment start key. A key receives several values only if more than one
     * mapper emitted it. Hadoop does not order the values within a key, so which duplicate
     * survives is not fixed.
     */
    static public class RangeCheckSumReducer 
          extends Reducer<ImmutableBytesWritable, LongWritable, ImmutableBytesWritable, LongWritable>
    {
        public void reduce(ImmutableBytesWritable key, Iterable<LongWritable> values, 
                           Context context) throws IOException, InterruptedException
        {
            // Counts the values seen so far; only the value at position 0 is written.
            int i = 0;
            for(LongWritable val: values)
            {
                if(i == 0) 
                {
                    context.write(key, val);
                    if (LOG.isInfoEnabled())
                    LOG.info("checksum for start key(" + Bytes.toStringBinary(key.get()) + "):(" +
                                                    Long.toString(val.get()) + ")");
                } 
                else 
                {
                    LOG.error("extra " + Integer.toString(i) +
                          " checksum for start key(" + Bytes.toStringBinary(key.get()) + "):(" +
                                                       Long.toString(val.get()) + ")");
                }
                i++;
            }
       }
    }

    /**
     * Strips "/" and ":" so that a path-like table name becomes a single file name. For example,
     * dir "/out" with table "/a/b:c" gives "/out/abc.checksum".
     */
    public static String getOutputPathName(String dir, String table)
    {
        return (new String(dir + "/" + 
                table.replace("/", "").replace(":", "") + ".checksum"));
    }

    /**
     * Sets up the actual job.
     *
     * @param conf  The current configuration.
     * @param args  The command line parameters.
     * @return The newly created job, or null if the command line is invalid.
     * @throws IOException When setting up the job fails.
     */
    public static Job createSubmittableJob(Configuration conf, String[] args)
                    throws IOException, URISyntaxException 
    {
        // A null return tells run that the arguments were invalid, and run then returns 1.
        if(!doCommandLine(args)) return null;
        conf.set(NAME + ".tableName", tableName);

        // The table name may carry a cluster name. In that case, the default file system and the
        // YARN and job-history addresses are pointed at that cluster, and each address is set only
        // when its lookup returns non-null.
        ClusterTablePath ctPath = ClusterTablePath.parse(tableName);
        if (ctPath.clusterName != null) 
        {
            conf.set("fs.defaultFS", ctPath.getClusterUri().toString());
            String hsAddress = SegKeyRangeUtil.getServiceAddress(conf, ctPath.getClusterUri().toString(),
                                                                         "historyserver");
            String rmAddress = SegKeyRangeUtil.getServiceAddress(conf, ctPath.getClusterUri().toString(),
                                                                         "resourcemanager");
            if(rmAddress != null) conf.set("yarn.resourcemanager.address", rmAddress);
            if(hsAddress != null) conf.set("mapreduce.jobhistory.address", hsAddress);
            LOG.info("Job for table(" + tableName + ") will be submitted to cluster(" +
                                                                    ctPath.clusterName + ")");
	} else LOG.info("Job for table(" + tableName + ") will be submitted to local cluster.");
        
        // When no split key-range file was given, one is generated under outputDir from the
        // table's current tablets.
        if(inputSplitKeyRangeFileName == null) 
        {
            inputSplitKeyRangeFileName = outputDir + "/" + 
                               SegKeyRangeUtil.getTabletKeyFileName(tableName);
            SegKeyRangeUtil.writeTabletKeyRange(inputSplitKeyRangeFileName, tableName);
        }

        String segKeyDirName = outputDir + "/" + SegKeyRangeUtil.getSegKeyDirName(tableName);

        // When no sub key-range file was given, one is generated from the table, and splitting is
        // then forced.
        if(subKeyRangeFileName == null)
        {
            subKeyRangeFileName = outputDir + "/" + SegKeyRangeUtil.getSegKeyFileName(tableName);
            SegKeyRangeUtil.writeSegKeyRange(subKeyRangeFileName, tableName);
            needSplit = true;
        }

        String outputSplitKeyRangeFileName = null;
        // Splitting combines the split ranges with the sub ranges. It writes the re-split range
        // file and the per-split segment key files into segKeyDirName, which mapper setup reads.
        // Without splitting, the input split file is used as is, and segKeyDirName must already
        // hold the per-split files.
        if(needSplit)
        {
            outputSplitKeyRangeFileName = outputDir + "/" + 
                   SegKeyRangeUtil.getReSplitedTabletKeyFileName(tableName);
            SegKeyRangeUtil.splitSubRegionKeysbyRegionKeys(inputSplitKeyRangeFileName,
                                                           subKeyRangeFileName,
                                                           outputSplitKeyRangeFileName,
                                                           segKeyDirName);
        } 
        else outputSplitKeyRangeFileName = inputSplitKeyRangeFileName;

        // These keys pass the segment directory to the mapper, and the split file and the
        // must-include file to the job's input format class.
        conf.set("KeyRangeDirName", segKeyDirName);
        conf.set("splitfilename",  outputSplitKeyRangeFileName);
        if(includeKeyRangeFileName != null)
            conf.set("includedregionfilename", includeKeyRangeFileName);

        // columnSpec is set only when given. SegKeyRangeUtil.buildScan reads these NAME-prefixed
        // keys back to build the scan.
        if (columnSpec != null) conf.set(NAME + ".columnSpec", columnSpec);
        conf.setLong(NAME + ".startTime", startTime);
        conf.setLong(NAME + ".endTime", endTime);
        conf.setInt(NAME + ".maxVersions", maxVersions);

        // new Job copies the Configuration, so every conf.set needed by the tasks must come before
        // this line.
        Job job = new Job(conf);
        if (jobDisplayName != null) job.setJobName(jobDisplayName);
        else job.setJobName(NAME);
        job.setJarByClass(RangeChecksum.class);
        Scan scan = SegKeyRangeUtil.buildScan(NAME, conf);
        // The argument true asks TableMapReduceUtil to ship dependency jars with the job.
        // RangeChecksumInputFormat replaces the default table input format, so the splits it
        // produces drive which key file each mapper reads.
        TableMapReduceUtil.initTableMapperJob(tableName, scan,
                                   RangeCheckSumMapper.class, ImmutableBytesWritable.class, 
                                   LongWritable.class, job, true, 
                                   RangeChecksumInputFormat.class);

        FileOutputFormat.setOutputPath(job, new Path(getOutputPathName(outputDir, tableName)));

        // LazyOutputFormat creates an output file only when a record is actually written.
        LazyOutputFormat.setOutputFormatClass(job, SequenceFileOutputFormat.class);

        job.setReducerClass(RangeCheckSumReducer.class);
        job.setOutputKeyClass(ImmutableBytesWritable.class);
        job.setOutputValueClass(LongWritable.class);
        // A single reducer produces one output file holding every segment checksum, in sorted key
        // order.
        job.setNumReduceTasks(1);

        return job;
    }

    /**
     * Keeps only the options this tool understands from another tool's arguments. -src or -dst
     * becomes -table depending on useSrcTable, and everything else is dropped. The file, job-name
     * and output-directory parameters are appended as their own options, and an empty array is
     * returned when none of the inputs is supplied.
     */
    static String[] convertFromDiffTablesArg(boolean useSrcTable,
                                      String splitKRFile,
                                      String subKRFile,
                                      String includeKRFile,
                                      String outChecksumDir,
                                      String inputJobDisplayName,
                                      String[] diffArgs)
    {
        if (diffArgs.length == 0 && splitKRFile == null && 
                 subKRFile == null && includeKRFile == null) return new String[0];
         
        // Both the sub key-range file and the include file are defined relative to split ranges,
        // so each one needs a split key-range file.
        if (subKRFile != null && splitKRFile == null)
            throw new IllegalArgumentException(
                    "Input sub key range file of checksum calculation is missing.");

        if (includeKRFile != null && splitKRFile == null)
            throw new IllegalArgumentException(
                    "Input key range file of must-be-included regions is missing.");
        String cmd = null;
        boolean hasOutdir = false;
        ArrayList<String> rangeArgs = new ArrayList<String>(); 
        int i;
        for(i = 0; i < diffArgs.length; i++) 
        {
            cmd = diffArgs[i];
            if( (cmd.equalsIgnoreCase("-columns")) ||
                (cmd.equalsIgnoreCase("-starttime")) ||
                (cmd.equalsIgnoreCase("-endtime")) ||
                (cmd.equalsIgnoreCase("-maxversions"))
              )
            {
               // A trailing option with no value stops the scan. The pairs already collected are
               // still returned.
               if(!checkNextArg(diffArgs, i)) break;
               rangeArgs.add(cmd);
               rangeArgs.add(diffArgs[i + 1]);
            } 
            else if ((cmd.equalsIgnoreCase("-src")) && useSrcTable)
            {   
               if(!checkNextArg(diffArgs, i)) break;
               rangeArgs.add("-table");
               rangeArgs.add(diffArgs[i + 1]);
            }
            else if((cmd.equalsIgnoreCase("-dst")) && !useSrcTable)
            {
               if(!checkNextArg(diffArgs, i)) break;
               rangeArgs.add("-table");
               rangeArgs.add(diffArgs[i + 1]);
            } else if(cmd.equalsIgnoreCase("-outdir")) {
               if(!checkNextArg(diffArgs, i)) break;
               if(outChecksumDir == null) 
                   throw new IllegalArgumentException("Output directory " +
                       diffArgs[i + 1] + " but not set in DiffTableWithCrc but not set in RangeChecksum");

               rangeArgs.add(cmd);
               rangeArgs.add(outChecksumDir);
               hasOutdir = true;
            }
        }    

        if(splitKRFile != null) 
        {
            rangeArgs.add("-split_keyrange");
            rangeArgs.add(splitKRFile);
        }

        if(includeKRFile != null) 
        {
            rangeArgs.add("-keyrange_included");
            rangeArgs.add(includeKRFile);
        }
        
        if(subKRFile != null) 
        {
            rangeArgs.add("-sub_keyrange");
            rangeArgs.add(subKRFile);
        }

        if(inputJobDisplayName != null) 
        {
            rangeArgs.add("-job_name");
            rangeArgs.add(inputJobDisplayName);
        }

        // Adds -outdir only when the loop did not already emit it, which avoids a duplicate
        // option.
        if(outChecksumDir != null && hasOutdir == false)
        {
            rangeArgs.add("-outdir");
            rangeArgs.add(outChecksumDir);
        }

        String retArr[] = new String[rangeArgs.size()];
        retArr = rangeArgs.toArray(retArr);
        if(LOG.isInfoEnabled()) LOG.info(rangeArgs.toString());

        return retArr;
    }

    private static boolean doCommandLine(final String[] args) 
    {
        // Process command-line args.
        if (args.length == 0 && tableName != null) return true;
        // The earlier check already accepted empty arguments when tableName was set by a previous
        // parse. Otherwise, fewer than two arguments cannot hold "-table" and its value.
        if (args.length < 2) 
        {
            printUsage(null);
            return false;
        }

        try 
        {
            // Unknown options are ignored, and when an option repeats, the later value overwrites
            // the earlier one.
            for (int i = 0; i < args.length; i++) 
            {
                String cmd = args[i];
                // Any help flag ends parsing right away, and the job is not created.
                if (cmd.equalsIgnoreCase("-h") || cmd.startsWith("--h")) 
                {
                    printUsage(null);
                    return false;
                }

                if (cmd.equalsIgnoreCase("-table"))
                {
                    if(!checkNextArg(args, i)) return false;
                    tableName = args[i + 1];
                } 
                else if (cmd.equalsIgnoreCase("-split_keyrange"))
                {
                    if(!checkNextArg(args, i)) return false;
                    inputSplitKeyRangeFileName = args[i + 1];
                }
                else if (cmd.equalsIgnoreCase("-keyrange_included"))
                {

                    if(!checkNextArg(args, i)) return false;
                    includeKeyRangeFileName = args[i + 1];
                }
                else if(cmd.equalsIgnoreCase("-sub_keyrange"))
                {
                    if(!checkNextArg(args, i)) return false;
                    // Supplying a sub key-range file always triggers re-splitting in
                    // createSubmittableJob.
                    needSplit = true;
                    subKeyRangeFileName = args[i + 1];
                
                } else if (args[i].equalsIgnoreCase("-columns"))
                {
                    if(!checkNextArg(args, i)) return false;
                    columnSpec = args[i + 1];
                } else if (args[i].equalsIgnoreCase("-starttime")) 
                {
                    if(!checkNextArg(args, i)) return false;
                    final String startTimeStr = args[i + 1]; 
                    // Only the literal "-INF" maps to 0; any other non-numeric text throws
                    // NumberFormatException, which is caught below.
                    startTime = startTimeStr.equalsIgnoreCase("-INF")?
                                 0:Long.parseLong(startTimeStr);
                } else if (args[i].equalsIgnoreCase("-endtime")) 
                {
                    if(!checkNextArg(args, i)) return false;
                    final String endTimeStr = args[i + 1];
                    // "INF", in any letter case, maps to Long.MAX_VALUE, matching the default of
                    // an unbounded end.
                    endTime = endTimeStr.equalsIgnoreCase("INF")?
                               Long.MAX_VALUE:Long.parseLong(endTimeStr);
                } else if (cmd.equalsIgnoreCase("-maxversions"))
                {
                    if(!checkNextArg(args, i)) return false;
                    // A non-numeric value throws here and is reported through the catch block
                    // below.
                    maxVersions = Integer.parseInt(args[i + 1]);
                } else if (cmd.equalsIgnoreCase("-outdir"))
                {
                    if(!checkNextArg(args, i)) return false;
                    outputDir = args[i + 1];               
                } else if (cmd.equalsIgnoreCase("-job_name"))
                {
                    if(!checkNextArg(args, i)) return false;
                    jobDisplayName = args[i + 1];               
                }
            }

            // -table is the only required option.
            if (tableName == null) 
            {
                printUsage(null);
                return false;
            }

            // Mirrors the check in convertFromDiffTablesArg: the must-include ranges are only
            // meaningful against an explicit split file.
            if ((includeKeyRangeFileName != null) && (inputSplitKeyRangeFileName == null)) 
            {
                printUsage(null);
                return false;
            }
        } catch (Exception e) 
        {
            // Parse errors such as bad numbers are printed and turned into a usage message, so the
            // caller sees a false return rather than an exception.
            e.printStackTrace();
            printUsage("Can't start because " + e.getMessage());
            return false;
        }
        return true;
    }

    private static boolean checkNextArg(final String[] args, int i)
    {
        // Fails when the option is the last argument, because it then has no value to read at i +
        // 1.
        if ((i+1) >= args.length) 
        {
            printUsage("Missing arguements after " + args[i]);
            return false;
	}

        return true;
    }

    /*
     * @param errorMsg Error message.  Can be null.
     */
    private static void printUsage(final String errorMsg) 
    {
        // A null or empty message prints only the usage text, without an ERROR line.
        if (errorMsg != null && errorMsg.length() > 0) 
            System.err.println("ERROR: " + errorMsg);

        System.err.println("Usage: hbase RangeChecksum -table tableName [options]. ");
        System.err.println("Notes: the output directory will contain the calculated checksum file.");
        System.err.println("Options:");
        System.err.println("  [-outdir <output_checksum_file_directory>] Chooses directory for " +
                                "\tChecksum output file. ");
        System.err.println("  [-split_keyrange <split_keyrange_file>] The key ranges that mapper task " +
                 "should be divided. If this is not provided, the program will use mapr tablets as the key ranges.");
        System.err.println("  [-keyrange_included <keyrange_included_file>] The key ranges that mapper " +
                "task must run. The key ranges must be a subset of the key ranges in split_keyrange file.");
        System.err.println("[-columns cf1[:col1],...] compare list of columns.");
        System.err.println("[-starttime <starttime>, -endtime <endtime>] start & end are timestamps or " +
                     "dates in quotes. Only inspects rows & cols created during the given time interval. " +
                     "If end is missing, then its all time after start. If start is missing, " +
                     "then its all time before end.");
        System.err.println("[-maxversions] <max number of versions to generate checksum>");
    }

    @Override
    public int run(String[] args) throws Exception {
        // getConf returns the Configuration that ToolRunner prepared, including any generic Hadoop
        // options.
        Configuration conf = getConf();
        Job job = createSubmittableJob(conf, args);
        int ret = 1;
        if (job != null) {
            // Returns 0 only when the job completes successfully; invalid arguments and job
            // failure both give 1.
            ret = job.waitForCompletion(true) ? 0 : 1;
        }
        return ret;
    }

    /**
    * Main entry point.
    *
    * @param args The command line parameters.
    * @throws Exception When running the job fails.
    */
    public static void main(String[] args) throws Exception 
    {
        // HBaseConfiguration.create layers the HBase settings over the Hadoop defaults. ToolRunner
        // strips the generic options before passing the rest to run.
        Configuration conf = HBaseConfiguration.create();
        int ret = 0;
        try 
        {
            ret = ToolRunner.run(conf, new RangeChecksum(), args);
        } catch (Exception e) 
        {
            ret = 1;
            e.printStackTrace();
        }
        // Any exception thrown while building or running the job also becomes exit code 1.
        System.exit(ret);
    }
}
