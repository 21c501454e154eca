/*
 * Result of a folder access lookup, carrying a user id, a folder id and the role each group holds;
 * the fields are final, but the map is kept as given.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.plugins.serverDatabase.admin.Group;
import com.nordedex.plugins.serverDatabase.admin.Role;

import java.util.Map;

public class FolderAccessInfo {
    public final int userId;
    public final int folderId;
    public final Map<Group, Role> rolesByGroup;

    public FolderAccessInfo(int userId, int folderId, Map<Group, Role> rolesByGroup) {
        this.userId = userId;
        this.folderId = folderId;
        this.rolesByGroup = rolesByGroup;
    }
}
