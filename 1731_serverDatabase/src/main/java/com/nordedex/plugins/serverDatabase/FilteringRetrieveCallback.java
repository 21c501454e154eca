/*
 * Wraps another retrieve callback and forwards only documents that fit the query. Documents from a
 * server database with a different root, URNs already seen and documents for favorites searches
 * are dropped, and simple text searches pass straight through. Equal-condition document type
 * queries on non-alias documents are matched locally against the query values. Every other
 * document is queued in a shared pending map that a background thread drains, rechecking each
 * batch by rerunning the query for URNs on the root service; under tests that check runs at once.
 * markDone sets the flag that awaitDone polls.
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

/**
 * A retrieve callback which is used to filter all documents added to it based on whether they match the original query.
 */
class FilteringRetrieveCallback extends RetrieveCallback {

    /**
     * Written only by markDone and read only by awaitDone.
     */
    private AtomicBoolean done = new AtomicBoolean();
    private RetrieveCallback callback;
    private Query query;
    private ServerDatabaseService service;
    /**
     * Copied into a new HashSet, so adding and removing URNs here leaves the caller's list
     * unchanged.
     */
    private Set<URN> seenUrns;
    private URN rootUrn;

    public FilteringRetrieveCallback(RetrieveCallback callback, Query query, ServerDatabaseService service, List<URN> seenUrns, URN rootUrn) {
        this.callback = callback;
        this.query = query;
        this.service = service;
        this.seenUrns = new HashSet<URN>(seenUrns);
        this.rootUrn = rootUrn == null ? null : new URN(rootUrn);
    }

    /**
     * Blocks the caller, sleeping 500 ms between checks, until markDone has been called; there is
     * no timeout.
     */
    void awaitDone() {
        while (done.get() == false) {
            ThreadUtilities.sleep(500);
        }
    }

    void markDone() {
        done.set(true);
    }

    public boolean isSupportedQuery() {
        return QueryUtilities.isSupportedQuery(query);
    }

    @Override
    protected void _add(final PluginDocument document, final Map<String, Object> searchResultProperties) {
        // Only annotated documents are accepted; this overload rejects plain plugin documents with
        // an exception.
        throw new IllegalStateException("Should not be called!");
    }

    /**
     * Documents waiting for the server-side check, keyed by URN, so putting the same URN again
     * replaces the earlier entry.
     */
    final Map<URN, PendingDocument> pending = Collections.synchronizedMap(new HashMap<URN, PendingDocument>());

    /**
     * True while a flush thread is draining pending; getAndSet in _add lets only the caller that
     * flips it from false start a new thread.
     */
    final AtomicBoolean flushing = new AtomicBoolean(false);

    static final long flushIntervalMillis = 1000;

    @Override
    protected void _add(final AnnotatedPluginDocument document, final Map<String, Object> searchResultProperties) {

        //make sure not a child root folder
        DatabaseService db = document.getDatabase();
        // Documents from a server database whose root URN differs from this callback's root are
        // dropped before they are recorded as seen.
        if (db instanceof ServerDatabaseService) {
            ServerDatabaseService sdb = (ServerDatabaseService) db;
            URN dbRootUrn = sdb.getRootUrn();
            if (!GeneralUtilities.safeEquals(dbRootUrn, rootUrn)) {
                return;
            }
        }

        // A seen URN is skipped until remove takes it out of the set, even if the earlier copy was
        // filtered out.
        if (seenUrns.contains(document.getURN())) {
            return;
        }
        seenUrns.add(document.getURN());

        if (QueryUtilities.isSimpleTextSearch(query)) {
            //simple text searches need no further filtering
            callback.add(document, searchResultProperties);
        } else {
            boolean documentTypeQuery = DocumentTypeQueries.isDocumentTypeQuery(query, Condition.EQUAL);
            // Aliases skip the local type match and go to the server-side check instead.
            if (documentTypeQuery && !AliasDocument.isAlias(document)) {
                //matching document type queries are filtered on the client
                AdvancedSearchQueryTerm term = (AdvancedSearchQueryTerm) query;
                // A document type query with no values matches nothing.
                if (term.getValues().length == 0) {
                    return;
                }
                // Example: if c.b gives "A,B" and the query values include "B", the document is
                // added once and the loop stops.
                List<String> supportedTypes = Arrays.asList(c.b(document).split(","));
                for (Object requiredType : term.getValues()) {
                    if (supportedTypes.contains(requiredType.toString())) {
                        callback.add(document, searchResultProperties);
                        return;
                    }
                }
            } else {
                // Favorites searches forward nothing, so their documents are dropped here.
                if (QueryUtilities.isFavoritesSearch(query)) {
                    //favorites searches are ignored
                } else {
                    // Under tests each document is checked at once on the calling thread instead
                    // of being queued.
                    if (TestGeneious.isRunningTest()) {
                        deliverPending(Collections.singletonMap(document.getURN(), new PendingDocument(document, searchResultProperties)), service, query, callback);
                    } else {
                        pending.put(document.getURN(), new PendingDocument(document, searchResultProperties));
                        boolean wasFlushing = flushing.getAndSet(true);
                        if (!wasFlushing) {
                            new Thread("Adding new documents to callback for " + query.toString()) {
                                public void run() {
                                    flushPending();
                                }
                            }.start();
                        }
                    }
                }
            }
        }
    }

