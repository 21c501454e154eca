/*
 * Manages users, groups, group roles, per-user document read flags, folder group ownership and
 * per-user metadata in a relational database, for the admin service contract it implements. Each
 * public method borrows a connection from the ConnectionProvider, releases it in a finally block,
 * and turns any SQLException into a DatabaseServiceException through the ConnectionSettings.
 * Methods that write open a transaction and check permissions first through isAdministrator,
 * isAdminOfAll or canEditAll, then write and commit at the end. Helpers such as updateGroupMembers
 * and updateUserGroupRoles fetch their own connection and assert that a transaction is already
 * open, so their callers must begin one first. An admin role in the Everybody group, or the super
 * admin id, gives rights over every group.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.serverDatabase.admin.DatabaseServiceWithTitleException;
import com.nordedex.plugins.serverDatabase.admin.Role;
import com.nordedex.plugins.serverDatabase.admin.UserAccount;
import com.nordedex.plugins.serverDatabase.admin.UserGroup;
import com.google.common.collect.ArrayListMultimap;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class UserGroupDatabase implements AdminDatabaseService {

    private final Logger logger = Logger.getLogger(ServerDatabasePlugin.class.getName());
    /**
     * Supplies every connection and every new id through nextId; each borrowed connection goes
     * back through releaseConnection in a finally block, even when the method throws.
     */
    private final ConnectionProvider connections;
    /**
     * Used only in catch blocks, to convert an SQLException into the DatabaseServiceException that
     * the service methods declare.
     */
    private final ConnectionSettings exceptions;

    public UserGroupDatabase(ConnectionProvider provider, ConnectionSettings exceptions) {
        this.connections = provider;
        this.exceptions = exceptions;
    }

    /**
     * Static so that code holding only a ConnectionProvider can look up a user; the account it
     * returns carries just the name and id, not the primary group. It returns null when no row
     * matches, and the connection is released whether or not the query succeeds.
     */
    public static UserAccount findUser(ConnectionProvider source, int id) throws SQLException {
        ConnectionWrapper connection = null;
        try {
            connection = source.getConnection();
            StatementWrapper statement = connection.prepareStatement("SELECT username FROM g_user WHERE id = ?");
            statement.setParameter(1, id);
            ResultSet results = statement.executeQuery();
            // No match gives null rather than an exception; removeUsers relies on this to skip
            // unknown ids.
            if (!results.next()) return null;
            return new UserAccount(results.getString("username"), id);
        } finally {
            source.releaseConnection(connection);
        }
    }

    @Override
    public UserAccount getUser(int id) throws DatabaseServiceException {
        try {
            return findUser(connections, id);
        } catch (SQLException e) {
            throw exceptions.getDatabaseServiceException(e);
        }
    }


    @Override
    public UserGroup getGroup(int groupId) throws DatabaseServiceException {
        ConnectionWrapper connection = null;
        try {
            connection = connections.getConnection();
            StatementWrapper statement = connection.prepareStatement("SELECT name FROM g_group WHERE id = ?");
            statement.setParameter(1, groupId);
            ResultSet results = statement.executeQuery();
            if (!results.next()) return null;
            return new UserGroup(results.getString("name"), groupId);
        } catch (SQLException e) {
            throw exceptions.getDatabaseServiceException(e);
        } finally {
            connections.releaseConnection(connection);
        }
    }

    @Override
    public UserLookupResult getOrCreateUser(String partialUserName) throws DatabaseServiceException {
        ConnectionWrapper connection = null;
        try {
            connection = connections.getConnection();
            List<UserAccount> userResults = findUsersByName(partialUserName, connection);
            int primaryGroupId;
            Map<UserGroup, Role> groupAccess = new HashMap<UserGroup, Role>();
            int userId;
            // The matcher gets both the raw input and every candidate; which account it picks, or
            // whether it asks for a new one, is decided there, not here.
            UserMatcher matcher = new UserMatcher(partialUserName, userResults);
            if (matcher.needsNewUser()) { //create new user
                StatementWrapper statement = connection.prepareStatement("INSERT INTO g_user(id, primary_group_id, username) VALUES (?,?,?)");
                // The id comes from the provider's sequence for g_user and not from the database
                // insert, so it is known before the row is written and can be reused for the role
                // row.
                userId = connections.nextId("g_user");
                primaryGroupId = UserGroup.EVERYBODY.id;
                statement.setParameter(1, userId);
                statement.setParameter(2, primaryGroupId);
                // The name is stored trimmed, which matches the trim applied to the search text in
                // findUsersByName.
                statement.setParameter(3, partialUserName.trim());
                statement.executeUpdate();
                // This positional insert depends on the column order user, group, role.
                // updateGroupMembers uses the same order, and updateUserGroupRoles names the
                // columns explicitly.
                statement = connection.prepareStatement("INSERT INTO g_user_group_role VALUES(?,?,?)");
                statement.setParameter(1, userId);
                statement.setParameter(2, UserGroup.EVERYBODY.id);
                statement.setParameter(3, Role.EDIT.id);
                statement.executeUpdate();
                // The returned map mirrors the role row just inserted, so the caller sees the new
                // user's access without another query.
                groupAccess.put(UserGroup.EVERYBODY, Role.EDIT);
            } else {
                UserAccount selected = matcher.getMatchedUser();
                userId = selected.id;
                primaryGroupId = selected.getPrimaryGroupId();
                // getUserGroupRoles takes its own connection from the provider instead of using
                // the one held here.
                groupAccess = getUserGroupRoles(userId);
            }
            return new UserLookupResult(userId, primaryGroupId, groupAccess);
        } catch (SQLException e) {
            throw exceptions.getDatabaseServiceException(e);
        } finally {
            connections.releaseConnection(connection);
        }
    }

    /**
     * Wraps the trimmed, lower-cased text in percent signs and compares it with the lower-cased
     * username, so any name containing the text matches. For example, the input " Ann " becomes
     * "%ann%", which matches "Joanna" and "ANNE". Each account is built with its primary group id,
     * which getOrCreateUser reads for the selected match.
     */
    private List<UserAccount> findUsersByName(String match, ConnectionWrapper connection) throws SQLException {
        StatementWrapper statement = connection.prepareStatement("SELECT username, id, primary_group_id FROM g_user WHERE LOWER(username) like ?");
        statement.setParameter(1, "%" + match.trim().toLowerCase() + "%");
        List<UserAccount> userResults = new LinkedList<UserAccount>();
        ResultSet resultSet = statement.executeQuery();
        while (resultSet.next()) {
            int id = resultSet.getInt("id");
            if (id == -1) continue; // skip the reserved user id
            int primaryGroupId = resultSet.getInt("primary_group_id");
            String userName = resultSet.getString("username");
            userResults.add(new UserAccount(userName, id, primaryGroupId));
        }
        resultSet.close();
        return userResults;
    }

    /**
     * Inner-joins this user's role rows with g_group to get each group's name, so a role row whose
     * group has no g_group row is left out. The result maps each group to Role.forId of the stored
     * role id, and lookups in it depend on UserGroup equality.
     */
    private Map<UserGroup, Role> getUserGroupRoles(int userId) throws SQLException {
        Map<UserGroup, Role> userGroups = new HashMap<UserGroup, Role>();
        ConnectionWrapper connection = null;
        try {
            connection = connections.getConnection();
            // The int user id is concatenated into the SQL instead of being bound as a parameter,
            // unlike the other lookups in this class.
            ResultSet userGroupResult = connection.executeQuery("SELECT name, g_group_id, g_role_id FROM " +
                    "(SELECT * FROM g_user_group_role WHERE g_user_id = " + userId + ") UGR " +
                    "INNER JOIN g_group ON UGR.g_group_id = g_group.id");
            while (userGroupResult.next()) {
                userGroups.put(new UserGroup(userGroupResult.getString("name"), userGroupResult.getInt("g_group_id")),
                        Role.forId(userGroupResult.getInt("g_role_id")));
            }
            userGroupResult.close();
            return userGroups;
        } finally {
            connections.releaseConnection(connection);
        }
    }

    @Override
    public void setDocumentRead(int userId, URN documentIdentifier, boolean read) throws DatabaseServiceException {
        ConnectionWrapper connection = null;
        try {
            connection = connections.getConnection();
            // This is checked only when assertions are enabled; it requires the connection to be
            // either inside a transaction or in autocommit mode.
            assert connection.isInTransaction() || connection.isAutoCommit();
            int docAnnotId = getDocumentId(connection, documentIdentifier.toString());
            // getDocumentId returns -1 when no annotated_document row has this URN; the error is
            // raised before any read-flag row is touched.
            if(docAnnotId == -1) {
                throw new DatabaseServiceException("Tried to save " + documentIdentifier.toString() + ", but it does not exist in the database", false);
            }
            StatementWrapper statement = connection.prepareStatement("SELECT * FROM document_read WHERE annotated_document_id = ? AND g_user_id = ?");
            statement.setParameter(1, docAnnotId);
            statement.setParameter(2, userId);
            ResultSet resultSet = statement.executeQuery();
            boolean hasRecord = resultSet.next();
            resultSet.close();
            if(read) {
                if(hasRecord) {
                    statement = connection.prepareStatement("DELETE FROM document_read WHERE g_user_id = ? AND annotated_document_id = ?");
                    statement.setParameter(1, userId);
                    statement.setParameter(2, docAnnotId);
                    statement.executeUpdate();
                }
            } else if(!hasRecord) {
                // Positional insert in the column order user id, then document id.
                statement = connection.prepareStatement("INSERT INTO document_read VALUES(?,?)");
                statement.setParameter(1, userId);
                statement.setParameter(2, docAnnotId);
                statement.executeUpdate();
            }
        } catch (SQLException e) {
            throw exceptions.getDatabaseServiceException(e);
        } finally {
            connections.releaseConnection(connection);
        }
    }

    @Override
    public boolean isAdministrator(int userId) throws DatabaseServiceException {
        if(userId == UserAccount.SUPER_ADMIN.id) {
            return true;
        }
        ConnectionWrapper connection = null;
        try {
            connection = connections.getConnection();
            return connection.executeQuery("SELECT g_user_id FROM g_user_group_role WHERE g_user_id = " +userId + " AND g_group_id = " + UserGroup.EVERYBODY.id + " AND g_role_id = " + Role.ADMIN.id).next();
        } catch (SQLException e) {
            throw exceptions.getDatabaseServiceException(e);
        } finally {
            connections.releaseConnection(connection);
        }
    }

    @Override
    public List<UserGroup> getAdminGroupsForUser(int userId, boolean includeEverybody) throws DatabaseServiceException {
        return getAdminGroups(userId);
    }

    @Override
    public List<UserGroup> getAdminGroups(final int userId) throws DatabaseServiceException {
        // Only groups in which the user holds ADMIN count, unless the user is an administrator, in
        // which case getGroupsWithRoles returns every group it lists.
        return getGroupsWithRoles(Collections.singletonList(Role.ADMIN.id),userId);
    }

    @Override
    public List<UserGroup> getEditableGroups(int userId) throws DatabaseServiceException {
        // Both ADMIN and EDIT let a group count as editable; canEditAll builds on this list.
        List<Integer> roles = new ArrayList<Integer>(2);
        roles.add(Role.ADMIN.id);
        roles.add(Role.EDIT.id);
        return getGroupsWithRoles(roles,userId);
    }

    /**
     * Starts from every group except id 2. For a user who is not an administrator, and when roles
     * is non-empty, it keeps only the groups where that user holds one of the given role ids. For
     * example, roles [ADMIN, EDIT] become the SQL list "(adminId,editId)". An administrator, or a
     * null or empty roles list, gets every group except id 2.
     */
    private List<UserGroup> getGroupsWithRoles(List<Integer> roles, int userId) throws DatabaseServiceException {
        ConnectionWrapper wrapper = null;
        try {
            wrapper = connections.getConnection();
            String queryStatement = "SELECT id, name FROM g_group WHERE id != 2";
            // isAdministrator borrows a second connection from the provider while this one is
            // still held.
            if(!isAdministrator(userId) && roles!=null && roles.size()>0) {
                StringBuilder roleString = new StringBuilder("(");
                for(int i=0;i<roles.size();i++) {
                    if(i!=0) {
                        roleString.append(",");
                    }
                    roleString.append(roles.get(i));
                }
                roleString.append(")");
                queryStatement += " AND id IN (SELECT g_group_id FROM g_user_group_role WHERE g_user_id = " + userId + " " +
                        "AND g_role_id in "+roleString.toString()+")";
            }
            ResultSet userGroups = wrapper.executeQuery(queryStatement);

            List<UserGroup> allGroups = new ArrayList<UserGroup>();
            while(userGroups.next()) {
                allGroups.add(new UserGroup(userGroups.getString("name"), userGroups.getInt("id")));
            }
            return allGroups;
        } catch(SQLException e) {
            throw exceptions.getDatabaseServiceException(e);
        } finally {
            connections.releaseConnection(wrapper);
        }
    }

    @Override
    public Map<Integer, Timestamp> moveFolder(int userId, int folderId, String folderName, int newGroupId, boolean applyToSubfolders) throws DatabaseServiceException {
        ConnectionWrapper connection = null;
        try {
            connection = connections.getConnection();
            connection.beginTransaction();
            // The tree is loaded through the provider, and its records supply the current group of
            // each folder for the permission check.
            FolderNode rootNode = FolderNode.load(connections, folderId);
            final List<Integer> folderIds = new ArrayList<Integer>();
            final Set<Integer> groupIds = new HashSet<Integer>();
            if(applyToSubfolders) {
                collectFolderIds(folderIds, groupIds, rootNode);
            } else {
                folderIds.add(folderId);
                // Without subfolders, only the root's own group has to be editable.
                groupIds.add(rootNode.getRecord().groupId);
            }

            if(!canEditAll(userId, groupIds)) {
                throw new DatabaseServiceWithTitleException.CantChangeGroupOfFolderDatabaseServiceException(folderName);
            }

            // Check we can edit new group
            if(!canEditAll(userId, Collections.singletonList(newGroupId))) {
                throw new DatabaseServiceException("You do not have administrative rights to the group you are moving the folder to", false);
            }

            Map<Integer, Timestamp> modified = new HashMap<Integer, Timestamp>();
            // newGroupId is concatenated once into the statement text, and only the folder id is
            // bound on each pass of the loop.
            StatementWrapper groupChangeSt = connection.prepareStatement("UPDATE folder SET g_group_id = " + newGroupId + ", modified=CURRENT_TIMESTAMP WHERE id = ?");
            StatementWrapper modifiedSt = connection.prepareStatement("SELECT modified FROM folder WHERE id = ?");
            for(Integer folderIdI : folderIds) {
                groupChangeSt.setParameter(1, folderIdI);
                int affectedRows = groupChangeSt.executeUpdate();
                // Folder ids are unique, so exactly one row is expected. Zero rows raises a
                // DatabaseServiceException, and more than one raises an IllegalStateException.
                if(affectedRows == 1) {
                    modifiedSt.setParameter(1, folderIdI);
                    ResultSet results = modifiedSt.executeQuery();
                    // The timestamp is read inside the same transaction right after the update, so
                    // it is the CURRENT_TIMESTAMP value just written.
                    if(results.next()) {
                        modified.put(folderIdI, results.getTimestamp("modified"));
                        results.close();
                    } else {
                        throw new IllegalStateException("Folder with id = " + folderId + " was deleted while we had a write lock on it");
                    }
                } else if(affectedRows == 0) {
                    throw new DatabaseServiceException("Folder with id = " + folderId + " did not exist", false);
                } else {
                    throw new IllegalStateException("Updated " + affectedRows + " rows for unique id=" + folderId);
                }
            }

            // The commit is reached only after every folder has been updated; any exception
            // earlier skips it.
            connection.commitTransaction();
            return modified;
        } catch (SQLException e) {
            throw exceptions.getDatabaseServiceException(e);
        } finally {
            connections.releaseConnection(connection);
        }
    }

    /**
     * Depth-first and pre-order, so each parent's id is added before its children's ids. Because
     * groupIds is a set, a group shared by many folders is checked only once.
     */
    private void collectFolderIds(List<Integer> folderIds, Set<Integer> groupIds, FolderNode rootNode) {
        FolderRecord record = rootNode.getRecord();
        folderIds.add(record.id);
        groupIds.add(record.groupId);
        for(FolderNode child : rootNode.getChildren()) {
            collectFolderIds(folderIds, groupIds, child);
        }
    }

    /**
     * Administrators pass at once. Anyone else must hold ADMIN in every listed group, so an empty
     * collection gives true. Because getAdminGroups never returns group id 2, a request that
     * includes that id fails for a user who is not an administrator.
     */
    private boolean isAdminOfAll(int userId, Collection<Integer> groupIds) throws DatabaseServiceException {
        if(isAdministrator(userId)) {
            return true;
        }
        List<Integer> userAdminGroups = new ArrayList<Integer>();
        // The admin groups are loaded once into a list, and each id is then tested by a linear
        // contains.
        for(UserGroup group : getAdminGroups(userId)) {
            userAdminGroups.add(group.id);
        }
        for(Integer groupId : groupIds) {
            if(!userAdminGroups.contains(groupId)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same logic as isAdminOfAll, but an EDIT role also counts. For example, a user with EDIT in
     * group 5 and ADMIN in group 9 passes for {5, 9} and fails for {5, 12}.
     */
    private boolean canEditAll(int userId, Collection<Integer> groupIds) throws DatabaseServiceException {
        if(isAdministrator(userId)) {
            return true;
        }
        List<Integer> editableGroupIds = new ArrayList<Integer>();
        for(UserGroup group : getEditableGroups(userId)) {
            editableGroupIds.add(group.id);
        }
        for(Integer groupId : groupIds) {
            if(!editableGroupIds.contains(groupId)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void addGroup(int userId, String name) throws DatabaseServiceException {
        ConnectionWrapper connection = null;
        try {
            if(!isAdministrator(userId)) {
                throw new DatabaseServiceException("Only administrators of the everybody group can add groups", false);
            }
            connection = connections.getConnection();
            connection.beginTransaction();
            int newId = connections.nextId("g_group");
            StatementWrapper st = connection.prepareStatement("INSERT INTO g_group(id, name) VALUES(?,?)");
            st.setParameter(1, newId);
            st.setParameter(2, name);
            int modified = st.executeUpdate();
            if(modified == 0) {
                throw new DatabaseServiceException("Could not add new group", false);
            } else if(modified > 1) {
                throw new IllegalStateException("Inserted " + modified + " rows when inserting a single group");
            }
            connection.commitTransaction();
        } catch (SQLException e) {
            throw exceptions.getDatabaseServiceException(e);
        } finally {
            connections.releaseConnection(connection);
        }
    }

    @Override
    public void removeGroups(int userId, List<Integer> groupIds) throws DatabaseServiceException {
        ConnectionWrapper connection = null;
        try {
            connection = connections.getConnection();
            connection.beginTransaction();
            // This is checked before any statement runs, so a list containing Everybody changes
            // nothing at all.
            if(groupIds.contains(UserGroup.EVERYBODY.id)) {
                throw new DatabaseServiceException("Cannot remove the Everybody group because it is a system group", false);
            }
            StatementWrapper deleteRoles = connection.prepareStatement("DELETE FROM g_user_group_role WHERE g_group_id = ?");
            // Folders are kept and handed over to Everybody rather than deleted along with their
            // group.
            StatementWrapper moveFolders = connection.prepareStatement("UPDATE folder SET g_group_id = " + UserGroup.EVERYBODY.id + " WHERE g_group_id = ?");
            StatementWrapper removeGroups = connection.prepareStatement("DELETE FROM g_group WHERE id = ?");
            for(Integer groupId : groupIds) {
                deleteRoles.setParameter(1, groupId);
                removeGroups.setParameter(1, groupId);
                moveFolders.setParameter(1, groupId);
                deleteRoles.executeUpdate();
                moveFolders.executeUpdate();
                int modified = removeGroups.executeUpdate();
                if(modified > 1) {
                    throw new IllegalStateException("Removed " + modified + " rows for unique id=" + groupId);
                }
            }
            connection.commitTransaction();
        } catch (SQLException e) {
            throw exceptions.getDatabaseServiceException(e);
        } finally {
            connections.releaseConnection(connection);
        }
    }

    @Override
    public Map<UserGroup, Map<UserAccount, Role>> getGroupMembers(List<Integer> groupIds) throws DatabaseServiceException {
        final Map<UserGroup, Map<UserAccount, Role>> allGroups = new HashMap<UserGroup, Map<UserAccount, Role>>();
        ConnectionWrapper connection = null;
        try {
            connection = connections.getConnection();
            StatementWrapper statement = connection.prepareStatement("SELECT name,g_group_id,g_user_id,username,g_role_id FROM (SELECT name, g_group_id, g_user_id, g_role_id FROM (SELECT * FROM g_group WHERE id = ?) G LEFT OUTER JOIN g_user_group_role ON G.id = g_user_group_role.g_group_id) R LEFT OUTER JOIN g_user ON R.g_user_id =g_user.id");
            for(Integer groupId : groupIds) {
                statement.setParameter(1, groupId);
                ResultSet groupMembers = statement.executeQuery();
                UserGroup group = null;
                Map<UserAccount, Role> users = new HashMap<UserAccount, Role>();
                while(groupMembers.next()) {
                    // The group name and id are the same on every joined row, so the first row is
                    // enough to build the group.
                    if(group == null) {
                        group = new UserGroup(groupMembers.getString("name"), groupMembers.getInt("g_group_id"));
                    }
                    String username = groupMembers.getString("username");
                    // A null username means either the group has no role rows or a role row's user
                    // has no g_user row; in both cases no member is added.
                    if(username != null) {
                        int userId = groupMembers.getInt("g_user_id");
                        if(!UserAccount.isSystemUser(userId)) {
                            users.put(new UserAccount(username, userId), Role.forId(groupMembers.getInt("g_role_id")));
                        }
                    }
                }
                groupMembers.close();
                if(group != null) {
                    allGroups.put(group, users);
                }
            }
            return allGroups;
        } catch(SQLException e) {
            throw exceptions.getDatabaseServiceException(e);
        } finally {
            connections.releaseConnection(connection);
        }
    }

    @Override
    public void updateGroup(Integer userId, UserGroup groupId, Map<UserAccount, Role> newMembers) throws DatabaseServiceException {
        if(groupId.isPrivate()) {
            throw new DatabaseServiceException("Private groups cannot be changed, edit will be ignored", false);
        }
        ConnectionWrapper connection = null;
        try {
            connection = connections.getConnection();
            connection.beginTransaction();
            Map<UserGroup, Map<UserAccount, Role>> oldGroupMembers = getGroupMembers(Collections.singletonList(groupId.id));
            UserGroup theNewGroupId = groupId;
            // getGroupMembers returns an entry even for a group without members, so this branch
            // runs only when no g_group row exists for the id.
            if(oldGroupMembers.isEmpty()) {
                theNewGroupId = createGroup(groupId);
            } else {
                // This special path handles a single ADMIN entry for the Everybody group,
                // requested either by the super admin or by that user for themselves.
                if(groupId.id == UserGroup.EVERYBODY.id && newMembers.size() == 1) {
                    Map.Entry<UserAccount, Role> firstMember = newMembers.entrySet().stream().findFirst().orElse(null);
                    if(firstMember != null) {
                        UserAccount user = firstMember.getKey();
                        Role role = firstMember.getValue();
                        if((userId == UserAccount.SUPER_ADMIN.id || userId == user.id) && role.id == Role.ADMIN.id) {
                            //Logging in as SuperAdmin for the first time, or a simple user obtaining SuperAdmin status
                            if(connection.executeQuery("SELECT g_user_id FROM g_user_group_role WHERE g_user_id > 0  AND g_group_id = "
                                    + UserGroup.EVERYBODY.id + " AND g_role_id = " + Role.ADMIN.id).next()) {
                                //We already have a SuperAdmin, we need to deny the request
                                throw new DatabaseServiceException("Another user claimed first SuperAdmin status before completion of your request.", false);
                            }
                            //There are no SuperAdmins, we can add a new one
                            userId = UserAccount.SUPER_ADMIN.id;
                            // The current members are copied and the single new entry is laid over
                            // them. Without this, updateGroupMembers would delete every other
                            // Everybody member. For example, old {alice: EDIT, bob: EDIT} and new
                            // {alice: ADMIN} become {alice: ADMIN, bob: EDIT}, so only alice's row
                            // is updated.
                            Map<UserAccount, Role> newMemberAugmented = new HashMap<UserAccount, Role>(oldGroupMembers.get(groupId));
                            newMembers.forEach(newMemberAugmented::put);
                            newMembers = newMemberAugmented;
                        }
                    }
                }
                // By this point userId may have been replaced with the super admin id, which lets
                // the first-super-admin request pass this check.
                if(!isAdminOfAll(userId, Collections.singletonList(theNewGroupId.id))) {
                    throw new DatabaseServiceException("You do not have administrative privileges to the group: "+theNewGroupId.name, false);
                }
            }
            // For a newly created group the lookup returns null; updateGroupMembers treats that as
            // no old members and inserts every new one.
            if(updateGroupMembers(theNewGroupId.id, oldGroupMembers.get(theNewGroupId), newMembers)) {
                touchFolders(connection, theNewGroupId);
            }
            connection.commitTransaction();
        } catch(SQLException e) {
            throw exceptions.getDatabaseServiceException(e);
        } finally {
            connections.releaseConnection(connection);
        }
    }

    /**
     * Queues one update per group and sends them as a single batch, setting modified to the
     * current time on every folder owned by each group.
     */
    private void touchFolders(ConnectionWrapper connection, UserGroup... group) throws SQLException {
        StatementWrapper statement = connection.prepareStatement("UPDATE folder SET modified = CURRENT_TIMESTAMP WHERE g_group_id = ?");
        for(UserGroup id : group) {
            statement.setParameter(1, id.id);
            statement.addBatch();
        }
        statement.executeBatch();
    }

    /**
     * True when no folder row references the group.
     */
    private boolean hasNoFolders(ConnectionWrapper connection, int groupId) throws SQLException {
        StatementWrapper findGroups = connection.prepareStatement("SELECT * FROM folder WHERE g_group_id = ?");
        findGroups.setParameter(1, groupId);
        ResultSet resultSet = findGroups.executeQuery();
        return !resultSet.next();
    }

    /**
     * True when no user has this group as their primary group.
     */
    private boolean hasNoPrimaryUsers(ConnectionWrapper connection, int groupId) throws SQLException {
        StatementWrapper findUsers = connection.prepareStatement("SELECT * FROM g_user WHERE primary_group_id = ?");
        findUsers.setParameter(1, groupId);
        ResultSet resultSet = findUsers.executeQuery();
        return !resultSet.next();
    }

    @Override
    public boolean isGroupRemovable(int groupId) throws DatabaseServiceException {
        ConnectionWrapper connection = null;
        try {
            connection = connections.getConnection();
            return hasNoFolders(connection, groupId) && hasNoPrimaryUsers(connection, groupId);
        } catch(SQLException e) {
            throw exceptions.getDatabaseServiceException(e);
        } finally {
            connections.releaseConnection(connection);
        }
    }

    /**
     * Ignores the id on the given group and inserts its name under a new id from nextId; the
     * returned group carries that new id. It does not commit, so the caller's transaction decides
     * whether the insert is kept.
     */
    private UserGroup createGroup(UserGroup group) throws DatabaseServiceException, SQLException {
        ConnectionWrapper connection = null;
        try {
            connection = connections.getConnection();
            StatementWrapper createGroup = connection.prepareStatement("INSERT INTO g_group(id,name) VALUES(?,?)");
            int newId = connections.nextId("g_group");
            createGroup.setParameter(1, newId);
            createGroup.setParameter(2, group.name);
            int modified = createGroup.executeUpdate();
            if(modified > 1) {
                throw new IllegalStateException("Inserted multiple groups for id=" + group.id);
            } else if(modified == 0) {
                throw new DatabaseServiceException("Failed to add new group " + group.name + " with id " + group.id, false);
            }
            return new UserGroup(group.name, newId);
        } finally {
            connections.releaseConnection(connection);
        }
    }

    /**
     * Attempts to update the user roles in the group
     *
     * @param groupId the id of the group
     * @param oldMembers the current roles for users in the group
     * @param newMembers the desired roles for users in the group
     * @return true if anything changed, false otherwise
     */
    private boolean updateGroupMembers(int groupId, Map<UserAccount, Role> oldMembers, Map<UserAccount, Role> newMembers) throws SQLException {
        // The assertion requires an open transaction; its caller in this class, updateGroup,
        // begins one before calling.
        ConnectionWrapper connection = null;
        try {
           boolean changed = false;
            connection = connections.getConnection();
            assert connection.isInTransaction();
            // A null map, as for a group that was just created, is treated as having no members.
            if(oldMembers == null) {
                oldMembers = Collections.emptyMap();
            }
            // Members present before but absent from the new map are removed, compared with
            // UserAccount equality.
            Set<UserAccount> removedMembers = new HashSet<UserAccount>(oldMembers.keySet());
            removedMembers.removeAll(newMembers.keySet());
            StatementWrapper removeUser = connection.prepareStatement("DELETE FROM g_user_group_role WHERE g_group_id = ? AND g_user_id = ?");
            removeUser.setParameter(1, groupId);
            for(UserAccount toRemove : removedMembers) {
                removeUser.setParameter(2, toRemove.id);
                int modified = removeUser.executeUpdate();
                if(modified > 1) {
                    throw new IllegalStateException("Removed multiple rows for g_group_id="+groupId+", g_user_id="+toRemove.id);
                }
                // changed is set for each removal, even if the delete matched no row.
                changed = true;
            }
            StatementWrapper addUser = connection.prepareStatement("INSERT INTO g_user_group_role VALUES(?,?,?)");
            StatementWrapper updateUser = connection.prepareStatement("UPDATE g_user_group_role SET g_role_id = ? WHERE g_group_id = ? AND g_user_id = ?");

            // The group id is bound once, because it stays the same for every insert and update in
            // the loop.
            addUser.setParameter(2, groupId);
            updateUser.setParameter(2, groupId);
            for(Map.Entry<UserAccount, Role> entry : newMembers.entrySet()) {
                UserAccount user = entry.getKey();
                Role role = entry.getValue();
                if(oldMembers.containsKey(user)) {
                    // When the old and new Role are the same object there is no write and the
                    // entry does not count as a change.
                    if(oldMembers.get(user) == role) {
                        continue;
                    }
                    updateUser.setParameter(1, role.id);
                    updateUser.setParameter(3, user.id);
                    int modified = updateUser.executeUpdate();
                    if(modified > 1) {
                        throw new IllegalStateException("Updated " + modified + " rows for g_group_id=" + groupId + ", g_user_id=" + user.id);
                    }
                } else {
                    addUser.setParameter(1, user.id);
                    addUser.setParameter(3, role.id);
                    int modified = addUser.executeUpdate();
                    // An insert must add exactly one row; any other count is treated as an
                    // inconsistent state.
                    if(modified != 1) {
                        throw new IllegalStateException("Inserted "+modified+" rows instead of 1");
                    }
                }
                changed = true;
            }
            return changed;
        } finally {
            connections.releaseConnection(connection);
        }
    }

    @Override
    public boolean canCreateUsers() {
        // Always false, which matches createUser always throwing.
        return false;
    }

    @Override
    public void updateUserPrimaryGroup(int actingUserId, int personToEdit, int newPrimaryGroup, Map<UserGroup, Role> groups) throws DatabaseServiceException {
        ConnectionWrapper connection = null;
        try {
            connection = connections.getConnection();
            connection.beginTransaction();
            // The old roles are read before any write, so both the permission check and the role
            // difference work from the state before this call.
            Map<UserGroup, Role> oldMembers = getUserGroupRoles(personToEdit);
            if(actingUserId != -1) { //-1 skips the permission check
                Set<Integer> groupIdsToTouch = new HashSet<Integer>();
                groupIdsToTouch.add(newPrimaryGroup);
                for(Map.Entry<UserGroup, Role> g : groups.entrySet()) {
                    Role existingRole = oldMembers.get(g.getKey());
                    if(existingRole == null || existingRole != g.getValue()) { //We are either adding or changing the user's role for that group
                        groupIdsToTouch.add(g.getKey().id);
                    }
                }
                Set<UserGroup> removedUserGroups = new HashSet<UserGroup>(oldMembers.keySet());
                removedUserGroups.removeAll(groups.keySet());
                for(UserGroup group : removedUserGroups) {
                    groupIdsToTouch.add(group.id);
                }
                if(!isAdminOfAll(actingUserId, groupIdsToTouch)) {
                    throw new DatabaseServiceException("You do not have the administrative privileges to all the groups you are editing", false);
                }
            }

            // The update must match exactly one user row; zero rows means the user does not exist,
            // and this is raised before any roles change.
            int modified = connection.executeUpdate("UPDATE g_user SET primary_group_id = " + newPrimaryGroup + " WHERE id = " + personToEdit);
            if(modified == 0) {
                throw new DatabaseServiceException("User did not exist in database", false);
            } else if(modified > 1) {
                throw new IllegalStateException("Updated " + modified + " rows for user id = " + personToEdit);
            }
            // The roles are updated after the primary group, within the same transaction.
            updateUserGroupRoles(personToEdit, oldMembers, groups);
            connection.commitTransaction();
        } catch (SQLException e) {
            throw exceptions.getDatabaseServiceException(e);
        } finally {
            connections.releaseConnection(connection);
        }
    }

    /**
     * Brings a user's role rows from oldRoles to newRoles. It deletes dropped groups, updates
     * changed roles and inserts new ones, then marks the folders of every affected group as
     * modified. The assertion requires the caller to have opened a transaction, as
     * updateUserPrimaryGroup does.
     */
    private void updateUserGroupRoles(int userId, Map<UserGroup, Role> oldRoles, Map<UserGroup, Role> newRoles) throws SQLException, DatabaseServiceException {
        ConnectionWrapper connection = null;
        try {
            connection = connections.getConnection();
            assert connection.isInTransaction();
            //remove all groups that they are not in. Build up a list of the groups to touch.
            Set<UserGroup> removedGroups = new HashSet<UserGroup>(oldRoles.keySet());
            for(UserGroup g : newRoles.keySet()) {
                removedGroups.remove(g);
            }
            StatementWrapper updateStatement = connection.prepareStatement("DELETE FROM g_user_group_role WHERE g_user_id = ? AND g_group_id = ?");
            updateStatement.setParameter(1, userId);
            for(UserGroup toDelete : removedGroups) {
                updateStatement.setParameter(2, toDelete.id);
                int deleted = updateStatement.executeUpdate();
                if(deleted > 1) {
                    throw new IllegalStateException("Deleted "+deleted+" group roles for user id = " + userId + " and group id = " + toDelete.id);
                }
            }
            // Every new group and every removed group starts out as affected; groups whose role
            // stays the same are taken out in the loop below.
            List<UserGroup> groupsToTouch = new ArrayList<UserGroup>(newRoles.keySet());
            groupsToTouch.addAll(removedGroups);
            //update or add the groups they are in.
            StatementWrapper changeGroupRole = connection.prepareStatement("UPDATE g_user_group_role SET g_role_id = ? WHERE g_user_id = ? AND g_group_id = ?");
            changeGroupRole.setParameter(2, userId);
            StatementWrapper addToGroup = connection.prepareStatement("INSERT INTO g_user_group_role(g_user_id, g_group_id, g_role_id) VALUES(?,?,?)");
            addToGroup.setParameter(1, userId);
            for(Map.Entry<UserGroup, Role> newEntry : newRoles.entrySet()) {
                UserGroup group = newEntry.getKey();
                // Groups with an unchanged role are skipped. A group missing from oldRoles gives
                // null here, which never matches a new role, so it always goes on to be written.
                if(oldRoles.get(group) == newEntry.getValue()) {
                    groupsToTouch.remove(group);
                    continue;  //Don't change anything as they are the same
                }
                int newRole = newEntry.getValue().id;
                changeGroupRole.setParameter(3, group.id);
                addToGroup.setParameter(2, group.id);
                boolean needsInsert = !oldRoles.containsKey(group);
                if(!needsInsert) {
                    changeGroupRole.setParameter(1, newRole);
                    int modified = changeGroupRole.executeUpdate();
                    if(modified > 1) {
                        throw new IllegalStateException("Updated " + modified + " rows for user id = " + userId + " and group id = " + group.id);
                    } else if(modified == 0) {
                        needsInsert = true;
                    }
                }
                if(needsInsert) {
                    addToGroup.setParameter(3, newRole);
                    int added = addToGroup.executeUpdate();
                    if(added == 0) {
                        throw new DatabaseServiceException("Could not update role for user", false);
                    } else if(added > 1) {
                        throw new IllegalStateException("Inserted " + added + " rows for a single role entry");
                    }
                }
            }
            // The guard avoids sending an empty batch when nothing changed.
            if(!groupsToTouch.isEmpty()) {
                touchFolders(connection, groupsToTouch.toArray(new UserGroup[0]));
            }
        } finally {
            connections.releaseConnection(connection);
        }
    }

    @Override
    public int createUser(String userName, String password, int primaryGroupId, Map<UserGroup, Role> groupRoles) {
        // Always throws, regardless of its arguments.
        throw new UnsupportedOperationException("Cannot create users when using the Direct connection method");
    }

    @Override
    public void removeUsers(List<Integer> userIds) throws DatabaseServiceException {
        ConnectionWrapper connection = null;
        try {
            connection = connections.getConnection();
            connection.beginTransaction();
            ArrayListMultimap<String, String> usersAndGroupsWithFolders = ArrayListMultimap.create();
            for(Integer userId : userIds) {
                // getUser takes a separate connection from the provider for each lookup.
                UserAccount user = getUser(userId);
                if(user != null) {
                    UserGroup group = new UserGroup(user);
                    StatementWrapper query = connection.prepareStatement("SELECT name FROM folder WHERE g_group_id = ?");
                    query.setParameter(1, group.id);
                    ResultSet rs = query.executeQuery();
                    while(rs.next()) {
                        usersAndGroupsWithFolders.put(user.name, rs.getString("name"));
                    }
                }
            }
            // The exception carries every user-to-folder pair found, so all conflicts are reported
            // together, before anything is deleted.
            if(usersAndGroupsWithFolders.size() > 0) {
                throw new DatabaseServiceWithTitleException.CantRemoveUserDatabaseServiceException(usersAndGroupsWithFolders);
            }

            StatementWrapper removeUser = connection.prepareStatement("DELETE FROM g_user WHERE id = ?");
            StatementWrapper removeGroup = connection.prepareStatement("DELETE FROM g_group WHERE id = ?");
            for(Integer userId : userIds) {
                UserAccount userAccount = getUser(userId);
                if(userAccount != null) {
                    UserGroup group = new UserGroup(userAccount);
                    removeUser.setParameter(1, userId);
                    removeUser.executeUpdate();

                    removeGroup.setParameter(1, group.id);
                    removeGroup.executeUpdate();
                }
            }

            connection.commitTransaction();
        } catch (SQLException e) {
            throw exceptions.getDatabaseServiceException(e);
        } finally {
            connections.releaseConnection(connection);
        }

    }

    /**
     * Returns the annotated_document id for the URN, or -1 when no row matches; setDocumentRead
     * checks for that value.
     */
    private static int getDocumentId(ConnectionWrapper connection, String urn) throws SQLException {
        StatementWrapper statement = connection.prepareStatement("SELECT id FROM annotated_document WHERE urn = ?");
        statement.setParameter(1, urn);
        ResultSet resultSet = statement.executeQuery();
        if(!resultSet.next()) {
            resultSet.close();
            return -1;
        }
        int id = resultSet.getInt("id");
        resultSet.close();
        return id;
    }

    @Override
    public String getMetadata(String key, int userId) throws DatabaseServiceException {
        ConnectionWrapper connection = null;
        try {
            connection = connections.getConnection();
            StatementWrapper statement = connection.prepareStatement("SELECT value FROM metadata WHERE identifier = ?");
            statement.setParameter(1, buildPreferenceKey(key, userId));
            ResultSet resultSet = statement.executeQuery();
            if(!resultSet.next()) {
                return null;
            }
            return resultSet.getString("value");
        } catch(SQLException e) {
            throw exceptions.getDatabaseServiceException(e);
        } finally {
            connections.releaseConnection(connection);
        }
    }

    /**
     * Keys are scoped per user: for example, key "columns" for user 7 becomes
     * "prefForUser:7:columns".
     */
    private static final String PREFERENCE_KEY_PREFIX = "prefForUser:";
    private static String buildPreferenceKey(String keyName, int userId) {
        return PREFERENCE_KEY_PREFIX + userId + ":" + keyName;
    }

    @Override
    public void setMetadata(String key, String value, int userId) throws DatabaseServiceException {
        ConnectionWrapper connection = null;
        try {
            connection = connections.getConnection();
            connection.beginTransaction();
            StatementWrapper statement = connection.prepareStatement("UPDATE metadata SET value = ? WHERE identifier = ?");
            statement.setParameter(1, value);
            statement.setParameter(2, buildPreferenceKey(key, userId));
            if(statement.executeUpdate() == 0) {
                statement = connection.prepareStatement("INSERT INTO metadata(value,identifier) VALUES(?,?)");
                statement.setParameter(1, value);
                statement.setParameter(2, buildPreferenceKey(key, userId));
                statement.executeUpdate();
            }
            connection.commitTransaction();
        } catch(SQLException e) {
            throw exceptions.getDatabaseServiceException(e);
        } finally {
            connections.releaseConnection(connection);
        }
    }

    /**
     * Returns every g_user row with its name and id only. It does not filter out system or
     * reserved ids, unlike findUsersByName and getGroupMembers.
     */
    public static List<UserAccount> getAllUsers(ConnectionProvider source) throws SQLException {
        List<UserAccount> users = new ArrayList<UserAccount>();
        ConnectionWrapper wrapper = null;
        try {
            wrapper = source.getConnection();
            ResultSet allUsers = wrapper.prepareStatement("SELECT id, username FROM g_user").executeQuery();
            while(allUsers.next()) {
                // The id is read as a string and parsed with Integer.parseInt.
                users.add(new UserAccount(allUsers.getString("username"), Integer.parseInt(allUsers.getString("id"))));
            }
        } finally {
            source.releaseConnection(wrapper);
        }
        return users;
    }

    @Override
    public List<UserAccount> getUsers() throws DatabaseServiceException {
        try {
            return getAllUsers(connections);
        } catch(SQLException e) {
            throw exceptions.getDatabaseServiceException(e);
        }
    }

    /**
     * Returns every g_group row, including id 2, which getGroupsWithRoles leaves out.
     */
    private static List<UserGroup> getAllGroups(ConnectionProvider source) throws SQLException {
        List<UserGroup> groups = new ArrayList<UserGroup>();
        ConnectionWrapper wrapper = null;
        try {
            wrapper = source.getConnection();
            ResultSet allGroups = wrapper.prepareStatement("SELECT id, name FROM g_group").executeQuery();
            while(allGroups.next()) {
                groups.add(new UserGroup(allGroups.getString("name"), Integer.parseInt(allGroups.getString("id"))));
            }
        } finally {
            source.releaseConnection(wrapper);
        }
        return groups;
    }

    @Override
    public List<UserGroup> getGroups() throws DatabaseServiceException {
        try {
            return getAllGroups(connections);
        } catch(SQLException e) {
            throw exceptions.getDatabaseServiceException(e);
        }
    }
}
