package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.sun.rowset.CachedRowSetImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.Cancelable;
import jebl.util.ProgressListener;

import oracle.jdbc.OraclePreparedStatement;

/**
 * Runs one logical query as several prepared statements, each taking a slice of an over-long
 * parameter list after the same leading fixed parameters. List values are buffered here and only
 * bound to their statement just before it executes.
 */
public class PartitionedStatement {
    private ConnectionWrapper connection;
    private List<PreparedStatement> statements;
    private List<List<Object>> parameterLists;
    private int fixedParameterCount;
    private int listPartSize;
    private ConnectionWrapper.MethodForDealingWithListsTooLarge listTooLargeMethod;

    /**
     * Sets up a partitioned statement.  All statements must have the same length
     * parameter lists and be identical except for the values of the lists.
     *
     * @param statements Statements, one for each part of the partitioned list.
     * @param listSizes  The lengths of the parameter lists (identical for every
     *                   statement)
     * @param fixedParameterCount The number of parameters before the parameter list(s)
     * @param listPartSize       The size of the sub-list for each statement
     * @param listTooLargeMethod  How lists that are too large to be sent to the db in one go should be dealt with
     */
    public PartitionedStatement(ConnectionWrapper connection, List<PreparedStatement> statements, List<Integer> listSizes, int fixedParameterCount, int listPartSize, ConnectionWrapper.MethodForDealingWithListsTooLarge listTooLargeMethod) throws SQLException {
        this.connection = connection;
        this.statements = statements;
        this.fixedParameterCount = fixedParameterCount;
        this.listPartSize = listPartSize;
        this.parameterLists = createParameterLists(listSizes, this.fixedParameterCount);
        this.listTooLargeMethod = listTooLargeMethod;
    }

    /**
     * Each statement gets a buffer of listSize - fixedParameterCount null slots. For example,
     * sizes [10, 7] with 2 fixed parameters give buffers of 8 and 5 slots.
     */
    static List<List<Object>> createParameterLists(List<Integer> listSizes, int fixedParameterCount) {
        List<List<Object>> parameterLists = new ArrayList<List<Object>>();
        for (int listSize : listSizes) {
            List<Object> parameterList = new ArrayList<Object>();
            int numberOfNonFixedParameters = listSize - fixedParameterCount;
            for (int i = 0; i < numberOfNonFixedParameters; i++) {
                parameterList.add(null);
            }
            parameterLists.add(parameterList);
        }
        return parameterLists;
    }

    /**
     * Parameter indices are 1-based, so index fixedParameterCount is still a fixed parameter and
     * goes to every statement.
     */
    List<PreparedStatement> getStatementsFor(int parameter) {
        List<PreparedStatement> statementsWithParameter = new ArrayList<PreparedStatement>();
        if(parameter <= fixedParameterCount) {     //this is not a list parameter, it should be in all the statements,
            //so return all the statements
            for(PreparedStatement statement : statements) {
                statementsWithParameter.add(statement);
            }
        }
        else {
            int statementIndex = getStatementIndex(parameter, fixedParameterCount, listPartSize);
            statementsWithParameter.add(statements.get(statementIndex));
        }

        return statementsWithParameter;
    }

    /**
     * listPartSize includes the fixed parameters. For example, with 2 fixed and a part size of 5,
     * each statement holds 3 list values, so parameter 5 maps to statement 0 and parameter 6 maps
     * to statement 1.
     */
    static int getStatementIndex(int parameterIndex, int fixedParameterCount, int listPartSize) {
        if(parameterIndex <= fixedParameterCount) {
            throw new IllegalArgumentException("The parameter at index " + parameterIndex +
                    " (1-based) isn't in the list portion, it occurs before the list (there are " + fixedParameterCount + " before the list)");
        }
        int listPartSizeWithoutFixedParameters = listPartSize - fixedParameterCount;
        int statementIndex = (parameterIndex - fixedParameterCount) / listPartSizeWithoutFixedParameters;
        // An exact multiple is the last slot of the previous part, not the first slot of the next
        // one, because the offset is 1-based.
        if((parameterIndex - fixedParameterCount) % listPartSizeWithoutFixedParameters == 0) {    //the statements start at 0
            statementIndex -= 1;
        }
        return statementIndex;
    }

