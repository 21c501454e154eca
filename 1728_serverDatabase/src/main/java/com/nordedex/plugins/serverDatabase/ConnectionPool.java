package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.Utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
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
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

import org.hsqldb.persist.HsqlProperties;
import org.hsqldb.server.Server;
import org.hsqldb.server.ServerAcl;

/**
 * Manages a pool of connections to a specific database, allowing connections to be acquired and
 * released. maxConnections specifies the maximum number of connections that are created when the
 * maximum is enforced.
 * <p/>
 * Connections are taken from the free list if it is not empty, otherwise a new connection is
 * opened. If the pool size has already been reached, the caller waits until a connection becomes
 * available.
 * <p/>
 * Acquiring a connection again from the same thread returns the same wrapper until it has been
 * released as many times as it was acquired.
 */
public class ConnectionPool {

    private static final String shutdownCommand = "SHUTDOWN";

    private final int transactionIsolation;

    final Properties connectionProperties = new Properties();

    /**
     * Connections that are not being used. Can also contain closed connections.
     */
    private final LinkedBlockingQueue<Connection>
            freeConnections = new LinkedBlockingQueue<Connection>(16);

    /**
     * The number of open connections.
     */
    private final AtomicInteger connectionCount = new AtomicInteger(0);

    /**
     * The wrappers that are currently handed out.
     */
    private final Set<ConnectionWrapper> openConnections = Collections.synchronizedSet(new HashSet<ConnectionWrapper>());

    // Default maximum number of connections in the pool
    static final int defaultPoolSize = 5; 

    private String url;

    private final ThreadLocal<ConnectionWrapper> currentWrapper = new ThreadLocal<ConnectionWrapper>();

    /**
     * The number of times the current wrapper has been acquired and not released
     */
    private final ThreadLocal<AtomicInteger> threadUseCount = new ThreadLocal<AtomicInteger>();

    /**
     * The maximum number of connections to open at once.
     */
    private final int maxConnections;

    private final String schema;

    private final String username;

    private static final int idBlockSize = 25;
    private final Map<String, Queue<Integer>> idQueues = new HashMap<String, Queue<Integer>>();

    private final Driver driver;

    private final DatabaseVendor vendor;

    // Number of attempts to get the nextId()
    private static final int maxAttempts = 3; 

    /**
     * @param username   the user to connect to the DB as (optional)
     * @param password   the password used to protect the DB from unauthorized access (optional)
     * @param vendor     the DB vendor
     * @param isolation  one of Connection.TRANSACTION_ISOLATION
     * @param url        the full url of the server to connect to, including the scheme and any
     *                   parameters to pass to the driver
     * @param driver     the driver to use to connect
     * @param schema     the schema to set at the start of each connection.  (May be ignored if the
     *                   driver doesn't support it)
     * @param databaseName the name of the database to connect to
     * @param sslOption mechanism to use in checking the trustworthiness of the certificate presented by the server
     */
    public ConnectionPool(String username, String password, DatabaseVendor vendor, Integer isolation, String url, Driver driver, String schema, String databaseName, ConnectionSecurity sslOption) {
        this(username, password, vendor, isolation, url, driver, schema, databaseName, defaultPoolSize, sslOption);
    }

