package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.common.QueryUtils;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.serverDatabase.DatabaseService2;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base class for actions for working with users, groups and roles
 *
 */
abstract class GeneiousAdminAction extends GeneiousAction {
    /**
     * Shared by subclasses to query the database on behalf of the user in userId.
     */
    DatabaseService2 utilities;
    int userId;
    
    public GeneiousAdminAction(String name, DatabaseService2 utilities, int userId, boolean enabled, double sortOrder) {
        super(name);
        this.utilities = utilities;
        this.userId = userId;
        setEnabled(enabled);
        setInPopupMenu(true, sortOrder);
    }

    /**
     * Runs the admin work on a new named thread so database calls and the modal dialogs they open
     * never block the event dispatch thread; the thread name carries the user id.
     */
    public final void actionPerformed(ActionEvent e) {
        new Thread(getName() + " for user=" + userId) {
            @Override
            public void run() {
                try {
                    // SQL and database-service failures are reported to the user here; other
                    // exceptions are not caught and end the thread.
                    performAdminAction();
                } catch (SQLException e1) {
                    QueryUtils.reportError(e1.getMessage(), e1);
                } catch (DatabaseServiceException e2) {
                    QueryUtils.reportError(e2.getMessage(), e2);
                }
            }
        }.start();
    }
    
    /**
     * Called off the dispatch thread; implementations may block on dialogs through
     * displayOptionsOnDispatchThreadAndWait.
     */
    abstract void performAdminAction() throws SQLException, DatabaseServiceException;

    /**
     * Request selection of multiple groups from a list
     *
     * @param groups The {@link com.nordedex.plugins.serverDatabase.admin.SpecialGroup}s to list for selection
     * @param multipleSelection True if multiple selection should be allowed
     * @return A list of groups that were selected. Will be empty if none were selected.
     */
    static List<SpecialGroup> requestGroupSelection(List<SpecialGroup> groups, boolean multipleSelection) {
        // An empty label text is passed, so an empty label is added above the list.
        GroupSelectionOptions groupSelectionOptions = new GroupSelectionOptions("", groups, multipleSelection);
        String title = "Select Group";
        if(multipleSelection) {
            title += "(s)";
        }
        // A cancelled or invalid dialog yields an empty list, never null, so callers only need an
        // isEmpty check.
        return displayOptionsOnDispatchThreadAndWait(groupSelectionOptions, title, "OK")
                ? groupSelectionOptions.getSelectedItems() : Collections.<SpecialGroup>emptyList();
    }


    /**
     * Request selection of multiple users from a list of users.
     *
     * @param users The list of users to list for selection
     * @param multipleSelection True if multiple selection should be enabled
     * @return A list of users who were selected. Will be empty if none were selected.
     */
    static List<DatabaseUser> requestUserSelection(List<DatabaseUser> users, boolean multipleSelection) {
        UserSelectionOptions userSelectionOptions = new UserSelectionOptions("", users, multipleSelection);
        String title = "Select User";
        if(multipleSelection) {
            title += "(s)";
        }
        return displayOptionsOnDispatchThreadAndWait(userSelectionOptions, title, "OK")
                ? userSelectionOptions.getSelectedItems() : Collections.<DatabaseUser>emptyList();
    }

    /**
     * Combo box value wrapping a {@link com.nordedex.plugins.serverDatabase.admin.Role}.
     *
     * @see #requestRole()
     */
    static class RoleOptionValue extends Options.OptionValue {
        Role role;

        RoleOptionValue(Role role) {
            // The enum constant name is used as both the option value name and the label shown in
            // the combo box.
            super(role.name(), role.name());
            this.role = role;
        }
    }

    /**
     * Request selection of a role from a combo box
     *
     * @return the current Role in the combo box or null if the dialog was not confirmed
     */
    static Role requestRole() {
        Options roleOptions = new Options(GeneiousAdminAction.class);
        List<RoleOptionValue> roles = new ArrayList<RoleOptionValue>();
        for(Role role : Role.values()) {
            roles.add(new RoleOptionValue(role));
        }

        // Defaults the combo box to EDIT; a fresh RoleOptionValue is passed, so the default is
        // matched to the list entry by its name.
        Options.ComboBoxOption<RoleOptionValue> roleOption = roleOptions.addComboBoxOption(
                "role",
                "Role:",
                roles,
                new RoleOptionValue(Role.EDIT)
        );
        String okString = "OK";
        // Returns null when cancelled, so callers must check before using the role.
        return displayOptionsOnDispatchThreadAndWait(roleOptions, "Select Role", okString) ? roleOption.getValue().role : null;
    }

