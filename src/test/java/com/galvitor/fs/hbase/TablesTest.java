/*
 * Drives tables through the HBase client API on the folder root from StandInTest: creation with
 * families, split keys and table values; listing; disable and enable; family changes; truncation;
 * permissions; deletion; then gets, scans, deletes and error cases. cells turns results into "row
 * fam:qual@ts=value" strings, so each assertion compares whole cell lists in the order returned.
 * The last test runs TestDeletes stages in child JVMs through runMain and checks that a table
 * opened in this JVM sees what they wrote.
 */
package com.galvitor.fs.hbase;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableExistsException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.TableNotEnabledException;
import org.apache.hadoop.hbase.TableNotFoundException;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.mapr.TableMappingRulesFactory;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.regionserver.NoSuchColumnFamilyException;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

import com.galvitor.fs.hbase.test.TestDeletes;
import com.galvitor.fs.tables.CFPermissions;

/** Tables on the stand-in cluster: administration and the read/write path, as a user calls them. */
public class TablesTest extends StandInTest {

  /**
   * Bytes.toBytes of a String encodes it as UTF-8.
   */
  private static byte[] b(String s) { return Bytes.toBytes(s); }

  /**
   * Family f and qualifiers q and q2, shared by writeRead and deletes.
   */
  private static final byte[] F = b("f"), Q = b("q"), Q2 = b("q2");

  /** "row fam:qual@ts=value" for each cell of the results; ts "now" for server timestamps. */
  private static List<String> cells(Result... rs) {
    List<String> l = new ArrayList<String>();
    // Timestamps above 1000000 print as "now", so cells stamped by the server compare equal on
    // every run, while explicit ones print as given: a put of a30 at 30 in r1, family f, qualifier
    // q, gives "r1 f:q@30=a30". Values use toStringBinary, so non-printable bytes show escaped.
    for (Result r : rs)
      for (Cell c : r.rawCells())
        l.add(Bytes.toString(CellUtil.cloneRow(c)) + " " + Bytes.toString(CellUtil.cloneFamily(c)) + ":"
            + Bytes.toString(CellUtil.cloneQualifier(c)) + "@" + (c.getTimestamp() > 1000000 ? "now" : c.getTimestamp())
            + "=" + Bytes.toStringBinary(CellUtil.cloneValue(c)));
    return l;
  }

  /**
   * Drains and closes the scanner, then formats the cells of all rows in the order the scanner
   * returned them.
   */
  private static List<String> scan(Table t, Scan s) throws Exception {
    List<Result> rs = new ArrayList<Result>();
    try (ResultScanner sc = t.getScanner(s)) {
      for (Result r : sc) rs.add(r);
    }
    return cells(rs.toArray(new Result[0]));
  }

