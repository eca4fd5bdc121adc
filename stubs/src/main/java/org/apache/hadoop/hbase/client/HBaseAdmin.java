/* Stand-in for MapR's fork of the HBase client class org.apache.hadoop.hbase.client.HBaseAdmin: the Admin of a MapR
 * cluster connection. The table calls go, with the table name as written, to the MapR-DB admin the connection
 * creates (AbstractMapRClusterConnection.createAbstractHBaseAdmin()); the region server, snapshot, namespace and
 * master calls that MapR-DB does not have throw UnsupportedOperationException. */
package org.apache.hadoop.hbase.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.ClusterStatus;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.ProcedureInfo;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.mapr.AbstractHBaseAdmin;
import org.apache.hadoop.hbase.client.mapr.AbstractMapRClusterConnection;
import org.apache.hadoop.hbase.ipc.CoprocessorRpcChannel;
import org.apache.hadoop.hbase.protobuf.generated.AdminProtos;
import org.apache.hadoop.hbase.protobuf.generated.HBaseProtos;
import org.apache.hadoop.hbase.protobuf.generated.MasterProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;

public class HBaseAdmin implements Admin {

  private final ClusterConnection connection;
  private final boolean ownsConnection;
  private final AbstractHBaseAdmin admin;
  private volatile boolean aborted = false;
  private boolean closed = false;

  /** An admin on a new connection for conf, closed with the admin. */
  public HBaseAdmin(Configuration conf) throws IOException {
    this(ConnectionFactory.createConnection(conf, false, null, null), true);
  }

  public HBaseAdmin(Connection connection) throws IOException {
    this(connection, false);
  }

  public HBaseAdmin(ClusterConnection connection) throws IOException {
    this(connection, false);
  }

  private HBaseAdmin(Connection connection, boolean ownsConnection) throws IOException {
    // Any connection that is not a MapR cluster connection throws IllegalArgumentException here,
    // while HBase's HBaseAdmin takes any ClusterConnection.
    if (!(connection instanceof AbstractMapRClusterConnection))
      throw new IllegalArgumentException("Not a MapR cluster connection: " + connection);
    AbstractMapRClusterConnection c = (AbstractMapRClusterConnection) connection;
    this.connection = c;
    this.ownsConnection = ownsConnection;
    this.admin = c.createAbstractHBaseAdmin();
    this.admin.setUser(c.getUser());
  }

  private static String name(TableName tableName) {
    if (tableName == null) throw new IllegalArgumentException("Table name must not be null");
    return tableName.getAliasAsString();
  }

  private static String name(byte[] tableName) { return name(Bytes.toString(tableName)); }

  private static String name(String tableName) {
    if (tableName == null || tableName.isEmpty()) throw new IllegalArgumentException("Table name must not be empty");
    return tableName;
  }

  /** The MapR-DB admin behind this Admin. */
  public AbstractHBaseAdmin getMapRAdmin() { return admin; }

  @Override
  public void abort(String why, Throwable e) {
    aborted = true;
    throw new RuntimeException(why, e);
  }

  @Override
  public boolean isAborted() { return aborted; }

  @Override
  public Connection getConnection() { return connection; }

  @Override
  public Configuration getConfiguration() { return connection.getConfiguration(); }

  @Override
  public synchronized void close() throws IOException {
    if (closed) return;
    closed = true;
    try {
      admin.close();
    } finally {
      if (ownsConnection) connection.close();
    }
  }

  // existence and listing

  @Override
  public boolean tableExists(TableName tableName) throws IOException { return admin.tableExists(name(tableName)); }

  public boolean tableExists(String tableName) throws IOException { return admin.tableExists(name(tableName)); }

  public boolean tableExists(byte[] tableName) throws IOException { return admin.tableExists(name(tableName)); }

  @Override
  public HTableDescriptor[] listTables() throws IOException { return admin.listTables(); }

  @Override
  public HTableDescriptor[] listTables(Pattern pattern) throws IOException { return admin.listTables(pattern); }

  @Override
  public HTableDescriptor[] listTables(String regex) throws IOException { return admin.listTables(regex); }

  /** MapR-DB has no system tables: includeSysTables changes nothing. */
  @Override
  public HTableDescriptor[] listTables(Pattern pattern, boolean includeSysTables) throws IOException {
    return admin.listTables(pattern);
  }

