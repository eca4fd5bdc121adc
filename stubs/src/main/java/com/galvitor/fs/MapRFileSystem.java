/* Stand-in for MapR's maprfs client class com.galvitor.fs.MapRFileSystem: a Hadoop FileSystem for the scheme
 * "maprfs" kept in a local root folder (conf key / system property fs.mapr.standin.root, the system property wins;
 * default ${hadoop.tmp.dir}/maprfs-root). maprfs:///p, maprfs://CLUSTER/p and /mapr/CLUSTER/p name the local file
 * ROOT/p; relative paths resolve against the user's home /user/<user.name>. A MapR-DB table is one file at its path
 * (TableFile format), so exists/delete/rename/listStatus treat it as the cluster does; the table calls of the
 * maprfs client (isTable, getTableProperties, listColumnFamily, modifyTableAttr, createTable, ...) work on it. */
package com.galvitor.fs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.DelegateToFileSystem;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RawLocalFileSystem;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.Progressable;

import com.galvitor.fs.proto.Dbserver.ColumnFamilyAttr;
import com.galvitor.fs.proto.Dbserver.SchemaFamily;
import com.galvitor.fs.proto.Dbserver.TableAces;
import com.galvitor.fs.proto.Dbserver.TableAttr;
import com.galvitor.fs.tables.CFPermissions;
import com.galvitor.fs.tables.TableProperties;

public class MapRFileSystem extends FileSystem {
  public static final String SCHEME = "maprfs";
  public static final String ROOT_KEY = "fs.mapr.standin.root";
  public static final String ZK_KEY = "fs.mapr.standin.zookeeper.connect";

  private URI uri = URI.create(SCHEME + ":///");
  private Path workingDir;
  private final RawLocalFileSystem local = new RawLocalFileSystem();

  public MapRFileSystem() {
  }

  @Override
  public void initialize(URI name, Configuration conf) throws IOException {
    super.initialize(name, conf);
    setConf(conf);
    String auth = name == null ? null : name.getAuthority();
    uri = URI.create(SCHEME + "://" + (auth == null ? "" : auth) + "/");
    local.initialize(URI.create("file:///"), conf);
    workingDir = getHomeDirectory();
  }

  @Override
  public String getScheme() {
    return SCHEME;
  }

  @Override
  public URI getUri() {
    return uri;
  }

  private Configuration conf() {
    Configuration c = getConf();
    if (c == null) { c = new Configuration(); setConf(c); }
    return c;
  }

  /** The local folder holding the cluster's namespace (read on every call, so tests can move it). */
  public File getRoot() {
    String r = System.getProperty(ROOT_KEY);
    if (r == null || r.isEmpty()) r = conf().get(ROOT_KEY);
    if (r == null || r.isEmpty()) r = conf().get("hadoop.tmp.dir", System.getProperty("java.io.tmpdir")) + "/maprfs-root";
    if (r.startsWith("file:")) r = URI.create(r).getPath();
    return new File(r).getAbsoluteFile();
  }

  private static volatile String[] cluster;

  /** Name of this cluster (first cluster of mapr-clusters.conf, read once). */
  public static String clusterName() {
    if (cluster == null) {
      List<ClusterConf.ClusterEntry> l = new ClusterConf().getClusterList();
      cluster = new String[] { l.isEmpty() ? null : l.get(0).getClusterName() };
    }
    return cluster[0];
  }

  @Override
  public Path getHomeDirectory() {
    return new Path(SCHEME + ":/user/" + System.getProperty("user.name"));
  }

  @Override
  public void setWorkingDirectory(Path dir) {
    workingDir = new Path(SCHEME + ":" + absPath(dir));
  }

  @Override
  public Path getWorkingDirectory() {
    if (workingDir == null) workingDir = getHomeDirectory();
    return workingDir;
  }

  @Override
  protected void checkPath(Path path) {
    String s = path.toUri().getScheme();
    if (s != null && !s.equalsIgnoreCase(SCHEME))
      throw new IllegalArgumentException("Wrong FS: " + path + ", expected: " + getUri());
  }

  /** The absolute cluster path ("/a/b", without scheme, authority or /mapr/CLUSTER prefix) that p names. */
  public String absPath(Path p) {
    checkPath(p);
    String s = p.toUri().getPath();
    if (s == null || s.isEmpty()) s = ".";
    if (!s.startsWith("/")) s = getWorkingDirectory().toUri().getPath() + "/" + s;
    String n = java.nio.file.Paths.get(s).normalize().toString();
    if (n.startsWith("/..")) n = "/";
    String cluster = clusterName();
    if (cluster != null) {
      String pre = "/mapr/" + cluster;
      if (n.equals(pre)) n = "/";
      else if (n.startsWith(pre + "/")) n = n.substring(pre.length());
    }
    return n;
  }

