/*
 * Sharing form for a folder, built on SharingOptions, that offers VIEW, EDIT and ADMIN access.
 * buildPanel submits a request for the folder's access controls through the workspace and runs it
 * behind a loading delay dialog. It fills the panel once the request succeeds and shows a load
 * error otherwise. Each principal's combo box is kept in comboBoxes through the base class
 * callbacks. The Share action reads the selected levels from those boxes, submits them as the
 * folder's new permissions, and reports each kind of failure in a dialog. The panel can be built
 * only once per object.
 */
package com.nordedex.plugins.cloud.ui.sharing;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.InvalidAclException;
import com.nordedex.plugins.cloud.client.exceptions.RequestForbiddenException;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.nordedex.plugins.cloud.primitives.AccessControls;
import com.nordedex.plugins.cloud.primitives.ExtendedPrincipal;
import com.nordedex.plugins.cloud.primitives.PermissionEntry;
import com.nordedex.plugins.cloud.primitives.SharingTask;
import com.nordedex.plugins.cloud.ui.DelayDialog;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;
import com.nordedex.plugins.cloud.workspace.WorkspaceChange.GetFolderAccessControls;
import com.nordedex.plugins.cloud.workspace.WorkspaceChange.SetFolderAccessControls;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JPanel;

import jebl.util.ProgressListener;

/**
 * Form for sharing permissions on a folder.
 *
 */
public class FolderSharingOptions extends SharingOptions {
    private final CloudWorkspace workspace;
    private final CloudWorkspaceService folder;
    private final String folderName;
    /**
     * One combo box per principal shown, added by registerComboBox and removed along with the
     * principal; Share reads levels only from these.
     */
    private final HashMap<ExtendedPrincipal, GComboBox<SharingOptions.AccessLevel>> comboBoxes = new HashMap<ExtendedPrincipal, GComboBox<SharingOptions.AccessLevel>>();
    private boolean panelCreated = false;

    public FolderSharingOptions(CloudWorkspace workspace, CloudWorkspaceService folder, String folderName) {
        this.workspace = workspace;
        this.folder = folder;
        this.folderName = folderName;
    }

    public JPanel buildPanel() {
        if (panelCreated) {
            throw new IllegalStateException("After using this panel you should create a new FolderSharingOptions object");
        }
        panelCreated = true;

        // The failure handler is attached before the task is executed so that load errors are
        // reported.
        SharingTask task = workspace.submit(new GetFolderAccessControls(ProgressListener.EMPTY, folder.getId()));
        task.onFailure((Consumer<ClientException>) SharingOptions::showLoadError);

        DelayDialog.executeTask(null, task, "Loading sharing options...", true);

        SharingPanel sharingPanel = createSharingPanel();
        JPanel panel = sharingPanel.getPanel();
        PrincipalChoices addChoices = sharingPanel.getChoices();

        // Attached only after the panel exists, because filling the panel needs its add choices.
        task.onSuccess((Consumer<AccessControls>) t -> loadAccessControls(addChoices, t));

        return panel;
    }

    @Override
    protected void registerComboBox(ExtendedPrincipal ep, GComboBox<SharingOptions.AccessLevel> choices) {
        comboBoxes.put(ep, choices);
    }

    @Override
    protected void accessLevelChanged(ExtendedPrincipal ep, SharingOptions.AccessLevel accessLevel) {
        // Selections are read from the combo boxes when sharing
    }

    @Override
    protected void principalRemoved(ExtendedPrincipal ep) {
        comboBoxes.remove(ep);
    }

    private void loadAccessControls(PrincipalChoices addChoices, AccessControls accessControls) {

        initialise(accessControls, addChoices);

    }

    public Dialogs.DialogOptions getDialogOptions() {
        return createDialogOptions("Manage sharing - " + folderName, new Dialogs.DialogAction("Share") {
            @Override
            public boolean performed(final GDialog dialog) {
                HashMap<ExtendedPrincipal, PermissionEntry> map = new HashMap<ExtendedPrincipal, PermissionEntry>();
                for(Map.Entry<ExtendedPrincipal, GComboBox<SharingOptions.AccessLevel>> entry : comboBoxes.entrySet()) {
                    ExtendedPrincipal principal = entry.getKey();
                    // The selected item is read by index from the combo box's model.
                    SharingOptions.AccessLevel access = entry.getValue().getItemAt(entry.getValue().getSelectedIndex());
                    if(access.equals(SharingOptions.AccessLevel.NONE)) {
                        continue;
                    }
                    // Levels with no permission are skipped as well as NONE, so the map holds only
                    // principals with a real permission.
                    if (access.permission == null) {
                        continue;
                    }
                    map.put(principal, access.permission);
                }
                // The folder itself, not only its id, goes into the set request.
                SharingTask task = workspace.submit(new SetFolderAccessControls(ProgressListener.EMPTY, folder, map));
                // Messages are parented to the sharing dialog, and a forbidden response is also
                // logged.
                task.onFailure((Consumer<ClientException>) e -> {
                    if(e instanceof InvalidAclException) {
                        Dialogs.showMessageDialog(e.getMessage(), "Invalid sharing options", dialog, Dialogs.DialogIcon.WARNING);
                    }
                    else if(e instanceof RequestForbiddenException) {
                        Logs.warning("User opened permissions dialog without sufficient permissions: " + e.getMessage());
                        Dialogs.showMessageDialog("You do not have sufficient permissions to edit sharing options", "Not enough permissions", dialog, Dialogs.DialogIcon.WARNING);
                    }
                    else {
                        Logs.warning("An unexpected problem occurred\n" + StringUtilities.formatStackTrace(e));
                        Dialogs.showMessageDialog(e.getMessage(), "Failed to update sharing options", dialog, Dialogs.DialogIcon.ERROR);
                    }
                });
                // The delay dialog is shown over the sharing dialog's root pane.
                DelayDialog.executeTask(dialog.getRootPane(), task, "Sharing", true);
                // The action's result is the task's success as read right after executeTask
                // returns.
                return task.isSuccessful();
            }
        });
    }

    @Override
    protected List<SharingOptions.AccessLevel> getAvailableAccessLevels() {
        return List.of(SharingOptions.AccessLevel.VIEW, SharingOptions.AccessLevel.EDIT, SharingOptions.AccessLevel.ADMIN);
    }
}
