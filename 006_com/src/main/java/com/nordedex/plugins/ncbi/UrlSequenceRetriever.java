/*
 * Fetches each id of a batch from a URL supplied by the structure service retriever and adds the
 * created documents to it. fetch downloads the ids in turn, reporting cumulative bytes as
 * progress, and stops at the first I/O failure, which it stores. join rethrows that failure after
 * the superclass join.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.plugins.RangeProgressListener;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentFetcher;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.FetchTask;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.IdBatch;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicLong;

import org.jdom.JDOMException;

/**
 * Downloads each id's document from the URL supplied by the structure service retriever.
 */
class UrlSequenceRetriever extends FetchTask {

    private IOException failure;

    final NCBIStructureService.Retriever of;
    
    UrlSequenceRetriever(NCBIStructureService.Retriever of, DocumentRetriever.RetrievalProgress rp, DocumentFetcher df) throws DatabaseServiceException, JDOMException, IOException {
        super(rp, df);
        this.of = of;
    }

    @Override
    protected void fetch(IdBatch idbatch) {

        // Cleared at the start of each batch, so join sees only the failure of the most recent
        // batch.
        failure = null;

        assert !idbatch.hasRanges();
        final AtomicLong total = new AtomicLong(0), urlBytes = new AtomicLong(0);

        for(String id : idbatch.getIds()) {
            URL url = of.urlFor(id);
            // Ids with no URL are skipped, and no document is created for them.
            if(url == null) continue;

            RangeProgressListener rpl = new RangeProgressListener() {
                public void setProgress(long done, long size) {
                    urlBytes.set(done);
                    // Progress is the bytes of finished documents plus the current download. For
                    // example, 500 bytes into the download after a 4000-byte document reports
                    // 4500. The size is always passed as 0.
                    if(listener != null) listener.setProgress(total.get() + done, 0);
                }
                public boolean isCanceled() {
                    return listener != null && listener.isCanceled();
                }
                public void close() {
                    if(listener != null) listener.close();
                }
            };

            CharSequence doc;
            try {
                doc = SequenceDownloader.download(url, rpl);
            } catch(IOException ex) {
                failure = ex;
                // The rest of the batch is abandoned, and saveProgress is not called.
                return;
            }

            of.addDocument(of.createDocument(id, doc.toString()));
            total.addAndGet(urlBytes.get());
        }
        saveProgress();
    }

    @Override
    public void join() throws IOException, JDOMException, DatabaseServiceException {
        super.join();
        if(failure != null) throw failure;
    }

}
