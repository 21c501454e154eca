/*
 * Stores workflows as named XML elements in a cloud workspace, exposed through the hidden-element
 * methods of a writable database service. Each read or write runs a workspace request under one
 * lock and merges the returned revision numbers into the synchronizer's known revisions. The first
 * successful fetch submits the synchronizer to the workspace as a polling task; each poll re-lists
 * the workflows, compares their revisions with the known ones and notifies database service
 * listeners on any difference. A logout stops the synchronizer, and the perUser flag selects
 * private or shared workflows for every request.
 */
package com.nordedex.plugins.cloud.database;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloud.CloudPreferences;
import com.nordedex.plugins.cloud.NucleusCloudService;
import com.nordedex.plugins.cloud.client.ClientStateListener;
import com.nordedex.plugins.cloud.client.CloudService;
import com.nordedex.plugins.cloud.client.ConnectionLoginState;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.primitives.NamedEntry;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceManager;
import com.nordedex.plugins.cloud.workspace.requests.DiscardItemRequest;
import com.nordedex.plugins.cloud.workspace.requests.ListWorkflowsRequest;
import com.nordedex.plugins.cloud.workspace.requests.UpdateItemsRequest;
import com.nordedex.plugins.cloud.workspace.sync.PollingTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.math.Random;
import jebl.util.ProgressListener;

import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Element;

public class WorkflowsCloudService extends WritableDatabaseService.DummyService {
    /**
     * Serializes the workspace requests made here with polls and guards knownRevisions, which both
     * sides read and replace.
     */
    private final Object lock = new Object();
    private final CloudWorkspaceManager workspace;
    private final WorkflowSynchronizer synchronizer;

    private ClientStateListener loginListener;
    /**
     * Set only in fetchElements, checked and set under lock, so the synchronizer is submitted at
     * most once per instance.
     */
    private volatile boolean pollingStarted;
    private final boolean perUser;
    private final ListWorkflowsRequest.Filter.SharingFilter sharingFilter;

    public WorkflowsCloudService(CloudWorkspaceManager workspace, boolean isPerUser) {
        super("Workflows cloud service", workspace.getService().getRootUniqueId(), NucleusCloudService.icons);
        this.workspace = workspace;
        // Per-user services list PRIVATE workflows and shared ones list SHARED; the same choice
        // drives every list request and the synchronizer's log text.
        this.sharingFilter = isPerUser
                ? ListWorkflowsRequest.Filter.SharingFilter.PRIVATE
                : ListWorkflowsRequest.Filter.SharingFilter.SHARED;
        synchronizer = new WorkflowSynchronizer(workspace, 60);
        attachSynchronizer(synchronizer);
        this.perUser = isPerUser;
    }

    private void attachSynchronizer(WorkflowSynchronizer synchronizer) {
        loginListener = new ClientStateListener() {
            @Override
            public void onLoginStateChanged(ConnectionLoginState newState) {
                if (newState == ConnectionLoginState.LOGGING_OUT) {
                    synchronizer.stop();
                }
            }
        };
        CloudService cloudService = workspace.getConnection();
        cloudService.addListener(loginListener);
        // Applies the current state at once, so a connection already logging out stops the
        // synchronizer without waiting for a change event.
        loginListener.onLoginStateChanged(cloudService.getLoginState());
    }

    /**
     * Unnamed elements are rejected; workflows must be stored under caller-given names.
     */
    public Map<Element, String> addHiddenElements(Collection<Element> newElements, ProgressListener progressListener) {
        throw new UnsupportedOperationException("Not supported for workflows");
    }

