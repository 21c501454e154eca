package com.nordedex.plugins.serverDatabase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Entry representing a database folder. These entries correspond to a specific record in the "folder" table.
 */
class FolderRecord {
    final int id;
    final String name;
    final int groupId;
    final Timestamp modified;

    /**
     * Constructs a new {@link FolderRecord}.
     *
     * @param id the unique ID of this folder entry in the database table.
     * @param name the folder name (should match the database)
     * @param groupId the group id of the group that owns this folder.
     */
    public FolderRecord(int id, String name, int groupId, Timestamp modified) {
        this.id = id;
        this.name = name;
        this.groupId = groupId;
        this.modified = modified;
    }

    /**
     * Constructs a new {@link FolderRecord} from a SQL result set.
     *
     * @param rs the result set to use. The current record in the result set must exist in the database table.
     * @return a new FolderRecord from the data the result set
     * @throws SQLException if the result set is empty, or the current record is not a valid database folder
     */
    static FolderRecord fromResultSet(ResultSet rs) throws SQLException {
        return new FolderRecord(rs.getInt("id"), rs.getString("name"), rs.getInt("g_group_id"), rs.getTimestamp("modified"));
    }

    /**
     * Attempts to load a {@link FolderRecord} from a query to the database (and its "folder" table).
     *
     * @param con the JDBC connection to use for the query
     * @param id the unique ID of the {@link com.nordedex.plugins.serverDatabase.FolderRecord}
     * @return a new {@link com.nordedex.plugins.serverDatabase.FolderRecord} loaded from its database entry.
     * @throws SQLException if the query failed, or passed data is corrupt
     */
    static FolderRecord loadById(ManagedConnection con, int id) throws SQLException {
        // The id is an int, so building the SQL string by concatenation cannot inject text.
        ResultSet rs = con.executeQuery("SELECT id,name,g_group_id, modified FROM folder WHERE id = " + id);
        FolderRecord folderRecord = null;
        // Returns null if no folder has this id; only the first row is used.
        if (rs.next()) {
            folderRecord = FolderRecord.fromResultSet(rs);
        }
        rs.close();
        return folderRecord;
    }
}
