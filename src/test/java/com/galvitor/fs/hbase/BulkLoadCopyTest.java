/*
 * Exercises three groups of table tools against tables that StandInTest creates under /t. The
 * first group covers the two bulk-load record writers: the order they require, the records they
 * refuse, the bulk-load uuid check, and when written rows become visible. The second covers how
 * CopyMetaHelper.createTable copies families, attributes, permissions and splits according to a
 * bit mask. The third copies a table with CopyTableTest and compares it using both CmpTables
 * classes, which run in process with their output captured through cmpTables. Each test creates
 * its own table paths, except that cmpTables always reads /t/src and /t/copy.
 */
package com.galvitor.fs.hbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.mapr.TableMappingRulesFactory;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Test;

import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.tables.CFPermissions;

/** L8 bulk load, CopyMetaHelper.createTable; P7 CopyTableTest and P8 CmpTables. */
public class BulkLoadCopyTest extends StandInTest {
  private static final byte[] F1 = Bytes.toBytes("f1"), F2 = Bytes.toBytes("f2");

  private static byte[] b(String s) { return Bytes.toBytes(s); }

  /**
   * The key is zero-padded to three digits, so string order matches numeric order: key(7) is
   * "row007" and sorts before key(42), "row042". Both writers refuse unsorted keys, and the scan
   * check expects row n to be key(n).
   */
  private static String key(int i) { return String.format("row%03d", i); }

  /**
   * Opens an HTable for each call and returns the descriptor's "BULKLOAD" value as a string; the
   * tests expect "true" or "false".
   */
  private static String bulkLoad(String table) throws Exception {
    try (HTable t = new HTable(conf, table)) {
      return t.getTableDescriptor().getValue("BULKLOAD");
    }
  }

  /**
   * Returns the message of whatever r throws, or null when it returns normally, so one call can
   * both run an action and hand its error text to an assertion.
   */
  private static String fails(Runnable0 r) {
    try {
      r.run();
      return null;
    } catch (Exception e) {
      return e.getMessage();
    }
  }

  /**
   * java.lang.Runnable cannot throw checked exceptions, but the lambdas passed to fails call
   * methods that throw IOException.
   */
  private interface Runnable0 { void run() throws Exception; }

  @Test
  public void bulkLoadSortedCellsIntoATableInBulkLoadMode() throws Exception {
    createTable("/t/blsrc", null, "f1", "f2");
    // The last argument true puts the copy into bulk-load mode; the test then expects BULKLOAD to
    // read "true" and an ordinary put to be refused with a message naming bulk load mode.
    TableUtil.createTableForCopy(conf, "/t/blsrc", "/t/bl", null, true);
    assertEquals("true", bulkLoad("/t/bl"));
    // This table stays open across the whole test and is closed by hand at the end, because the
    // lambda below captures it.
    HTable t = new HTable(conf, "/t/bl");
    String refused = fails(() -> t.put(new Put(b("x")).addColumn(F1, b("a"), b("v"))));
    assertTrue(refused, refused.contains("bulk load mode"));

    RecordWriter<ImmutableBytesWritable, KeyValue> w =
        new BulkLoadRecordWriter<KeyValue>(conf, new Path("/t/bl"));
    for (int i = 0; i < 250; i++) {             // more than one append of 100 rows
      // Each row's cells arrive in sorted order: f1:a at timestamp 5 comes before timestamp 4
      // because KeyValue order puts newer timestamps first; the f2:b cells carry no timestamp and
      // share the latest-timestamp marker.
      w.write(null, new KeyValue(b(key(i)), F1, b("a"), 5L, b("a" + i)));
      w.write(null, new KeyValue(b(key(i)), F1, b("a"), 4L, b("old" + i)));
      w.write(null, new KeyValue(b(key(i)), F2, b("b"), b("b" + i)));
      w.write(null, new KeyValue(b(key(i)), F2, b("b"), b("b" + i)));   // duplicate: dropped
    }
    w.close(null);
    // The scan runs only after bulk-load mode is cleared, and the descriptor must then read
    // "false".
    TableUtil.clearBulkLoad(conf, "/t/bl");
    assertEquals("false", bulkLoad("/t/bl"));
    int rows = 0;
    Scan scan = new Scan();
    // Every version is requested, so a row size of 2 proves that the timestamp-4 cell of f1:a was
    // not kept; reading only the newest version would pass either way.
    scan.setMaxVersions();
    try (ResultScanner s = t.getScanner(scan)) {
      for (Result r : s) {
        // Rows are counted in scan order, so row n must equal key(n); this catches both lost and
        // reordered rows among the 250.
        assertEquals(key(rows), Bytes.toString(r.getRow()));
        assertEquals(2, r.size());                   // f1 keeps one version: the newest
        assertEquals("a" + rows, Bytes.toString(r.getValue(F1, b("a"))));
        assertEquals(5L, r.getColumnLatestCell(F1, b("a")).getTimestamp());
        assertEquals("b" + rows, Bytes.toString(r.getValue(F2, b("b"))));
        rows++;
      }
    }
    assertEquals(250, rows);

    // the older writer of com.galvitor.fs on a table out of bulk-load mode: rows visible once it is closed
    com.galvitor.fs.BulkLoadRecordWriter old = new com.galvitor.fs.BulkLoadRecordWriter(conf, new Path("/t/bl"));
    old.write(null, new KeyValue(b("zz1"), F2, b("c"), b("c1")));
    old.write(null, new KeyValue(b("zz2"), F2, b("c"), b("c2")));
    // While the older writer is still open, its rows are not yet readable.
    assertTrue(t.get(new Get(b("zz1"))).isEmpty());
    old.close(null);
    // After close both rows are readable; zz2 being present shows the writer's last buffered row
    // was written.
    assertEquals("c2", Bytes.toString(t.get(new Get(b("zz2"))).getValue(F2, b("c"))));
    t.close();
  }

