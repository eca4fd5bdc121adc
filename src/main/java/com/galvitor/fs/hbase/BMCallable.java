package com.galvitor.fs.hbase;

import com.galvitor.fs.MapRHTable;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.client.BufferedMutator;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RetriesExhaustedWithDetailsException;
import org.apache.hadoop.hbase.client.Row;

/**
 * A CallBack for the BufferedMutator that handles the failed operations from
 * asynchronous users
 */
public class BMCallable implements Callable<Boolean> {
  final BufferedMutator bm_;
  final BufferedMutator.ExceptionListener listener_;
  final MapRHTable mTable_;
  final LinkedList<Object> requests_;
  final LinkedList<Object> responses_;
  private static final Log LOG = LogFactory.getLog(BMCallable.class);

  public BMCallable(BufferedMutator bm, BufferedMutator.ExceptionListener listener,
      MapRHTable mTable, LinkedList<Object> requests,
      LinkedList<Object> responses) {
    bm_ = bm;
    listener_ = listener;
    mTable_ = mTable;
    requests_ = requests;
    responses_ = responses;
  }

  @Override
  /**
   * The call method is called by the thread pool and triggers the exception
   * listener for the failed operations. It only deals with
   * BufferedMutator#put operation for now.
   */
  public Boolean call() throws Exception {

    if (listener_ == null) {
      LOG.info("No Listener found in response for table  "
          + mTable_.getTablePath());
      return true;
    }

    LinkedList<Throwable> exceptions = new LinkedList<Throwable>();
    LinkedList<Row> actions = new LinkedList<Row>();
    List<String> filepath = new LinkedList<String>();
    Boolean ret = true;

    for (Object request : requests_) {
      Object result = responses_.remove();
      try {
        if (request == null) {
          LOG.warn("BufferedMutatorCallBackQueue receives a null put.");
          continue;
        }
        if (request instanceof Put) {
          Put hPut = (Put) request;
          actions.add(hPut);
          exceptions.add((Exception)result);
          filepath.add("cluster:" + mTable_.getMapRFS().getUri()
              + ", path" + mTable_.getTablePath());
        } else {
          LOG.warn("BufferedMutatorCallBackQueue receives a put of type "
              + request.getClass().getName());
        }
      } catch (Exception e) {
        // Keep going with the other requests. We just report it back,
        // so that the caller knows certain listener did not get notified.
        LOG.error("Fail to report a put error to BufferedMutator listeners,"
            + " reason: " + e.getStackTrace() + "\n The error to report is "
            + ((Exception) result).getStackTrace());
        ret = false;
      }
    }
    RetriesExhaustedWithDetailsException exp = new RetriesExhaustedWithDetailsException(
        exceptions, actions, filepath);
    listener_.onException(exp, bm_);
    return ret;
  }
}
