package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.sun.rowset.CachedRowSetImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import jebl.util.Cancelable;
import jebl.util.ProgressListener;

import oracle.jdbc.OraclePreparedStatement;

/**
 * A version of prepared statement that works around the limit on the number of parameters per query.
 * <p/>
 * When setting values of what should otherwise be a large list it automatically splits up the query into smaller
 * queries and handles the interactions with all of those queries in a transparent way
 */
public class StatementBatch {
    private DatabaseConnection connection;

    private List<PreparedStatement> statements;

    private List<List<Object>> parameterLists;

    private int singleParameterCount;

    private int maxParametersPerStatement;
    private DatabaseConnection.MethodForDealingWithListsTooLarge largeListStrategy;

    public StatementBatch(DatabaseConnection connection, List<PreparedStatement> statements, List<Integer> parameterListSizes, int singleParameterCount, int maxParametersPerStatement, DatabaseConnection.MethodForDealingWithListsTooLarge largeListStrategy) throws SQLException {
        this.connection = connection;
        this.statements = statements;
        this.singleParameterCount = singleParameterCount;
        this.maxParametersPerStatement = maxParametersPerStatement;

        // Each statement's list-parameter slots are pre-filled with nulls so setParameter can set
        // by position in any order.
        parameterLists = createParameterLists(parameterListSizes, this.singleParameterCount);
        this.largeListStrategy = largeListStrategy;
    }

    /**
     * Slots per statement are its total parameter count minus the leading single parameters, e.g.
     * sizes [1000, 400] with 2 singles give lists of 998 and 398.
     */
    static List<List<Object>> createParameterLists(List<Integer> parameterListSizes, int singleParameterCount) {
        List<List<Object>> toReturn = new ArrayList<List<Object>>();
        for (int size : parameterListSizes) {
            ArrayList<Object> thisList = new ArrayList<Object>();
            int listSize = size - singleParameterCount;
            for (int i = 0; i < listSize; i++) {
                thisList.add(null);
            }
            toReturn.add(thisList);
        }
        return toReturn;
    }


    /**
     * Leading single parameters are bound on every statement; a list parameter belongs to exactly
     * one.
     */
    List<PreparedStatement> getStatementsForParameter(int parameterNumber) {
        List<PreparedStatement> toReturn = new ArrayList<PreparedStatement>();

        if (parameterNumber <= singleParameterCount) {
            for (PreparedStatement statement : statements) {
                toReturn.add(statement);
            }
        } else {
            int index = getStatementIndex(parameterNumber, singleParameterCount, maxParametersPerStatement);
            toReturn.add(statements.get(index));
        }
        return toReturn;
    }

    /**
     * Each statement holds max - singles list parameters; e.g. max 1000, singles 2 gives 998 per
     * statement, so parameter 1000 (list position 998) maps to index 0 and parameter 1001 to index
     * 1.
     */
    static int getStatementIndex(int parameterNumber, int singleParameterCount, int maxParametersPerStatement) {
        if (parameterNumber <= singleParameterCount) {
            throw new IllegalArgumentException("The parameter at index " + parameterNumber + " (1-based) isn't in the list portion, it occurs before the list (there are " + singleParameterCount + " before the list)");
        }
        int parameterInList = maxParametersPerStatement - singleParameterCount;
        int startingPoint = ((parameterNumber - singleParameterCount) / parameterInList);
        if ((parameterNumber - singleParameterCount) % parameterInList == 0) {
            //the last parameter of a group divides exactly, but it still belongs to that group rather than the next one
            startingPoint--;
        }
        return startingPoint;
    }

    /**
     * Returns the 1-based parameter number the value would have inside its own statement, e.g.
     * with lists of 998 and 398 and 2 singles, parameter 1001 gives 3.
     */
    static int getPositionInList(int parameterNumber, int singleParameterCount, List<List<Object>> parameterLists) {

        if (parameterNumber <= singleParameterCount) {
            return parameterNumber;
        }

        int position = parameterNumber - singleParameterCount;
        for (List<Object> list : parameterLists) {
            if (position <= list.size()) {
                break;
            } else {
                position -= list.size();
            }
        }
        return position + singleParameterCount;
    }


    @SuppressWarnings("ConstantConditions")
    public void setParameter(int index, Object object) throws SQLException {
        if (object instanceof URN) {
            //URNs are bound as strings
            object = object.toString();
        }

        // List values are only stored here and bound just before each statement runs, in
        // bindListParameters.
        if (index > singleParameterCount) {
            //then we have to put the parameter into the list
            int listIndex = getStatementIndex(index, singleParameterCount, maxParametersPerStatement);//get the member of the list we want
            List<Object> listToAddTo = parameterLists.get(listIndex);
            listToAddTo.set(getPositionInList(index, singleParameterCount, parameterLists) - 1 - singleParameterCount, object);
            //-1 because SQL is 1 based -singleParameterCount because we only want the position in the one list
        } else {
            List<PreparedStatement> statements = getStatementsForParameter(index);
            for (PreparedStatement statement : statements) {
                setParameterOn(index, object, statement);
            }
        }
    }

