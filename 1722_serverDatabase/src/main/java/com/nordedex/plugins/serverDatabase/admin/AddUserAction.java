/*
 * Adds one or more users from the add-user dialog to the chosen primary group with the chosen
 * group roles. When the service can add users, each entry becomes a new account. Otherwise each
 * entry is looked up by name and the roles are granted to that existing user. All names are
 * checked for clashes before any user is added.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.plugins.serverDatabase.FolderAccessInfo;
import com.nordedex.plugins.serverDatabase.ServerDatabaseService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

class AddUserAction extends GeneiousAdminAction {

    public AddUserAction(ServerDatabaseService utilities, int userGroupIdToAssignAdmin, boolean genieousAccountServer, double orderId) {
        super("Add New User...", utilities, userGroupIdToAssignAdmin, genieousAccountServer, orderId);
    }

    @Override
    void performAdminAction() throws SQLException, DatabaseServiceException {
        List<Group> groups = getGroupsUserIsAdminForWhileDisplayingIndeterminateProgress();

        AddUserOptions addUserOptions = new AddUserOptions(groups, utilities.supportsAddingUsers());
        if(displayOptionsOnDispatchThreadAndWait(addUserOptions, "Add New User", "Add User(s)")) {
            GroupOptionValue group = addUserOptions.primaryGroupOption.getValue();
            Map<Group, Role> roles = addUserOptions.rolesOption.getValue();

            List<String> currentUserNames = new ArrayList<>();
            // Collects the name of every user that appears in any group's role map; this is the
            // list the entered names are checked against.
            Collection<Map<User, Role>> t = utilities.getGroupUserRoles(new ArrayList<>()).values();
            for (Map<User, Role> userRoleMap : t) {
                for (User user : userRoleMap.keySet()) {
                    currentUserNames.add(user.name);
                }
            }
            // The whole batch is checked first, so one clashing name stops the action before any
            // user is created. The match is exact and case-sensitive.
            for (AddUserOptions.UserEntry userEntry : addUserOptions.getUserEntries()) {
                if (currentUserNames.contains(userEntry.username)) {
                    throw new DatabaseServiceException("User with same name already exists", false);
                }
            }

            for (AddUserOptions.UserEntry userEntry : addUserOptions.getUserEntries()) {
                if(addUserOptions.supportsAddingUsers) {
                    utilities.createUser(userEntry.username, userEntry.password, group.group.id, roles);
                }
                else {
                    FolderAccessInfo folderAccessInfo = utilities.findUserByName(userEntry.username);
                    // Uses the lookup result directly, so it relies on findUserByName returning a
                    // user for each entered name.
                    utilities.grantUserRoles(userId, folderAccessInfo.userId, group.group.id, roles);
                }
            }
        }
    }
}
