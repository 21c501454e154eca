/*
 * Hands out JDBC connections for one URL, reusing idle connections and opening no new connection
 * for waiting callers once five are counted. A thread's first getConnection binds a connection to
 * that thread. Nested calls on the same thread get the same ManagedConnection and raise a depth
 * count, and each needs a matching releaseConnection. The final release closes tracked statements
 * and rolls back any open transaction, then returns the raw connection to the idle list, or closes
 * it if the rollback failed. allocateIds reserves row ids from the next_table_id table on its own
 * unbound connection.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.Utils;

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

class ConnectionPool {
    private DatabaseUser config;
    private String url;
    private Driver driver;
    private Properties connectionProperties = new Properties();
    /**
     * Only waiting callers are held back by this limit: openConnection(false) connects even when
     * five are already counted.
     */
    private final int MAX_OPEN_CONNECTIONS = 5;
    /**
     * Guarded by locking the list itself, because releaseConnection adds to it without taking the
     * pool lock.
     */
    private final List<Connection> idleConnections = new LinkedList<Connection>();
    private AtomicInteger openConnectionCount = new AtomicInteger(0);
    private final Set<ManagedConnection> activeConnections = new HashSet<ManagedConnection>();
    /**
     * threadDepth counts this thread's unreleased getConnection calls, and both thread locals are
     * cleared together when that count reaches zero.
     */
    private final ThreadLocal<ManagedConnection> threadConnection = new ThreadLocal<ManagedConnection>();
    private final ThreadLocal<AtomicInteger> threadDepth = new ThreadLocal<AtomicInteger>();
    private DatabaseVendor vendor;

    public ConnectionPool(DatabaseUser config, DatabaseVendor vendor, String url, Driver driver) {
        this.config = config;
        this.url = url;
        this.vendor = vendor;
        this.driver = driver;
        connectionProperties.put("user", config.getUsername());
        connectionProperties.put("password", config.getDisplayName());
    }

    /**
     * Each call pushes a resource mark, so the matching release closes only the statements and
     * result sets opened since this call.
     */
    synchronized ManagedConnection getConnection() throws CouldNotObtainConnectionException {
        ManagedConnection connection = threadConnection.get();

        if(connection == null) {
            try {
                connection = openConnection(true);
            } catch (SQLException e) {
                throw new CouldNotObtainConnectionException(e);
            }
            // driver.connect returns null when the driver does not accept the URL.
            if(connection == null) {
                throw new CouldNotObtainConnectionException("The driver you specified is not suitable for connecting to " + url);
            }
            threadConnection.set(connection);
            threadDepth.set(new AtomicInteger(1));
        }else {
            threadDepth.get().incrementAndGet();
        }

        connection.markResources();        

        return connection;
    }

    /**
     * Loops until it has an open connection. Idle ones come first, and a closed idle one is
     * uncounted and skipped. Otherwise a new one is opened, unless five are counted and
     * waitForFreeSlot is set, in which case it sleeps 200 ms and retries. releaseConnection does
     * not take the pool lock, so another thread can free a connection during the sleep.
     */
    private synchronized ManagedConnection openConnection(boolean waitForFreeSlot) throws SQLException{
        if(!Program.isRunningFromADistribution()) {
            Utils.assertIsNotDispatchThread();
        }
        Connection returned = null;

        while(returned == null) {
            synchronized (idleConnections) {
                if(!idleConnections.isEmpty()) {
                    returned = idleConnections.remove(0);
                    assert returned != null;
                }
            }

            if(returned != null) {
                if(returned.isClosed()) {
                    openConnectionCount.decrementAndGet();
                    returned = null;
                }
            }else if(openConnectionCount.get() >= MAX_OPEN_CONNECTIONS && waitForFreeSlot) {
                ThreadUtilities.sleep(200);    //wait for a connection to be freed up
            }else {
                returned = driver.connect(url, connectionProperties);
                if(returned == null) {
                    return null;
                }
                // Isolation is set before the count is raised, so a failure here closes the new
                // connection without inflating openConnectionCount.
                try {
                    returned.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                }catch(SQLException e) {
                    returned.close();
                    throw e;
                }
                openConnectionCount.incrementAndGet();
            }
        }

        ManagedConnection managed = new ManagedConnection(returned);
        activeConnections.add(managed);
        return managed;
    }

    /**
     * A nested release only closes resources back to the latest mark. The final release, or any
     * release of an unbound connection such as one from allocateIds, closes all tracked resources
     * and then either reuses or closes the connection. Null is ignored, so a finally block can
     * release even when opening failed.
     */
    public void releaseConnection(ManagedConnection managedConnection) {
        if(managedConnection == null) {
            return;
        }

        if(managedConnection == threadConnection.get()) {
            if(threadDepth.get().decrementAndGet() > 0) {
                managedConnection.releaseResources();
                return;
            }else {
                threadDepth.remove();
                threadConnection.remove();
            }
        }

        managedConnection.closeResources();

        // A failed rollback means the connection is closed and uncounted instead of being put back
        // for reuse.
        if (managedConnection.rollbackTransaction()) {
            synchronized (idleConnections) {
                idleConnections.add(managedConnection.getConnection());
            }
        } else {
            openConnectionCount.decrementAndGet();
            try {
                managedConnection.getConnection().close();
            } catch (SQLException e) {
                e.printStackTrace();
            }

        }

        activeConnections.remove(managedConnection);
    }

    DatabaseUser getConfig() {
        return config;
    }

    int getNextId(String tableName) throws SQLException{
        return allocateIds(tableName, 1).get(0);
    }

    /**
     * Reserves numToAllocate consecutive ids in one transaction, with up to three attempts, each
     * on a new unbound connection that does not wait for a free slot. The stored next_id is the
     * highest id handed out: a stored 43 with a request of 3 becomes 46, and the list returned is
     * 44, 45, 46.
     */
    List<Integer> allocateIds(final String tableName, final int numToAllocate) throws SQLException {
        List<Exception> exceptions = new ArrayList<Exception>();
        for(int attempts = 0; attempts < 3; attempts++) {
            int next = -1;
            ManagedConnection connection = null;
            try {

                connection = openConnection(false);

                connection.beginTransaction();

                StatementWrapper statement = connection.prepareStatement("UPDATE next_table_id SET next_id = next_id + " + numToAllocate + " WHERE table_name = ?");
                statement.setParameter(1, tableName);
                int updated = statement.executeUpdate();

                // There is no row for this table yet. The base is the table's largest id, or 0
                // when no column is named exactly id, and base plus numToAllocate is stored. For
                // example, a max id of 40 and a request of 3 stores 43 and returns 41 to 43.
                if(updated == 0) {
                    int maxId = 0;
                    ResultSet select = connection.prepareStatement("SELECT * FROM " + tableName).executeQuery();
                    ResultSetMetaData metaData = select.getMetaData();
                    int count = metaData.getColumnCount();
                    for(int i=1; i<=count; i++) {
                        if(metaData.getColumnName(i).equals("id")) {
                            ResultSet result = connection.prepareStatement("SELECT Max(id) FROM " + tableName).executeQuery();
                            if(result.next()) {
                                maxId = result.getInt(1);
                            }
                            result.close();
                            break;
                        }
                    }
                    select.close();

                    next = maxId + numToAllocate;
                    StatementWrapper insert = connection.prepareStatement("INSERT INTO next_table_id VALUES(?,?)");
                    insert.setParameter(1, tableName);
                    insert.setParameter(2, next);
                    insert.executeUpdate();
                    connection.commitTransaction();
                }else {
                    StatementWrapper select = connection.prepareStatement("SELECT next_id FROM next_table_id WHERE table_name = ?");
                    select.setParameter(1, tableName);
                    ResultSet result = select.executeQuery();

                    if(result.next()) {

                        next = result.getInt("next_id");
                    }else {
                        result.close();
                        throw new SQLException("Updated next id for table " + tableName + ", but entry now missing from " + "next_table_id");
                    }
                    result.close();
                    connection.commitTransaction();
                }

                final int nextId = next;
                // Ids are computed, not stored: get(i) returns firstId + i, and a request of 0
                // gives an empty list.
                return new AbstractList<Integer>() {

                    final int firstId = nextId - numToAllocate + 1;

                    @Override
                    public Integer get(int index) {
                        if(index < 0 || index >= size()) {
                            throw new IndexOutOfBoundsException("Index: " + index + "," + "Size: " + size());
                        }
                        return firstId + index;  
                    }

                    @Override
                    public int size() {
                        return numToAllocate;
                    }

                };
            }catch(SQLException e) {
                // The finally release rolls back an unfinished transaction before the connection
                // is reused or closed, and the loop then tries again.
                exceptions.add(e);
            }finally {
                releaseConnection(connection);
            }
        }
        // Reached only after three failed attempts; the message lists each attempt's error in
        // order.
        StringBuilder exceptionStringBuilder = new StringBuilder();
        exceptionStringBuilder.append("Could not obtain the next id for ")
                .append(tableName)
                .append(" after ")
                .append(3)
                .append(" attempts; It is likely that the connection was lost\n")
                .append("The problems we ran into were: ");
        int c = 1;
        for(Exception e : exceptions) {
            exceptionStringBuilder.append("\nAttempt ").append(c++).append(": ");
            exceptionStringBuilder.append(e.getMessage());
        }
        throw new SQLException(exceptionStringBuilder.toString());
    }

    void releaseFromServer() throws SQLException {
        config.loadUser(this);
    }

    DatabaseVendor getVendor() {
        return vendor;
    }
}
