/*
 * Creates three security policies, a volume under each and a table inside each volume, then checks
 * which puts and gets succeed for the user running the test. Setup goes through the command-line
 * interface, whose exit code must be 0 for every call; data goes through the ordinary HBase
 * client. A refusal is recognised by the text Permission denied in the exception message, which
 * for puts arrives as the cause of an InterruptedIOException.
 */
package com.galvitor.fs.hbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvitor.cli.MapRCli;
import com.galvitor.fs.MapRFileSystem;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

/** P17: the security policy of a table's volume governs its reads and writes (the cluster test's rules, without its sleeps). */
public class SecurityPolicyTest extends StandInTest {
  /**
   * The policies name the user running the JVM, so the checks hold for whoever runs the test.
   */
  private static final String ME = System.getProperty("user.name");
  private static final byte[] F = Bytes.toBytes("f"), Q = Bytes.toBytes("q"), ROW = Bytes.toBytes("r1");

  /**
   * Runs one CLI command on the file system from conf, printing to standard output, and fails the
   * test on any nonzero exit code.
   */
  private static void maprcli(String... args) throws Exception {
    assertEquals(0, new MapRCli((MapRFileSystem) FileSystem.get(conf), System.out).run(args));
  }

  /**
   * Creates an armed policy that allows tagging, with the given read and write access expressions.
   */
  private static void policy(String name, String readaces, String writeaces) throws Exception {
    maprcli("security", "policy", "create", "-name", name, "-allowtagging", "true", "-accesscontrol", "Armed",
        "-readaces", readaces, "-writeaces", writeaces);
  }

  /**
   * String.valueOf keeps a null message from throwing, so such an exception fails the assertion
   * with its own text in the message.
   */
  private static void refused(String what, IOException e) {
    assertTrue(what + ": " + e, String.valueOf(e.getMessage()).contains("Permission denied"));
  }

  @Test
  public void volumePolicyAllowsAndRefusesReadsAndWrites() throws Exception {
    // allow grants both kinds of access to this user and deny negates the user in both. readonly
    // uses the given read expression and negates the user for writes.
    policy("allow", "u:" + ME, "u:" + ME);
    policy("deny", "!u:" + ME, "!u:" + ME);
    policy("readonly", "p", "!u:" + ME);
    for (String v : new String[] { "allow", "deny", "readonly" }) {
      // Volume v<name> is mounted at /v<name> under the policy of the same name, and the table
      // sits inside it.
      maprcli("volume", "create", "-name", "v" + v, "-path", "/v" + v, "-securitypolicy", v);
      createTable("/v" + v + "/t", null, "f");
    }
    Put put = new Put(ROW).addColumn(F, Q, Bytes.toBytes("v"));
    try (Connection c = ConnectionFactory.createConnection(conf)) {
      Table allowed = c.getTable(TableName.valueOf("/vallow/t"));
      allowed.put(put);
      // Under allow, both the write and the read back succeed.
      assertEquals("v", Bytes.toString(allowed.get(new Get(ROW)).getValue(F, Q)));

      Table denied = c.getTable(TableName.valueOf("/vdeny/t"));
      try {
        denied.put(put);
        fail("put allowed");
      } catch (InterruptedIOException e) {
        // The cast expects the wrapped cause to be an IOException carrying the permission error.
        refused("put", (IOException) e.getCause());
      }
      try {
        denied.get(new Get(ROW));
        fail("get allowed");
      } catch (IOException e) {
        refused("get", e);
      }

      Table readOnly = c.getTable(TableName.valueOf("/vreadonly/t"));
      // The get succeeds but returns no data, since no put ever reached this table.
      assertNull(readOnly.get(new Get(ROW)).getValue(F, Q));
      try {
        readOnly.put(put);
        fail("put allowed");
      } catch (InterruptedIOException e) {
        refused("put", (IOException) e.getCause());
      }
      // a table outside every volume keeps no policy
      createTable("/other/t", null, "f");
      // This put must complete without an exception; nothing more is checked.
      c.getTable(TableName.valueOf("/other/t")).put(put);
    }
  }
}
