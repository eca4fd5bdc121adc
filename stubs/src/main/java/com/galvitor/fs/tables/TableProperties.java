/* Stand-in for MapR's com.galvitor.fs.tables.TableProperties: what MapRFileSystem.getTableProperties returns for a
 * table, read from its TableFile: uuid, TableAttr, TableAces and the stored table properties. */
package com.galvitor.fs.tables;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import com.galvitor.fs.proto.Dbserver.TableAces;
import com.galvitor.fs.proto.Dbserver.TableAttr;

public class TableProperties {
  private final byte[] uuid;
  private final TableAttr attr;
  private final TableAces aces;
  private final Map<String, String> props;

  public TableProperties(byte[] uuid, TableAttr attr, TableAces aces, Map<String, String> props) {
    this.uuid = uuid;
    this.attr = attr == null ? TableAttr.getDefaultInstance() : attr;
    this.aces = aces == null ? TableAces.getDefaultInstance() : aces;
    this.props = Collections.unmodifiableMap(new TreeMap<>(props));
  }

  public byte[] getUuid() { return uuid; }
  public TableAttr getAttr() { return attr; }
  public TableAces getAces() { return aces; }
  /** Table properties (HTableProperties keys such as DISABLED). */
  public Map<String, String> getProperties() { return props; }
  public String getProperty(String key) { return props.get(key); }
}
