/*
 * Implements the user, group, permission and per-user metadata operations of DatabaseService2 by
 * running SQL directly against the g_user, g_group, g_user_group_role, folder, document_read,
 * annotated_document and metadata tables. Each working public method borrows a connection from the
 * shared ConnectionPool, releases it in a finally block, and turns any SQLException into a
 * DatabaseServiceException through the ExceptionTranslator. Writes other than user creation in
 * getDatabase and updateDocument begin a transaction, run their permission checks through
 * isAdministrator and canAdministerGroups, and reach commit only after every row has been changed.
 * Private helpers such as getGroupRoles, createGroup, updateGroupUsers and updateUserGroupRoles
 * take their own connection from the pool while the caller's transaction is open. The last two
 * assert that this connection is already inside a transaction.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.serverDatabase.admin.DatabaseUser;
import com.nordedex.plugins.serverDatabase.admin.Role;
import com.nordedex.plugins.serverDatabase.admin.SpecialGroup;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Holds no per-user state. Each call passes the acting user or admin id explicitly, and an admin
 * id of -1 skips the permission checks in setPermissions and setUserRoles.
 */
public class DirectUserGroupService implements DatabaseService2 {
    /**
     * Logs under the plugin class's logger name rather than this class's, so its warnings appear
     * with the plugin's other output.
     */
    private Logger log = Logger.getLogger(ServerDatabasePlugin.class.getName());
    private ConnectionPool connectionSource;
    private ExceptionTranslator exceptionTranslator;
    /**
     * Prefix of the metadata identifiers that hold per-user values. See preferenceKey for the full
     * format.
     */
    private static final String PREF_FOR_USER = "prefForUser:";

    public DirectUserGroupService(ConnectionPool connectionSource, ExceptionTranslator exceptionTranslator) {
        this.connectionSource = connectionSource;
        this.exceptionTranslator = exceptionTranslator;
    }

