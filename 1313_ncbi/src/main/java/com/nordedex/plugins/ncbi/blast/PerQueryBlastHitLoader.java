/*
 * Loads BLAST hits for several query sequences from one XML result, capping each query at
 * maxHitsPerQuery. handleElement watches iteration-number and query-title elements to advance
 * currentQueryIndex. handleHitElement passes the first hit of each hit element through processHit
 * and puts the remaining hits in a DiskHitStore. replayStoredHits feeds stored hits back through
 * addHit, both before each newly retrieved hit and when a query ends, until the cap is reached.
 * seenKeysPerIteration gains one set per query index reached, and isFinished turns true once the
 * last query has its full quota.
 */
package com.nordedex.plugins.ncbi.blast;

import com.nordedex.geneious.common.CollectionUtilities;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.plugins.ncbi.blast.ncbiblast.NcbiBlastServices;

import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Loads hits for a blast search that involves multiple queries. Hits are loaded for the current query until the
 * per-query hit limit is reached, and when a new iteration starts in the XML it moves on to the next query.
 * Hits that are not used straight away are kept in a store on disk and replayed later.
 * <p/>
 * The XML tags that mark a new iteration differ between local and remote versions of blast.
 */
public abstract class PerQueryBlastHitLoader extends BlastSearchResults {

    /**
     * The query sequences, indexed by currentQueryIndex; its size is the query count used by
     * progress, status and finish checks.
     */
    protected final SequenceSelectionWithDocuments sequenceSelection;
    /**
     * Stamped onto every hit document added through addHit or built through hitsAsList.
     */
    private final int sourceIndex;
    private final int maxHitsPerQuery;
    private final boolean localBlast;
    /**
     * Hits added for the current query; reset to 0 by resetIteration and compared against
     * maxHitsPerQuery by isHitLimitReached.
     */
    private int hitsInQuery = 0;
    /**
     * Stays -1 until the first iteration element arrives, then holds the zero-based index of the
     * query whose hits are being loaded.
     */
    protected int currentQueryIndex = -1;
    private static final String iterationNumPath = "Iteration_iter-num";
    private static final String iterationNumName = "iter-num";
    /**
     * Gets one set per query index reached; ensureIterations keeps its size at currentQueryIndex +
     * 1 after each advance.
     */
    protected List<Set<String>> seenKeysPerIteration = new ArrayList<Set<String>>();
    /**
     * Holds the current query's surplus hits; a fresh store replaces it on each new query.
     */
    private DiskHitStore hitSorter;
    /**
     * Counts Iteration and query-title elements, separately from the query index.
     */
    private int iterationCount;


    protected PerQueryBlastHitLoader(RetrieveCallback callback, SequenceSelectionWithDocuments sequenceSelection,
                                     ProgressListener progressListener, int maxHitsPerQuery, int sourceIndex,
                                     String progressVerb, boolean localBlast) {
        super(callback, progressListener, progressVerb);
        this.sequenceSelection = sequenceSelection;
        this.sourceIndex = sourceIndex;
        this.maxHitsPerQuery = maxHitsPerQuery;
        this.localBlast = localBlast;
        // The store is created eagerly, so an I/O failure surfaces as a runtime exception from the
        // constructor.
        try {
            hitSorter = new DiskHitStore();
        } catch (IOException e) {
            throw new RuntimeDocumentOperationException(new DocumentOperationException(e));
        }
        // This call serves the first query; ensureIterations makes one more call for each later
        // query index it steps past.
        BlastFileManager.setPropertyFields(callback);
    }

    @Override
    protected void addHit(String createKey, AbstractBlastHitDocument doc) {
        // The count rises before delegating, so isHitLimitReached already includes this hit.
        ++hitsInQuery;
        doc.setSourceIndex(sourceIndex);
        super.addHit(createKey, doc);
    }

    /**
     * This is called when the loader moves on to a new query.
     */
    protected void resetIteration() throws IOException {
        // Called from handleElement only after replayStoredHits(null) has taken the old store's
        // hits for the previous query.
        hitsInQuery = 0;
        //start a fresh store for the new query's hits
        hitSorter = new DiskHitStore();
    }

