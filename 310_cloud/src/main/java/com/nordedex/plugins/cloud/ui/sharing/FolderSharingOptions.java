/*
 * Backs the folder sharing dialog, which reads and writes the folder's access controls on the
 * cloud server directly. createSharingPanel submits a request for the folder's current ACL and
 * runs it under a delay dialog. The form is filled only through the request's success callback.
 * The combo box for each listed recipient is kept by recipient. The Share action reads their
 * selections, builds a rights map and submits it at once, reporting failures in dialogs. Each
 * instance supports one panel.
 */
package com.nordedex.plugins.cloud.ui.sharing;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloud.client.exceptions.InvalidAclException;
import com.nordedex.plugins.cloud.client.exceptions.RequestForbiddenException;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.nordedex.plugins.cloud.primitives.AccessControls;
import com.nordedex.plugins.cloud.primitives.AccessRights;
import com.nordedex.plugins.cloud.primitives.PendingRequest;
import com.nordedex.plugins.cloud.primitives.Principal2;
import com.nordedex.plugins.cloud.ui.DelayDialog;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;
import com.nordedex.plugins.cloud.workspace.requests.GetFolderAccessControlsRequest;
import com.nordedex.plugins.cloud.workspace.requests.SetFolderAccessControlsRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

import jebl.util.ProgressListener;

public class FolderSharingOptions extends SharingOptions {

    private final CloudWorkspace workspace;
    private final CloudWorkspaceService folder;
    private final String folderName;
    /**
     * One combo box per recipient, added as the form creates each box and dropped when its
     * recipient is removed. Share reads levels from these boxes instead of tracking change events.
     */
    private final HashMap<Principal2, GComboBox<AccessLevel>> comboBoxes = new HashMap<>();
    private boolean panelCreated;

    public FolderSharingOptions(CloudWorkspace workspace, CloudWorkspaceService folder, String folderName) {
        this.workspace = workspace;
        this.folder = folder;
        this.folderName = folderName;
    }

    /**
     * Only call this once, then make a new {@link FolderSharingOptions} if you need it again!
     */
    public JPanel createSharingPanel() {
        if(panelCreated) throw new IllegalStateException("After using this panel you should create a new FolderSharingOptions object");
        panelCreated = true;
        // Loading is submitted before the panel is built.
        PendingRequest<AccessControls> controlsRequest = workspace.submit(new GetFolderAccessControlsRequest(ProgressListener.EMPTY, folder.getFolderId()));
        // Failures go to the shared error display; the panel is still built and returned, but the
        // form is left unfilled.
        controlsRequest.onFailure(SharingOptions::showError);
        DelayDialog.executeTask(null, controlsRequest, "Loading sharing options...", true);

        SharingPanels buildPanel = buildPanel();
        JPanel panel = buildPanel.panel;
        FormBuilder form = buildPanel.form;

        // The form is filled from the server's response only if the request succeeds.
        controlsRequest.onSuccess(response -> populateForm(form, response));

        return panel;
    }

    @Override
    protected void initAccessBox(Principal2 recipient, GComboBox<AccessLevel> box) {
        comboBoxes.put(recipient, box);
    }

    @Override
    protected void onAccessChanged(Principal2 recipient, AccessLevel access) {
        // do nothing
    }

    @Override
    protected void onRecipientRemoved(Principal2 recipient) {
        comboBoxes.remove(recipient);
    }

    private void populateForm(final FormBuilder form, final AccessControls accessControls) {
        populate(accessControls, form);
    }

    public Dialogs.DialogOptions getDialogOptions() {
        return createDialogOptions("Manage sharing - " + folderName, new Dialogs.DialogAction("Share") {
            public boolean performed(GDialog dialog) {
                HashMap<Principal2, AccessRights> newRights = new HashMap<>();
                for (Map.Entry<Principal2, GComboBox<AccessLevel>> box : comboBoxes.entrySet()) {
                    final Principal2 recipient = box.getKey();
                    // The level is whatever the combo box shows at the moment Share is pressed.
                    final AccessLevel access = box.getValue().getItemAt(box.getValue().getSelectedIndex());
                    // Recipients set to REMOVE_ACCESS or UNKNOWN, and levels without rights, are
                    // left out of the map. For example, one READ_ONLY and one REMOVE_ACCESS
                    // recipient send a map holding only the first.
                    if(access.equals(AccessLevel.REMOVE_ACCESS) || access.equals(AccessLevel.UNKNOWN)) {
                        continue;
                    }
                    AccessRights newlySelectedRights = access.rights;
                    if(newlySelectedRights == null) continue;
                    newRights.put(recipient, newlySelectedRights);
                }
                PendingRequest<?> setRequest = workspace.submit(new SetFolderAccessControlsRequest(ProgressListener.EMPTY, folder, newRights));
                // Failure messages are shown over the sharing dialog. Invalid ACLs and forbidden
                // requests get warnings; any other error is logged with its stack trace and shown
                // as an error.
                setRequest.onFailure(e -> {
                    if (e instanceof InvalidAclException) {
                        Dialogs.showMessageDialog(e.getMessage(), "Invalid sharing options", dialog, Dialogs.DialogIcon.WARNING);
                    } else if(e instanceof RequestForbiddenException) {
                        Logs.warning("User opened permissions dialog without sufficient permissions: " + e.getMessage());
                        Dialogs.showMessageDialog("You do not have sufficient permissions to edit sharing options", "Not enough permissions", dialog, Dialogs.DialogIcon.WARNING);
                    } else {
                        Logs.warning("An unexpected problem occurred\n" + StringUtilities.formatStackTrace(e));
                        Dialogs.showMessageDialog(e.getMessage(), "Failed to update sharing options", dialog, Dialogs.DialogIcon.ERROR);
                    }
                });
                DelayDialog.executeTask(dialog.getRootPane(), setRequest, "Sharing", true);
                // Returns whether the set request succeeded, checked after the delay dialog has
                // run the task.
                return setRequest.isSuccessful();
            }
        });
    }

    @Override
    protected List<AccessLevel> getAccessLevels() {
        // Folders offer four levels, including read-write and removing a recipient, where
        // workflows offer two.
        return List.of(AccessLevel.REMOVE_ACCESS, AccessLevel.READ_WRITE, AccessLevel.READ_ONLY, AccessLevel.NO_ACCESS);
    }

}
