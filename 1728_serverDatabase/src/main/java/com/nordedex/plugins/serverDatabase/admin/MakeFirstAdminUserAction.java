/*
 * Lets a user make themselves the shared database's admin after confirming in a dialog.
 * performAdminAction shows the confirmation and checks again through the accessor that no admin
 * exists. It then runs setFirstAdmin under a progress frame. setFirstAdmin writes the ADMIN role
 * through the inherited utilities, refreshes the accessor's permissions and then calls the
 * monitor's waitForUpdate before returning the user.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.common.F;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.plugins.serverDatabase.DatabaseAccessor;
import com.nordedex.plugins.serverDatabase.ServerDatabaseService;
import com.nordedex.plugins.serverDatabase.SharedDatabaseMonitor;

import java.util.HashMap;
import java.util.Map;

import jebl.util.ProgressListener;

public class MakeFirstAdminUserAction extends GeneiousAdminAction {

    private SharedDatabaseMonitor monitor;
    private DatabaseAccessor accessor;

    public MakeFirstAdminUserAction(SharedDatabaseMonitor monitor, final DatabaseAccessor accessor, int userId, double position) {
        super("Make the current user a Database Admin...", accessor.getAdminUtilities(), userId, true, position);
        this.monitor = monitor;
        this.accessor = accessor;
    }

    @Override
    void performAdminAction() throws DatabaseServiceException {
        final String makeAdminOption = "Make Database Admin";
        final String cancelOption = "Cancel";
        Object option = Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{makeAdminOption, cancelOption}, "Make Current User Database Admin?", null,
                        Dialogs.DialogIcon.QUESTION), "<b>Make the current user a Database Admin?</b><br><br>This will grant you permission to:<br>" +
                        "<ul><li>access all folders and documents in the database</li><li>modify database settings</li></ul><br><br>" +
                        "Refer to the <b>Database Admins</b> section of the <a href=\"" + F.a.a() + "\">Geneious User Manual</a>" +
                " for more information. The option to <i>Make the current user a Database Admin</i> is only available when there are no Database Admins for your shared database.");
        // Only the cancel choice returns early; any other returned option goes on to grant the
        // role.
        if(option.equals(cancelOption)) {
            return;
        }
        // Checked again after the dialog because another user may have become admin while it was
        // open, and this path is meant only for a database with no admin.
        if(accessor.hasDatabaseAdmin()) {
            Dialogs.showMessageDialog("<b>Failed to Set Database Admin.</b><br><br>" +
                    "Another user was set as a Database Admin before this operation could complete.", "Failed to Set Database Admin",
                    null, Dialogs.DialogIcon.WARNING);
            return;
        }

        ProgressFrame progressFrame = new ProgressFrame("Make current user a Database Admin", "Setting role...");
        // The finally block completes the progress frame even when setting the role throws, so the
        // frame does not stay open on failure.
        try {
            setFirstAdmin(progressFrame);
        }
        finally {
            progressFrame.setComplete();
        }
    }

    /**
     * Uses the inherited userId both as the acting user and as the key of the single-entry role
     * map, so the caller grants the role to itself.
     */
    public User setFirstAdmin(ProgressListener progressListener) throws DatabaseServiceException {
        progressListener.setIndeterminateProgress();
        User currentUser = utilities.getUser(userId);
        Map<User, Role> users = new HashMap<User, Role>();
        users.put(currentUser, Role.ADMIN);
        utilities.setUserRoles(userId, AdminPermissions.DATABASE_ADMINS, users);
        // Permissions are refreshed, then the monitor is waited on, so the method returns only
        // after both calls return.
        accessor.refreshPermissions((ServerDatabaseService) null);
        monitor.waitForUpdate();
        return currentUser;
    }
}
