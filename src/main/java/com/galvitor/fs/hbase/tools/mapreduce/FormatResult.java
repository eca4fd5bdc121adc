package com.galvitor.fs.hbase.tools.mapreduce;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.ResultSerialization;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Tool to convert sequence files of Results into text files
 */
public class FormatResult extends Configured implements Tool {
	private static final Log LOG = LogFactory.getLog(FormatResult.class);
	static String input;
	static String output;
	static String MROutputFilePrefix = "part-";
	boolean runMR = false;        // by default use non mapreduce job

	/**
	 * Mapper for the MR job
	 */
	public static class FormatConverterMapper
	extends Mapper<ImmutableBytesWritable, Result, NullWritable, Text> {
		/**
		 * Writes the value as a Text object.
		 */
		@Override
		public void map(ImmutableBytesWritable key, Result value, Mapper.Context context)
				throws IOException, InterruptedException {
			context.write(NullWritable.get(), new Text(SegKeyRangeUtil.resultToString(value)));
		}
	}

	/**
	 * Configure and submit the job
	 * @return 0 if the job was completed successfully, 1 otherwise.
	 * @throws Exception When there is communication problem with the job tracker.
	 */
	public int runMapReduceJob() throws Exception {
		Configuration conf = getConf();
		Path inputPath = new Path(input);
		Path outputPath = new Path(output);

		// Append ResultSerialization after the existing serializers so the SequenceFile reader can
		// deserialize Result values without losing the Writable support the keys need.
		conf.setStrings("io.serializations", new String[]{conf.get("io.serializations"),
		    ResultSerialization.class.getName()});

		Job job = new Job(conf);
		job.setJarByClass(FormatResult.class);
		job.setJobName("Convert Sequence File and Output as Text");

		FileInputFormat.setInputPaths(job, new Path[]{ inputPath });
		FileOutputFormat.setOutputPath(job, outputPath);
		// The rename step afterwards matches each part file to an input by its first key, so this
		// only works if each part file holds exactly one whole input file.
		job.setInputFormatClass(NonSplitableFileInputFormat.class);
		job.setMapperClass(FormatConverterMapper.class);
		job.setOutputKeyClass(NullWritable.class);
		job.setOutputValueClass(Text.class);
		// Map-only job. Each map task writes its own "part-" file straight to the output path, and
		// those files are what the rename step looks for.
		job.setNumReduceTasks(0);
		TableMapReduceUtil.addDependencyJars(job);
		boolean success = job.waitForCompletion(true);
		if (!success) {
			return 1;
		}

		FileSystem fs = FileSystem.get(conf);
		// Map task output names carry no trace of the input file names, so the outputs are renamed
		// afterwards to match the inputs.
		if (fs.getFileStatus(inputPath).isDirectory()) {
			if (!renameDstDirAccordToSrcDir(conf, inputPath, outputPath)) {
				LOG.error("Failed to map input file to output files. The files in " + outputPath
				          + " may not be in the same order as " + inputPath);
			}
		} else {
			if (!renameDstDirAccordToSingleFile(conf, inputPath, outputPath)) {
				LOG.error("Failed to map input file to output files. The files in " + outputPath
				          + " may not be in the same order as " + inputPath);
			}
		}

		// Always 0 at this point. Rename failures are only logged and do not change the exit
		// status.
		return success ? 0 : 1;
	}

