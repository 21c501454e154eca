/*
 * Builds the administration panel: a "Users" tab with a toolbar of New, Edit, Deactivate and
 * Refresh actions, a filter box, and a UserTable listing the organization's users. Each action
 * hands the workspace to UserEditor, DeactivateUserDialog or the table. Their completion callbacks
 * patch the table's rows in place instead of reloading the whole list. Which toolbar actions are
 * enabled follows the table's selection, and the New action is also gated by an asynchronous
 * organization-info request that runs again after each change that can alter the user count. The
 * userTable field is only set inside getPanel, so every action assumes getPanel has already run.
 */
package com.nordedex.plugins.cloud.ui.usermanagement;

import com.nordedex.geneious.privateApi.components.FilterPanel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceWithPanel;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.primitives.CallbackSwingWorker;
import com.nordedex.plugins.cloud.primitives.NullableIntRange;
import com.nordedex.plugins.cloud.primitives.UserAccount;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;
import com.nordedex.plugins.cloud.workspace.requests.OrganizationInfoRequest;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import jebl.util.ProgressListener;

public class CloudAdministrationService extends GeneiousServiceWithPanel {
    Logger logger = Logger.getLogger(getClass().getName());
    private final CloudWorkspace workspace;
    /**
     * Set by getPanel, not the constructor, so it stays null until the panel is built; each later
     * getPanel call overwrites it with a new table.
     */
    private UserTable userTable;

    public CloudAdministrationService(CloudWorkspace workspace) {
        this.workspace = workspace;
    }

    @Override
    public String getUniqueID() {
        // Nests the ID under the parent service's ID when there is one; for example, a parent ID
        // of "cloud" gives "cloud/administration".
        return getParentService() != null ? getParentService().getUniqueID() + "/administration" : "administration";
    }

    @Override
    public String getName() {
        return "Administration";
    }

    public String getNameForSorting() {
        return "  1-Administration";
    }

    @Override
    public String getDescription() {
        return "Administer users and settings.";
    }

    @Override
    public String getHelp() {
        return null;
    }
    
    @Override
    public Icons getIcons() {
        return StandardIcons.tools.getIcons();
    }
    
    @Override
    public JPanel getPanel() {
        GPanel mainPanel = new GPanel(new BorderLayout());
        GeneiousActionToolbar toolbar = new GeneiousActionToolbar(UserEditablePreferences.getUserEditablePreferences().node(getClass().getName()), 
                false, true, true);


        GeneiousActionOptions newUserActionOptions = new GeneiousActionOptions("New", null, StandardIcons.plus.getIcons());
        final GeneiousAction newUserAction = new GeneiousAction(newUserActionOptions) {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Only a user returned by a successful request is appended to the table;
                // cancelling the dialog never reaches the callback.
                new UserEditor().submit(workspace, user -> userTable.addUsers(List.of(user)));
                // Re-checks the user limit on this same action object once submit returns, so the
                // New button reflects the new seat count.
                updateUserLimitState(this);
            }
        };
        // Sets the New action's first enabled state from the server instead of assuming that seats
        // are free.
        updateUserLimitState(newUserAction);
        toolbar.addAction(newUserAction);
        toolbar.addAction(new GeneiousAction.Divider());

        GeneiousActionOptions editUserActionOptions = new GeneiousActionOptions("Edit", null, StandardIcons.edit.getIcons());
        final GeneiousAction editUserAction = new GeneiousAction(editUserActionOptions) {
            @Override
            public void actionPerformed(ActionEvent event) {
                List<UserAccount.OrganizationUser> selectedUsers = userTable.getSelectedUsers();
                // The table allows only single selection, so more than one selected user is not
                // expected here; with none selected the action does nothing.
                assert selectedUsers.size() <= 1 : "Multi select not supported";
                if (selectedUsers.size() == 1) {
                    editUser(selectedUsers.get(0));
                }
            }
        };
        // Stays disabled until the selection listener below sees exactly one selected row.
        editUserAction.setEnabled(false);
        toolbar.addAction(editUserAction);
        toolbar.addAction(new GeneiousAction.Divider());

