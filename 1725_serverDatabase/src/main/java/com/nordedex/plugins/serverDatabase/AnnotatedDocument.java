/*
 * Looks up one row of the annotated_document table by URN or by id and exposes its
 * plugin_document_xml column as a UTF-8 byte stream. When a row is found, the pooled connection is
 * handed to the ReleasingInputStream superclass instead of being released, so it stays held while
 * the caller reads.
 */
package com.nordedex.plugins.serverDatabase;

import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

import unnamed.ReaderBackedInputStream;

/**
 * Reads the plugin document XML of an annotated document, keeping the connection until the stream is done with.
 */
class AnnotatedDocument extends ReleasingInputStream {


    private int documentId;

    private AnnotatedDocument(ConnectionPool connectionPool, DatabaseConnection connection, int id, InputStream stream) throws SQLException {
        super(connectionPool, connection, stream);
        documentId = id;

    }

    int getDocumentId() {
        return documentId;
    }

    static AnnotatedDocument loadByUrn(ConnectionPool connectionPool, String urn) throws SQLException {
        return loadByColumn(connectionPool, "urn", urn);
    }

    static AnnotatedDocument loadById(ConnectionPool connectionPool, Integer id) throws SQLException {
        return loadByColumn(connectionPool, "id", id);
    }

    /**
     * The column name is spliced into the SQL text, and only the fixed names from loadByUrn and
     * loadById reach it; the looked-up value is bound as parameter 1.
     */
    private static AnnotatedDocument loadByColumn(ConnectionPool connectionPool, String searchColumn, Object value) throws SQLException {
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();


            StatementBatch statement = connection.prepareStatement("SELECT " + connectionPool.getVendor().getLengthFunction() + "(plugin_document_xml), " + "plugin_document_xml FROM " + "annotated_document" + " WHERE " + searchColumn + " = ?");
            statement.setParameter(1, value);

            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                // Only the first matching row is used, and ownership of the connection passes to
                // the returned stream.
                return new AnnotatedDocument(connectionPool, connection, resultSet.getInt(1), new ReaderBackedInputStream(resultSet.getCharacterStream("plugin_document_xml"), "UTF-8"));
            }
            // No row matched, so nothing else will release the connection; it goes back to the
            // pool before returning null.
            connectionPool.releaseConnection(connection);
            return null;

        } catch (SQLException e) {
            connectionPool.releaseConnection(connection);
            throw e;
        }
    }
}
