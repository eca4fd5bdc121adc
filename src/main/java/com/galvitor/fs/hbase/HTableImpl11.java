/*
 * Routes HBase Put and Delete calls to maprTable, converting each mutation with PutConverter into
 * MapRPut records. When autoFlush is off, mutations are converted with the optional callback queue
 * attached and handed to the table's put or asyncDelete. When it is on, they go through syncPut or
 * delete with no callback. checkAndMutateImpl validates its arguments and converts every mutation
 * of a RowMutations through syncMutateToMapRPut. It then builds a single-column constraint and an
 * optional value filter and submits everything in one checkAndMutate call.
 */
package com.galvitor.fs.hbase;

import com.galvitor.fs.jni.MapRPut;
import com.galvitor.fs.jni.MapRRowConstraint;
import com.galvitor.fs.proto.Dbfilters;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.client.BufferedMutator;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RowMutations;
import org.apache.hadoop.hbase.filter.BinaryComparator;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.regionserver.NoSuchColumnFamilyException;
import org.apache.hadoop.hbase.util.Bytes;

public class HTableImpl11 extends HTableImpl {
	private static final Log LOG = LogFactory.getLog(HTableImpl11.class);	
    /**
     * Queue that serves BufferedMutator listener callbacks on the supplied pool; it is null
     * whenever no listener was given, so buffered conversions then receive a null queue.
     */
    private final BufferedMutatorCallBackQueue bfcbq_;  
    public HTableImpl11(Configuration conf,
			                byte[] tableName) throws IOException{
        super(conf, tableName);
        bfcbq_ = null;
    }
   /**
    * Builds the callback queue only when a listener is present; a listener without a pool is
    * rejected with an IOException before any queue is created.
    */
   public HTableImpl11(Configuration conf, 
		               byte[] tableName,
                       BufferedMutator bm,
                       BufferedMutator.ExceptionListener listener,
                       ExecutorService pool) throws IOException {
      super(conf, tableName);
      if(listener != null && pool == null){
			  throw new IOException("No MapRClusterConnection provided to serve the callbacks for BufferedMutator Listener.");
	    }

      if(listener != null){
        bfcbq_ = new BufferedMutatorCallBackQueue(bm, listener, this.maprTable, pool);
      }
	  else{
         bfcbq_ = null;
      }
    }   
    @Override
    public void close() throws IOException{
		// The callback queue is shut down before the table is closed; it is null for tables built
		// without a listener.
		if(bfcbq_ != null){
			bfcbq_.shutdown();
		}
		maprTable.close();
	}
    @Override
    public void put(final Put put) throws InterruptedIOException {
    	// Any IOException from validation, conversion or the table is rethrown as an
    	// InterruptedIOException that carries the original as its cause, to fit the narrower
    	// signature.
    	try {
            checkMutation(put);    		
    		MapRPut mput = null;
            
    		// In the buffered path the Put is passed both as the data and as the callback object,
    		// together with the queue, so listener callbacks can refer to this mutation; the
    		// autoFlush path uses syncPut and attaches no callback.
    		if (!autoFlush) {
    			mput = PutConverter.toMapRPut(put, this.maprTable, put, bfcbq_);
    			this.maprTable.put(mput);
    		} else {
    			mput = PutConverter.toMapRPut(put, this.maprTable); 
    			this.maprTable.syncPut(mput, true);
    		}
    		return;
    	} catch (IOException e) {
    		InterruptedIOException ie = new InterruptedIOException(e.getMessage());
    		ie.initCause(e);
    		throw ie;
    	}    	
    }
    @Override
    public void put(final List<Put> puts) throws InterruptedIOException {
    	try {
            // Every Put is checked and converted before anything is sent, so a failed check on any
            // element leaves the whole batch unsent; mputs[i] stays aligned with the i-th Put.
            MapRPut[] mputs = new MapRPut[puts.size()];
            int i = 0;            
            for (Put put : puts) {
                checkMutation(put);
                if (!autoFlush) {
                    mputs[i++] = PutConverter.toMapRPut(put, this.maprTable, put, bfcbq_); 
    			}
    			else {
    				mputs[i++] = PutConverter.toMapRPut(put, this.maprTable);
    			}
            }
    		if (!autoFlush) {
    		    this.maprTable.put(mputs);
    		} else {
                this.maprTable.syncPut(mputs, true);
            }
    		return;
    	} catch (IOException e) {
    		InterruptedIOException ie = new InterruptedIOException(e.getMessage());
    		ie.initCause(e);
    		throw ie;
    	}    	
    }

    @Override
    public void delete(final Delete delete) throws InterruptedIOException {
        // Wraps the single Delete in a one-element immutable list and reuses the batch path.
        delete(List.of(delete));
    }