  /**
   * Each admin step is checked by reading state back through a new call, not by trusting the
   * earlier return.
   */
  @Test
  public void admin() throws Exception {
    // A table name here is a path; /a/admin puts the table in folder /a.
    TableName name = TableName.valueOf("/a/admin");
    try (Connection c = ConnectionFactory.createConnection(conf); Admin admin = c.getAdmin()) {
      HTableDescriptor d = new HTableDescriptor(name);
      HColumnDescriptor f1 = new HColumnDescriptor("f1");
      // f1 gets non-default settings so each one can be checked on the descriptor read back below.
      f1.setMaxVersions(3); f1.setMinVersions(1); f1.setTimeToLive(86400); f1.setInMemory(true);
      f1.setCompressionType(Compression.Algorithm.LZ4);
      d.addFamily(f1);
      d.addFamily(new HColumnDescriptor("f2"));
      // Table-level values: AUTOSPLIT and DELETE_TTL as strings, a max file size of 512 << 20 =
      // 536870912 bytes, and a custom key.
      d.setValue("AUTOSPLIT", "false");
      d.setValue("DELETE_TTL", "3600");
      d.setMaxFileSize(512L << 20);
      d.setValue("mykey", "myval");
      // Two split keys, so the table has three key ranges.
      byte[][] splits = { b("m"), b("g") };
      admin.createTable(d, splits);
      // A second create of the same name must fail, even with a different, empty descriptor.
      try {
        admin.createTable(new HTableDescriptor(name));
        fail("created twice");
      } catch (TableExistsException expected) {
      }
      assertTrue(admin.tableExists(name));
      assertFalse(admin.tableExists(TableName.valueOf("/t/none")));

      HTableDescriptor got = admin.getTableDescriptor(name);
      // The alias string is the path given at creation.
      assertEquals("/a/admin", got.getTableName().getAliasAsString());
      assertEquals("false", got.getValue("AUTOSPLIT"));
      assertEquals("3600", got.getValue("DELETE_TTL"));
      assertEquals(512L << 20, got.getMaxFileSize());
      assertEquals("myval", got.getValue("mykey"));
      // A generated id is stored under MapRDBConstants.MAPR_UUID; only its shape is checked, 36
      // hex digits or dashes.
      assertTrue(got.getValue(MapRDBConstants.MAPR_UUID).matches("[0-9a-f-]{36}"));
      HColumnDescriptor g1 = got.getFamily(b("f1"));
      assertEquals(3, g1.getMaxVersions());
      assertEquals(1, g1.getMinVersions());
      assertEquals(86400, g1.getTimeToLive());
      assertTrue(g1.isInMemory());
      assertEquals(Compression.Algorithm.LZ4, g1.getCompressionType());
      assertEquals(Arrays.asList("f1", "f2"), Arrays.asList(got.getFamiliesKeys().stream().map(Bytes::toString).toArray()));

      // list: the default folder (home) by plain names, a folder by path
      createTable("home1", null, "f");
      // With no pattern, only tables in the default folder are listed, by plain name; /a/admin is
      // not among them.
      assertEquals("[home1]", Arrays.toString(admin.listTableNames()));
      // A folder path ending in a slash lists that folder's tables by full path.
      assertEquals("[/a/admin]", Arrays.toString(admin.listTableNames("/a/")));
      createTable("/a/other", null, "f");
      // The part after the folder is matched as a regex on the name: o.* picks /a/other and not
      // /a/admin.
      assertEquals("[/a/other]", Arrays.toString(admin.listTableNames("/a/o.*")));
      // listTables("/a") returns both tables of the folder.
      assertEquals(2, admin.listTables("/a").length);

      // disable / enable
      admin.disableTable(name);
      assertTrue(admin.isTableDisabled(name));
      try {
        // Disabling a table that is already disabled raises TableNotEnabledException.
        admin.disableTable(name);
        fail("disabled twice");
      } catch (TableNotEnabledException expected) {
      }
      admin.enableTable(name);
      assertTrue(admin.isTableEnabled(name));

      // families
      HColumnDescriptor f3 = new HColumnDescriptor("f3");
      f3.setMaxVersions(7);
      // addColumn adds f3 with 7 versions, modifyColumn sets f2 to 4 versions, deleteColumn drops
      // f1; all three are then read from a fresh descriptor.
      admin.addColumn(name, f3);
      HColumnDescriptor f2 = new HColumnDescriptor("f2");
      f2.setMaxVersions(4);
      admin.modifyColumn(name, f2);
      admin.deleteColumn(name, b("f1"));
      got = admin.getTableDescriptor(name);
      assertNull(got.getFamily(b("f1")));
      assertEquals(4, got.getFamily(b("f2")).getMaxVersions());
      assertEquals(7, got.getFamily(b("f3")).getMaxVersions());
      try {
        // Deleting a family that is no longer there raises NoSuchColumnFamilyException.
        admin.deleteColumn(name, b("f1"));
        fail("deleted a missing family");
      } catch (NoSuchColumnFamilyException expected) {
      }

      // truncate keeping the splits
      try (Table t = c.getTable(name)) {
        // One row in f2 gives one scan result before truncation and none after.
        t.put(new Put(b("a")).addColumn(b("f2"), Q, b("v")));
        assertEquals(1, scan(t, new Scan()).size());
        // With preserveSplits true the rows go but the split keys and the id stay, as checked
        // next.
        admin.truncateTable(name, true);
        assertEquals(0, scan(t, new Scan()).size());
      }
      // isTableAvailable with the original split keys holds only while those splits exist.
      assertTrue(admin.isTableAvailable(name, splits));
      // Three start keys: the empty start plus m and g.
      assertEquals(3, ((HTable) c.getTable(name)).getStartKeys().length);
      assertEquals(got.getValue(MapRDBConstants.MAPR_UUID), admin.getTableDescriptor(name).getValue(MapRDBConstants.MAPR_UUID));
      admin.disableTable(name);   // the order HBase asks for; truncating enables the table again
      // Without preserveSplits the split keys are dropped, so the same isTableAvailable check
      // turns false.
      admin.truncateTable(name, false);
      assertTrue(admin.isTableEnabled(name));
      assertFalse(admin.isTableAvailable(name, splits));

      // permissions, through HBaseAdminImpl as CopyMetaHelper sets them
      HBaseAdminImpl impl = new HBaseAdminImpl(conf, TableMappingRulesFactory.create(conf));
      Map<String, String> perms = new HashMap<String, String>();
      // A table-level adminaces expression, read back unchanged.
      perms.put("adminaces", "u:alice | g:admins");
      impl.setTablePermissions("/a/admin", perms);
      assertEquals("u:alice | g:admins", impl.getTablePermissions("/a/admin").get("adminaces"));
      // One family-wide permission for f3 and one for its column c1.
      CFPermissions cp = new CFPermissions("f3");
      cp.addCFPermission("readperm", "p");
      cp.addColPermission("c1", "writeperm", "u:bob");
      impl.setFamilyPermissions("/a/admin", "f3", cp);
      // Entry 1 is asserted to be f3; after f1 was deleted the table holds f2 and f3.
      CFPermissions back = impl.getFamilyPermissions("/a/admin").get(1);
      assertEquals("f3", back.getFamily());
      assertEquals("p", back.getCfPermissions().get("readperm"));
      assertEquals("u:bob", back.getColPermission("c1").get("writeperm"));
      // Closed by hand since it is outside the try-with-resources.
      impl.close();

      admin.deleteTable(name);
      assertFalse(admin.tableExists(name));
      try {
        // Describing a deleted table raises TableNotFoundException.
        admin.getTableDescriptor(name);
        fail("described a deleted table");
      } catch (TableNotFoundException expected) {
      }
    }

    // a plain name goes to the folder the namespace mappings give; the table is a file there for maprfs
    Configuration mapped = new Configuration(conf);
    // With "*:/m", the name mt is created as /m/mt, which the file listing below confirms.
    mapped.set("hbase.table.namespace.mappings", "*:/m");
    try (HBaseAdmin admin = new HBaseAdmin(mapped)) {
      HTableDescriptor d = new HTableDescriptor(TableName.valueOf("mt"));
      d.addFamily(new HColumnDescriptor("f"));
      admin.createTable(d);
      // The mapped admin lists the table by its plain name.
      assertEquals("[mt]", Arrays.toString(admin.listTableNames()));
      FileSystem fs = FileSystem.get(conf);
      assertEquals(new Path("maprfs:///m/mt"), fs.listStatus(new Path("/m"))[0].getPath());
      // Removing the folder through the file system removes the table as well, so tableExists then
      // returns false.
      assertTrue(fs.delete(new Path("/m"), true));
      assertFalse(admin.tableExists(TableName.valueOf("mt")));
    }
  }

