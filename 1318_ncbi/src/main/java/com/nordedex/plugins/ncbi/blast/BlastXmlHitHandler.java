/*
 * Turns parsed BLAST XML into hit documents for each query of a selection, keeping at most maxHits
 * hits per query. Iteration-number elements move currentIndex to a later query: buffered hits are
 * flushed, the callback is prepared for any query indices passed over, and the per-query count and
 * disk sorter restart. For each hit element, processElement adds the first hit at once through
 * checkHit and hands the rest to a DiskHitSorter. Later checkHit calls and query changes drain the
 * sorter, and subclasses build each hit in createHit, which retrieveHit calls with that query's
 * document.
 */
package com.nordedex.plugins.ncbi.blast;

import com.nordedex.geneious.common.CollectionUtilities;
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

public abstract class BlastXmlHitHandler extends BlastXmlHandler {

    protected final SequenceSelectionWithDocuments selection;

    private final int pageSize;
    private final int maxHits;
    private final boolean alternativeBlast;
    /**
     * Counts hits added for the current query only; resetSorter sets it back to 0, and every limit
     * check compares it with maxHits.
     */
    private int hitCount = 0;
    /**
     * 0-based index of the query whose hits are being read; it stays -1 until the first iteration
     * number is handled.
     */
    protected int currentIndex = -1;
    private static final String ITERATION_NUM_TAG = "Iteration_iter-num";
    private static final String ITER_NUM_TAG = "iter-num";
    private List<Set<String>> hitSets = new ArrayList<Set<String>>();// one set per query iteration
    /**
     * Holds every hit of an element except the first, on disk, until checkHit or a query change
     * polls them; it is replaced for each query.
     */
    private DiskHitSorter sorter;
    /**
     * Incremented once for each Iteration or query-title element that reaches handleElement.
     */
    private int queryCount;

    protected BlastXmlHitHandler(RetrieveCallback callback, SequenceSelectionWithDocuments selection, ProgressListener progress,
                                 int maxHits, int pageSize, String blastType, boolean alternativeBlast) {
        super(callback, progress, blastType);
        this.selection = selection;
        this.pageSize = pageSize;
        this.maxHits = maxHits;
        this.alternativeBlast = alternativeBlast;
        // A sorter failure cannot be thrown as a checked exception from a constructor here, so it
        // is wrapped in the unchecked document exception.
        try {
            sorter = new DiskHitSorter();
        } catch (IOException e) {
            throw new RuntimeDocumentOperationException(new DocumentOperationException(e));
        }
        // Made once here for query 0; prepareIterations repeats the call for each later query
        // index, including queries that produce no iteration element.
        AbstractBlastService.configureCallback(callback);
    }

    @Override
    protected void addHit(String currentHit, AbstractBlastHitDocument hit) {
        // Every path that adds a hit, direct or from the sorter, comes through here, so hitCount
        // stays in step with the limit checks.
        hitCount++;
        hit.setPageSize(pageSize);
        super.addHit(currentHit, hit);
    }

    protected void resetSorter() throws IOException {
        hitCount = 0;
        sorter = new DiskHitSorter();
    }

    @Override
    protected void processElement(Element root, String begin, int length) {
        // hitsToSkip comes from the superclass; each skipped element uses up one count without
        // touching hitCount or the sorter.
        if(hitsToSkip > 0) {
            hitsToSkip--;
            return;
        }
        if(AbstractBlastHitDocument.getHitCount(root) == 0) {
            assert false : "no hits, take a look and see how this happened!";
            return;
        }
        // Hit 0 is added at once; false means the limit is already reached, so the remaining hits
        // are not buffered.
        if (!checkHit(root, 0, begin, length)) {
            return;
        }
        try {
            List<AbstractBlastHitDocument> hitList = getHitList(root, length);
            if (hitList.size() > 0) {
                // Because the list is lazy, hits 1 onward are only built when the sorter reads
                // them, and each is stored with begin as its description.
                sorter.addHits(hitList.subList(1, hitList.size()), begin);  // we've already got the first one so don't add it
            }
        } catch (IOException e) {
            // The wrapped cause is preferred so the message shows the underlying failure rather
            // than the IOException wrapper.
            Throwable cause = e.getCause() == null ? e : e.getCause();
            throw new RuntimeDocumentOperationException(new DocumentOperationException("<html><b>There was an error whilst sorting blast hits on disk.</b><br/><br/>Cause: " + e + "</html>", cause));
        }
    }

