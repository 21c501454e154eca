/*
 * Streams hits for each query iteration, up to maxHitsPerQuery documents per query. For each Hit,
 * the first HSP is built at once, after passing on whatever the HitStore releases for it, and the
 * remaining HSPs go into the disk-backed HitStore. A higher iteration number, or finish, flushes
 * the stored hits into the current query. It then sets the callback's property fields for each
 * query being entered and resets the count and the store. Progress is reported as finished queries
 * plus the fraction of the hit limit reached in the current one.
 */
package com.nordedex.plugins.ncbi.blast;

import com.nordedex.geneious.common.CollectionHelper;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;

import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

import org.jdom.Element;

public abstract class DiskSortingBlastHitHandler extends AbstractBlastXmlHandler {

    /**
     * The query sequences, indexed by the zero-based iteration.
     */
    protected final SequenceSelectionWithDocuments selection;
    private final int maxHitsPerQuery;
    /**
     * Passed to setRangeToExtend on every document this handler builds.
     */
    private final int queryOffset;
    /**
     * When false, iteration numbers are 1-based and converted by subtracting one. When true, the
     * first number seen becomes 0 and later numbers are used as they stand.
     */
    private final boolean isAlternative;
    private int hitCount = 0;
    /**
     * -1 until the first iteration element arrives.
     */
    protected int currentIteration = -1;
    private static final String ITERATION_NUM_TAG = "Iteration_iter-num";
    private static final String ITER_NUM_TAG = "iter-num";

    /**
     * One empty set is appended each time an iteration is entered; this class only appends to it.
     */
    private List<Set<String>> seenIdsPerQuery = new ArrayList<Set<String>>();
    private HitStore hitSorter;
    /**
     * Counts Iteration and query-title elements; it is separate from currentIteration and does not
     * depend on isAlternative.
     */
    private int iterationCount;

    protected DiskSortingBlastHitHandler(RetrieveCallback callback, SequenceSelectionWithDocuments selection, ProgressListener progressListener,
                                         int maxHitsPerQuery, int queryOffset, String searchType, boolean isAlternative) {
        super(callback, progressListener, searchType);
        this.selection = selection;
        this.queryOffset = queryOffset;
        this.maxHitsPerQuery = maxHitsPerQuery;
        this.isAlternative = isAlternative;
        // IOException from creating the store is rethrown unchecked, since callers receive this
        // through a constructor.
        try {
            hitSorter = new HitStore();
        } catch (IOException e) {
            throw new RuntimeDocumentOperationException(new DocumentOperationException(e));
        }
        // Covers query 0; advanceIterations configures the callback once for each later query.
        AbstractBlastService.configureCallback(callback);
    }

    @Override
    protected void addDocument(String hitSequenceID, AbstractBlastHitDocument document) {
        // Counts every document passed on, whether or not the callback accepted it, so the
        // per-query limit counts attempts.
        hitCount++;
        document.setRangeToExtend(queryOffset);
        super.addDocument(hitSequenceID, document);
    }

    /**
     * Discards the previous store; called only after its hits have been flushed.
     */
    protected void reset() throws IOException {
        hitCount = 0;
        hitSorter = new HitStore();
    }

    @Override
    protected void addHits(Element hitElement, String hitId, int queryLength) {
        // Here a skip drops a whole Hit element, not a single HSP as in the base addHits.
        if(hitsToSkip > 0) {
            hitsToSkip--;
            return;
        }

        if(AbstractBlastHitDocument.countHsps(hitElement) == 0) {
            assert false : "no hits, take a look and see how this happened!";
            return;
        }
        // HSP 0 is handled at once; a false result means the query is full, so nothing is stored.
        if(!addHit(hitElement, 0, hitId, queryLength)) {
            return;
        }

        try {
            // The list is lazy: each document is built only when HitStore reads that index.
            // subList(1, ...) keeps HSP 0 from being stored twice.
            List<AbstractBlastHitDocument> hits = getSortableHits(hitElement, queryLength);
            if(hits.size() > 0) {
                hitSorter.addHits(hits.subList(1, hits.size()), hitId);
            }
        } catch (IOException e) {
            Throwable cause = e.getCause() == null ? e : e.getCause();
            throw new RuntimeDocumentOperationException(
                    new DocumentOperationException(
                            "<html><b>There was an error whilst sorting blast hits on disk.</b><br/><br/>Cause: " + e + "</html>",
                            cause
                    )
            );
        }
    }

