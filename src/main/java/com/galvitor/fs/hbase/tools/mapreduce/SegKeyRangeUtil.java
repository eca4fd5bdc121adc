/*
 * Builds, stores and checks ascending lists of HBase row-key start keys, kept as SequenceFiles
 * whose keys are ImmutableBytesWritable and whose values are NullWritable. Keys come from two
 * sources: a table's region start keys, and the rows that a full scan filtered by
 * KeySamplingFilter returns, which the code treats as segment start keys. writeKeyRange and
 * readKeyRange both demand strictly ascending keys, so an ordering fault is caught on write and
 * again on read. The split path writes both lists and then groups each segment key under the
 * region it falls into, producing one file per region plus a file of each group's first key. run
 * reads static fields that doCommandLine sets from the arguments, so parsing must happen before
 * any operation is dispatched.
 */
package com.galvitor.fs.hbase.tools.mapreduce;

import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.hbase.filter.KeySamplingFilter;
import com.galvitor.fs.proto.Common;
import com.galvitor.util.zookeeper.ZKDataRetrieval;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class SegKeyRangeUtil  extends Configured implements Tool{

  /**
   * The operation run dispatches on; every successful parse in doCommandLine overwrites the READ
   * default.
   */
  enum Operation { READ, WRITE, DUMP, SPLIT };

  public class ServiceName {
    public final static String HISTORYSERVERNAME = "historyserver";
    public final static String RESOURCEMANAGERNAME = "resourcemanager";
  }


  private static final Log LOG = LogFactory.getLog(SegKeyRangeUtil.class);

  /**
   * Static state shared between doCommandLine and run; tableFileName carries the table name that
   * is handed to HTable.
   */
  static String tableFileName = null;
  /**
   * The key file path used by READ, WRITE and DUMP.
   */
  static String segKeyRangeFileName = null;
  /**
   * The output directory used by SPLIT; all four files of that operation are placed under it.
   */
  static String segKeyRangeDirName = null;
  static Operation operation = Operation.READ;
  
  /**
   * Prefix for a per-region segment key file name, followed by the printable form of the group's
   * first key; a group starting at the empty key is named FIRSTKEYNAME instead.
   */
  public final static String KEYPREFIX="k_";
  public final static String FIRSTKEYNAME="neginf";
  public final static String LASTKEYNAME="inf";
  public final static String SucceedFileName = "_SUCCESS";

  /**
   * Resolves the file system from the path's own scheme, so the check works for a path on any
   * configured cluster.
   */
  static boolean checkPathExists(Configuration conf, ClusterTablePath cPath) throws IOException {
    Path path = cPath.getFullPath();
    FileSystem fs  = path.getFileSystem(conf);
    if (fs.exists(path)) {
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * Reads hadoop.tmp.dir from the given configuration.
   */
  static String getTmpDirName(Configuration conf) {
    return conf.get("hadoop.tmp.dir");
  }
  
  /**
   * Drops every '/' and ':' so that a path-like table name becomes a single path component; for
   * example "/vol/t1" becomes "volt1.regionkeys". The three helpers below apply the same rule with
   * other suffixes.
   */
  static String getTabletKeyFileName(String tblName) {
    return tblName.replace("/", "").replace(":", "") + ".regionkeys";
  }

  static String getReSplitedTabletKeyFileName(String tblName) {
    return tblName.replace("/", "").replace(":", "") + ".resplitedregionkeys";
  }

  static String getSegKeyFileName(String tblName) {
    return tblName.replace("/", "").replace(":", "") + ".segmentkeys";
  }
  
  static String getSegKeyDirName(String tblName) {
    return tblName.replace("/", "").replace(":", "") + ".startkeys";
  }

  /**
   * Opens the cluster file system on clusterUri only to read its Zookeeper connect string, then
   * asks Zookeeper for the named service's master data. It returns "host:port", or just the host
   * when no port is set. It returns null when the connect string or the service data cannot be
   * found. An IOException from initialization is logged and turned into a null result, while a bad
   * URI propagates as URISyntaxException.
   */
  static String getServiceAddress(
      Configuration conf,
      String clusterUri,
      String serviceName)
          throws IOException, URISyntaxException {

    String zkAddress = null;
    
    MapRFileSystem mfs = null;

    try {
      mfs = new MapRFileSystem();
      mfs.initialize(new URI(clusterUri), conf);
      zkAddress = mfs.getZkConnectString();
      LOG.info("zkAddress(" + zkAddress + ")");
    } catch (IOException e) {
      LOG.error("Zookeeper address not found from MapRFilesystem from cluster " + clusterUri + ", " + e);
      zkAddress = null;
    } finally {
      // The file system is closed on every path, because it is needed only for the connect string.
      mfs.close();
    }

    if (zkAddress == null) {
      LOG.error("Zookeeper address is null from MapRFilesystem from cluster " + clusterUri);
      return null;
    }


    ZKDataRetrieval zkConnection = new ZKDataRetrieval(zkAddress);

    Common.ServiceData hostInfo = zkConnection.getServiceMasterData(serviceName);

    if (hostInfo == null) {
      LOG.error("Unable to determine service " + serviceName + 
          " address from Zookeeper at " + zkAddress + " from cluster " + clusterUri);
      return null;
    }

    String hostName = hostInfo.getHost();
    int servicePort = hostInfo.getPort();

    LOG.info(serviceName + " address: host name(" + hostName + "), port(" + servicePort + ")");

    // A port of 0 or below means none is recorded; for example, host "n1" with port 0 yields "n1",
    // and with port 5181 it yields "n1:5181".
    if (servicePort > 0 ) {
      return hostName + ":" + servicePort;
    } else {
      return hostName;
    }    
  }

  /**
   * Wraps each region start key in table order; the order is not checked here, and callers sort or
   * validate it.
   */
  static List<ImmutableBytesWritable> getRegionStartKeys(HTable table) throws IOException {
    byte[][] byteKeys = table.getStartKeys();
    ArrayList<ImmutableBytesWritable> ret =
        new ArrayList<ImmutableBytesWritable>(byteKeys.length);
    for (byte[] byteKey : byteKeys) {
      ret.add(new ImmutableBytesWritable(byteKey));
    }
    return ret;
  }
        
 

  /**
   * Build a scan from the job's time range, column spec and max versions settings.
   */
  public static Scan buildScan(String jobname, Configuration conf) {
    // Reads four job-scoped settings: <jobname>.startTime (default 0), .endTime (default
    // Long.MAX_VALUE), .columnSpec and .maxVersions.
    Scan scan = new Scan();
    long startTime = conf.getLong(jobname +
        ".startTime", 0);
    long endTime = conf.getLong(jobname +
        ".endTime", Long.MAX_VALUE);
    String columnSpec = conf.get(jobname + ".columnSpec", null);
    // columnSpec is a comma list where "fam:qual" adds one column and "fam" adds a whole family;
    // for example, "f1,f2:q" scans all of f1 plus f2:q. With no spec, the scan covers all
    // families.
    if (columnSpec != null) {
      String[] cols = columnSpec.split(",");
      for (String col : cols) {
        if (col.contains(":")) {
          String[] names = col.split(":");
          // Only the first two parts of a colon-split entry are used, so "a:b:c" adds qualifier
          // "b" of family "a".
          scan.addColumn(Bytes.toBytes(names[0]), Bytes.toBytes(names[1]));
        }
        else {
          scan.addFamily(Bytes.toBytes(col));
        }
      }
    }
    try {
      scan.setTimeRange(startTime, endTime);
    } catch (IOException e) {
      // This could only happen with a bad value of startTime, endTime
      throw new IllegalArgumentException(e);
    }

    // The Integer.MAX_VALUE default asks for every stored version of each cell.
    scan.setMaxVersions(
        conf.getInt(jobname + ".maxVersions",
            Integer.MAX_VALUE));
    return scan;
  }

  /**
   * Uses a fresh default Configuration rather than the Tool's configuration. It sorts the region
   * start keys through a TreeSet, which also drops duplicates, and the empty key sorts first in
   * byte order. It requires that first key to be empty, so the written list covers the table from
   * its low end.
   */
  static void  writeTabletKeyRange(String tblKeyPathName, String tblName) throws IOException {
    Configuration conf = new Configuration();
    HTable table = new HTable(conf, tblName);
    List<ImmutableBytesWritable> tblKeys = getRegionStartKeys(table);
    table.close();
    TreeSet<ImmutableBytesWritable> sortedTblKeys = new TreeSet<ImmutableBytesWritable>(tblKeys);
    
    ImmutableBytesWritable first = sortedTblKeys.first();
    // ImmutableBytesWritable.equals compares content when given a byte array, so this is a value
    // check for the empty key.
    if (!first.equals(HConstants.EMPTY_BYTE_ARRAY)) {
      throw new IllegalArgumentException(
          "First region of table should have empty start key. Instead has: "
          + Bytes.toStringBinary(first.get()));
    }
    
    ImmutableBytesWritable[] sortedList = sortedTblKeys.toArray(new ImmutableBytesWritable[sortedTblKeys.size()]);
    LOG.info("write region start keys to " + tblKeyPathName + " for table " + tblName);
    writeKeyRange(conf, tblKeyPathName, Arrays.asList(sortedList));    
  }

  /**
   * Loads the region start keys from a key file, so the region list and the segment list can be
   * produced separately and then combined.
   */
  static void splitSubRegionKeysbyRegionKeys(String inputRegionKeyFileName, String inputSubRegionKeyFileName, String outputSplitKeyFileName, String outputSubRegionKeyDir) throws IOException {
    Configuration conf = new Configuration();

    List<ImmutableBytesWritable> tblKeys = readKeyRange(conf, inputRegionKeyFileName);
    splitSubRegionKeysbyRegionKeys(tblKeys, inputSubRegionKeyFileName, outputSplitKeyFileName, outputSubRegionKeyDir);
  }
  
  /**
   * Walks the sorted segment keys once, in step with the region keys. curTblEndKey is the next
   * region's start key, or null in the last region. Keys below it join the current group, and the
   * first key at or past it closes the group and opens the next. For example, regions [empty, "m"]
   * with segments [empty, "c", "m", "t"] give file neginf holding [empty, "c"], file k_m holding
   * ["m", "t"], and a split file [empty, "m"]. tblKeys must not be empty, or the first next()
   * throws NoSuchElementException.
   */
  static void splitSubRegionKeysbyRegionKeys(List<ImmutableBytesWritable> tblKeys, String inputSubRegionKeyFileName, String outputSplitKeyFileName, String outputSubRegionKeyDir) throws IOException {
    // Output paths are resolved against a default Configuration, not a caller's.
    Configuration conf = new Configuration();

    Iterator<ImmutableBytesWritable> itTblKeys = tblKeys.iterator();
    ImmutableBytesWritable curTblStartKey = itTblKeys.next();
    ImmutableBytesWritable curTblEndKey = null;
    if (itTblKeys.hasNext()) {
      curTblEndKey = itTblKeys.next();
    }
    ArrayList<ImmutableBytesWritable> curTblSegKeys = new ArrayList<ImmutableBytesWritable>();
    ArrayList<ImmutableBytesWritable> tblSplitKeys = new ArrayList<ImmutableBytesWritable>();
    Path partitionsPath = new Path(inputSubRegionKeyFileName);
    FileSystem fs = partitionsPath.getFileSystem(conf);
    SequenceFile.Reader reader = new SequenceFile.Reader(fs, partitionsPath, conf);

    ImmutableBytesWritable iKey = new ImmutableBytesWritable();
    NullWritable value = NullWritable.get();

    LOG.info("readSegKeyRange: " + partitionsPath.toString());

    // An empty segment file is rejected, so the code below always has a first key.
    if (!reader.next(iKey, value)) {
      reader.close();
      throw new IOException("No  key in sub-region file " + inputSubRegionKeyFileName);
    }

    byte[] rKey2 = iKey.get();
    byte[] rKey1 = rKey2;
    
    // The first segment must start at the empty key, so the first group begins where the first
    // region does.
    if (!iKey.equals(HConstants.EMPTY_BYTE_ARRAY)) {
      reader.close();
      throw new IOException("First segment of the table should have empty start key. Instead has: "
          + Bytes.toStringBinary(iKey.get()));
    }

    // iKey is the object passed to every reader.next call, so it is wrapped before being stored.
    curTblSegKeys.add(new ImmutableBytesWritable(iKey));
     
    int cnt = 1;

    while(reader.next(iKey, value)) {
      rKey1 = rKey2;
      rKey2 = iKey.get();
      // Rejects both a drop in order and a repeated key; the grouping below depends on strictly
      // rising keys.
      if (Bytes.compareTo(rKey1, rKey2) >= 0) {
        reader.close();
        throw new IOException("Current keyrange startky(" + Bytes.toStringBinary(rKey2) +
            ") should be larger than the previous keyrange startkey(" + Bytes.toStringBinary(rKey1) + ")");
      }

      // With no next region, every remaining key belongs to the current group.
      if ( curTblEndKey == null || (curTblEndKey != null && Bytes.compareTo(rKey2, curTblEndKey.get()) < 0)) {
        curTblSegKeys.add(new ImmutableBytesWritable(rKey2));
      } else {
        // toStringBinary keeps printable bytes and escapes the rest, so the key "m" names the file
        // "k_m".
        String tblSegKeysFileName = KEYPREFIX + Bytes.toStringBinary(curTblSegKeys.get(0).get());
        if (curTblSegKeys.get(0).equals(HConstants.EMPTY_BYTE_ARRAY)) {
          tblSegKeysFileName = FIRSTKEYNAME;
        }
        LOG.info(Integer.toString(curTblSegKeys.size()) + " segments to write.");
        writeKeyRange(conf, outputSubRegionKeyDir + "/" + tblSegKeysFileName, curTblSegKeys);
        // Records the group's first segment key, which is where the group actually starts, rather
        // than the region's start key.
        tblSplitKeys.add(new ImmutableBytesWritable(curTblSegKeys.get(0)));
        curTblSegKeys.clear();
        curTblStartKey = curTblEndKey;
        if (itTblKeys.hasNext()) {
          curTblEndKey = itTblKeys.next();
        } else {
          curTblEndKey = null;
        }
        // The key that crossed the boundary becomes the first member of the new group.
        curTblSegKeys.add(new ImmutableBytesWritable(rKey2));
      }
      // cnt counts every segment key read, including the first one counted before the loop.
      cnt++;
    }

    // Flushes the final group; after the loop, the list always holds at least the key that opened
    // it.
    if (curTblSegKeys.size() > 0) {
      String tblSegKeysFileName = KEYPREFIX + Bytes.toStringBinary(curTblSegKeys.get(0).get());
      if (curTblSegKeys.get(0).equals(HConstants.EMPTY_BYTE_ARRAY)) {
        tblSegKeysFileName = FIRSTKEYNAME;
      }
      writeKeyRange(conf, outputSubRegionKeyDir + "/" + tblSegKeysFileName, curTblSegKeys);
      tblSplitKeys.add(new ImmutableBytesWritable(curTblSegKeys.get(0)));
    }
    
    reader.close();
    
    // tblSplitKeys holds one first key per written group, in ascending order, so writeKeyRange
    // accepts it.
    writeKeyRange(conf, outputSplitKeyFileName, tblSplitKeys);
    LOG.info("Total " + cnt + " segement startKey written into " + tblSplitKeys.size() + " tablet key range files.");
  }

  /**
   * Returns the row key of each result from a full-table scan filtered by KeySamplingFilter, in
   * scan order, without checking order or emptiness. It closes the table it was given, so the
   * caller must not use that table afterwards. An empty result leads writeKeyRange in run to throw
   * IllegalArgumentException.
   */
  static List<ImmutableBytesWritable> getSegmentStartKeys(HTable table) throws IOException {
    
    Scan scan =  new Scan();
    scan.setFilter(new KeySamplingFilter());
    ResultScanner scanner = table.getScanner(scan);
    ArrayList<ImmutableBytesWritable> ret =
        new ArrayList<ImmutableBytesWritable>();

    Result res = scanner.next();

    int cnt = 0;

    while (res != null) {    
      byte[] rowKey = res.getRow();
      ret.add(new ImmutableBytesWritable(rowKey));

      res = scanner.next();
      cnt++;
    }

    LOG.info("Total segement count(" + cnt + ")");
    scanner.close();
    table.close();
    return ret;
  }
  
  /**
   * Generate the start/end key pairs from a list of start keys.
   * Each end key is the next start key; the last end key is empty.
   *
   * @return A pair of list of start keys and end keys
   */
  static Pair<byte[][], byte[][]> GenStartEndKeys(List<ImmutableBytesWritable> startKeys)
      throws IOException {
    // Pairs start key i with start key i+1 as its end, and gives the last range the empty end key.
    // For example, starts [empty, "c", "m"] give ends ["c", "m", empty].
    if (startKeys.isEmpty()) {
      throw new IllegalArgumentException("No regions passed");
    }

    List<byte[]> sklist = new ArrayList<byte[]>(startKeys.size());
    List<byte[]> eklist = new ArrayList<byte[]>(startKeys.size());

    for (ImmutableBytesWritable k : startKeys) {
      sklist.add(k.get());
    }

    if (startKeys.size() > 0) {
      // Starting at index 1 shifts each end key one slot left of its start key.
      ListIterator<ImmutableBytesWritable> iter = startKeys.listIterator(1);
      while (iter.hasNext()) {
        ImmutableBytesWritable k = iter.next();
        eklist.add(k.get());
      }
      byte[] lastEndKey = HConstants.EMPTY_BYTE_ARRAY;
      eklist.add(lastEndKey);
    }

    return new Pair(sklist.toArray(new byte[sklist.size()][]),
        eklist.toArray(new byte[eklist.size()][]));
  }
  
  /**
   * Pick the ranges of the original start/end key pair whose start keys
   * appear in the given list of start keys.
   *
   * @return A pair of list of start keys and end keys
   */
  static Pair<byte[][], byte[][]> PickRangeByStartKey(List<ImmutableBytesWritable> startKeys,
      Pair<byte[][], byte[][]> origRange)
      throws IOException {
    // Runs a merge walk over two lists that must both be ascending. When the wanted key is larger,
    // it advances the original range. When the wanted key is smaller, that key is absent, so it is
    // logged and skipped. On a match, it copies that range's end key. For example, wanted ["c",
    // "x"] against starts [empty, "c", "m"] with ends ["c", "m", empty] returns (["c"], ["m"]).
    // Here "x" runs past the last start and the loop ends, so it is never reported.
    if (startKeys.isEmpty()) {
      throw new IllegalArgumentException("No regions passed");
    }

    List<byte[]> sklist = new ArrayList<byte[]>(startKeys.size());
    List<byte[]> eklist = new ArrayList<byte[]>(startKeys.size());

    byte[][] origSKeyArray = origRange.getFirst();
    byte[][] origEKeyArray = origRange.getSecond();

    for (int i = 0, j = 0;  (i < startKeys.size() && j < origSKeyArray.length); ) {
      if ( Bytes.compareTo(startKeys.get(i).get(), origSKeyArray[j]) > 0 ) {
        j++;
      } else if (Bytes.compareTo(startKeys.get(i).get(), origSKeyArray[j]) < 0) {
        LOG.error("Start key " + Bytes.toStringBinary(startKeys.get(i).get()) +
            "does not exist in input key range. The close start key found is " + Bytes.toStringBinary(origSKeyArray[j]));
        i++;
      } else {
        sklist.add(startKeys.get(i).get());
        eklist.add(origEKeyArray[j]);
        LOG.error("Pick Range Start key " + Bytes.toStringBinary(startKeys.get(i).get()) + "End key " + Bytes.toStringBinary(origEKeyArray[j]));
        i++;
        j++;
      }
    }
    return new Pair(sklist.toArray(new byte[sklist.size()][]),
        eklist.toArray(new byte[eklist.size()][]));
  }

  /**
   * Write the segment start key of input table into input file.
   *
   * @param segKeyPathName input pathname to write startkeys
   * @param tblName  name of the table to write segment start keys
   * @throws IOException
   */

  static  void writeSegKeyRange(String segKeyPathName, String tblName) throws IOException {
    // Streams the sampled row keys straight into the file instead of building a list first. It
    // applies the same checks as writeKeyRange: the first key must be empty, and each key must
    // rise strictly. It uses a fresh default Configuration. The file is opened before the table,
    // so each failure path closes the scanner, the table and the writer before throwing.
    Configuration conf = new Configuration();
      
    LOG.info("writeSegKeyRange to file " + segKeyPathName + " for table " + tblName);
    
    Path partitionsPath = new Path(segKeyPathName);
    FileSystem fs = partitionsPath.getFileSystem(conf);
    SequenceFile.Writer writer = SequenceFile.createWriter(fs, conf,
        partitionsPath, ImmutableBytesWritable.class, NullWritable.class);

    HTable table = new HTable(conf, tblName);

    Scan scan =  new Scan();
    scan.setFilter(new KeySamplingFilter());
    ResultScanner scanner = table.getScanner(scan);

    Result res = scanner.next();

    // An empty table still gets a file holding the single empty key, so later readers, including
    // splitSubRegionKeysbyRegionKeys, find a non-empty list that starts at the low end.
    if (res == null) {
      scanner.close();
      table.close();
      if (LOG.isInfoEnabled()) {
        LOG.info("No segment key range returned from server. Write only -INF(EMPTY_BYTE_ARRAY) segment start key to " + partitionsPath.toString() + " for empty table " + tblName);
      }
      LOG.debug("\t (" + Bytes.toStringBinary(HConstants.EMPTY_BYTE_ARRAY) + ")");
      writer.append(new ImmutableBytesWritable(HConstants.EMPTY_BYTE_ARRAY), NullWritable.get());
      writer.close();
      return;    
    }
     
    byte[] rKey2 = res.getRow();
    byte[] rKey1 = rKey2;
    ImmutableBytesWritable iKey =  new ImmutableBytesWritable(rKey1);
    
    // The first sampled row must be the empty key, matching the start of the table's first region.
    if (!iKey.equals(HConstants.EMPTY_BYTE_ARRAY)) {
      scanner.close();
      table.close();
      writer.close();
      throw new IOException(
          "First region of table should have empty start key. Instead has: "
          + Bytes.toStringBinary(iKey.get()));
    }

    LOG.info("write segment start keys to " + partitionsPath.toString() + " for table " + tblName);
    
    LOG.debug("\t (" +  Bytes.toStringBinary(iKey.get()) + ")");
    writer.append(iKey, NullWritable.get());

    int cnt = 1;
    
    res = scanner.next();
    
    while( res != null) {      
      rKey1 = rKey2;
      rKey2 = res.getRow();
      // On an ordering fault, the keys already appended remain in the file after it is closed.
      if (Bytes.compareTo(rKey1, rKey2) >= 0) {
        scanner.close();
        table.close();
        writer.close();
        throw new IOException("Current keyrange startky(" + Bytes.toStringBinary(rKey2) +
            ") should be larger than the previous keyrange startkey(" + Bytes.toStringBinary(rKey1) + ")");
      }
      iKey =  new ImmutableBytesWritable(rKey2);
      LOG.debug("\t (" + Bytes.toStringBinary(rKey2) + ")");
      writer.append(iKey, NullWritable.get());

      res = scanner.next();
      cnt++;
    }

    scanner.close();
    table.close();
    writer.close();
    LOG.info("Total " + cnt + " segement startKey written.");
  }

  /**
   * Write startkeys to a key range file.
   *
   * @param conf Configuration to writing files
   * @param partitionsPathName Path name to write segement startkeys to
   * @param startKeys to write to partition file
   * @throws IOException
   */

  static void writeKeyRange(Configuration conf, String partitionsPathName, List<ImmutableBytesWritable> startKeys)
      throws IOException {
    writeKeyRange(conf, new Path(partitionsPathName), startKeys);
  }

  /**
   * Rejects an empty list and creates the parent directory when it is missing. It appends the keys
   * in the given order and fails on the first key that is not strictly greater than the one
   * before. The writer is closed in finally, so after a failure the file holds the keys that came
   * before the bad one.
   */
  static void writeKeyRange(Configuration conf, Path partitionsPath, List<ImmutableBytesWritable> startKeys)
      throws IOException {
    if (startKeys.isEmpty()) {
      throw new IllegalArgumentException("No regions passed");
    }

    Path parentPath = partitionsPath.getParent();
    FileSystem fs = partitionsPath.getFileSystem(conf);
    if (!fs.exists(parentPath)) {
      LOG.debug("create directory " + parentPath.toString());
      fs.mkdirs(parentPath);
    }

    SequenceFile.Writer writer = SequenceFile.createWriter(fs, conf,
        partitionsPath, ImmutableBytesWritable.class, NullWritable.class);

    LOG.info("writeSegKeyRange to file " + partitionsPath.toString());
    ImmutableBytesWritable  prevKey = null;
    
    try {
      for (ImmutableBytesWritable startKey : startKeys) {
        if (prevKey != null && Bytes.compareTo(prevKey.get(), startKey.get()) >= 0) {
          throw new IOException("Current startky(" + Bytes.toStringBinary(startKey.get()) +
              ") should be larger than the previous startkey(" + Bytes.toStringBinary(prevKey.get()) + ")");
        }
        LOG.debug("\t (" + Bytes.toStringBinary(startKey.get()) + ")");
        writer.append(startKey, NullWritable.get());
        prevKey = startKey;
      }
    } finally {
      writer.close();
    }
  }

  /**
   * Read the segment key ranges from the input file, 
   * and returns then as a list of segment start keys.
   *
   * @param conf
   * @param partitionsPathName input file path name
   * @return The list of segment start Keys.
   */


  static List<ImmutableBytesWritable> readKeyRange(Configuration conf, String partitionsPathName)
      throws IOException {
    return readKeyRange(conf, new Path(partitionsPathName));
  }

  /**
   * Reads every key in file order and rejects a file that is not strictly ascending. An empty file
   * gives an empty list rather than an error.
   */
  static List<ImmutableBytesWritable> readKeyRange(Configuration conf, Path partitionsPath)
      throws IOException {
    ArrayList<ImmutableBytesWritable> ret =
        new ArrayList<ImmutableBytesWritable>();
    FileSystem fs = partitionsPath.getFileSystem(conf);
    SequenceFile.Reader reader = new SequenceFile.Reader(fs, partitionsPath, conf);
    byte[] key1 = null;
    byte[] key2 = null;
    ImmutableBytesWritable iKey = new ImmutableBytesWritable();
    NullWritable value = NullWritable.get();
    
    LOG.info("readSegKeyRange: " + partitionsPath.toString());
    
    int i = 0;
    
    while(reader.next(iKey, value)) {
      key1 = key2;
      key2 = iKey.get();
      // The i > 0 guard skips the first key, for which key1 is still null.
      if (i > 0 && Bytes.compareTo(key1, key2) >= 0) {
        reader.close();
        throw new IOException("Current keyrange startky(" + Bytes.toStringBinary(key2) +
            ") should be larger than the previous keyrange startkey(" + Bytes.toStringBinary(key1) + ")");
      }

      LOG.debug("\t (" + Bytes.toStringBinary(key2) + ")");
      // iKey is the same object for every read, so each key gets its own wrapper before being
      // added.
      ret.add(new ImmutableBytesWritable (iKey));
      i++;
    }

    LOG.info("Done readSegKeyRange: " + partitionsPath.toString() + ", list length=" + Integer.toString(i));
    
    reader.close();
    
    return ret;
  }


  /**
   * Move the files in srcDir whose names start with prefix into dstDir.
   */
  public static boolean copyFileWithPrefix(FileSystem fs, Path srcDir, 
      Path dstDir, Configuration conf, String prefix) throws IOException {

    // Returns false, after logging, at the first failed step instead of throwing for these checked
    // conditions.
    if (!fs.exists(srcDir)) {
      LOG.error("Source " + srcDir + " doesn't exist.");
      return false;
    }
    if (!fs.getFileStatus(srcDir).isDirectory()) {
      LOG.error("Source " + srcDir + " is not a directory.");
      return false;
    }
    // An existing destination is deleted recursively, so only the files moved in this call end up
    // in it.
    if (fs.exists(dstDir)) {
      LOG.warn("Files in destination directory " + dstDir 
          + " will be overwritten.");
      if (!fs.delete(dstDir, true)) {
        LOG.error("Fail to replace " + dstDir);
        return false;
      }
    }
    if (!fs.mkdirs(dstDir)) {
      LOG.error("Fail to create " + dstDir);
      return false;
    }
    boolean moved = false;
    FileStatus[] contents = fs.listStatus(srcDir);
    // FileStatus orders by path, so the files are moved in a fixed, name-sorted order.
    Arrays.sort(contents);
    for (int i = 0; i < contents.length; i++) {
      // only move files with the given prefix
      Path srcPath = contents[i].getPath();
      // Only regular files are moved; subdirectories whose names match the prefix are left in
      // place.
      if (contents[i].isFile() && srcPath.getName().startsWith(prefix)) {
        Path dstPath = new Path(dstDir + "/" + srcPath.getName());
        if (!fs.rename(srcPath, dstPath)) {
          LOG.error("Fail to move " + srcPath.toString() + " to " 
              + dstPath.toString());
          // Returning here leaves the files moved so far in the destination and the rest in the
          // source.
          return false;
        } else {
          moved = true;
          LOG.debug("Moved " + srcPath.toString() + " to " 
              + dstPath.toString());
        }
      }
    }
    // If nothing matched, the empty destination is removed, and the call still returns true.
    if (!moved) {
      if (!fs.delete(dstDir, true)) {
        LOG.error("Fail to cleanup empty " + dstDir);
        return false;
      }
    }
    return true;
  }

  /**
   * Copies by decoding and re-encoding, so the source must pass the read check and must hold at
   * least one key, as writeKeyRange requires. The separate configurations let the source and the
   * destination sit on different clusters.
   */
  static void copyKeyRangeFile(Configuration srcConf, String srcPathName, Configuration dstConf, String dstPathName)
      throws IOException {
    List<ImmutableBytesWritable>  startKeys = readKeyRange(srcConf, srcPathName);
    writeKeyRange(dstConf, dstPathName, startKeys);
  }

  static void copyKeyRangeFile(Configuration srcConf, Path srcPath, Configuration dstConf, Path dstPath)
      throws IOException {
    List<ImmutableBytesWritable>  startKeys = readKeyRange(srcConf, srcPath);
    writeKeyRange(dstConf, dstPath, startKeys);
  }

  /**
   * Prints one line per key to stdout, and sends the null-or-empty message to stderr.
   */
  static void printKeyRange(List<ImmutableBytesWritable> startKeys) {
    System.out.println("printKeyRange:");

    if (startKeys == null || startKeys.isEmpty()) {
      System.err.println("Input key list is empty\n");
      return;
    }

    int i = 0;

    for (ImmutableBytesWritable key : startKeys) {
      System.out.println("StartKey of Range " +  i + " : (" + Bytes.toStringBinary(key.get()) + ")");
      i++;
    }
  }

  /**
   * The same output as printKeyRange, sent to the class log instead.
   */
  static void logKeyRange(List<ImmutableBytesWritable> startKeys) {

    LOG.info("KeyRange:");

    if (startKeys == null || startKeys.isEmpty()) {
      LOG.error("Input key list is empty\n");
      return;
    }

    int i = 0;

    for (ImmutableBytesWritable key : startKeys) {
      LOG.info("StartKey of Range " +  i + " : (" + Bytes.toStringBinary(key.get()) + ")");
      i++;
    }
  }



  /**
   * Prints all the start keys and then all the end keys; the same index in the two blocks
   * identifies one range.
   */
  static void printStartEndKeys (Pair<byte[][], byte[][]> sekeys) {
    System.out.println("printStartEndKeys:");

    int i = 0;
    for(byte[] key : sekeys.getFirst()) {
      System.out.println("StartKey of Range " +  i + " : (" + Bytes.toStringBinary(key) + ")");
      i++;
    }

    i = 0;
    for(byte[] key : sekeys.getSecond()) {
      System.out.println("EndKey of Range " +  i + " : (" + Bytes.toStringBinary(key) + ")");
      i++;
    }
  }

  static void logStartEndKeys (Pair<byte[][], byte[][]> sekeys) {
    LOG.info("StartEndKeys");
    int i = 0;

    for(byte[] key : sekeys.getFirst()) {
      LOG.info("StartKey of Range " +  i + " : (" + Bytes.toStringBinary(key) + ")");
      i++;
    }

    i = 0;

    for(byte[] key : sekeys.getSecond()) {
      LOG.info("EndKey of Range " +  i + " : (" + Bytes.toStringBinary(key) + ")");
      i++;
    }
  }

  /**
   * create with overwrite true replaces any existing file. OutputStreamWriter without a charset
   * encodes msg in the platform default charset.
   */
  static void writeStringToFile(Configuration conf, String msg, String filePathName) throws IOException {
    Path filePath = new Path(filePathName);
    FileSystem fs = filePath.getFileSystem(conf);
    BufferedWriter br = new BufferedWriter(new OutputStreamWriter(fs.create(filePath,true)));
    LOG.debug("Write " + msg + " to file " + filePathName);
    br.write(msg);
    br.close();
  }
  

  /**
   * Produces one line per cell in the form "row column=fam[:qual] timestamp=T type=TYPE vlen=N
   * value=V". The qualifier part is left out when the qualifier is empty. trim removes the last
   * newline, and a Result with no cells gives "".
   */
  public static String resultToString(Result res) {
    String ret = "";
    
    for (Cell c : res.rawCells()) {
      ret += Bytes.toStringBinary(c.getRowArray(), c.getRowOffset(), c.getRowLength());
      ret +=   " column=" + Bytes.toStringBinary(c.getFamilyArray(), c.getFamilyOffset(), c.getFamilyLength());
      if (c.getQualifierLength() > 0){
        ret +=  ":" + Bytes.toStringBinary(c.getQualifierArray(), c.getQualifierOffset(), c.getQualifierLength());
      }
      ret +=  " timestamp=" + Long.toString(c.getTimestamp());
      ret +=  " type=" + KeyValue.Type.codeToType( c.getTypeByte());
      ret +=  " vlen=" +  Integer.toString(c.getValueLength());
      ret +=  " value=" + Bytes.toStringBinary(c.getValueArray(), c.getValueOffset(), c.getValueLength()) + "\n";
    }
    return ret.trim();
  } 

  /**
   * A non-empty errorMsg is printed first with an "ERROR: " prefix, then the fixed usage text
   * follows.
   */
  private static void printUsage(String errorMsg) {
    if (errorMsg != null && errorMsg.length() > 0) {
      System.err.println("ERROR: " + errorMsg);
    }

    System.err.println("This utility is used to read and write segment key ranges.");
    System.err.println("Usage:" + "To print this message:");
    System.err.println("   hbase com.galvitor.fs.hbase.tools.mapreduce.SegKeyRangeUtil [-h, --help]");
    System.err.println("To write the segment key range file for a table:");
    System.err.println("   hbase com.galvitor.fs.hbase.tools.mapreduce.SegKeyRangeUtil [-w, --write] tablename segkeyfilename");
    System.err.println("To read the segment key range from a file:");
    System.err.println("   hbase com.galvitor.fs.hbase.tools.mapreduce.SegKeyRangeUtil [-r, --read] segkeyfilename");
    System.err.println("To dump the segment key ranges (first write then read keyrange) from a table:");
    System.err.println("   hbase com.galvitor.fs.hbase.tools.mapreduce.SegKeyRangeUtil [-d, --dump] tablename segkeyfilename");
    System.err.println("To split the segment key ranges by tablet (each table's keys will be written to a seperate file ):");
    System.err.println("   hbase com.galvitor.fs.hbase.tools.mapreduce.SegKeyRangeUtil [-s, --split] tablename segkeyoutdir");
    System.err.println("");
  }

  // return false if arguments are not recognized or help is requested.
  // return true if an operation was parsed from the arguments.
  private static boolean doCommandLine(final String[] args) {
    // Process command-line args.
    if (args.length < 1) {
      printUsage(null);
      return false;
    }



    try {
      String cmd =  args[0];

      // Short flags must match exactly, while long flags only need the prefix, so "--h" alone, or
      // "--helpme", also asks for help. The same prefix rule applies to every long flag below.
      if (cmd.equals("-h") || cmd.startsWith("--h")) {
        printUsage(null);
        return false;
      }

      if (cmd.equals("-w") || cmd.startsWith("--write")) {
        // Arguments beyond the ones an operation needs are ignored.
        if (args.length < 3) {
          printUsage(null);
          return false;
        }
        operation = Operation.WRITE;
        tableFileName = args[1];
        segKeyRangeFileName = args[2];
        return true;
      }

      if (cmd.equals("-r") || cmd.startsWith("--read")) {

        if (args.length < 2) {
          printUsage(null);
          return false;
        }
        operation = Operation.READ;
        segKeyRangeFileName = args[1];
        return true;
      }

      if (cmd.equals("-d") || cmd.startsWith("--dump")) {
        if (args.length < 3) {
          printUsage(null);
          return false;
        }
        operation = Operation.DUMP;
        tableFileName = args[1];
        segKeyRangeFileName = args[2];
        return true;
      }

      if (cmd.equals("-s") || cmd.startsWith("--split")) {
        if (args.length < 3) {
          printUsage(null);
          return false;
        }
        operation = Operation.SPLIT;
        tableFileName = args[1];
        segKeyRangeDirName= args[2];
        return true;
      }



      printUsage(null);
      return false;
    } catch (Exception e) {
      e.printStackTrace();
      printUsage("Can't start because " + e.getMessage());
      return false;
    }
  }

  /**
   * Parses the arguments, then runs the one chosen operation with the Tool's configuration. It
   * returns 0 on success and 1 on a bad command line or on any exception, which is printed first.
   */
  public int run(String[] args) throws Exception{
    if (!doCommandLine(args)) {
      return 1;
    }
    Configuration conf = getConf();

    try {
      if (operation == Operation.READ) {
        LOG.info("Read segment key ranges from file" + segKeyRangeFileName.toString());
        List<ImmutableBytesWritable> startKeys = readKeyRange(conf, segKeyRangeFileName);
        printKeyRange(startKeys);
        return 0;
      }
      
      if (operation == Operation.WRITE) {
        LOG.info("Write segment key ranges of table " + tableFileName + " to file "
            + segKeyRangeFileName.toString());
        // getSegmentStartKeys closes this table itself once the scan is done.
        HTable table = new HTable(conf, tableFileName);
        List<ImmutableBytesWritable>  startKeys = getSegmentStartKeys(table);
        writeKeyRange(conf, segKeyRangeFileName, startKeys);
        return 0;
      }
      
      if (operation == Operation.DUMP) {
        LOG.info("Get segment key ranges of table " + tableFileName + ", outputfile is " 
            + segKeyRangeFileName.toString());
        HTable table =new HTable(conf,tableFileName);
        List<ImmutableBytesWritable>  startKeys2;
        try {
          // writeSegKeyRange opens its own table and configuration. This table is kept open only
          // for getStartEndKeys, and it is closed here if the write or the read-back fails.
          writeSegKeyRange(segKeyRangeFileName, tableFileName);

          startKeys2 = readKeyRange(conf, segKeyRangeFileName);
        } catch (IOException e) {
          table.close();
          throw e;
        }
        
        System.out.println("\nStartKeys read back from file " + segKeyRangeFileName + " :\n" );
        printKeyRange(startKeys2);

        // Prints the table's real region ranges next to the ranges that GenStartEndKeys builds
        // from the sampled keys, so the two can be compared side by side.
        System.out.println("\nStart End Keys from the table");     
        Pair <byte[][], byte[][]> sekeys = table.getStartEndKeys();
        table.close();
        printStartEndKeys(sekeys);

        System.out.println("\nStart End Keys generated from start keys");          
        Pair <byte[][], byte[][]> gensekeys = GenStartEndKeys(startKeys2);
        printStartEndKeys(gensekeys);

        return 0;
      }
      
      if (operation == Operation.SPLIT) {
        LOG.info("segKeyRangeDirName = (" + segKeyRangeDirName + ")");
        // The order matters: the segment keys file and the region keys file must both exist before
        // the split reads them. For table "/v/t" under dir D, this writes D/vt.segmentkeys and
        // D/vt.regionkeys, then D/vt.resplitedregionkeys plus one file per region in
        // D/vt.startkeys.
        writeSegKeyRange(segKeyRangeDirName + "/" + getSegKeyFileName(tableFileName), tableFileName);
        writeTabletKeyRange(segKeyRangeDirName + "/" + getTabletKeyFileName(tableFileName), tableFileName);
        splitSubRegionKeysbyRegionKeys(segKeyRangeDirName + "/" + getTabletKeyFileName(tableFileName),
            segKeyRangeDirName + "/" + getSegKeyFileName(tableFileName),
            segKeyRangeDirName + "/" + getReSplitedTabletKeyFileName(tableFileName),
            segKeyRangeDirName + "/" + getSegKeyDirName(tableFileName));
        return 0;
      }
      
      System.err.println("Operation is not Recognized.");
      return 1;
  
    } catch (Exception e) {
      e.printStackTrace();
      return 1;
    }
  }

  /**
   * ToolRunner applies generic options such as -D to the Configuration before calling run. The
   * process exit code is run's result, or 1 if run throws.
   */
  public static void main(String[] args){
    int ret = 0;
    try {
      ret = ToolRunner.run(new Configuration(), new SegKeyRangeUtil(), args);
    } catch (Exception e) {
      ret = 1;
      e.printStackTrace();
    }
    System.exit(ret);
  }



}
