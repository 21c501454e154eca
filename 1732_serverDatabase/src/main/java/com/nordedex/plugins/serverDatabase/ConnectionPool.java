/*
 * Pools JDBC connections to one database URL through a single Driver, with vendor-specific
 * connection properties chosen in the constructor. Callers take a ConnectionWrapper from
 * getConnection or acquireConnection; nested acquires on the same thread share that wrapper and
 * bump a per-thread use count, and releaseConnection returns the raw connection to a bounded free
 * queue or closes it once that count reaches zero. connectionCount tracks physical connections and
 * caps new opens at maxConnections unless the caller opts out. allocateIds hands out table ids
 * from per-table in-memory queues refilled in blocks from the next_table_id table. shutdown closes
 * every connection, and startEmbeddedServer prepares an HSQL database and serves it.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.DebugFlags;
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

public class ConnectionPool {
    private final int transactionIsolation;
    private final Driver driver;
    private final DatabaseVendor vendor;


    /**
     * JDBC properties passed to every driver.connect call; filled only through
     * addPropertyIfAbsent, so a key already written in the URL keeps the URL's value.
     */
    final Properties connectionProperties = new Properties();
    private static final String SHUTDOWN_SQL = "SHUTDOWN";

    /**
     * Idle raw connections ready for reuse, holding at most 16 entries; offer returns false
     * instead of blocking when it is full.
     */
    private final LinkedBlockingQueue<Connection> freeConnections = new LinkedBlockingQueue<Connection>(16);
    /**
     * Physical connections open or being opened, counting both idle and handed-out ones;
     * obtainConnection reserves a slot here before opening and gives it back if the open fails.
     */
    private final AtomicInteger connectionCount = new AtomicInteger(0);
    /**
     * Wrappers handed out by obtainConnection and not yet released; shutdown closes each one still
     * listed.
     */
    private final Set<ConnectionWrapper> openConnections = Collections.synchronizedSet(new HashSet<ConnectionWrapper>());

    static final int DEFAULT_MAX_CONNECTIONS = 5;
    private String url;
    /**
     * Lets nested acquires on one thread share a single connection, and so a single transaction.
     */
    private final ThreadLocal<ConnectionWrapper> threadConnection = new ThreadLocal<ConnectionWrapper>();
    /**
     * Unreleased acquires the current thread holds on threadConnection; the connection only goes
     * back to the pool when this reaches zero.
     */
    private final ThreadLocal<AtomicInteger> threadUseCount = new ThreadLocal<AtomicInteger>();
    private final int maxConnections;
    private final String schema;
    private final String user;
    /**
     * Both descriptions are filled lazily by openNewConnection or the two getters and read without
     * locking, hence volatile.
     */
    private volatile String driverDescription;
    private volatile String databaseDescription;

    /**
     * Smallest number of ids reserved from next_table_id per database round trip; ids not needed
     * at once wait in idQueues.
     */
    private static final int MIN_ID_BLOCK_SIZE = 25;
    /**
     * Per-table ids already reserved in the database but not yet handed out; the map is guarded by
     * its own lock and each queue by its own.
     */
    private final Map<String, Queue<Integer>> idQueues = new HashMap<String, Queue<Integer>>();
    /**
     * Database round trips allocateIds tries before it throws a combined error.
     */
    private static final int MAX_ID_ATTEMPTS = 3;

    public ConnectionPool(String user, String password, DatabaseVendor vendor, Integer transactionIsolation, String url, Driver driver, String schema, String databaseName, ConnectionSecurity connectionSecurity) {
        this(user, password, vendor, transactionIsolation, url, driver, schema, databaseName, DEFAULT_MAX_CONNECTIONS, connectionSecurity);
    }

    /**
     * Builds the property set only; no connection is opened until the first acquire. A null
     * transactionIsolation becomes READ_COMMITTED.
     */
    public ConnectionPool(String user, String password, DatabaseVendor vendor, Integer transactionIsolation, String url, Driver driver, String schema,
                          String databaseName, int maxConnections, ConnectionSecurity connectionSecurity) {
        this.user = user;
        this.url = url;
        this.vendor = vendor;
        this.driver = driver;

        // Null credentials are skipped, leaving authentication to whatever the URL or driver
        // supplies.
        addPropertyIfAbsent(url, "user", user);
        addPropertyIfAbsent(url, "password", password);

        // MySQL and MariaDB get the same driver properties; the timeout values are in milliseconds
        // here, unlike the SQL Server and PostgreSQL values in seconds.
        if(vendor == DatabaseVendor.MYSQL || vendor == DatabaseVendor.MARIADB) {
            // MySQL-specific setup
            addPropertyIfAbsent(url, "cacheServerConfiguration", Boolean.TRUE.toString());
            addPropertyIfAbsent(url, "useLocalSessionState", Boolean.TRUE.toString());
            addPropertyIfAbsent(url, "rewriteBatchedStatements", Boolean.TRUE.toString());
            addPropertyIfAbsent(url, "cachePrepStmts", Boolean.TRUE.toString());
            addPropertyIfAbsent(url, "useServerPrepStmts", Boolean.TRUE.toString());
            addPropertyIfAbsent(url, "characterEncoding", "UTF-8");
            addPropertyIfAbsent(url, "blobSendChunkSize", "4194304"); // 4 MiB

            addPropertyIfAbsent(url, "connectTimeout", "30000"); // 30 seconds
            addPropertyIfAbsent(url, "socketTimeout", "180000"); // 3 minutes
            // A blank name is skipped for these vendors, while the SQL Server branch skips only a
            // null name.
            if (databaseName != null && !databaseName.isBlank()) {
                addPropertyIfAbsent(url, "databaseName", databaseName);
            }
            // A null connectionSecurity adds no SSL property, leaving the URL or driver default in
            // force.
            if(connectionSecurity != null) {
                if(connectionSecurity.equals(ConnectionSecurity.ENABLE_SSL_FULL_VERIFICATION)) {
                    addPropertyIfAbsent(url, "sslMode", "verify-full");
                } else if(connectionSecurity.equals(ConnectionSecurity.ENABLE_SSL_TRUST_SERVER)) {
                    addPropertyIfAbsent(url, "sslMode", "trust");
                } else if(connectionSecurity.equals(ConnectionSecurity.DISABLE_SSL)) {
                    addPropertyIfAbsent(url, "sslMode", "disable");
                }
            }
        } else if(vendor == DatabaseVendor.SQL_SERVER) {
            // SQL Server
            addPropertyIfAbsent(url, "databaseName", databaseName);
            addPropertyIfAbsent(url, "loginTimeout", "240"); // 4 minutes
            addPropertyIfAbsent(url, "lockTimeout", "60000"); // 1 minutes
            addPropertyIfAbsent(url, "socketTimeout", "240000"); // 4 minutes
            addPropertyIfAbsent(url, "cancelQueryTimeout", "120"); // 2 minutes
            addPropertyIfAbsent(url, "queryTimeout", "120"); // 2minutes
            addPropertyIfAbsent(url, "connectRetryCount", "3");
            addPropertyIfAbsent(url, "connectRetryInterval", "10"); // In seconds
            // For example a 12.8 driver gets no retryExec, while 12.10 or 13.0 does.
            if(driver.getMajorVersion() > 12 || (driver.getMajorVersion() == 12 && driver.getMinorVersion() >= 10)) {
                addPropertyIfAbsent(url, "retryExec", "1205,1222:3,2*2"); // Only set for driver version 12.10 or later
            }
            if(connectionSecurity != null) {
                if(connectionSecurity.equals(ConnectionSecurity.ENABLE_SSL_FULL_VERIFICATION)) {
                    addPropertyIfAbsent(url, "trustServerCertificate", "false");
                } else if(connectionSecurity.equals(ConnectionSecurity.ENABLE_SSL_TRUST_SERVER)) {
                    addPropertyIfAbsent(url, "trustServerCertificate", "true");
                } else if(connectionSecurity.equals(ConnectionSecurity.DISABLE_SSL)) {
                    // Turning SSL off for SQL Server sets encrypt rather than
                    // trustServerCertificate.
                    addPropertyIfAbsent(url, "encrypt", "false");
                }
            }
        } else if(vendor == DatabaseVendor.POSTGRESQL) {
            addPropertyIfAbsent(url, "loginTimeout", "180");
            addPropertyIfAbsent(url, "connectTimeout", "120");
            addPropertyIfAbsent(url, "socketTimeout", "240");
        }

        this.maxConnections = maxConnections;
        this.schema = schema;
        this.transactionIsolation = transactionIsolation == null ? Connection.TRANSACTION_READ_COMMITTED : transactionIsolation;
    }

    /**
     * @return the username for the database.
     */
    public String getUser() {
        return user;
    }

    /**
     * @return The number of active connections currently held by this pool.
     */
    int getActiveConnectionCount() {
        return connectionCount.get();
    }

    /**
     * The test is a plain substring check for the key followed by '=' anywhere in the URL, and a
     * null value is never stored.
     */
    private void addPropertyIfAbsent(String url, String key, String value) {
        if(value != null && !url.contains(key + '=')) {
            connectionProperties.put(key, value);
        }
    }


    /**
     * Loads and initializes the class through the given loader, then returns an already registered
     * driver of exactly that class if DriverManager lists one; only otherwise is a fresh instance
     * created.
     */
    public static Driver loadDriver(ClassLoader c, String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        Class<?> driverClass = Class.forName(className, true, c);

        Enumeration<Driver> drivers = DriverManager.getDrivers();
        while (drivers.hasMoreElements())  {
            Driver d = drivers.nextElement();
            if(d.getClass().equals(driverClass)) {
                // Reuse a driver of this class that is already registered
                return d;
            }
        }

        return (Driver) driverClass.newInstance();
    }


    /**
     * Opens one connection with the given credentials instead of the pool's properties and closes
     * it at once; it neither enters the pool nor touches connectionCount, and returns true or
     * throws.
     */
    public boolean testConnection(String userName, String password) throws SQLException {
        Properties auth = new Properties();
        auth.put("user", userName);
        auth.put("password", password);
        Connection connection = driver.connect(url, auth);
        connection.close();
        return true;
    }

    /**
     * @return An SQL connection that will be reused in the current thread for the same database.
     * @throws CouldNotObtainConnectionException If we cannot get a connection
     * @throws java.sql.SQLTimeoutException If we cannot get a connection within the timeout period
     */
    public ConnectionWrapper getConnection() throws CouldNotObtainConnectionException, SQLTimeoutException {
        return acquireConnection(true);
    }

    /**
     * Returns the connection already held by the current thread, or obtains a new one. When wait is false the
     * maximum number of connections is not enforced. Callers must call releaseConnection when finished.
     *
     * @return the acquired connection
     * @throws CouldNotObtainConnectionException If we cannot get a connection
     * @throws java.sql.SQLTimeoutException If we cannot get a connection within the timeout period
     */
    public ConnectionWrapper acquireConnection(boolean wait) throws CouldNotObtainConnectionException, SQLTimeoutException {
        // The first acquire on a thread obtains a connection and sets the use count to 1; later
        // acquires on that thread return the same wrapper regardless of wait and only increment
        // the count. Each call must be matched by one releaseConnection.
        ConnectionWrapper connection = threadConnection.get();
        if (connection == null) {
            try {
                connection = obtainConnection(wait);
            } catch (SQLException e) {
                // Any SQLException from obtaining is rethrown as an SQLTimeoutException wrapping
                // it.
                throw new SQLTimeoutException(e);
            }
            threadConnection.set(connection);
            threadUseCount.set(new AtomicInteger(1));
        } else {
            threadUseCount.get().incrementAndGet();
        }
        connection.markAcquired();
        return connection;
    }

    static boolean isDebugMode() {
        return false;
    }

    /**
     * Loops until it has a live connection: reuse an idle one, else reserve a slot and open a new
     * one, else sleep 200 ms and retry. With maxConnections 5, five connections open and
     * enforcement on, the thread waits until a release puts one in the free queue or a dead one
     * frees a slot.
     */
    @Nonnull
    private ConnectionWrapper obtainConnection(boolean enforceMaxConcurrentConnections) throws SQLException {
        if(isDebugMode() && !DebugFlags.isConnectionCheckDisabled()) {
            Utils.runConnectionCheck();
        }
        Connection connection = null;
        boolean createNew = false;
        while (connection == null) {
            try {
                // Another thread can empty the queue between the isEmpty check and poll, so poll
                // may wait up to 10 seconds.
                if(!freeConnections.isEmpty()) {
                    connection = freeConnections.poll(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                // No problem here
            }
            boolean isClosed = false;
            try {
                isClosed = connection != null && (connection.isClosed());
            } catch (SQLException ex) {
                //If we fail to check if it is closed, we should probably just clean it up.
                isClosed = true;
            }
            // A closed or unreadable idle connection no longer counts toward the limit and is
            // dropped.
            if(isClosed) {
                connectionCount.decrementAndGet();
                connection = null;
            }

            if(connection == null) {
                // The compare and the increment must happen together; with only the atomic counter
                // two threads could both pass the check and exceed maxConnections.
                synchronized (this) {
                    if (connectionCount.get() < maxConnections || !enforceMaxConcurrentConnections) {
                        createNew = true;
                        connectionCount.incrementAndGet();
                    }
                }
            }

            if (createNew) {
                try {
                    connection = openNewConnection();
                } finally {
                    // openNewConnection either returns non-null or throws, so a null here means it
                    // threw and the reserved slot is handed back before the exception propagates.
                    if(connection == null) {
                        connectionCount.decrementAndGet();
                    }
                }
                createNew = false;
            } else if (connection == null) {
                // When ThreadUtilities.sleep reports false the wait ends with an
                // SQLTimeoutException.
                if(!ThreadUtilities.sleep(200)) {
                    throw new SQLTimeoutException("Could not obtain a free connections");
                }
            }
        }

        // Each obtain builds a fresh wrapper, even around a reused connection, and registers it
        // for shutdown.
        ConnectionWrapper wrapper = new ConnectionWrapper(connection, vendor);
        openConnections.add(wrapper);
        return wrapper;
    }

    @Nonnull
    private Connection openNewConnection() throws SQLException {
        // If the driver refuses the URL for MySQL, a permitMysqlScheme parameter is appended once
        // to the shared url field under the driver's lock, and the URL is checked again; a second
        // refusal throws.
        if (vendor == DatabaseVendor.MYSQL && !driver.acceptsURL(url) && !url.contains("permitMysqlScheme")) {
            synchronized(driver) {
                if (!url.contains("permitMysqlScheme")) {
                    // Ask the driver to accept the mysql URL scheme
                    url = url + (url.contains("?") ? "&&permitMysqlScheme" : "?permitMysqlScheme");
                }
            }
            if(!driver.acceptsURL(url)) {
                throw new CouldNotObtainConnectionException("The driver you specified is not suitable for connecting to " + url);
            }
        }
        // Driver.connect returns null when the driver does not handle the URL, which is turned
        // into an exception.
        Connection connection = driver.connect(url, connectionProperties);
        if (connection == null) {
            throw new CouldNotObtainConnectionException("The driver you specified is not suitable for connecting to " + url);
        }

        // If any setup step fails the new connection is closed before rethrowing, so
        // obtainConnection's finally can release the reserved slot without leaking it.
        try {
            connection.setTransactionIsolation(transactionIsolation);
            if (vendor == DatabaseVendor.ORACLE && schema != null && !schema.trim().isEmpty()) {
                // This is only needed for Oracle
                PreparedStatement setSchema = connection.prepareStatement("ALTER SESSION SET CURRENT_SCHEMA=" + schema);
                setSchema.executeUpdate();
                setSchema.close();
            }
            // Descriptions come from the first connection opened. If reading metadata fails,
            // driverDescription stays null so the next new connection tries again, while
            // databaseDescription becomes "Unknown".
            if (driverDescription == null) {
                try {
                    DatabaseMetaData databaseMetaData = connection.getMetaData();
                    if(databaseMetaData == null) {
                        driverDescription = "Unknown";
                        databaseDescription = "Unknown";
                    } else {
                        driverDescription = databaseMetaData.getDriverName() + " (" + databaseMetaData.getDriverVersion() + ')';
                        databaseDescription = databaseMetaData.getDatabaseProductName() + " (" + databaseMetaData.getDatabaseProductVersion() + ')';
                    }
                } catch (SQLException e) {
                    driverDescription = null;
                    databaseDescription = "Unknown";
                }
            }
        } catch (SQLException e) {
            connection.close();
            throw e;
        }
        return connection;
    }

    /**
     * Null or disposed wrappers are ignored. For the thread's own connection, the physical
     * connection is only handed back when the last nested acquire releases; e.g. two getConnection
     * calls give count 2, the first release drops it to 1 and just marks it released, the second
     * clears the thread state. Wrappers that are not the thread's, such as the one allocateIds
     * obtains directly, skip the count and are handed back at once.
     */
    public void releaseConnection(ConnectionWrapper connection) {
        if (connection == null) {
            return;
        }
        if(connection.isDisposed()) {
            return;
        }
        if (connection == threadConnection.get()) {
            if(threadUseCount.get().decrementAndGet() > 0) {
                connection.markReleased();
                return;
            }
            threadUseCount.remove();
            threadConnection.remove();
        }
        connection.cleanUp();
        // A reusable connection stays open and counted while it waits in the free queue; otherwise
        // it is closed and its slot is freed.
        if (connection.isReusable()) {
            freeConnections.offer(connection.getConnection());
        } else {
            connectionCount.decrementAndGet();
            try {
                connection.getConnection().close();
            } catch (SQLException e) {
                logSqlException("Exception in closing the connection. ", e);
            }
        }
        openConnections.remove(connection);
    }
    
    /**
     * Logs only on a server or a non-headless client, adding SQL state when present and always the
     * vendor error code.
     */
    private void logSqlException(String action, SQLException e) {
        if(Geneious.isServer() || !Geneious.isHeadless()) {
            StringBuilder message = new StringBuilder();
            message.append(action).append(e.getMessage());
            if(e.getSQLState() != null) {
                message.append(" SQL state: ").append(e.getSQLState());
            }
            message.append(" SQL error: ").append(e.getErrorCode());
            Logs.infoButNotToStandardOut(message.toString());
        }
    }

    /**
     * Raising the count to maxConnections first makes concurrent enforced acquires wait instead of
     * opening new connections while everything is closed. Idle connections are drained until the
     * queue is empty or five closes have failed, then the count is reset to zero. Only the calling
     * thread's thread-local state is cleared.
     */
    void shutdown() throws SQLException {
        connectionCount.set(maxConnections);

        for (ConnectionWrapper connection : new ArrayList<ConnectionWrapper>(openConnections)) {
            try {
                connection.closeConnection();
            } catch (SQLException e) {
                logSqlException("Exception in shutdown. ", e);
            }
        }
        openConnections.clear();
        int problems = 0;
        while (!freeConnections.isEmpty() && (problems < DEFAULT_MAX_CONNECTIONS)) {
            try {
                Connection connection = freeConnections.poll(10, TimeUnit.SECONDS);
                if(connection == null) {
                    break;
                }
                connection.close();
            }
            catch (Exception e) {
                Logs.info(e.getClass()+" in closing freeConnections "+e.getMessage());
                problems += 1;
            }
        }
        freeConnections.clear();
        connectionCount.set(0);
        threadConnection.remove();
        threadUseCount.remove();
        // For HSQL a separate direct connection issues SHUTDOWN to the database itself.
        if(vendor == DatabaseVendor.HSQL) {
            Connection connection = driver.connect(url, connectionProperties);
            connection.createStatement().executeUpdate(SHUTDOWN_SQL);
            connection.close();
        }
    }


    /**
     * Single-id form of allocateIds; returns the first id of a one-element allocation.
     */
    public int nextId(String tableName) throws SQLException {
        return allocateIds(tableName, 1).get(0);
    }

    /**
     * Serves ids from the table's queue first, then reserves a block of max(25, remaining) in
     * next_table_id, whose next_id holds the last id reserved. Example: count 3, queue holds 41,
     * next_id 100; the update makes it 125, so the block is 101 to 125, the call returns 41, 101,
     * 102 and 103 to 125 are queued.
     */
    List<Integer> allocateIds(String tableName, int count) throws SQLException {
        // The reservation relies on READ_COMMITTED isolation unless the database is MySQL or
        // MariaDB.
        assert vendor == DatabaseVendor.MYSQL || vendor == DatabaseVendor.MARIADB || transactionIsolation == Connection.TRANSACTION_READ_COMMITTED;
        List<Exception> reasonForFailure = new ArrayList<Exception>();
        List<Integer> idsToReturn = new ArrayList<Integer>();
        Queue<Integer> queue;
        synchronized (idQueues) {
            queue = idQueues.computeIfAbsent(tableName, k -> new LinkedList<>());
        }

        // Holding the queue's lock across the database work lets only one thread per table refill
        // at a time, while other tables proceed independently.
        synchronized (queue) {
            if(!queue.isEmpty()) {
                Integer nextId;
                do {
                    nextId = queue.remove();
                    if(nextId != null) {
                        idsToReturn.add(nextId);
                    }
                } while(!queue.isEmpty() && (idsToReturn.size() < count) && nextId != null);
            }
            int moreIdsRequired = count - idsToReturn.size();
            if(moreIdsRequired == 0) {
                return idsToReturn;
            }

            int attempts = 0;
            int idBlockSize = Math.max(MIN_ID_BLOCK_SIZE, moreIdsRequired);
            while (attempts++ < MAX_ID_ATTEMPTS) {
                ConnectionWrapper connection = null;
                try
                {
                    // A connection of its own, obtained without the connection limit, so the
                    // commit here is separate from any transaction the calling thread holds on its
                    // shared connection and the call never waits for a slot.
                    connection = obtainConnection(false);
                    connection.beginTransaction();
                    PreparedStatementWrapper update = connection.prepareStatement("UPDATE next_table_id SET next_id = next_id + " + idBlockSize + " WHERE table_name = ?");
                    update.setParameter(1, tableName);
                    int nextIdFinalValue;
                    // No row updated means the table has no entry yet; the seed is Max(id) when
                    // the table has a column named exactly "id", else 0. With Max(id) 7 the row is
                    // inserted as 32 and the block is 8 to 32.
                    if(update.executeUpdate() == 0) {
                        int createdNextId = 0;
                        ResultSet testTableResultsSet = connection.prepareStatement("SELECT * FROM " + tableName).executeQuery();
                        ResultSetMetaData metaData = testTableResultsSet.getMetaData();
                        int columns = metaData.getColumnCount();
                        for (int i = 1; i <= columns; i++) {
                            if(metaData.getColumnName(i).equals("id")) {
                                ResultSet maxResultsSet = connection.prepareStatement("SELECT Max(id) FROM " + tableName).executeQuery();
                                if(maxResultsSet.next()) {
                                    createdNextId = maxResultsSet.getInt(1);
                                }
                                maxResultsSet.close();
                                break;
                            }
                        }
                        testTableResultsSet.close();
                        nextIdFinalValue = createdNextId + idBlockSize;
                        PreparedStatementWrapper insert = connection.prepareStatement("INSERT INTO next_table_id VALUES(?,?)");
                        insert.setParameter(1, tableName);
                        insert.setParameter(2, nextIdFinalValue);
                        insert.executeUpdate();
                        connection.commitTransaction();

                    } else {
                        PreparedStatementWrapper select = connection.prepareStatement("SELECT next_id FROM next_table_id WHERE table_name = ?");
                        select.setParameter(1, tableName);
                        ResultSet resultSet = select.executeQuery();
                        if(resultSet.next()) {
                            nextIdFinalValue = resultSet.getInt("next_id");
                            resultSet.close();
                        } else {
                            resultSet.close();
                            throw new SQLException("Updated next id for table " + tableName + ", but entry now missing from next_table_id");
                        }
                        connection.commitTransaction();
                    }
                    // The block ends at nextIdFinalValue, so its first id is that value minus the
                    // block size plus one.
                    int firstIdInBlock = nextIdFinalValue - idBlockSize + 1;
                    for (int i = 0; i < idBlockSize; i++) {
                        int id = firstIdInBlock + i;
                        if(i < moreIdsRequired) {
                            idsToReturn.add(id);
                        }                    else {
                            queue.add(id);
                        }
                    }
                    return idsToReturn;
                }
                catch (SQLException e) {
                    // The failure is recorded and the loop retries with a new connection, released
                    // in the finally, until three attempts have failed.
                    reasonForFailure.add(e);
                }
                finally {
                    releaseConnection(connection);
                }
            }
        }
        // All recorded failures are joined into one message, one line per attempt.
        StringBuilder failureReason = new StringBuilder();
        failureReason.append("Could not obtain the next id for ").append(tableName).append(" after ").append(MAX_ID_ATTEMPTS).append(" attempts; It is likely that the connection was lost\nThe problems we ran into were: ");
        int attempt = 1;
        for (Exception exception : reasonForFailure) {
            failureReason.append("\nAttempt ").append(attempt++).append(": ");
            failureReason.append(exception.getMessage());
        }
        throw new SQLException(failureReason.toString());
    }


    /**
     * Returns the cached value, otherwise reads it over a pooled connection and caches it; this
     * covers the case where openNewConnection left it null.
     */
    public String getDriverDescription() throws SQLException {
        if(driverDescription != null) {
            return driverDescription;
        }
        ConnectionWrapper connection = null;
        try {
            connection = getConnection();
            DatabaseMetaData meta = connection.getConnection().getMetaData();
            driverDescription = meta.getDriverName() + " (" + meta.getDriverVersion() + ')';
            return driverDescription;
        } finally {
            releaseConnection(connection);
        }
    }

    /**
     * Same caching as getDriverDescription, but for the database product name and version.
     */
    public String getDatabaseDescription() throws SQLException {
        if(databaseDescription != null) {
            return databaseDescription;
        }
        ConnectionWrapper connection = null;
        try {
            connection = getConnection();
            DatabaseMetaData meta = connection.getConnection().getMetaData();
            databaseDescription = meta.getDatabaseProductName() + " (" + meta.getDatabaseProductVersion() + ')';
            return databaseDescription;
        } finally {
            releaseConnection(connection);
        }
    }

    /**
     * @return A description of the driver and the database server it connects to.
     */
    public String getDescription() {
        String description = "driver ";
        description += driverDescription != null ? driverDescription : "unknown";
        description += ", database server ";
        description += databaseDescription != null ? databaseDescription : "unknown";
        return description;
    }

    /**
     * Returns the database server's clock in epoch milliseconds. Oracle requires FROM DUAL and
     * HSQL a FROM clause, here one row of the metadata table; other vendors run a bare SELECT.
     */
    public long getCurrentTime() throws SQLException {
        ConnectionWrapper connection = null;
        try {
            connection = getConnection();
            try (ResultSet timeRs = connection.executeQuery("SELECT CURRENT_TIMESTAMP" + (vendor == DatabaseVendor.ORACLE ? " FROM DUAL" : (vendor == DatabaseVendor.HSQL || vendor == DatabaseVendor.HSQL_REMOTE) ? " FROM metadata LIMIT 1" : ""))) {
                timeRs.next();
                return timeRs.getTimestamp(1).getTime();
            }
        } finally {
            releaseConnection(connection);
        }
    }

    public DatabaseVendor getVendor() {
        return vendor;
    }

    /**
     * Recognised only by the driver's class name prefix.
     */
    public boolean isMicrosoftDriver() {
        return driver.getClass().getName().startsWith("com.microsoft");
    }

    /**
     * @return null on success, otherwise a message describing the failure.
     */
    String startEmbeddedServer(ConnectionWrapper connection) {
        try {
            connection.executeQuery("SET DATABASE TRANSACTION CONTROL MVCC");
            connection.executeQuery("SET FILES LOG FALSE");
            connection.executeQuery("CHECKPOINT DEFRAG");
        } catch (SQLException e) {
            return "Failed to initialize database: " + e.getMessage();
        }

        try {
            String dbname = url.substring(url.lastIndexOf("/") + 1);
            HsqlProperties p = new HsqlProperties();
            p.setProperty("server.database.0", "file:" + url.replace(DatabaseVendor.HSQL.defaultPrefix, ""));
            p.setProperty("server.dbname.0", dbname);
            Server server = new Server();
            server.setProperties(p);
            // The server's log and error output go to standard out and standard error.
            server.setLogWriter(new PrintWriter(System.out));
            server.setErrWriter(new PrintWriter(System.err));
            server.start();
            server.checkRunning(true);
            return null;
        } catch (IOException | ServerAcl.AclFormatException e) {
            return "Failed to start database server: " + e.getMessage();
        }
    }
}
