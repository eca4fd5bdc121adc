package com.galvitor.fs.hbase;

import static org.apache.hadoop.hbase.filter.CompareFilter.CompareOp.*;
import static org.junit.Assert.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Append;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Increment;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Row;
import org.apache.hadoop.hbase.client.RowMutations;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.filter.CompareFilter.CompareOp;
import org.apache.hadoop.hbase.regionserver.NoSuchColumnFamilyException;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

import com.galvitor.fs.hbase.test.TestAtomicOps;

/** Atomic operations (job L5, programs P11-P13, P16): check-and-mutate, increment, append, mutateRow, batch. */
public class AtomicOpsTest extends StandInTest {

  private static byte[] b(String s) { return Bytes.toBytes(s); }

  private static final byte[] F = b("f"), G = b("g"), Q = b("q"), Q2 = b("q2"), R = b("r");

  /**
   * Shared by every test in the class, so each call to table() gets its own path (/atomic1,
   * /atomic2, ...) and no test sees another's rows.
   */
  private static int tables;

  /** A fresh table with families f and g; row r holds f:q=m, f:e="" and g:q=x. */
  private static Table table(Connection c) throws Exception {
    String path = "/atomic" + (++tables);
    createTable(path, null, "f", "g");
    Table t = c.getTable(TableName.valueOf(path));
    t.put(new Put(R).addColumn(F, Q, b("m")).addColumn(F, b("e"), new byte[0]).addColumn(G, Q, b("x")));
    return t;
  }

  /** "fam:qual=value" for each cell of the rows in the table. */
  private static List<String> content(Table t) throws IOException {
    List<String> l = new ArrayList<String>();
    // Scans the whole table, so cells come in scan order: row, then family, then qualifier.
    try (ResultScanner s = t.getScanner(new Scan())) {
      for (Result r : s)
        l.addAll(cells(r));
    }
    return l;
  }

  /**
   * Values go through toStringBinary, so 8-byte counters show as escaped bytes and are compared
   * against the same encoding of a long.
   */
  private static List<String> cells(Result r) {
    List<String> l = new ArrayList<String>();
    for (Cell c : r.rawCells())
      l.add(Bytes.toString(CellUtil.cloneRow(c)) + "/" + Bytes.toString(CellUtil.cloneFamily(c)) + ":"
          + Bytes.toString(CellUtil.cloneQualifier(c)) + "=" + Bytes.toStringBinary(CellUtil.cloneValue(c)));
    return l;
  }

  /**
   * Writes g:q2 on row r; its value names the call that wrote it, so a later read shows which
   * mutation was applied last.
   */
  private static Put mark(String v) { return new Put(R).addColumn(G, Q2, b(v)); }

  /**
   * Wraps one Put so it can be passed to checkAndMutate.
   */
  private static RowMutations rm(Put p) throws IOException {
    RowMutations rm = new RowMutations(p.getRow());
    rm.add(p);
    return rm;
  }

