/*
 * Loads a folder and all visible folders beneath it as an immutable tree. loadTree fetches the top
 * folder by id. buildTree then reads every other visible folder in one query and groups them by
 * parent id, and buildNode walks that map recursively from the top. Folders whose parent chain
 * does not lead to the top, and the descendants of folders that are not visible, are left out
 * because they are never reached.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.google.common.collect.ArrayListMultimap;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A Folder and all of its child folders and so on.
 */
public class FolderTree {
    private final Folder folder;
    private final List<FolderTree> children;

    public FolderTree(Folder folder, List<FolderTree> children) {
        this.folder = folder;
        // Copies the given list before wrapping it, so later changes to the caller's list do not
        // reach the tree and getChildren cannot modify it.
        this.children = Collections.unmodifiableList(new ArrayList<FolderTree>(children));
    }

    private static FolderTree buildTree(ConnectionPool connectionPool, Folder top)
            throws SQLException, DatabaseServiceException {
        Map<Integer, Collection<Folder>> children = loadChildrenByParent(connectionPool, top);
        return buildNode(top, children);
    }

    private static Map<Integer, Collection<Folder>> loadChildrenByParent(ConnectionPool connectionPool, Folder top)
            throws SQLException, DatabaseServiceException {
        ArrayListMultimap<Integer, Folder> multimap = ArrayListMultimap.create();
        ConnectionWrapper connection = null;
        try {
            connection = connectionPool.getConnection();
            // A row without a folder_view entry has a null visible value, which does not match
            // visible=? and is skipped. ArrayListMultimap keeps insertion order per key, so
            // siblings appear in the order the database returns them within each parent id.
            PartitionedStatement statement = connection.prepareStatement(Folder.getSelectQuery() +
                    " WHERE id != ? AND visible=? ORDER BY parent_folder_id DESC");
            statement.setParameter(1, top.id);
            statement.setParameter(2, true);

            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                Folder folder = Folder.fromResultSet(rs);
                final int parentId = rs.getInt("parent_folder_id");
                multimap.put(parentId, folder);
            }
            rs.close();
            return multimap.asMap();
        } finally {
            connectionPool.releaseConnection(connection);
        }
    }

    /**
     * Example: given the map {1: [folder 5], 5: [folder 9]} and top id 1, the result is 1 → 5 → 9,
     * and folder 9 gets an empty child list because 9 is not a key. Recursion depth equals the
     * depth of the tree.
     */
    private static FolderTree buildNode(Folder top, Map<Integer, Collection<Folder>> childrenByParent) {
        Collection<Folder> children = childrenByParent.get(top.id);
        List<FolderTree> childTrees;
        if (children == null) {
            childTrees = Collections.emptyList();
        } else {
            childTrees = new ArrayList<FolderTree>();
            for (Folder child : children) {
                FolderTree tree = buildNode(child, childrenByParent);
                childTrees.add(tree);
            }
        }
        return new FolderTree(top, childTrees);
    }

    static FolderTree loadTree(ConnectionPool connectionPool, int id)
            throws SQLException, DatabaseServiceException {
        ConnectionWrapper connection = null;
        try {
            // This connection stays held while buildTree borrows a second one from the pool.
            connection = connectionPool.getConnection();
            Folder top = Folder.getById(connection, id);
            if (top == null)
                throw new SQLException("Folder for id=" + id + " doesn't exist");
            return buildTree(connectionPool, top);
        } finally {
            if (connection != null) {
                connectionPool.releaseConnection(connection);
            }
        }
    }

    public Folder getFolder() {
        return folder;
    }

    public boolean isInRoot() {
        return folder.isChildOfRoot();
    }

    public List<FolderTree> getChildren() {
        return children;
    }
}
