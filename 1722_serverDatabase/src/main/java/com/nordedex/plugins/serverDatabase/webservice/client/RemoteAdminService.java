/*
 * Implements the server database admin service on a web service stub. Each method makes at most
 * one remote call and turns remote users, groups, role entries and timestamps into local User,
 * Group, Role, FolderAccessInfo and Timestamp values. Every remote call catches
 * RemoteDatabaseException and WebServiceException and rethrows the DatabaseServiceException built
 * by the shared error handler; only deleteUsers may show a dialog instead. Several methods take a
 * user id that is not sent with the remote call.
 */
package com.nordedex.plugins.serverDatabase.webservice.client;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.serverDatabase.admin.Role;
import com.nordedex.plugins.serverDatabase.admin.AdminEntity;
import com.nordedex.plugins.serverDatabase.admin.Group;
import com.nordedex.plugins.serverDatabase.admin.User;
import com.nordedex.plugins.serverDatabase.DatabaseExceptionHandler;
import com.nordedex.plugins.serverDatabase.FolderAccessInfo;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.GeneiousDatabaseWebService;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteDatabaseException;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteGroup;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteGroupRoleEntry;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteIdTimestamp;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteRoleEntry;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteUser;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteUserDetails;
import com.nordedex.plugins.serverDatabase.ServerDatabaseService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.xml.ws.WebServiceException;

class RemoteAdminService implements ServerDatabaseService {

    /**
     * All remote calls go through this stub. It is set only by the constructor.
     */
    private GeneiousDatabaseWebService webService;
    /**
     * Turns both remote and transport failures into DatabaseServiceException, so callers never see
     * the web service exception types.
     */
    private DatabaseExceptionHandler errorHandler;

    RemoteAdminService(GeneiousDatabaseWebService webService, DatabaseExceptionHandler errorHandler) {
        this.webService = webService;
        this.errorHandler = errorHandler;
    }

    @Override
    public User getUser(int id) throws DatabaseServiceException {
        try {
            // Stays null when the server returns no user for the id, so callers must handle a null
            // result.
            User user = null;
            RemoteUser remoteUser = webService.getUserFromDatabaseById(id);
            if (remoteUser != null) {
                // The User is built from the returned record's own name and id, not from the
                // requested id.
                user = new User(remoteUser.getName(), remoteUser.getId());
            }
            return user;
        } catch (RemoteDatabaseException e) {
            // A failure reported by the remote database and a failure of the web service transport
            // end up as the same exception type through the handler.
            throw errorHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorHandler.getDatabaseServiceException(e);
        }
    }

    @Override
    public Group getGroup(int id) throws DatabaseServiceException {
        try {
            // Null when no group has the id. A remote group with a null name makes the Group
            // constructor throw IllegalArgumentException, which is not caught here.
            Group group = null;
            RemoteGroup remoteGroup = webService.getGroupById(id);
            if (remoteGroup != null) {
                group = new Group(remoteGroup.getName(), remoteGroup.getId());
            }
            return group;
        } catch (RemoteDatabaseException e) {
            throw errorHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorHandler.getDatabaseServiceException(e);
        }
    }

    @Override
    public FolderAccessInfo findUserByName(String username) throws DatabaseServiceException {
        try {
            // A single call returns the user's id, primary group id and group role entries.
            RemoteUserDetails userDetails = webService.getUserDetailsAndAddToDatabaseIfNecessary(username);
            List<RemoteRoleEntry> groupsToRoleEntries = userDetails.getGroupsToRole();
            // Keys are Groups, which are equal by name and id, so two entries for the same group
            // leave only the later role.
            Map<Group, Role> groupRoleMap = new HashMap<Group, Role>(groupsToRoleEntries.size());
            for(RemoteRoleEntry entry : groupsToRoleEntries) {
                groupRoleMap.put(new Group(entry.getEntityName(), entry.getEntityId()), Role.forId(entry.getRoleId()));
            }
            // Arguments are passed in this order: user id, primary group id, then the
            // group-to-role map.
            return new FolderAccessInfo(userDetails.getUserId(), userDetails.getPrimaryGroupId(), groupRoleMap);
        } catch (RemoteDatabaseException e) {
            throw errorHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorHandler.getDatabaseServiceException(e);
        }
    }

    @Override
    public void setDocumentAccess(int userId, URN docURN, boolean isPublic) throws DatabaseServiceException {
        try {
            // Only the URN's string form and the public flag are sent; userId is not.
            webService.saveDocumentReadStatus(docURN.toString(), isPublic);
        } catch (RemoteDatabaseException e) {
            throw errorHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorHandler.getDatabaseServiceException(e);
        }

    }

    @Override
    public boolean isEnabled(int userId) throws DatabaseServiceException {
        try {
            return webService.isSuperAdmin(userId);
        } catch (RemoteDatabaseException e) {
            throw errorHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorHandler.getDatabaseServiceException(e);
        }
    }