    /**
     * @param hitIndex - the index of the hit in the results for this query, 0 for the first hit
     * @return - null if the hit shouldn't be processed
     */
    protected abstract AbstractBlastHitDocument createHit(Element hit, int hitIndex, int length,
                                               SequenceSelectionWithDocuments querySelection,
                                               SequenceDocument query) throws HitRetrievalException;

    @Override
    public List<String> getXmlPaths() {

        List<String> xmlPaths = CollectionUtilities.concatenate("BlastOutput2/report/Report/results/Results/iterations/Iteration/iter-num", super.getXmlPaths());
        xmlPaths.add("BlastXML2/BlastOutput2/report/Report/results/Results/iterations/Iteration/iter-num");
        xmlPaths.add("BlastOutput/BlastOutput_iterations/Iteration/Iteration_iter-num");
        xmlPaths.add("BlastOutput2/report/Report/results/Results/search/Search/query-title");
        xmlPaths.add("BlastXML2/BlastOutput2/report/Report/results/Results/search/Search/query-title");
        return xmlPaths;
    }


    @Override
    public void handleElement(Element element)  {
        if (element.getName().equals("Iteration") || element.getName().equals("query-title")) {
            queryCount++;
        }
        if (ITERATION_NUM_TAG.equals(element.getName()) || ITER_NUM_TAG.equals(element.getName()) || element.getName().equals("query-title")) {
            // For query-title elements the text is parsed as a number too.
            int iteration = Integer.parseInt(element.getText());
            // Standard reports number queries from 1, so text "3" gives index 2.
            if (!alternativeBlast) {
                iteration--;  // counts from 0
            } else {
                // In alternative mode only the first number is forced to 0; later numbers are used
                // as given.
                if (currentIndex == -1)  // first iteration of an alternative blast
                    iteration = (currentIndex+1); // start counting from 0
            }
            // A number not above currentIndex is ignored. The order matters: leftover hits are
            // flushed while hitCount still belongs to the old query, then later queries are
            // prepared and the sorter is reset.
            if (iteration > currentIndex) {
                flushSortedHits(null);
                prepareIterations(iteration);
                currentIndex = iteration;
                progressListener.setProgress(currentIndex, selection.getSequences().size()); // just think of selections using 0-based indexing
                try {
                    resetSorter(); // start a fresh sorter for the next query
                } catch (IOException e) {
                    throw new RuntimeDocumentOperationException(new DocumentOperationException(e));
                }
            }
        } else {
            super.handleElement(element);
        }
    }

    private List<AbstractBlastHitDocument> getHitList(final Element element, final int length) {
        // Each get call retrieves and builds the hit afresh for the current query; nothing is
        // cached.
        return new AbstractList<AbstractBlastHitDocument>() {

            public AbstractBlastHitDocument hitAt(int hitNumber) {
                AbstractBlastHitDocument hit = tryRetrieveHit(element, currentIndex, hitNumber, length);
                // Entries can be null when tryRetrieveHit gives nothing for that position.
                if(hit!=null) hit.setPageSize(pageSize);
                return hit;
            }

            @Override
            public int size() {
                return AbstractBlastHitDocument.getHitCount(element);
            }

            @Override
            public AbstractBlastHitDocument get(int index) {
                return hitAt(index);
            }
        };

    }

    @Override
    public AbstractBlastHitDocument retrieveHit(Element hit, int currentIndex, int hitNumber, int length) throws HitRetrievalException {
        // The hit is built against a one-query subselection plus that query's document, both
        // chosen by currentIndex.
        SequenceSelectionWithDocuments querySelection = selection.subSelection(new int[]{currentIndex});
        SequenceDocument query = selection.getSequences().get(currentIndex);
        updateProgress();
        return createHit(hit, hitNumber, length, querySelection, query);
    }

