/*
 * Runs a sequence similarity search on the selected documents and routes the results through a
 * retrieve callback. performOperation validates the input documents first. In a workflow it then
 * runs the search on the calling thread and rethrows failures; otherwise it starts a low-priority
 * background thread that saves results into a destination database. runSearch picks that
 * destination, builds one result name per query, chooses a callback kind from the options, and
 * registers the callback with the shared SequenceSearchesManager. It then dispatches to the
 * service's sequenceSearch or batchSequenceSearch. handleSearchFailure either throws the failure
 * back to a workflow caller, or finishes the callback and reports errors that are not
 * cancellations.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import ca.weblite.objc.Proxy;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.DocumentConverter;
import com.nordedex.geneious.common.operations.OperationManagerCallback;
import com.nordedex.geneious.common.operations.OperationManagerRegistry;
import com.nordedex.geneious.common.privateapi.PrivateApiHelper;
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
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.SequenceSearchOptions;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.SequenceSearchWorkflowOptions;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.ProfileOptionValue;
import com.nordedex.plugins.sequencesearch.CallbackException;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.AutoreleasePoolUtilities;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Operation that runs a BLAST sequence search on the selected documents.
 */
public class SequenceSearchOperation extends DocumentOperation {
    /**
     * Preference key for removing trimmed regions from query sequences. The static block seeds it
     * with true, and runSearch reads it when extracting the query selection.
     */
    private static final String removeTrimRegionsSetting = "SequenceSearchOperation.removeTrimRegions";
    /**
     * Shared tracker supplied by the plugin; runSearch adds only non-workflow searches to it.
     */
    private final SequenceSearchesManager sequenceSearchesManager;
    private final GeneiousActionOptions actionOptions;
    private final String uniqueId;
    /**
     * Passed unchanged into every options object built by getOptions and getGeneralOptions.
     */
    private final String superServiceUniqueId;

    static {
        // Ensures that the default setting is present at start up
        UserEditablePreferences.getBooleanSettingIfNotPresent(removeTrimRegionsSetting, true);
    }

    public SequenceSearchOperation(
            SequenceSearchesManager sequenceSearchesManager,
            GeneiousActionOptions options,
            String uniqueId,
            String superServiceUniqueIdToLimitTo) {
        this.sequenceSearchesManager = sequenceSearchesManager;
        this.actionOptions = options;
        this.uniqueId = uniqueId;
        this.superServiceUniqueId = superServiceUniqueIdToLimitTo;
    }

    public GeneiousActionOptions getActionOptions() {
        return actionOptions;
    }

    public String getHelp() {
        return "";
    }

