package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.plugins.ncbi.IntRange;

import java.io.IOException;
import java.util.List;

import org.jdom.JDOMException;

/**
 * Supplies the batches of ids to download
 * @see IdBatch
 */
public abstract class DocumentRetriever {
    /**
     * Shared with DocumentRetriever2. It is set through setProgress2 in that class's constructor,
     * before any batch is requested.
     */
    protected DocumentRetriever2.Monitor progress;

    /**
     *
     * @return the next batch of ids, empty when there are no more
     * @throws java.io.IOException
     * @throws org.jdom.JDOMException
     * @throws DatabaseServiceException
     */
    abstract IdBatch nextBatch() throws IOException, JDOMException, DatabaseServiceException ;

    /**
     * @param ids ids to add
     * @param ranges ranges for the ids
     */
    abstract void addIds(List<String> ids, List<IntRange> ranges);

    void setProgress2(DocumentRetriever2.Monitor progress) {
        this.progress = progress;
    }


    /**
     * Number of ids requested per batch. Subclasses may override it.
     */
    protected int batchSize() {
        return 200;
    }

    /**
     * Bytes spent obtaining ids. This is added into Monitor.totalBytes.
     */
    abstract long bytesRead();
    
}