    public void addHiddenElements(Map<String, Element> newElementsByName, ProgressListener progressListener) throws DatabaseServiceException {
        synchronized (lock) {
            List<NamedEntry> entries = new ArrayList<>();
            for (Map.Entry<String, Element> entry : newElementsByName.entrySet()) {
                // The fourth argument is true for a shared service and false for a per-user one.
                entries.add(new NamedEntry(null, entry.getKey(), entry.getValue(), !perUser));
            }
            UpdateItemsRequest request = new UpdateItemsRequest(progressListener, entries);
            List<NamedEntry> received = workspace.execute(request);
            // Recording the returned revisions means a later poll that sees the same revisions
            // does not report this write as a change.
            synchronizer.mergeRevisions(received);
        }
    }

    public String addHiddenElement(Element newElement, ProgressListener progressListener) throws DatabaseServiceException {
        throw new UnsupportedOperationException("Not supported for workflows");
    }

    public void addHiddenElement(String name, Element newElement, ProgressListener progressListener) throws DatabaseServiceException {
        addHiddenElements(Map.of(name, newElement), progressListener);
    }

    public Map<String, Element> getHiddenElements(ProgressListener progressListener) throws DatabaseServiceException {
        return fetchElements(new ListWorkflowsRequest.Filter(sharingFilter), progressListener);
    }

    public Map<String, Element> getHiddenElements(Collection<String> elementNames, ProgressListener progressListener) throws DatabaseServiceException {
        // A List is passed through as-is; any other collection is copied with List.copyOf, which
        // throws on null names.
        return fetchElements(new ListWorkflowsRequest.Filter(sharingFilter, (elementNames instanceof List) ?
                        (List<String>) elementNames : List.copyOf(elementNames)),
                progressListener);
    }

    private Map<String, Element> fetchElements(ListWorkflowsRequest.Filter filter, ProgressListener progressListener) throws DatabaseServiceException {
        synchronized (lock) {
            ListWorkflowsRequest request = new ListWorkflowsRequest(progressListener, filter);
            List<NamedEntry> entries = workspace.execute(request);
            Map<String, Element> result = new HashMap<>();
            for (NamedEntry entry : entries) {
                // If two entries share a name, the later one replaces the earlier in the result.
                result.put(entry.name, entry.element);
            }
            synchronizer.mergeRevisions(entries);
            // Polling starts only after a fetch succeeded, since an exception from execute leaves
            // the flag false and the next fetch tries again.
            if (!pollingStarted) {
                pollingStarted = true;
                workspace.submitChange(synchronizer);
            }
            return result;
        }
    }

    public Element getHiddenElement(String elementName, ProgressListener progressListener) throws DatabaseServiceException {
        Map<String, Element> result = getHiddenElements(List.of(elementName), progressListener);
        // Anything but exactly one result, including none, throws, and a single result under
        // another name throws too.
        if (result.size() != 1) {
            throw new DatabaseServiceException("Found " + result.size() + " results for workflow " + elementName + ". Expected 0 or 1", false);
        }
        if (!result.containsKey(elementName)) {
            throw new DatabaseServiceException("Results do not contain an element for " + elementName, false);
        }
        return result.get(elementName);
    }

    public String[] getHiddenElementNames() throws DatabaseServiceException {
        Logs.warning("This method is unoptimized due to no server support, calling getHiddenElements(ProgressListener) is recommended");
        // Runs the full listing outside lock and does not update known revisions, so polling state
        // is unaffected.
        List<NamedEntry> received = workspace.execute(new ListWorkflowsRequest(ProgressListener.EMPTY, new ListWorkflowsRequest.Filter(sharingFilter)));
        return received.stream().map(ne -> ne.name).toArray(String[]::new);
    }

    public void updateHiddenElement(String name, Element updatedElement, ProgressListener progressListener) throws DatabaseServiceException {
        synchronized (lock) {
            NamedEntry entry = new NamedEntry(null, name, updatedElement, !perUser);
            UpdateItemsRequest request = new UpdateItemsRequest(progressListener, List.of(entry));
            List<NamedEntry> response = workspace.execute(request);
            synchronizer.mergeRevisions(response);
        }
    }

