/* Stand-in for MapR's `maprcli` command (run by stubs/bin/maprcli), for the commands the project's cluster test
 * sends: security policy info|create|modify, volume info|create|remove, table delete, config save.
 * State is kept by com.galvitor.cli.CldbState under the MapRFileSystem stand-in root; volumes with -path are
 * folders in maprfs, tables are deleted through MapRFileSystem. Output is maprcli's table form (a header line of
 * column names, then the record's line; -columns picks columns). Errors print "ERROR (errno) -  message" on stderr and exit with that errno. */
package com.galvitor.cli;

import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.TableFile;
import com.galvitor.fs.VolumePolicy;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

public class MapRCli {
  static final int ENOENT = 2, EEXIST = 17, EINVAL = 22;

  static final class CliException extends Exception {
    final int errno;
    CliException(int errno, String msg) { super(msg); this.errno = errno; }
  }

  private final MapRFileSystem fs;
  private final CldbState cldb;
  private final PrintStream out;

  public MapRCli(MapRFileSystem fs, PrintStream out) {
    this.fs = fs;
    this.cldb = CldbState.of(fs);
    this.out = out;
  }

  public static void main(String[] args) throws IOException {
    int rc;
    try {
      rc = new MapRCli(CldbState.fileSystem(new Configuration()), System.out).run(args);
    } catch (CliException e) {
      System.err.println("ERROR (" + e.errno + ") -  " + e.getMessage());
      rc = e.errno;
    }
    System.out.flush();
    System.exit(rc);
  }

  public int run(String[] args) throws CliException, IOException {
    List<String> words = new ArrayList<>();
    int i = 0;
    while (i < args.length && !args[i].startsWith("-")) {
      words.add(args[i++]);
    }
    Map<String, String> opts = new LinkedHashMap<>();
    for (; i < args.length; i++) {
      if (!args[i].startsWith("-") || args[i].length() < 2) {
        throw new CliException(EINVAL, "Unexpected argument '" + args[i] + "'; options are -name value");
      }
      String key = args[i].substring(1);
      if (i + 1 < args.length) {
        opts.put(key, args[++i]);
      } else {
        throw new CliException(EINVAL, "Option -" + key + " needs a value");
      }
    }
    String cmd = String.join(" ", words);
    switch (cmd) {
      case "security policy info": return print(policy(need(opts, "name")), opts);
      case "security policy create": return policyCreate(opts);
      case "security policy modify": return policyModify(opts);
      case "volume info": return print(volumeInfo(opts), opts);
      case "volume create": return volumeCreate(opts);
      case "volume remove": return volumeRemove(opts);
      case "table delete": return tableDelete(need(opts, "path"));
      case "config save": return configSave(need(opts, "values"));
      default:
        throw new CliException(EINVAL, (cmd.isEmpty() ? "No command" : "Unknown command '" + cmd + "'")
            + "; this maprcli knows: security policy info|create|modify, volume info|create|remove,"
            + " table delete, config save");
    }
  }

  private static String need(Map<String, String> opts, String key) throws CliException {
    String v = opts.remove(key);
    if (v == null) {
      throw new CliException(EINVAL, "Missing required option -" + key);
    }
    return v;
  }

  // ---- security policies

  private Map<String, String> policy(String name) throws CliException, IOException {
    Map<String, String> p = cldb.get(CldbState.POLICY, name);
    if (p == null) {
      throw new CliException(ENOENT, "Security policy " + name + " does not exist");
    }
    return p;
  }

  private int policyCreate(Map<String, String> opts) throws CliException, IOException {
    String name = need(opts, "name");
    if (!name.matches("[A-Za-z0-9_.-]+")) {
      throw new CliException(EINVAL, "Invalid security policy name '" + name + "'");
    }
    if (cldb.get(CldbState.POLICY, name) != null) {
      throw new CliException(EEXIST, "Security policy " + name + " already exists");
    }
    int id = 0;
    for (Map<String, String> p : cldb.list(CldbState.POLICY).values()) {
      id = Math.max(id, Integer.parseInt(p.getOrDefault("policyid", "0")));
    }
    Map<String, String> p = new TreeMap<>();
    p.put("policyname", name);
    p.put("policyid", Integer.toString(id + 1));
    p.put("accesscontrol", "Armed");
    p.put("allowtagging", "false");
    p.put("wiresecurityenabled", "false");
    p.put("created", Long.toString(System.currentTimeMillis()));
    setPolicyOptions(p, opts);
    cldb.put(CldbState.POLICY, name, p);
    return 0;
  }