  /**
   * As in the Pattern overload, includeSysTables is ignored.
   */
  @Override
  public HTableDescriptor[] listTables(String regex, boolean includeSysTables) throws IOException {
    return admin.listTables(regex);
  }

  @Override
  public TableName[] listTableNames() throws IOException { return admin.listTableNames(); }

  @Override
  public TableName[] listTableNames(Pattern pattern) throws IOException { return names(admin.listTables(pattern)); }

  @Override
  public TableName[] listTableNames(String regex) throws IOException { return names(admin.listTables(regex)); }

  /**
   * includeSysTables is ignored here and in the String overload below; both give the same result
   * as the one-argument call.
   */
  @Override
  public TableName[] listTableNames(Pattern pattern, boolean includeSysTables) throws IOException {
    return listTableNames(pattern);
  }

  @Override
  public TableName[] listTableNames(String regex, boolean includeSysTables) throws IOException {
    return listTableNames(regex);
  }

  private static TableName[] names(HTableDescriptor[] ds) {
    TableName[] n = new TableName[ds.length];
    for (int i = 0; i < ds.length; i++) n[i] = ds[i].getTableName();
    return n;
  }

  public String[] getTableNames() throws IOException { return admin.getTableNames(); }

  @Override
  public HTableDescriptor getTableDescriptor(TableName tableName) throws IOException {
    return admin.getTableDescriptor(name(tableName));
  }

  public HTableDescriptor getTableDescriptor(byte[] tableName) throws IOException {
    return admin.getTableDescriptor(name(tableName));
  }

  @Override
  public HTableDescriptor[] getTableDescriptorsByTableName(List<TableName> tableNames) throws IOException {
    List<HTableDescriptor> l = new ArrayList<>();
    for (TableName t : tableNames) l.add(admin.getTableDescriptor(name(t)));
    return l.toArray(new HTableDescriptor[l.size()]);
  }

  @Override
  public HTableDescriptor[] getTableDescriptors(List<String> names) throws IOException {
    List<HTableDescriptor> l = new ArrayList<>();
    for (String t : names) l.add(admin.getTableDescriptor(name(t)));
    return l.toArray(new HTableDescriptor[l.size()]);
  }

  /** The tablets of the table. */
  @Override
  public List<HRegionInfo> getTableRegions(TableName tableName) throws IOException {
    try (HTable t = new HTable(tableName, connection)) {
      return new ArrayList<>(t.getRegionLocations().keySet());
    }
  }

  // create, delete, truncate

  @Override
  public void createTable(HTableDescriptor desc) throws IOException { admin.createTable(desc); }

  @Override
  public void createTable(HTableDescriptor desc, byte[] startKey, byte[] endKey, int numRegions) throws IOException {
    admin.createTable(desc, startKey, endKey, numRegions);
  }

  @Override
  public void createTable(HTableDescriptor desc, byte[][] splitKeys) throws IOException {
    admin.createTable(desc, splitKeys);
  }

  /** MapR-DB creates a table at once. */
  @Override
  public void createTableAsync(HTableDescriptor desc, byte[][] splitKeys) throws IOException {
    admin.createTable(desc, splitKeys);
  }

  @Override
  public void deleteTable(TableName tableName) throws IOException { admin.deleteTable(name(tableName)); }

  public void deleteTable(String tableName) throws IOException { admin.deleteTable(name(tableName)); }

  public void deleteTable(byte[] tableName) throws IOException { admin.deleteTable(name(tableName)); }

  private interface TableOp { void apply(String tableName) throws IOException; }

  // applies op to the listed tables matching the pattern; returns those it failed on
  private HTableDescriptor[] forMatching(Pattern pattern, TableOp op) throws IOException {
    List<HTableDescriptor> failed = new ArrayList<>();
    for (HTableDescriptor d : admin.listTables(pattern)) {
      try {
        op.apply(d.getTableName().getAliasAsString());
      } catch (IOException e) {
        failed.add(d);
      }
    }
    return failed.toArray(new HTableDescriptor[failed.size()]);
  }

  @Override
  public HTableDescriptor[] deleteTables(String regex) throws IOException { return deleteTables(Pattern.compile(regex)); }

  @Override
  public HTableDescriptor[] deleteTables(Pattern pattern) throws IOException { return forMatching(pattern, admin::deleteTable); }