    /**
     * Accepts any number of plugin documents, including none; the real type check happens in
     * validateSequenceDocuments at run time.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(
                        PluginDocument.class,
                        0, Integer.MAX_VALUE
                )
        };
    }

    public boolean isDocumentGenerator() {
        return false;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void performOperation(
            final AnnotatedPluginDocument[] annotatedDocuments,
            ProgressListener progressListener,
            Options options,
            SequenceSelection sequenceSelection,
            DocumentOperation.OperationCallback callback) throws DocumentOperationException {

        // Runs before any thread starts, so a bad selection surfaces as a checked exception to the
        // caller rather than inside the background search.
        validateSequenceDocuments(Arrays.asList(annotatedDocuments));
        
        // The workflow path passes the callback as both asyncCallback and the registration
        // callback, so runSearch creates no results folder, skips the manager, and throws failures
        // instead of reporting them.
        if(PrivateApiHelper.isWorkflowContext()) {
            try {
                SequenceSearchOptions searchOptions;
                if(options instanceof SequenceSearchWorkflowOptions) {
                    // Workflow options derive concrete search options from the documents actually
                    // passed in, not from the ones present when the options were built.
                    searchOptions = ((SequenceSearchWorkflowOptions)options).createSearchOptions(annotatedDocuments);
                }
                else {
                    searchOptions = (SequenceSearchOptions)options;
                }
                // handleSearchFailure wraps failures in RuntimeDocumentOperationException because
                // runSearch declares no checked exceptions; the catch below unwraps it so the
                // caller gets the DocumentOperationException back.
                runSearch(searchOptions, annotatedDocuments, callback, callback, progressListener);
            } catch (RuntimeDocumentOperationException e) {
                //noinspection ThrowableResultOfMethodCallIgnored
                throw e.getCause();
            }
        }
        else {
            final SequenceSearchOptions searchOptions = (SequenceSearchOptions)options;
            // Interactive path: the method returns at once. A null asyncCallback makes runSearch
            // save into a destination folder and report errors itself, and ProgressListener.EMPTY
            // discards progress.
            Thread searchThread = new Thread("BLAST") {
                @Override
                public void run() {
                    runSearch(searchOptions, annotatedDocuments, null, callback, ProgressListener.EMPTY);
                }
            };
            // Priority 3 is below Thread.NORM_PRIORITY (5), a scheduling hint that lets
            // normal-priority threads go first.
            searchThread.setPriority(3);
            searchThread.start();
        }
    }

    /**
     * A null asyncCallback selects interactive mode: results go to a new folder and the search is
     * tracked by the manager. A non-null one selects workflow mode, where results go through the
     * callback and errors are thrown. callbackToRegisterWith is only used to unregister in
     * finally.
     */
    private void runSearch(
            SequenceSearchOptions searchOptions,
            AnnotatedPluginDocument[] annotatedDocuments,
            OperationCallback asyncCallback,
            OperationCallback callbackToRegisterWith,
            ProgressListener progressListener)
    {
        SequenceSearchRetrieveCallback searchRetrieveCallback = null;
        Proxy pool = null;
        try {
            // The pool is drained in finally on every exit, including the silent return when no
            // destination can be found.
            pool = AutoreleasePoolUtilities.createAutoreleasePool();

            boolean storeResultsUnderSearchResultRoot = UserEditablePreferences.getBooleanSettingIfNotPresent(
                    "SequenceSearchOperation.storeResultsUnderSearchResultsRoot", false);
            WritableDatabaseService destination = null;
            // Destination order: the SearchResults service if the preference is set, else the
            // first document's database if it is writable, else the default results destination.
            // If all of these are null the search is abandoned with no callback created and no
            // error shown.
            if(asyncCallback == null) {
                if(storeResultsUnderSearchResultRoot) {
                    destination = (WritableDatabaseService) PluginUtilities.getGeneiousService("SearchResults");
                }
                else if(annotatedDocuments.length > 0) {
                    DatabaseService search = annotatedDocuments[0].getDatabase();
                    if(search instanceof WritableDatabaseService) {
                        destination = (WritableDatabaseService) search;
                    }
                }
                if(destination == null) {
                    destination = ServiceUtilities.getResultsDestination();
                    if(destination == null) {
                        return;
                    }
                }
            }

            List<AnnotatedPluginDocument> querySequenceDocuments = new ArrayList<AnnotatedPluginDocument>();
            DatabaseService service = searchOptions.getDatabaseService();
            String databaseLocation = searchOptions.getDatabaseName();
            boolean binIntoHits = searchOptions.isBinIntoHitsAndNoHits();
            boolean queryCentricOnly = searchOptions.isQueryCentricOnly();

            Options programOptions = searchOptions.getProgramOptions();
            String resultFolderName = searchOptions.buildSearchName();


            SequenceSelectionWithDocuments querySequenceSelectionWithDocuments =
                    searchOptions.getQuerySelection(
                            UserEditablePreferences.getBooleanSettingIfNotPresent(removeTrimRegionsSetting, true));
            final List<SequenceDocument> querySequences = querySequenceSelectionWithDocuments.getSequences();

            WritableDatabaseService resultFolder = null;
            // Only interactive searches get a folder. The name is made unique within the
            // destination, so repeated searches with the same name do not collide. destination is
            // non-null here because of the return above.
            if(asyncCallback == null) {
                resultFolder = destination.createChildFolder(FileUtils.getUniqueFolderName(resultFolderName, destination, false));
            }
            List<String> names;
            // Multiple queries get one numbered name each, computed on each get. With 12 queries,
            // zeroPadIndex(i + 1, 13) pads to 2 digits, giving "01.<name>" through "12.<name>". A
            // single query or none uses the search name itself.
            if (querySequences.size() > 1) {
                names = new AbstractList<String>() {
                    public String nameForIndex(int i) {
                        return zeroPadIndex(i + 1, querySequences.size() + 1) + "." + querySequences.get(i).getName();
                    }

                    public int size() {
                        return querySequences.size();
                    }

                    public String get(int i) {
                        return nameForIndex(i);
                    }
                };
            } else {
                names = Collections.singletonList(resultFolderName);
            }

            // In interactive mode each document containing a query is copied into the destination,
            // and the selection is rebuilt over the copies so results refer to saved documents. In
            // workflow mode the originals are kept. Either way they are collected so they can be
            // recorded as result URNs below.
            if(searchOptions.isQueryFromDocuments()) {
                List<AnnotatedPluginDocument> savedDocuments = new ArrayList<AnnotatedPluginDocument>(querySequenceSelectionWithDocuments.getDocuments().size());
                for (AnnotatedPluginDocument pluginDoc : querySequenceSelectionWithDocuments.getDocuments()) {
                    savedDocuments.add(destination != null ? destination.addDocumentCopy(pluginDoc, ProgressListener.EMPTY) : pluginDoc);
                }
                querySequenceSelectionWithDocuments = new SequenceSelectionWithDocuments(savedDocuments, querySequenceSelectionWithDocuments.getSequenceSelection(), SequenceSelectionWithDocuments.TRIMMING_EXTRACTION_STRATEGY);
                querySequenceDocuments.addAll(savedDocuments);
            }

            // Precedence: query-centric wins over binning, and binning wins over the single-hit
            // case; every kind receives the same constructor arguments.
            if(searchOptions.isQueryCentricOnly()) {
                searchRetrieveCallback = new QueryCentricRetrieveCallback(
                        resultFolder,
                        names,
                        querySequenceSelectionWithDocuments,
                        service,
                        sequenceSearchesManager,
                        asyncCallback);
            }
            else if (binIntoHits) {
                searchRetrieveCallback = new BinnedRetrieveCallback(
                        resultFolder,
                        names,
                        querySequenceSelectionWithDocuments,
                        service,
                        sequenceSearchesManager,
                        asyncCallback);
            } else {
                if(searchOptions.getMaxHits() == 1) {
                    searchRetrieveCallback = new SingleHitRetrieveCallback(
                            resultFolder,
                            names,
                            querySequenceSelectionWithDocuments,
                            service,
                            sequenceSearchesManager,
                            asyncCallback);
                }
                else {
                    searchRetrieveCallback = new SequenceSearchRetrieveCallback(
                            resultFolder,
                            names,
                            querySequenceSelectionWithDocuments,
                            service,
                            sequenceSearchesManager,
                            asyncCallback);
                }
            }
            // Progress and search options are attached before the callback is registered or handed
            // to any service, since the service reports into it.
            searchRetrieveCallback.setProgressListener(progressListener);
            searchRetrieveCallback.setSearchOptions(searchOptions, getUniqueId());

            if(destination != null) {
                searchRetrieveCallback.addResultUrns(querySequenceDocuments);
            }

            // Only interactive searches are tracked; workflow searches report through their own
            // callback.
            if(asyncCallback == null) {
                sequenceSearchesManager.addSearch(searchRetrieveCallback);
            }

            // Services implementing SequenceSearchDatabaseService get one input carrying every
            // setting. Other services fall back to batchSequenceSearch, which receives only
            // documents, database location, program options and the callback, so hit limits,
            // binning and range extension are not passed to them.
            if(service instanceof SequenceSearchDatabaseService) {
                final SequenceSearchDatabaseService.SequenceSearchInput searchInput =
                        new SequenceSearchDatabaseService.SequenceSearchInput(querySequenceSelectionWithDocuments, databaseLocation, programOptions, searchRetrieveCallback);
                searchInput.setMaxHits(searchOptions.getMaxHits());
                searchInput.setBinIntoHitsAndNoHits(binIntoHits);
                searchInput.setReturnQueryCentricDocumentOnly(queryCentricOnly);
                searchInput.setExtendRange(searchOptions.getExtendedRegionSize());
                searchInput.setDownloadFullSequence(searchOptions.isFullSequenceRetrieved());
                searchInput.setAnnotateSummaries(searchOptions.isRetrievingBeyondMatchingRegion());
                ((SequenceSearchDatabaseService) service).sequenceSearch(searchInput);
            }
            else {
                List<AnnotatedPluginDocument> pluginDocuments;
                // Profile input sends the originally selected documents unchanged instead of
                // extracting sequences.
                if(searchOptions.getInputMethodValue() instanceof ProfileOptionValue) {
                    pluginDocuments = Arrays.asList(annotatedDocuments);
                }
                else {
                    pluginDocuments = new ArrayList<AnnotatedPluginDocument>();
                    int selectedLength = querySequences.size();
                    for(int idx = 0; idx < selectedLength; idx++) {
                        SequenceDocument origSequence = querySequences.get(idx);
                        AnnotatedPluginDocument origAnnotatedDoc = querySequenceSelectionWithDocuments.getContainingDocument(idx);
                        // An identity match means the whole document was selected, so it is used
                        // directly and copied only if it is not already local. Otherwise the query
                        // is a part or trimmed extract: it is converted to a plugin document if
                        // needed and wrapped in a new annotated document, and its containing
                        // document is copied to the destination.
                        if (origAnnotatedDoc.getDocument() == origSequence) {
                            pluginDocuments.add(origAnnotatedDoc);
                            if(!origAnnotatedDoc.isInLocalRepository()) {
                                destination.addDocumentCopy(origAnnotatedDoc, ProgressListener.EMPTY);
                            }
                        } else {
                            if (!PrivateApiHelper.isPluginDocument(origSequence)) {
                                origSequence = DocumentConverter.toPluginDocument(origSequence);
                            }
                            pluginDocuments.add(DocumentUtilities.createAnnotatedPluginDocument(origSequence));
                            destination.addDocumentCopy(origAnnotatedDoc, ProgressListener.EMPTY);
                        }
                    }
                }
                service.batchSequenceSearch(pluginDocuments, databaseLocation, programOptions, searchRetrieveCallback);
            }

            //noinspection ConstantConditions
            if (asyncCallback != null && searchRetrieveCallback.isCanceled() && !progressListener.isCanceled() && Geneious.isHeadless()) {
                throw new DocumentOperationException("Canceled due to running low on memory");
            }
            // Normal completion passes true; the failure path instead passes whether the failure
            // was a retrieval cancellation.
            searchRetrieveCallback.finish(true);
        }
        catch (DatabaseServiceException e) {
            handleSearchFailure(searchRetrieveCallback, e, asyncCallback);
        }
        catch(RuntimeDocumentOperationException e) {
            // Callbacks can raise the unchecked wrapper during the search; its cause is unwrapped
            // so it is reported or rethrown like the checked failures.
            handleSearchFailure(searchRetrieveCallback, e.getCause(), asyncCallback);
        }
        catch (DocumentOperationException e) {
            handleSearchFailure(searchRetrieveCallback, e, asyncCallback);
        }
        catch (CallbackException e) {
            handleSearchFailure(searchRetrieveCallback, e, asyncCallback);
        }
        catch(SequenceSelectionWithDocuments.SelectedDocumentsModifiedException e) {
            handleSearchFailure(searchRetrieveCallback, e, asyncCallback);
        }
        finally {
            AutoreleasePoolUtilities.drainAutoreleasePool(pool);
            // In both modes this is the caller's callback, so an OperationManagerCallback is
            // unregistered however runSearch ends.
            if (callbackToRegisterWith instanceof OperationManagerCallback) {
                OperationManagerRegistry.unregister((OperationManagerCallback) callbackToRegisterWith);
            }
        }

    }

