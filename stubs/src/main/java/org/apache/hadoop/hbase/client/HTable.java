/* Stand-in for MapR's fork of the HBase client class org.apache.hadoop.hbase.client.HTable: every constructor opens
 * the MapR-DB table through com.galvitor.fs.hbase.HTableImpl11 (made by class name) and every call is delegated to
 * it. The table name is passed as written (a path, or a name the mapping rules resolve). */
package org.apache.hadoop.hbase.client;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ExecutorService;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.coprocessor.Batch;
import org.apache.hadoop.hbase.client.mapr.AbstractHTable;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.ipc.CoprocessorRpcChannel;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.Service;

public class HTable implements HTableInterface, RegionLocator {

  static final String MAPR_TABLE_CLASS = "com.galvitor.fs.hbase.HTableImpl11";

  private final TableName tableName;
  private final Connection connection;   // null when opened from a Configuration
  private final AbstractHTable table;

  public HTable(Configuration conf, String tableName) throws IOException {
    this(conf, TableName.valueOf(tableName));
  }

  public HTable(Configuration conf, byte[] tableName) throws IOException {
    this(conf, TableName.valueOf(tableName));
  }

  public HTable(Configuration conf, TableName tableName) throws IOException {
    this(conf, tableName, (ExecutorService) null);
  }

  public HTable(Configuration conf, byte[] tableName, ExecutorService pool) throws IOException {
    this(conf, TableName.valueOf(tableName), pool);
  }

  /**
   * The pool argument is ignored in this stub, unlike HBase's HTable, which runs its batch
   * operations on the given ExecutorService; a table opened from a Configuration keeps a null
   * connection.
   */
  public HTable(Configuration conf, TableName tableName, ExecutorService pool) throws IOException {
    if (conf == null) throw new IllegalArgumentException("Configuration must not be null");
    this.tableName = tableName;
    this.connection = null;
    this.table = open(conf, tableName);
  }

  public HTable(TableName tableName, Connection connection) throws IOException {
    this(tableName, connection, null);
  }

  public HTable(byte[] tableName, Connection connection, ExecutorService pool) throws IOException {
    this(TableName.valueOf(tableName), connection, pool);
  }

  public HTable(TableName tableName, Connection connection, ExecutorService pool) throws IOException {
    if (connection == null) throw new IllegalArgumentException("Connection must not be null");
    this.tableName = tableName;
    this.connection = connection;
    this.table = open(connection.getConfiguration(), tableName);
  }

  private static AbstractHTable open(Configuration conf, TableName tableName) throws IOException {
    if (tableName == null) throw new IllegalArgumentException("Table name must not be null");
    return newMapRTable(new Class<?>[] { Configuration.class, byte[].class },
        conf, Bytes.toBytes(tableName.getAliasAsString()));
  }

  /** An HTableImpl11 made with the constructor of these parameter types. */
  static AbstractHTable newMapRTable(Class<?>[] types, Object... args) throws IOException {
    try {
      Constructor<?> c = Class.forName(MAPR_TABLE_CLASS).getConstructor(types);
      return (AbstractHTable) c.newInstance(args);
    } catch (InvocationTargetException e) {
      Throwable t = e.getCause();
      if (t instanceof IOException) throw (IOException) t;
      if (t instanceof RuntimeException) throw (RuntimeException) t;
      if (t instanceof Error) throw (Error) t;
      throw new IOException(t);
    } catch (ReflectiveOperationException e) {
      throw new IOException("Cannot create " + MAPR_TABLE_CLASS, e);
    }
  }

  /** The MapR-DB table behind this HTable. */
  public AbstractHTable getMapRTable() { return table; }

  @Override
  public TableName getName() { return tableName; }

  @Override
  public byte[] getTableName() { return tableName.getName(); }

  @Override
  public Configuration getConfiguration() { return table.getConfiguration(); }

  /**
   * A table opened from a Configuration has a null connection, so this stub throws
   * UnsupportedOperationException here, unlike HBase's HTable, whose Configuration constructors
   * make a connection and return it from getConnection.
   */
  public HConnection getConnection() {
    if (connection instanceof HConnection) return (HConnection) connection;
    throw new UnsupportedOperationException("getConnection");
  }

  @Override
  public HTableDescriptor getTableDescriptor() throws IOException { return table.getTableDescriptor(); }

  // regions (tablets)

  @Override
  public HRegionLocation getRegionLocation(byte[] row) throws IOException { return table.getRegionLocation(row); }

