/*
 * Runs one batch fetch for a JDomDocumentRetriever on a background thread and tracks the bytes it
 * reads. start launches fetchRange, which either downloads each document URL and wraps it in a
 * content element, or sends one id query for the retriever to parse. Exceptions from the worker
 * are stored in fields, and join rethrows them on the caller's thread. poll calls join once the
 * worker sets done. A shared listener records progress and combines this object's cancel flag with
 * the retriever's.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.plugins.ProgressInputStream;
import com.nordedex.geneious.plugins.RangeProgressListener;
import com.nordedex.geneious.publicapi.databaseservice.DocumentRetrieverException;
import com.nordedex.utilities.Utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Fetches a range of sequences for JDomDocumentRetriever on a thread.
 * 
 * @see JDomDocumentRetriever
 */
public class JDomDocumentRetrieverFetch {
    private JDomDocumentRetriever retriever;
    /**
     * Bytes from fetches already finished. offset holds the bytes of the fetch in progress, and
     * each fetch adds offset here when it ends.
     */
    private long totalBytes = 0;
    private long offset;

    private boolean cancelled = false;

    /**
     * Adds the partial count of a running download to the finished total.
     */
    public long getTotalBytes() {
        return totalBytes + offset;
    }

    public void cancel() {
        this.cancelled = true;
    }

    public JDomDocumentRetrieverFetch(JDomDocumentRetriever retriever) {
        this.retriever = retriever;
    }

    /**
     * Joins with commas and no trailing separator: {"a","b"} gives "a,b", and a single id gives
     * itself.
     */
    private static String joinIds(String[] ids) {
        StringBuilder builder = new StringBuilder();
        if (ids.length > 0) {
            builder.append(ids[0]);
        }
        for (int i = 1; i < ids.length; i++) {
            builder.append(",");
            builder.append(ids[i]);
        }
        return builder.toString();
    }

    /**
     * Fetches the documents with the given IDs.
     * @param ids The IDs of the sequences to fetch.
     * @param from The position in the list of results to start fetching documents from.
     * @param to The position in the list of results to stop fetching at (ie. fetch up until this item).
     */
    private void fetchIds(String[] ids, int from, int to) throws IOException, JDOMException {
        String finalQuery;

        String idString = joinIds(ids);
        Logs.debug("ID =" + idString);

        finalQuery = "id=" + idString;
        String url = retriever.buildQueryUrl(finalQuery, false, from, to);
        Logs.info(url);
        List<String> targets = new ArrayList<String>();
        // Only elements at the dataSetName/elementName path are targets for fetchDocuments, which
        // reports progress through the shared listener.
        targets.add(retriever.dataSetName + "/" + retriever.elementName);
        retriever.fetchDocuments(url, targets, progressListener);
        // By now offset holds this fetch's byte count from the listener. Folding it into
        // totalBytes and clearing it keeps getTotalBytes from counting it twice.
        totalBytes += offset;
        offset = 0;
    }

    // Reads the contents of a URL into a CharSequence, reporting the bytes read to the given listener.
    public static CharSequence readUrl(final URL url, final RangeProgressListener progressListener) throws IOException {
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(5000); // 5 seconds

        ProgressInputStream progressStream = new ProgressInputStream(progressListener, connection.getInputStream());
        BufferedInputStream bufferedStream = new BufferedInputStream(progressStream);

        StringBuilder stringBuilder = new StringBuilder();
        int value;
        // Each byte read becomes one char with the same value, so no character set is applied and
        // multi-byte text stays as separate chars.
        while ((value = bufferedStream.read()) != -1) {
            stringBuilder.append((char) value);
        }
        return stringBuilder;
    }

