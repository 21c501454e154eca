/*
 * Presents the results of a database service retrieval as a live in-memory document list, filled
 * from one primary service plus any extra writable services, and supports removing and moving
 * documents back in the database. populateList calls retrieve on each service with its own
 * ListRetrieveCallback. That callback validates, annotates and adds incoming documents, and turns
 * progress and status reports into status-bar messages through the shared StatusProvider. Once the
 * retrieve calls return, the callbacks are marked completed, the list status is set and waiting
 * callers are released. The callbacks then drop their strong references so the list can be garbage
 * collected. A callback whose service opted into later changes may keep adding or removing
 * documents until the list's finalizer fires its change listeners.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.components.DelayDialog;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DocumentMover;
import com.nordedex.core.documents.LiveMemoryDocumentList;
import com.nordedex.core.services.ReferencedDocumentsResolver;
import com.nordedex.core.services.SummaryDocumentUtilities;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.common.privateapi.ClipboardAccess;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntryFieldImplementation;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntryImplementation;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.NamedTimer;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Timer;

import jebl.util.ProgressListener;

import org.virion.jam.panels.StatusProvider;
import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Removal and moves only reach the database when the primary service is writable and not
 * read-only; otherwise removeAll changes just the in-memory list and supportsMovingTo reports
 * false.
 */
public class DatabaseServiceDocumentList extends LiveMemoryDocumentList implements DocumentMover {
    @Override
    public String getFinalStatus() {
        return finalStatus;
    }

    @Override
    public boolean getAppendFinalStatus() {
        return appendFinalStatusToDefaultStatus;
    }

    /**
     * Any pending interrupt, including a cancelled callback, reports INTERRUPTED regardless of the
     * stored status, which goes from UNPOPULATED to POPULATING and then to POPULATED or
     * INTERRUPTED during populateList.
     */
    @Override
    public Status getStatus() {
        if (isInterruptRequested())
            return Status.INTERRUPTED;
        else
        {
            return status;
        }
    }

    /**
     * Written by a callback's setFinalStatus and read back through getAppendFinalStatus; paired
     * with finalStatus below.
     */
    Boolean appendFinalStatusToDefaultStatus = false;

    String finalStatus = null;

    private DatabaseService service;
    /**
     * Non-null only when the primary service is writable and not read-only; removeAll and
     * supportsMovingTo depend on this.
     */
    private WritableDatabaseService writableService = null;
    private Query query;
    /**
     * Passed unchanged to every retrieve call.
     */
    private URN[] urnsToNotRetrieve;
    private Status status = Status.UNPOPULATED;
    /**
     * Set by interrupt or by a cancelled callback; it makes addDocumentBatched drop further
     * additions and lets a later populateList run again instead of waiting.
     */
    private boolean populationCancelled = false;
    private boolean listPopulated = false;

    /**
     * Guarded by populationLock; callers of populateList that arrive while a population is running
     * wait until this turns true.
     */
    private boolean populationComplete = false;
    private final Object populationLock = new Object();
	private final Object statusLock = new Object();

	private final List<WritableDatabaseService> extraServices;
    /**
     * When non-null, populateList downloads full versions of these summary documents instead of
     * running the query.
     */
    private AnnotatedPluginDocument[] documentsToDownload;
    private final StatusProvider statusProvider;
    /**
     * One callback per service, keyed by the service object; the primary service's callback is the
     * only one created with isPrimary true.
     */
    private final Map<DatabaseService, ListRetrieveCallback> callbacks;

    /**
     * Example of the chosen verbs: a non-local writable service with documentsToDownload set gives
     * Download and Download, so status reads like Downloading document 3 of 10; a local one with a
     * query gives Search and Load, so status reads like Loaded 5 documents.
     */
    public DatabaseServiceDocumentList(DatabaseService service, List<WritableDatabaseService> extraServices, Query query, URN[] urnsToNotRetrieve, AnnotatedPluginDocument[] documentsToDownload, StatusProvider statusProvider) {
        super();
        this.extraServices = extraServices;
        this.documentsToDownload = documentsToDownload;
        this.statusProvider = statusProvider;
        this.service = service;
        // A read-only writable service is treated like a plain service, so the list never writes
        // back to it.
        if(service instanceof WritableDatabaseService) {
            this.writableService = (WritableDatabaseService)service;
            if(writableService.isReadOnly()) {
                writableService = null;
            }
        }
        this.query = query;
        this.urnsToNotRetrieve = urnsToNotRetrieve;

        boolean serviceIsLocal = false;
        if (service instanceof WritableDatabaseService)
        {
            serviceIsLocal = ((WritableDatabaseService) service).isLocal();
        }


        String activityVerb = this.documentsToDownload != null ? "Download" : "Search";
        String activityPastVerb = serviceIsLocal ? "Load" : "Download";
        callbacks = new HashMap<DatabaseService, ListRetrieveCallback>();
        // A null query counts as browsing a folder, which makes each callback describe its results
        // as folder contents.
        boolean browseQuery = query == null || query.isBrowse();
        callbacks.put(service, new ListRetrieveCallback(this, activityVerb, activityPastVerb, true, browseQuery));
        for (DatabaseService databaseService : extraServices) {
            callbacks.put(databaseService, new ListRetrieveCallback(this, activityVerb, activityPastVerb, false, browseQuery));
        }
    }