    /**
     * @param username   the user to connect to the DB as (optional)
     * @param password   the password used to protect the DB from unauthorized access (optional)
     * @param vendor     the DB vendor
     * @param isolation  one of Connection.TRANSACTION_ISOLATION
     * @param url        the full url of the server to connect to, including the scheme and any
     *                   parameters to pass to the driver
     * @param driver     the driver to use to connect
     * @param schema     the schema to set at the start of each connection.  (May be ignored if the
     *                   driver doesn't support it)
     * @param databaseName the name of the database to connect to
     * @param maxConnections the maximum number of connections to maintain in the pool
     * @param sslOption mechanism to use in checking the trustworthiness of the certificate presented by the server
     */
    public ConnectionPool(String username, String password, DatabaseVendor vendor, Integer isolation, String url, Driver driver, String schema, String databaseName, int maxConnections, ConnectionSecurity sslOption) {
        this.username = username;
        this.url = url;
        this.vendor = vendor;
        this.driver = driver;
        addProperty(url, "user", username);
        addProperty(url, "password", password);

        if(vendor == DatabaseVendor.MYSQL || vendor == DatabaseVendor.MARIADB) {
            addProperty(url, "cacheServerConfiguration", Boolean.TRUE.toString());
            addProperty(url, "useLocalSessionState", Boolean.TRUE.toString());
            addProperty(url, "rewriteBatchedStatements", Boolean.TRUE.toString());
            addProperty(url, "cachePrepStmts", Boolean.TRUE.toString());
            addProperty(url, "useServerPrepStmts", Boolean.TRUE.toString());
            addProperty(url, "characterEncoding", "UTF-8");
            addProperty(url, "blobSendChunkSize", "" + 4 * 1024 * 1024);
            addProperty(url, "connectTimeout", "180000"); // wait 3 minutes trying to connect
            addProperty(url, "socketTimeout", "180000"); // Ensure all blocking reads time out after 3 minutes

            if (databaseName != null && !databaseName.isBlank()) {
                addProperty(url, "databaseName", databaseName);
            }

            if (sslOption != null) {
                if (sslOption.equals(ConnectionSecurity.ENABLE_SSL_FULL_VERIFICATION)) {
                    addProperty(url, "sslMode", "verify-full");
                } else if (sslOption.equals(ConnectionSecurity.ENABLE_SSL_TRUST_SERVER)) {
                    addProperty(url, "sslMode", "trust");
                } else if (sslOption.equals(ConnectionSecurity.DISABLE_SSL)) {
                    addProperty(url, "sslMode", "disable");
                }
            }
        } else {
            if (vendor == DatabaseVendor.SQL_SERVER) {
                addProperty(url, "databaseName", databaseName);
                addProperty(url, "loginTimeout", "240");
                addProperty(url, "lockTimeout", "60000");
                addProperty(url, "socketTimeout", "240000");
                addProperty(url, "cancelQueryTimeout", "120");
                addProperty(url, "queryTimeout", "120");

                if (sslOption != null) {
                    if (sslOption.equals(ConnectionSecurity.ENABLE_SSL_FULL_VERIFICATION)) {
                        addProperty(url, "trustServerCertificate", "false");
                    } else if (sslOption.equals(ConnectionSecurity.ENABLE_SSL_TRUST_SERVER)) {
                        addProperty(url, "trustServerCertificate", "true");
                    } else if (sslOption.equals(ConnectionSecurity.DISABLE_SSL)) {
                        addProperty(url, "encrypt", "false");
                    }
                }
            } else if (vendor == DatabaseVendor.POSTGRESQL) {
                addProperty(url, "loginTimeout", "180");
                addProperty(url, "connectTimeout", "120");  // Set timeout to 2 minutes
            }
        }
        this.maxConnections = maxConnections;
        this.schema = schema;

        this.transactionIsolation = isolation == null ? Connection.TRANSACTION_READ_COMMITTED : isolation;
    }

    /**
     * @return The username that connects the client to the remote server
     */
    public String getUsername() {
        return username;
    }

    /**
     * @return The number of connections.
     */
    int getConnectionCount() {
        return connectionCount.get();
    }

    private void addProperty(String url, String key, String value) {
        if (value != null && !url.contains(key + "=")) {
            connectionProperties.put(key, value);
        }
    }

