/*
 * Runs a sequence search on the selected documents. performOperation validates the selection.
 * performSearch then builds the query selection and query names from SequenceSearchOptions, picks
 * one of four retrieve callback classes, and submits the queries to the chosen database service.
 * Results go either to the operation callback passed in or, when none is given, to a new child
 * folder under a results destination; in that case the search runs on a background thread and its
 * retrieve callback is registered in the shared SearchJobRegistry. Every caught search failure
 * passes through handleSearchFailure, which either rethrows it to the caller or finishes the
 * retrieve callback.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.common.r;
import com.nordedex.geneious.common.y;
import com.nordedex.geneious.privateApi.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.SequenceSearchDatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.SequenceSearchOptions;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.ProfileOptionValue;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * The menu item for launching a Sequence Search
 *
 */
@SuppressWarnings({"ConstantConditions"})
public class SequenceSearchOperation extends DocumentOperation {
    // Preference key read when the query selection is built, passed to getQuerySelection to decide
    // trimmed-region handling.
    private static final String REMOVE_TRIM_REGIONS_SETTING = "SequenceSearchOperation.removeTrimRegions";

    // Receives each background search's retrieve callback and is also handed to every callback
    // constructor.
    private final SearchJobRegistry searchRegistry;
    private final GeneiousActionOptions actionOptions;
    private final String uniqueId;
    private final String searchName;

    static {
        // Reads the trim setting once at class load with a default of true, the same key and
        // default that performSearch uses later.
        UserEditablePreferences.getBooleanSettingIfNotPresent(REMOVE_TRIM_REGIONS_SETTING,
                true);
    }

    public SequenceSearchOperation(SearchJobRegistry searchRegistry, GeneiousActionOptions actionOptions, String uniqueId, String searchName) {
        this.searchRegistry = searchRegistry;
        this.actionOptions = actionOptions;
        this.uniqueId = uniqueId;
        this.searchName = searchName;
    }

    public GeneiousActionOptions getActionOptions() {
        return actionOptions;
    }