    /**
     * Exposes the inherited interrupt flag alone, so callbacks can test it without going back
     * through the overridden isInterruptRequested, which itself asks each callback.
     */
    private boolean superIsInterruptRequested() {
        return super.isInterruptRequested();
    }

    @Override
    public synchronized boolean isInterruptRequested() {
        if (super.isInterruptRequested())
            return true;

        for (ListRetrieveCallback callback : callbacks.values()) {
            if (callback.isCanceled()) {
                return true;
            }
        }

        return false;
    }


    @Override
    public void moveDocuments(List<AnnotatedPluginDocument> documents, WritableDatabaseService destination, ProgressListener progressListener) throws DatabaseServiceException {
        List<AnnotatedPluginDocument> movedDocuments = new ArrayList<AnnotatedPluginDocument>();
        int documentCount = 0;
        int numDocuments = documents.size();
        for(AnnotatedPluginDocument document : documents) {
            if(progressListener.setProgress(((double)documentCount)/numDocuments) || progressListener.setMessage("moving document " + (documentCount + 1) + " of " + numDocuments)) {
                break;
            }
            documentCount++;
            boolean moved = destination.moveDocument(document, ProgressListener.EMPTY);
            // Documents moved within the list's own service stay listed; only documents that left
            // it are collected for removal.
            if(moved && destination != service && !movedDocuments.add(document)) {
                throw new DatabaseServiceException("failed to add document to destination list; URN is '" + document.getURN() + "'", false);
            }
        }
        // Uses the inherited removeAll so the moved documents leave only the in-memory list; this
        // class's removeAll would also delete them from the writable service.
        super.removeAll(movedDocuments);
    }

    @Override
    public boolean removeAll(Collection collection) {
        if(writableService != null) {

            final String title = "Removing documents";
            final AtomicReference<ProgressListener> listenerRef = new AtomicReference<ProgressListener>();
            final AtomicBoolean removed = new AtomicBoolean(false);

            final Collection collection1 = collection;
            Runnable removeRunner = new Runnable() {
                public void run() {
                    ProgressListener progressListener = listenerRef.get();
                    boolean docRemoved = false;
                    int i = 0;
                    int size = collection1.size();
                    for(Object o : collection1) {
                        progressListener.setProgress(((double)i)/size);
                        i++;
                        AnnotatedPluginDocument document = (AnnotatedPluginDocument)o;
                        try {
                            // A failed removal shows an error and moves on to the next document,
                            // leaving the failed one in the list.
                            writableService.removeDocument(document, ProgressListener.EMPTY);
                            // Calls the inherited remove so the list entry goes without another
                            // database call; the OR keeps the result true once any removal
                            // succeeded.
                            docRemoved = DatabaseServiceDocumentList.super.remove(document) || docRemoved;
                            // Cancellation is checked after each successful removal; documents
                            // already removed stay removed.
                            if(progressListener.isCanceled()) {
                                break;
                            }
                        } catch (DatabaseServiceException e) {
                            ErrorUtilities.displayExceptionMessage("Failed to remove document(s)", e);
                        }
                    }
                    removed.set(docRemoved);
                }
            };

            // On the event dispatch thread the work runs through DelayDialog with an empty
            // listener, so there is no progress or stop control; off it, a ProgressFrame shows
            // progress and a Stop button that the loop polls.
            if(EventQueue.isDispatchThread()) {
                listenerRef.set(ProgressListener.EMPTY);
                DelayDialog.executeTask(null, title, removeRunner);
            }
            else {
                ProgressFrame progressFrame = new ProgressFrame(title, title);
                progressFrame.setCancelButtonLabel("Stop");
                listenerRef.set(progressFrame);
                removeRunner.run();
                progressFrame.setComplete();
            }

            return removed.get();
        }
        else {
            return super.removeAll(collection);
        }
    }