	/**
	 * Non MR job runner
	 * @param replaceDst true to overwrite an existing output
	 * @return 0 if all translations succeed; 1, if at least one fails
	 * @throws Exception
	 */
	public int runNonMapReduceJob(boolean replaceDst) throws Exception {
		// This path builds its own configuration and does not use getConf(), so generic -D options
		// from ToolRunner have no effect here.
		Configuration conf  = HBaseConfiguration.create();
		conf.set("fs.default.name", "maprfs:///");
		conf.set("fs.maprfs.impl", "com.galvitor.fs.MapRFileSystem");
		conf.set("mapr.htable.impl", "com.galvitor.fs.MapRHTable");
		conf.setStrings("io.serializations", new String[]{conf.get("io.serializations"),
		    ResultSerialization.class.getName()});

		int ret = 0;
		FileSystem fs = FileSystem.get(conf);
		Path srcPath = new Path(input);
		if (!fs.exists(srcPath)) {
			LOG.error("Source " + input + " doesn't exist.");
			return 1;
		}

		boolean isDir = false;
		if (fs.getFileStatus(srcPath).isDirectory()) {
			LOG.debug("Source " + srcPath + " is a directory.");
			isDir = true;
		}

		Path dstPath = new Path(output);
		if (fs.exists(dstPath)) {
			if (replaceDst) {
				LOG.warn(dstPath + " will be overwritten.");
				if (!fs.delete(dstPath, true)) {
					LOG.error("Fail to replace " + dstPath);
					return 1;
				}
			} else {
				LOG.error(dstPath + " already exists.");
				return 1;
			}
		}

		if (isDir) {
			if (!fs.mkdirs(dstPath)) {
				LOG.error("Fail to create " + dstPath);
				return 1;
			}
		}

		int cnt = 0;
		// For a single-file source, listStatus returns that file alone, so the loop runs once and
		// writes straight to dstPath.
		FileStatus[] contents = fs.listStatus(srcPath);
		// FileStatus sorts by path, so files are processed and logged in name order.
		Arrays.sort(contents);
		LOG.debug(srcPath + " contains " + contents.length + " files.");
		for(int i = 0; i < contents.length; i++) {
			Path srcFilePath = contents[i].getPath();
			// Subdirectories are skipped, not recursed into.
			if (contents[i].isFile()) {
				Path dstFilePath = null;
				// Example: source /in with file a.seq and output /out gives /out/a.seq.
				if (isDir) {
					dstFilePath = new Path(dstPath + "/" + srcFilePath.getName());
				} else {
					dstFilePath = dstPath;
				}
				// A failed file sets the result to 1 but does not stop the remaining files.
				if (!sequenceToTextFile(conf, srcFilePath, dstFilePath)) {
					LOG.error("Fail to translate " + srcFilePath.toString()
					          + " to " + dstFilePath.toString());
					ret = 1;
				} else {
					cnt++;
				}
			}
			LOG.debug("current file " + srcFilePath);
		}

		// Cleanup dstPath if nothing's translated
		if (cnt <= 0) {
			if (!fs.delete(dstPath, true)) {
				LOG.error("Fail to cleanup empty " + dstPath);
				return 1;
			}
		}

		LOG.info("Total " + cnt + " text files created.");
		return ret;
	}


	/**
	 * Rename the single file in dstDir to the name of srcFilePath
	 * @param conf the configuration object
	 * @param srcFilePath the source file whose name will be used
	 * @param dstDir the destination dir where the single file will be renamed
	 * @return true if success; otherwise false
	 * @throws IOException
	 */
	private static boolean renameDstDirAccordToSingleFile(Configuration conf, Path srcFilePath,
	    Path dstDir) throws IOException {
		FileSystem fs = FileSystem.get(conf);
		if (fs.getFileStatus(srcFilePath).isDirectory()) {
			LOG.error(srcFilePath + " is a directory.");
			return false;
		}

		String srcFileName = srcFilePath.getName();
		int cnt = 0;
		FileStatus[] contents = fs.listStatus(dstDir);
		Arrays.sort(contents);
		LOG.info(dstDir + " contains " + contents.length + " files.");
		for(int i = 0; i < contents.length; i++) {
			Path dstFilePath = contents[i].getPath();
			// Only map output files are considered. Any other file in dstDir is left alone.
			if (contents[i].isFile() && contents[i].getPath().getName().startsWith(MROutputFilePrefix)) {
				// The first part file is renamed before a second one is found. Finding a second
				// one returns false and leaves the first already renamed.
				if (cnt < 1) {
					// Example: input /in/data.seq with output /out turns /out/part-m-00000 into
					// /out/data.seq.
					String newTextFileName = dstDir + "/" + srcFileName;
					if (!fs.rename(dstFilePath, new Path(newTextFileName))) {
						LOG.error("Fail to rename " + dstFilePath + " to " + newTextFileName);
						return false;
					}
					cnt++;
				} else {
					LOG.error("There should be only one mapreduce output file in " + dstDir);
					return false;
				}
			}
			LOG.debug("current file " + dstFilePath);
		}
		return true;
	}
	/**
	 * Rename the dstDir files according to the sequence file names in srcDir.
	 * @param conf the configuration object
	 * @param srcDir the source dir from which the mapping of key to sequence file name is generated
	 * @param dstDir the destination dir where the text files will be renamed
	 * @return true if success; otherwise false
	 * @throws IOException
	 */
	private static boolean renameDstDirAccordToSrcDir(Configuration conf, Path srcDir,
	    Path dstDir) throws IOException {
		boolean ret = true;
		FileSystem fs = FileSystem.get(conf);

		if (!fs.getFileStatus(srcDir).isDirectory()) {
			LOG.error(srcDir + "is not a direcotry");
			return false;
		}
		if (!fs.getFileStatus(dstDir).isDirectory()) {
			LOG.error(dstDir + "is not a direcotry");
			return false;
		}

		// Keyed by the printable form of each input's first row key. If two inputs start with the
		// same key, the later one in sorted order overwrites the earlier.
		TreeMap<String, String> keyToFileName = new TreeMap<String, String>();
		int cnt = 0;
		FileStatus[] contents = fs.listStatus(srcDir);
		Arrays.sort(contents);
		LOG.info(srcDir + " contains " + contents.length + " files.");
		for(int i = 0; i < contents.length; i++) {
			Path srcFilePath = contents[i].getPath();
			if (contents[i].isFile()) {
				// An input that cannot be read or has no records gets no mapping, so its output
				// later fails the lookup.
				if (!addKeyFileNameMapping(conf, srcFilePath, keyToFileName)) {
					LOG.error("Fail to get key-to-file mapping for " + srcFilePath.toString());
					ret = false;
				} else {
					cnt++;
				}
			}
			LOG.debug("current file " + srcFilePath);
		}
		LOG.info("Genereated keyMap from " + cnt + " files");

		cnt = 0;
		contents = fs.listStatus(dstDir);
		Arrays.sort(contents);
		LOG.info(dstDir + " contains " + contents.length + " files.");
		for(int i = 0; i < contents.length; i++) {
			Path dstFilePath = contents[i].getPath();
			if (contents[i].isFile() && contents[i].getPath().getName().startsWith(MROutputFilePrefix)) {
				if (!renameDstFile(conf, dstDir, dstFilePath, keyToFileName)) {
					LOG.error("Fail to rename " + dstFilePath);
					ret = false;
				} else {
					cnt++;
				}
			}
			LOG.debug("current file " + dstFilePath);
		}
		LOG.info("Renamed " + cnt + " files");

		return ret;
	}

