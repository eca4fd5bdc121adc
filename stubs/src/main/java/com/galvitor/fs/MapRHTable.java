/* Stand-in for MapR's maprfs client class com.galvitor.fs.MapRHTable: the MapR-DB binary table server behind
 * HTableImpl, in process, over the table file (TableFile) at the table's path. HBase semantics: cells ordered by
 * row, family, qualifier, newest first; LATEST_TIMESTAMP replaced by the clock; per-family max versions, min
 * versions and TTL (Dbserver.SchemaFamily); time ranges; deletes by MapRPut.type; filters through ServerFilter.
 * Every change is one TableFile.update (on disk before the call returns); reads use a copy cached per file
 * version (inode, mtime, size and the stored version number). Table operations run on server threads, so an interrupt of the caller does not break them (as with
 * MapR's native client); a missing table is retried for fs.mapr.standin.table.retry.ms (a table dropped and
 * recreated meanwhile), then fails with FileNotFoundException. Tablets are the table's split keys, each tablet's
 * rows are cut into segments of fs.mapr.standin.segment.rows rows (KeySamplingFilter scans; the system property
 * of that name wins over the configuration). */
package com.galvitor.fs;

import com.galvitor.baseutils.BinaryString;
import com.galvitor.fs.jni.MapRCallBackQueue;
import com.galvitor.fs.jni.MapRGet;
import com.galvitor.fs.jni.MapRIncrement;
import com.galvitor.fs.jni.MapRKeyValue;
import com.galvitor.fs.jni.MapRPut;
import com.galvitor.fs.jni.MapRResult;
import com.galvitor.fs.jni.MapRRowConstraint;
import com.galvitor.fs.jni.MapRScan;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Dbfilters;
import com.galvitor.fs.proto.Dbserver;
import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongPredicate;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.regionserver.NoSuchColumnFamilyException;
import org.apache.hadoop.hbase.util.Bytes;

public class MapRHTable {
  public static final String SEGMENT_ROWS_KEY = "fs.mapr.standin.segment.rows";
  public static final String SERVER_PORT_KEY = "fs.mapr.standin.server.port";
  public static final String RETRY_KEY = "fs.mapr.standin.table.retry.ms";
  private static final String KEY_SAMPLING_FILTER = "com.galvitor.fs.hbase.filter.KeySamplingFilter";
  private static final int FIRST_CID = 2049;