    private void prepareIterations(int iteration) {
        // Adds one set and one callback configuration per step. Example: moving from 0 to 2 runs i
        // = 0 and 1. From -1 to 0, only the set is added, since the constructor already configured
        // query 0.
        for (int i = currentIndex; i < iteration; i++) {
            hitSets.add(new HashSet<>()); // one set per query
            if (i >= 0) {// they go from -1
                try {
                    AbstractBlastService.configureCallback(callback);
                }
                catch (IndexOutOfBoundsException ex) {
                    // report the handler's state if the callback rejects the property fields
                    throw new RuntimeException("Possibly too many setPropertyFields calls. currentIndex=" + currentIndex + ", iteration=" + iteration + ", i=" + i + ", localBlast=" + blastType.equals("Load") + ", isAlternativeBlast=" + alternativeBlast + ", num queries =" + selection.getSequences().size() ,ex);
                }
            }
        }
    }

    @Override
    public boolean isFinished() {
        // True only once the last query has been reached and its hit count is at the limit.
        return currentIndex == selection.getSequences().size()-1 && isHitLimitReached();
    }

    private boolean isHitLimitReached() {
        return hitCount >= maxHits;
    }

    /**
     * Adds the hit at the given position of the XML element, after any sorted hits that come before it.
     *
     * @param root
     * @param hitPosition
     * @return - false once the hit limit has been reached
     */
    @Override
    protected boolean checkHit(Element root, int hitPosition, String begin, int length) {
        // Stops before retrieving anything once this query is full.
        if(isHitLimitReached()) return false;
        updateMessage();
        AbstractBlastHitDocument hit = tryRetrieveHit(root, currentIndex, hitPosition, length);
        // A position that gives no hit is passed over, and reading continues.
        if(hit == null) return true;
        // Buffered hits that sort before this one go in first, so the flush itself can fill the
        // limit.
        flushSortedHits(hit);
        if (isHitLimitReached())
            return false;
        addHit(begin, hit);
        // False when this hit took the last free place.
        return !isHitLimitReached();
    }

    @Override
    public void finishIterations() {
        flushSortedHits(null);
        // Flushes the final query, then prepares every later query that had no iteration. With 5
        // queries and currentIndex 2, the callback is configured for indices 2 and 3.
        prepareIterations(selection.getSequences().size()-1);
    }


    private void flushSortedHits(AbstractBlastHitDocument hit) {
        List<Pair<AbstractBlastHitDocument, String>> sortedHits;
        try {
            // Passing null at a query change or at the end drains what the sorter still holds for
            // the query.
            sortedHits = sorter.pollHitsUpTo(hit);
        } catch (IOException e) {
            Throwable cause = e.getCause() == null ? e : e.getCause();
            throw new RuntimeDocumentOperationException(new DocumentOperationException("<html><b>There was an error whilst reading our blast hits from disk.</b><br/><br/>Cause: " + e + "</html>", cause));
        }
        for (Pair<AbstractBlastHitDocument, String> hitAndDescription : sortedHits) {
            // Later sorted hits are dropped once the limit is reached.
            if(isHitLimitReached()) break;
            addHit(hitAndDescription.getItemB(), hitAndDescription.getItemA());
        }
    }

    private void updateMessage() {
        // With blastType "Load", 3 hits, limit 100, index 0 and 4 queries, this reads "Loaded 3 of
        // up to 100 hits for query 1 of 4".
        progressListener.setMessage(blastType + "ed " + hitCount + " of up to " + maxHits + " hits for query " + (currentIndex +1) + " of " + selection.getSequences().size());  // use 1-based indexing for display
    }

    private void updateProgress() {
        // With 4 queries, index 2 and 50 of 100 hits, progress is 2/4 + 0.5/4 = 0.625; index -1
        // counts as 0.
        double hitProgress = (double)hitCount / maxHits; //progress for this query only
        int count = selection.getSequences().size();

        int currentWhole = 0;
        if(currentIndex > 0) {
            currentWhole = currentIndex;
        }
        callback.setProgress((double)currentWhole / count + hitProgress / count);
    }

    /**
     * Counts elements seen so far, not queries in the selection.
     */
    public int getQueryCount() {
        return queryCount;
    }
}
