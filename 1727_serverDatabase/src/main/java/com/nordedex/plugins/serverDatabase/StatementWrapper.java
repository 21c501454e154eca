/*
 * Wraps a PreparedStatement from a ManagedConnection so that parameters and execution go through
 * one place. Queries register their result sets with the connection's resource tracker. Outside a
 * distribution build, both execute methods assert that they are not on the dispatch thread.
 * Equality and hash code follow the wrapped statement, so two wrappers of one statement are equal.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.Program;
import com.nordedex.utilities.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Convenience class for managing prepared statements
 *
 * @see ManagedConnection
 */
@SuppressWarnings({"JDBCPrepareStatementWithNonConstantString", "JDBCExecuteWithNonConstantString"})
class StatementWrapper {
    private ManagedConnection connection;
    private PreparedStatement statement;

    public StatementWrapper(ManagedConnection connection, PreparedStatement statement) {
        this.connection = connection;
        this.statement = statement;
    }

    // Indexes start at 1 as in JDBC, and setObject leaves the SQL type to the driver based on the
    // Java value.
    public void setParameter(int parameterIndex, Object parameter) throws SQLException {
        statement.setObject(parameterIndex, parameter);
    }

    public ResultSet executeQuery() throws SQLException {
        if (!Program.isRunningFromADistribution()) {
            Utils.assertIsNotDispatchThread();
        }

        ResultSet result = statement.executeQuery();
        connection.getResourceTracker().track(result);
        return result;
    }

    public int executeUpdate() throws SQLException {
        if (!Program.isRunningFromADistribution()) {
            Utils.assertIsNotDispatchThread();
        }

        return statement.executeUpdate();
    }

    @Override
    public int hashCode() {
        return statement.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StatementWrapper && ((StatementWrapper)o).statement.equals(statement);
    }
}