  private static final Map<String, Snapshot> CACHE = new ConcurrentHashMap<>();
  private static final AtomicLong IDS = new AtomicLong();
  private static final ExecutorService SERVER = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "maprdb-standin-server");
    t.setDaemon(true);
    return t;
  });

  private Configuration conf;
  private Path path;
  private MapRFileSystem fs;
  private File file;
  private long retryMs, writeBufferSize;
  private final List<MapRPut> buffer = new ArrayList<>();
  private long bufferedBytes;
  private final Map<Long, ScanState> scans = new ConcurrentHashMap<>();
  private final Map<Long, List<MapRPut>> loaders = new ConcurrentHashMap<>();

  // ---------------------------------------------------------------- table

  public void init(Configuration conf, Path path) throws IOException {
    this.conf = conf;
    this.path = path;
    FileSystem f = path.getFileSystem(conf);
    fs = f instanceof MapRFileSystem ? (MapRFileSystem) f
        : (MapRFileSystem) FileSystem.get(URI.create(MapRFileSystem.SCHEME + ":///"), conf);
    file = fs.toLocal(path);
    retryMs = conf.getLong(RETRY_KEY, 2000);
    writeBufferSize = conf.getLong("hbase.client.write.buffer", 2 * 1024 * 1024);
    if (!TableFile.isTable(file)) throw new FileNotFoundException("Table " + path + " does not exist");
  }

  public Path getTablePath() { return path; }
  public byte[] getName() { return Bytes.toBytes(path.toUri().getPath()); }
  public Configuration getConf() { return conf; }
  public MapRFileSystem getMapRFS() { return fs; }
  public Inode getInode() { return new Inode(path); }
  /**
   * Always false here: this stub serves only binary tables, whereas MapR's client tells JSON
   * tables apart from binary ones.
   */
  public boolean isJson() { return false; }
  public void freeArena(long arena) { }   // results live on the Java heap here

  public int getFamilyId(String name) throws IOException {
    Fam f = name == null ? null : snapshot(false).byName.get(name);
    if (f == null) throw new IOException("Column family " + name + " does not exist in table " + path);
    return f.id;
  }

  public String getFamilyName(int id) throws IOException {
    return snapshot(false).fam(id).name;
  }

  // open scanners need no tracking: they stay usable after close, as in HBase
  public void addScanner(MapRResultScanner s) { }

  // DiffTables' mapper closes the table, then scans
  public void close() throws IOException {
    flushCommits();
  }

  // ---------------------------------------------------------------- writes

  /** Buffered put (autoflush off): applied at flushCommits or when the write buffer is full. */
  public void put(MapRPut p) throws IOException { put(new MapRPut[] {p}); }

  public void put(MapRPut[] ps) throws IOException {
    boolean full;
    synchronized (buffer) {
      for (MapRPut p : ps) {
        buffer.add(p);
        bufferedBytes += p.rowTotalBytes;
      }
      full = bufferedBytes >= writeBufferSize;
    }
    if (full) flushCommits();
  }

  public void asyncDelete(MapRPut[] ds) throws IOException { put(ds); }

  public void syncPut(MapRPut p, boolean flush) throws IOException { syncPut(new MapRPut[] {p}, flush, false); }

  public void syncPut(MapRPut[] ps, boolean flush) throws IOException { syncPut(ps, flush, false); }

  /** atomic: all the mutations (of one row) apply together or not at all. */
  public void syncPut(MapRPut[] ps, boolean flush, boolean atomic) throws IOException {
    flushCommits();
    if (atomic) {
      write(s -> {
        long now = System.currentTimeMillis();
        for (MapRPut p : ps) apply(s, p, now);
        return null;
      });
    } else {
      throwFailures(applyEach(Arrays.asList(ps)));
    }
  }

  public void delete(MapRPut d) throws IOException { syncPut(new MapRPut[] {d}, true, false); }

  public void delete(MapRPut[] ds) throws IOException { syncPut(ds, true, false); }

  /** Applies the buffered mutations; those that fail go to their callback queue (others make this throw). */
  public void flushCommits() throws IOException {
    List<MapRPut> ops;
    synchronized (buffer) {
      if (buffer.isEmpty()) return;
      ops = new ArrayList<>(buffer);
      buffer.clear();
      bufferedBytes = 0;
    }
    Map<MapRPut, IOException> failed;
    try {
      failed = applyEach(ops);
    } catch (IOException e) {
      failed = new LinkedHashMap<>();
      for (MapRPut p : ops) failed.put(p, e);
    }
    Map<MapRCallBackQueue, LinkedList<Object>[]> queues = new LinkedHashMap<>();
    Map<MapRPut, IOException> unhandled = new LinkedHashMap<>();
    for (Map.Entry<MapRPut, IOException> e : failed.entrySet()) {
      MapRPut p = e.getKey();
      if (p.getCallBackQueue() == null || p.getRequest() == null) {
        unhandled.put(p, e.getValue());
        continue;
      }
      @SuppressWarnings("unchecked")
      LinkedList<Object>[] l = queues.computeIfAbsent(p.getCallBackQueue(), q -> new LinkedList[] {new LinkedList<>(), new LinkedList<>()});
      l[0].add(p.getRequest());
      l[1].add(e.getValue());
    }
    queues.forEach((q, l) -> q.runCallbackChain(l[0], l[1]));
    throwFailures(unhandled);
  }

  /** Applies each mutation in one table update; returns those that failed with their exception. */
  private Map<MapRPut, IOException> applyEach(List<MapRPut> ops) throws IOException {
    return write(s -> {
      long now = System.currentTimeMillis();
      Map<MapRPut, IOException> failed = new LinkedHashMap<>();
      for (MapRPut p : ops) {
        try {
          apply(s, p, now);
        } catch (IOException e) {
          failed.put(p, e);
        }
      }
      return failed;
    });
  }

  private void throwFailures(Map<MapRPut, IOException> failed) throws IOException {
    if (failed.isEmpty()) return;
    IOException first = failed.values().iterator().next();
    if (failed.size() == 1) throw first;
    throw new IOException(failed.size() + " mutations failed on table " + path + ", first: " + first, first);
  }

  public void increment(MapRIncrement inc, boolean flushOnRead) throws IOException {
    if (flushOnRead) flushCommits();
    write(s -> {
      MapRRowConstraint rc = inc.rowConstraint;
      Fam[] fams = columnFamilies(s, rc);
      long[] values = new long[rc.numColumns];
      long ts = System.currentTimeMillis();
      for (int c = 0; c < rc.numColumns; c++) {
        KeyValue old = newest(s, inc.key, fams[c], rc.columns[c], rc.minStamp, rc.maxStamp);
        if (old != null && old.getValueLength() != Bytes.SIZEOF_LONG)
          throw new DoNotRetryIOException("Attempted to increment field that isn't 64 bits wide: " + fams[c].name
              + ":" + Bytes.toStringBinary(rc.columns[c]) + " holds " + old.getValueLength() + " bytes");
        if (old != null) ts = Math.max(ts, old.getTimestamp());
        values[c] = (old == null ? 0 : Bytes.toLong(old.getValueArray(), old.getValueOffset())) + inc.deltas[c];
      }
      for (int c = 0; c < rc.numColumns; c++) put(s, inc.key, fams[c], rc.columns[c], ts, Bytes.toBytes(values[c]));
      inc.newValues = values;
      inc.timestamp = ts;
      return null;
    });
  }

  /** Appends each cell's value to the column's newest value; retRes: new values set in the MapRPut's cells and
   *  their timestamp in rowTimeStamp. */
  public void append(MapRPut p, boolean retRes, boolean flushOnRead) throws IOException {
    if (flushOnRead) flushCommits();
    write(s -> {
      Fam[] fams = new Fam[p.numCells];
      long ts = System.currentTimeMillis();
      for (int f = 0, c = 0; f < p.numFamilies; f++)
        for (int k = 0; k < p.cellsPerFamily[f]; k++, c++) {
          fams[c] = s.fam(p.families[f]);
          KeyValue old = newest(s, p.key, fams[c], p.keyvals[c].getColumn(), 0, Long.MAX_VALUE);
          if (old != null) ts = Math.max(ts, old.getTimestamp());
        }
      for (int c = 0; c < p.numCells; c++) {
        MapRKeyValue kv = p.keyvals[c];
        KeyValue old = newest(s, p.key, fams[c], kv.getColumn(), 0, Long.MAX_VALUE);
        byte[] v = old == null ? kv.getValue() : Bytes.add(CellUtil.cloneValue(old), kv.getValue());
        put(s, p.key, fams[c], kv.getColumn(), ts, v);
        if (retRes) kv.setValue(v);
      }
      if (retRes) p.rowTimeStamp = ts;
      return null;
    });
  }

  /** Applies puts (all together) when the newest version of the checked column (constraint: one family and
   *  column; useCf false: the column in any family) passes filterMsg (a SingleColumnValueFilter; the column must
   *  exist); without a filter (a null value), when the column is absent (checkForNonExist: EQUAL null) or present
   *  (not: NOT_EQUAL null). Returns whether they applied. */
  public boolean checkAndMutate(byte[] row, boolean useCf, boolean checkForNonExist, MapRRowConstraint constraint,
      Dbfilters.FilterMsg filterMsg, MapRPut[] puts, boolean flushOnRead) throws IOException {
    if (flushOnRead) flushCommits();
    Filter filter = filterMsg == null ? null : ServerFilter.decode(filterMsg.toByteArray());
    VolumePolicy.check(fs, path, false);
    return write(s -> {
      byte[] q = constraint.numColumns > 0 ? constraint.columns[0] : HConstants.EMPTY_BYTE_ARRAY;
      KeyValue cur = null;
      for (Fam f : useCf ? List.of(s.fam(constraint.families[0])) : s.byId.values()) {
        cur = newest(s, row, f, q, constraint.minStamp, constraint.maxStamp);
        if (cur != null) break;
      }
      boolean ok = filter != null ? cur != null && ServerFilter.apply(filter, List.of(cur), 1) != null
          : checkForNonExist == (cur == null);
      if (ok) {
        long now = System.currentTimeMillis();
        for (MapRPut p : puts) apply(s, p, now);
      }
      return ok;
    });
  }

  /** One mutation (put, row delete, family/column/version delete) applied to the table being updated. */
  private static void apply(Snapshot s, MapRPut p, long now) throws IOException {
    if (p.tableUuid != null && s.t.uuid != null && !Arrays.equals(p.tableUuid, s.t.uuid))
      throw new DoNotRetryIOException("Mutation for table uuid " + BinaryString.toUUIDString(p.tableUuid)
          + " does not match the table's " + BinaryString.toUUIDString(s.t.uuid));
    if (p.key == null) throw new DoNotRetryIOException("Mutation without a row key");
    Fam[] fams = new Fam[p.numFamilies];
    for (int f = 0; f < p.numFamilies; f++) fams[f] = s.fam(p.families[f]);   // check all before changing
    if (p.isRowDelete()) {
      long upTo = stamp(p.rowTimeStamp, now);
      remove(s, p.key, null, null, ts -> ts <= upTo);
      for (Fam f : s.byId.values()) mark(s, p.key, f, HConstants.EMPTY_BYTE_ARRAY, upTo, KeyValue.Type.DeleteFamily);
      return;
    }
    for (int f = 0, c = 0; f < p.numFamilies; f++) {
      for (int k = 0; k < p.cellsPerFamily[f]; k++, c++) {
        MapRKeyValue kv = p.keyvals[c];
        byte[] q = kv.getColumn();
        if (!p.isDelete()) {
          long ts = stamp(kv.timestamp, now);
          if (!masked(s, p.key, fams[f], q, ts, kv.timestamp == HConstants.LATEST_TIMESTAMP))
            put(s, p.key, fams[f], q, ts, kv.getValue());
          continue;
        }
        int type = kv.getKeyValueType();
        if (kv.deleteVersion) {                      // one version: the given one, or the newest
          KeyValue newest = newest(s, p.key, fams[f], q, Long.MIN_VALUE, Long.MAX_VALUE);
          long at = kv.timestamp != HConstants.LATEST_TIMESTAMP ? kv.timestamp : newest == null ? now : newest.getTimestamp();
          remove(s, p.key, fams[f], q, ts -> ts == at);
          mark(s, p.key, fams[f], q, at, KeyValue.Type.Delete);
          continue;
        }
        long at = stamp(kv.timestamp, now);
        byte[] none = HConstants.EMPTY_BYTE_ARRAY;
        if (type == KeyValue.Type.DeleteFamilyVersion.getCode()) {
          remove(s, p.key, fams[f], null, ts -> ts == at);
          mark(s, p.key, fams[f], none, at, KeyValue.Type.DeleteFamilyVersion);
        } else if (type == KeyValue.Type.DeleteFamily.getCode() || type < 0 && q.length == 0) {
          remove(s, p.key, fams[f], null, ts -> ts <= at);
          mark(s, p.key, fams[f], none, at, KeyValue.Type.DeleteFamily);
        } else {
          remove(s, p.key, fams[f], q, ts -> ts <= at);
          mark(s, p.key, fams[f], q, at, KeyValue.Type.DeleteColumn);
        }
      }
    }
  }

  private static long stamp(long ts, long now) { return ts == HConstants.LATEST_TIMESTAMP ? now : ts; }

  private static boolean isPut(Cell c) { return c.getTypeByte() == KeyValue.Type.Put.getCode(); }

  /** Keeps a delete marker among the cells (readers skip it), so a put that comes later stays deleted when the
   *  marker covers its timestamp, as with HBase's tombstones. */
  private static void mark(Snapshot s, byte[] row, Fam fam, byte[] q, long ts, KeyValue.Type type) {
    s.t.cells.add(new KeyValue(row, fam.nameBytes, q, ts, type));
  }

  /** Whether a delete marker hides a put at ts: family or column markers at ts or later, version markers at ts.
   *  A put stamped by the server (now) only by a newer marker: HBase hides it at an equal stamp too, which an
   *  in-process server would make common (a delete then a put within one millisecond). */
  private static boolean masked(Snapshot s, byte[] row, Fam fam, byte[] q, long ts, boolean serverStamp) {
    for (byte[] col : new byte[][] { HConstants.EMPTY_BYTE_ARRAY, q }) {
      boolean family = col != q;
      for (KeyValue m : column(s, row, fam, col)) {
        if (!CellUtil.matchingRow(m, row) || !CellUtil.matchingColumn(m, fam.nameBytes, col)) break;
        long mt = m.getTimestamp();
        byte t = m.getTypeByte();
        if (mt < ts || mt == ts && serverStamp) continue;
        if (t == (family ? KeyValue.Type.DeleteFamily : KeyValue.Type.DeleteColumn).getCode()
            || mt == ts && t == (family ? KeyValue.Type.DeleteFamilyVersion : KeyValue.Type.Delete).getCode())
          return true;
      }
    }
    return false;
  }

  /** Stores a cell (replacing the same version) and keeps the family's max versions of its column. */
  private static void put(Snapshot s, byte[] row, Fam fam, byte[] q, long ts, byte[] value) {
    KeyValue kv = new KeyValue(row, fam.nameBytes, q, ts, KeyValue.Type.Put, value);
    s.t.cells.remove(kv);
    s.t.cells.add(kv);
    int n = 0;
    for (Iterator<KeyValue> it = column(s, row, fam, q).iterator(); it.hasNext(); ) {
      KeyValue c = it.next();
      if (!CellUtil.matchingRow(c, row) || !CellUtil.matchingColumn(c, fam.nameBytes, q)) break;
      if (isPut(c) && ++n > fam.maxVersions) it.remove();
    }
  }

  /** Removes the row's cells (of family fam; of column q when not null) whose timestamp passes test. */
  private static void remove(Snapshot s, byte[] row, Fam fam, byte[] q, LongPredicate test) {
    KeyValue from = fam == null ? KeyValue.createFirstOnRow(row)
        : KeyValue.createFirstOnRow(row, fam.nameBytes, q == null ? HConstants.EMPTY_BYTE_ARRAY : q);
    for (Iterator<KeyValue> it = s.t.cells.tailSet(from, true).iterator(); it.hasNext(); ) {
      KeyValue c = it.next();
      if (!CellUtil.matchingRow(c, row) || fam != null && !CellUtil.matchingFamily(c, fam.nameBytes)
          || q != null && !CellUtil.matchingQualifier(c, q)) break;
      if (isPut(c) && test.test(c.getTimestamp())) it.remove();
    }
  }

  private static NavigableSet<KeyValue> column(Snapshot s, byte[] row, Fam fam, byte[] q) {
    return s.t.cells.tailSet(KeyValue.createFirstOnRow(row, fam.nameBytes, q), true);
  }

  /** The newest live version of a column within [min, max), or null. */
  private static KeyValue newest(Snapshot s, byte[] row, Fam fam, byte[] q, long min, long max) {
    long now = System.currentTimeMillis();
    int n = 0;
    for (KeyValue c : column(s, row, fam, q)) {
      if (!CellUtil.matchingRow(c, row) || !CellUtil.matchingColumn(c, fam.nameBytes, q)) break;
      if (!isPut(c)) continue;
      if (live(fam, n++, c.getTimestamp(), now) && c.getTimestamp() >= min && c.getTimestamp() < max) return c;
    }
    return null;
  }

  /** The family of each column of a row constraint, in column order. */
  private static Fam[] columnFamilies(Snapshot s, MapRRowConstraint rc) throws IOException {
    Fam[] fams = new Fam[rc.numColumns];
    for (int f = 0, c = 0; f < rc.numFamilies; f++)
      for (int k = 0; k < rc.columnsPerFamily[f]; k++) fams[c++] = s.fam(rc.families[f]);
    return fams;
  }

  // ---------------------------------------------------------------- reads

  public void get(MapRGet g, boolean flushOnRead) throws IOException { get(new MapRGet[] {g}, flushOnRead); }

  public void get(MapRGet[] gs, boolean flushOnRead) throws IOException {
    if (flushOnRead) flushCommits();
    Snapshot s = snapshot(true);
    for (MapRGet g : gs) {
      if (g.result == null) g.result = new MapRResult();
      Filter filter = g.filter == null ? null : ServerFilter.decode(g.filter);
      List<Cell> cells = filter != null && filter.filterAllRemaining() ? null
          : readRow(s, g.key, wanted(s, g.rowConstraint), g.rowConstraint, filter, null);
      fill(s, g.result, g.key, cells);
    }
  }

  /** Opens a scan; returns its id for nextRows/closeScanner. */
  public long getScanner(MapRScan scan) throws IOException {
    if (scan.flushOnRead) flushCommits();
    snapshot(true);
    Filter filter = scan.filter == null ? null : ServerFilter.decode(scan.filter);
    long id = IDS.incrementAndGet();
    scans.put(id, new ScanState(scan, filter));
    return id;
  }

  /** Fills up to nbRows results (those after the last filled one stay empty); returns how many were filled. */
  public int nextRows(long scannerId, int nbRows, MapRResult[] res) throws IOException {
    ScanState st = scans.get(scannerId);
    if (st == null) throw new IOException("Scanner " + scannerId + " of table " + path + " is closed");
    synchronized (st) {
      for (MapRResult r : res) if (r != null) r.clear();
      int filled = 0;
      while (filled < nbRows) {
        if (st.pending.isEmpty() && !st.done) scanMore(st, nbRows - filled);
        Row row = st.pending.poll();
        if (row == null) break;
        if (res[filled] == null) res[filled] = new MapRResult();
        fill(row.s, res[filled++], row.key, row.cells);
      }
      return filled;
    }
  }

  public void closeScanner(long scannerId) { scans.remove(scannerId); }

  public void removeScanner(MapRResultScanner s) { }

  private void scanMore(ScanState st, int want) throws IOException {
    Snapshot s = snapshot(true);
    MapRScan scan = st.scan;
    if (st.filter != null && KEY_SAMPLING_FILTER.equals(st.filter.getClass().getName())) {
      st.pending.addAll(segments(s, scan));
      st.done = true;
      return;
    }
    Wanted w = wanted(s, scan.rowConstraint);
    want = Math.max(want, scan.caching > 0 ? Math.min(scan.caching, 10000) : 100);   // rows per round trip
    while (st.pending.size() < want) {
      KeyValue first = s.t.cells.ceiling(KeyValue.createFirstOnRow(st.next));
      byte[] row = first == null ? null : CellUtil.cloneRow(first);
      if (row == null || !below(row, scan.stopRow) || st.filter != null && st.filter.filterAllRemaining()) {
        st.done = true;
        return;
      }
      st.next = Bytes.add(row, new byte[1]);
      List<Cell> cells = readRow(s, row, w, scan.rowConstraint, st.filter, st.closed);
      if (cells == null) continue;
      int batch = scan.batch > 0 ? scan.batch : cells.size();
      for (int i = 0; i < cells.size(); i += batch)
        st.pending.add(new Row(s, row, cells.subList(i, Math.min(cells.size(), i + batch))));
    }
  }

  private static boolean below(byte[] row, byte[] stop) {
    return stop == null || stop.length == 0 || Bytes.compareTo(row, stop) < 0;
  }

  /** The row's live cells limited to the wanted columns and time range, then filtered and cut to the
   *  constraint's versions per column; null when nothing is left. */
  private static List<Cell> readRow(Snapshot s, byte[] row, Wanted w, MapRRowConstraint rc, Filter filter,
      Set<String> closed) throws IOException {
    long now = System.currentTimeMillis();
    long min = rc == null ? 0 : rc.minStamp, max = rc == null ? Long.MAX_VALUE : rc.maxStamp;
    int maxVersions = rc == null || rc.maxVersions <= 0 ? 1 : rc.maxVersions;
    List<Cell> cells = new ArrayList<>();
    Fam fam = null;
    KeyValue col = null;
    int n = 0;
    for (KeyValue c : s.t.cells.tailSet(KeyValue.createFirstOnRow(row), true)) {
      if (!CellUtil.matchingRow(c, row)) break;
      if (!isPut(c)) continue;
      if (col == null || !CellUtil.matchingColumn(c, col)) {
        if (col == null || !CellUtil.matchingFamily(c, col)) fam = s.byName.get(Bytes.toString(CellUtil.cloneFamily(c)));
        col = c;
        n = 0;
      } else {
        n++;
      }
      long ts = c.getTimestamp();
      if (fam != null && live(fam, n, ts, now) && w.wants(fam, c) && ts >= min && ts < max) cells.add(c);
    }
    if (filter != null) return ServerFilter.apply(filter, cells, maxVersions, closed);
    List<Cell> out = new ArrayList<>(cells.size());
    Cell last = null;
    for (Cell c : cells) {
      if (last == null || !CellUtil.matchingColumn(c, last)) {
        last = c;
        n = 0;
      }
      if (n++ < maxVersions) out.add(c);
    }
    return out.isEmpty() ? null : out;
  }

  /** Version n (0 = newest) of a column stored at ts is visible under the family's versions and TTL. */
  private static boolean live(Fam fam, int n, long ts, long now) {
    return n < fam.maxVersions && (n < fam.minVersions || fam.ttl <= 0 || now - ts <= fam.ttl);
  }

  /** Lays a row out as MapRResult holds it: the row key first in bufBytes, then qualifiers and values. */
  private static void fill(Snapshot s, MapRResult r, byte[] row, List<Cell> cells) throws IOException {
    r.clear();
    if (cells == null || cells.isEmpty()) return;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    buf.write(row);
    List<Integer> cfIds = new ArrayList<>(), perFamily = new ArrayList<>(), versions = new ArrayList<>(),
        colOffsets = new ArrayList<>(), colLengths = new ArrayList<>(), valOffsets = new ArrayList<>(),
        valLengths = new ArrayList<>();
    long[] stamps = new long[cells.size()];
    Cell prev = null;
    for (int i = 0; i < cells.size(); i++) {
      Cell c = cells.get(i);
      boolean newFamily = prev == null || !CellUtil.matchingFamily(prev, c);
      if (newFamily) {
        String name = Bytes.toString(CellUtil.cloneFamily(c));
        Fam f = s.byName.get(name);
        if (f == null) throw new IOException("Column family " + name + " does not exist in table");
        cfIds.add(f.id);
        perFamily.add(0);
      }
      if (newFamily || !CellUtil.matchingQualifier(prev, c)) {
        perFamily.set(perFamily.size() - 1, perFamily.get(perFamily.size() - 1) + 1);
        colOffsets.add(buf.size());
        colLengths.add(c.getQualifierLength());
        buf.write(c.getQualifierArray(), c.getQualifierOffset(), c.getQualifierLength());
        versions.add(0);
      }
      versions.set(versions.size() - 1, versions.get(versions.size() - 1) + 1);
      valOffsets.add(buf.size());
      valLengths.add(c.getValueLength());
      buf.write(c.getValueArray(), c.getValueOffset(), c.getValueLength());
      stamps[i] = c.getTimestamp();
      prev = c;
    }
    r.bufBytes = buf.toByteArray();
    r.keyLength = row.length;
    r.cfIds = ints(cfIds);
    r.cellsPerFamily = ints(perFamily);
    r.versions = ints(versions);
    r.columnOffsets = ints(colOffsets);
    r.columnLengths = ints(colLengths);
    r.valueOffsets = ints(valOffsets);
    r.valueLengths = ints(valLengths);
    r.timestamps = stamps;
  }

  private static int[] ints(List<Integer> l) { return l.stream().mapToInt(Integer::intValue).toArray(); }

  /** The columns a row constraint asks for. */
  private static Wanted wanted(Snapshot s, MapRRowConstraint rc) throws IOException {
    Wanted w = new Wanted();
    if (rc == null || rc.numFamilies == 0) return w;
    w.families = new HashMap<>();
    for (int f = 0, c = 0; f < rc.numFamilies; f++) {
      NavigableSet<byte[]> cols = null;
      if (rc.columnsPerFamily[f] > 0) {
        cols = new TreeSet<>(Bytes.BYTES_COMPARATOR);
        for (int k = 0; k < rc.columnsPerFamily[f]; k++) cols.add(rc.columns[c++]);
      }
      w.families.put(s.fam(rc.families[f]).name, cols);
    }
    return w;
  }

  // ---------------------------------------------------------------- tablets and segments

  public MapRTabletScanner getTabletScanner() throws IOException { return new MapRTabletScanner(tablets(null)); }

  /** The tablet holding row. */
  public MapRTabletScanner getTabletScanner(byte[] row) throws IOException {
    return new MapRTabletScanner(tablets(row == null ? HConstants.EMPTY_BYTE_ARRAY : row));
  }

  /** The server of a tablet's container: this host, on the stand-in server port. */
  public String getServerForCid(int cid) throws IOException {
    String host;
    try {
      host = InetAddress.getLocalHost().getHostName();
    } catch (IOException e) {
      host = "localhost";
    }
    // The cid is ignored, so every tablet reports this same host, whereas in MapR each container
    // is looked up to the server that holds it.
    return host + ":" + conf.getInt(SERVER_PORT_KEY, 5660);
  }

  private List<Dbserver.TabletDesc> tablets(byte[] row) throws IOException {
    Snapshot s = snapshot(false);
    List<Dbserver.TabletDesc> out = new ArrayList<>();
    List<byte[]> splits = s.t.splits;
    for (int i = 0; i <= splits.size(); i++) {
      byte[] start = i == 0 ? HConstants.EMPTY_BYTE_ARRAY : splits.get(i - 1);
      byte[] end = i == splits.size() ? HConstants.EMPTY_BYTE_ARRAY : splits.get(i);
      if (row != null && (Bytes.compareTo(row, start) < 0 || !below(row, end))) continue;
      out.add(Dbserver.TabletDesc.newBuilder()
          .setFid(Common.FidMsg.newBuilder().setCid(FIRST_CID + i).setCinum(i + 1)
              .setUniq(s.t.uuid == null ? 0 : Arrays.hashCode(s.t.uuid)))
          .setStartKey(ByteString.copyFrom(start)).setEndKey(ByteString.copyFrom(end)).build());
    }
    return out;
  }

  /** One row per segment within the scan's range: the segment's start key with one cell (first family, empty
   *  qualifier) whose value is the segment's row count. Each tablet starts a segment at its start key and
   *  another every segment-rows rows; an empty table has none. */
  private List<Row> segments(Snapshot s, MapRScan scan) {
    List<byte[]> rows = new ArrayList<>();
    for (KeyValue c : s.t.cells)
      if (isPut(c) && (rows.isEmpty() || !CellUtil.matchingRow(c, rows.get(rows.size() - 1)))) rows.add(CellUtil.cloneRow(c));
    List<Row> out = new ArrayList<>();
    if (rows.isEmpty() || s.byId.isEmpty()) return out;
    int size = Math.max(1, Integer.getInteger(SEGMENT_ROWS_KEY, conf.getInt(SEGMENT_ROWS_KEY, 1000)));
    byte[] family = s.byId.values().iterator().next().nameBytes;
    List<byte[]> splits = s.t.splits;
    int r = 0;
    for (int i = 0; i <= splits.size(); i++) {
      byte[] start = i == 0 ? HConstants.EMPTY_BYTE_ARRAY : splits.get(i - 1);
      byte[] end = i == splits.size() ? HConstants.EMPTY_BYTE_ARRAY : splits.get(i);
      int first = r;
      while (r < rows.size() && below(rows.get(r), end)) r++;
      for (int k = first; k == first || k < r; k += size) {
        byte[] key = k == first ? start : rows.get(k);
        if (Bytes.compareTo(key, scan.startRow == null ? HConstants.EMPTY_BYTE_ARRAY : scan.startRow) < 0
            || !below(key, scan.stopRow)) continue;
        long count = Math.max(0, Math.min(size, r - k));
        KeyValue cell = new KeyValue(key, family, HConstants.EMPTY_BYTE_ARRAY, 0, KeyValue.Type.Put, Bytes.toBytes(count));
        out.add(new Row(s, key, List.of(cell)));
      }
    }
    return out;
  }

  // ---------------------------------------------------------------- bulk load

  public long getBulkLoader() throws IOException { return getBulkLoader(null); }

  /** Opens a bulk loader; uuid (when given) must be the table's. Rows appended become visible at close. */
  public long getBulkLoader(byte[] uuid) throws IOException {
    VolumePolicy.check(fs, path, true);
    byte[] tableUuid = snapshot(false).t.uuid;
    if (uuid != null && !Arrays.equals(uuid, tableUuid) && !Arrays.equals(uuidFromText(uuid), tableUuid))
      throw new IOException("Bulk load uuid " + Bytes.toStringBinary(uuid) + " does not match table " + path
          + " (uuid " + BinaryString.toUUIDString(tableUuid) + ")");
    long id = IDS.incrementAndGet();
    loaders.put(id, new ArrayList<>());
    return id;
  }

  private static byte[] uuidFromText(byte[] text) {
    try {
      return BinaryString.fromUUIDString(Bytes.toString(text));
    } catch (RuntimeException e) {
      return null;
    }
  }

  public void bulkLoaderAppend(long id, MapRPut[] puts) throws IOException {
    List<MapRPut> l = loaders.get(id);
    if (l == null) throw new IOException("No open bulk loader " + id + " on table " + path);
    synchronized (l) {
      l.addAll(Arrays.asList(puts));
    }
  }

  public void bulkLoaderClose(long id) throws IOException {
    List<MapRPut> l = loaders.remove(id);
    if (l == null) throw new IOException("No open bulk loader " + id + " on table " + path);
    write(s -> {
      long now = System.currentTimeMillis();
      for (MapRPut p : l) apply(s, p, now);
      return null;
    }, true);
  }

  /** As MapR keeps a table in bulk-load mode (TableAttr bulkLoad, set by BULKLOAD): only bulk loaders reach it. */
  private void notInBulkLoad(TableFile t) throws IOException {
    if (t.attr != null && Dbserver.TableAttr.parseFrom(t.attr).getBulkLoad())
      throw new IOException("Table " + path + " is in bulk load mode: only bulk loads can access it until BULKLOAD is cleared");
  }

  // ---------------------------------------------------------------- table file access

  private interface IOSupplier<T> { T get() throws IOException; }

  /** The table as last stored (cached while the file is unchanged); read: check the read permission. */
  private Snapshot snapshot(boolean read) throws IOException {
    if (read) VolumePolicy.check(fs, path, false);
    Snapshot r = onServer(() -> {
      BasicFileAttributes a;
      try {
        a = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
      } catch (NoSuchFileException e) {
        CACHE.remove(file.getPath());
        throw new FileNotFoundException("Table " + path + " does not exist");
      }
      // the stored version changes with every write, even when inode, mtime and size come out the same
      String stamp = a.fileKey() + "|" + a.lastModifiedTime() + "|" + a.size() + "|" + TableFile.readVersion(file);
      Snapshot s = CACHE.get(file.getPath());
      if (s != null && s.stamp.equals(stamp)) return s;
      s = new Snapshot(TableFile.read(file, t -> t), stamp);
      CACHE.put(file.getPath(), s);
      return s;
    });
    if (read) notInBulkLoad(r.t);
    return r;
  }

  /** Runs op on the table loaded for update; stored when op returns normally. */
  private <T> T write(TableFile.IOFunction<Snapshot, T> op) throws IOException { return write(op, false); }

  /** bulk: a bulk loader's write, the only one a table in bulk-load mode takes. */
  private <T> T write(TableFile.IOFunction<Snapshot, T> op, boolean bulk) throws IOException {
    VolumePolicy.check(fs, path, true);
    return onServer(() -> {
      if (!file.exists()) throw new FileNotFoundException("Table " + path + " does not exist");
      return TableFile.update(file, t -> {
        if (!bulk) notInBulkLoad(t);
        return op.apply(new Snapshot(t, null));
      });
    });
  }

  /** Runs op on a server thread, waiting through interrupts; retries while the table file is missing. */
  private <T> T onServer(IOSupplier<T> op) throws IOException {
    Future<T> f = SERVER.submit(() -> {
      long deadline = System.currentTimeMillis() + retryMs;
      while (true) {
        try {
          return op.get();
        } catch (FileNotFoundException e) {
          if (System.currentTimeMillis() >= deadline) throw e;
          Thread.sleep(50);
        }
      }
    });
    boolean interrupted = false;
    try {
      while (true) {
        try {
          return f.get();
        } catch (InterruptedException e) {
          interrupted = true;
        }
      }
    } catch (ExecutionException e) {
      Throwable c = e.getCause();
      if (c instanceof IOException) throw (IOException) c;
      if (c instanceof RuntimeException) throw (RuntimeException) c;
      if (c instanceof Error) throw (Error) c;
      throw (IOException) new InterruptedIOException(String.valueOf(c)).initCause(c);
    } finally {
      if (interrupted) Thread.currentThread().interrupt();
    }
  }

  // ---------------------------------------------------------------- value types

  /** A column family's id, name and schema (SchemaFamily: max/min versions, TTL in ms, 0 = none). */
  private static final class Fam {
    final int id;
    final String name;
    final byte[] nameBytes;
    final int maxVersions, minVersions;
    final long ttl;

    Fam(TableFile.Family f) throws IOException {
      Dbserver.SchemaFamily sf = f.schema == null ? Dbserver.SchemaFamily.getDefaultInstance()
          : Dbserver.SchemaFamily.parseFrom(f.schema);
      id = f.id;
      name = f.name;
      nameBytes = Bytes.toBytes(f.name);
      maxVersions = Math.max(1, sf.getMaxVersions());
      minVersions = sf.getMinVersions();
      ttl = sf.hasTtl() ? sf.getTtl() : 0;
    }
  }

  /** A table version with its families by id (ascending) and by name. */
  private static final class Snapshot {
    final TableFile t;
    final String stamp;
    final Map<Integer, Fam> byId = new TreeMap<>();
    final Map<String, Fam> byName = new HashMap<>();

    Snapshot(TableFile t, String stamp) throws IOException {
      this.t = t;
      this.stamp = stamp;
      for (TableFile.Family f : t.families.values()) {
        Fam fam = new Fam(f);
        byId.put(fam.id, fam);
        byName.put(fam.name, fam);
      }
    }

    Fam fam(int id) throws NoSuchColumnFamilyException {
      Fam f = byId.get(id);
      if (f == null) throw new NoSuchColumnFamilyException("Column family id " + id + " does not exist in the table");
      return f;
    }
  }

  /** Families (by name) and columns (null: all) a read wants; families null: all. */
  private static final class Wanted {
    Map<String, NavigableSet<byte[]>> families;

    boolean wants(Fam f, Cell c) {
      if (families == null) return true;
      if (!families.containsKey(f.name)) return false;
      NavigableSet<byte[]> cols = families.get(f.name);
      return cols == null || cols.contains(CellUtil.cloneQualifier(c));
    }
  }

  private record Row(Snapshot s, byte[] key, List<Cell> cells) { }

  private static final class ScanState {
    final MapRScan scan;
    final Filter filter;
    final ArrayDeque<Row> pending = new ArrayDeque<>();
    final Set<String> closed = new HashSet<>();   // families closed by the filter (ServerFilter.apply)
    byte[] next;
    boolean done;

    ScanState(MapRScan scan, Filter filter) {
      this.scan = scan;
      this.filter = filter;
      next = scan.startRow == null ? HConstants.EMPTY_BYTE_ARRAY : scan.startRow;
    }
  }
}