  @Test
  public void writeRead() throws Exception {
    // Split at r5, so r1..r4 and r5..r9 lie in different tablets; g is a second family.
    createTable("/t/rw", new byte[][] { b("r5") }, "f", "g");
    try (Connection c = ConnectionFactory.createConnection(conf); Table t = c.getTable(TableName.valueOf("/t/rw"))) {
      // r1 gets f:q at 10, then new versions at 20 and 30; with one version kept only 30 stays
      // visible.
      t.put(new Put(b("r1")).addColumn(F, Q, 10, b("a10")).addColumn(F, Q2, 10, b("b10")));
      List<Put> puts = new ArrayList<Put>();
      // Rows r2..r8, one cell in each family at 10, written as one batch.
      for (int i = 2; i <= 8; i++)
        puts.add(new Put(b("r" + i)).addColumn(F, Q, 10, b("v" + i)).addColumn(b("g"), Q, 10, b("g" + i)));
      t.put(puts);
      t.put(new Put(b("r1")).addColumn(F, Q, 20, b("a20")));
      t.put(new Put(b("r1")).addColumn(F, Q, 30, b("a30")));

      // the family keeps one version (HColumnDescriptor default); time range and versions
      assertEquals(Arrays.asList("r1 f:q@30=a30", "r1 f:q2@10=b10"), cells(t.get(new Get(b("r1")).addFamily(F))));
      // The range [0,20) excludes q's only kept version at 30, leaving q2 at 10, so the versions
      // at 10 and 20 are gone.
      assertEquals(Arrays.asList("r1 f:q2@10=b10"), cells(t.get(new Get(b("r1")).setTimeRange(0, 20))));
      // setMaxVersions asks for every version, but q2 holds just one.
      assertEquals(Arrays.asList("r1 f:q2@10=b10"), cells(t.get(new Get(b("r1")).addColumn(F, Q2).setMaxVersions())));
      // One Result per Get in request order, with an empty Result for the missing row nope.
      Result[] many = t.get(Arrays.asList(new Get(b("r7")), new Get(b("nope")), new Get(b("r2")).addColumn(b("g"), Q)));
      assertEquals(Arrays.asList("r7 f:q@10=v7", "r7 g:q@10=g7", "r2 g:q@10=g2"), cells(many));
      assertTrue(many[1].isEmpty());
      assertTrue(t.exists(new Get(b("r3"))));
      // With a column given, exists checks that column only, and r3 has no f:q2.
      assertFalse(t.exists(new Get(b("r3")).addColumn(F, Q2)));

      // scans: start/stop across the tablet boundary r5, a family, caching and batch
      assertEquals(Arrays.asList("r4 g:q@10=g4", "r5 g:q@10=g5", "r6 g:q@10=g6"),
          scan(t, new Scan(b("r4"), b("r7")).addFamily(b("g")).setCaching(1)));
      // setBatch(1) caps each Result at one cell, so two rows of two cells give four Results.
      List<Result> parts = new ArrayList<Result>();
      try (ResultScanner sc = t.getScanner(new Scan(b("r1"), b("r3")).setBatch(1))) {
        for (Result r : sc) parts.add(r);
      }
      assertEquals(Arrays.asList("r1 f:q@30=a30", "r1 f:q2@10=b10", "r2 f:q@10=v2", "r2 g:q@10=g2"),
          cells(parts.toArray(new Result[0])));
      assertEquals(4, parts.size());
      try (ResultScanner sc = t.getScanner(new Scan(b("r1"), b("r2")))) {   // next(n) when exhausted: no rows
        // r1 is the only row in [r1,r2).
        assertEquals(1, sc.next(5).length);
        assertEquals(0, sc.next(5).length);
      }

      // a TTL set on the family hides the old cells from the open table; a new one shows
      HColumnDescriptor g = new HColumnDescriptor("g");
      // TTL of 3600 seconds; cells stamped 10 are far older than that and drop out.
      g.setTimeToLive(3600);
      c.getAdmin().modifyColumn(TableName.valueOf("/t/rw"), g);
      // A put without a timestamp gets the current time and so outlives the TTL.
      t.put(new Put(b("r2")).addColumn(b("g"), Q, b("fresh")));
      assertEquals(Arrays.asList("r2 g:q@now=fresh"), scan(t, new Scan().addFamily(b("g"))));
    }

    // autoflush off: puts wait in the buffer until flushCommits; another table sees them after
    try (HTable t = new HTable(conf, "/t/rw"); HTable other = new HTable(conf, "/t/rw")) {
      // Turns auto-flush off; the second argument asks for the buffer to be cleared when a flush
      // fails.
      t.setAutoFlush(false, true);
      t.put(new Put(b("r9")).addColumn(F, Q, b("buffered")));
      // other is a separate HTable and sees nothing before the flush.
      assertTrue(other.get(new Get(b("r9"))).isEmpty());
      t.flushCommits();
      assertEquals(Arrays.asList("r9 f:q@now=buffered"), cells(other.get(new Get(b("r9")))));
    }
  }

