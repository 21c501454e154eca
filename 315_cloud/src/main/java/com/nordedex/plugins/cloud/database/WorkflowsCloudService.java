/*
 * Stores workflows in the cloud workspace as hidden elements and runs a polling synchronizer that
 * notices changes on the server. Writes and full reads record each workflow's revision number in
 * the synchronizer, so a poll notifies database listeners only when the server's revisions differ
 * from what this service last saw. The first successful full read registers the synchronizer as a
 * sync observer, and logging out stops it. An instance lock serializes the server requests with
 * the revision map shared with the poller. Permission checks instead hold the workspace root
 * folder's state lock.
 */
package com.nordedex.plugins.cloud.database;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloud.NucleusCloudService;
import com.nordedex.plugins.cloud.client.CloudWorkspaceClient;
import com.nordedex.plugins.cloud.client.ConnectionLoginState;
import com.nordedex.plugins.cloud.client.ConnectionStateListener;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.primitives.AccessEntry;
import com.nordedex.plugins.cloud.primitives.AccessRights;
import com.nordedex.plugins.cloud.ui.sharing.CloudWorkflowSharingManager;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;
import com.nordedex.plugins.cloud.workspace.WorkspaceLocalDataManager;
import com.nordedex.plugins.cloud.workspace.requests.FetchSharedItemsRequest;
import com.nordedex.plugins.cloud.workspace.requests.RefreshEntriesRequest;
import com.nordedex.plugins.cloud.workspace.requests.UnlockDocumentsRequest;
import com.nordedex.plugins.cloud.workspace.sync.PeriodicSyncTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import jebl.util.ProgressListener;

import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Element;

public class WorkflowsCloudService extends WritableDatabaseService.DummyService {
    /**
     * Binary name of the inner class, e.g. it ends in
     * "WorkflowsCloudService$WorkflowSynchronizer".
     */
    public static final String synchronizerClassName = WorkflowSynchronizer.class.getName();

    /**
     * Guards knownRevisions and serializes the add, update, full-read and remove requests against
     * poll.
     */
    private final Object lock = new Object();
    private final CloudWorkspace workspace;
    private final WorkflowSynchronizer synchronizer;
    private ConnectionStateListener loginStateListener;
    /**
     * Volatile so the one-time registration check in getHiddenElements reads the latest value; it
     * is only written while the lock is held.
     */
    private volatile boolean hasSynchronized;

    public WorkflowsCloudService(CloudWorkspace workspace) {
        super("Workflows cloud service", workspace.getRootService().getRootUniqueId(), NucleusCloudService.cloudIcons);
        this.workspace = workspace;
        this.synchronizer = new WorkflowSynchronizer(workspace);
        watchLoginState(synchronizer);
    }

    private void watchLoginState(WorkflowSynchronizer synchronizer) {
        loginStateListener = new ConnectionStateListener() {
            @Override
            public void onLoginStateChanged(ConnectionLoginState state) {
                if (state == ConnectionLoginState.LOGGING_OUT) {
                    synchronizer.stop();
                }
            }
        };
        CloudWorkspaceClient client = workspace.getClient();
        client.addConnectionListener(loginStateListener);
        // Applies the current state at once, so a service created during logout stops its
        // synchronizer without waiting for the next state change.
        loginStateListener.onLoginStateChanged(client.getLoginState());
    }

    public Map<Element, String> addHiddenElements(Collection<Element> newElements, ProgressListener progress) {
        throw new UnsupportedOperationException("Not supported for workflows");
    }

    public void addHiddenElements(Map<String, Element> newElementsByName, ProgressListener progress) throws DatabaseServiceException {
        // Each entry carries only a name and an element; the entries the server returns are used
        // for sharing and revisions.
        synchronized (this.lock) {
            List<AccessEntry> entries = new ArrayList<>();
            for (Map.Entry<String, Element> entry : newElementsByName.entrySet()) {
                entries.add(new AccessEntry(null, null, entry.getKey(), entry.getValue(), null));
            }
            List<AccessEntry> result = workspace.execute(new RefreshEntriesRequest(progress, entries));
            CloudWorkflowSharingManager manager = workspace.getRootFolder().getRootService().getSharingManager();
            // Without a sharing manager no sharing settings are saved, but revisions are still
            // recorded.
            if (manager != null) {
                for (AccessEntry r : result) {
                    manager.saveSharingSettingsToServer(r.name);
                }
            }
            // Recording our own revisions means the next poll finds them already known and does
            // not report this write as a change.
            synchronizer.recordRevisions(result);
        }
    }

