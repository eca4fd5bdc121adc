package com.galvitor.fs.hbase;

import com.galvitor.fs.MapRHTable;
import com.galvitor.fs.jni.MapRPut;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.KeyValueUtil;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

/**
 * Groups incoming sorted cells into one MapRPut per row and appends them to a bulk loader in
 * batches. Input must be strictly increasing by KeyValue order, with no deletes.
 */
public class BulkLoadRecordWriter<V extends Cell> extends
		RecordWriter<ImmutableBytesWritable, V> {

	private static final Log LOG = LogFactory
			.getLog(BulkLoadRecordWriter.class);

	private final MapRHTable mapRTable = new MapRHTable();
	private long bulkLoaderId;
	// for keeping track of the latest KeyValue added to the queue.
	// the input cells are sorted. This, a bad sort will be detected
	// This is used to check for the duplicate keyvalues and is the
	// only state kept between keyvalues to detect duplicates
	private KeyValue prevKeyValue;
	// for keeping track of the MapRPut row we are currently constructing.
	// if the row name changes, then we know we have
	// a MapRPut object to append.
	private byte curRow[];
	private byte curFamilyName[];
	// the bulkload uuid passed on when obtaining the bulk loader
	private byte tableUuid[];
	private List<KeyValue> curFamilyList;
	/**
	 * Keyed with BYTES_COMPARATOR because byte[] keys compare by identity, so a plain map would
	 * never match two equal family names.
	 */
	private Map<byte[], List<KeyValue>> curFamilyMap;
	// buffered MapRPut's.
	private List<MapRPut> bufferedPuts;
	private int totalBufferedLen;

	// all kvs in the MapRPut get the same timestamp.
	private final byte[] now;

	public BulkLoadRecordWriter(Configuration conf, Path p) throws IOException {
		this.mapRTable.init(conf, p);
		this.bulkLoaderId = 0;
		this.prevKeyValue = null;
		this.curRow = null;
		this.curFamilyName = null;
		this.curFamilyList = null;
		// A TreeMap also hands the families to the put converter in sorted order.
		this.curFamilyMap = new TreeMap<byte[], List<KeyValue>>(
				Bytes.BYTES_COMPARATOR);
		this.bufferedPuts = new ArrayList<MapRPut>();
		this.totalBufferedLen = 0;

		String uuid = conf.get("maprdb.bulkload.uuid");
		if (uuid != null) {
			this.tableUuid = Bytes.toBytesBinary(uuid);
		} else {
			this.tableUuid = null;
		}

		// Time to start writing... All kvs will get the current time.
		this.now = Bytes.toBytes(System.currentTimeMillis());
	}

	@Override
	public void write(ImmutableBytesWritable row, V cell) throws IOException {
		// Runs before the null check, so even a flush-only call obtains the bulk loader first.
		this.open();
		KeyValue kv = KeyValueUtil.ensureKeyValue(cell);

		// null input means user wants to close(flush) and release resources.
		if (row == null && kv == null) {
			appendRow();
			flush();
			return;
		}

		// add all cells to this record writer
		kv.updateLatestStamp(this.now);
		if (this.prevKeyValue != null) {
			// The compare sees the timestamp already replaced by "now", so two latest-stamp cells
			// with the same key compare equal.
			int cmp = KeyValue.COMPARATOR.compare(this.prevKeyValue, kv);
			if (cmp == 0) {
				// this is not an error, but a MapR bulkload does not handle
				// duplicate kv's. so we drop the 2nd kv, and warn the user.
				LOG.warn("Ignoring duplicate keyvalue " + kv);
				return;
			}
			if (cmp > 0) {
				throw new IOException("Received unsorted KeyValues : prev "
						+ this.prevKeyValue + " cur " + kv);
			}
		}

		if (kv.isDelete()) {
			throw new IOException("Deletes are not supported");
		}

		// At this point we know the incoming keyvalue is in sorted order, and
		// no duplicates. We build up the MapRPut for the user.
		byte rowKey[] = kv.getRow();
		// Rows are appended and flushed only at row boundaries, so one row never spans two
		// batches.
		if (this.curRow != null && Bytes.compareTo(this.curRow, rowKey) != 0) {
			// kv is in a new row. So the previous row, if any, is now
			// complete.
			appendRow();
			potentiallyFlush();
		}
		if (this.curRow == null) {
			this.curRow = rowKey;
		}

		// kv is either part of the current row, or is a new row.
		byte[] family = kv.getFamily();
		if (this.curFamilyName != null
				&& Bytes.compareTo(this.curFamilyName, family) != 0) {
			// we have a new column family in the same row,
			// the previous conlfam kvs are complete.
			this.curFamilyName = null;
			this.curFamilyList = null;
		}
		if (this.curFamilyName == null) {
			this.curFamilyName = family;
			this.curFamilyList = new ArrayList<KeyValue>();
			// The list is registered in the map now; later adds reach the map through this same
			// reference.
			this.curFamilyMap.put(this.curFamilyName, this.curFamilyList);
		}

		// Set only after the duplicate, order and delete checks pass, so rejected cells never
		// become the comparison base.
		this.prevKeyValue = kv;
		this.curFamilyList.add(kv);
	}

	private void appendRow() throws IOException {
		if (this.curRow != null) {
			// all the kvs of the current row are processed.
			// add a new MapRPut to the buffered puts;
			// if more than X MapRPut are queued, or out buffer
			// size is Y MB, do a batch put.
			MapRPut mput = PutConverter.sortedKeyValuesToMapRPut(this.curRow,
					this.curFamilyMap, this.mapRTable);
			this.totalBufferedLen += mput.rowTotalBytes();
			this.bufferedPuts.add(mput);
			this.curRow = null;
			this.curFamilyName = null;
			this.curFamilyList = null;
			this.curFamilyMap.clear();
		}
	}

	private void potentiallyFlush() throws IOException {
		// hyperparameter. Choose the settings very carefully if you
		// wish to tweak/remove them.
		if (this.bufferedPuts.size() >= (100) // 100 rows, or
				||
				this.totalBufferedLen >= (1024 * 1024)) { // 1MB
			// larger than 1MB, we do flush.
			flush();
		}
	}

	private void open() throws IOException {
		// Zero means no loader is held; it is obtained lazily and once.
		if (this.bulkLoaderId == 0) {
			this.bulkLoaderId = this.mapRTable.getBulkLoader(this.tableUuid);
		}
	}

	private void flush() throws IOException {
		if (this.bulkLoaderId == 0 || this.bufferedPuts.size() == 0) {
			return;
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("flushing " + bufferedPuts.size() + " rows");
		}

		MapRPut[] mputs = this.bufferedPuts.toArray(new MapRPut[this.bufferedPuts.size()]);
	  this.mapRTable.bulkLoaderAppend(this.bulkLoaderId, mputs);
		this.bufferedPuts.clear();
		this.totalBufferedLen = 0;
	}

	@Override
	public void close(TaskAttemptContext c) throws IOException,
			InterruptedException {
		// Zero means nothing was ever written or close already ran, so a second close does
		// nothing.
		if (this.bulkLoaderId == 0) {
			return;
		} // safety net.
		try {
			this.appendRow(); // finish up.
			flush();
		} finally {
			// Runs even if the final flush throws, so the loader is always released.
			this.mapRTable.bulkLoaderClose(this.bulkLoaderId);
			this.bulkLoaderId = 0;
		}
		return;
	}
}
