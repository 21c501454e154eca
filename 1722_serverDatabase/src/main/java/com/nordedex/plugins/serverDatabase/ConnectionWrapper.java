/*
 * Wraps a JDBC Connection for one database vendor. It splits queries whose placeholder lists go
 * over the vendor's limit into several prepared statements, and it tracks every statement and
 * result set it opens so they can be closed together. prepareStatement sends the query through
 * splitQuery, prepares each resulting SQL string once and hands the repeated statements to
 * PartitionedStatement. ConnectionResources records open resources, and acquire and release push
 * and pop marks on it, so each release closes only what was opened since the matching acquire.
 * Transactions are tracked by a flag and a nesting depth: a release with no nesting left rolls
 * back, and leaving a transaction either way calls the commit listeners. close cancels open
 * statements, rolls back, closes all resources and then the connection, holding the same lock that
 * acquire and release use.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.DebugChecks;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.talkback.client.TalkbackIncidentFactory;
import com.nordedex.geneious.common.timing.TimingUtilities;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.Utils;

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

/**
 * Provides a thin wrapper around {@link Connection}.
 */
public class ConnectionWrapper {
    /**
     * Set once by close(). The same object is the monitor that getLock() returns, so close,
     * acquire and release all synchronize on it.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final Connection connection;
    private final DatabaseVendor vendor;
    private final ConnectionResources resources;
    /**
     * True from beginTransaction until the next commit or rollback; auto-commit is off only while
     * it is set.
     */
    private final AtomicBoolean inTransaction = new AtomicBoolean(false);
    /**
     * Placeholder limit for one SQL statement; with no vendor it is Integer.MAX_VALUE, so no query
     * is ever split.
     */
    private int maximumParameters;

    public ConnectionWrapper(Connection connection, DatabaseVendor vendor) {
        this.connection = connection;
        this.vendor = vendor;
        resources = new ConnectionResources();
        maximumParameters = vendor == null ? Integer.MAX_VALUE : vendor.maximumNumberOfParametersPerQuery;
    }

    /**
     * Splits with this connection's limit and reports through TimingUtilities when the work passes
     * its threshold of 100; the finally block reports even when splitting throws.
     */
    private QueryBatch splitQuery(String query, MethodForDealingWithListsTooLarge methodForDealingWithListsTooLarge) {
        long startTime = TimingUtilities.getStartTime();
        try {
            return splitQuery(query, maximumParameters, methodForDealingWithListsTooLarge);
        } finally {
            TimingUtilities.reportIfSlow(startTime, 100, "splitting queries");
        }
    }

