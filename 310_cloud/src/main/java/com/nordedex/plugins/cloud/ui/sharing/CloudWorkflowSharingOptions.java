/*
 * Backs the workflow sharing dialog. It lists the recipients of the access controls it was built
 * with and records each access level the user picks. On Save it turns those picks into new access
 * controls and passes itself to the manager's saveSharing, sending nothing to the server itself.
 * Cancel asks the manager to restore its saved copy.
 */
package com.nordedex.plugins.cloud.ui.sharing;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.WorkflowSharingManager;
import com.nordedex.plugins.cloud.primitives.AccessControls;
import com.nordedex.plugins.cloud.primitives.AccessRights;
import com.nordedex.plugins.cloud.primitives.Principal2;

import java.awt.Component;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

public class CloudWorkflowSharingOptions extends SharingOptions {

    private final WorkflowSharingManager<CloudWorkflowSharingOptions> manager;
    private final String workflowId;
    private final Options.StringOption nameOption;
    private boolean panelCreated;
    private AccessControls accessControls;
    /**
     * Holds only recipients whose level was reported through onAccessChanged and not removed
     * since; these alone make up the rights built on Save.
     */
    private final Map<Principal2, AccessLevel> selectedLevels = new HashMap<>();

    public CloudWorkflowSharingOptions(CloudWorkflowSharingManager workflowSharingManager,
            String workflowId,
            String workflowName,
            AccessControls accessControls,
            Component parent) {
        super();

        nameOption = addStringOption("name", "", workflowName);
        // The name always comes from the constructor argument, never from stored preferences.
        nameOption.setRestorePreferenceApplies(false);
        this.workflowId = workflowId;
        this.manager = workflowSharingManager;
        this.accessControls = accessControls;
    }

    public JPanel createPanel() {
        // Each instance supports one panel; a second call throws.
        if(panelCreated) throw new IllegalStateException("After using this panel you should create a new CloudWorkflowSharingOptions object");
        panelCreated = true;

        SharingPanels buildPanel = buildPanel();
        JPanel panel = buildPanel.panel;
        FormBuilder form = buildPanel.form;

        // The form is filled from the access controls given at construction, not from a fresh
        // server request.
        populate(accessControls, form);

        return panel;
    }

    @Override
    protected void initAccessBox(Principal2 recipient, GComboBox<AccessLevel> box) {
        // do nothing
    }

    @Override
    protected void onAccessChanged(Principal2 recipient, AccessLevel access) {
        selectedLevels.put(recipient, access);
    }

    @Override
    protected void onRecipientRemoved(Principal2 recipient) {
        selectedLevels.remove(recipient);
    }

    public Dialogs.DialogOptions getDialogOptions() {
        return createDialogOptions("Manage sharing - " + nameOption.getValue(), new Dialogs.DialogAction("Save") {
            public boolean performed(GDialog dialog) {
                Map<Principal2, AccessRights> newRights = new HashMap<>();
                for (Map.Entry<Principal2, AccessLevel> selected : selectedLevels.entrySet()) {
                    final Principal2 recipient = selected.getKey();
                    final AccessLevel access = selected.getValue();
                    // UNKNOWN picks are skipped, so those recipients are left out of the new
                    // rights.
                    if(access.equals(AccessLevel.UNKNOWN)) {
                        continue;
                    }
                    AccessRights newlySelectedRights = access.rights;
                    newRights.put(recipient, newlySelectedRights);
                }
                // Id, owner and version are kept and only the rights are replaced, so the access
                // controls must be non-null by the time Save runs.
                accessControls = new AccessControls(accessControls.id, accessControls.owner, accessControls.version, newRights);
                // This only records the edit with the manager. The cloud manager copies it into
                // its edited map, and the server is updated later by saveSharingSettingsToServer.
                manager.saveSharing(CloudWorkflowSharingOptions.this);
                return true;
            }
        });
    }

    @Override
    protected List<AccessLevel> getAccessLevels() {
        // Workflows offer only read-only and no-access.
        return List.of(AccessLevel.READ_ONLY, AccessLevel.NO_ACCESS);
    }

    @Override
    protected void onCancel() {
        manager.resetSharingToOriginal(this.workflowId);
    }

    public String getWorkflowName() {
        return (String)nameOption.getValue();
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public AccessControls getAccessControls() {
        return accessControls;
    }

}
