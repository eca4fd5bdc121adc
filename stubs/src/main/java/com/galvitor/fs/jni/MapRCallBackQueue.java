/* Stand-in for MapR's maprfs client interface com.galvitor.fs.jni.MapRCallBackQueue: where the table server hands
 * the buffered puts/deletes that failed at flush (their request objects and, aligned, their exceptions). */
package com.galvitor.fs.jni;

import java.io.IOException;
import java.util.LinkedList;

public interface MapRCallBackQueue {
  void runCallbackChain(LinkedList<Object> requests, LinkedList<Object> responses);

  void shutdown() throws IOException;
}