    public String addHiddenElement(Element newElement, ProgressListener progress) throws DatabaseServiceException {
        throw new UnsupportedOperationException("Not supported for workflows");
    }

    public void addHiddenElement(String name, Element newElement, ProgressListener progress) throws DatabaseServiceException {
        addHiddenElements(Map.of(name, newElement), progress);
    }

    public Map<String, Element> getHiddenElements(ProgressListener progress) throws DatabaseServiceException {
        synchronized (this.lock) {
            // Every call fetches all shared items from the server.
            List<AccessEntry> result = workspace.execute(new FetchSharedItemsRequest(progress));
            Map<String, Element> map = new HashMap<>();
            for (AccessEntry access : result) {
                map.put(access.name, access.element);
            }
            synchronizer.recordRevisions(result);

            // Only the first successful call starts periodic syncing. If the request throws, the
            // flag stays false and a later call tries again.
            if (!hasSynchronized) {
                hasSynchronized = true;
                workspace.addSyncObserver(synchronizer);
            }
            return map;
        }
    }

    /**
     * Permission checks use only locally registered items, looked up under the root folder's state
     * lock; an unknown id gives false.
     */
    public boolean hasReadPermissionForWorkflow(String workflowLocalId) {
        WorkspaceLocalDataManager rootFolder = workspace.getRootFolder();
        synchronized (rootFolder.getStateLock()) {
            Optional<AccessEntry> itemOpt = rootFolder.findRegisteredItem(workflowLocalId);
            if (itemOpt.isEmpty()) {
                return false;
            } else {
                AccessEntry item = itemOpt.get();
                AccessRights permissions = item.permissions;
                return permissions.canRead();
            }
        }
    }

    public boolean hasWritePermissionForWorkflow(String workflowLocalId) {
        WorkspaceLocalDataManager rootFolder = workspace.getRootFolder();
        synchronized (rootFolder.getStateLock()) {
            Optional<AccessEntry> itemOpt = rootFolder.findRegisteredItem(workflowLocalId);
            if (itemOpt.isEmpty()) {
                return false;
            } else {
                AccessEntry item = itemOpt.get();
                AccessRights permissions = item.permissions;
                return permissions.canWrite();
            }
        }
    }

    public boolean hasFullPermissionForWorkflow(String workflowLocalId) {
        WorkspaceLocalDataManager rootFolder = workspace.getRootFolder();
        synchronized (rootFolder.getStateLock()) {
            Optional<AccessEntry> itemOpt = rootFolder.findRegisteredItem(workflowLocalId);
            if (itemOpt.isEmpty()) {
                return false;
            } else {
                AccessEntry item = itemOpt.get();
                AccessRights permissions = item.permissions;
                return permissions.hasFullAccess();
            }
        }
    }

    /**
     * Filters the full fetch, so it also records revisions and may start syncing, just like
     * getHiddenElements.
     */
    public Map<String, Element> getHiddenElements(Collection<String> elementNames, ProgressListener progress) throws DatabaseServiceException {
        Map<String, Element> hiddenElements = getHiddenElements(progress);
        Map<String, Element> map = new HashMap<>();
        for (String name : hiddenElements.keySet()) {
            if (elementNames.contains(name)) {
                map.put(name, hiddenElements.get(name));
            }
        }
        return map;
    }

    public Element getHiddenElement(String elementName, ProgressListener progress) throws DatabaseServiceException {
        // Returns null when no workflow has that name.
        return getHiddenElements(progress).get(elementName);
    }

    public String[] getHiddenElementNames() throws DatabaseServiceException {
        Logs.warning("This method is unoptimized due to no server support, calling getHiddenElements(ProgressListener) is recommended");
        // Unlike getHiddenElements, this neither takes the lock nor records revisions.
        return workspace.execute(new FetchSharedItemsRequest(ProgressListener.EMPTY))
                .stream()
                .map(entry -> entry.name)
                .toArray(String[]::new);
    }