  @Override
  public void truncateTable(TableName tableName, boolean preserveSplits) throws IOException {
    admin.truncateTable(name(tableName), preserveSplits);
  }

  // enable, disable, state

  @Override
  public void enableTable(TableName tableName) throws IOException { admin.enableTable(name(tableName)); }

  public void enableTable(String tableName) throws IOException { admin.enableTable(name(tableName)); }

  public void enableTable(byte[] tableName) throws IOException { admin.enableTable(name(tableName)); }

  /**
   * HBase's enableTableAsync returns without waiting for the table to be enabled. This stub runs
   * the synchronous enableTable and returns only after it finishes.
   */
  @Override
  public void enableTableAsync(TableName tableName) throws IOException { admin.enableTable(name(tableName)); }

  @Override
  public HTableDescriptor[] enableTables(String regex) throws IOException { return enableTables(Pattern.compile(regex)); }

  /**
   * HBase's HBaseAdmin enables only the matching tables that are disabled. forMatching calls
   * enableTable on every matching table, so a table that is already enabled also goes through
   * enableTable and lands in the failed array if that call throws IOException.
   */
  @Override
  public HTableDescriptor[] enableTables(Pattern pattern) throws IOException { return forMatching(pattern, admin::enableTable); }

  @Override
  public void disableTable(TableName tableName) throws IOException { admin.disableTable(name(tableName)); }

  public void disableTable(String tableName) throws IOException { admin.disableTable(name(tableName)); }

  public void disableTable(byte[] tableName) throws IOException { admin.disableTable(name(tableName)); }

  /**
   * HBase's disableTableAsync returns without waiting for the table to be disabled. This stub runs
   * the synchronous disableTable and returns only after it finishes.
   */
  @Override
  public void disableTableAsync(TableName tableName) throws IOException { admin.disableTable(name(tableName)); }

  @Override
  public HTableDescriptor[] disableTables(String regex) throws IOException { return disableTables(Pattern.compile(regex)); }

  /**
   * HBase's HBaseAdmin disables only the matching tables that are enabled. Here every matching
   * table goes through disableTable, and any table whose call throws IOException is returned as
   * failed.
   */
  @Override
  public HTableDescriptor[] disableTables(Pattern pattern) throws IOException { return forMatching(pattern, admin::disableTable); }

  @Override
  public boolean isTableEnabled(TableName tableName) throws IOException { return admin.isTableEnabled(name(tableName)); }

  public boolean isTableEnabled(String tableName) throws IOException { return admin.isTableEnabled(name(tableName)); }

  public boolean isTableEnabled(byte[] tableName) throws IOException { return admin.isTableEnabled(name(tableName)); }

  @Override
  public boolean isTableDisabled(TableName tableName) throws IOException { return admin.isTableDisabled(name(tableName)); }

  public boolean isTableDisabled(String tableName) throws IOException { return admin.isTableDisabled(name(tableName)); }

  public boolean isTableDisabled(byte[] tableName) throws IOException { return admin.isTableDisabled(name(tableName)); }

  @Override
  public boolean isTableAvailable(TableName tableName) throws IOException { return admin.isTableAvailable(name(tableName)); }

  public boolean isTableAvailable(String tableName) throws IOException { return admin.isTableAvailable(name(tableName)); }

  @Override
  public boolean isTableAvailable(TableName tableName, byte[][] splitKeys) throws IOException {
    return admin.isTableAvailable(name(tableName), splitKeys);
  }

  // column families

  @Override
  public void addColumn(TableName tableName, HColumnDescriptor column) throws IOException {
    admin.addColumn(name(tableName), column);
  }

  public void addColumn(String tableName, HColumnDescriptor column) throws IOException {
    admin.addColumn(name(tableName), column);
  }

  @Override
  public void deleteColumn(TableName tableName, byte[] columnName) throws IOException {
    admin.deleteColumn(name(tableName), Bytes.toString(columnName));
  }

  public void deleteColumn(String tableName, String columnName) throws IOException {
    admin.deleteColumn(name(tableName), columnName);
  }

  @Override
  public void modifyColumn(TableName tableName, HColumnDescriptor column) throws IOException {
    admin.modifyColumn(name(tableName), column);
  }

  public void modifyColumn(String tableName, HColumnDescriptor column) throws IOException {
    admin.modifyColumn(name(tableName), column);
  }

  // not on MapR-DB

