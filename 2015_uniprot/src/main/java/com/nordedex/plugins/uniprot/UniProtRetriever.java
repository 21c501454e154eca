/*
 * Turns a search query into UniProt search URLs, pages through the matching accessions and hands
 * them in batches to a pool of BatchWorkers for import. retrieveDocuments builds the query with
 * buildQuery; SearchResultIterator fetches the first page at once and follows each response's Link
 * header for later pages, while retrieveAll drains it into idle workers. The cancelled flag and
 * retrievedCount are shared with DocumentImportHandler, which changes them from worker threads.
 */
package com.nordedex.plugins.uniprot;

import com.nordedex.geneious.common.f.b;
import com.nordedex.geneious.privateApi.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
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

public class UniProtRetriever {
    /**
     * Sent as the size parameter on both the accession search and each import request, capping the
     * lines one search page returns.
     */
    final int pageSize = 500;
    /**
     * Reset at the start of retrieveAll and set by the import handler on cancel; the dispatch loop
     * and the import's cancel check both read it.
     */
    boolean cancelled = false;
    long retrievedCount;

    private Query query;
    private RetrieveCallback callback = null;

    public UniProtRetriever(Query query) {
        this.query = query;
    }

    /**
     * Turns one advanced-search term into query syntax: the first value (and the second for
     * ranges) becomes a text, range or date fragment, which the field code then places. An empty
     * value throws only for plain field codes, naming the blank field.
     */
    private String buildTermQuery(AdvancedSearchQueryTerm t) throws DatabaseServiceException {
        Object[] values = t.getValues();
        Object v = values[0];
        Condition c = t.getCondition();

        String query = "";
        if (v instanceof Date) {
            // Missing bounds default to * and today, so DATE_AFTER_OR_ON with date d yields [d TO
            // today], and a condition not listed keeps [* TO today].
            String from = "*";
            String to = formatDate(new Date());
            switch (c) {
                case IN_RANGE:
                    from = formatDate((Date) v);
                    to = formatDate((Date) values[1]);
                    break;
                case DATE_AFTER_OR_ON:
                    from = formatDate((Date) v);
                    break;
                case DATE_BEFORE_OR_ON:
                    to = formatDate((Date) v);
                    break;
            }
            query = "[" + from + " TO " + to + "]";
        } else if (v instanceof String) {
            query = (String) v;
            if (!query.trim().isEmpty()) {
                switch (c) {
                    case EQUAL:
                        query = "" + query;
                        break;
                    case CONTAINS:
                        // CONTAINS matches the word or any word starting with it: kinase becomes
                        // (kinase OR kinase*).
                        query = "(" + query + " OR " + query + "*)";
                        break;
                }
            }
        } else if (v instanceof Number) {
            switch (c) {
                case EQUAL:
                    query = v.toString();
                    break;
                // Ranges include both ends: IN_RANGE with 10 and 20 gives [10 TO 20]; the
                // one-sided cases leave the other end as *.
                case IN_RANGE:
                    query = "[" + v + " TO " + values[1].toString() + "]";
                    break;
                case GREATER_THAN_OR_EQUAL_TO:
                    query = "[" + v + " TO *]";
                    break;
                case LESS_THAN_OR_EQUAL_TO:
                    query = "[* TO " + v + "]";
                    break;
                default:
                    assert false : "bug:";
            }
        } else {
            assert false : "bug";
        }

        // The field code decides placement: all returns the fragment bare; ? is replaced by it (or
        // * when empty), with a closing parenthesis added if an opening one appears; a code with (
        // gets the fragment and ) appended; ! drops the fragment and the mark; anything else gives
        // code:fragment, such as length:[10 TO 20].
        String f = t.getField().getCode();
        if ("all".equals(f)) {
            return query;
        } else if (f.contains("?")) {
            query = f.replace("?", query.isEmpty() ? "*" : query);
            if (query.contains("(")) {
                return query + ")";
            }
            return query;
        } else if (f.contains("(")) {
            return f + query + ")";
        } else if (f.contains("!")) {
            return f.replace("!", "");
        } else {
            if (query.isEmpty()) {
                throw new DatabaseServiceException("Search-text should not be left empty for the Field: <b>" + t.getField().getName() + "</b>", false);
            }
            return f + ":" + query;
        }
    }

    /**
     * The shared formatter is used under its own lock, so calls from different threads never
     * format at the same time.
     */
    private String formatDate(Date date) {
        String s;
        synchronized (UniProtDates.QUERY_DATE_FORMAT) {
            s = UniProtDates.QUERY_DATE_FORMAT.format(date);
        }
        return s;
    }

