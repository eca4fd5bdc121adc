/*
 * Delivers buffered-mutator results to an exception listener asynchronously. Each runCallbackChain
 * call wraps the request and response lists in a BMCallable, submits it to the executor and
 * records the returned future. shutdown then waits on the recorded futures in submission order and
 * counts those reporting false. With no listener nothing is submitted, so no executor is needed.
 */
package com.galvitor.fs.hbase;

import com.galvitor.fs.MapRHTable;
import com.galvitor.fs.jni.MapRCallBackQueue;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.client.BufferedMutator;

/**
 * A callback queue used for asynchronous operations on Buffered Mutator.
 */

public class BufferedMutatorCallBackQueue implements MapRCallBackQueue {
  private final BufferedMutator bm_;
  private final BufferedMutator.ExceptionListener listener_;
  /**
   * Futures of submitted callbacks in submission order; the list is never cleared, so shutdown
   * waits on every one.
   */
  private List<Future<Boolean>> futureList_ = new LinkedList<Future<Boolean>>();
  private final MapRHTable mTable_;
  private final ExecutorService pool_;
  private static final Log LOG = LogFactory
      .getLog(BufferedMutatorCallBackQueue.class);

  public BufferedMutatorCallBackQueue(BufferedMutator bm,
      BufferedMutator.ExceptionListener listener, MapRHTable mTable, ExecutorService es) throws IOException {
    // A listener needs an executor to run its callbacks; without a listener a null executor is
    // allowed because runCallbackChain returns before touching pool_.
    if (listener != null && es == null) {
      throw new IOException(
          "No MapRClusterConnection provided to serve the callbacks for BufferedMutator Listener.");
    }
    bm_ = bm;
    listener_ = listener;
    mTable_ = mTable;
    pool_ = es;
  }

  @Override
  public void runCallbackChain(LinkedList<Object> reqs, LinkedList<Object> responses) {

    if (listener_ == null) {
      return;
    }
    BMCallable bmr = new BMCallable(bm_, listener_, mTable_, reqs, responses);
    Future<Boolean> future = pool_.submit(bmr);
    futureList_.add(future);
    return;
  }

  @Override
  public void shutdown() throws IOException {
    int failedCount = 0;
    try {
      for (Future<Boolean> fut : futureList_) {
        // get blocks until that callback finishes; for example futures returning true, false,
        // false log "Failed to notify 2 listeners".
        if (fut.get() == false) {
          failedCount++;
        }
      }
    } catch (Exception e) {
      LOG.error("Failed to get BufferMutator Callback results. Reason:"
          + e.getStackTrace());
      // The first exception from get stops the loop, so later futures are not waited on; checked
      // causes are wrapped so callers only see IOException.
      if (e instanceof IOException) {
        throw (IOException) e;
      } else {
        throw new IOException(e);
      }
    }
    if (failedCount > 0) {
      LOG.error("Failed to notify " + failedCount + " listeners");
    }
  }
}
