/*
 * Stand-in for MapR's fork of org.apache.hadoop.hbase.client.UnmodifyableHTableDescriptor:
 * the fork makes the copying constructor public (HTableImpl wraps its descriptor in it).
 * A read-only copy of a table descriptor: every setter throws.
 */
package org.apache.hadoop.hbase.client;

import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;

public class UnmodifyableHTableDescriptor extends HTableDescriptor {

  public UnmodifyableHTableDescriptor(final HTableDescriptor desc) {
    // This stub copies the descriptor through super(desc), so its column families stay ordinary,
    // modifiable descriptors, whereas HBase's class wraps each family in an
    // UnmodifyableHColumnDescriptor.
    super(desc);
  }

  @Override
  public HTableDescriptor addFamily(final HColumnDescriptor family) {
    throw new UnsupportedOperationException("HTableDescriptor is read-only");
  }

  @Override
  public HTableDescriptor modifyFamily(HColumnDescriptor family) {
    throw new UnsupportedOperationException("HTableDescriptor is read-only");
  }

  @Override
  public HColumnDescriptor removeFamily(final byte[] column) {
    throw new UnsupportedOperationException("HTableDescriptor is read-only");
  }

  @Override
  public HTableDescriptor setReadOnly(boolean readOnly) {
    throw new UnsupportedOperationException("HTableDescriptor is read-only");
  }

  @Override
  public HTableDescriptor setValue(byte[] key, byte[] value) {
    throw new UnsupportedOperationException("HTableDescriptor is read-only");
  }

  @Override
  public HTableDescriptor setValue(String key, String value) {
    throw new UnsupportedOperationException("HTableDescriptor is read-only");
  }

  @Override
  public HTableDescriptor setMaxFileSize(long maxFileSize) {
    throw new UnsupportedOperationException("HTableDescriptor is read-only");
  }

  @Override
  public HTableDescriptor setMemStoreFlushSize(long memstoreFlushSize) {
    throw new UnsupportedOperationException("HTableDescriptor is read-only");
  }
}
