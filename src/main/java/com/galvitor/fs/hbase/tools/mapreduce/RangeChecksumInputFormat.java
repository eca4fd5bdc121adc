package com.galvitor.fs.hbase.tools.mapreduce;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.mapreduce.TableInputFormat;
import org.apache.hadoop.hbase.mapreduce.TableSplit;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;

/**
 * TableInputFormat whose splits are key ranges: read from the file named by
 * "splitfilename" or, without it, the table's tablets. With
 * "includedregionfilename", only the ranges whose start keys that file lists
 * are kept. One TableSplit per range, starting at the range's first key.
 */
public class RangeChecksumInputFormat extends TableInputFormat {

  @Override
  protected Pair<byte[][], byte[][]> getStartEndKeys() throws IOException {
    Configuration conf = getConf();
    String splitFileName = conf.get("splitfilename");
    Pair<byte[][], byte[][]> keys = (splitFileName != null)
        ? SegKeyRangeUtil.GenStartEndKeys(SegKeyRangeUtil.readKeyRange(conf, splitFileName))
        : getRegionLocator().getStartEndKeys();
    String includedFileName = conf.get("includedregionfilename");
    if (includedFileName != null)
      keys = SegKeyRangeUtil.PickRangeByStartKey(
          SegKeyRangeUtil.readKeyRange(conf, includedFileName), keys);
    return keys;
  }

  @Override
  public List<InputSplit> getSplits(JobContext context) throws IOException {
    initialize(context);
    try {
      Pair<byte[][], byte[][]> keys = getStartEndKeys();
      TableName tableName = getTable().getName();
      List<InputSplit> splits = new ArrayList<InputSplit>(keys.getFirst().length);
      for (int i = 0; i < keys.getFirst().length; i++) {
        String location = getRegionLocator().getRegionLocation(keys.getFirst()[i]).getHostname();
        splits.add(new TableSplit(tableName, getScan(), keys.getFirst()[i],
            keys.getSecond()[i], location));
      }
      return splits;
    } finally {
      closeTable();
    }
  }
}
