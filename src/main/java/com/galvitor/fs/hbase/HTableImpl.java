/*
 * Adapts the HBase table client interface to a MapRHTable: each read or write turns HBase request
 * objects into MapR request objects through converter helpers, hands them to the MapRHTable, and
 * turns the answers back into HBase Results. The constructor resolves the table path through the
 * table mapping rules and refuses JSON tables. Two per-instance flags steer the calls: autoFlush
 * chooses between the plain and the synchronous put path, and flushOnRead is passed along with
 * gets, scans, appends, increments and conditional mutations. Puts, appends, increments and row
 * mutations pass checkMutation before conversion, and every conditional write funnels into
 * checkAndMutateImpl.
 */
package com.galvitor.fs.hbase;

import com.galvitor.fs.MapRHTable;
import com.galvitor.fs.MapRResultScanner;
import com.galvitor.fs.MapRTabletScanner;
import com.galvitor.fs.jni.MapRGet;
import com.galvitor.fs.jni.MapRIncrement;
import com.galvitor.fs.jni.MapRPut;
import com.galvitor.fs.jni.MapRRowConstraint;
import com.galvitor.fs.jni.MapRScan;
import com.galvitor.fs.proto.Dbfilters;
import com.galvitor.fs.proto.Dbserver;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.TableNotFoundException;
import org.apache.hadoop.hbase.client.Append;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Durability;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Increment;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Operation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Row;
import org.apache.hadoop.hbase.client.RowMutations;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.UnmodifyableHTableDescriptor;
import org.apache.hadoop.hbase.client.mapr.AbstractHTable;
import org.apache.hadoop.hbase.client.mapr.TableMappingRulesFactory;
import org.apache.hadoop.hbase.exceptions.DeserializationException;
import org.apache.hadoop.hbase.filter.BinaryComparator;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.regionserver.NoSuchColumnFamilyException;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;

/*
 * MapR DB implementation of the HTable interface. 
 */
@SuppressWarnings("deprecation")
public class HTableImpl extends AbstractHTable {
  private static final Log LOG = LogFactory.getLog(HTableImpl.class);
  /**
   * Configuration key the constructor reads for the initial flushOnRead value; it defaults to
   * false when the key is absent.
   */
  public static final String CONFIG_PARAM_FLUSH_ON_READ = "fs.mapr.hbase.flushonread";
  /**
   * Holds the resolved MapR table path rather than the name given to the constructor, so
   * getTableName returns that path as bytes.
   */
  protected byte[] tableName;
  /**
   * Underlying table handle that every operation delegates to; close releases it.
   */
  protected final MapRHTable maprTable;
  /**
   * When false, puts go through maprTable.put; when true, they go through syncPut. The constructor
   * starts it as true.
   */
  protected boolean autoFlush;
  /**
   * Read anew by each call, so changing it affects only later operations; a scanner copies the
   * value when it is created.
   */
  protected boolean flushOnRead;

  // Op attributes.
  private static final String OP_ATTRIBUTE_TTL = "_ttl";

  /**
   * General constructor to instantiate an HBase table.
   *
   * @param conf       configuration to use
   * @param tableName name of the table
   * @throws IOException exception thrown from the server
   */
  public HTableImpl(Configuration conf, byte[] tableName) throws IOException {
    try {
      maprTable = new MapRHTable();
      // The mapping rules translate the HBase table name into a MapR table path before init opens
      // the table.
      maprTable.init(conf, TableMappingRulesFactory.create(conf).getMaprTablePath(tableName));
      this.tableName = Bytes.toBytes(maprTable.getTablePath().toUri().getPath());
      setFlushOnRead(conf.getBoolean(CONFIG_PARAM_FLUSH_ON_READ, false));
      autoFlush = true;
    }
    catch (FileNotFoundException e) {
      // A missing table surfaces as FileNotFoundException and is rethrown as the HBase
      // TableNotFoundException, with the original exception kept as its cause.
      TableNotFoundException ex = new TableNotFoundException();
      ex.initCause(e);
      throw ex;
    }
    // This check runs only after init has succeeded, so the opened handle is closed before the
    // table is refused.
    if (maprTable.isJson()) {
      maprTable.close();
      throw new UnsupportedOperationException("HBase api's cannot be used for MapR-DB JSON tabletype tables.");
    }
  }

