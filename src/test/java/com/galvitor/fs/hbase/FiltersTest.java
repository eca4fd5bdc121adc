/*
 * Checks that filters attached to scans and gets reach the server and come back with the same rows
 * and cells an HBase region server gives. The class setup builds two tables once: one with
 * versioned cells in families a and b, and one with two long values. Every test then only reads
 * them. Each Result is turned into a compact row{family:qualifier=value} string, so a whole scan
 * compares as one string. Other tests cover gets with filters, a filter class the server cannot
 * rebuild, and the printed output of FilterSerializer's constant generator.
 */
package com.galvitor.fs.hbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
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
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.filter.*;
import org.apache.hadoop.hbase.filter.CompareFilter.CompareOp;
import org.apache.hadoop.hbase.filter.MultiRowRangeFilter.RowRange;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.junit.BeforeClass;
import org.junit.Test;

/** L4 (filters on scans and gets, sent by FilterSerializer, applied by the stand-in server) and P10. */
public class FiltersTest extends StandInTest {
  /**
   * Table path used by every scan here. The second table is this path with "2" appended.
   */
  static final String T = "/tables/filters";
  // the rows in full, as a scan without filter (1 version) shows them
  static final String AA1 = "aa1{a:c1=rose a:c2=5 b:c1=x}", AA2 = "aa2{a:c1=blue a:c3=z}",
      AB1 = "ab1{a:c1=green b:c2=y}", B1 = "b1{a:c2=red}", C1 = "c1{a:c1=redish a:c2=q}";

  /**
   * Runs once before any test. The expected strings assume exactly this data, so both tables must
   * exist and be filled before the first scan. Family a keeps three versions so aa1 a:c1 can hold
   * both its timestamp 10 and timestamp 20 values; b keeps the default.
   */
  @BeforeClass
  public static void data() throws Exception {
    try (Connection c = ConnectionFactory.createConnection(conf); Admin admin = c.getAdmin()) {
      HTableDescriptor d = new HTableDescriptor(TableName.valueOf(T));
      d.addFamily(new HColumnDescriptor("a").setMaxVersions(3));
      d.addFamily(new HColumnDescriptor("b"));
      admin.createTable(d);
      // The second table has the single family n and holds one row, used only by the
      // LongComparator get.
      d = new HTableDescriptor(TableName.valueOf(T + "2"));
      d.addFamily(new HColumnDescriptor("n"));
      admin.createTable(d);
    }
    // row, family:qualifier, timestamp, value; aa1 a:c1 has two versions (newest "rose")
    String[] cells = {"aa1 a:c1 10 red", "aa1 a:c1 20 rose", "aa1 a:c2 10 5", "aa1 b:c1 10 x", "aa2 a:c1 20 blue",
        "aa2 a:c3 10 z", "ab1 a:c1 10 green", "ab1 b:c2 30 y", "b1 a:c2 10 red", "c1 a:c1 30 redish", "c1 a:c2 10 q"};
    try (Table t = new HTable(conf, T)) {
      for (String s : cells) {
        // Splitting on a space or a colon turns "aa1 a:c1 10 red" into row aa1, family a,
        // qualifier c1, timestamp 10 and value red. A value here can therefore contain neither
        // character.
        String[] f = s.split("[ :]");
        // Explicit timestamps fix the version order, so "rose" at 20 is newer than "red" at 10
        // whatever order the puts run in.
        t.put(new Put(Bytes.toBytes(f[0])).addColumn(Bytes.toBytes(f[1]), Bytes.toBytes(f[2]), Long.parseLong(f[3]),
            Bytes.toBytes(f[4])));
      }
    }
    try (Table t = new HTable(conf, T + "2")) {
      // Bytes.toBytes(long) stores 3 and 7 as eight-byte big-endian values, the encoding
      // LongComparator reads.
      t.put(new Put(Bytes.toBytes("r")).addColumn(Bytes.toBytes("n"), Bytes.toBytes("x"), Bytes.toBytes(3L))
          .addColumn(Bytes.toBytes("n"), Bytes.toBytes("y"), Bytes.toBytes(7L)));
    }
  }

  static byte[] b(String s) { return Bytes.toBytes(s); }

