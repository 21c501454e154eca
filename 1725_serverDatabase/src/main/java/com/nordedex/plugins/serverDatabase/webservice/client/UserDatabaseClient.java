/*
 * Adapts the generated web service stub to the plugin's DatabaseService2 interface for user,
 * group, role and property management. Each public method makes exactly one call on webService and
 * converts the result between the stub types (RemoteUser, RemoteGroup, RemoteRoleEntry and so on)
 * and the plugin's DatabaseUser, SpecialGroup, Role and Database types. Requests go out the same
 * way in reverse through toRoleEntries. Each public method converts both RemoteDatabaseException
 * and WebServiceException through exceptionConverter, so callers only see
 * DatabaseServiceException. The only state is the two fields set in the constructor; no call order
 * is required.
 */
package com.nordedex.plugins.serverDatabase.webservice.client;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.serverDatabase.DatabaseService2;
import com.nordedex.plugins.serverDatabase.ExceptionTranslator;
import com.nordedex.plugins.serverDatabase.admin.Role;
import com.nordedex.plugins.serverDatabase.admin.DatabaseUser;
import com.nordedex.plugins.serverDatabase.admin.LabeledValue;
import com.nordedex.plugins.serverDatabase.admin.SpecialGroup;
import com.nordedex.plugins.serverDatabase.Database;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.GeneiousDatabaseWebService;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteDatabaseException;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteGroup;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteGroupRoleEntry;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteIdTimestamp;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteRoleEntry;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteUser;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteUserDetails;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.ws.WebServiceException;

/**
 * Client for the database webservice which adds user management api
 */
class UserDatabaseClient implements DatabaseService2 {

    /**
     * Stub through which every request is sent; each public method makes exactly one call on it.
     */
    private GeneiousDatabaseWebService webService;
    /**
     * Shared by all methods to turn remote and transport failures into DatabaseServiceException.
     */
    private ExceptionTranslator exceptionConverter;

    /**
     * Creates a new instance of UserDatabaseClient with a client for the database webservice and an exception converter
     * @param webService a client for the database webservice
     * @param exceptionConverter an exception converter to be used to convert exceptions thrown by the database service to something the application can understand
     */
    UserDatabaseClient(GeneiousDatabaseWebService webService, ExceptionTranslator exceptionConverter) {
        this.webService = webService;
        this.exceptionConverter = exceptionConverter;
    }

    /**
     * Fetches a user by the given id and wraps its name and id in a DatabaseUser; the argument is
     * sent as a user id.
     */
    @Override
    public DatabaseUser getGroup(int groupId) throws DatabaseServiceException {
        try {
            RemoteUser user = webService.getUserFromDatabaseById(groupId);
            return new DatabaseUser(user.getName(), user.getId());
        } catch (RemoteDatabaseException e) {
            // Both branches convert the same way. WebServiceException is unchecked, so without its
            // catch a transport failure would reach callers untranslated despite the throws
            // clause.
            throw exceptionConverter.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionConverter.getDatabaseServiceException(e);
        }
    }

    /**
     * Fetches the current user's details, with the service adding the user if needed, and returns
     * its user id, primary group id and group-to-role map. For example, an entry ("lab", 7, role
     * 2) becomes SpecialGroup("lab", 7) mapped to Role.forId(2).
     */
    @Override
    public Database getDatabase(String databaseName) throws DatabaseServiceException {
        try {
            RemoteUserDetails userDetails = webService.getUserDetailsAndAddToDatabaseIfNecessary(databaseName);
            List<RemoteRoleEntry> groupsToRole = userDetails.getGroupsToRole();
            Map<SpecialGroup, Role> map = new HashMap<SpecialGroup, Role>(groupsToRole.size());
            for (RemoteRoleEntry entry : groupsToRole) {
                // If two entries yield equal SpecialGroup keys, the HashMap keeps the later
                // entry's role.
                map.put(new SpecialGroup(entry.getEntityName(), entry.getEntityId()), Role.forId(entry.getRoleId()));
            }
            return new Database(userDetails.getUserId(), userDetails.getPrimaryGroupId(), map);
        } catch (RemoteDatabaseException e) {
            throw exceptionConverter.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionConverter.getDatabaseServiceException(e);
        }
    }

    /**
     * Sends only the URN's string form and the read flag; ownerId is not passed to the service.
     */
    @Override
    public void updateDocument(int ownerId, URN urn, boolean read) throws DatabaseServiceException {
        try {
            webService.saveDocumentReadStatus(urn.toString(), read);
        } catch (RemoteDatabaseException e) {
            throw exceptionConverter.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionConverter.getDatabaseServiceException(e);
        }
    }