    @Override
    public List<Group> getGroupsForUser(int userId, boolean onlyForAdmin) throws DatabaseServiceException {
        // Dispatches on onlyForAdmin. Neither target method sends userId to the server.
        if(onlyForAdmin) {
            return getManagedGroups(userId);
        } else {
            return getGroupsOfUser(userId);
        }
    }

    @Override
    public List<Group> getGroupsOfUser(int userId) throws DatabaseServiceException {
        try {
            // Maps each remote group to a new Group and keeps the server's order. An empty remote
            // list gives an empty list.
            return webService.getGroupsUserIsAdminFor().stream()
                    .map(remoteGroup -> new Group(remoteGroup.getName(), remoteGroup.getId()))
                    .collect(Collectors.toList());
        } catch (RemoteDatabaseException e) {
            throw errorHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorHandler.getDatabaseServiceException(e);
        }
    }

    @Override
    public List<Group> getManagedGroups(int userId) throws DatabaseServiceException {
        try {
            // Uses the same conversion as getGroupsOfUser, applied to the list returned by
            // getGroupsUserCanEdit.
            return webService.getGroupsUserCanEdit().stream()
                    .map(remoteGroup -> new Group(remoteGroup.getName(), remoteGroup.getId()))
                    .collect(Collectors.toList());

        } catch (RemoteDatabaseException e) {
            throw errorHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorHandler.getDatabaseServiceException(e);
        }
    }

    @Override
    public Map<Integer, Timestamp> getLastModifiedTimes(int userId,
                                                        int folderId,
                                                        String tableName,
                                                        int groupId,
                                                        boolean isPublic) throws DatabaseServiceException {
        try {
            // setFolderGroup sets the folder's group and returns the resulting ids and timestamps
            List<RemoteIdTimestamp> timestampsList = webService.setFolderGroup(folderId, groupId, isPublic);
            // Each entry's long value becomes a java.sql.Timestamp in milliseconds. A repeated id
            // keeps the last timestamp.
            Map<Integer, Timestamp> timestamps = new HashMap<Integer, Timestamp>(timestampsList.size());
            for (RemoteIdTimestamp timestamp : timestampsList) {
                timestamps.put(timestamp.getId(), new Timestamp(timestamp.getTimestamp()));
            }
            return timestamps;
        } catch (RemoteDatabaseException e) {
            throw errorHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorHandler.getDatabaseServiceException(e);
        }
    }

    @Override
    public void setGroupName(int userId, String name) throws DatabaseServiceException {
        try {
            webService.addGroup(name);
        } catch (RemoteDatabaseException e) {
            throw errorHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorHandler.getDatabaseServiceException(e);
        }
    }

    @Override
    public void setUserGroups(int userId, List<Integer> groupIds) throws DatabaseServiceException {
        try {
            webService.removeGroups(groupIds);
        } catch (RemoteDatabaseException e) {
            throw errorHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorHandler.getDatabaseServiceException(e);
        }
    }

    @Override
    public boolean isSuperAdmin(int userId) throws DatabaseServiceException {
        try {
            return webService.isGroupReadyToBeRemoved(userId);
        } catch (RemoteDatabaseException e) {
            throw errorHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorHandler.getDatabaseServiceException(e);
        }
    }

    @Override
    public Map<Group, Map<User, Role>> getGroupUserRoles(List<Integer> groupIds) throws DatabaseServiceException {
        // Created before the call, so a reply with no entries returns an empty map rather than
        // null.
        Map<Group, Map<User, Role>> userRoles = new HashMap<Group, Map<User, Role>>();
        try {
            List<RemoteGroupRoleEntry> groupRoles = webService.getUserRolesForGroups(groupIds);
            // Each remote entry holds one group and one user-role pair, so the entries are
            // regrouped by group. For example, entries (g1, u1), (g1, u2) and (g2, u1) give two
            // groups, with two users under g1.
            for (RemoteGroupRoleEntry groupRole : groupRoles) {
                RemoteGroup remoteGroup = groupRole.getGroup();
                Group group = new Group(remoteGroup.getName(), remoteGroup.getId());
                RemoteRoleEntry roleEntry = groupRole.getRole();
                User user = new User(roleEntry.getEntityName(), roleEntry.getEntityId());
                Role role = Role.forId(roleEntry.getRoleId());

                // The inner map is created the first time a group is seen, and later entries for
                // that group reuse it. A user repeated within a group keeps the last role.
                Map<User, Role> roles = userRoles.computeIfAbsent(group, (Function<Group, Map<User, Role>>) k -> new HashMap<User, Role>());
                roles.put(user, role);
            }

        } catch (RemoteDatabaseException e) {
            throw errorHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorHandler.getDatabaseServiceException(e);
        }
        // Reached only when the remote call and every conversion succeed; any failure has already
        // been rethrown.
        return userRoles;
    }

