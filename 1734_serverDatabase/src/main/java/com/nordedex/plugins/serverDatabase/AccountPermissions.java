/*
 * Holds one account's user id, group id, per-group roles and the show-inaccessible-folders
 * preference, all fetched by load from the admin database service. Permission queries and the id
 * getters block until load has finished, then answer from the roles map, which maps a group id to
 * a role id and is locked for every read and every rebuild. An ADMIN role on the admin group acts
 * as a fallback that grants view, edit and administer rights on any other group. The folder
 * preference is read and written only when the instance is not read-only.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.serverDatabase.admin.AdminConstants;
import com.nordedex.plugins.serverDatabase.admin.Role;
import com.nordedex.plugins.serverDatabase.webservice.client.RemoteDatabaseClient;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Contains details about the user's permissions in the remote database.
 * This information is cached.
 */
public final class AccountPermissions {
    /**
     * Filled with the remote client's user name during load when it is empty and a remote client
     * is present.
     */
    private String databaseUniqueId;
    private int userId;
    private int groupId;
    private boolean showInaccessibleFolders;
    /**
     * Guarded by its own monitor, since load clears and refills it while queries may be reading
     * it.
     */
    private final Map<Integer, Integer> roles = new HashMap<Integer, Integer>();
    public static final int NO_ID = -1;
    /**
     * Set in load's finally block, so it becomes true even when loading throws, which releases
     * every thread spinning in waitUntilLoaded.
     */
    private final AtomicBoolean loaded = new AtomicBoolean(false);
    /**
     * True for the remote-client constructor, and it disables both reading and storing of the
     * folder preference.
     */
    private final boolean readOnly;
    /**
     * Non-null only when built from a RemoteDatabaseClient, which then also serves as accessor.
     */
    private final RemoteDatabaseClient remoteAccessor;
    private ServerDatabaseStore accessor;
    public static final String SHOW_INACCESSIBLE_FOLDERS_KEY = "showInAccessibleFoldersForUser";

    public AccountPermissions(String databaseUniqueId, ServerDatabaseStore accessor, boolean readOnly) {
        this.databaseUniqueId = databaseUniqueId;
        this.accessor = accessor;
        this.readOnly = readOnly;
        remoteAccessor = null;
    }

    public AccountPermissions(RemoteDatabaseClient accessor) {
        databaseUniqueId = "";
        this.accessor = accessor;
        remoteAccessor = accessor;
        readOnly = true;
    }

    protected String getDatabaseUniqueId() {
        return databaseUniqueId;
    }

    void setDatabaseUniqueId(String userName) {
        this.databaseUniqueId = userName;
    }

    public boolean canView(int groupId) {
        // Group 2 is answered before waiting for load: canView always allows it and canEdit always
        // refuses it.
        if(groupId == 2) {
            return true;
        }
        waitUntilLoaded();
        synchronized (roles) {
            Integer role = roles.get(groupId);
            return role != null && role.intValue() != Role.VIEW.id || canAdminister(AdminConstants.ADMIN_GROUP.id);
        }
    }

    public boolean canEdit(int groupId) {
        if(groupId == 2) {
            return false;
        }
        waitUntilLoaded();
        synchronized (roles) {
            return roles.get(groupId) != null || canAdminister(AdminConstants.ADMIN_GROUP.id);
        }
    }

    /**
     * A direct ADMIN role on the group wins. Otherwise the call recurses once on the admin group,
     * and the groupId check stops further recursion. Example: with roles {adminGroup→ADMIN},
     * canAdminister(7) is true through the fallback, while canAdminister(adminGroup) with no entry
     * for it returns false.
     */
    public boolean canAdminister(int groupId) {
        waitUntilLoaded();
        synchronized (roles) {
            Integer role = roles.get(groupId);
            if(role != null && role.intValue() == Role.ADMIN.id) {
                return true;
            }
            return groupId != AdminConstants.ADMIN_GROUP.id && canAdminister(AdminConstants.ADMIN_GROUP.id);
        }
    }