    /**
     * Returns the groups the current user administers, in the order the service lists them, or an
     * empty list if there are none; databaseId is not sent.
     */
    @Override
    public List<SpecialGroup> getUsers(int databaseId) throws DatabaseServiceException {
        try {
            List<SpecialGroup> specialGroups = new ArrayList<SpecialGroup>();
            List<RemoteGroup> groups = webService.getGroupsUserIsAdminFor();
            for (RemoteGroup group : groups) {
                specialGroups.add(new SpecialGroup(group.getName(), group.getId()));
            }
            return specialGroups;
        } catch (RemoteDatabaseException e) {
            throw exceptionConverter.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionConverter.getDatabaseServiceException(e);
        }
    }

    /**
     * Forwards to setFolderGroup and indexes the returned id/timestamp pairs by id; ownerId is not
     * sent.
     */
    @Override
    public Map<Integer, Timestamp> getDocumentTimestamps(int ownerId, int groupToAlterId, int groupToSetId, boolean set) throws DatabaseServiceException {
        try {
            List<RemoteIdTimestamp> idTimestamps = webService.setFolderGroup(groupToAlterId, groupToSetId, set);
            Map<Integer, Timestamp> map = new HashMap<Integer, Timestamp>(idTimestamps.size());
            for (RemoteIdTimestamp idTimestamp : idTimestamps) {
                // The long is taken as epoch milliseconds, so id 12 with timestamp 1000 maps to 12
                // -> one second after the epoch. A repeated id keeps the last timestamp.
                map.put(idTimestamp.getId(), new Timestamp(idTimestamp.getTimestamp()));
            }
            return map;
        } catch (RemoteDatabaseException e) {
            throw exceptionConverter.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionConverter.getDatabaseServiceException(e);
        }
    }

    /**
     * Sends the new name to addGroup; ownerId is not sent.
     */
    @Override
    public void renameDatabase(int ownerId, String newDatabaseName) throws DatabaseServiceException {
        try {
            webService.addGroup(newDatabaseName);
        } catch (RemoteDatabaseException e) {
            throw exceptionConverter.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionConverter.getDatabaseServiceException(e);
        }
    }

    /**
     * Passes the id list unchanged to removeGroups; ownerId is not sent.
     */
    @Override
    public void assignDocuments(int ownerId, List<Integer> groupIds) throws DatabaseServiceException {
        try {
            webService.removeGroups(groupIds);
        } catch (RemoteDatabaseException e) {
            throw exceptionConverter.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionConverter.getDatabaseServiceException(e);
        }
    }

    /**
     * Regroups the flat (group, user, role) entries into one user-to-role map per group. For
     * example, (g1,u1,r1), (g1,u2,r2), (g2,u1,r1) become {g1: {u1: r1, u2: r2}, g2: {u1: r1}}.
     */
    @Override
    public Map<SpecialGroup, Map<DatabaseUser, Role>> getPermissions(List<Integer> groupIds) throws DatabaseServiceException {
        try {
            List<RemoteGroupRoleEntry> groupRoleEntries = webService.getUserRolesForGroups(groupIds);
            // Sized by entry count, which is an upper bound on the number of distinct groups.
            Map<SpecialGroup, Map<DatabaseUser, Role>> map = new HashMap<SpecialGroup, Map<DatabaseUser, Role>>(groupRoleEntries.size());
            for (RemoteGroupRoleEntry entry : groupRoleEntries) {
                RemoteGroup group = entry.getGroup();
                SpecialGroup remoteGroup = new SpecialGroup(group.getName(), group.getId());
                DatabaseUser databaseUser = new DatabaseUser(entry.getRole().getEntityName(), entry.getRole().getEntityId());
                Role role = Role.forId(entry.getRole().getRoleId());
                // A fresh SpecialGroup is built for every entry, so entries only merge under one
                // group through SpecialGroup's equals and hashCode.
                Map<DatabaseUser, Role> subMap = map.get(remoteGroup);
                if (subMap == null) {
                    subMap = new HashMap<DatabaseUser, Role>();
                    map.put(remoteGroup, subMap);
                }
                subMap.put(databaseUser, role);
            }
            return map;
        } catch (RemoteDatabaseException e) {
            throw exceptionConverter.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionConverter.getDatabaseServiceException(e);
        }
    }