  @Override public int getOperationTimeout() {
    // HBase's HBaseAdmin returns its configured operation timeout here; this stub throws.
    throw new UnsupportedOperationException("getOperationTimeout"); }

  @Override public Pair<Integer, Integer> getAlterStatus(TableName p0) throws IOException {
    throw new UnsupportedOperationException("getAlterStatus"); }

  @Override public Pair<Integer, Integer> getAlterStatus(byte[] p0) throws IOException {
    throw new UnsupportedOperationException("getAlterStatus"); }

  @Override public void closeRegion(String p0, String p1) throws IOException {
    throw new UnsupportedOperationException("closeRegion"); }

  @Override public void closeRegion(byte[] p0, String p1) throws IOException {
    throw new UnsupportedOperationException("closeRegion"); }

  @Override public boolean closeRegionWithEncodedRegionName(String p0, String p1) throws IOException {
    throw new UnsupportedOperationException("closeRegionWithEncodedRegionName"); }

  @Override public void closeRegion(ServerName p0, HRegionInfo p1) throws IOException {
    throw new UnsupportedOperationException("closeRegion"); }

  @Override public List<HRegionInfo> getOnlineRegions(ServerName p0) throws IOException {
    throw new UnsupportedOperationException("getOnlineRegions"); }

  @Override public void flush(TableName p0) throws IOException {
    throw new UnsupportedOperationException("flush"); }

  @Override public void flushRegion(byte[] p0) throws IOException {
    throw new UnsupportedOperationException("flushRegion"); }

  @Override public void compact(TableName p0) throws IOException {
    throw new UnsupportedOperationException("compact"); }

  @Override public void compactRegion(byte[] p0) throws IOException {
    throw new UnsupportedOperationException("compactRegion"); }

  @Override public void compact(TableName p0, byte[] p1) throws IOException {
    throw new UnsupportedOperationException("compact"); }

  @Override public void compactRegion(byte[] p0, byte[] p1) throws IOException {
    throw new UnsupportedOperationException("compactRegion"); }

  @Override public void majorCompact(TableName p0) throws IOException {
    throw new UnsupportedOperationException("majorCompact"); }

  @Override public void majorCompactRegion(byte[] p0) throws IOException {
    throw new UnsupportedOperationException("majorCompactRegion"); }

  @Override public void majorCompact(TableName p0, byte[] p1) throws IOException {
    throw new UnsupportedOperationException("majorCompact"); }

  @Override public void majorCompactRegion(byte[] p0, byte[] p1) throws IOException {
    throw new UnsupportedOperationException("majorCompactRegion"); }

  @Override public void compactRegionServer(ServerName p0, boolean p1) throws IOException {
    throw new UnsupportedOperationException("compactRegionServer"); }

  @Override public void move(byte[] p0, byte[] p1) throws IOException {
    throw new UnsupportedOperationException("move"); }

  @Override public void assign(byte[] p0) throws IOException {
    throw new UnsupportedOperationException("assign"); }

  @Override public void unassign(byte[] p0, boolean p1) throws IOException {
    throw new UnsupportedOperationException("unassign"); }

  @Override public void offline(byte[] p0) throws IOException {
    throw new UnsupportedOperationException("offline"); }

  @Override public boolean setBalancerRunning(boolean p0, boolean p1) throws IOException {
    throw new UnsupportedOperationException("setBalancerRunning"); }

  @Override public boolean balancer() throws IOException {
    throw new UnsupportedOperationException("balancer"); }

  @Override public boolean isBalancerEnabled() throws IOException {
    throw new UnsupportedOperationException("isBalancerEnabled"); }

  @Override public boolean normalize() throws IOException {
    throw new UnsupportedOperationException("normalize"); }

  @Override public boolean isNormalizerEnabled() throws IOException {
    throw new UnsupportedOperationException("isNormalizerEnabled"); }

  @Override public boolean setNormalizerRunning(boolean p0) throws IOException {
    throw new UnsupportedOperationException("setNormalizerRunning"); }

  @Override public boolean enableCatalogJanitor(boolean p0) throws IOException {
    throw new UnsupportedOperationException("enableCatalogJanitor"); }

  @Override public int runCatalogScan() throws IOException {
    throw new UnsupportedOperationException("runCatalogScan"); }

  @Override public boolean isCatalogJanitorEnabled() throws IOException {
    throw new UnsupportedOperationException("isCatalogJanitorEnabled"); }

