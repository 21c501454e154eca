/*
 * Downloads sequence text for a batch of ids, one page per id, and hands each result to the owning
 * StructureFetcher, which creates and stores the document. Progress from each download is added
 * onto the total of earlier downloads before it reaches the task's listener. An IOException stops
 * the batch and is held until waitForCompletion, which rethrows it after the superclass has
 * finished waiting.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.plugins.RangeProgressListener;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.plugins.ncbi.blast.ncbiblast.fullblastdocumentretrieval.NcbiFilteredSaxHandler;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentRetriever2;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentSource;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.IdBatch;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.RetrievalTask;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicLong;

import org.jdom.JDOMException;

class SequenceRetrievalTask extends RetrievalTask {
    final NCBIStructureService.StructureFetcher owner;

    SequenceRetrievalTask(NCBIStructureService.StructureFetcher owner, DocumentRetriever2.Monitor monitor, DocumentSource source) throws DatabaseServiceException, JDOMException, IOException {
        super(monitor, source);
        this.owner = owner;
    }

    @Override
    protected void retrieve(IdBatch batch, NcbiFilteredSaxHandler documentSaxHandler) {
        // Cleared at the start of each batch, so a failure from an earlier batch is not rethrown
        // for this one.
        this.retrievalException = null;
        // Batches here carry only ids; a batch with a range is not expected.
        assert !batch.hasRange();
        
        // completedProgress holds the offsets finished for earlier ids, and currentProgress holds
        // the latest offset for the id in flight. After each id they are summed, so downloads
        // ending at 500 and then 200 are reported as 700. Both are final holders that the
        // anonymous listener can update.
        final AtomicLong completedProgress = new AtomicLong(0);
        final AtomicLong currentProgress = new AtomicLong(0);
        
        for (String eachId : batch.getIds()) {
            final URL viewUrl = owner.getViewUrl(eachId);
            // Ids without a view URL are skipped, producing no document and no progress.
            if (viewUrl == null) {
                continue;
            }
            final RangeProgressListener listener = new RangeProgressListener() {
                @Override
                public void setProgress(long offset, long totalLength) {
                    currentProgress.set(offset);
                    if(SequenceRetrievalTask.this.progressListener != null) {
                        // The total length is passed as 0 on every update.
                        SequenceRetrievalTask.this.progressListener.setProgress(completedProgress.get() + offset, 0);
                    }
                }

                @Override
                public boolean isCanceled() {
                    return SequenceRetrievalTask.this.progressListener != null && SequenceRetrievalTask.this.progressListener.isCanceled();
                }

                @Override
                public void close() {
                    if(SequenceRetrievalTask.this.progressListener != null) {
                        SequenceRetrievalTask.this.progressListener.close();
                        
                    }
                }
            };
            CharSequence fastaText;
            try {
                fastaText = NcbiPageFetcher.fetchText(viewUrl, listener);
            } catch (IOException e) {
                // The first failure ends the whole batch: the ids after it are not fetched, and
                // commitProgress is not reached.
                this.retrievalException = e;
                return;
            }
            SequenceRetrievalTask.this.owner.addDocument(owner.createDocument(eachId, fastaText.toString()));
            completedProgress.addAndGet(currentProgress.get());
        }
        commitProgress();
    }
    
    private IOException retrievalException;

    @Override
    public void waitForCompletion() throws IOException, JDOMException, DatabaseServiceException {
        super.waitForCompletion();
        if (this.retrievalException != null) {
            // Rethrown only after the superclass wait returns, so the caller gets the download
            // error instead of only the documents fetched before it.
            throw retrievalException;
        }
    }
}
