/*
 * Admin action that creates a new group. It lists the users the current admin administers and
 * shows AddGroupOptions for a group name and per-user roles. The name is rejected if it matches an
 * existing group ignoring case; otherwise the group and its roles are written through
 * setPermissions, with an indeterminate progress frame shown while the database work runs.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.plugins.serverDatabase.DatabaseService2;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

class AddGroupAction extends GeneiousAdminAction {
    public AddGroupAction(DatabaseService2 utilities, int userId, boolean hasNoChildren, double rank) {
        super("Add Group...", utilities, userId, hasNoChildren, rank);
    }

    @Override
    void performAdminAction() throws SQLException, DatabaseServiceException {
        List<DatabaseUser> administratedUsers = getUsersAdministratedByCurrentUserWhileDisplayingIndeterminateProgress();

        final AddGroupOptions options = new AddGroupOptions(administratedUsers);

        // Nothing is checked or written unless the dialog is confirmed with its "Add Group"
        // button.
        if(displayOptionsOnDispatchThreadAndWait(options, "Add New Group", "Add Group")) {
            ProgressFrame progress = new ProgressFrame("Adding Group", "Adding group...");
            progress.setIndeterminateProgress();
            try {
                String name = (String)options.groupName.getValue();
                //check that group with same name doesn't already exist
                List<SpecialGroup> groups = utilities.getUsers(userId);
                for(SpecialGroup existingGroup : groups) {
                    if(existingGroup.name.equalsIgnoreCase(name)) {
                        throw new DatabaseServiceException("A group with the same name already exists", false);
                    }
                }

                // The roles option yields a map from user to Role, which is written in the same
                // call that names the new group.
                Map<DatabaseUser, Role> roles = (Map<DatabaseUser, Role>)options.roles.getValue();
                utilities.setPermissions(userId, new SpecialGroup(name, -128), roles);

            }
            finally {
                progress.setComplete();
            }
        }
    }
}
