/*
 * Shows the add-group dialog and creates the group with the chosen role for each user. The current
 * user is listed separately from the other users and always starts out as ADMIN. After the dialog
 * is confirmed, the name is checked against every existing group before createGroup runs behind an
 * indeterminate progress frame.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.plugins.serverDatabase.ServerDatabaseService;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

class AddGroupAction extends GeneiousAdminAction {

    public AddGroupAction(ServerDatabaseService utilities, int userGroupIdToAssignAdmin, boolean genieousAccountServer, double orderId) {
        super("Add Group...", utilities, userGroupIdToAssignAdmin, genieousAccountServer, orderId);
    }

    @Override
    void performAdminAction() throws SQLException, DatabaseServiceException {
        List<User> users = utilities.getAllUsers();
        // self is null if getAllUsers does not include the current user.
        User self = users.stream().filter(u -> u.id == userId).findAny().orElse(null);

        // Reserved users and the current user are left out of the choices shown. The current
        // user's ADMIN role is added to the option value below instead.
        List<User> usersToOptionDisplay = users.stream()
                .filter(u -> !u.isReserved() && u.id != userId)
                .collect(Collectors.toList());
        AddGroupOptions groupOptions = new AddGroupOptions(usersToOptionDisplay);
        Map<User, Role> initialRoleValues = new HashMap<>();
        initialRoleValues.putAll(groupOptions.rolesOption.getValue());
        initialRoleValues.put(self, Role.ADMIN);
        groupOptions.rolesOption.setValue(initialRoleValues);
        // The group is created only when this call returns true.
        if(displayOptionsOnDispatchThreadAndWait(groupOptions, "Add New Group", "Add Group")) {
            ProgressFrame progressFrame = new ProgressFrame("Adding Group", "Adding group...");
            progressFrame.setIndeterminateProgress();
            try {
                String groupName = groupOptions.nameOption.getValue().trim();
                if(groupName.isEmpty()) {
                    throw new DatabaseServiceException("Group name required", false);
                }
                // Both names are trimmed and compared without case, so an existing " Lab " blocks
                // a new group named "lab".
                for(Group otherGroup : utilities.getAllGroups()) {
                    if(otherGroup.name.trim().equalsIgnoreCase(groupName)) {
                        throw new DatabaseServiceException("A group with the same name already exists", false);
                    }
                }
                Map<User, Role> userRoles = new HashMap<>();
                userRoles.putAll(groupOptions.rolesOption.getValue());

                utilities.createGroup(userId, new Group(groupName, -128), userRoles);
            }
            finally {
                progressFrame.setComplete();
            }
        }
    }
}
