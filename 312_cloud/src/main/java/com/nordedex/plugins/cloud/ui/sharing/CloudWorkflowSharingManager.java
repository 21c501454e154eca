/*
 * Keeps the sharing state of workflows in three maps keyed by workflow oid: access controls as
 * fetched from the server, pending options staged by saveSharing, and saved options handed out for
 * editing. fetchAccessControls clears all three and loads one workflow's access controls;
 * getSharingOptions then builds options from that cached value, and a dialog save stages a copy as
 * pending. saveSharingSettingsToServer sends the pending permissions only when they differ from
 * the fetched ones and the workflow's UUID is found locally, and shows a dialog for each kind of
 * request failure. resetSharingToOriginal replaces the saved options with a copy of the pending
 * ones.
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
import com.nordedex.plugins.cloud.primitives.ExtendedPrincipal;
import com.nordedex.plugins.cloud.primitives.PermissionEntry;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;
import com.nordedex.plugins.cloud.workspace.LocalDocumentStore;
import com.nordedex.plugins.cloud.workspace.WorkspaceChange.GetWorkflowAccessControls;
import com.nordedex.plugins.cloud.workspace.WorkspaceChange.SetWorkflowAccessControls;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jebl.util.ProgressListener;

public class CloudWorkflowSharingManager implements WorkflowSharingManager<CloudWorkflowSharingOptions> {

    private final CloudWorkspace workspace;
    /**
     * Options waiting to be sent by saveSharingSettingsToServer; each is either a copy made by
     * stageOptions or an instance created by getSharingOptions.
     */
    private final Map<String, CloudWorkflowSharingOptions> pendingOptions = new HashMap<String, CloudWorkflowSharingOptions>();
    private final Map<String, CloudWorkflowSharingOptions> savedOptions = new HashMap<String, CloudWorkflowSharingOptions>();
    /**
     * Access controls as last fetched, used as the baseline that pending changes are compared
     * with.
     */
    private final Map<String, AccessControls> accessControlsByWorkflowId = new HashMap<>();

    public CloudWorkflowSharingManager(CloudWorkspace workspace) {
        this.workspace = workspace;
    }

    /**
     * Get the sharing options for the specified workflow.
     *
     * @param workflowOid The workflow's unique key
     * @return The current sharing options
     */
    public CloudWorkflowSharingOptions getSharingOptions(String workflowOid, String workflowName) {
        AccessControls accessControls = accessControlsByWorkflowId.get(workflowOid);
        // computeIfAbsent keeps any options already present; a new oid gets two separate instances
        // sharing the cached AccessControls, which is null if nothing was fetched for that oid.
        // The saved instance is the one returned for editing.
        pendingOptions.computeIfAbsent(workflowOid, key -> new CloudWorkflowSharingOptions(this, workflowOid, workflowName, accessControls));
        savedOptions.computeIfAbsent(workflowOid, key -> new CloudWorkflowSharingOptions(this, workflowOid, workflowName, accessControls));
        return savedOptions.get(workflowOid);
    }

    /**
     * Fetch the access controls
     * @param workflowOid The workflow's unique key
     * @return A summary of the sharing or <code>null</code> if unable to fetch
     */
    public SharingSummary fetchAccessControls(String workflowOid) {
        // Dropping all cached state first means only this workflow's data is kept; on a request
        // failure the maps stay empty and null is returned.
        clearEverything();
        UUID uuid = getWorkflowUuid(workflowOid);
        try {
            AccessControls accessControls = workspace.getWorkflowAccessControls(new GetWorkflowAccessControls(ProgressListener.EMPTY, uuid));
            accessControlsByWorkflowId.put(workflowOid, accessControls);
            return summarize(accessControls.permissions);
        } catch (RequestExecutionException e) {
            return null;
        }
    }

    public boolean isCloudAvailable() {
        return workspace.getConnection().getLoginState() == ConnectionLoginState.LOGGED_IN;
    }

    public void clearEverything() {
        pendingOptions.clear();
        savedOptions.clear();
        accessControlsByWorkflowId.clear();
    }

    @Override
    public void resetSharingToOriginal(String workflowOid) {
        // Does nothing when no options are pending for the workflow.
        if (pendingOptions.containsKey(workflowOid)) {
            CloudWorkflowSharingOptions options = pendingOptions.get(workflowOid);
            CloudWorkflowSharingOptions optionsCopy = new CloudWorkflowSharingOptions(this, workflowOid, options.getWorkflowName(), options.getAccessControls());
            savedOptions.put(workflowOid, optionsCopy);
        }
    }

    /**
     * Add a copy of the options to the pending list
     */
    public void stageOptions(CloudWorkflowSharingOptions options) {
        String workflowOid = options.getWorkflowId();
        // A new options object is stored rather than the edited one, so a later Save in the same
        // dialog, which reassigns the edited object's access controls, does not change what is
        // pending until it is staged again.
        CloudWorkflowSharingOptions optionsCopy = new CloudWorkflowSharingOptions(this, workflowOid, options.getWorkflowName(), options.getAccessControls());
        pendingOptions.put(workflowOid, optionsCopy);
    }

    /**
     * Saves the pending sharing options of the workflow to the server
     */
    public void saveSharingSettingsToServer(String workflowOid) {
        if (pendingOptions.isEmpty()) {
            return;
        }
        // Options staged under the placeholder key "newWorkflow" are moved to the real oid,
        // together with their fetched access controls, when nothing is pending under that oid.
        if(!pendingOptions.containsKey(workflowOid) && pendingOptions.containsKey("newWorkflow")) {
            pendingOptions.put(workflowOid, pendingOptions.remove("newWorkflow"));
            accessControlsByWorkflowId.put(workflowOid, accessControlsByWorkflowId.remove("newWorkflow"));
        }

        CloudWorkflowSharingOptions options = pendingOptions.get(workflowOid);
        if(options == null) {
            return;
        }
        AccessControls accessControls = options.getAccessControls();
        // Unchanged access controls are detected with equals against the fetched baseline; in that
        // case, as with null ones, all state is cleared and no request is made.
        if (accessControls == null || accessControls.equals(accessControlsByWorkflowId.get(workflowOid))) {
            // We don't have proper sharing to set, or there were no changes
            clearEverything();
            return;
        }
        // Null permissions are sent as an empty map.
        Map<ExtendedPrincipal, PermissionEntry> permissionEntryMap = accessControls.permissions != null ? accessControls.permissions : new HashMap<>();

        UUID uuid = getWorkflowUuid(workflowOid);
        // A workflow that the local document store cannot find gets no request, and all state is
        // cleared.
        if(uuid == null) {
            clearEverything();
            return;
        }
        try {
            SetWorkflowAccessControls request = new SetWorkflowAccessControls(ProgressListener.EMPTY, uuid, permissionEntryMap);
            workspace.setWorkflowAccessControls(request);
        } catch (RequestExecutionException e) {
            // Errors are shown in dialogs with no parent window, and the staged state is left as
            // it is.
            if(e instanceof InvalidAclException) {
                Dialogs.showMessageDialog(e.getMessage(), "Invalid sharing options", null, Dialogs.DialogIcon.WARNING);
            }
            else if(e instanceof RequestForbiddenException) {
                Logs.warning("User opened permissions dialog without sufficient permissions: " + e.getMessage());
                Dialogs.showMessageDialog("You do not have sufficient permissions to edit sharing options", "Not enough permissions", null, Dialogs.DialogIcon.WARNING);
            }
            else {
                Logs.warning("An unexpected problem occurred\n" + StringUtilities.formatStackTrace(e));
                Dialogs.showMessageDialog(e.getMessage(), "Failed to update sharing options", null, Dialogs.DialogIcon.ERROR);
            }
        }
    }

    public SharingSummary getSharingSummary(String workflowOid)  {
        // Counts come from the pending options, not the fetched baseline, so they reflect staged
        // edits.
        AccessControls accessControls = pendingOptions.get(workflowOid).getAccessControls();
        if(accessControls == null) {
            return new SharingSummary(0, 0, 0);
        }
        return summarize(accessControls.permissions);
    }

    private UUID getWorkflowUuid(String worfklowId) {
        LocalDocumentStore documentStore = workspace.getDocumentStore();
        // Looked up while holding the store's lock; an oid with no matching workflow gives null.
        synchronized (documentStore.getLock()) {
            return documentStore.findWorkflow(worfklowId).map(r -> r.uuid).orElse(null);
        }
    }

    private SharingSummary summarize(Map<ExtendedPrincipal, PermissionEntry> permissions) {
        int organizations = 0;
        int groups = 0;
        int users = 0;

        for (ExtendedPrincipal ep : permissions.keySet()) {
            // Principal types other than these three are not counted.
            switch(ep.getPrincipalType()) {
                case ORGANIZATION:
                    organizations++;
                    break;
                case GROUP:
                    groups++;
                    break;
                case USER:
                    users++;
                    break;
            }
        }

        return new SharingSummary(organizations, groups, users);
    }

    @Override
    public void saveSharing(Options options) {
        // Called by the options dialog's Save action; the options are staged here, not sent.
        stageOptions((CloudWorkflowSharingOptions)options);
    }

    public Options getEditableOptions(final String workflowId, String workflowName) {
        return getSharingOptions(workflowId, workflowName);
    }
}
