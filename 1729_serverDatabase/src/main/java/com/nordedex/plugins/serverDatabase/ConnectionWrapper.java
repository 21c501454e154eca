/*
 * Wraps one JDBC connection so callers can prepare statements whose IN lists exceed the vendor's
 * parameter limit, track and close statements and result sets in nested scopes, and run
 * transactions. splitQuery rewrites an oversized list into several statements, and
 * prepareStatement prepares each one and records it in the shared ConnectionResources. A fair
 * read/write lock lets updates run together under the read lock, while close, acquire and release
 * take the write lock. acquire and release must be paired: each release closes what was opened
 * since its matching acquire and, unless that acquire was made inside a transaction, calls
 * rollback.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.talkback.client.TalkbackLogger;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ConnectionWrapper {
    
    /**
     * Set once by close. After that checkOpen throws and acquireWriteLock returns null, so close,
     * acquire and release do nothing.
     */
    private final AtomicBoolean isClosed = new AtomicBoolean(false);
    /**
     * Fair lock: executeUpdate holds the read lock, while close, acquire and release take the
     * write lock, so they wait for running updates to finish.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock(true);
    private final Connection connection;
    private final DatabaseVendor databaseVendor;
    private final ConnectionResources connectionResources;
    /**
     * True between beginTransaction and the commit or rollback that ends it; it is also the
     * monitor rollback and endTransaction synchronize on.
     */
    private final AtomicBoolean inTransaction = new AtomicBoolean(false);
    private int maxParameters;

    public ConnectionWrapper(Connection connection, DatabaseVendor databaseVendor) {
        this.connection = connection;
        this.databaseVendor = databaseVendor;
        this.connectionResources = new ConnectionResources();
        // With no vendor the limit is Integer.MAX_VALUE, so findListsToSplit finds nothing and
        // every query stays a single statement.
        maxParameters = databaseVendor == null ? Integer.MAX_VALUE : databaseVendor.maximumNumberOfParametersPerQuery;
    }

    private QueryBatch splitQuery(String query, MethodForDealingWithListsTooLarge method) {
        long start = Logs.start();
        try {
            return splitQuery(query, maxParameters, method);
        }
        finally {
            Logs.duration(start, 100, "splitting queries");
        }
    }
    
    /**
     * Example with maxParameters 4: "SELECT * FROM t WHERE a=? AND id IN (?,?,?,?,?)" has six
     * placeholders, and the list of five exceeds the 4 - 1 = 3 slots left beside the other one, so
     * it is split; pre keeps that one placeholder and the list items go to ListSplitter with a
     * limit of 4 - 1 = 3.
     */
    static QueryBatch splitQuery(String query, int maxParameters, MethodForDealingWithListsTooLarge method) {
        List<ListParameter> parameters = findListsToSplit(query, maxParameters);

        final int lastParameterIndex = query.lastIndexOf('?');
        final int parameterCount = CharSequenceUtilities.count('?', query);
        // Split only when exactly one list needs it and the list reaches past the query's last
        // '?', so post holds no placeholders and the generated statements differ only in the list.
        boolean onlyOneListParameterAndItHoldsTheLastParameter = parameters.size() == 1 && parameters.get(0).range.getToExclusive() >= lastParameterIndex;
        // Only a single too-long list that contains the query's last parameter gets split
        if(!onlyOneListParameterAndItHoldsTheLastParameter) { 
            // Returned as one statement, with the full placeholder count as offset and the limit
            // as total.
            return new QueryBatch(Collections.singletonList(query), parameterCount, maxParameters);
        }

        QueryBatch queries;
        Interval interval = parameters.get(0).range;
        String pre = query.substring(0, interval.getFrom());
        // inside is the text from just after the opening parenthesis, i.e. the comma-separated
        // placeholders that are split into items below.
        String inside = query.substring(interval.getFrom()+1, interval.getToInclusive());
        String post = interval.getToExclusive() < query.length() ? query.substring(interval.getToExclusive()) : "";
        int preQueryParameterCount = CharSequenceUtilities.count('?', pre);

        // Each chunk may use only what the limit leaves after pre's placeholders; post has none,
        // as checked above.
        ListSplitter<String> splitter = new ListSplitter<>(Arrays.asList(inside.split(",")), maxParameters - preQueryParameterCount);
        // offset is the number of leading placeholders every statement shares, and total is that
        // plus one chunk's size.
        queries = new QueryBatch(preQueryParameterCount, preQueryParameterCount + splitter.getChunkSize());
        if(method == MethodForDealingWithListsTooLarge.MULTIPLE_STATEMENTS) {
            while(splitter.hasNext()) {
                // One statement per chunk, each used once.
                queries.addStatement(pre + "(" + StringUtilities.join(",", splitter.nextChunk()) + ")" + post, 1);
            }
        }
        else if(method == MethodForDealingWithListsTooLarge.SINGLE_STATEMENT_IF_POSSIBLE) {
            // Full chunks hold the same number of placeholders and so yield identical SQL, so one
            // statement built from the first chunk is repeated for every full chunk, and an uneven
            // last chunk gets its own statement. E.g. 7 items in chunks of 3 give repeat 2 plus
            // one statement for the last item.
            int repeat = splitter.isEvenlySplit() ? splitter.getChunkCount() : splitter.getChunkCount() - 1;
            if(splitter.hasNext()) {
                queries.addStatement(pre + "(" + StringUtilities.join(",", splitter.nextChunk()) + ")" + post, repeat);
            }
            if(!splitter.isEvenlySplit()) {
                List<String> last = null;
                // Skips the remaining full chunks, already covered by repeat, to reach the shorter
                // last one.
                while(splitter.hasNext()) {
                    last = splitter.nextChunk();
                }
                queries.addStatement(pre + "(" + StringUtilities.join(",", last) + ")" + post, 1);
            }
        }
        else {
            throw new IllegalArgumentException("Unsupported method");
        }
        return queries;
    }

    /**
     * Result of splitQuery: each SQL text with the number of times it is used, plus the offset and
     * total passed on to BatchedStatement.
     */
    static class QueryBatch {
        List<BatchStatement> statements = new ArrayList<BatchStatement>();
        int offset;
        int total;
        
        private QueryBatch(List<String> singleStatement, int offset, int total) {
            for (String s : singleStatement) {
                addStatement(s, 1);    
            }
            this.offset = offset;
            this.total = total;
        }
        
        private QueryBatch(int offset, int total) {
            this.offset = offset;
            this.total = total;
        }

        private void addStatement(String sql, int repeat) {
            statements.add(new BatchStatement(sql, repeat));
        }
    }
    
    static class BatchStatement {
        String sql;
        int repeat;

        BatchStatement(String sql, int repeat) {
            this.sql = sql;
            this.repeat = repeat;
        }
    }

    /**
     * Returns the "(? ... ?)" lists too long to fit beside the query's other placeholders, or an
     * empty list when the whole query fits the limit. A list qualifies when its size exceeds the
     * limit minus the placeholders outside it, e.g. limit 4, six placeholders, a list of five: 5 >
     * 4 - 1.
     */
    private static List<ListParameter> findListsToSplit(String query, int maxParameters) {
        int parameterCount = CharSequenceUtilities.count('?', query);
        if(parameterCount <= maxParameters) {
            return Collections.emptyList();
        }

        List<ListParameter> toSplit = new ArrayList<ListParameter>();
        int listStart = query.toUpperCase().indexOf("(?");
        // Searching from listStart pairs each opening "(?" with the next closing "?)".
        int listEnd = query.toUpperCase().indexOf("?)", listStart);
        while(listStart != -1 && listEnd != -1) {
            int listLength = CharSequenceUtilities.count('?', query.substring(listStart, listEnd+2));
            if(listLength > maxParameters - (parameterCount - listLength)) {
                // The interval runs from the list's '(' to just past its ')'.
                toSplit.add(new ListParameter(new Interval(listStart, listEnd+2), listLength));
            }
            
            // Continues after the current list's end to find the next one.
            listStart = query.toUpperCase().indexOf("(?", listEnd);
            listEnd = query.toUpperCase().indexOf("?)", listStart);
        }
        return toSplit;
    }

    private static class ListParameter {
        private Interval range;
        private int count;

        private ListParameter(Interval range, int count) {
            this.range = range;
            this.count = count;
        }
    }
    
    /**
     * How splitQuery handles an oversized list: a separate statement per chunk, or one statement
     * reused for all equal-size chunks plus one for any remainder.
     */
    enum MethodForDealingWithListsTooLarge {
        MULTIPLE_STATEMENTS,
        SINGLE_STATEMENT_IF_POSSIBLE,
    }

    /**
     * Notified when the current transaction ends through commit or rollback; listeners are dropped
     * afterwards.
     */
    public interface TransactionListener {
        void transactionFinished();
    }

    /**
     * The shorter overloads default to forward-only, read-only result sets and
     * SINGLE_STATEMENT_IF_POSSIBLE.
     */
    public BatchedStatement prepareStatement(String query) throws SQLException {
        return prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, MethodForDealingWithListsTooLarge.SINGLE_STATEMENT_IF_POSSIBLE);
    }
    
    public BatchedStatement prepareStatement(String query, MethodForDealingWithListsTooLarge method) throws SQLException {
        return prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, method);
    }

    public BatchedStatement prepareStatement(String query, int resultSetType, int resultSetConcurrency) throws SQLException {
        return prepareStatement(query, resultSetType, resultSetConcurrency, MethodForDealingWithListsTooLarge.SINGLE_STATEMENT_IF_POSSIBLE);
    }

    public BatchedStatement prepareStatement(String query, int resultSetType, int resultSetConcurrency, MethodForDealingWithListsTooLarge method) throws SQLException {
        checkOpen();
        QueryBatch batch = splitQuery(query, method);
        
        List<Integer> parameterCounts = new ArrayList<Integer>();
        List<PreparedStatement> statements = new ArrayList<PreparedStatement>();
        for (BatchStatement batchStatement : batch.statements) {
            // Each distinct SQL text is prepared and tracked once, but the statement is added
            // repeat times so every use has its own slot and parameter count.
            PreparedStatement statement = connection.prepareStatement(batchStatement.sql, resultSetType, resultSetConcurrency);
            if(databaseVendor != DatabaseVendor.POSTGRESQL) {
                // A 15-minute timeout is set for every vendor except PostgreSQL.
                statement.setQueryTimeout(15 * 60 /*15mins*/);
            }
            int parameterCount = CharSequenceUtilities.count('?', batchStatement.sql);
            // Tracking lets release and releaseAll close it, and it counts toward the 20-statement
            // check in non-release builds.
            connectionResources.trackStatement(statement);
            for (int i = 0; i < batchStatement.repeat; i++) {
                statements.add(statement);
                parameterCounts.add(Integer.valueOf(parameterCount));
            }
        }
        return new BatchedStatement(this, statements, parameterCounts, batch.offset, batch.total, method);
    }

    public ResultSet executeQuery(String query) throws SQLException {
        checkOpen();
        // Both the statement and the result set are tracked, so they stay open until release or
        // releaseAll closes them.
        Statement statement = connection.createStatement();
        connectionResources.trackStatement(statement);
        ResultSet resultSet = statement.executeQuery(query);
        connectionResources.trackResultSet(resultSet);
        return new TrackedResultSet(this, resultSet);
    }
    
    void checkOpen() throws SQLException {
        // The thread check runs only when enabled and outside release builds.
        if(Environment.isThreadCheckingEnabled() && !BuildInfo.isRelease()) {
            Utils.checkThread();
        }
        if(isClosed.get()) {
            throw new SQLException("Connection is closed");
        }
    }
    
    boolean isClosed() {
        return isClosed.get();
    }

    public int executeUpdate(String sql) throws SQLException {
        checkOpen();
        // The read lock lets several updates run at once but keeps close, acquire and release
        // waiting until this one finishes.
        Lock lock = getReadLock();
        lock.lock();
        Statement statement = connection.createStatement();
        try {
            return statement.executeUpdate(sql);
        } finally {
            // Closed here rather than tracked, since no result set outlives the call.
            statement.close();
            lock.unlock();
        }
    }

    Lock getReadLock() {
        return lock.readLock();
    }

    /**
     * Polls tryLock once a second instead of blocking, and returns null if the connection is
     * closed before or while waiting; callers treat null as nothing to do.
     */
    Lock acquireWriteLock() {
        if(isClosed.get()) {
            return null;
        }
        Lock lock = this.lock.writeLock();
        while(
                !lock.tryLock()) {
            ThreadUtilities.sleep(1000);
            if(isClosed.get()) {
                return null;
            }
        }
        return lock;
    }

    public void close() throws SQLException {
        Lock lock = acquireWriteLock();
        if(lock == null) {
            return;
        }
        try {
            // Only the first caller to set the flag does the closing work.
            if(isClosed.getAndSet(true)) {
                return;
            }
            synchronized(connectionResources) {
                for(Statement statement : connectionResources.statements) {
                    try {
                        // Cancels any statement still running before the rollback and close.
                        statement.cancel();
                    }
                    catch(SQLRecoverableException e){//driver may throw this exception if the connection was interrupted ignore it since we are trying to close it
                        if(e.getMessage().contains("Closed Connection")) {
                            // If the driver reports the connection already closed, close stops
                            // here without rollback or releasing resources; other recoverable
                            // errors are ignored and cancelling continues.
                            return;
                        }
                    }
                }
            }
            // Rolling back first discards unfinished work and runs transaction listeners before
            // resources and the connection are closed.
            rollback();
            releaseAllResources();
            try {
                if(connection != null) {
                    connection.close();
                }
            }
            catch (NullPointerException e) {
                StackTraceElement[] stackTrace = e.getStackTrace();
                // A NullPointerException thrown from inside the jTDS driver while closing is
                // logged and ignored; one from anywhere else is rethrown.
                if(stackTrace != null && stackTrace.length > 1 && stackTrace[0] != null && stackTrace[0].getClassName().startsWith("net.sourceforge.jtds.jdbc")) {
                    TalkbackLogger.logMessage("NullPointerException at " + stackTrace[0].toString());
                    return;
                }
                throw e;
            }
        } finally {
            lock.unlock();
        }
    }

    public void beginTransaction() throws SQLException {
        if(inTransaction.get()) {
            throw new IllegalStateException("Tried to begin a new transaction before finishing the last one.");    
        }
        // Auto-commit stays off until commit or rollback restores it through endTransaction.
        connection.setAutoCommit(false);
        inTransaction.set(true);
    }

    public void commit() throws SQLException {
        connection.commit();
        endTransaction();
    }

    private final List<TransactionListener> transactionListeners = new ArrayList<TransactionListener>();
    /**
     * Listeners can only be added inside a transaction; they run and are cleared when it ends.
     */
    public void addTransactionListener(TransactionListener transactionListener) {
        if(!inTransaction.get()) {
            throw new IllegalStateException("Connection is not in a transaction");    
        }
        synchronized(transactionListeners) {
            transactionListeners.add(transactionListener);    
        }
    }

    /**
     * Restores auto-commit, then runs the listeners in the order they were added and clears them,
     * so each listener is called once.
     */
    private void endTransaction() throws SQLException {
        synchronized (inTransaction) {
            connection.setAutoCommit(true);
            inTransaction.set(false);
        }
        synchronized (transactionListeners) {
            for (TransactionListener transactionListener : transactionListeners) {
                transactionListener.transactionFinished();
            }
            transactionListeners.clear();
        }
    }

    /**
     * Rolls back only if a transaction is open, but always calls endTransaction, so auto-commit is
     * restored and listeners run either way; it also resets pushedTransactions. Returns false,
     * after logging, if the driver throws.
     */
    public boolean rollback() {
        try {
            if(connection != null) {
                synchronized (inTransaction) {
                    if(inTransaction.get()) {
                        pushedTransactions = 0;
                        connection.rollback();
                    }
                }
                endTransaction();
            }
            return true;    
        }
        catch(SQLException e) {
            Logs.fine("Ignored during rollback: " + e.getMessage() + (e.getSQLState() == null ? "" : " SQL state: " + e.getSQLState()) + " SQL error: " + e.getErrorCode());
        }
        return false;   
    }

    Connection getConnection() {
        return connection;
    }

    void releaseAllResources() {
        connectionResources.releaseAll();
    }

    ConnectionResources getConnectionResources() {
        return connectionResources;
    }

    /**
     * Number of acquire calls made inside a transaction that have not been released yet; each such
     * release keeps the transaction instead of rolling it back.
     */
    private int pushedTransactions = 0;
    /**
     * Opens a nested resource scope; does nothing once the connection is closed.
     */
    void acquire() {
        Lock lock = acquireWriteLock();
        if(lock == null) {
            return;
        }
        try {
            if(!isClosed.get()) {
                if(isInTransaction()) {
                    pushedTransactions++;
                }
                connectionResources.acquire();    
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Closes the resources opened since the matching acquire. If that acquire was made inside a
     * transaction, the count drops and the transaction is kept; otherwise rollback is called. E.g.
     * begin, acquire, release keeps the transaction, while acquire, begin, release rolls it back.
     */
    void release() {
        Lock lock = acquireWriteLock();
        if(lock == null) {
            return;
        }
        try {
            if(pushedTransactions > 0) {
                --pushedTransactions;
            }
            else {
                rollback();
            }
            connectionResources.release();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Keeps every tracked statement and result set in creation order, with stacks of list sizes
     * marking where each acquire began.
     */
    static final class ConnectionResources {
        private final List<ResultSet> resultSets = new NullIgnoringList();
        private final List<Statement> statements = new NullIgnoringList();
        private final LinkedList<Integer> resultSetMarks = new LinkedList<Integer>();
        private final LinkedList<Integer> statementMarks = new LinkedList<Integer>();

        synchronized ResultSet trackResultSet(ResultSet resultSet) throws SQLException {
            // Result sets fetch 1000 rows per round trip.
            resultSet.setFetchSize(1000);
            resultSets.add(resultSet);
            return resultSet;
        }

        synchronized Statement trackStatement(Statement statement) {
            statements.add(statement);
            // Outside release builds, more than 20 tracked statements on one connection is an
            // error.
            if(!BuildInfo.isRelease() && statements.size() > 20) {
                throw new IllegalStateException("Too many statements have been opened for this connection!  Maybe you should be creating a PreparedStatement and reusing it.  " + statements.size() + " statements were open.");
            }
            return statement;
        }

        synchronized void acquire() {
            // Reuse after releaseAll is an error except when running from a distribution;
            // getAndSet clears the flag either way, so the next acquire succeeds.
            if(released.getAndSet(false) && !PrivateApiUtilities.isRunningFromADistribution()) {
                throw new IllegalStateException("Should not be re-using this ConnectionWrapper$ConnectionResources after calling releaseAll() on it" +"\n\nThread that released\n" + releaseTrace.get()  + "\n\nCurrent thread\n" + ErrorUtilities.getStackTrace(new Throwable()));    
            }
            // The marks are the current list sizes, and release closes everything from these
            // indexes onward.
            resultSetMarks.addLast(resultSets.size());
            statementMarks.addLast(statements.size());
        }

        /**
         * Pops the latest marks and closes everything tracked after them, e.g. two statements
         * tracked, acquire marks 2, three more tracked, then release closes those three and keeps
         * the first two. An unmatched call throws, except after releaseAll.
         */
        synchronized void release() {
            if (released.get()) {
                // Everything was already closed by releaseAll()
                return;
            }
            if(resultSetMarks.isEmpty()) {
                throw new IllegalStateException("release() called without a corresponding acquire().");
            }
            closeResultSetsFrom(resultSetMarks.removeLast());
            closeStatementsFrom(statementMarks.removeLast());
        }

        /**
         * Stack trace of the releaseAll call, kept outside release builds for the reuse error
         * message.
         */
        private AtomicReference<String> releaseTrace = new AtomicReference<String>();
        private AtomicBoolean released = new AtomicBoolean(false);
        synchronized void releaseAll() {
            closeResultSetsFrom(0);
            closeStatementsFrom(0);
            statementMarks.clear();
            resultSetMarks.clear();
            released.set(true);
            if(!BuildInfo.isRelease()) {
                releaseTrace.set(ErrorUtilities.getStackTrace(new Throwable()));    
            }
        }

        private synchronized void closeResultSetsFrom(int to) {
            // Clearing the subList view also removes the closed entries from the backing list.
            List<ResultSet> toRelease = resultSets.subList(to, resultSets.size());
            for (ResultSet resultSet : toRelease) {
                try {
                    resultSet.close();
                }
                catch(SQLException ex) {
                    //ignore.  we dont care if they can't be closed.
                }
            }
            toRelease.clear();
        }

        private synchronized void closeStatementsFrom(int to) {
            List<Statement> toRelease = statements.subList(to, statements.size());
            for (Statement statement : toRelease) {
                try {
                    statement.close();
                }
                catch(SQLException ex) {
                    //ignore.  we dont care if they can't be closed.
                }
            }
            toRelease.clear();
        }
    }

    /**
     * @return true if this connection is in a transaction
     */
    boolean isInTransaction() {
        return inTransaction.get();
    }
}