  /**
   * Formats a Result as row{family:qualifier=value ...} in rawCells order, which is the order the
   * expected strings are written in. Values go through toStringBinary, so non-printable bytes
   * appear as \xNN escapes, as the KeyOnlyFilter and LongComparator cases expect.
   */
  static String show(Result r) {
    StringBuilder sb = new StringBuilder(Bytes.toString(r.getRow())).append('{');
    // A space goes before every cell but the first, because the builder ends with '{' only before
    // the first cell is appended.
    for (Cell c : r.rawCells())
      sb.append(sb.charAt(sb.length() - 1) == '{' ? "" : " ").append(Bytes.toString(CellUtil.cloneFamily(c)))
          .append(':').append(Bytes.toString(CellUtil.cloneQualifier(c))).append('=')
          .append(Bytes.toStringBinary(CellUtil.cloneValue(c)));
    return sb.append('}').toString();
  }

  /**
   * Runs one full-table scan with the given filter and default settings, so one version per
   * column. It joins the formatted rows with single spaces; a scan with no rows yields the empty
   * string.
   */
  static String scan(Table t, Filter f) throws IOException {
    Scan s = new Scan();
    s.setFilter(f);
    List<String> rows = new ArrayList<>();
    try (ResultScanner rs = t.getScanner(s)) {
      for (Result r : rs) rows.add(show(r));
    }
    return String.join(" ", rows);
  }

  /**
   * Sets both flags on the filter passed in and returns that same object, so a configured filter
   * fits inline in the case array. With filterIfMissing false, a row lacking the column passes.
   * With latestVersionOnly false, older versions of the column are tested too, which is how aa1
   * matches "red".
   */
  static SingleColumnValueFilter scvf(SingleColumnValueFilter f, boolean ifMissing, boolean latestOnly) {
    f.setFilterIfMissing(ifMissing);
    f.setLatestVersionOnly(latestOnly);
    return f;
  }

