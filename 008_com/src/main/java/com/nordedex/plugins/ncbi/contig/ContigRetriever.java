/*
 * Runs the inherited document fetch with a handler that assembles contig records from their parts,
 * then rethrows any error the handler stored while parsing. Assembly errors are held in the
 * handler rather than thrown inside the SAX callbacks, so throwPendingErrors has to run after the
 * parse finishes.
 */
package com.nordedex.plugins.ncbi.contig;

import com.nordedex.geneious.plugins.RangeProgressListener;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.plugins.ncbi.blast.ncbiblast.fullblastdocumentretrieval.NcbiFilteredSaxHandler;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentFetcher;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.IdBatch;

import java.io.IOException;

import org.jdom.JDOMException;

public class ContigRetriever extends DocumentFetcher {
    private final String sourceId;

    public ContigRetriever(RetrieveCallback callback, String name, boolean isProtein, String db, String sourceId) {
        super(callback, name, isProtein, db);
        this.sourceId = sourceId;
    }

    protected NcbiFilteredSaxHandler createElementHandler(RetrieveCallback callback, IdBatch batch) {
        // The handler matches GB elements, reports with callback index 1 and starts from the
        // fetcher's current progress value; the batch is not used.
        return new ContigSequenceHandler("GB", callback, sourceId, 1, progress.getValue());
    }

    @Override
    protected void retrieveElements(String url, RangeProgressListener retrievedProgressListener, NcbiFilteredSaxHandler handler) throws IOException, JDOMException, DatabaseServiceException {
        // The cast holds for the handler built by createElementHandler above.
        super.retrieveElements(url, retrievedProgressListener, handler);
        ((ContigSequenceHandler)handler).throwPendingErrors();
    }
}
