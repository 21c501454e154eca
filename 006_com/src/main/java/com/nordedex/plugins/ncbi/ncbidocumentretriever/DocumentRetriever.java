/*
 * Drives a retrieval in which a PagedRetriever supplies batches of ids and a DocumentFetcher
 * downloads them, both reporting into one RetrievalProgress. The constructor splits each URN into
 * an id and optional range and seeds the retriever with them. retrieve pulls pages until an empty
 * page or cancellation, then waits for the fetcher's tasks; on an IOException it hands the ids the
 * fetcher reported through its listener back to the retriever and starts again.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.plugins.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.ncbi.SequenceRange;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever.JdomRetriever;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.JDOMException;

/**
 * Combines a PagedRetriever that supplies ids with a DocumentFetcher that fetches them.
 */
public class DocumentRetriever {
    private final PagedRetriever retriever;
    private final DocumentFetcher sink;
    /** Progress shared by the retriever and the fetcher. */
    private final RetrievalProgress progress;

    /**
     * @param input2 urns whose elements are ids (eg "AB123456.1"), optionally followed by "-start-end"
     */
    public DocumentRetriever(PagedRetriever input, final DocumentFetcher sink, URN[] input2) {
        super();
        progress = new RetrievalProgress();
        this.retriever = input;
        // The retriever and fetcher get the same progress object, which is also how cancellation
        // reaches both.
        retriever.setProgress2(progress);

        List<String> ids = new ArrayList<String>();
        List<SequenceRange> ranges = new ArrayList<SequenceRange>();
        for(URN urn2 : input2) {
            String id = urn2.element;
            SequenceRange range;
            // Example: "AB123456.1-10-250" splits at its first two dashes into id "AB123456.1",
            // start 10 and end 250; an element without a dash gets SequenceRange.NONE.
            if(id.contains("-")) {
                int dash1 = id.indexOf("-");
                int dash2 = id.indexOf("-", dash1 + 1);
                Integer start = Integer.parseInt(id.substring(dash1 + 1, dash2));
                Integer end = Integer.parseInt(id.substring(dash2+1));
                id = id.substring(0, dash1);
                range = new SequenceRange(start, end);
            } else {
                range = SequenceRange.NONE;
            }
            ids.add(id);
            ranges.add(range);
        }
        // ids and ranges are parallel lists, index for index.
        input.addIds(ids, ranges);

        this.sink = sink;
        sink.setProgress(progress);
    }


    /**
     * Counts consecutive attempts that ended in an IOException before the fetcher reported any id;
     * it persists across the recursive retries.
     */
    int failures = 0;

    public void retrieve() throws DatabaseServiceException {
        progress.reportProgress();
            final Object lock = new Object();
            final List<String> ids = new ArrayList<String>();
            final List<SequenceRange> ranges = new ArrayList<SequenceRange>();
            // The lists are guarded by lock because both the listener and the retry path below
            // touch them.
            sink.setDocumentListener(new DocumentFetcher.DocumentListener() {
                public void addId(String id, SequenceRange range) {
                    synchronized (lock) {
                        ids.add(id);
                        ranges.add(range);
                    }
                }
            });

        try {
            // An empty page marks the end of the input.
            while(!progress.isCanceled() ) {
                IdBatch ids2 = retriever.nextPage();
                if(ids2.size() == 0) {
                    break;
                }
                sink.fetch(ids2);
            }
            sink.waitForTasks();
        } catch (IOException e) {
            sink.waitForTasksQuietly();

            // Cancellation during a network failure is reported as a cancellation, not a
            // connection error.
            if (progress.isCanceled()) {
                throw new DocumentRetrievalCanceledException();
            }

            // Three attempts in a row with no reported ids give up with a connection error; any
            // attempt that did report ids resets the count.
            if (ids.isEmpty()) {
                failures++;
                if (failures>=3) {
                    throw new DatabaseServiceException(e, "Failed to connect to NCBI server", true);
                }
            } else {
                failures = 0;
            }
            ArrayList<String> ids2;
            ArrayList<SequenceRange> ranges2;
            synchronized (lock) {
                ids2 = new ArrayList<String>(ids);
                ranges2 = new ArrayList<SequenceRange>(ranges);
            }
            // Passing the reported ids back lets the retriever skip them on the new attempt
            // (SearchIdRetriever marks them seen and restarts from its first page); the recursive
            // call begins with fresh lists.
            retriever.addIds(ids2, ranges2);
            retrieve();
        } catch (JDOMException e) {
            // ignore exceptions caused by cancellation
            sink.waitForTasksQuietly();
            // After cancellation an XML error is ignored and retrieve returns normally; otherwise
            // a message mentioning memory is reported as out of memory and anything else as
            // invalid XML from NCBI.
            if(!progress.isCanceled()) {
                e.printStackTrace();
                if(e.getMessage().toLowerCase().contains("memory")) {
                    throw new DatabaseServiceException((JdomRetriever.ncbiRetriever.getOutOfMemoryMessage() + "  " + ErrorUtilities.OUT_OF_MEMORY_SUGGESTION), false);
                } else {
                    throw new DatabaseServiceException(e, "The XML that NCBI sent us was not valid.  " +
                                                          "Sometimes this happens intermittently. " +
                                                          "Try running the search again." +
                                                          " If this problem persists, please report this as a bug " +
                                                          "to bugreports@software.example." +
                                                          "  In your report, include the sequence you were searching, and the " +
                                                          "blast program and database you were using.", false);
                }
            }
        }
    }

    /** Total progress is the progress of the retriever plus that of the fetcher. */
    public class RetrievalProgress {
        private boolean canceled = false;
        /**
         * Starts at -1, the not yet known state.
         */
        private long progressBytes = -1;

        public long getTotalBytes() {
            // Sums the two sources of progress, so each keeps its own byte count.
            return retriever.getBytesDone() + sink.getBytesFetched();
        }

        /**
         * Pushes the combined total into the fetcher's byte count.
         */
        void reportProgress() {

            sink.setBytesFetched(getTotalBytes());

        }

        /** A value below zero means it is not yet known. */
        public void setProgressBytes(long progressBytes) {
            this.progressBytes = progressBytes;

        }

        public long getProgressBytes() {
            return progressBytes;
        }



        public boolean isCanceled() {
            return canceled;
        }

        public void cancel() {
            canceled = true;
        }
    }
}