  /** {@inheritDoc} */
  @Override
  public byte[] getTableName() {
    return tableName;
  }

  /** {@inheritDoc} */
  @Override
  public Configuration getConfiguration() {
    return maprTable.getConf();
  }

  /** {@inheritDoc} */
  @Override
  public void flushCommits() throws InterruptedIOException {
    try {
        maprTable.flushCommits();
    } catch (IOException e) {
        // The overridden signature declares only InterruptedIOException, so any IOException is
        // rewrapped with the same message and cause.
        InterruptedIOException ee = new InterruptedIOException(e.getMessage());
        ee.initCause(e);
        throw ee;
    }
  }

  /** {@inheritDoc} */  
  @Override
  public void close() throws IOException {
    maprTable.close();
  }
  
  /** {@inheritDoc} */
  @Override
  public HTableDescriptor getTableDescriptor() throws IOException {
    // Each call rebuilds the descriptor from the table's stored schema and wraps it so that
    // callers cannot modify it.
    return new UnmodifyableHTableDescriptor(SchemaHelper.toHTableDescriptor(maprTable.getMapRFS(), maprTable.getTablePath()));
  }

  /** {@inheritDoc} */
  @Override
  public boolean exists(Get get) throws IOException {
    // Implemented as a full get; a null or empty Result counts as absent.
    Result r = get(get);
    return r != null && !r.isEmpty();
  }

  /** {@inheritDoc} */
  @Override
  public Boolean[] exists(List<Get> gets) throws IOException {
    // The early return is needed because get(List) returns null for an empty list, and iterating
    // that null would fail.
    if (gets.size() == 0)
      return new Boolean[0];
    Boolean[] results = new Boolean[gets.size()];
    int i = 0;
    Result[] r = get(gets);
    for (Result rElem : r)  {
      results[i++] = rElem != null && !rElem.isEmpty();
    }
    return results;
  }

  /**
   * @throws IOException
   * @throws InterruptedException
   */
  @Override
  public void batch(List<? extends Row> actions, Object[] results)
          throws IOException, InterruptedException {
    int i = 0;
     // IdentityHashMap keys on object identity, so two equal but distinct Put objects still map to
     // their own result slots.
     Map<Operation,Integer> resultMap = new IdentityHashMap<Operation,Integer>(actions.size());
     List<Delete> deleteList = new ArrayList<Delete>(actions.size());
     List<Put> putList = new ArrayList<Put>(actions.size());
     List<Get> getList = new ArrayList<Get>(actions.size());

     // below checks are added to ensure unsupported tags and their values are not tried to persist
    for (Row action : actions)  {
          if (action instanceof Mutation) {
              checkMutation((Mutation) action);
          }
    }

     // Deletes, puts and gets are collected for one bulk call each, while appends and increments
     // run immediately in list order. A RowMutations throws partway through, after any earlier
     // appends or increments have already been applied. Any other Row type leaves its slot in
     // results untouched.
     for (Row action : actions)  {
       if (action instanceof Delete) {
       deleteList.add((Delete)action);
       resultMap.put((Delete)action, i);
       }
      else if (action instanceof Put) {
        putList.add((Put)action);
        resultMap.put((Put)action, i);
      }
      else if (action instanceof Get){
        getList.add((Get)action);
        resultMap.put((Get)action, i);
      }
      else if (action instanceof Append) {
        results[i] = append((Append)action);
      }
      else if (action instanceof Increment){
        results[i] = increment((Increment)action);
      }
      else  if (action instanceof RowMutations) {
        throw new UnsupportedOperationException(
                "No RowMutations in multi calls; use mutateRow");
      }
       // Incremented for every action so that i stays equal to the action's index in both actions
       // and results.
       i++;
     }

     // The groups run in a fixed order (deletes, then puts, then gets), not in list order. Each
     // delete and put gets an empty Result in its slot as a success marker.
     if (deleteList.size() > 0){
    	  delete(deleteList);
       for (Delete d: deleteList)
         results[resultMap.get(d)] = new Result();
     }

    if (putList.size() > 0){
      put(putList);

      for (Put p: putList)
        results[resultMap.get(p)] = new Result();
    }

    if (getList.size() > 0){
      // get(List) answers in the order of its input, so j walks r in step with getList. For
      // example, gets at action indexes 1 and 4 receive r[0] and r[1].
      Result[] r = get(getList);
      int j = 0;

      for (Get g: getList)
        results[resultMap.get(g)] = r[j++];
    }
  }

