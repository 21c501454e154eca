package com.nordedex.plugins.serverDatabase;

import com.google.common.collect.ArrayListMultimap;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * @see FolderRecord
 * 
 * An EntryRecord is a FolderRecord and all of its descendant FolderRecords
 */
public class EntryRecord {
    /**
     * Immutable: the child list is copied and wrapped, so later changes to the caller's list do
     * not show here.
     */
    private final FolderRecord folder;
    private final List<EntryRecord> childFolders;

    public EntryRecord(FolderRecord folder, List<EntryRecord> childFolders) {
        this.folder = folder;
        this.childFolders = Collections.unmodifiableList(new ArrayList<EntryRecord>(childFolders));
    }

    /**
     * All visible folders are loaded in one query and the tree is assembled in memory, instead of
     * querying once per level.
     */
    private static EntryRecord buildFolderTree(ConnectionPool pool, FolderRecord rootFolder) throws SQLException {
        Map<Integer, Collection<FolderRecord>> childrenByParentId = getChildFoldersByParentId(pool, rootFolder);
        return buildSubtree(rootFolder, childrenByParentId);
    }

    /**
     * Retrieves every visible FolderRecord in the database except for rootFolder and returns a map whose key is a folder id
     * and whose value is a collection containing all the FolderRecords (except rootFolder) whose parent id is the same
     * as the key.
     * 
     * @param pool the connection pool
     * @param rootFolder the root
     * @return a map as described above
     * @throws SQLException in case of database connection problems
     */
    private static Map<Integer, Collection<FolderRecord>> getChildFoldersByParentId(ConnectionPool pool, FolderRecord rootFolder) throws SQLException {
        ArrayListMultimap<Integer, FolderRecord> childFoldersByParentId = ArrayListMultimap.create();
        DatabaseConnection connection = null;
        try {
            connection = pool.getConnection();
            // Invisible folders are left out, so a visible folder under an invisible parent is
            // never reached from the root. The ordering only groups parents; sibling order is
            // whatever the database returns.
            DbStatement statement = connection.prepareStatement(FolderRecord.baseSelectQuery() + " WHERE id != ? AND visible=? ORDER BY parent_folder_id DESC");
            statement.setParameter(1, rootFolder.id);
            statement.setParameter(2, true);
            ResultSet resultSet = statement.executeQuery();
            while(resultSet.next()) {
                FolderRecord childFolder = FolderRecord.fromResultSet(resultSet);
                int parentId = resultSet.getInt("parent_folder_id");
                childFoldersByParentId.put(parentId, childFolder);
            }
            resultSet.close();
            return childFoldersByParentId.asMap();
        }
        finally {
            pool.releaseConnection(connection);
        }
    }

    private static EntryRecord buildSubtree(FolderRecord rootFolder, Map<Integer, Collection<FolderRecord>> childFoldersByParentId) {
        // asMap has no entry for a folder without children, so null here means a leaf.
        Collection<FolderRecord> children = childFoldersByParentId.get(rootFolder.id);
        List<EntryRecord> resultChildren;
        if(children == null) {
            resultChildren = Collections.emptyList();
        } else {
            resultChildren = new ArrayList<EntryRecord>();
            for(FolderRecord child : children) {
                resultChildren.add(buildSubtree(child, childFoldersByParentId));
            }
        }
        return new EntryRecord(rootFolder, resultChildren);
    }

    /**
     * Retrieves the FolderRecord for folderId and every FolderRecord descended from that record
     * @param pool the connection pool
     * @param folderId the id of the root FolderRecord for the retrieved EntryRecord.
     * @return the entry record as described above
     * @throws SQLException in case of database connection problems
     */
    static EntryRecord loadFolderTree(ConnectionPool pool, int folderId) throws SQLException {
        DatabaseConnection connection = null;
        try {
            connection = pool.getConnection();
            // This connection is held while buildFolderTree takes a second one from the pool.
            FolderRecord rootFolder = FolderRecord.loadById(connection, folderId);
            if(rootFolder == null) {
                // A missing root is reported as an SQLException rather than returning null.
                throw new SQLException("Folder for id=" + folderId + " doesn't exist");
            }
            return buildFolderTree(pool, rootFolder);
        }
        finally {
            if(connection != null) {
                pool.releaseConnection(connection);
            }
        }
    }

    public FolderRecord getFolder() {
        return folder;
    }

    public List<EntryRecord> getChildFolders() {
        return childFolders;
    }
}
