/*
 * Connects HBase client code to a MapR cluster by implementing the connection contract on top of
 * one admin object created in the constructor. Table-state and descriptor queries go to that admin
 * using each TableName's alias string. Tables, region locators and buffered mutators are built by
 * handing this connection to the stock HBase client classes. Region location, caching, RPC and
 * batch operations are not offered and throw UnsupportedOperationException. A lazily created
 * two-thread pool serves buffered mutators that have a listener but no pool of their own. Close
 * releases the admin and then drains that pool; the connection counts as closed once the admin
 * reference is null.
 */
package com.galvitor.fs.hbase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.RegionLocations;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.AsyncProcess;
import org.apache.hadoop.hbase.client.BufferedMutator;
import org.apache.hadoop.hbase.client.BufferedMutatorImpl;
import org.apache.hadoop.hbase.client.BufferedMutatorParams;
import org.apache.hadoop.hbase.client.ConnectionConfiguration;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HRegionLocator;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.MasterKeepAliveConnection;
import org.apache.hadoop.hbase.client.MetricsConnection;
import org.apache.hadoop.hbase.client.NeedUnmanagedConnectionException;
import org.apache.hadoop.hbase.client.NonceGenerator;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.Row;
import org.apache.hadoop.hbase.client.RpcRetryingCallerFactory;
import org.apache.hadoop.hbase.client.ServerStatisticTracker;
import org.apache.hadoop.hbase.client.TableConfiguration;
import org.apache.hadoop.hbase.client.backoff.ClientBackoffPolicy;
import org.apache.hadoop.hbase.client.coprocessor.Batch;
import org.apache.hadoop.hbase.client.mapr.AbstractHBaseAdmin;
import org.apache.hadoop.hbase.client.mapr.AbstractMapRClusterConnection;
import org.apache.hadoop.hbase.client.mapr.BaseTableMappingRules;
import org.apache.hadoop.hbase.ipc.RpcControllerFactory;
import org.apache.hadoop.hbase.protobuf.generated.AdminProtos;
import org.apache.hadoop.hbase.protobuf.generated.ClientProtos;
import org.apache.hadoop.hbase.protobuf.generated.MasterProtos;
import org.apache.hadoop.hbase.security.User;

/**
 * The managed flag given at construction splits behaviour: a managed connection refuses getTable
 * with an executor and getAdmin, while an unmanaged one serves both.
 */
@InterfaceAudience.Private
public class MapRClusterConnectionImpl extends AbstractMapRClusterConnection {

    // number of threads in the shared BufferedMutator pool
    public static final int DEFAULT_CALLBACK_THREADS = 2;

    /**
     * Shared executor for buffered mutators. It is null until getBMPool first runs and null again
     * after close, so reads and writes go through the synchronized getBMPool or close.
     */
    private ThreadPoolExecutor bmPool_ = null;

    private static final Log LOG = LogFactory.getLog(MapRClusterConnectionImpl.class);

    /**
     * Returned unchanged by getConfiguration and also used to build tableConfig and every
     * HBaseAdminImpl this connection creates.
     */
    private final Configuration conf;

    /**
     * Supplies the default write buffer size and maximum key-value size that getBufferedMutator
     * fills in when the params leave them at -1.
     */
    private final TableConfiguration tableConfig;

    /**
     * When true, getTable with an executor and getAdmin throw NeedUnmanagedConnectionException;
     * isManaged reports it.
     */
    private boolean managed_;

    /**
     * Passed to every HBaseAdminImpl this connection builds and returned by getTableMappingRule.
     */
    private BaseTableMappingRules tableMappingRule_ = null;

    /**
     * Volatile because close nulls it under the lock while isClosed and the forwarding methods
     * read it without locking. A null value is what marks the connection as closed.
     */
    private volatile AbstractHBaseAdmin maprHBaseAdmin_ = null;

    /**
     * Returned by getUser and also handed to the shared admin in the constructor.
     */
    private User user_ = null;

