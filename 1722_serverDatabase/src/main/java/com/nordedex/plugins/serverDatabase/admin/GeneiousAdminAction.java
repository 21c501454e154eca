/*
 * The base for admin menu actions on the server database. actionPerformed runs the subclass's
 * performAdminAction on a new thread, so database calls and blocking dialogs stay off the event
 * dispatch thread. Titled exceptions are shown as dialogs, and other failures are reported through
 * ErrorUtilities.a. Static helpers show modal options on the dispatch thread and wait for them,
 * for choosing groups, users or a role. Other helpers load the groups and users the current user
 * administers while showing an indeterminate progress frame.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.serverDatabase.ServerDatabaseService;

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
 * Represents some super user functionality in Geneious
 */
abstract class GeneiousAdminAction extends GeneiousAction {

    /**
     * The database service shared by all subclasses for queries and updates.
     */
    ServerDatabaseService utilities;
    /**
     * The id of the logged-in user that the action runs as. It is used for permission lookups and
     * to spot self-edits.
     */
    int userId;

    public GeneiousAdminAction(String name, ServerDatabaseService dbUtils, int userId, boolean canPerform, double position) {
        super(name);
        this.utilities = dbUtils;
        this.userId = userId;
        // A disabled action stays in the popup menu at the given position but cannot be run.
        setEnabled(canPerform);
        setInPopupMenu(true, position);
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        // A new thread is started for each invocation. The thread's name carries the action name
        // and user id, which helps when reading thread dumps.
        new Thread(getName() + " for user=" + userId) {
            @Override
            public void run() {
                try {
                    performAdminAction();
                } catch (SQLException e) {
                    ErrorUtilities.a(e.getMessage(), e);
                } catch (DatabaseServiceException e) {
                    // A titled exception is found either when thrown directly or when wrapped one
                    // level deep as the cause. Deeper nesting is not searched.
                    boolean exceptionHasTitle = e instanceof DatabaseServiceWithTitleException || (e.getCause() instanceof DatabaseServiceWithTitleException);
                    if (exceptionHasTitle) {
                        DatabaseServiceWithTitleException exception = (e instanceof DatabaseServiceWithTitleException ? (DatabaseServiceWithTitleException) e : (DatabaseServiceWithTitleException) e.getCause());
                        Dialogs.showMessageDialog(exception.getUserMessage(), exception.getTitle());
                    } else {
                        ErrorUtilities.a(e.getMessage(), e);
                    }
                }
            }

        }.start();
    }

    /**
     * Should be performed on any thread NOT Event Dispatch Thread
     * @throws SQLException in case of error with server database
     * @throws DatabaseServiceException in case of error with database service
     */
    abstract void performAdminAction() throws SQLException, DatabaseServiceException;

    /**
     * Uses the enum constant's name as both the option's value name and its label.
     */
    static class RoleOptionValue extends Options.OptionValue {
        Role role;

        RoleOptionValue(Role role) {
            super(role.name(), role.name());
            this.role = role;
        }
    }

    /**
     * The title reads "Select Group to Edit" for single choice and "Select Group(s) to Edit" for
     * multi-choice. A cancelled or invalid dialog gives an empty list.
     */
    static List<Group> requestGroupSelection(List<Group> groups, boolean allowMultiSelect, String action) {
        ListSelectionOptions<Group> optionsForSelectingFrom = new GroupSelectionOptions("", groups, allowMultiSelect);
        String dialogueTitle = "Select Group";
        if(allowMultiSelect) {
            dialogueTitle += "(s)";
        }
        final String finalDialogueTitle = dialogueTitle;
        if (displayOptionsOnDispatchThreadAndWait(optionsForSelectingFrom, finalDialogueTitle + " to " + action, "OK")) {
            return optionsForSelectingFrom.getSelection();
        }
        return Collections.emptyList();
    }

    /**
     * Works the same way as requestGroupSelection, but for users. An empty result means the user
     * cancelled or the input was invalid.
     */
    static List<User> requestUserSelection(List<User> users, boolean allowMultiSelect, String action) {
        ListSelectionOptions<User> optionsForSelectingFrom = new UserSelectionOptions("", users, allowMultiSelect);
        String dialogueTitle = "Select User";
        if(allowMultiSelect) {
            dialogueTitle += "(s)";
        }
        final String finalDialogueTitle = dialogueTitle;
        if (displayOptionsOnDispatchThreadAndWait(optionsForSelectingFrom, finalDialogueTitle + " to " + action, "OK")) {
            return optionsForSelectingFrom.getSelection();
        }
        return Collections.emptyList();
    }

