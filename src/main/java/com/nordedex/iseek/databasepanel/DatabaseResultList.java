/*
 * Keeps a live, in-memory list of the documents a database service returns. It fills the list by
 * calling the service's retrieve, either with a query or with summary documents to fetch in full.
 * The service reports back through the inner ResultCallback, which checks each document, tags it
 * with its source, adds it to the list, and turns status and progress calls into messages for a
 * StatusProvider. populateList runs the retrieval on the calling thread and makes a second caller
 * wait on populateLock until the first run ends; it then marks the callback finished and drops the
 * callback's strong link to the list. Removing documents also deletes them from a writable,
 * non-read-only service, while moving hands them to another writable service and drops the ones
 * that left.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.components.DelayDialog;
import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DefaultDocumentFields;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.documents.LiveDocumentList;
import com.nordedex.core.documents.LiveMemoryDocumentList;
import com.nordedex.core.documents.MemoryDocumentList;
import com.nordedex.core.documents.TransferableDocumentList;
import com.nordedex.core.services.ReferencedDocumentsResolver;
import com.nordedex.core.services.SourceServiceLookup;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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
 * Populated through populateList. After retrieve returns, only the callback's add and remove may
 * still change it, and only if the service opted in through acceptsChangesAfterRetrieveCompletes.
 */
public class DatabaseResultList extends LiveMemoryDocumentList implements TransferableDocumentList {
    
    private DatabaseService service;
    /**
     * Stays null unless the service is writable and not read-only. removeAll and supportsMovingTo
     * treat null as a list whose documents cannot be deleted from or moved out of the service.
     */
    private WritableDatabaseService writableService = null;
    private Query query;
    /**
     * Handed unchanged to whichever retrieve call populateList makes.
     */
    private URN[] urns;

    /**
     * Set to POPULATING when a run starts, and to INTERRUPTED or POPULATED when retrieve returns,
     * depending on whether interrupt was called in between.
     */
    private LiveDocumentList.Status status = LiveDocumentList.Status.UNPOPULATED;

    /**
     * Set by interrupt. It makes the callback report cancelled, stops further additions, and lets
     * a later populateList start a fresh run instead of waiting.
     */
    private boolean interruptRequested = false;
    private boolean populateStarted = false;
    private boolean populateFinished = false;
    /**
     * Guards populateStarted and populateFinished, and is the monitor a second caller of
     * populateList waits on until markPopulateComplete notifies it.
     */
    private final Object populateLock = new Object();

    private final Object statusLock = new Object();
    /**
     * When non-null, populateList fetches these documents in full instead of running the query,
     * and status text says Download rather than Search.
     */
    private AnnotatedPluginDocument[] summaryDocuments;
    private final StatusProvider statusProvider;


    @Override
    public String getFinalStatus() {
        return finalStatus;
    }

    @Override
    public boolean getAppendFinalStatus() {
        return appendFinalStatus;
    }

    /**
     * Written by the callback's setFinalStatus unless the retrieval was cancelled; null until the
     * service sets it.
     */
    String finalStatus = null;
    Boolean appendFinalStatus = false;

    /**
     * Start time of the current populate run; the callback's remaining-time estimates measure
     * elapsed time from here.
     */
    long populateStartTime;
    
    public LiveDocumentList.Status getStatus() {
        return status;
    }

    /**
     * Starts at -1; moveDocuments and removeAll lower it by the number of documents taken out,
     * under this list's monitor.
     */
    private int predictedSize = -1;


    
    /**
     * One callback per list, reused by every populate run and given this list's verbs for its
     * status text.
     */
    private final ResultCallback retrieveCallback;

