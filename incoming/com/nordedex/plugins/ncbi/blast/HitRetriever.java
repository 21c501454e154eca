package com.nordedex.plugins.ncbi.blast;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * A BLAST XML handler whose hit documents are made by {@link #createHitDocument}; failures to load hits are
 * collected and reported by {@link #getWarning(boolean)}.
 */
public abstract class HitRetriever extends AbstractBlastXmlHandler {

    protected HitRetriever(RetrieveCallback callback, ProgressListener progressListener, String searchType) {
        super(callback, progressListener, searchType);
    }

    /**
     * @param hit       a Hit element
     * @param index     index of the query (iteration)
     * @param hitNumber index of the hit within its query
     * @param queryLength length of the query
     */
    public abstract AbstractBlastHitDocument createHitDocument(Element hit, int index, int hitNumber, int queryLength) throws HitRetrievalException;

    @Override
    public AbstractBlastHitDocument createDocument(Element hitElement, int iterationIndex, int hitIndex, int queryLength) throws HitRetrievalException {
        return createHitDocument(hitElement, iterationIndex, hitIndex, queryLength);
    }

    /**
     * @return a description of the hits that could not be loaded, or null if all were loaded
     */
    public String getWarning(boolean showCallNCBIAdvice) {
        return getErrorMessage(showCallNCBIAdvice);
    }
}
