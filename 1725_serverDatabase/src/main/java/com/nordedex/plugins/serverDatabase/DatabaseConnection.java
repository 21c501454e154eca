/*
 * Wraps one JDBC connection so that every statement and result set it hands out is tracked and
 * closed. It also rewrites queries whose oversized IN lists would exceed the vendor's parameter
 * limit. prepare passes the query through splitQuery, which finds the single bracketed list of
 * placeholders that pushes the count past maxParameters and cuts it into page-sized copies.
 * prepare then prepares one statement per distinct part and hands them to DbStatement. Callers
 * bracket work with acquire and release, which push and pop marks in ResourceTracker and track
 * transaction nesting. close cancels running statements, rolls back, frees everything and closes
 * the connection.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.common.ExceptionUtilities;
import com.nordedex.geneious.common.talkback.client.TalkbackLogger;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.DebugChecks;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import unnamed.PerformanceTimer;

/**
 * Wraps a connection to the database to avoid resource leaking
 */
public class DatabaseConnection {
    /**
     * Set once by close; the same object is the monitor returned by lock(), so open checks and
     * closing share one lock.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final Connection connection;
    private final DatabaseVendor vendor;
    private final ResourceTracker resources;
    /**
     * True from beginTransaction until finishTransaction; also the monitor guarding the
     * auto-commit switch and the rollback check.
     */
    private final AtomicBoolean inTransaction = new AtomicBoolean(false);
    /**
     * Upper bound of '?' placeholders per statement; splitting is attempted only when a query
     * exceeds it.
     */
    private int maxParameters;

    public DatabaseConnection(Connection connection, DatabaseVendor vendor) {
        this.connection = connection;
        this.vendor = vendor;
        this.resources = new ResourceTracker();
        // A null vendor means no limit, so findListParameters always returns an empty list and no
        // query is ever split.
        maxParameters = vendor == null ? Integer.MAX_VALUE : vendor.maximumNumberOfParametersPerQuery;
    }

    /**
     * Splits with this connection's limit and logs through PerformanceTimer when the split takes
     * longer than its 100 threshold.
     */
    private SplitQuery splitQuery(String query, MethodForDealingWithListsTooLarge withListsTooLarge) {
        long time = PerformanceTimer.currentTime();
        try {
            return splitQuery(query, maxParameters, withListsTooLarge);
        } finally {
            PerformanceTimer.logIfSlow(time, 100, "splitting queries");
        }
    }

    /**
     * Splitting applies only when exactly one list is too large and nothing but placeholder-free
     * text follows it; any other query comes back as one unchanged part, even if still over the
     * limit. Example: limit 10 and 'a = ? AND id IN (25 placeholders)'. One '?' sits before the
     * list, so each page holds 10 - 1 = 9 items, and 25 items make pages of 9, 9 and 7.
     */
    static SplitQuery splitQuery(String query, int maxParameters, MethodForDealingWithListsTooLarge methodForDealingWithListTooLarge) {
        List<ListParameter> listParameters = findListParameters(query, maxParameters);
        int lastParameter = query.lastIndexOf('?');
        int parameterCount = CharSequenceUtilities.count('?', query);
        // Bails out when no list or several lists are too large, or when a '?' appears after the
        // list's closing bracket, because the parts may differ only in the list.
        if(listParameters.size() != 1 || listParameters.get(0).range.getToExclusive() < lastParameter) {
            return new SplitQuery(Collections.singletonList(query), parameterCount, maxParameters);
        }

        Interval range = listParameters.get(0).range;
        String before = query.substring(0, range.getFrom());
        // Takes the text strictly between the brackets: range.getFrom() is the '(' and
        // getToInclusive() is the ')'.
        String list = query.substring(range.getFrom() + 1, range.getToInclusive());
        // Because the list contains the last '?', this tail holds no placeholders.
        String after = range.getToExclusive() < query.length() ? query.substring(range.getToExclusive()) : "";

        int beforeParameters = CharSequenceUtilities.count('?', before);

        // Each page gets the slots left over after the fixed parameters before the list.
        PagedIterator<String> iterator = new PagedIterator<String>(Arrays.asList(list.split(",")), maxParameters - beforeParameters);

        // Here parameterCount records the fixed parameters ahead of the list, and maxParameters
        // the parameters in one full-page statement; both are handed on to DbStatement.
        SplitQuery splitQuery = new SplitQuery(beforeParameters, beforeParameters + iterator.getPageSize());

        // Builds one part per page, each used once; the 25-item example yields statements with 9,
        // 9 and 7 list items.
        if(methodForDealingWithListTooLarge == MethodForDealingWithListsTooLarge.MULTIPLE_STATEMENTS) {
            while(iterator.hasNext()) {
                splitQuery.addPart(before + "(" + StringUtilities.join(",", iterator.nextPage()) + ")" + after, 1);
            }
        } else if(methodForDealingWithListTooLarge == MethodForDealingWithListsTooLarge.SINGLE_STATEMENT_IF_POSSIBLE) {
            // The full-page statement is reused for every full page, so it is counted once per
            // such page; a short final page needs its own SQL. In the example this gives a 9-item
            // part with repetitions 2, then a 7-item part with repetitions 1.
            int repetitions = iterator.isExactFit() ? iterator.getPageCount() : iterator.getPageCount() - 1;
            if(iterator.hasNext()) {
                splitQuery.addPart(before + "(" + StringUtilities.join(",", iterator.nextPage()) + ")" + after, repetitions);
            }
            if(!iterator.isExactFit()) {
                List<String> lastPage = null;
                // Skips the remaining full pages, which reuse the first part's SQL, to reach the
                // short last page.
                while(iterator.hasNext()) {
                    lastPage = iterator.nextPage();
                }
                splitQuery.addPart(before + "(" + StringUtilities.join(",", lastPage) + ")" + after, 1);
            }
        } else {
            throw new IllegalArgumentException("Unsupported method");
        }
        return splitQuery;
    }

