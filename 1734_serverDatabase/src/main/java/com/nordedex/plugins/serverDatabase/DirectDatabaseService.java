/*
 * Runs administrative operations on users, groups, roles, folders, document read state and
 * preferences by issuing SQL directly against the database tables through a shared ConnectionPool.
 * Most methods borrow a connection, run their statements and return the connection in a finally
 * block, while caught SQLExceptions are turned into DatabaseServiceExceptions by the injected
 * handler. The group, folder-move, user-role, user-deletion and preference writes begin a
 * transaction on their connection and commit only after their checks and statements succeed. The
 * private helpers updateGroupRoles and updateUserGroupRoles assert that they run inside such a
 * transaction. Permission checks go through isAdministrator, getAdminGroups and getGroupsForUser,
 * which hasAdminRights and hasEditRights combine before any write is made.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.serverDatabase.admin.AdminConstants;
import com.nordedex.plugins.serverDatabase.admin.DatabaseServiceWithTitleException;
import com.nordedex.plugins.serverDatabase.admin.Role;
import com.nordedex.plugins.serverDatabase.admin.ShareGroup;
import com.google.common.collect.ArrayListMultimap;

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
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Logger;

/**
 * For when the ServerDatabase plugin connects directly to the database
 */
public class DirectDatabaseService implements AdminDatabaseService {
    /**
     * Named after ServerDatabasePlugin rather than this class, so messages logged here, such as
     * duplicate usernames, go to that logger.
     */
    private Logger logger = Logger.getLogger(ServerDatabasePlugin.class.getName());
    /**
     * Source of every connection and of fresh ids through nextId; each method returns what it
     * borrowed in its own finally block.
     */
    private ConnectionPool connectionPool;
    /**
     * Converts each caught SQLException into the DatabaseServiceException that is thrown to
     * callers.
     */
    private DatabaseExceptionHandler exceptionFactory;

    /**
     * Both collaborators are kept for the service's lifetime, and nothing in this class reassigns
     * them.
     */
    public DirectDatabaseService(ConnectionPool connectionPool, DatabaseExceptionHandler exceptionFactory) {
        this.connectionPool = connectionPool;
        this.exceptionFactory = exceptionFactory;
    }

    /**
     * Looks up a username by id and wraps it in a ShareGroup with the same id, or returns null
     * when no g_user row matches. Being static and given the pool explicitly, it needs no service
     * instance, and it lets SQLException escape so the caller can translate it, as getUser does.
     */
    public static ShareGroup loadUser(ConnectionPool pool, int userId) throws SQLException {
        ConnectionWrapper connection = null;
        try {
            connection = pool.getConnection();
            PreparedStatementWrapper statement = connection.prepareStatement("SELECT username FROM g_user WHERE id = ?");
            statement.set(1, userId);
            ResultSet result = statement.executeQuery();
            // When no row matches, null is returned instead of an exception, and callers such as
            // deleteUsers check for that null.
            if(!result.next()) {
                return null;
            }
            return new ShareGroup(result.getString("username"), userId);
        } finally {
            pool.releaseConnection(connection);
        }
    }