  /** {@inheritDoc} */
  @Override
  public Object[] batch(List<? extends Row> actions) throws IOException,InterruptedException {
    Object[] results = new Object[actions.size()];
    batch(actions, results);
    return results;
  }

  /** {@inheritDoc} */
  @Override
  public Result get(Get get) throws IOException {
    // The response is read into the Result before the arena handle is released; a handle of zero
    // means there is nothing to free.
    MapRGet mget = GetConverter.toMapRGet(get, maprTable);
    maprTable.get(mget, flushOnRead);
    Result result = ResultConverter.createHBaseResult(mget, maprTable);
    if (mget.getArena() != 0) {
      maprTable.freeArena( mget.getArena() );
    }
    return result;
  }

  /** {@inheritDoc} */
  @Override
  public Result[] get(List<Get> gets) throws IOException {
    // An empty list returns null rather than an empty array.
    Result []retval = null;
    if( gets.size() > 0 ) {
      MapRGet[] mgets = GetConverter.toMapRGets(gets, maprTable);
      maprTable.get(mgets, flushOnRead);
      retval = ResultConverter.createHBaseResult(mgets, maprTable);
      // Only the arena recorded on the first request is freed.
      if (mgets[0].getArena() != 0)
        maprTable.freeArena(mgets[0].getArena());
    }
    return retval;
  }


  /**
   * Not supported yet.
   */
  @Override
  public Result getRowOrBefore(byte[] row, byte[] family) throws IOException {
    throw new UnsupportedOperationException("This is not supported for MapR table");
  }

  /** {@inheritDoc} */
  @Override
  public ResultScanner getScanner(Scan scan) throws IOException {
    // Reverse and raw scans are refused before anything is sent to the server.
    if (scan.isReversed()) {
      throw new UnsupportedOperationException("Reverse scan is not currently supported for MapR-DB table");
    }
    if (scan.isRaw()) {
      throw new UnsupportedOperationException("Raw scan is not currently supported for MapR-DB table");
    }
    final MapRScan maprscan = ScanConverter.toMapRScan(scan, maprTable);
    maprscan.setFlushOnRead(flushOnRead);
    // The server-side scanner id is passed to the ResultScannerImpl, which is also registered with
    // maprTable.
    final long id = maprTable.getScanner(maprscan);
    final ResultScanner scanner = new ResultScannerImpl(maprscan, maprTable, id);
    maprTable.addScanner((MapRResultScanner)scanner);
    return scanner;
  }

  /** {@inheritDoc} */
  @Override
  public void put(Put put) throws InterruptedIOException {
      try{
          // The check runs before conversion, so a mutation with an unsupported attribute is
          // refused without anything being sent.
          checkMutation(put);
          MapRPut mput = PutConverter.toMapRPut(put, maprTable);
          if(!autoFlush)
              maprTable.put(mput);
          else
              maprTable.syncPut(mput, true);
      }
      catch (IOException e){
          InterruptedIOException ie = new InterruptedIOException(e.getMessage());
          ie.initCause(e);
          throw ie;
      }

  }

  /** {@inheritDoc} */
  @Override
  public void put(List<Put> puts) throws InterruptedIOException {
      try{
          int i = 0;
          MapRPut[] mputs = new MapRPut[puts.size()];
          // Every put is checked and converted before any is sent, so a failure on one leaves the
          // whole list unsent.
          for (Put put : puts){
              checkMutation(put);
              mputs[i++] = PutConverter.toMapRPut(put, maprTable);
          }

          if(!autoFlush)
              maprTable.put(mputs);
          else
              maprTable.syncPut(mputs, true);
      }
      catch (IOException e){
          InterruptedIOException ie = new InterruptedIOException(e.getMessage());
          ie.initCause(e);
          throw ie;
      }
  }

  /**
   * useCf is false when no family was given; familyId is meaningful only when useCf is true.
   */
  public class FamilyInfo {
    public boolean useCf;
    public int familyId;
  }