    /**
     * Basic text is encoded whole; a single term, or each child of a compound, is built and
     * encoded, with children joined by OR or AND from the compound's operator. No children leaves
     * q null and yields an empty string.
     */
    protected String buildQuery() throws DatabaseServiceException {
        String q = null;
        if (query instanceof BasicSearchQuery) {
            q = urlEncode(((BasicSearchQuery) query).getSearchText());
        } else if (query instanceof AdvancedSearchQueryTerm) {
            q = encodeTerm(buildTermQuery((AdvancedSearchQueryTerm) query));
        } else {
            CompoundSearchQuery c = (CompoundSearchQuery) query;
            final String joiner = c.getOperator() == CompoundSearchQuery.Operator.OR ? " OR " : " AND ";
            for (AdvancedSearchQueryTerm search : (List<AdvancedSearchQueryTerm>) (List) c.getChildren()) {
                String subQuery = encodeTerm(buildTermQuery(search));
                if (q == null) {
                    q = subQuery;
                } else {
                    q += joiner + subQuery;
                }
            }
        }

        if (q == null) {
            return "";
        }

        // encode the spaces still left between the terms
        return q.replace(" ", URLEncoder.encode(" ", StandardCharsets.UTF_8));
    }

    /**
     * Encodes only what follows the first colon, keeping the field name literal: length:[10 TO 20]
     * becomes (length:%5B10+TO+20%5D). A term without a colon comes back unchanged, and buildQuery
     * encodes its spaces later.
     */
    private String encodeTerm(String term) {
        String[] split = term.split(":");
        if (split.length == 1) {
            return split[0];
        }

        String q = split[0] + ":";
        String r = String.join("", Arrays.copyOfRange(split, 1, split.length));
        return "(" + q + urlEncode(r) + ")";
    }

    private String urlEncode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * This links the retriever with the document importer. It constructs a list of documents that need to be retrieved then passes those documents off to be dealt with in smaller batches.
     * A callback once those batches complete handles the adding of progress / cancelling
     *
     * @param iterator The bits we need to retrieve documents for. Any sort of iterator will do.
     * @param callback The callback you want notifications to go to
     * @throws DatabaseServiceException  If something dire goes wrong
     */
    void retrieveAll(Iterator<String> iterator, RetrieveCallback callback) throws DatabaseServiceException {
        // Locks the instance so one retrieval runs per retriever; the assert below relies on
        // finally clearing the callback.
        synchronized (this) {
            final int batchSize = 100;
            final int nThreads = 3;
            BatchWorker[] batchWorkers = new BatchWorker[nThreads];

            assert this.callback == null;
            this.callback = callback;
            cancelled = false;
            DocumentImportHandler documentImportHandler = new DocumentImportHandler(this, callback, batchWorkers);
            for (int i = 0; i < nThreads; i++) {
                batchWorkers[i] = new BatchWorker(documentImportHandler);
            }

            // Each pass hands at most one batch of up to batchSize accessions to each idle worker,
            // then sleeps 100 ms; the loop stops once the iterator is empty or cancel is seen.
            try {
                while (!cancelled && iterator.hasNext()) {
                    for (BatchWorker worker : batchWorkers) {
                        if (worker.isIdle()) {
                            List<String> batch = new ArrayList<>();
                            while (iterator.hasNext() && batch.size() < batchSize) {
                                batch.add(iterator.next());
                            }
                            worker.submit(batch.toArray(new String[0]));
                        }
                    }
                    ThreadUtilities.sleep(100);
                }
            } catch (IOException e) {
                throw new DatabaseServiceException(e, e.getMessage(), true);
            } finally {
                // Every worker is shut down even after a failure or cancel, and a failing shutdown
                // is only logged so the rest still run; clearing the callback lets the next call
                // pass its assert.
                for (BatchWorker worker : batchWorkers) {
                    try {
                        worker.shutdown();
                    } catch (Exception e) {
                        Logs.warning(e.getMessage());
                        e.printStackTrace();
                    }
                }

                this.callback = null;
            }

            if (cancelled) {
                throw new DocumentRetrievalCanceledException();
            }
        }
    }

    public void retrieveDocuments(RetrieveCallback callback, URN[] selectedDocuments) throws DatabaseServiceException {
        String query = buildQuery();

        // A true return from setStatus means the user cancelled, so the search is never started.
        if (callback.setStatus("Checking for documents", -1, false, -1, -1, -1)) {
            throw new DocumentRetrievalCanceledException();
        }

        retrieveAll(new SearchResultIterator(query, selectedDocuments), callback);
    }

