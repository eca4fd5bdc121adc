/* Stand-in for MapR's fork of the HBase client class org.apache.hadoop.hbase.client.TableConfiguration (public in
 * the fork): the client-side table settings MapRClusterConnectionImpl fills BufferedMutatorParams with. */
package org.apache.hadoop.hbase.client;

import org.apache.hadoop.conf.Configuration;

public class TableConfiguration {
  public static final String WRITE_BUFFER_SIZE_KEY = "hbase.client.write.buffer";
  public static final long WRITE_BUFFER_SIZE_DEFAULT = 2097152L;
  public static final String MAX_KEYVALUE_SIZE_KEY = "hbase.client.keyvalue.maxsize";
  public static final int MAX_KEYVALUE_SIZE_DEFAULT = -1;

  private final long writeBufferSize;
  private final int maxKeyValueSize;

  /**
   * Reads only these two settings; HBase's TableConfiguration also reads timeouts, retries and
   * scanner caching.
   */
  public TableConfiguration(Configuration conf) {
    writeBufferSize = conf.getLong(WRITE_BUFFER_SIZE_KEY, WRITE_BUFFER_SIZE_DEFAULT);
    maxKeyValueSize = conf.getInt(MAX_KEYVALUE_SIZE_KEY, MAX_KEYVALUE_SIZE_DEFAULT);
  }

  public long getWriteBufferSize() { return writeBufferSize; }

  public int getMaxKeyValueSize() { return maxKeyValueSize; }
}
