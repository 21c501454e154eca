/*
 * Runs BLAST searches and full-result retrieval through a server service instead of locally. The
 * search options are flattened into a string map and the server returns a result id. A
 * CompletionProgressListener attached to that id blocks until the server reports completion or the
 * callback is cancelled. The result documents are then imported into a hidden folder of the local
 * database and handed to the callback, grouped by query index so they arrive in query order.
 */
package com.nordedex.plugins.ncbi.blast.server;

import com.nordedex.geneious.common.privateapi.PrivateDatabaseUtilities;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.geneious.privateApi.plugin.GeneiousServerService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.localblast.HeadlessGeneiousBlastService;
import com.nordedex.plugins.ncbi.blast.localblast.BlastSearchOptions;
import com.nordedex.plugins.ncbi.blast.localblast.BlastServiceBase;
import com.nordedex.plugins.ncbi.blast.BlastSearchParams;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class NcbiBlastSearchService extends BlastServiceBase {

    private GeneiousServerService serverService;
    /**
     * Packs several values for one option key into a single string; Pattern.quote in toMultimap
     * makes the backslashes match literally instead of as regex escapes.
     */
    private static final String RESULT_SEPARATOR = "\\\\_//\\\\_//";

    protected NcbiBlastSearchService(GeneiousService service, GeneiousServerService serverService) {
        super(service);
        this.serverService = serverService;
    }

    /**
     * Splits each value on the separator so one key maps to several values; a key whose value is
     * x, separator, y becomes two entries x and y. A value without the separator gives one entry,
     * and an empty value gives a single empty string.
     */
    public static Multimap<String, String> toMultimap(Map<String, String> map) {
        Multimap<String, String> m = ArrayListMultimap.create();
        for(Map.Entry<String, String> entry : map.entrySet()) {
            m.putAll(entry.getKey(), Arrays.asList(entry.getValue().split(Pattern.quote(RESULT_SEPARATOR))));
        }
        return m;
    }

    /**
     * Inverse of toMultimap: joins all values of each key with the separator; keys from asMap are
     * unique, so toMap never sees a duplicate.
     */
    private static Map<String,String> toResultMap(Multimap<String, String> map) {
        return map.asMap().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> StringUtilities.join(RESULT_SEPARATOR, e.getValue())));
    }

    @Override
    public void runSearch(SequenceSelectionWithDocuments queryToSearch, BlastSearchParams params, BlastDatabase database, BlastProgram program, RetrieveCallback callback, int maxHits, boolean urlBlast, boolean disableRecompute, boolean offline) throws DatabaseServiceException {
        // The cast requires params to be a BlastSearchOptions, otherwise a ClassCastException is
        // thrown before anything is sent to the server.
        Map<String, String> paramsMap = toResultMap(((BlastSearchOptions) params).getOptionValues());
        try {
            // The returned id names the server-side job and is the only handle used later to track
            // its progress and import its results.
            String resultId = serverService.performBlastSearch(queryToSearch, program.programName, database.databaseName, paramsMap, params.getAdditionalOptions(), maxHits, urlBlast, disableRecompute, offline);
            // Property fields are declared before any document is added to the callback.
            callback.setPropertyFields(getSearchResultFields(), getDefaultSortField());
            deliverResults(resultId, queryToSearch, callback);
        }
        catch (DocumentOperationException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    private void deliverResults(String resultId, SequenceSelectionWithDocuments queryToSearch, RetrieveCallback callback) throws DocumentOperationException, DatabaseServiceException {
        // The callback itself is the progress delegate, so server progress and cancellation flow
        // through it while this thread waits.
        CompletionProgressListener progressListener = new CompletionProgressListener(callback);
        serverService.addProgressListener(resultId, progressListener);
        // Also returns on cancellation, after which the import below still runs.
        progressListener.waitUntilFinished();

        WritableDatabaseService hiddenFolder = getHiddenResultsFolder();
        List<AnnotatedPluginDocument> docs = serverService.importResults(hiddenFolder, resultId);

        // Groups documents by their query index field; a document without that field lands under a
        // null key, which the loop below never asks for.
        Map<Integer, List<AnnotatedPluginDocument>> grouped = new HashMap<>();
        for (AnnotatedPluginDocument doc : docs) {
            grouped.computeIfAbsent((Integer)doc.getFieldValue(HeadlessGeneiousBlastService.QUERY_INDEX_FIELD), k -> new ArrayList<>()).add(doc);
        }

        // Results are delivered per query sequence; property fields are set again before every query after the first
        boolean isFirst = true;
        // Walks query indices 0 to n-1 in order; with three queries and results only for 0 and 2,
        // index 1 still gets its property fields set but receives no documents.
        for(int i = 0; i < queryToSearch.getSequences().size(); i++) {
            if(isFirst) {
                isFirst = false;
            }
            else {
                callback.setPropertyFields(getSearchResultFields(), getDefaultSortField());
            }
            List<AnnotatedPluginDocument> resultsForQuery = grouped.get(i);
            if(resultsForQuery != null) {
                for(AnnotatedPluginDocument doc : resultsForQuery) {
                    callback.add(doc, Collections.emptyMap());
                }
            }
        }
    }

    @Override
    public void retrieveFullResults(BlastProgram program, AnnotatedPluginDocument[] queryDocuments, RetrieveCallback callback, URN[] documentsToRetrieveUrns) throws DatabaseServiceException {
        try {
            // Follows the same wait-then-import pattern as a search, but hands documents to the
            // callback in import order without grouping.
            String resultId = serverService.retrieveFullResultDocuments(program.programName, queryDocuments, documentsToRetrieveUrns);
            CompletionProgressListener progressListener = new CompletionProgressListener(callback);
            serverService.addProgressListener(resultId, progressListener);
            progressListener.waitUntilFinished();
            WritableDatabaseService hiddenFolder = getHiddenResultsFolder();
            List<AnnotatedPluginDocument> imported = serverService.importResults(hiddenFolder, resultId);
            for(AnnotatedPluginDocument doc : imported) {
                callback.add(doc, Collections.emptyMap());
            }
        } catch (DocumentOperationException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    /**
     * The hidden folder is named after this class; while the local database is shutting down, the
     * lookup retries every 500 ms by recursion until it succeeds or fails for another reason,
     * which is rethrown.
     */
    private WritableDatabaseService getHiddenResultsFolder() throws DatabaseServiceException {
        WritableDatabaseService mainService = PrivateDatabaseUtilities.getLocalDatabase();
        try {
            return mainService.getHiddenFolder(getClass().getName(), false);
        }
        catch (DatabaseServiceException e) {
            if(mainService.hasShutdownOrStartedShuttingDown()) {
                ThreadUtilities.sleep(500);
                return getHiddenResultsFolder();
            }

            throw e;
        }
    }

    @Override
    public String getUniqueIdPrefix() {
        return serverService.getUniqueBlastPrefix();
    }
}