  /** Each CompareOp against f:q = "m": the comparison is "stored value OP given value", the mutation applies
   *  exactly when the call returns true; empty values compare as empty; an absent column never passes a
   *  value check. */
  @Test
  public void checkWithValue() throws Exception {
    try (Connection c = ConnectionFactory.createConnection(conf); Table t = table(c)) {
      Object[][] cases = {
          {EQUAL, "m", true}, {EQUAL, "n", false}, {NOT_EQUAL, "n", true}, {NOT_EQUAL, "m", false},
          {GREATER, "a", true}, {GREATER, "m", false}, {GREATER_OR_EQUAL, "m", true}, {GREATER_OR_EQUAL, "z", false},
          {LESS, "z", true}, {LESS, "m", false}, {LESS_OR_EQUAL, "m", true}, {LESS_OR_EQUAL, "a", false}};
      for (Object[] k : cases) {
        // Doubles as the assertion message and as the marker value, for example "GREATER/a".
        String v = k[0] + "/" + k[1];
        boolean ok = t.checkAndMutate(R, F, Q, (CompareOp) k[0], b((String) k[1]), rm(mark(v)));
        assertEquals(v, k[2], ok);
        Result r = t.get(new Get(R).addColumn(G, Q2));
        // The marker must hold this case's own value exactly when the call returned true, so a
        // stale marker from an earlier case does not count.
        assertEquals(v, ok, !r.isEmpty() && v.equals(Bytes.toString(r.getValue(G, Q2))));
      }
      // empty values compare as empty: stored "" equals given "", stored "m" does not, nor stored "" "m"...
      assertTrue(t.checkAndPut(R, F, b("e"), new byte[0], mark("e1")));
      assertFalse(t.checkAndPut(R, F, Q, new byte[0], mark("e2")));
      assertFalse(t.checkAndPut(R, F, b("e"), b("m"), mark("e3")));
      // ...and an absent column (qualifier, row) does not match a value, not even an empty one
      assertFalse(t.checkAndPut(R, F, b("absent"), new byte[0], mark("e4")));
      assertFalse(t.checkAndPut(b("norow"), F, Q, b("m"), new Put(b("norow")).addColumn(F, Q, b("v"))));
      assertFalse(t.checkAndMutate(R, F, b("absent"), NOT_EQUAL, b("m"), rm(mark("e5"))));
      // e1 is the only value written since the loop, because every later check failed.
      assertEquals("e1", Bytes.toString(t.get(new Get(R)).getValue(G, Q2)));
      // The failed check on a missing row must not create that row.
      assertFalse(t.exists(new Get(b("norow"))));
      // a delete checked by value: the newest version of another column goes
      t.put(new Put(R).addColumn(F, Q2, b("v")));
      assertTrue(t.checkAndDelete(R, G, Q, b("x"), new Delete(R).addColumn(F, Q2)));
      assertNull(t.get(new Get(R)).getValue(F, Q2));
      // A failed check must leave the whole row in place, not just the checked column.
      assertFalse(t.checkAndDelete(R, G, Q, b("y"), new Delete(R)));
      assertTrue(t.exists(new Get(R)));
    }
  }

  /** A null value checks existence only: EQUAL (and any ordering op) applies when the column is absent,
   *  NOT_EQUAL when it is present. A single-version delete of another column applies (HBase's rule). */
  @Test
  public void checkWithNullValue() throws Exception {
    try (Connection c = ConnectionFactory.createConnection(conf); Table t = table(c)) {
      assertFalse(t.checkAndMutate(R, F, Q, EQUAL, null, rm(mark("n1"))));
      assertTrue(t.checkAndMutate(R, F, Q, NOT_EQUAL, null, rm(mark("n2"))));
      // n1's check failed, so n2 is the only marker written so far.
      assertEquals("n2", Bytes.toString(t.get(new Get(R)).getValue(G, Q2)));
      assertFalse(t.checkAndMutate(R, F, b("absent"), NOT_EQUAL, null, rm(mark("n3"))));
      assertTrue(t.checkAndMutate(R, F, b("absent"), EQUAL, null, rm(mark("n4"))));
      assertTrue(t.checkAndMutate(R, F, b("absent"), GREATER, null, rm(mark("n5"))));
      // n3 failed while n4 and n5 passed, and n5 was written last.
      assertEquals("n5", Bytes.toString(t.get(new Get(R)).getValue(G, Q2)));
      // the present empty value is not null
      assertFalse(t.checkAndPut(R, F, b("e"), null, mark("n6")));
      // absent row: put, then a row delete checked the same way
      byte[] x = b("rx");
      // Row rx does not exist, so the null check passes and the put creates the row.
      assertTrue(t.checkAndPut(x, F, Q, null, new Put(x).addColumn(F, Q2, b("v"))));
      assertTrue(t.exists(new Get(x)));
      assertTrue(t.checkAndDelete(x, F, Q, null, new Delete(x)));
      assertFalse(t.exists(new Get(x)));
      // a newest-version delete of another column when the checked column is absent
      assertTrue(t.checkAndDelete(R, G, b("absent"), null, new Delete(R).addColumn(F, Q)));
      assertNull(t.get(new Get(R)).getValue(F, Q));
    }
  }