    /**
     * Attempts to create a driver for the given className in the given classloader.
     *
     * @param classLoader      the ClassLoader to load the driver in
     * @param className        the class name of the class to instantiate
     * @return the driver instance
     * @throws ClassNotFoundException    if the class could not be found
     * @throws InstantiationException    if there is a problem instantiating the class
     * @throws IllegalAccessException    if there is a problem accessing the class
     */
    @SuppressWarnings("unchecked")
    public static Driver loadDriver(ClassLoader classLoader, String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        Class<Driver> driverClass = (Class<Driver>) Class.forName(className, true, classLoader);
        // Prefer to return an already registered driver of the same class if present
        @SuppressWarnings("unchecked") Enumeration<Driver> drivers = DriverManager.getDrivers();
        while (drivers.hasMoreElements()) {
            Driver driver = drivers.nextElement();
            if (driver.getClass().equals(driverClass)) {
                return driver;
            }
        }
        Driver result = driverClass.newInstance();
        return result;
    }

    /**
     * @param username              the username used to connect to the database (optional)
     * @param password              the password used to connect to the database (optional)
     * @return true if the username and password are correct.
     * @throws java.sql.SQLException if the connection failed.
     */
    public boolean testConnection(String username, String password) throws SQLException {
        Properties cp = new Properties();

        cp.put("user", username);
        cp.put("password", password);

        driver.connect(url, cp).close();
        return true; // this means it didn't throw an exception so it was successful!
    }

    /**
     * Use the connection then release it with releaseWrapper() when you are done.
     *
     * @return the Connection
     * @throws CouldNotObtainConnectionException if there is a problem obtaining a connection.
     */
    public ConnectionWrapper getConnection() throws CouldNotObtainConnectionException, SQLTimeoutException {
        return acquireWrapper(true);
    }

    /**
     * @param enforceMaximum if true, attempts to enforce the maximum number of connections
     */
    public ConnectionWrapper acquireWrapper(boolean enforceMaximum) throws CouldNotObtainConnectionException, SQLTimeoutException {
        ConnectionWrapper result = currentWrapper.get();
        if (result == null) {
            try {
                result = fetchWrapper(enforceMaximum);
            } catch (SQLException e) {
                throw new SQLTimeoutException(e);
            }
            currentWrapper.set(result);
            threadUseCount.set(new AtomicInteger(1));
        } else {
            threadUseCount.get().incrementAndGet();
        }
        result.markAcquired();
        return result;
    }

    static boolean isDebugEnabled() {
        return false;
    }

