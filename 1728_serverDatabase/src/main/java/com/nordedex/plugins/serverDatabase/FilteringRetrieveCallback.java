/*
 * Wraps another RetrieveCallback and forwards only documents that match a query. Documents from a
 * different server root, and URNs already seen, are dropped. _add settles cheap cases inline: an
 * empty search passes everything, a document-type equality term is checked against a
 * comma-separated class list, and similarity searches pass nothing. Other documents queue in
 * pendingDocuments. A single background thread checks them in batches by rerunning the query
 * through the root service's search engine. awaitFinished waits until markFinished is called.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.documents.c;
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

class FilteringRetrieveCallback extends RetrieveCallback {

    private AtomicBoolean finished = new AtomicBoolean();
    private RetrieveCallback delegate;
    private Query query;
    private ServerDatabaseService service;
    /**
     * Seeded with initialUrns so those documents are never forwarded; remove takes a URN out again
     * so the document can pass later.
     */
    private Set<URN> seenUrns;
    private URN rootUrn;

    public FilteringRetrieveCallback(RetrieveCallback delegate, Query query, ServerDatabaseService service, List<URN> initialUrns, URN rootUrn) {
        this.delegate = delegate;
        this.query = query;
        this.service = service;
        seenUrns = new HashSet<URN>(initialUrns);
        this.rootUrn = rootUrn == null ? null : new URN(rootUrn);
    }

    /**
     * Polls every 500 ms with no timeout.
     */
    void awaitFinished() {
        while(!finished.get()) {
            ThreadUtilities.sleep(500);
        }
    }

    void markFinished() {
        finished.set(true);
    }

    public boolean isSupportedQuery() {
        return SearchQueryUtilities.includesSubfolders(query);
    }

    /**
     * Only the AnnotatedPluginDocument overload is expected to be used; this one always throws.
     */
    protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
        throw new IllegalStateException("Should not be called!");
    }

    /**
     * Every caller locks this map's own monitor around compound steps, and that monitor is also
     * the one the synchronised wrapper uses. flushScheduled keeps at most one flush thread alive
     * at a time.
     */
    final Map<URN, PendingDocument> pendingDocuments = Collections.synchronizedMap(new HashMap<URN, PendingDocument>());
    final AtomicBoolean flushScheduled = new AtomicBoolean(false);
    static final long FLUSH_INTERVAL_MS = 1000;
    protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
        DatabaseService doc_database = document.getDatabase();
        // Only ServerDatabaseService documents are compared by root; documents from other database
        // types continue to the filters below.
        if(doc_database instanceof ServerDatabaseService && !GeneralUtilities.safeEquals(((ServerDatabaseService)doc_database).getRootUrn(), rootUrn)) {
            return;
        }

        // The URN is recorded before filtering, so a rejected document is not offered again unless
        // remove is called for it.
        if (seenUrns.contains(document.getURN())) {
            return;
        }
        seenUrns.add(document.getURN());
        if (SearchQueryUtilities.isEmptySearch(query)) {
            delegate.add(document, searchResultProperties);
            return;
        }
        // Example: a class list "A,B" with query value "B" is forwarded. Alias documents skip this
        // branch and go on to the search check.
        if (SearchTermMatcher.isDocumentTypeCondition(query, Condition.EQUAL) && !AliasDocument.isAlias(document)) {
            Object[] values = ((AdvancedSearchQueryTerm) query).getValues();
            if (values.length == 0) {
                return;
            }
            List<String> classesCommaSeparated = Arrays.asList(c.b(document).split(","));
            for (Object value : values) {
                if (classesCommaSeparated.contains(value.toString())) {
                    delegate.add(document, searchResultProperties);
                    return;
                }
            }
            return;
        }
        // Similarity searches are never forwarded through this callback.
        if (SearchQueryUtilities.isSimilaritySearch(query)) {
            return;
        }
        // Under tests each document is checked synchronously, so any match is delivered before
        // _add returns.
        if (TestGeneious.isRunningTest()) {
            deliverMatches(Collections.singletonMap(document.getURN(), new PendingDocument(document, searchResultProperties)),
                    service, query, delegate);
            return;

        }
        pendingDocuments.put(document.getURN(), new PendingDocument(document, searchResultProperties));
        // Only the call that flips the flag from false to true starts a thread; later calls just
        // enqueue.
        if (!flushScheduled.getAndSet(true)) {
            new Thread("Adding new documents to callback for " + query.toString()) {
                @Override
                public void run() {
                    flushPending();
                }
            }.start();
        }
    }

    private void flushPending() {
        // Each pass snapshots the queue, checks the snapshot, and waits FLUSH_INTERVAL_MS before
        // the next pass. Only the snapshot's URNs are then removed, so documents queued meanwhile
        // stay for the next pass. The flag is cleared under the same lock as the emptiness test.
        // An _add that enqueues afterwards therefore sees false and starts a new thread.
        while (flushScheduled.get()) {
            Map<URN, PendingDocument> urnsToCheck;
            synchronized (pendingDocuments) {
                urnsToCheck = new HashMap<URN, PendingDocument>(pendingDocuments);
            }

            deliverMatches(urnsToCheck, service, query, delegate);
            ThreadUtilities.sleep(FLUSH_INTERVAL_MS);

            synchronized (pendingDocuments) {
                for (URN urn : urnsToCheck.keySet()) {
                    pendingDocuments.remove(urn);
                }
                if (pendingDocuments.isEmpty()) {
                    flushScheduled.set(false);
                }
            }
        }

    }

    /**
     * Searches across every database id of the root service with no folder restriction, then
     * forwards the queued documents whose URN is in the result or that matchesAny accepts against
     * it. If the search throws, the trace is printed and nothing from the batch is forwarded,
     * while flushPending still removes the batch from the queue.
     */
    private static void deliverMatches(Map<URN, PendingDocument> urnsToCheck, ServerDatabaseService service, Query query, RetrieveCallback delegate) {
        List<URN> matchingUrns = null;
        try {
            ServerDatabaseService rootDatabaseService = (ServerDatabaseService) service.getDatabaseRoot();
            List databaseIds = SearchQueryUtilities.getDatabaseIds(rootDatabaseService, true);
            matchingUrns = rootDatabaseService.searchEngine.search(
                    databaseIds,
                    new URN[0],
                    query,
                    ProgressListener.EMPTY
            );
        } catch (DatabaseServiceException e) {
            e.printStackTrace();
        }

        if (matchingUrns != null) {
            for (Map.Entry<URN, PendingDocument> entry : urnsToCheck.entrySet()) {
                PendingDocument pending = entry.getValue();
                AnnotatedPluginDocument document = pending.document;
                if (matchingUrns.contains((entry.getKey())) || ServerDatabaseService.matchesAny(document, matchingUrns)) {
                    delegate.add(document, pending.searchResultProperties);
                }
            }
        }
    }

    @Override
    public void remove(AnnotatedPluginDocument document) {
        // Forgets the URN so that the same document can be forwarded again if it is re-added.
        seenUrns.remove(document.getURN());
        delegate.remove(document);
    }

    @Override
    public boolean acceptsChangesAfterRetrieveCompletes(SimpleListener noLongerWantsChangesListener) {
        return delegate.acceptsChangesAfterRetrieveCompletes(noLongerWantsChangesListener);
    }

    /**
     * Keeps a queued document together with its search result properties until its batch is
     * checked.
     */
    private static class PendingDocument {
        AnnotatedPluginDocument document;
        Map<String, Object> searchResultProperties;

        private PendingDocument(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
            this.document = document;
            this.searchResultProperties = searchResultProperties;
        }
    }
}
