/*
 * Builds the sharing panel and dialog for one cloud folder. createPanel starts a background fetch
 * of the folder's ACL, shows a delay dialog for it, builds the panel through the SharingOptions
 * base, and loads the ACL into that panel through the request's success callback. The base class
 * reports each per-principal combo box through addComboBox and removePrincipal, and this class
 * records them. The dialog's Share action reads those boxes, collects the chosen rights and sends
 * them in a background WorkspaceItemsRequest, keeping the dialog open unless it succeeds.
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
import com.nordedex.plugins.cloud.primitives.AccessControlList2;
import com.nordedex.plugins.cloud.primitives.AccessRights;
import com.nordedex.plugins.cloud.primitives.BackgroundRequest;
import com.nordedex.plugins.cloud.primitives.ExtendedPrincipal;
import com.nordedex.plugins.cloud.ui.DelayDialog;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;
import com.nordedex.plugins.cloud.workspace.requests.FetchItemByUuidRequest;
import com.nordedex.plugins.cloud.workspace.requests.WorkspaceItemsRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

import jebl.util.ProgressListener;

public class FolderSharingOptions extends SharingOptions{

    private final CloudWorkspace workspace;
    private final CloudWorkspaceService folder;
    private final String folderName;

    /**
     * One combo box per principal shown in the panel, filled by the base class callbacks and read
     * by the Share action.
     */
    private final HashMap<ExtendedPrincipal, GComboBox<Choice>> comboBoxes = new HashMap<>();

    /**
     * Set by the first createPanel call; comboBoxes and the fetch callback belong to that one
     * panel.
     */
    private boolean panelCreated;

    public FolderSharingOptions(CloudWorkspace workspace, CloudWorkspaceService folder, String folderName){
        this.workspace = workspace;
        this.folder = folder;
        this.folderName = folderName;
    }

    public JPanel createPanel() {
        if (panelCreated) {
            throw new IllegalStateException("After using this panel you should create a new FolderSharingOptions object");
        }
        panelCreated = true;
        BackgroundRequest<AccessControlList2> r = workspace.executeInBackground(new FetchItemByUuidRequest(ProgressListener.EMPTY, folder.getUuid()));
        // Load failures go to the shared handler in SharingOptions.
        r.onError(SharingOptions::handleLoadError);
        DelayDialog.executeTask(null, r, "Loading sharing options...", true);

        PanelComponents panelData = createPanelComponents();
        JPanel panel = panelData.getPanel();
        PresetButtons presetButtons = panelData.getPresetButtons();
        // The fetched ACL reaches the panel only through this success callback, which needs the
        // preset buttons created just above.
        r.onSuccess(acl -> applyAccessControls(presetButtons, acl));

        return panel;
    }

    @Override
    protected void addComboBox(ExtendedPrincipal principal, GComboBox<Choice> comboBox) {
        comboBoxes.put(principal, comboBox);
    }

    @Override
    protected void setChoice(ExtendedPrincipal principal, Choice choice) {
        // No-op, we want to override default behaviour
    }

    @Override
    protected void removePrincipal(ExtendedPrincipal principal) {
        comboBoxes.remove(principal);
    }

    private void applyAccessControls(SharingOptions.PresetButtons presetButtons, AccessControlList2 acl) {
        loadAccessControls(acl, presetButtons);
    }

    public Dialogs.DialogOptions getDialogOptions(){
        return createDialogOptions("Manage sharing - " + folderName, new Dialogs.DialogAction("Share") {
            @Override
            public boolean performed(GDialog dialog) {
                // Only the principals whose box holds a real choice end up in the request:
                // UNCHANGED and choices without rights are skipped.
                HashMap<ExtendedPrincipal, AccessRights> roles = new HashMap<>();
                for(Map.Entry<ExtendedPrincipal, GComboBox<Choice>> entry: comboBoxes.entrySet()){
                    ExtendedPrincipal principal = entry.getKey();
                    Choice selected = entry.getValue().getItemAt(entry.getValue().getSelectedIndex());
                    if(selected.equals(Choice.UNCHANGED)){
                        continue;
                    }
                    if(selected.rights != null) {
                        roles.put(principal, selected.rights);
                    }
                }
                // Errors are reported with the sharing dialog as parent, so the messages appear
                // over it.
                BackgroundRequest<Void> request = workspace.executeInBackground(new WorkspaceItemsRequest(ProgressListener.EMPTY, folder, roles));
                request.onError(e -> {
                    if (e instanceof InvalidAclException) {
                        Dialogs.showMessageDialog(e.getMessage(), "Invalid sharing options", dialog, Dialogs.DialogIcon.WARNING);
                    } else if (e instanceof RequestForbiddenException) {
                        Logs.warning("User opened permissions dialog without sufficient permissions: " + e.getMessage());
                        Dialogs.showMessageDialog("You do not have sufficient permissions to edit sharing options", "Not enough permissions", dialog, Dialogs.DialogIcon.WARNING);
                    } else {
                        Logs.warning("An unexpected problem occurred\n" + StringUtilities.formatStackTrace(e));
                        Dialogs.showMessageDialog(e.getMessage(), "Failed to update sharing options", dialog, Dialogs.DialogIcon.ERROR);
                    }
                });
                DelayDialog.executeTask(dialog.getRootPane(), request, "Sharing", true);
                // Returning false keeps the dialog open after a failed or incomplete request so
                // the user can retry or cancel.
                return request.isSuccessful();
            }
        });
    }


    @Override
    protected List<Choice> getChoices() {
        return List.of(Choice.VIEW, Choice.EDIT, Choice.MANAGE);
    }
}
