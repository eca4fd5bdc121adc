/*
 * Covers three things. First, the region calls of HTable and RegionLocator, which must report one
 * tablet per split range. Second, KeySamplingFilter, which returns one key per segment of rows.
 * Third, SegKeyRangeUtil, which writes, prints and splits those segment keys by tablet. The
 * segment size is set to five rows by a system property before any table is made, and /t/seg with
 * its 30 rows is shared by the sampling and SegKeyRangeUtil tests. Helpers fill tables with one
 * cell per row, run a sampling scan, capture standard output and read keys back from sequence
 * files.
 */
package com.galvitor.fs.hbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.util.ToolRunner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.galvitor.fs.MapRHTable;
import com.galvitor.fs.hbase.filter.KeySamplingFilter;
import com.galvitor.fs.hbase.filter.TestKeySamplingFilter;
import com.galvitor.fs.hbase.tools.mapreduce.SegKeyRangeUtil;

/** L6 region calls, P9 TestKeySamplingFilter, P5 SegKeyRangeUtil: tablets from split keys, segments of 5 rows. */
public class RegionsTest extends StandInTest {
  /**
   * The only family used. fill writes each row's key as its own value under f:q.
   */
  private static final byte[] F = Bytes.toBytes("f");
  // 30 rows a0..z0, a1..d1 in tablets [,g) [g,p) [p,): 10, 9 and 11 rows
  private static final List<String> SEG_KEYS = Arrays.asList("", "c1", "g", "l0", "p", "u0", "z0");