    /**
     * Result of splitting: the SQL parts in order, how many times each is used, and the two counts
     * passed to DbStatement.
     */
    static class SplitQuery {
        List<SplitPart> parts = new ArrayList<SplitPart>();
        int parameterCount;
        int maxParameters;

        private SplitQuery(List<String> parts, int parameterCount, int maxParameters) {
            for (String part : parts) {
                addPart(part, 1);
            }
            this.parameterCount = parameterCount;
            this.maxParameters = maxParameters;
        }

        private SplitQuery(int parameterCount, int maxParameters) {
            this.parameterCount = parameterCount;
            this.maxParameters = maxParameters;
        }

        private void addPart(String sql, int repetitions) {
            parts.add(new SplitPart(sql, repetitions));
        }
    }

    /**
     * One SQL text plus the number of consecutive uses that share its prepared statement.
     */
    static class SplitPart {
        String sql;
        int repetitions;

        SplitPart(String sql, int repetitions) {
            this.sql = sql;
            this.repetitions = repetitions;
        }
    }

    /**
     * Returns every bracketed '(?...?)' run whose placeholders cannot fit beside the query's other
     * parameters; returns nothing when the whole query already fits.
     */
    private static List<ListParameter> findListParameters(String query, int maxParameters) {
        int parameterCount = CharSequenceUtilities.count('?', query);
        if(parameterCount <= maxParameters) {
            return Collections.emptyList();
        }

        List<ListParameter> listParameters = new ArrayList<ListParameter>();

        // Uppercasing does not alter '(', '?' or ')'; a list starts at '(?' and ends at the next
        // '?)' after it.
        int listStart = query.toUpperCase().indexOf("(?");
        int listEnd = query.toUpperCase().indexOf("?)", listStart);

        while(listStart != -1 && listEnd != -1) {
            int listParameterCount = CharSequenceUtilities.count('?', query.substring(listStart, listEnd + 2));
            // A list is too large when its count exceeds the room left after the other parameters:
            // with 26 in total, 25 in the list and a limit of 10, 25 > 10 - 1.
            if(listParameterCount > maxParameters - (parameterCount - listParameterCount)) {
                listParameters.add(new ListParameter(new Interval(listStart, listEnd + 2), listParameterCount));
            }

            // Resumes from the previous end, so lists are found left to right without overlap; the
            // loop stops once either marker is missing.
            listStart = query.toUpperCase().indexOf("(?", listEnd);
            listEnd = query.toUpperCase().indexOf("?)", listStart);
        }
        return listParameters;
    }

