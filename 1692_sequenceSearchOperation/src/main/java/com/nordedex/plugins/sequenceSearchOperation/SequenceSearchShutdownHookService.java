/*
 * Presents local sequence searches as jobs of a hidden remote service, so they appear in the
 * operations list and take part in application shutdown. The constructor registers a listener on
 * the SearchJobRegistry. A started search is announced as a new job, and a finished one is
 * announced with its final status and then appended to an XML store of completed jobs. getJobs
 * combines the registry's running callbacks with that store. cancelJobs matches jobs to running
 * callbacks by search id, and deleteJobs removes finished jobs from the store. canShutdown and
 * _shutdown hand off to the registry's confirm and cancel-all steps.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.utilities.PersistentXmlList;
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

import unnamed.DebugLog;

public class SequenceSearchShutdownHookService extends GeneiousRemoteService {

    private final SearchJobRegistry manager;
    /**
     * Kept in sequenceSearchCompletedJobs.xml so finished searches are listed again after a
     * restart; each entry is one SearchCallbackAsRemoteJobSerializable.
     */
    private final PersistentXmlList<SearchCallbackAsRemoteJobSerializable> completedJobsStore = new PersistentXmlList<SearchCallbackAsRemoteJobSerializable>("sequenceSearchCompletedJobs.xml", SearchCallbackAsRemoteJobSerializable.class);

    public SequenceSearchShutdownHookService(SearchJobRegistry manager) {
        this.manager = manager;

        // Registered in the constructor, so only searches added to the registry after this service
        // exists produce a searchStarted event.
        manager.addListener(new SearchListener() {
            @Override
            public void searchStarted(SequenceSearchRetrieveCallback callback) {
                DebugLog.log("Starting search for " + callback.getSearchId() + " from " + Thread.currentThread().getName());
                fireAddRemoteJobs(Collections.singletonList(callback.toRemoteJob(SequenceSearchShutdownHookService.this)));
            }

            @Override
            public void searchFinished(SequenceSearchRetrieveCallback callback, boolean succeeded) {
                RemoteJob job = callback.toRemoteJob(SequenceSearchShutdownHookService.this);
                // Precedence is fixed: a failed search is FAILED even if it was also cancelled, a
                // successful but cancelled one is CANCELLED, and anything else is DONE.
                JobStatus status = JobStatus.DONE;
                if(!succeeded) {
                    status = JobStatus.FAILED;
                } else if(callback.isCanceled()) {
                    status = JobStatus.CANCELLED;
                }
                job.setStatus(status);
                fireNotifyJobsUpdated(Collections.singletonList(job));

                // A failure to save is reported, not rethrown. The status update above has already
                // gone out, so only the copy kept for the next session is lost.
                SearchCallbackAsRemoteJobSerializable serializable = new SearchCallbackAsRemoteJobSerializable(job);
                try {
                    completedJobsStore.add(serializable);
                } catch (JDOMException e) {
                    ErrorReporter.reportError("Error saving data for completed Sequence Search, it will not show up in the Operations Table after restarting Geneious", e);
                } catch (IOException e) {
                    ErrorReporter.reportError("Error saving data for completed Sequence Search, it will not show up in the Operations Table after restarting Geneious", e);
                }
            }

        });
    }

    @Override
    public boolean canShutdown() {
        // With no registry there is nothing to wait for, so shutdown is allowed without a dialog.
        return manager == null || manager.confirmShutdown();
    }

    @Override
    protected void _shutdown() {
        if(manager != null) {
            manager.shutDownAll();
        }
    }

    @Override
    public boolean showInServiceTree() {
        return false;
    }

    @Override
    public String getUniqueID() {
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

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public Icons getIcons() {
        return null;
    }

    /**
     * Running searches come first, then stored completed ones. The registry removes a callback
     * before its listeners add it to the store, so a call that lands between the two steps lists
     * that search in neither place.
     */
    @Override
    public List<RemoteJob> getJobs() {
        List<RemoteJob> remoteJobs = new ArrayList<RemoteJob>();
        for(SequenceSearchRetrieveCallback callback : manager.getCallbacks()) {
            remoteJobs.add(callback.toRemoteJob(this));
        }
        for(SearchCallbackAsRemoteJobSerializable job : completedJobsStore.getAll("Some previously run Sequence Searches will be missing from the Operations Table.")) {
            remoteJobs.add(new RemoteJob(job.id, job.name, job.status, job.created, this));
        }
        return remoteJobs;
    }

    /**
     * Matches each requested job against the running callbacks by comparing search id to job id.
     * Jobs with no running match, such as completed ones from the store, are collected and
     * reported together in one SomeJobsFailedException after all matched searches have been
     * cancelled.
     */
    @Override
    public void cancelJobs(List<RemoteJob> jobs) throws SomeJobsFailedException, UnsupportedOperationException {
        List<RemoteJob> notCancelled = new ArrayList<RemoteJob>();
        for(RemoteJob toCancel : jobs) {
            boolean found = false;
            for(SequenceSearchRetrieveCallback callback : manager.getCallbacks()) {
                if(callback.getSearchId().equals(toCancel.getId())) {
                    // Requires search ids to be unique among running callbacks.
                    assert !found;
                    callback.cancel();
                    found = true;
                }
            }
            if(!found) {
                notCancelled.add(toCancel);
            }
        }
        if(!notCancelled.isEmpty()) {
            throw new SomeJobsFailedException("Couldn't find some sequence searches to cancel", notCancelled);
        }
    }

    /**
     * Each job is turned back into the serialized form so the store can match entries;
     * matchesElement needs id, name, status and creation time all equal. Listeners hear of the
     * removal only after the store update succeeds, and on failure every requested job is reported
     * as failed.
     */
    @Override
    public void deleteJobs(List<RemoteJob> jobs) throws SomeJobsFailedException {
        List<SearchCallbackAsRemoteJobSerializable> currentCompletedJobs = new ArrayList<SearchCallbackAsRemoteJobSerializable>();
        for(RemoteJob j : jobs) {
            // Only jobs in a final status are expected, since running jobs never enter the store.
            assert j.getStatus().isFinal();
            currentCompletedJobs.add(new SearchCallbackAsRemoteJobSerializable(j));
        }
        
        try {
            completedJobsStore.removeAll(currentCompletedJobs);
        } catch (JDOMException e) {
            throw new SomeJobsFailedException("Error deleting Sequence Search jobs", e, jobs);
        } catch (IOException e) {
            throw new SomeJobsFailedException("Error deleting Sequence Search jobs", e, jobs);
        }

        fireRemoveRemoteJobs(jobs);
    }

    @Override
    public void requestRefresh() {
        // do nothing, jobs update themselves
    }

    @Override
    public boolean isRefreshable() {
        return false;
    }

    @Override
    public boolean supportsOperation(DocumentOperation operation) {
        return false;
    }

    @Override
    public JPanel getPanel() {
        return null;
    }

    /**
     * Record of one job's id, name, status and creation time, written to and read back from a
     * single XML element.
     */
    public static class SearchCallbackAsRemoteJobSerializable implements SerializedXmlSerializableList.XMLSerializableWithEqualsMethod {
        private String id;
        private String name;
        private JobStatus status;
        private Date created;

        private static final String ID_ELEMENT = "id";
        private static final String NAME_ELEMENT = "name";
        private static final String STATUS_ELEMENT = "status";
        private static final String CREATED_ELEMENT = "created";

        SearchCallbackAsRemoteJobSerializable( RemoteJob job ) {
            this.id = job.getId();
            this.name = job.getName();
            this.status = job.getStatus();
            this.created = job.getCreated();
        }

        /**
         * Reads what toXML writes, looking up each child by name so element order does not matter.
         * The created text is milliseconds since the epoch, so "1500" becomes new Date(1500).
         * Status text must equal a JobStatus constant name or valueOf throws; a missing id or name
         * child, or a non-numeric created value, also throws.
         */
        public SearchCallbackAsRemoteJobSerializable( Element xml ) {
            this.id = xml.getChild( ID_ELEMENT ).getText();
            this.name = xml.getChild( NAME_ELEMENT ).getText();
            this.status = JobStatus.valueOf( xml.getChildText( STATUS_ELEMENT ) );
            String createdString = xml.getChildText( CREATED_ELEMENT );
            this.created = new Date( Long.parseLong( createdString ) );
        }

        /**
         * Returns false at the first child that is missing or whose text differs. The creation
         * time is compared as the decimal text of its millisecond value, the same form toXML
         * writes.
         */
        public boolean matchesElement( Element xml ) {
            Element idElement = xml.getChild( ID_ELEMENT );
            if(idElement == null || !idElement.getText ().equals( id )) {
                return false;
            }
            Element nameElement = xml.getChild( NAME_ELEMENT );
            if(nameElement == null || !nameElement.getText ().equals( name )) {
                return false;
            }
            Element statusElement = xml.getChild( STATUS_ELEMENT );
            if(statusElement == null || !statusElement.getText ().equals( status.name() )) {
                return false;
            }
            Element createdElement = xml.getChild( CREATED_ELEMENT );
            return createdElement != null && createdElement.getText ().equals( "" + created.getTime() );
        }

        public Element toXML() {
            Element rootElement = new Element( "serialisedSearchCallbackAsRemoteJob" );
            // Id, name and status go into CDATA so their text is stored without escaping markup
            // characters; the creation time is written as plain numeric text.
            rootElement.addContent( new Element( ID_ELEMENT ).setContent( new CDATA( id ) ) );
            rootElement.addContent( new Element( NAME_ELEMENT ).setContent( new CDATA( name ) ) );
            rootElement.addContent( new Element( CREATED_ELEMENT ).setText("" + created.getTime() ) );
            rootElement.addContent( new Element( STATUS_ELEMENT ).setContent( new CDATA( status.name() ) ) );
            return rootElement;
        }

        /**
         * Always throws; instances are rebuilt through the Element constructor instead.
         */
        public void fromXML( Element xml ) throws XMLSerializationException {
            throw new UnsupportedOperationException();
        }
    }
}