    /**
     * Lists the accessions to import lazily. The constructor runs the first search at once, so a
     * bad query fails before any worker starts; accessions from selectedDocuments found on that
     * page are dropped from the queue and from the requested set, while later pages are queued as
     * returned.
     */
    private class SearchResultIterator implements Iterator {
        final Set<String> requested;
        final Queue<String> pending;
        String nextLink;

        public SearchResultIterator(String query, URN[] selectedDocuments) throws DatabaseServiceException {
            if (selectedDocuments == null) {
                requested = Collections.emptySet();
            } else {
                requested = new HashSet<>();
                requested.addAll(Arrays.stream(selectedDocuments).map(urn -> urn.element).collect(Collectors.toList()));
            }

            pending = new ArrayDeque<>();
            pending.addAll(searchPage(query).stream().filter(s -> {
                boolean needRetrieve = !requested.contains(s);
                if (!needRetrieve) {
                    requested.remove(s);
                }
                return needRetrieve;
            }).collect(Collectors.toList()));
        }

        @Override
        public boolean hasNext() {
            return !pending.isEmpty() || nextLink != null;
        }

        public String nextAccession() {
            // The next page is fetched only when the queue is empty, which also moves nextLink on;
            // the checked exception is wrapped because Iterator methods cannot throw it.
            if (pending.isEmpty() && nextLink != null) {
                try {
                    pending.addAll(fetchLines(nextLink));
                } catch (DatabaseServiceException bug) {
                    throw new RuntimeException(bug);
                }
            }
            return pending.remove();
        }

        private List<String> searchPage(String query) throws DatabaseServiceException {
            // With format=list each response line is taken as one accession.
            String url = String.format(b.i().d("UNIPROT_QUERY_2024"), query) + "&size=" + pageSize;
            url += "&format=list";
            Logs.fine("--->  " + url);
            return fetchLines(url);
        }

        private List<String> fetchLines(String url) throws DatabaseServiceException {
            Logs.info("Searching for: " + url);
            URL u;
            BufferedReader br = null;
            HttpURLConnection connection = null;
            try {
                u = new URL(url);
                List<String> lines = new ArrayList<>();
                assert !EventQueue.isDispatchThread();
                Logs.info(url);
                connection = (HttpURLConnection) u.openConnection();
                br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                try {
                    for (String line = br.readLine(); line != null; line = br.readLine()) {
                        lines.add(line);
                    }
                } catch (OutOfMemoryError e) {
                    throw new DatabaseServiceException("<html><b>Geneious has run low on memory. There may be an issue with the data being downloaded.</b><br/><br/>" +
                            "Please ensure you have enough free memory (by letting any other memory intensive operations finish, and/or increasing the " +
                            "amount of memory available to Geneious). Then retry the operation.<br/><br/>" +
                            "If the problem still persists, please contact support</b></html>", false);
                }
                // Read after the body, so this response's Link header decides whether another page
                // follows.
                updateNextLink(connection);

                return lines;
            } catch (MalformedURLException e) {
                throw new DatabaseServiceException(e, "Bad URL", false);
            } catch (IOException e) {
                // A 400 means the query was rejected; its error body is added when readable. The
                // DatabaseServiceException thrown inside is not an IOException, so the inner catch
                // only absorbs a failure to read the body.
                if (e.getMessage().contains("HTTP response code: 400")) {
                    try {
                        if (connection != null) {
                            String cause = new String(connection.getErrorStream().readAllBytes());
                            throw new DatabaseServiceException("The submitted query is not supported. Query: \n" + url + "\n" + cause, false);
                        }
                    } catch (IOException bug) {
                    }
                    throw new DatabaseServiceException("The submitted query is not supported. Query: \n" + url, false);
                }
                throw new DatabaseServiceException(e, "Failed to connect to EBI", true);
            } finally {
                GeneralUtilities.attemptClose(br);
            }
        }


        /**
         * For a header like <U>; rel="next", the text before the first ; is <U>, and dropping its
         * first and last characters leaves U. No Link header ends paging.
         */
        private void updateNextLink(HttpURLConnection connection) {
            String links = connection.getHeaderField("Link");
            if (links == null) {
                nextLink = null;
                return;
            }

            String link = links.split(";")[0];
            nextLink = link.substring(1, link.length() - 1);
        }


        @Override
        public Object next() {
            return nextAccession();
        }
    }
}
