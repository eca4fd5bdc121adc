/*
 * Reads HFiles as MapReduce input, producing one record per stored KeyValue, keyed by that
 * KeyValue's row. Each file forms a single split, and the anonymous record reader opens it in
 * initialize, walks it with one scanner, and releases it in close. The first nextKeyValue call
 * positions the scanner at the file's start and later calls advance it. Progress is the count of
 * nextKeyValue calls divided by the file's entry count.
 */
package com.galvitor.fs.hbase.mapreduce;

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
 * Simple input format for HFiles.
 */
public class HFileInputFormat
    extends FileInputFormat<ImmutableBytesWritable, KeyValue> {

  /**
   * Returning false keeps each HFile in one split, so one reader always scans the file from its
   * first entry.
   */
  protected boolean isSplitable(JobContext context, Path filename) {
      // This file isn't splittable.
      return false;
  }

  /**
   * Record reader for HFiles.
   */
  @Override
  public RecordReader<ImmutableBytesWritable, KeyValue> createRecordReader(
      InputSplit split, TaskAttemptContext context)
      throws IOException, InterruptedException {

    return new RecordReader<ImmutableBytesWritable, KeyValue>() {
      HFile.Reader reader;
      HFileScanner scanner;
      // Counts nextKeyValue calls and is read only by getProgress.
      Integer entryNumber = 0;

      @Override
      public void initialize(InputSplit split, TaskAttemptContext context)
          throws IOException, InterruptedException {
        Configuration conf = context.getConfiguration();
        Path path = ((FileSplit) split).getPath();
        FileSystem fs = path.getFileSystem(conf);
        reader = HFile.createReader(fs, path, new CacheConfig(conf), conf);
        // File metadata is loaded here, before the scanner is requested from the reader.
        reader.loadFileInfo();
        // No block caching, no positional read
        scanner = reader.getScanner(false, false);
      }

      @Override
      public boolean nextKeyValue() throws IOException, InterruptedException {
        entryNumber++;
        // A fresh scanner has no current entry; seekTo moves it to the first one and returns false
        // for an empty file, which ends input at once.
        if (!scanner.isSeeked()) {
          return scanner.seekTo();
        }
        // Read the next kv
        return scanner.next();
      }

      @Override
      public ImmutableBytesWritable getCurrentKey() throws IOException,
          InterruptedException {
        // The key holds only the row bytes of the KeyValue the scanner is on.
        return new ImmutableBytesWritable(((KeyValue) scanner.getKeyValue()).getRow());
      }

      @Override
      public KeyValue getCurrentValue() throws IOException,
          InterruptedException {
        // getKeyValue returns the current KeyValue which
        // should match the interface required by MR
        return (KeyValue) scanner.getKeyValue();
      }

      // For example, after 50 calls on a file of 200 entries this returns 50 / 200 = 0.25.
      @Override
      public float getProgress() throws IOException, InterruptedException {
        // Approximate progress
        return (float) entryNumber / reader.getEntries();
      }

      @Override
      public void close() throws IOException {
        // reader stays null if initialize never ran or failed before createReader returned.
        if (reader != null)
          reader.close();
      }
    };
  }
}
