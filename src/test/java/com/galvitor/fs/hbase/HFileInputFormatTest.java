package com.galvitor.fs.hbase;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.io.hfile.CacheConfig;
import org.apache.hadoop.hbase.io.hfile.HFile;
import org.apache.hadoop.hbase.io.hfile.HFileContextBuilder;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;
import org.junit.Test;

/** Both HFile input formats read an HFile (several blocks) as MapReduce records, as a job's map task does. */
public class HFileInputFormatTest extends StandInTest {

  @Test
  public void toolsInputFormatReadsLocalHFile() throws Exception {
    readBack(new com.galvitor.fs.hbase.tools.mapreduce.HFileInputFormat(), "file://" + root.getPath() + "/local");
  }

  @Test
  public void mapreduceInputFormatReadsMaprfsHFile() throws Exception {
    readBack(new com.galvitor.fs.hbase.mapreduce.HFileInputFormat(), "maprfs:///hfiles");
    // The file written through the URI above is expected to exist as a plain file under the test
    // root directory.
    assertEquals(true, new File(root, "hfiles/cells").isFile());
  }

  private static void readBack(FileInputFormat<ImmutableBytesWritable, KeyValue> format, String dir)
      throws Exception {
    // The writer and the input format see the same file, cells, inside the input directory.
    Path path = new Path(dir + "/cells");
    FileSystem fs = path.getFileSystem(conf);
    List<KeyValue> written = new ArrayList<KeyValue>();
    // A 64-byte block size spreads the eight cells over several blocks, so the reader must cross
    // block boundaries.
    HFile.Writer w = HFile.getWriterFactory(conf, new CacheConfig(conf)).withPath(fs, path)
        .withFileContext(new HFileContextBuilder().withBlockSize(64).build())
        .withComparator(KeyValue.COMPARATOR).create();
    // Cells are appended in comparator order, row0 before row1 and qualifier a before b, as an
    // HFile writer requires. Timestamps 10 to 13 and values such as value-0a make each cell
    // distinct.
    for (int r = 0; r < 4; r++)
      for (String q : new String[] { "a", "b" }) {
        KeyValue kv = new KeyValue(Bytes.toBytes("row" + r), Bytes.toBytes("f"), Bytes.toBytes(q), 10L + r,
            Bytes.toBytes("value-" + r + q));
        w.append(kv);
        written.add(kv);
      }
    w.close();

    Job job = Job.getInstance(conf);
    FileInputFormat.addInputPath(job, new Path(dir));
    // The small file must come back as a single split, so one reader sees every cell.
    List<InputSplit> splits = format.getSplits(job);
    assertEquals(1, splits.size());
    TaskAttemptContext ctx = new TaskAttemptContextImpl(job.getConfiguration(), new TaskAttemptID());
    RecordReader<ImmutableBytesWritable, KeyValue> reader = format.createRecordReader(splits.get(0), ctx);
    // initialize is called explicitly after createRecordReader, as the framework does before the
    // first nextKeyValue.
    reader.initialize(splits.get(0), ctx);
    List<KeyValue> read = new ArrayList<KeyValue>();
    float progress = 0;
    while (reader.nextKeyValue()) {
      KeyValue kv = reader.getCurrentValue();
      // Each record's key must be the row of its cell.
      assertEquals(Bytes.toString(kv.getRow()), Bytes.toString(reader.getCurrentKey().copyBytes()));
      // clone gives the list its own copy of the cell's bytes.
      read.add(kv.clone());
      progress = reader.getProgress();
    }
    reader.close();
    // KeyValue.toString shows keys and value lengths but not values, so the values are compared
    // byte by byte next.
    assertEquals(written.toString(), read.toString());
    for (int i = 0; i < written.size(); i++)
      assertEquals(0, Bytes.compareTo(written.get(i).getValue(), read.get(i).getValue()));
    // After the last record, progress must be exactly 1.
    assertEquals(1f, progress, 0f);
  }
}
