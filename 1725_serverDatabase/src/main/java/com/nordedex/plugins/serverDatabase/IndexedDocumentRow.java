/*
 * Holds one row from the document listing query and loads the rows modified after a given time.
 * listModifiedSince runs the statement built by modifiedQuery on a pooled connection and converts
 * each result row, turning the visible column into hidden.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class IndexedDocumentRow {

    public final int id;
    public final int parentFolderId;
    public final String name;
    public final boolean hidden;
    public final int groupId;
    public final Timestamp modified;
    /**
     * Null when the row had no URN string or the string could not be parsed; unlike the other
     * fields it is not final.
     */
    public URN urn;

    public IndexedDocumentRow(int id, int parentFolderId, String name, boolean hidden, int groupId,
                             Timestamp modified, String urn)
    {
        this.id = id;
        this.parentFolderId = parentFolderId;
        this.name = name;
        this.hidden = hidden;
        this.groupId = groupId;
        this.modified = modified;
        if (urn != null) {
            try {
                this.urn = new URN(urn);
            } catch (MalformedURNException ignored) {
                this.urn = null;
            }
        }
    }

    /**
     * Returns rows modified later than modifiedSinceTime, given in milliseconds since the epoch,
     * leaving out ids listed as hidden folders of users other than userId; the connection is
     * released even when the query fails.
     */
    static List<IndexedDocumentRow> listModifiedSince(ConnectionPool connectionPool, int userId, long modifiedSinceTime)
            throws SQLException
    {
        DatabaseConnection db = null;
        try {
            db = connectionPool.getConnection();
            ResultSet rs = modifiedQuery(db, userId, modifiedSinceTime).executeQuery();

            List<IndexedDocumentRow> rows = new ArrayList<IndexedDocumentRow>();
            while (rs.next()) {
                rows.add(new IndexedDocumentRow(
                        rs.getInt("id"),
                        rs.getInt("parent_folder_id"),
                        rs.getString("name"),
                        !rs.getBoolean("visible"),
                        rs.getInt("g_group_id"),
                        rs.getTimestamp("modified"),
                        rs.getString("document_urn")
                ));
            }
            rs.close();
            return rows;
        } finally {
            connectionPool.releaseConnection(db);
        }
    }

    private static StatementBatch modifiedQuery(DatabaseConnection db, int userId, long modifiedSinceTime)
            throws SQLException
    {
        // Parameter 1 is the modification cutoff and parameter 2 the user id; the subquery removes
        // ids hidden for any other user.
        StatementBatch st = db.prepareStatement(
                FolderQueries.baseSelectQuery() + " WHERE A.modified > ? AND id NOT IN (" +
                "select hidden_folder_id from hidden_folder_to_user WHERE user_id != ?)");
        st.setParameter(1, new Timestamp(modifiedSinceTime));
        st.setParameter(2, userId);
        return st;
    }

}