    /**
     * Returns queries that together do the same thing as the provided query.
     * For example ORACLE allows at most 1000 parameters per query.  This converts a
     * query that contains more than 1000 parameters to queries with at most 1000 parameters each, such that
     * running all of them gives the same result as running the original query.
     *
     * @param query   The query to split
     * @param maximumParameters The maximum number of parameters for any one query.
     * @param linesOfParametersAcceptableFor How to split a parameter list that is too large.
     * @return The queries which if run would do the same thing as the provided query.
     */
    static QueryBatch splitQuery(String query, int maximumParameters, MethodForDealingWithListsTooLarge linesOfParametersAcceptableFor) {
        // Empty when the whole query is within the limit, so such queries fall through to the
        // unsplit branch below.
        List<ParameterRange> parameterRanges = findParameterRanges(query, maximumParameters);
        int lastParameterPosition = query.lastIndexOf('?');
        int totalParameterCount = CharSequenceUtilities.count('?', query);
        // Splits only when exactly one over-long list was found and its exclusive end is not
        // before the last '?' in the query. Any other shape, including two over-long lists, is
        // returned unchanged as a single part.
        if (parameterRanges.size() == 1 && parameterRanges.get(0).interval.getToExclusive() >= lastParameterPosition) {
            Interval parameterRange = parameterRanges.get(0).interval;
            // queryStart stops before the list's '(' and queryEnd starts after its ')', so each
            // part is rebuilt as queryStart + (page) + queryEnd.
            String queryStart = query.substring(0, parameterRange.getFrom());
            String params = query.substring(parameterRange.getFrom() + 1, parameterRange.getToInclusive());
            String queryEnd = parameterRange.getToExclusive() < query.length() ? query.substring(parameterRange.getToExclusive()) : "";
            int parameterCountForQueryStart = CharSequenceUtilities.count('?', queryStart);
            // Each comma-separated item of the list becomes one element, so a page of items keeps
            // the original placeholder spelling.
            List<String> paramList = Arrays.asList(params.split(","));
            // Pages leave room for the placeholders before the list: with a limit of 1000 and 2
            // placeholders in queryStart, each page holds 998 list items.
            PageIterator<String> it = new PageIterator<String>(paramList, maximumParameters - parameterCountForQueryStart);
            // fixedParameterCount is the placeholder count ahead of the list, which every part
            // repeats.
            QueryBatch queries = new QueryBatch(parameterCountForQueryStart, parameterCountForQueryStart + it.getPageSize());
            if (linesOfParametersAcceptableFor == MethodForDealingWithListsTooLarge.MULTIPLE_STATEMENTS) {
                while (it.hasNext()) {
                    List<String> strings = it.nextPage();
                    // One part per page, each run once; the last page may be shorter than the
                    // others.
                    queries.addQuery(queryStart + "(" + StringUtilities.join(",", strings) + ")" + queryEnd, 1);
                }
            } else if (linesOfParametersAcceptableFor == MethodForDealingWithListsTooLarge.SINGLE_STATEMENT_IF_POSSIBLE) {
                // Tries to create as few queries as possible.
                int parameterListCount = it.getPageCount();
                // The first page's SQL stands in for every full page. Example: 2500 items in pages
                // of 998 give 3 pages, not evenly divided, so the first SQL repeats 2 times and a
                // 504-item SQL runs once. 1996 items give 2 even pages and one SQL repeated twice.
                int repeatsOfFirstQuery = it.isEvenlyDivided() ? parameterListCount : parameterListCount - 1;
                if (it.hasNext()) {
                    List<String> strings = it.nextPage();
                    queries.addQuery(queryStart + "(" + StringUtilities.join(",", strings) + ")" + queryEnd, repeatsOfFirstQuery);
                }
                if (!it.isEvenlyDivided()) {
                    // Only the final page is kept; the loop walks past the full pages, which the
                    // repeat count above already covers.
                    List<String> leftOvers = null;
                    while (it.hasNext()) {
                        leftOvers = it.nextPage();
                    }
                    queries.addQuery(queryStart + "(" + StringUtilities.join(",", leftOvers) + ")" + queryEnd, 1);
                }
            } else {
                // Reached for a null method as well as for any enum value not handled above.
                throw new IllegalArgumentException("Unsupported method");
            }

            return queries;
        } else {
            // Unsplit: every placeholder counts as fixed and the list part size is the full limit.
            return new QueryBatch(Collections.singletonList(query), totalParameterCount, maximumParameters);
        }
    }

    /**
     * Result of splitQuery: the SQL parts in execution order, each with how many times it is used,
     * plus the placeholder counts passed on to PartitionedStatement.
     */
    static class QueryBatch {
        List<QueryPart> queries = new ArrayList<QueryPart>();
        /**
         * Placeholders before the split list, or all placeholders when the query was not split.
         */
        int fixedParameterCount;
        /**
         * fixedParameterCount plus the page size when split; the per-query limit when not.
         */
        int listPartSize;

        /**
         * Builds a batch in which each SQL string runs once.
         */
        private QueryBatch(List<String> sqlList, int fixedParameterCount, int listPartSize) {
            for (String s : sqlList) {
                addQuery(s, 1);
            }
            this.fixedParameterCount = fixedParameterCount;
            this.listPartSize = listPartSize;
        }