    @Override
    protected void handleHitElement(Element e, String createKey, int iteration) {
        // Skipped elements are consumed here, before they can touch the hit counters or the store.
        if (skipCount > 0) {
            --skipCount;
            return;
        }
        if (AbstractBlastHitDocument.getHitCount(e) == 0) {
            assert false : "no hits, take a look and see how this happened!";
            return;
        }

        // Only the element's first hit goes through processHit now; if it returns false because
        // the limit is reached, the remaining hits are never stored.
        if (!processHit(e, 0, createKey, iteration)) {
            return;
        }

        try {
            // The list is lazy: each hit document is built only when the store reads that index,
            // and index 0 is left out because processHit already handled it.
            List<AbstractBlastHitDocument> hits = hitsAsList(e, iteration);
            if (hits.size() > 0) {
                hitSorter.addHits(hits.subList(1, hits.size()), createKey);
            }
        } catch (IOException e1) {
            // The nested cause, when present, becomes the exception's cause, while the message
            // still quotes the outer exception.
            Throwable cause = e1.getCause();
            if(cause == null) {
                cause = e1;
            }
            throw new RuntimeDocumentOperationException(new DocumentOperationException(
                    "<html><b>There was an error whilst sorting blast hits on disk.</b><br/><br/>Cause: " + e1 + "</html>", cause));
        }
    }

    protected abstract AbstractBlastHitDocument createHitDocument(Element hitElement, int hitIndex, int iteration,
                                                                  SequenceSelectionWithDocuments sequenceSelection,
                                                                  SequenceDocument sequence) throws HitRetrievalException;

    @Override
    public List<String> getXmlPaths() {
        // Registers iteration-number and query-title paths for the BlastOutput2, BlastXML2 and
        // older BlastOutput layouts so these elements reach handleElement.
        List<String> allPaths = CollectionUtilities.newList("BlastOutput2/report/Report/results/Results/iterations/Iteration/iter-num", super.getXmlPaths());
        allPaths.add("BlastXML2/BlastOutput2/report/Report/results/Results/iterations/Iteration/iter-num");
        allPaths.add("BlastOutput/BlastOutput_iterations/Iteration/Iteration_iter-num");
        // for querytitle:
        allPaths.add("BlastOutput2/report/Report/results/Results/search/Search/query-title");
        allPaths.add("BlastXML2/BlastOutput2/report/Report/results/Results/search/Search/query-title");

        return allPaths;
    }

    @Override
    public void handleElement(Element e) {
        // Both Iteration and query-title elements count toward getIterationCount.
        if (e.getName().equals("Iteration") || e.getName().equals("query-title")) {
            ++iterationCount;
        }
        if (iterationNumPath.equals(e.getName()) || iterationNumName.equals(e.getName()) ||
                e.getName().equals("query-title") ) {
            // Example: a local run reading 3 gives iteration 2, while a remote run outside a known
            // location keeps the number as read, except that the first one is forced to 0.
            int iteration = Integer.parseInt(e.getText());
            if (!localBlast && !NcbiBlastServices.isKnownLocation()) {
                //remote: the first query starts at index 0
                if (currentQueryIndex == -1) {
                    iteration = currentQueryIndex + 1;
                }
            } else {
                //iteration numbers count from 1
                iteration--;
            }
            // Equal or lower numbers are ignored; only a higher index closes the current query,
            // flushing its stored hits before the index moves on.
            if (iteration > currentQueryIndex) {
                replayStoredHits(null);
                ensureIterations(iteration);//fills up with empty iterations if they have been skipped

                currentQueryIndex = iteration;
                statusListener.setProgress(currentQueryIndex, sequenceSelection.getSequences().size());
                try {
                    resetIteration();
                } catch (IOException e1) {
                    throw new RuntimeDocumentOperationException(new DocumentOperationException(e1));
                }
            }
            return;
        }
        super.handleElement(e);
    }

    /**
     * Convenience method for presenting the unfiltered hits from this iteration as a list, avoiding the need to hold a complete
     * list in memory
     *
     * @param hitsElement The <Hit> elements from this query
     * @param iteration   The iteration the hits belong to
     * @return A list containing the conversion of this unfiltered hits so far
     */
    private List<AbstractBlastHitDocument> hitsAsList(final Element hitsElement, final int iteration) {
        // get(i) builds hit i on demand through tryRetrieveHit, so entries can be null where no
        // document results.
        return new AbstractList<AbstractBlastHitDocument>() {
            public AbstractBlastHitDocument hitAt(int index) {
                // Reads currentQueryIndex at access time, not at the moment the list was created.
                AbstractBlastHitDocument doc = tryRetrieveHit(hitsElement, currentQueryIndex, index, iteration);
                if (doc != null) {
                    doc.setSourceIndex(sourceIndex);
                }
                return doc;
            }

            @Override
            public int size() {
                return AbstractBlastHitDocument.getHitCount(hitsElement);
            }

            @Override
            public AbstractBlastHitDocument get(int index) {
                return hitAt(index);
            }
        };
    }

