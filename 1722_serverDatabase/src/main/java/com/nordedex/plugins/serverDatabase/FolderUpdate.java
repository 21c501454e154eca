/*
 * Lists, for one user, the folders changed after a given time as FolderUpdate records.
 * listModifiedSince borrows a connection and runs the query built by prepareModifiedQuery. Each
 * row becomes a record, with the visible flag inverted into hidden and the URN text parsed.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * A {@link FolderUpdate} represents a row of the folder table that was modified since a given time.
 * A folder that is no longer visible is marked as hidden.
 */
public class FolderUpdate {
    public final int id, parentFolderId, groupId;
    public final String name;
    public final boolean hidden;
    public final Timestamp modified;
    /**
     * Null when the row has no URN or the URN text is malformed; unlike the other fields it is not
     * final.
     */
    public URN urn;

    public FolderUpdate(int id, int parentFolderId, String name, boolean hidden, int groupId, Timestamp modified, String urn) {
        this.id = id;
        this.parentFolderId = parentFolderId;
        this.name = name;
        this.hidden = hidden;
        this.groupId = groupId;
        this.modified = modified;
        if(urn != null) {
            try {
                this.urn = new URN(urn);
            } catch (MalformedURNException e) {
                this.urn = null;
            }
        }
    }

    static List<FolderUpdate> listModifiedSince(ConnectionPool connectionPool, int userId, long since) throws SQLException {
        ConnectionWrapper connection = null;
        try {
            connection = connectionPool.getConnection();
            PartitionedStatement statement = prepareModifiedQuery(connection, userId, since);
            ResultSet rs = statement.executeQuery();
            List<FolderUpdate> updates = new ArrayList<FolderUpdate>();
            while(rs.next()) {
                // getBoolean returns false for SQL NULL, so a folder with no folder_view row comes
                // back as hidden.
                updates.add(new FolderUpdate(rs.getInt("id"), rs.getInt("parent_folder_id"), rs.getString("name"), !rs.getBoolean("visible"), rs.getInt("g_group_id"), rs.getTimestamp("modified"), rs.getString("document_urn")));
            }
            rs.close();
            return updates;
        } finally {
            connectionPool.releaseConnection(connection);
        }
    }

    private static PartitionedStatement prepareModifiedQuery(ConnectionWrapper connection, int userId, long since) throws SQLException {
        // Strict greater-than, so a folder modified exactly at since is not listed. Any folder
        // with a hidden_folder_to_user row for a user other than userId is excluded.
        PartitionedStatement statement = connection.prepareStatement(Folder.getSelectQuery() + " WHERE A.modified > ? AND id NOT IN (select hidden_folder_id from hidden_folder_to_user WHERE user_id != ?)");
        // since is passed to new Timestamp, so it is read as milliseconds since the epoch.
        statement.setParameter(1, new Timestamp(since));
        statement.setParameter(2, userId);
        return statement;
    }
}
