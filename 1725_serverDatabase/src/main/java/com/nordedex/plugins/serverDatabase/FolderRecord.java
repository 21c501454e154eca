/*
 * Holds one folder row, read from the folder table left-joined with folder_view, and loads a
 * single folder by its id. The constructor parses the stored document URN string and leaves the
 * URN null when the column is null or cannot be parsed.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class FolderRecord {
    public final int id;

    public final String name;

    public final int groupId;

    public final Timestamp modified;

    /**
     * Stays null when the row has no document URN or the stored text is not a valid URN.
     */
    public URN documentUrn;

    public FolderRecord(int id, String name, int groupId, Timestamp modified, String documentUrnString) {
        this.id = id;
        this.name = name;
        this.groupId = groupId;
        this.modified = modified;
        if(documentUrnString != null) {
            try {
                this.documentUrn = new URN(documentUrnString);
            } catch (MalformedURNException e) {
                documentUrn = null;
            }
        }
    }

    /**
     * Columns are read by name, so any query passed here must select id, name, g_group_id,
     * modified and document_urn; parent_folder_id and visible are selected by baseSelectQuery but
     * not read.
     */
    static FolderRecord fromResultSet(ResultSet rs) throws SQLException {
        return new FolderRecord(rs.getInt("id"), rs.getString("name"), rs.getInt("g_group_id"), rs.getTimestamp("modified"), rs.getString("document_urn"));
    }

    public static FolderRecord loadById(DatabaseConnection conn, int id) throws SQLException {
        // Returns null when no row has this id; only the first matching row is read.
        ResultSet rs = conn.executeQuery(baseSelectQuery() + " WHERE id = " + id);
        FolderRecord folder = null;
        if(rs.next()) {
            folder = FolderRecord.fromResultSet(rs);
        }
        rs.close();
        return folder;
    }

    static String baseSelectQuery() {
        return "SELECT id,name,g_group_id,A.modified,document_urn,parent_folder_id,visible FROM folder A LEFT "
                + "OUTER JOIN folder_view B ON A.id = B.folder_id";
    }
}
