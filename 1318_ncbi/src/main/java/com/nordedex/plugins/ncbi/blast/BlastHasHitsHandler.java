/*
 * Reads BLAST XML only to learn which query iterations produced any hits, and never builds
 * documents. An iteration-number or query-title element sets the current zero-based iteration, a
 * Hit marks it true, and a hits container or "No hits found" message marks it false unless it is
 * already set. hasHits and getIterationsWithHits read the resulting map afterwards.
 */
package com.nordedex.plugins.ncbi.blast;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.plugins.ncbi.blast.localblast.BlastInstallSettings;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.ProgressListener;

import org.jdom.Element;

public class BlastHasHitsHandler extends AbstractBlastXmlHandler {

    protected Map<Integer, Boolean> hitsByIteration = new HashMap<Integer, Boolean>();
    /**
     * Stays -1 until the first iteration number arrives, so hits seen before one are filed under
     * -1.
     */
    int currentIteration = -1;

    public BlastHasHitsHandler(RetrieveCallback callback, ProgressListener progressListener) {
        super(callback, progressListener, "");
    }

    @Override
    public List<String> getElementPaths() {
        return Arrays.asList(
                LEGACY_ITERATION_PATH + "Iteration_iter-num",
                LEGACY_ITERATION_PATH + "Iteration_hits/Hit",
                LEGACY_ITERATION_PATH + "Iteration_hits",
                LEGACY_ITERATION_PATH + "Iteration_message",
                SEARCH_PATH_V2 + "query-title",
                SEARCH_PATH_V2 + "hits/Hit",
                SEARCH_PATH_V2 + "hits",
                SEARCH_PATH_XML2 + "query-title",
                SEARCH_PATH_XML2 + "hits/Hit",
                SEARCH_PATH_XML2 + "hits"
        );
    }

    @Override
    public void handleElement(Element rootElement) {
        // Once cancelled, every further element is ignored.
        if (callback.isCanceled()) return;
        String name = rootElement.getName();
        if(name.equals("Iteration_iter-num") || name.equals("query-title")) {
            // query-title text is parsed as a number too, so "1" becomes 0; non-numeric text
            // throws NumberFormatException.
            currentIteration = Integer.parseInt(rootElement.getText()) - 1;
        }
        else if(name.equals("Hit")) {
            hitsByIteration.put(currentIteration, true);
        }

        else if (name.equals("Iteration_hits") || name.equals("hits") || (!BlastInstallSettings.ignoresNoHitsMessage() && rootElement.getText().equals("No hits found"))) {
            // Hit children complete before their enclosing hits element, so a true already
            // recorded for this iteration is kept.
            if(hitsByIteration.get(currentIteration) == null) {
                hitsByIteration.put(currentIteration, false);
            }
            // Each iteration's closing element or no-hits message sets the callback's property
            // fields again.
            AbstractBlastService.configureCallback(callback);
        }
    }

    public boolean hasHits(int iterationIndex) {
        Boolean hasHits = hitsByIteration.get(iterationIndex);
        // Iterations never seen count as having no hits.
        return hasHits == null ? false : hasHits;
    }

    @Override
    public AbstractBlastHitDocument createDocument(Element hitElement, int iterationIndex, int hitIndex, int queryLength) throws HitRetrievalException {
        // Never reached through handleElement, which does not call the base Hit processing.
        throw new UnsupportedOperationException("BlastHasHitsOrNotElementHandler doesn't create any results documents");
    }

    public Set<Integer> getIterationsWithHits() {
        Set<Integer> hasHits = new HashSet<Integer>();
        for (Map.Entry<Integer, Boolean> hitsPerIteration : hitsByIteration.entrySet()) {
            if(hitsPerIteration.getValue()) {
                hasHits.add(hitsPerIteration.getKey());
            }
        }
        return hasHits;
    }
}
