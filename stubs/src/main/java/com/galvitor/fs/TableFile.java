/* Stand-in for the on-disk state of one MapR-DB binary table (held by the MapR-DB server on a real cluster):
 * here one table = one local file under the MapRFileSystem stand-in root, holding the uuid, TableAttr, TableAces,
 * table properties, families (id, SchemaFamily, permissions), tablet split keys and the cells. Written whole to a
 * temporary file and renamed over the table, so readers always see a complete version; writers serialize on an
 * exclusive lock (in-JVM lock plus a FileChannel lock on the hidden side file ".<name>.tflock"). */
package com.galvitor.fs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.hadoop.hbase.KeyValue;

public class TableFile {
  public static final class Family {           // one column family
    public int id; public String name;
    public byte[] schema;                      // Dbserver.SchemaFamily bytes (attrs: max versions, ttl, ...)
    public Map<String,String> perms = new TreeMap<>();   // cf permission -> expression (CFPermissions)
    public Map<String,Map<String,String>> colPerms = new TreeMap<>(); // qualifier -> (permission -> expression)
  }

  public interface IOFunction<A,B> { B apply(A a) throws IOException; }

  /** Suffix of the hidden lock file beside each table, and marker of the hidden temporary files. */
  public static final String LOCK_SUFFIX = ".tflock", TMP_MARK = ".tftmp.";
  private static final byte[] MAGIC = "MAPRDB-STANDIN-TABLE\n".getBytes(StandardCharsets.US_ASCII);
  private static final int FORMAT = 1;

  public byte[] uuid;                          // 16 bytes
  public byte[] attr;                          // Dbserver.TableAttr bytes
  public byte[] aces;                          // Dbserver.TableAces bytes (table permissions)
  public final Map<String,String> props = new TreeMap<>();   // table properties (DISABLED, HTableProperties keys)
  public final TreeMap<Integer,Family> families = new TreeMap<>();
  public final List<byte[]> splits = new ArrayList<>();     // sorted tablet split keys (empty: one tablet)
  public final TreeSet<KeyValue> cells = new TreeSet<>(KeyValue.COMPARATOR); // family bytes = family NAME
  public long version;                         // bumped by every store()

  public Family family(String name) {
    for (Family f : families.values()) if (f.name.equals(name)) return f;
    return null;
  }

  /** True when f is a regular file starting with the table header. */
  public static boolean isTable(File f) {
    if (f == null || !f.isFile() || f.length() < MAGIC.length) return false;
    try (InputStream in = new FileInputStream(f)) {
      return Arrays.equals(in.readNBytes(MAGIC.length), MAGIC);
    } catch (IOException e) {
      return false;
    }
  }

  /** True for the hidden helper files (locks, temporaries) a directory listing must not show. */
  public static boolean isHiddenHelperFile(String name) {
    return name.startsWith(".") && (name.endsWith(LOCK_SUFFIX) || name.contains(TMP_MARK));
  }