  /** The checks HTableImpl makes before the server: unknown family (checkAndPut/Delete throw, checkAndMutate
   *  returns false), empty family, empty qualifier, NO_OP, no mutations, a mutation of another row. */
  @Test
  public void checkErrors() throws Exception {
    try (Connection c = ConnectionFactory.createConnection(conf); Table t = table(c)) {
      // Snapshot used at the end to prove that none of the refused calls changed anything.
      List<String> before = content(t);
      byte[] fx = b("fx");
      // Each case runs with a null value (existence check) and with a real value, since both paths
      // must refuse an unknown family.
      for (byte[] value : new byte[][] {null, b("m")}) {
        try {
          t.checkAndPut(R, fx, Q, value, mark("x"));
          fail("checkAndPut on an unknown family");
        } catch (NoSuchColumnFamilyException expected) {
        }
        try {
          t.checkAndDelete(R, fx, Q, value, new Delete(R));
          fail("checkAndDelete on an unknown family");
        } catch (NoSuchColumnFamilyException expected) {
        }
        assertFalse(t.checkAndMutate(R, fx, Q, EQUAL, value, rm(mark("x"))));
      }
      assertFalse(t.checkAndMutate(R, HConstants.EMPTY_BYTE_ARRAY, Q, EQUAL, b("m"), rm(mark("x"))));
      assertFalse(t.checkAndMutate(R, F, HConstants.EMPTY_BYTE_ARRAY, EQUAL, b("m"), rm(mark("x"))));
      assertFalse(t.checkAndMutate(R, F, Q, NO_OP, b("m"), rm(mark("x"))));
      assertFalse(t.checkAndMutate(R, F, Q, EQUAL, b("m"), new RowMutations(R)));
      try {
        t.checkAndPut(R, F, Q, b("m"), new Put(b("other")).addColumn(F, Q, b("v")));
        fail("mutation of another row");
      } catch (DoNotRetryIOException expected) {
      }
      // Every refused call, whether it threw or returned false, left the table exactly as it was.
      assertEquals(before, content(t));
    }
  }

  /** checkAndMutate and mutateRow apply puts and deletes together: a family delete then a put into it; a
   *  mutation the server refuses (a Put for another table's uuid) leaves the row as it was. */
  @Test
  public void mutateRowAtomic() throws Exception {
    try (Connection c = ConnectionFactory.createConnection(conf); Table t = table(c)) {
      RowMutations rm = new RowMutations(R);
      // The family delete comes before the put into the same family; the put must survive it, as
      // shown by f:q2=p below.
      rm.add(new Delete(R).addFamily(F));
      rm.add(new Put(R).addColumn(F, Q2, b("p")));
      assertTrue(t.checkAndMutate(R, G, Q, EQUAL, b("x"), rm));
      assertEquals(Arrays.asList("r/f:q2=p", "r/g:q=x"), content(t));

      rm = new RowMutations(R);
      // addColumns (plural) removes every version of g:q, not just the newest one.
      rm.add(new Delete(R).addColumns(G, Q));
      rm.add(new Put(R).addColumn(F, Q, b("v")));
      t.mutateRow(rm);
      assertEquals(Arrays.asList("r/f:q=v", "r/f:q2=p"), content(t));

      rm = new RowMutations(R);
      rm.add(new Delete(R));
      Put foreign = new Put(R).addColumn(F, Q, b("w"));
      // The uuid differs from this table's, so the server refuses the whole RowMutations,
      // including the row delete added before it.
      foreign.setAttribute("MAPR_UUID", b("00000000-0000-0000-0000-000000000001"));
      rm.add(foreign);
      try {
        t.mutateRow(rm);
        fail("mutation for another table");
      } catch (IOException expected) {
      }
      // The refused batch left no partial effect: the row delete was not applied either.
      assertEquals(Arrays.asList("r/f:q=v", "r/f:q2=p"), content(t));
    }
  }