        /**
         * Starts empty; splitQuery adds the parts afterwards.
         */
        private QueryBatch(int fixedParameterCount, int listPartSize) {
            this.fixedParameterCount = fixedParameterCount;
            this.listPartSize = listPartSize;
        }

        private void addQuery(String query, int repetitions) {
            queries.add(new QueryPart(query, repetitions));
        }
    }

    /**
     * One distinct SQL string and how many consecutive times prepareStatement lists its prepared
     * statement.
     */
    static class QueryPart {
        String sql;
        int repeatCount;
        QueryPart(String query, int repeatCount) {
            this.sql = query;
            this.repeatCount = repeatCount;
        }
    }

    /**
     * Finds each '(?' ... '?)' list in the query, scanning left to right from the end of the
     * previous match. Returns nothing when the total placeholder count is within the limit.
     */
    private static List<ParameterRange> findParameterRanges(String query, int maximumParameters) {
        int parameterCount = CharSequenceUtilities.count('?', query);
        if (parameterCount <= maximumParameters) {
            return Collections.emptyList();
        }
        List<ParameterRange> parameterRanges = new ArrayList<ParameterRange>();
        // If no '(?' exists, parameterStart is -1 and the loop below does not run, whatever the
        // '?)' search returns.
        int parameterStart = query.toUpperCase().indexOf("(?");
        int parameterEnd = query.toUpperCase().indexOf("?)", parameterStart);
        while (parameterStart != -1 && parameterEnd != -1) {
            // The substring includes both parentheses, so its '?' count is the list's placeholder
            // count.
            String parameterSubString = query.substring(parameterStart, parameterEnd + 2);
            int parameterCountForRange = CharSequenceUtilities.count('?', parameterSubString);
            // Keeps the list when its own placeholders exceed the room the limit leaves after the
            // query's other placeholders.
            if (parameterCountForRange > maximumParameters - (parameterCount - parameterCountForRange)) {
                parameterRanges.add(new ParameterRange(new Interval(parameterStart, parameterEnd + 2), parameterCountForRange));
            }
            parameterStart = query.toUpperCase().indexOf("(?", parameterEnd);
            parameterEnd = query.toUpperCase().indexOf("?)", parameterStart);
        }
        return parameterRanges;
    }

    private static class ParameterRange {
        private Interval interval;
        private int parameterCount;

        private ParameterRange(Interval interval, int parameterCount) {
            this.interval = interval;
            this.parameterCount = parameterCount;
        }
    }

    /**
     * For a split list, SINGLE_STATEMENT_IF_POSSIBLE prepares at most two distinct SQL strings;
     * MULTIPLE_STATEMENTS prepares one per page.
     */
    enum MethodForDealingWithListsTooLarge {
        MULTIPLE_STATEMENTS,
        SINGLE_STATEMENT_IF_POSSIBLE;
    }