    /**
     * Checks each search result property against the declared fields by code. For example, a field
     * with code length and value type Integer accepts length mapped to 5 but throws for length
     * mapped to the string 5. A wrong type always throws; an unknown code only logs a warning when
     * running from a distribution and throws otherwise. A null map passes.
     */
    private static void ensurePropertiesValid(Map<String, Object> searchResultProperties, List<DocumentField> searchResultFields) {
        if(searchResultProperties != null) {
            for(Map.Entry<String,Object> property : searchResultProperties.entrySet()) {
                String propName = property.getKey();
                Object propValue = property.getValue();
                boolean propFound = false;
                for(DocumentField field : searchResultFields) {
                    if(field.getCode().equals(propName)) {
                        if(field.getValueType().isAssignableFrom(propValue.getClass())) {
                            propFound = true;
                            break;
                        }
                        else {
                            throw new IllegalArgumentException("Property code " + propName + " is not the correct type for its document field "+field.getValueType()+","+propValue.getClass());
                        }
                    }
                }
                if(!propFound) {
                    String message = "Property code " + propName + " is not a defined field in DatabaseService.getSearchResultFields(). SearchResultFields="+searchResultFields+" searchResultProperties="+searchResultProperties;
                    if(PrivateApiUtilities.isRunningFromADistribution()) {
                        ActivityLog.warning(message);
                    }
                    else {
                        throw new IllegalArgumentException(message);
                    }
                }
            }
        }
    }

    /**
     * Counters registered with ClipboardAccess: the first counts documents reaching the
     * referenced-document check in the callback's add, the second those that pass it and are
     * added.
     */
    private static AtomicInteger addCounter1 = ClipboardAccess.registerCounter("DatabaseServiceDocumentList._add1");
    private static AtomicInteger addCounter2 = ClipboardAccess.registerCounter("DatabaseServiceDocumentList._add2");

    @Override
    public void populateList() throws DatabaseServiceException {
        synchronized (populationLock) {
            if(listPopulated && !populationCancelled) {
                while(!populationComplete) {
                    ActivityLog.debug("*********** list already started populating, but not complete yet");
                    try {
                        // Woken by setPopulationComplete's notifyAll; the loop re-tests the flag,
                        // so a spurious wakeup goes back to waiting.
                        populationLock.wait();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    ActivityLog.debug("*********** finished waiting");
                }
                return;
            }
        }
        // The field startTime feeds the remaining-time estimates in buildStatusMessage; the local
        // copy below only times the log message.
        startTime = System.currentTimeMillis();
        listPopulated = true;
        populationCancelled = false;
        status = Status.POPULATING;

        long startTime = System.currentTimeMillis();

        ActivityLog.info("populating list");

        AtomicInteger documentCount = new AtomicInteger(0);

        // Downloading summary documents uses only the primary service; extra services are queried
        // only for a plain query.
        if(documentsToDownload != null) {
            final ListRetrieveCallback callback = callbacks.get(service);

            RetrieveCallback retrieveCallback = new RetrieveCallback(callback) {
                @Override
                protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                    _add(DocumentUtilities.createAnnotatedPluginDocument(document), searchResultProperties);
                }

                @Override
                protected void _add(AnnotatedPluginDocument doc, Map<String, Object> searchResultProperties) {
                    // Matches the returned document to its summary; an out-of-range index such as
                    // -1 skips the note copy and rename, but the document is still added.
                    int matchingDoc = service.locateSummaryDocument(doc, documentsToDownload);
                    if(matchingDoc >= 0 && matchingDoc < documentsToDownload.length) {
                        AnnotatedPluginDocument.DocumentNotes docNotes = doc.getDocumentNotes(true);

                        AnnotatedPluginDocument sourceDocument = documentsToDownload[matchingDoc];
                        AnnotatedPluginDocument.DocumentNotes sourceNotes = sourceDocument.getDocumentNotes(false);

                        for(DocumentNote note : sourceNotes.getAllNotes()) {
                            docNotes.setNote(note);
                        }

                        docNotes.saveNotes();

                        // Keeps the summary's name in front, e.g. summary Gene X and downloaded
                        // record 7 give Gene X (record 7); a name already starting with the
                        // summary's name is left alone.
                        if(!doc.getName().startsWith(sourceDocument.getName())) {
                            doc.setName(sourceDocument.getName() + " (" + doc.getName() + ")");
                        }
                    }
                    // Every document goes through the primary ListRetrieveCallback, so it gets the
                    // same validation and state checks as a query result.
                    callback.add(doc, searchResultProperties);

                }
            };
            
            service.retrieve(documentsToDownload, retrieveCallback, urnsToNotRetrieve);
        }
        else {
            // Services are queried one after another, each with its own callback, the primary
            // first and then the extra services in list order.
            service.retrieve(query, callbacks.get(service), urnsToNotRetrieve);
            for (DatabaseService service : extraServices) {
                service.retrieve(query, callbacks.get(service), urnsToNotRetrieve);
            }
        }

        // From here on, each callback rejects calls unless its service opted in through
        // acceptsChangesAfterRetrieveCompletes; any cancelled callback marks the whole population
        // cancelled.
        for (ListRetrieveCallback queryRetrieveCallback : callbacks.values()) {
            queryRetrieveCallback.markRetrieveCompleted();

            if(queryRetrieveCallback.isCanceled()) {
                populationCancelled = true;
            }
        }

        long finishedDownloadTime = System.currentTimeMillis();
        long packetTimeTaken = finishedDownloadTime - startTime;
        if(packetTimeTaken > 1000) {
            ActivityLog.info("took " + packetTimeTaken + " milliseconds to load " + documentCount + " documents");
        }


	    synchronized(statusLock) {
		    status = populationCancelled ? Status.INTERRUPTED : Status.POPULATED;
	    }
        // Follows the status update, so threads released from the wait in populateList find the
        // final status already set.
        setPopulationComplete();

        // Dropping each callback's strong reference leaves only weak references, so the list can
        // be garbage collected and its finalizer can notify services that asked for later changes.
        for (ListRetrieveCallback queryRetrieveCallback : callbacks.values()) {
            queryRetrieveCallback.releaseDocumentList();
        }
	}