    /**
     * A thin wrapper over loadUser that only translates SQL failures; an unknown id still comes
     * back as null.
     */
    @Override
    public ShareGroup getUser(int id) throws DatabaseServiceException {
        try {
            return loadUser(connectionPool, id);
        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
    }

    /**
     * Follows the same pattern as loadUser, but against g_group: it returns the group's name and
     * id, or null when the id has no row.
     */
    private AdminConstants loadGroup(ConnectionPool connectionPool, int groupId) throws SQLException {
        ConnectionWrapper connection = null;
        try {
            connection = connectionPool.getConnection();
            PreparedStatementWrapper groupQueryStatement = connection.prepareStatement("SELECT name FROM g_group WHERE id = ?");
            groupQueryStatement.set(1, groupId);
            ResultSet groupQueryResults = groupQueryStatement.executeQuery();
            if (!groupQueryResults.next()) {
                return null;
            }
            return new AdminConstants(groupQueryResults.getString("name"), groupId);
        } finally {
            connectionPool.releaseConnection(connection);
        }

    }

    /**
     * A translating wrapper over loadGroup; an unknown id gives null.
     */
    @Override
    public AdminConstants getGroup(int groupId) throws DatabaseServiceException {
        try {
            return loadGroup(connectionPool, groupId);
        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
    }

    /**
     * Takes a username and returns the tableSettings associated with it
     * @param username is the username associated with the user in question
     * @return tableSettings for the given user
     * @throws DatabaseServiceException if there is an Exception while trying to query database
     */
    @Override
    public TableSettings getOrCreateUser(String username) throws DatabaseServiceException {
        ConnectionWrapper conn = null;
        int primaryGroup;
        int userID;
        try {
            conn = connectionPool.getConnection();
            // Looks the user up by name. The comment below expects at most one row, and a second
            // row is only logged.
            PreparedStatementWrapper query = conn.prepareStatement("SELECT id, primary_group_id FROM g_user WHERE username = ?");
            query.set(1, username);
            // Holds the user's group memberships keyed by group. For an existing user it is filled
            // from g_user_group_role; for a new user it gets the single default membership.
            Map<AdminConstants,Role> groupIdToRoleId =new HashMap<AdminConstants,Role>();
            // there would be only one returned value
            ResultSet result = query.executeQuery();
            if(result.next()) {
                // user exists
                userID = result.getInt("id");
                assert (userID != -1);
                primaryGroup = result.getInt("primary_group_id");

                // A second row means the username is duplicated. The first row's id and primary
                // group are used, and the duplicates are ignored apart from this warning.
                if (result.next()) {
                    logger.warning("More than one user with username: " + username);
                }
                // Closed before loadUserGroupRoles runs, because that method borrows its own
                // connection from the pool.
                result.close();
                
                groupIdToRoleId.putAll(loadUserGroupRoles(userID));
            } else {
                result.close();
                // insert the user into the database
                query = conn.prepareStatement("INSERT INTO g_user(id, primary_group_id, username) VALUES (?,?,?)");

                // A new user gets the pool's next id for g_user and starts with
                // AdminConstants.AdminGroupIds as primary group.
                userID = connectionPool.nextId("g_user");
                primaryGroup = AdminConstants.AdminGroupIds.id;

                query.set(1, userID);
                query.set(2, primaryGroup);
                query.set(3, username);

                query.executeUpdate();

                // The insert lists no columns, so it relies on g_user_group_role's column order
                // being user id, group id, role id. updateUserGroupRoles names the columns in that
                // same order.
                query = conn.prepareStatement("INSERT INTO g_user_group_role VALUES(?,?,?)");

                query.set(1, userID);
                query.set(2, AdminConstants.AdminGroupIds.id);
                query.set(3, Role.EDIT.id);

                query.executeUpdate();

                // Mirrors the row just inserted, so the returned TableSettings matches the
                // database without reloading.
                groupIdToRoleId.put(AdminConstants.AdminGroupIds, Role.EDIT);
            }
            return new TableSettings(
                    userID,
                    primaryGroup,
                    groupIdToRoleId
            );
        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
        finally {
            connectionPool.releaseConnection(conn);
        }
    }

    /**
     * Returns every group the user has a role in, mapped to that role. The inner subquery narrows
     * g_user_group_role to this user, and the join then adds each group's name. A user with no
     * rows gives an empty map, and Role.forId turns each role id into a Role.
     */
    private Map<AdminConstants, Role> loadUserGroupRoles(int userId) throws SQLException {
        Map<AdminConstants, Role> groupIdToRoleId =new HashMap<AdminConstants,Role>();
        ConnectionWrapper conn = null;
        try {
            conn = connectionPool.getConnection();
            ResultSet queryResult = conn.executeQuery("SELECT name, g_group_id, g_role_id FROM " +
               "(SELECT * FROM g_user_group_role WHERE g_user_id = " + userId + ") UGR " +
               "INNER JOIN g_group ON UGR.g_group_id = g_group.id");
            while (queryResult.next()) {
                groupIdToRoleId.put(new AdminConstants(queryResult.getString("name"), queryResult.getInt("g_group_id")), Role.forId(queryResult.getInt("g_role_id")));            
            }
            queryResult.close();
            return groupIdToRoleId;
        } finally {
            connectionPool.releaseConnection(conn);
        }
    }

    /**
     * Preference rows live in the metadata table under a key made of this prefix, the share group
     * id, a colon and the name. For example, name sort with share group 5 gives
     * prefForUser:5:sort.
     */
    private static final String PREFERENCE_PREFIX = "prefForUser:";

    /**
     * Records one user's read state for a document identified by URN. The assert expects the
     * caller to have begun a transaction or locked the connection, because this method begins
     * neither. A row in document_read means the opposite of read: after the call, a row exists
     * exactly when read is false.
     */
    @Override
    public void setDocumentRead(int userId, URN urn, boolean read) throws DatabaseServiceException {
        ConnectionWrapper conn = null;

        try {
            conn = connectionPool.getConnection();
            assert(conn.isInTransaction() || conn.isLocked());
            int docID = getDocumentId(conn, urn.toString());
            // getDocumentId reports an unknown URN as -1, which is thrown here as a
            // DatabaseServiceException that names the URN.
            if (docID == -1) {
                throw new DatabaseServiceException("Tried to save " + urn.toString() + ", but it does not exist in " +
                    "the database", false);
            }

            PreparedStatementWrapper query = conn.prepareStatement("SELECT * FROM document_read WHERE annotated_document_id = ? " +
                    "AND g_user_id = ?");
            query.set(1, docID);
            query.set(2, userId);

            ResultSet result = query.executeQuery();
            // Only the existence of a row matters. Its columns are never read, so the result set
            // is closed at once.
            boolean exists = result.next();
            result.close();
            // Writes only when the state must change: marking a document read deletes its row, and
            // marking it unread inserts one. Repeating the same call does nothing.
            if (read) {
                if (exists) {
                    query = conn.prepareStatement("DELETE FROM document_read WHERE g_user_id = ? AND annotated_document_id = ?");
                    query.set(1, userId);
                    query.set(2, docID);
                    query.executeUpdate();
                }
            } else {
                if (!exists) {
                    // The insert assumes the column order user id, then document id, matching the
                    // two set calls.
                    query = conn.prepareStatement("INSERT INTO document_read VALUES(?,?)");
                    query.set(1, userId);
                    query.set(2, docID);
                    query.executeUpdate();
                }
            }
        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
        finally {
            connectionPool.releaseConnection(conn);
        }
    }

    /**
     * The SUPER_ADMIN id counts as an administrator without any query. Any other user counts only
     * if it holds the ADMIN role in the AdminConstants.AdminGroupIds group. The ints are
     * concatenated into the SQL, and any matching row gives true.
     */
    @Override
    public boolean isAdministrator(int userID) throws DatabaseServiceException {
        if(userID == ShareGroup.SUPER_ADMIN.id) {
            return true;
        }
        ConnectionWrapper conn = null;
        try {
            conn = connectionPool.getConnection();
            ResultSet queryResult = conn.executeQuery("SELECT g_user_id FROM g_user_group_role WHERE g_user_id = " + userID
                    + " AND g_group_id = " + AdminConstants.AdminGroupIds.id + " AND g_role_id = " + Role.ADMIN.id);
            boolean result = queryResult.next();
            return result;
        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
        finally {
            connectionPool.releaseConnection(conn);
        }
    }

    @Override
    public List<AdminConstants> getAdminGroups(int userId, boolean currentEditorOrBetter) throws DatabaseServiceException {
        return getAdminGroups(userId);
    }

    /**
     * Returns the groups where the user holds ADMIN, or all groups for an administrator, through
     * queryGroups.
     */
    @Override
    public List<AdminConstants> getAdminGroups(int userId) throws DatabaseServiceException {
        return queryGroups(Collections.singletonList(Role.ADMIN.id), userId);
    }

    /**
     * Returns the groups where the user holds ADMIN or EDIT, which hasEditRights treats as the
     * groups the user may edit. Administrators again see all groups.
     */
    @Override
    public List<AdminConstants> getGroupsForUser(int userId) throws DatabaseServiceException {
        List<Integer> roleIds = new ArrayList<Integer>(2);
        roleIds.add(Role.ADMIN.id);
        roleIds.add(Role.EDIT.id);
        return queryGroups(roleIds, userId);
    }

    /**
     * Builds a single SQL query that lists groups by id and name, and always leaves out the group
     * with id 2. For a non-administrator with a non-empty role list, it keeps only groups where
     * the user has one of those roles. Administrators, and a null or empty role list, get all
     * other groups unfiltered.
     */
    private List<AdminConstants> queryGroups(List<Integer> roles, int userId) throws DatabaseServiceException {
        ConnectionWrapper conn = null;
        try {
            // The inner try translates SQL failures and the outer finally releases the connection.
            // isAdministrator below borrows a second connection while this one is still held.
            try {
                conn = connectionPool.getConnection();
                String query = "SELECT id, name FROM g_group WHERE id != 2";
                if(!isAdministrator(userId) && roles != null && roles.size() > 0) {
                    // Renders the role ids as a SQL list, with commas only between entries: ids a
                    // and b become (a,b).
                    StringBuilder roleStringBuilder = new StringBuilder("(");
                    for (int i=0; i<roles.size(); i++) {
                        if(i != 0) {
                            roleStringBuilder.append(",");
                        }
                        roleStringBuilder.append(roles.get(i));
                    }
                    roleStringBuilder.append(")");

                    query += " AND id IN (SELECT g_group_id FROM g_user_group_role WHERE g_user_id = " + userId
                        + " AND g_role_id in " + roleStringBuilder.toString() + ")";
                }

                // There is no ORDER BY, so groups come back in whatever order the database returns
                // them.
                ResultSet result = conn.executeQuery(query);
                List<AdminConstants> groups = new ArrayList<AdminConstants>();

                while(result.next()) {
                    groups.add(new AdminConstants(result.getString("name"), result.getInt("id")));
                }
                return groups;
            } catch (SQLException e) {
                throw exceptionFactory.getDatabaseServiceException(e);
            }
        }
        finally {
            connectionPool.releaseConnection(conn);
        }
    }

    /**
     * Moves a folder to another group inside one transaction; with recursive set, the folder and
     * all its descendants move. It returns each moved folder's new modified timestamp, keyed by
     * folder id. The user needs edit rights on each group that currently owns an affected folder
     * and on the target group, and failing either check throws before any update.
     */
    @Override
    public Map<Integer,Timestamp> moveFolder(int userId, int folderId, String folderName, int groupId, boolean recursive) throws DatabaseServiceException {
        ConnectionWrapper conn = null;
        try {
            conn = connectionPool.getConnection();
            conn.beginTransaction();
            // The loaded tree supplies both the folder ids to update and the groups those folders
            // currently belong to.
            FolderNode folder = FolderNode.load(connectionPool, folderId);
            List<Integer> folderIds = new ArrayList<Integer>();
            Set<Integer> groupIds = new HashSet<Integer>();
            // With recursive false, only the named folder moves and only its own group is checked;
            // its children keep their group.
            if(recursive) {
                collectFolderIds(folderIds, groupIds, folder);
            } else {
                folderIds.add(folderId);
                groupIds.add(folder.getRecord().groupId);
            }
            // Edit rights are needed on every source group. For example, a tree spanning groups 3
            // and 8 requires the user to be able to edit both, unless the user is an
            // administrator.
            if(!hasEditRights(userId, groupIds)) {
                throw new DatabaseServiceWithTitleException.CantChangeGroupOfFolderDatabaseServiceException(folderName);
            }
            List<Integer> targetGroup = Collections.singletonList(groupId);

            if(!hasEditRights(userId, targetGroup)) {
                throw new DatabaseServiceException("You do not have administrative rights to the group you are moving the folder to", false);
            }

            Map<Integer, Timestamp> idToTimeStampMap = new HashMap<Integer, Timestamp>();
            // The target group id is written into the SQL text, so one prepared statement serves
            // every folder id. CURRENT_TIMESTAMP is set by the database, which is why the value is
            // read back afterwards.
            PreparedStatementWrapper  updateFolderStatement= conn.prepareStatement("UPDATE folder SET g_group_id = " + groupId + ", modified=CURRENT_TIMESTAMP WHERE id = ?");
            PreparedStatementWrapper getModifiedTimeStatement = conn.prepareStatement("SELECT modified FROM folder WHERE id = ?");
            for(Integer id : folderIds) {
                updateFolderStatement.set(1, id);
                int rows = updateFolderStatement.executeUpdate();
                // Exactly one row is expected for each unique folder id. Zero rows means the
                // folder is gone, and more than one breaks uniqueness; both abort before the
                // commit.
                if(rows == 1) {
                    getModifiedTimeStatement.set(1, id);
                    ResultSet result = getModifiedTimeStatement.executeQuery();
                    if(result.next()) {
                        idToTimeStampMap.put(id, result.getTimestamp("modified"));
                        result.close();
                    } else {
                        throw new IllegalStateException("Folder with id = " + folderId + " was deleted while we had a write lock on it");
                    }
                } else if(rows == 0) {
                    throw new DatabaseServiceException("Folder with id = " + folderId + " did not exist", false);
                } else {
                    throw new IllegalStateException("Updated " + rows + " rows for unique id=" + folderId);
                }
            }


            // Commits only after every folder has been updated, so an exception earlier leaves the
            // transaction uncommitted.
            conn.commit();
            return idToTimeStampMap;
        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
        finally {
            connectionPool.releaseConnection(conn);
        }
    }

    /**
     * Walks the tree depth first and adds each node before its children, so folderIds lists a
     * parent ahead of its descendants. groupIds is a set, so a group shared by several folders is
     * checked only once.
     */
    private void collectFolderIds(List<Integer> folderIds, Set<Integer> groupIds, FolderNode node) {
        FolderRecord record = node.getRecord();
        folderIds.add(record.id);
        groupIds.add(record.groupId);
        for(FolderNode child : node.getChildren()) {
            collectFolderIds(folderIds, groupIds, child);
        }
    }

    /**
     * Returns true for an administrator. Otherwise it returns true only if the user is ADMIN in
     * every listed group, checked by scanning the list of the user's admin group ids for each one.
     * An empty collection returns true.
     */
    private boolean hasAdminRights(int userId, Collection<Integer> groups) throws DatabaseServiceException {
        if(isAdministrator(userId)) {
            return true;
        }
        List<Integer> adminForGroupIds = new ArrayList<Integer>();
        for(AdminConstants group : getAdminGroups(userId)) {
            adminForGroupIds.add(group.id);
        }
        for(Integer groupId : groups) {
            if(!adminForGroupIds.contains(groupId)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Works like hasAdminRights but accepts the ADMIN or EDIT role, through getGroupsForUser.
     * Because queryGroups never returns the group with id 2, a non-administrator never passes when
     * that id is in the collection.
     */
    private boolean hasEditRights(int userId, Collection<Integer> groups) throws DatabaseServiceException {
        if(isAdministrator(userId)) {
            return true;
        }
        List<Integer> hasEditRightsForGroups = new ArrayList<Integer>();
        for(AdminConstants group : getGroupsForUser(userId)) {
            hasEditRightsForGroups.add(group.id);
        }
        for(Integer groupId : groups) {
            if(!hasEditRightsForGroups.contains(groupId)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only administrators may create groups, and that check runs before any connection is
     * borrowed. The new group gets the pool's next g_group id and the given name, inside a
     * transaction.
     */
    @Override
    public void addGroup(int userId, String groupName) throws DatabaseServiceException {
        ConnectionWrapper conn = null;
        try {
            if(!isAdministrator(userId)) {
                throw new DatabaseServiceException("Only administrators of the everybody group can add groups", false);
            }

            int groupId;
            conn = connectionPool.getConnection();
            conn.beginTransaction();
            groupId = connectionPool.nextId("g_group");

            PreparedStatementWrapper statement = conn.prepareStatement("INSERT INTO g_group(id, name) VALUES(?,?)");
            statement.set(1, groupId);
            statement.set(2, groupName);

            // A single-row insert must report one row. Zero becomes a service error and more than
            // one becomes an IllegalStateException, both before the commit.
            int rows = statement.executeUpdate();
            if(rows == 0) {
                throw new DatabaseServiceException("Could not add new group", false);
            } else if(rows > 1) {
                throw new IllegalStateException("Inserted " + rows + " rows when inserting a single group");
            }

            conn.commit();
        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
        finally {
            connectionPool.releaseConnection(conn);
        }
    }

    /**
     * Deletes groups in one transaction. If the list contains AdminConstants.AdminGroupIds, the
     * whole request is refused before any statement runs. For each group, the role rows are
     * removed first, then its folders move to AdminConstants.AdminGroupIds, and only then is the
     * g_group row deleted, so neither g_user_group_role nor folder still refers to the group when
     * its row goes. An id with no group row deletes nothing and is not an error.
     */
    @Override
    public void removeGroups(int userId, List<Integer> groupIds) throws DatabaseServiceException {
        ConnectionWrapper conn = null;
        try {
            conn = connectionPool.getConnection();
            conn.beginTransaction();
            if(groupIds.contains(AdminConstants.AdminGroupIds.id)) {
                throw new DatabaseServiceException("Cannot remove the Everybody group because it is a system group", false);
            }
            PreparedStatementWrapper removeRolesStatement = conn.prepareStatement("DELETE FROM g_user_group_role WHERE g_group_id = ?");
            // The destination group id is part of the SQL text; only the source group id is bound
            // on each pass of the loop.
            PreparedStatementWrapper moveFoldersToEverybodyStatement =conn.prepareStatement("UPDATE folder SET g_group_id = " + AdminConstants.AdminGroupIds.id + " WHERE g_group_id = ?");
            PreparedStatementWrapper removeGroupStatement = conn.prepareStatement("DELETE FROM g_group WHERE id = ?");
            for(Integer groupId : groupIds) {
                removeRolesStatement.set(1, groupId);
                removeGroupStatement.set(1, groupId);
                moveFoldersToEverybodyStatement.set(1, groupId);

                removeRolesStatement.executeUpdate();
                moveFoldersToEverybodyStatement.executeUpdate();

                int rows = removeGroupStatement.executeUpdate();
                if(rows > 1) {
                    throw new IllegalStateException("Removed " + rows + " rows for unique id=" + groupId);
                }
            }
            conn.commit();
        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
        finally {
            connectionPool.releaseConnection(conn);
        }
    }

    /**
     * Runs one prepared query per requested id and maps each existing group to its members and
     * their roles. The outer joins keep a group that has no members: it returns one row with null
     * user columns and ends up with an empty map. An id with no g_group row returns no rows and is
     * left out of the result, and the SUPER_ADMIN user is never listed as a member.
     */
    @Override
    public Map<AdminConstants, Map<ShareGroup, Role>> getGroupMembers(List<Integer> groupIds) throws DatabaseServiceException {
        Map<AdminConstants, Map<ShareGroup, Role>> groupDetails = new HashMap<AdminConstants, Map<ShareGroup, Role>>();
        ConnectionWrapper conn = null;
        try {
            conn = connectionPool.getConnection();
            PreparedStatementWrapper statement = conn.prepareStatement("SELECT name,g_group_id,g_user_id,username,g_role_id FROM " +
                "(SELECT name, g_group_id, g_user_id, g_role_id FROM " +
                "(SELECT * FROM g_group WHERE id = ?) G " +
                "LEFT OUTER JOIN g_user_group_role " +
                "ON G.id = g_user_group_role.g_group_id) R " +
                "LEFT OUTER JOIN g_user " +
                "ON R.g_user_id =g_user.id");
            for(Integer groupId : groupIds) {
                statement.set(1, groupId);
                ResultSet result = statement.executeQuery();

                // The group is built from the first row, since every row of one query carries the
                // same name and group id.
                AdminConstants group = null;
                Map<ShareGroup, Role> groupMembersAndRoles = new HashMap<ShareGroup, Role>();
                while(result.next()) {
                    if(group == null) {
                        group = new AdminConstants(result.getString("name"), result.getInt("g_group_id"));
                    }
                    String username = result.getString("username");
                    // A null username comes from the outer joins, either when the group has no
                    // role rows or when a role row's user has no g_user row.
                    if(username != null) {
                        int id = result.getInt("g_user_id");
                        if (!ShareGroup.isSuperAdmin(id)) {
                            groupMembersAndRoles.put(new ShareGroup(username, id),
                                                     Role.forId(result.getInt("g_role_id")));
                        }
                    }
                }
                result.close();
                if(group != null) {
                    groupDetails.put(group, groupMembersAndRoles);
                }
            }
        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
        finally {
            connectionPool.releaseConnection(conn);
        }

        return groupDetails;
    }

    /**
     * Replaces a group's membership with usersAndRoles in one transaction, and private groups are
     * refused before any connection is borrowed. When getGroupMembers finds no such group, a new
     * group is created under a fresh id and no rights check is made. Otherwise the caller needs
     * admin rights to the group, apart from the bootstrapping case below. The group's folders get
     * a new modified timestamp only when a role row actually changed.
     */
    @Override
    public void updateGroupMembers(Integer userId, AdminConstants group, Map<ShareGroup, Role> usersAndRoles) throws DatabaseServiceException {
        if(group.isPrivate()) {
            throw new DatabaseServiceException("Private groups cannot be changed, edit will be ignored", false);
         }
        ConnectionWrapper conn = null;
        try {
            conn = connectionPool.getConnection();
            conn.beginTransaction();

            Map<AdminConstants, Map<ShareGroup, Role>> currentGroupRoles = getGroupMembers(Collections.singletonList(group.id));

            if(currentGroupRoles.isEmpty()) {// group not in database
                // The passed id is dropped: the returned group carries the id chosen by
                // createGroupWithNewId. Because currentGroupRoles is empty, looking this group up
                // in it gives null.
                group = createGroupWithNewId(group);
            } else {// group is in database
                // Bootstrapping case: a single ADMIN entry for AdminConstants.AdminGroupIds may go
                // ahead without existing rights. The request must come from SUPER_ADMIN or from
                // the user being made ADMIN, and no user with an id above 0 may already hold ADMIN
                // there.
                if (group.id == AdminConstants.AdminGroupIds.id && usersAndRoles.size() == 1){
                    Entry<ShareGroup, Role> shareGroupRoleEntry = usersAndRoles.entrySet().stream().findFirst()
                            .orElse(null);
                    if (shareGroupRoleEntry != null) {
                        // maybe we are initialising an empty database
                        ShareGroup userToMake = shareGroupRoleEntry.getKey();
                        Role role = shareGroupRoleEntry.getValue();
                        // if we are trying to add a new user or the default set as ADMIN
                        if ((userId == ShareGroup.SUPER_ADMIN.id || userId == userToMake.id)
                                && role.id == Role.ADMIN.id ) {
                            // if the database is empty go a head and give super user
                            ResultSet queryResult = conn.executeQuery("SELECT g_user_id FROM g_user_group_role WHERE g_user_id > 0 "
                                                             + " AND g_group_id = " + AdminConstants.AdminGroupIds.id + " AND g_role_id = " + Role.ADMIN.id);
                            // Any matching row means a first administrator already exists, so the
                            // request is refused instead of granting rights.
                            if (queryResult.next()) {
                                // someone won the race for the first user, and it
                                // wasn't the super admin
                                throw new DatabaseServiceException("Another user claimed first SuperAdmin status before " +
                                                                           "completion of your request.", false);
                            }

                            // Acting as SUPER_ADMIN makes the hasAdminRights check below pass
                            // through isAdministrator.
                            userId = ShareGroup.SUPER_ADMIN.id;
                            // Merges the request into the current members, so updateGroupRoles
                            // keeps the group's other members instead of removing them. If the
                            // requested user is already a member, the requested role replaces the
                            // current one.
                            Map<ShareGroup, Role> newGroupRole = new HashMap<>(currentGroupRoles.get(group));
                            usersAndRoles.forEach(newGroupRole::put);
                            usersAndRoles = newGroupRole;
                        }
                    }
                }
                if (!hasAdminRights(userId, Collections.singletonList(group.id))) {
                    throw new DatabaseServiceException("You do not have administrative privileges to the group: " + group.name, false);
                }
            }
            // On the new-group path the current map is null, which updateGroupRoles treats as
            // empty, so every requested member is inserted.
            boolean changed = updateGroupRoles(group.id, currentGroupRoles.get(group), usersAndRoles);
            if(changed) {
                // Only this group's folders are touched, and only when roles changed.
                touchFoldersOfGroups(conn, group);
            }
            conn.commit();

        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
        finally {
            connectionPool.releaseConnection(conn);
        }
    }

    /**
     * Queues one update per group and sends them as a single batch, setting modified to the
     * database's current time on every folder those groups own. It uses the connection it is
     * given, so the updates fall inside whatever transaction that connection has open.
     */
    private void touchFoldersOfGroups(ConnectionWrapper conn, AdminConstants... groups) throws SQLException {
        PreparedStatementWrapper statement = conn.prepareStatement("UPDATE folder SET modified = CURRENT_TIMESTAMP WHERE g_group_id = ?");
        for(AdminConstants group : groups) {
            statement.set(1, group.id);
            statement.addBatch();
        }
        statement.executeBatch();
    }

    /**
     * Returns true when no folder belongs to the group; only whether a first row exists is tested.
     */
    private boolean hasNoFolders(ConnectionWrapper conn, int groupId) throws SQLException {
        PreparedStatementWrapper query = conn.prepareStatement("SELECT * FROM folder WHERE g_group_id = ?");
        query.set(1, groupId);
        ResultSet result = query.executeQuery();
        return !result.next();
    }

    /**
     * Returns true when no user has the group as primary group; again only the first row is
     * tested.
     */
    private boolean hasNoPrimaryUsers(ConnectionWrapper conn, int groupId) throws SQLException {
        PreparedStatementWrapper query = conn.prepareStatement("SELECT * FROM g_user WHERE primary_group_id = ?");
        query.set(1, groupId);
        ResultSet result = query.executeQuery();
        return !result.next();
    }

    /**
     * A group may be deleted only when it owns no folders and is no user's primary group. The
     * primary-user query is skipped once folders are found, and role memberships do not block
     * deletion.
     */
    @Override
    public boolean canDeleteGroup(int groupId) throws DatabaseServiceException {
        ConnectionWrapper conn = null;
        try {
            conn = connectionPool.getConnection();
            if(!hasNoFolders(conn, groupId) || !hasNoPrimaryUsers(conn, groupId)) {
                return false;
            }
        } catch(SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        } finally {
            connectionPool.releaseConnection(conn);
        }
        return true;
    }

    /**
     * Inserts a g_group row named after the given group under the pool's next id, and returns a
     * new AdminConstants with that id. The incoming id appears only in error messages. The method
     * borrows its own connection from the pool instead of taking the caller's.
     */
    private AdminConstants createGroupWithNewId(AdminConstants group) throws DatabaseServiceException, SQLException {
        ConnectionWrapper conn = null;
        try {
            conn = connectionPool.getConnection();
            PreparedStatementWrapper statement = conn.prepareStatement("INSERT INTO g_group(id,name) VALUES(?,?)");
            int newId = connectionPool.nextId("g_group");
            statement.set(1, newId);
            statement.set(2, group.name);
            int rows = statement.executeUpdate();
            if (rows > 1) {
                throw new IllegalStateException("Inserted multiple groups for id=" + group.id);
            } else if(rows == 0) {
                throw new DatabaseServiceException("Failed to add new group " + group.name + " with id " + group.id, false);
            }
            return new AdminConstants(group.name, newId);
        } finally {
            connectionPool.releaseConnection(conn);
        }

    }

    /**
     * Makes g_user_group_role for one group match newUsersAndRoles, and reports whether any row
     * was deleted, inserted or changed. For example, current {u1:EDIT, u2:ADMIN} and new {u2:EDIT,
     * u3:ADMIN} delete u1, update u2 to EDIT and insert u3, returning true.
     */
    private boolean updateGroupRoles(int groupId, Map<ShareGroup, Role> currentUsersAndRoles, Map<ShareGroup, Role> newUsersAndRoles) throws SQLException {
        ConnectionWrapper conn = null;
        try {
            boolean changed = false;
            conn = connectionPool.getConnection();
            // The borrowed connection must already be in a transaction, which assertions enforce
            // when enabled. updateGroupMembers begins one before calling this method.
            assert(conn.isInTransaction());//Should not use this method without a transaction
            // A group with no prior members arrives as null from the new-group path; treating it
            // as empty turns every requested user into an insert.
            if(currentUsersAndRoles == null) {
                currentUsersAndRoles = Collections.emptyMap();
            }
            Set<ShareGroup> removedUsers = new HashSet<ShareGroup>(currentUsersAndRoles.keySet());
            removedUsers.removeAll(newUsersAndRoles.keySet());

            PreparedStatementWrapper removeUserRolesStatement = conn.prepareStatement("DELETE FROM g_user_group_role WHERE g_group_id = ? AND g_user_id = ?");
            // The group id is bound once for the statement; only the user id changes for each
            // deletion.
            removeUserRolesStatement.set(1, groupId);
            for(ShareGroup user : removedUsers) {
                removeUserRolesStatement.set(2, user.id);
                if(removeUserRolesStatement.executeUpdate() > 1) {
                    throw new IllegalStateException("Removed multiple rows for g_group_id=" + groupId + ", g_user_id=" + user.id);
                }
                // This counts as a change even when the delete matched no row.
                changed = true;
            }

            PreparedStatementWrapper addUserRolesStatement = conn.prepareStatement("INSERT INTO g_user_group_role VALUES(?,?,?)");
            PreparedStatementWrapper modifyUserRolesStatement = conn.prepareStatement("UPDATE g_user_group_role SET g_role_id = ? WHERE g_group_id = ? AND g_user_id = ?");
            // Parameter 2 of both statements is the group id, bound once before the loop. For each
            // entry, inserts then bind user and role, and updates bind role and user.
            addUserRolesStatement.set(2, groupId);
            modifyUserRolesStatement.set(2, groupId);
            for(Entry<ShareGroup, Role> entry : newUsersAndRoles.entrySet()) {
                ShareGroup user = entry.getKey();
                Role role = entry.getValue();
                if(!currentUsersAndRoles.containsKey(user)) {
                    addUserRolesStatement.set(1, user.id);
                    addUserRolesStatement.set(3, role.id);
                    int rows = addUserRolesStatement.executeUpdate();
                    if(rows == 1) {
                        changed = true;
                    } else {
                        throw new IllegalStateException("Inserted " + rows + " rows instead of 1");
                    }
                } else if(currentUsersAndRoles.get(user) != role) {
                    modifyUserRolesStatement.set(1, role.id);
                    modifyUserRolesStatement.set(3, user.id);
                    int rows = modifyUserRolesStatement.executeUpdate();
                    if(rows > 1) {
                        throw new IllegalStateException("Updated " + rows + " rows for g_group_id=" + groupId + ", g_user_id=" + user.id);
                    }
                    changed = true;
                }
            }
            return changed;
        } finally {
            connectionPool.releaseConnection(conn);
        }
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }


    /**
     * Sets a user's primary group and replaces the user's group roles with groupRolesMap, in one
     * transaction. An editor id of -1 skips the permission check. Otherwise the editor needs admin
     * rights to the new primary group, to each group whose role is added or changed, and to each
     * group the user leaves; unchanged memberships need no rights.
     */
    @Override
    public void setUserPrimaryGroup(int personDoingEditId, int userId, int primaryGroup, Map<AdminConstants, Role> groupRolesMap) throws DatabaseServiceException {
        ConnectionWrapper conn = null;
        try {
            conn = connectionPool.getConnection();
            conn.beginTransaction();
            // Loaded once and used twice: for the rights check, and as the baseline that
            // updateUserGroupRoles compares against.
            Map<AdminConstants, Role> previousGroups = loadUserGroupRoles(userId);
            if(personDoingEditId != -1) {
                Set<Integer> groupsToCheck = new HashSet<Integer>();
                groupsToCheck.add(primaryGroup);
                for(Entry<AdminConstants, Role> group : groupRolesMap.entrySet()) {
                    Role previousRole = previousGroups.get(group.getKey());
                    // A null previous role marks a new membership and a different role marks a
                    // changed one; both need admin rights.
                    if(previousRole == null || previousRole != group.getValue()) {
                        groupsToCheck.add(group.getKey().id);
                    }
                }
                Set<AdminConstants> removedGroups = new HashSet<AdminConstants>(previousGroups.keySet());
                removedGroups.removeAll(groupRolesMap.keySet());
                for(AdminConstants group : removedGroups) {
                    groupsToCheck.add(group.id);
                }

               // For example, previous {A:EDIT, B:EDIT} and new {A:EDIT, C:ADMIN} with primary
               // group P check P, C and B, but not A.
               if(!hasAdminRights(personDoingEditId, groupsToCheck)) {
                   throw new DatabaseServiceException("You do not have the administrative privileges to all the groups you are editing", false);
               }
           }

            // Zero rows means the user id is unknown. This is raised before any role rows are
            // written.
            int rows = conn.executeUpdate("UPDATE g_user SET primary_group_id = " + primaryGroup + " WHERE id = " + userId);
            if(rows == 0) {
                throw new DatabaseServiceException("User did not exist in database", false);
            } else if(rows > 1) {
                throw new IllegalStateException("Updated " + rows + " rows for user id = " + userId);
            }
            updateUserGroupRoles(userId, previousGroups, groupRolesMap);
            conn.commit();
        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
        finally {
            connectionPool.releaseConnection(conn);
        }
    }

    /**
     * Applies the difference between the user's previous and new group roles to g_user_group_role,
     * then touches the folders of each group whose membership changed. Groups only in the previous
     * map are deleted and groups only in the new map are inserted. Groups in both are updated when
     * the role differs, and the update falls back to an insert if it matches no row.
     */
    private void updateUserGroupRoles(int userId, Map<AdminConstants, Role> previousGroups, Map<AdminConstants, Role> newGroupsAndRoles) throws SQLException, DatabaseServiceException {
        ConnectionWrapper conn = null;
        try {
            conn = connectionPool.getConnection();
            assert(conn.isInTransaction());//Should not use this method without a transaction
            // removedGroups ends up holding the previous groups that have no entry in the new map.
            Set<AdminConstants> removedGroups = new HashSet<AdminConstants>(previousGroups.keySet());
            for(AdminConstants group : newGroupsAndRoles.keySet()) {
                removedGroups.remove(group);
            }

            PreparedStatementWrapper statement = conn.prepareStatement("DELETE FROM g_user_group_role WHERE g_user_id = ? AND g_group_id = ?");
            statement.set(1, userId);
            for(AdminConstants group : removedGroups) {
                statement.set(2, group.id);
                int rows = statement.executeUpdate();
                if(rows > 1) {
                    throw new IllegalStateException("Deleted " + rows + " group roles for user id = " + userId + " and group id = " + group.id);
                }
            }

            // Starts as all new groups plus the removed ones; the loop takes out groups whose role
            // is unchanged, so only real changes reach touchFoldersOfGroups. For example, previous
            // {A:EDIT, B:ADMIN} and new {A:EDIT, C:EDIT} delete B, insert C and touch the folders
            // of C and B.
            List<AdminConstants> affectedGroups = new ArrayList<AdminConstants>(newGroupsAndRoles.keySet());
            affectedGroups.addAll(removedGroups);

            statement = conn.prepareStatement("UPDATE g_user_group_role SET g_role_id = ? WHERE g_user_id = ? AND g_group_id = ?");
            statement.set(2, userId);
            PreparedStatementWrapper insertStatement = conn.prepareStatement("INSERT INTO g_user_group_role(g_user_id, g_group_id, " +
                "g_role_id) VALUES(?,?,?)");
            insertStatement.set(1, userId);
            for(Entry<AdminConstants, Role> entry : newGroupsAndRoles.entrySet()) {
                AdminConstants group = entry.getKey();
                // newRole holds the user's previous role for this group, or null when there was
                // none. When it equals the requested role, nothing is written.
                Role newRole = previousGroups.get(group);
                if(newRole == entry.getValue()) {
                    affectedGroups.remove(group);
                    continue;
                }
                boolean insert = false;
                int roleId = entry.getValue().id;
                statement.set(3, group.id);
                insertStatement.set(2, group.id);
                // A group that was not in previousGroups is inserted directly. Otherwise an update
                // that matches no row falls through to the insert below.
                if(!previousGroups.containsKey(group)) {
                    insert = true;
                } else {
                    statement.set(1, roleId);
                    int rows = statement.executeUpdate();
                    if(rows > 1) {
                        throw new IllegalStateException("Updated " + rows + " rows for user id = " + userId + " and group id = " + group.id);
                    } else if(rows == 0) {
                        insert = true;
                    }
                }
                if(insert) {
                    insertStatement.set(3, roleId);
                    int rows = insertStatement.executeUpdate();
                    if(rows == 0) {
                        throw new DatabaseServiceException("Could not update role for user", false);
                    } else if(rows > 1) {
                        throw new IllegalStateException("Inserted " + rows + " rows for a single role entry");
                    }
                }
            }
            // Skipped when nothing changed, so an unchanged role set leaves folder timestamps
            // alone.
            if(!affectedGroups.isEmpty()) {
                touchFoldersOfGroups(conn, affectedGroups.toArray(new AdminConstants[affectedGroups.size()]));
            }
        } finally {
            connectionPool.releaseConnection(conn);
        }
    }

    /**
     * Always refused. Within this class, users are only created implicitly, by getOrCreateUser.
     */
    @Override
    public int createUser(String username, String fullName, int primaryGroupId, Map<AdminConstants, Role> groupRolesMap) {
        throw new UnsupportedOperationException("Cannot create users when using the Direct connection method");
    }

    /**
     * Removes users, and for each one the group built from it with new AdminConstants(user), in
     * one transaction and in two passes. The first pass collects, per username, the names of
     * folders owned by each such group. If any exist it throws with that mapping, so nothing is
     * deleted while any listed user still owns folders. The second pass deletes each user row and
     * then the matching group row. Ids that getUser cannot find are skipped in both passes.
     */
    @Override
    public void deleteUsers(List<Integer> usersToDelete) throws DatabaseServiceException {
        ConnectionWrapper conn = null;
        try {
            conn = connectionPool.getConnection();
            conn.beginTransaction();
            ArrayListMultimap<String, String> groupsToFolders = ArrayListMultimap.create();
            for(Integer userId : usersToDelete) {
                ShareGroup user = getUser(userId);
                if(user != null) {
                    AdminConstants group = new AdminConstants(user);
                    // The statement is prepared afresh for each user, and getUser borrows its own
                    // connection from the pool for each id.
                    PreparedStatementWrapper statement = conn.prepareStatement("SELECT name FROM folder WHERE g_group_id = ?");
                    statement.set(1, group.id);
                    ResultSet result = statement.executeQuery();
                    while(result.next()) {
                        groupsToFolders.put(user.name, result.getString("name"));
                    }
                }
            }
            // The check covers the whole list: a single folder owned by any user's group blocks
            // every deletion.
            if(groupsToFolders.size() > 0) {
                throw new DatabaseServiceWithTitleException.CantRemoveUserDatabaseServiceException(groupsToFolders);
            }

            PreparedStatementWrapper deleteUserStatement = conn.prepareStatement("DELETE FROM g_user WHERE id = ?");
            PreparedStatementWrapper deleteGroupStatement = conn.prepareStatement("DELETE FROM g_group WHERE id = ?");
            for(Integer userId : usersToDelete) {
                ShareGroup user = getUser(userId);
                if(user != null) {
                    AdminConstants group = new AdminConstants(user);
                    deleteUserStatement.set(1, userId);
                    deleteUserStatement.executeUpdate();
                    deleteGroupStatement.set(1, group.id);
                    deleteGroupStatement.executeUpdate();
                }
            }
            conn.commit();
        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
        finally {
            connectionPool.releaseConnection(conn);
        }
    }

    /**
     * Returns the annotated_document id stored for the URN string, or -1 when there is none. The
     * result set is closed on both paths.
     */
    private static int getDocumentId(ConnectionWrapper connection, String urn) throws SQLException {
        PreparedStatementWrapper query = connection.prepareStatement("SELECT id FROM annotated_document WHERE urn = ?");
        query.set(1, urn);
        ResultSet queryResults = query.executeQuery();

        if (!queryResults.next()) {
            queryResults.close();
            return -1;
        } else {
            int id = queryResults.getInt("id");
            queryResults.close();
            return id;
        }
    }

    /**
     * Reads one preference for a share group from metadata, under the key built by preferenceKey.
     * A missing key returns null instead of throwing.
     */
    @Override
    public String getPreference(String name, int shareGroupId) throws DatabaseServiceException {
        ConnectionWrapper conn = null;
        try {
            conn = connectionPool.getConnection();
            PreparedStatementWrapper statement = conn.prepareStatement("SELECT value FROM metadata WHERE identifier = ?");
            statement.set(1, preferenceKey(name, shareGroupId));
            ResultSet result = statement.executeQuery();
            if(!result.next()) {
                return null;
            } else {
                return result.getString("value");
            }
        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
        finally {
            connectionPool.releaseConnection(conn);
        }
    }

    private static String preferenceKey(String name, int shareGroupId) {
        return PREFERENCE_PREFIX+shareGroupId+":"+name;
    }

    /**
     * Upserts a preference: it tries an UPDATE first and inserts only when no row matched,
     * committing in either case. A second call for the same name and share group therefore updates
     * the row the first call inserted.
     */
    @Override
    public void setPreference(String name, String value, int shareGroupId) throws DatabaseServiceException {
        ConnectionWrapper conn = null;
        try {
            conn = connectionPool.getConnection();
            conn.beginTransaction();
            PreparedStatementWrapper updateStatement = conn.prepareStatement("UPDATE metadata SET value = ? WHERE identifier = ?");
            updateStatement.set(1, value);
            updateStatement.set(2, preferenceKey(name, shareGroupId));
            if(updateStatement.executeUpdate() == 0) {
                PreparedStatementWrapper insertStatement = conn.prepareStatement("INSERT INTO metadata(value,identifier) VALUES(?,?)");
                insertStatement.set(1, value);
                insertStatement.set(2, preferenceKey(name, shareGroupId));
                insertStatement.executeUpdate();
                conn.commit();
            } else {
                conn.commit();
            }
        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
        finally {
            connectionPool.releaseConnection(conn);
        }
    }



    /**
     * Loads every g_user row as a ShareGroup of username and id. The id is read as a string and
     * parsed, so an id value that is not a decimal integer throws NumberFormatException.
     */
    public static List<ShareGroup> listUsers(ConnectionPool connectionPool) throws SQLException {
        List<ShareGroup> users = new ArrayList<ShareGroup>();

        ConnectionWrapper conn = null;
        try {
            conn = connectionPool.getConnection();
            PreparedStatementWrapper query = conn.prepareStatement("SELECT id, username FROM g_user");
            ResultSet result = query.executeQuery();
            while(result.next()) {
                users.add(new ShareGroup(result.getString("username"), Integer.parseInt(result.getString("id"))));
            }
            return users;
        }
        finally {
            connectionPool.releaseConnection(conn);
        }
    }

    /**
     * Returns all users with no filtering, so a g_user row for SUPER_ADMIN would be included,
     * unlike in getGroupMembers.
     */
    @Override
    public List<ShareGroup> getAllUsers() throws DatabaseServiceException {
        try {
            return listUsers(connectionPool);
        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
    }

    /**
     * Follows the same pattern as listUsers, over g_group. Unlike queryGroups, it does not exclude
     * the group with id 2.
     */
    private static List<AdminConstants> listGroups(ConnectionPool connectionPool) throws SQLException {
        List<AdminConstants> groups = new ArrayList<AdminConstants>();

        ConnectionWrapper conn = null;
        try {
            conn = connectionPool.getConnection();
            PreparedStatementWrapper query = conn.prepareStatement("SELECT id, name FROM g_group");
            ResultSet result = query.executeQuery();
            while(result.next()) {
                groups.add(new AdminConstants(result.getString("name"), Integer.parseInt(result.getString("id"))));
            }
            return groups;
        }
        finally {
            connectionPool.releaseConnection(conn);
        }
    }

    /**
     * Calls the static listGroups with this service's pool and translates SQL failures.
     */
    @Override
    public List<AdminConstants> getAllGroups() throws DatabaseServiceException {
        try {
            return DirectDatabaseService.listGroups(connectionPool);
        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
    }
}