    /**
     * Creates a new DatabaseService list
     * @param service the DatabaseService that was used to perform the search that generated this list
     * @param query the Query that was searched for in order to populate this list
     * @param urns the URNs passed on to the retrieve call
     * @param summaryDocuments summary documents to download in full, or null to run the query
     * @param statusProvider receives the status messages while the list populates
     */
    public DatabaseResultList(DatabaseService service, Query query, URN[]urns, AnnotatedPluginDocument[] summaryDocuments, StatusProvider statusProvider) {
        this.summaryDocuments = summaryDocuments;
        this.statusProvider = statusProvider;

        this.service = service;
        // A writable service that reports read-only is treated like a plain one, so this list
        // never deletes from it.
        if(service instanceof WritableDatabaseService) {
            writableService = (WritableDatabaseService)service;
            if(writableService.isReadOnly()) {
                writableService = null;
            }
        }
        this.query = query;
        this.urns = urns;

        // A local writable service, read-only or not, gets the verb Load; every other service gets
        // Download.
        boolean local = false;
        if(service instanceof WritableDatabaseService) {
            local = ((WritableDatabaseService)service).isLocal();
        }

        // Example: a list built from summary documents on a remote service shows "Downloading"
        // before any document arrives and "Downloaded 3 documents" after three.
        String actionName = this.summaryDocuments != null ? "Download" : "Search";
        String loadVerb = local ? "Load" : "Download";
        retrieveCallback = new ResultCallback(this, actionName,loadVerb);
    }

    /**
     * Moves each document to destination one at a time, stopping before the next one when the
     * listener's setProgress or setMessage returns true. Documents that reach a different service
     * are collected and then removed through the superclass, which skips the database deletion
     * done by this class's removeAll. A document moved within the same service stays listed.
     */
    public void moveDocuments(DocumentList list, WritableDatabaseService destination, ProgressListener progressListener) throws DatabaseServiceException {
        DocumentList moved = new MemoryDocumentList();
        int count = list.size();
        int i = 0;
        for(AnnotatedDocument annotatedDocument : list) {
            // With 4 documents the second pass reports 0.25 and "moving document 2 of 4"; an empty
            // list never enters the loop.
            if(progressListener.setProgress(i/(double)count) || progressListener.setMessage("moving document " + (i+1) + " of " + count)) {
                break;
            }
            i++;
            AnnotatedDocument doc = (AnnotatedDocument) annotatedDocument;
            if (destination.moveDocument(doc, ProgressListener.EMPTY)) {
                if (destination != service) {
                    // A failed add aborts the whole move with an exception, so documents moved
                    // earlier stay in this list and predictedSize is left unchanged.
                    if (!moved.addDocument(doc)) {
                        throw new DatabaseServiceException("failed to add document to destination list; URN is '"+((AnnotatedDocument)doc).getURN()+"'", false);
                    }
                }
            }
        }
        synchronized (this) {
            predictedSize -= moved.size();
        }
        super.removeAll(moved);
    }

    /**
     * Lowers predictedSize by the full request size up front, whatever is actually removed. With a
     * writable service, each document is first deleted from the database and then dropped from the
     * list, and the result is true only if at least one list removal succeeded. Without one,
     * documents are removed from the list alone.
     */
    public boolean removeAll(Collection documents) {
        synchronized (this) {
            predictedSize -= documents.size();
        }
        if(writableService != null) {
            final String title = "Removing documents";
            final AtomicReference<ProgressListener> listenerRef = new AtomicReference<ProgressListener>();
            final AtomicBoolean removedAny = new AtomicBoolean(false);

            Runnable op = new Runnable() {
                public void run() {
                    ProgressListener listener = listenerRef.get();
                    int count = documents.size();
                    int i = 0;
                    boolean removedAnyInternal = false;
                    for (Object documentObject : documents) {
                        listener.setProgress(i / (double) count);
                        i++;
                        AnnotatedDocument doc = (AnnotatedDocument) documentObject;
                        try {
                            writableService.removeDocument(doc, ProgressListener.EMPTY);
                            // Deleting from the service comes first. A document whose deletion
                            // throws is reported, stays in the list, and the loop moves on without
                            // checking for cancel.
                            removedAnyInternal = DatabaseResultList.super.remove(doc) || removedAnyInternal;
                        } catch (DatabaseServiceException e) {
                            ErrorUtilities.displayExceptionMessage("Failed to remove document(s)", e);
                            continue;
                        }
                        // Cancel is checked only after a document has been handled, so the current
                        // one is always finished before stopping.
                        if(listener.isCanceled()) {
                            break;
                        }
                    }
                    removedAny.set(removedAnyInternal);
                }
            };

            // On the event dispatch thread the work goes to DelayDialog.executeTask with
            // ProgressListener.EMPTY as its listener. Elsewhere it runs in place under a
            // ProgressFrame whose Stop button can end the loop.
            if(EventQueue.isDispatchThread()) {
                listenerRef.set(ProgressListener.EMPTY);
                DelayDialog.executeTask(title, op);
            }
            else {
                ProgressFrame progressFrame = new ProgressFrame(title, title, 1000, true);
                progressFrame.setCancelButtonLabel("Stop");
                listenerRef.set(progressFrame);
                op.run();
                progressFrame.setComplete();
            }
            // Holds what op stored in removedAny when it left its loop.
            return removedAny.get();
        }

        return super.removeAll(documents);
    }