    /**
     * Keeps documents whose database is read-only or writable but not local. Documents with no
     * database are dropped, and input order is preserved.
     */
    static List<AnnotatedPluginDocument> filterNonLocalDocuments(List<AnnotatedPluginDocument> oldDocuments) {
        List<AnnotatedPluginDocument> filteredDocs = new ArrayList<AnnotatedPluginDocument>();
        for(AnnotatedPluginDocument doc : oldDocuments) {
            DatabaseService service = doc.getDatabase();
            if(service != null && (!(service instanceof WritableDatabaseService) || !((WritableDatabaseService)service).isLocal())) {
                filteredDocs.add(doc);
            }
        }
        return filteredDocs;
    }

    /**
     * With a callback the method always throws, wrapping other throwables in a
     * DocumentOperationException. Without one, a retrieval cancellation cancels the callback and
     * finishes it with true, other failures finish it with false, and only non-cancellation
     * failures are reported. searchRetrieveCallback is null when the failure happened before it
     * was built, so the report then omits the search name.
     */
    static void handleSearchFailure(SequenceSearchRetrieveCallback searchRetrieveCallback, Throwable e, OperationCallback callback) {
        if(callback != null) {
            if(e instanceof DocumentOperationException) {
                throw new RuntimeDocumentOperationException((DocumentOperationException)e);
            }
            else {
                throw new RuntimeDocumentOperationException(new DocumentOperationException(e));
            }
        }
        boolean searchCanceled = e instanceof DocumentRetrievalCanceledException;
        boolean operationCanceled = e instanceof DocumentOperationException.Canceled;
        if(searchRetrieveCallback != null) {
            if(searchCanceled) {
                searchRetrieveCallback.cancel();
            }
            searchRetrieveCallback.finish(searchCanceled);
        }
        if (!searchCanceled && !operationCanceled) {
            ErrorUtilities.reportError("Search failed" + (searchRetrieveCallback != null ? " (" + searchRetrieveCallback.getSearchName() + ")" : ""), e);
        }
    }

