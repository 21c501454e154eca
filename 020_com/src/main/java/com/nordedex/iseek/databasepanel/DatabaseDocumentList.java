/*
 * Fills a document list by running a query, or by downloading full versions of summary documents,
 * against a primary service and any extra writable services. Each service gets its own
 * PopulateCallback, which pushes documents into addDocument. populate() makes every retrieve call
 * in turn, then marks the callbacks as returned, sets the status, wakes waiting threads and makes
 * the callbacks drop their strong owner reference. When the primary service is writable and not
 * read-only, removing or moving documents also goes through it. Callbacks report progress text to
 * the StatusProvider and may keep sending changes after retrieval only if the service opted in
 * through acceptsChangesAfterRetrieveCompletes.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.components.DelayDialog;
import com.nordedex.core.documents.AbstractDocumentList;
import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.AnnotatedDocumentList;
import com.nordedex.core.documents.DatabaseDocumentSaver;
import com.nordedex.core.documents.DocumentCache;
import com.nordedex.core.documents.PopulatableList;
import com.nordedex.core.services.DocumentServiceFilter;
import com.nordedex.core.services.DocumentServiceLinker;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.common.privateapi.DatabaseRoots;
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
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.NamedTimer;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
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

import unnamed.DebugLog;

public class DatabaseDocumentList extends AbstractDocumentList implements DatabaseDocumentSaver {
    private DatabaseService databaseService;
    /**
     * Holds the primary service only when it is writable and not read-only. When null, removeAll
     * only edits the in-memory list and accepts() refuses every service.
     */
    private WritableDatabaseService writableService = null;
    private Query query;
    private URN[] urns;
    private PopulatableList.Status status = PopulatableList.Status.UNPOPULATED;
    private boolean interrupted = false;
    private boolean started = false;
    private boolean complete = false;
    /**
     * lock guards the started/complete handshake that later populate() callers wait on; statusLock
     * guards status writes.
     */
    private final Object lock = new Object();
    private final Object statusLock = new Object();

    private final List<WritableDatabaseService> writableServices;
    private AnnotatedPluginDocument[] summaryDocuments;
    private final StatusProvider statusProvider;
    /**
     * Set when population starts; buildStatusMessage measures elapsed time from it to estimate the
     * time remaining.
     */
    long startTime;
    /**
     * finalStatus and finalSuccess are written by a callback's setFinalStatus, unless the list was
     * interrupted by then.
     */
    String finalStatus = null;
    Boolean finalSuccess = false;

    @Override
    public String getFinalStatus() {
        return finalStatus;
    }

    @Override
    public boolean isFinalSuccess() {
        return finalSuccess;
    }
    /**
     * Starts at -1, and save and removeAll subtract from it while holding this object's monitor.
     */
    private int documentCount = -1;

    /**
     * One callback per service. Only the primary service's callback forwards property fields to
     * the list.
     */
    private final Map<DatabaseService, PopulateCallback> callbacks;

    /**
     * The status wording depends on the inputs: action is "Download" when summary documents are
     * given and "Search" otherwise, and verb is "Load" for a local writable service and "Download"
     * otherwise. For example, a query on a local writable service gives "Searching" and "Loading
     * document 3 of 10".
     */
    public DatabaseDocumentList(DatabaseService databaseService, List<WritableDatabaseService> writableServices, Query query, URN[] urns, AnnotatedPluginDocument[] summaryDocuments, final StatusProvider statusProvider) {
        this.writableServices = writableServices;
        this.summaryDocuments = summaryDocuments;
        this.statusProvider = statusProvider;
        this.databaseService = databaseService;
        if(databaseService instanceof WritableDatabaseService) {
            writableService = (WritableDatabaseService)databaseService;
            if(writableService.isReadOnly()) {
                writableService = null;
            }
        }
        this.query = query;
        this.urns = urns;

        boolean local = false;
        if (databaseService instanceof WritableDatabaseService) {
            local = ((WritableDatabaseService) databaseService).isLocal();
        }
        String action = summaryDocuments != null ? "Download" : "Search";
        String verb = local ? "Load" : "Download";

        callbacks = new HashMap<DatabaseService, PopulateCallback>();
        callbacks.put(databaseService, new PopulateCallback(this, action, verb, true));
        for (WritableDatabaseService service : writableServices) {
            callbacks.put(service, new PopulateCallback(this, action, verb, false));
        }
    }

    /**
     * Moves each document into the given service one at a time. A true return from setProgress or
     * setMessage ends the loop before the next move. For three documents, the progress runs 0,
     * 1/3, 2/3 and the messages read "moving document 1 of 3" and so on. Only documents moved into
     * a service other than the list's primary one leave this list.
     */
    public void save(AnnotatedDocumentList documents, WritableDatabaseService writableService, ProgressListener progress) throws DatabaseServiceException {
        AnnotatedDocumentList documentsMoved = new DocumentCache();
        int count = 0;
        int total = documents.size();
        for(AnnotatedDocument document : documents){
            if(progress.setProgress((double)count/(double)total) || progress.setMessage("moving document "+(count+1)+" of "+total)) {
                break;
            }
            count ++;
            AnnotatedDocument d = (AnnotatedDocument)document;
            // A false return from moveDocument leaves the document in this list.
            if (writableService.moveDocument(d, ProgressListener.EMPTY)) {
                // The parameter hides the field, so this compares the destination with the primary
                // service. A document moved within the primary service still belongs in this list.
                if (writableService != databaseService) {
                    if (!documentsMoved.add(d)) {
                        throw new DatabaseServiceException("failed to add document to destination list; URN is '" + d.getURN() + "'", false);
                    }
                }
            }
        }
        // The count is reduced before the list removal, by the number of documents that actually
        // left.
        synchronized(this) {
            documentCount -= documentsMoved.size();
        }
        super.removeAll(documentsMoved);
    }

    @Override
    public boolean removeAll(Collection documents) {
        synchronized(this) {
            documentCount -= documents.size();
        }
        if(writableService != null) {
            final String title = "Removing documents";
            final AtomicReference<ProgressListener> progressRef = new AtomicReference<ProgressListener>();
            final AtomicBoolean removed = new AtomicBoolean(false);
            final Runnable runnable = new Runnable() {
                public void run() {
                    ProgressListener progress = progressRef.get();
                    int count = 0;
                    int total = documents.size();
                    boolean removedAny = false;
                    for(Object o :documents) {
                        progress.setProgress(((double)count)/total);
                        count ++;
                        AnnotatedDocument d = (AnnotatedDocument)o;
                        try {
                            writableService.removeDocument(d, ProgressListener.EMPTY);
                            // The remove call comes first in the OR so that it still runs after an
                            // earlier document has already set removedAny.
                            removedAny = (DatabaseDocumentList.super.remove(d) || removedAny);
                            // Cancellation is checked only after a document has been handled, so
                            // the current deletion always completes.
                            if (progress.isCanceled()) {
                                break;
                            }
                        } catch(DatabaseServiceException e) {
                            // A failed deletion is reported and the loop goes on with the next
                            // document, which stays in the list.
                            ErrorReporter.report("Failed to remove document(s)", e);
                        }
                    }
                    removed.set(removedAny);
                }
            };
            // On the event thread the work goes to DelayDialog with an empty progress listener.
            // Elsewhere it runs inline under a ProgressFrame whose cancel button reads "Stop".
            if(EventQueue.isDispatchThread()) {
                progressRef.set(ProgressListener.EMPTY);
                DelayDialog.executeTask(title, runnable);
            } else {
                ProgressFrame frame = new ProgressFrame(title, title, 1000, true);
                frame.setCancelButtonLabel("Stop");
                progressRef.set(frame);
                runnable.run();
                frame.setComplete();
            }
            return removed.get();
        }
        // With no writable primary service, only the in-memory list is changed.
        return super.removeAll(documents);
    }

    /**
     * Every property key must match the code of one of the given fields, and its value must be an
     * instance of that field's value type. For example, an Integer value passes for a field typed
     * Number, but a String value throws IllegalArgumentException. A null map passes, and a null
     * value fails at getClass().
     */
    private static void validateProperties(Map<String, Object> properties, List<DocumentField> requiredProperties) {
        if (properties == null) {
            return;  // nothing to validate
        }
        for(Map.Entry<String, Object> entry: properties.entrySet()) {
            String code = entry.getKey();
            Object value = entry.getValue();
            boolean found = false;

            for (DocumentField field : requiredProperties) {
                if (field.getCode().equals(code)) {
                    found = true;
                    Class type = field.getValueType();
                    if (!type.isAssignableFrom(value.getClass())) {
                        throw new IllegalArgumentException("Property code " + code + " is not the correct type for its document field " + type + "," + value.getClass());
                    }
                    break;
                }
            }
            if (!found) {
                throw new IllegalArgumentException("Property code " + code + " is not a defined field in DatabaseService.getSearchResultFields()");
            }
        }
    }

    @Override
    public void populate() throws DatabaseServiceException {
        synchronized(lock) {
            if (started && !interrupted) {
                if (!complete) {
                    DebugLog.verbose("*********** list already started populating, but not complete yet");
                    try {
                        // Woken by notifyPopulated. An InterruptedException is printed and the
                        // caller returns without waiting further.
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    DebugLog.verbose("*********** finished waiting");
                }
                return;
            }
        }
        startTime = System.currentTimeMillis();
        started = true;
        interrupted = false;
        status = PopulatableList.Status.POPULATING;
        long t1 = System.currentTimeMillis();
        DebugLog.log("populating list");
        final AtomicInteger count = new AtomicInteger(0);
        if(summaryDocuments == null) {
            databaseService.retrieve(query, callbacks.get(databaseService), urns);
            Iterator<WritableDatabaseService> iter = writableServices.iterator();
            while (iter.hasNext()) {
                WritableDatabaseService service = iter.next();
                service.retrieve(query, callbacks.get(service), urns);
            }
        } else {
            final PopulateCallback topLevelCallback = callbacks.get(databaseService);
            RetrieveCallback callback = new RetrieveCallback(topLevelCallback) {
                protected void _add(PluginDocument document, Map<String, Object> properties) {
                    _add(DocumentUtilities.createAnnotatedPluginDocument(document), properties);
                }

                @Override
                protected void _add(AnnotatedPluginDocument document, Map<String, Object> properties) {
                    // An index outside the array means there is no matching summary document, so
                    // the full document is added without copied notes.
                    int index = databaseService.locateSummaryDocument(document, summaryDocuments);
                    if (index >= 0 && index < summaryDocuments.length) {
                        AnnotatedPluginDocument.DocumentNotes notes = document.getDocumentNotes(true);
                        for (DocumentNote note : summaryDocuments[index].getDocumentNotes(false).getAllNotes()) {
                            notes.setNote(note);
                        }
                        // All notes from the summary are copied onto the full document and saved
                        // once, before the document is added.
                        notes.saveNotes();
                    }
                    // Forwarding through the top-level callback keeps its state checks, filtering
                    // and property validation for summary downloads.
                    topLevelCallback.add(document, properties);
                }
            };

            databaseService.retrieve(summaryDocuments, callback, urns);
        }

        // Every retrieve call has returned by this point. From now on, callback calls are rejected
        // unless the service opted into later changes.
        for(PopulateCallback callback : callbacks.values()) {
            callback.markRetrieveReturned();
        }

        long t2 = System.currentTimeMillis();
        if (t2 - t1 > 1000) {
            DebugLog.log("took " + (t2 - t1) + " milliseconds to load " + count + " documents");
        }
        synchronized(statusLock) {
            // interrupt() may have set the flag while the services were still retrieving, which
            // yields INTERRUPTED instead of POPULATED.
            status = interrupted ? PopulatableList.Status.INTERRUPTED : PopulatableList.Status.POPULATED;
        }
        notifyPopulated();
        // After this the callbacks hold only a weak reference, so services that keep a callback do
        // not keep the list alive.
        for(PopulateCallback callback : callbacks.values()) {
            callback.releaseOwner();
        }
    }

    /**
     * Synchronized on the list, so callbacks from several services add documents one at a time.
     * Documents arriving after an interrupt are dropped.
     */
    private synchronized void addDocument(AnnotatedPluginDocument document, Map<String, Object> properties) {
        if (interrupted) {
            return;
        }
        addDocumentWithProperties((AnnotatedDocument)document, properties);
    }

    private void notifyPopulated() {
        synchronized(lock) {
            complete = true;
            lock.notifyAll();
        }
    }

    @Override
    public void interrupt() {
        DebugLog.verbose("interrupts called");
        // Callbacks read this flag through _isCanceled, which is how retrieving services learn to
        // stop.
        interrupted = true;
        super.interrupt();
    }

    boolean isInterrupted() {
        return interrupted;
    }

    /**
     * Sets the status, for example when whoever populates the list finds it interrupted.
     */
    public void setStatus(PopulatableList.Status status) {
        synchronized (statusLock) {
            this.status = status;
        }
    }

    /**
     * Runs the status change through ThreadUtilities.invokeNowOrLater, so callbacks on worker
     * threads can report status.
     */
    private void reportStatus(final int type, final String message) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run(){
                statusProvider.fireStatusChanged(type, message);
            }
        });
    }


    /**
     * Truncates at each unit. 45000 ms gives "45 secs", 90000 gives "1 min", 150000 gives "2 mins"
     * and 3600000 gives "60 mins". 7200000 gives "2 hrs", 24 hours stays "24 hrs", 25 hours gives
     * "1 day" and 48 hours gives "2 days".
     */
    private static String formatElapsed(long time) {
        int secs = (int) (time / 1000);
        if (secs < 60) {
            return secs + " secs";
        }
        int mins = secs / 60;
        if (mins == 1) {
            return "1 min";
        }
        if (mins > 60) {
            int hrs = mins / 60;
            if (hrs == 1) {
                return "1 hr";
            }
            if (hrs > 24) {
                int days = hrs / 24;
                if (days == 1) {
                    return "1 day";
                }
                return days + " days";
            }
            return hrs + " hrs";
        }
        return mins + " mins";
    }

    /**
     * Accepts a writable, non-read-only service whose root matches the primary service's root. It
     * also accepts one when either root is a transfer source and the other a transfer target.
     */
    public boolean accepts(WritableDatabaseService service) {
        if(writableService == null) {
            return false;
        }
        if(service == null) {
            return false;
        }
        if(service.isReadOnly()) {
            return false;
        }
        WritableDatabaseService serviceRoot = service.getDatabaseRoot();
        WritableDatabaseService writableServiceRoot = writableService.getDatabaseRoot();
        if(writableServiceRoot == serviceRoot) {
            return true;
        }
        if(DatabaseRoots.isTransferSource(writableServiceRoot) && DatabaseRoots.isTransferTarget(serviceRoot)) {
            return true;
        }
        if(DatabaseRoots.isTransferSource(serviceRoot) && DatabaseRoots.isTransferTarget(writableServiceRoot)) {
            return true;
        }
        return false;
    }

    /**
     * Receives results from one service for its owning list. It holds a strong reference to the
     * owner until releaseOwner and a weak one for its whole life. retrieveReturned, acceptsChanges
     * and listenersNotified together decide which calls are still allowed once retrieve has
     * returned.
     */
    private static class PopulateCallback extends RetrieveCallback {
        private DatabaseDocumentList owner;
        private WeakReference<DatabaseDocumentList> ownerRef;
        private String action;
        private String verb;
        private boolean acceptsChanges;
        private boolean listenersNotified;

        private boolean retrieveReturned = false;

        /**
         * May return null once the list has been collected. After retrieve returns, it throws
         * unless the service opted into later changes and no end-of-interest notice has fired.
         */
        private DatabaseDocumentList getOwner() {
            DatabaseDocumentList o = ownerRef.get();
            if(retrieveReturned) {
                if(!acceptsChanges) {
                    throw new IllegalStateException("wantsChangesOccurringLater has not been called or the listeners have been notified that we are no longer interested in changes ");
                }
                if(listenersNotified) {
                    throw new IllegalStateException("The listeners have been notified that we are no longer interested in changes ");
                }
            }
            return o;
        }

        /**
         * Before retrieve returns, every call passes. Afterwards, add and remove (recordMethod
         * true) pass only while changes are accepted and no end-of-interest notice has fired.
         * Status-type calls always throw, with a message that depends on which condition failed.
         */
        private void checkState(boolean recordMethod) {
            if(recordMethod && acceptsChanges && !listenersNotified) {
                return;
            }
            if(retrieveReturned) {
                if(!acceptsChanges) {
                    throw new IllegalStateException("the database service should not call callback functions after it has returned from the retrieve function call unless it has checked that the result of acceptsChangesAfterRetrieveCompletes() is true.");
                }
                if(listenersNotified) {
                    throw new IllegalStateException("the database service should not call callback functions after it has returned from the retrieve function call and it has been notified that the callback is no longer interested in changes. This callback has already fired the listener passed to acceptsChangesAfterRetrieveCompletes() to notify it is no longer interested in changes.");
                }
                throw new IllegalStateException("the database service may not call this callback method after returning from the retrieve function call.");
            }
        }

        private boolean indeterminate = false;
        private final boolean updatesStatus;

        public void releaseOwner() {
            owner = null;
        }

        public PopulateCallback(DatabaseDocumentList owner, String action, String verb, boolean updatesStatus) {
            this.updatesStatus = updatesStatus;
            this.owner = owner;
            this.action = action;
            this.verb = verb;
            this.ownerRef = new WeakReference<DatabaseDocumentList>(owner);
        }
        private boolean statusSet = false;
        private boolean progressSet = false;

        /**
         * Reports cancelled when the list has been garbage-collected or interrupted.
         */
        protected boolean _isCanceled() {
            DatabaseDocumentList o = ownerRef.get();
            if(o == null) {
                return true;
            }
            return o.isInterrupted();
        }

        private List<DocumentField> propertyFields = Collections.emptyList();
        private SimpleListenerManager changeListeners = new SimpleListenerManager();

        /**
         * Must be called while populate() still holds the callback's strong owner reference. The
         * first listener registers one bridge listener on the owner. When the owner is finalized,
         * the bridge fires every registered listener and sets listenersNotified, after which
         * further callback calls throw.
         */
        public synchronized boolean acceptsChangesAfterRetrieveCompletes(SimpleListener listener) {
            if (owner == null) {
                throw new IllegalStateException("acceptsChangesAfterRetrieveCompletes must be called before returning from retrieve.");
            }
            acceptsChanges = true;
            changeListeners.add(listener);
            if (changeListeners.size() == 1) {
                SimpleListener l = new SimpleListener(){
                    public void objectChanged() {
                        changeListeners.fire();
                        listenersNotified = true;
                    }
                };
                owner.addChangeListener(l);
            }
            return true;
        }

        public void remove(AnnotatedPluginDocument doc) {
            AnnotatedDocument document = (AnnotatedDocument)doc;
            checkState(true);
            DatabaseDocumentList o = getOwner();
            if(o != null) {
                o.remove(document);
            }
        }

        protected final void _add(AnnotatedPluginDocument doc, Map<String, Object> properties) {
            checkState(true);
            DatabaseDocumentList o = getOwner();
            if(o == null) {
                return;
            }
            if(o.isEmpty() && !statusSet && !progressSet) {
                o.reportStatus(1, "Downloading started..");
            }
            
            if (!(o.databaseService instanceof WritableDatabaseService)) {
                try {
                    doc.getDocument();
                } catch (DocumentOperationException e) {
                    issueWarning("Downloaded document " + doc.getName() + " cannot be loaded: " + e.getMessage(), "Failed to load document");
                    return;
                }
                String validationError = doc.confirmDocumentValid();
                if (validationError != null) {
                    issueWarning("The database returned an invalid document: " + validationError, "Invalid Document");
                    return;
                }
                try {
                    DocumentHistory history = doc.getDocumentHistory();
                    DocumentHistoryEntryImplementation entry = (DocumentHistoryEntryImplementation)history.createDocumentHistoryEntry();
                    entry.addField("description", "Downloaded", "from " + o.databaseService.getName());
                    entry.addField(DocumentHistoryEntryFieldImplementation.AUTOGENERATED_ENTRY_FIELD);
                    history.addHistoryEntry(entry, true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Documents the filter rejects are silently skipped. Accepted ones are linked to the
            // service before being added.
            if (DocumentServiceFilter.accepts(doc, o.databaseService)) {
                DocumentServiceLinker.link((AnnotatedPluginDocument)doc, o.databaseService);
                // Checked against the fields from setPropertyFields. Before that call the field
                // list is empty, so any non-empty property map throws.
                validateProperties(properties, propertyFields);
                o.addDocument(doc, properties);
            }
            checkState(true);
        }

        @Override
        public void setPropertyFields(List<DocumentField> propertyFields, DocumentField defaultSort) {
            checkState(false);
            this.propertyFields = propertyFields;
            // Only the primary service's callback sets the list's columns and default sort, so the
            // extra writable services cannot override them.
            if(updatesStatus) {
                getOwner().setPropertyFields(propertyFields, defaultSort);
            }
        }

        @Override
        protected void _add(PluginDocument document, Map<String, Object> properties) {
            checkState(true);
            _add((AnnotatedPluginDocument)new AnnotatedDocumentImplementation(document), properties);
        }

        @Override
        protected void _setStatus(String message, long docsFetched, boolean docsApprox, long estimatedFinishTime, long bytesFetched, long docsProcessed) {
            checkState(false);
            statusSet = true;
            String msg = message;
            // A null or blank message is replaced by a generated one. Here docsFetched is passed
            // as the total document count and the list's current size as the number processed.
            if(message == null || message.trim().length() == 0) {
                msg = buildStatusMessage(docsFetched, docsApprox, getOwner().size(), estimatedFinishTime, bytesFetched, docsProcessed);
            }
            DatabaseDocumentList owner = getOwner();
            owner.reportStatus(1, msg);
        }

        private double progress = 0.0;
        private String message = "";

        /**
         * Explicit status text takes precedence: once _setStatus has been called, progress updates
         * no longer report anything. For example, progress 0.456 with the message "Fetching" gives
         * "46% Fetching".
         */
        private void notifyProgress() {
            progressSet = true;
            if(!statusSet) {
                int percent = (int) Math.round(progress * 100);
                String msg;
                if (indeterminate) {
                    msg = message;
                } else {
                    msg = percent + "% " + message;
                }
                getOwner().reportStatus(1, msg);
            }
        }

        @Override
        protected void _setProgress(double d) {
            this.indeterminate = false;
            progress = d;
            notifyProgress();
        }

        @Override
        protected void _setIndeterminateProgress() {
            this.indeterminate = true;
        }

        @Override
        protected void _setMessage(String message) {
            this.message = message;
            notifyProgress();
        }

        @Override
        public void setFinalStatus(String message, boolean success) {
            checkState(false);
            // After cancellation, final status updates are ignored, leaving the owner's fields
            // unchanged.
            if(isCanceled()) {
                return;
            }
            DatabaseDocumentList owner = getOwner();
            owner.finalStatus = message;
            owner.finalSuccess = success;
        }

        @Override
        public void issueWarning(String message, String title) {
            checkState(false);
            if(isCanceled()) {
                return;
            }
            Dialogs.showMessageDialog(message, title, null, Dialogs.DialogIcon.INFORMATION);
        }
        SimpleListenerManager searchCancelledListeners = new SimpleListenerManager();

        /**
         * Polls every 150 ms. If the callback is cancelled before retrieve returns, it fires the
         * cancel listeners once. In either case it then drops the listeners and stops polling.
         */
        Timer cancelTimer = new NamedTimer("DatabaseServiceDocumentList", 150, new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                if(retrieveReturned) {
                    searchCancelledListeners = new SimpleListenerManager();
                    cancelTimer.stop();
                } else if(isCanceled()) {
                    searchCancelledListeners.fire();
                    searchCancelledListeners = new SimpleListenerManager();
                    cancelTimer.stop();
                }
            }
        });

        @Override
        public void addSearchCancelledListener(SimpleListener listener) {
            searchCancelledListeners.add(listener);
            if(!cancelTimer.isRunning()) {
                cancelTimer.start();
            }
        }

        public void removeSearchCancelledListener(SimpleListener listener) {
            searchCancelledListeners.remove(listener);
        }

        /**
         * For example, with a start of 0, t of 20000, 40 of 100 documents processed: 500 ms per
         * document, times 60 remaining, gives 30000, so the finish time is 50000. The only caller
         * ensures documentsProcessed is above 0.
         */
        private long estimateCompletionTime(long t, long documentsProcessed, long documentCount, long searchStart) {
            // extrapolates the time per document so far to the remaining documents
            if(documentCount > 0) {
                long currentTime = (t - searchStart);
                long tdoc = currentTime / documentsProcessed;
                long tpred = (long)(tdoc * (double)(documentCount - documentsProcessed));
                long finished = t + tpred;
                return finished;
            }
            return 0;
        }

        /**
         * Rounds to the nearest KB with thousands separators: 1536 bytes gives "2 KB", 511 gives
         * "0 KB" and 1263616 gives "1,234 KB".
         */
        private String formatSize(long sizeInBytes) {
            long kb = (sizeInBytes + 512) / 1024;

            return String.format("%,d KB", kb);
        }

        /**
         * With verb "Download", a count of 250 and 40 processed, the text is "Downloading document
         * 41 of 250 ". The current number is capped at the total. With an unknown count and 5
         * processed, it is "Downloaded 5 documents", and with nothing processed it is the action
         * plus "ing", such as "Searching".
         */
        private String buildStatusMessage(long documentCount, boolean approx, long docsProcessed, long estimatedFinishTime, long bytesDownloaded, long docsDownloaded) {
            String msg;
            if (documentCount <= 0) {
                if (docsProcessed > 0) {
                    msg = verb + String.format("ed %,d document", docsProcessed) + (docsProcessed > 1 ? "s" : "");
                } else {
                    msg = action + "ing";
                }
            }
            else if(documentCount == 1) {
                msg = verb + "ing document";
            } else {
                long currentDocId = docsProcessed + 1;
                if(currentDocId > documentCount) {
                    currentDocId = documentCount;
                }
                msg = verb + String.format("ing document %,d of %s%,d ", currentDocId, approx?"approx ":"",  documentCount);
            }
            if (bytesDownloaded > 0) {
                msg += " - " + verb + "ed " + formatSize(bytesDownloaded);
            }
            // Uses the later of the service's estimate and the extrapolation from the time per
            // document so far.
            if (documentCount > 1 && docsProcessed > 0 && (estimatedFinishTime != -1 || documentCount > 20)) {
                long t = System.currentTimeMillis();
                long estTime = estimateCompletionTime(t, docsProcessed, documentCount, getOwner().startTime);
                if (estTime > estimatedFinishTime || estimatedFinishTime == -1) {
                    estimatedFinishTime = estTime;
                }

                long remaining = (estimatedFinishTime - t);
                long timeFetching = (t - getOwner().startTime);
                // "approx ... remaining" appears only when more than 10 s remain or fetching has
                // run over a minute. Otherwise the text says less than 10 secs.
                if (remaining > 0 && (remaining > 10000 || timeFetching > 60000)) {
                    msg += " - approx " + formatElapsed(remaining) + " remaining";
                } else {
                    // assume less than 10 seconds remaining
                    msg += " - less than 10 secs remaining";
                }
            } else if (estimatedFinishTime != -1) {
                // In this branch the service's value is compared with 10000 and formatted
                // directly. For example, 30000 gives " - 30 secs remaining".
                if (estimatedFinishTime < 10000) {
                    msg += " - less than 10 secs remaining";                    
                } else {
                    msg += " - " + formatElapsed(estimatedFinishTime) + " remaining";
                }
            } else {
                msg += "...";
            }
            return msg;
        }

        public void markRetrieveReturned() {
            this.retrieveReturned = true;
        }
    }

    /**
     * Holds one bridge listener for each callback that opted into later changes. They are fired
     * from finalize.
     */
    SimpleListenerManager changeListeners = new SimpleListenerManager();

    private void addChangeListener(SimpleListener listener) {
        changeListeners.add(listener);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        changeListeners.fire();
    }
}