    /**
     * Fields are set before the admin is built, and the admin needs conf and the mapping rule. If
     * building the admin fails, no connection object is produced at all.
     */
    public MapRClusterConnectionImpl(Configuration conf, boolean managed, User user, BaseTableMappingRules rule) throws IOException {
        this.conf = conf;
        managed_ = managed;
        this.tableConfig = new TableConfiguration(conf);
        tableMappingRule_ = rule;
        user_= user;
        try {
            maprHBaseAdmin_ = new HBaseAdminImpl(conf, tableMappingRule_);
        } catch (Exception e) {
            // Any non-IO failure, runtime exceptions included, is wrapped so the constructor only
            // ever throws IOException. An IOException is rethrown as it is.
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        // The user is attached only after the admin exists, so the shared admin and getUser report
        // the same user.
        maprHBaseAdmin_.setUser(user);
    }

    @Override
    public User getUser() {
        return user_;
    }
    /**
     * Aborting is not supported on a MapR cluster connection; this only logs and throws.
     * @param why Why we're aborting.
     * @param e Throwable that caused abort. Can be null.
     */
    @Override
    public void abort(String why, Throwable e) {
       // Logs the reason and cause, then throws, so a caller expecting abort to return normally
       // gets UnsupportedOperationException instead.
       LOG.info("Client wants to abort connection with reason " +why+"and exception " +e+".\n" +
               "No need to abort a mapr cluster connection");
        throw new UnsupportedOperationException("abort is not supported through MapRConnection.");
    }

    @Override
    public boolean isAborted() {
        // Not supported. This can never be true
        return false;
    }

    /**
     * Reached only from getBMPool, which holds the connection's lock, so two threads cannot both
     * build a pool.
     */
    private void initBMPool() {
        if ( bmPool_ != null) {
            LOG.info("BufferedMutator Pool has been initialized.");
        }
        int callbackThreads = DEFAULT_CALLBACK_THREADS;

        LOG.info("Creating BufferedMutator ThreadPoolExecutor for mapr connection " +
                " with " + callbackThreads + " callbackThreads");

        // Core and maximum sizes are both 2 and the queue is unbounded, so the pool never grows
        // past two threads; extra tasks wait in the queue. Rejection then happens only after
        // shutdown, and CallerRunsPolicy discards tasks once the executor is shut down.
        bmPool_ = new ThreadPoolExecutor(
                callbackThreads,
                callbackThreads,
                1L, TimeUnit.HOURS,
                new LinkedBlockingQueue(),
                new ThreadPoolExecutor.CallerRunsPolicy());
    }
    /**
     * Lazily creates the pool on first use. Synchronized with close, so a caller never receives a
     * pool that close is tearing down at the same moment.
     */
    @Override
    public synchronized ThreadPoolExecutor getBMPool() {
        if (bmPool_ == null) {
            initBMPool();
        }
        return bmPool_;
    }

    // shutdown BufferedMutator thread pool
    private void shutdownBMPool() {
        // shutdown stops new submissions, but tasks already queued or running still finish.
        bmPool_.shutdown();
        boolean terminated = false;
        try {
            // Waits in 60-second rounds and returns only after every pending task has completed. A
            // backlog that takes 150 seconds takes three rounds.
            do {
                terminated = bmPool_.awaitTermination(60, TimeUnit.SECONDS);
            } while (!terminated);
        } catch (InterruptedException e) {
            // If the waiting thread is interrupted, running tasks are interrupted and queued ones
            // are dropped, so close can finish.
            bmPool_.shutdownNow();
            LOG.warn("MapRClusterConnection BufferedMutator ThreadPool waitForTermination interrupted");
        }
    }



    /**
     * Releases the admin first, then drains the mutator pool. The null checks make a second close
     * do nothing. Because the method is synchronized, getBMPool cannot hand out the pool during
     * teardown.
     */
    @Override
    public synchronized void close() throws IOException {
        if ( maprHBaseAdmin_ != null ) {
            maprHBaseAdmin_.close();
            // Clearing the reference is what makes isClosed return true and getAdmin throw.
            maprHBaseAdmin_ = null;
        }

        if (bmPool_ != null) {
            shutdownBMPool();
            // Clearing the reference lets a later getBMPool call build a fresh pool rather than
            // return a terminated one.
            bmPool_ = null;
        }
    }

    @Override
    public Configuration getConfiguration() {
        return conf;
    }

    @Override
    public BaseTableMappingRules getTableMappingRule() {
        return tableMappingRule_;
    }


    @Override
    public HTableInterface getTable(String tableName) throws IOException {
        // The string and byte[] overloads only convert the name to a TableName and reuse the
        // TableName variant.
        return getTable(TableName.valueOf(tableName));
    }

    @Override
    public HTableInterface getTable(byte[] tableName) throws IOException {
        return getTable(TableName.valueOf(tableName));
    }

    /**
     * Unlike the executor variant, this one has no managed check, so it works on both managed and
     * unmanaged connections. Each call returns a new HTable bound to this connection.
     */
    @Override
    public HTableInterface getTable(TableName tableName) throws IOException {
        return new HTable(tableName, this);
    }

    @Override
    public HTableInterface getTable(String tableName, ExecutorService executorService) throws IOException {
        return getTable(TableName.valueOf(tableName), executorService);
    }
    @Override
    public HTableInterface getTable(byte[] tableName, ExecutorService pool) throws IOException {
        return getTable(TableName.valueOf( tableName), pool);
    }

    /**
     * A caller-supplied executor is accepted only on an unmanaged connection; a managed one throws
     * NeedUnmanagedConnectionException.
     */
    @Override
    public HTableInterface getTable(TableName tableName, ExecutorService pool) throws IOException {
        if (managed_) {
            throw new NeedUnmanagedConnectionException();
        } else {
            return new HTable(tableName, this, pool);
        }
    }

    @Override
    public BufferedMutator getBufferedMutator(BufferedMutatorParams params) {
        // A table name is required; the check runs before the params are changed in any way.
        if (params.getTableName() == null) {
            throw new IllegalArgumentException("TableName cannot be null.");
        }

        // shutdownpool stays true unless the connection's own pool is injected, because that pool
        // belongs to the connection and is shut down by close.
        boolean shutdownpool = true;
        // The shared pool is used only when a listener is set and no pool was given. A caller's
        // own pool, or a params object with no listener, is left untouched.
        if (params.getListener() != null && params.getPool() == null) {
            LOG.info("Use ThreadPool from MapRClusterConnection");
            params.pool(getBMPool());
            shutdownpool = false;
        }

        // -1 marks an unset value: a params object with write buffer size -1 gets the table
        // configuration's value, while an explicit size is kept.
        if (params.getWriteBufferSize() == -1L) {
            params.writeBufferSize(tableConfig.getWriteBufferSize());
        }
        if (params.getMaxKeyValueSize() == -1) {
            params.maxKeyValueSize(tableConfig.getMaxKeyValueSize());
        }

        // The given params object is changed in place before the mutator is built, so the caller
        // sees the filled-in pool and sizes afterwards.
        return new BufferedMutatorImpl(this, null, null, params, shutdownpool);
    }

    @Override
    public BufferedMutator getBufferedMutator(TableName tableName) throws IOException {
        // Builds params from the table name alone, so the listener is null and the pool branch is
        // skipped, while both sizes may still be filled from tableConfig.
        return getBufferedMutator(new BufferedMutatorParams(tableName));
    }

    @Override
    public RegionLocator getRegionLocator(TableName tableName) throws IOException {
        // A new locator on each call, wrapping this connection.
        return new HRegionLocator(tableName, this);
    }

    @Override
    public AbstractHBaseAdmin createAbstractHBaseAdmin() throws IOException {
        try {
            return new HBaseAdminImpl(conf, tableMappingRule_);
        } catch (Exception e) {
           throw  e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }


    /**
     * Checks run in order: a managed connection throws NeedUnmanagedConnectionException; a closed
     * one throws IOException. Otherwise each call wraps this connection in a new HBaseAdmin.
     */
    @Override
    public Admin getAdmin() throws IOException {
        if (managed_) {
            throw new NeedUnmanagedConnectionException();
        } else {
            if ( maprHBaseAdmin_ == null ) {
                throw new IOException("No connection to MapR cluster.");
            }
            return new HBaseAdmin(this);
        }
    }

    /**
     * Always reports true without contacting any server.
     */
    @Override
    public boolean isMasterRunning() throws MasterNotRunningException, ZooKeeperConnectionException {
        return true;
    }

    /**
     * Table-state and descriptor queries pass the alias string of the name to the shared admin;
     * the byte[] overloads convert to TableName first and end up here.
     */
    @Override
    public boolean isTableEnabled(TableName tableName) throws IOException {
     return   maprHBaseAdmin_.isTableEnabled(tableName.getAliasAsString());
    }

    @Override
    public boolean isTableEnabled(byte[] tableName) throws IOException {
        return isTableEnabled(TableName.valueOf(tableName));
    }

    @Override
    public boolean isTableDisabled(TableName tableName) throws IOException {
       return maprHBaseAdmin_.isTableDisabled(tableName.getAliasAsString());
    }

    @Override
    public boolean isTableDisabled(byte[] tableName) throws IOException {
        return isTableDisabled(TableName.valueOf(tableName));
    }

    @Override
    public boolean isTableAvailable(TableName tableName) throws IOException {
        return maprHBaseAdmin_.isTableAvailable(tableName.getAliasAsString());
    }

    @Override
    public boolean isTableAvailable(byte[] tableName) throws IOException {
        return isTableAvailable(TableName.valueOf(tableName));
    }

    /**
     * Forwards the split keys as given together with the alias name, letting the admin judge
     * availability.
     */
    @Override
    public boolean isTableAvailable(TableName tableName, byte[][] splitKeys) throws IOException {
        return maprHBaseAdmin_.isTableAvailable(tableName.getAliasAsString(), splitKeys);
    }

    @Override
    public boolean isTableAvailable(byte[] tableName, byte[][] splitKeys) throws IOException {
        return isTableAvailable(TableName.valueOf(tableName), splitKeys);
    }

    /**
     * The listing methods return whatever the shared admin returns, without filtering or copying.
     */
    @Override
    public HTableDescriptor[] listTables() throws IOException {
        return  maprHBaseAdmin_.listTables();
    }

    @Override
    public String[] getTableNames() throws IOException {
       return maprHBaseAdmin_.getTableNames();
    }

    @Override
    public TableName[] listTableNames() throws IOException {
        return maprHBaseAdmin_.listTableNames();
    }

    @Override
    public HTableDescriptor getHTableDescriptor(TableName tableName) throws IOException {
        return maprHBaseAdmin_.getTableDescriptor(tableName.getAliasAsString());
    }

    @Override
    public HTableDescriptor getHTableDescriptor(byte[] tableName) throws IOException {
        return getHTableDescriptor(TableName.valueOf(tableName));
    }

    /**
     * Region location, region cache and relocation calls all throw UnsupportedOperationException,
     * so callers must not rely on region-level routing through this connection.
     */
    @Override
    public HRegionLocation locateRegion(TableName tableName, byte[] row) throws IOException {
        throw new UnsupportedOperationException("locateRegion is not supported through MapRConnection.");
    }

    @Override
    public HRegionLocation locateRegion(byte[] tableName, byte[] row) throws IOException {
        throw new UnsupportedOperationException("locateRegion is not supported through MapRConnection.");
    }

    @Override
    public RegionLocations locateRegion(TableName tableName, byte[] row, boolean useCache, boolean retry) throws IOException {
        throw new UnsupportedOperationException("locateRegion is not supported through MapRConnection.");
    }

    @Override
    public void clearRegionCache() {
        throw new UnsupportedOperationException("clearRegionCache is not supported through MapRConnection.");
    }

    @Override
    public void clearRegionCache(TableName tableName) {
        throw new UnsupportedOperationException("clearRegionCache is not supported through MapRConnection.");
    }

    @Override
    public void clearRegionCache(byte[] tableName) {
        throw new UnsupportedOperationException("clearRegionCache is not supported through MapRConnection.");
    }

    @Override
    public void deleteCachedRegionLocation(HRegionLocation location) {
        throw new UnsupportedOperationException("deleteCachedRegionLocation is not supported through MapRConnection.");
    }


    @Override
    public HRegionLocation relocateRegion(TableName tableName, byte[] row) throws IOException {
        throw new UnsupportedOperationException("relocateRegion is not supported through MapRConnection.");
    }

    @Override
    public HRegionLocation relocateRegion(byte[] tableName, byte[] row) throws IOException {
        throw new UnsupportedOperationException("relocateRegion is not supported through MapRConnection.");
    }

    /**
     * Cache update notifications throw as well, so code that reports failed locations through this
     * connection gets an exception instead of a silent no-op.
     */
    @Override
    public void updateCachedLocations(TableName tableName, byte[] rowkey, Object exception, HRegionLocation source) {
        throw new UnsupportedOperationException("updateCachedLocations is not supported through MapRConnection.");
    }

    @Override
    public void updateCachedLocations(TableName tableName, byte[] regionName, byte[] rowkey, Object exception, ServerName source) {
        throw new UnsupportedOperationException("updateCachedLocations is not supported through MapRConnection.");
    }

    @Override
    public void updateCachedLocations(byte[] tableName, byte[] rowkey, Object exception, HRegionLocation source) {
        throw new UnsupportedOperationException("updateCachedLocations is not supported through MapRConnection.");
    }

    @Override
    public HRegionLocation locateRegion(byte[] regionName) throws IOException {
        throw new UnsupportedOperationException("locateRegion is not supported through MapRConnection.");
    }

    @Override
    public List<HRegionLocation> locateRegions(TableName tableName) throws IOException {
        throw new UnsupportedOperationException("locateRegions is not supported through MapRConnection.");
    }

    @Override
    public List<HRegionLocation> locateRegions(byte[] tableName) throws IOException {
        throw new UnsupportedOperationException("locateRegions is not supported through MapRConnection.");
    }

    @Override
    public List<HRegionLocation> locateRegions(TableName tableName, boolean useCache, boolean offlined) throws IOException {
        throw new UnsupportedOperationException("locateRegions is not supported through MapRConnection.");
    }

    @Override
    public List<HRegionLocation> locateRegions(byte[] tableName, boolean useCache, boolean offlined) throws IOException {
        throw new UnsupportedOperationException("locateRegions is not supported through MapRConnection.");
    }

    @Override
    public RegionLocations locateRegion(TableName tableName, byte[] row, boolean useCache, boolean retry, int replicaId) throws IOException {
        throw new UnsupportedOperationException("locateRegion is not supported through MapRConnection.");
    }

    @Override
    public RegionLocations relocateRegion(TableName tableName, byte[] row, int replicaId) throws IOException {
        throw new UnsupportedOperationException("relocateRegion is not supported through MapRConnection.");
    }

    /**
     * Master, admin and client RPC stubs are not provided; each request throws.
     */
    @Override
    public MasterProtos.MasterService.BlockingInterface getMaster() throws IOException {
        throw new UnsupportedOperationException("getMaster is not supported through MapRConnection.");
    }

    @Override
    public AdminProtos.AdminService.BlockingInterface getAdmin(ServerName serverName) throws IOException {
        throw new UnsupportedOperationException("AdminService.BlockingInterface getAdmin is not supported through MapRConnection.");
    }

    @Override
    public ClientProtos.ClientService.BlockingInterface getClient(ServerName serverName) throws IOException {
        throw new UnsupportedOperationException("ClientService.BlockingInterface getClient is not supported through MapRConnection.");
    }


    @Override
    public AdminProtos.AdminService.BlockingInterface getAdmin(ServerName serverName, boolean getMaster) throws IOException {
        throw new UnsupportedOperationException("AdminService.BlockingInterface getAdmin is not supported through MapRConnection.");
    }

    @Override
    public HRegionLocation getRegionLocation(TableName tableName, byte[] row, boolean reload) throws IOException {
        throw new UnsupportedOperationException("getRegionLocation is not supported through MapRConnection.");
    }

    @Override
    public HRegionLocation getRegionLocation(byte[] tableName, byte[] row, boolean reload) throws IOException {
        throw new UnsupportedOperationException("getRegionLocation is not supported through MapRConnection.");
    }

    /**
     * Batch processing, with or without a callback, is not handled here and throws before looking
     * at the actions or results.
     */
    @Override
    public void processBatch(List<? extends Row> actions, TableName tableName, ExecutorService pool, Object[] results) throws IOException, InterruptedException {
        throw new UnsupportedOperationException("processBatch is not supported through MapRConnection.");
    }

    @Override
    public void processBatch(List<? extends Row> actions, byte[] tableName, ExecutorService pool, Object[] results) throws IOException, InterruptedException {
        throw new UnsupportedOperationException("processBatch is not supported through MapRConnection.");
    }

    @Override
    public <R> void processBatchCallback(List<? extends Row> list, TableName tableName, ExecutorService pool, Object[] results, Batch.Callback<R> callback) throws IOException, InterruptedException {
        throw new UnsupportedOperationException("processBatchCallback is not supported through MapRConnection.");
    }

    @Override
    public <R> void processBatchCallback(List<? extends Row> list, byte[] tableName, ExecutorService pool, Object[] results, Batch.Callback<R> callback) throws IOException, InterruptedException {
        throw new UnsupportedOperationException("processBatchCallback is not supported through MapRConnection.");
    }

    /**
     * Both prefetch setters and both getters throw rather than store or report a setting.
     */
    @Override
    public void setRegionCachePrefetch(TableName tableName, boolean enable) {
        throw new UnsupportedOperationException("setRegionCachePrefetch is not supported through MapRConnection.");
    }

    @Override
    public void setRegionCachePrefetch(byte[] tableName, boolean enable) {
        throw new UnsupportedOperationException("setRegionCachePrefetch is not supported through MapRConnection.");
    }

    @Override
    public boolean getRegionCachePrefetch(TableName tableName) {
        throw new UnsupportedOperationException("getRegionCachePrefetch is not supported through MapRConnection.");
    }

    @Override
    public boolean getRegionCachePrefetch(byte[] tableName) {
        throw new UnsupportedOperationException("getRegionCachePrefetch is not supported through MapRConnection.");
    }

    /**
     * Server count is not reported; the call throws.
     */
    @Override
    public int getCurrentNrHRS() throws IOException {
        throw new UnsupportedOperationException("getCurrentNrHRS is not supported through MapRConnection.");
    }

    /**
     * Converts each name to its alias string, keeping list order, then reuses the string variant.
     * An empty list yields an empty array.
     */
    @Override
    public HTableDescriptor[] getHTableDescriptorsByTableName(List<TableName> tableNames) throws IOException {
        List<String> strNames = new ArrayList<>( tableNames.size() );
        for(TableName name: tableNames) {
            strNames.add(name.getAliasAsString());
        }
        return  getHTableDescriptors(strNames);
    }

    /**
     * One admin call per name in list order; the first failure stops the loop and no partial array
     * is returned. For three names the result has three descriptors, in the same order.
     */
    @Override
    public HTableDescriptor[] getHTableDescriptors(List<String> tableNames) throws IOException {
        List<HTableDescriptor> list = new ArrayList<HTableDescriptor>();
        for (String tableName : tableNames) {
            list.add(maprHBaseAdmin_.getTableDescriptor(tableName));
        }
        return list.toArray(new HTableDescriptor[list.size()]);
    }

    /**
     * True exactly when close has cleared the shared admin; a connection that was never closed
     * reports false.
     */
    @Override
    public boolean isClosed() {
        return maprHBaseAdmin_ == null;
    }

    /**
     * The remaining server, nonce, async, retry and statistics hooks are not supported and throw.
     */
    @Override
    public void clearCaches(ServerName sn) {
        throw new UnsupportedOperationException("clearCaches is not supported through MapRConnection.");
    }

    @Override
    public MasterKeepAliveConnection getKeepAliveMasterService() throws MasterNotRunningException {
        throw new UnsupportedOperationException("getKeepAliveMasterService is not supported through MapRConnection.");
    }

    @Override
    public boolean isDeadServer(ServerName serverName) {
        throw new UnsupportedOperationException("isDeadServer is not supported through MapRConnection.");
    }

    @Override
    public NonceGenerator getNonceGenerator() {
        throw new UnsupportedOperationException("getNonceGenerator is not supported through MapRConnection.");
    }

    @Override
    public AsyncProcess getAsyncProcess() {
        throw new UnsupportedOperationException("getAsyncProcess is not supported through MapRConnection.");
    }

    @Override
    public RpcRetryingCallerFactory getNewRpcRetryingCallerFactory(Configuration conf) {
        throw new UnsupportedOperationException("getNewRpcRetryingCallerFactory is not supported through MapRConnection.");
    }

    /**
     * Reports the flag given at construction; it never changes afterwards.
     */
    @Override
    public boolean isManaged() {
        return managed_;
    }

    @Override
    public ServerStatisticTracker getStatisticsTracker() {
        throw new UnsupportedOperationException("getStatisticsTracker is not supported through MapRConnection.");
    }

    @Override
    public ClientBackoffPolicy getBackoffPolicy() {
        throw new UnsupportedOperationException("getBackoffPolicy is not supported through MapRConnection.");
    }

    @Override
    public RpcRetryingCallerFactory getRpcRetryingCallerFactory() {
        throw new UnsupportedOperationException("getRpcRetryingCallerFactory is not supported through MapRConnection.");
    }

    @Override
    public RpcControllerFactory getRpcControllerFactory() {
        throw new UnsupportedOperationException("getRpcControllerFactory is not supported through MapRConnection.");
    }

    /**
     * Always false, so callers will not request cell blocks through this connection.
     */
    @Override
    public boolean hasCellBlockSupport() {
        return false;
    }

    /**
     * Connection configuration and metrics are not exposed; both calls throw.
     */
    @Override
    public ConnectionConfiguration getConnectionConfiguration() {
            throw new UnsupportedOperationException("getConnectionConfiguration is not supported through MapRConnection.");
        }

    @Override
    public MetricsConnection getConnectionMetrics() {
            throw new UnsupportedOperationException("getConnectionMetrics is not supported through MapRConnection.");
        }
}
