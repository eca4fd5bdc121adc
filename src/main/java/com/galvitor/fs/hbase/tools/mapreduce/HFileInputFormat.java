/*
 * Reads HFiles as MapReduce input, emitting each cell's row as the key and the cell itself as the
 * value. Each file goes whole to one task because splitting is disabled. The returned reader opens
 * the file and its scanner in initialize, which must run before any other call. It then steps the
 * scanner once per nextKeyValue and takes key and value from the scanner's current cell through
 * HFileScannerProxy.
 */
package com.galvitor.fs.hbase.tools.mapreduce;

import com.galvitor.fs.hbase.HFileScannerProxy;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.io.hfile.CacheConfig;
import org.apache.hadoop.hbase.io.hfile.HFile;
import org.apache.hadoop.hbase.io.hfile.HFileScanner;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

/**
 * An input format for HFiles
 */
public class HFileInputFormat extends FileInputFormat<ImmutableBytesWritable, KeyValue> {

	/**
	 * Returning false makes every HFile a single split, so one reader scans each file from first
	 * cell to last.
	 */
	@Override
	protected boolean isSplitable(JobContext context, Path filename) {
		return false; // now no split
	}

	@Override
	public RecordReader<ImmutableBytesWritable, KeyValue> createRecordReader(InputSplit split,
	    TaskAttemptContext context) throws IOException, InterruptedException {
		return new RecordReader<ImmutableBytesWritable, KeyValue>() {
			HFile.Reader reader;
			HFileScanner scanner;
			Integer entryNumber = Integer.valueOf(0); // progress *= entryNumber/entries

			@Override
			public void initialize(InputSplit split, TaskAttemptContext context)
					throws IOException, InterruptedException {
				Configuration conf = context.getConfiguration();
				Path path = ((FileSplit)split).getPath();
				FileSystem fs = path.getFileSystem(conf);
				reader = HFile.createReader(fs, path, new CacheConfig(conf), conf);
				reader.loadFileInfo();
				// Both flags are false, so block caching and positional reads are off for this
				// one-pass sequential scan.
				scanner = reader.getScanner(false, false);
			}

			@Override
			public boolean nextKeyValue() throws IOException, InterruptedException {
				entryNumber++;
				// On the first call seekTo moves to the first cell, returning false if the file is
				// empty. Later calls advance with next.
				if (!scanner.isSeeked()) {
					return scanner.seekTo();
				} else {
					return scanner.next();
				}
			}

			@Override
			public ImmutableBytesWritable getCurrentKey() throws IOException,
			    InterruptedException {
				// Valid only after nextKeyValue returned true.
				return new ImmutableBytesWritable(HFileScannerProxy.getKeyValue(scanner).getRow());
			}

			@Override
			public KeyValue getCurrentValue() throws IOException, InterruptedException {
				return (KeyValue)HFileScannerProxy.getKeyValue(scanner);
			}

			@Override
			public float getProgress() throws IOException, InterruptedException {
				// With 1000 entries, 250 calls give 0.25. The final call that returns false still
				// counts, giving 1001/1000.
				return entryNumber.floatValue()/reader.getEntries(); // not necessary accurate
			}

			@Override
			public void close() throws IOException {
				// The reader is null if initialize never ran or failed before opening it.
				if (reader != null) {
					reader.close();
				}

			}

		};


	}
}