    // This method fetches the complete sequence from each url, and wraps it in a
    // "content" element carrying the id.
    private void fetchUrls(String[] ids) throws IOException, DocumentRetrieverException {
        offset = 0;
        // One-element arrays let the anonymous listener update values across URLs. base holds the
        // bytes of earlier URLs, and last holds the latest count for the current one.
        final long[] base = new long[]{0};
        final long[] last = new long[]{0};
        for (String id : ids) {
            URL url = retriever.getDocumentUrl(id);
            if (url != null) {
                CharSequence sequence = readUrl(url, new RangeProgressListener() {
                    public void setProgress(long processedBytes, long totalBytes) {
                        last[0] = processedBytes;
                        if (progressListener != null) {
                            // Reports a count that accumulates over all URLs, with a total of 0:
                            // after a 100-byte URL, 30 bytes of the next are reported as 130.
                            progressListener.setProgress(base[0] + processedBytes, 0);
                        }
                    }

                    public boolean isCanceled() {
                        return progressListener != null && progressListener.isCanceled();
                    }

                    public void setComplete() {
                        if (progressListener != null) {
                            progressListener.setComplete();
                        }
                    }
                });
                base[0] += last[0];
                Element xml = new Element("content");
                xml.setText(sequence.toString());
                xml.setAttribute("id", id);
                retriever.processElement(xml);
            }
        }
        // The shared listener stores that cumulative count in offset, so offset now holds the
        // bytes of every URL read here, e.g. 150 after URLs of 100 and 50 bytes.
        this.totalBytes += offset;
    }

    /**
     * Shared by both fetch paths. It stores progress in offset, may cancel the retriever when
     * memory is low, and asks the retriever to report status after each update.
     */
    private RangeProgressListener progressListener = new RangeProgressListener() {
        public void setProgress(long processedBytes, long totalBytes) {
            offset = processedBytes;

            // Sets the retriever-wide flag, which every later isCanceled call sees.
            if (Utils.isAvailableMemoryLessThan(10)) {
                retriever.callback.issueWarning("Search cancelled because running low on memory.", "Search cancelled");
                retriever.cancelled = true;
            }

            retriever.reportStatus();
        }

        public boolean isCanceled() {
            return cancelled || retriever.cancelled;
        }

        public void setComplete() {

        }
    };

    public void join() throws IOException, JDOMException, DocumentRetrieverException {
        if (fetchThread == null) {
            return;
        }
        try {
            fetchThread.join();
            // Cleared before rethrowing, so a later poll returns true instead of joining again.
            fetchThread = null;
            if (ioException != null) {
                throw ioException;
            }
            if (jdomException != null) {
                throw jdomException;
            }
            if (retrieverException != null) {
                throw retrieverException;
            }
        } catch (InterruptedException e) {
            // On interrupt, fetchThread stays set, so a later poll can try to join again.
            ErrorUtilities.handleException(e);
        }
    }

    // This method chooses between the fetchUrls or fetchIds, depending upon the setting of
    // elementNameOptional.
    private void fetchRange(String[] ids, int from, int to) throws IOException, JDOMException, DocumentRetrieverException {
        // elementNameOptional selects the per-URL download. Otherwise the ids go into one query
        // limited to the from..to window.
        if (retriever.elementNameOptional) {
            fetchUrls(ids);
        } else {
            fetchIds(ids, from, to);
        }
        if (retriever.fetchByIds) {
            retriever.documentsSkipped++;
            // Each call counts as one more skipped batch, e.g. 20 documents added over 4 calls
            // gives a ratio of 5.0.
            retriever.progressRatio = ((float) retriever.documentsAdded / retriever.documentsSkipped);
        }
    }

    private Thread fetchThread;
    private IOException ioException;
    private JDOMException jdomException;
    private DocumentRetrieverException retrieverException;
    private boolean done = false;

    public void start(final String[] ids, final int start, final int end) {
        jdomException = null;
        ioException = null;
        retrieverException = null;
        Runnable r = new Runnable() {
            public void run() {
                try {
                    fetchRange(ids, start, end);
                } catch (IOException e) {
                    ioException = e;
                } catch (JDOMException e) {
                    jdomException = e;
                } catch (DocumentRetrieverException e) {
                    retrieverException = e;
                }
                done = true;
            }
        };
        fetchThread = new Thread(r);
        // Reset before the thread starts, so poll cannot see the done flag left by a previous run.
        done = false;
        fetchThread.start();
    }

    // this method, and the join() method above, control a background thread.  if the thread
    // finishes its work, this forces a join so the thread is disposed of cleanly
    public boolean poll() throws IOException, JDOMException, DocumentRetrieverException {
        if (fetchThread == null) {
            return true;
        }
        // Even after joining it returns false. The caller gets true on the next poll, once
        // fetchThread is null, and exceptions from the worker surface here.
        if (done) {
            join();
        }
        return false;
    }
}
