/*
 * Wraps a RetrieveCallback and passes on only documents that belong to this service and match the
 * query. _add drops documents from other server database services and URNs already seen. It
 * forwards empty searches directly, checks document-type equality queries against each document's
 * comma-separated types, and buffers documents for other non-advanced queries. A background thread
 * checks buffered documents in batches by asking the server which URNs match. waitUntilFinished
 * blocks until markFinished has been called.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.documents.DocumentTypeUtilities;
import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

class FilteringRetrieveCallback extends RetrieveCallback {

    /**
     * Set only by markFinished; waitUntilFinished polls it every 500 ms.
     */
    private AtomicBoolean finished = new AtomicBoolean();
    private RetrieveCallback delegate;
    private Query query;
    private ServerDatabaseService service;
    /**
     * URNs already forwarded or excluded up front; it starts as a copy of include, so those URNs
     * are never forwarded by _add.
     */
    private Set<URN> seenUrns;
    private URN serviceUrn;

    public FilteringRetrieveCallback(RetrieveCallback delegate, Query query, ServerDatabaseService service, List<URN> include, URN serviceUrn) {
        this.delegate = delegate;
        this.query = query;
        this.service = service;
        this.seenUrns = new HashSet<URN>(include);
        this.serviceUrn = serviceUrn == null ? null : new URN(serviceUrn);
    }

    void waitUntilFinished() {
        while(!finished.get()) {
            ThreadUtilities.sleep(500);
        }
    }

    void markFinished() {
        finished.set(true);
    }

    public boolean isEmptyQuery() {
        return QueryUtils.isIncludeSubfoldersEnabled(query);
    }

    @Override
    protected void _add(PluginDocument document, Map<String, Object> searchableValues) {
        // Only annotated documents are supported; plain PluginDocuments are rejected.
        throw new IllegalStateException("Should not be called!");
    }

    /**
     * Documents waiting for the server-side match check, keyed by URN.
     */
    final Map<URN, PendingDocument> pending = Collections.synchronizedMap(new HashMap<URN, PendingDocument>());
    /**
     * True while a flush thread is running; getAndSet in _add ensures at most one is started at a
     * time.
     */
    final AtomicBoolean flushing = new AtomicBoolean(false);
    /**
     * Pause between server checks, which lets further documents collect into the next batch.
     */
    static final long DELAY_MS = 1000;

    @Override
    protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchableValues) {
        DatabaseService databaseService = document.getDatabase();
        if (databaseService instanceof ServerDatabaseService) {
            // Documents from another server database service are ignored; documents from other
            // kinds of service pass this check.
            if (!GeneralUtilities.safeEquals(((ServerDatabaseService) databaseService).getUrn(), serviceUrn)) {
                return;
            }
        }
        // The URN is marked seen before any query check, so a document that fails the query is not
        // offered again until remove clears it.
        if (seenUrns.contains(document.getURN())) {
            return;
        } else {
            seenUrns.add(document.getURN());
        }
        if (QueryUtils.isEmptySearch(query)) {
            delegate.add(document, searchableValues);
        } else if(isDocumentTypeQuery(query)) {
            // Special casing for comma-delimited document types
            AdvancedSearchQueryTerm queryTerm = (AdvancedSearchQueryTerm)query;
            // A document-type query with no values matches nothing.
            if(queryTerm.getValues().length == 0) {
                return;
            }
            // A document whose types read "a,b" matches a query value of either "a" or "b".
            List<String> documentTypeList = Arrays.asList(DocumentTypeUtilities.getDocumentTypeString(document).split(","));
            for(Object term : queryTerm.getValues()) {
                if(documentTypeList.contains(term.toString())) {
                    delegate.add(document, searchableValues);
                    return;
                }
            }
        } else if (!QueryUtils.isAdvancedSearch(query)) {
            // Collect the documents and check them against the query on the server in a background thread
            pending.put(document.getURN(), new PendingDocument(document, searchableValues));
            // Only the add that flips flushing from false starts a thread; later adds just join
            // the pending map.
            if(!flushing.getAndSet(true)) {
                Thread flushThread = new Thread("Adding new documents to callback for " + query.toString()) {
                    @Override
                    public void run() {
                        flushPending();
                    }
                };
                flushThread.start();
            }
        }
    }

    /**
     * Repeats until a round ends with nothing pending: snapshot the map, check it against the
     * server, wait DELAY_MS, then remove the snapshot's URNs. Documents added during a round stay
     * in the map and are checked in the next round.
     */
    private void flushPending() {
        while(flushing.get()) {
            Map<URN, PendingDocument> flushNow;
            synchronized (pending) {
                flushNow = new HashMap<URN, PendingDocument>(pending);
            }

            notifyMatches(flushNow, service, query, delegate);
            ThreadUtilities.sleep(DELAY_MS);

            synchronized (pending) {
                for (URN urn : flushNow.keySet()) {
                    pending.remove(urn);
                }
                // Clearing flushing under the same lock as the emptiness check means an add either
                // lands first and keeps this loop going, or sees flushing false and starts a new
                // thread.
                if(pending.isEmpty()) {
                    flushing.set(false);
                }
            }
        }
    }

    /**
     * Asks the server for the URNs in the query's tables that match the query, then forwards each
     * snapshot document whose URN is among them; if that server query fails, no document from the
     * snapshot is forwarded.
     */
    private static void notifyMatches(Map<URN, PendingDocument> flushNow, ServerDatabaseService service, Query query, RetrieveCallback delegate) {
        List<URN> matchingUrns = null;
        try {
            List<Integer> tableIds = QueryUtils.getTableIds(service, query);
            matchingUrns = service.dataAccessor.queryDocumentUrns(tableIds, new URN[0], query, ProgressListener.EMPTY);
        } catch (DatabaseServiceException e) {
            e.printStackTrace();
        }
        if(matchingUrns != null) {
            for (Map.Entry<URN, PendingDocument> entry : flushNow.entrySet()) {
                if(matchingUrns.contains(entry.getKey())) {
                    PendingDocument value = entry.getValue();
                    delegate.add(value.document, value.metadata);
                }
            }
        }
    }

    @Override
    public void remove(AnnotatedPluginDocument document) {
        // Forgetting the URN lets the same document be added again later.
        seenUrns.remove(document.getURN());
        delegate.remove(document);
    }

    @Override
    public boolean acceptsChangesAfterRetrieveCompletes(SimpleListener initSearchListener) {
        return delegate.acceptsChangesAfterRetrieveCompletes(initSearchListener);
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
     * True only for a single-term query on the document type field with the EQUAL condition.
     */
    private boolean isDocumentTypeQuery(Query query) {
        if(query instanceof AdvancedSearchQueryTerm) {
            AdvancedSearchQueryTerm termQuery = (AdvancedSearchQueryTerm) query;
            DocumentField field = termQuery.getField();
            return DocumentType.DOCUMENT_TYPE_FIELD.getCode().equals(field.getCode()) && termQuery.getCondition().equals(Condition.EQUAL);
        }
        return false;
    }
}
