/*
 * Removes Geneious user registrations chosen by an administrator. If the service reports that
 * removal is not fully supported, the admin must first accept a warning that users can still log
 * in and be re-registered. The admin then picks from the users the current user administers, and
 * the chosen ids are removed in a single removeUsers call while an indeterminate progress frame is
 * shown.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.plugins.serverDatabase.AdminDatabaseService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

class RemoveUserAction extends GeneiousAdminAction {
    /**
     * The administration menu passes its super-admin flag in as canAlterAllUsers.
     */
    public RemoveUserAction(AdminDatabaseService utilities, int currentUserId, boolean canAlterAllUsers, double sortIndex) {
        super("Remove Users...", utilities, currentUserId, canAlterAllUsers, sortIndex);
    }

    @Override
    void performAdminAction() throws SQLException, DatabaseServiceException {
        if(!utilities.isUserRemovalFullySupported()) {
            String msg = "<b>Users should be removed from both the underlying authentication system and Geneious.</b><br><br>" +
                    "This operation will de-register users and their roles in Geneious, but without removal from the underlying " +
                    "system they can still log in which will automatically re-register their account.";
            if(!Dialogs.showContinueCancelDialog(msg, "Removing Users Not Fully Supported", null, Dialogs.DialogIcon.WARNING)) {
                return;
            }
        }
        List<ShareGroup> shareUsers = requestUserSelection(
                getUsersAdministratedByCurrentUserWhileDisplayingIndeterminateProgress(), true, "Remove");

        // An empty selection ends the action without calling the service.
        if (shareUsers.isEmpty()) {
            return;
        }

        List<Integer> selectedUserIds = new ArrayList<Integer>(shareUsers.size());
        for (ShareGroup shareUser : shareUsers) {
            selectedUserIds.add(shareUser.id);
        }

        ProgressFrame progressFrame = new ProgressFrame("Removing Users", "Removing Users...");
        progressFrame.setIndeterminateProgress();
        try {
            utilities.removeUsers(selectedUserIds);
        } finally {
            progressFrame.setComplete();
        }
    }


}
