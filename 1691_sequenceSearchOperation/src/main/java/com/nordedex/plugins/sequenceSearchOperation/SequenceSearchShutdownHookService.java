/*
 * Presents sequence searches as jobs in the operations table and ties their lifetime to shutdown.
 * A listener registered on the SearchContext announces each task when it starts. When a task
 * finishes, the listener sends an update with the final status and hands a serializable copy to
 * completedJobs. getJobs merges active tasks with these saved records, cancelJobs cancels matching
 * active tasks by search ID, and deleteJobs removes saved records before announcing the removal.
 * Shutdown checks and the shutdown itself are delegated to the SearchContext.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.utilities.SerializedXmlSerializableList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.JPanel;

import org.jdom.CDATA;
import org.jdom.Element;
import org.jdom.JDOMException;

public class SequenceSearchShutdownHookService extends GeneiousRemoteService {
    /**
     * Source of active searches and target of the shutdown calls.
     */
    private final SearchContext searchesManager;
    /**
     * Records of finished searches, kept so that getJobs can list them next to the active tasks.
     */
    private final SerializedXmlSerializableList<SearchCallbackAsRemoteJobSerializable> completedJobs = new SerializedXmlSerializableList<SearchCallbackAsRemoteJobSerializable>("sequenceSearchCompletedJobs.xml", SearchCallbackAsRemoteJobSerializable.class);

    public SequenceSearchShutdownHookService(SearchContext sequenceSearchesManager) {
        this.searchesManager = sequenceSearchesManager;
        sequenceSearchesManager.addSearchListener(new SearchTaskListener() {
            @Override
            public void searchStarted(SearchTask task) {
                // The listener is registered in the constructor, so every search started through
                // this context is announced as a single new job.
                Logs.info("Starting search for "+task.getSearchId()+" from "+Thread.currentThread().getName());
                fireAddRemoteJobs(Collections.singletonList(task.toRemoteJob(SequenceSearchShutdownHookService.this)));
            }

            @Override
            public void searchFinished(SearchTask task, boolean success) {
                RemoteJob job = task.toRemoteJob(SequenceSearchShutdownHookService.this);
                // Failure takes precedence over cancellation. An unsuccessful task is FAILED even
                // if it was canceled, a successful but canceled task is CANCELLED, and anything
                // else is DONE.
                JobStatus status = JobStatus.DONE;
                if (!success) {
                    status = JobStatus.FAILED;
                } else if (task.isCanceled()) {
                    status = JobStatus.CANCELLED;
                }
                job.setStatus(status);
                fireNotifyJobsUpdated(Collections.singletonList(job));
                SearchCallbackAsRemoteJobSerializable serializable = new SearchCallbackAsRemoteJobSerializable(job);
                // Saving errors are passed to ErrorUtilities and not rethrown. The status update
                // has already gone out by then, and the listener returns normally.
                try {
                    completedJobs.a(serializable);
                } catch (JDOMException e) {
                    ErrorUtilities.a("Error saving data for completed BLAST search, it will not show up in the Operations Table after restarting Geneious", e);
                } catch (IOException e) {
                    ErrorUtilities.a("Error saving data for completed BLAST search, it will not show up in the Operations Table after restarting Geneious", e);
                }
            }
        });
    }

    public boolean canShutdown() {
        // With no SearchContext there is nothing to wait for, so shutdown is always allowed.
        return searchesManager == null || searchesManager.canShutdown();
    }

    protected void _shutdown() {
        if (searchesManager != null) {
            searchesManager.shutdown();
        }
    }

    public boolean showInServiceTree() {
        return false;
    }

    @Override
    public String getUniqueID() {
        // Fixed ID, the same on every run.
        return "sequenceSearchShutdownHookService";
    }

    @Override
    public String getName() {
        return "Local";
    }

    @Override
    public String getDescription() {
        return "";
    }

    public String getHelp() {
        return "";
    }

    public Icons getIcons() {
        return null;
    }

    /**
     * Active tasks come first, followed by the saved records rebuilt as RemoteJob objects owned by
     * this service.
     */
    public List<RemoteJob> getJobs() {
        List<RemoteJob> result = new ArrayList<RemoteJob>();
        for (SearchTask search : searchesManager.getActiveSearches()) {
            result.add(search.toRemoteJob(this));
        }
        for (SearchCallbackAsRemoteJobSerializable job : (List<SearchCallbackAsRemoteJobSerializable>) (List) completedJobs.a("Some previously run BLAST searches will be missing from the Operations Table.")) {
            result.add(new RemoteJob(job.id, job.name, job.status, job.created, this));
        }
        return result;
    }

    /**
     * Each requested job is looked up among the active searches by search ID and canceled if
     * found. Jobs not found are collected and reported together at the end. Example: canceling A
     * and B when only A is active cancels A, then throws SomeJobsFailedException listing B.
     */
    public void cancelJobs(List<RemoteJob> jobs) throws SomeJobsFailedException, UnsupportedOperationException {
        List<RemoteJob> missingJobs = new ArrayList<RemoteJob>();
        for(RemoteJob job : jobs) {
            boolean found = false;
            for (SearchTask search : searchesManager.getActiveSearches()) {
                if(search.getSearchId().equals(job.getId())) {
                    // Search IDs are expected to be unique among active searches.
                    assert !found;
                    found = true;
                    search.cancelSearch();
                }
            }
            if(!found) {
                missingJobs.add(job);
            }
        }
        if(!missingJobs.isEmpty()) {
            throw new SomeJobsFailedException("Couldn't find some sequence searches to cancel", missingJobs);
        }
    }

    /**
     * Only jobs in a final state may be deleted. The removal event fires only after completedJobs
     * has taken the change. On a JDOM or IO error, every requested job is reported as failed and
     * no event is sent.
     */
    public void deleteJobs(List<RemoteJob> jobs) throws SomeJobsFailedException {
        List<SearchCallbackAsRemoteJobSerializable> serializableJobs = new ArrayList<SearchCallbackAsRemoteJobSerializable>();
        for (RemoteJob job: jobs) {
            assert job.getStatus().isFinal();
            serializableJobs.add(new SearchCallbackAsRemoteJobSerializable(job));
        }
        try {
            completedJobs.a(serializableJobs);
        } catch (JDOMException e) {
            throw new SomeJobsFailedException("Error deleting BLAST jobs", e, jobs);
        } catch (IOException e) {
            throw new SomeJobsFailedException("Error deleting BLAST jobs", e, jobs);
        }
        fireRemoveRemoteJobs(jobs);
    }

    public void requestRefresh() {
        // We don't need to do anything
    }

    public boolean isRefreshable() {
        return false;
    }

    public boolean supportsOperation(DocumentOperation operation) {
        return false;
    }

    public JPanel getPanel() {
        return null;
    }

    /**
     * Stored form of a finished job: its ID, name, status and creation time, written as XML and
     * compared against stored XML field by field.
     */
    public static class SearchCallbackAsRemoteJobSerializable implements SerializedXmlSerializableList.XMLSerializableWithEqualsMethod {

        private String id;
        private String name;
        private JobStatus status;
        private Date created;

        private static final String ID_TAG = "id";
        private static final String NAME_TAG = "name";
        private static final String STATUS_TAG = "status";
        private static final String CREATED_TAG = "created";

        SearchCallbackAsRemoteJobSerializable(RemoteJob job) {
            this.id = job.getId();
            this.name = job.getName();
            this.status = job.getStatus();
            this.created = job.getCreated();
        }
        
        /**
         * The ID and name elements must exist, the status text must be the name of a JobStatus
         * constant, and the created text is milliseconds since the epoch.
         */
        public SearchCallbackAsRemoteJobSerializable(Element element) {
            this.id = element.getChild(ID_TAG).getText();
            this.name = element.getChild(NAME_TAG).getText();
            this.status = JobStatus.valueOf(element.getChildText(STATUS_TAG));
            String createdString = element.getChildText(CREATED_TAG);
            this.created = new Date(Long.parseLong(createdString));
        }

        /**
         * Compares a stored element with this record. Each of the four children must exist and
         * match exactly: status is compared by constant name and creation time by its millisecond
         * value. Any missing child yields false.
         */
        public boolean a(Element element) {
            Element oldId = element.getChild(ID_TAG);
            if(oldId == null || !oldId.getText().equals(id)) {
                return false;
            }

            Element oldName = element.getChild(NAME_TAG);
            if(oldName == null || !oldName.getText().equals(name)) {
                return false;
            }

            Element oldStatus = element.getChild(STATUS_TAG);
            if(oldStatus == null || !oldStatus.getText().equals(status.name())) {
                return false;
            }

            Element oldCreatedTag = element.getChild(CREATED_TAG);
            return oldCreatedTag != null && oldCreatedTag.getText().equals(""+created.getTime());

        }

        public Element toXML() {
            Element element = new Element("serialisedSearchCallbackAsRemoteJob");
            // Text fields are wrapped in CDATA so that values containing markup characters
            // survive; the creation time is stored as plain millisecond text.
            element.addContent(new Element(ID_TAG).setContent(new CDATA(id)));
            element.addContent(new Element(NAME_TAG).setContent(new CDATA(name)));
            element.addContent(new Element(CREATED_TAG).setText(""+created.getTime()));
            element.addContent(new Element(STATUS_TAG).setContent(new CDATA(status.name())));
            return element;
        }

        public void fromXML(Element element) throws XMLSerializationException {
            // Restoring goes through the Element constructor; this method always throws.
            throw new UnsupportedOperationException();
        }
    }
}