    /**
     * For a given index of a parameter, get lists index of that parameter.  Because lists have a maximum size to allow them to be
     * passed into the database in a single statement, the index of parameters continues upwards, even for a second
     * list, rather than starting at 3 when the next list starts
     * @param parameterIndex An index of a list parameter (from the DatabaseQuery, which is the way the index of parameters
     * continues upwards even if there is a second list).
     * @param fixedParameterCount How many parameters occur before the parameter lists
     * @param lists The lists of parameter values, needed to get the sizes of the lists
     * @return The 1-based index of that parameter in the list (starting from after the parameters defined by
     * fixedParameterCount)
     */
    static int getListIndex(int parameterIndex, int fixedParameterCount, List<List<Object>> lists) {
        // Fixed parameters keep their own index.
        if(parameterIndex <= fixedParameterCount) {
            return parameterIndex;
        }
        int currentParameter = parameterIndex - fixedParameterCount;
        // Subtracts whole sublist sizes until the offset falls inside a sublist. For example, with
        // 2 fixed and sublists of 3 and 3, parameter 7 gives offset 5, then 2, and the method
        // returns 4.
        for(List listsSublist : lists) {
            if(currentParameter <= listsSublist.size()) {
                break;
            }
            currentParameter -= listsSublist.size();
        }
        return currentParameter + fixedParameterCount;
    }


    public void setParameter(int parameter, Object value) throws SQLException {
        if(value instanceof URN) {  //if the parameter is a urn, convert to a string prior to insertion
            value = value.toString();
        }

        // List parameters are only stored in the buffer here. applyParameters binds them when
        // their statement runs.
        if(parameter > fixedParameterCount) {
            int statementIndex = getStatementIndex(parameter, fixedParameterCount, listPartSize);
            parameterLists.get(statementIndex).set(getListIndex(parameter, fixedParameterCount, parameterLists) - 1 -
                    fixedParameterCount/*0 based list*/, value);
        }
        else {
            List<PreparedStatement> statements = getStatementsFor(parameter);
            for(PreparedStatement statement : statements) {
                setValue(parameter, value, statement);
            }
        }

    }

    private void setValue(int parameter, Object value, PreparedStatement statement) throws SQLException {
        synchronized(connection.getLock()) {
            try {
                // Oracle doubles are bound with setBinaryDouble, and every other value goes
                // through setObject.
                if(statement instanceof OraclePreparedStatement && value instanceof Double) {
                    ((OraclePreparedStatement)statement).setBinaryDouble(parameter, (Double)value);
                }    
                else {
                    statement.setObject(parameter, value);
                }
            }
            catch(NullPointerException e) {
                throw new SQLException(e.getMessage() + " (index=" + parameter + ", value=" + value + ", Connection is " + (connection.isClosed() ? "closed or closing" : "still open") + ")", e);
            }
        }
    }

    /**
     * JDBC positions continue after the fixed parameters, so buffer slot 0 is bound at
     * fixedParameterCount + 1.
     */
    private void applyParameters(int statementIndex) throws SQLException {
        PreparedStatement statement = statements.get(statementIndex);
        int index = 0;
        for(Object value : parameterLists.get(statementIndex)) {
            setValue(fixedParameterCount + index + 1, value, statement);
            index++;
        }
    }

    public void setStreamParameter(int parameter, InputStream stream, int length) throws SQLException {
        //this is complicated: to be done properly, streams should be copied into each statement, but because the
        //inputStream can only be read from once, and only forwards, copying will result in repeated reads
        List<PreparedStatement> statements = getStatementsFor(parameter);
        // A stream can only be read once, so it cannot be bound to more than one statement.
        if(statements.size() > 1) {
            throw new UnsupportedOperationException("Streams are not supported for parameter lists with over 2000 elements");
        }
        synchronized(connection.getLock()) {
            statements.get(0).setBinaryStream(parameter, stream, length);
        }
    }