    /**
     * Requests all groups that current user is an administrator from the database. A {@link com.nordedex.geneious.publicapi.components.ProgressFrame}
     * is shown in the mean time.
     *
     * @return The list of groups the current user is the administrator for
     * @throws SQLException if a database error occurs
     * @throws DatabaseServiceException if another error occurs
     */
    List<SpecialGroup> getGroupsUserIsAdminForWhileDisplayingIndeterminateProgress() throws SQLException, DatabaseServiceException {
        ProgressFrame progressFrame = new ProgressFrame("Retrieving groups list", "Retrieving groups from database...");
        progressFrame.setIndeterminateProgress();
        // The progress frame is only completed on success; an exception from getUsers leaves it
        // open.
        List<SpecialGroup> groups = utilities.getUsers(userId);
        progressFrame.setComplete();
        return groups;
    }
    
    List<DatabaseUser> getUsersAdministratedByCurrentUserWhileDisplayingIndeterminateProgress() throws SQLException, DatabaseServiceException {
        ProgressFrame progressFrame = new ProgressFrame("Retrieving users list", "Retrieving users from database...");
        progressFrame.setIndeterminateProgress();
        List<SpecialGroup> groups = utilities.getUsers(userId);
        // Collects users from every group the current user administers; a user in several groups
        // is listed once because getUsersFromRolesMap returns a set.
        Map<SpecialGroup, Map<DatabaseUser, Role>> rolesMap = utilities.getPermissions(SpecialGroup.toSortOrderList(groups));
        // Copied into a list because the result order of the HashSet is not defined.
        List<DatabaseUser> users = new ArrayList<DatabaseUser>(getUsersFromRolesMap(rolesMap));
        progressFrame.setComplete();
        return users;
    }

    /**
     * Just extracts the set of unique users from the given roles map
     *
     * @param rolesMap the map to extract users from
     * @return The Set of users in the given map
     */
    static Set<DatabaseUser> getUsersFromRolesMap(Map<SpecialGroup, Map<DatabaseUser, Role>> rolesMap) {
        // A HashSet collapses duplicates across groups, relying on DatabaseUser equality.
        Set<DatabaseUser> users = new HashSet<DatabaseUser>();
        for(Map<DatabaseUser, Role> roleMap : rolesMap.values()) {
            users.addAll(roleMap.keySet());
        }
        return users;
    }

    /**
     * Will display the given options in a dialog on the dispatch thread and wait until the dialog is closed.
     * If confirmed, the options are verified and a message is shown when they are invalid.
     * <p>
     * Will also ensure OK returns true if user double clicks an item in a list
     * @param options the options to display
     * @param frameTitle the title for the dialog
     * @param okString the label of the OK button
     * @return true if the options are valid and the user clicked ok
     */
    static boolean displayOptionsOnDispatchThreadAndWait(final Options options, final String frameTitle, final String okString) {
        // AtomicBoolean lets the Runnable run on the dispatch thread publish the result back to
        // the waiting thread.
        final AtomicBoolean oked = new AtomicBoolean(false);
        final Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[] {okString, "Cancel"}, frameTitle);
        // Shows the dialog directly when already on the dispatch thread, since invokeAndWait from
        // that thread would deadlock.
        if(EventQueue.isDispatchThread()) {
            oked.set(Dialogs.showDialog(dialogOptions, options.getPanel()).equals(okString));
        } else {
            try {
                ThreadUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        oked.set(Dialogs.showDialog(dialogOptions, options.getPanel()).equals(okString));
                    }
                });
            } catch (InterruptedException e) {
                // Interrupted while waiting; treated as not confirmed
            } catch (InvocationTargetException e) {
                QueryUtils.reportException(e);
            }
        }
        // A double click closes the dialog without a button press, so showDialog does not return
        // okString; this flag still counts it as confirmation.
        boolean doubleClicked = false;
        if(options instanceof ListSelectionOptions) {
            doubleClicked = ((ListSelectionOptions) options).isDoubleClicked();
        }
        // Confirmation by OK or double click is then checked; invalid options show a message and
        // return false.
        boolean ok = oked.get() || doubleClicked;
        if(ok) {
            String message = options.verifyOptionsAreValid();
            if(message != null) {
                Dialogs.showMessageDialog(message, "Invalid Input", null, Dialogs.DialogIcon.INFORMATION);
                return false;
            }
        }
        return ok;
    }
}