  /*
   * Gets the family id for the given column family, or marks the family as unused when it is null
   */
  public FamilyInfo getFamilyInfo(byte[] row, byte[] family) throws NoSuchColumnFamilyException, IOException {
    // The row argument is not used. A null family yields useCf false with familyId left at 0, and
    // a failed lookup is rethrown as NoSuchColumnFamilyException with the cause kept.
    FamilyInfo fInfo = new FamilyInfo();
    fInfo.useCf = true;
    if (family != null) {
      try {
        fInfo.familyId = maprTable.getFamilyId (Bytes.toString(family));
      } catch (IOException ioe) {
        throw (NoSuchColumnFamilyException) new NoSuchColumnFamilyException(ioe.toString()).initCause(ioe);
      }
    }
    else
      fInfo.useCf = false;

    return fInfo;

  }

  /*
   * Converts a put or delete mutation of the given row to a MapRPut
   */
  public MapRPut MutateToMapRPut(byte[] row, Mutation mut) throws IOException {
    MapRPut mput = null;

    checkMutation(mut);


    // Each mutation must target the same row that is being checked. A mismatch is raised as
    // DoNotRetryIOException, which HBase clients treat as not worth retrying.
    if (! Bytes.equals(row, mut.getRow())) {
      throw new DoNotRetryIOException("mutation's getRow must match the passed row");
    }

    // Only Put and Delete are accepted; both become MapRPut objects.
    if (mut instanceof Put) {
      mput = PutConverter.toMapRPut((Put) mut, maprTable);
    } else if (mut instanceof Delete) {
      mput = PutConverter.toMapRPut((Delete) mut, maprTable);
    } else {
      throw new IOException ("Mutations can only be put or delete");
    }
    return mput;
  }

  /** {@inheritDoc} */
  @Override
  public boolean checkAndPut(byte[] row, byte[] family, byte[] qualifier,
                             byte[] value, Put put) throws NoSuchColumnFamilyException, IOException  {
    // The form without an operator compares with EQUAL.
    return checkAndPut(row, family, qualifier, CompareFilter.CompareOp.EQUAL, value, put); 
  }

  @Override
   public boolean checkAndPut(byte[] row, byte[] family, byte[] qualifier, CompareFilter.CompareOp compareOp,
                              byte[] value, Put put) throws IOException {
     // A null put becomes a null RowMutations, which checkAndMutateImpl answers with false.
     // Passing throwerr as true makes a missing family throw instead of returning false.
     RowMutations rm = null;
     if (put != null) {
       rm = new RowMutations(put.getRow());
       rm.add(put);
     }
     return checkAndMutateImpl(row, family, qualifier, compareOp, value, rm, true);

   }

  /** {@inheritDoc} */
  @Override
  public void delete(Delete delete) throws IOException {
      // A delete is converted to the same MapRPut type that puts use and is sent with
      // maprTable.delete; autoFlush does not affect this path.
      MapRPut mput = PutConverter.toMapRPut(delete, maprTable);
      maprTable.delete(mput);
  }

  /** {@inheritDoc} */
  @Override
  public void delete(List<Delete> deletes) throws IOException {
      // All deletes are converted first and then sent in a single call.
      int i=0;
      MapRPut[] mputs = new MapRPut[deletes.size()];
      for (Delete delete : deletes){
          mputs[i++] = PutConverter.toMapRPut(delete, maprTable);
      }
      maprTable.delete(mputs);
  }

  /** {@inheritDoc} */
  @Override
  public boolean checkAndDelete(byte[] row, byte[] family, byte[] qualifier,
                                byte[] value, Delete delete) throws NoSuchColumnFamilyException, IOException  {
    // The form without an operator compares with EQUAL and delegates to the operator overload.
    return checkAndDelete(row, family, qualifier, CompareFilter.CompareOp.EQUAL, value, delete);

  }

  @Override
    public boolean checkAndDelete(byte[] row, byte[] family, byte[] qualifier, CompareFilter.CompareOp compareOp,
                                   byte[] value, Delete delete) throws IOException {
    // As in checkAndPut, a null delete turns into a false result inside checkAndMutateImpl.
    RowMutations rm = null;
    if (delete != null) {
     rm = new RowMutations(delete.getRow());
     rm.add(delete);
    }


    return checkAndMutateImpl(row, family, qualifier, compareOp, value, rm, true);
  }

