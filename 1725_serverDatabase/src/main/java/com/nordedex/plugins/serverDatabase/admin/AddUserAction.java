/*
 * Admin action that registers one or more new users in a single batch. It gathers the groups the
 * admin administers, shows AddUserOptions, and collects the names of every user in the permissions
 * map. The whole batch is rejected if any new username is already taken. For each new user it then
 * either creates a database account with a password, when the authentication method supports
 * adding users, or fetches the existing database record and sets its primary group and roles.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.plugins.serverDatabase.DatabaseService2;
import com.nordedex.plugins.serverDatabase.Database;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class AddUserAction extends GeneiousAdminAction {
    public AddUserAction(DatabaseService2 utilities, int userId, boolean hasNoChildren, double rank) {
        super("Add New User...", utilities, userId, hasNoChildren, rank);
    }

    @Override
    void performAdminAction() throws SQLException, DatabaseServiceException {
        List<SpecialGroup> administratedGroups = getGroupsUserIsAdminForWhileDisplayingIndeterminateProgress();

        final AddUserOptions options = new AddUserOptions(administratedGroups, utilities.isConnected());

        if(this.displayOptionsOnDispatchThreadAndWait(options, "Add New User", "Add User(s)")) {
            GroupOptionValue primaryGroup = options.primaryGroup.getValue();
            Map<SpecialGroup, Role> groupRoles = (Map<SpecialGroup,Role>)options.groupRoles.getValue();

            List<String> existingUserNames = new ArrayList<String>();
            // Every user appearing in any group's role map is collected; a user in several groups
            // is added more than once, which only lengthens the list.
            Map<SpecialGroup, Map<DatabaseUser, Role>> existingUsers = utilities.getPermissions(new ArrayList<SpecialGroup>());
            for(Map<DatabaseUser, Role> roles : existingUsers.values()) {
                for(DatabaseUser role : roles.keySet()) {
                    existingUserNames.add(role.name);
                }
            }
            // All names are checked before any user is created, so a clash leaves no partially
            // added batch; the match is exact and case-sensitive.
            for(AddUserOptions.NewUser user : options.getNewUsers()) {
                if (existingUserNames.contains(user.username)) {
                    throw new DatabaseServiceException("User with same name already exists", false);
                }
            }


            for(AddUserOptions.NewUser newUser : options.getNewUsers()) {
                // The same flag that decided whether the dialog shows a password field chooses
                // between creating the account and only registering roles for an existing one.
                if(options.authSupportsAddingUsers) {
                    utilities.createDatabase(newUser.username, newUser.password, primaryGroup.group.id, groupRoles);
                }
                else {
                    // Without backend support the user must already be returned by getDatabase,
                    // and its database id is the target of setUserRoles.
                    Database database = utilities.getDatabase(newUser.username);
                    utilities.setUserRoles(userId, database.id, primaryGroup.group.id, groupRoles);
                }
            }
        }
    }
}