  @Test
  public void unsortedCellsDeletesAndForeignUuidRejected() throws Exception {
    createTable("/t/rej", null, "f1");
    // Both writer classes run the same two rejection checks; older=true selects the
    // com.galvitor.fs writer.
    for (boolean older : new boolean[] { false, true }) {
      RecordWriter<ImmutableBytesWritable, KeyValue> w = older
          ? new com.galvitor.fs.BulkLoadRecordWriter(conf, new Path("/t/rej"))
          : new BulkLoadRecordWriter<KeyValue>(conf, new Path("/t/rej"));
      w.write(null, new KeyValue(b("m2"), F1, b("a"), b("v")));
      // m1 after m2 breaks row order; the message must name the previous cell, m2/f1:a.
      String m = fails(() -> w.write(null, new KeyValue(b("m1"), F1, b("a"), b("v"))));
      assertTrue(m, m.startsWith("Received unsorted KeyValues : prev m2/f1:a"));
      // m3 follows m2 in order, so this refusal comes only from the Delete type, and the message
      // must match exactly.
      m = fails(() -> w.write(null, new KeyValue(b("m3"), F1, b("a"), 7L, KeyValue.Type.Delete)));
      assertEquals("Deletes are not supported", m);
    }
    // maprdb.bulkload.uuid must be the table's uuid (MAPR_UUID of its descriptor)
    String uuid;
    try (HTable t = new HTable(conf, "/t/rej")) {
      uuid = t.getTableDescriptor().getValue("MAPR_UUID");
    }
    // A copy keeps the uuid setting out of the shared conf used by every other test.
    Configuration other = new Configuration(conf);
    other.set("maprdb.bulkload.uuid", "00000000-1111-2222-3333-444444444444");
    // Either the constructor or the first write may raise the mismatch, since both run inside the
    // lambda; the message must give the table path and its real uuid.
    String m = fails(() -> new BulkLoadRecordWriter<KeyValue>(other, new Path("/t/rej"))
        .write(null, new KeyValue(b("u1"), F1, b("a"), b("v"))));
    assertTrue(m, m.contains("does not match table /t/rej (uuid " + uuid + ")"));
    Configuration same = new Configuration(conf);
    // The table's own uuid is accepted, and the row u2 exists once the writer is closed.
    same.set("maprdb.bulkload.uuid", uuid);
    BulkLoadRecordWriter<KeyValue> w = new BulkLoadRecordWriter<KeyValue>(same, new Path("/t/rej"));
    w.write(null, new KeyValue(b("u2"), F1, b("a"), b("v")));
    w.close(null);
    try (HTable t = new HTable(conf, "/t/rej")) {
      assertTrue(t.exists(new Get(b("u2"))));
    }
  }

