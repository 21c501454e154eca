/*
 * Keeps the sharing state for one workflow at a time in the cloud workspace, in three maps keyed
 * by workflow id: the ACL fetched from the server, an "original" options object and an "edited"
 * options object. fetchAccessControls wipes all three maps and loads the ACL, and
 * getSharingOptions then builds both options objects from that cached ACL. saveSharing replaces
 * the original with a copy of the given options. saveSharingSettingsToServer compares that copy's
 * ACL with the fetched one and sends roles only when they differ. Workflow ids are resolved to
 * database UUIDs through the workspace root folder while holding its lock.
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
import com.nordedex.plugins.cloud.primitives.AccessControlList2;
import com.nordedex.plugins.cloud.primitives.AccessRights;
import com.nordedex.plugins.cloud.primitives.ExtendedPrincipal;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;
import com.nordedex.plugins.cloud.workspace.WorkspaceLocalDataManager;
import com.nordedex.plugins.cloud.workspace.requests.FetchSharedItemRequest;
import com.nordedex.plugins.cloud.workspace.requests.SetRolesRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jebl.util.ProgressListener;

public class CloudWorkflowSharingManager implements WorkflowSharingManager<CloudWorkflowSharingOptions> {

    /* This maps the id of a workflow to Options/ACLs
       We have to keep the original options and edited options in sync when updating
     */
    private final CloudWorkspace workspace;
    /**
     * Options last stored by updateOptions; saveSharingSettingsToServer sends the ACL it reads
     * from here.
     */
    private final Map<String, CloudWorkflowSharingOptions> originalOptions = new HashMap<>();
    /**
     * Options handed out for editing; resetSharingToOriginal swaps an entry for a fresh object
     * built from the original's name and ACL.
     */
    private final Map<String, CloudWorkflowSharingOptions> editedOptions = new HashMap<>();
    /**
     * ACL as fetched from the server, kept as the baseline that decides whether saving has
     * anything to send.
     */
    private final Map<String, AccessControlList2> accessControls = new HashMap<>();

    public CloudWorkflowSharingManager(CloudWorkspace workspace) {
        this.workspace = workspace;
    }

    /**
     * Both objects are created only the first time an id is seen, from whatever ACL is cached then
     * (null if no fetch stored one for this id); later calls return the same edited object even if
     * workflowName differs.
     */
    public CloudWorkflowSharingOptions getSharingOptions(String id, String workflowName){
        AccessControlList2 acl = accessControls.get(id);
        this.originalOptions.computeIfAbsent(id, k -> new CloudWorkflowSharingOptions(this, id, workflowName, acl));
        this.editedOptions.computeIfAbsent(id, k -> new CloudWorkflowSharingOptions(this, id, workflowName, acl));
        return editedOptions.get(id);
    }

    public SharingSummary fetchAccessControls(String workflowId) {
        // Clearing first means state for any previously loaded workflow is dropped, so only the
        // latest fetched workflow is tracked.
        clearEverything();
        UUID uuid = getWorkflowUuid(workflowId);
        try {
            AccessControlList2 acl = workspace.execute(new FetchSharedItemRequest(ProgressListener.EMPTY, uuid));
            accessControls.put(workflowId, acl);
            return summarize(acl.roles);
        } catch (RequestExecutionException e) {
            // A failed request leaves the maps empty and yields null rather than a summary, so
            // callers must handle a missing result.
            return null;
        }
    }

    public boolean isCloudAvailable(){
        return workspace.getClient().getLoginState() == ConnectionLoginState.LOGGED_IN;
    }

    public void clearEverything(){
        this.originalOptions.clear();
        this.editedOptions.clear();
        this.accessControls.clear();
    }


    @Override
    public void resetSharingToOriginal(String id) {
        // Ids that were never registered are ignored; the edited entry stays as it is.
        if(originalOptions.containsKey(id)){
            CloudWorkflowSharingOptions o = originalOptions.get(id);
            CloudWorkflowSharingOptions edited = new CloudWorkflowSharingOptions(this, id, o.getWorkflowName(), o.getAccessControls());
            editedOptions.put(id, edited);
        }
    }


    public void updateOptions(CloudWorkflowSharingOptions options) {
        String id = options.getWorkflowId();
        // Only the original map is replaced; the edited object handed out earlier is left in
        // editedOptions.
        CloudWorkflowSharingOptions o = new CloudWorkflowSharingOptions(this, id, options.getWorkflowName(), options.getAccessControls());
        originalOptions.put(id, o);
    }

    public void saveSharingSettingsToServer(String id) {
        // With nothing registered there is nothing to compare or send.
        if (originalOptions.isEmpty()) {
            return;
        }

        // Entries registered under "newWorkflow" are moved to the real ID here
        if (!originalOptions.containsKey(id) && originalOptions.containsKey("newWorkflow")) {
            originalOptions.put(id, originalOptions.remove("newWorkflow"));
            accessControls.put(id, accessControls.remove("newWorkflow"));
        }

        CloudWorkflowSharingOptions opts = originalOptions.get(id);
        if (opts == null) {
            return;
        }
        AccessControlList2 acl = opts.getAccessControls();

        // A null ACL counts as nothing to send, and equality with the fetched ACL means the user
        // made no effective change.
        if (acl == null || acl.equals(accessControls.get(id))) {
            // There have been no changes
            clearEverything();
            return;
        }

        // Null roles are sent as an empty grant map.
        Map<ExtendedPrincipal, AccessRights> grant = acl.roles != null ? acl.roles : new HashMap<>();
        UUID uuid = getWorkflowUuid(id);
        if (uuid == null) {
            // No database item is known for this workflow
            clearEverything();
            return;
        }
        // After a successful request the maps are not cleared, so the saved ACL stays as the
        // original.
        try {
            SetRolesRequest request = new SetRolesRequest(ProgressListener.EMPTY, uuid, grant);
            workspace.execute(request);
        } catch (RequestExecutionException e) {
            // Failures are not rethrown; each kind is reported in its own warning or error dialog
            // with no parent window.
            if (e instanceof InvalidAclException) {
                Dialogs.showMessageDialog(e.getMessage(), "Invalid sharing options", null, Dialogs.DialogIcon.WARNING);
            } else if (e instanceof RequestForbiddenException) {
                Logs.warning("User opened permissions dialog without sufficient permissions: " + e.getMessage());
                Dialogs.showMessageDialog("You do not have sufficient permissions to edit sharing options", "Not enough permissions", null, Dialogs.DialogIcon.WARNING);
            } else {
                Logs.warning("An unexpected problem occurred\n" + StringUtilities.formatStackTrace(e));
                Dialogs.showMessageDialog(e.getMessage(), "Failed to update sharing options", null, Dialogs.DialogIcon.ERROR);
            }
        }
    }

    public SharingSummary getSharingSummary(String workflowId) {
        // The id must already have an original entry, created by getSharingOptions or
        // updateOptions, before a summary is asked for.
        AccessControlList2 acl = this.originalOptions.get(workflowId).getAccessControls();
        if(acl == null){
            return new SharingSummary(0, 0, 0);
        }
        return summarize(acl.roles);
    }

    private UUID getWorkflowUuid(String externalId) {
        // Returns null when the root folder holds no item with this external id.
        WorkspaceLocalDataManager dataManager = workspace.getRootFolder();
        synchronized (dataManager.getLock()){
            return dataManager.findByExternalId(externalId)
                    .map(item -> item.uuid)
                    .orElse(null);
        }
    }

    /**
     * Counts each principal once by type; other types are skipped. For example, one organization
     * and two users give SharingSummary(1, 0, 2).
     */
    private SharingSummary summarize(Map<ExtendedPrincipal, AccessRights> acls){
        int organizations = 0;
        int groups = 0;
        int users = 0;
        for(ExtendedPrincipal p: acls.keySet()){
            switch (p.getPrincipalType()){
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
        // The options must be the CloudWorkflowSharingOptions produced by this manager, or the
        // cast fails.
        updateOptions((CloudWorkflowSharingOptions)options);
    }

    public Options getEditableOptions(String id, String workflowName) {
        return getSharingOptions(id, workflowName);
    }
}
