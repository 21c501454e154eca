/*
 * An admin action for editing one user's primary group and per-group roles. It first requires that
 * the current user holds at least one non-reserved group from getGroupsOfUser. The user to edit is
 * picked from the users in those groups plus the current user. The chosen user's details are
 * loaded and shown in EditUserOptions. When the current user edits themselves, no groups are
 * offered for role changes, and any loss of their own admin rights must be confirmed. The result
 * is saved with grantUserRoles.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.serverDatabase.FolderAccessInfo;
import com.nordedex.plugins.serverDatabase.ServerDatabaseService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class EditUserAction extends GeneiousAdminAction {

    public EditUserAction(ServerDatabaseService dbUtils, int userId, boolean canPerform, double position) {
        super("Edit User...", dbUtils, userId, canPerform, position);
    }

    @Override
    void performAdminAction() throws SQLException, DatabaseServiceException {
        List<Group> groupsUserIsAdminOf = utilities.getGroupsOfUser(userId);
        // Evaluated on the full list, before reserved groups are removed, so a private group still
        // counts here even if it is also reserved.
        boolean userIsInSingleGroup = groupsUserIsAdminOf.stream().anyMatch(Group::isPrivate);
        groupsUserIsAdminOf.removeIf(Group::isReserved);
        if (groupsUserIsAdminOf.isEmpty()) {
            //User can't assign roles to users if they are not an admin of any group
            Dialogs.showMessageDialog("You don't have the necessary admin rights to edit any users");
            return;
        }

        // The list always includes the current user, so they can edit their own details even
        // without admin rights over themselves.
        List<User> selectedUsers = GeneiousAdminAction.requestUserSelection(getUsersAdministratedByCurrentUserWhileDisplayingIndeterminateProgress(), false, "Edit");
        if (!selectedUsers.isEmpty()) {
            User user = selectedUsers.get(0);

            boolean editingCurrentUser = user.id == userId;
            ProgressFrame progressFrame = new ProgressFrame("Fetching user details", "Fetching user details...");
            progressFrame.setIndeterminateProgress();

            // Supplies the user's folderId, which is matched as the primary group, and
            // rolesByGroup, which holds the current roles.
            FolderAccessInfo foundUser = utilities.findUserByName(user.name);

            progressFrame.setComplete();

            //A user editing themselves gets no groups whose roles they can change
            List<Group> allowedGroupsToSelect = editingCurrentUser ? Collections.emptyList() : new ArrayList<Group>(groupsUserIsAdminOf);
            // Added after allowedGroupsToSelect is copied. A group built from the selected user
            // therefore becomes a primary-group choice but never a row for assigning roles.
            if (userIsInSingleGroup) {
                groupsUserIsAdminOf.add(new Group(user));
            }
            EditUserOptions userOptions = new EditUserOptions(foundUser, groupsUserIsAdminOf, allowedGroupsToSelect);
            if (displayOptionsOnDispatchThreadAndWait(userOptions, "Edit User", "Save")) {
                boolean userUpdatesRoleToRemoveTheirOwnAdminRights = false;
                if (editingCurrentUser) {
                    List<Group> currentlyAdminGroupsForUser = new ArrayList<>();
                    // Collects every group where the user is currently ADMIN, based on the roles
                    // loaded before the dialog opened.
                    for (Map.Entry<Group, Role> groupRolesEntry : foundUser.rolesByGroup.entrySet()) {
                        if (groupRolesEntry.getValue().equals(Role.ADMIN)) {
                            currentlyAdminGroupsForUser.add(groupRolesEntry.getKey());
                        }
                    }

                    List<Group> groupsBeingRevokedAdminFrom = new ArrayList<>();
                    for (Group group : currentlyAdminGroupsForUser) {
                        // A group missing from the edited map gives null, which is not ADMIN, so
                        // it counts as revoked.
                        if (userOptions.roles.getValue().get(group) != Role.ADMIN) {
                            groupsBeingRevokedAdminFrom.add(group);
                        }
                    }

                    userUpdatesRoleToRemoveTheirOwnAdminRights = userIsRevokingTheirOwnAdminRights(currentlyAdminGroupsForUser, groupsBeingRevokedAdminFrom);

                    // Declining the warning returns before anything is saved.
                    if (userUpdatesRoleToRemoveTheirOwnAdminRights && !Dialogs.showYesNoDialog("The changes you are making will revoke your admin rights to the "
                        + "following groups:\n" + StringUtilities.join("\n", groupsBeingRevokedAdminFrom)  + "\n\nDo you want to continue?",
                        "Revoking Admin Role", null, Dialogs.DialogIcon.WARNING)) {
                        return;
                    }
                }

                progressFrame = new ProgressFrame("Editing User", "Editing user...");
                progressFrame.setIndeterminateProgress();
                try {
                    // Saves the chosen primary group's id together with the full edited role map
                    // in a single call.
                    utilities.grantUserRoles(userId, user.id, userOptions.primaryGroup.getValue().group.id, userOptions.roles.getValue());
                } finally {
                    progressFrame.setComplete();
                }
            }
        }
    }

    /**
     * For example: an admin of EVERYBODY and A who revokes only A gets false. If EVERYBODY is
     * among the revoked groups, the result is true. A user who is not an admin of EVERYBODY and
     * revokes A gets true. An empty revoked list always gives false.
     */
    private boolean userIsRevokingTheirOwnAdminRights(List<Group> groupsUserIsAdminOf, List<Group> groupsBeingRevokedAdminFrom) {
        //An admin of the everybody group only counts as revoking when the everybody group itself is among the revoked ones
        return !groupsBeingRevokedAdminFrom.isEmpty() && (!groupsUserIsAdminOf.contains(Group.EVERYBODY) || groupsBeingRevokedAdminFrom.contains(Group.EVERYBODY));
    }
}
