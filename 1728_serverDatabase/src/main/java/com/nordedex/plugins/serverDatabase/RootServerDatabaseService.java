package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.privateApi.plugin.UserAndPermissionsProvider;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.serverDatabase.admin.AdminPermissions;
import com.nordedex.plugins.serverDatabase.admin.User;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Subclass of {@link ServerDatabaseService} for migrations so we can implement some extra
 * {@link UserAndPermissionsProvider} queries. Used for the root database service.
 */
public class RootServerDatabaseService extends ServerDatabaseService implements UserAndPermissionsProvider {

    /**
     * Creates a new RootServerDatabaseService.
     *
     * @param account     The {@link ServerAccount} that was used to connect to this database.
     * @param serviceName The name of this service.
     */
    public RootServerDatabaseService(ServerAccount account, String serviceName) {
        // The root service has no parent and sits in the shared group, so the shared group id is
        // its group.
        super(null, account, 1, AdminPermissions.SHARED_GROUP.id, serviceName);
        // Registers this service back on the account so the account refers to the root service it
        // created.
        account.setService(this);
    }

    /**
     * Returns null when no user in the group holds the given role, so callers never get a group
     * with an empty member list.
     */
    @Nullable
    private Group createGroup(String prefix, Role role, Map<User, com.nordedex.plugins.serverDatabase.admin.Role> permissions) {
        List<String> users = new ArrayList<>();
        permissions.forEach((user, permission) -> {
            // Roles from the admin package and migration roles are matched by numeric id, not by
            // type or name.
            if (permission.id == role.id) {
                users.add(user.username);
            }
        });
        if(users.isEmpty()) {
            return null;
        }
        // Each role gets its own group name, for example prefix "Lab" with role label "Read" gives
        // "Lab (Read)".
        return new Group(String.format("%s (%s)", prefix, role.label), users);
    }

    /**
     * Splits each admin group into one migration group per role that has at least one member;
     * roles with no members produce no entry.
     */
    private Map<Group, Role> buildGroupRoleMap(Map<AdminPermissions, Map<User, com.nordedex.plugins.serverDatabase.admin.Role>> permissions) {
        Map<Group, Role> permissionsMap = new HashMap<>();
        permissions.forEach((group, perms) -> {
            for (Role role : Role.values()) {
                Group groupWithName = createGroup(group.name, role, perms);
                if(groupWithName != null) {
                    permissionsMap.put(groupWithName, role);
                }
            }
        });
        return permissionsMap;
    }

    /**
     * Returns the groups and roles that have access to the given folder. For a private folder this is
     * the owner with full access.
     *
     * @param folder The folder to get the permissions for.
     * @return {@link GroupAndRole} entries for each of the groups that should have access to this folder.
     * @throws DatabaseServiceException If the given folder is not a {@link ServerDatabaseService}.
     */
    @Override
    public List<GroupAndRole> getGroupPermissionsForFolder(GeneiousService folder) throws DatabaseServiceException {
        List<GroupAndRole> rolesAndGroups = new ArrayList<>();
        if(folder instanceof ServerDatabaseService) {
            ServerDatabaseService service = (ServerDatabaseService)folder;
            // The group id encodes either a shared group or a private folder owner, which is
            // checked first.
            int group = service.treeNode.getGroup();
            FolderStore folderStore = AdminContext.INSTANCE.getFolderStore();
            if(AdminPermissions.isPrivateFolder(group)) {
                int ownerId = AdminPermissions.getOwnerId(group);
                User owner = folderStore.findUser(ownerId);
                // A deleted owner leaves the folder with no migratable permissions, so an empty
                // list is returned rather than failing the whole migration.
                if(owner == null) {
                    Logs.warning("Could not determine the owner of private folder '" + service.getName() + "' (user id " + ownerId + " no longer exists in the database), so no permissions will be migrated for it.");
                    return rolesAndGroups;
                }
                String groupName = new AdminPermissions(owner).name;
                // A private folder maps to a single group named after its owner, containing only
                // that owner, with full access.
                return List.of(new GroupAndRole(new Group(groupName, List.of(owner.username), true), Role.FULL));
            }
            Map<AdminPermissions, Map<User, com.nordedex.plugins.serverDatabase.admin.Role>> groups = folderStore.findGroupsByIds(List.of(group));
            // Exactly one group id was requested, so exactly one entry is expected back.
            assert groups.size() == 1;
            Map<Group, Role> groupsAndRoles = buildGroupRoleMap(groups);
            AdminPermissions sharedGroup = AdminPermissions.SHARED_GROUP;
            // The shared group ignores per-user roles: every member, whatever their role, is given
            // read and write access in one group.
            if(group == sharedGroup.id) {
                // Usernames are gathered from all role maps, so a member appears once per map they
                // are in.
                List<String> usernames = groups.values().stream().flatMap(groupAndRole -> groupAndRole.keySet().stream().map(user -> user.username)).collect(Collectors.toList());
                return List.of(new GroupAndRole(new Group(sharedGroup.name, usernames), Role.READ_WRITE));
            } else {
                groupsAndRoles.forEach((groupAndName, role) -> rolesAndGroups.add(new GroupAndRole(groupAndName, role)));
            }
            return rolesAndGroups;
        }
        throw new DatabaseServiceException("Folder: " + folder.getName() + " was not a ServerDatabaseService.", false);
    }