        GeneiousActionOptions deactivateUserActionOptions = new GeneiousActionOptions("Deactivate", null, StandardIcons.delete.getIcons());
        final GeneiousAction deactivateUserAction = new GeneiousAction(deactivateUserActionOptions) {
            @Override
            public void actionPerformed(ActionEvent e) {
                List<UserAccount.OrganizationUser> selectedUsers = userTable.getSelectedUsers();
                assert selectedUsers.size() <= 1 : "Multi select not supported";
                if (selectedUsers.size() == 1) {
                    UserAccount.OrganizationUser selectedUser = selectedUsers.get(0);
                    new DeactivateUserDialog(selectedUser)
                            .deactivate(workspace, user -> {
                                // updateUser matches by reference, so selectedUser must be the
                                // exact instance the table holds. Deactivating changes the seat
                                // count, so the New action's limit is checked again.
                                userTable.updateUser(selectedUser, user);
                                updateUserLimitState(newUserAction);
                            });
                }
            }
        };
        // Enabled only when exactly one active user is selected; see the selection listener below.
        deactivateUserAction.setEnabled(false);
        toolbar.addAction(deactivateUserAction);
        toolbar.addAction(new GeneiousAction.Divider());

        toolbar.addAction(new GeneiousAction(new GeneiousActionOptions("Refresh", null, StandardIcons.circular.getIcons())) {
            @Override
            public void actionPerformed(ActionEvent e) {
                userTable.refresh(workspace);
                // The user limit is fetched again as well, because the reloaded user count may
                // differ.
                updateUserLimitState(newUserAction);
            }
        });

        FilterPanel filterPanel = new FilterPanel();
        toolbar.addCustomComponent(new GeneiousActionToolbar.CustomToolbarComponent("Filter", filterPanel.getComponent(), 1.0D, true, true));

        GPanel filterPadding = new GPanel();
        // Adds a 16-pixel-wide spacer after the filter box in the toolbar.
        filterPadding.setPreferredSize(new Dimension(16, 1));
        toolbar.addCustomComponent(new GeneiousActionToolbar.CustomToolbarComponent("pad", filterPadding, 1.0D, true, true));

        // The table starts its first load in its constructor and filters its rows using the text
        // of this filter panel.
        userTable = new UserTable(workspace, filterPanel);
        userTable.addListSelectionListener(e -> {
            List<UserAccount.OrganizationUser> selectedUsers = userTable.getSelectedUsers();
            int numSelected = selectedUsers.size();
            editUserAction.setEnabled(numSelected == 1);
            // Deactivate also requires the selected user to be active, so an inactive user is
            // never offered for deactivation again.
            deactivateUserAction.setEnabled(numSelected == 1 && selectedUsers.get(0).active);
        });
        // Double-clicking a row opens the same editor as the Edit action.
        userTable.addDoubleClickListener(this::editUser);

        GPanel panel = new GPanel(new BorderLayout());
        panel.add(toolbar, BorderLayout.NORTH);
        panel.add(userTable, BorderLayout.CENTER);

        final JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.addTab("Users", panel);

        mainPanel.add(tabbedPane, BorderLayout.CENTER);
        return mainPanel;
    }

    /**
     * Asks the server for organization user info and sets addAction's state when the answer
     * arrives. A range whose isValid() is true blocks the action and sets a limit message as its
     * description; otherwise the action is enabled and the description cleared. A request error
     * also disables the action, so New is not offered when the limit could not be checked.
     */
    private void updateUserLimitState(GeneiousAction addAction) {
        CallbackSwingWorker job = workspace.createWorker(
                new OrganizationInfoRequest(ProgressListener.EMPTY));
        job.addSuccessListener((Consumer<NullableIntRange>) organisationUserInfo -> {
            final boolean shouldBlockAction = organisationUserInfo.isValid();
            addAction.setEnabled(!shouldBlockAction);
            addAction.setDescription( shouldBlockAction ? "User limit has been reached" : null);
        });
        job.addErrorListener((Consumer<ClientException>) exception -> {
            logger.warning("Failed to retrieve user info for the organization due to exception: "+exception.getMessage());
            addAction.setEnabled(false);
        });
        job.execute();
    }

    private void editUser(UserAccount.OrganizationUser user) {
        // The edited user returned by the server replaces the original object by reference, so the
        // row keeps its position in the model list.
        new UserEditor(user).submit(workspace, userAfterEdit -> userTable.updateUser(user, userAfterEdit));
    }

}
