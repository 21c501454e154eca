/*
 * Turns a user's search into UniProt REST requests and streams the matching entries into a
 * retrieval callback. retrieve first builds an encoded query string from a basic, single-term or
 * compound query. A ResultPageIterator then runs the search, collecting accession ids one page at
 * a time by following each response's Link header. retrieveInBatches drains that iterator into
 * batches of accessions and hands them to three Fetcher objects, whose callback downloads full
 * entries for a batch and imports them as documents. The cancelled flag and the byte counters are
 * shared by the batching loop and all fetchers, and one retriever runs one batched retrieval at a
 * time.
 */
package com.nordedex.plugins.uniprot;

import com.nordedex.fileimportexport.DocumentStreamImporter;
import com.nordedex.geneious.common.config.RemoteConfig;
import com.nordedex.geneious.common.privateapi.ImportState;
import com.nordedex.geneious.plugins.ProgressInputStream;
import com.nordedex.geneious.plugins.ProgressTracker;
import com.nordedex.geneious.privateApi.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

public class UniProtDocumentRetriever {


    /**
     * Sent as the "size" parameter with both the id search and each accession batch request.
     */
    final int pageSize = 500;
    /**
     * Reset at the start of each batched retrieval. It is set by flushPending, or by finish when
     * the callback asks to stop, and read by the batching loop and by the importer's cancel check.
     */
    boolean cancelled = false;
    /**
     * Bytes reported through reportProgress, added to the fetchers' own counts when status is
     * sent; updated under the callback's lock.
     */
    long bytesDownloaded;
    private Query query;
    /**
     * Non-null only while retrieveInBatches runs; the assert there relies on its finally block
     * resetting it.
     */
    private RetrieveCallback callback = null;

    public UniProtDocumentRetriever(Query query) {
        this.query = query;
    }

    /**
     * Builds UniProt query syntax for one field term: first a value part from the value's type and
     * condition, then the field code decides where that part goes. Only the first value is read,
     * plus the second for IN_RANGE.
     */
    private String buildTermQuery(AdvancedSearchQueryTerm term) throws DatabaseServiceException {
        Object[] values = term.getValues();
        Object value = values[0];
        Condition condition = term.getCondition();
        String rangeExpression = "";
        // Open ends are "*" at the start and today at the end, so DATE_BEFORE_OR_ON gives "[* TO
        // d]" and DATE_AFTER_OR_ON gives "[d TO today]", each date in yyyy-MM-dd form.
        if(value instanceof Date) {
            String startDate = "*";
            String endDate = formatDate(new Date());
            switch(condition) {
                case IN_RANGE:
                    startDate = formatDate((Date)value);
                    endDate = formatDate((Date)values[1]);
                    break;
                case DATE_BEFORE_OR_ON:
                    endDate = formatDate((Date)value);
                    break;
                case DATE_AFTER_OR_ON:
                    startDate = formatDate((Date)value);
                    break;
            }
            rangeExpression = "[" + startDate + " TO " + endDate + "]";
        }
        else if(value instanceof String) {
            String strValue = (String)value;
            rangeExpression = strValue;
            // Empty or blank text is used unchanged; CONTAINS on "kinase" becomes "(kinase OR
            // kinase*)", matching the word itself or any word starting with it.
            if ( !strValue.trim().isEmpty()) {
                switch (condition) {
                    case EQUAL:
                        rangeExpression = strValue;
                        break;
                    case CONTAINS:
                        rangeExpression = "("+ strValue + " OR " + strValue + "*)";
                        break;
                }
            }
        }
        else if(value instanceof Number) {
            // For 50, GREATER_THAN_OR_EQUAL_TO gives "[50 TO *]" and LESS_THAN_OR_EQUAL_TO gives
            // "[* TO 50]"; IN_RANGE takes its upper bound from the second value.
            switch(condition) {
                case IN_RANGE:
                    rangeExpression = "[" + value + " TO " + values[1].toString() + "]";
                    break;
                case EQUAL:
                    rangeExpression = value.toString();
                    break;
                case GREATER_THAN_OR_EQUAL_TO:
                    rangeExpression = "[" + value + " TO *]";
                    break;
                case LESS_THAN_OR_EQUAL_TO:
                    rangeExpression = "[* TO " + value + "]";
                    break;
                default:
                    assert false : "bug:";
            }
        }
        else {
            assert false : "bug";
        }

        String fieldCode = term.getField().getCode();
        // The code "all" searches every field, so the value part is sent alone.
        if("all".equals(fieldCode)){
            return rangeExpression;
        }
        // A "?" in the code marks where the value goes, with "*" for an empty value; if the result
        // has an opening parenthesis a closing one is appended, so code "x:(?" with value 7 gives
        // "x:(7)".
        if (fieldCode.contains("?")){
            String resolved = fieldCode.replace("?", rangeExpression.isEmpty() ? "*" : rangeExpression);
            if(resolved.contains("(")) {
                resolved += ")";
            }
            return resolved;
        }
        // A code that opens a parenthesis without a "?" gets the value appended and the
        // parenthesis closed.
        if(fieldCode.contains("(")) {
            return fieldCode + rangeExpression + ")";
        }
        // Codes containing "!" are sent as fixed text with the marker removed, and the value is
        // ignored.
        if(fieldCode.contains("!")) {
            return fieldCode.replace("!", "");
        }
        // Only the plain "code:value" form needs a value; the forms above accept an empty one.
        if (rangeExpression.isEmpty()){
            throw new DatabaseServiceException("Search-text should not be left empty for the Field: <b>" + term.getField().getName() + "</b>", false);
        }
        return fieldCode + ":" + rangeExpression;
    }

