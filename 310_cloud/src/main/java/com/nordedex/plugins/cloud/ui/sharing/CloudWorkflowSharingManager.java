/*
 * Caches sharing state for each workflow in the workflow editor, and sends edited access controls
 * to the cloud server only when asked. fetchAccessControls starts a session: it clears all state,
 * then stores the ACL the server returns. optionsFor builds two option objects from that ACL, one
 * kept as the last saved edit and one handed to the sharing panel. Saving a panel copies it into
 * the edited map, and cancelling rebuilds the panel entry from that saved copy.
 * saveSharingSettingsToServer compares the saved edit with the fetched ACL and sends it only when
 * they differ.
 */
package com.nordedex.plugins.cloud.ui.sharing;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SharingSummary;
import com.nordedex.geneious.publicapi.plugin.WorkflowSharingManager;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloud.client.ConnectionLoginState;
import com.nordedex.plugins.cloud.client.exceptions.InvalidAclException;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.client.exceptions.RequestForbiddenException;
import com.nordedex.plugins.cloud.primitives.AccessControls;
import com.nordedex.plugins.cloud.primitives.AccessRights;
import com.nordedex.plugins.cloud.primitives.Principal2;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;
import com.nordedex.plugins.cloud.workspace.WorkspaceIndex;
import com.nordedex.plugins.cloud.workspace.requests.GetAccessControlsRequest;
import com.nordedex.plugins.cloud.workspace.requests.SetAccessControlsRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jebl.util.ProgressListener;

public class CloudWorkflowSharingManager implements WorkflowSharingManager<CloudWorkflowSharingOptions> {

    private final CloudWorkspace workspace;
    /**
     * Last saved edit per workflow id; rememberOptions writes it, and it is read when summarizing
     * or sending to the server.
     */
    private final Map<String, CloudWorkflowSharingOptions> editedOptions = new HashMap<>();
    /**
     * Options instances handed to the panel; they may hold unsaved changes until saveSharing or
     * resetSharingToOriginal replaces the saved or shown entry.
     */
    private final Map<String, CloudWorkflowSharingOptions> panelOptions = new HashMap<>();
    /**
     * ACL as last fetched from the server, the baseline that decides whether an edit needs
     * sending.
     */
    private final Map<String, AccessControls> accessControlsByWorkflow = new HashMap<>();

    public CloudWorkflowSharingManager(CloudWorkspace workspace) {
        super();
        this.workspace = workspace;
    }

    public CloudWorkflowSharingOptions optionsFor(String workflowId, String name) {
        // This is null if fetchAccessControls has not run or has failed for this id, in which case
        // both options start with no access controls.
        AccessControls accessControls = accessControlsByWorkflow.get(workflowId);
        // Separate instances go into each map, so panel edits leave the saved entry alone until
        // saveSharing copies them over. Existing entries are kept, so repeated calls return the
        // same panel instance.
        editedOptions.computeIfAbsent(workflowId, ignore -> new CloudWorkflowSharingOptions(this, workflowId, name, accessControls, null));
        panelOptions.computeIfAbsent(workflowId, ignore -> new CloudWorkflowSharingOptions(this, workflowId, name, accessControls, null));
        return panelOptions.get(workflowId);
    }

    /**
     * @param workflowId The id of the workflow to get access controls for
     * @return A summary of the access controls from the cloud server, <code>null</code> if the request fails
     */
    public SharingSummary fetchAccessControls(String workflowId) {
        // Fetching starts a fresh session, so cached edits for every workflow, not only this one,
        // are dropped.
        clearEverything();
        UUID uuid = findWorkflowUuid(workflowId);
        try {
            AccessControls acl = workspace.execute(new GetAccessControlsRequest(ProgressListener.EMPTY, uuid));
            accessControlsByWorkflow.put(workflowId, acl);
            return summarize(acl.rights);
        } catch (RequestExecutionException e) {
            // After a failure, the ACL map has no entry for this id.
            return null;
        }
    }

    public boolean isCloudAvailable() {
        return workspace.getConnection().getLoginState() == ConnectionLoginState.LOGGED_IN;
    }

    public void clearEverything() {
        editedOptions.clear();
        panelOptions.clear();
        accessControlsByWorkflow.clear();
    }

    @Override
    public void resetSharingToOriginal(String oldId) {
        // Without a saved entry there is nothing to restore, so the panel entry is left unchanged.
        if(editedOptions.containsKey(oldId)) {
            CloudWorkflowSharingOptions oldOptions = editedOptions.get(oldId);
            CloudWorkflowSharingOptions copiedOptions = new CloudWorkflowSharingOptions(this,
                    oldId, oldOptions.getWorkflowName(), oldOptions.getAccessControls(), null);
            panelOptions.put(oldId, copiedOptions);
        }
    }

