/*
 * Checks connection behaviour through three tests on StandInTest tables. The first test creates,
 * inspects and disables a table through a factory connection used as an HConnection. It then
 * checks what a managed connection from HConnectionManager refuses, and runs
 * HConnectionManager.execute. The second shows that a BufferedMutator holds writes until flush,
 * close or a full buffer. The third deletes a family and then the table under buffered writes, and
 * checks that each failed batch reaches the listener with its rows and causes.
 */
package com.galvitor.fs.hbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.BufferedMutator;
import org.apache.hadoop.hbase.client.BufferedMutatorParams;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.NeedUnmanagedConnectionException;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.RetriesExhaustedWithDetailsException;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.regionserver.NoSuchColumnFamilyException;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

import com.galvitor.fs.MapRHTable;

/** L7: connections (ConnectionFactory, HConnectionManager) and the buffered mutator with its listener. */
public class ConnectionTest extends StandInTest {
  private static final byte[] F = Bytes.toBytes("f"), G = Bytes.toBytes("g"), Q = Bytes.toBytes("q");

  /**
   * Row keys are zero-padded to four digits, so i = 7 gives row0007 and every key sorts
   * numerically.
   */
  private static Put put(byte[] family, int i) {
    return new Put(Bytes.toBytes(String.format("row%04d", i))).addColumn(family, Q, Bytes.toBytes("v" + i));
  }

  /**
   * Counts rows, not cells, using a fresh table and scanner on each call, so it sees only writes
   * that have reached the table.
   */
  private static int count(Connection c, String path) throws Exception {
    int n = 0;
    try (Table t = c.getTable(TableName.valueOf(path)); ResultScanner s = t.getScanner(new Scan())) {
      for (Result r : s)
        n++;
    }
    return n;
  }

  @Test
  public void connectionTablesAndAdmin() throws Exception {
    TableName tn = TableName.valueOf("conntab");   // a plain name: a table in the home folder
    Connection c = ConnectionFactory.createConnection(conf);
    try (Admin admin = c.getAdmin()) {
      HTableDescriptor d = new HTableDescriptor(tn);
      d.addFamily(new HColumnDescriptor(F).setMaxVersions(2));
      // The split key m gives the start keys "[, m]" checked below.
      admin.createTable(d, new byte[][] { Bytes.toBytes("m") });
      assertTrue(admin.tableExists(tn));
    }
    // The cast relies on the factory connection also implementing HConnection.
    HConnection hc = (HConnection) c;
    assertTrue(hc.isTableEnabled(tn) && hc.isTableAvailable(tn) && !hc.isTableDisabled(tn));
    assertTrue(Arrays.asList(hc.listTableNames()).contains(tn));
    assertEquals(2, hc.getHTableDescriptor(tn).getFamily(F).getMaxVersions());
    try (Table t = c.getTable(tn)) {
      t.put(put(F, 7));
      assertEquals("v7", Bytes.toString(t.get(new Get(Bytes.toBytes("row0007"))).getValue(F, Q)));
    }
    try (RegionLocator rl = c.getRegionLocator(tn)) {
      assertEquals("[, m]", Arrays.toString(Arrays.stream(rl.getStartKeys()).map(Bytes::toString).toArray()));
    }
    try (Admin admin = c.getAdmin()) {
      admin.disableTable(tn);
    }
    assertTrue(hc.isTableDisabled(tn) && !hc.isTableEnabled(tn));
    // The managed-connection checks that follow do not use this closed connection.
    c.close();
    assertTrue(c.isClosed());

    // a managed connection (HConnectionManager) hands out tables without a pool only, and no Admin
    HConnection managed = HConnectionManager.getConnection(conf);
    // The pool exists only to be refused by getTable(tn, pool); it is shut down in finally.
    ExecutorService pool = Executors.newSingleThreadExecutor();
    try {
      assertNotNull(managed.getTable(tn));
      try {
        managed.getTable(tn, pool);
        fail("managed connection gave a table with a pool");
      } catch (NeedUnmanagedConnectionException expected) {
      }
      try {
        managed.getAdmin();
        fail("managed connection gave an Admin");
      } catch (NeedUnmanagedConnectionException expected) {
      }
    } finally {
      managed.close();
      pool.shutdown();
    }
    // HConnectionManager.execute runs the connectable on a connection for its configuration
    int families = HConnectionManager.execute(new org.apache.hadoop.hbase.client.HConnectable<Integer>(conf) {
      @Override
      public Integer connect(HConnection connection) throws java.io.IOException {
        return connection.getHTableDescriptor(tn).getFamilies().size();
      }
    });
    assertEquals(1, families);
  }

