package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.ApplicationMode;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.EventQueueInitializer;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A connection manager that manages connections to a particularly database.
 */
public class ConnectionPool {
    private String url;
    private Driver driver;
    private DatabaseVendor vendor;

    private Properties connectionProperties = new Properties();

    private final List<Connection> idleConnections = new LinkedList<Connection>();
    private AtomicInteger openConnectionCount = new AtomicInteger(0);

    private final Set<PooledConnection> activeConnections = new HashSet<PooledConnection>();
    private final ThreadLocal<PooledConnection> threadConnection = new ThreadLocal<PooledConnection>();
    private final ThreadLocal<AtomicInteger> threadUseCount = new ThreadLocal<AtomicInteger>();
    private final int maxConnections;


    /**
     * Create a new connection pool
     *
     * @param user the database user
     * @param password the database password
     * @param vendor the database vendor
     * @param url the connection url
     * @param driver the JDBC driver to use
     */
    public ConnectionPool(String user, String password, DatabaseVendor vendor, String url, Driver driver) {
        this(user, password, vendor, url, driver, 5);
    }

    /**
     * Create a new connection pool
     *
     * @param user the database user
     * @param password the database password
     * @param vendor the database vendor
     * @param url the connection url
     * @param driver the JDBC driver to use
     * @param maxConnections the maximum number of simultaneous connections this connection manager can open
     */
    public ConnectionPool(String user, String password, DatabaseVendor vendor, String url, Driver driver, int maxConnections) {
        this.url = url;
        this.vendor = vendor;
        this.driver = driver;
        // Credentials already in the url take priority; the user and password arguments are used
        // only for whichever of the two is missing from it.
        if(!url.contains("user=")) {
            connectionProperties.put("user", user);
        }
        if(!url.contains("password=")) {
            connectionProperties.put("password", password);
        }
        this.maxConnections = maxConnections;
    }

    /**
     * This opens and closes a throwaway connection with the given credentials. It never returns
     * false; any failure comes out as a SQLException.
     */
    public boolean testConnection(String user, String password) throws SQLException {
        Properties props = new Properties();
        props.put("user", user);
        props.put("password", password);
        Connection connection = driver.connect(url, props);
        connection.close();
        return true;
    }


    /**
     * Repeated calls from the same thread return the same connection.
     * Clients MUST call releaseConnection to release the connection,
     * instead of closing it themselves
     *
     * @return a PooledConnection.  The connection MUST be released
     * @throws CouldNotObtainConnectionException upon failure
     */
    public synchronized PooledConnection getConnection() throws CouldNotObtainConnectionException {
        PooledConnection pooled = threadConnection.get();

        if (pooled == null) {
            try {

                pooled  = openConnection(true);
            } catch (SQLException e) {
               throw new CouldNotObtainConnectionException(e);
            }
            if(pooled == null) {
                throw new CouldNotObtainConnectionException("The driver you specified is not suitable for connecting to " + url);

            }
            threadConnection.set(pooled);
            threadUseCount.set(new AtomicInteger(1));
        }
        else {
            // The nested use count must be matched by the same number of releaseConnection calls
            // on this thread.
            threadUseCount.get().incrementAndGet();
        }
        pooled.acquire();
        return pooled;
    }

    /**
     * Takes an idle connection from the pool or opens a new one.
     * @param waitForFree true to wait for a free connection if the pool is full
     * @return a PooledConnection, or null if the driver cannot handle the url
     * @throws java.sql.SQLException upon error
     */
    private synchronized PooledConnection openConnection(boolean waitForFree) throws SQLException {
        if(!ApplicationMode.isHeadless()) {
            EventQueueInitializer.initialize();
        }
        Connection conn = null;
        // With waitForFree, this polls every 200 ms until an idle connection turns up or the open
        // count drops below maxConnections. Without it, the limit is ignored and a new connection
        // is opened.
        while (conn == null) {
            synchronized (idleConnections) {
                if (!idleConnections.isEmpty()) {
                    conn = idleConnections.remove(0);
                    assert conn != null;
                }
            }
            if (conn == null) {
                if (openConnectionCount.get() >= maxConnections && waitForFree) {
                    long sleepTime = 200L;
                    ThreadUtilities.sleep(sleepTime);
                } else {
                    conn = driver.connect(url, connectionProperties);
                    if (conn != null) {
                        try {
                            conn.setTransactionIsolation(vendor.transactionIsolationLevel);
                        } catch (SQLException e) {
                            conn.close();
                            // A connection whose isolation level cannot be set is closed before it
                            // is counted, so openConnectionCount stays accurate.
                            throw e;
                        }
                        openConnectionCount.incrementAndGet();
                    } else {
                        // The driver returns null when it does not accept the url.
                        return null;
                    }

                }
            } else {
                // A closed idle connection is dropped from the count and the loop tries again.
                if (conn.isClosed()) {
                    openConnectionCount.decrementAndGet();
                    conn = null;
                }
            }
        }
        PooledConnection pooled =  new PooledConnection(conn);
        activeConnections.add(pooled);
        return pooled;
    }