  /** {@inheritDoc} */
  @Override
  public void mutateRow(RowMutations rm) throws IOException {
      // An empty RowMutations does nothing. Otherwise every mutation is checked and converted in
      // order before a single syncPut call carries them all.
      if (rm.getMutations().size() > 0){
          int i = 0;
          MapRPut[] mputs = new MapRPut[rm.getMutations().size()];
          for (Mutation m : rm.getMutations()) {
            checkMutation(m);
            if (m instanceof Put) {
              mputs[i++] = PutConverter.toMapRPut((Put) m, maprTable);
            } else if (m instanceof Delete) {
              mputs[i++] = PutConverter.toMapRPut((Delete) m, maprTable);
            } else {
              throw new IOException("Mutations can only be put or delete");
            }
          }
          maprTable.syncPut(mputs, true, true);
      }
  }

  /** {@inheritDoc} */
  @Override
  public Result append(Append append) throws IOException {
    // Requires at least one column family; then the append is checked and converted.
    if (append.numFamilies() == 0) {
      throw new IOException(
              "Invalid arguments to append, no columns specified");
    }
    checkMutation(append);
    MapRPut mput = PutConverter.toMapRPut(append, maprTable);
    boolean isJson = maprTable.isJson();
    if (isJson) {
      maprTable.append(mput, false, flushOnRead);
      return null;
    }
    // A Result is built only when the append asks for returned results; otherwise the method
    // returns null.
    boolean retRes = append.isReturnResults();
    maprTable.append(mput, retRes, flushOnRead);
    return retRes ? ResultConverter.toHBaseResult(mput, maprTable) : null ;
  }

  /** {@inheritDoc} */
  @Override
  public Result increment(Increment increment) throws IOException {
    // Requires at least one family. The Result is built from mincr after the table call fills in
    // the new values.
    if (!increment.hasFamilies()) {
      throw new IOException(
              "Invalid arguments to increment, no columns specified");
    }
    checkMutation(increment);
    MapRIncrement mincr = IncrementConverter.toMapRIncrement(increment, maprTable);
    maprTable.increment(mincr, flushOnRead);
    return ResultConverter.createHBaseResult( mincr, maprTable );
  }

  /** {@inheritDoc} */
  @Override
  public long incrementColumnValue(byte[] row, byte[] family,
                                   byte[] qualifier, long amount) throws IOException {
    // A null row or family is reported as an IOException whose cause is a NullPointerException
    // naming the argument.
    NullPointerException npe = null;
    if (row == null) {
      npe = new NullPointerException("row is null");
    } else if (family == null) {
      npe = new NullPointerException("column is null");
    }
    if (npe != null) {
      throw new IOException(
              "Invalid arguments to incrementColumnValue", npe);
    }

    MapRIncrement mincr = IncrementConverter.toMapRIncrement(row, family, qualifier, amount, maprTable);
    maprTable.increment(mincr, flushOnRead);
    // The request covers a single column, so its new value is the first element of newValues.
    return mincr.newValues[0];
  }

  @Override
  public long incrementColumnValue(byte[] row, byte[] family,
                                   byte[] qualifier, long amount, boolean writeToWAL)
          throws IOException {
    // writeToWAL is ignored; the call behaves exactly like the four-argument form.
    return incrementColumnValue(row, family, qualifier, amount);
  }

  public long incrementColumnValue(byte[] row, byte[] family,
                                   byte[] qualifier, long amount, Durability durability)
          throws IOException {
    // durability is ignored; the call behaves exactly like the four-argument form.
    return incrementColumnValue(row, family, qualifier, amount);
  }

  /**
   * Turns 'flush on read' on or off. Clients can set this property, if they
   * want the read to happen on the latest data.
   * @param val is true/false
   */
  public void setFlushOnRead(boolean val) {
    this.flushOnRead = val;
  }

  /** 
   * returns 'flush on read' property 
   * @return true/false is returned
   */
  public boolean shouldFlushOnRead() {
    return this.flushOnRead;
  }
  
  /** {@inheritDoc} */
  @Override
  public void setAutoFlush(boolean autoFlush) {
      // Only later put calls see the change; switching it does not call flushCommits.
      this.autoFlush = autoFlush;
  }