  @Override public void mergeRegions(byte[] p0, byte[] p1, boolean p2) throws IOException {
    throw new UnsupportedOperationException("mergeRegions"); }

  @Override public void split(TableName p0) throws IOException {
    throw new UnsupportedOperationException("split"); }

  @Override public void splitRegion(byte[] p0) throws IOException {
    throw new UnsupportedOperationException("splitRegion"); }

  @Override public void split(TableName p0, byte[] p1) throws IOException {
    throw new UnsupportedOperationException("split"); }

  @Override public void splitRegion(byte[] p0, byte[] p1) throws IOException {
    throw new UnsupportedOperationException("splitRegion"); }

  @Override public void modifyTable(TableName p0, HTableDescriptor p1) throws IOException {
    throw new UnsupportedOperationException("modifyTable"); }

  @Override public void shutdown() throws IOException {
    throw new UnsupportedOperationException("shutdown"); }

  @Override public void stopMaster() throws IOException {
    throw new UnsupportedOperationException("stopMaster"); }

  @Override public void stopRegionServer(String p0) throws IOException {
    throw new UnsupportedOperationException("stopRegionServer"); }

  @Override public ClusterStatus getClusterStatus() throws IOException {
    throw new UnsupportedOperationException("getClusterStatus"); }

  @Override public void createNamespace(NamespaceDescriptor p0) throws IOException {
    throw new UnsupportedOperationException("createNamespace"); }

  @Override public void modifyNamespace(NamespaceDescriptor p0) throws IOException {
    throw new UnsupportedOperationException("modifyNamespace"); }

  @Override public void deleteNamespace(String p0) throws IOException {
    throw new UnsupportedOperationException("deleteNamespace"); }

  @Override public NamespaceDescriptor getNamespaceDescriptor(String p0) throws IOException {
    throw new UnsupportedOperationException("getNamespaceDescriptor"); }

  @Override public NamespaceDescriptor[] listNamespaceDescriptors() throws IOException {
    throw new UnsupportedOperationException("listNamespaceDescriptors"); }

  @Override public HTableDescriptor[] listTableDescriptorsByNamespace(String p0) throws IOException {
    throw new UnsupportedOperationException("listTableDescriptorsByNamespace"); }

  @Override public TableName[] listTableNamesByNamespace(String p0) throws IOException {
    throw new UnsupportedOperationException("listTableNamesByNamespace"); }

  @Override public boolean abortProcedure(long p0, boolean p1) throws IOException {
    throw new UnsupportedOperationException("abortProcedure"); }

  @Override public ProcedureInfo[] listProcedures() throws IOException {
    throw new UnsupportedOperationException("listProcedures"); }

  @Override public Future<Boolean> abortProcedureAsync(long p0, boolean p1) throws IOException {
    throw new UnsupportedOperationException("abortProcedureAsync"); }

  @Override public void rollWALWriter(ServerName p0) throws IOException {
    throw new UnsupportedOperationException("rollWALWriter"); }

  @Override public String[] getMasterCoprocessors() throws IOException {
    throw new UnsupportedOperationException("getMasterCoprocessors"); }

  @Override public AdminProtos.GetRegionInfoResponse.CompactionState getCompactionState(TableName p0) throws IOException {
    throw new UnsupportedOperationException("getCompactionState"); }

  @Override public AdminProtos.GetRegionInfoResponse.CompactionState getCompactionStateForRegion(byte[] p0) throws IOException {
    throw new UnsupportedOperationException("getCompactionStateForRegion"); }

  @Override public long getLastMajorCompactionTimestamp(TableName p0) throws IOException {
    throw new UnsupportedOperationException("getLastMajorCompactionTimestamp"); }

  @Override public long getLastMajorCompactionTimestampForRegion(byte[] p0) throws IOException {
    throw new UnsupportedOperationException("getLastMajorCompactionTimestampForRegion"); }

  @Override public void snapshot(String p0, TableName p1) throws IOException {
    throw new UnsupportedOperationException("snapshot"); }

  @Override public void snapshot(byte[] p0, TableName p1) throws IOException {
    throw new UnsupportedOperationException("snapshot"); }

  @Override public void snapshot(String p0, TableName p1, HBaseProtos.SnapshotDescription.Type p2) throws IOException {
    throw new UnsupportedOperationException("snapshot"); }