    /**
     * Only groups that AdminConstants.isUserGroup rejects are considered, so the user's own group,
     * which load maps to ADMIN, does not make the user an administrator.
     */
    public boolean isAdministrator() {
        waitUntilLoaded();
        synchronized (roles) {
            for (Map.Entry<Integer, Integer> entry : roles.entrySet()) {
                if (!AdminConstants.isUserGroup(entry.getKey()) && entry.getValue().intValue() == Role.ADMIN.id) {
                    return true;
                }
            }
            return false;
        }
    }

    public int getUserId() {
        waitUntilLoaded();
        return userId;
    }

    public int getGroupId() {
        waitUntilLoaded();
        return groupId;
    }

    /**
     * Returns the live map itself, which is the same object the query methods lock on.
     */
    public Map<Integer, Integer> getRoles() {
        return roles;
    }

    /**
     * Must run before any query can return, because queries wait for the loaded flag. The settings
     * row is looked up by databaseUniqueId, so that id has to be set first.
     */
    public void load() throws DatabaseServiceException {
        try {
            AdminDatabaseService adminService = accessor.getDatabaseConnection();
            if((databaseUniqueId == null || databaseUniqueId.isEmpty()) && remoteAccessor != null) {
                databaseUniqueId = remoteAccessor.getUsername();
            }
            TableSettings settings = adminService.getAccountSettings(databaseUniqueId);

            userId = settings.userId;
            groupId = settings.groupId;
            showInaccessibleFolders = readShowInaccessibleFolders(adminService, userId, readOnly);

            synchronized (roles) {
                roles.clear();
                for (Map.Entry<AdminConstants, Role> entry : settings.roles.entrySet()) {
                    roles.put(entry.getKey().id, entry.getValue().id);
                }
                // Example: userId 5 adds getUserGroupId(5) mapped to ADMIN, giving administer
                // rights on that group; a userId of 0 or below adds nothing.
                if(userId > 0) { // If the user id is valid, add the user's own group with the admin role
                    roles.put(AdminConstants.getUserGroupId(userId), Role.ADMIN.id);
                }
            }
        } finally {
            
            loaded.set(true);
        }
    }

    /**
     * If for some reason we couldn't load account information return true.
     */
    public boolean isLoaded() {
        return loaded.get();
    }

    /**
     * Polls every 100 ms with no timeout, so a query made on an instance whose load never starts
     * keeps its caller waiting.
     */
    private void waitUntilLoaded() {
        while(!isLoaded()) {
            ThreadUtilities.sleep(100);
        }
    }

    boolean isShowInaccessibleFolders() {
        return showInaccessibleFolders;
    }

    /**
     * Read-only accounts skip the query. Only the stored text "true" enables the option; a missing
     * value, any other text, or a logged lookup failure all give false.
     */
    private static boolean readShowInaccessibleFolders(AdminDatabaseService adminService, int userId, boolean readOnly) {
        if(readOnly) {
            return false;
        }
        try {
            return Boolean.TRUE.toString().equals(adminService.getUserSetting(SHOW_INACCESSIBLE_FOLDERS_KEY, userId));
        } catch (DatabaseServiceException e) {
            Logger.getLogger(ServerDatabasePlugin.class.getName()).log(Level.WARNING, "Unable to retrieve isShowInaccesibleFolders", e);
            return false;
        }        
    }

    void setShowInaccessibleFolders(boolean showInaccessibleFolders) throws DatabaseServiceException {
        if(readOnly) {
            return;
        }
        // The field is updated before the write, so if storing throws, the in-memory value already
        // holds the new choice.
        this.showInaccessibleFolders = showInaccessibleFolders;
        accessor.getDatabaseConnection().setUserSetting(SHOW_INACCESSIBLE_FOLDERS_KEY, Boolean.valueOf(showInaccessibleFolders).toString(), userId);
    }
}
