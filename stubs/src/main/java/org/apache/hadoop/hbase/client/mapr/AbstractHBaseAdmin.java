/* Stand-in for MapR's fork of the HBase client, class org.apache.hadoop.hbase.client.mapr.AbstractHBaseAdmin:
 * the MapR-DB administration calls that MapRClusterConnectionImpl, the fork's HBaseAdmin, CopyMetaHelper and
 * DiffTablesMeta make. Tables are named as written by the user (a path, or a name the mapping rules resolve).
 * com.galvitor.fs.hbase.HBaseAdminImpl implements it. */
package org.apache.hadoop.hbase.client.mapr;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.security.User;
import org.apache.hadoop.hbase.util.Bytes;

import com.galvitor.fs.tables.CFPermissions;

public abstract class AbstractHBaseAdmin implements Closeable {

  protected User user;

  public void setUser(User user) { this.user = user; }

  public User getUser() { return user; }

  public abstract boolean tableExists(String tableName) throws IOException;

  /** Creates the table named desc.getTableName().getAliasAsString(); splitKeys null or empty: one tablet. */
  public abstract void createTable(HTableDescriptor desc, byte[][] splitKeys) throws IOException;

  public void createTable(HTableDescriptor desc) throws IOException {
    createTable(desc, (byte[][]) null);
  }

  /** numRegions tablets, evenly splitting [startKey, endKey) as HBase's Admin does. */
  public void createTable(HTableDescriptor desc, byte[] startKey, byte[] endKey, int numRegions) throws IOException {
    if (numRegions < 3) throw new IllegalArgumentException("Must create at least three regions");
    if (Bytes.compareTo(startKey, endKey) >= 0) throw new IllegalArgumentException("Start key must be smaller than end key");
    byte[][] splitKeys;
    if (numRegions == 3) {
      splitKeys = new byte[][] { startKey, endKey };
    } else {
      splitKeys = Bytes.split(startKey, endKey, numRegions - 3);
      if (splitKeys == null || splitKeys.length != numRegions - 1)
        throw new IllegalArgumentException("Unable to split key range into enough regions");
    }
    createTable(desc, splitKeys);
  }

  public abstract HTableDescriptor getTableDescriptor(String tableName) throws IOException;

  /** The tables of the default table folder (user's home or the mapped folder). */
  public abstract HTableDescriptor[] listTables() throws IOException;

  public HTableDescriptor[] listTables(Pattern pattern) throws IOException {
    List<HTableDescriptor> l = new ArrayList<>();
    for (HTableDescriptor d : listTables())
      if (pattern == null || pattern.matcher(d.getTableName().getAliasAsString()).matches()) l.add(d);
    return l.toArray(new HTableDescriptor[l.size()]);
  }

  public HTableDescriptor[] listTables(String regex) throws IOException {
    return listTables(regex == null ? null : Pattern.compile(regex));
  }

  public String[] getTableNames() throws IOException {
    HTableDescriptor[] ds = listTables();
    String[] names = new String[ds.length];
    for (int i = 0; i < ds.length; i++) names[i] = ds[i].getTableName().getAliasAsString();
    return names;
  }

  public TableName[] listTableNames() throws IOException {
    HTableDescriptor[] ds = listTables();
    TableName[] names = new TableName[ds.length];
    for (int i = 0; i < ds.length; i++) names[i] = ds[i].getTableName();
    return names;
  }

  public abstract void enableTable(String tableName) throws IOException;

  public abstract void disableTable(String tableName) throws IOException;

  public abstract boolean isTableEnabled(String tableName) throws IOException;

  public abstract boolean isTableDisabled(String tableName) throws IOException;

  public abstract boolean isTableAvailable(String tableName) throws IOException;

  public abstract boolean isTableAvailable(String tableName, byte[][] splitKeys) throws IOException;

  public abstract void deleteTable(String tableName) throws IOException;

  public abstract void truncateTable(String tableName, boolean preserveSplits) throws IOException;

  public abstract void addColumn(String tableName, HColumnDescriptor family) throws IOException;

  public abstract void modifyColumn(String tableName, HColumnDescriptor family) throws IOException;

  public abstract void deleteColumn(String tableName, String family) throws IOException;

  /** table permission name (e.g. "readperm") -> access expression */
  public abstract Map<String, String> getTablePermissions(String tableName) throws IOException;

  public abstract void setTablePermissions(String tableName, Map<String, String> perms) throws IOException;

  public abstract List<CFPermissions> getFamilyPermissions(String tableName) throws IOException;

  public abstract void setFamilyPermissions(String tableName, String family, CFPermissions perms) throws IOException;

  @Override
  public abstract void close() throws IOException;
}
