/*
 * Checks the table comparison tools on the folder root: DiffTables run in child JVMs in MapReduce
 * and thread modes, FormatResult turning diff folders into text lines, DiffTablesMeta comparing
 * descriptors and permissions, and the key ranges RangeChecksumInputFormat builds from tablets or
 * key files. fill builds identical 300-row tables, then tests add or change single cells with
 * cell, so each expected difference traces to one put. Output folders are read back as files under
 * the root.
 */
package com.galvitor.fs.hbase.tools.mapreduce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableInputFormat;
import org.apache.hadoop.hbase.mapreduce.TableSplit;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Test;

import com.galvitor.fs.hbase.CFPermissions;
import com.galvitor.fs.hbase.HBaseAdminImpl;
import com.galvitor.fs.hbase.StandInTest;
import org.apache.hadoop.hbase.client.mapr.TableMappingRulesFactory;

/** DiffTables (MapReduce and threads), DiffTablesMeta, FormatResult and RangeChecksumInputFormat's ranges. */
public class DiffTablesTest extends StandInTest {
  /**
   * Two split keys give three tablets over fill's rows: 0-99, 100-199 and 200-299.
   */
  private static final byte[][] SPLITS = { Bytes.toBytes("row0100"), Bytes.toBytes("row0200") };

  /** A table of 300 rows, two cells in each of families f1 and f2. */
  private static void fill(String path) throws Exception {
    createTable(path, SPLITS, "f1", "f2");
    List<Put> puts = new ArrayList<Put>();
    for (int i = 0; i < 300; i++) {
      // Four-digit padding makes byte order match numeric order: row0099 sorts before row0100.
      Put p = new Put(Bytes.toBytes(String.format("row%04d", i)));
      for (String f : new String[] { "f1", "f2" }) {
        // Fixed timestamps 1000 and 2000, so two filled tables hold the very same cells.
        p.add(Bytes.toBytes(f), Bytes.toBytes("q1"), 1000L, Bytes.toBytes("v" + i));
        p.add(Bytes.toBytes(f), Bytes.toBytes("q2"), 2000L, Bytes.toBytes("w" + i));
      }
      puts.add(p);
    }
    put(path, puts);
  }

  private static void put(String path, List<Put> puts) throws Exception {
    try (HTable t = new HTable(conf, path)) {
      t.put(puts);
    }
  }

  /**
   * q1 at 1000, the column and time fill uses, so on an existing row it replaces that cell.
   */
  private static Put cell(String row, String family, String value) {
    return new Put(Bytes.toBytes(row)).add(Bytes.toBytes(family), Bytes.toBytes("q1"), 1000L, Bytes.toBytes(value));
  }

