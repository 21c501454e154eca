/*
 * Admin action that changes one user's primary group and group roles. The admin picks a single
 * user, then the groups visible to them and the user's current record are fetched and
 * EditUserOptions edits them. When admins edit themselves, the code works out whether they would
 * lose ADMIN in any group and asks for confirmation. The result is then saved through
 * setUserRoles.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.serverDatabase.DatabaseService2;
import com.nordedex.plugins.serverDatabase.Database;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class EditUserAction extends GeneiousAdminAction {

    public EditUserAction(DatabaseService2 utilities, int userId, boolean hasNoChildren, double rank) {
        super("Edit User...", utilities, userId, hasNoChildren, rank);
    }

    @Override
    void performAdminAction() throws SQLException, DatabaseServiceException {

        List<DatabaseUser> selectedUsers = requestUserSelection(getUsersAdministratedByCurrentUserWhileDisplayingIndeterminateProgress(), false);
        // An empty selection ends the action without fetching anything more; otherwise only the
        // first selected user is edited.
        if(selectedUsers.isEmpty()) {
            return;
        }

        DatabaseUser selectedUser = selectedUsers.get(0);
        // Being the selected user only adds the self-demotion check; the save step is the same
        // either way.
        boolean editingSelf = selectedUser.id == userId;

        ProgressFrame progress = new ProgressFrame("Fetching user details", "Fetching user details...");
        progress.setIndeterminateProgress();
        List<SpecialGroup> administratedGroups = utilities.getUsers(userId);
        Database userDetails = utilities.getDatabase(selectedUser.name);
        // The details fetch completes before the dialog opens, so the options are built from one
        // snapshot of the user's roles.
        progress.setComplete();

        final EditUserOptions options = new EditUserOptions(userDetails, administratedGroups);

        if (displayOptionsOnDispatchThreadAndWait(options, "Edit User", "Save")) {
            if (editingSelf) {
                // Collects the groups where the user held ADMIN before editing, as read from the
                // fetched record.
                List<SpecialGroup> groupsForWhichCurrentUserWasAdministrator = new ArrayList<SpecialGroup>();
                for (Map.Entry<SpecialGroup, Role> r : userDetails.roles.entrySet()) {
                    if (r.getValue().equals(Role.ADMIN)) {
                        groupsForWhichCurrentUserWasAdministrator.add(r.getKey());
                    }
                }
                List<SpecialGroup> roleChangedGroups = new ArrayList<SpecialGroup>();
                for (SpecialGroup group : groupsForWhichCurrentUserWasAdministrator) {
                    // A group missing from the new role map yields null, which is not ADMIN and so
                    // counts as a lost admin role.
                    Role newRole = options.groupRoles.getValue().get(group);
                    if (newRole != Role.ADMIN) {
                        roleChangedGroups.add(group);
                    }
                }
                // The prompt appears only when some admin role is being lost, unless the user
                // stays an admin of EVERYBODY.
                if (userIsRevokingTheirOwnAdminRights(groupsForWhichCurrentUserWasAdministrator, roleChangedGroups)) {
                    if (!Dialogs.showYesNoDialog("The changes you are making will revoke your admin rights to the following groups:\n" +
                            StringUtilities.join("\n", roleChangedGroups) + "\n\nDo you want to continue?",
                            "Revoking Admin Role", null, Dialogs.DialogIcon.WARNING)) {
                        return;
                    }
                }
            }

            ProgressFrame progress1 = new ProgressFrame("Editing User", "Editing user...");
            progress1.setIndeterminateProgress();
            try {
                utilities.setUserRoles(userId, selectedUser.id,
                        options.primaryGroup.getValue().group.id, options.groupRoles.getValue());
            } finally {
                progress1.setComplete();
            }
        }
    }

    /**
     * For example, someone who administers EVERYBODY and Lab and demotes themselves only in Lab
     * gets false, so no prompt; demoting in EVERYBODY, or demoting in Lab when not an EVERYBODY
     * admin, gets true; with no demotions the result is always false.
     */
    private boolean userIsRevokingTheirOwnAdminRights(List<SpecialGroup> groupsForWhichCurrentUserWasAdministrator,
                                                      List<SpecialGroup> rolesChangedOn) {
        return !rolesChangedOn.isEmpty() && (
                !groupsForWhichCurrentUserWasAdministrator.contains(SpecialGroup.EVERYBODY)
                || rolesChangedOn.contains(SpecialGroup.EVERYBODY));
    }
}