    /**
     * Rejects a properties map whose keys are not codes of the given fields, or whose values are
     * not instances of the matching field's value type; a null map passes. A null value fails with
     * a NullPointerException from getClass. Because the callback's fields stay empty until the
     * service calls setPropertyFields, any non-empty map sent before then is refused. Example: a
     * String under a field typed Integer throws IllegalArgumentException naming both classes.
     */
    private static void validateProperties(Map<String, Object> properties, List<DocumentField> fields) {
        if(properties != null) {
            for(Map.Entry<String, Object> entry : properties.entrySet()) {
                String code = entry.getKey();
                Object value = entry.getValue();
                boolean foundField = false;
                // Linear search per entry, so the first field with a matching code decides the
                // type check.
                for(DocumentField field : fields) {
                    if(field.getCode().equals(code)) {
                        if(!field.getValueType().isAssignableFrom(value.getClass())) {
                            throw new IllegalArgumentException("Property code " + code + " is not the correct type for its document field " + field.getValueType()+","+value.getClass());
                        }

                        foundField = true;
                        break;
                    }
                }

                if(!foundField) {
                    throw new IllegalArgumentException("Property code " + code + " is not a defined field in DatabaseService.getSearchResultFields()");
                }
            }
        }
    }


    /**
     * Blocks until retrieval ends. A call made while another run is in progress waits for that run
     * instead of starting one, and a call after a finished, uninterrupted run returns at once.
     * After an interrupt, a new run starts.
     */
    public void populateList() throws DatabaseServiceException {
        synchronized (populateLock) {
            if (populateStarted && !interruptRequested) {
                //The list has been started some time ago. We will just wait for it to populate
                if (!populateFinished) {
                    Logs.temp("*********** list already started populating, but not complete yet");
                    try {
                        // Woken by notifyAll in markPopulateComplete. An InterruptedException is
                        // printed and the caller returns without the list being complete.
                        populateLock.wait();
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Logs.temp("*********** finished waiting");
                }
                return;
            }
        }
        // Reset before retrieve so the time estimates in status text count from this run.
        populateStartTime = System.currentTimeMillis();

        populateStarted = true;
        interruptRequested = false;

        status = LiveDocumentList.Status.POPULATING;        
        long start = System.currentTimeMillis();

        Logs.fine("populating list");
        final AtomicInteger documentCount = new AtomicInteger(0);
        // With summary documents, a wrapping callback copies every note of the matching summary
        // document onto each returned document before passing it to the shared callback.
        if(summaryDocuments != null) {
            RetrieveCallback callback = new RetrieveCallback(retrieveCallback) {
                protected void _add(PluginDocument document, Map<String, Object> properties) {
                    _add(DocumentUtilities.createAnnotatedPluginDocument(document), properties);
                }

                @Override
                protected void _add(AnnotatedPluginDocument doc, Map<String, Object> properties) {
                    int summaryIndex = service.locateSummaryDocument(doc, summaryDocuments);
                    // locateSummaryDocument's result is used only when it indexes
                    // summaryDocuments; a negative or too-large value means the document is added
                    // without notes.
                    if(summaryIndex >= 0 && summaryIndex < summaryDocuments.length) {
                        AnnotatedPluginDocument.DocumentNotes notes = doc.getDocumentNotes(true);
                        for(DocumentNote note : (List<DocumentNote>)summaryDocuments[summaryIndex].getDocumentNotes(false).getAllNotes()) {
                            notes.setNote(note);
                        }
                        // Notes are saved once, after all of them are set.
                        notes.saveNotes();
                    }
                    retrieveCallback.add(doc, properties);
                }
            };
            service.retrieve(summaryDocuments, callback, urns);
        }
        else {
            service.retrieve(query, retrieveCallback, urns);
        }
        // The pending batch is added before the callback is marked finished, so any later calls
        // from the service fall under the finished checks.
        flushPendingDocuments();
        retrieveCallback.markFinished();
        long time = System.currentTimeMillis() - start;
        if(time > 1000) {
            Logs.fine("took " + time + " milliseconds to load " + documentCount + " documents");
        }
        synchronized (statusLock) {
            // Read under statusLock after retrieve returns, so an interrupt during retrieval
            // leaves the list INTERRUPTED rather than POPULATED.
            status = interruptRequested ? LiveDocumentList.Status.INTERRUPTED : LiveDocumentList.Status.POPULATED;
        }
        // Waiters are released only after the status is final. Detaching last means
        // acceptsChangesAfterRetrieveCompletes throws once this method has ended.
        markPopulateComplete();
        retrieveCallback.detach();
    }

    /**
     * Paired by position with pendingProperties: entry i of each list is one document and its
     * properties when the batch is added.
     */
    ArrayList<AnnotatedDocument> pendingDocuments = new ArrayList<AnnotatedDocument>();
    ArrayList<Map<String, Object>> pendingProperties = new ArrayList<Map<String, Object>>();

    long flushDelayMs = 500;
    long flushIntervalMs = 200;
    long lastFlushTime = 0;

    /**
     * Synchronized on the list so concurrent callers add one at a time; documents are dropped
     * without notice once interrupt has been requested.
     */
    private synchronized void addDocumentImmediately(AnnotatedPluginDocument apd, Map<String, Object> properties){
        if(interruptRequested){
            return;
        }
        addDocumentWithProperties((AnnotatedDocument)apd, properties);
    }


    /**
     * Adds the pending batch through a copy, then empties the pending lists. After an interrupt,
     * the pending lists are left as they are.
     */
    private void flushPendingDocuments(){
        if(interruptRequested)
            return;
        addPendingBatch(pendingDocuments, pendingProperties);
        pendingDocuments.clear();
        pendingProperties.clear();
    }

    /**
     * notifyAll releases every caller blocked in populateList, not just one.
     */
    private void markPopulateComplete(){
        synchronized (populateLock) {
            populateFinished = true;
            populateLock.notifyAll(); //Notify anybody waiting on our list, so they stop waiting
        }
    }

    /**
     * The flag is set before the superclass call, so callback checks and additions already see the
     * interruption.
     */
    @Override
    public void interrupt() {
        Logs.temp("interrupts called");
        interruptRequested = true;
        super.interrupt();
    }

    public long getPredictedPopulatedSize() {
        return predictedSize;
    }

    public long getPredictedTimeToPopulate() {
        return -1;
    }

    /**
     * Copies both lists so the caller can clear the originals without changing the batch handed to
     * addDocumentsWithProperties.
     */
    private void addPendingBatch(ArrayList<AnnotatedDocument> pendingdocuments, ArrayList<Map<String, Object>> property) {
        ArrayList<AnnotatedDocument> pend2 = new ArrayList<AnnotatedDocument>(pendingdocuments);
        ArrayList<Map<String, Object>> pro = new ArrayList<Map<String, Object>>(property);
        addDocumentsWithProperties(pend2, pro);
    }

    /**
     * The provider is notified through ThreadUtilities.invokeNowOrLater rather than directly on
     * the calling thread; every call in this file passes type 1.
     */
    private void fireStatus(final int type, final String message) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                statusProvider.fireStatusChanged(type, message);
            }
        });
    }

    /**
     * Rounds down at each unit: 59,999 ms gives "59 secs", 90,000 ms gives "1 min", 150,000 ms
     * gives "2 mins" and 61 minutes gives "1 hr". Exactly 60 minutes stays "60 mins" and exactly
     * 24 hours stays "24 hrs", since the next unit starts only above those; 25 hours gives "1
     * day".
     */
    private static String formatDuration(long millis) {
        int secs = (int)(millis / 1000);
        if(secs < 60) {
            return secs + " secs";
        }
        int mins = secs / 60;
        if(mins == 1) {
            return "1 min";
        }
        if(mins > 60) {
            int hours = mins / 60;
            if(hours == 1) {
                return "1 hr";
            }
            if(hours > 24) {
                int days = hours / 24;
                if(days == 1) {
                    return "1 day";
                }
                return days + " days";
            }
            return hours + " hrs";
        }
        return mins + " mins";
    }

    /**
     * Checks whether documents in this list can be moved to a target database
     *
     * @param target The target database to check for
     * @return true if documents in this list can be moved to the target database, otherwise false.
     */
    public boolean supportsMovingTo(WritableDatabaseService target) {
        if(writableService == null) {
            return false;
        }
        if(target == null) {
            return false;
        }
        // Roots are compared by identity, so two equal but distinct root objects count as
        // different databases.
        if(target.getDatabaseRoot() != writableService.getDatabaseRoot()) {
            return false;
        }

        return !target.isReadOnly();
    }

    /**
     * Holds the list strongly until detach and weakly afterwards. Once the list has been
     * collected, getList throws and _isCanceled reports true.
     */
    private static class ResultCallback extends RetrieveCallback {
        private DatabaseResultList owner;
        private WeakReference<DatabaseResultList> listRef;

        private String actionName;
        private String loadVerb;

        private boolean acceptsChanges;
        private boolean listenersNotified;

        private boolean finished = false;

        /**
         * Drops the strong reference to the owning list once retrieval has finished.
         */
        public void detach(){
            owner = null;
        }

        /**
         * After markFinished, this fails unless the service opted in and the opt-in listeners have
         * not fired. It also fails once the list has been collected.
         */
        private DatabaseResultList getList(){
            DatabaseResultList list = listRef.get();
            if(finished) {
                if(!acceptsChanges) {
                    throw new IllegalStateException("wantsChangesOccurringLater has not been called or the listeners have been notified that we are no longer interested in changes ");
                }
                else if(listenersNotified) {
                    throw new IllegalStateException("The listeners have been notified that we are no longer interested in changes ");
                }
            }
            if(list == null){
                throw new RuntimeException("list should not be null");
            }
            return list;
        }

        /**
         * Before markFinished nothing is rejected. After it, only calls passing true (add and
         * remove) get through, and only when the service opted in and the opt-in listeners have
         * not fired. Calls passing false (status, property fields, final status, warnings) always
         * throw.
         */
        private void checkCallbackState(boolean finishedCallsAreCorrect){
            if (finishedCallsAreCorrect && acceptsChanges && !listenersNotified){
                // Everything is OK.
            }
            else{
                if(finished) {
                    if(!acceptsChanges) {
                        throw new IllegalStateException("the database service should not call callback functions after it has returned from the retrieve function call unless it has checked that the result of acceptsChangesAfterRetrieveCompletes() is true.");
                    }
                    else if(listenersNotified) {
                        throw new IllegalStateException("the database service should not call callback functions after it has returned from the retrieve function call and it has been notified that the callback is no longer interested in changes. This callback has already fired the listener passed to acceptsChangesAfterRetrieveCompletes() to notify it is no longer interested in changes.");
                    }
                    else{
                        throw new IllegalStateException("the database service may not call this callback method after returning from the retrieve function call.");
                    }
                }
            }
        }

        public ResultCallback(DatabaseResultList list, String actionName, String loadVerb) {
            this.owner = list;
            this.actionName = actionName;
            this.loadVerb = loadVerb;
            this.listRef = new WeakReference<DatabaseResultList>(list);
        }

        private boolean statusReported = false;
        private boolean messageReported = false;

        /**
         * A collected list counts as cancelled.
         */
        protected boolean _isCanceled() {
            DatabaseResultList l = listRef.get();
            if(l == null) {
                return true;
            }
            return l.isInterruptRequested();
        }

        private List<DocumentField> fields = Collections.emptyList();
        private SimpleListenerManager listenerManager = new SimpleListenerManager();

        /**
         * Only possible before detach, that is, while populateList is still running. It registers
         * the listener and, on the first registration only, hooks a relay into the list's
         * interrupt listeners. When those fire, every registered listener is told, and later add
         * and remove calls are refused. Always returns true.
         */
        public synchronized boolean acceptsChangesAfterRetrieveCompletes(SimpleListener listener) {
            if(owner == null){
                throw new IllegalStateException("acceptsChangesAfterRetrieveCompletes must be called before returning from retrieve.");
            }
            acceptsChanges = true;
            listenerManager.add(listener);
            if(listenerManager.size() == 1) {
                SimpleListener listener2 = new SimpleListener() {
                    public void objectChanged() {
                        listenerManager.fire();
                        listenersNotified = true;
                    }
                };
                owner.addInterruptListener(listener2);
            }
            return true;
        }


        /**
         * Removal goes straight to the list without passing through this class's removeAll, so
         * nothing is deleted from the service.
         */
        public void remove(AnnotatedPluginDocument document){
            AnnotatedDocument annotatedDocument = (AnnotatedDocument)document;
            checkCallbackState(true);
            getList().remove(annotatedDocument);    
        }

        protected final void _add(AnnotatedPluginDocument annotatedPluginDocument, Map<String, Object> properties) {
            checkCallbackState(true);
            DatabaseResultList list = getList();
            
           // Sent only for the first document into an empty list, and only if the service has
           // reported neither status nor progress.
           if(list.isEmpty() && !statusReported && !messageReported) {
                list.fireStatus(1, "Downloading started..");
            }

            // Documents from non-writable services are loaded and validated before being accepted;
            // one that cannot be loaded or is invalid produces a warning and is skipped. After
            // markFinished that warning throws, because issueWarning passes false to
            // checkCallbackState.
            if(!(list.service instanceof WritableDatabaseService)) {
                PluginDocument pluginDocument;
                try {
                    pluginDocument = annotatedPluginDocument.getDocument();
                } catch (DocumentOperationException e) {
                    //this is bad: it means a service returned a document whose document cannot be instantiated
                    issueWarning("Downloaded document "+annotatedPluginDocument.getName()+" cannot be loaded: "+e.getMessage(), "Failed to load document");
                    return;
                }
                String errorMessage = DefaultDocumentFields.confirmDocumentValid(pluginDocument);
                if(errorMessage != null) {
                    //this is bad: it means a service returned an invalid document
                    issueWarning("The database returned an invalid document: "+errorMessage, "Invalid annotatedDocument");
                    return;
                }
            }

            // When retrieveReferencedDocuments returns false, the document is dropped without a
            // warning. Otherwise it is tagged with the source service, and its properties are
            // validated against the fields from setPropertyFields before it is added.
            if (ReferencedDocumentsResolver.retrieveReferencedDocuments(annotatedPluginDocument, list.service)) {
                SourceServiceLookup.tagDocumentWithSource(annotatedPluginDocument, list.service);
                DatabaseResultList.validateProperties(properties, fields);
                list.addDocumentImmediately(annotatedPluginDocument, properties);
            }
             // Repeats the state check after the addition, so a call that overlapped the end of
             // retrieve can throw even though the document was already added.
             checkCallbackState(true);
        }

        /**
         * Allowed only before retrieve returns. The fields are kept here for validateProperties
         * and also given to the list.
         */
        public void setPropertyFields(List<DocumentField> fields, DocumentField keyField) {
            checkCallbackState(false);
            this.fields = fields;
            getList().setPropertyFields(fields, keyField);
        }

        protected void _add(PluginDocument document, Map<String, Object> properties) {
            checkCallbackState(true);
            // Plain documents are wrapped so they follow the same checks as annotated ones.
            _add(new AnnotatedDocumentImplementation(document), properties);
        }

        /**
         * Marks status as reported, which suppresses reportProgress's percentage messages from
         * then on. A blank message is replaced by text built from the totals, the list's current
         * size and totalTimeMillis.
         */
        protected void _setStatus(String message, long documentsTotal, boolean approximateTotal, long totalTimeMillis, long bytesLoaded, long compressedSize) {
            checkCallbackState(false);
            statusReported = true;
            String statusText;
            if(message == null || message.trim().length() == 0) {
                statusText = buildStatusText(documentsTotal, approximateTotal, getList().size(), totalTimeMillis, bytesLoaded, compressedSize);
            }
            else {
                statusText = message;
            }
            getList().fireStatus(1, statusText);
        }

        private double progress = 0.0;
        private String message = "";

        /**
         * Percent is rounded from progress: 0.456 with message "fetching" gives "46% fetching".
         * Ignored once _setStatus has been called, but it still marks a message as reported, which
         * suppresses "Downloading started..".
         */
        private void reportProgress() {
            messageReported = true;

            if(!statusReported) {
                int percentage = (int)Math.round(progress * 100.0);
                StringBuilder sb = new StringBuilder();
                sb.append(percentage);
                sb.append("% ");
                sb.append(message);
                String statusText = sb.toString();
                getList().fireStatus(1, statusText);
            }
        }

        protected void _setProgress(double progress) {
            this.progress = progress;
            reportProgress();
        }

        /**
         * Indeterminate progress produces no status message.
         */
        protected void _setIndeterminateProgress() {
        }

        protected void _setMessage(String message) {
            this.message = message;
            reportProgress();
        }

        /**
         * Ignored when cancelled; otherwise the list's getFinalStatus and getAppendFinalStatus
         * return these values.
         */
        public void setFinalStatus(String s, boolean append) {
            checkCallbackState(false);
            if(isCanceled()) {
                return;
            }
            getList().finalStatus = s;
            getList().appendFinalStatus = append;
        }

        /**
         * Shows an information dialog with no parent component; nothing is shown when cancelled.
         */
        public void issueWarning(String message, String title) {
            checkCallbackState(false);
            if(isCanceled()) {
                return;
            }
            Dialogs.showMessageDialog(message, title, null, Dialogs.DialogIcon.INFORMATION);
        }

        /**
         * The timer polls every 150 ms while running. Once finished, it drops the listeners
         * without firing them; once cancelled, it fires them a single time. Either way it resets
         * the manager and stops, and a listener added later starts it again.
         */
        SimpleListenerManager cancelListeners = new SimpleListenerManager();
        Timer cancelTimer = new Timer(150, new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                if(finished) {
                    cancelListeners = new SimpleListenerManager();
                    cancelTimer.stop();
                }
                else if(isCanceled()) {
                    cancelListeners.fire();
                    cancelListeners = new SimpleListenerManager();
                    cancelTimer.stop();
                }
            }
        });

        public void addSearchCancelledListener(SimpleListener cancelListener) {
            cancelListeners.add(cancelListener);
            if (!cancelTimer.isRunning())
                cancelTimer.start();
        }

        public void removeSearchCancelledListener(SimpleListener cancelListener) {
            cancelListeners.remove(cancelListener);
        }

        /**
         * Elapsed time is divided by documents done in long arithmetic before becoming a double,
         * so fractions of a millisecond are lost. Example: 10,000 ms for 4 of 10 documents gives
         * 2,500 per document, 15,000 ms left, and a finish time 15,000 ms from now. A non-positive
         * total gives 0.
         */
        private long estimateFinishTime(long currentTimeMillis, long documentCount, long documentsTotal, long populateStartTime) {
            long estimateFinishTime = 0;
            if(documentsTotal > 0) {
                double timePerDoc = (currentTimeMillis - populateStartTime) / documentCount;
                double timeLeft = timePerDoc * (documentsTotal - documentCount);
                estimateFinishTime = currentTimeMillis + (long)timeLeft;
            }
            return estimateFinishTime;
        }

        /**
         * Rounds to the nearest kilobyte: 1,535 bytes gives "1 KB" and 1,536 gives "2 KB". The
         * number is grouped with the default locale's separator.
         */
        private String formatSize(long bytes) {
            bytes += 512;
            long k = bytes / 1024;
            return String.format("%,d KB", k);
        }

        /**
         * Document part, with verb Download: total 0 and count 3 gives "Downloaded 3 documents";
         * total 0 and count 0 gives actionName plus "ing"; total 1 gives "Downloading document".
         * Count 9 of an approximate 10 gives "Downloading document 10 of approx 10 ", and the
         * index is capped at the total.
         */
        private String buildStatusText(long totalDocuments, boolean approximateTotal, long count, long remainingMillis, long bytes, long compressedSize) {
            String statusText;
            if(totalDocuments <= 0) {
                if(count > 0) {
                    statusText = loadVerb + String.format("ed %,d document", count) + (count > 1 ? "s" : "");
                }
                else {
                    statusText = actionName + "ing";
                }
            }
            else if(totalDocuments == 1) {
                statusText = loadVerb + "ing document";
            }
            else {
                long index = count + 1;
                if(index > totalDocuments) {
                    index = totalDocuments;
                }
                statusText = loadVerb + String.format("ing document %,d of %s%,d ", index, approximateTotal ? "approx " : "", totalDocuments);
            }

            if(bytes > 0) {
                statusText += " - " + loadVerb + "ed " + formatSize(bytes);
            }

            // With more than one expected document, at least one done, and either a time given or
            // more than 20 expected, the later of the given value and estimateFinishTime is taken
            // and the current time subtracted. Example: an estimate 15,000 ms ahead after 10,000
            // ms elapsed, no time given, total 30, gives "approx 15 secs remaining". A result at
            // or under zero, or up to 10 secs within the first minute, reads "less than 10 secs
            // remaining".
            if(totalDocuments > 1 && count > 0 && (remainingMillis != -1 || totalDocuments > 20)) {
                long currentTimeMillis1 = System.currentTimeMillis();
                long estimateFinishTime = estimateFinishTime(currentTimeMillis1, count, totalDocuments, getList().populateStartTime);
                if(estimateFinishTime > remainingMillis || remainingMillis == -1) {
                    remainingMillis = estimateFinishTime;
                }
                remainingMillis -= currentTimeMillis1;
                long time = currentTimeMillis1 - getList().populateStartTime;
                if(remainingMillis <= 0 || (remainingMillis <= 10000 && time <= 60000)) {
                    statusText += " - less than 10 secs remaining";
                }
                else {
                    statusText += " - approx " + formatDuration(remainingMillis) + " remaining";
                }
            }
            else {
                // Otherwise a given time is formatted as it stands; without one the text ends in
                // "...".
                if(remainingMillis != -1) {
                    if(remainingMillis < 10000) {
                        statusText += " - less than 10 secs remaining";
                    }
                    else {
                        statusText += " - " + formatDuration(remainingMillis) + " remaining";
                    }
                }
                else {
                    statusText += "...";
                }
            }
            return statusText;
        }

        /**
         * From here on, checkCallbackState and getList enforce the late-call rules; nothing in
         * this class clears the flag.
         */
        public void markFinished() {
            finished = true;
        }
    }

    /**
     * Fired only from finalize in this class. The relay added by
     * acceptsChangesAfterRetrieveCompletes passes the event on to the service's listeners.
     */
    SimpleListenerManager interruptListeners = new SimpleListenerManager();
    private void addInterruptListener(SimpleListener listener){
        interruptListeners.add(listener);
    }

    /**
     * When the list is finalized, the interrupt listeners fire, which tells any service that opted
     * into late changes that they are no longer wanted.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        interruptListeners.fire();
    }
}