  @Override public void snapshot(HBaseProtos.SnapshotDescription p0) throws IOException {
    throw new UnsupportedOperationException("snapshot"); }

  @Override public MasterProtos.SnapshotResponse takeSnapshotAsync(HBaseProtos.SnapshotDescription p0) throws IOException {
    throw new UnsupportedOperationException("takeSnapshotAsync"); }

  @Override public boolean isSnapshotFinished(HBaseProtos.SnapshotDescription p0) throws IOException {
    throw new UnsupportedOperationException("isSnapshotFinished"); }

  @Override public void restoreSnapshot(byte[] p0) throws IOException {
    throw new UnsupportedOperationException("restoreSnapshot"); }

  @Override public void restoreSnapshot(String p0) throws IOException {
    throw new UnsupportedOperationException("restoreSnapshot"); }

  @Override public void restoreSnapshot(byte[] p0, boolean p1) throws IOException {
    throw new UnsupportedOperationException("restoreSnapshot"); }

  @Override public void restoreSnapshot(String p0, boolean p1) throws IOException {
    throw new UnsupportedOperationException("restoreSnapshot"); }

  @Override public void cloneSnapshot(byte[] p0, TableName p1) throws IOException {
    throw new UnsupportedOperationException("cloneSnapshot"); }

  @Override public void cloneSnapshot(String p0, TableName p1) throws IOException {
    throw new UnsupportedOperationException("cloneSnapshot"); }

  @Override public void execProcedure(String p0, String p1, Map<String, String> p2) throws IOException {
    throw new UnsupportedOperationException("execProcedure"); }

  @Override public byte[] execProcedureWithRet(String p0, String p1, Map<String, String> p2) throws IOException {
    throw new UnsupportedOperationException("execProcedureWithRet"); }

  @Override public boolean isProcedureFinished(String p0, String p1, Map<String, String> p2) throws IOException {
    throw new UnsupportedOperationException("isProcedureFinished"); }

  @Override public List<HBaseProtos.SnapshotDescription> listSnapshots() throws IOException {
    throw new UnsupportedOperationException("listSnapshots"); }

  @Override public List<HBaseProtos.SnapshotDescription> listSnapshots(String p0) throws IOException {
    throw new UnsupportedOperationException("listSnapshots"); }

  @Override public List<HBaseProtos.SnapshotDescription> listSnapshots(Pattern p0) throws IOException {
    throw new UnsupportedOperationException("listSnapshots"); }

  @Override public void deleteSnapshot(byte[] p0) throws IOException {
    throw new UnsupportedOperationException("deleteSnapshot"); }

  @Override public void deleteSnapshot(String p0) throws IOException {
    throw new UnsupportedOperationException("deleteSnapshot"); }

  @Override public void deleteSnapshots(String p0) throws IOException {
    throw new UnsupportedOperationException("deleteSnapshots"); }

  @Override public void deleteSnapshots(Pattern p0) throws IOException {
    throw new UnsupportedOperationException("deleteSnapshots"); }

  @Override public void setQuota(org.apache.hadoop.hbase.quotas.QuotaSettings p0) throws IOException {
    throw new UnsupportedOperationException("setQuota"); }

  @Override public org.apache.hadoop.hbase.quotas.QuotaRetriever getQuotaRetriever(org.apache.hadoop.hbase.quotas.QuotaFilter p0) throws IOException {
    throw new UnsupportedOperationException("getQuotaRetriever"); }

  @Override public CoprocessorRpcChannel coprocessorService() {
    throw new UnsupportedOperationException("coprocessorService"); }

  @Override public CoprocessorRpcChannel coprocessorService(ServerName p0) {
    throw new UnsupportedOperationException("coprocessorService"); }

  @Override public void updateConfiguration(ServerName p0) throws IOException {
    throw new UnsupportedOperationException("updateConfiguration"); }

  @Override public void updateConfiguration() throws IOException {
    throw new UnsupportedOperationException("updateConfiguration"); }

  @Override public int getMasterInfoPort() throws IOException {
    throw new UnsupportedOperationException("getMasterInfoPort"); }

  @Override public List<org.apache.hadoop.hbase.client.security.SecurityCapability> getSecurityCapabilities() throws IOException {
    throw new UnsupportedOperationException("getSecurityCapabilities"); }
}