    @Nonnull
    private ConnectionWrapper fetchWrapper(boolean enforceMaximum) throws SQLException {
        if (isDebugEnabled() && !com.nordedex.geneious.common.DebugChecks.isIgnored()) {
            Utils.debugCheckFailed();
        }
        Connection connection = null;
        boolean createNew = false;
        while (connection == null) {
            try {
                if (!freeConnections.isEmpty()) {
                    // Polls only when the queue looks non-empty. Another thread may take the
                    // connection first, so the poll can wait up to 10 seconds and still return
                    // null, in which case the loop falls through to creating or waiting.
                    connection = freeConnections.poll(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) { /* ignored; handled by the checks below */ }
            // A pooled connection may have been closed while idle. Each closed one is dropped and
            // counted off, so the count of open connections stays correct and a slot is freed.
            boolean connectionClosed = connection != null;
            if (connection != null) {
                try {
                    connectionClosed = connection.isClosed();
                } catch (SQLException e) {
                    // If the closed check itself fails, the connection is treated as dead rather
                    // than handed out.
                    connectionClosed = true;
                }
            }
            if (connectionClosed) {
                connectionCount.decrementAndGet();
                connection = null;
            }
            if (connection == null) {
                // The check against maxConnections and the increment must happen together under
                // the lock. Otherwise two threads could both see, for example, 4 of 5 and both
                // open a sixth.
                synchronized (this) {
                    // With enforceMaximum false, a new connection is always created, and the count
                    // can go above maxConnections.
                    if ((connectionCount.get() < maxConnections || !enforceMaximum)) {
                        createNew = true;
                        connectionCount.incrementAndGet();
                    }
                }
            }
            if (createNew) {
                try {
                    connection = openConnection();
                } finally {
                    if (connection == null) {
                        connectionCount.decrementAndGet();
                    }
                }
            } else {
                if (connection == null) {
                    // The pool is full and nothing is free, so the thread retries every 200 ms. It
                    // only stops early when sleep reports shutdown.
                    boolean notShuttingDown = ThreadUtilities.sleep(200L);
                    if (!notShuttingDown) {
                        throw new SQLTimeoutException("Could not obtain a free connections");
                    }
                }
            }
        }

        ConnectionWrapper wrapper = new ConnectionWrapper(connection, vendor);
        openConnections.add(wrapper);
        return wrapper;
    }

    @Nonnull
    private Connection openConnection() throws SQLException {
        // Some drivers reject a mysql scheme URL unless the URL carries permitMysqlScheme. The
        // flag is appended once, with the check repeated under the driver lock, so concurrent
        // openers do not add it twice.
        if (vendor == DatabaseVendor.MYSQL && !driver.acceptsURL(url) && !url.contains("permitMysqlScheme")) {
            synchronized (driver) {
                if (!url.contains("permitMysqlScheme")) {
                    url += (url.contains("?") ? "&&permitMysqlScheme" : "?permitMysqlScheme");
                }
            }
            if(!driver.acceptsURL(url)) {
                throw new CouldNotObtainConnectionException("The driver you specified is not suitable for connecting to " + url);
            }
        }
        Connection connection = driver.connect(url, connectionProperties);

        // The url is also checked here because a driver signals an unaccepted URL by returning
        // null instead of throwing.
        if (connection == null) {
            // A driver returns null when it does not accept the URL
            throw new CouldNotObtainConnectionException("The driver you specified is not suitable for connecting to " + url);
        }
        try {
            connection.setTransactionIsolation(transactionIsolation);

            // The schema is concatenated into the SQL text instead of bound as a parameter, so it
            // must be a plain identifier.
            if (vendor == DatabaseVendor.ORACLE && schema != null && !schema.trim().isEmpty()) {
                PreparedStatement statement = connection.prepareStatement("ALTER SESSION SET CURRENT_SCHEMA=" + schema);
                statement.executeUpdate();
                statement.close();
            }

            return connection;
        } catch (SQLException e) {
            connection.close();
            throw e;
        }
    }

    /**
     * Return the connection to the pool
     *
     * @param wrapper the wrapper to release; ignored if null or already closed
     */
    public void releaseWrapper(ConnectionWrapper wrapper) {
        if (wrapper == null) {
            return;
        }
        if (wrapper.isClosed()) {
            return;
        }
        // Nested acquires on one thread share one wrapper. Only the release that brings the use
        // count to zero actually returns the connection. Earlier releases just mark a nested
        // release.
        if (wrapper == currentWrapper.get()) {
            // Assumes the thread-local count is set whenever currentWrapper matches, which
            // acquireWrapper guarantees. A wrapper from fetchWrapper that was never bound to the
            // thread skips this block.
            if(threadUseCount.get().decrementAndGet() > 0) {
                wrapper.markNestedRelease();
                return;
            } else {
                threadUseCount.remove();
                currentWrapper.remove();
            }
        }
        wrapper.markReleased();


        // Reusable connections go back to the free queue. Others are closed and removed from the
        // count. The queue holds at most 16, so offer can drop a connection when the queue is
        // full.
        if (wrapper.isReusable()) {
            freeConnections.offer(wrapper.getConnection());
        }
        else {
            connectionCount.decrementAndGet();
            try {
                wrapper.getConnection().close();
            } catch (SQLException e) {
                logSqlException("Exception in closing the connection. ", e);
            }
        }
        openConnections.remove(wrapper);
    }

    private void logSqlException(String prefix, SQLException e) {
        if (Geneious.isServer() || !Geneious.isHeadless()) {     //suppress when headless, unless running as a server
            StringBuilder sb = new StringBuilder();
            sb.append(prefix).append(e.getMessage());
            if (e.getSQLState() != null) {
                sb.append(" SQL state: ");
                sb.append(e.getSQLState());
            }
            sb.append(" SQL error: ");
            sb.append(e.getErrorCode());
            Logs.infoButNotToStandardOut(sb.toString());
        }
    }

    /**
     * Be careful when calling this method to ensure that all connections are closed before the
     * connection pool is shutdown.
     *
     * @throws SQLException if there is a problem closing the HSQL database engine.
     */
    void shutdown() throws SQLException {
        // Setting the count to the maximum makes fetchWrapper's check fail for enforced callers,
        // so no new connections are opened while open and free ones are being closed.
        connectionCount.set(maxConnections); // blocks creation of new connections while shutting down
        for (ConnectionWrapper wrapper : new ArrayList<ConnectionWrapper>(openConnections)) {
            try {
                wrapper.close();
            } catch (SQLException e) {
                logSqlException("Exception in shutdown. ", e);
            }
        }
        openConnections.clear();

        int attempts = 0;
        // Failed closes are retried at most 5 times in total, so one broken connection cannot
        // stall shutdown. A poll timeout ends the loop at once.
        while (!freeConnections.isEmpty() && attempts < 5) {
            try {
                Connection connection = freeConnections.poll(10, TimeUnit.SECONDS);
                if (connection == null) {
                    break;
                }
                connection.close();
            } catch (Exception e) {
                Logs.info(e.getClass() + " in closing freeConnections " + e.getMessage());
                attempts++;
            }
        }
        freeConnections.clear();
        // Resets the count only after the queues are emptied, so the pool can be used again
        // afterwards.
        connectionCount.set(0);

        // This clears thread-local state for the calling thread only. Other threads keep their
        // stale wrappers until they release them.
        currentWrapper.remove();
        threadUseCount.remove();

        // An embedded HSQL database keeps running after its connections close. The SHUTDOWN
        // statement goes through a fresh connection that is not counted in the pool.
        if (vendor == DatabaseVendor.HSQL) {
            //this closes the database completely
            Connection connection = driver.connect(url, connectionProperties);
            connection.createStatement().executeUpdate(shutdownCommand);
            connection.close();
        }
    }

    /**
     * Requires the database to have a next_table_id table.
     *
     * @param tableName the table name
     * @return an int to use as the next table id
     */
    public int nextId(String tableName) throws SQLException {
        return reserveIds(tableName, 1).get(0);
    }

    /**
     * Reserves ids for a table, using ids cached from previously reserved blocks first.
     *
     * @param tableName the name of the table for which we'd like to reserve some ids
     * @param count     the number of ids to reserve
     * @return a List of integers with capacity count, containing the new reserved ids
     * @throws java.sql.SQLException if the ids could not be reserved after several attempts
     */
    List<Integer> reserveIds(String tableName, int count) throws SQLException {
        // The update-then-select sequence relies on seeing the row this transaction just
        // incremented. MySQL and MariaDB are exempt from the isolation requirement.
        assert(vendor == DatabaseVendor.MYSQL || this.vendor == DatabaseVendor.MARIADB || transactionIsolation == Connection.TRANSACTION_READ_COMMITTED);
        // Transaction isolation mode should be read committed if we want the "UPDATE next_table_id SET next_id = next_id + 25 WHERE table_name = ?" to be reliable
        List<Exception> exceptions = new ArrayList<Exception>();
        List<Integer> ids = new ArrayList<Integer>();

        Queue<Integer> blockQueue;
        // The map lock is held only long enough to find or create the per-table queue. Id issuing
        // then locks just that table's queue, so different tables do not block each other.
        synchronized (idQueues) {
            blockQueue = idQueues.computeIfAbsent(tableName, k -> new LinkedList<>());
        }
        // Cached ids are drained first. For example, with 3 cached and count 5, the 3 are used and
        // only 2 more are reserved from the database.
        synchronized (blockQueue) {  // Need to get only one block's worth of ids without interuption so we don't issue duplicate ids
            if (!blockQueue.isEmpty()) {
                Integer id;
                do {
                    id = blockQueue.remove();
                    if (id != null) {
                        ids.add(id);
                    }
                } while (!blockQueue.isEmpty() && ids.size() < count && id != null);
            }
            // count now means how many ids are still needed. Zero means the cache covered the
            // whole request.
            count -= ids.size();
            if (count == 0) {
                return ids;
            }
            int attempt = 0;

            // At least a block of 25 is reserved. A request for 40 reserves exactly 40, leaving
            // nothing cached.
            int reserveCount = Math.max(idBlockSize, count);
            while (attempt++ < maxAttempts) {
                ConnectionWrapper connection = null;
                try {
                    // fetchWrapper(false) bypasses the pool limit. It also skips the thread-local
                    // wrapper, so this transaction stays separate from any connection the calling
                    // thread already holds.
                    connection = fetchWrapper(false);
                    connection.beginTransaction();
                    PreparedStatementWrapper statement = connection.prepareStatement("UPDATE next_table_id SET next_id = next_id + " + reserveCount + " WHERE table_name = ?");


                    statement.setParameter(1, tableName);
                    int newId;
                    // Zero rows updated means the table has no counter row yet. The row is seeded
                    // from the current Max(id) so new ids start above existing ones.
                    if (statement.executeUpdate() == 0) {
                        // No rows have been reserved yet.  Create a row for the tableName

                        // FIRST determine the max possible value of id in the current table
                        int max = 0;
                        ResultSet resultSet = connection.prepareStatement("SELECT * FROM " + tableName).executeQuery();
                        ResultSetMetaData metaData = resultSet.getMetaData();
                        for (int i = 1, numColumns = metaData.getColumnCount(); i <= numColumns; i++ ) {
                            // The match is case-sensitive on "id". If the table has no such
                            // column, max stays 0 and ids start at 1.
                            if (metaData.getColumnName(i).equals("id")) {
                                ResultSet nextIdRs = connection.prepareStatement("SELECT Max(id) FROM " + tableName).executeQuery();
                                if (nextIdRs.next()) {
                                    max = nextIdRs.getInt(1);
                                }
                                nextIdRs.close();
                                break;
                            }
                        }
                        resultSet.close();

                        // next_id records the last id reserved. For example, max 100 and
                        // reserveCount 25 give 125, and ids 101 to 125 are issued.
                        newId = max + reserveCount;
                        statement = connection.prepareStatement("INSERT INTO next_table_id VALUES(?,?)");
                        statement.setParameter(1, tableName);
                        statement.setParameter(2, newId);
                        statement.executeUpdate();

                    } else {
                        // The statement really has reserved a block of ids for us, store the id of the tableName block
                        statement = connection.prepareStatement("SELECT next_id FROM next_table_id WHERE table_name = ?");
                        statement.setParameter(1, tableName);

                        ResultSet resultSet = statement.executeQuery();
                        if (resultSet.next()) {
                            newId = resultSet.getInt("next_id");
                        } else {
                            resultSet.close();
                            throw new SQLException("Updated next id for table " + tableName + ", but entry now missing from next_table_id");
                        }
                        resultSet.close();
                    }
                    connection.commit();
                    
                    // This derives the first id of the block. For example, next_id 150 after
                    // adding 25 gives ids 126 to 150. The first count ids go to the caller and the
                    // rest are cached for later calls.
                    int nextId = newId - reserveCount + 1;
                    for (int i = 0; i < reserveCount; i++) {
                        if (i < count) {
                            ids.add(nextId++);
                        } else {
                            blockQueue.add(nextId++);
                        }
                    }
                    return ids;
                } catch (SQLException e) {
                    // Each failed attempt is kept so the final error can list the messages from
                    // all 3 attempts.
                    exceptions.add(e);
                } finally {
                    // Releasing in finally returns or closes the connection even when the
                    // transaction failed. A null wrapper from a failed fetch is ignored.
                    releaseWrapper(connection);
                }
            }
        }

        // This is reached only after every attempt threw. A successful attempt returns from inside
        // the loop.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Could not obtain the next id for ");
        stringBuilder.append(tableName);
        stringBuilder.append(" after ");
        stringBuilder.append(maxAttempts);
        stringBuilder.append(" attempts; It is likely that the connection was lost");
        stringBuilder.append("\n");
        stringBuilder.append("The problems we ran into were: ");
        int attempt = 1;
        for (Exception e : exceptions) {
            stringBuilder.append("\nAttempt ").append(attempt++).append(": ");
            stringBuilder.append(e.getMessage());
        }
        throw new SQLException(stringBuilder.toString());
    }

    /**
     * @return info about this connection as returned by DatabaseMetaData.getDriverName()
     * @throws SQLException if it goes wrong, in an atypical way
     */
    public String getDriverInfo() throws SQLException {
        ConnectionWrapper wrapper = null;
        try {
            wrapper = getConnection();
            DatabaseMetaData metaData = wrapper.getConnection().getMetaData();
            return metaData.getDriverName() + " (" + metaData.getDriverVersion() + ")";
        } finally {
            releaseWrapper(wrapper);
        }
    }

    /**
     * @return the DB time in milliseconds
     * @throws SQLException if the time could not be queried
     */
    public long getDatabaseTime() throws SQLException {
        ConnectionWrapper connection = null;

        try {
            connection = getConnection();


            String sql = "SELECT CURRENT_TIMESTAMP" +
                    (vendor == DatabaseVendor.ORACLE ? " FROM DUAL" :
                            (vendor == DatabaseVendor.HSQL || vendor == DatabaseVendor.HSQL_REMOTE) ? " FROM metadata LIMIT 1" :
                                    "");

            // Each vendor needs a different form of a table-free select. Oracle uses DUAL, and
            // HSQL reads from its metadata table with one row.
            try(ResultSet rs = connection.executeQuery(sql)) {
                rs.next();
                return rs.getTimestamp(1).getTime();
            }
        } finally {
            releaseWrapper(connection);
        }
    }

    public DatabaseVendor getVendor() {
        return vendor;
    }

    public boolean isMicrosoftDriver() {
        return driver.getClass().getName().startsWith("com.microsoft");
    }

    /**
     * These statements are HSQL-specific. MVCC, an unlogged file and a defragment run before the
     * database is served over the network.
     */
    String initializeDatabase(ConnectionWrapper connection) {
        try {
            connection.executeQuery("SET DATABASE TRANSACTION CONTROL MVCC");
            connection.executeQuery("SET FILES LOG FALSE");
            connection.executeQuery("CHECKPOINT DEFRAG");
        } catch (SQLException e) {
            // Failures are returned as a message instead of thrown. Null means the database was
            // set up and the server started.
            return "Failed to initialize database: " + e.getMessage();
        }
        try {
            String dbName = url.substring(url.lastIndexOf("/")+1);  // the last component of the URL path is the name
            HsqlProperties props = new HsqlProperties();
            // The file path is the url with the HSQL prefix removed, and the database is served
            // under the url's last path component.
            props.setProperty("server.database.0", "file:" + url.replace(DatabaseVendor.HSQL.defaultPrefix, ""));
            props.setProperty("server.dbname.0", dbName);

            Server server = new Server();
            server.setProperties(props);
            server.setLogWriter(new PrintWriter(System.out));
            server.setErrWriter(new PrintWriter(System.err));
            server.start();
            // Waits until the server reports running before reporting success.
            server.checkRunning(true);
        } catch (IOException | ServerAcl.AclFormatException e) {
            return "Failed to start database server: " + e.getMessage();
        }
        return null;
    }
}
