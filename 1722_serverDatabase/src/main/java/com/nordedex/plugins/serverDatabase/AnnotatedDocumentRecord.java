/*
 * Looks up one row of annotated_document by urn or by id and exposes its plugin_document_xml text
 * as a UTF-8 byte stream. Both loaders go through loadByColumn, which either hands the open
 * connection to the new record or releases it before returning null or rethrowing.
 */
package com.nordedex.plugins.serverDatabase;

import org.apache.commons.io.input.ReaderInputStream;

import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

class AnnotatedDocumentRecord extends ConnectionInputStream {

    private int id;

    private AnnotatedDocumentRecord(DatabaseConnectionSource pool, ConnectionWrapper wrapper, int id, InputStream stream) throws SQLException {
        super(pool, wrapper, stream);
        this.id = id;
    }

    int getId() {
        return id;
    }

    static AnnotatedDocumentRecord loadByUrn(DatabaseConnectionSource pool, String urn) throws SQLException {
        return loadByColumn(pool, "urn", urn);
    }

    static AnnotatedDocumentRecord loadById(DatabaseConnectionSource pool, Integer id) throws SQLException {
        return loadByColumn(pool, "id", id);
    }

    private static AnnotatedDocumentRecord loadByColumn(DatabaseConnectionSource pool, String columnName, Object value) throws SQLException {
        ConnectionWrapper connection = null;
        try {
            connection = pool.getConnection();
            // The first selected column is the vendor-specific length of the XML. columnName is
            // joined into the SQL text, so it must be one of the fixed names passed by the two
            // loaders; the value itself is bound as a parameter.
            PartitionedStatement statement = connection.prepareStatement("SELECT " + pool.getVendor().getLengthFunction() +
            		"(plugin_document_xml), plugin_document_xml FROM " + "annotated_document" +
            		" WHERE " + columnName + " = ?");
            statement.setParameter(1, value);
            ResultSet result = statement.executeQuery();
            if (result.next()) {
                // On a match the connection is passed to the superclass along with the stream
                // rather than released here, because the character stream still reads from this
                // result set.
                return new AnnotatedDocumentRecord(pool, connection, result.getInt(1),
                        new ReaderInputStream(result.getCharacterStream("plugin_document_xml"), "UTF-8")
                );
            } else {
                pool.releaseConnection(connection);
                return null;
            }
        } catch (SQLException ex) {
            // The connection can still be null here if getConnection itself threw.
            pool.releaseConnection(connection);
            throw ex;
        }
    }
}