  /** One scan per filter type and comparator, each against what an HBase 1.2 region server returns. */
  @Test
  public void scansGiveWhatHBaseGives() throws Exception {
    // Filters and expected strings alternate and are read in pairs below. BitComparator with mask
    // {2} matches only one-byte values that have that bit set; among the one-byte values 5, x, y,
    // z and q, only z does. KeyOnlyFilter(true) replaces a value with its length as four bytes, so
    // "red" becomes \x00\x00\x00\x03. DependentColumnFilter keeps the cells that share a timestamp
    // with a:c1. aa1's c1 versions are at 20 and 10, so its cells at 10 stay, while aa2's a:c3 at
    // 10 goes because aa2's c1 exists only at 20.
    Object[] cases = {
        new RowFilter(CompareOp.EQUAL, new BinaryComparator(b("aa2"))), AA2,
        new RowFilter(CompareOp.LESS, new BinaryComparator(b("ab1"))), AA1 + " " + AA2,
        new RowFilter(CompareOp.EQUAL, new BinaryPrefixComparator(b("a"))), AA1 + " " + AA2 + " " + AB1,
        new RowFilter(CompareOp.EQUAL, new RegexStringComparator("^a.1$")), AA1 + " " + AB1,
        new RowFilter(CompareOp.EQUAL, new SubstringComparator("B")), AB1 + " " + B1,   // case-insensitive
        new FamilyFilter(CompareOp.EQUAL, new BinaryComparator(b("b"))), "aa1{b:c1=x} ab1{b:c2=y}",
        new QualifierFilter(CompareOp.GREATER_OR_EQUAL, new BinaryComparator(b("c2"))),
        "aa1{a:c2=5} aa2{a:c3=z} ab1{b:c2=y} b1{a:c2=red} c1{a:c2=q}",
        // the filter sees older versions before versions are counted: aa1's older "red" comes back
        new ValueFilter(CompareOp.EQUAL, new BinaryPrefixComparator(b("red"))), "aa1{a:c1=red} " + B1 + " c1{a:c1=redish}",
        new ValueFilter(CompareOp.EQUAL, new BitComparator(new byte[] {2}, BitComparator.BitwiseOp.AND)), "aa2{a:c3=z}",
        new FilterList(FilterList.Operator.MUST_PASS_ONE, new PrefixFilter(b("b")),
            new ValueFilter(CompareOp.EQUAL, new NullComparator())), B1,
        new ColumnPrefixFilter(b("c1")), "aa1{a:c1=rose b:c1=x} aa2{a:c1=blue} ab1{a:c1=green} c1{a:c1=redish}",
        new MultipleColumnPrefixFilter(new byte[][] {b("c3"), b("c1")}),
        "aa1{a:c1=rose b:c1=x} " + AA2 + " ab1{a:c1=green} c1{a:c1=redish}",
        new ColumnRangeFilter(b("c1"), false, b("c3"), false), "aa1{a:c2=5} ab1{b:c2=y} b1{a:c2=red} c1{a:c2=q}",
        new ColumnPaginationFilter(1, 1), "aa1{a:c2=5} aa2{a:c3=z} ab1{b:c2=y} c1{a:c2=q}",
        // past its limit it closes the family it tripped in (DONE_SCAN) for the rest of the scan: b from aa1 on
        new ColumnCountGetFilter(2), "aa1{a:c1=rose a:c2=5} " + AA2 + " ab1{a:c1=green} " + B1 + " " + C1,
        scvf(new SingleColumnValueFilter(b("a"), b("c1"), CompareOp.EQUAL, new RegexStringComparator("^r")), false, true),
        AA1 + " " + B1 + " " + C1,
        scvf(new SingleColumnValueFilter(b("a"), b("c1"), CompareOp.EQUAL, new RegexStringComparator("^r")), true, true),
        AA1 + " " + C1,
        scvf(new SingleColumnValueFilter(b("a"), b("c1"), CompareOp.EQUAL, new BinaryComparator(b("red"))), true, false),
        AA1,
        new SingleColumnValueExcludeFilter(b("a"), b("c1"), CompareOp.EQUAL, new BinaryComparator(b("blue"))),
        "aa2{a:c3=z} " + B1,
        new DependentColumnFilter(b("a"), b("c1")), AA1 + " aa2{a:c1=blue} ab1{a:c1=green} c1{a:c1=redish}",
        new TimestampsFilter(Arrays.asList(10L)), "aa1{a:c1=red a:c2=5 b:c1=x} aa2{a:c3=z} ab1{a:c1=green} " + B1 + " c1{a:c2=q}",
        new FilterList(new PrefixFilter(b("c")), new KeyOnlyFilter()), "c1{a:c1= a:c2=}",
        new FilterList(new PrefixFilter(b("b")), new KeyOnlyFilter(true)), "b1{a:c2=\\x00\\x00\\x00\\x03}",
        new FirstKeyOnlyFilter(), "aa1{a:c1=rose} aa2{a:c1=blue} ab1{a:c1=green} " + B1 + " c1{a:c1=redish}",
        new FuzzyRowFilter(Arrays.asList(new Pair<>(b("?a?"), new byte[] {1, 0, 1}))), AA1 + " " + AA2,
        new InclusiveStopFilter(b("ab1")), AA1 + " " + AA2 + " " + AB1,
        new PageFilter(2), AA1 + " " + AA2,
        new PrefixFilter(b("a")), AA1 + " " + AA2 + " " + AB1,
        new RandomRowFilter(1f), AA1 + " " + AA2 + " " + AB1 + " " + B1 + " " + C1,
        new FilterList(FilterList.Operator.MUST_PASS_ALL, new PrefixFilter(b("a")),
            new ValueFilter(CompareOp.EQUAL, new SubstringComparator("e"))),
        "aa1{a:c1=rose} aa2{a:c1=blue} ab1{a:c1=green}",
        new FilterList(FilterList.Operator.MUST_PASS_ONE, new QualifierFilter(CompareOp.EQUAL, new BinaryComparator(b("c3"))),
            new ValueFilter(CompareOp.EQUAL, new BinaryComparator(b("q")))), "aa2{a:c3=z} c1{a:c2=q}",
        new FilterList(FilterList.Operator.MUST_PASS_ONE, new FilterList(new PrefixFilter(b("a")),
            new QualifierFilter(CompareOp.EQUAL, new BinaryComparator(b("c3")))),
            new RowFilter(CompareOp.EQUAL, new BinaryComparator(b("c1")))), "aa2{a:c3=z} " + C1,
        // a row goes when any cell fails the inner filter
        new SkipFilter(new ValueFilter(CompareOp.NOT_EQUAL, new BinaryComparator(b("x")))),
        AA2 + " " + AB1 + " " + B1 + " " + C1,
        // ends the scan at the first row / cell the inner filter refuses (the part of the row before it stays)
        new WhileMatchFilter(new RowFilter(CompareOp.NOT_EQUAL, new BinaryComparator(b("ab1")))), AA1 + " " + AA2,
        new WhileMatchFilter(new ValueFilter(CompareOp.NOT_EQUAL, new BinaryComparator(b("x")))), "aa1{a:c1=rose a:c2=5}",
        // not one of FilterSerializer's ids: sent by class name, rebuilt with its parseFrom
        new MultiRowRangeFilter(Arrays.asList(new RowRange("aa2", true, "ab1", true), new RowRange("c", true, "d", false))),
        AA2 + " " + AB1 + " " + C1,
    };
    // Mismatches are collected instead of asserted one at a time, so a single run reports every
    // failing filter.
    List<String> wrong = new ArrayList<>();
    try (Table t = new HTable(conf, T)) {
      // Index i is always a filter and i + 1 its expected string, so the array length must stay
      // even.
      for (int i = 0; i < cases.length; i += 2) {
        // Versions are counted after the filter. With the "red" prefix, aa1's newest value "rose"
        // is refused, so the older "red" becomes the one version returned. With the MUST_PASS_ALL
        // substring "e" filter, "rose" passes and uses up the single version, which hides "red".
        String got = scan(t, (Filter) cases[i]);
        if (!got.equals(cases[i + 1])) wrong.add(cases[i] + "\n  expected " + cases[i + 1] + "\n  got      " + got);
      }
    }
    // The message lists every mismatch, each with its filter, expected rows and actual rows.
    assertTrue(String.join("\n", wrong), wrong.isEmpty());
  }

