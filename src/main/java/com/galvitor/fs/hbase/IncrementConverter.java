/*
 * Builds a MapRIncrement for a table from either an HBase Increment or a single column and delta,
 * copying the row key and getting the row constraint from RowConstraintConverter.
 */
package com.galvitor.fs.hbase;

import com.galvitor.fs.MapRHTable;
import com.galvitor.fs.jni.MapRIncrement;

import java.io.IOException;

import org.apache.hadoop.hbase.client.Increment;

public class IncrementConverter {
	public static MapRIncrement toMapRIncrement (Increment incr, MapRHTable htable) throws IOException {
		MapRIncrement mincr= new MapRIncrement();
		
		mincr.key = incr.getRow();
		// The constraint is built from the increment's per-column long values and its time range
		// bounds.
		mincr.rowConstraint = RowConstraintConverter.toRowConstraint(htable, incr.getFamilyMapOfLongs(), incr.getTimeRange().getMin(), incr.getTimeRange().getMax(), mincr); 
		
		return mincr; 
	}
	public static MapRIncrement toMapRIncrement (byte[] key, byte[] family, byte[] qualifier, long delta, MapRHTable htable) throws IOException {
		MapRIncrement mincr= new MapRIncrement();
		
		mincr.key = key;
		mincr.rowConstraint = RowConstraintConverter.toRowConstraint(htable, family, qualifier); 
		// One delta, matching the single family and qualifier in the constraint.
		mincr.deltas = new long[1];
		mincr.deltas[0] = delta;
		return mincr; 
	}	
}
