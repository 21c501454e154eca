/*
 * Builds the "Administration" submenu for one server connection and holds small helpers shared by
 * the admin actions in this package. createAdministrationMenu collects the actions into a list in
 * display order and wraps them in a GeneiousAction.SubMenu. When the direct flag is set, three
 * server-wide setting actions and a divider go first. The group and user actions are always added
 * and share the DatabaseConnection taken from the accessor. reportError lets actions that run work
 * inside a Runnable show any DatabaseServiceException the Runnable stored.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.common.ExceptionReporter;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.plugins.serverDatabase.ServerConnection;
import com.nordedex.plugins.serverDatabase.DatabaseConnection;
import com.nordedex.plugins.serverDatabase.DatabaseFolder;
import com.nordedex.plugins.serverDatabase.FolderGroupInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class AdministrationActions {
    /**
     * The doubles passed as positions (0.7 up to 0.76) set the order of entries in the popup menu,
     * so a new entry needs a value between its neighbours, for example 0.725 to sit between edit
     * and remove group. The values index, canEdit and direct are passed unchanged to the group and
     * user actions.
     */
    public static GeneiousAction createAdministrationMenu(ServerConnection accessor, int index, boolean canEdit,boolean direct) {
        DatabaseConnection conn = accessor.getDatabaseConnection();
        GeneiousActionOptions adminMenu;
        adminMenu = new GeneiousActionOptions("Administration", "Perform administration tasks, such as adding, editing or removing users or groups");
        List<GeneiousAction> adminActions = new ArrayList<GeneiousAction>();
        // These entries use positions 0.7 to 0.702, all below the 0.71 of the first group action,
        // so they sort ahead of the group and user actions.
        if(direct) {
            adminActions.add(getChangeFileDataStorageAction(accessor).setInPopupMenu(true, 0.7));
            adminActions.add(getChangeNewFolderGroupAction(accessor).setInPopupMenu(true, 0.701));
            adminActions.add(getSetCompatibilityVersionAction(accessor).setInPopupMenu(true, 0.7011));
            adminActions.add(new GeneiousAction.Divider().setInPopupMenu(true, 0.702));
        }
        // Add and remove actions receive the direct flag, while the edit actions receive canEdit
        // instead.
        adminActions.add(new AddGroupAction(conn, index, direct, 0.71));
        adminActions.add(new EditGroupAction(conn, index, canEdit, 0.72));
        adminActions.add(new RemoveGroupAction(conn, index, direct, 0.73));
        adminActions.add(new GeneiousAction.Divider().setInPopupMenu(true, 0.735));

        adminActions.add(new AddUserAction(conn, index, direct, 0.74));
        adminActions.add(new EditUserAction(conn, index, canEdit, 0.75));
        adminActions.add(new RemoveUserAction(conn, index, direct, 0.76));
        return new GeneiousAction.SubMenu(adminMenu, adminActions);
    }

    private static GeneiousAction getSetCompatibilityVersionAction(ServerConnection accessor) {
        return new SetCompatibilityVersionAction("Set Document Compatibility Version...", "", accessor);
    }

    // Shows the stored error, if there is one, and returns whether there was.
    static boolean reportError(AtomicReference<DatabaseServiceException> exceptionRef) {
        // A null reference means the task finished without storing an error; callers return early
        // when this gives true.
        DatabaseServiceException e = exceptionRef.get();
        if(e != null) {
            ExceptionReporter.showError(e, false);
            return true;
        }
        return false;
    }

    public static GeneiousAction getChangeFileDataStorageAction(final ServerConnection accessor) {
        return new ChangeFileDataStorageAction("Change file data storage system...", "Changes the way the database server stores  file data", accessor);
    }

    private static GeneiousAction getChangeNewFolderGroupAction(final ServerConnection accessor) {
        return new ChangeNewFolderGroupAction("Change group for new folders...", "Change what group gets assigned to new folders", accessor);
    }

    /**
     * Passes every argument to the ChangeFolderGroupAction constructor unchanged, in the same
     * order.
     */
    public static GeneiousAction createChangeFolderGroupAction(DatabaseFolder parent, DatabaseConnection conn, FolderGroupInfo fgi, int id, int userId, String folderName, int index, double position) {
        return new ChangeFolderGroupAction(parent, conn, fgi, id, userId, folderName, index, position);
    }
}