  /** Gets with a filter: the filter sees all versions, limits columns, empties the row; a comparator by class name. */
  @Test
  public void getsWithFilter() throws Exception {
    try (Table t = new HTable(conf, T)) {
      // On a get, the column count limit keeps aa1's first two columns, a:c1 and a:c2, and drops
      // b:c1.
      assertEquals("aa1{a:c1=rose a:c2=5}", show(t.get(new Get(b("aa1")).setFilter(new ColumnCountGetFilter(2)))));
      // Three versions are requested and the regex ^r matches both aa1 a:c1 values, which come
      // back newest first.
      Get g = new Get(b("aa1")).setMaxVersions(3).setFilter(new ValueFilter(CompareOp.EQUAL, new RegexStringComparator("^r")));
      assertEquals("aa1{a:c1=rose a:c1=red}", show(t.get(g)));
      // PrefixFilter tests the row key, and ab1 does not start with b, so the whole row is
      // filtered out and the Result is empty.
      assertTrue(t.get(new Get(b("ab1")).setFilter(new PrefixFilter(b("b")))).isEmpty());
    }
    try (Table t = new HTable(conf, T + "2")) {   // LongComparator is not one of FilterSerializer's ids
      // Of x=3 and y=7, only y passes the GREATER test against 5; show prints its eight bytes
      // escaped.
      Get g = new Get(b("r")).setFilter(new ValueFilter(CompareOp.GREATER, new LongComparator(5L)));
      assertEquals("r{n:y=\\x00\\x00\\x00\\x00\\x00\\x00\\x00\\x07}", show(t.get(g)));
    }
  }

  /** A filter class the server cannot rebuild (no static parseFrom) fails the scan, naming the class. */
  @Test
  public void unknownFilterClassFails() throws Exception {
    // This filter would pass every cell, so any failure can only come from sending it, not from
    // what it does to cells.
    Filter mine = new FilterBase() {
      @Override public ReturnCode filterKeyValue(Cell c) { return ReturnCode.INCLUDE; }
    };
    try (Table t = new HTable(conf, T)) {
      scan(t, mine);
      // Reached only if the scan returns normally.
      fail("scan with a filter lacking parseFrom succeeded");
    } catch (IOException e) {
      // The exception text must name this filter's class so the cause can be traced.
      assertTrue(e.toString(), e.toString().contains(mine.getClass().getName()));
    }
  }

  /** P10: the constant generator prints each filter constant (the hash of its class name) and the switch skeletons. */
  @Test
  public void filterSerializerMainPrintsConstants() throws Exception {
    // System.out is swapped for a UTF-8 buffer and restored in finally, so later tests print
    // normally even if main throws.
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true, "UTF-8"));
    try {
      FilterSerializer.main(new String[0]);
    } finally {
      System.setOut(old);
    }
    String s = out.toString("UTF-8");
    // %-32s left-aligns the name in a 32-character field and 0x%08x prints the constant as eight
    // hex digits. The printed line must match this layout character for character.
    assertTrue(s, s.contains(String.format("public static final int k%-32s= 0x%08x;", "PrefixFilter",
        FilterSerializer.kPrefixFilter)));
    assertTrue(s, s.contains(String.format("k%-32s= 0x%08x;", "SubstringComparator", FilterSerializer.kSubstringComparator)));
    // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
    // number of occurrences: exactly two switch headers.
    assertEquals(s, 2, s.split("switch \\(classname.hashCode\\(\\)\\) \\{", -1).length - 1);
    // Counted the same way, the lines ending in break, less two, must number 29.
    assertEquals(s, 29, s.split("  break;\n", -1).length - 1 - 2);
  }
}