    private String formatDate(Date date) {
        synchronized (UniProtConfig.DATE_FORMAT) {
            return UniProtConfig.DATE_FORMAT.format(date);
        }
    }

    /**
     * Produces the text placed into the remote query template. A basic search is URL-encoded
     * whole, field terms are built and then encoded by encodeFieldValue, and compound children are
     * joined with " OR " or " AND " after the operator. Spaces left by the joining operators
     * become "+", as in "(length:%5B50+TO+*%5D)+AND+(...)".
     */
    protected String buildQueryString() throws DatabaseServiceException {
        String queryString = null;
        if(query instanceof BasicSearchQuery) {
            queryString = urlEncode(((BasicSearchQuery)query).getSearchText());
        }
        else if(query instanceof AdvancedSearchQueryTerm) {
            queryString = encodeFieldValue(buildTermQuery((AdvancedSearchQueryTerm) query));
        }
        else {
            // Any query other than the two types above is cast to a compound of advanced terms; a
            // different type throws ClassCastException here.
            CompoundSearchQuery compound = (CompoundSearchQuery)query;
            String op = compound.getOperator() == CompoundSearchQuery.Operator.OR ? " OR " : " AND ";
            for(AdvancedSearchQueryTerm term : (List<AdvancedSearchQueryTerm>) (List) compound.getChildren()) {
                String termRange = encodeFieldValue(buildTermQuery(term));
                if(queryString == null) {
                    queryString = termRange;
                }
                else {
                    queryString += op + termRange;
                }
            }
        }
        // A compound with no children leaves the string null, which becomes an empty query.
        if (queryString == null) {
            return "";
        }
        return queryString.replace(" ", URLEncoder.encode(" ", StandardCharsets.UTF_8));
    }

    /**
     * a query can look like this: organism_id:(9913)
     * only the value after : must be url encoded
     * @param query sub-query part
     * @return url encoded
     */
    private String encodeFieldValue(String query) {
        // "length:[50 TO *]" gives "(length:%5B50+TO+*%5D)"; text without a colon, such as an
        // "all" term, is returned unencoded and without parentheses.
        String[] split = query.split(":");
        if(split.length == 1) {
            return split[0];
        }

        String fieldName = split[0];
        String value = String.join("", Arrays.copyOfRange(split, 1, split.length));
        String result = fieldName + ":" + urlEncode(value);
        //put the query in parentheses so it acts as a single sub-query of a compound one
        return "(" + result + ")";
    }

