/*
 * Admin action that edits the per-user roles of one group. The admin picks a single group from
 * those they administer. Roles for all administered groups are loaded to build both the list of
 * candidate users and the selected group's current role map. EditGroupsOptions edits them, and if
 * the edit would remove the admin's own ADMIN role a confirmation is required before
 * setPermissions writes the result.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.plugins.serverDatabase.DatabaseService2;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class EditGroupAction extends GeneiousAdminAction {
    public EditGroupAction(DatabaseService2 utilities, int userId, boolean hasNoChildren, double rank) {
        super("Edit Group Roles...", utilities, userId, hasNoChildren, rank);
    }

    @Override
    void performAdminAction() throws SQLException, DatabaseServiceException {
        List<SpecialGroup> administratedGroups = getGroupsUserIsAdminForWhileDisplayingIndeterminateProgress();

        List<SpecialGroup> selectedGroups = requestGroupSelection(administratedGroups, false);
        // An empty selection, such as after cancelling, ends the action quietly; otherwise only
        // the first selected group is used.
        if(selectedGroups.isEmpty()) {
            return;
        }

        SpecialGroup selectedGroup = selectedGroups.get(0);

        ProgressFrame progress = new ProgressFrame("Fetching details from database", "Fetching...");
        progress.setIndeterminateProgress();
        // The progress frame is closed only after this fetch returns normally.
        Map<SpecialGroup, Map<DatabaseUser, Role>> allGroups = utilities.getPermissions(SpecialGroup.toSortOrderList(administratedGroups));
        Map<DatabaseUser, Role> groupsRoles = allGroups.get(selectedGroup);
        // A group with no role entries starts from an empty map so the dialog can still open.
        if(groupsRoles == null) {
            groupsRoles = new HashMap<DatabaseUser, Role>();
        }

        // Users from every administered group are offered, so someone can be added to the selected
        // group even without an entry in it yet.
        Set<DatabaseUser> allUsers = getUsersFromRolesMap(allGroups);
        progress.setComplete();
        final EditGroupsOptions options = new EditGroupsOptions(selectedGroup, groupsRoles, allUsers);

        if(displayOptionsOnDispatchThreadAndWait(options, "Edit Group Roles", "Save")) {
            boolean revokingOwnAdmin = false;
            // Only the current user's own entry matters here; for example, an admin of EVERYBODY
            // editing group Lab who gives themselves a non-ADMIN role is skipped and sees no
            // warning, while the same change made without EVERYBODY admin rights, or made to
            // EVERYBODY itself, sets revokingOwnAdmin.
            for(Map.Entry<DatabaseUser, Role> r : options.getUserRoles().entrySet()) {
                DatabaseUser user = r.getKey();
                if(user.id == userId) {
                    if(administratedGroups.contains(SpecialGroup.EVERYBODY) && selectedGroup != SpecialGroup.EVERYBODY) {
                        continue; //an admin of the everybody group keeps admin rights unless that group itself is edited
                    }
                    Role newRole = r.getValue();
                    revokingOwnAdmin = newRole != Role.ADMIN;
                }
            }
            // Declining the warning returns before anything is written.
            if(revokingOwnAdmin) {
                if(!Dialogs.showYesNoDialog("The changes you are making will revoke your admin rights to the group: " +
                        selectedGroup.name + "\n\nDo you want to continue?", "Revoking Admin Role", null,
                        Dialogs.DialogIcon.WARNING)) {
                    return;
                }
            }

            ProgressFrame progress1 = new ProgressFrame("Editing Group Roles", "Editing group roles...");
            progress1.setIndeterminateProgress();
            try {
                utilities.setPermissions(userId, selectedGroup, options.getUserRoles());
            } finally {
                progress1.setComplete();
            }
        }
    }
}