    @Override
    public AbstractBlastHitDocument retrieveHit(final Element e, final int currentIndex, final int hitIndex, final int iteration) throws HitRetrievalException {
        // The hit is built against a one-sequence subselection holding only the current query,
        // plus that query's sequence document.
        SequenceSelectionWithDocuments query = sequenceSelection.subSelection(new int[]{currentIndex});
        SequenceDocument seq = (SequenceDocument) sequenceSelection.getSequences().get(currentIndex);
        updateProgress();
        return createHitDocument(e, hitIndex, iteration, query, seq);
    }

    private void ensureIterations(int iteration) {
        // Example: moving from index 0 to 2 adds sets for 0 and 1 and calls setPropertyFields
        // twice; moving from -1 to 0 adds one set and makes no call.
        for (int i = currentQueryIndex; i < iteration; i++) {
            seenKeysPerIteration.add(new HashSet<String>());
            if (i >= 0) {
                try {
                    BlastFileManager.setPropertyFields(progressListener);
                }
                catch(IndexOutOfBoundsException ex) {
                    throw new RuntimeException("Possibly too many setPropertyFields calls. currentIndex=" + currentQueryIndex + ", iteration=" + iteration + ", i=" + i + ", localBlast=" + localBlast + ", num queries =" + sequenceSelection.getSequences().size(), ex);
                }
            }
        }
    }

    @Override
    public boolean isFinished() {
        // True only on the last query once its limit is met, so a full earlier query never ends
        // the load.
        return currentQueryIndex == sequenceSelection.getSequences().size() - 1 && isHitLimitReached();
    }

    private boolean isHitLimitReached() {
        return hitsInQuery >= maxHitsPerQuery;
    }

    @Override
    protected boolean processHit(Element hitElement, int hitIndex, String createKey, int iteration) {
        // Checked before retrieval so a full query does no hit-building work.
        if (isHitLimitReached()) {
            return false;
        }
        updateStatusMessage();
        // A null document is skipped, but true is returned so the caller keeps going.
        AbstractBlastHitDocument doc = tryRetrieveHit(hitElement, currentQueryIndex, hitIndex, iteration);
        if (doc == null) {
            return true;
        }

        // Stored hits handed back for this document are added ahead of it up to the limit, which
        // can leave no room for the document itself.
        replayStoredHits(doc);

        if (isHitLimitReached()) {
            return false;
        }

        addHit(createKey, doc);

        // Returns false once this hit fills the quota.
        return !isHitLimitReached();
    }

    @Override
    public void finishAllIterations() {
        // Flushes the last query's stored hits, then pads seenKeysPerIteration to one set per
        // query; with three queries and index 0, two sets are added, bringing the size to 3.
        replayStoredHits(null);
        ensureIterations(sequenceSelection.getSequences().size() - 1);
    }

    private void replayStoredHits(AbstractBlastHitDocument current) {
        List<Pair<AbstractBlastHitDocument, String>> hitsToAdd;
        try {
            hitsToAdd = hitSorter.takeHits(current);
        } catch (IOException e) {
            Throwable cause = e.getCause();
            if(cause == null) {
                cause = e;
            }
            throw new RuntimeDocumentOperationException(new DocumentOperationException("<html><b>There was an error whilst reading our blast hits from disk.</b><br/><br/>Cause: " + e + "</html>", cause));

        }
        // Stops at the limit; any remaining taken hits are not added.
        for (Pair<AbstractBlastHitDocument, String> hits : hitsToAdd) {
            if (isHitLimitReached()) {
                break;
            }
            addHit(hits.getItemB(), hits.getItemA());
        }
    }

    private void updateStatusMessage() {
        // Example with progressVerb "Load": "Loaded 7 of up to 100 hits for query 2 of 5".
        statusListener.setMessage(progressVerb + "ed " + hitsInQuery + " of up to " + maxHitsPerQuery + " hits for query " + (currentQueryIndex + 1) + " of " + sequenceSelection.getSequences().size());
    }

    private void updateProgress() {
        // Progress is the share of earlier queries plus the current query's fill; with 4 queries,
        // index 1 and 50 of 100 hits it is 0.25 + 0.125 = 0.375, and index -1 counts as 0.
        double hits = (double) hitsInQuery / maxHitsPerQuery;
        int numQueries = sequenceSelection.getSequences().size();
        int actualIndex = currentQueryIndex > 0 ? currentQueryIndex : 0;
        double progress = ((double) actualIndex / numQueries) + hits / numQueries;
        progressListener.setProgress(progress);
    }

    /** @return The number of iterations in the blast result */
    public int getIterationCount() {
        return iterationCount;
    }
}