  /**
   * The reload flag is ignored in this stub, unlike HBase's HTable, where true skips the cached
   * location and looks the row up again.
   */
  @Override
  public HRegionLocation getRegionLocation(byte[] row, boolean reload) throws IOException {
    return table.getRegionLocation(row);
  }

  public HRegionLocation getRegionLocation(String row) throws IOException {
    return table.getRegionLocation(Bytes.toBytes(row));
  }

  @Override
  public byte[][] getStartKeys() throws IOException { return table.getStartKeys(); }

  @Override
  public byte[][] getEndKeys() throws IOException { return table.getEndKeys(); }

  @Override
  public Pair<byte[][], byte[][]> getStartEndKeys() throws IOException { return table.getStartEndKeys(); }

  public NavigableMap<HRegionInfo, ServerName> getRegionLocations() throws IOException {
    return table.getRegionLocations();
  }

  @Override
  public List<HRegionLocation> getAllRegionLocations() throws IOException {
    List<HRegionLocation> l = new ArrayList<>();
    for (Map.Entry<HRegionInfo, ServerName> e : table.getRegionLocations().entrySet())
      l.add(new HRegionLocation(e.getKey(), e.getValue()));
    return l;
  }

  /** The regions holding keys in [startKey, endKey]; an empty endKey means the end of the table. */
  public List<HRegionLocation> getRegionsInRange(byte[] startKey, byte[] endKey) throws IOException {
    boolean toEnd = Bytes.equals(endKey, HConstants.EMPTY_END_ROW);
    if (!toEnd && Bytes.compareTo(startKey, endKey) > 0)
      throw new IllegalArgumentException("Invalid range: " + Bytes.toStringBinary(startKey) + " > " + Bytes.toStringBinary(endKey));
    List<HRegionLocation> l = new ArrayList<>();
    for (HRegionLocation loc : getAllRegionLocations()) {
      HRegionInfo ri = loc.getRegionInfo();
      boolean endsBefore = ri.getEndKey().length > 0 && Bytes.compareTo(ri.getEndKey(), startKey) <= 0;
      // A region whose start key equals endKey is kept here, because only a strictly greater start
      // key is dropped; HBase's HTable treats endKey as exclusive in this overload and leaves that
      // region out.
      boolean startsAfter = !toEnd && Bytes.compareTo(ri.getStartKey(), endKey) > 0;
      if (!endsBefore && !startsAfter) l.add(loc);
    }
    return l;
  }

  /**
   * The reload flag is ignored in this stub, unlike HBase's HTable, which uses it to refresh
   * cached region locations before building the list.
   */
  public List<HRegionLocation> getRegionsInRange(byte[] startKey, byte[] endKey, boolean reload) throws IOException {
    return getRegionsInRange(startKey, endKey);
  }

  public RegionLocator getRegionLocator() { return new HRegionLocator(this, false); }

  // data

  @Override
  public boolean exists(Get get) throws IOException { return table.exists(get); }

  @Override
  public boolean[] existsAll(List<Get> gets) throws IOException { return table.existsAll(gets); }

  @Override
  public Boolean[] exists(List<Get> gets) throws IOException { return table.exists(gets); }

  @Override
  public void batch(List<? extends Row> actions, Object[] results) throws IOException, InterruptedException {
    table.batch(actions, results);
  }

  @Override
  public Object[] batch(List<? extends Row> actions) throws IOException, InterruptedException {
    return table.batch(actions);
  }

  @Override
  public <R> void batchCallback(List<? extends Row> actions, Object[] results, Batch.Callback<R> callback)
      throws IOException, InterruptedException {
    table.batchCallback(actions, results, callback);
  }

  @Override
  public <R> Object[] batchCallback(List<? extends Row> actions, Batch.Callback<R> callback)
      throws IOException, InterruptedException {
    return table.batchCallback(actions, callback);
  }

  @Override
  public Result get(Get get) throws IOException { return table.get(get); }

  @Override
  public Result[] get(List<Get> gets) throws IOException { return table.get(gets); }

  @Override
  public Result getRowOrBefore(byte[] row, byte[] family) throws IOException { return table.getRowOrBefore(row, family); }

  @Override
  public ResultScanner getScanner(Scan scan) throws IOException { return table.getScanner(scan); }

  @Override
  public ResultScanner getScanner(byte[] family) throws IOException { return table.getScanner(family); }

  @Override
  public ResultScanner getScanner(byte[] family, byte[] qualifier) throws IOException {
    return table.getScanner(family, qualifier);
  }

  @Override
  public void put(Put put) throws IOException { table.put(put); }

  @Override
  public void put(List<Put> puts) throws IOException { table.put(puts); }

