package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.ProgressListener;

/**
 * A {@link GeneiousService} holding documents that can be searched (and possibly browsed). Results are
 * delivered to a {@link RetrieveCallback}; changes to the service are broadcast to its
 * {@link DatabaseServiceListener}s.
 */
public abstract class DatabaseService extends GeneiousService {

    /**
     * The kinds of query sequence (and of database) a sequence search works with.
     */
    public enum SequenceSearchQueryType {
        NUCLEOTIDE,
        PROTEIN,
        NUCLEOTIDE_ALIGNMENT,
        PROTEIN_ALIGNMENT
    }

    /**
     * How a retrieval ended.
     */
    public enum RetrieveStatus {
        SUCCESS,
        ABORTED,
        FAILED
    }

    private final List<DatabaseServiceListener> listeners = new ArrayList<DatabaseServiceListener>();
    private final List<WeakReference<DatabaseServiceListener>> weakListeners = new ArrayList<WeakReference<DatabaseServiceListener>>();

    /**
     * @return the fields that can be searched in an advanced (field) search of this service
     */
    public abstract QueryField[] getSearchFields();

    /**
     * Searches this service and passes each result to the callback.
     *
     * @param query             what to search for
     * @param callback          receives the results and says whether the search has been canceled
     * @param urnsToNotRetrieve documents the caller already has; these need not be returned again
     * @throws DatabaseServiceException if the search fails
     */
    public abstract void retrieve(Query query, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException;

    /**
     * Looks up documents by URN. This base implementation cannot look documents up by URN and throws.
     *
     * @param urns     the documents to retrieve
     * @param callback receives the documents found
     * @throws DatabaseServiceException if the retrieval fails, or always for a service that does not override this
     */
    public void retrieve(URN[] urns, RetrieveCallback callback) throws DatabaseServiceException {
        throw new DatabaseServiceException(getName() + " does not support retrieving documents by URN", false);
    }

    /**
     * Retrieves the full documents for search results that this service returned as summaries. In this base
     * implementation search results are already full documents, so each one (except those listed in
     * urnsToNotRetrieve) is passed to the callback as it is.
     *
     * @param searchResults     the search results (summary documents) to retrieve in full
     * @param callback          receives the full documents
     * @param urnsToNotRetrieve documents the caller already has
     * @throws DatabaseServiceException if the retrieval fails
     */
    public void retrieve(AnnotatedPluginDocument[] searchResults, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException {
        Set<URN> skip = new HashSet<URN>();
        if (urnsToNotRetrieve != null) {
            skip.addAll(Arrays.asList(urnsToNotRetrieve));
        }
        for (AnnotatedPluginDocument document : searchResults) {
            if (skip.contains(document.getURN())) {
                continue;
            }
            if (callback.add(document, null)) {
                return;
            }
        }
    }

    /**
     * Searches this service for the given text in all indexed fields and collects the results; an empty
     * string retrieves every document.
     *
     * @return the documents found
     * @throws IllegalStateException wrapping the DatabaseServiceException if the search fails
     */
    public final List<AnnotatedPluginDocument> retrieve(String queryText) {
        try {
            return retrieve(Query.Factory.createQuery(queryText), ProgressListener.EMPTY);
        } catch (DatabaseServiceException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs a search and collects the results; plain documents are wrapped as annotated documents.
     *
     * @param query            what to search for
     * @param progressListener reports progress and may cancel the search
     * @return the documents found
     * @throws DatabaseServiceException if the search fails
     */
    public final List<AnnotatedPluginDocument> retrieve(Query query, ProgressListener progressListener) throws DatabaseServiceException {
        final List<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();
        retrieve(query, new RetrieveCallback(progressListener) {
            @Override
            protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                _add(com.nordedex.geneious.publicapi.documents.DocumentUtilities.createAnnotatedPluginDocument(document), searchResultProperties);
            }

            @Override
            protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                synchronized (results) {
                    results.add(document);
                }
            }
        }, new URN[0]);
        synchronized (results) {
            return new ArrayList<AnnotatedPluginDocument>(results);
        }
    }

    /**
     * Finds which search result (summary document) a retrieved full document came from. This base
     * implementation matches the documents by URN.
     *
     * @param retrievedDocument a document passed to the callback by {@link #retrieve(AnnotatedPluginDocument[], RetrieveCallback, URN[])}
     * @param searchResults     the summary documents that were retrieved
     * @return the index of the matching summary document, or -1 if there is none
     */
    public int locateSummaryDocument(AnnotatedPluginDocument retrievedDocument, AnnotatedPluginDocument[] searchResults) {
        URN urn = retrievedDocument.getURN();
        for (int i = 0; i < searchResults.length; i++) {
            if (searchResults[i].getURN().equals(urn)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return true if the whole contents of this service can be listed with a browse query
     *         ({@link Query#isBrowse()}). False unless overridden.
     */
    public boolean isBrowsable() {
        return false;
    }

    /**
     * @param folderSearch true when a folder of this service is searched rather than the whole service
     * @return extra search options offered in the search panel; none unless overridden
     */
    public ExtendedSearchOption[] getExtendedSearchOptions(boolean folderSearch) {
        return new ExtendedSearchOption[0];
    }

    /**
     * @return true if the search panel for this service should open in advanced (field) search mode. False
     *         unless overridden.
     */
    public boolean showAdvancedSearchByDefault() {
        return false;
    }

    /**
     * Registers a listener for changes to this service. The service keeps a strong reference to it until it is
     * removed.
     */
    public void addDatabaseServiceListener(DatabaseServiceListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Registers a listener for changes to this service without keeping it from being garbage collected; it
     * stops receiving events once collected. The caller must keep its own reference for as long as it wants
     * events.
     */
    public void addWeakDatabaseServiceListener(DatabaseServiceListener listener) {
        synchronized (listeners) {
            weakListeners.add(new WeakReference<DatabaseServiceListener>(listener));
        }
    }

    /**
     * Removes a listener added with {@link #addDatabaseServiceListener} or {@link #addWeakDatabaseServiceListener}.
     */
    public void removeDatabaseServiceListener(DatabaseServiceListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
            for (Iterator<WeakReference<DatabaseServiceListener>> iterator = weakListeners.iterator(); iterator.hasNext(); ) {
                DatabaseServiceListener weakListener = iterator.next().get();
                if (weakListener == null || weakListener == listener) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * @return a copy of the listeners currently registered (including weak listeners not yet collected),
     *         for subclasses to notify of changes
     */
    protected List<DatabaseServiceListener> getDatabaseServiceListeners() {
        synchronized (listeners) {
            List<DatabaseServiceListener> result = new ArrayList<DatabaseServiceListener>(listeners);
            for (Iterator<WeakReference<DatabaseServiceListener>> iterator = weakListeners.iterator(); iterator.hasNext(); ) {
                DatabaseServiceListener weakListener = iterator.next().get();
                if (weakListener == null) {
                    iterator.remove();
                } else {
                    result.add(weakListener);
                }
            }
            return result;
        }
    }

    /**
     * Like {@link #addGeneiousServiceListener(GeneiousServiceListener)}, but without keeping the listener from
     * being garbage collected. Once it has been collected it is removed from this service.
     */
    public final void addWeakGeneiousServiceListener(GeneiousServiceListener listener) {
        addGeneiousServiceListener(new WeakGeneiousServiceListener(this, listener));
    }

    /**
     * Forwards events to a weakly held listener, removing itself from the service once that listener has
     * been collected.
     */
    private static final class WeakGeneiousServiceListener implements GeneiousServiceListener {
        private final GeneiousService service;
        private final WeakReference<GeneiousServiceListener> reference;

        WeakGeneiousServiceListener(GeneiousService service, GeneiousServiceListener listener) {
            this.service = service;
            this.reference = new WeakReference<GeneiousServiceListener>(listener);
        }

        private GeneiousServiceListener get() {
            GeneiousServiceListener listener = reference.get();
            if (listener == null) {
                service.removeGeneiousServiceListener(this);
            }
            return listener;
        }

        public void statusChanged(ServiceStatus newStatus) {
            GeneiousServiceListener listener = get();
            if (listener != null) listener.statusChanged(newStatus);
        }

        public void nameChanged() {
            GeneiousServiceListener listener = get();
            if (listener != null) listener.nameChanged();
        }

        public void serviceTreeLabelChanged() {
            GeneiousServiceListener listener = get();
            if (listener != null) listener.serviceTreeLabelChanged();
        }

        public void iconsChanged() {
            GeneiousServiceListener listener = get();
            if (listener != null) listener.iconsChanged();
        }

        public void childServiceAdded(GeneiousService childService) {
            GeneiousServiceListener listener = get();
            if (listener != null) listener.childServiceAdded(childService);
        }

        public void setMessage(String message) {
            GeneiousServiceListener listener = get();
            if (listener != null) listener.setMessage(message);
        }

        public void childServiceRemoved(GeneiousService childService) {
            GeneiousServiceListener listener = get();
            if (listener != null) listener.childServiceRemoved(childService);
        }
    }
}
