/*
 * Row type for the special_element table plus static finders that read it. Each finder borrows a
 * connection from the pool, prepares and runs its query, and maps the rows through readElements.
 * It releases the connection in a finally block, so the connection goes back to the pool even when
 * the query throws. Only folder id, modification time and name are kept per row.
 */
package com.nordedex.plugins.serverDatabase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class SpecialElement {
    public final int folderId;
    public final Timestamp modified;
    public final String name;

    public SpecialElement(int folderId, Timestamp modified, String name) {
        this.folderId = folderId;
        this.modified = modified;
        this.name = name;
    }

    /**
     * Returns every special element stored for one folder, in the order the database returns them,
     * or an empty list when there are none.
     */
    static List<SpecialElement> findByFolderId(ConnectionPool connectionPool, int folderId) throws SQLException {
        ConnectionWrapper connection = null;
        try {
            connection = connectionPool.getConnection();
            PartitionedStatement statement = prepareFolderQuery(connection, folderId);
            ResultSet results = statement.executeQuery();
            List<SpecialElement> specialElements = readElements(results);
            return specialElements;
        }
        finally {
            connectionPool.releaseConnection(connection);
        }
    }

    private static PartitionedStatement prepareFolderQuery(ConnectionWrapper connection, int folderId) throws SQLException {
        PartitionedStatement statement = connection.prepareStatement("SELECT folder_id, modified, xml, name FROM special_element WHERE folder_id = ?");
        // Binds the folder id to the query's only placeholder.
        statement.setParameter(1, folderId);
        return statement;
    }

    /**
     * Same flow as findByFolderId, but without a folder filter.
     */
    static List<SpecialElement> findAll(ConnectionPool connectionPool) throws SQLException {
        ConnectionWrapper connection = null;
        try {
            connection = connectionPool.getConnection();
            PartitionedStatement statement = prepareAllQuery(connection);
            ResultSet results = statement.executeQuery();
            return readElements(results);
        }
        finally {
            connectionPool.releaseConnection(connection);
        }
    }

    /**
     * Columns are read by name, so the two queries may list them in different orders. A null
     * result set is rejected with IllegalArgumentException before any row is read.
     */
    private static List<SpecialElement> readElements(ResultSet results) throws SQLException {
        List<SpecialElement> specialElements = new ArrayList<SpecialElement>();
        if(results == null) {
            throw new IllegalArgumentException("results cannot be null!");
        }
        while (results.next()) {
            SpecialElement specialElement = new SpecialElement(
                    results.getInt("folder_id"),
                    results.getTimestamp("modified"),
                    results.getString("name"));
            specialElements.add(specialElement);
        }
        return specialElements;
    }

    private static PartitionedStatement prepareAllQuery(ConnectionWrapper connection) throws SQLException {
        return connection.prepareStatement("SELECT folder_id, name, modified FROM special_element");
    }
}
