/*
 * Retrieves documents by sending one search URL per fetch request, built from the term, database,
 * record limit and HTTPS flag, and letting XmlFetcher.Handler.DEFAULT download and handle the XML.
 * XmlFetchTask runs each request. It registers the request's excluded ids and fetches, turning any
 * failure into a DatabaseServiceException kept for rethrowError, and always finishes with
 * fetchAll. fetchAll matches the requested ids against the documents that arrived, records which
 * document answered which id, and reports ids that nothing matched.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.plugins.ProgressHandler;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.plugins.ncbi.DocumentFieldLookup;
import com.nordedex.plugins.ncbi.blast.ncbiblast.retrieval.RetrievalStep;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.jdom.JDOMException;

public abstract class XmlDocumentRetriever extends DocumentRetriever {
    private final String database;
    /**
     * Record limit passed to SearchUrlBuilder; the shorter constructor passes -1.
     */
    private final long maxRecords;
    private final String term;
    private final boolean useHttps;

    /**
     * Checked by fetchXml after each fetch returns; an I/O error is thrown before a service error.
     */
    protected IOException ioError = null;
    protected DatabaseServiceException serviceError = null;

    protected XmlDocumentRetriever(RetrieveCallback callback, String term, boolean useHttps, String database, long maxRecords) {
        super(callback);
        this.maxRecords = maxRecords;
        this.database = database;
        this.term = term;
        this.useHttps = useHttps;
    }

    protected XmlDocumentRetriever(RetrieveCallback callback, String term, boolean useHttps, String database) {
        this(callback, term, useHttps, database, -1);
    }

    protected String buildUrl(FetchRequest request) {
        return new SearchUrlBuilder(useHttps, term, database, "xml").build(maxRecords, request);
    }

    protected void fetchXml(String address, ProgressHandler progress, RetrievalStep step) throws IOException, JDOMException, DatabaseServiceException {
        Logs.fine("request address =" + address);

        XmlFetcher.Handler.DEFAULT.fetch(address, progress, step);

        if (ioError != null) {
            throw ioError;
        }
        if (serviceError != null) {
            throw serviceError;
        }
    }

    protected XmlFetchTask newTask() {
        return new XmlFetchTask(this);
    }

    /**
     * Test switch shared by all tasks: the next runFetch throws IOException once, which becomes a
     * DatabaseServiceException, and fetchAll still runs.
     */
    static AtomicBoolean failNextFetchFlag = new AtomicBoolean(false);

    public static void failNextFetchForTesting() {
        failNextFetchFlag.set(true);
    }

    @Override
    protected FetchTask createTask() {
        return newTask();
    }

    protected static class XmlFetchTask extends FetchTask {
        /**
         * Separate from the retriever's serviceError field of the same name; holds this task's
         * failure.
         */
        private DatabaseServiceException serviceError;

        public XmlFetchTask(XmlDocumentRetriever donorPlugin) {
            super(donorPlugin.progress, donorPlugin);
        }

        @Override
        public void rethrowError() throws DatabaseServiceException {
            // Throws the stored error once and clears it, so a second call after the same run does
            // not throw again.
            super.rethrowError();
            if (serviceError != null) {
                DatabaseServiceException error = serviceError;
                serviceError = null;
                throw error;
            }
        }

        @Override
        protected void runFetch(FetchRequest request, RetrievalStep step) {
            try {
                if (failNextFetchFlag.getAndSet(false)) {
                    Logs.info("Interrupting this thread (throwing IOException) for testing purposes...");
                    throw new IOException("testing");
                } else {
                    // The request's excluded ids join the retriever's exclusion set before the
                    // download starts.
                    retriever.addExcludedIds(request.getIdsToExclude());
                    long start = System.currentTimeMillis();
                    XmlDocumentRetriever donorPlugin = (XmlDocumentRetriever)this.retriever;
                    String url = donorPlugin.buildUrl(request);
                    Logs.info(url);
                    donorPlugin.fetchXml(url, this.progressHandler, step);
                    Logs.info("Took " + (System.currentTimeMillis() - start) + "ms downloading " + url);
                    markFinished();
                }
            } catch (DatabaseServiceException e) {
                serviceError = e;
            } catch (IOException e) {
                // An interrupted progress stream leaves no error; any other IOException is wrapped
                // with true as the third argument, unlike the other failures below.
                if (!(e instanceof ProgressInputStream.ProgressInterruptedIOException)) {
                    serviceError = new DatabaseServiceException(e, e.getMessage(), true);
                }
            } catch (JDOMException e) {
                serviceError = new DatabaseServiceException(e, e.getMessage(), false);
            } catch (SequenceSelectionWithDocuments.SelectedDocumentsModifiedException e) {
                serviceError = new DatabaseServiceException(e, e.getMessage(), false);
            } catch (RuntimeDocumentOperationException e) {
                // The wrapper is dropped and its cause reported, which requires the exception to
                // carry a non-null cause.
                serviceError = new DatabaseServiceException(e.getCause(), e.getCause().getMessage(), false);
            } finally {
                // fetchAll runs after success or failure, and its error is kept only when the
                // fetch itself produced none.
                try {
                    fetchAll(request);
                } catch (DatabaseServiceException e) {
                    if (serviceError == null) {
                        serviceError = e;
                    }
                }
            }
        }

        /**
         * Trace: request ids {A, B, C} with stored documents keyed {A, X}. B and C are missing, so
         * the mapping shrinks to {A -> A} and A is dropped from the local copy. If X carries B
         * among its id fields, raw or normalized, B -> X is added. C matches nothing, so it joins
         * the excluded ids and the method throws after updating retrieved ids.
         */
        private void fetchAll(FetchRequest request) throws DatabaseServiceException {
            // Are all requested IDs in the map of retrieved docs?
            Map<String, PluginDocument> docsById = retriever.getDocuments();
            final Set<String> givenIds = new HashSet<String>(request.getIds());
            Map<String, String> givenIdToActualId = new HashMap<String, String>();

            for (String givenId : givenIds) {
                givenIdToActualId.put(givenId, givenId);
            }

            givenIds.removeAll(docsById.keySet());

            if (!givenIds.isEmpty()) {
                givenIds.forEach(id -> givenIdToActualId.remove(id));

                Set<String> unwantedIds = new HashSet<String>(request.getIds());
                unwantedIds.retainAll(docsById.keySet());

                for (String wantedId : unwantedIds) {
                    docsById.remove(wantedId);
                }

                // Match the missing ids against all ids of the other retrieved documents
                for (Map.Entry<String, PluginDocument> entry : docsById.entrySet()) {
                    Set<String> idsToCheck = new HashSet<String>(DocumentFieldLookup.getIdFields(entry.getValue()).values());
                    // Normalized forms are added next to the raw ids, so a requested id matches
                    // either form.
                    idsToCheck.addAll(idsToCheck.stream().map((id) -> DocumentFieldLookup.normalizeId(id)).collect(Collectors.toSet()));
                    for (String idToCheck : idsToCheck) {
                        // Each missing id is claimed by the first document in iteration order that
                        // carries it, and the loop stops once no id is left.
                        if (givenIds.remove(idToCheck)) {
                            givenIdToActualId.put(idToCheck, entry.getKey());
                        }
                    }
                    if (givenIds.isEmpty()) {
                        break;
                    }
                }

                // Unmatched ids go into the exclusion set, and the partial mapping is still
                // applied before the failure is thrown.
                if (!givenIds.isEmpty()) {
                    retriever.addExcludedIds(givenIds);
                    retriever.updateRetrievedIds(givenIdToActualId);
                    Logs.warning("Didn't find all Ids: " + String.join(", ", givenIds));
                    throw new DatabaseServiceException(null, true);
                }
            }

            // Reached only when every requested id was found directly or among another document's
            // ids.
            retriever.updateRetrievedIds(givenIdToActualId);
        }
    }
}
