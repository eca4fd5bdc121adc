/* Stand-in for the records MapR's CLDB keeps about a cluster: volumes, security policies, cluster configuration and
 * (ZooKeeper's part) the registered service masters. Kept as properties files in the hidden folder ".cldb" under the
 * MapRFileSystem stand-in root: .cldb/volume/<name>.properties, .cldb/policy/<name>.properties,
 * .cldb/config.properties, .cldb/services.properties (service=host:port). Written to a temporary file and renamed. */
package com.galvitor.cli;

import com.galvitor.fs.MapRFileSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class CldbState {
  public static final String VOLUME = "volume", POLICY = "policy";

  private final File dir;

  public CldbState(File standinRoot) {
    this.dir = new File(standinRoot, ".cldb");
  }

  public static MapRFileSystem fileSystem(Configuration conf) throws IOException {
    FileSystem fs = FileSystem.get(URI.create("maprfs:///"), conf);
    if (!(fs instanceof MapRFileSystem)) {
      throw new IOException("maprfs:/// is not served by MapRFileSystem but by " + fs.getClass().getName());
    }
    return (MapRFileSystem) fs;
  }

  public static CldbState of(MapRFileSystem fs) {
    return new CldbState(fs.toLocal(new Path("/")));
  }

  /** The record of a volume or policy, null when there is none. */
  public Map<String, String> get(String kind, String name) throws IOException {
    return load(new File(new File(dir, kind), name + ".properties"));
  }

  /** All records of a kind, by name. */
  public Map<String, Map<String, String>> list(String kind) throws IOException {
    Map<String, Map<String, String>> all = new TreeMap<>();
    File[] files = new File(dir, kind).listFiles((d, n) -> n.endsWith(".properties"));
    if (files != null) {
      for (File f : files) {
        Map<String, String> rec = load(f);
        if (rec != null) {
          all.put(f.getName().substring(0, f.getName().length() - ".properties".length()), rec);
        }
      }
    }
    return all;
  }

  public void put(String kind, String name, Map<String, String> rec) throws IOException {
    store(new File(new File(dir, kind), name + ".properties"), rec);
  }

  public boolean remove(String kind, String name) throws IOException {
    return Files.deleteIfExists(new File(new File(dir, kind), name + ".properties").toPath());
  }

  public Map<String, String> config() throws IOException { return orEmpty(load(new File(dir, "config.properties"))); }
  public void setConfig(Map<String, String> c) throws IOException { store(new File(dir, "config.properties"), c); }

  /** service name -> "host:port" (or "host") of its master, as registered in .cldb/services.properties. */
  public Map<String, String> services() throws IOException { return orEmpty(load(new File(dir, "services.properties"))); }

  public File servicesFile() { return new File(dir, "services.properties"); }

  private static Map<String, String> orEmpty(Map<String, String> m) { return m == null ? new TreeMap<>() : m; }

  private static Map<String, String> load(File f) throws IOException {
    Properties p = new Properties();
    try (InputStream in = new FileInputStream(f)) {
      p.load(in);
    } catch (FileNotFoundException e) {
      return null;
    }
    Map<String, String> m = new TreeMap<>();
    for (String k : p.stringPropertyNames()) {
      m.put(k, p.getProperty(k));
    }
    return m;
  }

  private static void store(File f, Map<String, String> rec) throws IOException {
    File parent = f.getParentFile();
    if (!parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
      throw new IOException("cannot create " + parent);
    }
    Properties p = new Properties();
    p.putAll(rec);
    File tmp = File.createTempFile("." + f.getName(), ".tmp", parent);
    try (OutputStream out = new FileOutputStream(tmp)) {
      p.store(out, null);
    }
    Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
  }

  static List<String> splitList(String s) {
    List<String> l = new ArrayList<>();
    if (s != null) {
      for (String x : s.split(",")) {
        if (!x.trim().isEmpty()) {
          l.add(x.trim());
        }
      }
    }
    return l;
  }
}