  /** The local file that a maprfs path (maprfs:///p, maprfs://CLUSTER/p, /mapr/CLUSTER/p or relative) names. */
  public File toLocal(Path p) {
    String a = absPath(p);
    return a.equals("/") ? getRoot() : new File(getRoot(), a.substring(1));
  }

  private Path localPath(Path p) {
    return new Path(toLocal(p).toURI());
  }

  /** The qualified maprfs path of a local file under the root. */
  private Path fromLocal(File f) {
    String root = getRoot().getPath(), s = f.getAbsolutePath();
    String rel = s.equals(root) ? "/" : s.substring(root.length());
    return new Path(uri.getScheme(), uri.getAuthority(), rel);
  }

  private FileStatus status(File f) throws IOException {
    if (!f.exists() && f.equals(getRoot())) f.mkdirs();   // the root folder always exists
    java.nio.file.Path np = f.toPath();
    PosixFileAttributes a;
    try {
      a = Files.readAttributes(np, PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
    } catch (java.nio.file.NoSuchFileException e) {
      throw new FileNotFoundException("File " + fromLocal(f) + " does not exist");
    }
    boolean dir = a.isDirectory();
    return new FileStatus(dir ? 0 : a.size(), dir, 1, dir ? 0 : getDefaultBlockSize(), a.lastModifiedTime().toMillis(),
        a.lastAccessTime().toMillis(), toFsPermission(a.permissions()), a.owner().getName(), a.group().getName(),
        fromLocal(f));
  }

  private static FsPermission toFsPermission(Set<PosixFilePermission> ps) {
    int m = 0;
    for (PosixFilePermission p : ps) m |= 1 << (8 - p.ordinal());
    return new FsPermission((short) m);
  }

  private static Set<PosixFilePermission> toPosix(FsPermission perm) {
    Set<PosixFilePermission> s = EnumSet.noneOf(PosixFilePermission.class);
    int m = perm.toShort();
    for (PosixFilePermission p : PosixFilePermission.values()) if ((m & (1 << (8 - p.ordinal()))) != 0) s.add(p);
    return s;
  }

  @Override
  public FSDataInputStream open(Path f, int bufferSize) throws IOException {
    File l = toLocal(f);
    if (l.isDirectory()) throw new IOException("Cannot open " + f + ": it is a directory");
    if (TableFile.isTable(l)) throw new IOException("Cannot open " + f + ": it is a table");
    if (!l.exists()) throw new FileNotFoundException("File " + f + " does not exist");
    return local.open(localPath(f), bufferSize);
  }

  @Override
  public FSDataOutputStream create(Path f, FsPermission permission, boolean overwrite, int bufferSize,
      short replication, long blockSize, Progressable progress) throws IOException {
    File l = toLocal(f);
    if (l.exists() && (!overwrite || l.isDirectory() || TableFile.isTable(l)))
      throw new FileAlreadyExistsException("File already exists: " + f);
    return local.create(localPath(f), permission, overwrite, bufferSize, replication, blockSize, progress);
  }

  @Override
  public FSDataOutputStream append(Path f, int bufferSize, Progressable progress) throws IOException {
    if (TableFile.isTable(toLocal(f))) throw new IOException("Cannot append to table " + f);
    return local.append(localPath(f), bufferSize, progress);
  }

  @Override
  public boolean rename(Path src, Path dst) throws IOException {
    File s = toLocal(src), d = toLocal(dst);
    if (!s.exists() || s.equals(getRoot())) return false;
    if (d.isDirectory()) d = new File(d, s.getName());
    if (d.exists() || (d.getParentFile() != null && !d.getParentFile().isDirectory())) return false;
    if (d.getAbsolutePath().startsWith(s.getAbsolutePath() + "/")) return false;
    try {
      Files.move(s.toPath(), d.toPath(), java.nio.file.StandardCopyOption.ATOMIC_MOVE);
      return true;
    } catch (IOException e) {
      return s.renameTo(d);
    }
  }

  @Override
  public boolean delete(Path f, boolean recursive) throws IOException {
    File l = toLocal(f);
    if (!l.exists()) return false;
    if (l.equals(getRoot())) throw new IOException("Cannot delete the root folder " + f);
    if (l.isDirectory()) {
      if (!recursive && visibleChildren(l).length > 0) throw new IOException("Directory " + f + " is not empty");
      org.apache.hadoop.fs.FileUtil.fullyDelete(l);
      return !l.exists();
    }
    if (TableFile.isTable(l)) return TableFile.locked(l, () -> l.delete());
    return l.delete();
  }

  private static File[] visibleChildren(File dir) {
    File[] fs = dir.listFiles((d, n) -> !TableFile.isHiddenHelperFile(n));
    if (fs == null) return new File[0];
    Arrays.sort(fs);
    return fs;
  }

  @Override
  public FileStatus[] listStatus(Path f) throws FileNotFoundException, IOException {
    File l = toLocal(f);
    if (!l.exists() && l.equals(getRoot())) l.mkdirs();
    if (!l.exists()) throw new FileNotFoundException("File " + f + " does not exist");
    if (!l.isDirectory()) return new FileStatus[] { status(l) };
    List<FileStatus> r = new ArrayList<>();
    for (File c : visibleChildren(l)) {
      try {
        r.add(status(c));
      } catch (FileNotFoundException e) {
        // removed meanwhile
      }
    }
    return r.toArray(new FileStatus[0]);
  }

  @Override
  public boolean mkdirs(Path f, FsPermission permission) throws IOException {
    File l = toLocal(f);
    for (File p = l; p != null && !p.equals(getRoot()); p = p.getParentFile())
      if (p.isFile()) throw new FileAlreadyExistsException("Cannot create directory " + f + ": a file exists at " + fromLocal(p));
    return local.mkdirs(localPath(f), permission);
  }

  @Override
  public FileStatus getFileStatus(Path f) throws IOException {
    return status(toLocal(f));
  }

  @Override
  public void setPermission(Path p, FsPermission permission) throws IOException {
    Files.setPosixFilePermissions(toLocal(p).toPath(), toPosix(permission));
  }

  @Override
  public void setOwner(Path p, String username, String groupname) throws IOException {
    local.setOwner(localPath(p), username, groupname);
  }

  @Override
  public void setTimes(Path p, long mtime, long atime) throws IOException {
    local.setTimes(localPath(p), mtime, atime);
  }

  @Override
  public void close() throws IOException {
    super.close();
  }

  /** The maprfs scheme for FileContext users (core-site.xml: fs.AbstractFileSystem.maprfs.impl). */
  public static class MapRFs extends DelegateToFileSystem {
    public MapRFs(URI theUri, Configuration conf) throws IOException, URISyntaxException {
      super(theUri, new MapRFileSystem(), conf, SCHEME, false);
    }
  }

  // ---------------------------------------------------------------- MapR-DB tables

  private File tableFile(Path p) throws IOException {
    File f = toLocal(p);
    if (!TableFile.isTable(f)) throw new FileNotFoundException("Table " + p + " does not exist");
    return f;
  }

  /** True when p is a MapR-DB table. */
  public boolean isTable(Path p) throws IOException {
    return TableFile.isTable(toLocal(p));
  }

  /** The table's fully qualified path (the stand-in has no table links); FileNotFoundException when absent. */
  public Path resolveTablePath(Path p) throws IOException {
    tableFile(p);
    return new Path(uri.getScheme(), uri.getAuthority(), absPath(p));
  }

  /** The ZooKeeper connect string of the cluster: conf key fs.mapr.standin.zookeeper.connect, else the cluster's
   *  CLDB hosts of mapr-clusters.conf on ZooKeeper's MapR port 5181. */
  public String getZkConnectString() throws IOException {
    String zk = conf().get(ZK_KEY);
    if (zk != null && !zk.isEmpty()) return zk;
    List<ClusterConf.ClusterEntry> l = new ClusterConf().getClusterList();
    if (l.isEmpty()) throw new IOException("no cluster in mapr-clusters.conf");
    StringBuilder sb = new StringBuilder();
    for (String h : l.get(0).getHosts()) {
      if (sb.length() > 0) sb.append(',');
      sb.append(h.contains(":") ? h.substring(0, h.lastIndexOf(':')) : h).append(":5181");
    }
    return sb.toString();
  }

  /** uuid, TableAttr, TableAces and stored properties of the table. */
  public TableProperties getTableProperties(Path p) throws IOException {
    return TableFile.read(tableFile(p), t -> new TableProperties(t.uuid, attrOf(t), acesOf(t), t.props));
  }

  private static TableAttr attrOf(TableFile t) throws IOException {
    return t.attr == null ? TableAttr.getDefaultInstance() : TableAttr.parseFrom(t.attr);
  }

  private static TableAces acesOf(TableFile t) throws IOException {
    return t.aces == null ? TableAces.getDefaultInstance() : TableAces.parseFrom(t.aces);
  }

  private static SchemaFamily schemaOf(TableFile.Family f) throws IOException {
    return f.schema == null ? SchemaFamily.getDefaultInstance() : SchemaFamily.parseFrom(f.schema);
  }

  private static ColumnFamilyAttr cfAttr(TableFile.Family f) throws IOException {
    return ColumnFamilyAttr.newBuilder().setSchFamily(schemaOf(f).toBuilder().setName(f.name)).build();
  }

  /** The table's column families in id (creation) order; the permissions are not part of ColumnFamilyAttr here
   *  (see getFamilyPermissions), so wantAces changes nothing. */
  public List<ColumnFamilyAttr> listColumnFamily(Path p, boolean wantAces) throws IOException {
    return TableFile.read(tableFile(p), t -> {
      List<ColumnFamilyAttr> r = new ArrayList<>();
      for (TableFile.Family f : t.families.values()) r.add(cfAttr(f));
      return r;
    });
  }

  /** Modifies the table: the fields set in attr replace the stored ones; each ace of aces replaces the stored
   *  ace of the same permission (an empty TableAces changes nothing). */
  public void modifyTableAttr(Path p, TableAttr attr, TableAces aces) throws IOException {
    TableFile.update(tableFile(p), t -> {
      if (attr != null) t.attr = attrOf(t).toBuilder().mergeFrom(attr).build().toByteArray();
      if (aces != null && aces.getAcesCount() > 0) t.aces = mergeAces(acesOf(t), aces).toByteArray();
      return null;
    });
  }

  private static TableAces mergeAces(TableAces old, TableAces set) {
    Map<String, String> m = acesMap(old);
    for (com.galvitor.fs.proto.Dbserver.Ace a : set.getAcesList()) m.put(a.getPermission(), a.getExpression());
    return toAces(m);
  }

  private static Map<String, String> acesMap(TableAces aces) {
    Map<String, String> m = new TreeMap<>();
    for (com.galvitor.fs.proto.Dbserver.Ace a : aces.getAcesList()) m.put(a.getPermission(), a.getExpression());
    return m;
  }

  private static TableAces toAces(Map<String, String> m) {
    TableAces.Builder b = TableAces.newBuilder();
    for (Map.Entry<String, String> e : m.entrySet())
      b.addAces(com.galvitor.fs.proto.Dbserver.Ace.newBuilder().setPermission(e.getKey()).setExpression(e.getValue()));
    return b.build();
  }

  /** Table permissions a new table gets: all of them to its creator, as MapR-DB does. */
  public static final String[] TABLE_PERMS = { "adminaces", "createrenamefamilyperm", "bulkloadperm",
      "splitmergeperm", "packperm", "replperm", "defaultreadperm", "defaultwriteperm", "defaulttraverseperm" };

  /** Default TableAces for a table created by user. */
  public static TableAces defaultTableAces(String user) {
    Map<String, String> m = new TreeMap<>();
    for (String perm : TABLE_PERMS) m.put(perm, "u:" + user);
    return toAces(m);
  }

  /** Family permissions of a new family: from the table's default{read,write,traverse}perm. */
  private static void defaultFamilyPerms(TableFile t, TableFile.Family f) throws IOException {
    Map<String, String> aces = acesMap(acesOf(t));
    for (String perm : new String[] { "readperm", "writeperm", "traverseperm" }) {
      String e = aces.get("default" + perm);
      if (e != null) f.perms.put(perm, e);
    }
  }

  private static SchemaFamily schemaOf(ColumnFamilyAttr a) {
    return a.hasSchFamily() ? a.getSchFamily() : SchemaFamily.getDefaultInstance();
  }

  private static TableFile.Family newFamily(TableFile t, String name, ColumnFamilyAttr attr) throws IOException {
    if (name == null || name.isEmpty()) throw new IOException("column family name missing");
    if (t.family(name) != null)
      throw new org.apache.hadoop.hbase.InvalidFamilyOperationException("Column family " + name + " already exists");
    TableFile.Family f = new TableFile.Family();
    f.id = t.families.isEmpty() ? 1 : t.families.lastKey() + 1;
    f.name = name;
    f.schema = schemaOf(attr).toBuilder().setName(name).build().toByteArray();
    defaultFamilyPerms(t, f);
    t.families.put(f.id, f);
    return f;
  }

  /** Creates the table at p (the parent folder is created when missing). attr/aces null: defaults (aces: all
   *  permissions to the current user); families named by their SchemaFamily names; splitKeys: tablet boundaries
   *  (null or empty: one tablet); props: table properties (may be null). FileAlreadyExistsException when
   *  something exists at p. */
  public void createTable(Path p, TableAttr attr, TableAces aces, List<ColumnFamilyAttr> families,
      byte[][] splitKeys, Map<String, String> props) throws IOException {
    File f = toLocal(p);
    File dir = f.getParentFile();
    if (dir != null && !dir.isDirectory()) mkdirs(fromLocal(dir), FsPermission.getDirDefault());
    TableFile.locked(f, () -> {
      if (f.exists()) throw new FileAlreadyExistsException((TableFile.isTable(f) ? "Table " : "File ") + p + " already exists");
      TableFile t = new TableFile();
      UUID u = UUID.randomUUID();
      t.uuid = java.nio.ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array();
      t.attr = (attr == null ? TableAttr.getDefaultInstance() : attr).toByteArray();
      t.aces = (aces == null ? defaultTableAces(System.getProperty("user.name")) : aces).toByteArray();
      if (families != null)
        for (ColumnFamilyAttr a : families) newFamily(t, schemaOf(a).getName(), a);
      setSplits(t, splitKeys);
      if (props != null) t.props.putAll(props);
      t.store(f);
      return null;
    });
  }

  private static void setSplits(TableFile t, byte[][] splitKeys) {
    t.splits.clear();
    if (splitKeys == null) return;
    java.util.TreeSet<byte[]> s = new java.util.TreeSet<>(Bytes.BYTES_COMPARATOR);
    for (byte[] k : splitKeys) if (k != null && k.length > 0) s.add(k);
    t.splits.addAll(s);
  }

  /** Deletes the table at p; FileNotFoundException when there is no table there. */
  public void deleteTable(Path p) throws IOException {
    File f = toLocal(p);
    TableFile.locked(f, () -> {
      if (!TableFile.isTable(f)) throw new FileNotFoundException("Table " + p + " does not exist");
      if (!f.delete()) throw new IOException("cannot delete table " + p);
      return null;
    });
  }

  /** Removes every row of the table; schema, permissions, properties and uuid stay; the tablet split keys stay
   *  when keepSplits, else the table has one tablet again. */
  public void truncateTable(Path p, boolean keepSplits) throws IOException {
    TableFile.update(tableFile(p), t -> {
      t.cells.clear();
      if (!keepSplits) t.splits.clear();
      return null;
    });
  }

  private static TableFile.Family family(TableFile t, Path p, String name) throws IOException {
    TableFile.Family f = t.family(name);
    if (f == null)
      throw new org.apache.hadoop.hbase.regionserver.NoSuchColumnFamilyException("Column family " + name
          + " does not exist in table " + p);
    return f;
  }

  /** Adds a column family (InvalidFamilyOperationException when it exists); returns its id. */
  public int createColumnFamily(Path p, String name, ColumnFamilyAttr attr) throws IOException {
    return TableFile.update(tableFile(p), t -> newFamily(t, name, attr).id);
  }

  /** Modifies a column family: the SchemaFamily fields set in attr replace the stored ones; a different name
   *  renames the family (and its cells). NoSuchColumnFamilyException when absent. */
  public void modifyColumnFamily(Path p, String name, ColumnFamilyAttr attr) throws IOException {
    TableFile.update(tableFile(p), t -> {
      TableFile.Family f = family(t, p, name);
      SchemaFamily set = schemaOf(attr);
      String newName = set.hasName() && !set.getName().isEmpty() ? set.getName() : name;
      if (!newName.equals(name)) {
        if (t.family(newName) != null)
          throw new org.apache.hadoop.hbase.InvalidFamilyOperationException("Column family " + newName + " already exists");
        byte[] on = Bytes.toBytes(name), nn = Bytes.toBytes(newName);
        List<KeyValue> moved = new ArrayList<>();
        for (java.util.Iterator<KeyValue> it = t.cells.iterator(); it.hasNext(); ) {
          KeyValue kv = it.next();
          if (CellUtil.matchingFamily(kv, on)) {
            it.remove();
            moved.add(new KeyValue(kv.getRow(), nn, kv.getQualifier(), kv.getTimestamp(),
                KeyValue.Type.codeToType(kv.getTypeByte()), kv.getValue()));
          }
        }
        t.cells.addAll(moved);
        f.name = newName;
      }
      f.schema = schemaOf(f).toBuilder().mergeFrom(set).setName(newName).build().toByteArray();
      return null;
    });
  }

  /** Deletes a column family and its cells; NoSuchColumnFamilyException when absent. */
  public void deleteColumnFamily(Path p, String name) throws IOException {
    TableFile.update(tableFile(p), t -> {
      TableFile.Family f = family(t, p, name);
      t.families.remove(f.id);
      byte[] fn = Bytes.toBytes(name);
      t.cells.removeIf(kv -> CellUtil.matchingFamily(kv, fn));
      return null;
    });
  }

  /** Table permissions: permission -> expression. */
  public Map<String, String> getTablePermissions(Path p) throws IOException {
    return TableFile.read(tableFile(p), t -> acesMap(acesOf(t)));
  }

  /** Sets the given table permissions (the others stay); an empty or null expression removes the permission. */
  public void setTablePermissions(Path p, Map<String, String> perms) throws IOException {
    TableFile.update(tableFile(p), t -> {
      Map<String, String> m = acesMap(acesOf(t));
      putAll(m, perms);
      t.aces = toAces(m).toByteArray();
      return null;
    });
  }

  /** The permissions of each family, and of its columns, in family id order. */
  public List<CFPermissions> getFamilyPermissions(Path p) throws IOException {
    return TableFile.read(tableFile(p), t -> {
      List<CFPermissions> r = new ArrayList<>();
      for (TableFile.Family f : t.families.values()) {
        CFPermissions cf = new CFPermissions(f.name);
        for (Map.Entry<String, String> e : f.perms.entrySet()) cf.addCFPermission(e.getKey(), e.getValue());
        for (Map.Entry<String, Map<String, String>> c : f.colPerms.entrySet())
          for (Map.Entry<String, String> e : c.getValue().entrySet()) cf.addColPermission(c.getKey(), e.getKey(), e.getValue());
        r.add(cf);
      }
      return r;
    });
  }

  /** Sets permissions of a family: each given family permission and column permission (qualifier -> permission
   *  -> expression) replaces the stored one, the others stay; an empty expression removes it.
   *  NoSuchColumnFamilyException when the family is absent. */
  public void setFamilyPermissions(Path p, String family, Map<String, String> perms,
      Map<String, Map<String, String>> colPerms) throws IOException {
    TableFile.update(tableFile(p), t -> {
      TableFile.Family f = family(t, p, family);
      if (perms != null) putAll(f.perms, perms);
      if (colPerms != null)
        for (Map.Entry<String, Map<String, String>> e : colPerms.entrySet()) {
          Map<String, String> m = f.colPerms.computeIfAbsent(e.getKey(), k -> new TreeMap<>());
          putAll(m, e.getValue());
          if (m.isEmpty()) f.colPerms.remove(e.getKey());
        }
      return null;
    });
  }

  private static void putAll(Map<String, String> to, Map<String, String> from) {
    for (Map.Entry<String, String> e : from.entrySet()) {
      if (e.getValue() == null || e.getValue().isEmpty()) to.remove(e.getKey());
      else to.put(e.getKey(), e.getValue());
    }
  }

  /** Sets table properties (HTableProperties keys such as DISABLED); a null value removes the property. */
  public void setTableProperties(Path p, Map<String, String> props) throws IOException {
    TableFile.update(tableFile(p), t -> {
      for (Map.Entry<String, String> e : props.entrySet()) {
        if (e.getValue() == null) t.props.remove(e.getKey());
        else t.props.put(e.getKey(), e.getValue());
      }
      return null;
    });
  }

  /** The tables directly in folder dir (not recursive), as qualified paths in name order. */
  public List<Path> listTables(Path dir) throws IOException {
    List<Path> r = new ArrayList<>();
    File d = toLocal(dir);
    if (!d.isDirectory()) return r;
    for (File c : visibleChildren(d)) if (TableFile.isTable(c)) r.add(fromLocal(c));
    return r;
  }
}
