/*
 * Gives each test class a fresh temporary folder as the file system root, named in the
 * fs.mapr.standin.root system property, and a shared HBase configuration built after that property
 * is set. Helpers create tables through a short-lived connection, or run a main class in a child
 * JVM that gets every fs.mapr.standin.* property, so the child works on the same root as the test.
 */
package com.galvitor.fs.hbase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Base of the tests: points the stand-in cluster's root at a fresh folder for each test class. */
public abstract class StandInTest {
  protected static File root;
  protected static Configuration conf;

  @BeforeClass
  public static void standInRoot() throws Exception {
    // A new folder per class keeps one class's tables out of the next.
    root = Files.createTempDirectory("maprfs-root").toFile();
    System.setProperty("fs.mapr.standin.root", root.getPath());
    // Closes every cached FileSystem, so lookups after this point create new instances once the
    // root property is set.
    FileSystem.closeAll();
    conf = HBaseConfiguration.create();
  }

  @AfterClass
  public static void closeFileSystems() throws Exception {
    // Drops the file systems cached during this class, so the next class starts with none.
    FileSystem.closeAll();
  }

  /** Creates a table with the given families and split keys through the connection's admin. */
  protected static void createTable(String path, byte[][] splits, String... families) throws Exception {
    // Connection and admin are closed when the call ends.
    try (Connection connection = ConnectionFactory.createConnection(conf);
         Admin admin = connection.getAdmin()) {
      HTableDescriptor desc = new HTableDescriptor(TableName.valueOf(path));
      for (String f : families)
        desc.addFamily(new HColumnDescriptor(f));
      // A null array creates the table with no split keys; otherwise the keys are passed on, e.g.
      // {"r5"} gives two key ranges.
      if (splits == null)
        admin.createTable(desc);
      else
        admin.createTable(desc, splits);
    }
  }

  /** Output and exit code of a program run in its own JVM against this test's root. */
  public static class Run {
    public int exitCode;
    public String out;
  }

  /**
   * Blocks until the child exits and returns its stdout and stderr together, decoded as UTF-8,
   * with its exit code; -ea turns on assertions in the child.
   */
  protected static Run runMain(Class<?> main, String... args) throws Exception {
    List<String> cmd = new ArrayList<String>(Arrays.asList(
        System.getProperty("java.home") + "/bin/java", "--add-opens", "java.base/java.nio=ALL-UNNAMED", "-ea"));
    // Each fs.mapr.standin.* property set in this JVM is passed as a -D option, so properties set
    // by a test reach the child too.
    for (String key : System.getProperties().stringPropertyNames())   // the root, the segment size, ...
      if (key.startsWith("fs.mapr.standin."))
        cmd.add("-D" + key + "=" + System.getProperty(key));
    cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), main.getName()));
    cmd.addAll(Arrays.asList(args));
    // Stderr is merged into stdout, so one stream carries all output and only that stream has to
    // be drained.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (InputStream in = p.getInputStream()) {
      byte[] buf = new byte[8192];
      // The stream is read to its end before waitFor; waiting first could stall a child whose
      // output fills the pipe.
      for (int n; (n = in.read(buf)) > 0; )
        out.write(buf, 0, n);
    }
    Run run = new Run();
    run.exitCode = p.waitFor();
    run.out = out.toString("UTF-8");
    return run;
  }
}