    @Override
    public Options getOptions(SequenceSelection selectionContext, AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // Same documents, selection and service ID in both modes; only the options class differs.
        if(PrivateApiHelper.isWorkflowContext()) {
            return new SequenceSearchWorkflowOptions(Arrays.asList(documents), selectionContext, superServiceUniqueId, false);
        }
        return new SequenceSearchOptions(Arrays.asList(documents), selectionContext, superServiceUniqueId, false);
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // General options are built with no documents and no selection, and with the final flag
        // set to true instead of false.
        return new SequenceSearchWorkflowOptions(Collections.<AnnotatedPluginDocument>emptyList(), null, superServiceUniqueId, true);
    }

    /**
     * Left-pads index with zeros to the digit count of size, computed as floor(log10(size)) + 1.
     * Example: index 3, size 101 gives length 3 and "003". An index with more digits than that is
     * returned unpadded.
     */
    private static String zeroPadIndex(int index, int size) {
        int len = (int) (Math.log10(size) + 1);
        String str = Integer.toString(index);
        StringBuilder builder = new StringBuilder();
        int i = 0;
        for (; i < len - str.length(); i++) {
            builder.append("0");
        }
        builder.append(str);
        return builder.toString();
    }

    /**
     * Checks that all documents given are sequences, sequence lists or alignments and not summary sequences.
     *
     * @param annotatedDocuments Documents to check for being sequence documents.
     * @throws DocumentOperationException if any of the documents given is a summary sequence or not a sequence
     */
    public static void validateSequenceDocuments(List<AnnotatedPluginDocument> annotatedDocuments) throws DocumentOperationException {
        // Stops at the first bad document. The summary check runs first so a summary document gets
        // the download-first message rather than the generic one.
        for(AnnotatedPluginDocument doc : annotatedDocuments) {
            if(SummaryDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                throw new DocumentOperationException("<html><b>'" + doc.getName() + "' is a summary sequence.</b>" +
                        "<br><br>Please either download the full sequence first or remove any selected summary sequences and try again.</html>");
            }
            else if(!DocumentType.isSequence(doc) && !DocumentType.isSequenceList(doc) && !DocumentType.isAlignment(doc)) {
                throw new DocumentOperationException("<html><b>'" + doc.getName() + "' is not a sequence.</b>" +
                        "<br><br>BLAST only works on sequences, sequence lists, or alignments. Please deselect any non-matching documents and then try again.");
            }
        }
    }
}