    /**
     * Sets a text stream parameter, reading the stream as UTF-8 (or the default encoding if UTF-8 is unsupported).
     */
    public void setTextStreamParameter(int parameter, InputStream stream, int length) throws SQLException {
        // UTF-8 is tried first, and the platform default encoding is used only if UTF-8 is
        // unsupported.
        FullReadReader r;
        try {
            r = new FullReadReader(stream, "UTF-8");
        }
        catch(UnsupportedEncodingException ex) {
            r = new FullReadReader(stream);
        }
        List<PreparedStatement> statements = getStatementsFor(parameter);
        if(statements.size() > 1) {
            throw new UnsupportedOperationException("Streams are not supported for parameter lists with over 2000 elements");
        }
        synchronized(connection.getLock()) {
            statements.get(0).setCharacterStream(parameter, r, length);
        }
    }

    /**
     * Keeps reading until len characters are filled or the stream ends, so a single read never
     * returns a short count in the middle of the stream.
     */
    private static class FullReadReader extends InputStreamReader {

        public FullReadReader(InputStream in) {
            super(in);
        }

        private FullReadReader(InputStream in, String s) throws UnsupportedEncodingException {
            super(in, s);
        }

        @Override
        public int read(char[] cbuf, int off, int len) throws IOException {
            int read = super.read(cbuf, off, len);
            while(read != -1 && read < len) {
                int readThisTime = super.read(cbuf, off + read, len - read);
                if(readThisTime == -1) {
                    // If the stream ends after a partial fill, the partial count is returned
                    // rather than -1.
                    return read;
                }
                read += readThisTime;
            }
            return read;
        }
    }

    public ResultSet executeQuery() throws SQLException {
        return executeQuery(ProgressListener.EMPTY);
    }

    public ResultSet executeQuery(Cancelable cancelable) throws SQLException {
        connection.ensureOpen();
        List<ResultSet> rs;
        // Cancel watching is skipped for the empty listener and for jobs that are already
        // cancelled.
        if(cancelable == ProgressListener.EMPTY || cancelable.isCanceled()) {
            rs = this.executeQueries();
        }
        else {
            QueryCancelWatcher.register(cancelable, this);
            try {
                rs = this.executeQueries();
                if(cancelable.isCanceled()) {
                    // A query cancelled while running returns null instead of a result set.
                    return null;
                }
            }
            finally {
                QueryCancelWatcher.unregister(cancelable);
            }
        }

        for(ResultSet r : rs) {
            connection.getResources().track(r);
        }

        // Several partial results are chained so the caller sees one result set.
        if(rs.size() == 1) {
            return new ConnectionBoundResultSet(connection, rs.get(0));
        }
        else {
            return new ConnectionBoundResultSet(connection, new ChainedResultSet(rs));
        }
    }

    /**
     * A single background thread polls registered cancelables once a second and cancels their
     * statements. The thread exits when no queries remain, and register starts a new one when
     * needed.
     */
    private static class QueryCancelWatcher {
        private static final Map<Cancelable, WeakReference<PartitionedStatement>> activeQueries = Collections.synchronizedMap(
                new HashMap<Cancelable, WeakReference<PartitionedStatement>>());
        private static final Map<Cancelable, SQLException> cancelErrors = new HashMap<Cancelable, SQLException>();
        private static Thread watcherThread;

        static void register(Cancelable cancelable, PartitionedStatement statement) {
            // Put and start happen under one lock so a query is not left without a running watcher
            // thread.
            synchronized(activeQueries) {
                activeQueries.put(cancelable, new WeakReference<PartitionedStatement>(statement));
                startWatcher();
            }
        }

        static void unregister(Cancelable cancelable) throws SQLException {
            activeQueries.remove(cancelable);
            // A cancel error is rethrown only if the job was really cancelled, so it surfaces on
            // the query's own thread.
            SQLException e = cancelErrors.remove(cancelable);
            if(cancelable.isCanceled() && e != null) {
                throw e;
            }
        }

        private static void startWatcher() {
            if(watcherThread == null || !watcherThread.isAlive()) {
                watcherThread = newWatcherThread();
                watcherThread.start();
            }
        }