  @Test
  public void createTableWithEachMetaType() throws Exception {
    Connection c = ConnectionFactory.createConnection(conf);
    Admin admin = c.getAdmin();
    HTableDescriptor d = new HTableDescriptor(TableName.valueOf("/t/msrc"));
    d.setValue("MYPROP", "x");
    d.setValue("AUTOSPLIT", "false");
    d.addFamily(new HColumnDescriptor(F1).setMaxVersions(3));
    d.addFamily(new HColumnDescriptor(F2));
    // Split keys g and p give three tablets, whose start keys print as "[, g, p]".
    admin.createTable(d, new byte[][] { b("g"), b("p") });
    HBaseAdminImpl impl = new HBaseAdminImpl(conf, TableMappingRulesFactory.create(conf));
    Map<String, String> perms = new HashMap<>();
    perms.put("splitmergeperm", "u:bob");
    impl.setTablePermissions("/t/msrc", perms);
    CFPermissions cf = new CFPermissions("f2");
    cf.addCFPermission("readperm", "u:carol");
    impl.setFamilyPermissions("/t/msrc", "f2", cf);
    // Passed to every createTable call below; BULKLOAD reads "true" only for masks that copy
    // attributes.
    Dbserver.TableAttr bulk = Dbserver.TableAttr.newBuilder().setBulkLoad(true).build();

    int[] masks = { CopyMetaHelper.METATYPE_CFS, CopyMetaHelper.METATYPE_ATTRS, CopyMetaHelper.METATYPE_ACES,
        CopyMetaHelper.METATYPE_SPLITS, CopyMetaHelper.METATYPE_ALL };
    // Each entry reads: family/maxVersions list | MYPROP AUTOSPLIT BULKLOAD | start keys |
    // splitmergeperm | readperm per family. When no families are copied, the loop appends nothing
    // and the entry begins with "| ". Permissions that are not copied read u:root.
    String[] expect = {
        "f1/3 f2/1 | null null null | [] | u:root | {f1=u:root, f2=u:root}",
        "| x false true | [] | u:root | {}",
        "| null null null | [] | u:bob | {}",
        "| null null null | [, g, p] | u:root | {}",
        "f1/3 f2/1 | x false true | [, g, p] | u:bob | {f1=u:root, f2=u:carol}" };
    for (int i = 0; i < masks.length; i++) {
      // The destination is named after the mask value; the later already-exists check relies on
      // one of these paths being /t/meta1.
      String dst = "/t/meta" + masks[i];
      CopyMetaHelper.createTable(conf, "/t/msrc", dst, masks[i], bulk, null);
      HTableDescriptor h = admin.getTableDescriptor(TableName.valueOf(dst));
      StringBuilder s = new StringBuilder();
      for (HColumnDescriptor f : h.getColumnFamilies())
        s.append(f.getNameAsString()).append('/').append(f.getMaxVersions()).append(' ');
      s.append("| ").append(h.getValue("MYPROP")).append(' ').append(h.getValue("AUTOSPLIT")).append(' ')
          .append(h.getValue("BULKLOAD")).append(" | ");
      try (HTable t = new HTable(conf, dst)) {
        // A table with no splits has the single start key "", which Arrays.toString prints as
        // "[]", while three tablets print as "[, g, p]".
        s.append(Arrays.toString(Arrays.stream(t.getStartKeys()).map(Bytes::toString).toArray()));
      }
      s.append(" | ").append(impl.getTablePermissions(dst).get("splitmergeperm")).append(" | ");
      // A TreeMap keeps the families in sorted order, so the expected string is deterministic.
      Map<String, String> read = new TreeMap<>();
      for (CFPermissions p : impl.getFamilyPermissions(dst))
        read.put(p.getFamily(), p.getCfPermissions().get("readperm"));
      assertEquals("mask " + masks[i], expect[i], s.append(read).toString());
    }
    // a family list limits the families; a family the source lacks, or an existing destination, is refused
    CopyMetaHelper.createTable(conf, "/t/msrc", "/t/metaf2", CopyMetaHelper.METATYPE_CFS, null, Arrays.asList("f2"));
    HColumnDescriptor[] only = admin.getTableDescriptor(TableName.valueOf("/t/metaf2")).getColumnFamilies();
    // On a mismatch, the whole family array is printed instead of only the first name.
    assertEquals("f2", only.length == 1 ? only[0].getNameAsString() : Arrays.toString(only));
    assertEquals("column family f9 does not exist on src table", fails(() -> CopyMetaHelper.createTable(conf,
        "/t/msrc", "/t/metaf9", CopyMetaHelper.METATYPE_CFS, null, Arrays.asList("f9"))));
    assertEquals("Table /t/meta1 already exists", fails(() -> CopyMetaHelper.createTable(conf, "/t/msrc",
        "/t/meta1", CopyMetaHelper.METATYPE_ALL, null, null)));
    impl.close();
    admin.close();
    c.close();
  }