    @Override
    public DatabaseUser getGroup(int groupId) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionSource.getConnection();
            StatementBatch statement = connection.prepareStatement("SELECT username FROM g_user WHERE id = ?");
            statement.setParameter(1, groupId);
            ResultSet results = statement.executeQuery();
            if (!results.next()) {
                return null;
            }
            return new DatabaseUser(results.getString("username"), groupId);
        } catch (SQLException ex) {
            throw exceptionTranslator.getDatabaseServiceException(ex);
        } finally {
            connectionSource.releaseConnection(connection);
        }
    }

    @Override
    public Database getDatabase(String name) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionSource.getConnection();
            StatementBatch getId = connection.prepareStatement("SELECT id, primary_group_id FROM g_user WHERE username = ?");
            getId.setParameter(1, name);
            int begin;
            int primaryGroupId;
            Map<SpecialGroup, Role> roles = new HashMap<SpecialGroup, Role>();
            ResultSet results = getId.executeQuery();
            if (results.next()) {
                begin = results.getInt("id");
                // The stored id must never be -1, a value this class uses elsewhere to mean an
                // absent document or a skipped admin check.
                assert begin != -1;
                primaryGroupId = results.getInt("primary_group_id");
                // Duplicate usernames are only logged. The id and primary group of the row read
                // first are the ones used.
                if (results.next()) {
                    log.warning("More than one user with username: " + name);
                }
                // Closed before getGroupRoles opens its own query on another pooled connection.
                results.close();
                roles.putAll(getGroupRoles(begin));
            } else {
                results.close();
                StatementBatch newUser = connection.prepareStatement("INSERT INTO g_user(id, primary_group_id, username) VALUES (?,?,?)");
                // The id comes from the pool's g_user counter, not from the database insert
                // itself.
                begin = connectionSource.getNextId("g_user");
                primaryGroupId = SpecialGroup.EVERYBODY.sortOrder;
                newUser.setParameter(1, begin);
                newUser.setParameter(2, primaryGroupId);
                newUser.setParameter(3, name);
                newUser.executeUpdate();
                // Positional insert in table column order: user id, group id, role id. This is the
                // same order as the explicit column list in updateUserGroupRoles.
                StatementBatch insert = connection.prepareStatement("INSERT INTO g_user_group_role VALUES(?,?,?)");
                insert.setParameter(1, begin);
                insert.setParameter(2, SpecialGroup.EVERYBODY.sortOrder);
                insert.setParameter(3, Role.EDIT.id);
                insert.executeUpdate();
                roles.put(SpecialGroup.EVERYBODY, Role.EDIT);
            }
            return new Database(begin, primaryGroupId, roles);
        } catch (SQLException ex) {
            throw exceptionTranslator.getDatabaseServiceException(ex);
        } finally {
            connectionSource.releaseConnection(connection);
        }
    }

    /**
     * Maps each group in which the user has a g_user_group_role row to that role, joining g_group
     * to get the group name. A user with no rows yields an empty map, and SQLException is left for
     * the caller to translate.
     */
    private Map<SpecialGroup, Role> getGroupRoles(int id) throws SQLException {
        Map<SpecialGroup, Role> groups = new HashMap<SpecialGroup, Role>();
        DatabaseConnection connection = null;
        try {
            connection = connectionSource.getConnection();
            ResultSet results = connection.query("SELECT name, g_group_id, g_role_id FROM (SELECT * FROM g_user_group_role WHERE g_user_id = " + id + ") UGR INNER JOIN g_group ON UGR.g_group_id = g_group.id");
            while (results.next()) {
                groups.put(new SpecialGroup(results.getString("name"), results.getInt("g_group_id")), Role.forId(results.getInt("g_role_id")));
            }
            results.close();
            return groups;
        } finally {
            connectionSource.releaseConnection(connection);
        }
    }

    @Override
    public void updateDocument(int user, URN document, boolean addToRead) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionSource.getConnection();
            // The method writes, so it needs either an open transaction or a writable connection.
            assert connection.inTransaction() || connection.isWritable();
            int id = getDocumentId(connection, document.toString());
            // getDocumentId signals an unknown urn with -1, which aborts here before any row is
            // touched.
            if (id == -1) {
                throw new DatabaseServiceException("Tried to save " + document.toString() + ", but it does not exist in the database", false);
            }
            StatementBatch getReadFlag = connection.prepareStatement("SELECT * FROM document_read WHERE annotated_document_id = ? AND g_user_id = ?");
            getReadFlag.setParameter(1, id);
            getReadFlag.setParameter(2, user);
            ResultSet results = getReadFlag.executeQuery();
            boolean containsValue = results.next();
            results.close();
            if (addToRead) {
                if (containsValue) {
                    StatementBatch insert = connection.prepareStatement("DELETE FROM document_read WHERE g_user_id = ? AND annotated_document_id = ?");
                    insert.setParameter(1, user);
                    insert.setParameter(2, id);
                    insert.executeUpdate();
                }
            } else {
                if (!containsValue) {
                    // Positional insert with the user id first, then the document id.
                    StatementBatch insert = connection.prepareStatement("INSERT INTO document_read VALUES(?,?)");
                    insert.setParameter(1, user);
                    insert.setParameter(2, id);
                    insert.executeUpdate();
                }
            }
        } catch (SQLException ex) {
            throw exceptionTranslator.getDatabaseServiceException(ex);
        } finally {
            connectionSource.releaseConnection(connection);
        }
    }

    /**
     * True when the user holds the ADMIN role in the EVERYBODY group. Only the existence of such a
     * row matters, not its contents.
     */
    private boolean isAdministrator(int id) throws SQLException {
        DatabaseConnection connection = null;
        try {
            connection = connectionSource.getConnection();
            ResultSet groups = connection.query("SELECT g_user_id FROM g_user_group_role WHERE g_user_id = " + id + " AND g_group_id = " + SpecialGroup.EVERYBODY.sortOrder + " AND g_role_id = " + Role.ADMIN.id);
            return groups.next();
        } finally {
            connectionSource.releaseConnection(connection);
        }
    }

    @Override
    public List<SpecialGroup> getUsers(int user) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionSource.getConnection();
            String query = "SELECT id, name FROM g_group WHERE id != 2";
            if (!isAdministrator(user)) {
                query += " AND id IN (SELECT g_group_id FROM g_user_group_role WHERE g_user_id = " + user + " AND g_role_id = " + Role.ADMIN.id + ")";
            }
            ResultSet results = connection.query(query);
            List<SpecialGroup> groups = new ArrayList<SpecialGroup>();
            while (results.next()) {
                groups.add(new SpecialGroup(results.getString("name"), results.getInt("id")));
            }
            return groups;
        } catch (SQLException ex) {
            throw exceptionTranslator.getDatabaseServiceException(ex);
        } finally {
            connectionSource.releaseConnection(connection);
        }
    }

    @Override
    public Map<Integer, Timestamp> getDocumentTimestamps(int userId, int folderId, int groupId, boolean recurse) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionSource.getConnection();
            connection.beginTransaction();
            EntryRecord tree = EntryRecord.loadTree(connectionSource, folderId);
            // Every group found in the loaded tree is checked, not just the top folder's group, so
            // even a non-recursive move needs rights over every group below it.
            if (!canAdministerFolders(userId, tree)) {
                throw new DatabaseServiceException("You do not have administration rights to all the folders you are trying to edit", false);
            }
            if (!canAdministerGroups(userId, Collections.singletonList(groupId))) {
                throw new DatabaseServiceException("You do not have administrative rights to the group you are moving the folder to", false);
            }
            List<Integer> folderIds = new ArrayList<Integer>();
            if (recurse) {
                collectFolderIds(folderIds, tree);
            } else {
                folderIds.add(folderId);
            }
            Map<Integer, Timestamp> result = new HashMap<Integer, Timestamp>();
            // groupId is written into the SQL text once, while the folder id is rebound on each
            // pass of the loop.
            StatementBatch move = connection.prepareStatement("UPDATE folder SET g_group_id = " + groupId + ", modified=CURRENT_TIMESTAMP WHERE id = ?");
            StatementBatch getModified = connection.prepareStatement("SELECT modified FROM folder WHERE id = ?");
            for (Integer targetFolderId : folderIds) {
                move.setParameter(1, targetFolderId);
                // Exactly one row is expected per folder id. Zero means the folder no longer
                // exists and more than one breaks id uniqueness; either case throws before commit
                // is reached.
                int updated = move.executeUpdate();
                if (updated == 1) {
                    getModified.setParameter(1, targetFolderId);
                    ResultSet results = getModified.executeQuery();
                    // The timestamp is read back because CURRENT_TIMESTAMP is set by the database,
                    // so the caller gets the stored value.
                    if (results.next()) {
                        result.put(targetFolderId, results.getTimestamp("modified"));
                        results.close();
                    } else {
                        throw new IllegalStateException("Folder with id = " + folderId + " was deleted while we had a write lock on it");
                    }
                } else {
                    if (updated == 0) {
                        throw new DatabaseServiceException("Folder with id = " + folderId + " did not exist", false);
                    } else {
                        throw new IllegalStateException("Updated " + updated + " rows for unique id=" + folderId);
                    }
                }
            }
            // Reached only when every listed folder was updated and its timestamp read.
            connection.commit();
            return result;
        } catch (SQLException ex) {
            throw exceptionTranslator.getDatabaseServiceException(ex);
        } finally {
            connectionSource.releaseConnection(connection);
        }
    }

    /**
     * Appends the folder ids of the tree in pre-order, parent before children. For example, root 1
     * with children 2 and 3 gives [1, 2, 3].
     */
    private void collectFolderIds(List<Integer> result, EntryRecord accumulator) {
        result.add(accumulator.getRecord().id);
        for (EntryRecord child : accumulator.getChildren()) {
            collectFolderIds(result, child);
        }
    }

    /**
     * Walks the tree the same way but collects each record's groupId into a set, so repeated
     * groups collapse. Overload resolution picks this version when a Set is passed, as
     * canAdministerFolders does.
     */
    private void collectFolderIds(Set<Integer> result, EntryRecord accumulator) {
        result.add(accumulator.getRecord().groupId);
        for (EntryRecord child : accumulator.getChildren()) {
            collectFolderIds(result, child);
        }
    }

    /**
     * True when the user can administer every group that owns a folder anywhere in the tree.
     */
    private boolean canAdministerFolders(int userId, EntryRecord folder) throws DatabaseServiceException {
        HashSet<Integer> groupIds = new HashSet<Integer>();
        collectFolderIds(groupIds, folder);
        return canAdministerGroups(userId, groupIds);
    }

    /**
     * Checks groupIds against getUsers(userId). If that list contains EVERYBODY the answer is true
     * outright; otherwise every requested id must be among the listed groups. Example: listed
     * groups 3 and 5 with a request of {3, 4} gives false because 4 is missing, and an empty
     * request gives true.
     */
    private boolean canAdministerGroups(int userId, Collection<Integer> groupIds) throws DatabaseServiceException {
        List<SpecialGroup> groups = getUsers(userId);
        if (groups.contains(SpecialGroup.EVERYBODY)) {
            return true;
        }
        List<Integer> ids = new ArrayList<Integer>();
        for (SpecialGroup group : groups) {
            ids.add(group.sortOrder);
        }
        for (Integer id : groupIds) {
            if (!ids.contains(id)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void renameDatabase(int userId, String databaseName) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            if (!isAdministrator(userId)) {
                throw new DatabaseServiceException("Only administrators of the everybody group can add groups", false);
            }
            connection = connectionSource.getConnection();
            connection.beginTransaction();
            int id = connectionSource.getNextId("g_group");
            StatementBatch insert = connection.prepareStatement("INSERT INTO g_group(id, name) VALUES(?,?)");
            insert.setParameter(1, id);
            insert.setParameter(2, databaseName);
            int modified = insert.executeUpdate();
            if (modified == 0) {
                throw new DatabaseServiceException("Could not add new group", false);
            } else if (modified > 1) {
                throw new IllegalStateException("Inserted " + modified + " rows when inserting a single group");
            }
            connection.commit();
        } catch (SQLException ex) {
            throw exceptionTranslator.getDatabaseServiceException(ex);
        } finally {
            connectionSource.releaseConnection(connection);
        }
    }

    @Override
    public void assignDocuments(int userId, List<Integer> documentIds) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionSource.getConnection();
            connection.beginTransaction();
            // This is tested before the admin check, so even an administrator cannot remove
            // EVERYBODY.
            if (documentIds.contains(SpecialGroup.EVERYBODY.sortOrder)) {
                throw new DatabaseServiceException("Cannot remove the Everybody group because it is a system group", false);
            }
            if (!isAdministrator(userId)) {
                throw new DatabaseServiceException("Only administrators of the everybody group can remove groups", false);
            }
            StatementBatch removeRoles = connection.prepareStatement("DELETE FROM g_user_group_role WHERE g_group_id = ?");
            StatementBatch move = connection.prepareStatement("UPDATE folder SET g_group_id = " + SpecialGroup.EVERYBODY.sortOrder + " WHERE g_group_id = ?");
            StatementBatch remove = connection.prepareStatement("DELETE FROM g_group WHERE id = ?");
            for (Integer id : documentIds) {
                removeRoles.setParameter(1, id);
                remove.setParameter(1, id);
                move.setParameter(1, id);
                removeRoles.executeUpdate();
                move.executeUpdate();
                // An id with no g_group row deletes 0 rows and is accepted without error.
                int removed = remove.executeUpdate();
                if (removed > 1) {
                    throw new IllegalStateException("Removed " + removed + " rows for unique id=" + id);
                }
            }
            connection.commit();
        } catch (SQLException ex) {
            throw exceptionTranslator.getDatabaseServiceException(ex);
        } finally {
            connectionSource.releaseConnection(connection);
        }
    }

    @Override
    public Map<SpecialGroup, Map<DatabaseUser, Role>> getPermissions(List<Integer> sortOrder) throws DatabaseServiceException {
        Map<SpecialGroup, Map<DatabaseUser, Role>> result = new HashMap<SpecialGroup, Map<DatabaseUser, Role>>();
        DatabaseConnection connection = null;
        try {
            connection = connectionSource.getConnection();
            StatementBatch query = connection.prepareStatement(
                    "SELECT name,g_group_id,g_user_id,username," +
                            "g_role_id FROM (" +
                            "SELECT name, g_group_id, g_user_id, g_role_id FROM (SELECT * FROM g_group WHERE id = ?) G" +
                            " LEFT OUTER JOIN g_user_group_role " +
                            "ON G.id = g_user_group_role.g_group_id" +
                            ") R LEFT OUTER JOIN g_user ON R.g_user_id =g_user.id");
            for (Integer id : sortOrder) {
                query.setParameter(1, id);
                ResultSet results = query.executeQuery();
                // The group is built from the first row only, since every row for one id carries
                // the same name and group id.
                SpecialGroup group = null;
                Map<DatabaseUser, Role> roles = new HashMap<DatabaseUser, Role>();
                while (results.next()) {
                    if (group == null) {
                        group = new SpecialGroup(results.getString("name"), results.getInt("g_group_id"));
                    }
                    String user = results.getString("username");
                    if (user != null) {
                        roles.put(new DatabaseUser(user, results.getInt("g_user_id")), Role.forId(results.getInt("g_role_id")));
                    }
                }
                results.close();
                if (group != null) {
                    result.put(group, roles);
                }
            }
            return result;
        } catch (SQLException ex) {
            throw exceptionTranslator.getDatabaseServiceException(ex);
        } finally {
            connectionSource.releaseConnection(connection);
        }
    }

    @Override
    public void setPermissions(Integer adminId, SpecialGroup group, Map<DatabaseUser, Role> roles) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionSource.getConnection();
            connection.beginTransaction();
            Map<SpecialGroup, Map<DatabaseUser, Role>> existing = getPermissions(Collections.singletonList(group.sortOrder));
            if (existing.isEmpty()) {
                if (adminId != -1 && !isAdministrator(adminId)) {
                    throw new DatabaseServiceException("Only administrators of the everybody group may create groups", false);
                }
                // From here on the group carries the id that createGroup assigned, so later steps
                // use that id rather than the caller's sortOrder.
                group = createGroup(group);
            } else {
                if (adminId != -1 && !canAdministerGroups(adminId, Collections.singletonList(group.sortOrder))) {
                    throw new DatabaseServiceException("You do not have administrative privileges to the group: " + group.name, false);
                }
            }

            // For a newly created group the lookup returns null, which updateGroupUsers treats as
            // having no current members.
            if (updateGroupUsers(group.sortOrder, existing.get(group), roles)) {
                connection.update("UPDATE folder SET modified = CURRENT_TIMESTAMP WHERE g_group_id = " + group.sortOrder);
            }
            connection.commit();
        } catch (SQLException ex) {
            throw exceptionTranslator.getDatabaseServiceException(ex);
        } finally {
            connectionSource.releaseConnection(connection);
        }
    }

    /**
     * Inserts a g_group row with the next g_group id and the given name, and returns a group
     * carrying that id. The incoming sortOrder appears only in the error messages.
     */
    private SpecialGroup createGroup(SpecialGroup group) throws DatabaseServiceException, SQLException {
        DatabaseConnection connection = null;
        try {
            connection = connectionSource.getConnection();
            StatementBatch insert = connection.prepareStatement("INSERT INTO g_group(id,name) VALUES(?,?)");
            int id = connectionSource.getNextId("g_group");
            insert.setParameter(1, id);
            insert.setParameter(2, group.name);
            int modified = insert.executeUpdate();
            if (modified > 1) {
                throw new IllegalStateException("Inserted multiple groups for id=" + group.sortOrder);
            } else if (modified == 0) {
                throw new DatabaseServiceException("Failed to add new group " + group.name + " with id " + group.sortOrder, false);
            }
            return new SpecialGroup(group.name, id);
        } finally {
            connectionSource.releaseConnection(connection);
        }
    }

    /**
     * Brings a group's g_user_group_role rows from users to newUsers. Members absent from newUsers
     * are deleted, new members are inserted, and members whose role changed are updated, with
     * roles compared by reference. Returns true when any row was touched. Example: users {a: EDIT,
     * b: EDIT} and newUsers {a: EDIT, c: ADMIN} delete b, insert c, leave a untouched, and return
     * true.
     */
    private boolean updateGroupUsers(int groupId, Map<DatabaseUser, Role> users, Map<DatabaseUser, Role> newUsers) throws SQLException, DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            boolean update = false;
            connection = connectionSource.getConnection();
            // Relies on the caller's open transaction; the pool must hand back a connection that
            // is already inside it.
            assert connection.inTransaction();
            if (users == null) {
                users = Collections.emptyMap();
            }
            Set<DatabaseUser> needsDelete = new HashSet<DatabaseUser>(users.keySet());
            needsDelete.removeAll(newUsers.keySet());
            StatementBatch delete = connection.prepareStatement("DELETE FROM g_user_group_role WHERE g_group_id = ? AND g_user_id = ?");
            // The group id is bound once here and stays set across every executeUpdate in the
            // loop.
            delete.setParameter(1, groupId);
            for (DatabaseUser user : needsDelete) {
                delete.setParameter(2, user.id);
                int modified = delete.executeUpdate();
                if (modified > 1) {
                    throw new IllegalStateException("Removed multiple rows for g_group_id=" + groupId + ", g_user_id=" + user.id);
                }
                update = true;
            }
            StatementBatch addUser = connection.prepareStatement("INSERT INTO g_user_group_role VALUES(?,?,?)");
            StatementBatch updateUser = connection.prepareStatement("UPDATE g_user_group_role SET g_role_id = ? WHERE g_group_id = ? AND g_user_id = ?");
            // Parameter 2 is the group id in both statements and is bound once. Only the user and
            // role are rebound for each entry.
            addUser.setParameter(2, groupId);
            updateUser.setParameter(2, groupId);
            for (Map.Entry<DatabaseUser, Role> entry : newUsers.entrySet()) {
                DatabaseUser newUser = entry.getKey();
                Role newRole = entry.getValue();
                if (users.containsKey(newUser)) {
                    if (users.get(newUser) == newRole) {
                        continue;
                    }
                    updateUser.setParameter(1, newRole.id);
                    updateUser.setParameter(3, newUser.id);
                    int modified = updateUser.executeUpdate();
                    if (modified > 1) {
                        throw new IllegalStateException("Updated " + modified + " rows for g_group_id=" + groupId + ", g_user_id=" + newUser.id);
                    }
                } else {
                    addUser.setParameter(1, newUser.id);
                    addUser.setParameter(3, newRole.id);
                    int modified = addUser.executeUpdate();
                    // An insert must add exactly one row, whereas updates and deletes tolerate
                    // zero.
                    if (modified != 1) {
                        throw new IllegalStateException("Inserted " + modified + " rows instead of 1");
                    }
                }
                update = true;
            }
            return update;
        } finally {
            connectionSource.releaseConnection(connection);
        }
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public void setUserRoles(int adminId, int userId, int primaryGroup, Map<SpecialGroup, Role> roles) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionSource.getConnection();
            connection.beginTransaction();
            // Read before any change, so both the permission check and updateUserGroupRoles
            // compare against the state as it was.
            Map<SpecialGroup, Role> existingRoles = getGroupRoles(userId);

            if (adminId != -1) {
                Set<Integer> groupIds = new HashSet<Integer>();
                groupIds.add(primaryGroup);
                for (Map.Entry<SpecialGroup, Role> entry : roles.entrySet()) {
                    SpecialGroup group = entry.getKey();

                    Role existingRole = existingRoles.get(group);
                    if (existingRole == null || existingRole != entry.getValue()) {
                        groupIds.add(group.sortOrder);
                    }
                }
                Set<SpecialGroup> removedGroups = new HashSet<SpecialGroup>(existingRoles.keySet());
                removedGroups.removeAll(roles.keySet());
                for (SpecialGroup removeGroup : removedGroups) {
                    groupIds.add(removeGroup.sortOrder);
                }
                if (!canAdministerGroups(adminId, groupIds)) {
                    throw new DatabaseServiceException("You do not have the administrative privileges to all the groups you are editing", false);
                }
            }
            // Zero rows means no g_user row has this id, which aborts before any role is touched.
            int modified = connection.update("UPDATE g_user SET primary_group_id = " + primaryGroup + " WHERE id = " + userId);
            if (modified == 0) {
                throw new DatabaseServiceException("User did not exist in database", false);
            } else if (modified > 1) {
                throw new IllegalStateException("Updated " + modified + " rows for user id = " + userId);
            }

            updateUserGroupRoles(userId, existingRoles, roles);

            connection.commit();
        } catch (SQLException ex) {
            throw exceptionTranslator.getDatabaseServiceException(ex);
        } finally {
            connectionSource.releaseConnection(connection);
        }
    }

    /**
     * Compares newRoles with existingRoles for one user. Groups missing from newRoles are deleted,
     * and each new entry is updated in place when already known. An entry is inserted when it is
     * unknown, or when the update found no row because it disappeared after existingRoles was
     * read. Unlike updateGroupUsers, unchanged roles are rewritten too.
     */
    private void updateUserGroupRoles(int userId, Map<SpecialGroup, Role> existingRoles, Map<SpecialGroup, Role> newRoles) throws SQLException, DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionSource.getConnection();
            assert connection.inTransaction();
            Set<SpecialGroup> obsoleteGroups = new HashSet<SpecialGroup>(existingRoles.keySet());
            for (SpecialGroup group : newRoles.keySet()) {
                obsoleteGroups.remove(group);
            }
            StatementBatch removeUserFromGroup = connection.prepareStatement("DELETE FROM g_user_group_role WHERE g_user_id = ? AND g_group_id = ?");
            removeUserFromGroup.setParameter(1, userId);
            for (SpecialGroup obsoleteGroup : obsoleteGroups) {
                removeUserFromGroup.setParameter(2, obsoleteGroup.sortOrder);
                int modified = removeUserFromGroup.executeUpdate();
                if (modified > 1) {
                    throw new IllegalStateException("Deleted " + modified + " group roles for user id = " + userId + " and group id = " + obsoleteGroup.sortOrder);
                }
            }
            StatementBatch updateRole = connection.prepareStatement("UPDATE g_user_group_role SET g_role_id = ? WHERE g_user_id = ? AND g_group_id = ?");
            updateRole.setParameter(2, userId);
            StatementBatch insertRole = connection.prepareStatement("INSERT INTO g_user_group_role(g_user_id, g_group_id, g_role_id) VALUES(?,?,?)");
            insertRole.setParameter(1, userId);
            for (Map.Entry<SpecialGroup, Role> entry : newRoles.entrySet()) {
                SpecialGroup group = entry.getKey();
                int roleId = entry.getValue().id;

                updateRole.setParameter(3, group.sortOrder);
                insertRole.setParameter(2, group.sortOrder);
                boolean needsInsert = !existingRoles.containsKey(group);
                if (!needsInsert) {
                    updateRole.setParameter(1, roleId);
                    int modified = updateRole.executeUpdate();
                    if (modified > 1) {
                        throw new IllegalStateException("Updated " + modified + " rows for user id = " + userId + " and group id = " + group.sortOrder);
                    }
                    if (modified == 0) {
                        needsInsert = true;
                    }
                }
                if (needsInsert) {
                    insertRole.setParameter(3, roleId);
                    int modified = insertRole.executeUpdate();
                    if (modified == 0) {
                        throw new DatabaseServiceException("Could not update role for user", false);
                    } else if (modified > 1) {
                        throw new IllegalStateException("Inserted " + modified + " rows for a single role entry");
                    }
                }
            }
        } finally {
            connectionSource.releaseConnection(connection);
        }
    }

    @Override
    public int createDatabase(String userName, String password, int size, Map<SpecialGroup, Role> roles) throws DatabaseServiceException {
        throw new UnsupportedOperationException("Cannot create users when using the Direct connection method");
    }

    @Override
    public void deleteDocuments(List<Integer> documentIds) throws DatabaseServiceException {
        throw new UnsupportedOperationException("Cannot create users when using the Direct connection method");
    }

    /**
     * Returns the id of the annotated_document whose urn equals the given string, or -1 when none
     * does. Runs on the caller's connection and leaves releasing it to the caller.
     */
    private static int getDocumentId(DatabaseConnection connection, String document) throws SQLException {
        StatementBatch statement = connection.prepareStatement("SELECT id FROM annotated_document WHERE urn = ?");
        statement.setParameter(1, document);
        ResultSet results = statement.executeQuery();
        if (!results.next()) {
            results.close();
            return -1;
        }
        int id = results.getInt("id");
        results.close();
        return id;
    }

    @Override
    public String resolveName(String name, int resolverId) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionSource.getConnection();
            StatementBatch statement = connection.prepareStatement("SELECT value FROM metadata WHERE identifier = ?");
            statement.setParameter(1, preferenceKey(name, resolverId));
            ResultSet results = statement.executeQuery();
            if (!results.next()) {
                return null;
            }
            return results.getString("value");
        } catch (SQLException ex) {
            throw exceptionTranslator.getDatabaseServiceException(ex);
        } finally {
            connectionSource.releaseConnection(connection);
        }
    }

    /**
     * Builds the identifier as prefix, user id, a colon, then the key. For example, key "theme"
     * and user 7 give "prefForUser:7:theme".
     */
    private static String preferenceKey(String key, int userId) {
        return PREF_FOR_USER + userId + ":" + key;
    }

    @Override
    public void registerDatabase(String name, String key, int value) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionSource.getConnection();
            connection.beginTransaction();
            StatementBatch update = connection.prepareStatement("UPDATE metadata SET value = ? WHERE identifier = ?");
            update.setParameter(1, key);
            update.setParameter(2, preferenceKey(name, value));
            int updated = update.executeUpdate();
            // Zero updated rows means no metadata row has that identifier yet, so one is inserted.
            if (updated == 0) {
                StatementBatch insert = connection.prepareStatement("INSERT INTO metadata(value,identifier) VALUES(?,?)");
                insert.setParameter(1, key);
                insert.setParameter(2, preferenceKey(name, value));
                insert.executeUpdate();
                connection.commit();
            } else {
                connection.commit();
            }

        } catch (SQLException ex) {
            throw exceptionTranslator.getDatabaseServiceException(ex);
        } finally {
            connectionSource.releaseConnection(connection);
        }
    }
}
