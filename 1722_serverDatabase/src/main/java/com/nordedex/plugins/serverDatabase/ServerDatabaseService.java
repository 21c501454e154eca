/*
 * Declares the user, group, role and settings operations that the admin actions run against the
 * server database. Every method can throw DatabaseServiceException. getPersonalGroup is the only
 * method with a body, and it builds on getUser. AddUserAction calls supportsAddingUsers to choose
 * between createUser and the findUserByName plus grantUserRoles path.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.serverDatabase.admin.Group;
import com.nordedex.plugins.serverDatabase.admin.Role;
import com.nordedex.plugins.serverDatabase.admin.User;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

public interface ServerDatabaseService {
    User getUser(int userId) throws DatabaseServiceException;

    Group getGroup(int groupId) throws DatabaseServiceException;

    /**
     * Returns null without querying when userId is zero or negative, and null when getUser finds
     * no user. Otherwise it wraps the user in a new Group, so userId 0 gives null and a known id 5
     * gives Group(user 5).
     */
    default Group getPersonalGroup(int userId) throws DatabaseServiceException {
        Group privateGroup = null;
        if(userId > 0) {
            User user = getUser(userId);
            if(user != null) {
                privateGroup = new Group(user);
            }
        }

        return privateGroup;
    }

    FolderAccessInfo findUserByName(String username) throws DatabaseServiceException;

    void setDocumentAccess(int userId, URN urn, boolean hasAccess) throws DatabaseServiceException;

    boolean isEnabled(int userId) throws DatabaseServiceException;

    List<Group> getGroupsForUser(int server_id, boolean includeAdmin) throws DatabaseServiceException;

    List<Group> getGroupsOfUser(int userId) throws DatabaseServiceException;

    List<Group> getManagedGroups(int userId) throws DatabaseServiceException;

    Map<Integer, Timestamp> getLastModifiedTimes(int userId, int topNum, String userNameNotToRetrieve,
                                                 int unit, boolean showLatest) throws DatabaseServiceException;

    void setGroupName(int groupId, String name) throws DatabaseServiceException;

    void setUserGroups(int userId, List<Integer> groupIds) throws DatabaseServiceException;

    boolean isSuperAdmin(int userId) throws DatabaseServiceException;

    /**
     * AddUserAction passes an empty list here and reads every user name out of the values of the
     * returned map.
     */
    Map<Group, Map<User, Role>> getGroupUserRoles(List<Integer> groupIdsForUser) throws DatabaseServiceException;

    void createGroup(Integer userId, Group group, Map<User, Role> roles) throws DatabaseServiceException;

    void grantUserRoles(int userId, int userIdToGrantRoles, int groupId,
                        Map<Group, Role> roles) throws DatabaseServiceException;

    /**
     * When false, new users cannot be created with a password, so callers register roles for an
     * existing user instead.
     */
    boolean supportsAddingUsers() throws DatabaseServiceException;

    /**
     * AddUserAction passes a null password when supportsAddingUsers is false, but in that case it
     * never calls this method.
     */
    int createUser(String username, String passwordIfRequired, int groupIdToPutUser,
                   Map<Group, Role> roles) throws DatabaseServiceException;

    void deleteUsers(List<Integer> usersToDelete) throws DatabaseServiceException;

    String getUserSetting(String userName,  int serverId) throws DatabaseServiceException;

    void setUserSetting(String contents, String userName,  int serverId) throws DatabaseServiceException;

    List<User> getAllUsers() throws DatabaseServiceException;

    List<Group> getAllGroups() throws DatabaseServiceException;
}
