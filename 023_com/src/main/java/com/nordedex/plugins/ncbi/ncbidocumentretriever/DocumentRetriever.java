/*
 * Downloads documents for a set of URNs. It repeatedly asks an IdSearchSource for the next batch
 * of ids and hands each batch to a RetrieverBase writer, stopping when a batch comes back empty or
 * progress is cancelled. One FetchProgress is created in the constructor and shared by both the
 * search and the writer. Each URN element is split into an id and a SequenceRange before the
 * search sees it. When an IOException interrupts the loop, the ids that the writer's sink has
 * already reported are handed back to the search and retrieval starts over, up to a limit on
 * consecutive failures.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.plugins.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.ncbi.SequenceRange;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.saxretriever.SaxRetrieverBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.JDOMException;

public class DocumentRetriever {
    private final IdSearchSource search;
    private final RetrieverBase writer;
    private final FetchProgress progress;
    /**
     * Counts IOException retries in a row in which the sink received no id. It is a field, so it
     * survives the recursive retrieve calls; a failed attempt that had produced ids resets it to
     * zero, and the third empty failure in a row ends retrieval.
     */
    int consecutiveFailures = 0;

    public DocumentRetriever(IdSearchSource search, RetrieverBase writer, URN[] urns) {
        this.progress = new FetchProgress(search, writer);
        this.search = search;
        search.setProgress(progress);

        List<String> ids = new ArrayList<String>();
        List<SequenceRange> ranges = new ArrayList<SequenceRange>();
        for (URN urn : urns) {
            String id = urn.element;
            SequenceRange range;

            // An element containing a dash must have the form id-from-to, otherwise parsing
            // throws: "ABC1-10-200" gives id "ABC1" and range 10 to 200. Elements without a dash
            // fetch the whole sequence.
            if(id.contains("-")) {
                int firstIndex = id.indexOf("-");
                int secondIndex = id.indexOf("-", (firstIndex + 1));

                Integer from = Integer.parseInt(id.substring(firstIndex + 1, secondIndex));
                Integer to = Integer.parseInt(id.substring(secondIndex + 1));
                id = id.substring(0, firstIndex);
                range = new SequenceRange(from, to);
            } else {
                range = SequenceRange.WHOLE;
            }

            ids.add(id);
            ranges.add(range);
        }
        // ids and ranges are parallel lists; the same index describes one request.
        search.setIds(ids, ranges);
        this.writer = writer;
        writer.setProgress(progress);
    }

    public void retrieve() throws DatabaseServiceException {
        progress.reportBytes();
        final Object lock = new Object();
        // Filled by the writer's sink with each identifier and range it reports. These lists are
        // created anew on every call, so a recursive retry starts with them empty.
        final List ids = new ArrayList();
        final List ranges = new ArrayList();
        writer.setSink(new RetrieverBase.DocumentSink() {
            public void accept(String identifier, SequenceRange range) {
                // The lock keeps the two lists paired and lets the catch block below take a
                // consistent copy of them.
                synchronized (lock) {
                    ids.add(identifier);
                    ranges.add(range);
                }
            }
        });

        try {
            while (!progress.isCanceled()) {
                FetchBatch batch = search.nextBatch();

                if (batch.size() == 0) {
                    break;
                }

                writer.fetch(batch);
            }
            writer.awaitWorkers();
        } catch (IOException e) {
            writer.awaitWorkersQuietly();

            if (progress.isCanceled()) {
                throw new DocumentRetrievalCanceledException();
            }

            final Throwable throwable = ErrorUtilities.handle(e);

            if(throwable instanceof OutOfMemoryError) {
                throw new DatabaseServiceException(throwable, throwable.getMessage(), false);    //if we ran out of memory, there's no point retrying
            }

            // Only attempts that delivered nothing to the sink count toward the limit; after the
            // third such attempt in a row, the error is thrown with the flag true.
            if(ids.isEmpty()) {
                consecutiveFailures ++;
                if(consecutiveFailures >= 3) {
                    throw new DatabaseServiceException(e, "Failed to connect to NCBI server", true);
                }
             }
             else {
                consecutiveFailures = 0;
             }

            List idsCopy;
            List rangesCopy;
            synchronized(lock) {
                idsCopy = new ArrayList(ids);
                rangesCopy = new ArrayList(ranges);
            }
            // The search is reset to the ids the sink reported, and retrieve runs again from the
            // start with a fresh sink.
            search.setIds(idsCopy, rangesCopy);
            retrieve();
        } catch (JDOMException e){
            writer.awaitWorkersQuietly();

            // Unlike the IOException path, a cancelled XML failure ends retrieval with no
            // exception.
            if(progress.isCanceled()){
                return; 
            }

            e.printStackTrace();

            // An error whose message mentions memory gets the parser's low-memory message. Any
            // other invalid XML is reported with the flag true.
            if(e.getMessage().toLowerCase().contains("memory")) {
               throw new DatabaseServiceException(SaxRetrieverBase.defaultParser.getFailureMessage() + "  " + ErrorUtilities.LOW_MEMORY_ADVICE, false);
            }
            else {
                //it may work the second time - so retry it
                throw new DatabaseServiceException(e, "The XML that NCBI sent us was not valid.  Sometimes this happens intermittently."
                        + " Try running the search again." +
                        " If this problem persists, please report this as a bug to issues@vendor.example."
                        +"  In your report, include the sequence you were searching, and the blast program and database you were using."
                        , true);
            }
        }
    }
}
