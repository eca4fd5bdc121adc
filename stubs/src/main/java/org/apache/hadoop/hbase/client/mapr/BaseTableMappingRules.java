/* Stand-in for MapR's fork of the HBase client class org.apache.hadoop.hbase.client.mapr.BaseTableMappingRules:
 * maps an HBase table name to the path of its MapR-DB table. The stand-in cluster runs MapR-DB only, so every
 * table is a MapR table. A name holding '/' or starting "maprfs:" is a path (a relative one is taken from the
 * user's home /user/<user.name>); any other name ("t" or "ns:t") goes to the folder that
 * hbase.table.namespace.mappings gives its namespace ("ns:/folder", or "*:/folder" for all), else to the home. */
package org.apache.hadoop.hbase.client.mapr;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.util.Bytes;

public class BaseTableMappingRules {

  public static final String HBASE_TABLE_NAMESPACE_MAPPINGS = "hbase.table.namespace.mappings";

  protected final Configuration conf;
  private final Map<String, String> mappings = new LinkedHashMap<>();   // namespace or "*" -> folder

  public BaseTableMappingRules(Configuration conf) {
    this.conf = conf;
    String spec = conf.get(HBASE_TABLE_NAMESPACE_MAPPINGS, "").trim();
    for (String m : spec.split(",")) {
      m = m.trim();
      if (m.isEmpty()) continue;
      int i = m.indexOf(':');
      if (i <= 0 || i == m.length() - 1)
        throw new IllegalArgumentException("Bad " + HBASE_TABLE_NAMESPACE_MAPPINGS + " entry '" + m + "'");
      mappings.put(m.substring(0, i).trim(), m.substring(i + 1).trim());
    }
  }

  public Map<String, String> getMappings() { return mappings; }

  /** The user's home folder in maprfs. */
  public Path getHomePath() {
    return new Path("/user/" + System.getProperty("user.name"));
  }

  /** The folder a name without a namespace maps to (listTables lists it). */
  public Path getDefaultTablePath() {
    return folderOf("default");
  }

  private Path folderOf(String namespace) {
    String f = mappings.get(namespace);
    if (f == null) f = mappings.get("*");
    if (f == null) return getHomePath();
    Path p = new Path(f);
    return p.isUriPathAbsolute() || p.toUri().getScheme() != null ? p : new Path(getHomePath(), p);
  }

  public boolean isMapRTable(String tableName) { return tableName != null && !tableName.isEmpty(); }

  public boolean isMapRTable(byte[] tableName) { return tableName != null && isMapRTable(Bytes.toString(tableName)); }

  public boolean isMapRTable(TableName tableName) { return tableName != null && isMapRTable(tableName.getAliasAsString()); }

  /** The absolute path of the MapR-DB table the name stands for. */
  public Path getMaprTablePath(String tableName) {
    if (tableName == null || tableName.isEmpty()) throw new IllegalArgumentException("Table name must not be empty");
    if (TableName.isPath(tableName)) {
      Path p = new Path(tableName);
      return p.isUriPathAbsolute() || p.toUri().getScheme() != null ? p : new Path(getHomePath(), p);
    }
    int i = tableName.indexOf(TableName.NAMESPACE_DELIM);
    String ns = i < 0 ? "default" : tableName.substring(0, i);
    String q = i < 0 ? tableName : tableName.substring(i + 1);
    return new Path(folderOf(ns), q);
  }

  public Path getMaprTablePath(byte[] tableName) { return getMaprTablePath(Bytes.toString(tableName)); }

  public Path getMaprTablePath(TableName tableName) { return getMaprTablePath(tableName.getAliasAsString()); }
}