  /** The version number stored in the table file's header (cheap change check), or -1 when f is not a table. */
  public static long readVersion(File f) {
    try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
      byte[] m = new byte[MAGIC.length];
      in.readFully(m);
      if (!Arrays.equals(m, MAGIC)) return -1;
      in.readInt();
      return in.readLong();
    } catch (IOException e) {
      return -1;
    }
  }

  public static TableFile load(File f) throws IOException {
    FileInputStream fin;
    try {
      fin = new FileInputStream(f);
    } catch (FileNotFoundException e) {
      throw new FileNotFoundException("Table " + f + " does not exist");
    }
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(fin, 1 << 16))) {
      byte[] m = new byte[MAGIC.length];
      try {
        in.readFully(m);
      } catch (EOFException e) {
        m = null;
      }
      if (m == null || !Arrays.equals(m, MAGIC)) throw new FileNotFoundException(f + " is not a table");
      int format = in.readInt();
      if (format != FORMAT) throw new IOException(f + ": unknown table file format " + format);
      TableFile t = new TableFile();
      t.version = in.readLong();
      t.uuid = readBytes(in);
      t.attr = readBytes(in);
      t.aces = readBytes(in);
      readMap(in, t.props);
      for (int n = in.readInt(); n > 0; n--) {
        Family fam = new Family();
        fam.id = in.readInt();
        fam.name = readString(in);
        fam.schema = readBytes(in);
        readMap(in, fam.perms);
        for (int c = in.readInt(); c > 0; c--) {
          String q = readString(in);
          Map<String,String> p = new TreeMap<>();
          readMap(in, p);
          fam.colPerms.put(q, p);
        }
        t.families.put(fam.id, fam);
      }
      for (int n = in.readInt(); n > 0; n--) t.splits.add(readBytes(in));
      for (long n = in.readLong(); n > 0; n--) {
        byte[] kv = readBytes(in);
        t.cells.add(new KeyValue(kv, 0, kv.length));
      }
      return t;
    }
  }

  /** Writes the table to a temporary file beside f and renames it over f; bumps version. */
  public void store(File f) throws IOException {
    File dir = f.getAbsoluteFile().getParentFile();
    if (dir != null && !dir.isDirectory()) throw new FileNotFoundException("Folder " + dir + " does not exist");
    File tmp = new File(dir, "." + f.getName() + TMP_MARK + System.nanoTime() + "." + Thread.currentThread().getId());
    long old = version;
    version = Math.max(version, readVersion(f)) + 1;   // strictly above whatever was stored before
    boolean done = false;
    try {
      try (FileOutputStream fout = new FileOutputStream(tmp);
           DataOutputStream out = new DataOutputStream(new BufferedOutputStream(fout, 1 << 16))) {
        out.write(MAGIC);
        out.writeInt(FORMAT);
        out.writeLong(version);
        writeBytes(out, uuid);
        writeBytes(out, attr);
        writeBytes(out, aces);
        writeMap(out, props);
        out.writeInt(families.size());
        for (Family fam : families.values()) {
          out.writeInt(fam.id);
          writeString(out, fam.name);
          writeBytes(out, fam.schema);
          writeMap(out, fam.perms);
          out.writeInt(fam.colPerms.size());
          for (Map.Entry<String,Map<String,String>> e : fam.colPerms.entrySet()) {
            writeString(out, e.getKey());
            writeMap(out, e.getValue());
          }
        }
        out.writeInt(splits.size());
        for (byte[] s : splits) writeBytes(out, s);
        out.writeLong(cells.size());
        for (KeyValue kv : cells) {
          out.writeInt(kv.getLength());
          out.write(kv.getBuffer(), kv.getOffset(), kv.getLength());
        }
      }
      try {
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
      } catch (AtomicMoveNotSupportedException e) {
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      done = true;
    } finally {
      if (!done) { tmp.delete(); version = old; }
    }
  }

  private static final ConcurrentHashMap<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

  /** The hidden lock file that serializes writers of table file f. */
  public static File lockFile(File f) {
    File a = f.getAbsoluteFile();
    return new File(a.getParentFile(), "." + a.getName() + LOCK_SUFFIX);
  }

  /** Runs op on f's table under an exclusive lock (this JVM and other processes); stores the table when op
   *  returns normally. Nested calls on the same file in the same thread reuse the outer lock. */
  public static <T> T update(File f, IOFunction<TableFile,T> op) throws IOException {
    return locked(f, () -> {
      TableFile t = load(f);
      T r = op.apply(t);
      if (!f.exists()) throw new FileNotFoundException("Table " + f + " was deleted");
      t.store(f);
      return r;
    });
  }

  /** Runs op with the exclusive lock of table file f held (f need not exist yet: for create/replace). */
  public static <T> T locked(File f, IOSupplier<T> op) throws IOException {
    File lf = lockFile(f);
    ReentrantLock jl = LOCKS.computeIfAbsent(lf.getPath(), k -> new ReentrantLock());
    jl.lock();
    try {
      if (jl.getHoldCount() > 1) return op.get();
      File dir = lf.getParentFile();
      if (dir != null && !dir.isDirectory()) throw new FileNotFoundException("Folder " + dir + " does not exist");
      try (RandomAccessFile raf = new RandomAccessFile(lf, "rw"); FileChannel ch = raf.getChannel();
           FileLock fl = ch.lock()) {
        return op.get();
      }
    } finally {
      jl.unlock();
    }
  }

  public interface IOSupplier<B> { B get() throws IOException; }

  /** Loads f's table and applies op. Files are replaced atomically, so a reader always sees a whole version. */
  public static <T> T read(File f, IOFunction<TableFile,T> op) throws IOException {
    return op.apply(load(f));
  }

  private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
    if (b == null) { out.writeInt(-1); return; }
    out.writeInt(b.length);
    out.write(b);
  }

  private static byte[] readBytes(DataInputStream in) throws IOException {
    int n = in.readInt();
    if (n < 0) return null;
    byte[] b = new byte[n];
    in.readFully(b);
    return b;
  }

  private static void writeString(DataOutputStream out, String s) throws IOException {
    writeBytes(out, s == null ? null : s.getBytes(StandardCharsets.UTF_8));
  }

  private static String readString(DataInputStream in) throws IOException {
    byte[] b = readBytes(in);
    return b == null ? null : new String(b, StandardCharsets.UTF_8);
  }

  private static void writeMap(DataOutputStream out, Map<String,String> m) throws IOException {
    out.writeInt(m.size());
    for (Map.Entry<String,String> e : m.entrySet()) { writeString(out, e.getKey()); writeString(out, e.getValue()); }
  }

  private static void readMap(DataInputStream in, Map<String,String> m) throws IOException {
    for (int n = in.readInt(); n > 0; n--) m.put(readString(in), readString(in));
  }
}