  @Test
  public void deletes() throws Exception {
    createTable("/t/del", null, "f");
    try (Connection c = ConnectionFactory.createConnection(conf); Admin admin = c.getAdmin();
         Table t = c.getTable(TableName.valueOf("/t/del"))) {
      HColumnDescriptor f = new HColumnDescriptor("f");
      // Five versions, so all four timestamps written per cell are kept before the deletes.
      f.setMaxVersions(5);
      admin.modifyColumn(TableName.valueOf("/t/del"), f);
      // Rows a, b and c each get q=rowN and q2=xN at times 1 to 4.
      for (String row : new String[] { "a", "b", "c" })
        for (long ts = 1; ts <= 4; ts++)
          t.put(new Put(b(row)).addColumn(F, Q, ts, b(row + ts)).addColumn(F, Q2, ts, b("x" + ts)));
      t.delete(new Delete(b("a")).addColumn(F, Q));              // latest version of a column
      t.delete(new Delete(b("a")).addColumn(F, Q, 2));           // one version
      t.delete(new Delete(b("a")).addColumns(F, Q2, 3));         // a column up to a time
      t.delete(new Delete(b("b")).addFamily(F, 2));              // a family up to a time
      t.delete(new Delete(b("b")).addFamilyVersion(F, 4));       // one version of each column
      t.delete(new Delete(b("c")));                              // the row
      // Trace: a's q loses 4 (latest) and 2, leaving 3 and 1; a's q2 loses all versions up to 3,
      // leaving 4; b loses times 1 and 2 of every column and then 4, leaving 3 in q and q2; c has
      // nothing left.
      assertEquals(Arrays.asList("a f:q@3=a3", "a f:q@1=a1", "a f:q2@4=x4", "b f:q@3=b3", "b f:q2@3=x3"),
          scan(t, new Scan().setMaxVersions()));
      // a put older than a row delete stays hidden; a newer one shows
      t.put(new Put(b("c")).addColumn(F, Q, 3, b("old")).addColumn(F, Q2, b("new")));
      // q was written at 3, older than the row delete, so only the q2 cell stamped with the
      // current time is returned.
      assertEquals(Arrays.asList("c f:q2@now=new"), cells(t.get(new Get(b("c")))));
    }
  }

