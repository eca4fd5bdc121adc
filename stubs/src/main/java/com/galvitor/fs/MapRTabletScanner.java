/* Stand-in for MapR's maprfs client class com.galvitor.fs.MapRTabletScanner: iterates the tablets
 * (Dbserver.TabletDesc) of a MapRHTable, one at a time (next) or the rest as one set (nextSet); null at the end. */
package com.galvitor.fs;

import com.galvitor.fs.proto.Dbserver;

import java.util.ArrayList;
import java.util.List;

public class MapRTabletScanner {
  private final List<Dbserver.TabletDesc> tablets;
  private int pos;

  public MapRTabletScanner(List<Dbserver.TabletDesc> tablets) {
    this.tablets = tablets;
  }

  public Dbserver.TabletDesc next() {
    return pos < tablets.size() ? tablets.get(pos++) : null;
  }

  public List<Dbserver.TabletDesc> nextSet() {
    if (pos >= tablets.size()) return null;
    List<Dbserver.TabletDesc> set = new ArrayList<>(tablets.subList(pos, tablets.size()));
    pos = tablets.size();
    return set;
  }
}
