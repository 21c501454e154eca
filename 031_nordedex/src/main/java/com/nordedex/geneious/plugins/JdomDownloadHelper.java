/*
 * Runs one batch download of accessions on a worker thread and totals the bytes downloaded across
 * batches. The worker either hands the whole batch to a Retriever or, when a TextRetriever is set,
 * fetches each accession's URL itself and wraps the text in a JDOM element. Either way, progress
 * flows into currentBytes through progressListener and is folded into completedBytes afterwards.
 * Errors from the worker are stored and rethrown on the caller's thread by waitForCompletion, or
 * by isComplete once the worker has finished, so startDownload must come first.
 */
package com.nordedex.geneious.plugins;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.utilities.Utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.jdom.Element;
import org.jdom.JDOMException;

public class JdomDownloadHelper {

    private JdomDownloadHelper$Retriever retriever;
    private JdomDownloadHelper$TextRetriever textRetriever = null;

    /**
     * Bytes of the batch in progress as last reported; completedBytes sums finished batches.
     */
    private long currentBytes;
    private long completedBytes = 0;
    private RangeProgressListener progressListener = new RangeProgressListener() {
        public void progress(long bytes, long total) {

            // Store the count for the current incoming stream.
            currentBytes = bytes;

            // The 10 is the threshold passed to Utils; the message is shown on every progress tick
            // while memory stays below it.
            if (Utils.isAvailableMemoryLessThan(10)) {
                retriever.showMessage("Search cancelled because running low on memory."
                    , "Search cancelled");
            }
            retriever.refreshProgress();
        }

        public boolean isCancelled() {
            return retriever.isCancelled();
        }
        
        public void complete() {}
    };

    private Thread worker;
    private IOException ioError;
    private JDOMException jdomError;
    private boolean finished = false;

    /**
     * The number of bytes counted during downloading.  This will either
     * get the completedBytes value or, if downloading is in progress, it
     * will be the sum of the completedBytes value added to the
     * currentBytes count.
     */
    public long getBytesDownloaded() {
        return completedBytes + currentBytes;
    }

    public JdomDownloadHelper(JdomDownloadHelper$Retriever retriever) {
        this.retriever = retriever;
    }

    /**
     * For example {"A","B","C"} gives "A,B,C"; an empty array gives an empty string.
     */
    public static String joinStrings(String[] batch) {
        StringBuilder query = new StringBuilder();
        if (batch.length > 0) {
            query.append(batch[0]);
        }
        for (int i = 1; i < batch.length; i++) {
            query.append(",");
            query.append(batch[i]);
        }
        return query.toString();
    }

    private void downloadWithRetriever(String[] batch)
            throws IOException, JDOMException
    {
        retriever.retrieve(batch, progressListener);

        // reset for the next block.
        completedBytes += currentBytes;
        // Example: a first batch reporting 300 bytes leaves completedBytes at 300, so a second
        // batch at 200 shows 500 through getBytesDownloaded.
        currentBytes = 0;
    }

    private void downloadWithText(String[] batch) throws IOException {
        currentBytes = 0;
        // One-element arrays let the anonymous listener below update these counters;
        // completedBefore holds the bytes of earlier accessions in this batch.
        final long[] completedBefore = new long[] { 0l };
        final long[] readBytes = new long[] { 0l };
        for (String accession: batch) {
            URL url = textRetriever.getUrlFor(accession);
            
            RangeProgressListener totalProgress = new RangeProgressListener() {
                public void progress(long bytesRead, long unused) {
                    readBytes[0] = bytesRead;
                    if (progressListener != null) {
                        // Reports a running total for the batch: with accessions of 100 and 50
                        // bytes the second reaches 100 + 50 = 150, which becomes currentBytes.
                        progressListener.progress(completedBefore[0] + bytesRead, 0l);
                    }
                }

                public boolean isCancelled() {
                    if (progressListener != null) {
                        return progressListener.isCancelled();
                    }
                    else {
                        return false;
                    }
                }
                
                public void complete() {
                    if (progressListener != null) {
                        progressListener.complete();
                    }
                }
            };
            URLConnection connection = url.openConnection();
            // Bounds only the connect phase at 5000 ms; reads can still block.
            connection.setConnectTimeout(5000);
            ProgressInputStream input =
                    new ProgressInputStream(totalProgress, connection.getInputStream());
            BufferedInputStream buffer = new BufferedInputStream(input);
            StringBuilder fasta = new StringBuilder();
            int data;

            do {
                data = buffer.read();
                if (data == -1) {
                    // End of stream: the accession's byte count joins completedBefore, and its
                    // text goes to textRetriever as a content element with the accession as id.
                    completedBefore[0] += readBytes[0];
                    Element element = new Element("content");
                    element.setAttribute("id", accession);
                    element.setText(fasta.toString());
                    textRetriever.addElement(element);
                    break;
                }
                // Each byte becomes one char, with no character-set decoding.
                fasta.append((char)data);
            } while (true);
        }

        // reset for the next block.
        completedBytes += currentBytes;
    }

    public void waitForCompletion()
        throws IOException, JDOMException
    {
        if (worker == null) {
            return;
        }
        try {
            // join makes the worker's stored errors visible here; an IOException is rethrown
            // before a JDOMException.
            worker.join();
            worker = null;
            if (ioError != null) {
                throw ioError;
            }
            if (jdomError != null) {
                throw jdomError;
            }
        }
        catch (InterruptedException ie) {
            // An interrupt is handed to ErrorUtilities and not rethrown, which leaves worker set.
            ErrorUtilities.handleException(ie);
        }
    }

    private void download(String[] accessions) throws IOException, JDOMException {
        if (textRetriever != null) {
            downloadWithText(accessions);
        }
        else {
            downloadWithRetriever(accessions);
        }
        retriever.setProgress(getBytesDownloaded());
    }

    /**
     * Start the download in a new thread and add the content when
     * downloading is complete.
     * 
     * @param accessions The accession numbers to download and add.
     */
    public void startDownload(final String[] accessions) {
            // Errors are cleared and finished is lowered before the thread starts, so results from
            // a previous batch are not reported.
            jdomError = null;
            ioError = null;
            Runnable head = new Runnable() {
                public void run() {
                    try {
                        download(accessions);
                    }
                    catch (IOException e) {
                        ioError = e;
                    }
                    catch (JDOMException e) {
                        jdomError = e;
                    }
                    finished = true;
                }
            };
            worker = new Thread(head);
            finished = false;
            worker.start();
    }

    public boolean isComplete() throws IOException, JDOMException {
        if (worker == null) {
            return true;
        }
        // The first call after the worker finishes joins it and rethrows any stored error but
        // returns false; later calls find worker null and return true.
        if (finished) {
            waitForCompletion();
            assert worker == null;
            return false;
        }
        return false;
    }
}