    /**
     * Returns whether the given folder's permissions are different to those of any folder above it.
     *
     * @param folderToCheck The folder to check permissions for.
     * @return True if this folder has different permissions to one of its parents.
     * @throws DatabaseServiceException If the given folder is not a {@link ServerDatabaseService}.
     */
    @Override
    public boolean areFolderPermissionsDifferentFromParentFolders(GeneiousService folderToCheck) throws DatabaseServiceException {
        if(folderToCheck instanceof ServerDatabaseService) {
            ServerDatabaseService service = (ServerDatabaseService) folderToCheck;
            int group = service.getGroup();
            // Walks upward until the root folder, comparing each ancestor's group with the
            // starting folder's group; the root itself is never compared.
            while(!service.isRootFolder()) {
                if(service.getGroup() != group) {
                    return true;
                }
                // Assumes every parent up to the root is also a ServerDatabaseService, otherwise
                // this cast fails.
                service = (ServerDatabaseService)service.resolveParentService();
            }
            return false;
        }
        throw new DatabaseServiceException("Folder: " + folderToCheck.getName() + " was not a ServerDatabaseService.", false);
    }

    public int getTotalFolderCount() {
        ensureLoaded();
        // Adds one for this root folder, which countSubfolders does not include.
        int n = countSubfolders() + 1;
        Logs.info("ServerDatabaseService.getTotalFolderCount() = " + n);
        return n;
    }

    private int countSubfolders() {
        int n = 0;
        // Iterative depth-first walk using the deque as a stack, avoiding recursion on deep folder
        // trees.
        Deque<GeneiousService> services = new ArrayDeque<>(getChildServices());
        while (!services.isEmpty()) {
            GeneiousService service = services.pop();
            // Only ServerDatabaseService nodes are counted, and children of other service types
            // are not descended into.
            if (service instanceof ServerDatabaseService) {
                n++;
                for (GeneiousService child : service.getChildServices()) {
                    services.push(child);
                }
            }
        }
        return n;
    }

    /**
     * Retrieves a list of all the user groups, excluding hidden groups and the shared group.
     *
     * @return A list of the user groups.
     * @throws DatabaseServiceException If there was a problem getting the list of
     *                                  groups.
     */
    @Override
    public List<Group> getAllUserGroups() throws DatabaseServiceException {
        FolderStore folderStore = AdminContext.INSTANCE.getFolderStore();
        List<AdminPermissions> groups = folderStore.getGroups();
        List<Integer> groupIds = new ArrayList<>();
        for (AdminPermissions group : groups) {
            // The shared group is excluded here because it is reported separately with its own
            // flat read-write mapping.
            if(!group.isHidden() && !group.equals(AdminPermissions.SHARED_GROUP)) {
                groupIds.add(group.id);
            }
        }
        Map<AdminPermissions, Map<User, com.nordedex.plugins.serverDatabase.admin.Role>> groupData = folderStore.findGroupsByIds(groupIds);
        // Groups whose members hold no matching role are dropped by buildGroupRoleMap, so the
        // result can be shorter than groupIds.
        return new ArrayList<>(buildGroupRoleMap(groupData).keySet());
    }

    /**
     * Gets a list of all usernames in the database, excluding system users.
     *
     * @return A list of usernames.
     * @throws DatabaseServiceException If there was a problem getting the list of
     *                                  users.
     */
    @Override
    public List<String> getAllUsernames() throws DatabaseServiceException {
        List<User> users = AdminContext.INSTANCE.getFolderStore().getUsers();
        List<String> usernames = new ArrayList<>();
        for (User user : users) {
            // System users are left out so only real accounts are offered for migration.
            if(user.isSystemUser()) {
                continue;
            }
            usernames.add(user.username);
        }
        return usernames;
    }

    /**
     * Enforces administrator permissions for migrating all data.
     *
     * @return A human readable reason that we can't migrate all data out of the database or null
     * if we do have all permissions required to migrate all data.
     */
    @Override
    public String hasPermissionsToAllData() {
        // Permission on the shared group is taken as the test for administrator rights.
        if(!AdminContext.hasPermission(AdminPermissions.SHARED_GROUP.id)) {
            return "You must be logged in as a database administrator to migrate";
        }
        return null;
    }
}
