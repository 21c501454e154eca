/*
 * Acts as the root folder of a shared server database and answers the host's user, group and
 * permission queries. Role data comes from the admin API reached through h.a.k(), as a map from
 * each server group to its users and their roles. getGroupRoles and createGroup split each server
 * group into one Group per Role that has members, and the permission and listing methods build
 * their results from that split. getTotalFolderCount counts this root plus every nested
 * ServerDatabaseService, and areFolderPermissionsDifferentFromParentFolders walks parent links
 * upward.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.privateApi.plugin.UserAndPermissionsProvider;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.serverDatabase.admin.f;
import com.nordedex.plugins.serverDatabase.admin.l;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class RootServerDatabaseService extends ServerDatabaseService implements UserAndPermissionsProvider {

    /**
     * The super call passes no parent and uses f.e.b as this root's group id; account.a(this) runs
     * only after the superclass is fully built.
     */
    public RootServerDatabaseService(aG account, String databaseName) {
        super(null, account, 1, f.e.b, databaseName);
        account.a(this);
    }

    @Nullable
    private Group createGroup(String name, Role role, Map<l, com.nordedex.plugins.serverDatabase.admin.Role> usersToRoles) {
        List<String> usernames = new ArrayList<>();
        usersToRoles.forEach((user, userRole) -> {
            if(userRole.id == role.id) {
                usernames.add(user.a);
            }
        });
        if(usernames.isEmpty()) {
            return null;
        }
        return new Group(String.format("%s (%s)", name, role.label), usernames);
    }

    /**
     * Creates a map of {@link Group} to {@link Role} using the given group from the server database
     * to create a group of users who all have this role
     *
     * @param groupsToUsersToRoles the data as returned from the server
     * @return a map with an entry for each combination of {@link Group} and {@link Role} that has users
     * @see #createGroup(String, Role, Map)
     */
    private Map<Group, Role> getGroupRoles(Map<f, Map<l, com.nordedex.plugins.serverDatabase.admin.Role>> groupsToUsersToRoles) {
        Map<Group, Role> groupRoles = new HashMap<>();
        // Every Role value is tried against every server group, so a server group whose users hold
        // three distinct roles yields three entries.
        groupsToUsersToRoles.forEach((group, usersToRoles) -> {

            for(Role role : Role.values()) {
                Group databaseRole = createGroup(group.a, role, usersToRoles);
                if(databaseRole != null) {
                    groupRoles.put(databaseRole, role);
                }
            }
        });
        return groupRoles;
    }


    @Override
    public List<GroupAndRole> getGroupPermissionsForFolder(GeneiousService folder) throws DatabaseServiceException {
        List<GroupAndRole> result = new ArrayList<>();
        if(!(folder instanceof ServerDatabaseService)) {
            throw new DatabaseServiceException("Folder: " + folder.getName() + " was not a ServerDatabaseService.", false);
        }
        ServerDatabaseService serverDatabaseService = (ServerDatabaseService) folder;
        int serverGroupId = serverDatabaseService.g.c();
        // Only one group id is requested, so exactly one map entry is expected.
        Map<f, Map<l, com.nordedex.plugins.serverDatabase.admin.Role>> groupRoles = h.a.k()
                .a(List.of(serverGroupId));
        assert groupRoles.size() == 1;
        Map<Group, Role> resultMap = getGroupRoles(groupRoles);
        // For the f.e.b group, the per-role split is not returned. Users from every role are
        // merged into a single group named f.e.a with READ_WRITE.
        if(serverGroupId == f.e.b) {
            List<String> allUsers = groupRoles.values().stream()
                    .flatMap(v -> v.keySet().stream())
                    .map(u -> u.a)
                    .collect(Collectors.toList());
            Group everyone = new Group(f.e.a, allUsers);
            return List.of(new GroupAndRole(everyone, Role.READ_WRITE));

        }
        resultMap.forEach((group, role) -> result.add(new GroupAndRole(group, role)));
        return result;
    }

    @Override
    public boolean areFolderPermissionsDifferentFromParentFolders(GeneiousService folderToCheck) throws DatabaseServiceException {
        if(!(folderToCheck instanceof ServerDatabaseService)) {
            throw new DatabaseServiceException("Folder: " + folderToCheck.getName() + " was not a ServerDatabaseService.", false);
        }
        ServerDatabaseService serverDatabaseService = (ServerDatabaseService) folderToCheck;
        int groupId = serverDatabaseService.c();
        // The walk compares each folder's c() with the starting folder's value and stops at the
        // first folder where g() is true. It returns true as soon as any ancestor on the way
        // differs.
        while(!serverDatabaseService.g()) {
            if(serverDatabaseService.c() != groupId) {
                return true;
            }
            serverDatabaseService = (ServerDatabaseService) serverDatabaseService.a();
        }
        return false;
    }

    @Override
    public int getTotalFolderCount() {
        j();
        // The 1 counts this root, which countServices never visits because it starts from the
        // children.
        int count = 1 + countServices();
        Logs.info("ServerDatabaseService.getTotalFolderCount() = " + count);
        return count;
    }

    private int countServices() {
        int netCount = 0;
        ArrayDeque<GeneiousService> serviceQueue = new ArrayDeque<>(getChildServices());
        // push and pop both work at the head of the deque, so the traversal is depth-first.
        // Children that are not ServerDatabaseService are neither counted nor expanded. For
        // example, a root with two server children that each have one server child gives 4 in
        // getTotalFolderCount.
        while(!serviceQueue.isEmpty()) {
            GeneiousService nextService = serviceQueue.pop();
            if (nextService instanceof ServerDatabaseService) {
                netCount++;
                for (GeneiousService childService : nextService.getChildServices()) {
                    serviceQueue.push(childService);
                }
            }
        }
        return netCount;
    }

    @Override
    public List<Group> getAllUserGroups() throws DatabaseServiceException {
        y adminApi = h.a.k();
        List<f> databaseGroups = adminApi.c();
        List<Integer> ids = new ArrayList<>();
        for (f databaseGroup : databaseGroups) {
            if(databaseGroup.d() || databaseGroup.equals(f.e)) {
                // Skip deactivated groups; Everyone is treated as a special "group"
                continue;
            }
            ids.add(databaseGroup.b);
        }
        // Groups are fetched in one batch. Only role combinations that have users become result
        // groups, so a group with no members is left out.
        Map<f, Map<l, com.nordedex.plugins.serverDatabase.admin.Role>> groupRoles = adminApi.a(ids);

        return new ArrayList<>(getGroupRoles(groupRoles).keySet());
    }

    @Override
    public List<String> getAllUsernames() throws DatabaseServiceException {
        List<l> allUsers = h.a.k().b();
        List<String> result = new ArrayList<>();
        for (l user : allUsers) {
            // Users for whom c() is true are left out of the list.
            if(!user.c()) {
                result.add(user.a);
            }
        }
        return result;
    }

    @Override
    public String hasPermissionsToAllData() {

        // A null return means the check passed; otherwise the message string explains why
        // migration is refused.
        if (!h.c(f.e.b)) {
            return "You must be logged in as a database administrator to migrate";
        }
        return null;
    }
}