    private String urlEncode(String query) {
        return URLEncoder.encode(query, StandardCharsets.UTF_8);
    }

    /**
     * Every 100 ms this gives each idle fetcher up to 100 accessions, until the iterator is empty
     * or cancelled is set. synchronized(this) keeps to one batched retrieval per instance, since
     * callback and cancelled are instance state. An IOException in the loop becomes a
     * DatabaseServiceException. Every fetcher is awaited before the method returns, and a
     * cancelled run ends with DocumentRetrievalCanceledException.
     */
    void retrieveInBatches(final Iterator<String> accessions, final RetrieveCallback callback) throws DatabaseServiceException {
        synchronized (this) {
            final int NUM_THREADS = 3;
            final int NUM_ACCESSIONS_PER_BATCH = 100;
            final Fetcher[] threads = new Fetcher[NUM_THREADS];

            assert this.callback == null;
            this.callback = callback;

            cancelled = false;
            // Passed to every Fetcher: fetchInto downloads one batch, flushPending and finish can
            // raise the cancel flag, and reportProgress adds to the byte total.
            Fetcher.FetchCallback fc = new Fetcher.FetchCallback() {
                @Override
                public void fetchInto(String[] accessions, ProgressTracker progress1) throws IOException {
                    if (accessions.length == 0) {
                        return;
                    }
                    // The batch becomes one encoded accession query, so ids P1 and P2 give
                    // "(accession%3A(P1+OR+P2))", where "%3A" is the encoded colon. The remote
                    // suffix and the page size follow, and the result is formatted into the query
                    // template.
                    StringBuilder sb = new StringBuilder();
                    //add an enclosing parentheses because it is a single query
                    sb.append("(").append("accession%3A").append("(").append(accessions[0]);
                    for (int i = 1; i < accessions.length; i++) {
                        sb.append("+OR+").append(accessions[i]);
                    }
                    sb.append("))");
                    String accessions_string =
                            sb.toString() + RemoteConfig.getInstance().getValue(UniProtConfig.QUERY_SUFFIX_KEY) + "&size=" + pageSize;
                    String url = String.format(RemoteConfig.getInstance().getValue(UniProtConfig.QUERY_KEY), accessions_string);
                    Logs.info("Getting UniProt document from ID: " + url);
                    // Network reads block, so this must run off the AWT event dispatch thread.
                    assert(!EventQueue.isDispatchThread());

                    // Each imported document goes straight to the retrieval callback; the importer
                    // gets null back instead of an annotated document.
                    DocumentFileImporter.ImportCallback ic = new DocumentFileImporter.ImportCallback() {
                        @Override public AnnotatedPluginDocument addDocument(PluginDocument document) {
                            callback.add(document, null);
                            return null;
                        }

                        @Override public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                            callback.add(document, null);
                            return null;
                        }
                    };
                    Reader reader = null;
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        // Wrapping the stream reports download progress to this fetch's tracker.
                        reader = new InputStreamReader(new ProgressInputStream(progress1, connection.getInputStream(), 0L));
                        // The importing state is set only around the import and is cleared in
                        // finally.
                        ImportState.setImporting(true);
                        // The importer polls cancelled, so a cancel can stop an import partway
                        // through a response.
                        DocumentStreamImporter.importDocuments(reader, ic, () -> cancelled);
                    }
                    catch (DocumentImportException e) {
                        Logs.warning("Failed to import document from " + url + ": " + e.getMessage());
                        // Import failures are rethrown as IOException, the only checked exception
                        // fetchInto declares.
                        throw new IOException(e.getMessage(), e);
                    } finally {
                        ImportState.setImporting(false);
                        if(reader != null){
                            reader.close();
                        }
                    }
                }

                @Override
                public void flushPending() {
                    cancelled = true;
                }

                @Override
                public boolean hasMore() {
                    return cancelled;
                }

                @Override
                public void finish() {
                    // Status is sent under the callback's lock, which reportProgress also holds,
                    // so the byte total is read consistently; a true return from setStatus counts
                    // as a cancel.
                    synchronized (callback) {
                        long totalBytesDone = 0;
                        for (Fetcher thread : threads) {
                            totalBytesDone += thread.getBytesDone();
                        }
                        totalBytesDone += bytesDownloaded;
                        if (callback.setStatus(null, -1, true, -1, totalBytesDone, -1)) {
                            cancelled = true;
                        }
                    }
                }

                @Override
                public void reportProgress(long bytesDone) {
                    synchronized (callback) {
                        bytesDownloaded += bytesDone;
                    }
                }
            };

