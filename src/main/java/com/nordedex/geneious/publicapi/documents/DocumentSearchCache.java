package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.WeakSimpleListenerManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * A cache of searches for a certain type of document that syncs itself to the user's active databases.<p/>
 * Use {@link #getDocumentSearchCacheFor(DocumentType)} to get an instance.<p/>
 * The first call for each {@link DocumentType} will start a thread which populates the cache of documents for that
 * {@link DocumentType} and adds listeners for when databases are disconnected or connected to the user's active databases.
 * These listeners will update the cache so it always mirrors the content in the user's active databases.
 * <p></p>
 * This cache is designed to be used when for example showing a dialogue where the user can choose a specific type of
 * document from ALL the user's active databases.
 * As soon as you request the intance, it will start populating the cache in the background so when you need it (e.g. when showing a dialog)
 * it will often be ready for instant loading (though if not you can listen for updates).
 * <p/>
 * Listeners can be added using {@link #addDocumentsUpdatedListener} which will be called when documents are added or removed from the cache.
 *
 * @see com.nordedex.geneious.publicapi.plugin.DocumentType
 *
 * @param <T> the class of the documents in the cache.  The type of documents will be this class
 * or subclasses of this class.
 */
public class DocumentSearchCache<T extends PluginDocument> {
    /**
     * Weak manager, so listeners registered by clients can be garbage collected if nothing else
     * holds them.
     */
    private volatile SimpleListenerManager documentsUpdatedListeners = new WeakSimpleListenerManager();
    /**
     * Strong manager that no caller in this class registers with, since addListener is only called
     * with weak set to true.
     */
    private volatile SimpleListenerManager internalListeners = new SimpleListenerManager();

    private final Query searchQuery;

    /**
     * Copy-on-write, so search threads can add and remove while other threads iterate in
     * getDocuments and remove without ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<AnnotatedPluginDocumentAndDocument<T>> cachedDocuments = new CopyOnWriteArrayList<AnnotatedPluginDocumentAndDocument<T>>();

    /**
     * Volatile, because it is written by search threads and read by callers and callbacks on other
     * threads.
     */
    private volatile boolean searchedEntireDatabase = false;

    /**
     * One cache per DocumentType for the whole process; entries are never removed, so each cache
     * and its search live as long as the process.
     */
    private static final Map<DocumentType<? extends PluginDocument>, DocumentSearchCache<? extends PluginDocument>> cachesByType = new HashMap<DocumentType<? extends PluginDocument>, DocumentSearchCache<? extends PluginDocument>>();

    private final DocumentType<T> documentType;

    /**
     * Gets an instance of a searching document cache for a certain document type.
     *
     * The first call for a particular {@link DocumentType} will start a thread which populates the cache for that
     * {@link DocumentType} and the listeners for when databases are disconnected or connected to the user's active databases
     * that will update the cache so it always mirrors the content in the user's active databases.
     *
     *
     * @param documentType the type of the document to cache
     * @return the a {@link DocumentSearchCache} with all the documents found in ALL the user's active databases with the specified document type.
     * If this is the first call for this type then the first search will just be starting.
     */
    public static <T extends PluginDocument> DocumentSearchCache<T> getDocumentSearchCacheFor(DocumentType<T> documentType){
        // Synchronized so two first calls for the same type cannot each create a cache and start
        // two searches.
        synchronized (cachesByType) {
            @SuppressWarnings({"unchecked"})
            DocumentSearchCache<T> cached = (DocumentSearchCache<T>)cachesByType.get(documentType);
            if(cached == null) {
                cached = new DocumentSearchCache<T>(documentType);
                cachesByType.put(documentType, cached);
            }
            return cached;
        }
    }

    private DocumentSearchCache(DocumentType<T> documentType) {
        this.documentType = documentType;
        // Searches include subfolders so documents in nested folders are found.
        Map<String, Object> searchOptionValues = Collections.singletonMap("includeSubfolders", (Object)true);
        this.searchQuery = Query.Factory.createFieldQuery(DocumentType.DOCUMENT_TYPE_FIELD, Condition.EQUAL, new String[]{documentType.humanReadableName}, searchOptionValues);
        // When the system property isPerformanceTesting is "true", no search thread starts, so the
        // cache stays empty and searchedEntireDatabase stays false.
        if("true".equals(System.getProperty("isPerformanceTesting"))) {
            return;
        }
        List<WritableDatabaseService>  writableDatabaseServiceRoots = PluginUtilities.getWritableDatabaseServiceRoots();
        // Started in the constructor, so a search is running by the time getDocumentSearchCacheFor
        // returns for a new type.
        new SearchThread(writableDatabaseServiceRoots).start();

    }

    /**
     * Adds a listener to be called when the cached document list is updated
     *
     * Note that this listener will be held using a WeakReference, so permanent listeners
     * can not be registered.
     * So if you are registering an anonymous inner class as a listener you may have problems with it being garbage collected
     *
     * @param listener the listener to be called
     */
    public void addDocumentsUpdatedListener(SimpleListener listener) {
        addListener(listener, true);
    }

    private void addListener(SimpleListener listener, boolean weak) {
        (weak ? documentsUpdatedListeners : internalListeners).add(listener);
        // A listener added after the first full search completes is called at once, so it does not
        // miss that completion.
        if(searchedEntireDatabase){
            listener.objectChanged();
        }
    }

    /**
     * Shared by all services of this cache, so at most one load failure dialog is ever shown per
     * cache.
     */
    private AtomicBoolean failureReported = new AtomicBoolean();

    private RetrieveCallback createRetrieveCallback(final WritableDatabaseService service) {
        return new RetrieveCallback() {

            @Override
            protected void _add(final PluginDocument document, Map<String, Object> searchAttributes) {
                assert false : "Clients of this code rely on getting APDs";
            }

            @Override
            protected void _add(AnnotatedPluginDocument annotatedDocument, Map<String, Object> searchAttributes) {
                // Documents of an unexpected class are skipped; with assertions enabled the assert
                // fails first.
                if(!documentType.classOfDocument.isAssignableFrom(annotatedDocument.getDocumentClass())) {
                    assert false : "Document is class " + annotatedDocument.getDocumentClass() + " but expected " + documentType.classOfDocument;
                    return;
                }
                try {
                    cachedDocuments.add(new AnnotatedPluginDocumentAndDocument<T>(annotatedDocument));
                } catch (DocumentOperationException e) {
                    // only the first failure is reported
                    if(!service.hasShutdownOrStartedShuttingDown() && !failureReported.getAndSet(true)) {
                        Dialogs.showMessageDialog(createLoadFailureMessage(annotatedDocument), documentType.humanReadableName + " Document Failed To Be Cached");

                    }
                }
                // Listeners are not fired during the initial search; onSearchComplete fires them
                // once when it ends.
                if(searchedEntireDatabase) {
                    fireListeners();
                }
            }

            @Override
            public boolean acceptsChangesAfterRetrieveCompletes(SimpleListener listener) {
                // Keeps the callback active after retrieve returns, so later adds and removes in
                // the database reach this cache.
                return true;
            }

            @Override
            public void remove(AnnotatedPluginDocument document) {
                for (AnnotatedPluginDocumentAndDocument<T> annotatedPluginDocumentAndDocument : cachedDocuments) {
                    if (document.equals(annotatedPluginDocumentAndDocument.getAnnotatedPluginDocument())) {
                        cachedDocuments.remove(annotatedPluginDocumentAndDocument);
                        // Only the first matching entry is removed.
                        break;
                    }
                }
                if(searchedEntireDatabase) {
                    fireListeners();
                }
            }
        };
    }

    private String createLoadFailureMessage(AnnotatedPluginDocument annotatedDocument) {
        String message = "The ";
        message += documentType.humanReadableName;
        message += " cache failed to load a document: ";
        message +=annotatedDocument.getName();
        message += ".";
        message += "This may affect operations that use this cache";
        // Compared by simple name, so this class does not need to be loaded here.
        if(documentType.classOfDocument.getSimpleName().equals("EnzymeSetDocument")) {
            message += " such as the restriction site finder";
        }
        else if(documentType.classOfDocument == OligoSequenceDocument.class) {
            message += " such as primer testing and trimming";
        }
        message+=".  Further failures related to this document cache will not be reported.";
        return message;
    }



    /**
     *
     * @return the type of document returned by this search cache
     */
    public DocumentType<T> getDocumentType(){
        return documentType;
    }

    /**
     *
     * @return a List of all the documents found in ALL the user's active databases with the specified document type.
     */
    public List<AnnotatedPluginDocument> getDocuments(){
        // A new list on each call; changing it does not affect the cache.
        List<AnnotatedPluginDocument> documentList = new ArrayList<AnnotatedPluginDocument>();
        for(AnnotatedPluginDocumentAndDocument<T> apd : cachedDocuments){
            documentList.add(apd.getAnnotatedPluginDocument());
        }
        return documentList;
    }

    /**
     *
     * @return true if the cache has searched every active database.  False if the search is still ongoing.
     */
    public boolean hasSearchedEntireDatabase(){
        return searchedEntireDatabase;
    }

    private void onSearchComplete() {
        searchedEntireDatabase = true;
        // Runs on the search thread, not the Swing thread, so listeners that touch Swing must
        // switch threads themselves.
        fireListeners();

    }


    private void fireListeners() {
        documentsUpdatedListeners.fire();
        internalListeners.fire();
    }

    private static class AnnotatedPluginDocumentAndDocument<T extends PluginDocument> {
        private final AnnotatedPluginDocument annotatedPluginDocument;
        private final T document;

        AnnotatedPluginDocumentAndDocument(AnnotatedPluginDocument annotatedPluginDocument, T document) {
            this.annotatedPluginDocument = annotatedPluginDocument;
            this.document = document;
        }

        AnnotatedPluginDocumentAndDocument(AnnotatedPluginDocument annotatedPluginDocument) throws DocumentOperationException {
            //noinspection unchecked
            this(annotatedPluginDocument, (T)annotatedPluginDocument.getDocument());
        }

        public AnnotatedPluginDocument getAnnotatedPluginDocument() {
            return annotatedPluginDocument;
        }

        public T getDocument() {
            return document;
        }


        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AnnotatedPluginDocumentAndDocument that = (AnnotatedPluginDocumentAndDocument) o;

            if (annotatedPluginDocument != null ? !annotatedPluginDocument.equals(that.annotatedPluginDocument) : that.annotatedPluginDocument != null)
                return false;
            if (document != null ? !document.equals(that.document) : that.document != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = annotatedPluginDocument != null ? annotatedPluginDocument.hashCode() : 0;
            result = 31 * result + (document != null ? document.hashCode() : 0);
            return result;
        }
    }

    private class SearchThread extends Thread {
        private final List<WritableDatabaseService> services;

        SearchThread(List<WritableDatabaseService> services) {
            // The services listener is registered in the constructor, before start(), so a service
            // added during the first search is still seen.
            super("Populate document search cache");
            this.services = services;

            PluginUtilities.addWritableDatabaseServiceRootListener(createServicesListener());
        }

        private PluginUtilities.WritableDatabaseServicesListener createServicesListener() {
            return new PluginUtilities.WritableDatabaseServicesListener() {
                @Override
                public void serviceAdded(WritableDatabaseService service) {
                    //add listener to do the search for this service
                    addDocumentsUpdatedListener(new SimpleListener() {
                        public void objectChanged() {
                            // Removes itself on first call so each added service is searched only
                            // once.
                            documentsUpdatedListeners.remove(this);
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    searchServices(Collections.singletonList(service));
                                }
                            };
                            thread.setPriority(Thread.NORM_PRIORITY);
                            thread.start();
                        }
                    });
                }

                @Override
                public void serviceRemoved(WritableDatabaseService service) {
                    for (AnnotatedPluginDocumentAndDocument<T> postSearchCacheAndDocument : cachedDocuments) {
                        // Casts the document's database to WritableDatabaseService; a document in
                        // any other database type throws ClassCastException here.
                        if (((WritableDatabaseService) postSearchCacheAndDocument.annotatedPluginDocument.getDatabase()).getDatabaseRoot()==service) {
                            cachedDocuments.remove(postSearchCacheAndDocument);
                        }
                    }
                    // Listeners are fired on the Swing event thread here, unlike the other paths.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            fireListeners();
                        }
                    });
                }
            };
        }

        @Override
        public void run() {
            searchServices(services);
        }


        private void searchServices(List<WritableDatabaseService> services) {
            for (WritableDatabaseService service : services) {
                searchService(service);
            }

            // Also runs after each added service is searched, so every such search fires listeners
            // again.
            onSearchComplete();
        }


        private void searchService(WritableDatabaseService service) {
            // Polls every 100 ms with no time limit; a service that never becomes AVAILABLE blocks
            // this thread forever.
            while(service.getStatus(false) != GeneiousService.ServiceStatus.AVAILABLE) {
                ThreadUtilities.sleep(100);
            }
            service.waitForSearchIndexingToComplete();
            // Checked after waiting because the service may have begun shutting down in the
            // meantime.
            if (service.hasShutdownOrStartedShuttingDown()) {
                return;
            }
            try {
                service.retrieve(searchQuery, createRetrieveCallback(service));
            }
            catch (final DatabaseServiceException e) {
                if (!service.hasShutdownOrStartedShuttingDown()) {
                    showRetrieveError(e);
                }
            }
        }

        private void showRetrieveError(Exception e) {
            // The key "showUnableToRetrieveWarning" lets the user silence this warning
            // permanently.
            Dialogs.showDialogWithDontShowAgain(
                    new Dialogs.DialogOptions(new String[] {"OK"}, "Warning", null, Dialogs.DialogIcon.WARNING),
                    "Error loading documents: " + e.getMessage() + ".",
                    "showUnableToRetrieveWarning",
                    "Don't show this message again"
            );
        }

    }
}
