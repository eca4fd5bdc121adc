/* Stand-in for MapR's maprfs client class com.galvitor.fs.MapRResultScanner: the client side of an open scan on a
 * MapRHTable (ResultScannerImpl extends it): pulls rows in batches by scanner id and closes the scan. */
package com.galvitor.fs;

import com.galvitor.fs.jni.MapRResult;
import com.galvitor.fs.jni.MapRScan;

import java.io.IOException;

public class MapRResultScanner {
  protected final MapRScan scan_;
  protected final MapRHTable htable_;
  protected final long scannerId_;
  private volatile boolean closed;

  public MapRResultScanner(MapRScan scan, MapRHTable htable, long scannerId) {
    scan_ = scan;
    htable_ = htable;
    scannerId_ = scannerId;
  }

  /** Fills up to nbRows of res with the next rows; the rest stay empty (isEmpty()) at the end of the scan. */
  public int nextRows(int nbRows, MapRResult[] res) throws IOException {
    if (closed) {
      for (MapRResult r : res) if (r != null) r.clear();
      return 0;
    }
    return htable_.nextRows(scannerId_, nbRows, res);
  }

  public void close() {
    if (closed) return;
    closed = true;
    htable_.closeScanner(scannerId_);
    htable_.removeScanner(this);
  }
}
