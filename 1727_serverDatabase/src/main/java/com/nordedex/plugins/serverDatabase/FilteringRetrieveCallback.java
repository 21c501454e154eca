/*
 * Wraps another retrieve callback so that documents reported to it pass through a server-side
 * check of the query before they reach the delegate. Empty searches go straight through. For text
 * searches, added documents are buffered by URN in a synchronized map. A single background thread,
 * guarded by an atomic flag, then runs the query once against the database and forwards only the
 * buffered documents whose URNs it returns. Removals and the question of accepting later changes
 * go straight to the delegate.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.virion.jam.util.SimpleListener;

class FilteringRetrieveCallback extends RetrieveCallback {
    private ConnectionPool connections;
    private RetrieveCallback delegate;
    private Query query;
    private ServerDatabaseService service;


    public FilteringRetrieveCallback(ConnectionPool connections, RetrieveCallback delegate, Query query, ServerDatabaseService service) {
        this.connections = connections;
        this.delegate = delegate;
        this.query = query;
        this.service = service;
    }

    /**
     * True when the query asks to include subfolders, as decided by SearchQueryUtils.
     */
    public boolean isUnfiltered() {
        return SearchQueryUtils.isIncludingSubfolders(query);
    }

    @Override
    protected void _add(PluginDocument document, Map<String, Object> searchMetadata) {
        // Only annotated documents are expected here; a plain PluginDocument is rejected outright.
        throw new IllegalStateException("Should not be called!");
    }

    private static class PendingDocument {
        AnnotatedPluginDocument document;
        Map<String, Object> metadata;

        private PendingDocument(AnnotatedPluginDocument document, Map<String, Object> metadata) {
            this.document = document;
            this.metadata = metadata;
        }
    }

    /**
     * Keyed by URN, so a document added twice before a flush is kept once, with its latest
     * metadata.
     */
    final Map<URN, PendingDocument> pendingDocuments = Collections.synchronizedMap(new HashMap<URN, PendingDocument>());
    /**
     * Set while a flush thread is pending, so that a burst of adds starts only one thread.
     */
    final AtomicBoolean flushScheduled = new AtomicBoolean(false);
    @Override
    protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchMetadata) {
        // Empty searches need no filtering and are forwarded at once. Text searches are buffered.
        // Other searches fall through both branches and add nothing.
        if(SearchQueryUtils.isEmptySearch(query)) {
            delegate.add(document, searchMetadata);
        } else if(!SearchQueryUtils.isNonTextSearch(query)){
            pendingDocuments.put(document.getURN(), new PendingDocument(document, searchMetadata));
            // getAndSet lets only the caller that flips the flag from false to true start a
            // thread.
            if(!flushScheduled.getAndSet(true)) {
                new Thread("Adding new documents to callback") {
                    @Override
                    public void run() {
                        flushPending();
                    }
                }.start();
            }
        }
    }

    /**
     * Runs the query against the pool's database to find which document URNs really match, then
     * forwards the matching buffered documents.
     */
    private void flushPending() {
        List<URN> documentUrns = null;
        try {
            List<Integer> folderIds = SearchQueryUtils.getFolderIds(service, query);
            documentUrns = DatabaseFolder.searchDocumentUrns(connections,
                    folderIds, new URN[0], query);
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (DatabaseServiceException e) {
            e.printStackTrace();
        }

        // Iterating a synchronized map requires holding its lock. Holding it also keeps adds out
        // while the map is cleared and the flag is reset.
        synchronized (pendingDocuments) {
            // If the query failed, nothing is forwarded, but the buffer is still cleared below.
            if(documentUrns != null) {
                for (Map.Entry<URN, PendingDocument> entry : pendingDocuments.entrySet()) {
                    if (documentUrns.contains(entry.getKey())) {
                        PendingDocument pendingDocument = entry.getValue();
                        delegate.add(pendingDocument.document, pendingDocument.metadata);
                    }
                }
            }
            pendingDocuments.clear();
            // Reset under the same lock as the clear, so the next add schedules a fresh flush for
            // a fresh buffer.
            flushScheduled.set(false);
        }
    }

    @Override
    public void remove(AnnotatedPluginDocument document) {
        delegate.remove(document);
    }

    @Override
    public boolean acceptsChangesAfterRetrieveCompletes(SimpleListener callbackListener) {
        return delegate.acceptsChangesAfterRetrieveCompletes(callbackListener);
    }

}