  @Override
  public boolean checkAndPut(byte[] row, byte[] family, byte[] qualifier, byte[] value, Put put) throws IOException {
    return table.checkAndPut(row, family, qualifier, value, put);
  }

  @Override
  public boolean checkAndPut(byte[] row, byte[] family, byte[] qualifier, CompareFilter.CompareOp compareOp,
      byte[] value, Put put) throws IOException {
    return table.checkAndPut(row, family, qualifier, compareOp, value, put);
  }

  @Override
  public void delete(Delete delete) throws IOException { table.delete(delete); }

  @Override
  public void delete(List<Delete> deletes) throws IOException { table.delete(deletes); }

  @Override
  public boolean checkAndDelete(byte[] row, byte[] family, byte[] qualifier, byte[] value, Delete delete)
      throws IOException {
    return table.checkAndDelete(row, family, qualifier, value, delete);
  }

  @Override
  public boolean checkAndDelete(byte[] row, byte[] family, byte[] qualifier, CompareFilter.CompareOp compareOp,
      byte[] value, Delete delete) throws IOException {
    return table.checkAndDelete(row, family, qualifier, compareOp, value, delete);
  }

  @Override
  public boolean checkAndMutate(byte[] row, byte[] family, byte[] qualifier, CompareFilter.CompareOp compareOp,
      byte[] value, RowMutations mutation) throws IOException {
    return table.checkAndMutate(row, family, qualifier, compareOp, value, mutation);
  }

  @Override
  public void mutateRow(RowMutations rm) throws IOException { table.mutateRow(rm); }

  @Override
  public Result append(Append append) throws IOException { return table.append(append); }

  @Override
  public Result increment(Increment increment) throws IOException { return table.increment(increment); }

  @Override
  public long incrementColumnValue(byte[] row, byte[] family, byte[] qualifier, long amount) throws IOException {
    return table.incrementColumnValue(row, family, qualifier, amount);
  }

  @Override
  public long incrementColumnValue(byte[] row, byte[] family, byte[] qualifier, long amount, boolean writeToWAL)
      throws IOException {
    return table.incrementColumnValue(row, family, qualifier, amount, writeToWAL);
  }

  @Override
  public long incrementColumnValue(byte[] row, byte[] family, byte[] qualifier, long amount, Durability durability)
      throws IOException {
    return table.incrementColumnValue(row, family, qualifier, amount, durability);
  }

  // buffering

  @Override
  public void setAutoFlush(boolean autoFlush) { table.setAutoFlush(autoFlush); }

  @Override
  public void setAutoFlush(boolean autoFlush, boolean clearBufferOnFail) { table.setAutoFlush(autoFlush, clearBufferOnFail); }

  @Override
  public void setAutoFlushTo(boolean autoFlush) { table.setAutoFlushTo(autoFlush); }

  @Override
  public boolean isAutoFlush() { return table.isAutoFlush(); }

  @Override
  public void flushCommits() throws IOException { table.flushCommits(); }

  @Override
  public long getWriteBufferSize() { return table.getWriteBufferSize(); }

  @Override
  public void setWriteBufferSize(long writeBufferSize) throws IOException { table.setWriteBufferSize(writeBufferSize); }

  @Override
  public void close() throws IOException { table.close(); }

  // coprocessors: not on MapR-DB

  @Override
  public CoprocessorRpcChannel coprocessorService(byte[] row) { return table.coprocessorService(row); }

  @Override
  public <T extends Service, R> Map<byte[], R> coprocessorService(Class<T> service, byte[] startKey, byte[] endKey,
      Batch.Call<T, R> callable) throws Throwable {
    return table.coprocessorService(service, startKey, endKey, callable);
  }

  @Override
  public <T extends Service, R> void coprocessorService(Class<T> service, byte[] startKey, byte[] endKey,
      Batch.Call<T, R> callable, Batch.Callback<R> callback) throws Throwable {
    table.coprocessorService(service, startKey, endKey, callable, callback);
  }

  @Override
  public <R extends Message> Map<byte[], R> batchCoprocessorService(Descriptors.MethodDescriptor method,
      Message request, byte[] startKey, byte[] endKey, R responsePrototype) throws Throwable {
    return table.batchCoprocessorService(method, request, startKey, endKey, responsePrototype);
  }

  @Override
  public <R extends Message> void batchCoprocessorService(Descriptors.MethodDescriptor method, Message request,
      byte[] startKey, byte[] endKey, R responsePrototype, Batch.Callback<R> callback) throws Throwable {
    table.batchCoprocessorService(method, request, startKey, endKey, responsePrototype, callback);
  }

  @Override
  public String toString() { return tableName.getAliasAsString(); }
}
