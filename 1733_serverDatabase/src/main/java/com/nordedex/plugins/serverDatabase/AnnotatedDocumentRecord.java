/*
 * Reads one annotated_document row chosen by a caller-supplied WHERE clause and returns a stream
 * over its plugin_document_xml column, with the characters re-encoded as UTF-8 bytes. On success
 * the open connection is passed to the returned object; on every other path it is released here.
 */
package com.nordedex.plugins.serverDatabase;

import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

import unnamed.ReaderInputStream;

class AnnotatedDocumentRecord extends DatabaseBlobStream
{
    private int documentId;

    private AnnotatedDocumentRecord(ConnectionProvider connectionProvider, DatabaseConnection databaseConnection, int documentId, InputStream inputStream) throws SQLException {
        super(connectionProvider, databaseConnection, inputStream);
        this.documentId = documentId;
    }

    int getDocumentId() {
        return documentId;
    }

    /**
     * Only the first matching row is used, and the where clause is appended to the SQL text
     * unchanged, so it must be valid SQL for this table. If nothing matches, or an SQLException
     * occurs, the connection is released before this returns null or rethrows.
     */
    static AnnotatedDocumentRecord findWhere(ConnectionProvider connectionProvider, String whereClause) throws SQLException {
        DatabaseConnection conn = null;
        try
        {
            conn = connectionProvider.getConnection();
            ResultSet rs = conn.executeQuery("SELECT " +
                            connectionProvider.getVendor().getLengthFunction() + "(plugin_document_xml), " +
                            "plugin_document_xml" +
                        " FROM " +
                            "annotated_document" +
                        " WHERE " + whereClause);

            if(rs.next())
            {
                // The connection stays open until the returned stream is finished with
                return new AnnotatedDocumentRecord(connectionProvider, conn, rs.getInt(1), new ReaderInputStream(rs.getCharacterStream("plugin_document_xml"), "UTF-8"));
            }
            else
            {
                connectionProvider.releaseConnection(conn);
                return null;
            }
        }
        catch(SQLException e)
        {
            connectionProvider.releaseConnection(conn);
            throw e;
        }
    }
}
