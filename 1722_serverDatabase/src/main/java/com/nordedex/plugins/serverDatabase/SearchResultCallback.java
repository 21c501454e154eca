/*
 * Filters documents reported during a search before forwarding them to a delegate
 * RetrieveCallback. Documents from a ServerDatabaseService with another root, or whose URN was
 * already seen or ignored, are dropped. Unless the query ignores added documents, the rest either
 * pass straight through, are matched locally by document type, or are batched and re-checked by
 * rerunning the query on the server. Batches are drained by one background thread at a time,
 * coordinated by the flushing flag and the synchronized pendingDocuments map.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.documents.DocumentTypeNames;
import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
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

class SearchResultCallback extends RetrieveCallback {

    private AtomicBoolean finished = new AtomicBoolean();
    private RetrieveCallback delegate;
    private Query query;
    private ServerDatabaseService service;
    /**
     * Seeded with the ignored URNs so those documents are never forwarded; remove takes a URN out
     * again.
     */
    private Set<URN> seenUrns;
    private URN rootUrn;


    public SearchResultCallback(RetrieveCallback resultsCallback, Query query, ServerDatabaseService service, List<URN> ignoredUrns, URN rootUrn) {
        this.delegate = resultsCallback;
        this.query = query;
        this.service = service;
        this.seenUrns = new HashSet<URN>(ignoredUrns);
        this.rootUrn = rootUrn == null ? null : new URN(rootUrn);
    }

    /**
     * Polls every half second with no timeout, so it returns only after markFinished has been
     * called.
     */
    void waitUntilFinished() {
        while(!finished.get()) {
            ThreadUtilities.sleep(500);
        }
    }

    void markFinished() {
        this.finished.set(true);
    }

    public boolean matchesAllQueries() {
        return QueryUtils.isMatchAllQuery(query);
    }

    /**
     * Only the AnnotatedPluginDocument variant is supported; this one always throws.
     */
    protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
        throw new IllegalStateException("Should not be called!");    //the variation without annotated plugin document should never be called
    }

    /**
     * Documents waiting to be re-checked against the server, keyed by URN so a later add with the
     * same URN replaces the earlier entry.
     */
    final Map<URN, PendingDocument> pendingDocuments = Collections.synchronizedMap(new HashMap<URN, PendingDocument>());
    final AtomicBoolean flushing = new AtomicBoolean(false);
    static final long FLUSH_INTERVAL_MS = 1000;

    protected void _add(final AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
        DatabaseService docDb = document.getDatabase();
        if(docDb instanceof ServerDatabaseService && !GeneralUtilities.safeEquals(((ServerDatabaseService) docDb).getRootUrn(), rootUrn)) {
            return;
        }
        // The URN is recorded before any filtering, so a document dropped by the type match below
        // is not reconsidered if it is added again.
        if(seenUrns.contains(document.getURN())) {
            return;
        }
        seenUrns.add(document.getURN());

        if(QueryUtils.needsNoFiltering(query)) {
            //no further filtering is needed for this query
            delegate.add(document, searchResultProperties);
        }
        //equality queries on the document type are matched locally against the document's types
        else if(QueryConditionMatcher.isConditionQuery(query, Condition.EQUAL) && !AliasDocument.isAlias(document)) {
            AdvancedSearchQueryTerm advancedQuery = (AdvancedSearchQueryTerm)query;
            Object[] values = advancedQuery.getValues();
            // A type query with no values matches nothing.
            if(values.length == 0) {
                return;
            }
            // Type codes come as one comma-separated string; e.g. codes "x,y" give [x, y], and a
            // query value whose toString is "y" matches, forwarding the document once.
            List<String> matchTypes = Arrays.asList(DocumentTypeNames.getTypeCodes(document).split(","));
            for(Object value : values) {
                boolean match = matchTypes.contains(value.toString());
                if(match) {
                    delegate.add(document, searchResultProperties);
                    return;
                }
            }
        }
        else if(!QueryUtils.ignoresAddedDocuments(query)) {
            // Under tests the check runs at once on this thread; otherwise documents are queued
            // and delivered later in batches.
            if(TestGeneious.isRunningTest()) {
                deliverMatches(Collections.singletonMap(document.getURN(), new PendingDocument(document, searchResultProperties)), service, query, delegate);
            }    
            else {
                pendingDocuments.put(document.getURN(), new PendingDocument(document, searchResultProperties));
                // The put comes before the flag test, so either a running flush sees the new entry
                // or the flag is already false and a new thread starts.
                if(!flushing.getAndSet(true)) {
                    new Thread("Adding new documents to callback for " + query.toString()) {
                        @Override
                        public void run() {
                            SearchResultCallback.this.flushPending();
                        }
                    }.start();
                }
            }
        }

    }

    /**
     * Each round snapshots the queue, delivers matches, waits a second, then removes only the
     * snapshot's URNs, so documents queued meanwhile wait for the next round. The emptiness test
     * and flag reset hold the map's own lock, the same lock Collections.synchronizedMap uses for
     * put.
     */
    private void flushPending() {
        while(flushing.get()) {
            Map<URN, PendingDocument> pendingDocuments;
            synchronized(this.pendingDocuments) {
                pendingDocuments = new HashMap<URN, PendingDocument>(this.pendingDocuments);
            }
            deliverMatches(pendingDocuments, service, query, delegate);
            ThreadUtilities.sleep(1000);
            synchronized(this.pendingDocuments) {
                for(URN flushedUrn : pendingDocuments.keySet()) {
                    this.pendingDocuments.remove(flushedUrn);
                }
                if(this.pendingDocuments.isEmpty()) {
                    flushing.set(false);
                }
            }
        }
    }

    /**
     * Reruns the query over every folder id of the database root and forwards only queued
     * documents whose URN, or any URN matched by ServerDatabaseService.matchesAnyUrn, is in the
     * result.
     */
    private static void deliverMatches(Map<URN, PendingDocument> pendingDocuments, ServerDatabaseService service, Query query, RetrieveCallback delegate) {
        List<URN> matching = null;
        try {
            ServerDatabaseService root = (ServerDatabaseService)service.getDatabaseRoot();
            List<Integer> fileIds = QueryUtils.getFolderIds(root, true);
            matching = root.backend.searchDocuments(fileIds, new URN[0], query, ProgressListener.EMPTY);
        } catch(DatabaseServiceException e) {
            // On a search failure nothing is forwarded; flushPending still removes these documents
            // from the queue, so they are not retried.
            e.printStackTrace();
        }
        if(matching != null) {
            for(Map.Entry<URN, PendingDocument> entry : pendingDocuments.entrySet()) {
                PendingDocument document = entry.getValue();
                AnnotatedPluginDocument pluginDocument = document.document;
                if(!matching.contains(entry.getKey()) && !ServerDatabaseService.matchesAnyUrn(pluginDocument, matching)) {
                    continue;
                }
                delegate.add(pluginDocument, document.searchResultProperties);
            }
        }
    }

    @Override
    public void remove(AnnotatedPluginDocument document) {
        // Forgetting the URN lets the same document be processed again if it is added later.
        seenUrns.remove(document.getURN());
        delegate.remove(document);
    }

    @Override
    public boolean acceptsChangesAfterRetrieveCompletes(SimpleListener noLongerWantsChangesListener) {
        return delegate.acceptsChangesAfterRetrieveCompletes(noLongerWantsChangesListener);
    }

    private static class PendingDocument {
        AnnotatedPluginDocument document;
        Map<String, Object> searchResultProperties;

        private PendingDocument(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
            this.document = document;
            this.searchResultProperties = searchResultProperties;
        }
    }
}
