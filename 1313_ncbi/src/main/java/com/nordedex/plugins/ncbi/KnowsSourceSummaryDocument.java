package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.documents.SummaryDocument;

/**
 * Summary document that can report the name of the document it summarises.
 */
public interface KnowsSourceSummaryDocument extends SummaryDocument {

    /**
     * Gets the fully qualified, parsable name of the document that
     * this document summarises.
     */
    public String getSourceSummary();

}