    private void flushPending() {
        // Each pass snapshots pending, checks the snapshot, waits flushIntervalMillis, then
        // removes the checked URNs; the loop stops once pending is empty after that removal.
        while (flushing.get()) {
            Map<URN, PendingDocument> pendingToDeliver;
            synchronized (pending) {
                // Copied under the map's own lock, which put in _add also takes, so delivery
                // iterates a fixed snapshot.
                pendingToDeliver = new HashMap<URN, PendingDocument>(pending);
            }
            deliverPending(pendingToDeliver, service, query, callback);
            ThreadUtilities.sleep(flushIntervalMillis);

            // A document with a new URN queued during delivery is not in the snapshot, so it stays
            // pending and keeps the loop running for another pass.
            synchronized (pending) {
                for (URN urn : pendingToDeliver.keySet()) {
                    pending.remove(urn);
                }
                if (pending.isEmpty()) {
                    flushing.set(false);
                }
            }
        }
    }

    /**
     * Reruns the query for URNs across the root service's search nodes and forwards each pending
     * document whose URN is in the result or that containsDocument matches; on a
     * DatabaseServiceException the trace is printed and none of the batch is forwarded.
     */
    private static void deliverPending(Map<URN, PendingDocument> pendingToDeliver, ServerDatabaseService service, Query query, RetrieveCallback callback) {
        List<URN> resultUrns = null;
        try {
            ServerDatabaseService rootService = (ServerDatabaseService) service.getDatabaseRoot();
            List searchNodes = QueryUtilities.getSearchNodes(rootService, true);
            resultUrns = rootService.accessor.searchForURNs(searchNodes, new URN[0], query, ProgressListener.EMPTY);
        } catch (DatabaseServiceException e) {
            e.printStackTrace();
        }
        if (resultUrns != null) {
            for (Map.Entry<URN, PendingDocument> entry : pendingToDeliver.entrySet()) {
                PendingDocument pendingDocument = entry.getValue();
                AnnotatedPluginDocument document = pendingDocument.document;
                if (resultUrns.contains(entry.getKey()) || ServerDatabaseService.containsDocument(document, resultUrns)) {
                    callback.add(document, pendingDocument.properties);
                }
            }
        }
    }

    @Override
    public void remove(AnnotatedPluginDocument document) {
        // Removal is forwarded to the wrapped callback even for documents that were filtered out
        // and never added.
        seenUrns.remove(document.getURN());
        callback.remove(document);
    }

    @Override
    public boolean acceptsChangesAfterRetrieveCompletes(SimpleListener noLongerWantsChangesListener) {
        return callback.acceptsChangesAfterRetrieveCompletes(noLongerWantsChangesListener);
    }

    /**
     * Pairs a queued document with the search result properties passed along if it is confirmed.
     */
    private static class PendingDocument {
        AnnotatedPluginDocument document;
        Map<String, Object> properties;

        private PendingDocument(AnnotatedPluginDocument document, Map<String, Object> properties) {
            this.document = document;
            this.properties = properties;
        }
    }

}