        private static Thread newWatcherThread() {
            return new Thread("Watching Shared Database queries for cancel status") {
                @Override
                public void run() {
                    // Loops until activeQueries is empty:
                    while(!activeQueries.isEmpty()) {
                        for(Cancelable jobThread : new ArrayList<Cancelable>(activeQueries.keySet())) {
                            if(jobThread.isCanceled()) {
                                cancelQuery(jobThread);
                            }
                        }
                        // Once we have iterated through all of activeQueries sleep for a second:
                        ThreadUtilities.sleep(1000);
                    }
                }
            };
        }

        private static void cancelQuery(Cancelable cancelable) {
            // Removing the entry first ensures each query is cancelled at most once.
            WeakReference<PartitionedStatement> reference = activeQueries.remove(cancelable);
            if(reference == null) {
                return;
            }

            PartitionedStatement partitionedStatement = reference.get();
            if(partitionedStatement == null) {
                return;
            }

            for(PreparedStatement statement : partitionedStatement.statements) {
                try {
                    statement.cancel();
                } catch (SQLException e) {
                    // Only the first cancel error per cancelable is kept.
                    if(!cancelErrors.containsKey(cancelable)) {
                        cancelErrors.put(cancelable, e);
                    }
                }
            }
        }
    }

    private List<ResultSet> executeQueries() throws SQLException {
        connection.ensureOpen();
        List<ResultSet> resultSets = new ArrayList<ResultSet>();
        int i = 0;
        for(PreparedStatement statement : statements) {
            applyParameters(i);
            ResultSet resultSet = statement.executeQuery();
            // The name is misleading: this is true for every statement except the last one.
            boolean pastFirstStatement = i < statements.size() - 1;
            if(pastFirstStatement && listTooLargeMethod == ConnectionWrapper.MethodForDealingWithListsTooLarge.SINGLE_STATEMENT_IF_POSSIBLE) {
                //every result set but the last is copied into memory so the original result set can be closed
                CachedRowSetImpl cached = new CachedRowSetImpl();
                cached.populate(resultSet);
                resultSet.close();
                resultSet = cached;
            }
            resultSets.add(resultSet);
            i++;
        }
        return resultSets;
    }

    public int executeUpdate() throws SQLException {
        connection.ensureOpen();
        int result = 0;
        int i = 0;
        for(PreparedStatement s : this.statements) {
            applyParameters(i);
            // The row count is the sum of the counts from all partial statements.
            int val = s.executeUpdate();
            result += val;
            i++;
        }
        return result;
    }

    public boolean execute() throws SQLException {
        connection.ensureOpen();
        int i = 0;
        Boolean result = null;
        for(PreparedStatement s : this.statements) {
            applyParameters(i);
            boolean val = s.execute();
            // Only the first statement's result is reported, and false is returned if there are no
            // statements.
            if(result == null) {
                result = val;
            }
            i++;
        }
        return result == null ? false : result;

    }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        PartitionedStatement that = (PartitionedStatement) o;

        if(!statements.equals(that.statements)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return statements.hashCode();
    }

    public void addBatch() throws SQLException {
        connection.ensureOpen();
        for(PreparedStatement statement : statements) {
            statement.addBatch();
        }
    }

    public int[] executeBatch() throws SQLException {
        connection.ensureOpen();
        int i = 0;
        int[] results = null;
        for(PreparedStatement s : statements) {
            applyParameters(i);
            int[] batchResults = s.executeBatch();
            if(results == null) {
                results = batchResults;
            }
            else {
                // Add the results. A failure in either marks a failure, otherwise missing info in either marks missing info.
                for(int j = 0; j < results.length; j++) {
                    if(batchResults[j] == Statement.EXECUTE_FAILED || results[j] == Statement.EXECUTE_FAILED) {
                        results[j] = Statement.EXECUTE_FAILED;
                    }
                    else if(batchResults[j] == Statement.SUCCESS_NO_INFO || results[j] == Statement.SUCCESS_NO_INFO) {
                        results[j] = Statement.SUCCESS_NO_INFO;
                    }
                    else {
                        results[j] += batchResults[j];
                    }
                }
            }
            i++;
        }

        return results;
    }


}