    /**
     * Rebuilds the group as a RemoteGroup and sends it together with every user's role in a single
     * call; ownerId is not sent.
     */
    @Override
    public void setPermissions(Integer ownerId, SpecialGroup groupToAdd, Map<DatabaseUser, Role> allUsers) throws DatabaseServiceException {
        try {
            RemoteGroup remoteGroup = new RemoteGroup();
            // On the plugin side sortOrder carries the entity id, here the group id.
            remoteGroup.setId(groupToAdd.sortOrder);
            remoteGroup.setName(groupToAdd.name);
            webService.applyUserGroupRoleSettings(remoteGroup, toRoleEntries(allUsers));
        } catch (RemoteDatabaseException e) {
            throw exceptionConverter.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionConverter.getDatabaseServiceException(e);
        }
    }

    /**
     * Sends the user's id, primary group and full set of group roles in one editUser call; ownerId
     * is not sent.
     */
    @Override
    public void setUserRoles(int ownerId, int userId, int primaryGroupSet, Map<SpecialGroup, Role> groups) throws DatabaseServiceException {
        try {
            webService.editUser(userId, primaryGroupSet, toRoleEntries(groups));
        } catch (RemoteDatabaseException e) {
            throw exceptionConverter.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionConverter.getDatabaseServiceException(e);
        }
    }

    /**
     * Returns the service's answer to supportsCreatingRemovingUsers. A failed call throws rather
     * than returning false.
     */
    @Override
    public boolean isConnected() throws DatabaseServiceException {
        try {
            return webService.supportsCreatingRemovingUsers();
        } catch (RemoteDatabaseException e) {
            throw exceptionConverter.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionConverter.getDatabaseServiceException(e);
        }
    }

    /**
     * Creates the user with its primary group and group roles, and returns the id that the service
     * assigns.
     */
    @Override
    public int createDatabase(String login, String name, int primaryGroupId, Map<SpecialGroup, Role> groups) throws DatabaseServiceException {
        try {
            return webService.createUser(login, name, primaryGroupId, toRoleEntries(groups));
        } catch (RemoteDatabaseException e) {
            throw exceptionConverter.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionConverter.getDatabaseServiceException(e);
        }
    }

    /**
     * Generic over LabeledValue so that both SpecialGroup-keyed and DatabaseUser-keyed maps
     * convert through one path. Each entry's key name, key sortOrder (the id) and Role id fill one
     * RemoteRoleEntry. Output order follows the map's iteration order, and an empty map gives an
     * empty list.
     */
    private static <T extends LabeledValue> List<RemoteRoleEntry> toRoleEntries(Map<T, Role> roleMap) {
        List<RemoteRoleEntry> roleEntries = new ArrayList<RemoteRoleEntry>();
        for (Map.Entry<T, Role> entry : roleMap.entrySet()) {
            LabeledValue group = entry.getKey();
            RemoteRoleEntry roleEntry = new RemoteRoleEntry();
            roleEntry.setEntityName(group.name);
            roleEntry.setEntityId(group.sortOrder);
            // A null Role value in the map would throw a NullPointerException here, outside any
            // catch in the callers.
            roleEntry.setRoleId(entry.getValue().id);
            roleEntries.add(roleEntry);
        }
        return roleEntries;
    }

    /**
     * Passes the id list unchanged to removeUsers.
     */
    @Override
    public void deleteDocuments(List<Integer> userIds) throws DatabaseServiceException {
        try {
            webService.removeUsers(userIds);
        } catch (RemoteDatabaseException e) {
            throw exceptionConverter.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionConverter.getDatabaseServiceException(e);
        }
    }

    /**
     * Returns the current user's stored value for the key name exactly as the service gives it;
     * ownerId is not sent.
     */
    @Override
    public String resolveName(String name, int ownerId) throws DatabaseServiceException {
        try {
            return webService.getPropertyForUser(name);
        } catch (RemoteDatabaseException e) {
            throw exceptionConverter.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionConverter.getDatabaseServiceException(e);
        }
    }

    /**
     * Stores value under key for the current user; ownerId is not sent.
     */
    @Override
    public void registerDatabase(String key, String value, int ownerId) throws DatabaseServiceException {
        try {
            webService.setPropertyForUser(key, value);
        } catch (RemoteDatabaseException e) {
            throw exceptionConverter.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionConverter.getDatabaseServiceException(e);
        }
    }
}
