/* Stand-in for MapR's fork of the HBase client class org.apache.hadoop.hbase.client.BufferedMutatorImpl: buffers
 * mutations on a com.galvitor.fs.hbase.HTableImpl11 opened with autoflush off, this mutator, the params' exception
 * listener and pool (made by class name). The table sends its buffer when the buffered size passes the write buffer
 * size, on flush() and on close(); puts that fail reach the listener through the table's callback queue. */
package org.apache.hadoop.hbase.client;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellScanner;
import org.apache.hadoop.hbase.KeyValueUtil;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.mapr.AbstractHTable;
import org.apache.hadoop.hbase.ipc.RpcControllerFactory;
import org.apache.hadoop.hbase.util.Bytes;

public class BufferedMutatorImpl implements BufferedMutator {

  protected final ClusterConnection connection;
  private final TableName tableName;
  private final Configuration conf;
  private final ExecutorService pool;
  private final boolean shutdownPool;
  private final int maxKeyValueSize;
  private final BufferedMutator.ExceptionListener listener;
  private AbstractHTable table;     // opened by the first mutation, as HBase reaches the table only then
  private long writeBufferSize;
  private long bufferedSize = 0;
  private boolean closed = false;

  /**
   * The rpcCallerFactory and rpcFactory arguments are ignored in this stub. In HBase they
   * configure the AsyncProcess that sends the buffered mutations, while here the mutations go
   * through the table opened by table().
   */
  public BufferedMutatorImpl(ClusterConnection conn, RpcRetryingCallerFactory rpcCallerFactory,
      RpcControllerFactory rpcFactory, BufferedMutatorParams params, boolean shutdownPool) {
    if (conn == null) throw new IllegalArgumentException("Connection cannot be null.");
    if (params == null || params.getTableName() == null) throw new IllegalArgumentException("TableName cannot be null.");
    this.connection = conn;
    this.tableName = params.getTableName();
    this.conf = conn.getConfiguration();
    this.pool = params.getPool();
    this.shutdownPool = shutdownPool;
    TableConfiguration tc = new TableConfiguration(conf);
    this.writeBufferSize = params.getWriteBufferSize() >= 0 ? params.getWriteBufferSize() : tc.getWriteBufferSize();
    this.maxKeyValueSize = params.getMaxKeyValueSize() >= 0 ? params.getMaxKeyValueSize() : tc.getMaxKeyValueSize();
    this.listener = params.getListener();
  }

  private AbstractHTable table() throws IOException {
    if (table == null) {
      table = HTable.newMapRTable(
          new Class<?>[] { Configuration.class, byte[].class, BufferedMutator.class,
              BufferedMutator.ExceptionListener.class, ExecutorService.class },
          conf, Bytes.toBytes(tableName.getAliasAsString()), this, listener, pool);
      table.setAutoFlush(false);
    }
    return table;
  }

  @Override
  public TableName getName() { return tableName; }

  @Override
  public Configuration getConfiguration() { return conf; }

  @Override
  public void mutate(Mutation m) throws IOException {
    mutate(java.util.Collections.singletonList(m));
  }

  @Override
  public synchronized void mutate(List<? extends Mutation> ms) throws IOException {
    if (closed) throw new IllegalStateException("Cannot put when the BufferedMutator is closed.");
    AbstractHTable table = table();
    for (Mutation m : ms) {
      if (m instanceof Put) {
        validatePut((Put) m);
        table.put((Put) m);
      } else if (m instanceof Delete) {
        table.delete((Delete) m);
      } else if (m instanceof Increment) {
        flush();
        table.increment((Increment) m);
      } else if (m instanceof Append) {
        flush();
        table.append((Append) m);
      } else {
        throw new IllegalArgumentException("Unsupported mutation " + (m == null ? null : m.getClass().getName()));
      }
      bufferedSize += m.heapSize();
      if (bufferedSize > writeBufferSize) flush();
    }
  }

  /** As HBase: a put needs cells, and each cell at most the max KeyValue size (when that is > 0). */
  public void validatePut(Put put) throws IllegalArgumentException {
    if (put.isEmpty()) throw new IllegalArgumentException("No columns to insert");
    if (maxKeyValueSize > 0) {
      CellScanner cs = put.cellScanner();
      try {
        while (cs.advance()) {
          Cell c = cs.current();
          if (KeyValueUtil.length(c) > maxKeyValueSize)
            throw new IllegalArgumentException("KeyValue size too large");
        }
      } catch (IOException e) {
        throw new IllegalArgumentException(e);
      }
    }
  }

  @Override
  public synchronized void flush() throws IOException {
    if (closed) return;
    bufferedSize = 0;
    if (table != null) table.flushCommits();
  }

  @Override
  public synchronized void close() throws IOException {
    if (closed) return;
    try {
      flush();
    } finally {
      closed = true;
      try {
        if (table != null) table.close();     // also waits for the listener callbacks
      } finally {
        if (shutdownPool && pool != null) {
          pool.shutdown();
          try {
            if (!pool.awaitTermination(60, TimeUnit.SECONDS)) pool.shutdownNow();
          } catch (InterruptedException e) {
            pool.shutdownNow();
            throw new InterruptedIOException("Interrupted while waiting for the BufferedMutator pool");
          }
        }
      }
    }
  }

  @Override
  public long getWriteBufferSize() { return writeBufferSize; }

  public synchronized void setWriteBufferSize(long writeBufferSize) throws IOException {
    this.writeBufferSize = writeBufferSize;
    if (bufferedSize > writeBufferSize) flush();
  }
}
