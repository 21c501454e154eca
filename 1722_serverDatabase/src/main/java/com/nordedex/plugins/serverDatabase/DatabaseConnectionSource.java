/*
 * Pools JDBC connections for one database and hands each thread a single shared wrapper, so nested
 * getConnection/releaseConnection pairs on a thread reuse it and a per-thread depth counter
 * decides when it goes back to the pool. New connections are opened on demand up to
 * maxConnections, and a caller that finds no free slot sleeps and retries. The exception is id
 * allocation, which may open connections past that cap. allocateIds reserves blocks of ids per
 * table by advancing a row in next_table_id and caches the unused part in memory. The class also
 * starts an HSQL server for embedded databases and shuts HSQL down in closeAll.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.Utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.hsqldb.persist.HsqlProperties;
import org.hsqldb.server.Server;
import org.hsqldb.server.ServerAcl;

/**
 * Wraps a simple connection pool.  Not really suitable for use in any other codebase; additional checking for
 * released connections would be required and the rollbacks should be dealt with rather than assuming the connection
 * is in a dirty state
 */
public class DatabaseConnectionSource {

    /**
     * URL given to driver.connect for every pooled connection. startHsqlServer also derives the
     * database name and file path from it.
     */
    private String jdbcUrl;
    /**
     * Applied to each newly opened connection; the constructor substitutes READ_COMMITTED when
     * null is passed.
     */
    private int transactionIsolation;

    private Driver driver;
    private DatabaseVendor vendor;
    /**
     * Holds user, password and vendor-specific options, each added only when the URL does not
     * already carry that key. It is passed to every connect except testCredentials.
     */
    private Properties connectionProperties = new Properties();

    /**
     * Raw connections whose rollback succeeded, guarded by synchronizing on the list itself.
     * Connections are taken from the front and added at the back, so reuse is first in, first out.
     */
    private final List<Connection> idleConnections = new LinkedList<Connection>();
    /**
     * Counts connections opened and not yet discarded, idle ones included. It is bumped before
     * connect so concurrent acquirers see the slot as taken.
     */
    private AtomicInteger connectionCount = new AtomicInteger(0);
    /**
     * Wrappers handed out by acquireWrapper and not yet released; closeAll closes whatever is
     * still here.
     */
    private final Set<ConnectionWrapper> openWrappers = Collections.synchronizedSet(new HashSet<ConnectionWrapper>());
    static final int DEFAULT_POOL_SIZE = 5;

    /**
     * A thread's wrapper and its nesting depth. A repeat getConnection on the same thread returns
     * the same wrapper and increments the depth, and only the release that brings the depth to
     * zero returns it to the pool.
     */
    private final ThreadLocal<ConnectionWrapper> threadWrapper = new ThreadLocal<ConnectionWrapper>();
    private final ThreadLocal<AtomicInteger> threadDepth = new ThreadLocal<AtomicInteger>();
    /**
     * Enforced only when acquireWrapper is called with checkForPendingRequests true.
     */
    private final int maxConnections;
    private final String schema;

    public DatabaseConnectionSource(String username, String password, DatabaseVendor vendor, Integer transactionIsolation,
                                    String jdbcUrl, Driver driver, String schema) {
        // Uses a cap of DEFAULT_POOL_SIZE, which is 5 connections.
        this(username, password, vendor, transactionIsolation, jdbcUrl, driver, schema, DEFAULT_POOL_SIZE);
    }

    public DatabaseConnectionSource(String username, String password, DatabaseVendor vendor, Integer transactionIsolation,
                                    String jdbcUrl, Driver driver, String schema, int maxConnections) {
        this.jdbcUrl = jdbcUrl;
        this.vendor = vendor;
        this.driver = driver;

        addUrlProperty(jdbcUrl, "user", username);
        addUrlProperty(jdbcUrl, "password", password);

        // Only MySQL and MariaDB get these driver options. blobSendChunkSize is 4*1024*1024 =
        // 4194304 bytes.
        if(vendor == DatabaseVendor.MYSQL || vendor == DatabaseVendor.MARIADB) {
            addUrlProperty(jdbcUrl, "cacheServerConfiguration", Boolean.TRUE.toString());
            addUrlProperty(jdbcUrl, "useLocalSessionState", Boolean.TRUE.toString());
            addUrlProperty(jdbcUrl, "rewriteBatchedStatements", Boolean.TRUE.toString());
            addUrlProperty(jdbcUrl, "cachePrepStmts", Boolean.TRUE.toString());
            addUrlProperty(jdbcUrl, "useServerPrepStmts", Boolean.TRUE.toString());
            addUrlProperty(jdbcUrl, "characterEncoding", "UTF-8");
            addUrlProperty(jdbcUrl, "blobSendChunkSize", "" + 4*1024*1024);
        }

        this.maxConnections = maxConnections;
        this.schema = schema;
        this.transactionIsolation = transactionIsolation != null ? transactionIsolation : Connection.TRANSACTION_READ_COMMITTED;
    }


