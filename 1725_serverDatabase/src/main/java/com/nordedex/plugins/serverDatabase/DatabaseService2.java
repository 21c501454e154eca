/*
 * Declares the operations a server database back end offers: resolving names and databases,
 * creating, registering and renaming databases, updating, assigning and deleting documents,
 * reading document timestamps, and reading or changing group and user permissions. Every method
 * reports failure by throwing DatabaseServiceException.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.serverDatabase.admin.DatabaseUser;
import com.nordedex.plugins.serverDatabase.admin.Role;
import com.nordedex.plugins.serverDatabase.admin.SpecialGroup;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

public interface DatabaseService2 {
    public String resolveName(String path, int userId) throws DatabaseServiceException;
    public Database getDatabase(String name) throws DatabaseServiceException;

    public void updateDocument(int databaseId, URN oldUrn, boolean ignoreWritePermissions) throws DatabaseServiceException;
    List<SpecialGroup> getUsers(int groupId) throws DatabaseServiceException;
    /**
     * Maps integer ids to timestamps for one database, folder and group, with the boolean choosing
     * whether write permission is required.
     */
    Map<Integer, Timestamp> getDocumentTimestamps(int databaseId, int folderId, int groupId, boolean requiresWritePermission) throws DatabaseServiceException;

    void renameDatabase(int databaseId, String name) throws DatabaseServiceException;
    void assignDocuments(int databaseId, List<Integer> ids) throws DatabaseServiceException;
    /**
     * Permissions come back nested: per group, then per user, the role held; setPermissions below
     * writes one group's user roles for a single document.
     */
    Map<SpecialGroup, Map<DatabaseUser, Role>> getPermissions(List<Integer> documentIds) throws DatabaseServiceException;
    void setPermissions(Integer documentId, SpecialGroup group, Map<DatabaseUser, Role> userNewRoles) throws DatabaseServiceException;
    void setUserRoles(int databaseId, int userId, int groupId, Map<SpecialGroup, Role> newRoles) throws DatabaseServiceException;
    boolean isConnected() throws DatabaseServiceException;
    void registerDatabase(String name, String description, int ownerId) throws DatabaseServiceException;

    /**
     * Unlike registerDatabase, this returns an int and takes the starting role per group at
     * creation time.
     */
    public int createDatabase(String databaseName, String description, int userId, Map<SpecialGroup, Role> initialPermissions) throws DatabaseServiceException;

    public void deleteDocuments(List<Integer> documentIds) throws DatabaseServiceException;

    public DatabaseUser getGroup(int userId) throws DatabaseServiceException;
}