	/**
	 * Rename the dstTextFile according to the first key in the text file
	 */
	private static boolean renameDstFile(Configuration conf, Path dstDir,
	    Path dstTextFilePath, TreeMap<String, String> keyToFileName)
	    throws IOException {
		boolean ret = true;
		FileSystem fs = FileSystem.get(conf);

		InputStreamReader instream = null;
		try {    // to read the first line in the content
			instream = new InputStreamReader(fs.open(dstTextFilePath));
			BufferedReader br = new BufferedReader(instream);
			String line = br.readLine();
			String key = null;
			if (line != null) {
				// We only need the first field (the key)
				String[] fields = line.split(" ", 2);
				key = fields[0];
			} else {
				LOG.error("Empty file " + dstTextFilePath);
				// The finally block still closes the stream on this early return.
				return false;
			}

			LOG.info(dstTextFilePath + " start with " + key);
			String srcFileName = keyToFileName.get(key);
			if (srcFileName != null) {
				String newTextFileName = dstDir + "/" + srcFileName;
				if (!fs.rename(dstTextFilePath, new Path(newTextFileName))) {
					LOG.error("Fail to rename " + dstTextFilePath + " to " + newTextFileName);
					return false;
				}
				LOG.info("Renamed " + dstTextFilePath + " to " + newTextFileName);
			} else {
				LOG.error("Could not find source file for key " + key);
				return false;
			}
		} catch (Exception e) {
			ret = false;
			e.printStackTrace();
		} finally {
			if (instream != null)
				instream.close();
		}

		return ret;
	}

	/*
	 * Add the mapping of "key -> SequenceFileName" to keyToFileName
	 */
	private static boolean addKeyFileNameMapping(Configuration conf,
	    Path seqFilePath, TreeMap<String, String> keyToFileName)
	    throws IOException {
		boolean ret = true;
		SequenceFile.Reader reader = null;
		FileSystem fs = FileSystem.get(conf);

		try {    // to read the first key in a sequence file
			reader = new SequenceFile.Reader(fs, seqFilePath, conf);
			ImmutableBytesWritable key = new ImmutableBytesWritable();
			// Only the first key is read. The value is never deserialized.
			if (reader.next(key)) {
				keyToFileName.put(Bytes.toStringBinary(key.get()), seqFilePath.getName());
				LOG.info(Bytes.toStringBinary(key.get()) + "->" + seqFilePath.getName());
			} else {
				LOG.error("No Key found in file " + seqFilePath.getName());
				return false;
			}
		} catch (Exception e) {
			ret = false;
			e.printStackTrace();
		} finally {
			IOUtils.closeStream(reader);
		}

		return ret;
	}

