/*
 * Collects documents fetched in parallel from NCBI and passes each new one to a RetrieveCallback.
 * Subclasses supply the task and request objects. fetch hands each FetchRequest to the first idle
 * task in a pool that is built on first use, and runTasks later surfaces the errors the tasks
 * stored. Fetched documents arrive through addRetrievedDocument, addAnnotatedDocument or the
 * callback from createCallback. Each one passes registerDocument's duplicate check, is stored by
 * its chosen identifier and updates the progress text. setProgress must run before the first fetch
 * or the first added document, because those paths use the progress monitor.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.ncbi.DocumentFieldLookup;
import com.nordedex.plugins.ncbi.FetchMode;
import com.nordedex.plugins.ncbi.GeneSummaryDocument;
import com.nordedex.plugins.ncbi.NCBIProperties;
import com.nordedex.plugins.ncbi.NucleotideGeneDocument;
import com.nordedex.plugins.ncbi.blast.ncbiblast.retrieval.RetrievalStep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.Cancelable;

public abstract class DocumentRetriever {
    private final RetrieveCallback callback;
    /**
     * Pool of fetch tasks, filled with getThreadCount() tasks on the first fetch and reused
     * afterwards; onCancelled and getBytesRetrieved walk it, and it is empty before any fetch.
     */
    private List<FetchTask> tasks = new ArrayList<FetchTask>();

    /**
     * Builds a callback that feeds documents reported elsewhere back into this retriever, so they
     * go through the same duplicate check before reaching the callback given to the constructor.
     */
    public RetrieveCallback createCallback() {
        return new RetrieveCallback() {
            @Override
            protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                storeDocument(document);
            }

            @Override
            protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                addAnnotatedDocument(document);
            }
        };
    }

    /**
     * Documents keyed by the identifier findIdentifier chose; its lock is also held when
     * registerDocument or updateRetrievedIds change addedIds and retrievedIds.
     */
    private final Map<String, PluginDocument> documentsById = new HashMap<String, PluginDocument>();
    /**
     * Ids not to fetch again; fetch tasks add a request's excluded ids here, and also ids that no
     * downloaded document matched.
     */
    private final Set<String> excludedIds = new HashSet<String>();
    /**
     * Primary identifiers of every document registered so far; reset does not clear it, so a
     * document registered before a reset is still treated as a duplicate.
     */
    private final Set<String> addedIds = new HashSet<String>();
    /**
     * Ids reported as retrieved; updateRetrievedIds swaps the key of the document that answered a
     * request for the id the request asked for.
     */
    private final Set<String> retrievedIds = new HashSet<String>();
    private FetchMode fetchMode = FetchMode.DEFAULT;

    protected ProgressMonitor progress;

    /**
     * The callback also serves as the cancel handle, so cancelling it reaches onCancelled through
     * the listener registered in the constructor.
     */
    public Cancelable getCancelable() {
        return callback;
    }

    void setProgress(ProgressMonitor progress) {
        this.progress = progress;
    }

    protected DocumentRetriever(RetrieveCallback callback) {
        this.callback = callback;
        callback.addSearchCancelledListener(this::onCancelled);
    }

    protected RetrieveCallback getCallback() {
        return callback;
    }

    /**
     * Returns a snapshot copied under the lock, so callers can iterate while tasks keep
     * registering documents.
     */
    protected Set<String> getRetrievedIds() {
        Set<String> clonedSet;
        synchronized (retrievedIds) {
            clonedSet = new HashSet<String>(retrievedIds);
        }
        return clonedSet;
    }

    /**
     * Snapshot copy; removing entries from the result, as XmlFetchTask.fetchAll does, leaves the
     * stored documents unchanged.
     */
    protected Map<String, PluginDocument> getDocuments() {
        Map<String, PluginDocument> clonedMap = new HashMap<String, PluginDocument>();
        synchronized (documentsById) {
            clonedMap.putAll(documentsById);
        }
        return clonedMap;
    }

    protected List<String> getFailedIds() {
        return failedIds;
    }

    public void reset() {
        documentsById.clear();
        retrievedIds.clear();
        failedIds.clear();
    }

    public void addExcludedIds(Set<String> excludedIds) {
        synchronized (this.excludedIds) {
            this.excludedIds.addAll(excludedIds);
        }
    }

    /**
     * Before returning, drops from the exclusion set every id found in any id field of an already
     * stored document, so an excluded id that was later retrieved is no longer reported; the
     * returned set is the live field, not a copy.
     */
    public Set<String> getExcludedIds() {
        synchronized (documentsById) {
            documentsById.forEach((id, doc) -> excludedIds.removeAll(DocumentFieldLookup.getIdFields(doc).values()));
        }
        return excludedIds;
    }

    public void removeExcludedIds(List<String> ids) {
        synchronized (excludedIds) {
            excludedIds.removeAll(ids);
        }
    }

    /**
     * Each key is the id a request asked for and each value is the key of the document that
     * answered it: that document leaves documentsById, and the requested id replaces the actual
     * one in retrievedIds. Example: {NM_1 -> 12345} removes document 12345 and turns retrievedIds
     * {12345} into {NM_1}, while an identity entry {A -> A} removes document A but keeps A in
     * retrievedIds.
     */
    public void updateRetrievedIds(Map<String, String> givenIdToActualId) {
        synchronized (documentsById) {
            for (Map.Entry<String, String> entry : givenIdToActualId.entrySet()) {
                documentsById.remove(entry.getValue());
                retrievedIds.remove(entry.getValue());
                retrievedIds.add(entry.getKey());
            }
        }
    }

    public void setFetchMode(FetchMode mode) {
        fetchMode = mode;
    }

    public FetchMode getFetchMode() {
        return fetchMode;
    }

    protected int getThreadCount() {
        // Ten parallel tasks when an NCBI API key is configured, otherwise three.
        return NCBIProperties.hasApiKey() ? 10 : 3;
    }


    protected abstract RetrievalStep createRequest(FetchRequest request);

    protected abstract FetchTask createTask();

    /**
     * Runs on the callback's cancel event; stops the progress monitor if one is set and cancels
     * each task in the pool.
     */
    protected void onCancelled() {
        if (progress != null) {
            progress.stop();
        }
        for (FetchTask task : tasks) {
            task.cancel();
        }
    }

    /**
     * Sum of the bytes each pooled task reports; zero before the first fetch, because the pool is
     * still empty then.
     */
    long getBytesRetrieved() {
        long total = 0;
        for (FetchTask task : tasks) {
            total += task.getBytesRetrieved();
        }
        return total;
    }

    protected void addRetrievedDocument(PluginDocument document) {
        addDocumentWithMode(document, FetchMode.DEFAULT);
    }

    private int documentCount = 0;
    private long bytesRetrieved = 0;

    /**
     * A sequence with a null annotation is rejected with IllegalArgumentException before anything
     * is stored. After that the document counts toward progress even when registerDocument rejects
     * it as a duplicate, so the count can run ahead of the documents actually added.
     */
    protected void addDocumentWithMode(PluginDocument document, FetchMode mode) {
        if (document instanceof SequenceDocument) {
            SequenceDocument sequence = (SequenceDocument) document;
            for (SequenceAnnotation annotation : sequence.getSequenceAnnotations()) {
                if (annotation == null) {
                    throw new IllegalArgumentException("sequence " + sequence + "(" + sequence.getURN() + ") contained null annotation");
                }
            }
        }


        storeDocument(document);
        updateProgress();
        progress.documentAdded();
    }

    /**
     * The document reaches the callback only when registerDocument accepts it, and the add is
     * serialized on the callback because several tasks may deliver documents at once; when
     * callback.add returns true the progress monitor is stopped.
     */
    private void storeDocument(PluginDocument document) {
        boolean added = false;
        if (registerDocument(document)) {
            synchronized (callback) {
                added = callback.add(document, null);
            }
        }
        if (added) {
            progress.stop();
        }
    }

    /**
     * Works like storeDocument, but registration checks the wrapped document returned by
     * getDocumentOrNull while the callback receives the annotated wrapper.
     */
    protected void addAnnotatedDocument(AnnotatedPluginDocument document) {
        boolean added = false;
        if (registerDocument(document.getDocumentOrNull())) {
            synchronized (callback) {
                added = callback.add(document, null);
            }
        }
        if (added) {
            progress.stop();
        }
    }

    /**
     * When false, registerDocument stores every document even if its ids were seen before, and put
     * replaces any earlier entry with the same identifier.
     */
    private boolean checkDuplicates = true;

    public void setCheckDuplicates(boolean checkDuplicates) {
        this.checkDuplicates = checkDuplicates;
    }

    /**
     * Ids that registerDocument rejected as duplicates, appended under their own lock;
     * getFailedIds returns this list itself, not a copy.
     */
    private final List<String> failedIds = new ArrayList<String>();

    /**
     * @return true if the document has been added for the first time, false if it's a duplicate
     */
    protected boolean registerDocument(PluginDocument document) {
        Map<String, String> fieldMap = DocumentFieldLookup.getIdFields(document);
        if (checkDuplicates) {
            // Any single id value already used as a primary identifier makes the whole document a
            // duplicate. Only the chosen identifier goes into addedIds, so a secondary id does not
            // count: if an earlier document was stored under uid 12345, a new one with uid or
            // accession 12345 is rejected, but one that shares only an accession with it is
            // accepted.
            for (String id : fieldMap.values()) {
                if (addedIds.contains(id)) {
                    Logs.warning("Tried to add " + id + ", but that's already been added previously. Ignoring it.");
                    synchronized (failedIds) {
                        failedIds.add(id);
                    }
                    return false;
                }
            }
        }

        // A document with no id fields at all cannot be keyed, and the run stops with
        // IllegalStateException.
        String id = findIdentifier(document, fieldMap);
        if (id == null) {
            throw new IllegalStateException("This document didn't have any id; that shouldn't happen! Document: " + document.getName());
        }
        synchronized (documentsById) {
            documentsById.put(id, document);
            addedIds.add(id);
            retrievedIds.add(id);
        }

        return true;
    }

    private String findIdentifier(PluginDocument document, Map<String, String> fieldMap) {
        // Fields are tried in priority order: the names in DocumentFieldLookup.ID_FIELD_NAMES,
        // then uid and id, then accession and urn. Gene summary and nucleotide gene documents put
        // uid and id first instead, so for such a document with both uid and accession set, the
        // uid value wins.
        List<String> possibleIdentifiers = new ArrayList<String>(DocumentFieldLookup.ID_FIELD_NAMES);
        if (document instanceof GeneSummaryDocument || document instanceof NucleotideGeneDocument) {
            possibleIdentifiers.add(0, "uid");
            possibleIdentifiers.add(1, "id");
        } else {
            possibleIdentifiers.add("uid");
            possibleIdentifiers.add("id");
        }
        possibleIdentifiers.add("accession");
        possibleIdentifiers.add("urn");
        for (String idField : possibleIdentifiers) {
            String id = fieldMap.get(idField);
            if (id != null) {
                return id;
            }
        }
        // No known field matched, so the value of the first entry the map's iterator yields is
        // used; an empty map gives null.
        Iterator<Map.Entry<String, String>> iter = fieldMap.entrySet().iterator();
        if (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            Logs.warning("Returning unknown identifier: " + entry.getKey() + " : " + entry.getValue());
            return entry.getValue();
        }
        return null;
    }

    protected void updateProgress() {
        incrementCount();
        reportProgress();
    }

    protected void incrementCount() {
        documentCount++;
    }

    /**
     * Does nothing until the monitor knows an expected count. Adding 2 to both counts starts the
     * bar above zero, and the max keeps it at or below 1: 3 of 10 documents gives 5/12, about
     * 0.42; 0 of 10 gives 2/12; 12 of 10 gives 14/14 = 1.0. The local variable progress shadows
     * the field.
     */
    protected void reportProgress() {
        long max = progress.getExpectedCount();
        if (max > 0) {
            int offset = 2;
            double progress = ((double) documentCount + offset) / (Math.max(max, documentCount) + offset);
            callback.setProgress(progress);

            // The plural ending follows the expected count, not the retrieved count.
            String plural = max > 1 ? "s" : "";
            String message = "Retrieved " + documentCount + " of " + (max) + " document" + plural + " (" + StringUtilities.commaFormat(bytesRetrieved) + " bytes)";
            callback.setMessage(message);
        }
    }

    protected void updateBytes(long bytesRetrieved) {
        // Acts only once the new total is at least 10000 bytes beyond the last stored total;
        // smaller steps leave the field unchanged, so they add up. Example: with 5000 stored, a
        // report of 14000 is ignored and one of 15000 is taken.
        if (bytesRetrieved - this.bytesRetrieved < 10000) {
            // Not enough data
            return;
        }
        // When setStatus returns true the progress monitor is stopped, and the byte total is still
        // recorded and reported.
        if (callback.setStatus(null, progress.getExpectedCount(), false, -1, bytesRetrieved, -1)) {
            this.progress.stop();
        }

        this.bytesRetrieved = bytesRetrieved;

        reportProgress();
    }


    /**
     * Blocks the caller until one of the pooled tasks is available, polling every 100 ms, then
     * starts the request on that task with the step from createRequest; the first call sets the
     * pool size.
     */
    protected void fetch(FetchRequest request) throws DatabaseServiceException {
        if (progress == null) {
            throw new IllegalStateException("progress object must be instantiated before first fetch");
        }
        if (tasks.isEmpty()) {
            for (int i = 0; i < getThreadCount(); i++) {
                tasks.add(createTask());
            }
        }
        // Wait until a task is free to take the request
        while (true) {
            for (FetchTask task : tasks) {
                if (task.isAvailable()) {
                    task.start(request, createRequest(request));
                    return;
                }
            }
            ThreadUtilities.sleep(100);
        }
    }

    /**
     * Starts nothing; it asks each task to rethrow its stored error and, after checking all of
     * them, throws the error from the last task that failed.
     */
    protected void runTasks() throws DatabaseServiceException {
        DatabaseServiceException error = null;
        for (FetchTask task : tasks) {
            try {
                task.rethrowError();
            } catch (DatabaseServiceException e) {
                error = e;
            }
        }
        if (error != null) {
            throw error;
        }
    }


    /**
     * Same check, with every task error discarded.
     */
    protected void runTasksQuietly() {
        try {
            runTasks();
        } catch (DatabaseServiceException ignored) {
        }
    }


}
