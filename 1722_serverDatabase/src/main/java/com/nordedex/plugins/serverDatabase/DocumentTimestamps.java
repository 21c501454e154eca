/*
 * Loads, for each document in a folder, its id, URN and modification time, together with the
 * modification times of its global and per-user additional XML. Two left outer joins on
 * additional_xml_timestamp supply those times, so a document with no such row still appears, with
 * null timestamps. The connection comes from the given source and is released afterwards whether
 * or not the query succeeds.
 */
package com.nordedex.plugins.serverDatabase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class DocumentTimestamps {

    public final int id;
    public final String urn;
    public final Timestamp modified;
    public final Timestamp globalXmlModified;
    public final Timestamp userXmlModified;

    private static final String GLOBAL_XML_MODIFIED = "global_xml_modified";
    private static final String USER_XML_MODIFIED = "user_xml_modified";

    public DocumentTimestamps(int id, String urn, Timestamp modified, Timestamp globalXmlModified, Timestamp userXmlModified) {
        this.id = id;
        this.urn = urn;
        this.modified = modified;
        this.globalXmlModified = globalXmlModified;
        this.userXmlModified = userXmlModified;
    }

    /**
     * Returns one entry per annotated_document row with the given folder_id, in result-set order;
     * a folder with no documents gives an empty list.
     */
    static List<DocumentTimestamps> loadForFolder(DatabaseConnectionSource connectionSource, int folderId, int userId) throws SQLException {
        ConnectionWrapper connection = null;
        try {
            connection = connectionSource.getConnection();
            ResultSet resultSet = buildFolderQuery(connection, folderId, userId).executeQuery();
            List<DocumentTimestamps> timestamps = new ArrayList<DocumentTimestamps>();
            while (resultSet.next()) {
                timestamps.add(new DocumentTimestamps(resultSet.getInt("id"), resultSet.getString("urn"), resultSet.getTimestamp("modified"),
                        resultSet.getTimestamp(GLOBAL_XML_MODIFIED), resultSet.getTimestamp(USER_XML_MODIFIED)));

            }

            return timestamps;
        } finally {
            // This runs even when getConnection throws, in which case connection is still null.
            connectionSource.releaseConnection(connection);
        }
    }

    private static PartitionedStatement buildFolderQuery(ConnectionWrapper connection, int folderId, int userId) throws SQLException {
        // g_user_id -1 holds the global additional XML timestamp, the given user id holds the user's own
        PartitionedStatement statement = connection.prepareStatement("SELECT A.id, A.urn, A.modified, B.modified AS " + GLOBAL_XML_MODIFIED + " " +
                ", C.modified AS " + USER_XML_MODIFIED +
                " FROM annotated_document A" +
                " LEFT OUTER JOIN additional_xml_timestamp B ON A.urn = B.document_urn AND B.g_user_id = -1" +
                " LEFT OUTER JOIN additional_xml_timestamp C ON A.urn = C.document_urn AND C.g_user_id = ?" +
                " WHERE folder_id = ?");
        // The user id's placeholder comes first in the SQL text, in the second join, so it is
        // parameter 1; folderId, in the WHERE clause, is parameter 2.
        statement.setParameter(1, userId);
        statement.setParameter(2, folderId);
        return statement;
    }
}