    public void rememberOptions(CloudWorkflowSharingOptions options) {
        String workflowId = options.getWorkflowId();
        // A separate options object is stored. When the panel's Save later assigns new access
        // controls to the passed instance, this saved entry keeps the ones it was given here.
        CloudWorkflowSharingOptions optionsCopy = new CloudWorkflowSharingOptions(
                this, workflowId, options.getWorkflowName(), options.getAccessControls(), null);
        editedOptions.put(workflowId, optionsCopy);
    }

    @Override
    public void saveSharing(Options options) {
        rememberOptions((CloudWorkflowSharingOptions) options);
    }

    public void saveSharingSettingsToServer(String workflowId) {
        // Nothing has been saved since the last clear, so no request is sent.
        if (editedOptions.isEmpty()) {
            return;
        }

        // Edits saved under the key "newWorkflow", before the workflow had its own id, move to the
        // real id together with their fetched ACL.
        if (!editedOptions.containsKey(workflowId) && editedOptions.containsKey("newWorkflow")) {
            editedOptions.put(workflowId, editedOptions.remove("newWorkflow"));
            accessControlsByWorkflow.put(workflowId, accessControlsByWorkflow.remove("newWorkflow"));
        }
        CloudWorkflowSharingOptions cloudWorkflowSharingOptions = editedOptions.get(workflowId);
        if(cloudWorkflowSharingOptions == null) {
            return;
        }
        AccessControls ac = cloudWorkflowSharingOptions.getAccessControls();
        // The edit is sent only when it differs from the fetched ACL. With no fetched entry it is
        // compared with null, so any non-null edit is sent.
        if (ac != null && !ac.equals(accessControlsByWorkflow.get(workflowId))) {
            // A null rights map is sent as an empty map.
            Map<Principal2, AccessRights> rights = ac.rights == null ? new HashMap<Principal2, AccessRights>() : ac.rights;
            UUID uuid = findWorkflowUuid(workflowId);
            // The workflow is not in the workspace index, so the cached state is dropped and
            // nothing is sent.
            if(uuid == null) {
                clearEverything();
                return;
            }

            try {
                SetAccessControlsRequest request = new SetAccessControlsRequest(ProgressListener.EMPTY, uuid, rights);
                workspace.execute(request);
            } catch (RequestExecutionException e) {
                // Each failure type gets its own message, none is rethrown, and the cached maps
                // are left as they were.
                if(e instanceof InvalidAclException) {
                    Dialogs.showMessageDialog(e.getMessage(), "Invalid sharing options", null, Dialogs.DialogIcon.WARNING);
                } else if(e instanceof RequestForbiddenException) {
                    Logs.warning("User opened permissions dialog without sufficient permissions: " + e.getMessage());
                    Dialogs.showMessageDialog("You do not have sufficient permissions to edit sharing options", "Not enough permissions", null, Dialogs.DialogIcon.WARNING);
                } else {
                    Logs.warning("An unexpected problem occurred\n" + StringUtilities.formatStackTrace(e));
                    Dialogs.showMessageDialog(e.getMessage(), "Failed to update sharing options", null, Dialogs.DialogIcon.ERROR);
                }
            }
        } else {
            // Equal or absent access controls end the session the same way as a missing workflow.
            clearEverything();
            // probably nothing has changed
        }
    }

    public SharingSummary getSharingSummary(String workflowId) {
        // A saved entry for this id must exist, from optionsFor or saveSharing; otherwise get
        // returns null and this call throws a NullPointerException.
        AccessControls accessControls = editedOptions.get(workflowId).getAccessControls();
        if (accessControls == null) {
            // No access controls means no recipients, so every count is zero.
            return new SharingSummary(0, 0, 0);
        }
        return summarize(accessControls.rights);
    }

    public Options getEditableOptions(String workflowId, String name) {
        return optionsFor(workflowId, name);
    }

    private UUID findWorkflowUuid(String workflowId) {
        WorkspaceIndex index = workspace.getIndex();
        // The lookup runs while holding the index's lock object; an id that is not in the index
        // yields null.
        synchronized (index.getLock()) {
            return index.find(workflowId).map(w -> w.uuid).orElse(null);
        }
    }

    /**
     * Counts recipients by principal type and ignores their rights. For example, two users and one
     * group give SharingSummary(0, 1, 2), in the order organizations, groups, users. A type
     * outside the three cases adds to no count.
     */
    private SharingSummary summarize(Map<Principal2, AccessRights> recipients) {
        int organizations = 0;
        int groups = 0;
        int users = 0;
        for(Principal2 recipient : recipients.keySet()) {
            switch (recipient.getType()) {
                case GROUP:
                    groups++;
                    break;
                case ORGANIZATION:
                    organizations++;
                    break;
                case USER:
                    users++;
                    break;
            }
        }

        return new SharingSummary(organizations, groups, users);
    }

}