    /**
     * @return the role selected by the user or null if cancelled
     */
    static Role requestRole() {
        Options optionsForSelectingFrom = new Options(GeneiousAdminAction.class);
        List<RoleOptionValue> roleValues = new ArrayList<>();
        for (Role role : Role.values()) {
            roleValues.add(new RoleOptionValue(role));
        }
        // The dialog opens with EDIT preselected.
        Options.ComboBoxOption<RoleOptionValue> roleSelection = optionsForSelectingFrom.addComboBoxOption("role", "Role:", roleValues, new RoleOptionValue(Role.EDIT));
        String dialogueTitle = "Select Role";
        if (displayOptionsOnDispatchThreadAndWait(optionsForSelectingFrom, dialogueTitle, "OK")) {
            return roleSelection.getValue().role;
        }
        return null;
    }

    List<Group> getGroupsUserIsAdminForWhileDisplayingIndeterminateProgress() throws SQLException, DatabaseServiceException {
        ProgressFrame progressFrame = new ProgressFrame("Retrieving groups list", "Retrieving groups from database...");
        progressFrame.setIndeterminateProgress();
        // Calls getGroupsOfUser as it stands. Callers apply their own filtering, such as removing
        // reserved groups.
        List<Group> groupsUserIsAdminOf = utilities.getGroupsOfUser(userId);
        progressFrame.setComplete();
        return groupsUserIsAdminOf;
    }

    List<User> getUsersAdministratedByCurrentUserWhileDisplayingIndeterminateProgress() throws SQLException, DatabaseServiceException {
        ProgressFrame progressFrame = new ProgressFrame("Retrieving users list", "Retrieving users from database...");
        progressFrame.setIndeterminateProgress();
        List<Group> groupsUserIsAdminOf = utilities.getGroupsOfUser(userId);
        //user can only assign roles to other users if they are an admin of a group there
        Map<Group, Map<User, Role>> rolesAdministrated = utilities.getGroupUserRoles(Group.toIdList(groupsUserIsAdminOf));
        ArrayList<User> users = new ArrayList<User>(getUsersFromRolesMap(rolesAdministrated));
        // The current user's own record is added if missing, so the list is never without them.
        User selfReturned = utilities.getUser(userId);
        //logged in user MAY NOT be an admin of any groups, but we still need their details to edit them
        if (!users.contains(selfReturned)) {
            users.add(selfReturned);
        }
        progressFrame.setComplete();
        return users;
    }

    @SuppressWarnings({"TypeMayBeWeakened"})
    static Set<User> getUsersFromRolesMap(Map<Group, Map<User, Role>> rolesAdministrated) {
        Set<User> users = new HashSet<User>();
        for (Map<User, Role> UserRoles : rolesAdministrated.values()) {
            users.addAll(UserRoles.keySet());
        }
        return users;
    }

    static boolean displayOptionsOnDispatchThreadAndWait(final Options options, final String dialogueTitle, final String buttonText) {
        final AtomicBoolean result = new AtomicBoolean(false);
        final Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{buttonText, "Cancel"}, dialogueTitle);
        // When already on the dispatch thread, the dialog is shown directly, because invokeAndWait
        // from that thread would fail.
        if(EventQueue.isDispatchThread()) {
            result.set(Dialogs.showDialog(dialogOptions, options.getPanel()).equals(buttonText));
        } else {
            try {
                ThreadUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        result.set(Dialogs.showDialog(dialogOptions, options.getPanel()).equals(buttonText));
                    }
                });
            } catch (InterruptedException e) {
                //interrupted
            } catch (InvocationTargetException e) {
                ErrorUtilities.a(e);
            }
        }
        // A list selection that reports itself confirmed also counts as accepted, even when the
        // dialog's returned button did not match buttonText.
        boolean hitOk = result.get() || (options instanceof ListSelectionOptions && ((ListSelectionOptions) options).isConfirmed());
        if (hitOk) {
            // A validation message cancels the result after it is shown. The dialog is not
            // reopened, so the caller sees a cancel.
            String invalidOptionReason = options.verifyOptionsAreValid();
            if (invalidOptionReason != null) {
                Dialogs.showMessageDialog(invalidOptionReason, "Invalid Input", null, Dialogs.DialogIcon.INFORMATION);
                hitOk = false;
            }
        }
        return hitOk;
    }
}