    /**
     * This has a by default MethodForDealingWithListsTooLarge.SINGLE_STATEMENT_IF_POSSIBLE.  See other method signatures
     * for overriding this.
     */
    public PartitionedStatement prepareStatement(String query) throws SQLException {
        return prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, MethodForDealingWithListsTooLarge.SINGLE_STATEMENT_IF_POSSIBLE);
    }

    public PartitionedStatement prepareStatement(String query, MethodForDealingWithListsTooLarge methodForDealingWithListsTooLarge) throws SQLException {
        return prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, methodForDealingWithListsTooLarge);
    }

    public PartitionedStatement prepareStatement(String query, int resultSetType, int resultSetConcurrency) throws SQLException {
        return prepareStatement(query, resultSetType, resultSetConcurrency, MethodForDealingWithListsTooLarge.SINGLE_STATEMENT_IF_POSSIBLE);
    }

    /**
     * Prepares each distinct part once and registers it with the resources, so close() cancels it
     * and releaseResources() closes it.
     */
    public PartitionedStatement prepareStatement(String query, int resultSetType, int resultSetConcurrency, MethodForDealingWithListsTooLarge methodForDealingWithListsTooLarge) throws SQLException {
        ensureOpen();
        QueryBatch batch = splitQuery(query, methodForDealingWithListsTooLarge);
        List<PreparedStatement> partialStatements = new ArrayList<PreparedStatement>();
        List<Integer> fixedParameterCountForPartialStatements = new ArrayList<Integer>();
        // Each prepared part is added once per repetition, together with its own parameter count.
        for (QueryPart queryPart : batch.queries) {
            PreparedStatement statement = connection.prepareStatement(queryPart.sql, resultSetType, resultSetConcurrency);
            // Every vendor except PostgreSQL gets a 900-second limit on each statement.
            if (vendor != DatabaseVendor.POSTGRESQL) {
                statement.setQueryTimeout(900); // Automatically kill any query that takes longer than 15 minutes
            }
            // Counted on the part's SQL, so for a split part it covers both the fixed placeholders
            // and that page's list.
            int parameterCountForFragement = CharSequenceUtilities.count('?', queryPart.sql);
            resources.addStatement(statement);
            // With SINGLE_STATEMENT_IF_POSSIBLE the same PreparedStatement object can appear
            // several times in a row.
            for (int j=0; j<queryPart.repeatCount; j++) {
                partialStatements.add(statement);
                fixedParameterCountForPartialStatements.add(parameterCountForFragement);
            }
        }
        return new PartitionedStatement(this, partialStatements, fixedParameterCountForPartialStatements, batch.fixedParameterCount, batch.listPartSize, methodForDealingWithListsTooLarge);
    }

    /**
     * @throws java.sql.SQLException If the connection has been closed or a SQL error occurs
     */
    public ResultSet executeQuery(String query) throws SQLException {
        ensureOpen();
        // The statement and its result set are both registered, so they stay open until a release
        // or releaseResources closes them, not when the caller finishes reading.
        Statement st = connection.createStatement();
        resources.addStatement(st);
        ResultSet rs = st.executeQuery(query);
        resources.addResultSet(rs);
        return new ResultSetWrapper(this, rs);
    }

    void ensureOpen() throws SQLException {
        // Checked before any statement is created: first that this is not the interactive thread,
        // when the pool is interactive and debug checks are on, then the closed flag.
        if (ConnectionPool.isInteractive() && !DebugChecks.isDisabled()) {
            Utils.checkNotInteractiveThread();
        }
        if (closed.get()) {
            throw new SQLException("Connection is closed");
        }
    }

    boolean isClosed() {
        return closed.get();
    }

    /**
     * @throws java.sql.SQLException If the connection has been closed or a SQL error occurs
     */
    public int executeUpdate(String query) throws SQLException {
        ensureOpen();
        // Unlike executeQuery, this statement is closed here and never registered, so it does not
        // count toward the 20-statement debug limit.
        Statement st = connection.createStatement();
        try {
            return st.executeUpdate(query);
        } finally {
            st.close();
        }
    }

    Object getLock() {
        // Returns the closed flag itself, so all callers share one monitor object.
        return closed;
    }

    public void close() throws SQLException {
        synchronized (getLock()) {
            // getAndSet makes the shutdown run once; later calls return without touching the
            // connection.
            if (closed.getAndSet(true)) {
                // Connection has already been closed
                return;
            }
            // cancel all of the Statements that we currently have open.
            synchronized (resources) {
                // Holding the resources monitor keeps statements from being added or closed while
                // this list is walked.
                for (Statement st : resources.statements) {
                    st.cancel();
                }
            }
            // Rolled back before resources are released and the connection is closed, so
            // uncommitted work is discarded and commit listeners still run.
            rollbackTransaction();
            releaseResources();

            try {
                connection.close();
            } catch (NullPointerException e) {
                // A NullPointerException raised at the top of the jTDS driver's stack is reported
                // as a Talkback incident and swallowed. Any other one, or one with a stack of one
                // frame or fewer, is rethrown.
                StackTraceElement[] stackTrace = e.getStackTrace();
                if (stackTrace == null || stackTrace.length <= 1 || stackTrace[0] == null || !stackTrace[0].getClassName().startsWith("net.sourceforge.jtds.jdbc")) {
                    throw e;
                }
                TalkbackIncidentFactory.reportIncident("NullPointerException at " + stackTrace[0].toString());
            }
        }
    }

    public void beginTransaction() throws SQLException {
        // Transactions do not nest; nesting is counted only by acquire and release.
        if (inTransaction.get()) {
            throw new IllegalStateException("Tried to begin a new transaction before finishing the last one.");
        }
        connection.setAutoCommit(false);
        inTransaction.set(true);
    }

    public void commitTransaction() throws SQLException {
        // Commits first; resetTransaction then restores auto-commit and notifies listeners. If
        // commit throws, the transaction flag stays set.
        connection.commit();
        resetTransaction();
    }

    /**
     * Listeners for the current transaction; they are called and cleared whenever the transaction
     * ends.
     */
    private final List<CommitListener> commitListeners = new ArrayList<CommitListener>();

    /**
     * <p>See {@link CommitListener}</p>
     *
     * @param commitListener The listener to call
     */
    public void addCommitListener(CommitListener commitListener) {
        if (!inTransaction.get()) {
            throw new IllegalStateException("Connection is not in a transaction");
        }
        synchronized (commitListeners) {
            commitListeners.add(commitListener);
        }
    }

    /**
     * Shared by commit and rollback, so onCommit runs after either outcome; the list is cleared so
     * each listener fires once.
     */
    private void resetTransaction() throws SQLException {
        synchronized (inTransaction) {
            // Runs even when no transaction was open, since rollbackTransaction calls this method
            // whenever the connection is not null.
            connection.setAutoCommit(true);
            inTransaction.set(false);
        }
        synchronized (commitListeners) {
            for (CommitListener commitListener : commitListeners) {
                commitListener.onCommit();
            }
            commitListeners.clear();
        }
    }

    /**
     * Returns false and prints the trace instead of throwing when the rollback or the auto-commit
     * reset fails.
     */
    public boolean rollbackTransaction() {
        try {
            if (connection != null) {
                synchronized (inTransaction) {
                    if (inTransaction.get()) {
                        // Clears the acquire nesting counted for this transaction, so later
                        // releases no longer decrement it.
                        nestingDepth = 0;
                        connection.rollback();
                    }
                }
                resetTransaction();
            }
            return true;
        } catch (SQLException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * NOTE: DO NOT EXPOSE THIS CONNECTION
     */
    Connection getConnection() {
        return connection;
    }


    /**
     * Release all resources that we have created.
     */
    void releaseResources() {
        resources.releaseAll();
    }

    ConnectionResources getResources() {
        return resources;
    }

    /**
     * Number of acquire calls made inside a transaction that have not yet been released; guarded
     * by getLock().
     */
    private int nestingDepth = 0;

    /**
     * Pushes a resource mark and, while a transaction is open, counts one nesting level. Does
     * nothing once closed.
     */
    void acquire() {
        synchronized (getLock()) {
            if (closed.get()) {
                return;
            }
            if (isInTransaction()) {
                nestingDepth++;
            }
            resources.acquire();
        }
    }

    /**
     * Pops the latest mark, closing statements and result sets opened since it, and rolls back any
     * open transaction when no nesting is left. Example: acquire, beginTransaction, acquire (depth
     * 1), release (depth 0), then the outer release rolls back whatever was not committed.
     */
    void release() {
        synchronized (getLock()) {
            if (isClosed()) {
                return;
            }
            if (nestingDepth > 0) {
                nestingDepth--;
            } else {
                rollbackTransaction();
            }
            resources.release();
        }
    }

    boolean isInTransaction() {
        return inTransaction.get();
    }

    /**
     * <p>Provides callbacks for when the transaction ends.</p>
     */
    public interface CommitListener {
        /**
         * Invoked when the connection leaves its transaction.
         */
        void onCommit();
    }

    /**
     * Keeps track of result sets and statements opened by a connection so that they can all be closed when the connection is closed.
     */
    static final class ConnectionResources {
        /**
         * Every tracked result set and statement, in opening order; closing trims the tail from a
         * mark.
         */
        private final List<ResultSet> resultSets = new NullIgnoringList<ResultSet>();
        private final List<Statement> statements = new NullIgnoringList<Statement>();

        /**
         * Stacks of list sizes pushed by acquire; release pops the last one and closes everything
         * added after that size.
         */
        private final LinkedList<Integer> resultSetMarks = new LinkedList<Integer>();
        private final LinkedList<Integer> statementMarks = new LinkedList<Integer>();

        synchronized ResultSet addResultSet(ResultSet resultSet) {
            resultSets.add(resultSet);
            return resultSet;
        }

        synchronized Statement addStatement(Statement statement) {
            statements.add(statement);
            // The statement is added before this check, so even when it throws the statement is
            // still tracked and will be closed.
            if (!DebugChecks.isDisabled() && statements.size() > 20) {
                throw new IllegalStateException("Too many statements have been opened for this connection!  Maybe you should be creating a PreparedStatement and reusing it.  " + statements.size() + " statements were open.");
            }
            return statement;
        }



        synchronized void acquire() {
            // Re-using the resources after releaseAll() is only reported outside a distribution.
            if (released.getAndSet(false) && !PrivateApiUtilities.isRunningFromADistribution()) {
                throw new IllegalStateException("Should not be re-using this " +
                        "ConnectionWrapper$ConnectionResources after calling releaseAll() on it" +
                        "\n\nThread that released\n" + releasedBy.get() + "\n\nCurrent thread\n" + ErrorUtilities.getStackTraceString(new Throwable()));
            }
            resultSetMarks.addLast(resultSets.size());
            statementMarks.addLast(statements.size());
        }

        synchronized void release() {
            if (released.get()) {
                // Everything has already been released.
                return;
            }
            // Marks are always pushed in pairs, so checking one stack covers both.
            if (resultSetMarks.isEmpty()) {
                throw new IllegalStateException("release() called without a corresponding acquire().");
            }
            closeResultSetsFrom(resultSetMarks.removeLast());
            closeStatementsFrom(statementMarks.removeLast());
        }

        /**
         * Stack trace of the releaseAll call, recorded only when debug checks are enabled, for the
         * reuse error message.
         */
        private AtomicReference<String> releasedBy = new AtomicReference<String>();
        /**
         * Set by releaseAll and cleared by the next acquire; release does nothing while it is set.
         */
        private AtomicBoolean released = new AtomicBoolean(false);
        synchronized void releaseAll() {
            closeResultSetsFrom(0);
            closeStatementsFrom(0);
            // Marks are cleared because their sizes no longer point into the emptied lists.
            statementMarks.clear();
            resultSetMarks.clear();
            released.set(true);
            if (!DebugChecks.isDisabled()) {
                releasedBy.set(ErrorUtilities.getStackTraceString(new Throwable()));
            }
        }

        private synchronized void closeResultSetsFrom(int index) {
            // subList is a view of the backing list, so clearing it also removes the closed result
            // sets from tracking.
            List<ResultSet> resets = resultSets.subList(index, resultSets.size());
            for (ResultSet set : resets) {
                try {
                    // Close failures are ignored so one bad result set does not leave the rest
                    // open.
                    set.close();
                } catch (SQLException ignored) {
                }
            }
            resets.clear();
        }

        private synchronized void closeStatementsFrom(int index) {
            // Works like closeResultSetsFrom; the local name shadows the field, hence
            // this.statements.
            List<Statement> statements = this.statements.subList(index, this.statements.size());
            for (Statement statement : statements) {
                try {
                    statement.close();
                } catch (SQLException ignored) {
                }
            }
            statements.clear();
        }
    }
}
