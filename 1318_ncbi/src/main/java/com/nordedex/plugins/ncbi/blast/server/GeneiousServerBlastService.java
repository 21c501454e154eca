/*
 * Runs BLAST searches and full-result retrievals on a remote server through a
 * GeneiousServerService and passes the returned documents to a RetrieveCallback. Search options
 * travel as a multimap that encodeMultimap flattens into one string per key, and decodeMultimap
 * reverses this. Each server call returns a search id. A progress listener is attached to that id
 * and started before importResults pulls the result documents into a hidden local folder.
 * performSearch then hands the documents to the callback grouped by query index.
 */
package com.nordedex.plugins.ncbi.blast.server;

import com.nordedex.geneious.common.privateapi.PrivateServices;
import com.nordedex.geneious.privateApi.plugin.BlastDatabase;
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
import com.nordedex.plugins.ncbi.blast.BlastSearch;
import com.nordedex.plugins.ncbi.blast.localblast.BlastSearchRunner;
import com.nordedex.plugins.ncbi.blast.localblast.HeadlessBlastSearch;
import com.nordedex.plugins.ncbi.blast.localblast.HeadlessGeneiousBlastService;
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

public class GeneiousServerBlastService extends BlastSearchRunner {

    private GeneiousServerService serverService;

    protected GeneiousServerBlastService(GeneiousService parent, GeneiousServerService serverService) {
        super(parent);
        this.serverService = serverService;
    }

    /**
     * Converts a map serialized with {@linkplain #encodeMultimap(Multimap)} back into a multimap.
     *
     * @param serialized the serialized options, one String per key
     * @return a String -> collection of String multimap
     */
    public static Multimap<String, String> decodeMultimap(Map<String, String> serialized) {
        // Each value is split on the separator, which is quoted so its characters are matched
        // literally rather than as a regex. By String.split rules, an empty value yields one empty
        // string and trailing empty pieces are dropped.
        Multimap<String, String> options = ArrayListMultimap.create();
        for (Map.Entry<String, String> entry : serialized.entrySet()) {
            options.putAll(entry.getKey(), Arrays.asList(entry.getValue().split(Pattern.quote(VALUE_SEPARATOR))));
        }
        return options;
    }

    /**
     * Encodes the multimap so it can be sent over the wire to the server
     *
     * @param searchOptions the options to encode
     * @return a map with one serialized String per key
     */
    private static Map<String, String> encodeMultimap(Multimap<String, String> searchOptions) {
        // Keys from asMap are distinct, so toMap never meets a duplicate key. Each key's values
        // are joined in multimap order, so a key k with values a and b becomes one string: a, the
        // separator, then b.
        return searchOptions.asMap().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                entry -> StringUtilities.join(VALUE_SEPARATOR, entry.getValue())));
    }

    /**
     * Shared by encodeMultimap and decodeMultimap; a value that itself contains this sequence is
     * split into extra values on decoding.
     */
    private static final String VALUE_SEPARATOR = "\\\\_//\\\\_//";

    @Override
    public void performSearch(SequenceSelectionWithDocuments sequenceSelection,
                              BlastSearch search,
                              BlastDatabase database,
                              BlastProgram program,
                              RetrieveCallback callback, int maxHits, boolean includeQueryInResults,
                              boolean matchWholeSequence, boolean makeNewInstance) throws DatabaseServiceException {
        // The cast requires search to be a HeadlessBlastSearch; any other BlastSearch type fails
        // here before the server is contacted.
        Map<String, String> encodedOptions = encodeMultimap(((HeadlessBlastSearch) search).getSearchOptions());
        try {
            String searchId = serverService.performBlastSearch(sequenceSelection, program.programName, database.databaseName, encodedOptions,
                    search.getFilterOptions(), maxHits, includeQueryInResults, matchWholeSequence, makeNewInstance);
            // Property fields are set here for the first query only; importSearchResults sets them
            // again before each later query.
            callback.setPropertyFields(getPropertyNames(), getPropertyValues());
            importSearchResults(searchId, sequenceSelection, callback);
        } catch (DocumentOperationException e) {
            // Document errors from either the server call or the import reach the caller as a
            // DatabaseServiceException.
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    private void importSearchResults(String searchId, SequenceSelectionWithDocuments sequenceSelection, RetrieveCallback callback) throws DocumentOperationException, DatabaseServiceException {
        // The listener is attached to the search id and started before importResults, so progress
        // reported for this search reaches the callback.
        ImportProgressListener progress = new ImportProgressListener(callback);
        serverService.addProgressListener(searchId, progress);
        progress.start();
        WritableDatabaseService folder = getHiddenFolder();
        List<AnnotatedPluginDocument> resultsDocuments = serverService.importResults(folder, searchId);

        // Groups documents by the integer query index stored on each one. Documents whose index is
        // null or not below the query count are never passed to the callback.
        Map<Integer, List<AnnotatedPluginDocument>> queryIndexToDocument = new HashMap<>();
        for (AnnotatedPluginDocument document : resultsDocuments) {
            queryIndexToDocument.computeIfAbsent((Integer) document.getFieldValue(HeadlessGeneiousBlastService.queryIndexField), k -> new ArrayList<>()).add(document);
        }

        boolean isFirst = true;
        int numQueries = sequenceSelection.getSequences().size();
        // Walks query indexes in order, so results reach the callback grouped by query, and a
        // query with no hits still gets its property-field call.
        for (int i = 0; i < numQueries; i++) {
            if (isFirst) {
                isFirst = false;
            } else {
                callback.setPropertyFields(getPropertyNames(), getPropertyValues());
            }
            List<AnnotatedPluginDocument> queryResults = queryIndexToDocument.get(i);
            if (queryResults != null) {
                for (AnnotatedPluginDocument queryResult : queryResults) {
                    callback.add(queryResult, Collections.emptyMap());
                }
            }
        }
    }

    @Override
    public void retrieveFullResults(BlastProgram program, AnnotatedPluginDocument[] documents, RetrieveCallback callback, URN[] subset) throws DatabaseServiceException {
        try {
            // Uses the same attach-listener, start and import sequence as importSearchResults, but
            // passes every document straight to the callback without grouping by query.
            String searchId = serverService.retrieveFullResultDocuments(program.programName, documents, subset);
            ImportProgressListener progress = new ImportProgressListener(callback);
            serverService.addProgressListener(searchId, progress);
            progress.start();
            WritableDatabaseService folder = getHiddenFolder();
            List<AnnotatedPluginDocument> resultsDocuments = serverService.importResults(folder, searchId);
            for (AnnotatedPluginDocument document : resultsDocuments) {
                callback.add(document, Collections.emptyMap());
            }
        } catch (DocumentOperationException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    /**
     * Returns this class's hidden folder in the local database. While that database reports it is
     * shutting down, a failure is retried every 500 ms by recursion; any other failure is
     * rethrown.
     */
    private WritableDatabaseService getHiddenFolder() throws DatabaseServiceException {
        WritableDatabaseService external = PrivateServices.getLocalDatabase();
        try {
            return external.getHiddenFolder(getClass().getName(), false);
        } catch (DatabaseServiceException e) {
            if (external.hasShutdownOrStartedShuttingDown()) {
                // retry after a short pause while the database service is shutting down
                ThreadUtilities.sleep(500);
                return getHiddenFolder();
            }
            throw e;
        }
    }

    @Override
    public String getBlastPrefix() {
        // The prefix is whatever the server service reports; removeDatabase in the super service
        // strips this same prefix from database ids.
        return serverService.getUniqueBlastPrefix();
    }
}