    public String getHelp() {
        return "";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(PluginDocument.class, 0, Integer.MAX_VALUE)};
    }

    public boolean isDocumentGenerator() {
        return false;
    }

    @Override
    public String getUniqueId() {
        return uniqueId;
    }

    @Override
    public void performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options, SequenceSelection selection, OperationCallback callback) throws DocumentOperationException {
        final SequenceSearchOptions searchOptions = (SequenceSearchOptions) options;
        // Validation runs before either branch, so an unsuitable selection is reported to the
        // caller even when the search itself moves to a background thread.
        validateDocuments(Arrays.asList(documents));
        // When this check returns true, the search runs on the calling thread with the given
        // callback and progress listener. Failures then arrive as
        // RuntimeDocumentOperationException from handleSearchFailure and are unwrapped here, so
        // the caller gets the checked cause.
        if(com.nordedex.geneious.common.privateapi.a.c()) {
            try {
                performSearch(searchOptions, documents, callback, progressListener);
            } catch (RuntimeDocumentOperationException e) {
                throw e.getCause();
            }
        } else {
            // Run the search on a background thread
            Thread retriever = new Thread("Sequence search") {
                public void run() {
                    performSearch(searchOptions, documents, null, ProgressListener.EMPTY);
                }
            };
            // Priority 3 is below Thread.NORM_PRIORITY (5).
            retriever.setPriority(3);
            retriever.start();
        }
    }

    private void performSearch(SequenceSearchOptions searchOptions, AnnotatedPluginDocument[] documents, OperationCallback callback, ProgressListener progressListener) {
        SequenceSearchRetrieveCallback retrieveCallback = null;
        try {
            // This setting only matters without a callback. True stores results under the
            // SearchResults service; false uses ServiceUtilities.getResultsDestination.
            final boolean useResultsFolder = UserEditablePreferences.getBooleanSettingIfNotPresent(
                    "SequenceSearchOperation.storeResultsUnderSearchResultsRoot", false);
            final WritableDatabaseService resultsFolder;
            if(callback != null) {
                resultsFolder = null;
            }
            else {
                resultsFolder = useResultsFolder ?
                        (WritableDatabaseService)PluginUtilities.getGeneiousService("SearchResults") :
                        ServiceUtilities.getResultsDestination();
                // With no destination there is nowhere to store results, so the method returns
                // before creating a callback or submitting anything.
                if(resultsFolder == null) {
                    return;
                }
            }
            // Filled only for manual queries, with the query documents or their copies in the
            // results folder. It is later handed to the retrieve callback as its source documents.
            final List<AnnotatedPluginDocument> filteredSourceDocuments = new ArrayList<AnnotatedPluginDocument>();

            final DatabaseService databaseService = searchOptions.getDatabaseService();
            final String description = searchOptions.getSearchOptionsSummary();

            final boolean binIntoHitsAndNoHits = searchOptions.isBinIntoHitsAndNoHits();
            final boolean queryCentricAlignmentOnly = searchOptions.isQueryCentricAlignmentOnly();
            final Options databaseOptions = searchOptions.getDatabaseOptions();

            String resultFolderName = searchOptions.buildSearchName();
            SequenceSelectionWithDocuments sourceDocuments = searchOptions.getQuerySelection(UserEditablePreferences.getBooleanSettingIfNotPresent(REMOVE_TRIM_REGIONS_SETTING,
                    true));
            @SuppressWarnings({"unchecked"}) final List<SequenceDocument> sequences = sourceDocuments.getSequences();
            final WritableDatabaseService resultsDb;
            if(callback != null) {
                resultsDb = null;
            }
            else {
                // Each search gets its own child folder, named from buildSearchName passed through
                // T.a together with the destination folder.
                resultsDb = resultsFolder.createChildFolder(com.nordedex.utilities.T.a(resultFolderName, resultsFolder, false));
            }

            List<String> queryNames;
            // With several sequences, each name is the 1-based index zero-padded against size()+1,
            // then a dot and the sequence name, built on every get. For example, 12 sequences give
            // a count of 13 and 2 digits, so names run from "01.<name>" to "12.<name>". With one
            // sequence or none, the single name is the result folder name.
            if(sequences.size() > 1) {
                queryNames = new AbstractList<String>() {
                    public String getNumberedName(int i) {
                        return zeroPadIndex(i+1, sequences.size()+1)+"."+sequences.get(i).getName();
                    }

                    @Override
                    public int size() {
                        return sequences.size();
                    }

                    @Override
                    public String get(int i) {
                        return getNumberedName(i);
                    }
                };
            }
            else {
                queryNames = Collections.singletonList(resultFolderName);
            }

            final SequenceSelectionWithDocuments querySelection;
            // Manual query documents are copied into the results folder when one exists. The
            // selection is then rebuilt over those documents with the trimming extraction
            // strategy. Otherwise the selection from the options is searched unchanged.
            if(searchOptions.isUsingManualQuery()) {
                @SuppressWarnings({"unchecked"})
                int numberOfDocuments = sourceDocuments.getDocuments().size();
                List<AnnotatedPluginDocument> queryDocuments = new ArrayList<AnnotatedPluginDocument>(numberOfDocuments);
                @SuppressWarnings({"unchecked"})
                List<AnnotatedPluginDocument> queryDocs = sourceDocuments.getDocuments();
                for (AnnotatedPluginDocument queryDoc : queryDocs) {
                    queryDocuments.add(resultsFolder == null ? queryDoc : resultsFolder.addDocumentCopy(queryDoc, ProgressListener.EMPTY));
                }
                querySelection = new SequenceSelectionWithDocuments(queryDocuments, sourceDocuments.getSequenceSelection(), SequenceSelectionWithDocuments.TRIMMING_EXTRACTION_STRATEGY);
                filteredSourceDocuments.addAll(queryDocuments);
            } else {
                querySelection = sourceDocuments;
            }

            // The callback is chosen by precedence: query-centric alignment first, then binning,
            // then a maximum of one hit, otherwise the general SequenceSearchRetrieveCallback. So
            // with both query-centric and binning switched on, the query-centric callback is used.
            if(searchOptions.isQueryCentricAlignmentOnly()) {
                retrieveCallback = new SequenceSearchRetrieveCallbackForQueryCentricOnly(resultsDb, queryNames, querySelection, databaseService, searchRegistry, callback);
            }
            else  if(binIntoHitsAndNoHits) {
                retrieveCallback = new BinningSequenceSearchRetrieveCallback(resultsDb, queryNames, querySelection, databaseService, searchRegistry, callback);
            }
            else if(searchOptions.getMaxHits() == 1) {
                retrieveCallback = new OneHitPerQuerySequenceSearchRetrieveCallback(resultsDb, queryNames, querySelection, databaseService, searchRegistry, callback);
            }
            else {
                retrieveCallback = new SequenceSearchRetrieveCallback(resultsDb, queryNames, querySelection, databaseService, searchRegistry, callback);
            }
            // The progress listener is set and initialize is called before the callback is
            // registered or any query is submitted.
            retrieveCallback.setProgressListener(progressListener);
            retrieveCallback.initialize(searchOptions, getUniqueId());
            // Source documents are set only when writing to a results folder; with an operation
            // callback they stay unset.
            if(resultsFolder != null) {
                retrieveCallback.setSourceDocuments(filteredSourceDocuments);

            }
            // Only searches without an operation callback are added to the shared registry.
            if(callback == null) {
                searchRegistry.addCallback(retrieveCallback);
            }

            // Services that support it get one SequenceSearchInput carrying the query selection
            // and every search option. Other services get only the full query documents, the
            // description and the database options through batchSequenceSearch.
            if(databaseService instanceof SequenceSearchDatabaseService) {
                SequenceSearchDatabaseService.SequenceSearchInput searchInput = new SequenceSearchDatabaseService.SequenceSearchInput(querySelection, description, databaseOptions, retrieveCallback);
                searchInput.setMaxHits(searchOptions.getMaxHits());
                searchInput.setBinIntoHitsAndNoHits(binIntoHitsAndNoHits);
                searchInput.setReturnQueryCentricDocumentOnly(queryCentricAlignmentOnly);
                searchInput.setExtendRange(searchOptions.getContextSize());
                searchInput.setDownloadFullSequence(searchOptions.isFullSequenceRetrieval());
                searchInput.setAnnotateSummaries(searchOptions.isNotMatchingRegionOnly());
                ((SequenceSearchDatabaseService)databaseService).sequenceSearch(searchInput);
            } else {
                List<AnnotatedPluginDocument> fullQueriesToSearch;
                // For profile input, the selected documents themselves are the queries; the
                // extracted sequences are not used.
                if(searchOptions.getInputMethod() instanceof ProfileOptionValue) {
                    fullQueriesToSearch = Arrays.asList(documents);
                }
                else {
                    fullQueriesToSearch = new ArrayList<AnnotatedPluginDocument>();
                    int numberOfQueries = sequences.size();
                    for(int i=0; i < numberOfQueries; i++) {
                        SequenceDocument querySequence = sequences.get(i);
                        AnnotatedPluginDocument containingDoc = querySelection.getContainingDocument(i);
                        // When the sequence is the whole document, that document is searched
                        // directly and copied into the results folder only if it is not already in
                        // the local repository. Otherwise the sequence is wrapped in a new
                        // document, first replaced by y.a's result when privateapi.a.a returns
                        // false. In that case the containing document is copied into the results
                        // folder whenever one exists.
                        if(containingDoc.getDocument() == querySequence) {
                            fullQueriesToSearch.add(containingDoc);
                            if(!containingDoc.isInLocalRepository() && resultsFolder != null) {
                                resultsFolder.addDocumentCopy(containingDoc, ProgressListener.EMPTY);
                            }
                        }
                        else {
                            if(!com.nordedex.geneious.common.privateapi.a.a(querySequence)) {
                                querySequence = y.a(querySequence);
                            }
                            fullQueriesToSearch.add(DocumentUtilities.createAnnotatedPluginDocument(querySequence));
                            if(resultsFolder != null) {
                                resultsFolder.addDocumentCopy(containingDoc, ProgressListener.EMPTY);
                            }
                        }
                    }
                }
                databaseService.batchSequenceSearch(fullQueriesToSearch, description, databaseOptions, retrieveCallback);
            }
            // Called only when every query was submitted without an exception.
            retrieveCallback.finishSubmitting(true);
        } catch(DatabaseServiceException e) {
            // retrieveCallback is still null here if the failure came before it was created, and
            // handleSearchFailure accepts that.
            handleSearchFailure(retrieveCallback, e, callback);
        }
        catch(RuntimeDocumentOperationException e) {
            // The runtime wrapper is unwrapped, so handleSearchFailure sees the checked cause.
            handleSearchFailure(retrieveCallback, e.getCause(), callback);
        }
        catch(DocumentOperationException e) {
            handleSearchFailure(retrieveCallback, e, callback);
        }
        catch(SequenceSearchRetrieveCallback.CallbackException e) {
            handleSearchFailure(retrieveCallback, e, callback);
        }
        catch(SequenceSelectionWithDocuments.SelectedDocumentsModifiedException e) {
            handleSearchFailure(retrieveCallback, e, callback);
        }
    }

    // Keeps documents whose database is set and is either not writable, or writable but not local;
    // documents with no database are dropped. For example, a document in a local writable folder
    // is excluded, while one from a read-only service is kept.
    static List<AnnotatedPluginDocument> filterRemoteDocuments(List<AnnotatedPluginDocument> selectedDocuments) {
        List<AnnotatedPluginDocument> remoteDocuments = new ArrayList<AnnotatedPluginDocument>();
        for (AnnotatedPluginDocument selectedDocument : selectedDocuments) {
            DatabaseService service = selectedDocument.getDatabase();
            if(service != null && (!(service instanceof WritableDatabaseService) || !((WritableDatabaseService)service).isLocal())) {
               remoteDocuments.add(selectedDocument);
            }
        }
        return remoteDocuments;
    }

    static void handleSearchFailure(SequenceSearchRetrieveCallback retrieveCallback, Throwable throwable, OperationCallback callback) {
        // With an operation callback, the failure is always rethrown unchecked, wrapping any cause
        // that is not a DocumentOperationException. The retrieve callback is not finished here.
        if(callback != null) {
            if (throwable instanceof DocumentOperationException) {
                throw new RuntimeDocumentOperationException((DocumentOperationException) throwable);
            }
            throw new RuntimeDocumentOperationException(new DocumentOperationException(throwable));
        }
        // Retrieval cancellation calls onCancelled and passes true to setFinished. Download
        // cancellation and other failures pass false. Only failures that are neither kind of
        // cancellation reach r.a.
        boolean isCanceled = throwable instanceof DocumentRetrievalCanceledException;
        boolean isDownloadCanceled = throwable instanceof DocumentOperationException.Canceled;
        if(retrieveCallback != null) {
            if(isCanceled) {
                retrieveCallback.onCancelled();
            }
            retrieveCallback.setFinished(isCanceled);
        }
        if(!isCanceled && !isDownloadCanceled) {
            r.a("Search failed.", throwable);
        }
    }

    public Options getOptions(SequenceSelection selection, AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // Run options use the selected documents and sequence selection with false as the last
        // argument. The general options below use an empty list, a null selection and true.
        return new SequenceSearchOptions(Arrays.asList(documents), selection, searchName, false);
    }

    public Options getGeneralOptions() throws DocumentOperationException {
        return new SequenceSearchOptions(Collections.<AnnotatedPluginDocument>emptyList(), null, searchName, true);
    }

    private static String zeroPadIndex(int index, int documentCount) {
        // Padding is the digit count of documentCount: log10 plus one, truncated. For example,
        // documentCount 10 gives 2, so index 3 becomes "03"; documentCount 6 gives 1 and adds no
        // zeros. An index with more digits than the padding is returned unpadded.
        int padding = (int)(Math.log10(documentCount)+1.0);

        String indexString = Integer.toString(index);
        StringBuilder paddedIndex = new StringBuilder();
        for(int i=0; i < padding-indexString.length(); i++) {
            paddedIndex.append("0");
        }
        return paddedIndex.append(indexString).toString();
    }

    /**
     * Checks that the selected documents are suitable for a sequence search.
     * @param documents Documents to validate.
     */
    public static void validateDocuments(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        // Stops at the first unsuitable document. A summary document is rejected before the type
        // check, and anything that is not a sequence, a sequence list or an alignment is rejected
        // next. An empty list passes.
        for(AnnotatedPluginDocument doc : documents) {
            if(SummaryDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                throw new DocumentOperationException("<html><b>'" + doc.getName() + "' is a summary sequence.</b><br><br>" +
                        "Please either download the full sequence first or remove any selected summary sequences and try again.</html>");
            }
            if(!DocumentType.isSequence(doc) && !DocumentType.isSequenceList(doc) && !DocumentType.isAlignment(doc)) {
                throw new DocumentOperationException("<html><b>'" + doc.getName() + "' is not a sequence.</b><br><br>" +
                        "Sequence Search only works on sequences, sequence lists, or alignments. Please deselect any non-matching documents and then try again.");
            }
        }
    }
}