            for (int i = 0; i < threads.length; i++) {
                threads[i] = new Fetcher(fc);
            }

            try {
                while (!cancelled && accessions.hasNext()) {
                    for (Fetcher fetchingThread : threads) {
                        // Only idle fetchers get a new batch; a busy one is skipped until a later
                        // pass.
                        if (fetchingThread.isComplete()) {
                            List<String> batchList = new ArrayList<String>();
                            // Draws at most 100 ids, so the last batch can be smaller.
                            while (accessions.hasNext() && batchList.size() < NUM_ACCESSIONS_PER_BATCH) {
                                batchList.add(accessions.next());
                            }
                            fetchingThread.startFetch(batchList.toArray(new String[0]));
                        }
                    }
                    ThreadUtilities.sleep(100);
                }
            }
            catch (IOException e) {
                throw new DatabaseServiceException(e, e.getMessage(), true);
            }
            finally {
                // Waiting lets running downloads finish or see the cancel flag before callback is
                // cleared; a failure while waiting is only logged, so it cannot replace an
                // exception already being thrown.
                for (Fetcher fetchingThread : threads) {
                    try {
                        fetchingThread.awaitCompletion();
                    }
                    catch (Exception ignored) {
                        Logs.warning(ignored.getMessage());
                        ignored.printStackTrace();
                    }
                }
                // Cleared so the next call's assertion that no retrieval is active holds.
                this.callback = null;
            }

