package com.nordedex.plugins.serverDatabase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a 'special element' in the database.
 *
 */
public class SpecialElement {
    /**
     * The folder containing this special element
     */
    public final int folderId;

    /**
     * The last time this special element was modified
     */
    public final Timestamp modified;

    /**
     * The name of this special element
     */
    public final String name;

    public SpecialElement(int folderId, Timestamp modified, String name) {
        this.folderId = folderId;
        this.modified = modified;
        this.name = name;
    }

    /**
     *
     * @param source a connection factory
     * @param folderId - folder whose special elements to return
     * @return a list of the special elements in the given folder
     * @throws SQLException if any problems occur interacting with the database
     */
    static List<SpecialElement> getSpecialElements(ConnectionSource source, int folderId) throws SQLException {
        ConnectionWrapper connection = null;
        try {
            connection = source.getConnection();
            // The result set is read fully before finally releases the connection.
            return readRows(queryByFolder(connection, folderId).executeQuery());
        } finally {
            source.releaseConnection(connection);
        }
    }

    /**
     * Given a ConnectionWrapper, returns a QueryStatement for getting the special elements in the given folder.
     *
     * @param connection that the query should be written for
     * @param folderId the folder to retrieve the special elements in.
     * @return a query statement for getting the special elements in the given folder
     * @throws SQLException if any problems occur creating query
     */
    private static QueryStatement queryByFolder(ConnectionWrapper connection, int folderId) throws SQLException {
        // Columns are read by name, so the selected order doesn't matter; xml is fetched but not
        // used by readRows.
        QueryStatement query = connection.prepareQuery("SELECT folder_id, modified, xml, name FROM special_element WHERE folder_id = ?");
        query.setParameter(1, Integer.valueOf(folderId));
        return query;
    }

    /**
     *
     * @param source a connection factory
     * @return a list of all special elements
     * @throws SQLException if any problems occur interacting with the database
     */
    static List<SpecialElement> getAllSpecialElements(ConnectionSource source) throws SQLException {
        ConnectionWrapper connection = null;
        try {
            connection = source.getConnection();
            return readRows(queryAll(connection).executeQuery());
        } finally {
            source.releaseConnection(connection);
        }
    }

    /**
     * Makes a list of special elements based on a result set.
     *
     * @param results a result set from a query performed on the DB
     * @return the list of special elements which are contained in the result set
     * @throws SQLException if the result set cannot be read
     */
    private static List<SpecialElement> readRows(ResultSet results) throws SQLException {
        List<SpecialElement> elements = new ArrayList<SpecialElement>();
        if(results != null) {
            while(results.next()) {
                elements.add(new SpecialElement(
                        results.getInt("folder_id"),
                        results.getTimestamp("modified"),
                        results.getString("name")));
            }
        } else {
            throw new IllegalArgumentException("results cannot be null!");
        }
        return elements;
    }

    /**
     * Selects only the columns readRows needs.
     */
    private static QueryStatement queryAll(ConnectionWrapper connection) throws SQLException {
        return connection.prepareQuery("SELECT folder_id, name, modified FROM special_element");
    }
}
