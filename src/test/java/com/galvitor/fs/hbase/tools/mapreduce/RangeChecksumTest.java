/*
 * Tests RangeChecksum and DiffTablesWithCrc with segments of 50 rows: a table is cut into segments
 * per tablet, one checksum per segment start key goes to a SequenceFile, and two tables' lists are
 * compared so only mismatched ranges get a row-by-row diff. Three 300-row tables are built once
 * per class, /t/c differing from /t/a only in row r123. The helpers read and write the checksum
 * and key range files the tools exchange.
 */
package com.galvitor.fs.hbase.tools.mapreduce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.util.ToolRunner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.galvitor.fs.ClusterConf;
import com.galvitor.fs.MapRHTable;
import com.galvitor.fs.hbase.StandInTest;

/** P4 RangeChecksum and P3 DiffTablesWithCrc on tables of tablets [,r100) [r100,r200) [r200,s) [s,) and 50-row segments. */
public class RangeChecksumTest extends StandInTest {
  private static final byte[] F = Bytes.toBytes("f");
  /**
   * Segments restart at every tablet start: [,r100) gives "" and r050, [r100,r200) gives r100 and
   * r150, [r200,s) gives r200 and r250, and the empty tablet gives s.
   */
  private static final List<String> SEGMENTS = Arrays.asList("", "r050", "r100", "r150", "r200", "r250", "s");

  /** 300 rows r000..r299 (the tablet [s,) stays empty); row r123 gets value `changed` when given. */
  private static void fill(String path, String changed) throws Exception {
    // Split keys r100, r200 and s; every row r000..r299 sorts before s, so the last tablet stays
    // empty.
    createTable(path, new byte[][] { Bytes.toBytes("r100"), Bytes.toBytes("r200"), Bytes.toBytes("s") }, "f");
    List<Put> puts = new ArrayList<Put>();
    for (int i = 0; i < 300; i++) {
      // Only row 123 differs, and only when changed is not null.
      String v = i == 123 && changed != null ? changed : "v" + i;
      puts.add(new Put(Bytes.toBytes(String.format("r%03d", i))).addColumn(F, Bytes.toBytes("q"), 1000L, Bytes.toBytes(v)));
    }
    try (HTable t = new HTable(conf, path)) {
      t.put(puts);
    }
  }

  @BeforeClass
  public static void tables() throws Exception {
    // Set before the tables are filled and cleared after the class.
    System.setProperty(MapRHTable.SEGMENT_ROWS_KEY, "50");
    fill("/t/a", null);
    fill("/t/b", null);
    fill("/t/c", "changed");
  }

  @AfterClass
  public static void segmentSize() {
    // Cleared so the setting does not reach later test classes.
    System.clearProperty(MapRHTable.SEGMENT_ROWS_KEY);
  }

  /** A (start key -> checksum) SequenceFile on maprfs, as RangeChecksum writes it. */
  private static Map<String, Long> readChecksums(String path) throws Exception {
    // The TreeMap sorts the keys as strings, which for these keys matches SEGMENTS.
    Map<String, Long> out = new TreeMap<String, Long>();
    try (SequenceFile.Reader r = new SequenceFile.Reader(conf, SequenceFile.Reader.file(new Path(path)))) {
      ImmutableBytesWritable k = new ImmutableBytesWritable();
      LongWritable v = new LongWritable();
      // k and v are refilled on each read, so each key is turned into a string before the next
      // call.
      while (r.next(k, v))
        out.put(Bytes.toStringBinary(k.get()), v.get());
    }
    return out;
  }

  private static void writeChecksums(String path, Object... keysAndSums) throws Exception {
    try (SequenceFile.Writer w = SequenceFile.createWriter(conf, SequenceFile.Writer.file(new Path(path)),
        SequenceFile.Writer.keyClass(ImmutableBytesWritable.class), SequenceFile.Writer.valueClass(LongWritable.class))) {
      // Arguments alternate key and sum; a key must be a String and a sum a Long, or the casts
      // throw.
      for (int i = 0; i < keysAndSums.length; i += 2)
        w.append(new ImmutableBytesWritable(Bytes.toBytes((String) keysAndSums[i])), new LongWritable((Long) keysAndSums[i + 1]));
    }
  }

  private static List<String> keys(String path) throws Exception {
    List<String> out = new ArrayList<String>();
    for (ImmutableBytesWritable k : SegKeyRangeUtil.readKeyRange(conf, path))
      out.add(Bytes.toStringBinary(k.get()));
    return out;
  }

  @Test
  public void oneChecksumPerSegment() throws Exception {
    // A copy of conf, so the tool's settings stay out of the shared one.
    assertEquals(0, ToolRunner.run(new Configuration(conf), new RangeChecksum(), new String[] { "-table", "/t/a", "-outdir", "/c1" }));
    // The output folder is named from the table path, ta for /t/a.
    Map<String, Long> sums = readChecksums("/c1/ta.checksum/part-r-00000");
    assertEquals(SEGMENTS, new ArrayList<String>(sums.keySet()));
    assertEquals(0L, (long) sums.get("s"));                        // the empty tablet: CRC of nothing
    // The six segments that hold rows each get a distinct nonzero sum.
    assertEquals(6, sums.values().stream().filter(v -> v != 0L).distinct().count());
    // the segment keys were split by tablet, one key file per tablet, as the mappers read them
    assertEquals(Arrays.asList("r100", "r150"), keys("/c1/ta.startkeys/k_r100"));
    // The first tablet's keys, "" and r050, are in neginf; the tablet at r100 has its own k_r100.
    assertEquals(Arrays.asList("", "r050"), keys("/c1/ta.startkeys/neginf"));
    // The job writes _SUCCESS when it finishes.
    assertTrue(new File(root, "c1/ta.checksum/_SUCCESS").isFile());
  }

