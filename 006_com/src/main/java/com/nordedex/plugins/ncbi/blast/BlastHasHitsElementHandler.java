/*
 * Scans BLAST XML output only for Hit elements under each Iteration's hit list and records whether
 * any was seen, so hasHits can report that after parsing; it never builds hit documents.
 */
package com.nordedex.plugins.ncbi.blast;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;

import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Used to parse the BLAST result file to find out if it has hits or not.
 */
public class BlastHasHitsElementHandler extends AbstractBlastElementHandler {

    protected boolean foundHits = false;


    public BlastHasHitsElementHandler(RetrieveCallback callback, ProgressListener listener) {
        super(callback, listener, "");
    }

    @Override
    protected List<String> getElementPaths() {
        return Collections.singletonList(
                "BlastOutput/BlastOutput_iterations/Iteration/Iteration_hits/Hit"
        );
    }

    @Override
    public void handleElement(Element element) {
        // Once the listener is canceled, later Hit elements are ignored, so a canceled parse can
        // report no hits even when the file has some.
        if (progressListener.isCanceled()) {
            return;
        }
        foundHits = true;
    }

    public boolean hasHits() {
        return foundHits;
    }

    @Override
    public AbstractBlastHitDocument createDocument(Element element, int first, int second) throws HitRetrievalException {
        // Only the presence of hits matters here, so any request to turn a hit into a document
        // fails.
        throw new UnsupportedOperationException("BlastHasHitsOrNotElementHandler doesn't create any results documents");
    }
}
