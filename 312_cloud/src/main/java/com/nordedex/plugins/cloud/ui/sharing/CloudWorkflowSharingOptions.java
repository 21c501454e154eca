/*
 * Editable sharing form for one workflow, built on SharingOptions, that offers ADMIN and USE
 * access. Access levels picked in the panel are collected in changedAccess through the base class
 * callbacks. Save turns every level except NONE into a permission entry, replaces the held
 * AccessControls with one carrying these permissions, and passes this object to the manager's
 * saveSharing. The panel can be created only once per object.
 */
package com.nordedex.plugins.cloud.ui.sharing;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.WorkflowSharingManager;
import com.nordedex.plugins.cloud.primitives.AccessControls;
import com.nordedex.plugins.cloud.primitives.ExtendedPrincipal;
import com.nordedex.plugins.cloud.primitives.PermissionEntry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

public class CloudWorkflowSharingOptions extends SharingOptions {

    private final WorkflowSharingManager<CloudWorkflowSharingOptions> manager;
    private final Options.StringOption nameOption;
    private final String workflowId;
    /**
     * Set by the first createPanel; a second call throws.
     */
    private boolean panelCreated;

    private AccessControls accessControls;
    /**
     * Latest level chosen per principal; removing a principal drops its entry, so Save sends only
     * principals still listed.
     */
    private final Map<ExtendedPrincipal, AccessLevel> changedAccess = new HashMap<>();

    /**
     * @param manager The manager to invoke when the options are saved
     * @param workflowId The workflow's unique key
     * @param workflowName The display name of the workflow
     * @param accessControls The current sharing options
     */
    public CloudWorkflowSharingOptions(CloudWorkflowSharingManager manager, String workflowId, String workflowName, AccessControls accessControls) {
        // The workflow name is held in this option, and both the dialog title and getWorkflowName
        // read it back.
        this.nameOption = addStringOption("name", "", workflowName);
        this.nameOption.setRestorePreferenceApplies(false);
        this.workflowId = workflowId;
        this.manager = manager;
        this.accessControls = accessControls;
    }

    @Override
    public JPanel createPanel() {
        if (panelCreated) {
            throw new IllegalStateException ("After using this panel you should create a new CloudWorkflowSharingOptions object");
        }
        panelCreated = true;
        SharingPanel sharingPanel = createSharingPanel();
        JPanel panel = sharingPanel.getPanel();
        PrincipalChoices addChoices = sharingPanel.getChoices();

        // Fills the panel and its add choices from the access controls given at construction.
        initialise(accessControls, addChoices);

        return panel;
    }

    @Override
    protected void registerComboBox(ExtendedPrincipal ep, GComboBox<AccessLevel> choices) {
        // Changes are tracked through accessLevelChanged instead
    }

    @Override
    protected void accessLevelChanged(ExtendedPrincipal ep, AccessLevel accessLevel) {
        changedAccess.put(ep, accessLevel);
    }

    @Override
    protected void principalRemoved(ExtendedPrincipal ep) {
        changedAccess.remove(ep);
    }

    public Dialogs.DialogOptions getDialogOptions() {
        return createDialogOptions("Manage sharing - " + nameOption.getValue(), new Dialogs.DialogAction("Save") {
                @Override
                public boolean performed(GDialog dialog) {
                    Map<ExtendedPrincipal, PermissionEntry> changedSetting = new HashMap<>();

                    for (Map.Entry<ExtendedPrincipal, AccessLevel> entry : changedAccess.entrySet()) {
                        ExtendedPrincipal principal = entry.getKey();
                        AccessLevel access = entry.getValue();
                        // NONE means no access, so that principal gets no entry in the map sent.
                        if(access.equals(AccessLevel.NONE)) {
                            continue;
                        }
                        changedSetting.put(principal, access.permission);
                    }

                    // Keeps the previous organization, groups and users lists and replaces only
                    // the permissions; for example, changes {A: ADMIN, B: NONE} give permissions
                    // holding only A with ADMIN's permission.
                    accessControls = new AccessControls(accessControls.organization, accessControls.groups, accessControls.users, changedSetting);

                    manager.saveSharing(CloudWorkflowSharingOptions.this);

                    return true;
                }
            });
    }

    @Override
    protected List<AccessLevel> getAvailableAccessLevels() {
        return List.of(AccessLevel.ADMIN, AccessLevel.USE);
    }

    @Override
    protected void revert() {
        // Restores the manager's saved options from the pending ones for this workflow.
        manager.resetSharingToOriginal(workflowId);
    }

    public String getWorkflowName() {
        return nameOption.getValue();
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public AccessControls getAccessControls() {
        return accessControls;
    }


}
