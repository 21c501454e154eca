/*
 * Downloads documents from NCBI E-utilities in one of two modes. It either pages through esearch
 * results into pendingIds, or starts from an id list given by setPendingIds. It then hands batches
 * of ids to a pool of fetchers, and elementHandler routes each element that comes back to the
 * abstract createDocument. Finished documents reach the RetrieveCallback through addDocument,
 * either at once or later through documentListener. Progress combines search-page positions with
 * fetcher byte totals. retrieveDocuments must run before reportStatus, cancel or
 * getCompletedCount, because it sets the callback and fetchers they read.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.plugins.JDomRetriever.JDomRetrieverSaxHandler$ElementHandler;
import com.nordedex.geneious.plugins.RangeProgressListener;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DocumentRetrieverException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.utilities.Utils;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.XMLOutputter;
import org.virion.jam.util.SimpleListener;

public abstract class JDomDocumentRetriever {
    /**
     * Becomes null when an id list is supplied, which switches the retrieve loop from search
     * paging to id mode.
     */
    private Query searchQuery;
    private String database;
    // the name of this document set
    public String dataSetName;
    // the name of the document each element of the above document set
    // is stored within
    public String elementName;
    private String returnType;
    public RetrieveCallback callback;
    /**
     * Stays -1 until it is known; it is set from the first positive Count element or from the size
     * of the supplied id list.
     */
    private int totalCount = -1;

    /**
     * Only one of the two counters grows per document, chosen by fetchByIds in addDocument.
     */
    public int documentsAdded = 0;
    public int documentsSkipped = 0;
    /**
     * Used only when progressEstimated is set, as a multiplier on totalCount; 0 leaves the
     * estimated total at -1.
     */
    public float progressRatio = 0;
    public boolean fetchByIds = false;
    public boolean progressEstimated = false;
    private boolean useSummary = false;
    public boolean elementNameOptional = false;

    /**
     * Errors raised inside elementHandler are stored here, because handle cannot throw them.
     * awaitFetches polls them and checkFetchErrors rethrows them.
     */
    private IOException fetchIOException = null;
    private DocumentRetrieverException fetchException = null;

    /**
     * Holds the URN element of every document passed to the callback; after an IOException it
     * decides which ids still need downloading.
     */
    private List retrievedIds = new ArrayList();

    public int retryCount = 0;

    /**
     * When positive, buildUrl requests only residues 1..maxSequence and ignores any start or end
     * index.
     */
    private int maxSequence = -1;

    public boolean cancelled = false;

    /**
     * completedOffset adds up the final positions of finished search pages, and currentCount holds
     * the position within the page being read.
     */
    private long completedOffset;
    private long currentCount;

    /**
     * Serves only the esearch page downloads; isCancelled lets the download stop once this
     * retriever is cancelled.
     */
    private RangeProgressListener progressListener = new RangeProgressListener() {
        public void setProgress(long position, long contentLength) {
            currentCount = position;
            reportStatus();
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void finished() {
        }
    };

    /**
     * Holds the ids of the current search page or the supplied list; batches are removed from the
     * front.
     */
    private List pendingIds = new ArrayList();
    /**
     * Counts documents that createDocument promised to deliver later; it is guarded by lock, and
     * awaitFetches waits for it to reach zero.
     */
    private int pendingDocuments = 0;
    private final Object lock = new Object();

    /**
     * The decrement runs even after cancellation, so awaitFetches is not left waiting on documents
     * that were discarded.
     */
    private JDomDocumentRetriever$DelayedDocumentListener documentListener = new JDomDocumentRetriever$DelayedDocumentListener() {
        public void documentReady(PluginDocument document) {
            if (!cancelled) {
                addDocument(document);
            }
            synchronized (lock) {
                pendingDocuments--;
            }
        }
    };

    /**
     * Count and Id tags match case-insensitively, but document elements must equal elementName
     * exactly. Other elements are ignored.
     */
    private JDomRetrieverSaxHandler$ElementHandler elementHandler = new JDomRetrieverSaxHandler$ElementHandler() {
        public void handle(Element element) {
			String tag = element.getName();
			Logs.debug("handle element ="+tag);
			if (tag.equalsIgnoreCase("count")) {
				try {
					// Only the first positive count is kept, so later pages and a count already
					// set from setPendingIds are not overwritten. Non-numeric text leaves the old
					// value.
					if (totalCount <= 0) {
						totalCount = Integer.parseInt(element.getTextTrim());
						reportStatus();
					}
				} catch (NumberFormatException ex) {
					// do nothing
				}
				Logs.debug("found " + totalCount);
			} else if (tag.equalsIgnoreCase("Id")) {
				String id = element.getText();
				pendingIds.add(id);
			} else if (tag.equals(elementName)) {
				try {
					handleElement(element);
				} catch (IOException e) {
					fetchIOException = e;
				} catch (DocumentRetrieverException e) {
					fetchException = e;
				}
			}
		}
	};

    private static volatile long idCounter = 0;
    private static volatile int sequenceNumber = 0;

    private JDomDocumentRetrieverFetch[] fetchers;

    // set these to use arrays of start and end positions instead
    // of downloading whole sequences.
    public List startIndexes = null;
    /**
     * In id mode these lists are consumed in step with the ids, one start/end pair per id, so they
     * must be at least as long as the id list.
     */
    public List endIndexes = null;


    public int getMaxSequence() {
        return maxSequence;
    }

    public void setMaxSequence(int maxSequence) {
        this.maxSequence = maxSequence;
    }

    /**
     * If the search text begins with an integer and a space, such as "500 insulin", maxSequence
     * becomes 500 and the query searches "insulin". The wrapper keeps the original extended
     * options. If the leading token is not an integer, parseInt throws and the original query is
     * kept. Null names are rejected unless elementNameOptional is set.
     */
    public JDomDocumentRetriever(Query searchQuery, String database, final String returnType, String dataSetName, String elementName, boolean fetchByIds, boolean useSummary, boolean elementNameOptional) {
        Query query = searchQuery;
        if (searchQuery instanceof BasicSearchQuery) {
            final String searchText = ((BasicSearchQuery) searchQuery).getSearchText().trim();
            // Text without a space, such as "insulin", skips the prefix parsing entirely.
            int pos = searchText.indexOf(" ");
            if (pos >= 0 && pos < searchText.length()) {
                try {

                    maxSequence = Integer.parseInt(searchText.substring(0, pos));
                    final String remainingText = searchText.substring(pos).trim();
                    query = new BasicSearchQuery() {

                        public String getSearchText() {
                            return remainingText;
                        }

                        // The wrapper lives only inside this retriever, so XML round-tripping is
                        // deliberately unsupported.
                        public Element toXML() {
                            assert false;
                            return null;
                        }

                        public void fromXML(Element element) {
                            assert false;
                        }

                        public Object getExtendedOptionValue(String s) {
                            return searchQuery.getExtendedOptionValue(s);
                        }

                        public boolean isBrowse() {
                            return false;
                        }
                    };
                }
                catch (Exception ex) {
                    //assume not a max sequence
                }
            }
        }

        this.searchQuery = query;
        this.database = database;
        this.dataSetName = dataSetName;
        this.elementName = elementName;
        this.returnType = returnType;
        this.fetchByIds = fetchByIds;
        // Id-based fetching reports estimated rather than exact progress.
        this.progressEstimated = fetchByIds;
        this.useSummary = useSummary;
        this.elementNameOptional = elementNameOptional;
        if (!elementNameOptional) {
            if (elementName == null) {
                throw new IllegalArgumentException("elementName can not be null");
            }
            if (dataSetName == null) {
                throw new IllegalArgumentException("setName can not be null");
            }
        }
    }

    /**
     * In estimated mode a totalCount of 40 and a progressRatio of 2.5 give 100. An unknown count
     * or ratio gives -1. Otherwise the raw totalCount is returned, which is also -1 until known.
     */
    private long getEstimatedTotal() {
        if (progressEstimated) {
            if (totalCount <= 0 || progressRatio <= 0) {
                return -1;
            }
            return Math.round(totalCount * progressRatio);
        } else {
            return totalCount;
        }
    }

    /**
     * A true answer from setStatus marks the retrieval cancelled, which the loop, the handlers and
     * the listener all check.
     */
    public void reportStatus() {
        long count = getCompletedCount();
        if (callback.setStatus(null, getEstimatedTotal(), progressEstimated, -1, count, -1)) {
            cancelled = true;
        }
    }

    /**
     * Adds search-page positions to the byte totals of every fetcher.
     */
    public long getCompletedCount() {
        return completedOffset + currentCount + getFetchedCount();
    }

    private long getFetchedCount() {
        long total = 0;
        for (JDomDocumentRetrieverFetch fetch : fetchers) {
            total += fetch.getTotalBytes();
        }
        return total;
    }


    /**
     * Switching to id mode: a null searchQuery makes retrieveDocuments skip esearch, and
     * totalCount becomes the list size used by the retry check.
     */
    public void setPendingIds(List ids) {
        pendingIds.clear();
        pendingIds.addAll(ids);
        totalCount = pendingIds.size();
        searchQuery = null;
    }

    // waits until all delayed documents have been delivered or a fetch error was recorded
    private void awaitFetches() {
        // Polls every 100 ms. It returns once nothing is pending or on interrupt, and it also
        // stops after a sleep if an error has been recorded.
        do {
            synchronized (lock) {
                if (pendingDocuments == 0) {
                    return;
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        } while (fetchIOException == null && fetchException == null);
    }


    /**
     * A true result from callback.add means the consumer aborted; the URN is still recorded first
     * for the retry bookkeeping.
     */
    private void addDocument(PluginDocument document) {
        if (!fetchByIds) {
            documentsSkipped++;
        } else {
            documentsAdded++;
        }
        boolean aborted = callback.add(document, getDocumentAttributes(document));
        retrievedIds.add(document.getURN().element);
        if (aborted) {
            cancelled = true;
        }
        reportStatus();
    }


    public void cancel() {
        cancelled = true;
        for (JDomDocumentRetrieverFetch f : fetchers) {
            f.cancel();
        }
    }

    /**
     * A null from createDocument means the document will arrive later through documentListener, so
     * it is counted as pending instead.
     */
    public void processElement(Element element) throws IOException, DocumentRetrieverException {
        PluginDocument document = createDocument(element, documentListener);
        if (document != null) {
            addDocument(document);
        } else {
            synchronized (lock) {
                pendingDocuments++;
            }
        }
    }

    /**
     * Elements arriving after cancellation are dropped. The element is serialised only when debug
     * logging is on.
     */
    private void handleElement(Element element) throws IOException, DocumentRetrieverException {
        if (cancelled) {
            return;
        }
		if(Logs.isDebugEnabled())
			Logs.debug("element:"+new XMLOutputter().outputString(element));
        processElement(element);
	}

    /**
     * Every element parsed from the response goes through elementHandler.
     */
    public void fetchDocuments(String requestAddress, List requiredNodes, RangeProgressListener progressListener) throws IOException, JDOMException {
        Logs.debug("request address ="+requestAddress);
		NCBIProperties.retriever.retrieve(requestAddress, requiredNodes, elementHandler, progressListener);
	}



    /**
     * Clearing first makes each page's Id elements replace the previous page's ids. isSummary true
     * selects esearch.fcgi and omits rettype. Afterwards the page's position moves into
     * completedOffset, so progress keeps growing across pages.
     */
    private void searchPage(String requestAddress, int startIndex, int batchSize) throws IOException, JDOMException {
        pendingIds.clear();
        requestAddress = buildQueryUrl("term=" + requestAddress + "&retstart=" + startIndex + "&retmax=" + batchSize, true, -1, -1);
        Logs.info("Search: "+requestAddress);
        List requiredNodes = new ArrayList();
        requiredNodes.add("eSearchResult/Count");
        requiredNodes.add("eSearchResult/IdList/Id");
        fetchDocuments(requestAddress, requiredNodes, progressListener);
        completedOffset += currentCount;
        currentCount = 0;
    }

    /**
     * -1 for both indexes leaves seq_start and seq_stop out of the URL, so whole sequences are
     * fetched.
     */
    public DatabaseService.RetrieveStatus retrieve(RetrieveCallback callback, URN[] expandSelection) throws DocumentRetrieverException {
        return retrieveDocuments(callback, expandSelection, -1, -1);
    }

    public DatabaseService.RetrieveStatus retrieveDocuments(RetrieveCallback callback, URN[] expandSelection, int startIndex, int endIndex) throws DocumentRetrieverException {

        // Cancelling the search in the callback cancels this retriever and all its fetchers.
        callback.addSearchCancelledListener(new SimpleListener() {
            public void objectChanged() {
                cancel();
            }
        });

        // Fetchers are created here, so cancel and the progress methods only work once retrieval
        // has started.
        int numFetchers = fetchByIds ? 10 : 3;
        fetchers = new JDomDocumentRetrieverFetch[numFetchers];
        for (int i = 0; i < numFetchers; i++) {
            fetchers[i] = new JDomDocumentRetrieverFetch(this);
        }


        this.callback = callback;

        String queryString = null;
        if (searchQuery != null) {
            queryString = NCBIQuery.buildQueryString(searchQuery);
        }

        int offset = 0;
        completedOffset = 0;
        currentCount = 0;
        reportStatus();

        // Id mode uses one id per batch. Search mode starts at 100 and doubles up to 400, giving
        // page sizes 100, 200, 400, 400 at offsets 0, 100, 300 and 700.
        int maxBatchSize = (fetchByIds) ? 1 : 400;
        int batchSize = Math.min(100, maxBatchSize);
        try {
            while (!cancelled) {
                if (searchQuery != null) {
                    //If we are fetching search results from NCBI
                    Logs.debug("requesting block from " + offset);
                    searchPage(queryString, offset, batchSize);
                } else {
                    //If we were given a list of IDs
                    assert pendingIds.size() > 0;
                }

                // A page shorter than requested means the results are exhausted. This is measured
                // before the selected URNs are removed, so those removals cannot end paging early.
                boolean onLastBatch = pendingIds.size() < batchSize;

                // Also ends id mode once the supplied list has run out.
                if (pendingIds.size() == 0) {
                    // there were no results from the search
                    break;
                }

                // if the user selected a document we should not re-download it
                if (expandSelection != null) {
                    // Documents the user already has are not downloaded again.
                    for (URN selectedUrn : expandSelection) {
                        pendingIds.remove(selectedUrn.element);
                    }
                }
                //Build an array of the IDs we are going to want to grab somehow
                String[] ids;
                // With per-id ranges, ids are fetched one at a time, and the popped start/end pair
                // replaces the method's indexes for this batch and later ones.
                if (fetchByIds && searchQuery == null && startIndexes != null) {
                    ids = new String[]{(String) pendingIds.remove(0)};
                    // assume that if there are no pending ids then this is the last batch
                    if (pendingIds.size() == 0) {
                        onLastBatch = true;
                    }

                    startIndex = ((Integer) startIndexes.remove(0)).intValue();
                    endIndex = ((Integer) endIndexes.remove(0)).intValue();
                } else {
                    // In search mode a page is usually no larger than batchSize, so it is copied
                    // whole; the next searchPage clears it.
                    if (pendingIds.size() > batchSize) {
                        ids = new String[batchSize];
                        for (int i = 0; i < batchSize; i++) {
                            ids[i] = (String) pendingIds.remove(0);
                        }
                    } else {
                        ids = (String[]) pendingIds.toArray(new String[0]);
                    }
                }
                if (ids.length != 0) {
                    Logs.debug("downloading " + ids.length);

                    // wait until a fetch thread is ready for use.
                    //   these threads run in parallel making individual requests
                    //   to the server and parsing documents
                    Logs.debug("after waiting for fetch thread");
                    // Blocks until some fetcher is free to take the batch.
                    fetchBatch(ids, startIndex, endIndex);
                    Logs.debug("created fetch thread");
                }

                if (onLastBatch) {
                    // if it looks like this was the last batch then we break out of the loop
                    // and assume we are done here.
                    break;
                }

                if (ids.length != 0) {
                    try {
                        // The two-second pause between search pages applies only to non-estimated
                        // search mode, spacing successive requests to the server.
                        if (!fetchByIds && !progressEstimated) Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        // do nothing
                    }
                }

                // now increase the offset size for the next search request
                offset += batchSize;
                batchSize = Math.min(2 * batchSize, maxBatchSize);
            }

            // Joining every fetcher first means SUCCESS is returned only when all of them finished
            // without error; delayed documents are then awaited.
            checkFetchErrors();
            awaitFetches();
            return DatabaseService.RetrieveStatus.SUCCESS;
        } catch (IOException e) {
            // Drains the fetchers and delayed documents, ignoring further errors, before deciding
            // whether to retry.
            finishRetrieval();
            if (searchQuery == null) {
                // we were given a list of ids;
                // if this happened repeatedly then we should give up.
                if (retrievedIds.size() == totalCount - pendingIds.size()) {
                    retryCount++;
                    if (retryCount >= 3) {
                        if (!cancelled) {
                            throw new DocumentRetrieverException(e, "Failed to connect to NCBI server", true);
                        }
                    }
                } else {
                    retryCount = 0;
                }
                // try again with a retriever that will download the
                // ids that we did not manage to get
                List trouble = new ArrayList();
                trouble.addAll(pendingIds);
                trouble.removeAll(retrievedIds);
                // The retry retriever delegates createDocument to this instance, so the subclass's
                // document building is reused; it also inherits retryCount and maxSequence.
                JDomDocumentRetriever retriever = new JDomDocumentRetriever(null, database, returnType, dataSetName, elementName,
                        fetchByIds, useSummary, elementNameOptional) {
                    @Override
                    public PluginDocument createDocument(Element element, JDomDocumentRetriever$DelayedDocumentListener documentListener) throws IOException, DocumentRetrieverException {
                        return JDomDocumentRetriever.this.createDocument(element, documentListener);
                    }
                };
                retriever.retryCount = this.retryCount;
                retriever.setPendingIds(trouble);
                if (maxSequence != -1) {
                    retriever.setMaxSequence(maxSequence);
                }
                if (!cancelled) {
                    retriever.retrieveDocuments(callback, expandSelection, startIndex, endIndex);
                }
            } else {
                if (!cancelled) {
                    throw new DocumentRetrieverException(e, "Failed to connect to NCBI server", true);
                }
            }
        } catch (JDOMException e) {
            finishRetrieval();
            // Parse errors are never retried; they are rethrown unless the retrieval was
            // cancelled.
            if (!cancelled) {
                e.printStackTrace();
                throw new DocumentRetrieverException(e, "Failed to parse document from XML", false);
            }
        }
        return DatabaseService.RetrieveStatus.FAILED;
    }

    private void finishRetrieval() {
        try {
            checkFetchErrors();
        } catch (IOException e) {

        } catch (JDOMException e) {

        } catch (DocumentRetrieverException e) {


        }
        awaitFetches();
    }

    /**
     * Errors already stored by elementHandler are thrown before any join. Joins then record errors
     * from every fetcher, with a later error of one kind replacing an earlier one. They are thrown
     * in the order IO, JDOM, then DocumentRetriever.
     */
    private void checkFetchErrors() throws IOException, JDOMException, DocumentRetrieverException {
        if (fetchIOException != null) {
            throw fetchIOException;
        }
        if (fetchException != null) {
            throw fetchException;
        }
        JDOMException fetchJDOMException = null;
        for (JDomDocumentRetrieverFetch fetch : fetchers) {
            try {
                fetch.join();
            }
            catch (IOException e) {
                fetchIOException = e;
            } catch (JDOMException e) {
                fetchJDOMException = e;
            } catch (DocumentRetrieverException e) {
                fetchException = e;
            }
        }
        if (fetchIOException != null) {
            throw fetchIOException;
        }
        if (fetchJDOMException != null) {
            throw fetchJDOMException;
        }
        if (fetchException != null) {
            throw fetchException;
        }
    }

    /**
     * The first fetcher whose poll() returns true gets the batch; when none is free it sleeps 100
     * ms and scans again, with no timeout.
     */
    private void fetchBatch(String[] ids, int startIndex, int endIndex) throws IOException, JDOMException, DocumentRetrieverException {
        while (true) {
            for (JDomDocumentRetrieverFetch fetch : fetchers) {
                if (fetch.poll()) {
                    fetch.start(ids, startIndex, endIndex);
                    return;
                }
            }
            Utils.sleep(100);
        }
    }

    public String buildQueryUrl(String address, boolean isSummary, int startIndex, int endIndex) {
        return buildUrl(address, isSummary, "xml", startIndex, endIndex);
    }

    /**
     * With database "protein", returnType "gb" and both flags false, the result is base +
     * efetch.fcgi + parameters + "&db=protein&retmode=xml&" + address + "&rettype=gb". If
     * maxSequence is 500 it adds "&seq_start=1&seq_stop=500" and ignores the indexes; otherwise
     * each index is appended only when it is at least 0.
     */
    private String buildUrl(String address, boolean isSummary, String mode, int startIndex, int endIndex) {
        String query = ("db=" + database + "&retmode=" + mode + "&" + address);
        if (returnType != null && !isSummary) {
            query += "&rettype=" + returnType;
        }
        // isSummary selects esearch; otherwise useSummary chooses between esummary and efetch.
        String id = isSummary ? "entrez/eutils/esearch.fcgi" : (useSummary ? "entrez/eutils/esummary.fcgi" : "entrez/eutils/efetch.fcgi");

        String queryURL = NCBIProperties.getBaseUrl() + id + NCBIProperties.getUrlParameters() + "&" + query;
        if (maxSequence > 0) {
            queryURL += "&seq_start=1&seq_stop=" + maxSequence;
        } else {
            if (startIndex >= 0) {
                queryURL += "&seq_start=" + startIndex;
            }

            if (endIndex >= 0) {
                queryURL += "&seq_stop=" + endIndex;
            }
        }
        return queryURL;
    }

    /**
     * Forces id-by-id fetching but leaves progressEstimated as the constructor set it.
     */
    public void setIndexLists(List startIndexes, List endIndexes) {
        this.fetchByIds = true;
        this.startIndexes = startIndexes;
        this.endIndexes = endIndexes;
    }

    /**
     * Implementations return the document or return null and later call documentReady exactly
     * once, so pendingDocuments returns to zero.
     */
    public abstract PluginDocument createDocument(Element element, JDomDocumentRetriever$DelayedDocumentListener documentListener) throws IOException, DocumentRetrieverException;

    /**
     * Subclasses may supply attributes that are passed to callback.add; the default is null.
     */
    public Map getDocumentAttributes(PluginDocument document) {
        return null;
    }

    /**
     * Subclass hook that returns null by default.
     */
    public URL getDocumentUrl(String id) {
        return null;
    }

}
