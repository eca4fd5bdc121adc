/* Stand-in for MapR's com.galvitor.fs.ClusterConf: the clusters listed in mapr-clusters.conf, here read from the
 * classpath resource "mapr-clusters.conf" (or the file named by the system property fs.mapr.standin.clusters.conf).
 * One cluster a line: "NAME [key=value ...] host:port ...", e.g. "standin.cluster.com secure=false localhost:7222". */
package com.galvitor.fs;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ClusterConf {
  public static final String RESOURCE = "mapr-clusters.conf";
  public static final String FILE_PROPERTY = "fs.mapr.standin.clusters.conf";

  public static class ClusterEntry {
    private final String name;
    private final Map<String, String> options;
    private final List<String> hosts;

    public ClusterEntry(String name, Map<String, String> options, List<String> hosts) {
      this.name = name; this.options = options; this.hosts = hosts;
    }
    public String getClusterName() { return name; }
    /** CLDB addresses "host:port" as listed. */
    public List<String> getHosts() { return Collections.unmodifiableList(hosts); }
    public Map<String, String> getOptions() { return Collections.unmodifiableMap(options); }
    public String getOption(String key) { return options.get(key); }
    public boolean isSecure() { return Boolean.parseBoolean(options.get("secure")); }
    @Override public String toString() { return name + " " + options + " " + hosts; }
  }

  private final List<ClusterEntry> clusters = new ArrayList<>();

  public ClusterConf() {
    try (InputStream in = open()) {
      if (in != null) parse(in);
    } catch (IOException e) {
      throw new RuntimeException("cannot read " + RESOURCE + ": " + e, e);
    }
  }

  private static InputStream open() throws IOException {
    String f = System.getProperty(FILE_PROPERTY);
    if (f != null && !f.isEmpty()) return new FileInputStream(f);
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    if (cl == null) cl = ClusterConf.class.getClassLoader();
    InputStream in = cl.getResourceAsStream(RESOURCE);
    return in != null ? in : ClusterConf.class.getClassLoader().getResourceAsStream(RESOURCE);
  }

  private void parse(InputStream in) throws IOException {
    BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    for (String line; (line = r.readLine()) != null; ) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      String[] w = line.split("\\s+");
      Map<String, String> opts = new LinkedHashMap<>();
      List<String> hosts = new ArrayList<>();
      for (int i = 1; i < w.length; i++) {
        int eq = w[i].indexOf('=');
        if (eq > 0) opts.put(w[i].substring(0, eq), w[i].substring(eq + 1));
        else hosts.add(w[i]);
      }
      clusters.add(new ClusterEntry(w[0], opts, hosts));
    }
  }

  public List<ClusterEntry> getClusterList() {
    return clusters;
  }

  /** The cluster of that name, null when not listed. */
  public ClusterEntry getClusterEntry(String name) {
    for (ClusterEntry e : clusters) if (e.getClusterName().equals(name)) return e;
    return null;
  }

  /** The default (first listed) cluster, null when none. */
  public ClusterEntry getDefaultCluster() {
    return clusters.isEmpty() ? null : clusters.get(0);
  }
}