	/**
	 * Synchronized on the list, so callbacks from several services add one at a time; documents
	 * arriving after an interrupt are dropped. The cast means only AnnotatedDocumentImplementation
	 * instances can be added.
	 */
	private synchronized void addDocumentBatched(AnnotatedPluginDocument doc, Map<String, Object> searchResultProperties) {
		if(populationCancelled) {
			return;
		}
		addDocumentWithProperties((AnnotatedDocumentImplementation) doc, searchResultProperties);
	}

    private void setPopulationComplete() {
        synchronized (populationLock) {
            populationComplete = true;
            populationLock.notifyAll();
        }
    }

    @Override
    public void interrupt() {
        ActivityLog.debug("interrupts called");
        populationCancelled = true;
        super.interrupt();
    }

    /**
     * Runs the StatusProvider update on the event thread, directly if already on it; every caller
     * in this class passes status code 1.
     */
    private void invokeStatusChangeLater(final int status, final String message) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                statusProvider.fireStatusChanged(status, message);
            }
        });
    }

    /**
     * Rounds down to whole units. Examples: 45,000 ms gives 45 secs; 90,000 gives 1 min; 3,600,000
     * gives 60 mins, because hours start only above 60 minutes; 7,200,000 gives 2 hrs; 90,000,000,
     * which is 25 hours, gives 1 day.
     */
    private static String timeToUserMessage(long milliseconds) {

        int time = (int) (milliseconds/1000);
        if(time < 60) {
            return time + " secs";
        }
        int mins = time/60;
        if(mins == 1) {
            return "1 min";
        }
        if(mins > 60) {
            int hours = mins/60;
            if(hours == 1) {
                return "1 hr";
            }
            else {
                if(hours > 24) {
                    int days = hours/24;
                    if(days == 1) {
                        return "1 day";
                    }
                    else {
                        return days + " days";
                    }
                }
                else {
                    return hours + " hrs";
                }
            }
        }
        else {
            return mins + " mins";
        }
    }

    @Override
    public boolean supportsMovingTo(WritableDatabaseService destination) {
        if(writableService == null) {
            return false;
        }
        else if(destination == null) {
            return false;
        }
        else if(destination.isReadOnly()) {
            return false;
        }
        else {
            WritableDatabaseService destinationRoot = destination.getDatabaseRoot();
            WritableDatabaseService sourceRoot = writableService.getDatabaseRoot();
            if(sourceRoot == destinationRoot) {
                return true;
            }
            else if(ClipboardAccess.isMovableRoot(sourceRoot) && ClipboardAccess.isMovableService((GeneiousService) destinationRoot)) {
                return true;
            }
            else if(ClipboardAccess.isMovableRoot(destinationRoot) && ClipboardAccess.isMovableService((GeneiousService) sourceRoot)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Receives documents and progress from one service's retrieve call and forwards them to the
     * list. It holds a strong reference to the list until releaseDocumentList and only a weak one
     * afterwards, and rejects calls arriving after retrieve returns unless the service opted in.
     */
    private static class ListRetrieveCallback extends RetrieveCallback
    {
        public void releaseDocumentList() {
            documentList = null;
        }

        /**
         * Returns null once the list has been collected. After retrieval completes, it throws
         * unless the service accepted later changes and the finalisation listeners have not fired
         * yet.
         */
        private DatabaseServiceDocumentList getDocumentList() {
            DatabaseServiceDocumentList list = documentListRef.get();

            if(retrieveCompleted)
            {
                if(!retrieveChangesAccepted)
                {
                    throw new IllegalStateException("wantsChangesOccurringLater has not been called or the listeners have been notified that we are no longer interested in changes ");
                }
                if(listenersNotified)
                {
                    throw new IllegalStateException("The listeners have been notified that we are no longer interested in changes ");
                }
            }

            return list;
        }

        /**
         * Calls passing true are also allowed after retrieval completes, while later changes are
         * accepted and not yet ended; calls passing false, and all calls once that window closes,
         * are allowed only before markRetrieveCompleted.
         */
        private void checkCallbackState(boolean callbackCanBeCalledAfterRetrieveCompletes)
        {
            if(!(callbackCanBeCalledAfterRetrieveCompletes && retrieveChangesAccepted && !listenersNotified))
            {
                if(retrieveCompleted)
                {
                    if(!retrieveChangesAccepted)
                    {
                        throw new IllegalStateException("the database service should not call callback functions after it has returned from the retrieve function call unless it has checked that the result of acceptsChangesAfterRetrieveCompletes() is true.");
                    }
                    else if(listenersNotified)
                    {
                        throw new IllegalStateException("the database service should not call callback functions after it has returned from the retrieve function call and it has been notified that the callback is no longer interested in changes. This callback has already fired the listener passed to acceptsChangesAfterRetrieveCompletes() to notify it is no longer interested in changes.");
                    }
                    else
                    {
                        throw new IllegalStateException("the database service may not call this callback method after returning from the retrieve function call.");
                    }
                }
            }
        }

        /**
         * Set once the service calls acceptsChangesAfterRetrieveCompletes; listenersNotified turns
         * true when the list's finalisation fires the change listeners.
         */
        private boolean retrieveChangesAccepted;
        private boolean listenersNotified;

        public ListRetrieveCallback(DatabaseServiceDocumentList documentList, String activityVerb, String activityPastVerb, boolean isPrimary, boolean browseQuery) {
            this.isPrimary = isPrimary;
            this.documentList = documentList;
            this.activityVerb = activityVerb;
            this.activityPastVerb = activityPastVerb;
            this.browseQuery = browseQuery;

            documentListRef = new WeakReference<DatabaseServiceDocumentList>(documentList);

        }


        /**
         * Browse queries describe their results as folder contents; other queries return null.
         */
        protected String getResultsDescription() {
            return browseQuery ? "contents of folder" : null;
        }

        /**
         * Strong reference held during population only, cleared by releaseDocumentList.
         */
        private DatabaseServiceDocumentList documentList;
        /**
         * Weak reference used after release, so a callback kept by a service does not keep the
         * list alive.
         */
        private WeakReference<DatabaseServiceDocumentList> documentListRef;
        private String activityVerb;
        private String activityPastVerb;
        private boolean retrieveCompleted = false;
        private boolean indeterminateProgress = false;
        private final boolean isPrimary;
        /**
         * Once the service sends a status, percentage messages from progress updates are no longer
         * shown.
         */
        private boolean statusReported = false;
        private boolean progressReported = false;
        private boolean browseQuery;

        /**
         * Treats a collected list as cancelled; otherwise looks only at the list's own interrupt
         * flag through superIsInterruptRequested.
         */
        protected boolean _isCanceled() {
            DatabaseServiceDocumentList list = documentListRef.get();
            if (list == null) {
                return true;
            }
            else
            {
                return list.superIsInterruptRequested();
            }
        }

        /**
         * Empty until setPropertyFields is called, so before that any search result property
         * counts as unknown in ensurePropertiesValid.
         */
        private List<DocumentField> propertyFields = Collections.emptyList();
        private SimpleListenerManager changeListeners = new SimpleListenerManager();

        /**
         * Must be called while the list is still strongly held, that is before populateList
         * releases it. Only the first listener registers the finalisation hook, which fires every
         * listener added by then when the list is finalized. Always returns true.
         */
        public synchronized boolean acceptsChangesAfterRetrieveCompletes(SimpleListener changeListener) {
            if(documentList == null)
            {
                throw new IllegalStateException("acceptsChangesAfterRetrieveCompletes must be called before returning from retrieve.");
            }
            this.retrieveChangesAccepted = true;
            this.changeListeners.add(changeListener);
            if (changeListeners.size() == 1)
            {
                SimpleListener finalisationListener =  new SimpleListener() {



                    public void objectChanged() {

                        changeListeners.fire();
                        listenersNotified = true;

                    }
                };
                documentList.addFinalisationListener(finalisationListener);
            }

            return true;
        }

        /**
         * Forwards a removal to the list; allowed after retrieval completes under the same rules
         * as adding.
         */
        public void remove(AnnotatedPluginDocument doc) {
            checkCallbackState(true);
            DatabaseServiceDocumentList list = getDocumentList();
            if (list != null) {
                list.remove(doc);
            }
        }

        /**
         * Shared end point for added documents, whichever _add variant the service calls.
         */
        protected final void _add(AnnotatedPluginDocument doc, Map<String, Object> searchResultProperties) {
            checkCallbackState(true);
            DatabaseServiceDocumentList list = getDocumentList();
            if (list == null) {
                return;
            }
            // The started message is sent only while the list is empty and no status or progress
            // has been reported yet.
            if(list.isEmpty() && !statusReported && !progressReported) {
                list.invokeStatusChangeLater(1,"Downloading started..");
            }
            //Only documents from non-writable services are checked and get a download history entry here.
            if(!(list.service instanceof WritableDatabaseService)) {
                try {
                    //force loading of the document if it's not already loaded to make sure that it does in fact load. If
                    //it fails the document is not added to the list.
                    doc.getDocument();
                } catch (DocumentOperationException e) {
                    issueWarning("Downloaded document " + doc.getName() + " cannot be loaded: " + e.getMessage(), "Failed to load document");
                    return;
                }
                String validityReport = doc.confirmDocumentValid();
                if(validityReport != null) {
                    issueWarning("The database returned an invalid document: " + validityReport, "Invalid Document");
                    return;
                }
                try
                {
                    DocumentHistory history = doc.getDocumentHistory();
                    DocumentHistoryEntryImplementation historyEntry = (DocumentHistoryEntryImplementation) history.createDocumentHistoryEntry();

                    historyEntry.addField("description", "Downloaded", "from " + list.service.getName());
                    historyEntry.addField(DocumentHistoryEntryFieldImplementation.AUTOGENERATED_ENTRY_FIELD);

                    history.addHistoryEntry(historyEntry, true);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            addCounter1.incrementAndGet();
            //only documents accepted for this service are added to the list
            if(ReferencedDocumentsResolver.retrieveReferencedDocuments(doc, list.service)) {
                addCounter2.incrementAndGet();

                SummaryDocumentUtilities.setSourceService(doc, list.service);
                // Properties are validated against the fields this callback received from
                // setPropertyFields, which for a non-primary service are not pushed to the list.
                ensurePropertiesValid(searchResultProperties, propertyFields);

                list.addDocumentBatched(doc, searchResultProperties);

            }
            // Checks again after the add, so an add that ends after the callback window has closed
            // still raises the state error.
            checkCallbackState(true);
        }

        @Override
        public void setPropertyFields(List<DocumentField> propertyFields, DocumentField defaultSortingField) {
            checkCallbackState(false);
            this.propertyFields = propertyFields;
            if(isPrimary) {
                getDocumentList().setPropertyFields(propertyFields, defaultSortingField);
            }
        }

        /**
         * Wraps a bare PluginDocument and sends it through the annotated add path.
         */
        protected void _add(PluginDocument doc, Map<String, Object> searchResultProperties) {
            checkCallbackState(true);
            _add(new AnnotatedDocumentImplementation(doc), searchResultProperties);
        }

        /**
         * A non-blank message from the service is shown as is; otherwise one is built from the
         * counts, using the current list size as the number retrieved so far.
         */
        protected void _setStatus(String statusMessage, long totalNumberOfDocuments, boolean numberApproximated, long predictedTimeToComplete, long numberOfBytesDownloaded, long totalNumberOfBytesToDownload) {
            checkCallbackState(false);
            statusReported = true;
            String message;
            if(statusMessage != null && statusMessage.trim().length() != 0) {
                message = statusMessage;
            }
            else {
                message = buildStatusMessage(totalNumberOfDocuments, numberApproximated, getDocumentList().size(), predictedTimeToComplete, numberOfBytesDownloaded, totalNumberOfBytesToDownload);
            }
            getDocumentList().invokeStatusChangeLater(1,  message);
        }

        /**
         * Latest progress values, kept so that either a new fraction or a new message can rebuild
         * the full text.
         */
        private double progressFraction = 0;
        private String progressMessage = "";


        /**
         * Example: fraction 0.456 with message Fetching shows 46% Fetching, while indeterminate
         * mode shows only Fetching. Nothing is shown once the service has sent a status.
         */
        private void notifyProgress() {
            progressReported = true;
            if(!statusReported) {
                int percentComplete = (int) Math.round(progressFraction*100);
                String message;
                if(indeterminateProgress) {
                    message = progressMessage;
                }
                else {
                    message = ""+percentComplete+"% " + progressMessage;
                }
                getDocumentList().invokeStatusChangeLater(1, message);
            }
        }

        protected void _setProgress(double fractionCompleted) {
            indeterminateProgress = false;
            progressFraction = fractionCompleted;
            notifyProgress();
        }

        /**
         * Only sets the mode; the next message update shows it, and a new fraction switches back
         * to percentages.
         */
        protected void _setIndeterminateProgress() {
            indeterminateProgress = true;
        }

        protected void _setMessage(String message) {
            progressMessage = message;
            notifyProgress();
        }

        @Override
        public void setFinalStatus(final String message, final boolean append) {
            checkCallbackState(false);
            if(isCanceled()) {
                return;
            }
            DatabaseServiceDocumentList list = getDocumentList();

            list.finalStatus = message;
            list.appendFinalStatusToDefaultStatus = append;
        }

        @Override
        public void issueWarning(final String message, final String title) {
            checkCallbackState(false);
            if(isCanceled()) {
                return;
            }
            Dialogs.showMessageDialog(message, title, null, Dialogs.DialogIcon.INFORMATION);
        }


	    /**
	     * Replaced with a fresh manager whenever the timer stops, so each registered listener
	     * fires at most once.
	     */
	    SimpleListenerManager cancelledListeners = new SimpleListenerManager();

	    @Override
	    public void addSearchCancelledListener(SimpleListener cancelledListener) {
		    cancelledListeners.add(cancelledListener);
		    if(!cancelTimer.isRunning()) {
			    cancelTimer.start();
		    }
	    }

	    /**
	     * Polls the cancel state. If cancelled before retrieval completes, it fires and discards
	     * the listeners; once retrieval has completed, it discards them without firing; otherwise
	     * it keeps polling.
	     */
	    Timer cancelTimer = new NamedTimer("DatabaseServiceDocumentList", 150, new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
                if (retrieveCompleted) {

                    cancelledListeners = new SimpleListenerManager();
                    cancelTimer.stop();
                } else {
                    if (isCanceled()) {
                        cancelledListeners.fire();
                        cancelledListeners = new SimpleListenerManager();
                        cancelTimer.stop();
                    }
                }
		    }
	    });

	    public void removeSearchCancelledListener(SimpleListener cancelledListener) {
		    cancelledListeners.remove(cancelledListener);
	    }

	    /**
	     * Returns a predicted finish time in epoch milliseconds rather than a duration, or 0
	     * without a total, and needs itemsComplete above 0. Example: 10,000 ms elapsed for 4 of 10
	     * items gives 2,500 ms per item, so currentTime plus 15,000. The per-item time uses
	     * whole-millisecond long division.
	     */
	    private long estimateTime(long currentTime, long itemsComplete, long totalItems, long startTime) {
            if(totalItems > 0)
            {
                 return currentTime + (long) ( ((double)((currentTime - startTime)/itemsComplete)) * (totalItems - itemsComplete) );
            }
            else
            {
                return 0;
            }
	    }

        /**
         * Rounds to the nearest kilobyte: 1,536 bytes give 2 KB, and 511 bytes give 0 KB.
         */
        private String formatBytes(long numBytes) {
            long kbStored = (numBytes + 512)/1024;
            return String.format("%,d KB", kbStored);

        }

        /**
         * Builds the count part, then the bytes part, then the time part. Examples with verb
         * Download: no total and 3 retrieved gives Downloaded 3 documents; a total of 50 with 10
         * retrieved gives Downloading document 11 of 50, or of approx 50 when the total is
         * approximated.
         */
        private String buildStatusMessage(long totalNumberOfDocuments, boolean numberApproximated, long numberRetrievedInThisSession, long predictedTimeToComplete, long numberOfBytesDownloaded, long totalNumberOfBytesToDownload ) {
            String status;
            if(totalNumberOfDocuments <= 0) {
                if(numberRetrievedInThisSession > 0) {
                    status = activityPastVerb + String.format("ed %,d document", numberRetrievedInThisSession) + (numberRetrievedInThisSession > 1 ? "s" : "");
                }
                else {
                    status = activityVerb + "ing";
                }
            }
            else if(totalNumberOfDocuments == 1) {
                status = activityPastVerb + "ing document";
            }
            else {
                long currentDocument = numberRetrievedInThisSession+1;
                if(currentDocument > totalNumberOfDocuments) {
                    //never report a document number beyond the total
                    currentDocument = totalNumberOfDocuments;
                }
                status = activityPastVerb + String.format("ing document %,d of %s%,d ", currentDocument, (numberApproximated ? "approx " : ""), totalNumberOfDocuments);
            }
            if(numberOfBytesDownloaded > 0) {
                status += " - "+activityPastVerb+"ed " + formatBytes(numberOfBytesDownloaded);
            }
            // Uses the local estimate when the service gave none or predicted an earlier finish,
            // so the later of the two finish times wins; in this branch predictedTimeToComplete is
            // a finish time compared with the current time.
            if(totalNumberOfDocuments > 1 && numberRetrievedInThisSession > 0 && (predictedTimeToComplete != -1 || totalNumberOfDocuments> 20)) {
                long currentTime = System.currentTimeMillis();
                //make use of client-side knowledge of total number of docs even if service doesn't tell us.
                long lastGoodRemainingTimeEstimate;
                lastGoodRemainingTimeEstimate = estimateTime(currentTime, numberRetrievedInThisSession, totalNumberOfDocuments, getDocumentList().startTime);
                if(lastGoodRemainingTimeEstimate > predictedTimeToComplete || predictedTimeToComplete == -1) {
                    predictedTimeToComplete = lastGoodRemainingTimeEstimate;
                }
                long timeLeft = predictedTimeToComplete - currentTime;
                long millisecondsSinceStartOfRetrieve = currentTime - getDocumentList().startTime;
                // Shows less than 10 secs when the estimate has already passed, or when at most 10
                // seconds remain within the first minute of retrieval.
                if(timeLeft <= 0 || (timeLeft <= 10000 && millisecondsSinceStartOfRetrieve <=60000L))
                {
                    status += " - less than 10 secs remaining";
                }
                else
                {
                    status += " - approx " + timeToUserMessage(timeLeft) + " remaining";
                }
            }
            else if(predictedTimeToComplete != -1) {
                if(predictedTimeToComplete < 10000)
                {
                    status += " - less than 10 secs remaining";
                }
                else
                {
                    status += " - " + timeToUserMessage(predictedTimeToComplete) + " remaining";
                }
            }
            else {
                status += "...";
            }
            return status;
        }

        /**
         * Called by populateList after the retrieve calls return; from then on checkCallbackState
         * and getDocumentList enforce the after-retrieve rules, and the cancel timer stops at its
         * next tick.
         */
        public void markRetrieveCompleted() {
            retrieveCompleted = true;
        }
    }

	/**
	 * Set when populateList starts; read by buildStatusMessage for elapsed and remaining time.
	 */
	long startTime;

    /**
     * Fired from finalize; callbacks use it to tell services that accepted later changes that the
     * list is gone.
     */
    SimpleListenerManager finalisationListeners = new SimpleListenerManager();

    private void addFinalisationListener(SimpleListener changeListener) {
        finalisationListeners.add(changeListener);
    }

    @Override
    protected void finalize() throws Throwable {
        finalisationListeners.fire();
        super.finalize();
    }
}