    public void removeHiddenElement(String elementName) throws DatabaseServiceException {
        synchronized (lock) {
            DiscardItemRequest request = new DiscardItemRequest(ProgressListener.EMPTY, elementName);
            workspace.execute(request);
            // Dropping the name keeps the next poll, which no longer lists it, from reporting the
            // deletion as a change.
            synchronizer.knownRevisions.remove(elementName);
        }
    }

    /**
     * Inner polling task sharing the outer lock, workspace and sharing filter; it overrides
     * getPeriod and poll of PollingTask.
     */
    private class WorkflowSynchronizer extends PollingTask {
        /**
         * Workflow name to last seen revision; replaced wholesale by each successful poll and
         * extended by mergeRevisions.
         */
        private Map<String, Integer> knownRevisions = new HashMap<>();

        public WorkflowSynchronizer(CloudWorkspaceManager workspace, int periodSeconds) {
            super(workspace, periodSeconds);
        }

        @Override
        protected long getPeriod() {
            // Adds a random value from Random.nextInt(60) to the base period, so successive
            // periods vary instead of repeating the base of 60 passed by the constructor.
            return periodSeconds + Random.nextInt(60);
        }

        @Override
        protected void poll() {
            synchronized (lock) {
                checkNotShutdown();
                ListWorkflowsRequest request = new ListWorkflowsRequest(ProgressListener.EMPTY, new ListWorkflowsRequest.Filter(sharingFilter));
                try {
                    boolean changeDetected = false;
                    Map<String, Integer> revisions = readRevisions(workspace.execute(request));
                    // Any added name, removed name or changed revision makes the maps unequal,
                    // e.g. {a=3} against {a=4} or against {a=3, b=1}.
                    if (!knownRevisions.equals(revisions)) {
                        changeDetected = true;
                    }
                    // Replaced even when unchanged, so the next comparison is always against the
                    // latest listing.
                    knownRevisions = revisions;
                    if (changeDetected) {
                        notifyChanged();
                    }
                } catch (RequestExecutionException e) {
                    // A failed request is only logged: known revisions stay as they were and no
                    // listener is notified.
                    String message = "Cloud: Failed to poll workflows";
                    if (e.isNetworkConnectionError()) {
                        message += " due to network connection problem";
                    }
                    Logs.warning(message);
                }
            }
        }

        private Map<String, Integer> readRevisions(List<NamedEntry> entries) {
            Map<String, Integer> result = new HashMap<>();
            for (NamedEntry entry : entries) {
                String name = entry.name;
                Element element = entry.element;
                // A missing revisionNumber attribute counts as 0, so an element without it and one
                // with revisionNumber 0 compare equal.
                int revisionNumber = 0;
                try {
                    Attribute attribute = element.getAttribute("revisionNumber");
                    if (attribute != null) {
                        revisionNumber = attribute.getIntValue();
                    }
                } catch (DataConversionException e) {
                    // With debug logging on, a malformed revision aborts the whole read; otherwise
                    // the stack trace is logged and the revision stays 0.
                    if (CloudPreferences.isDebugLoggingEnabled()) {
                        throw new RuntimeException(e);
                    }
                    Logs.info(StringUtilities.formatStackTrace(e));
                }
                result.put(name, revisionNumber);
            }
            return result;
        }

        private void notifyChanged() {
            Logs.info("Workflows change detected for " + sharingFilter + ", notifying");
            // Every registered listener is told once per detected change, with no detail about
            // which workflows changed.
            for (DatabaseServiceListener listener : (List<DatabaseServiceListener>) (List) getDatabaseServiceListeners()) {
                listener.hiddenElementsChanged();
            }
        }

        public void mergeRevisions(List<NamedEntry> entries) {
            // Unlike poll, this adds or overwrites entries without removing names absent from the
            // given list.
            knownRevisions.putAll(readRevisions(entries));
        }

        @Override
        public String toString() {
            return "Workflow synchronizer (" + sharingFilter + ")";
        }
    }
}
