/*
 * Loads the tree of visible folders below a given root folder from the database. It recurses depth
 * first, reusing one prepared statement on one pooled connection. The root is looked up by id and
 * must exist. Each node holds its folder record and an unmodifiable copy of its children's trees.
 */
package com.nordedex.plugins.serverDatabase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A tree of visible folders loaded from the database.
 */
class FolderTree {
    private final FolderRecord folder;
    private final List<FolderTree> subfolders;

    private FolderTree(FolderRecord folder, List<FolderTree> subfolders) {
        this.folder = folder;
        // Copying before wrapping means later changes to the caller's list cannot alter the tree.
        this.subfolders = Collections.unmodifiableList(new ArrayList<FolderTree>(subfolders));
    }

    // Reuses the given prepared statement for every recursive call
    private static FolderTree loadSubfolders(FolderRecord folder, StatementWrapper stmtGetSubfolders) throws SQLException {
        // The parameters are rebound on every call because the same statement serves every level.
        // The second parameter limits results to visible folders.
        stmtGetSubfolders.setParameter(1, folder.id);
        stmtGetSubfolders.setParameter(2, true);

        // All rows are read and the result set is closed before recursing, since each recursive
        // call re-executes the same statement.
        ResultSet subfolderResult = stmtGetSubfolders.executeQuery();
        List<FolderRecord> subfolders = new ArrayList<FolderRecord>();
        while (subfolderResult.next()) {
            subfolders.add(FolderRecord.fromResultSet(subfolderResult));
        }
        subfolderResult.close();

        List<FolderTree> loadedSubfolders = new ArrayList<FolderTree>(subfolders.size());
        // Recursion depth equals the folder depth, and a folder with no children ends the
        // recursion with an empty list.
        for (FolderRecord subfolder : subfolders) {
            loadedSubfolders.add(loadSubfolders(subfolder, stmtGetSubfolders));
        }
        return new FolderTree(folder, loadedSubfolders);

    }

    /**
     * Gets a connection from the pool, loads the root by id and builds the whole tree on that
     * connection. The finally block returns the connection to the pool on success and on any
     * SQLException.
     */
    static FolderTree loadRootFolder(ConnectionPool connectionSource, int rootFolderId) throws SQLException {
        ManagedConnection c = null;
        try {
            c = connectionSource.getConnection();
            FolderRecord rootFolder = FolderRecord.loadById(c, rootFolderId);
            // A missing root is reported as an SQLException, so callers handle it like any other
            // database failure.
            if (rootFolder == null) {
                throw new SQLException("Root folder doesn't exist");
            }
            StatementWrapper stmtGetSubfolders = c.prepareStatement("SELECT id," +
                    "name,g_group_id, modified FROM folder WHERE parent_folder_id = ? AND visible=?");
            return loadSubfolders(rootFolder, stmtGetSubfolders);
        } finally {
            if (c != null)
                connectionSource.releaseConnection(c);
        }
    }


    FolderRecord getFolder() {
        return folder;
    }

    List<FolderTree> getSubfolders() {
        return subfolders;
    }
}