    public void releaseConnection(PooledConnection pooled) {
        if(pooled == null) {
            return;
        }
        if(pooled == threadConnection.get())   {
            int useCount = threadUseCount.get().decrementAndGet();
            //if this connection has been checked out more than once from the current thread, then don't close the connection
            if(useCount > 0) {
                pooled.release();
                return;
            }
            threadUseCount.remove();
            threadConnection.remove();
        }
        // Rolling back first means any uncommitted work is discarded before the connection is
        // reused or closed.
        pooled.rollback();
        if(pooled.isReusable()) {
            synchronized (idleConnections) {
                idleConnections.add(pooled.getConnection());
            }
        }
        else {
            openConnectionCount.decrementAndGet();
            try {
                pooled.getConnection().close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        activeConnections.remove(pooled);
    }

    public void closeAll() throws SQLException {
        for (PooledConnection connection : new ArrayList<PooledConnection>(activeConnections)) {
            connection.close();
        }
        activeConnections.clear();
        idleConnections.clear();
        openConnectionCount.set(0);
        threadConnection.remove();
        threadUseCount.remove();
    }

    public int getNextId(String tableName) throws SQLException {
        return allocateIds(tableName, 1).get(0);
    }
    
    /**
     * Return the next n available ids for this table.
     *
     * @param tableName     the table to allocate ids for
     * @param n             the number of the ids to allocate
     * @return a contiguous List of available ids
     * @throws SQLException upon database error
     */
    List<Integer> allocateIds(final String tableName, final int n) throws SQLException {
        // The id allocation below depends on these isolation levels to keep concurrent increments
        // of next_table_id consistent.
        if(vendor != DatabaseVendor.MYSQL) {
            assert vendor.transactionIsolationLevel ==  Connection.TRANSACTION_READ_COMMITTED;
        }
        else {
            assert vendor.transactionIsolationLevel ==  Connection.TRANSACTION_SERIALIZABLE;
        }


        List<Exception> exceptions = new ArrayList<Exception>();
        for (int i = 0; i < 3; i++) {
            PooledConnection pooled = null;
            try {
                // waitForFree is false, so allocation can go past maxConnections rather than wait.
                // Taking a fresh connection instead of the thread's own gives it a separate
                // transaction.
                pooled = openConnection(false);
                pooled.begin();
                // n is joined into the SQL as an int; the table name is bound as a parameter.
                PreparedStatementWrapper statement = pooled.prepare("UPDATE next_table_id SET next_id = next_id + " + n + " WHERE table_name = ?");
                statement.setObject(1, tableName);
                final int nextId;
                int updateCount = statement.executeUpdate();
                // With no counter row for the table yet, the first allocation starts from the
                // highest existing id, or from 0 if the table has no id column. For example, with
                // max id 10 and n = 3 the stored next_id is 13.
                if(updateCount  == 0) {
                    int maxId = 0;
                    ResultSet rs = pooled.prepare("SELECT * FROM " + tableName).executeQuery();
                    ResultSetMetaData metaData = rs.getMetaData();
                    int columnCount = metaData.getColumnCount();
                    for(int col = 1; col <= columnCount; col++) {
                        if(metaData.getColumnName(col).equals("id")) {
                            ResultSet result = pooled.prepare("SELECT Max(id) FROM "+tableName).executeQuery();
                            if(result.next()) {
                                maxId = result.getInt(1);
                            }
                            result.close();
                            break;
                        }
                    }
                    rs.close();
                    nextId = maxId + n;
                    PreparedStatementWrapper insertStatement = pooled.prepare("INSERT INTO next_table_id VALUES(?,?)");
                    insertStatement.setObject(1, tableName);
                    insertStatement.setObject(2, Integer.valueOf(nextId));
                    insertStatement.executeUpdate();
                    pooled.commit();
                }
                else {
                    PreparedStatementWrapper s2 = pooled.prepare("SELECT next_id FROM next_table_id WHERE table_name = ?");
                    s2.setObject(1, tableName);
                    ResultSet r2 = s2.executeQuery();
                    if (!r2.next()) {
                        r2.close();
                        throw new SQLException("Updated next id for table " + tableName + ", but entry now missing from " +
                                "next_table_id");
                    }
                    nextId = r2.getInt("next_id");
                    r2.close();
                    pooled.commit();

                }
                return new AbstractList<Integer>() {
                    // next_id holds the last id allocated, so the range runs from next_id-n+1 to
                    // next_id; for example, next_id 13 and n 3 give ids 11, 12, 13.
                    private final int first = nextId - n + 1;
                    public Integer get(int index) {
                        if(index>=0 && index < size()) {
                            return first+index;
                        }
                        throw new IndexOutOfBoundsException("Index: "+index+",Size: "+size());
                    }

                    public int size() {
                        return n;
                    }
                };
            }
            catch(SQLException e) {
                exceptions.add(e);
            }
            finally {
                // This runs on every attempt, including the successful return and when pooled is
                // null, because releaseConnection ignores null.
                releaseConnection(pooled);
            }
        }
        StringBuilder builder = new StringBuilder();
        // There are always 3 attempts, and each failure's message is listed in the final
        // exception.
        builder.append("Could not obtain the next id for ").append(tableName).append(" after ").append(3).append(" attempts; It is likely that the connection was lost\n");
        builder.append("The problems we ran into were: ");
        int i = 1;
        for(Exception e : exceptions) {
            builder.append("\nAttempt ").append(i++).append(": ");
            builder.append(e.getMessage());
        }
        throw new SQLException(builder.toString());
    }

    public DatabaseVendor getVendor() {
        return vendor;
    }
}
