/*
 * Hands out JDBC connections wrapped in DatabaseConnection objects and reuses idle raw connections
 * from availableConnections. Callers that are willing to wait are limited to maxConnections open
 * at once. Repeated getConnection calls on one thread return the same wrapper and increment a
 * per-thread count, so each call must be paired with releaseConnection; only the last release
 * pools or closes the raw connection. reserveIds gives out unique table ids by bumping a counter
 * row in next_table_id in batches of at least ID_BATCH_SIZE and keeps the surplus in an in-memory
 * queue per table. closeAllConnections aborts every tracked connection, resets the counters and
 * shuts down an embedded HSQL database.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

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
 * A Database Connection pool. This is a thread safe connection factory  that:
 * <ul><li>Keeps track of JDBC connections
 * <li>Allocates JDBCConnections as they are needed
 * <li>Enforces a limit on the number of connects
 * <li>Reuses previously used connects
 * <li>Does all the commercial database specific set up (SQL to execute on connection, passing
 *     in username and password to the properties of the Connection
 */
public class ConnectionPool {

    /**
     * Used for every connect call, searched as plain text by setPropertyIfAbsent, and for HSQL
     * also the source of the served database name and file path.
     */
    private String url;
    private int transactionIsolation;
    private Driver driver;
    private DatabaseVendor vendor;

    /**
     * Built once in the constructor and passed to every pooled connect and to the HSQL shutdown
     * connection.
     */
    private Properties properties = new Properties();


    /**
     * Idle raw connections ready for reuse, guarded by their own monitor rather than the pool's,
     * so releases can add to them while a thread waits inside openConnection.
     */
    private final List<Connection> availableConnections = new LinkedList<Connection>();
    /**
     * Counts raw connections opened and not yet discarded, idle or in use; compared with
     * maxConnections only when openConnection is allowed to wait.
     */
    private AtomicInteger openConnectionCount = new AtomicInteger(0);

    /**
     * Every wrapper handed out by openConnection and not yet released; closeAllConnections aborts
     * these.
     */
    private final Set<DatabaseConnection> activeConnections = Collections.synchronizedSet(new HashSet<DatabaseConnection>());

    final static int DEFAULT_MAX_CONNECTIONS = 5;

    /**
     * We keep track of exactly one DatabaseConnection for each thread that is
     * making use of one (or more) connections to the database, along with how many
     * times that thread has obtained it.
     */
    private final ThreadLocal<DatabaseConnection> currentConnection = new ThreadLocal<DatabaseConnection>();
    /**
     * Number of unmatched getConnection calls this thread has made for its currentConnection; only
     * when it drops to zero does releaseConnection give the connection up.
     */
    private final ThreadLocal<AtomicInteger> threadConnectionCount = new ThreadLocal<AtomicInteger>();

    private final int maxConnections;
    private final String schema;
    /**
     * Minimum number of ids claimed from next_table_id in one database round trip; ids not needed
     * at once wait in nextIdQueues.
     */
    static final int ID_BATCH_SIZE = 25;
    /**
     * Per-table queue of ids already reserved in the database but not yet handed out; the map and
     * each queue are locked separately.
     */
    private final Map<String, Queue<Integer>> nextIdQueues = new HashMap<String, Queue<Integer>>();
    private static final int MAX_ID_ATTEMPTS = 3;

    public ConnectionPool(String username, String password, DatabaseVendor vendor, Integer transactionIsolationLevel, String url, Driver driver, String schema) {
        this(username, password, vendor, transactionIsolationLevel, url, driver, schema, DEFAULT_MAX_CONNECTIONS);
    }

