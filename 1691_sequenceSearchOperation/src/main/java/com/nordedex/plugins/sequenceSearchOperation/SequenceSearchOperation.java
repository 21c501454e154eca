/*
 * Runs a BLAST-style sequence search for selected documents, or opens a web search page instead.
 * performOperation validates the selection and unwraps parent options to the chosen child page. It
 * then either opens a website, runs runSearch synchronously in workflow mode with a callback, or
 * runs it on a background thread with no callback. runSearch picks a destination, builds a
 * SearchTask subtype and hands it to the chosen database service. Failures go through
 * handleSearchFailure, which rethrows when a callback exists and otherwise closes the task and
 * reports. The searches manager passed at construction receives only interactive (callback-less)
 * searches.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import ca.weblite.objc.Proxy;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.SequenceDocumentConverter;
import com.nordedex.geneious.common.operations.OperationManagerCallback;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.common.urls.ServerUrlSettings;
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
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.ParentSearchOptions;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.SearchViaWebsiteOptions;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.SequenceSearchOptions;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.SequenceSearchWorkflowOptions;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.ProfileOptionValue;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.queryinputmethodoptions.AlwaysUseSelectedDocumentsMethodOptions;
import com.nordedex.plugins.sequencesearch.CallbackException;
import com.nordedex.utilities.AutoreleasePools;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

public class SequenceSearchOperation extends DocumentOperation {

    /**
     * superServiceUniqueIdToLimitTo is only stored here and is passed to every options object this
     * operation builds.
     */
    public SequenceSearchOperation(SearchContext sequenceSearchesManager, String uniqueId, String superServiceUniqueIdToLimitTo) {
        this.searchesManager = sequenceSearchesManager;
        this.uniqueId = uniqueId;
        this.superServiceUniqueId = superServiceUniqueIdToLimitTo;
    }

    /**
     * Shared registry of running searches; runSearch adds a task to it only when no callback is
     * supplied.
     */
    private final SearchContext searchesManager;
    private final String uniqueId;
    private final String superServiceUniqueId;



    private static final String ncbiWebSearchUrlKey = "NCBI_WEB_SEARCH_URL";

    /**
     * Preference key read in runSearch to decide whether trimmed regions are dropped from the
     * query selection; the static block registers it with a default of true.
     */
    private static final String removeTrimRegionsSetting = "SequenceSearchOperation.removeTrimRegions";
    static {
        UserEditablePreferences.getBooleanSettingIfNotPresent(removeTrimRegionsSetting, true);
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions(
                "BLAST...",
                "Search in local or public databases for sequences that are similar to your query",
                IconUtilities.getIcons("sequenceSearch16.png", "sequenceSearch24.png",
                        "sequenceSearch32.png", "sequenceSearch48.png", "sequenceSearch64.png")
        ).setInMainToolbar(true, 0.13).setToolbarName("BLAST").setInPopupMenu(true, 0.23).
                setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.21);
    }


    public String getHelp() {
        return "";
    }

    /**
     * A minimum of zero allows the operation to run with nothing selected.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
            new DocumentSelectionSignature(PluginDocument.class, 0, Integer.MAX_VALUE)                
        };
    }

    public boolean isDocumentGenerator() {
        return false;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void performOperation(final AnnotatedPluginDocument[] annotatedDocuments,
                                 final ProgressListener progressListener, Options options, final SequenceSelection sequenceSelection,
                                 final OperationCallback callback) throws DocumentOperationException {
        // Rejects summary and non-sequence documents before any options are inspected; an empty
        // array passes.
        checkSelectionIsSequences(Arrays.asList(annotatedDocuments));
        // ParentSearchOptions, returned by getOptions outside workflow mode, holds one child
        // Options per page; the chooser's selected value name is the key into that map.
        if(options instanceof ParentSearchOptions) {
            Options.Option childOptionsPageChooser = ((ParentSearchOptions) options).getChildOptionsPageChooser();
            if(childOptionsPageChooser == null) {
                throw new DocumentOperationException("No child options page chooser found");
            }
            String optionName = ((Options.OptionValue) childOptionsPageChooser.getValue()).getName();
            options = (Options) ((ParentSearchOptions) options).getChildOptions().get(optionName);
        }
        // Website searches never create a task; openSearchWebsite finishes the callback itself.
        if(options instanceof SearchViaWebsiteOptions) {
            openSearchWebsite((SearchViaWebsiteOptions)options, callback);
            return;
        }
        // In workflow mode the search runs on the calling thread with the callback, so results
        // flow back through it. handleSearchFailure wraps errors in
        // RuntimeDocumentOperationException, and the catch here unwraps them to the checked
        // exception this method declares.
        if(PrivateApiUtilities.isWorkflowMode()) {
            try {
                SequenceSearchOptions sequenceOptions;
                // Workflow options may resolve to different concrete search options depending on
                // the input documents, so they are chosen here per call.
                if(options instanceof SequenceSearchWorkflowOptions) {
                    sequenceOptions =  ((SequenceSearchWorkflowOptions)options).selectOptions(annotatedDocuments);
                }
                else {
                    sequenceOptions =  (SequenceSearchOptions)options;
                }
                runSearch(sequenceOptions, annotatedDocuments, callback, callback, progressListener);

            } catch (RuntimeDocumentOperationException e) {
                throw e.getCause();
            }

        }
        else {
            // Outside workflow mode, getOptions returns ParentSearchOptions, so after the unwrap
            // above this cast expects the child page to be SequenceSearchOptions.
            final SequenceSearchOptions options2 = (SequenceSearchOptions)options;

            // Interactive searches run asynchronously: callback is passed as null, which makes
            // runSearch store results in a database folder. The original callback goes only as
            // managerCallback, to be finished when the thread ends.
            Thread thread = new Thread("BLAST") {
                @Override
                public void run() {
                    runSearch(options2, annotatedDocuments, null, callback, ProgressListener.EMPTY);
                }
            };
            thread.setPriority(3);
            thread.start();
        }
    }
    /**
     * callback non-null means workflow mode, where results are delivered through it and no
     * destination folder is made. managerCallback is only finished in the finally block, and that
     * also happens on the early return when no destination is found.
     */
    private void runSearch(SequenceSearchOptions options, AnnotatedPluginDocument[] annotatedDocuments, OperationCallback callback,final OperationCallback managerCallback, ProgressListener progressListener) {
        SearchTask task = null;
        Proxy proxy = null;
        try{
            // The autorelease pool proxy is released in the finally block however the method
            // exits.
            proxy = AutoreleasePools.create();
            boolean storeInSearchResults = UserEditablePreferences.getBooleanSettingIfNotPresent("SequenceSearchOperation.storeResultsUnderSearchResultsRoot", false);
            WritableDatabaseService destination = null;
            // Destination order for interactive searches: the SearchResults service if that
            // preference is set. Otherwise the first document's database, if it is writable.
            // Otherwise the generic results destination. If all of these are null, the search is
            // abandoned.
            if (callback == null) {

                if (storeInSearchResults) {
                    destination = (WritableDatabaseService)PluginUtilities.getGeneiousService("SearchResults");
                }
                else {
                    if (annotatedDocuments.length > 0) {
                        DatabaseService service = annotatedDocuments[0].getDatabase();
                        if (service instanceof WritableDatabaseService) {
                            destination = (WritableDatabaseService)service;
                        }
                    }
                }
                if (destination == null) {
                    destination = ServiceUtilities.getResultsDestination();
                    if (destination == null) {
                        return;
                    }
                }
            }

            // Collects copies of query documents; it is passed to the task only when a destination
            // exists.
            final List<AnnotatedPluginDocument> addedDocuments = new ArrayList<AnnotatedPluginDocument>();
            DatabaseService wantedDatabase = options.getSearchDatabase();
            String customEntrezQueryString = options.getEntrezQuery();
            boolean expectToGetHitsOnly = options.isBinIntoHitsAndNoHits();
            boolean queryCentricSummariesOnly = options.isReturnQueryCentricDocumentOnly();
            Options webEntrezOptions = options.getEntrezOptions();
            String hitsFolderName = options.getResultsFolderName();


            SequenceSelectionWithDocuments sequenceSelection = options.getQuerySelection(UserEditablePreferences.getBooleanSettingIfNotPresent(removeTrimRegionsSetting, true));

            final List<SequenceDocument> sequenceDocumentsToSearchWith = sequenceSelection.getSequences();

            WritableDatabaseService parentDestination = null;
            if(callback == null) {
                // A uniquely named child folder under the destination holds all result folders of
                // this search.
                parentDestination = destination.createChildFolder(FileUtils.getUniqueFolderName(hitsFolderName, destination, false));
            }

            List<String> resultFolderNames;
            // With several query sequences each gets its own folder name, computed lazily from its
            // position. For 12 sequences zeroPadIndex gets max 13, width 2, so the first name is
            // "01." plus the sequence name. A single query just uses the configured results folder
            // name.
            if(sequenceDocumentsToSearchWith.size() > 1) {
                // one numbered result folder per query sequence
                resultFolderNames = new AbstractList<String>() {
                    private String getName(int i) {
                        return zeroPadIndex(i + 1, sequenceDocumentsToSearchWith.size() + 1) + "." + sequenceDocumentsToSearchWith.get(i).getName();
                    }
                    public int size() {
                        return sequenceDocumentsToSearchWith.size();
                    }

                    @Override
                    public String get(int index) {
                        return getName(index);
                    }
                };
            } else {
                resultFolderNames = Collections.singletonList(hitsFolderName);
            }
            // In workflow mode there is no destination, so the original documents are kept.
            // Otherwise the selection is rebuilt over the copies so the search refers to them.
            if(options.isCopyQueryDocuments()) {
                List<AnnotatedPluginDocument> newDocuments = new ArrayList<AnnotatedPluginDocument>(sequenceSelection.getDocuments().size());
                for (AnnotatedPluginDocument sequenceDocument : sequenceSelection.getDocuments()) {
                    newDocuments.add(destination == null ? sequenceDocument : destination.addDocumentCopy(sequenceDocument, ProgressListener.EMPTY));
                }
                sequenceSelection = new SequenceSelectionWithDocuments(newDocuments, sequenceSelection.getSequenceSelection(), SequenceSelectionWithDocuments.TRIMMING_EXTRACTION_STRATEGY);
                addedDocuments.addAll(newDocuments);
            }

            // Task type precedence: query-centric summaries first, then hit/no-hit binning, then a
            // single-hit search, then the general SearchTask. All are assigned to a SearchTask
            // variable.
            if (options.isReturnQueryCentricDocumentOnly()) {
                QueryCentricSearchOperation searchTask = new QueryCentricSearchOperation(parentDestination, resultFolderNames, sequenceSelection, wantedDatabase, searchesManager, callback, options.getSearchParameters());
                searchTask.setQueryCentric(options.isQueryCentric());
                task = searchTask;

            } else if(expectToGetHitsOnly){
                task = new ResultlessSearchOperation(parentDestination, resultFolderNames, sequenceSelection, wantedDatabase, searchesManager, callback, options.getSearchParameters());
            }
            else
            {
                if(options.getMaxHits() == 1) {
                    task = new DocumentSearchOperation(parentDestination, resultFolderNames, sequenceSelection, wantedDatabase, searchesManager, callback, options.getSearchParameters());

                } else {

                    task = new SearchTask(parentDestination, resultFolderNames, sequenceSelection, wantedDatabase, searchesManager, callback, options.getSearchParameters());
                }
            }
            task.setProgressListener(progressListener);

            task.setOptions(options, getUniqueId());


	        // Only interactive searches have a destination, so only they receive the list of
	        // copied query documents.
	        if (destination != null) {
		        task.setAddedDocuments(addedDocuments);
	        }
	        if (callback == null) {
                searchesManager.addSearch(task);
            }

	        // Services implementing SequenceSearchDatabaseService receive the whole selection plus
	        // all result options in one input object. Other services get a list of annotated
	        // documents via batchSequenceSearch.
	        if(wantedDatabase instanceof SequenceSearchDatabaseService) {
		        SequenceSearchDatabaseService.SequenceSearchInput input = new SequenceSearchDatabaseService.SequenceSearchInput(sequenceSelection, customEntrezQueryString, webEntrezOptions, task);

                input.setMaxHits(options.getMaxHits());
                input.setBinIntoHitsAndNoHits(expectToGetHitsOnly);
                input.setReturnQueryCentricDocumentOnly(queryCentricSummariesOnly);
                input.setExtendRange(options.getExtendRange());
                input.setDownloadFullSequence(options.isDownloadFullSequence());
                input.setAnnotateSummaries(options.isAnnotateSummaries());
	            ((SequenceSearchDatabaseService)wantedDatabase).sequenceSearch(input);
	        } else {
		        List<AnnotatedPluginDocument> documentsToSearchWith;
		        // For non-profile input, each extracted sequence is matched by index to the
		        // document that contains it.
		        if(options.getQueryInputMethod() instanceof ProfileOptionValue) { //profile searches use the originally selected documents
			        documentsToSearchWith = Arrays.asList(annotatedDocuments);
		        }
		        else
		        {
			        documentsToSearchWith = new ArrayList<AnnotatedPluginDocument>();
			        for (int i = 0, localAnnotatedDocumentsCount = sequenceDocumentsToSearchWith.size(); i < localAnnotatedDocumentsCount; i++) {
				        SequenceDocument sequenceDocument = sequenceDocumentsToSearchWith.get(i);
				        AnnotatedPluginDocument containingDocument = sequenceSelection.getContainingDocument(i);
				        // Identity comparison: when the sequence is the containing document's own
				        // object, the whole document was selected and can be searched directly. It
				        // is copied to the destination only if it is not already in the local
				        // repository.
				        if(containingDocument.getDocument() == sequenceDocument) {
					        documentsToSearchWith.add(containingDocument);
							if(!containingDocument.isInLocalRepository()) {
							    destination.addDocumentCopy(containingDocument, ProgressListener.EMPTY);
							}
				        }
				        else {
							// A partial or derived sequence is converted to a standard sequence
							// when needed and wrapped in a new annotated document. Its containing
							// document is copied to the destination.
							SequenceDocument sd = sequenceDocument;
	                        if(!PrivateApiUtilities.isStandardSequence(sd)) {
		                        sd = SequenceDocumentConverter.toStandardSequence(sd);
	                        }
	                        documentsToSearchWith.add(DocumentUtilities.createAnnotatedPluginDocument(sd));
					        destination.addDocumentCopy(containingDocument, ProgressListener.EMPTY);
				        }
			        }
		        }
		        wantedDatabase.batchSequenceSearch(documentsToSearchWith, customEntrezQueryString, webEntrezOptions, task);

	        }

            // In headless workflow runs, a task that became canceled without the user canceling
            // the progress listener is reported as a low-memory cancellation instead of silently
            // succeeding.
            if(callback != null && task.isCanceled() && !progressListener.isCanceled() && Geneious.isHeadless()) {
                throw new DocumentOperationException("Canceled due to running low on memory");
            }

            task.searchFinished(true);
            
        } catch (DatabaseServiceException e) {
            handleSearchFailure(task, e, callback);
        } catch (RuntimeDocumentOperationException e) {
            handleSearchFailure(task, e.getCause(), callback);
        } catch (DocumentOperationException e){
            handleSearchFailure(task, e, callback);
        } catch (CallbackException e) {
            handleSearchFailure(task, e, callback);
        } catch (SequenceSelectionWithDocuments.SelectedDocumentsModifiedException e) {
            handleSearchFailure(task, e, callback);
        } finally {
	        AutoreleasePools.release(proxy);

            // Finishing here rather than on success makes sure the operation manager is told the
            // search ended on every path, including exceptions and the early return.
            if(managerCallback instanceof OperationManagerCallback) {

                com.nordedex.geneious.common.operations.OperationManagerCallbacks.finish(((OperationManagerCallback) managerCallback));
            }

        }
    }

    /**
     * The URL is opened in the system browser; the callback is finished in the finally block even
     * if building the URL throws.
     */
    private void openSearchWebsite(SearchViaWebsiteOptions options, OperationCallback callback) throws DocumentOperationException{
        String urlString = buildSearchWebsiteUrl(options);
        try {
            SystemUtilities.openUrl(new URL(urlString));

        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }finally {
            if(callback instanceof OperationManagerCallback) {
                com.nordedex.geneious.common.operations.OperationManagerCallbacks.finish(((OperationManagerCallback) callback));
            }

        }
    }

    /**
     * The URL is built from the configured base plus fixed query parameters, the contact email and
     * the program value of the NCBISearchType option. When the options are not an empty search,
     * each query sequence becomes a FASTA record joined by the platform line separator. For
     * example, a sequence named "my seq" becomes ">my_seq", a line break and its cleaned residues.
     * The joined text is URL-encoded with the default charset.
     */
    public String buildSearchWebsiteUrl(SearchViaWebsiteOptions options) throws DocumentOperationException{
        String toReturn = ServerUrlSettings.getInstance().getUrl(ncbiWebSearchUrlKey) +
                "Blast.cgi?" +
                "tool=geneious&" +
                "email=" + Utils.getContactEmail() +
                "&CMD=Web&PAGE_TYPE=BlastSearch&PROGRAM=" + options.getValueAsString("NCBISearchType");
        if(!options.isEmptySearch()) {
            List<SequenceDocument> doc = options.getQuerySequences();
            String[] queries = new String[doc.size()];
            for(int i=0; i<doc.size(); i++) {
                queries[i] = ">"+ (doc.get(i).getName()).replaceAll("\\s", "_") + System.lineSeparator() + toQueryString(doc.get(i));
                }
            toReturn = toReturn + "&QUERY=" + URLEncoder.encode(String.join(System.lineSeparator(), queries), Charset.defaultCharset());
        }
        return toReturn;
    }

    /**
     * Makes residues suitable for a web query: question marks become the maximal ambiguity symbol
     * for the sequence type, then gaps and whitespace are removed. For example, "AC-G T" becomes
     * "ACGT".
     */
    private String toQueryString(SequenceDocument sequenceDocument) {
        String seq = sequenceDocument.getSequenceString();

        seq = SequenceUtilities.replaceQuestionMarksWithMaximalAmbiguitySymbol(SequenceUtilities.getSequenceType(sequenceDocument), seq);

        seq = seq.replace("-", "");
        seq = seq.replaceAll("\\s+", "");

        return seq;
    }

    /**
     * A document counts as non-local if its database is not writable, or is writable but not
     * local. Documents with no database are left out.
     */
    static List<AnnotatedPluginDocument> getNonLocalDocuments(List<AnnotatedPluginDocument> annotatedDocuments) {
        List<AnnotatedPluginDocument> nonLocalDocuments = new ArrayList<AnnotatedPluginDocument>();
        for (AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
            DatabaseService service = annotatedDocument.getDatabase();
            if (service != null && (!(service instanceof WritableDatabaseService) || !((WritableDatabaseService)service).isLocal())) {
                nonLocalDocuments.add(annotatedDocument);
            }
        }
        return nonLocalDocuments;
    }

    /**
     * With a callback (workflow mode) the error is always rethrown as
     * RuntimeDocumentOperationException and the task is left untouched. Otherwise the task is
     * closed and the error reported.
     */
    static void handleSearchFailure(SearchTask task, Throwable e, OperationCallback callback) {
        if (callback != null) {
            if (e instanceof DocumentOperationException) {
                throw new RuntimeDocumentOperationException((DocumentOperationException)e);
            }
            else {
                throw new RuntimeDocumentOperationException(new DocumentOperationException(e));
            }
        }
        // Two cancellation kinds are recognised: a retrieval cancellation marks the task and is
        // passed to searchFinished. Either kind suppresses the error report.
        boolean isCanceled = e instanceof DocumentRetrievalCanceledException;

        boolean isCanceled2 = e instanceof DocumentOperationException.Canceled;
        if(task != null) {
            if(isCanceled) {
                task.markRetrievalCanceled();
            }
            task.searchFinished(isCanceled);
        }
       
        if(!isCanceled && !isCanceled2) {
            ErrorUtilities.reportError("Search failed" + (task != null ? (" (" + task.getSearchName() + ")")  : ""), e);

        }

    }

    /**
     * Workflow mode gets workflow options, which performOperation resolves per document set.
     * Interactive mode gets parent options, whose chosen child page performOperation unwraps.
     */
    public Options getOptions(SequenceSelection selection, AnnotatedPluginDocument... documents) throws DocumentOperationException {
        if(PrivateApiUtilities.isWorkflowMode()) {
            return new SequenceSearchWorkflowOptions(
                    Arrays.asList(documents),
                    selection,
                    superServiceUniqueId, false, false);

        }else {
            return new ParentSearchOptions(Arrays.asList(documents), selection, superServiceUniqueId, false);

        }

    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // Built with no documents and no selection, so it serves as document-independent default
        // options.
        return new SequenceSearchWorkflowOptions(Collections.<AnnotatedPluginDocument>emptyList(), null, superServiceUniqueId, true, false);
    }

    /**
     * The options hold exactly one document with an empty selection interval, so the query input
     * comes from the whole selected document.
     */
    public SequenceSearchOptions createSearchOptions(AnnotatedPluginDocument sequenceDocument, boolean forSingleSearch) throws DocumentOperationException {
        return  new SequenceSearchOptions(
                Collections.singletonList(sequenceDocument),
                new SequenceSelection(new SequenceSelection.SelectionInterval[0]),
                superServiceUniqueId, forSingleSearch, AlwaysUseSelectedDocumentsMethodOptions.INPUT_METHOD, false, true);

    }

    /**
     * The width is the number of decimal digits in max, and i is left-padded with zeros to that
     * width. For i=3 and max=100, width is 3 and the result is "003". If i already has at least
     * that many digits, no padding is added.
     */
    private static String zeroPadIndex(int i, int max) {
        int width = (int)(Math.log10(max) + 1);
        String num = Integer.toString(i);
        StringBuilder ret = new StringBuilder();
        for(int j=0; j < width - num.length(); j++) {
            ret.append("0");
        }

        ret.append(num);
        return ret.toString();
    }

    /**
     * Summary documents are checked first because they may otherwise pass as sequences; the first
     * offending document stops the check with a message naming it.
     */
    public static void checkSelectionIsSequences(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        for (AnnotatedPluginDocument doc : documents) {
            if(SummaryDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                throw new DocumentOperationException(
                        "<html><b>'"+doc.getName() + "' is a summary sequence.</b><br><br>"+
                        "Please either download the full sequence first or remove any " +
                                "selected summary sequences and try again.</html>");
            }
            if(!DocumentType.isSequence(doc) && !DocumentType.isSequenceList(doc) && !DocumentType.isAlignment(doc)) {
                throw new DocumentOperationException(
                        "<html><b>'"+doc.getName() + "' is not a sequence.</b><br><br>"+
                        "BLAST only works on sequences, sequence lists, or alignments. " +
                                "Please deselect any non-matching documents and then try again.");
            }
        }
    }
}