    @SuppressWarnings({"UnusedDeclaration"})
    int getConnectionCount() {
        return connectionCount.get();
    }

    /**
     * Skips null values and keys already written in the URL as "key=". For example, a URL
     * containing "password=x" keeps the password argument out of the properties.
     */
    private void addUrlProperty(String url, String key, String value) {
        if(value!=null && !url.contains(key+'=')) {
            connectionProperties.put(key, value);
        }
    }

    /**
     * Loads the required jdbc driver class using the specified class loader.
     * @param jdbcClassLoader The class loader to use. Usually this is the class loader associated with the plugin being
     *                        loaded.
     * @param jdbcClassName The name of the jdbc driver class to load
     * @return an instance of the returned driver
     * @throws ClassNotFoundException if the driver class was not found
     * @throws InstantiationException if the driver class was not able to be instantiated
     * @throws IllegalAccessException if we did not have access to the jdbc driver class
     */
    public static Driver loadDriver(ClassLoader jdbcClassLoader, String jdbcClassName) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        // Initializing the class lets the driver register itself with DriverManager. The loop then
        // reuses a registered instance of exactly that class, matched by class equality, and
        // creates a new instance only when none is found.
        Class jdbcDriverClass = Class.forName(jdbcClassName, true, jdbcClassLoader);
        for (Enumeration<Driver> e = DriverManager.getDrivers(); e.hasMoreElements();) {
            Driver driver = e.nextElement();
            if(driver.getClass().equals(jdbcDriverClass)) {
                return driver;
            }
        }