  /** FormatResult (non-MapReduce) of a diff folder: its text lines, files in name order. */
  private static List<String> format(String input, String output) throws Exception {
    // FormatResult must exit 0; its output path lies under the root, so the files are read from
    // root plus that path.
    assertEquals(0, ToolRunner.run(conf, new FormatResult(), new String[] { "-input", input, "-output", output }));
    List<String> lines = new ArrayList<String>();
    File[] files = new File(root, output).listFiles();
    // listFiles gives no set order; sorting by name fixes the line order.
    Arrays.sort(files);
    for (File f : files)
      lines.addAll(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
    return lines;
  }

  @Test
  public void equalTablesMatchInBothModes() throws Exception {
    fill("/t/a");
    fill("/t/b");
    // No -mapreduce option, so the MapReduce mode runs, and the metadata comparison is reported
    // too.
    Run mr = runMain(DiffTables.class, "-src", "/t/a", "-dst", "/t/b", "-outdir", "/eq1");
    assertTrue(mr.out, mr.out.contains("DiffTablesMeta completed. Metadata of the two tables is same."));
    assertTrue(mr.out, mr.out.contains("Mapreduce job completed. The tables match."));
    // "-mapreduce false" runs the thread mode, which must exit 0 on a match.
    Run threads = runMain(DiffTables.class, "-src", "/t/a", "-dst", "/t/b", "-outdir", "/eq2", "-mapreduce", "false");
    assertTrue(threads.out, threads.out.contains("The tables match."));
    assertEquals(threads.out, 0, threads.exitCode);
    // On a match the thread mode writes neither ops folder.
    assertFalse(new File(root, "eq2/opsForDst").exists() || new File(root, "eq2/opsForSrc").exists());
  }

  @Test
  public void differencesInBothModesAndFormatResult() throws Exception {
    fill("/t/c");
    fill("/t/d");
    // row0500 exists only in the source, row0600 only in the destination, and row0150 is v150 in
    // the source but changed in the destination.
    put("/t/c", Collections.singletonList(cell("row0500", "f1", "onlysrc")));
    put("/t/d", Arrays.asList(cell("row0600", "f2", "onlydst"), cell("row0150", "f1", "changed")));
    // opsForDst holds the source's cells where the destination differs, opsForSrc the
    // destination's; vlen is the value length, 4 for v150 and 7 for onlysrc.
    List<String> forDst = Arrays.asList(
        "row0150 column=f1:q1 timestamp=1000 type=Put vlen=4 value=v150",
        "row0500 column=f1:q1 timestamp=1000 type=Put vlen=7 value=onlysrc");
    List<String> forSrc = Arrays.asList(
        "row0150 column=f1:q1 timestamp=1000 type=Put vlen=7 value=changed",
        "row0600 column=f2:q1 timestamp=1000 type=Put vlen=7 value=onlydst");

    Run mr = runMain(DiffTables.class, "-src", "/t/c", "-dst", "/t/d", "-outdir", "/d1");
    // The MapReduce mode prints upper-case counter names, the thread mode camel case; both count
    // two rows per side.
    assertTrue(mr.out, mr.out.contains("The tables mismatch.\nNUM_ROWS_MISMATCH_IN_SRC:2; NUM_ROWS_MISMATCH_IN_DST:2."));
    assertEquals(forDst, format("/d1/opsForDst", "/t1"));
    assertEquals(forSrc, format("/d1/opsForSrc", "/t2"));

    Run threads = runMain(DiffTables.class, "-src", "/t/c", "-dst", "/t/d", "-outdir", "/d2", "-mapreduce", "false");
    assertTrue(threads.out, threads.out.contains("The tables mismatch. numRowsMismatchedInSrc:2; numRowsMismatchedInDst:2."));
    // The thread mode exits 1 on a mismatch.
    assertEquals(1, threads.exitCode);
    assertEquals(forDst, format("/d2/opsForDst", "/t3"));
    assertEquals(forSrc, format("/d2/opsForSrc", "/t4"));
  }

  /** Cells of a row come newest first; a newer version only in the destination is its one difference. */
  @Test
  public void newerVersionOnlyInDestination() throws Exception {
    try (HBaseAdmin admin = new HBaseAdmin(conf)) {
      for (String t : new String[] { "/v/a", "/v/b" }) {
        HTableDescriptor d = new HTableDescriptor(TableName.valueOf(t));
        // Three versions, so the 1000 version stays beside the newer 2000 one.
        d.addFamily(new HColumnDescriptor("f1").setMaxVersions(3));
        admin.createTable(d);
        put(t, Collections.singletonList(cell("row0020", "f1", "old")));
      }
    }
    // Only the destination gets the version at 2000, so only opsForSrc gets a line and the
    // destination side counts no mismatch.
    put("/v/b", Collections.singletonList(
        new Put(Bytes.toBytes("row0020")).add(Bytes.toBytes("f1"), Bytes.toBytes("q1"), 2000L, Bytes.toBytes("NEWER"))));
    Run r = runMain(DiffTables.class, "-src", "/v/a", "-dst", "/v/b", "-outdir", "/v1", "-mapreduce", "false");
    assertTrue(r.out, r.out.contains("numRowsMismatchedInSrc:1; numRowsMismatchedInDst:0."));
    assertEquals(Arrays.asList("row0020 column=f1:q1 timestamp=2000 type=Put vlen=5 value=NEWER"),
        format("/v1/opsForSrc", "/v2"));
  }

  /** A worker whose scan fails (the destination lacks the family compared) makes no match and no _SUCCESS. */
  @Test
  public void failedScanIsNoMatch() throws Exception {
    createTable("/e/a", null, "f1", "f2");
    createTable("/e/b", null, "f1");
    put("/e/a", Collections.singletonList(cell("row0001", "f2", "v")));
    // -cmpmeta false skips the metadata step, which would catch the missing family first; -columns
    // f2 limits the compare to f2, absent from /e/b.
    Run r = runMain(DiffTables.class, "-src", "/e/a", "-dst", "/e/b", "-outdir", "/e1", "-mapreduce", "false",
        "-cmpmeta", "false", "-columns", "f2");
    assertFalse(r.out, r.out.contains("The tables match."));
    assertEquals(r.out, 1, r.exitCode);
    // The failed run leaves no _SUCCESS marker.
    assertFalse(new File(root, "e1/_SUCCESS").exists());
  }

  @Test
  public void usageErrors() throws Exception {
    // An existing output folder is refused with usage text and exit code 1.
    assertTrue(new File(root, "exists").mkdirs());
    Run r = runMain(DiffTables.class, "-src", "/t/x", "-dst", "/t/y", "-outdir", "/exists");
    assertTrue(r.out, r.out.contains("ERROR: Output directory /exists already exists") && r.out.contains("Usage:"));
    assertEquals(1, r.exitCode);
    // Leaving out -src takes the same error path.
    r = runMain(DiffTables.class, "-dst", "/t/y", "-outdir", "/new");
    assertTrue(r.out, r.out.contains("ERROR: Missing -src.") && r.out.contains("Usage:"));
    assertEquals(1, r.exitCode);
  }

  @Test
  public void tablesMeta() throws Exception {
    createTable("/m/a", null, "f1", "f2");
    createTable("/m/b", null, "f1", "f2");
    createTable("/m/c", null, "f1", "f3");
    // Equal family sets match on every metadata type; f1,f3 against f1,f2 differs on METATYPE_CFS,
    // and the command reports it and exits 1.
    assertTrue(DiffTablesMeta.compareTableMeta("/m/a", "/m/b", DiffTablesMeta.METATYPE_ALL));
    assertFalse(DiffTablesMeta.compareTableMeta("/m/a", "/m/c", DiffTablesMeta.METATYPE_CFS));
    Run r = runMain(DiffTablesMeta.class, "-src", "/m/a", "-dst", "/m/c");
    assertTrue(r.out, r.out.contains("METATYPE_CFS is different.") && r.out.contains("ERROR: Metadata is different!"));
    assertEquals(1, r.exitCode);

    HTableDescriptor d = new HTableDescriptor(TableName.valueOf("/m/v"));
    d.addFamily(new HColumnDescriptor("f1").setMaxVersions(5));
    d.addFamily(new HColumnDescriptor("f2"));
    try (HBaseAdmin admin = new HBaseAdmin(conf)) {
      admin.createTable(d);
    }
    // f1 with 5 versions differs in max versions but not in the set of families.
    assertFalse(DiffTablesMeta.compareTableMeta("/m/a", "/m/v", DiffTablesMeta.METATYPE_MAXVERSION));
    assertTrue(DiffTablesMeta.compareTableMeta("/m/a", "/m/v", DiffTablesMeta.METATYPE_CFS));

    HBaseAdminImpl admin = new HBaseAdminImpl(conf, TableMappingRulesFactory.create(conf));
    try {
      // Table permissions on /m/b alone break the ACE compare; copying /m/a's permissions over
      // restores a full match.
      admin.setTablePermissions("/m/b", Collections.singletonMap("packperm", "u:nobody"));
      assertFalse(DiffTablesMeta.compareTableMeta("/m/a", "/m/b", DiffTablesMeta.METATYPE_ACES));
      admin.setTablePermissions("/m/b", admin.getTablePermissions("/m/a"));
      assertTrue(DiffTablesMeta.compareTableMeta("/m/a", "/m/b", DiffTablesMeta.METATYPE_ALL));
      CFPermissions perms = new CFPermissions("f2");
      perms.addCFPermission("readperm", "u:nobody");
      admin.setFamilyPermissions("/m/b", "f2", perms);
      // family permissions count only with the families (first-commit rule)
      assertTrue(DiffTablesMeta.compareTableMeta("/m/a", "/m/b", DiffTablesMeta.METATYPE_ACES));
      assertFalse(DiffTablesMeta.compareTableMeta("/m/a", "/m/b",
          DiffTablesMeta.METATYPE_ACES | DiffTablesMeta.METATYPE_CFS));
    } finally {
      admin.close();
    }
  }

  /**
   * Builds the input splits for /r/a and prints each as start-end, an empty key printing as
   * nothing; the key file options are set only when given.
   */
  private static List<String> ranges(String splitFile, String includedFile) throws Exception {
    Job job = Job.getInstance(conf);
    job.getConfiguration().set(TableInputFormat.INPUT_TABLE, "/r/a");
    if (splitFile != null) job.getConfiguration().set("splitfilename", splitFile);
    if (includedFile != null) job.getConfiguration().set("includedregionfilename", includedFile);
    RangeChecksumInputFormat format = new RangeChecksumInputFormat();
    format.setConf(job.getConfiguration());
    List<String> ranges = new ArrayList<String>();
    for (InputSplit s : format.getSplits(job)) {
      TableSplit t = (TableSplit) s;
      ranges.add(Bytes.toString(t.getStartRow()) + "-" + Bytes.toString(t.getEndRow()));
    }
    return ranges;
  }

  /**
   * Writes the keys, in the given order, as a key range file through SegKeyRangeUtil.
   */
  private static void keys(String file, String... keys) throws Exception {
    List<ImmutableBytesWritable> list = new ArrayList<ImmutableBytesWritable>();
    for (String k : keys)
      list.add(new ImmutableBytesWritable(Bytes.toBytes(k)));
    SegKeyRangeUtil.writeKeyRange(conf, file, list);
  }

  @Test
  public void rangeChecksumInputFormatRanges() throws Exception {
    createTable("/r/a", new byte[][] { Bytes.toBytes("m") }, "f");
    // Without key files the ranges follow the tablets: the split at m gives "-m" and "m-".
    assertEquals(Arrays.asList("-m", "m-"), ranges(null, null));
    // The split file "", c, k, t gives one range from each key to the next, the last open-ended;
    // the included file keeps only the ranges starting at c and t.
    keys("/r/split", "", "c", "k", "t");
    keys("/r/included", "c", "t");
    assertEquals(Arrays.asList("-c", "c-k", "k-t", "t-"), ranges("/r/split", null));
    assertEquals(Arrays.asList("c-k", "t-"), ranges("/r/split", "/r/included"));
  }
}