    public ConnectionPool(String username, String password, DatabaseVendor vendor, Integer transactionIsolationLevel, String url, Driver driver, String schema, int maxConnections) {
        this.url = url;
        this.vendor = vendor;
        this.driver = driver;
        // Credentials are added only when non-null and not already written into the URL.
        setPropertyIfAbsent(url, "user", username);
        setPropertyIfAbsent(url, "password", password);
        if(vendor == DatabaseVendor.MYSQL){
                this.setPropertyIfAbsent(url, "cacheServerConfiguration", Boolean.TRUE.toString());
                this.setPropertyIfAbsent(url, "useLocalSessionState", Boolean.TRUE.toString());
                this.setPropertyIfAbsent(url, "rewriteBatchedStatements", Boolean.TRUE.toString());
                this.setPropertyIfAbsent(url, "cachePrepStmts", Boolean.TRUE.toString());
                this.setPropertyIfAbsent(url, "useServerPrepStmts", Boolean.TRUE.toString());
                this.setPropertyIfAbsent(url, "characterEncoding", "UTF-8");
                // 4*1024*1024 gives a chunk size of 4194304 bytes.
                this.setPropertyIfAbsent(url, "blobSendChunkSize", 4*1024*1024+"");
        }
        this.maxConnections = maxConnections;
        this.schema = schema;
        // A null level falls back to READ_COMMITTED, the level reserveIds asserts for every vendor
        // except MySQL.
        this.transactionIsolation = transactionIsolationLevel==null ? Connection.TRANSACTION_READ_COMMITTED : transactionIsolationLevel;
    }

    /**
     * The check is plain text: if the URL contains "user=" anywhere, the username argument is
     * ignored; a null value is never stored.
     */
    private void setPropertyIfAbsent(String userAndPassword, String key, String value) {
        // Properties already given in the URL are not added again
        if(value != null && !userAndPassword.contains(key + "=")){
            properties.put(key, value);
        }
    }

    /**
     * Provides a class loader with which to load the jdbc driver.
     *
     * @param classLoader       classloader to use or null if none is to be used
     * @param driverClassName   the jdbc driver class name
     * @return  a jdbc driver
     * @throws ClassNotFoundException if the given driver classname doesn't exist in the provided class loader
     * @throws InstantiationException if the given driver class has no default constructor or it fails to initialise for some other reason
     * @throws IllegalAccessException if the driver's default constructor otherwise inaccessible
     */
    public static Driver loadDriver(ClassLoader classLoader, String driverClassName) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        // Initialising the class runs its static initialiser, which for JDBC drivers normally
        // registers an instance with DriverManager; that registered instance of exactly this class
        // is preferred, and a new one is created only if none is found.
        Class driverClass = Class.forName(driverClassName, true, classLoader);

