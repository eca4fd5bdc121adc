/*
 * Groups a sorted stream of HBase KeyValues into one put per row and sends them in batches to a
 * bulk loader on a MapR table. write rejects unsorted input and deletes, drops exact duplicates,
 * and collects cells by family for the current row. When the row key changes, appendRow turns the
 * collected row into a MapRPut and buffers it, and potentiallyFlush sends the buffer once it holds
 * 100 puts or 1 MiB. The loader id is fetched on the first write; close appends the last row,
 * flushes and releases the loader, while a write with both arguments null only appends and
 * flushes.
 */
package com.galvitor.fs;

import com.galvitor.fs.hbase.PutConverter;
import com.galvitor.fs.jni.MapRPut;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

public class BulkLoadRecordWriter extends RecordWriter<ImmutableBytesWritable, KeyValue> {

  private static final Log LOG = LogFactory.getLog(BulkLoadRecordWriter.class);
  private final MapRHTable mapRTable = new MapRHTable();
  private long bulkLoaderId;
  private KeyValue prevKeyValue;

  // state for current row
  private byte[] curRow;
  private byte[] curFamilyName;
  private List<KeyValue> curFamilyList;
  private Map<byte[], List<KeyValue>> curFamilyMap;

  private List<MapRPut> bufferedPuts;
  private int totalBufferedLen;
  /**
   * Taken once at construction and passed to updateLatestStamp, so every cell that carries the
   * latest-timestamp marker gets the same time from this writer.
   */
  private final byte[] now;


  public BulkLoadRecordWriter(Configuration conf, Path tablePath) throws IOException {
	  mapRTable.init(conf, tablePath);
      bulkLoaderId = 0;
      prevKeyValue = null;

      curRow = null;
      curFamilyName = null;
      curFamilyList = null;
      // Byte comparator keys families by content and keeps them in sorted order; byte[] keys would
      // otherwise compare by identity.
      curFamilyMap = new TreeMap<byte[], List<KeyValue>>(Bytes.BYTES_COMPARATOR);

      bufferedPuts = new ArrayList<MapRPut>();
      totalBufferedLen = 0;

      now = Bytes.toBytes(System.currentTimeMillis());
  }

  @Override
  public void write(ImmutableBytesWritable row, KeyValue kv) throws IOException {
      // Fetches the loader before the close-request check, so even a first call with two nulls
      // obtains a loader id.
      open();
      
      if( (row == null) && (kv == null)) {
          // close request
          appendRow();
          flush();
          return;
        }

      kv.updateLatestStamp(now);
      
      // Check whether KeyValue is in already sorted
      if(prevKeyValue != null) {
          // Compares whole keys (row, family, qualifier, timestamp, type), so equal means the very
          // same cell.
          int cmp = KeyValue.COMPARATOR.compare(prevKeyValue, kv);
          if(cmp == 0) {
            LOG.warn("Ignoring duplicate keyvalue " + kv);
            return;
          }

          if(cmp > 0) {
            throw new IOException("Received unsorted KeyValues : prev " + prevKeyValue + " cur " + kv);
          }
        }

        if(kv.isDelete()) {
          throw new IOException("Deletes are not supported");
        }

        byte[] rowKey = kv.getRow();
        // A new row key means the previous row is complete; it is buffered before the new row
        // starts.
        if((curRow != null) && !(Bytes.compareTo(curRow, rowKey) == 0)) {
            appendRow();
            potentiallyFlush();
        }

        if(curRow == null) {
            curRow = rowKey;
        }

        byte[] family = kv.getFamily();
        // start a new column family
        if((curFamilyName != null) && (Bytes.compareTo(curFamilyName, family) != 0)) {
             curFamilyName = null;
             curFamilyList = null;
        }

        if(curFamilyName == null) {
            curFamilyName = family;
            curFamilyList = new ArrayList<KeyValue>();
            curFamilyMap.put(curFamilyName, curFamilyList);          
        }

        prevKeyValue = kv;
        curFamilyList.add(kv);
  }

  private void appendRow() throws IOException {
     if(curRow == null) {
         return;
     }

     MapRPut mput = PutConverter.sortedKeyValuesToMapRPut(curRow, curFamilyMap, mapRTable);
    
     // Byte sizes are summed into an int that flush resets; potentiallyFlush checks it against
     // 1024 * 1024.
     totalBufferedLen += (int)(mput.rowTotalBytes());
     bufferedPuts.add(mput);

     // clear 
     curRow = null;
     curFamilyName = null;
     curFamilyList = null;
     curFamilyMap.clear();
  }

  private void potentiallyFlush() throws IOException {
    // XXX: Should the parameters be tunable...
    if((bufferedPuts.size() >= 100) ||
        (totalBufferedLen >= (1024 * 1024))) {
       flush();
    }
  }

  private void open() throws IOException {
      if(bulkLoaderId == 0) {
        bulkLoaderId = mapRTable.getBulkLoader();
      }
  }

  private void flush() throws IOException {
     // An id of 0 means no loader is held, so there is nothing to send.
     if((bulkLoaderId == 0) || (bufferedPuts.size() == 0)) {
         return;
     }

     if(LOG.isDebugEnabled()) {
       LOG.debug("flushing " + bufferedPuts.size() + " rows");
     }

     MapRPut[] mputs = bufferedPuts.toArray(new MapRPut[bufferedPuts.size()]);
     mapRTable.bulkLoaderAppend(bulkLoaderId, mputs);
     bufferedPuts.clear();
     totalBufferedLen = 0;
  }

  @Override
  public void close(TaskAttemptContext c) throws IOException, InterruptedException {
     // A writer that never received a write holds no loader and has nothing buffered.
     if(bulkLoaderId == 0) {
         return;
     }

     try {
       appendRow(); 
       flush(); 
     } finally {
       // The loader is released even if flushing fails, and the id is reset so a second close does
       // nothing.
       mapRTable.bulkLoaderClose(bulkLoaderId);
       bulkLoaderId = 0;
     }
  }
}
