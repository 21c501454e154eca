/*
 * An admin action for editing the users' roles in one group. It loads the groups the current user
 * can administer and drops the reserved ones. The user picks one group, and a role editor opens
 * over that group's current roles. The editor lists either every user or only the users who
 * already hold a role somewhere in those groups. Before saving, the user is warned and asked to
 * confirm if the change would remove their own admin rights. The new roles are then written
 * through the database service.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.plugins.serverDatabase.ServerDatabaseService;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

class EditGroupAction extends GeneiousAdminAction {

    /**
     * When true, the role editor offers every user in the database. When false, it offers only the
     * users found in the role maps of the administered groups.
     */
    private boolean showEnableAndRemoveGroup;

    public EditGroupAction(ServerDatabaseService dbUtils, int userId, boolean canPerform, boolean showEnableAndRemoveGroup, double position) {
        super("Edit Group Roles...", dbUtils, userId, canPerform, position);
        this.showEnableAndRemoveGroup = showEnableAndRemoveGroup;
    }

    @Override
    void performAdminAction() throws SQLException, DatabaseServiceException {
        List<Group> groupsUserIsAdminFor = getGroupsUserIsAdminForWhileDisplayingIndeterminateProgress();
        // Reserved groups are removed before the empty check, so a user who administers only
        // reserved groups gets the "no groups" error.
        groupsUserIsAdminFor.removeIf(Group::isReserved);
        if (groupsUserIsAdminFor.isEmpty()) {
            throw new DatabaseServiceException("There are no groups that can be edited", false);
        }
        // Selection is single-choice, so only the first element of the result is used. A cancelled
        // dialog returns an empty list and the action ends.
        List<Group> selectedGroups = GeneiousAdminAction.requestGroupSelection(groupsUserIsAdminFor, false, "Edit");
        if (!selectedGroups.isEmpty()) {
            Group group = selectedGroups.get(0);
            ProgressFrame progressFrame = new ProgressFrame("Fetching details from database", "Fetching...");
            progressFrame.setIndeterminateProgress();
            // Roles are fetched for every administered group, not just the chosen one, because the
            // non-"show all" path collects candidate users across all of them.
            Map<Group, Map<User, Role>> rolesByGroup = utilities.getGroupUserRoles(Group.toIdList(groupsUserIsAdminFor));
            Map<User, Role> groupRoles = rolesByGroup.get(group);
            // A group with no role entries gets an empty map, so the editor opens with no current
            // roles.
            if (groupRoles == null) {
                groupRoles = new HashMap<User, Role>();
            }
            Set<User> usersForRolesList = new HashSet<User>();
            if (showEnableAndRemoveGroup) {
                usersForRolesList.addAll(utilities.getAllUsers());
            } else {
                usersForRolesList = getUsersFromRolesMap(rolesByGroup);
            }
            // Reserved users and the current user are left out of the candidates for adding. The
            // current user can still appear through the existing roles passed in groupRoles.
            Set<User> trimmedUsersForRolesList = usersForRolesList.stream().filter(user -> !user.isReserved() && user.id != userId).collect(Collectors.toSet());
            progressFrame.setComplete();
            EditGroupsOptions editGroupsOptions = new EditGroupsOptions(group, groupRoles, trimmedUsersForRolesList);
            if (displayOptionsOnDispatchThreadAndWait(editGroupsOptions, "Edit Group Roles", "Save")) {
                boolean userUpdatesRoleToRemoveTheirOwnAdminRights = false;
                // Checks whether the current user's own entry stays ADMIN. If the user administers
                // EVERYBODY and the group being edited is not EVERYBODY, the check is skipped, so
                // there is no warning.
                for (Map.Entry<User, Role> userRoleEntry : editGroupsOptions.getRoles().entrySet()) {
                    // An admin of the everybody group keeps admin rights to other groups whatever role is assigned here
                    if (userRoleEntry.getKey().id == userId
                            && (!groupsUserIsAdminFor.contains(Group.EVERYBODY) || group == Group.EVERYBODY)) {
                        userUpdatesRoleToRemoveTheirOwnAdminRights = (userRoleEntry.getValue() != Role.ADMIN);
                    }
                }
                // Saving goes ahead either when no self-demotion was detected or when the user
                // confirms the warning. Answering no drops the whole edit.
                if (!userUpdatesRoleToRemoveTheirOwnAdminRights || Dialogs.showYesNoDialog("The changes you are making will revoke your admin rights to the group: " + group.name + "\n\nDo you want to continue?", "Revoking Admin Role", null, Dialogs.DialogIcon.WARNING)) {
                    progressFrame = new ProgressFrame("Editing Group Roles", "Editing group roles...");
                    progressFrame.setIndeterminateProgress();
                    // The finally block closes the progress frame even if setGroupRoles throws.
                    try {
                        utilities.setGroupRoles(userId, group, editGroupsOptions.getRoles());
                    } finally {
                        progressFrame.setComplete();
                    }
                }
            }
        }

    }
}
