/*
 * Gathers documents fetched concurrently by a pool of FetchWorker threads, drops those whose ids
 * were already added, forwards the rest to the RetrieveCallback and reports progress. A subclass
 * supplies the workers and the per-request handlers. setProgress must be called before the first
 * fetch, which lazily creates the pool and hands each request to the first idle worker;
 * joinFetchers then waits for all of them. Stored documents are keyed by one chosen id, and the id
 * sets record what was requested, added and retrieved, so subclasses can reconcile requested ids
 * with what came back. Cancelling the search through the callback cancels the progress object and
 * every worker.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.common.logging.BlastLogger;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.ncbi.GeneSummaryDocument;
import com.nordedex.plugins.ncbi.Interval2;
import com.nordedex.plugins.ncbi.NCBIProperties;
import com.nordedex.plugins.ncbi.NucleotideGeneDocument;
import com.nordedex.plugins.ncbi.SequenceIdUtils;
import com.nordedex.plugins.ncbi.blast.ncbiblast.progress.ElementTextHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.Cancelable;

public abstract class AbstractDocumentRetriever {

    private final RetrieveCallback callback;

    protected AbstractDocumentRetriever(RetrieveCallback callback) {
        this.callback = callback;

        // Registering here means a cancel from the search reaches onCancel, which cancels the
        // shared progress and every worker.
        callback.addSearchCancelledListener(this::onCancel);
    }

    /**
     * Filled on the first fetch and reused for later ones; its size comes from getThreadCount.
     */
    private List<FetchWorker> fetchers = new ArrayList<>();

    /**
     * Returns a callback that feeds documents back into this retriever. Plain documents go through
     * storeDocument and annotated ones through addAnnotatedDocument, so both are checked for
     * duplicates before reaching the real callback. The retrieved count is not advanced on this
     * path.
     */
    public RetrieveCallback createRetrieveCallback() {
        return new RetrieveCallback() {
            protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                storeDocument(document);
            }

            protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                addAnnotatedDocument(document);
            }
        };
    }

    protected RetrieveCallback getCallback() {
        return callback;
    }

    /**
     * Keyed by the single id chosen by findDocumentId; writes lock on this map.
     */
    private final Map<String,PluginDocument> documentsById = new HashMap<String,PluginDocument>();
    /**
     * pendingIds holds requested ids not yet matched to a document, addedIds holds the chosen ids
     * used for duplicate detection, and retrievedIds holds ids reported as retrieved, which
     * renameIds rewrites.
     */
    private final Set<String> pendingIds = new HashSet<String>(), addedIds = new HashSet<String>(),
            retrievedIds = new HashSet<String>();
    private Interval2 resultOrder = Interval2.DEFAULT;


    /**
     * Returns a copy taken under the set's lock, so callers can iterate it while workers keep
     * adding.
     */
    protected Set<String> getRetrievedIds() {
        synchronized(retrievedIds) {
            return new HashSet<>(retrievedIds);
        }
    }

    protected Map<String,PluginDocument> getDocumentsCopy() {
        Map<String,PluginDocument> map = new HashMap<>();
        synchronized (documentsById) {
            map.putAll(documentsById);
        }
        return map;
    }

    protected List<String> getDuplicateIds() {
        return duplicateIds;
    }

    /**
     * Clears stored documents, retrieved ids and duplicates. pendingIds and addedIds are left
     * untouched, so ids added earlier still count as duplicates afterwards.
     */
    public void reset() {
        documentsById.clear();
        retrievedIds.clear();
        duplicateIds.clear();
    }


    public void addPendingIds(Set<String> ids) {
        synchronized(pendingIds) {
           pendingIds.addAll(ids);
        }
    }

    /**
     * Drops from pendingIds every id carried by any stored document, then returns the live set
     * itself rather than a copy.
     */
    public Set<String> getPendingIds() {
        synchronized(documentsById) {
            documentsById.forEach((key, doc) -> pendingIds.removeAll(SequenceIdUtils.extractDocumentIds(doc).values()));
        }
        return pendingIds;
    }

    public void removePendingIds(List<String> ids) {
        synchronized(pendingIds) {
            pendingIds.removeAll(ids);
        }
    }

    /**
     * Keys are new ids and values are old ones. Each old id is removed from documentsById and
     * retrievedIds and the new id is added to retrievedIds, so the document stored under the old
     * key leaves the map.
     */
    public void renameIds(Map<String, String> newToOld) {
        synchronized (documentsById) {
            for (Map.Entry<String, String> entry : newToOld.entrySet()) {
                documentsById.remove(entry.getValue());
                retrievedIds.remove(entry.getValue());
                retrievedIds.add(entry.getKey());
            }
        }
    }

    public void setResultOrder(Interval2 order) {
        resultOrder = order;
    }

    public Interval2 getResultOrder() {
        return resultOrder;
    }

    protected ProgressCallback progress;

    public Cancelable getCancelable() {
        return callback;
    }

    void setProgress(ProgressCallback progress) {
        this.progress = progress;
    }

    /**
     * Ten concurrent workers when an API key is configured, otherwise three.
     */
    protected int getThreadCount() {
        if (NCBIProperties.hasApiKey()) {
            return 10;
        }
        return 3;
    }

    protected abstract ElementTextHandler createTask(FetchRequest request);
    protected abstract FetchWorker createFetcher();

    protected void onCancel() {
        if (progress != null) {
            progress.cancel();
        }
        for (FetchWorker fetcher : fetchers) {
            fetcher.cancel();
        }
    }

    /**
     * Sums completed plus in-flight bytes across all workers.
     */
    long getTotalBytes() {
        long total = 0;
        for (FetchWorker fetcher : fetchers) {
            total += fetcher.getBytes();
        }
        return total;
    }

    protected void addDocument2(final PluginDocument document) {
        addDocumentWithOrder(document, Interval2.DEFAULT);
    }

    private int retrievedCount = 0;
    private long bytesReported = 0;

    /**
     * A sequence containing a null annotation is rejected before anything is stored.
     */
    protected void addDocumentWithOrder(final PluginDocument document, Interval2 resultOrder) {
        if (document instanceof SequenceDocument) {
            final SequenceDocument doc = (SequenceDocument)document;
            for (SequenceAnnotation annotation : doc.getSequenceAnnotations()) {
                if (annotation == null) {
                    throw new IllegalArgumentException("sequence " + doc + "(" + doc.getURN() + ") contained null annotation");
                }
            }
        }

        // The document is counted as retrieved even when storeDocument drops it as a duplicate.
        // progress must already be set, because both reporting calls dereference it.
        storeDocument(document);
        updateProgress();
        progress.update();
    }

    /**
     * Duplicates never reach the callback. Adds are made under the callback's lock, so concurrent
     * workers add one at a time; when callback.add returns true, the shared progress is cancelled.
     */
    private void storeDocument(PluginDocument document) {
        boolean unblocked = false;
        if (addIfNotDuplicate(document)) {
            synchronized (callback) {
                unblocked = callback.add(document, null);
            }
        }

        if (unblocked) {
            progress.cancel();
        }
    }

    protected void addAnnotatedDocument(final AnnotatedPluginDocument annotatedDocument) {
        boolean unblocked = false;
        // Follows the same flow as storeDocument, checking for duplicates on the document inside
        // the annotated wrapper.
        if (addIfNotDuplicate(annotatedDocument.getDocumentOrNull())) {
            synchronized (callback) {
                unblocked = callback.add(annotatedDocument, null);
            }
        }
        if (unblocked) {
            progress.cancel();
        }
    }

    private boolean skipDuplicates = true;

    public void setSkipDuplicates(boolean skip) {
        skipDuplicates = skip;
    }

    private final List<String> duplicateIds = new ArrayList<String>();

    /**
     * With skipDuplicates on, the document is refused if any of its ids equals an id previously
     * chosen for another document; that id is logged and kept in duplicateIds. Otherwise one id is
     * chosen and recorded as the map key, an added id and a retrieved id. A document with no ids
     * at all raises IllegalStateException.
     */
    protected boolean addIfNotDuplicate(PluginDocument document) {
        Map<String,String> ids = SequenceIdUtils.extractDocumentIds(document);
        if (skipDuplicates) {
            for (String id : ids.values()) {
                if (addedIds.contains(id)) {
                    BlastLogger.warning("Tried to add " + id + ", but that's already been added previously. Ignoring it.");
                    synchronized (duplicateIds) {
                        duplicateIds.add(id);
                    }
                    return false;
                }
            }
        }

        String documentId = findDocumentId(document, ids);
        if (documentId == null) {
            throw new IllegalStateException("This document didn't have any id; that shouldn't happen! Document: " + document.getName() );
        }
        synchronized (documentsById) {
            documentsById.put(documentId, document);
            addedIds.add(documentId);
            retrievedIds.add(documentId);
        }
        return true;
    }

    /**
     * Keys are tried in this order: the known prefixes from SequenceIdUtils.idPrefixes, then "uid"
     * and "id", then "accession", then "urn". For gene summary and nucleotide gene documents,
     * "uid" and "id" move to the front, so such a document with both a uid and a prefix id returns
     * the uid. If no key matches, the first entry the map iterates is logged and used; an empty
     * map gives null.
     */
    private String findDocumentId(PluginDocument document, Map<String, String> ids) {
        List<String> lookFor = new ArrayList<>(SequenceIdUtils.idPrefixes);
        if (document instanceof GeneSummaryDocument || document instanceof NucleotideGeneDocument) {
            lookFor.add(0, "uid");
            lookFor.add(1, "id");
        } else {
            lookFor.add("uid");
            lookFor.add("id");
        }
        lookFor.add("accession");
        lookFor.add("urn");
        for (String nextLookFor : lookFor) {
            String value = ids.get(nextLookFor);
            if (value != null) {
                return value;
            }
        }

        //couldn't find a stable id for this document, so just pick the first one
        for (Map.Entry<String, String> currentId : ids.entrySet()) {
            BlastLogger.warning("Returning unknown identifier: " + currentId.getKey() + " : " + currentId.getValue());
            return currentId.getValue(); //just use the first one we find...
        }
        return null;
    }

    protected void updateProgress() {
        incrementRetrieved();
        reportProgress();
    }

    protected void incrementRetrieved() {
        retrievedCount++;
    }

    protected void reportProgress() {
        long total = progress.getTotal();
        if (total > 0) {
            // Adding 2 to both sides keeps the fraction above zero and below one until all
            // documents are in. With 3 of 10 retrieved it is 5/12, about 0.42; with 0 retrieved it
            // is 2/12. If retrievedCount exceeds the total, the max makes it 1. Nothing is
            // reported while the total is zero or negative.
            final int GENEIOUS_CONSTANT = 2;
            double fraction = (((double)retrievedCount) + GENEIOUS_CONSTANT) /
                    (Math.max(total, retrievedCount) + GENEIOUS_CONSTANT);
            callback.setProgress(fraction);
            String plural = total > 1 ? "s" : "";
            String message = "Retrieved " + retrievedCount + " of " + total + " document" + plural +
                    " (" + StringUtilities.commaFormat(bytesReported) + " bytes)";
            callback.setMessage(message);
        }

    }

    protected void updateBytes(long count) {
        // Throttles by bytes: a call is ignored unless count is at least 10000 above the last
        // reported value. With 5000 reported, 12000 is skipped and 15000 is reported. A true
        // result from setStatus cancels the progress.
        if ( (count - bytesReported) < 10000) {
            return;
        }
        if(callback.setStatus(null, progress.getTotal(), false, -1, count, -1)) {
            progress.cancel();
        }
        bytesReported = count;
        reportProgress();
    }

    protected void fetch(FetchRequest request) throws DatabaseServiceException {
        if (progress == null) {
            throw new IllegalStateException("progress object must be instantiated before first fetch");
        }

        // Blocks the calling thread, polling every worker every 100 ms, until one reports ready.
        // checkReady may rethrow an error from that worker's previous run, which then propagates
        // from here.
        if (fetchers.isEmpty()) {
            for (int i = 0; i < getThreadCount(); i++) {
                fetchers.add(createFetcher());
            }
        }

        // wait until one of the fetchers is free, then hand it the request
        while (true) {
            for (FetchWorker fetcher : fetchers) {
                if (fetcher.checkReady()) {
                    fetcher.start(request, createTask(request));
                    return;
                }
            }

            ThreadUtilities.sleep(100);
        }
    }

    /**
     * Waits for every worker even after one fails; only the last error seen is thrown.
     */
    protected void joinFetchers() throws DatabaseServiceException {
        DatabaseServiceException error = null;
        for (FetchWorker fetcher : fetchers) {
            try {
                fetcher.awaitCompletion();
            } catch (DatabaseServiceException e) {
                error = e;
            }
        }
        if (error != null) {
            throw error;
        }
    }

    /**
     * Waits the same way but discards any error.
     */
    protected void joinFetchersQuietly() {
        try {
            joinFetchers();
        } catch (DatabaseServiceException e) {
            //absorb
        }
    }

}
