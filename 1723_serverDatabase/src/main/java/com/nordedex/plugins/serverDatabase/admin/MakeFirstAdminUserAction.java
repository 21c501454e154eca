/*
 * Offers to make the current user a Database Admin when the shared database has none.
 * performAdminAction asks for confirmation, then checks again that no admin exists before acting.
 * It runs setFirstAdmin under a progress frame that is marked complete even if setting the role
 * throws. setFirstAdmin gives the current user the ADMIN role in the top-level group, clears the
 * accessor's service and refreshes the monitor.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.common.HelpPage;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.plugins.serverDatabase.AdminActionMonitor;
import com.nordedex.plugins.serverDatabase.DatabaseAccessor;
import com.nordedex.plugins.serverDatabase.ServerDatabaseService;

import java.util.HashMap;
import java.util.Map;

import jebl.util.ProgressListener;

public class MakeFirstAdminUserAction extends GeneiousAdminAction {
    private AdminActionMonitor monitor;
    private DatabaseAccessor accessor;

    public MakeFirstAdminUserAction(AdminActionMonitor monitor, DatabaseAccessor accessor, int userId, double position) {
        // superAdmin is passed as true to the base action.
        super("Make the current user a Database Admin...", accessor.getAdminUtilities(), userId, true, position);
        this.monitor = monitor;
        this.accessor = accessor;
    }

    @Override
    void performAdminAction() throws DatabaseServiceException{
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{"Make Database Admin", "Cancel"}, "Make Current User Database Admin?", null, Dialogs.DialogIcon.QUESTION);

        String message = "<b>Make the current user a Database Admin?</b><br><br>" +
            "This will grant you permission to:<br><ul>" +
            "<li>access all folders and documents in the database</li>" +
            "<li>modify database settings</li></ul><br><br>" +
            "Refer to the <b>Database Admins</b> section of the <a href=\"" + HelpPage.USER_MANUAL.getUrl() + "\">Geneious User Manual</a> for more information. " +
            "The option to <i>Make the current user a Database Admin</i> is only available when there are no Database Admins for your shared database.";

        Object choice = Dialogs.showDialog(options, message);
        // Only the Cancel label stops here; any other returned choice goes on to the admin check.
        if (choice.equals("Cancel")) {
            return;
        }
        // Checked after the prompt because another user may have been made admin while the dialog
        // was open.
        if (accessor.hasDatabaseAdmin()) {
            Dialogs.showMessageDialog("<b>Failed to Set Database Admin.</b><br><br>Another " + "user was set as a Database Admin before this operation could complete.", "Failed to Set Database Admin", null, Dialogs.DialogIcon.WARNING);
            return;
        }

        ProgressFrame actionProgress = new ProgressFrame("Make current user a Database Admin", "Setting role...");
        try {
            setFirstAdmin(actionProgress);
        } finally {
            actionProgress.setComplete();
        }
    }

    /**
     * Takes a plain ProgressListener so it can run without the confirmation dialog, and returns
     * the promoted user.
     */
    public ServerUser setFirstAdmin(ProgressListener actionProgress) throws DatabaseServiceException {
        actionProgress.setIndeterminateProgress();
        ServerUser currentUser = utilities.getUser(userId);
        Map<ServerUser, Role> newRoles = new HashMap<ServerUser, Role>();
        newRoles.put(currentUser, Role.ADMIN);
        // The role is set on the top-level group, with the current user acting as the one making
        // the change.
        utilities.setRoles(userId, ServerGroup.TOP_LEVEL_GROUP, newRoles);
        accessor.setService((ServerDatabaseService) null);
        monitor.refresh();
        return currentUser;
    }
}
