/* Stand-in for MapR's fork of the HBase client class org.apache.hadoop.hbase.client.HRegionLocator: the regions of a
 * MapR-DB table are its tablets; every call is answered by the fork's HTable on that table. */
package org.apache.hadoop.hbase.client;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.util.Pair;

public class HRegionLocator implements RegionLocator {

  private final HTable table;
  private final boolean ownsTable;

  public HRegionLocator(TableName tableName, ClusterConnection connection) throws IOException {
    this(new HTable(tableName, connection), true);
  }

  HRegionLocator(HTable table, boolean ownsTable) {
    this.table = table;
    this.ownsTable = ownsTable;
  }

  @Override
  public void close() throws IOException {
    // Closes the HTable that the public constructor made. HBase's HRegionLocator holds no table,
    // and its close does nothing.
    if (ownsTable) table.close();
  }

  @Override
  public HRegionLocation getRegionLocation(byte[] row) throws IOException { return table.getRegionLocation(row); }

  @Override
  public HRegionLocation getRegionLocation(byte[] row, boolean reload) throws IOException {
    return table.getRegionLocation(row, reload);
  }

  @Override
  public List<HRegionLocation> getAllRegionLocations() throws IOException { return table.getAllRegionLocations(); }

  @Override
  public byte[][] getStartKeys() throws IOException { return table.getStartKeys(); }

  @Override
  public byte[][] getEndKeys() throws IOException { return table.getEndKeys(); }

  @Override
  public Pair<byte[][], byte[][]> getStartEndKeys() throws IOException { return table.getStartEndKeys(); }

  @Override
  public TableName getName() { return table.getName(); }

  public Configuration getConfiguration() { return table.getConfiguration(); }
}