  @Test
  public void errors() throws Exception {
    createTable("/t/err", null, "f");
    try (HTable t = new HTable(conf, "/t/err")) {
      try {
        // A get on a family the table lacks raises NoSuchColumnFamilyException directly.
        t.get(new Get(b("r")).addFamily(b("nofamily")));
        fail("get on a missing family");
      } catch (NoSuchColumnFamilyException expected) {
      }
      try {
        t.put(new Put(b("r")).addColumn(b("nofamily"), Q, b("v")));
        fail("put on a missing family");
      } catch (java.io.IOException e) {   // HTableImpl11.put wraps it
        assertTrue(e.getCause() instanceof NoSuchColumnFamilyException);
      }
    }
    try {
      // The get on /t/missing raises TableNotFoundException.
      new HTable(conf, "/t/missing").get(new Get(b("r")));
      fail("opened a missing table");
    } catch (TableNotFoundException expected) {
    }
    try (HBaseAdmin admin = new HBaseAdmin(conf)) {
      // /t/err was created above, so this create fails.
      admin.createTable(new HTableDescriptor(TableName.valueOf("/t/err")));
      fail("created an existing table");
    } catch (TableExistsException expected) {
    }
  }

  /** TestDeletes writes in child JVMs; a table opened here before sees each change. */
  @Test
  public void testDeletesAcrossProcesses() throws Exception {
    // The init stage builds /t/td in a child JVM; the child's output is the failure message if it
    // exits nonzero.
    StandInTest.Run run = runMain(TestDeletes.class, "/t/td", "init");
    assertEquals(run.out, 0, run.exitCode);
    try (HBaseAdmin admin = new HBaseAdmin(conf); HTable t = new HTable(conf, "/t/td")) {
      // After init, fam1 keeps 5 versions and the table holds 150 cells.
      assertEquals(5, admin.getTableDescriptor(TableName.valueOf("/t/td")).getFamily(b("fam1")).getMaxVersions());
      assertEquals(150, scan(t, new Scan().setMaxVersions()).size());
      run = runMain(TestDeletes.class, "/t/td", "delete");
      // The delete stage is judged by its Done. output, not its exit code.
      assertTrue(run.out, run.out.contains("Done."));
      Scan row0 = new Scan(b("row0"), b("row1")).setMaxVersions();
      // row0 after the deletes, newest first within each column; "now" marks cells the child
      // stamped with the current time.
      assertEquals(Arrays.asList("row0 fam0:col0@now=row0-fam0col0vCurrentTime2",
          "row0 fam0:col0@now=row0-fam0col0vCurrentTime", "row0 fam0:col0@3=row0-fam0col0v3",
          "row0 fam0:col0@2=row0-fam0col0v2", "row0 fam0:col1@3=row0-fam0col1v3", "row0 fam0:col1@2=row0-fam0col1v2",
          "row0 fam0:col1@1=row0-fam0col1v1", "row0 fam0:col1@0=row0-fam0col1v0",
          "row0 fam2:col0@now=row0-fam2col0vCurrentTime", "row0 fam2:col1@now=row0-fam2col1vCurrentTime"),
          scan(t, row0));
      // Every cell of row1 is gone.
      assertTrue(t.get(new Get(b("row1"))).isEmpty());
      assertEquals(Arrays.asList("row2 fam1:col1@now=row2-fam1col1vCurrentTime", "row2 fam1:col1@6=-mutated-value11",
          "row2 fam1:col1@2=row2-fam1col1v2", "row2 fam1:col1@1=row2-fam1col1v1"),
          cells(t.get(new Get(b("row2")).addColumn(b("fam1"), b("col1")).setMaxVersions())));
      // fam0:col0 of row3 is read as an 8-byte long.
      assertEquals(1002L, Bytes.toLong(t.get(new Get(b("row3")).addColumn(b("fam0"), b("col0"))).value()));
      run = runMain(TestDeletes.class, "/t/td", "colop");
      assertTrue(run.out, run.out.contains("Done."));
      // After colop nothing is left in row0, and the whole table holds 87 cells.
      assertTrue(scan(t, row0).isEmpty());
      assertEquals(87, scan(t, new Scan().setMaxVersions()).size());
    }
  }
}