    private void setParameterOn(int index, Object object, PreparedStatement statement) throws SQLException {
        synchronized (connection.getLock()) {
            try {
                // Oracle doubles go through setBinaryDouble instead of setObject.
                if (statement instanceof OraclePreparedStatement && object instanceof Double) {
                    ((OraclePreparedStatement) statement).setBinaryDouble(index, ((Double) object));
                } else {
                    statement.setObject(index, object);
                }
            }catch(NullPointerException e) {
                throw new SQLException(e.getMessage() + " (index=" + index + ", value=" + object + ")", e);
            }
        }
    }

    /**
     * Binds the parameters in the parameter lists to the {@link PreparedStatement} at the specified index
     * @param index index of the statement who needs the parameters (0 based)
     * @throws SQLException if there is an error binding the paramaters
     */
    private void bindListParameters(int index) throws SQLException {
        PreparedStatement statement = statements.get(index);
        int count = 0;
        for(Object parameter : parameterLists.get(index)) {
            // List parameters follow the singles in each statement, so the first list slot is
            // number singleParameterCount + 1.
            setParameterOn(singleParameterCount + count + 1, parameter, statement);
            count++;
        }
    }

    /**
     * Attempt to load the binary stream into a single statement.  This will only work if there are less than 2000
     * parameters
     *
     * @param index  the index to set the value at
     * @param stream the stream
     * @param length the length to read from the stream
     * @throws SQLException              if there is an error setting the parameter
     * @throws UnsupportedOperationException if the parameter applies to more than one statement
     */
    public void setBinaryStream2(int index, InputStream stream, int length) throws SQLException {
        // A stream can be read only once, so it can only be bound when the parameter belongs to a
        // single statement.
        List<PreparedStatement> statements = getStatementsForParameter(index);
        if (statements.size() > 1) {
            throw new UnsupportedOperationException("Streams are not supported for parameter lists with over " + 2000 + " elements");
        }
        synchronized (connection.getLock()) {
            statements.get(0).setBinaryStream(index, stream, length);
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setCharacterStream2(int index, InputStream stream, int length) throws SQLException {
        Reader r;
        try {
            r = new CompleteReader(stream, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            r = new CompleteReader(stream);
        }
        List<PreparedStatement> statements = getStatementsForParameter(index);
        if (statements.size() > 1) {
            throw new UnsupportedOperationException("Streams are not supported for parameter lists with over " + 2000 + " elements");
        }

        synchronized (connection.getLock()) {
            statements.get(0).setCharacterStream(index, r, length);
        }
    }

    /**
     * A reader that keeps reading until the requested number of characters is read or the stream ends
     */
    private static class CompleteReader extends InputStreamReader {
        public CompleteReader(InputStream in) {
            super(in);
        }

        private CompleteReader(InputStream in, String charsetName) throws UnsupportedEncodingException {
            super(in, charsetName);
        }

        @Override
        public int read(char[] cbuf, int off, int len) throws IOException {
            int toReturn = super.read(cbuf, off, len);
            if (toReturn == -1 || toReturn >= len) {
                return toReturn;
            }
            while (true) {
                int justRead = super.read(cbuf, off + toReturn, len - toReturn);
                if (justRead == -1) {
                    return toReturn;
                }
                toReturn += justRead;
                if (toReturn >= len) {
                    break;
                }
            }
            return toReturn;

        }
    }

    /**
     * @return the combined result set from each of the individual queries
     * @throws SQLException if there is a problem with running the query
     */
    public ResultSet executeQuery() throws SQLException {
        return executeQuery(ProgressListener.EMPTY);
    }

    /**
     * @param cancelable an object that can return the cancel status of the task
     * @return the combined result set from each of the individual queries
     * @throws SQLException if there is a problem with running the query
     */
    public ResultSet executeQuery(final Cancelable cancelable) throws SQLException {
        connection.ensureOpen();

        ResultSet toReturn;

        List<ResultSet> results;

        // A watcher thread polls once a second and cancels every statement if the task is
        // cancelled, keeping only the first cancel error.
        if (cancelable != ProgressListener.EMPTY && !cancelable.isCanceled()) {
            final AtomicBoolean running = new AtomicBoolean(true);
            final AtomicReference<SQLException> sqlException = new AtomicReference<>();
            new Thread("Watch for cancel status for " + this.toString()) {
                @Override
                public void run() {
                    while (running.get()) {
                        ThreadUtilities.sleep(1000);
                        if (running.get() && cancelable.isCanceled()) {
                            running.set(false);
                            for (PreparedStatement ps : statements) {
                                try {
                                    ps.cancel();
                                } catch (SQLException e) {
                                    if (sqlException.get() == null) {
                                        sqlException.set(e);
                                    }
                                }
                            }
                        }
                    }
                }
            }.start();

            results = executeAllQueries();
            running.set(false);

            // A cancelled query returns null unless a cancel call itself failed, in which case
            // that error is thrown.
            if (cancelable.isCanceled()) {
                SQLException sqlExceptionFromCancellation = sqlException.get();
                if (sqlExceptionFromCancellation != null) {
                    throw sqlExceptionFromCancellation;
                } else {
                    return null;
                }
            }
        } else {
            results = executeAllQueries();
        }

        for (ResultSet resultSet : results) {
            connection.getResultTracker().track(resultSet);
        }


        if (results.size() == 1) {
            toReturn = new ConnectionBoundResultSet(connection, results.get(0));
        } else {
            toReturn = new ConnectionBoundResultSet(connection, new ConcatenatedResultSet(results));
        }
        return toReturn;

    }

    /**
     * Executes all of the queries
     * @return a list of the resultSets for this batch
     * @throws SQLException if there is a problem running a query
     */
    private List<ResultSet> executeAllQueries() throws SQLException {
        connection.ensureOpen();

        List<ResultSet> results = new ArrayList<ResultSet>();
        int count = 0;
        for (PreparedStatement statement : statements) {
            bindListParameters(count);

            ResultSet resultSetIn = statement.executeQuery();
            // Every statement except the last has its rows copied into memory under this strategy,
            // so its cursor can be closed before the next query runs.
            boolean isList =  count < statements.size()  - 1; //will be only if there is more than one statement
            if(isList && largeListStrategy == DatabaseConnection.MethodForDealingWithListsTooLarge.SINGLE_STATEMENT_IF_POSSIBLE) {
                //copy the rows so the original result set can be closed
                CachedRowSetImpl copy = new CachedRowSetImpl();
                copy.populate(resultSetIn);
                resultSetIn.close();
                resultSetIn = copy;
            }
            results.add(resultSetIn);
            count++;
        }
        return results;
    }

    public int executeUpdate() throws SQLException {
        connection.ensureOpen();
        int count = 0;
        int toReturn = 0;
        for (PreparedStatement statement : statements) {
            bindListParameters(count);
            
            int updateCount = statement.executeUpdate();
            toReturn += updateCount;
            count++;
        }
        return toReturn;
    }

    /**
     * Only the first statement's execute() result is returned; with no statements the answer is
     * false.
     */
    public boolean execute() throws SQLException {
        connection.ensureOpen();

        Boolean haveValue = null;
        int count = 0;
        for (PreparedStatement statement : statements) {
            bindListParameters(count);
            if (haveValue == null) {
                haveValue = statement.execute();
            } else {
                statement.execute();
            }
            count++;
        }
        if (haveValue == null) {
            return false;
        }
        return haveValue;
    }



    /**
     * Equality and hash depend only on the statement list, not on bound parameters.
     */
    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if(o == null || getClass() != o.getClass()){
            return false;
        }
        StatementBatch that = (StatementBatch) o;

        if(!statements.equals(that.statements)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return statements.hashCode();
    }

    /**
     * This adds the currently set parameters to the batch on each of the underlying statements, this means that if you
     * have a list with more than maximumNumberOfParameterPerStatement - number of parameters not in the list the batches
     * will no longer correspond
     * @throws SQLException if there is a database error 
     */
    public void addBatch() throws SQLException {
        connection.ensureOpen();
        for(PreparedStatement statement : statements) {
            statement.addBatch();
        }
    }

    /**
     * Executes the underlying batches, combining the results
     * @return The results from the batch section.
     * @throws SQLException if there is a database error
     */
    public int [] executeBatch() throws SQLException {
        connection.ensureOpen();
        int count = 0;
        int [] toReturn = null;
        for(PreparedStatement statement : statements) {
            bindListParameters(count);

            // Results are merged per batch entry: any failure wins, then success-without-count,
            // otherwise the counts add. This assumes every statement returns an array of the same
            // length.
            int [] res = statement.executeBatch();
            if(toReturn == null) {
                toReturn = res;
            }
            else {
                //see java.sql.Statement#executeBatch docs for the meaning of these codes
                for(int i = 0;  i < toReturn.length; i++) {
                    if(res[i] == Statement.EXECUTE_FAILED || toReturn[i] == Statement.EXECUTE_FAILED) {
                        toReturn[i] = Statement.EXECUTE_FAILED;
                    }
                    else if(res[i] == Statement.SUCCESS_NO_INFO || toReturn[i] == Statement.SUCCESS_NO_INFO) {
                        toReturn[i] = Statement.SUCCESS_NO_INFO;
                    }
                    else {
                        toReturn[i] += res[i];
                    }
                }
            }
            count++;
        }
        return toReturn;
    }
}