    @Override
    public void delete(final List<Delete> deletes) throws InterruptedIOException {
    	try {
            // Deletes are converted into MapRPut records just like Puts; buffered mode hands the
            // array to asyncDelete and autoFlush mode hands it to delete.
            MapRPut[] mputs = new MapRPut[deletes.size()];
            int i = 0;            
            for (Delete delete : deletes) {
                checkMutation(delete);
                if (!autoFlush) {
                    mputs[i++] = PutConverter.toMapRPut(delete, this.maprTable, delete, bfcbq_); 
    			}
    			else {
    				mputs[i++] = PutConverter.toMapRPut(delete, this.maprTable);
    			}
            }
    		if (!autoFlush) {
    		    this.maprTable.asyncDelete(mputs);
    		} else {
                this.maprTable.delete(mputs);
            }
    		return;
    	} catch (IOException e) {
    		InterruptedIOException ie = new InterruptedIOException(e.getMessage());
    		ie.initCause(e);
    		throw ie;
    	}    	
    }
  	/**
  	 * Converts one mutation for checkAndMutateImpl without any callback queue. Each mutation must
  	 * target exactly the row being checked, and anything other than a Put or Delete, such as an
  	 * Increment, is rejected.
  	 */
  	public MapRPut syncMutateToMapRPut(final byte [] row, final Mutation mut) throws IOException {
        checkMutation(mut);            
        if (Bytes.equals(row, mut.getRow()) == false) {
            throw new DoNotRetryIOException("mutation's getRow must match the passed row");
        }
    	MapRPut mput = null;
        if (mut instanceof Put) {
        	mput = PutConverter.toMapRPut((Put)mut, this.maprTable);        
        } else if (mut instanceof Delete) {
    		mput = PutConverter.toMapRPut((Delete)mut, this.maprTable); 
        } else {
          throw new IOException("Mutations can only be put or delete");
        }
        return mput;
    }
    @Override
	public boolean checkAndMutateImpl(final byte [] row,
                                       final byte [] family,
                                       final byte [] qualifier,
                                       final CompareFilter.CompareOp compareOp,
                                       final byte [] value,
                                       final RowMutations rm,
                                       boolean throwerr)
         throws IOException {
        // Invalid arguments (no mutations, or a null or empty qualifier) are logged and answered
        // with false rather than an exception.
        if (rm == null || rm.getMutations().size() <= 0) {
            LOG.error("Missing mutations ");
        	return false;
        }
        if (qualifier == null) {
        	LOG.error("Missing qualifier ");
            return false;
        }
        
        if (qualifier.length == 0) {
        	LOG.error("Empty qualifier ");
        	return false;
        }
        
        if (compareOp == CompareFilter.CompareOp.NO_OP) {
        	// this mean no commit shoule happen, as even on match there's no changes.
        	// and if we commit, it will return false as we compare between the result.
        	return false;
        }
        // A missing family is rethrown only when throwerr is set; otherwise it yields false, as a
        // null family info does.
        HTableImpl.FamilyInfo fInfo = null;
        try {
           fInfo = this.getFamilyInfo(row, family);
        } catch (NoSuchColumnFamilyException err) {
           LOG.error("Family " + Bytes.toStringBinary(family) + " not exist :" + err.getMessage());
           if(throwerr == true) {
            throw err;
           }
           else {
            return false;
           }
        }
        if (fInfo == null) {
           LOG.error("Get family info returns null for Family " + Bytes.toStringBinary(family));
           return false;         
        }
        // All mutations are converted before the check is built, so a row mismatch in any of them
        // throws and nothing is submitted.
        int i = 0;
        MapRPut mputs[] = new MapRPut[rm.getMutations().size()];
        for(Mutation m : rm.getMutations()) {
        	mputs[i++] = syncMutateToMapRPut(row, m);
        }
        MapRRowConstraint checkConstraint = null;
        checkConstraint = RowConstraintConverter.toRowConstraint(this.maprTable, family, qualifier);
        // Only the newest version of the checked cell is compared.
        checkConstraint.maxVersions = 1;
    	Dbfilters.FilterMsg filterMsg = null; 
    	boolean checkForNonExist = false;
     	// With a value, the comparison travels as a serialized SingleColumnValueFilter and
     	// checkForNonExist stays false. With a null value no filter is built, and the check relies
     	// on the absence flag instead.
     	if (value != null) {
     		checkForNonExist = false;   // Row exist and value not null 
    		BinaryComparator bcomparator = new BinaryComparator(value);
    		SingleColumnValueFilter scvfilter = new SingleColumnValueFilter(family, qualifier, compareOp, bcomparator);
    		filterMsg = FilterSerializer.serialize(scvfilter);
    	} else {
    		// For a null value, NOT_EQUAL leaves checkForNonExist false and EQUAL sets it true.
    		// For example, GREATER with a null value is treated like EQUAL and also sets it true.
    		if (compareOp == CompareFilter.CompareOp.NOT_EQUAL) {    			
    			// If value is null, then either no row or row exists, need to set checkForNonExist false
    			// to allow client go ahead.
    			checkForNonExist = false;
    		} else if (compareOp == CompareFilter.CompareOp.EQUAL) {
    			// If value is null, then either no row ot row exist, need to set checkForExist true
    			// to allow client go ahead.    			
    			checkForNonExist = true;
    		} else {
    			checkForNonExist = true;
    			LOG.info(compareOp.toString() + " is not applicable to null value, changing it to EQUAL");
    		}
    	} 
        // fInfo.useCf and flushOnRead are passed through unchanged, and the table's boolean result
        // is returned as is.
        return this.maprTable.checkAndMutate(row, 
                                fInfo.useCf, 
                                checkForNonExist, 
                                checkConstraint, 
                                filterMsg, 
                                mputs, 
                                this.flushOnRead);
    }        
}