  @Test
  public void bufferedPutsLandOnFlush() throws Exception {
    createTable("/t/bm", null, "f");
    try (Connection c = ConnectionFactory.createConnection(conf)) {
      List<Exception> failures = new ArrayList<>();
      BufferedMutatorParams params = new BufferedMutatorParams(TableName.valueOf("/t/bm"))
          .writeBufferSize(64L << 20).listener((e, m) -> failures.add(e));
      BufferedMutator bm = c.getBufferedMutator(params);
      assertEquals(64L << 20, bm.getWriteBufferSize());
      assertEquals("/t/bm", bm.getName().getAliasAsString());
      for (int i = 0; i < 1000; i++)
        bm.mutate(put(F, i));
      assertEquals(0, count(c, "/t/bm"));           // still buffered
      bm.flush();
      assertEquals(1000, count(c, "/t/bm"));
      bm.mutate(new Delete(Bytes.toBytes("row0003")));
      // One buffered delete and one buffered put leave the count at 1000 after close, with row0003
      // removed and row1000 added.
      bm.mutate(put(F, 1000));
      bm.close();                                   // close flushes too
      assertEquals(1000, count(c, "/t/bm"));
      try (Table t = c.getTable(TableName.valueOf("/t/bm"))) {
        assertFalse(t.exists(new Get(Bytes.toBytes("row0003"))));
        assertTrue(t.exists(new Get(Bytes.toBytes("row1000"))));
      }
      assertTrue(failures.isEmpty());

      // a small write buffer sends the puts while mutating
      BufferedMutator small = c.getBufferedMutator(
          new BufferedMutatorParams(TableName.valueOf("/t/bm")).writeBufferSize(1000));
      for (int i = 2000; i < 2100; i++)
        small.mutate(put(F, i));
      assertTrue(count(c, "/t/bm") > 1000);
      small.close();
      // 1000 rows from the first mutator plus the 100 rows from 2000 to 2099.
      assertEquals(1100, count(c, "/t/bm"));
    }
  }

  @Test
  public void failedBufferedPutsReachTheListener() throws Exception {
    createTable("/t/bmfail", null, "f", "g");
    Configuration quick = new Configuration(conf);
    quick.setLong(MapRHTable.RETRY_KEY, 100);     // do not wait 2 s for a deleted table to come back
    TableName tn = TableName.valueOf("/t/bmfail");
    try (Connection c = ConnectionFactory.createConnection(quick); Admin admin = c.getAdmin()) {
      List<RetriesExhaustedWithDetailsException> seen = new ArrayList<>();
      // Failures are added under seen's lock, and seen is read only after close.
      BufferedMutator bm = c.getBufferedMutator(new BufferedMutatorParams(tn).listener((e, m) -> {
        synchronized (seen) {
          seen.add(e);
        }
      }));
      // a family deleted after the puts were buffered: only its puts fail
      for (int i = 0; i < 10; i++)
        bm.mutate(Arrays.asList(put(F, i), put(G, i)));
      // Deleting g after buffering makes the ten g puts fail while the ten f puts land, which the
      // count of 10 confirms.
      admin.deleteColumn(tn, G);
      bm.flush();
      // the table deleted before close: every buffered put fails
      for (int i = 10; i < 15; i++)
        bm.mutate(put(F, i));
      // Rows 10 to 14 are still buffered under the default buffer size, so the count is still 10.
      assertEquals(10, count(c, "/t/bmfail"));
      admin.disableTable(tn);
      admin.deleteTable(tn);
      bm.close();                                   // waits for the listener

      // The listener is called twice, in order: the family failures from flush, then the table
      // failures from close.
      assertEquals(2, seen.size());
      RetriesExhaustedWithDetailsException family = seen.get(0), table = seen.get(1);
      assertEquals(10, family.getNumExceptions());
      for (int i = 0; i < 10; i++) {
        // Each failed put holds only family g, so the first key of its family map identifies it.
        assertArrayEquals(G, ((Put) family.getRow(i)).getFamilyCellMap().firstKey());
        assertTrue(family.getCause(i).toString(), family.getCause(i) instanceof NoSuchColumnFamilyException);
      }
      assertEquals(5, table.getNumExceptions());
      // The five failures from close start at row0010, the first row buffered after the flush.
      assertEquals("row0010", Bytes.toString(table.getRow(0).getRow()));
      assertTrue(table.getCause(4) instanceof FileNotFoundException);
    }
  }
}
