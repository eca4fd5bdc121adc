/* Stand-in for MapR's test harness class com.galvitor.fs.utils.ssh.TestCluster, which runs a command on a cluster
 * node over ssh. Here the cluster is this machine: the command runs under `bash -c`, with the project's stubs/bin
 * (the maprcli and hbase stand-ins) first on PATH and MAPR_STANDIN_ROOT naming the stand-in root this JVM uses, so
 * that `maprcli` acts on the same cluster as the test. */
package com.galvitor.fs.utils.ssh;

import com.galvitor.fs.MapRFileSystem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class TestCluster {

  public static RunCommand runCommand(String command) throws IOException, InterruptedException {
    ProcessBuilder pb = new ProcessBuilder("bash", "-c", command);
    Map<String, String> env = pb.environment();
    File bin = binDir();
    if (bin != null) {
      String path = env.get("PATH");
      env.put("PATH", bin.getPath() + (path == null || path.isEmpty() ? "" : File.pathSeparator + path));
    }
    FileSystem fs = FileSystem.get(URI.create("maprfs:///"), new Configuration());
    if (fs instanceof MapRFileSystem) {
      env.put("MAPR_STANDIN_ROOT", ((MapRFileSystem) fs).toLocal(new Path("/")).getAbsolutePath());
    }
    Process p = pb.start();
    p.getOutputStream().close();
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    Thread errReader = new Thread(() -> copy(p.getErrorStream(), err));
    errReader.start();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    copy(p.getInputStream(), out);
    int exit = p.waitFor();
    errReader.join();
    return new RunCommand(command, exit, out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
  }

  private static void copy(InputStream in, ByteArrayOutputStream out) {
    try (InputStream is = in) {
      is.transferTo(out);
    } catch (IOException e) {
      // the process went away; keep what was read
    }
  }

  // stubs/bin of the project these classes were loaded from (target/classes -> project dir), or null
  private static File binDir() {
    try {
      File f = new File(TestCluster.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      for (; f != null; f = f.getParentFile()) {
        File bin = new File(f, "stubs/bin");
        if (new File(bin, "maprcli").isFile()) {
          return bin;
        }
      }
    } catch (Exception e) {
      // no code source: rely on PATH
    }
    return null;
  }
}