  /** Counters are 8-byte big-endian longs counting from 0; a value of another width fails naming the column
   *  and changes nothing. Appends add to the newest value (absent: the bytes appended) and return the new
   *  values when asked. */
  @Test
  public void incrementAndAppend() throws Exception {
    try (Connection c = ConnectionFactory.createConnection(conf); Table t = table(c)) {
      byte[] n = b("n");
      // An absent counter starts at 0, so the calls give 0+5=5 and 5-3=2, then 2+10=12 on f:n and
      // 0+7=7 on g:n.
      assertEquals(5, t.incrementColumnValue(R, F, n, 5));
      assertEquals(2, t.incrementColumnValue(R, F, n, -3));
      Result r = t.increment(new Increment(R).addColumn(F, n, 10).addColumn(G, n, 7));
      assertEquals(Arrays.asList("r/f:n=" + Bytes.toStringBinary(Bytes.toBytes(12L)),
          "r/g:n=" + Bytes.toStringBinary(Bytes.toBytes(7L))), cells(r));
      assertEquals(12, Bytes.toLong(t.get(new Get(R)).getValue(F, n)));
      try {
        // f:q holds the one-byte "m", so the whole increment fails, including the f:n part.
        t.increment(new Increment(R).addColumn(F, n, 1).addColumn(F, Q, 1));
        fail("increment of a 1-byte value");
      } catch (IOException e) {
        assertTrue(e.getMessage(), e.getMessage().contains("f:q"));
      }
      // f:n is still 12, which proves the failed increment changed nothing.
      assertEquals(12, Bytes.toLong(t.get(new Get(R)).getValue(F, n)));
      try {
        t.increment(new Increment(R));
        fail("increment without columns");
      } catch (IOException expected) {
      }

      r = t.append(new Append(R).add(F, Q, b("12")).add(F, b("new"), b("ab")));
      // "m" + "12" gives "m12", and the absent f:new takes "ab" as is; cells come in qualifier
      // order, so new sorts before q.
      assertEquals(Arrays.asList("r/f:new=ab", "r/f:q=m12"), cells(r));
      Append quiet = new Append(R).add(F, Q, b("3"));
      quiet.setReturnResults(false);
      // With return results off, append returns null even though the value is written.
      assertNull(t.append(quiet));
      // "m12" + "3" gives "m123".
      assertEquals("m123", Bytes.toString(t.get(new Get(R)).getValue(F, Q)));
      // two cells of one column and timestamp in one append: the later one is appended
      assertEquals(Arrays.asList("r/f:q=m1235"), cells(t.append(new Append(R).add(F, Q, b("4")).add(F, Q, b("5")))));
    }
  }

  /** batch of put, get, delete, increment and append: each result at its action's index. */
  @Test
  public void batchMix() throws Exception {
    try (Connection c = ConnectionFactory.createConnection(conf); Table t = table(c)) {
      byte[] s = b("s");
      List<Row> actions = Arrays.<Row>asList(
          new Append(R).add(F, Q, b("+")),
          new Put(s).addColumn(F, Q, b("put")),
          new Get(R).addColumn(G, Q),
          new Increment(R).addColumn(G, b("n"), 4),
          new Delete(R).addColumns(F, b("e")),
          new Get(b("absent")),
          new Get(R).addColumn(F, Q));   // a second get of one row has its own result
      Object[] results = t.batch(actions);
      // There is one result per action, at the same index as its action.
      assertEquals(7, results.length);
      assertEquals(Arrays.asList("r/f:q=m+"), cells((Result) results[0]));
      // Put, Delete and a Get of an absent row each yield an empty Result, not null.
      assertTrue(((Result) results[1]).isEmpty());
      assertEquals(Arrays.asList("r/g:q=x"), cells((Result) results[2]));
      assertEquals(4, Bytes.toLong(((Result) results[3]).getValue(G, b("n"))));
      assertTrue(((Result) results[4]).isEmpty());
      assertTrue(((Result) results[5]).isEmpty());
      // This second get sees "m+", so the append at index 0 was applied before this get ran.
      assertEquals(Arrays.asList("r/f:q=m+"), cells((Result) results[6]));
      // f:e is gone because of the addColumns delete, g:n is the new counter at 4, and row s holds
      // the put.
      assertEquals(Arrays.asList("r/f:q=m+", "r/g:n=" + Bytes.toStringBinary(Bytes.toBytes(4L)), "r/g:q=x",
          "s/f:q=put"), content(t));
    }
  }

  /** The check program comparing two tables: every test passes. */
  @Test
  public void testAtomicOpsProgram() throws Exception {
    Run run = runMain(TestAtomicOps.class, "/t/a1", "/t/a2");
    assertEquals(run.out, 0, run.exitCode);
    assertFalse(run.out, run.out.contains("Test Fail"));
    // split with limit -1 keeps trailing empty strings, so the count is still right when the
    // output ends with "Test Pass"; for "a Test Pass" it gives 2 parts, which is 1 match.
    assertEquals(run.out, 17, run.out.split("Test Pass", -1).length - 1);
  }
}