    private static class ListParameter {
        private Interval range;
        private int parameterCount;

        private ListParameter(Interval range, int parameterCount) {
            this.range = range;
            this.parameterCount = parameterCount;
        }
    }

    /**
     * Selects how a too-large list is spread: one statement per page, or as few distinct
     * statements as possible with the full-page one reused.
     */
    enum MethodForDealingWithListsTooLarge {
        MULTIPLE_STATEMENTS,
        SINGLE_STATEMENT_IF_POSSIBLE
    }

    public DbStatement prepare(String query) throws SQLException {
        return prepare(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    public DbStatement prepare(String query, MethodForDealingWithListsTooLarge methodForDealingWithListsTooLarge) throws SQLException {
        return prepare(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, methodForDealingWithListsTooLarge);
    }

    /**
     * Defaults to reusing a single full-page statement when a list must be split.
     */
    public DbStatement prepare(String query, int resultSetType, int resultSetConcurrency) throws SQLException {
        return prepare(query, resultSetType, resultSetConcurrency, MethodForDealingWithListsTooLarge.SINGLE_STATEMENT_IF_POSSIBLE);
    }

    /**
     * Prepares one JDBC statement per distinct part and lists it once per repetition, with a
     * parallel list of placeholder counts, so DbStatement sees one entry per use. Each statement
     * is registered with the tracker and lives until the matching release or close.
     */
    public DbStatement prepare(String query, int resultSetType, int resultSetConcurrency, MethodForDealingWithListsTooLarge methodForDealingWithListsTooLarge) throws SQLException {
        checkOpen();

        SplitQuery splitQuery = splitQuery(query, methodForDealingWithListsTooLarge);

        List<Integer> parameterCounts = new ArrayList<Integer>();
        List<PreparedStatement> preparedStatements = new ArrayList<PreparedStatement>();

        for (SplitPart part : splitQuery.parts) {
            final PreparedStatement statement = connection.prepareStatement(part.sql, resultSetType, resultSetConcurrency);
            // Every vendor except PostgreSQL gets a 15-minute (900-second) query timeout.
            if (vendor != DatabaseVendor.POSTGRESQL) {
                statement.setQueryTimeout(15 * 60);
            }
            int numberOfParameters = CharSequenceUtilities.count('?', part.sql);
            resources.register(statement);//Automatically closes the statement when wrapper is closed.
            for (int i = 0; i < part.repetitions; i++) {
                preparedStatements.add(statement);
                parameterCounts.add(numberOfParameters);
            }
        }

        return new DbStatement(this, preparedStatements, parameterCounts, splitQuery.parameterCount, splitQuery.maxParameters, methodForDealingWithListsTooLarge);
    }

    /**
     * The statement and its result set both stay registered and open until release or close; the
     * returned wrapper refers back to this connection.
     */
    public ResultSet executeQuery(String query) throws SQLException {
        checkOpen();
        Statement statement = connection.createStatement();
        resources.register(statement);//Automatically closes the statement when wrapper is closed.
        return new ResultSetWrapper(this, resources.register(statement.executeQuery(query))); //Automatically closes the result set when wrapper is closed.
    }

    /**
     * Rejects any use after close; in development mode outside release builds it first runs the
     * DebugChecks thread check.
     */
    void checkOpen() throws SQLException {
        if(ConnectionPool.isDevelopmentMode() && !ApplicationInfo.isReleaseBuild()) {
            DebugChecks.checkThread();
        }
        if (closed.get()) {
            throw new SQLException("Connection is closed");
        }
    }

    boolean isClosed() {
        return closed.get();
    }

    /**
     * Unlike executeQuery, the statement is closed at once rather than tracked, since no result
     * set outlives the call.
     */
    public int executeUpdate(String query) throws SQLException {
        checkOpen();
        final Statement statement = connection.createStatement();
        try {
            return statement.executeUpdate(query);
        } finally {
            statement.close();
        }
    }

    /**
     * The calling code should be synchronized on this object whenever the connection might be used.
     */ 
    Object lock() {
        // Returns the closed flag itself, the same monitor that close, acquire and release hold.
        return closed;
    }

    /**
     * Close and dispose of all resources
     */
    public void close() throws SQLException {
        // getAndSet makes close idempotent: only the first caller gets past it. The order is
        // fixed: running statements are cancelled, any open transaction is rolled back, tracked
        // resources are closed, and only then is the connection closed.
        synchronized (lock()) {
            if (closed.getAndSet(true)) {
                return;
            }
            //If we are in a transaction we should rollback, otherwise it is safe to just release the resources
            synchronized (resources) {
                for (Statement statement : resources.statements) {
                    statement.cancel();
                }
            }
            rollback();
            releaseResources();
            try {
                connection.close();
            } catch (NullPointerException ex) {
                // The jTDS driver can throw a NullPointerException while closing; log it rather than failing
                StackTraceElement[] stackTrace = ex.getStackTrace();
                // Logs a NullPointerException only when its trace has more than one frame and the
                // top frame is in the jTDS driver package; any other is rethrown.
                if (stackTrace != null && stackTrace.length > 1 && stackTrace[0] != null && stackTrace[0].getClassName().startsWith("net.sourceforge.jtds.jdbc")) {
                    TalkbackLogger.log("NullPointerException at " + stackTrace[0].toString());
                } else {
                    throw ex;
                }
            }
        }
    }

    /**
     * Turns off auto-commit; a second begin is refused here, while nesting is counted separately
     * by acquire.
     */
    public void beginTransaction() throws SQLException {
        if (inTransaction.get()) {
            throw new IllegalStateException("Tried to begin a new transaction before finishing the last one.");
        }
        connection.setAutoCommit(false);
        inTransaction.set(true);
    }


    /**
     * If commit throws, finishTransaction is skipped and the connection stays in transaction mode.
     */
    public void commit() throws SQLException {
        connection.commit();
        finishTransaction();
    }

    public interface TransactionCallback {
        public void onCommit();
    }
    /**
     * Holds the callbacks registered during a transaction; finishTransaction runs them in order
     * and then clears the list.
     */
    private final List<TransactionCallback> commitCallbacks = new ArrayList<TransactionCallback>();

    /**
     * Throws unless a transaction is open.
     */
    public void addCommitCallback(TransactionCallback transactionCallback) {
        if(!inTransaction.get()) {
            throw new IllegalStateException("Connection is not in a transaction");
        }
        synchronized (commitCallbacks) {
            commitCallbacks.add(transactionCallback);    
        }
    }

    /**
     * Restores auto-commit and clears the flag before the callbacks run, so a callback sees the
     * connection outside any transaction.
     */
    private void finishTransaction() throws SQLException {
        synchronized (inTransaction) {
            connection.setAutoCommit(true);
            inTransaction.set(false);
        }
        synchronized (commitCallbacks) {
            for (TransactionCallback commitCallback : commitCallbacks) {
                commitCallback.onCommit();
            }
            commitCallbacks.clear();
        }
    }

    /**
     * Rolls back only if a transaction is open, resetting the nesting depth to zero. It then calls
     * finishTransaction in every case, which restores auto-commit and runs and clears the
     * callbacks. Returns false, after printing the trace, when a SQLException occurs.
     */
    public boolean rollback() {
        try {
            if(connection != null) {
                synchronized (inTransaction) {
                    if(inTransaction.get()) {
                        transactionDepth = 0;
                        connection.rollback();
                    }
                }
                finishTransaction();
            }
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    Connection getConnection() {
        return connection;    
    }

    /**
     * Releases all resources that have been registered with this connection's resource tracker
     */
    void releaseResources() {
        resources.releaseAll();
    }

    ResourceTracker getResources() {
        return resources;
    }

    /**
     * Counts acquire calls made during a transaction that have not yet been released; rollback
     * resets it to zero.
     */
    private int transactionDepth = 0;

    /**
     * Starts a unit of work: resources registered after this call are closed by the matching
     * release. When a transaction is open it also deepens the nesting count. Does nothing once the
     * connection is closed.
     */
    void acquire() {
        synchronized (lock()) {
            if(!closed.get()) {
                if(isInTransaction()) {
                    transactionDepth++;
                }
                resources.acquire();
            }
        }
    }

    /**
     * Ends the unit of work begun by the matching acquire. With no nested count left it rolls
     * back, so a transaction begun inside an acquire must be committed before that acquire is
     * released. Example: acquire, beginTransaction, acquire (depth 1), release (depth 0), then the
     * final release rolls back anything uncommitted.
     */
    void release() {
        synchronized (lock()) {
            if(!closed.get()) {
                if(transactionDepth > 0) {
                    transactionDepth--;
                } else {
                    rollback();
                }
                resources.release();
            }
        }
    }

    /**
     * Records every statement and result set handed out, plus stacks of list sizes taken at each
     * acquire, so that release closes only what came after its mark.
     */
    static final class ResourceTracker {
        private final List<ResultSet> resultSets = new ArrayList<ResultSet>();
        private final List<Statement> statements = new ArrayList<Statement>();
        private final LinkedList<Integer> resultSetMarks = new LinkedList<Integer>();
        private final LinkedList<Integer> statementMarks = new LinkedList<Integer>();

        synchronized ResultSet register(ResultSet resultSet) {
            this.resultSets.add(resultSet);
            return resultSet;
        }

        /**
         * Outside release builds, registering a 21st open statement throws.
         */
        synchronized Statement register(Statement statement) {
            statements.add(statement);
            if(!ApplicationInfo.isReleaseBuild()) {
                if (statements.size() > 20) {
                    throw new IllegalStateException("Too many statements have been opened for this connection!  Maybe you should be creating a PreparedStatement and reusing it.  " + statements.size() + " statements were open.");
                }
            }
            return statement;
        }

        /**
         * Using the tracker after releaseAll clears the released flag and throws with both stack
         * traces, except when running from a distribution, where it carries on.
         */
        synchronized void acquire() {
            if(released.getAndSet(false)) {
                if(!PrivateApiUtilities.isRunningFromADistribution()) {
                    throw new IllegalStateException("Should not be re-using this ConnectionWrapper$ConnectionResources after calling releaseAll() on it\n\nThread that released\n"+acquiredBy.get()+"\n\nCurrent thread\n"+ ExceptionUtilities.getStackTraceAsString(new Throwable()));
                }
            }
            resultSetMarks.addLast(resultSets.size());
            statementMarks.addLast(statements.size());
        }

        /**
         * Pops the most recent marks and closes everything registered since. It is a no-op after
         * releaseAll and throws when there was no prior acquire.
         */
        synchronized void release() {
            if(released.get()) {
                return;
            }
            if(resultSetMarks.isEmpty()) {
                throw new IllegalStateException("release() called without a corresponding acquire().");
            }
            final int position = resultSetMarks.removeLast();
            closeResultSetsFrom(position);
            closeStatementsFrom(statementMarks.removeLast());
        }

        private AtomicReference<String> acquiredBy = new AtomicReference<String>();
        private AtomicBoolean released = new AtomicBoolean(false);//Used to track if this object has been released
        /**
         * Closes everything, drops all marks and flags the tracker as released; outside release
         * builds it keeps this call's stack trace for the error that acquire raises.
         */
        synchronized void releaseAll() {
            closeResultSetsFrom(0);
            closeStatementsFrom(0);
            statementMarks.clear();
            resultSetMarks.clear();
            released.set(true);
            if(!ApplicationInfo.isReleaseBuild()) {
                acquiredBy.set(ExceptionUtilities.getStackTraceAsString(new Throwable()));
            }
        }

        /**
         * Clearing the subList view also removes the closed entries from the backing list; close
         * failures are ignored so the remaining entries still get closed.
         */
        private synchronized void closeResultSetsFrom(int position) {
            List<ResultSet> resultSetsToClose = resultSets.subList(position, resultSets.size());
            for (ResultSet resultSet : resultSetsToClose) {
                try {
                    resultSet.close();
                } catch (SQLException e1) {
                    //If we are unable to close the result set there is not much we can do.
                }
            }
            resultSetsToClose.clear();
        }

        /**
         * Same pattern as closeResultSetsFrom, applied to statements.
         */
        private synchronized void closeStatementsFrom(int position) {
            List<Statement> statementsToClose = statements.subList(position, statements.size());
            for (Statement statement : statementsToClose) {
                try {
                    statement.close();
                } catch (SQLException e1) {
                    //If we are unable to close the statement there is not much we can do.
                }
            }
            statementsToClose.clear();
        }
    }

    boolean isInTransaction() {
        return inTransaction.get();
    }
}
