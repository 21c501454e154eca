package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.plugins.ncbi.SequenceRange;

import java.io.IOException;
import java.util.List;

import org.jdom.JDOMException;

/**
 * handles paged result sets or other inputs that can be parcelled into subsets.
 */
public abstract class PagedRetriever {

    /** Supplies ids and their ranges to this retriever; may be called repeatedly. */
    abstract void addIds(List<String> ids, List<SequenceRange> ranges);

    abstract IdBatch nextPage() throws IOException, JDOMException, DatabaseServiceException;

    abstract long getBytesDone();

    protected DocumentRetriever.RetrievalProgress progress;

    /** Normally called by the constructor of DocumentRetriever. */
    void setProgress2(DocumentRetriever.RetrievalProgress progress) {
        this.progress = progress;
    }

    protected int getPageSize() {
        return 200;
    }
}