  /**
   * In the first tablet the sorted rows are a0 a1 b0 b1 c0 c1 and so on. Segments of five start at
   * a0 and c1, and the first reports the tablet start "", giving "" and c1. Likewise g0..o0 give g
   * and l0, and p0..z0 give p, u0 and z0.
   */
  @BeforeClass
  public static void segmentsOfFive() throws Exception {
    // Set before any table of this class is created or filled. Because it is a JVM-wide property,
    // it is cleared after the class so it does not reach other test classes.
    System.setProperty(MapRHTable.SEGMENT_ROWS_KEY, "5");
    createTable("/t/seg", splits("g", "p"), "f");
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < 30; i++)
      rows.add("" + (char) ('a' + i % 26) + (i / 26));
    fill("/t/seg", rows);
  }

  @AfterClass
  public static void clearSegments() {
    System.clearProperty(MapRHTable.SEGMENT_ROWS_KEY);
  }

  /**
   * Split keys as byte arrays, in the order given; createTable gets null instead for a
   * single-tablet table.
   */
  private static byte[][] splits(String... keys) {
    byte[][] b = new byte[keys.length][];
    for (int i = 0; i < keys.length; i++)
      b[i] = Bytes.toBytes(keys[i]);
    return b;
  }

  private static void fill(String table, List<String> rows) throws Exception {
    try (Connection c = ConnectionFactory.createConnection(conf); Table t = c.getTable(TableName.valueOf(table))) {
      for (String r : rows)
        t.put(new Put(Bytes.toBytes(r)).addColumn(F, Bytes.toBytes("q"), Bytes.toBytes(r)));
    }
  }

  /**
   * Decodes keys as strings so whole key lists compare with assertEquals; the empty key becomes
   * "".
   */
  private static List<String> strings(byte[][] keys) {
    List<String> l = new ArrayList<>();
    for (byte[] k : keys)
      l.add(Bytes.toString(k));
    return l;
  }

  /**
   * Scans [start, stop) with KeySamplingFilter and returns the row of each Result, one key per
   * segment. Empty start and stop mean the whole table.
   */
  private static List<String> sample(String table, String start, String stop) throws Exception {
    List<String> keys = new ArrayList<>();
    try (HTable t = new HTable(conf, table)) {
      Scan scan = new Scan(Bytes.toBytes(start), Bytes.toBytes(stop));
      scan.setFilter(new KeySamplingFilter());
      try (ResultScanner rs = t.getScanner(scan)) {
        for (Result r : rs)
          keys.add(Bytes.toString(r.getRow()));
      }
    }
    return keys;
  }

  /**
   * Runs the callable with System.out redirected into a UTF-8 buffer and returns what it printed.
   * The old stream is restored in finally, even when the call throws.
   */
  private static String stdout(Callable<?> run) throws Exception {
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true, "UTF-8"));
    try {
      run.call();
    } finally {
      System.setOut(old);
    }
    return buf.toString("UTF-8");
  }

  private static List<String> readKeys(String file) throws Exception {
    List<String> keys = new ArrayList<>();
    Path p = new Path(file);
    // Each record holds a key and a NullWritable value, so only the keys are collected.
    try (SequenceFile.Reader r = new SequenceFile.Reader(p.getFileSystem(conf), p, conf)) {
      ImmutableBytesWritable k = new ImmutableBytesWritable();
      while (r.next(k, NullWritable.get()))
        keys.add(Bytes.toString(k.copyBytes()));
    }
    return keys;
  }

  @Test
  public void regionCallsGiveTheTablets() throws Exception {
    createTable("/t/regions", splits("d", "k", "r"), "f");
    createTable("/t/whole", null, "f");
    // Every tablet is expected to report this host, port 5660 and start code -1.
    ServerName server = ServerName.valueOf(InetAddress.getLocalHost().getHostName(), 5660, -1);
    try (HTable t = new HTable(conf, "/t/regions")) {
      assertEquals(Arrays.asList("", "d", "k", "r"), strings(t.getStartKeys()));
      // An empty end key marks the last tablet, open to the end of the key space, just as an empty
      // start key marks the first.
      assertEquals(Arrays.asList("d", "k", "r", ""), strings(t.getEndKeys()));
      Pair<byte[][], byte[][]> se = t.getStartEndKeys();
      assertEquals(Arrays.asList("", "d", "k", "r"), strings(se.getFirst()));
      assertEquals(Arrays.asList("d", "k", "r", ""), strings(se.getSecond()));
      // Each entry is a row, its expected start key and its expected end key. Start keys are
      // inclusive and end keys exclusive, so row d lands in [d,k) rather than [,d), and the empty
      // row lands in the first tablet.
      String[][] rowToTablet = {{"", "", "d"}, {"c", "", "d"}, {"d", "d", "k"}, {"kz", "k", "r"}, {"zz", "r", ""}};
      for (String[] x : rowToTablet) {
        HRegionLocation loc = t.getRegionLocation(Bytes.toBytes(x[0]));
        assertEquals(x[0], x[1], Bytes.toString(loc.getRegionInfo().getStartKey()));
        assertEquals(x[0], x[2], Bytes.toString(loc.getRegionInfo().getEndKey()));
        assertEquals(server, loc.getServerName());
        assertEquals("/t/regions", loc.getRegionInfo().getTable().getNameAsString());
      }
      List<String> starts = new ArrayList<>();
      // The collected start keys also check that the map is iterated in start-key order.
      for (Map.Entry<HRegionInfo, ServerName> e : t.getRegionLocations().entrySet()) {
        starts.add(Bytes.toString(e.getKey().getStartKey()));
        assertEquals(server, e.getValue());
      }
      assertEquals(Arrays.asList("", "d", "k", "r"), starts);
    }
    try (Connection c = ConnectionFactory.createConnection(conf)) {
      try (RegionLocator rl = c.getRegionLocator(TableName.valueOf("/t/regions"))) {
        List<HRegionLocation> all = rl.getAllRegionLocations();
        assertEquals(4, all.size());
        // Locations are listed in start-key order, so index 2 is the tablet starting at k, and row
        // e falls in [d,k).
        assertEquals("k", Bytes.toString(all.get(2).getRegionInfo().getStartKey()));
        assertEquals("d", Bytes.toString(rl.getRegionLocation(Bytes.toBytes("e")).getRegionInfo().getStartKey()));
        assertEquals(Arrays.asList("d", "k", "r", ""), strings(rl.getEndKeys()));
      }
      try (RegionLocator rl = c.getRegionLocator(TableName.valueOf("/t/whole"))) {   // no split keys: one tablet
        // A single tablet has an empty start key and an empty end key.
        Pair<byte[][], byte[][]> se = rl.getStartEndKeys();
        assertEquals(Arrays.asList(""), strings(se.getFirst()));
        assertEquals(Arrays.asList(""), strings(se.getSecond()));
      }
    }
  }

  @Test
  public void keySamplingGivesOneKeyPerSegment() throws Exception {
    // A table with two tablets and no rows yields no keys at all.
    createTable("/t/empty", splits("g"), "f");
    assertEquals(Arrays.asList(), sample("/t/empty", "", ""));
    createTable("/t/one", null, "f");
    fill("/t/one", Arrays.asList("b", "m", "x"));
    // Three rows fit in one segment, so only the tablet start "" comes back.
    assertEquals(Arrays.asList(""), sample("/t/one", "", ""));
    assertEquals(SEG_KEYS, sample("/t/seg", "", ""));
    assertEquals(Arrays.asList("g", "l0"), sample("/t/seg", "g", "p"));   // scan range limits the segments
    // an empty tablet still has its segment, so each tablet's keys start at its start key
    createTable("/t/gap", splits("g", "p"), "f");
    // Rows a and b fall in [,g) and x falls in [p,); the middle tablet holds no rows yet still
    // reports g.
    fill("/t/gap", Arrays.asList("a", "b", "x"));
    assertEquals(Arrays.asList("", "g", "p"), sample("/t/gap", "", ""));

    // The command-line sampler prints a count of all seven keys and each sampled Result.
    String out = stdout(() -> { TestKeySamplingFilter.main(new String[] {"/t/seg"}); return null; });
    assertTrue(out, out.contains("Total 7 segment keys received."));
    assertTrue(out, out.contains("keyvalues={u0/f:/0/Put/vlen=8/seqid=0}"));
  }

  @Test
  public void segKeyRangeUtilWritesReadsAndSplitsByTablet() throws Exception {
    // -w writes the table's segment keys to the given sequence file and returns 0.
    assertEquals(0, ToolRunner.run(conf, new SegKeyRangeUtil(), new String[] {"-w", "/t/seg", "/kr/k.seq"}));
    assertEquals(SEG_KEYS, readKeys("/kr/k.seq"));
    // -r prints the stored keys as numbered ranges. Numbering starts at 0 for "", so c1 is range 1
    // and z0 is range 6.
    String out = stdout(() -> ToolRunner.run(conf, new SegKeyRangeUtil(), new String[] {"-r", "/kr/k.seq"}));
    assertTrue(out, out.contains("StartKey of Range 1 : (c1)") && out.contains("StartKey of Range 6 : (z0)"));

    // -s writes files into the directory under a prefix made from the table path without slashes,
    // tseg. Both region-key files list the three tablet starts. Each tablet also gets its own
    // segment start keys: neginf for the tablet with the empty start key, and k_ plus the start
    // key for the others.
    assertEquals(0, ToolRunner.run(conf, new SegKeyRangeUtil(), new String[] {"-s", "/t/seg", "/kr/dir"}));
    assertEquals(Arrays.asList("", "g", "p"), readKeys("/kr/dir/tseg.regionkeys"));
    assertEquals(Arrays.asList("", "g", "p"), readKeys("/kr/dir/tseg.resplitedregionkeys"));
    assertEquals(Arrays.asList("", "c1"), readKeys("/kr/dir/tseg.startkeys/neginf"));
    assertEquals(Arrays.asList("g", "l0"), readKeys("/kr/dir/tseg.startkeys/k_g"));
    assertEquals(Arrays.asList("p", "u0", "z0"), readKeys("/kr/dir/tseg.startkeys/k_p"));

    assertEquals(1, ToolRunner.run(conf, new SegKeyRangeUtil(), new String[] {"-w", "/t/seg"}));   // usage
    createTable("/t/nokeys", null, "f");   // an empty table has no segment key to write
    // Return code 1 again, here for a table with nothing to sample.
    assertEquals(1, ToolRunner.run(conf, new SegKeyRangeUtil(), new String[] {"-w", "/t/nokeys", "/kr/e.seq"}));
  }
}