    protected abstract AbstractBlastHitDocument createSelectedDocument(Element hitElement, int hitIndex, int queryLength,
            SequenceSelectionWithDocuments querySelection, SequenceDocument document)
            throws HitRetrievalException;

    @Override
    public List<String> getElementPaths() {
        // Adds the iteration-number path for each layout and the query-title paths to the base
        // Iteration, Search and Hit paths.
        List<String> elementPaths = CollectionHelper.createList(ITERATIONS_PATH_V2 + ITER_NUM_TAG, super.getElementPaths());
        elementPaths.add(ITERATIONS_PATH_XML2 + ITER_NUM_TAG);
        elementPaths.add(LEGACY_ITERATION_PATH + ITERATION_NUM_TAG);
        elementPaths.add(SEARCH_PATH_V2 + "query-title");
        elementPaths.add(SEARCH_PATH_XML2 + "query-title");

        return elementPaths;
    }

    @Override
    public void handleElement(Element rootElement) {
        // Counted on both the element and its name, before any iteration handling.
        if(rootElement.getName().equals("Iteration") || rootElement.getName().equals("query-title")) {
            iterationCount++;
        }
        if(ITERATION_NUM_TAG.equals(rootElement.getName()) || ITER_NUM_TAG.equals(rootElement.getName()) || rootElement.getName().equals("query-title")) {
            // Example without isAlternative: "3" becomes index 2. With it, a first value of 7
            // becomes 0.
            int iteration = Integer.parseInt(rootElement.getText());
            if(!isAlternative) {
                iteration --; // Iteration numbers are 1 based
            } else {
                if(currentIteration == -1) { // the first iteration seen becomes index 0
                    iteration = currentIteration + 1;
                }
            }

            // Only a higher index switches queries; repeated or lower numbers are ignored.
            if(iteration > currentIteration) {
                // The flush comes before currentIteration changes, so stored hits count toward the
                // old query's limit.
                loadSortedHits(null);
                advanceIterations(iteration);
                currentIteration = iteration;
                progressListener.setProgress(currentIteration, selection.getSequences().size());
                try {
                    reset();
                } catch (IOException e) {
                    throw new RuntimeDocumentOperationException(new DocumentOperationException(e));
                }
            }
        } else {
            super.handleElement(rootElement);
        }
    }

    private List<AbstractBlastHitDocument> getSortableHits(final Element hitElement, final int queryLength) {
        return new AbstractList<AbstractBlastHitDocument>() {

            public AbstractBlastHitDocument getHit(int hitIndex) {
                // Uses currentIteration at the moment the list is read, not when the list was
                // made.
                AbstractBlastHitDocument document = createDocumentOrNull(hitElement, currentIteration, hitIndex, queryLength);
                if(document != null) {
                    document.setRangeToExtend(queryOffset);
                }
                return document;
            }

            @Override
            public int size() {
                return AbstractBlastHitDocument.countHsps(hitElement);
            }

            @Override
            public AbstractBlastHitDocument get(int index) {
                return getHit(index);
            }
        };
    }

    @Override
    public AbstractBlastHitDocument createDocument(Element hitElement, int iterationIndex, int hitIndex, int queryLength) throws HitRetrievalException {
        // The iteration index picks both the single-query sub-selection and the query document
        // passed to the subclass.
        SequenceSelectionWithDocuments querySelection = selection.subSelection(new int[]{iterationIndex});
        SequenceDocument document = (SequenceDocument)selection.getSequences().get(iterationIndex);
        // Progress is updated on every document build, including lazily built stored hits.
        updateProgress();
        return createSelectedDocument(hitElement, hitIndex, queryLength, querySelection, document);
    }

