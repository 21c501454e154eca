/*
 * Specialises the document retriever for NCBI efetch. Each worker builds an efetch URL from the
 * database, query key, history flag and result limit, downloads the XML and streams it into the
 * request's handler. After each download, the worker compares the requested ids with the stored
 * documents and matches leftovers against the other ids and normalised accessions of stored
 * documents, renaming them. Ids still unmatched are queued as pending. Failures are held on the
 * worker and rethrown from awaitCompletion, which the owner's fetch or joinFetchers call.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.common.logging.BlastLogger;
import com.nordedex.geneious.plugins.ProgressHandler;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.plugins.ncbi.SequenceIdUtils;
import com.nordedex.plugins.ncbi.blast.ncbiblast.progress.ElementTextHandler;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.util.DocumentRetriever;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.jdom.JDOMException;

public abstract class AbstractNcbiRetriever extends AbstractDocumentRetriever {

    private final String queryKey;
    private final long resultLimit;
    private final String database;
    private final boolean useHistory;

    protected AbstractNcbiRetriever(RetrieveCallback callback, String database, boolean useHistory, String queryKey) {
        // A result limit of -1 is passed on when none is given.
        this(callback, database, useHistory, queryKey, -1);
    }

    protected AbstractNcbiRetriever(RetrieveCallback callback, String database, boolean useHistory,
                                    String queryKey, long resultLimit)
    {
        super(callback);
        this.resultLimit = resultLimit;
        this.queryKey = queryKey;
        this.database = database;
        this.useHistory = useHistory;
    }

    /**
     * Requests XML output; the result limit and the request complete the URL.
     */
    protected String fetchXml(FetchRequest request) {
        EfetchQuery query = new EfetchQuery(useHistory, database, queryKey, "xml");
        return query.buildUrl(resultLimit, request);
    }

    /**
     * Retrieval goes through the shared alternate retriever. Afterwards, any exception held in
     * ioException or serviceException is thrown, the IO one first.
     */
    protected void fetchUrl(String address, ProgressHandler listener, ElementTextHandler handler) throws IOException, JDOMException, DatabaseServiceException {
        BlastLogger.debug("request address =" + address);
        DocumentRetriever.alternateRetriever.retrieveDocuments(address, listener, handler);
        if (ioException != null) {
            throw ioException;
        }
        if (serviceException != null) {
            throw serviceException;
        }
    }

    protected RetrievingFetcher newFetcher() {
        return new RetrievingFetcher(this);
    }

    protected static class RetrievingFetcher extends FetchWorker {

        /**
         * Set on the worker thread and read in awaitCompletion after the join.
         */
        private DatabaseServiceException serviceError;

        public RetrievingFetcher(AbstractNcbiRetriever owner) {
            super(owner.progress, owner);
        }

        @Override
        public void awaitCompletion() throws DatabaseServiceException {
            super.awaitCompletion();

            if (serviceError != null) {
                DatabaseServiceException e = serviceError;
                serviceError = null;
                throw e;
            }
        }

        @Override
        protected void fetch(FetchRequest request, ElementTextHandler handler) {
            try {
                // getAndSet clears the flag, so one simulateFailureForTesting call makes exactly
                // one fetch fail, on whichever worker gets here first.
                if (failNextForTesting.getAndSet(false)) {
                    BlastLogger.info("Interrupting this thread (throwing IOException) for testing purposes...");
                    throw new IOException("testing");
                }
                // The owner's shared progress is replaced by this request's progress before
                // downloading.
                owner.setProgress(request.getProgress());

                long start = System.currentTimeMillis();
                AbstractNcbiRetriever self = (AbstractNcbiRetriever)owner;
                String address = self.fetchXml(request);
                BlastLogger.info(address);
                self.fetchUrl(address, progressHandler, handler);
                BlastLogger.info("Took " + (System.currentTimeMillis() - start) + "ms downloading " + address);
                // Moves in-flight bytes into the completed total once the download ends.
                commitBytes();
            } catch (DatabaseServiceException e) {
                serviceError = e;
            } catch (IOException e) {
                // An interrupted progress stream records no error. Other IO failures are wrapped
                // with true as the last argument, while parse and document errors below use false.
                if (!(e instanceof ProgressInputStream.ProgressInterruptedIOException)) {
                    serviceError = new DatabaseServiceException(e, e.getMessage(), true);
                }
            } catch (JDOMException e) {
                serviceError = new DatabaseServiceException(e, e.getMessage(), false);
            } catch(SequenceSelectionWithDocuments.SelectedDocumentsModifiedException e) {
                serviceError = new DatabaseServiceException(e, e.getMessage(), false);
            } catch (RuntimeDocumentOperationException e) {
                // The wrapped cause, not the runtime wrapper, becomes the recorded error and
                // supplies its message.
                serviceError = new DatabaseServiceException(e.getCause(), e.getCause().getMessage(), false);
            } finally {
                try {
                    // Runs even when the download failed. Its error is kept only if nothing was
                    // recorded earlier, so a download error takes precedence.
                    resolveMissingIds(request);
                } catch (DatabaseServiceException e) {
                    if (serviceError == null) {
                        serviceError = e;
                    }
                }
            }
        }

        /**
         * Suppose the request ids are {A, B, C} and the stored keys are {A, X}. A is found
         * directly and maps to itself. X's document is then searched, and if one of its ids, or
         * their normalised forms, is B, then B maps to X. C remains, so it is added to pendingIds,
         * the found mappings go through renameIds, and an exception is thrown. When every id is a
         * stored key, each is renamed to itself and nothing is thrown.
         */
        private void resolveMissingIds(FetchRequest request) throws DatabaseServiceException {
            Map<String, PluginDocument> copy = owner.getDocumentsCopy();
            Set<String> idsToSearchFor = new HashSet<>(request.getIds());
            Map<String,String> idToName = new HashMap<>();
            for (String next : idsToSearchFor) {
                idToName.put(next, next);
            }
            idsToSearchFor.removeAll(copy.keySet());
            if (idsToSearchFor.isEmpty()) {
                owner.renameIds(idToName);
                return;
            }
            idsToSearchFor.forEach(idToName::remove);
            // Documents already matched directly are removed from the copy so only the others are
            // searched; the copy holds every stored document, not only this request's.
            Set<String> added = new HashSet<>(request.getIds());
            added.retainAll(copy.keySet());
            for (String currentId : added) {
                copy.remove(currentId);
            }

            // match the remaining requested ids against the other ids of the documents that did come back
            for (Map.Entry<String, PluginDocument> entry : copy.entrySet()) {
                PluginDocument doc = entry.getValue();
                Set<String> otherIds = new HashSet<>(SequenceIdUtils.extractDocumentIds(doc).values());
                // Adds the normalizeAccession form of each id, so a requested id can match either
                // form.
                otherIds.addAll(otherIds.stream().map(SequenceIdUtils::normalizeAccession).collect(Collectors.toSet()));
                for (String next : otherIds) {
                    if (idsToSearchFor.remove(next)) {
                        idToName.put(next, entry.getKey());
                    }
                }
                // Stops searching once every requested id is matched.
                if (idsToSearchFor.isEmpty()) {
                    break;
                }
            }
            if (!idsToSearchFor.isEmpty()) {
                owner.addPendingIds(idsToSearchFor);
                owner.renameIds(idToName);
                BlastLogger.warning("Didn't find all Ids: " + String.join(", ", idsToSearchFor));
                throw new DatabaseServiceException(null, true);
            }
            owner.renameIds(idToName);
        }

    }

    protected IOException ioException = null;
    protected DatabaseServiceException serviceException = null;
    /**
     * Static, so one flag is shared by all retrievers and workers.
     */
    static AtomicBoolean failNextForTesting = new AtomicBoolean(false);

    public static void simulateFailureForTesting() {
        failNextForTesting.set(true);
    }

    @Override
    protected FetchWorker createFetcher() {
        return newFetcher();
    }

}
