/*
 * Wraps one JDBC connection and records the statements and result sets opened through it in a
 * ResourceTracker, so they can be closed in nested scopes. It also tracks whether a manual
 * transaction is open. ConnectionPool pushes a mark on each getConnection and pops it with
 * releaseResources on a nested release. On the final release it calls closeResources and
 * rollbackTransaction before reusing the connection.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.Program;
import com.nordedex.utilities.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

class ManagedConnection {

    private final ResourceTracker resources;
    private final Connection connection;
    private AtomicBoolean inTransaction = new AtomicBoolean(false);

    public ManagedConnection(Connection connection) {
        this.connection = connection;
        this.resources = new ResourceTracker();
    }


    public StatementWrapper prepareStatement(String sql) throws SQLException{
        PreparedStatement statement = connection.prepareStatement(sql);
        resources.trackStatement(statement);
        return new StatementWrapper(this, statement);
    }

    /**
     * Both the statement and its result set stay open and tracked until the caller's scope is
     * released. executeUpdate, by contrast, closes its statement at once and tracks nothing.
     */
    public ResultSet executeQuery(String sql) throws SQLException{
        if(!Program.isRunningFromADistribution()) {
            Utils.assertIsNotDispatchThread();
        }
        Statement statement = connection.createStatement();
        resources.trackStatement(statement);
        ResultSet set = statement.executeQuery(sql);
        resources.trackResultSet(set);
        return set;
    }

    public int executeUpdate(String sql) throws SQLException {
        if(!Program.isRunningFromADistribution()) {
            Utils.assertIsNotDispatchThread();
        }
        Statement statement = connection.createStatement();
        try {
            return statement.executeUpdate(sql);
        } finally {
            statement.close();;
        }
    }

    /**
     * Transactions cannot nest: a second begin before commit or rollback throws.
     */
    public void beginTransaction() throws SQLException{
        if(inTransaction.get()) {
            throw new IllegalStateException("Tried to begin a new transaction before finishing the last one.");
        }
        connection.setAutoCommit(false);
        inTransaction.set(true);
    }

    /**
     * If commit throws, inTransaction stays true, so a later rollbackTransaction still rolls back
     * and restores auto-commit.
     */
    public void commitTransaction() throws SQLException{
        connection.commit();
        endTransaction();
    }

    private void endTransaction() throws SQLException {
        connection.setAutoCommit(true);
        inTransaction.set(false);
    }


    /**
     * Returns true when no transaction is open or the rollback succeeded; false tells
     * ConnectionPool not to return this connection to the idle list.
     */
    public boolean rollbackTransaction() {
        try {
            if(connection != null && inTransaction.get()) {
                connection.rollback();
                endTransaction();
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

    void closeResources(){
        resources.closeAll();
    }

    ResourceTracker getResourceTracker() {
        return resources;    }

    void markResources(){
        resources.mark();
    }

    void releaseResources(){
        resources.release2();
    }

    boolean isInTransaction() {
        return inTransaction.get();
    }

    /**
     * Marks form a stack of list sizes: mark records the current counts, and release2 closes and
     * removes everything added since the latest mark. For example, with 3 statements tracked, a
     * mark followed by 2 more statements, release2 closes the last 2 and leaves 3.
     */
    static final class ResourceTracker{
        private final List<ResultSet> resultSets = new ArrayList<ResultSet>();
        private final List<Statement> statements = new ArrayList<Statement>();

        private final LinkedList<Integer> resultSetMarks = new LinkedList<Integer>();
        private final LinkedList<Integer> statementMarks = new LinkedList<Integer>();


        synchronized ResultSet trackResultSet(ResultSet set) {
            resultSets.add(set);
            return set;
        }

        synchronized Statement trackStatement(Statement statement) {
            statements.add(statement);
            // The limit counts only statements still tracked, since released ones are removed.
            // Outside a distribution the 11th open statement throws, after it has been added to
            // the list.
            if (!Program.isRunningFromADistribution() && statements.size() > 10) {
                throw new IllegalStateException("Too many statements have been opened for this connection!  Maybe you should be creating a PreparedStatement and reusing it.");
            }
            return statement;
        }

        synchronized void mark() {
            resultSetMarks.addLast(resultSets.size());
            statementMarks.addLast(statements.size());
        }

        synchronized void release2() {
            if(resultSetMarks.isEmpty()) {
                throw new IllegalStateException("release() called without a corresponding acquire().");
            }
            closeResultSetsFrom(resultSetMarks.removeLast());
            closeStatementsFrom(statementMarks.removeLast());
        }

        synchronized void closeAll() {
            closeResultSetsFrom(0);
            closeStatementsFrom(0);
            statementMarks.clear();
            resultSetMarks.clear();
        }
        
        private synchronized void closeResultSetsFrom(int index) {
            // subList is a view, so clearing it removes the closed entries from the tracked list;
            // close failures are ignored so the remaining entries still close.
            List<ResultSet> sets = resultSets.subList(index, resultSets.size());
            
            for(ResultSet set : sets) {
                try {
                    set.close();
                } catch (SQLException e) {
                    //whatever, who cares?
                }
            }
            sets.clear();
        }

        private synchronized void closeStatementsFrom(int index) {
            List<Statement> statementList = statements.subList(index, statements.size());

            for (Statement statement : statementList) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    //whatever, who cares.
                }
            }
            statementList.clear();
        }
    }
}
