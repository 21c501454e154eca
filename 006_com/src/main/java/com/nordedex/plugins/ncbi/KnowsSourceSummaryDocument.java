package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.documents.SummaryDocument;

/**
 * Summary document that can report which database service produced it.
 */
public interface KnowsSourceSummaryDocument extends SummaryDocument {
    /**
     * @return the source ID of the database service that retrieved this search result.
     */
    public String getSourceID();

}