  private int policyModify(Map<String, String> opts) throws CliException, IOException {
    String name = need(opts, "name");
    Map<String, String> p = policy(name);
    setPolicyOptions(p, opts);
    cldb.put(CldbState.POLICY, name, p);
    return 0;
  }

  private static void setPolicyOptions(Map<String, String> p, Map<String, String> opts) throws CliException {
    for (Map.Entry<String, String> o : opts.entrySet()) {
      String k = o.getKey(), v = o.getValue();
      switch (k) {
        case "readaces": case "writeaces":
          try {
            VolumePolicy.validate(v);
          } catch (IllegalArgumentException e) {
            throw new CliException(EINVAL, e.getMessage());
          }
          break;
        case "accesscontrol":
          String c = null;
          for (String s : new String[] {"Armed", "Disarmed", "Denied"}) {
            c = s.equalsIgnoreCase(v) ? s : c;
          }
          if (c == null) {
            throw new CliException(EINVAL, "Invalid -accesscontrol '" + v + "' (Armed, Disarmed or Denied)");
          }
          v = c;
          break;
        case "allowtagging": case "wiresecurityenabled": case "auditenabled":
          v = bool(k, v) ? "true" : "false";
          break;
        case "description": case "dataauditops":
          break;
        default:
          throw new CliException(EINVAL, "Unknown option -" + k + " for security policy");
      }
      p.put(k, v);
    }
    p.put("lastmodified", Long.toString(System.currentTimeMillis()));
  }

  private static boolean bool(String k, String v) throws CliException {
    switch (v.toLowerCase()) {
      case "true": case "1": case "yes": return true;
      case "false": case "0": case "no": return false;
      default: throw new CliException(EINVAL, "Invalid -" + k + " '" + v + "' (true or false)");
    }
  }

  // ---- volumes

  private Map<String, String> volumeInfo(Map<String, String> opts) throws CliException, IOException {
    String name = need(opts, "name");
    Map<String, String> v = cldb.get(CldbState.VOLUME, name);
    if (v == null) {
      throw new CliException(ENOENT, "Volume " + name + " does not exist");
    }
    return v;
  }

  private Map<String, String> volumeAt(String path) throws IOException {
    java.nio.file.Path p = fs.toLocal(new Path(path)).getAbsoluteFile().toPath().normalize();
    for (Map<String, String> v : cldb.list(CldbState.VOLUME).values()) {
      String m = v.get("mountdir");
      if (m != null && !m.isEmpty()
          && fs.toLocal(new Path(m)).getAbsoluteFile().toPath().normalize().equals(p)) {
        return v;
      }
    }
    return null;
  }