	/**
	 * Translate one sequence file to a text file
	 * @param conf the configuration object
	 * @param seqFilePath the source file in the sequence format
	 * @param textFilePath the destination file in the text format
	 * @return true if success; otherwise false
	 * @throws IOException
	 */
	private static boolean sequenceToTextFile(Configuration conf, Path seqFilePath,
	    Path textFilePath) throws IOException {
		boolean ret = true;
		SequenceFile.Reader reader = null;
		BufferedWriter writer = null;
		FileSystem fs = FileSystem.get(conf);

		try {
			reader = new SequenceFile.Reader(fs, seqFilePath, conf);
			Writable key =
			    (Writable) ReflectionUtils.newInstance(reader.getKeyClass(), conf);
			Result value =
			    (Result) ReflectionUtils.newInstance(reader.getValueClass(), conf);
			// Overwrite is off, so an existing target makes create throw. The catch below turns
			// that into false.
			writer = new BufferedWriter(new OutputStreamWriter(fs.create(textFilePath, false)));

			while (reader.next(key)) {
				// Passing null lets the serializer return a fresh Result for every record. The
				// instance created above is replaced on the first record.
				value = (Result) reader.getCurrentValue((Result) null);
				writer.write(SegKeyRangeUtil.resultToString(value) + "\n");
			}

			LOG.info("Translated sequence file " + seqFilePath + " to text file " + textFilePath);
		} catch (Exception e) {
			ret = false;
			e.printStackTrace();
		} finally {
			IOUtils.closeStream(reader);
			if (writer != null) {
				writer.close();
			}
		}

		return ret;
	}

	/**
	 * Check if a file exists
	 *
	 * @throws IOException
	 */
	private static boolean checkFileExist(String fileName) throws IOException {
		Configuration conf  = HBaseConfiguration.create();
		Path path = new Path(fileName);
		FileSystem fs = path.getFileSystem(conf);

		return fs.exists(path);
	}

	/**
	 * Parse the command line arguments to MR versus non MR job.
	 */
	private boolean ParseArgs(String[] args) {
		for (int i=0; i<args.length; i++) {
			if (args[i].equals("-h") || args[i].startsWith("--h")) {
				printUsage(null);
				return false;
			} else if (args[i].equalsIgnoreCase("-input")) {
				// A flag given as the last argument makes ++i run past the array and throws.
				input = args[++i];
			} else if (args[i].equalsIgnoreCase("-output")) {
				output = args[++i];
			} else if (args[i].equalsIgnoreCase("-mapreduce")) {
				String isMapreduce = args[++i];
				// Any value other than true or false leaves runMR at its current value.
				if (isMapreduce.equalsIgnoreCase("false") ) {
					runMR = false;
				} else if (isMapreduce.equalsIgnoreCase("true") ) {
					runMR = true;
				}
			}
		}
		if (input == null || output == null) {
			// printUsage ends the process with status 1, so missing arguments never reach the
			// return below.
			printUsage("missing -input or -output.");
		}
		return true;
	}

	/*
	 * Print the usage
	 */
	private static void printUsage(String errMsg) {
		if (errMsg != null) {
			System.err.println("ERROR: " + errMsg);
		}
		System.err.println("Usage: hbase com.galvitor.fs.hbase.tools.mapreduce.FormatResult\n"
		                   + "-input <input file>\n"
		                   + "-output <output file>\n"
		                   + "[-mapreduce <true|false> (default: false)]"
		                  );
		System.exit(1);
	}

	/**
	 * Main entry point.
	 *
	 * @param args The command line parameters.
	 */
	public int run(String[] args) throws Exception {
		if (!ParseArgs(args)) {
			return 1;
		}
		// These checks resolve each path's own filesystem from a fresh HBase configuration.
		if (!checkFileExist(input)) {
			printUsage("Input " + input + " doesn't exist.");
		}
		// Because the output must not exist, the non-MR run is called with replaceDst false, and
		// FileOutputFormat gets an unused output path.
		if (checkFileExist(output)) {
			printUsage("Output " + output + " already exists.");
		}

		int ret;
		if (runMR) {
			ret = runMapReduceJob();
		} else {
			ret = runNonMapReduceJob(false);
		}
		return ret == 0 ? 0 : 1;

	}

	public static void main(String[] args) throws Exception {
		Configuration conf = HBaseConfiguration.create();
		// ToolRunner strips generic options before calling run. Those options reach getConf(),
		// which only the MapReduce path uses.
		int status = ToolRunner.run(conf, new FormatResult(), args); // call run
		System.exit(status);
	}
}