  /** CmpTables -src /t/src -dst /t/copy run in process: its exit code and what it printed. */
  private static Run cmpTables(org.apache.hadoop.util.Tool tool) throws Exception {
    // Standard out and standard error both go into one autoflushing buffer. They are restored in
    // the finally block even if the tool throws, and the buffer is read only after they are
    // restored.
    java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
    java.io.PrintStream out = System.out, err = System.err, both = new java.io.PrintStream(buf, true);
    Run run = new Run();
    System.setOut(both);
    System.setErr(both);
    try {
      // The arguments are fixed to /t/src and /t/copy, so this works only after
      // copyTableThenCompare has created both tables; the copied Configuration keeps anything the
      // run sets out of the shared conf.
      run.exitCode = ToolRunner.run(new Configuration(conf), tool, new String[] { "-src", "/t/src", "-dst", "/t/copy" });
    } finally {
      System.setOut(out);
      System.setErr(err);
    }
    run.out = buf.toString();
    return run;
  }

  @Test
  public void copyTableThenCompare() throws Exception {
    // Split keys row100 and row200 put 100 of the 300 rows in each tablet; the f2 qualifier cycles
    // through b0, b1 and b2, holding a 4-byte int.
    createTable("/t/src", new byte[][] { b("row100"), b("row200") }, "f1", "f2");
    try (HTable t = new HTable(conf, "/t/src")) {
      for (int i = 0; i < 300; i++)
        t.put(new Put(b(key(i))).addColumn(F1, b("a"), b("v" + i)).addColumn(F2, b("b" + i % 3), Bytes.toBytes(i)));
    }
    assertEquals(0, ToolRunner.run(new Configuration(conf), new com.galvitor.fs.hbase.tools.CopyTableTest(),
        new String[] { "-src", "/t/src", "-dst", "/t/copy" }));
    assertEquals("false", bulkLoad("/t/copy"));
    try (HTable t = new HTable(conf, "/t/copy")) {
      assertEquals(2, t.getTableDescriptor().getFamilies().size());
      assertEquals("[, row100, row200]", Arrays.toString(Arrays.stream(t.getStartKeys()).map(Bytes::toString).toArray()));
    }
    Run run = cmpTables(new com.galvitor.fs.hbase.test.CmpTables());
    assertTrue(run.out, run.exitCode == 0 && run.out.contains("The tables match, compared 300 rows"));

    try (HTable t = new HTable(conf, "/t/copy")) {
      long ts = t.get(new Get(b("row150"))).getColumnLatestCell(F1, b("a")).getTimestamp();
      // Writing at the cell's own timestamp replaces its value without adding a version, so only
      // the value differs between the tables.
      t.put(new Put(b("row150")).addColumn(F1, b("a"), ts, b("changed")));   // same cell, other value
    }
    // The other CmpTables class must detect the change, exit with 1, name row150, and not report a
    // match.
    run = cmpTables(new com.galvitor.fs.CmpTables());
    assertTrue(run.out, run.exitCode == 1 && run.out.contains("This result was different")
        && run.out.contains("row150") && !run.out.contains("The tables match"));

    // Leaving out -dst must print the usage line and exit with 1.
    run = runMain(com.galvitor.fs.CopyTableTest.class, "-src", "/t/src");
    assertTrue(run.out, run.exitCode == 1 && run.out.contains("usage: CopyTableTest -src srcPath -dst dstPath"));
  }
}
