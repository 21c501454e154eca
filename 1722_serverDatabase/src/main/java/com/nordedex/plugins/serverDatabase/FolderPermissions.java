/*
 * Caches one user's group roles and a display setting, filled by load from the backend and
 * consulted by the permission checks. Each permission check and id getter polls until load has
 * finished. Because loaded is set in a finally block, a failed load still releases waiting callers
 * with whatever state was reached. rolesByGroup maps group id to role id and is guarded by
 * synchronizing on itself. The client constructor makes a read-only instance whose name comes from
 * the client at load time.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.serverDatabase.admin.Group;
import com.nordedex.plugins.serverDatabase.admin.Role;
import com.nordedex.plugins.serverDatabase.webservice.client.ServerClient;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class FolderPermissions {
    public static final int NO_ID = -1;
    private String name;
    private int userId;
    private int folderId;
    private boolean showInAccessibleFolders;
    private final Map<Integer, Integer> rolesByGroup = new HashMap<Integer, Integer>();
    private final AtomicBoolean loaded = new AtomicBoolean(false);
    /**
     * Read-only instances never read or write the show-in-accessible-folders setting.
     */
    private final boolean readOnly;
    private final ServerClient client;
    private ConnectionProvider connectionProvider;

    public FolderPermissions(String name, ConnectionProvider connectionProvider, boolean readOnly) {
        this.name = name;
        this.connectionProvider = connectionProvider;
        this.readOnly = readOnly;
        client = null;
    }

    public FolderPermissions(ServerClient client) {
        this.name = "";
        // The ServerClient also serves as the connection provider here.
        this.connectionProvider = client;
        this.client = client;
        this.readOnly = true;
    }

    protected String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    /**
     * Group id 2 returns true at once, without waiting for load; other groups also pass whenever
     * the admin group holds the admin role.
     */
    public boolean canView(int groupId) {
        if (groupId == 2) {
            return true;
        }
        waitForLoad();
        synchronized (rolesByGroup) {
            Integer roleId = rolesByGroup.get(groupId);
            return roleId != null && roleId != Role.VIEW.id || isAdmin(Group.ADMIN_GROUP.id);
        }
    }

    /**
     * Group id 2 is refused without waiting for load; any group with a recorded role can read, as
     * can any group when the admin group is admin.
     */
    public boolean canRead(int groupId) {
        if (groupId == 2) {
            return false;
        }
        waitForLoad();
        synchronized (rolesByGroup) {
            Integer roleId = rolesByGroup.get(groupId);
            return roleId != null || isAdmin(Group.ADMIN_GROUP.id);
        }
    }

    public boolean isAdmin(int groupId) {
        waitForLoad();
        synchronized (rolesByGroup) {
            Integer roleId = rolesByGroup.get(groupId);
            // The fallback calls isAdmin for the admin group once, and that call cannot recurse
            // further because its groupId equals Group.ADMIN_GROUP.id; re-entering the same
            // monitor is allowed in Java.
            return (roleId != null && roleId == Role.ADMIN.id) || (groupId != Group.ADMIN_GROUP.id && isAdmin(Group.ADMIN_GROUP.id));
        }
    }
    
    public boolean hasAdminGroup() {
        waitForLoad();
        synchronized (rolesByGroup) {
            for (Map.Entry<Integer, Integer> entry : rolesByGroup.entrySet()) {
                // Personal groups are skipped because load gives the user's personal group the
                // admin role whenever userId is positive, so only an admin role on a shared group
                // counts.
                if(Group.isPersonalGroup(entry.getKey())) {
                    continue;
                }
                Integer roleId = entry.getValue();
                if(roleId == Role.ADMIN.id) {
                    return true;
                }
            }
            return false;
        }
    }

    public int getUserId() {
        waitForLoad();
        return userId;
    }

    public int getFolderId() {
        waitForLoad();
        return folderId;
    }

    /**
     * Returns the live map, not a copy; this class's own accesses synchronize on it.
     */
    public Map<Integer, Integer> getRolesByGroup() {
        return rolesByGroup;
    }

    public void load() throws DatabaseServiceException {
        try {
            ServerDatabaseBackend backend = connectionProvider.getConnectionPool();
            // A client-based instance starts with an empty name, so the user name is fetched here
            // the first time.
            if ((name == null || name.isEmpty()) && client!= null) {
                name = client.getUserName();
            }
            FolderAccessInfo info = backend.getMetaDataProperty(name);
            userId = info.userId;
            folderId = info.folderId;
            showInAccessibleFolders = fetchShowInAccessibleFolders(backend, userId, readOnly);
            // The map is cleared and refilled under the lock, so a concurrent check sees either
            // the old roles or the complete new set.
            synchronized (rolesByGroup) {
                rolesByGroup.clear();
                for (Map.Entry<Group, Role> entry : info.rolesByGroup.entrySet()) {
                    rolesByGroup.put(entry.getKey().id, entry.getValue().id);
                }
                // The user's personal group gets the admin role, so isAdmin on it is true; user
                // ids of zero or less skip this.
                if (userId > 0) {
                    rolesByGroup.put(Group.getPersonalGroupId(userId), Role.ADMIN.id);
                }
            }
        }
        finally {
            loaded.set(true);
        }
    }

    public boolean isLoaded() {
        return loaded.get();
    }

    /**
     * Polls every 100 ms; if load is never called, callers of the checks wait indefinitely.
     */
    private void waitForLoad() {
        while(!isLoaded()) {
            ThreadUtilities.sleep(100);
        }
    }

    public static final String SHOW_IN_ACCESSIBLE_FOLDERS_KEY = "showInAccessibleFoldersForUser";

    boolean isShowInAccessibleFolders() {
        return showInAccessibleFolders;
    }

    /**
     * A backend failure is logged and read as false, so loading continues. The setting is stored
     * as the text "true" or "false".
     */
    private static boolean fetchShowInAccessibleFolders(ServerDatabaseBackend backend, int userId, boolean readOnly) {
        if(readOnly) {
            return false;
        }
        try {
            return Boolean.TRUE.toString().equals(backend.getUserSetting(SHOW_IN_ACCESSIBLE_FOLDERS_KEY, userId));
        } catch (DatabaseServiceException e) {
            Logger.getLogger(ServerDatabasePlugin.class.getName()).log(Level.WARNING, "Unable to retrieve isShowInaccesibleFolders", e);
            return false;
        }
    }

    void setShowInAccessibleFolders(boolean showInAccessibleFolders) throws DatabaseServiceException {
        if(readOnly) {
            return;
        }
        // The field changes before the backend write, so it stays changed in memory if
        // setUserSetting throws.
        this.showInAccessibleFolders = showInAccessibleFolders;
        connectionProvider.getConnectionPool().setUserSetting(SHOW_IN_ACCESSIBLE_FOLDERS_KEY, Boolean.valueOf(showInAccessibleFolders).toString(), userId);
    }
}