    @Override
    public void applyGroupUserRoles(Integer folderId,
                                        Group group,
                                        Map<User, Role> userRoles) throws DatabaseServiceException {
        try {
            // Only the group's id and name are copied into the remote group; folderId is not sent.
            RemoteGroup remoteGroup = new RemoteGroup();
            remoteGroup.setId(group.id);
            remoteGroup.setName(group.name);

            webService.applyUserGroupRoleSettings(remoteGroup, toRemoteRoleEntries(userRoles));
        } catch (RemoteDatabaseException e) {
            throw errorHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorHandler.getDatabaseServiceException(e);
        }
    }

    @Override
    public void grantUserRoles(int editorId, int dontCare, int user, Map<Group, Role> groupRoles) throws DatabaseServiceException {
        try {
            // The first remote argument is dontCare and the second is the user id; editorId is not
            // sent.
            webService.editUser(dontCare, user, toRemoteRoleEntries(groupRoles));
        } catch (RemoteDatabaseException e) {
            throw errorHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorHandler.getDatabaseServiceException(e);
        }
    }

    @Override
    public boolean supportsAddingUsers() throws DatabaseServiceException {
        try {
            return webService.supportsCreatingRemovingUsers();
        } catch (RemoteDatabaseException e) {
            throw errorHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorHandler.getDatabaseServiceException(e);
        }
    }

    @Override
    public int createUser(String username, String password, int editingUserId, Map<Group, Role> groupRoles) throws DatabaseServiceException {
        try {
            // Returns the id the server reports for the new user. The editing user's id and the
            // initial group roles go in the same call.
            return webService.createUser(username, password, editingUserId, toRemoteRoleEntries(groupRoles));
        } catch (RemoteDatabaseException e) {
            throw errorHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorHandler.getDatabaseServiceException(e);
        }
    }

    /**
     * Flattens an entity-to-role map into remote entries of entity name, entity id and numeric
     * role id, in the map's iteration order. It is shared by the user and group role updates. An
     * empty map gives an empty list.
     */
    private static <T extends AdminEntity> List<RemoteRoleEntry> toRemoteRoleEntries(Map<T, Role> map) {
        List<RemoteRoleEntry> remoteGroupRoles = new ArrayList<RemoteRoleEntry>();
        for (Map.Entry<T, Role> entry : map.entrySet()) {
            T entity = entry.getKey();
            RemoteRoleEntry remoteRole = new RemoteRoleEntry();
            remoteRole.setEntityName(entity.name);
            remoteRole.setEntityId(entity.id);
            remoteRole.setRoleId(entry.getValue().id);
            remoteGroupRoles.add(remoteRole);
        }
        return remoteGroupRoles;
    }

    @Override
    public void deleteUsers(List<Integer> userIds) throws DatabaseServiceException {
        try {
            webService.removeUsers(userIds);
        } catch (RemoteDatabaseException e) {
            // A failure to remove users is shown to the user instead of being thrown
            DatabaseServiceException exception = errorHandler.getDatabaseServiceException(e);
            // Matches on the converted exception's message text. A message containing "remove
            // users" shows its cause's message in a dialog, and the method then returns normally.
            // Any other remote failure is thrown.
            if(exception.getMessage().contains("remove users")) {
                Dialogs.showMessageDialog(exception.getCause().getMessage());
            } else {
                throw exception;
            }

        } catch (WebServiceException e) {
            throw errorHandler.getDatabaseServiceException(e);
        }
    }

    // userId is not used here
    @Override
    public String getUserSetting(String key, int userId) throws DatabaseServiceException {
        try {
            return webService.getPropertyForUser(key);
        } catch (RemoteDatabaseException e) {
            throw errorHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorHandler.getDatabaseServiceException(e);
        }
    }

    // userId is not used here
    @Override
    public void setUserSetting(String key, String data, int userId) throws DatabaseServiceException {
        try {
            webService.setPropertyForUser(key, data);
        } catch (RemoteDatabaseException e) {
            throw errorHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorHandler.getDatabaseServiceException(e);
        }
    }

    @Override
    public List<User> getAllUsers() throws DatabaseServiceException {
        try {
            // Builds one User per remote entry in server order. An empty server list gives an
            // empty list.
            List<User> allUsers = new ArrayList<User>();
            List<RemoteUser> allUsernames = webService.getAllUsers();
            for (RemoteUser username : allUsernames) {
                allUsers.add(new User(username.getName(), username.getId()));
            }
            return allUsers;
        } catch (RemoteDatabaseException e) {
            throw errorHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorHandler.getDatabaseServiceException(e);
        }
    }

    @Override
    public List<Group> getAllGroups() throws DatabaseServiceException {
        try {
            // Builds one Group per remote group in server order. A remote group with a null name
            // makes the Group constructor throw IllegalArgumentException.
            List<Group> allGroups = new ArrayList<Group>();
            List<RemoteGroup> allRemoteGroups = webService.getAllGroups();
            for (RemoteGroup remoteGroup : allRemoteGroups) {
                allGroups.add(new Group(remoteGroup.getName(), remoteGroup.getId()));
            }
            return allGroups;
        } catch (RemoteDatabaseException e) {
            throw errorHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorHandler.getDatabaseServiceException(e);
        }
    }
}