        return (Driver)jdbcDriverClass.newInstance();
    }

    /**
     * Opens a one-off connection outside the pool and the count, using only the given user and
     * password. A failure surfaces as the SQLException from connect, so true is returned only
     * after a successful open and close.
     */
    public boolean testCredentials(String username, String password) throws SQLException {
        Properties p = new Properties();
        p.put("user", username);
        p.put("password", password);
        Connection c = driver.connect(jdbcUrl, p);
        c.close();
        return true;
    }

    /**
     * The first call on a thread takes a connection from the pool under the cap. A null wrapper
     * means connect returned null for this URL and is reported as an exception. Each call must be
     * matched by one releaseConnection call on the same thread.
     */
    public ConnectionWrapper getConnection() throws CouldNotObtainConnectionException {
        ConnectionWrapper wrapper = threadWrapper.get();
        if (wrapper == null) {
            try {
                wrapper = acquireWrapper(true);
            } catch (SQLException e) {
                throw new CouldNotObtainConnectionException(e);
            }

            if (wrapper == null) {
                throw new CouldNotObtainConnectionException("The driver you specified is not suitable for connecting to "+jdbcUrl);
            }
            threadWrapper.set(wrapper);
            threadDepth.set(new AtomicInteger(1));
        } else {
            threadDepth.get().incrementAndGet();
        }

        // acquire2 runs on every call, nested ones included, mirroring release2 in
        // releaseConnection.
        wrapper.acquire2();
        return wrapper;
    }

    //stuff for testing
    static boolean isInteractive() {
        return false;
    }

    /**
     * Loops until it has a connection: take an idle one, discard it if closed, otherwise reserve a
     * slot and open a new one, otherwise sleep 200 ms and retry. Example: with a cap of 5, a count
     * of 5 and no idle connections, the caller waits until a release puts a connection back. With
     * checkForPendingRequests false the slot is always granted, so the count can reach 6.
     */
    private ConnectionWrapper acquireWrapper(boolean checkForPendingRequests) throws SQLException {
        if(isInteractive() && !ProductInfo.isHeadless()) {
            Utils.checkThread();
        }

        Connection connection = null;
        while(connection == null) {
            synchronized(idleConnections) {
                if(!idleConnections.isEmpty()) {
                    connection = idleConnections.remove(0);
                    assert connection != null;
                }
            }
            // A connection closed while idle gives back its slot and is not handed out.
            if(connection!=null && connection.isClosed()) {
                connectionCount.decrementAndGet();
                connection = null;
            }
            boolean tryAcquire = false;
            if(connection == null) {
                // Locking on this makes the cap check and the increment one step, so two threads
                // cannot both take the last free slot.
                synchronized (this) {
                    tryAcquire = connectionCount.get() < maxConnections || !checkForPendingRequests;
                    if(tryAcquire) {
                        connectionCount.incrementAndGet();
                    }
                }
            }

            if(tryAcquire) {
                connection = driver.connect(jdbcUrl, connectionProperties);
                // connect returns null when the driver does not accept the URL; the reserved slot
                // is released before returning.
                if(connection == null) {
                    connectionCount.decrementAndGet();
                    return null;
                }

                try {
                    connection.setTransactionIsolation(transactionIsolation);

                    // For Oracle with a non-blank schema, the session's current schema is
                    // switched; the name goes directly into the statement text.
                    if(vendor == DatabaseVendor.ORACLE) {
                        if(schema!=null && schema.trim().length()>0) {
                            // change schema (similar to database in other DBs)
                            PreparedStatement statement = connection.prepareStatement("ALTER SESSION SET CURRENT_SCHEMA="+schema);
                            statement.executeUpdate();
                            statement.close();
                        }
                    }
                }
                catch(SQLException e) {
                    // Gives back the reserved slot and closes the half-configured connection
                    // before rethrowing.
                    connectionCount.decrementAndGet();
                    connection.close();
                    throw(e); 
                }
            }
            else if (connection == null) {
                //we're waiting on an existing connection to be released
                ThreadUtilities.sleep(200);
            }
        }
        // A fresh wrapper is made for each acquisition, even around a reused connection, and is
        // tracked until released.
        ConnectionWrapper wrapper = new ConnectionWrapper(connection, this.vendor);
        openWrappers.add(wrapper);
        return wrapper;
    }

    /**
     * Ignores null or closed wrappers. For the thread's own wrapper, the depth is decremented;
     * while it stays above zero, only release2 runs and the thread keeps the connection. A depth
     * of zero, or a wrapper not bound to this thread (such as the one allocateIds uses), sends the
     * connection back to the pool. Example: two getConnection calls give a depth of 2; the first
     * release leaves 1, and the second pools the connection.
     */
    public void releaseConnection(ConnectionWrapper connection) {
        if (connection == null || connection.isClosed()) {
            return;
        }

        if (connection == threadWrapper.get()) {
            if (threadDepth.get().decrementAndGet() > 0) {
                connection.release2();
                return;
            } else {
                threadDepth.remove();
                threadWrapper.remove();
            }
        }

        //so we need to release this one to the pool:
        //todo: third state for invalid connections?  should be ok as long as we don't allow putting a non-empty
        // wrapper back in the pool
        connection.releaseResources();
        // Only a connection that rolls back successfully is reused. Otherwise it is closed and its
        // slot freed, and any close error is only printed.
        if (connection.rollbackTransaction()) {
            synchronized(idleConnections) {
                idleConnections.add(connection.getConnection());
            }
        } else {
            connectionCount.decrementAndGet();
            try {
                connection.getConnection().close();
            } catch (
                    SQLException e) {
                e.printStackTrace();    //todo: handle this
            }
        }
        openWrappers.remove(connection);
    }

    /**
     * Iterates over a copy of openWrappers so the set can change while wrappers close. It then
     * empties the idle list, resets the count to zero and clears the thread-locals of the calling
     * thread only. For embedded HSQL it opens one more connection to issue SHUTDOWN.
     */
    public void closeAll() throws SQLException {
        for (ConnectionWrapper connection : new ArrayList<ConnectionWrapper>(openWrappers)) {
            connection.close();
        }
        openWrappers.clear();
        synchronized(idleConnections) {
            idleConnections.clear();
        }
        connectionCount.set(0);
        threadWrapper.remove();
        threadDepth.remove();

        if(vendor == DatabaseVendor.HSQL) {
            Connection c = driver.connect(jdbcUrl, connectionProperties);
            c.createStatement().executeUpdate("SHUTDOWN");
            c.close();
        }
    }

    /**
     * Returns the next id for the given table.
     * @param table  the table to get an it for
     * @return a valuable id
     * @throws SQLException if there is a database problem generating an id
     */
    public int nextId(String table) throws SQLException {
        return allocateIds(table, 1).get(0);
    }

    /**
     * Smallest block of ids reserved per database round trip.
     */
    static final int MIN_ID_BLOCK_SIZE = 25;
    /**
     * Per-table ids already reserved in next_table_id but not yet handed out. The map is guarded
     * by its own lock, and each queue by its own lock.
     */
    private final Map<String, Queue<Integer>> idQueues = new HashMap<String, Queue<Integer>>();
    private static final int ID_RETRY_ATTEMPTS = 3;

    /**
     * Serves cached ids first, then reserves a block of max(25, still needed) ids by advancing
     * next_table_id in one transaction. The first ids go to the caller and the rest are cached.
     * Example: 3 requested with 1 cached leaves 2 needed; next_id moves from 100 to 125, ids 101
     * and 102 are returned, and 103 to 125 (23 ids) are cached. Up to three attempts are made
     * before failing.
     */
    List<Integer> allocateIds(String table, int ids) throws SQLException {
        // Unless the vendor is MySQL or MariaDB, this requires READ_COMMITTED isolation.
        assert vendor == DatabaseVendor.MYSQL || vendor == DatabaseVendor.MARIADB || this.transactionIsolation == Connection.TRANSACTION_READ_COMMITTED;
        List<SQLException> errors = new ArrayList<SQLException>();
        List<Integer> returnValue = new ArrayList<Integer>();
        Queue<Integer> idQueue;
        synchronized(idQueues) {
            idQueue = idQueues.get(table);
            if(idQueue == null) {
                idQueue = new LinkedList<Integer>();
                idQueues.put(table, idQueue);
            }
        }

        Integer i;
        // The table's queue lock is held across the database work, so allocations for one table
        // run one at a time in this process while other tables proceed.
        synchronized(idQueue) {
            if (idQueue != null && !idQueue.isEmpty()) {
                //use cached ids first
                do {
                    // Takes cached ids until the queue is empty or enough have been collected.
                    i = idQueue.remove();
                    if(i!=null) {
                        returnValue.add(i);
                    }
                } while(!idQueue.isEmpty() && returnValue.size() < ids && i != null);
            }
            // From here, ids counts only the ids still needed.
            ids -= returnValue.size();
            if (ids == 0) {
                return returnValue;
            }

            int retries = 0;
            int idRequestSize = Math.max(MIN_ID_BLOCK_SIZE, ids); //ensures that there will be a batch size that's reasonable
            while(retries++ < ID_RETRY_ATTEMPTS) {
                ConnectionWrapper wrapper = null;
                try {
                    // acquireWrapper(false) ignores the pool cap and binds nothing to the thread,
                    // so the release in finally returns the connection straight to the pool.
                    wrapper = acquireWrapper(false);

                    wrapper.beginTransaction();

                    PartitionedStatement prepare = wrapper.prepareStatement(
                            "UPDATE next_table_id SET next_id = next_id + "+idRequestSize+" WHERE table_name = ?");
                    prepare.setParameter(1, table);

                    int nextId;

                    // Zero updated rows means the table has no row in next_table_id yet. The row
                    // is seeded from Max(id), but only if the table has a column named exactly
                    // "id"; otherwise the seed uses 0.
                    if(prepare.executeUpdate() == 0) {
                        int max = 0;
                        ResultSet results = wrapper.prepareStatement("SELECT * FROM "+table).executeQuery();
                        ResultSetMetaData m = results.getMetaData();
                        for(int col = 1; col <= m.getColumnCount(); col++) {
                            if (m.getColumnName(col).equals("id")) {
                                ResultSet maxResults = wrapper.prepareStatement("SELECT Max(id) FROM " + table).executeQuery();
                                if(maxResults.next()) {
                                    max = maxResults.getInt(1);
                                }
                                maxResults.close();
                                break;
                            }
                        }
                        results.close();
                        // The stored value is the last id of the reserved block. Example: a max id
                        // of 40 with a block of 25 stores 65, so ids 41 to 65 are reserved.
                        nextId = max + idRequestSize;

                        PartitionedStatement insert = wrapper.prepareStatement("INSERT INTO next_table_id VALUES(?,?)");
                        insert.setParameter(1, table);
                        insert.setParameter(2, nextId);
                        insert.executeUpdate();
                        wrapper.commitTransaction();
                    }
                    else {
                        // The update succeeded, so the new value is read back inside the same
                        // transaction.
                        PartitionedStatement query = wrapper.prepareStatement("SELECT next_id FROM next_table_id WHERE table_name = ?");
                        query.setParameter(1, table);
                        ResultSet results = query.executeQuery();
                        if (!results.next()) {
                            results.close();
                            //should never happen
                            throw new SQLException("Updated next id for table "+table+", but entry now missing from "+"next_table_id");
                        }
                        nextId = results.getInt("next_id");
                        results.close();
                        wrapper.commitTransaction();
                    }
                    // Example: next_id 125 with a block of 25 gives a first id of 101.
                    int firstId = nextId-idRequestSize+1;

                    for (int j = 0; j < idRequestSize; j++) {
                        int id = firstId + j;
                        if (j<ids) {
                            returnValue.add(id);
                        }
                        else {
                            idQueue.add(id);
                        }
                    }
                    return returnValue;
                }
                catch(SQLException e) {
                    errors.add(e);
                }
                finally {
                    // Runs after success and failure alike; wrapper is null if acquireWrapper
                    // threw, and releaseConnection ignores null.
                    releaseConnection(wrapper);
                }
            }
        }
        // Reached only after three failed attempts; the message lists each attempt's error,
        // numbered from 1.
        StringBuilder message = new StringBuilder();
        message.append("Could not obtain the next id for ").append(table).append(" after ").append(ID_RETRY_ATTEMPTS).
                append(" attempts; It is likely that the connection was lost\nThe problems we ran into were: ");
        int i2 = 1;
        for(Exception e : errors) {
            message.append("\nAttempt ").append(i2++).append(": ").append(e.getMessage());
        }
        throw new SQLException(message.toString());
    }

    /**
     * Uses the thread's connection. The FROM clause depends on the vendor: DUAL for Oracle, one
     * row of the metadata table for both HSQL vendors, and none otherwise. The Timestamp is
     * returned as milliseconds since the epoch.
     */
    public long getDatabaseTime() throws SQLException {
        ConnectionWrapper c = null;
        try {
            c = getConnection();
            ResultSet rs = c.executeQuery("SELECT CURRENT_TIMESTAMP" +
                    (vendor == DatabaseVendor.ORACLE ? " FROM DUAL" : vendor == DatabaseVendor.HSQL || vendor == DatabaseVendor.HSQL_REMOTE ? " FROM metadata LIMIT 1" : ""));
            rs.next();
            return rs.getTimestamp(1).getTime();    //todo: ensure this is in UTC
        } finally {
            releaseConnection(c);
        }
    }

    public DatabaseVendor getVendor() {
        return vendor;
    }

    /**
     * Decided only by whether the driver class name starts with "com.microsoft".
     */
    public boolean isSqlServerDriver() {
        return driver.getClass().getName().startsWith("com.microsoft");
    }

    /**
     * Configures the embedded database through the given wrapper (MVCC transaction control,
     * logging off, a defragmenting checkpoint), then starts an HSQL Server over the same files.
     * Returns null on success or a message describing the failure. Example: a URL ending in "/db1"
     * gives the database name db1, and the path is the URL with the HSQL prefix removed, prefixed
     * with "file:".
     */
    String startHsqlServer(ConnectionWrapper wrapper) {
        try {
            wrapper.executeQuery("SET DATABASE TRANSACTION CONTROL MVCC");
            wrapper.executeQuery("SET FILES LOG FALSE");
            wrapper.executeQuery("CHECKPOINT DEFRAG");
        } catch (SQLException e) {
            return "Failed to initialize database: " + e.getMessage();
        }

        try {
            String databaseName = jdbcUrl.substring(jdbcUrl.lastIndexOf("/") + 1);
            HsqlProperties props = new HsqlProperties();
            props.setProperty("server.database.0", "file:" + jdbcUrl.replace(DatabaseVendor.HSQL.defaultPrefix, ""));
            props.setProperty("server.dbname.0", databaseName);
            Server server = new Server();
            server.setProperties(props);
            server.setLogWriter(new PrintWriter(System.out));
            server.setErrWriter(new PrintWriter(System.err));
            server.start();
            // Confirms the server reached the running state before returning.
            server.checkRunning(true);
        }
        catch(IOException e) {
            return "Failed to start database server: " + e.getMessage();
        }
        catch(ServerAcl.AclFormatException e) {
            return "Failed to start database server: " + e.getMessage();
        }
        return null;
    }
}