  /** {@inheritDoc} */
  @Override
  public void setAutoFlush(boolean autoFlush, boolean clearBufferOnFail) {
    // clearBufferOnFail is ignored.
    setAutoFlush(autoFlush);
  }

  /** {@inheritDoc} */
  @Override
  public boolean isAutoFlush() {
    return autoFlush;
  }

  /** {@inheritDoc} */
  @Override
  public HRegionLocation getRegionLocation(byte[] row) throws IOException {
    // Only the first tablet the scanner returns for row is converted; the method returns null when
    // the scanner returns none.
    MapRTabletScanner scanner = maprTable.getTabletScanner(row);
    Dbserver.TabletDesc tablet = scanner.next();
    if (tablet != null)
      return HRegionConverter.toHRegionLocation(tablet, maprTable);
    else
      return null;
  }

  /** {@inheritDoc} */
  @Override
  public Pair<byte[][], byte[][]> getStartEndKeys() throws IOException {
    final List<byte[]> startKeyList = new LinkedList<byte[]>();
    final List<byte[]> endKeyList = new LinkedList<byte[]>();
    MapRTabletScanner scanner = maprTable.getTabletScanner();
    List<Dbserver.TabletDesc> nextSet;
    // Tablets arrive in batches until nextSet returns null. Start and end keys are added together,
    // so index k of both arrays describes the same tablet.
    while ((nextSet = scanner.nextSet()) != null) { 
      for (Dbserver.TabletDesc tablet : nextSet) {
         startKeyList.add(tablet.getStartKey().toByteArray());
         endKeyList.add(tablet.getEndKey().toByteArray());
      }
    }

    return new Pair<byte[][], byte[][]>(  startKeyList.toArray(new byte[startKeyList.size()][]),
                                          endKeyList.toArray(new byte[endKeyList.size()][])   );

  }

  /**
   * Get all the regions and their address for this table.
   *
   * @return A map of HRegionInfo with it's server address
   * @throws IOException if a remote or network exception occurs
   */
  @Override
  public NavigableMap<HRegionInfo, ServerName> getRegionLocations() throws IOException {
    // The TreeMap orders entries by HRegionInfo's natural ordering. A tablet whose host string
    // fails to parse throws IOException, and the partly filled map is discarded.
    final NavigableMap<HRegionInfo, ServerName> regions = new TreeMap<HRegionInfo, ServerName>();
    MapRTabletScanner scanner = maprTable.getTabletScanner();
    List<Dbserver.TabletDesc> nextSet;
    while ((nextSet = scanner.nextSet()) != null) {
      for (Dbserver.TabletDesc tablet : nextSet) {
        HRegionInfo info = HRegionConverter.toHRegionInfo(tablet, maprTable.getName());
        ServerName sn = HRegionConverter.toServerName(tablet, maprTable);
        regions.put(info, sn);
      }
    }
    return regions;
  }

 /**
   * Ensure unsupported mutation tags and their values are not tried to persist
   * @param m An instance of mutation 
   * @throws IOException
   */
  protected void checkMutation(final Mutation m) throws IOException {
    // Check for the unsupported tags before proceeding
    try {
      // Refusals are unchecked UnsupportedOperationException. A DeserializationException from
      // reading the visibility or ACL attributes is rethrown as IOException.
      if (m.getCellVisibility() != null) {
         throw new UnsupportedOperationException("CellVisibility tags are not supported for MapR-DB tables.");
      }
      if (m.getAttribute(OP_ATTRIBUTE_TTL) != null) {
         throw new UnsupportedOperationException("Per Cell TTL is currently not supported for MapR-DB tables.");
      }
      if (m.getACL() != null) {
        throw new UnsupportedOperationException("Per Cell ACL is currently not supported for MapR-DB tables.");
      }
    } catch (DeserializationException e) {
      throw new IOException(e);
    }
  }


   /**
   * Atomically checks if a row matches the specified compareOp  and value. 
   * If it does, it adds the corresponding mutation operation for that row. 
   * This is a synchronous API call.
   * 
   * @param row to check
   * @param family column family to check when row does not exist
   * @param qualifier column qualifier to check
   * @param compareOp comparison operator to use
   * @param value the expected value
   * @param rm mutations to add if value is what expected
   * @return true if mutation was applied, false otherwise
   * @throws IOException
   * @throws UnsupportedOperationException
   */
  @Override 
   public boolean checkAndMutate(byte[] row, byte[] family, byte[] qualifier,
                             CompareFilter.CompareOp compareOp, byte[] value, RowMutations rm) throws IOException  {
    // Passing throwerr as false makes a missing family return false instead of throwing.
    return checkAndMutateImpl(row, family, qualifier, compareOp, value, rm, false);

  }

