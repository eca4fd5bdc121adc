/* Stand-in for MapR's fork of the HBase client class org.apache.hadoop.hbase.client.mapr.AbstractHTable: the base
 * of com.galvitor.fs.hbase.HTableImpl. Declares the region calls the MapR-DB table answers from its tablets and
 * gives the HTableInterface members HTableImpl leaves out, in terms of the ones it has. */
package org.apache.hadoop.hbase.client.mapr;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;

import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Row;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.coprocessor.Batch;
import org.apache.hadoop.hbase.ipc.CoprocessorRpcChannel;
import org.apache.hadoop.hbase.util.Pair;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.Service;

public abstract class AbstractHTable implements HTableInterface {

  private long writeBufferSize = -1;

  /** Location of the tablet holding row. */
  public abstract HRegionLocation getRegionLocation(byte[] row) throws IOException;

  /** Start and end keys of the tablets, in key order. */
  public abstract Pair<byte[][], byte[][]> getStartEndKeys() throws IOException;

  /** The tablets and their servers. */
  public abstract NavigableMap<HRegionInfo, ServerName> getRegionLocations() throws IOException;

  public byte[][] getStartKeys() throws IOException {
    return getStartEndKeys().getFirst();
  }

  public byte[][] getEndKeys() throws IOException {
    return getStartEndKeys().getSecond();
  }

  @Override
  public TableName getName() {
    return TableName.valueOf(getTableName());
  }

  @Override
  public boolean[] existsAll(List<Get> gets) throws IOException {
    Boolean[] r = exists(gets);
    boolean[] b = new boolean[gets.size()];
    for (int i = 0; i < b.length; i++) b[i] = r[i] != null && r[i];
    return b;
  }

  @Override
  public ResultScanner getScanner(byte[] family) throws IOException {
    return getScanner(new Scan().addFamily(family));
  }

  @Override
  public ResultScanner getScanner(byte[] family, byte[] qualifier) throws IOException {
    return getScanner(new Scan().addColumn(family, qualifier));
  }

  @Override
  public void setAutoFlushTo(boolean autoFlush) {
    setAutoFlush(autoFlush);
  }

  @Override
  public long getWriteBufferSize() {
    return writeBufferSize >= 0 ? writeBufferSize : getConfiguration().getLong("hbase.client.write.buffer", 2097152L);
  }

  @Override
  public void setWriteBufferSize(long writeBufferSize) throws IOException {
    this.writeBufferSize = writeBufferSize;
  }

  @Override
  public <R> void batchCallback(List<? extends Row> actions, Object[] results, Batch.Callback<R> callback)
      throws IOException, InterruptedException {
    throw new UnsupportedOperationException("batchCallback");
  }

  @Override
  public <R> Object[] batchCallback(List<? extends Row> actions, Batch.Callback<R> callback)
      throws IOException, InterruptedException {
    throw new UnsupportedOperationException("batchCallback");
  }

  @Override
  public CoprocessorRpcChannel coprocessorService(byte[] row) {
    throw new UnsupportedOperationException("coprocessorService");
  }

  @Override
  public <T extends Service, R> Map<byte[], R> coprocessorService(Class<T> service, byte[] startKey, byte[] endKey,
      Batch.Call<T, R> callable) throws Throwable {
    throw new UnsupportedOperationException("coprocessorService");
  }

  @Override
  public <T extends Service, R> void coprocessorService(Class<T> service, byte[] startKey, byte[] endKey,
      Batch.Call<T, R> callable, Batch.Callback<R> callback) throws Throwable {
    throw new UnsupportedOperationException("coprocessorService");
  }

  @Override
  public <R extends Message> Map<byte[], R> batchCoprocessorService(Descriptors.MethodDescriptor method,
      Message request, byte[] startKey, byte[] endKey, R responsePrototype) throws Throwable {
    throw new UnsupportedOperationException("batchCoprocessorService");
  }

  @Override
  public <R extends Message> void batchCoprocessorService(Descriptors.MethodDescriptor method, Message request,
      byte[] startKey, byte[] endKey, R responsePrototype, Batch.Callback<R> callback) throws Throwable {
    throw new UnsupportedOperationException("batchCoprocessorService");
  }
}
