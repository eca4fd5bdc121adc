package com.galvitor.fs.hbase;

import com.galvitor.fs.MapRHTable;
import com.galvitor.fs.MapRResultScanner;
import com.galvitor.fs.jni.MapRResult;
import com.galvitor.fs.jni.MapRScan;

import java.io.IOException;
import java.util.Iterator;

import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.metrics.ScanMetrics;

public class ResultScannerImpl extends MapRResultScanner implements ResultScanner {
  ResultScannerImpl(MapRScan scan, MapRHTable htable, long id) {
    super(scan, htable, id);
  }

  @Override
  public Result next() throws IOException {
    // next(1) returns an empty array once the scan is exhausted, which is mapped to null.
    Result[]results = next(1);
    /* return null when scan request is exhausted */
    return results.length > 0 ? results[0] : null;
  }

  public Result[] next(int nbRows) throws IOException {
    // Every slot starts as an empty MapRResult. Slots still empty after nextRows mark the end of
    // the data; zero rows gives an empty array.
    MapRResult[] res = new MapRResult[nbRows];
    for (int i=0; i< nbRows; i++)
      res[i] = new MapRResult();
    nextRows(nbRows, res);
    return createHBaseResult(res);
  }

  Result[] createHBaseResult (MapRResult[]results) throws IOException {
    int rows = 0;
    // Only the leading run of non-empty results counts. Everything from the first empty slot on is
    // dropped.
    for (int i=0; i< results.length && !results[i].isEmpty(); i++)
      rows++;

    if (rows > 0) {
      Result[] res = new Result[rows];
      for (int i=0; i < rows; i++)
        res[i] = ResultConverter.toHBaseResult(results[i], htable_, null);
      return res;
    }
    return new Result[0];
  }

  public Iterator<Result> iterator() {
    return new Iterator<Result>() {
      // The next RowResult, possibly pre-read
      Result next = null;

      // return true if there is another item pending, false if there isn't.
      // this method is where the actual advancing takes place, but you need
      // to call next() to consume it. hasNext() will only advance if there
      // isn't a pending next().
      public boolean hasNext() {
        // Advances only when nothing is pending, so repeated hasNext calls do not skip rows. Once
        // the scan is exhausted, each call asks the scanner again.
        if (next == null) {
          try {
            next = ResultScannerImpl.this.next();
            return next != null;
          } catch (IOException e) {
            // Iterator methods cannot throw checked exceptions, so scanner I/O errors surface
            // unchecked.
            throw new RuntimeException(e);
          }
        }
        return true;
      }

      // get the pending next item and advance the iterator. returns null if
      // there is no next item.
      public Result next() {
        // since hasNext() does the real advancing, we call this to determine
        // if there is a next before proceeding.
        if (!hasNext()) {
          return null;
        }

        // if we get to here, then hasNext() has given us an item to return.
        // we want to return the item and then null out the next pointer, so
        // we use a temporary variable.
        Result temp = next;
        next = null;
        return temp;
      }

      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  /**
   * Always reports success without contacting anything.
   */
  public boolean renewLease() {
    return true;
  }

  private final ScanMetrics scanMetrics = new  ScanMetrics();

  public ScanMetrics getScanMetrics() {
    return scanMetrics;
  }

}