   /*
    *   Atomically checks if a row matches the specified compareOp  and value.
    *   If it does, it adds the corresponding mutation operation for that row.
    *   This is a synchronous API call.
    *
    *@param row to check
    *@param family column family to check when row does not exist
    *@param qualifier column qualifier to check
    *@param compareOp comparison operator to use
    *@param value the expected value
    *@param rm mutations to add if value is what expected
    *@param throwerr whether to throw an exception if the family is not present
    *@return true if mutation was applied, false otherwise
    *@throws IOException
    *@throws UnsupportedOperationException
    */
    public boolean checkAndMutateImpl(byte[] row, byte[] family, byte[] qualifier,
                             CompareFilter.CompareOp compareOp, byte[] value, RowMutations rm, boolean throwerr) throws IOException  {

      // These preconditions log and return false rather than throwing, so a caller sees them only
      // as a failed check.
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


      // NO_OP never matches, so nothing is applied.
      if (compareOp == CompareFilter.CompareOp.NO_OP) {
        return false;
      }

      FamilyInfo fInfo = null;
      try {
        // Only NoSuchColumnFamilyException is caught here; any other IOException from the lookup
        // propagates.
        fInfo = getFamilyInfo(row, family);
      } catch (NoSuchColumnFamilyException e) {
        LOG.error("Family " + Bytes.toStringBinary(family) + " not exist :" + e.getMessage());
        if (throwerr)
          throw e;
        return false;
      }

      if (fInfo == null) {
        LOG.error("Get family info returns null for Family " + Bytes.toStringBinary(family));
        return false;
      }

      int i = 0;
      MapRPut[] mputs = new MapRPut[rm.getMutations().size()];
      // Conversion also checks each mutation and its row, so a bad mutation throws before the
      // table is contacted.
      for(Mutation m: rm.getMutations()) {
            mputs[i++] = MutateToMapRPut(row, m);
      }
       MapRRowConstraint checkConstraint = null;
       // The constraint names the checked family and qualifier for the server to read.
       checkConstraint = RowConstraintConverter.toRowConstraint(maprTable, family, qualifier);
        // default checkAndMutate only cares the 1 timestamp value, set MaxVersion to 1
        // in case a qualifier has multiple timestamp values
       checkConstraint.maxVersions = 1;

       Dbfilters.FilterMsg filterMsg = null;
      boolean checkForNonExist = false;

      // For value null, we only support 2 cases
      // 1. If compOp value  is NOT_EQUAL, it always succeeds
      // 2. If compOp vale is EQUAL, it is only succeeds when the column dosn't exist
      if(value != null) {
        // With a value, the comparison is sent as a serialized SingleColumnValueFilter and
        // checkForNonExist stays false.
        checkForNonExist = false;

        BinaryComparator bcomparator = new BinaryComparator(
                value);

        SingleColumnValueFilter scvfilter =
                new SingleColumnValueFilter(
                        family, qualifier,
                        compareOp, bcomparator);
        filterMsg = FilterSerializer.serialize(scvfilter);
      } else {
        // With a null value, NOT_EQUAL leaves checkForNonExist false with no filter. Every other
        // operator sets checkForNonExist to true; for example, GREATER with a null value is logged
        // and then treated like EQUAL.
        if (compareOp == CompareFilter.CompareOp.NOT_EQUAL) {
           checkForNonExist = false;
        }
        else {
          if (compareOp == CompareFilter.CompareOp.EQUAL)
            checkForNonExist = true;
          else {
            checkForNonExist = true;
            LOG.info(compareOp.toString() + " is not applicable to null value, changing it to EQUAL");
          }
        }

      }

      // filterMsg is null whenever value is null, so in that case the server decides from
      // checkForNonExist alone.
      return maprTable.checkAndMutate(row, fInfo.useCf, checkForNonExist, checkConstraint, filterMsg, mputs, flushOnRead);
     }


}