    private void advanceIterations(int iterationIndex) {
        // Example: moving from -1 to 2 runs i = -1, 0, 1. That adds three sets and configures the
        // callback for i = 0 and 1, which with the constructor's call gives one call per query 0,
        // 1 and 2.
        for (int i = currentIteration; i < iterationIndex; i++) {
            seenIdsPerQuery.add(new HashSet<String>());
            if(i >= 0) {
                try {
                    AbstractBlastService.configureCallback(callback);
                } catch (IndexOutOfBoundsException e) {
                    throw new RuntimeException("Possibly too many setPropertyFields calls. " +
                            "currentIndex=" + currentIteration + ", iteration=" + iterationIndex + ", i=" + i + ", localBlast=" + searchType.equals("Load") +
                            ", isAlternativeBlast=" + isAlternative + ", num queries =" + selection.getSequences().size(),
                            e
                    );
                }
            }
        }
    }

    @Override
    public boolean isComplete() {
        // True only on the last query once its hit limit is reached.
        return currentIteration == selection.getSequences().size() - 1 && isQueryFull();
    }


    private boolean isQueryFull() {
        return hitCount >= maxHitsPerQuery;
    }

    @Override
    protected boolean addHit(Element hitElement, int hitIndex, String hitId, int queryLength) {
        // Any false return makes addHits stop before storing the remaining HSPs.
        if(isQueryFull()) {
            return false;
        }
        // The message shows the count before this hit is added.
        updateProgressMessage();

        AbstractBlastHitDocument hitDocument = createDocumentOrNull(hitElement, currentIteration, hitIndex, queryLength);
        if(hitDocument == null) {
            return true;
        }

        // Whatever the store hands back for this document is added before it, and may fill the
        // query first.
        loadSortedHits(hitDocument);

        if(isQueryFull()) {
            return false;
        }
        addDocument(hitId, hitDocument);
        // Returns false once this addition fills the query.
        return !isQueryFull();
    }

    @Override
    public void finish() {
        // Flushes the last query, then advances to the last index so queries that had no iteration
        // element still get their property fields set.
        loadSortedHits(null);
        advanceIterations(selection.getSequences().size() - 1);
    }

    private void loadSortedHits(AbstractBlastHitDocument selectedDocument) {
        List<Pair<AbstractBlastHitDocument, String>> sortedHits;
        try {
            sortedHits = hitSorter.takeHits(selectedDocument);
        } catch (IOException e) {
            Throwable cause = e.getCause() == null ? e : e.getCause();
            throw new RuntimeDocumentOperationException(
                    new DocumentOperationException(
                            "<html><b>There was an error whilst reading our blast hits from disk.</b><br/><br/>Cause: " + e + "</html>",
                            cause
                    )
            );
        }
        for (Pair<AbstractBlastHitDocument, String> sortedHit : sortedHits) {
            // Hits returned by the store after the query is full are dropped.
            if(isQueryFull()) {
                break;
            }
            addDocument(sortedHit.getItemB(), sortedHit.getItemA());
        }
    }

    private void updateProgressMessage() {
        // Example: searchType "Load", 3 hits, a limit of 100, query index 1 of 5 gives "Loaded 3
        // of up to 100 hits for query 2 of 5".
        progressListener.setMessage(searchType + "ed " + hitCount + " of up to " + maxHitsPerQuery +
                " hits for query " + (currentIteration + 1) + " of " + selection.getSequences().size());
    }

    private void updateProgress() {
        // Example: 50 of 100 hits on query index 2 of 5 gives 2/5 + 0.5/5 = 0.5. Index -1 or 0
        // counts no finished queries.
        double currentProgress = (double)hitCount/ maxHitsPerQuery;
        double numQueries = selection.getSequences().size();
        double numPreviousQueries = 0;
        if (currentIteration > 0) {
            numPreviousQueries = currentIteration;
        }
        callback.setProgress(numPreviousQueries/numQueries + currentProgress/numQueries);
    }

    public int getIterationCount() {
        return iterationCount;
    }

}
