/* Stand-in for MapR's maprfs client class com.galvitor.fs.Inode: the open handle of a file or table. Here it
 * only names the table (MapRHTable.getInode().filename(), used in ResultConverter's timing messages). */
package com.galvitor.fs;

import org.apache.hadoop.fs.Path;

public class Inode {
  private final Path path;

  public Inode(Path path) {
    this.path = path;
  }

  public Path getPath() {
    return path;
  }

  /** The path of the file or table, as text. */
  public String filename() {
    return path == null ? null : path.toString();
  }

  @Override
  public String toString() {
    return filename();
  }
}