  /** The destination, checksummed on the source's segments "", r050, r100, r150, has no rows in r050 and r150. */
  @Test
  public void segmentsWithoutRowsGetTheEmptyChecksum() throws Exception {
    createTable("/k/a", null, "f");
    createTable("/k/b", null, "f");
    List<Put> all = new ArrayList<Put>(), some = new ArrayList<Put>();
    for (int i = 0; i < 200; i++) {
      Put p = new Put(Bytes.toBytes(String.format("r%03d", i))).addColumn(F, Bytes.toBytes("q"), 1000L, Bytes.toBytes("v" + i));
      all.add(p);
      // /k/b gets only r000..r049 and r100..r149, so the source segments r050 and r150 have no
      // rows in it.
      if (i < 50 || (i >= 100 && i < 150)) some.add(p);
    }
    try (HTable a = new HTable(conf, "/k/a"); HTable b = new HTable(conf, "/k/b")) {
      a.put(all);
      b.put(some);
    }
    Run r = runMain(DiffTablesWithCrc.class, "-src", "/k/a", "-dst", "/k/b", "-outdir", "/k1");
    assertEquals(r.out, 0, r.exitCode);
    // Intermediate files go under SegKeyRangeUtil's temporary folder plus the outdir.
    String work = SegKeyRangeUtil.getTmpDirName(conf) + "/k1/";
    Map<String, Long> b = readChecksums(work + "kb.checksum/part-r-00000");
    assertEquals(Arrays.asList("", "r050", "r100", "r150"), new ArrayList<String>(b.keySet()));
    // A segment without rows sums to 0, as the empty tablet does.
    assertEquals(0L, (long) b.get("r050"));
    assertEquals(Arrays.asList("r050", "r150"), keys(work + "kakb.mismatchedkeyrange"));
  }

  @Test
  public void compareChecksumListsExtraMissingAndDifferentRanges() throws Exception {
    // Trace: "" and e match; c differs (3 against 4); b and g exist only in one, d and f only in
    // two; so b, c, d, f, g in key order.
    writeChecksums("/cmp/one", "", 1L, "b", 2L, "c", 3L, "e", 5L, "g", 7L);
    writeChecksums("/cmp/two", "", 1L, "c", 4L, "d", 4L, "e", 5L, "f", 6L);
    List<String> expected = Arrays.asList("b", "c", "d", "f", "g");
    DiffTablesWithCrc.compareChecksum("/cmp/one", "/cmp/two", "/cmp/onetwo");
    assertEquals(expected, keys("/cmp/onetwo"));
    DiffTablesWithCrc.compareChecksum("/cmp/two", "/cmp/one", "/cmp/twoone");   // the other side runs out first
    assertEquals(expected, keys("/cmp/twoone"));
    // Identical lists give an empty key file.
    DiffTablesWithCrc.compareChecksum("/cmp/one", "/cmp/one", "/cmp/same");
    assertEquals(new ArrayList<String>(), keys("/cmp/same"));
  }

  @Test
  public void diffTablesWithCrcDiffsOnlyMismatchedRanges() throws Exception {
    // Equal tables: metadata and checksums are compared, _SUCCESS is written, and no row diff
    // runs.
    Run eq = runMain(DiffTablesWithCrc.class, "-src", "/t/a", "-dst", "/t/b", "-outdir", "/d1");
    assertEquals(eq.out, 0, eq.exitCode);
    assertTrue(eq.out, eq.out.contains("Metadata of the two tables is same."));
    assertTrue(new File(root, "d1/_SUCCESS").isFile());
    assertFalse(new File(root, "d1/opsForSrc").exists());         // no row-by-row diff ran

    // the source named with its cluster; only the segment of the changed row r123 is diffed
    String cluster = new ClusterConf().getDefaultCluster().getClusterName();
    Run diff = runMain(DiffTablesWithCrc.class, "-src", "/mapr/" + cluster + "/t/a", "-dst", "/t/c", "-outdir", "/d2");
    assertEquals(diff.out, 0, diff.exitCode);
    assertTrue(diff.out, diff.out.contains("The tables mismatch.")
        && diff.out.contains("NUM_ROWS_MISMATCH_IN_SRC:1; NUM_ROWS_MISMATCH_IN_DST:1"));
    String work = SegKeyRangeUtil.getTmpDirName(conf) + "/d2/";
    // r123 falls in [r100,r150), so only r100 mismatches; the file names join the path parts
    // without slashes.
    assertEquals(Arrays.asList("r100"), keys(work + cluster + "tatc.mismatchedkeyrange"));
    Map<String, Long> a = readChecksums(work + "mapr" + cluster + "ta.checksum/part-r-00000");
    Map<String, Long> c = readChecksums(work + "tc.checksum/part-r-00000");
    assertEquals(SEGMENTS, new ArrayList<String>(c.keySet()));
    for (String k : SEGMENTS)
      assertEquals(k, !k.equals("r100"), a.get(k).equals(c.get(k)));
    // The diff of that one range writes both ops folders.
    assertTrue(new File(root, "d2/opsForSrc").isDirectory() && new File(root, "d2/opsForDst").isDirectory());

    // A missing destination table ends the run with exit code 1 and a message naming it.
    Run missing = runMain(DiffTablesWithCrc.class, "-src", "/t/a", "-dst", "/t/none", "-outdir", "/d3");
    assertEquals(missing.out, 1, missing.exitCode);
    assertTrue(missing.out, missing.out.contains("Table /t/none does not exist."));
  }
}