            if (cancelled) {
                throw new DocumentRetrievalCanceledException();
            }
        }
    }

    /**
     * latestVersionUrns lists documents already held, whose ids are filtered from the ids fetched
     * when the iterator is built. A cancel at the first status stops before any network request.
     */
    public void retrieve(RetrieveCallback callback, URN[] latestVersionUrns) throws DatabaseServiceException {
        String query = buildQueryString();
        if(callback.setStatus("Checking for documents", -1, false, -1, -1, -1)) {
            throw new DocumentRetrievalCanceledException();
        }

        retrieveInBatches(new ResultPageIterator(query, latestVersionUrns), callback);
    }

    /**
     * Yields accession ids one at a time, loading the next page only when the queued ids run out;
     * the constructor fetches the first page, so query errors surface from retrieve before any
     * batch starts.
     */
    private class ResultPageIterator implements Iterator {
        final Set<String> excludedIds;
        final Queue<String> pendingIds;
        /**
         * URL from the latest response's Link header; null when that response had none, which ends
         * iteration once the queue is empty.
         */
        String nextPageUrl;

        public ResultPageIterator(String queryString, URN[] latestVersionUrns) throws DatabaseServiceException {
            if(latestVersionUrns == null) {
                excludedIds = Collections.emptySet();
            }
            else {
                excludedIds = new HashSet<String>();
                // Each URN's element is the accession to skip.
                excludedIds.addAll(Arrays.stream(latestVersionUrns).map(r -> r.element).collect(Collectors.toList()));
            }
            pendingIds = new ArrayDeque<String>();
            List<String> ids = fetchPage(queryString);
            // A matched id is removed from the set, so only its first occurrence is dropped.
            pendingIds.addAll(ids.stream().filter(id -> {
                if(!excludedIds.contains(id)) {
                    return true;
                }
                else {
                    excludedIds.remove(id);
                    return false;
                }
            }).collect(Collectors.toList()));
        }

        @Override
        public boolean hasNext() {
            return !pendingIds.isEmpty() || nextPageUrl != null;
        }

        public String nextId(){
            // The checked exception is wrapped because Iterator methods cannot throw it.
            if(pendingIds.isEmpty() && nextPageUrl != null) {
                try {
                    pendingIds.addAll(fetchLines(nextPageUrl));
                }
                catch (DatabaseServiceException e) {
                    throw new RuntimeException(e);
                }
            }
            return pendingIds.remove();
        }

        private List<String> fetchPage(String queryString) throws DatabaseServiceException {
            // "format=list" asks for plain accessions, one per line, which fetchLines collects.
            String query = String.format(RemoteConfig.getInstance().getValue(UniProtConfig.QUERY_KEY), queryString)
                    + "&size=" + pageSize + "&format=list";

            Logs.fine("--->  " + query);

            return fetchLines(query);
        }

        /**
         * Reads the whole response as one list entry per line, then records the next-page link
         * from the same connection's headers.
         */
        private List<String> fetchLines(String query) throws DatabaseServiceException {
            Logs.info("Searching for: " + query);

            BufferedReader reader = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(query);
                List<String> result = new ArrayList<String>();
                assert (!EventQueue.isDispatchThread());

                Logs.info(query);
                connection = (HttpURLConnection) url.openConnection();
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                try {
                    String line = reader.readLine();
                    while (line != null) {
                        result.add(line);
                        line = reader.readLine();
                    }
                }
                catch (OutOfMemoryError e) {
                    throw new DatabaseServiceException("<html><b>Geneious has run low on memory. There may be an issue with the data being downloaded.</b><br/><br/>Please ensure you have enough free memory (by letting any other memory intensive operations finish, and/or increasing the amount of memory available to Geneious). Then retry the operation.<br/><br/>If the problem still persists, please contact support</b></html>", false);
                }
                readNextLink(connection);
                return result;
            } catch (MalformedURLException e) {
                throw new DatabaseServiceException(e, "Bad URL", false);
            } catch (IOException e) {
                // For HTTP 400 the server's error body is added to the message when it can be
                // read; if reading it fails, the shorter message without the body is thrown.
                if (e.getMessage().contains("HTTP response code: 400")) {
                    try{
                        if(connection != null) {
                            String result = new String(connection.getErrorStream().readAllBytes());
                            throw new DatabaseServiceException("The submitted query is not supported. Query: \n" + query + "\n" + result,
                                    false);
                        }
                    }
                    catch (IOException ioException){
                        //ignore
                    }
                    throw new DatabaseServiceException("The submitted query is not supported. Query: \n" + query, false);
                }
                // Any other I/O failure is reported as a connection failure.
                throw new DatabaseServiceException(e, "Failed to connect to EBI", true);
            } finally {
                GeneralUtilities.attemptClose(reader);
            }
        }

        /**
         * The header has the form "<url>; rel=...": the text before the first ";" is taken and its
         * first and last characters, the angle brackets, dropped. Without the header, nextPageUrl
         * becomes null and paging ends.
         */
        private void readNextLink(HttpURLConnection connection) {
            String linkHeader = connection.getHeaderField("Link");
            if(linkHeader == null) {
                nextPageUrl = null;
                return ;
            }
            //take the first entry of the header, which holds the url of the next page
      String[] entries = linkHeader.split(";");
            String nextEntry = entries[0];
            //url for the next page is enclosed in "<", ">" braces
            nextPageUrl = nextEntry.substring(1, nextEntry.length() - 1);
        }

        @Override public Object next() {
            return nextId();
        }
    }


}
