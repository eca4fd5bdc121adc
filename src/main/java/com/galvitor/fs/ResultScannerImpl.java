/*
 * Serves scan rows to HBase callers: rows are pulled from the native scanner through the inode and
 * converted to Results. A single-row fetch returns null once the scanner gives back an empty row,
 * and a batch fetch stops at the first empty row. The iterator fetches one row ahead.
 */
package com.galvitor.fs;

import com.galvitor.fs.jni.MapRResult;
import com.galvitor.fs.jni.MapRScan;

import java.io.IOException;
import java.util.Iterator;

import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;

public class ResultScannerImpl extends MapRResultScanner implements ResultScanner {

  public ResultScannerImpl(MapRScan scan, Inode i, MapRHTable h, long scannerid) {
    super(scan, i, h, scannerid);
  }

  public Result next() throws IOException {
    // scanNext fills this single slot; an empty slot means the scan has no more rows.
    MapRResult[] res = new MapRResult[] {new MapRResult()};
    inode_.scanNext(scannerId_, 1, res);

    Result result = null;
    if (!res[0].isEmpty()) {
      result = ResultConverter.toHBaseResult(res[0], htable_);
    }

    return result;
  }

  public Result[] next(int nbRows) throws IOException {
    MapRResult[] res = new MapRResult[nbRows];
    for(int i = 0; i < nbRows; i++) {
      res[i] = new MapRResult();
    }

    inode_.scanNext(scannerId_, nbRows, res);
    return createHBaseResult(res);
  }

  /**
   * Only the non-empty rows before the first empty one are converted. A batch of 5 whose third
   * slot is empty gives 2 Results; if none is filled, an empty array is returned.
   */
  Result[] createHBaseResult(MapRResult[] results) throws IOException {
    int rows = 0;
    for(int i = 0; i < results.length; i++) {
      if(results[i].isEmpty()) {
	break;
      } 
      rows++;
    }
    if(rows > 0) {
      Result[] res = new Result[rows];
      for(int i = 0; i < rows; i++) {
	res[i] = ResultConverter.toHBaseResult(results[i], htable_);
      }
      return res;
    }
    return new Result[0];
  }

  public Iterator<Result> iterator() {
    return new Iterator<Result>() {
      Result next = null;

      // The fetched row is cached, so repeated calls don't skip rows. Scanner IOExceptions surface
      // as RuntimeException.
      public boolean hasNext() {
        if (next == null) {
          try {
            next = ResultScannerImpl.this.next();
            return next != null;
          } catch (IOException e) {
            throw new RuntimeException(e);
          }
        }
        return true;
      }

      public Result next() {
        // Past the end this returns null instead of throwing.
        if (!hasNext()) {
          return null;
        }
        Result temp = next;
        next = null;
        return temp;
      }

      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }
}