        for (Enumeration<Driver> enumeration = DriverManager.getDrivers(); enumeration.hasMoreElements();){
            Driver driver = enumeration.nextElement();
            if (driver.getClass().equals(driverClass)) {
                return driver;
            }
        }
        return (Driver)driverClass.newInstance();
    }

    /**
     * Connects once with just these credentials, not the pool's other properties, and closes at
     * once; failure surfaces as an SQLException, so the method only ever returns true. Pool counts
     * are untouched.
     */
    public boolean testCredentials(String username, String password) throws SQLException {
        Properties props = new Properties();
        props.put("user", username);
        props.put("password", password);
        driver.connect(url, props).close();
        return true;
    }

    /**
     * The first call on a thread opens a connection, waiting if the pool is full, and makes it the
     * thread's current one; later calls return that same wrapper and bump the count.
     */
    public DatabaseConnection getConnection() throws CouldNotObtainConnectionException {
        DatabaseConnection connection = currentConnection.get();

        if(connection == null){
            try {
                connection = openConnection(true);
            } catch (SQLException e) {
                throw new CouldNotObtainConnectionException(e);
            }
            // A JDBC driver's connect returns null when it does not accept the URL, which is the
            // only way openConnection yields null.
            if(connection == null){
                throw new CouldNotObtainConnectionException("The driver you specified is not suitable for connecting to " + url);
            }
            currentConnection.set(connection);
            threadConnectionCount.set(new AtomicInteger(1));
        }else{
            threadConnectionCount.get().incrementAndGet();
        }

        // Called on every acquisition, nested ones included.
        connection.markInUse();

        return connection;
    }

   static boolean isDevelopmentMode() {
       return false;
   }

   /**
    * The pool lock is held while taking, opening or waiting, so only one thread at a time can do
    * this. Releases lock only availableConnections, so connections freed by other threads still
    * reach a waiting thread. Passing false ignores the limit, as reserveIds does.
    */
   private synchronized DatabaseConnection openConnection(boolean waitIfNeeded) throws SQLException {
       if (isDevelopmentMode()  && !com.nordedex.geneious.common.f.a()) {
           com.nordedex.utilities.ae.b();
       }
       Connection connection = null;
       // Loops until it has a connection. It prefers an idle one, and a closed idle one is dropped
       // from the count. Otherwise it opens a new one while under the limit, or sleeps 200 ms and
       // retries; for example, with 5 allowed, 5 open and none idle, it waits for a release.
       while(connection == null){
           synchronized (availableConnections) {
               for (int i = 0; i < 1; i++) {
                   if (!availableConnections.isEmpty()) {
                       connection = availableConnections.remove(0);
                       assert (connection != null);
                       break;
                   }
               }
            }
            if(connection != null){
                if(connection.isClosed()){
                    openConnectionCount.decrementAndGet();
                    connection = null;
                }
            }else{
                if (openConnectionCount.get() < maxConnections || !waitIfNeeded) {
                    connection = driver.connect(url, properties);
                    if (connection == null) {
                        return null;    //driver is not suitable
                    }

                    // Isolation, and for Oracle a non-blank session schema, are set before the
                    // connection is counted; if either fails, the raw connection is closed, the
                    // count stays unchanged and the error propagates.
                    try {
                        connection.setTransactionIsolation(transactionIsolation);
                        if (vendor == DatabaseVendor.ORACLE && schema != null && schema.trim().length() > 0) {
                            PreparedStatement schemaStatement = connection.prepareStatement("ALTER SESSION SET CURRENT_SCHEMA="+this.schema);
                            schemaStatement.executeUpdate();
                            schemaStatement.close();
                        }
                    } catch (SQLException e) {
                        connection.close();
                        throw e;
                    }
                    openConnectionCount.incrementAndGet();
                } else {
                    ThreadUtilities.sleep(200);
                }
            }
        }
        // A fresh wrapper is made even for a reused raw connection, and it is tracked until
        // released.
        DatabaseConnection dbConnection = new DatabaseConnection(connection, vendor);
        activeConnections.add(dbConnection);

        return dbConnection;
    }

    /**
     * Null or already-closed wrappers are ignored. For the thread's current connection, every
     * release but the one matching the first getConnection only calls exitNested. Any other
     * wrapper, such as those reserveIds opens directly, is released at once.
     */
    public void releaseConnection(DatabaseConnection databaseConnection) {
        if (databaseConnection == null || databaseConnection.isClosed()) {
            return;
        }
        DatabaseConnection current = currentConnection.get();

        boolean reallyClose = true;
        if(databaseConnection == current){
            if(threadConnectionCount.get().decrementAndGet() <= 0){
                threadConnectionCount.remove();
                currentConnection.remove();
            }else{
                reallyClose = false;
                databaseConnection.exitNested();
            }
        }

        if(reallyClose){
            // The transaction is ended before the raw connection is pooled, so the next user does
            // not inherit it. Non-reusable connections are closed and uncounted instead, and a
            // close failure is printed rather than thrown.
            databaseConnection.endTransaction();
             if(databaseConnection.isReusable()){
                synchronized (availableConnections) {
                    availableConnections.add(databaseConnection.getConnection());
                }
            } else{
                openConnectionCount.decrementAndGet();
                try {
                    databaseConnection.getConnection().close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            activeConnections.remove(databaseConnection);
        }
    }

    public void closeAllConnections() throws SQLException {
        // Iterating over a snapshot keeps the loop unaffected if the set changes during aborts;
        // the thread-local state cleared below is only the calling thread's.
        List<DatabaseConnection> copys = new ArrayList<DatabaseConnection>(activeConnections);
        for (DatabaseConnection copy : copys) {
            copy.abort();
        }

        activeConnections.clear();

        synchronized (availableConnections) {
            availableConnections.clear();
        }

        openConnectionCount.set(0);
        currentConnection.remove();
        threadConnectionCount.remove();

        if (vendor == DatabaseVendor.HSQL) {
            // HSQL needs one more connection just to issue SHUTDOWN.
            Connection shutdownConnection = driver.connect(url, properties);

            shutdownConnection.createStatement().executeUpdate("SHUTDOWN");
            shutdownConnection.close();
        }
    }

    /**
     * Fetches the next available id for a table
     * @param table the table you are on about
     * @return the next available id
     * @throws SQLException if it all goes horribly wrong
     */
    public int getNextId(String table) throws SQLException {
        // A one-element reservation, which may be served from the queue without touching the
        // database.
        return reserveIds(table, 1).get(0);
    }

    /**
     * Reserve a list of unique ids for a table
     *
     * @param table    the table the id is for
     * @param howMany  how many ids are required (use size of the list you are saving)
     * @return a list of unique Ids
     * @throws SQLException if something went wrong
     */
    List<Integer> reserveIds(String table, int howMany) throws SQLException {
        // Queued ids are used first, then a new batch is reserved; the lock on a table's queue is
        // held through the database work, so calls for the same table run one at a time while
        // other tables proceed.
        assert (vendor == DatabaseVendor.MYSQL || transactionIsolation == Connection.TRANSACTION_READ_COMMITTED);
        List<Exception> exceptions = new ArrayList<Exception>();
        List<Integer> ids = new ArrayList<Integer>();

        Queue<Integer> nextIds;
        synchronized (nextIdQueues){
             nextIds = nextIdQueues.get(table);
            if (nextIds == null) { //we haven't yet created any ids for this table
                nextIds = new LinkedList<Integer>();
                nextIdQueues.put(table, nextIds);
            }
        }
        synchronized (nextIds) {
            if(nextIds != null && !nextIds.isEmpty()){
                Integer next;
                // Takes queued ids until the queue is empty or howMany are collected.
                do {                    
                    next = nextIds.remove();
                    if (next != null) {
                        ids.add(next);
                    }
                } while (!nextIds.isEmpty() && ids.size() < howMany && next != null);
            }

            final int idsRequired = howMany - ids.size();
            if (idsRequired == 0) {
                return ids;
            }
            int attemptNumber = 0;
            // At least 25 ids are reserved per round trip; a larger request reserves exactly its
            // size, e.g. 40 needed reserves 40.
            int reservationSize = Math.max(ConnectionPool.ID_BATCH_SIZE, idsRequired);

            // Up to three attempts, each on its own connection opened outside the limit and
            // released in finally; an SQLException is recorded and the next attempt starts.
            while (attemptNumber++ < MAX_ID_ATTEMPTS) {
                DatabaseConnection connection = null;
                try {
                    connection = openConnection(false);
                    connection.beginTransaction();
                    int nextIdMax;

                    //lock table/row we are updating
                     String sql = "UPDATE next_table_id SET next_id = next_id + " + reservationSize + " WHERE table_name = ?";
                    StatementBatch statement = connection.prepareStatement(sql);
                    statement.setParameter(1, table);

                    // The UPDATE both bumps and locks the counter row, and returns 0 when the
                    // table has no row yet.
                    int update = statement.executeUpdate();

                    // No counter row: seed it from the largest existing id if the table has an
                    // "id" column, else from 0. For example, with Max(id) 40 and 25 reserved, 65
                    // is stored and ids 41 to 65 are taken; an empty table gives a NULL max, read
                    // by getInt as 0.
                    if (update == 0) {

                        nextIdMax = 0;

                        // This query is run only for its column metadata; no rows are read.
                        sql = "SELECT * FROM " + table;
                        StatementBatch createForMetadata = connection.prepareStatement(sql);
                        ResultSet fakeData = createForMetadata.executeQuery();
                        ResultSetMetaData metadata = fakeData.getMetaData();
                        int columnCount = metadata.getColumnCount();
                        boolean hasIdColumn = false;
                        COLUMNS:
                        for (int i = 1; i <= columnCount; i++) {

                            // The match is exact and case-sensitive on "id".
                            if(metadata.getColumnName(i).equals("id")){
                                hasIdColumn = true;
                                break COLUMNS;
                            }
                        }
                        if(hasIdColumn){
                            sql = "SELECT Max(id) FROM " + table;
                            StatementBatch selectId = connection.prepareStatement(sql);
                            ResultSet nextIdResul = selectId.executeQuery();
                            if (nextIdResul.next()) {
                                nextIdMax = nextIdResul.getInt(1);
                            }
                            nextIdResul.close();
                        }

                        fakeData.close();

                        nextIdMax += reservationSize;

                        StatementBatch insert = connection.prepareStatement("INSERT INTO next_table_id VALUES(?,?)");
                        insert.setParameter(1, table);
                        insert.setParameter(2, nextIdMax);

                        insert.executeUpdate();

                        connection.commit();
                    }else {
                        //we know what the nextId is, but we need to create our reservation.
                        sql = "SELECT next_id FROM next_table_id WHERE table_name = ?";
                        statement = connection.prepareStatement(sql);
                        statement.setParameter(1, table);

                        ResultSet versionSet = statement.executeQuery();
                        if (!versionSet.next()) {
                            versionSet.close();
                            throw new SQLException("Updated next id for table " + table + ", but entry now missing from " + "next_table_id");
                        }

                        nextIdMax = versionSet.getInt("next_id");
                        versionSet.close();
                        connection.commit();
                    }

                    // lastId is actually the first id of the batch: 125 - 25 + 1 = 101. For 3 ids
                    // wanted and an empty queue, 101 to 103 go to the caller and 104 to 125 are
                    // queued.
                    int lastId = nextIdMax - reservationSize + 1;

                    for(int i=0;i<reservationSize;i++) {
                        int next = lastId + i;

                        if(i < idsRequired) {
                            ids.add(next);
                        } else {
                            nextIds.add(next);
                        }
                    }

                    return ids;

                } catch (SQLException e) {
                    exceptions.add(e);
                } finally {
                    releaseConnection(connection);
                }
            }
        }
        // Reached only when all three attempts failed; the message lists each attempt's error in
        // order.
        StringBuilder errorMsg = new StringBuilder();
        errorMsg.append("Could not obtain the next id for ").append(table).append(" after ").append(MAX_ID_ATTEMPTS).append(" attempts; It is likely that the connection was lost\n");
        errorMsg.append("The problems we ran into were: ");
        int attemptCount = 1;
        for (Exception e : exceptions) {
            errorMsg.append("\nAttempt ").append(attemptCount++).append(": ");
            errorMsg.append(e.getMessage());
        }
        throw new SQLException(errorMsg.toString());
    }

    /**
     * Uses getConnection, so it shares the calling thread's current connection. The HSQL form
     * reads from the metadata table and needs at least one row there; the result is milliseconds
     * since the epoch.
     */
    public long getServerTime() throws SQLException {
        DatabaseConnection connection = null;
        try{
            connection = getConnection();
            String sql;
            if(vendor == DatabaseVendor.ORACLE) {
                sql = "SELECT CURRENT_TIMESTAMP FROM DUAL";
            } else if (vendor == DatabaseVendor.HSQL || vendor == DatabaseVendor.HSQL_REMOTE) {
                sql = "SELECT CURRENT_TIMESTAMP FROM metadata LIMIT 1";
            } else {
                sql = "SELECT CURRENT_TIMESTAMP";
            }
            ResultSet set = connection.executeQuery(sql);
            set.next();
            return set.getTimestamp(1).getTime();
        }finally{
            releaseConnection(connection);
        }
    }

    public DatabaseVendor getVendor() {
        return vendor;
    }

    public boolean isMicrosoftDriver() {
        // Decided purely by the driver class name's prefix.
        return driver.getClass().getName().startsWith("com.microsoft");
    }

    /**
     * Initializes Hsql in server mode.
     *
     * @param connection connection to database
     * @return error if starting server fails, null if successful
     */
    String initializeHsqlServer(DatabaseConnection connection) {
        // Switches the open database to MVCC, turns file logging off and defragments it, then
        // starts an in-process HSQL server serving the same file database. A failure message is
        // returned instead of thrown, and null means success.
        try {
            connection.executeQuery("SET DATABASE TRANSACTION CONTROL MVCC");
            connection.executeQuery("SET FILES LOG FALSE");
            connection.executeQuery("CHECKPOINT DEFRAG");
        } catch (SQLException e) {
            return "Failed to initialize database: " + e.getMessage();
        }
        try {
            // The served name is the text after the last '/', e.g. ".../data/mydb" gives "mydb";
            // the file path is the URL with the HSQL prefix removed.
            String databaseName = this.url.substring(this.url.lastIndexOf("/") + 1);
            HsqlProperties props = new HsqlProperties();
            String fileUrl = url.replace(DatabaseVendor.HSQL.defaultPrefix, "");
            props.setProperty("server.database.0", "file:" + fileUrl);
            props.setProperty("server.dbname.0", databaseName);
            Server server = new Server();
            server.setProperties(props);
            PrintWriter writer = new PrintWriter(System.out);
            server.setLogWriter(writer);
            server.setErrWriter(new PrintWriter(System.err));
            server.start();
            server.checkRunning(true);
        } catch (IOException e) {
            return "Failed to start database server: " + e.getMessage();
        } catch (ServerAcl.AclFormatException e) {
            return "Failed to start database server: " + e.getMessage();
        }
        return null;
    }
}