  private int volumeCreate(Map<String, String> opts) throws CliException, IOException {
    String name = need(opts, "name");
    if (!name.matches("[A-Za-z0-9_.-]+")) {
      throw new CliException(EINVAL, "Invalid volume name '" + name + "'");
    }
    if (cldb.get(CldbState.VOLUME, name) != null) {
      throw new CliException(EEXIST, "Volume name " + name + " already in use");
    }
    Map<String, String> v = new TreeMap<>();
    v.put("volumename", name);
    v.put("creator", System.getProperty("user.name"));
    v.put("creationtime", Long.toString(System.currentTimeMillis()));
    String policies = opts.remove("securitypolicy");
    if (policies != null) {
      List<String> names = CldbState.splitList(policies);
      for (String pn : names) {
        Map<String, String> p = policy(pn);
        if (!"true".equals(p.get("allowtagging"))) {
          throw new CliException(EINVAL, "Security policy " + pn + " does not allow tagging (-allowtagging false)");
        }
      }
      v.put("securitypolicy", String.join(",", names));
    }
    String path = opts.remove("path");
    v.putAll(opts);
    if (path != null) {
      Path p = new Path(path);
      if (!p.isAbsolute()) {
        throw new CliException(EINVAL, "Volume path " + path + " is not absolute");
      }
      if (volumeAt(path) != null) {
        throw new CliException(EEXIST, "A volume is already mounted at " + path);
      }
      if (fs.exists(p)) {
        throw new CliException(EEXIST, "Mount path " + path + " already exists");
      }
      Path parent = p.getParent();
      if (parent != null && !parent.isRoot() && !fs.exists(parent)) {
        throw new CliException(ENOENT, "Parent " + parent + " of mount path " + path + " does not exist");
      }
      if (!fs.mkdirs(p)) {
        throw new CliException(EINVAL, "Cannot create mount path " + path);
      }
      v.put("mountdir", p.toUri().getPath());
      v.put("mounted", "1");
    } else {
      v.put("mounted", "0");
    }
    cldb.put(CldbState.VOLUME, name, v);
    return 0;
  }

  private int volumeRemove(Map<String, String> opts) throws CliException, IOException {
    String name = need(opts, "name");
    Map<String, String> v = cldb.get(CldbState.VOLUME, name);
    if (v == null) {
      throw new CliException(ENOENT, "Volume " + name + " does not exist");
    }
    String m = v.get("mountdir");
    if ("1".equals(v.get("mounted")) && m != null && fs.exists(new Path(m))) {
      fs.delete(new Path(m), true);             // a removed volume's data goes with it
    }
    cldb.remove(CldbState.VOLUME, name);
    return 0;
  }

  // ---- tables and config

  private int tableDelete(String path) throws CliException, IOException {
    Path p = new Path(path);
    if (!TableFile.isTable(fs.toLocal(p))) {
      throw new CliException(ENOENT, "Table " + path + " does not exist");
    }
    if (!fs.delete(p, false)) {
      throw new CliException(EINVAL, "Cannot delete table " + path);
    }
    return 0;
  }

  // -values takes JSON {"key":"value",...}; the shell may have eaten the quotes: {key:value,...} is read the same
  private int configSave(String values) throws CliException, IOException {
    String s = values.trim();
    if (!s.startsWith("{") || !s.endsWith("}")) {
      throw new CliException(EINVAL, "-values must be a JSON object such as {\"key\":\"value\"}, got " + values);
    }
    Map<String, String> c = cldb.config();
    for (String pair : s.substring(1, s.length() - 1).split(",")) {
      if (pair.trim().isEmpty()) {
        continue;
      }
      int colon = pair.indexOf(':');
      if (colon < 0) {
        throw new CliException(EINVAL, "Expected key:value in -values, got " + pair.trim());
      }
      String k = unquote(pair.substring(0, colon)), v = unquote(pair.substring(colon + 1));
      if (k.isEmpty()) {
        throw new CliException(EINVAL, "Empty key in -values " + values);
      }
      c.put(k, v);
    }
    cldb.setConfig(c);
    return 0;
  }

  private static String unquote(String s) {
    s = s.trim();
    return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
  }

  // ---- output

  private int print(Map<String, String> rec, Map<String, String> opts) {
    Map<String, String> cols = new LinkedHashMap<>();
    String sel = opts.get("columns");
    for (String c : sel == null ? new ArrayList<>(rec.keySet()) : CldbState.splitList(sel)) {
      if (rec.containsKey(c)) {
        cols.put(c, rec.get(c));
      }
    }
    StringBuilder head = new StringBuilder(), line = new StringBuilder();
    for (Map.Entry<String, String> e : cols.entrySet()) {
      int w = Math.max(e.getKey().length(), e.getValue().length()) + 2;
      head.append(String.format("%-" + w + "s", e.getKey()));
      line.append(String.format("%-" + w + "s", e.getValue()));
    }
    out.println(head.toString().trim());
    out.println(line.toString().trim());
    return 0;
  }
}