    public void updateHiddenElement(String name, Element updatedElement, ProgressListener progress) throws DatabaseServiceException {
        synchronized (this.lock) {
            // Same request as adding one workflow, but sharing settings are not saved afterwards.
            AccessEntry entry = new AccessEntry(null, null, name, updatedElement, null);
            RefreshEntriesRequest request = new RefreshEntriesRequest(progress, List.of(entry));
            List<AccessEntry> result = workspace.execute(request);
            synchronizer.recordRevisions(result);
        }
    }

    public void removeHiddenElement(String name) throws DatabaseServiceException {
        AccessEntry access;
        WorkspaceLocalDataManager rootFolder = workspace.getRootFolder();
        // The lookup holds the state lock, which is released before the server call, so the two
        // locks are never held together here; unknown names return quietly.
        synchronized (rootFolder.getStateLock()) {
            Optional<AccessEntry> optAccess = rootFolder.findRegisteredItem(name);
            if (optAccess.isEmpty()) {
                return;
            }
            access = optAccess.get();
        }
        synchronized (this.lock) {
            workspace.execute(new UnlockDocumentsRequest(ProgressListener.EMPTY, access));
            // Forgetting the revision means a later poll that no longer sees the workflow finds
            // the maps equal and sends no notification.
            synchronizer.knownRevisions.remove(name);
        }
    }

    public boolean isCloud() {
        return true;
    }


    class WorkflowSynchronizer extends PeriodicSyncTask {

        /**
         * Maps each workflow name to its revision number. Poll replaces it whole and
         * recordRevisions merges into it; every access shown holds the outer lock.
         */
        private Map<String, Integer> knownRevisions = new HashMap<>();

        public WorkflowSynchronizer(CloudWorkspace context) {
            super(context);
        }

        @Override
        protected long getPollIntervalSeconds() {
            return intervalSeconds;
        }

        @Override
        protected void poll() {
            synchronized (lock) {
                checkNotShutDown();

                FetchSharedItemsRequest getAllSharedItemsRequest = new FetchSharedItemsRequest(ProgressListener.EMPTY);
                List<AccessEntry> entries;
                try {
                    entries = context.execute(getAllSharedItemsRequest);
                    final Map<String, Integer> revisionMap = toRevisionMap(entries);
                    // The whole maps are compared, so any added, removed or re-numbered workflow
                    // triggers one notification. Known {a:3} against server {a:4}, or against
                    // {a:3, b:1}, both count as changed.
                    boolean workflowsChanged = !knownRevisions.equals(revisionMap);
                    knownRevisions = revisionMap;
                    if (workflowsChanged) {
                        notifyWorkflowsChanged();
                    }
                    // The interval is recomputed after each successful poll from whether any
                    // workflows exist; a failed poll keeps the old interval.
                    changeInterval(computeInterval(entries.isEmpty()));
                } catch (RequestExecutionException e) {
                    String logMessage = "Cloud: Failed to poll workflows";
                    if (e.isNetworkConnectionError()) {
                        logMessage += " due to network connection problem";
                    }
                    Logs.warning(logMessage);
                }
            }
        }

        private Map<String, Integer> toRevisionMap(List<AccessEntry> entries) {
            Map<String, Integer> map = new HashMap<>();
            for(AccessEntry entry : entries) {
                String id = entry.name;
                Element element = entry.element;
                // A missing or non-integer revisionNumber attribute counts as 0; for "abc" the
                // stack trace is logged and the name maps to 0. With duplicate names, the last
                // entry wins.
                int revisionNumber = 0;
                try {
                    Attribute rev = element.getAttribute("revisionNumber");
                    if (rev != null) {
                        revisionNumber = rev.getIntValue();
                    }
                } catch (DataConversionException e) {
                    Logs.info(StringUtilities.formatStackTrace(e));
                }
                map.put(id, revisionNumber);
            }
            return map;
        }

        private void notifyWorkflowsChanged() {
            Logs.info("Workflows change detected for, notifying");
            // Runs with the outer lock held. The lock is reentrant, so a listener that calls
            // getHiddenElements on this thread does not block, while other threads wait for poll
            // to finish.
            for (DatabaseServiceListener listener : getDatabaseServiceListeners()) {
                listener.hiddenElementsChanged();
            }
        }

        public void recordRevisions(List<AccessEntry> entries) {
            // Merges rather than replaces, so workflows missing from the list keep their earlier
            // revisions.
            knownRevisions.putAll(toRevisionMap(entries));
        }

        @Override
        public String toString() {
            return "Workflow synchronizer";
        }
    }

}
