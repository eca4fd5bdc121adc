/*
 * Reads sequence files with each whole file as one split, so each map task and its part- output
 * cover a single input file.
 */
package com.galvitor.fs.hbase.tools.mapreduce;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;

/**
 * An input format which doesn't split any file
 */
public class NonSplitableFileInputFormat<K, V> extends SequenceFileInputFormat<K, V> {

	@Override
	protected boolean isSplitable(JobContext context, Path filename) {
		// FormatResult renames each part- output by its first key, which only matches a source
		// file's first key because files are never split.
		return false;
	}

}
