/*
 * Runs a sequence similarity search against a chosen database on a background thread and sends the
 * hits into the SearchResults folder. performOperation reads the query documents, optional
 * consensus settings, program, search options and search name from SequenceSearchOptions. On its
 * own thread it then prepares a results location, copies queries not held locally into it, and
 * builds a SequenceSearchRetrieveCallback registered with the shared SearchResumeStore before
 * calling the database's batchSequenceSearch. The callback is told when the search ends or fails;
 * the operation itself returns at once with no documents.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.plugins.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jebl.util.ProgressListener;

public class SequenceSearchOperation extends DocumentOperation {

    /**
     * Shared store with which each search's callback is registered before the search starts.
     */
    private final SearchResumeStore resumptionManager;
    private final GeneiousActionOptions actionOptions;
    private final String uniqueId;
    /**
     * Passed on to SequenceSearchOptions; the plugin gives null for the general search action and
     * a fixed service name for the DeCypher action.
     */
    private final String requiredServiceName;

    public SequenceSearchOperation(SearchResumeStore resumptionManager, GeneiousActionOptions actionOptions, String uniqueId, String requiredServiceName) {
        this.resumptionManager = resumptionManager;
        this.actionOptions = actionOptions;
        this.uniqueId = uniqueId;
        this.requiredServiceName = requiredServiceName;
    }

    public GeneiousActionOptions getActionOptions() {
        return actionOptions;
    }

    public String getHelp(){
        return "";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[0];
    }

    public boolean isDocumentGenerator() {
        return false;
    }


    /**
     * Tells apart the instances the plugin builds from this class, which use "sequenceSearch" and
     * "decypherSearch".
     */
    public String getUniqueId() {
        return uniqueId;
    }

    public List<AnnotatedPluginDocument> performOperation(final AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progress, final Options options) throws DocumentOperationException {

        final SequenceSearchOptions sequenceSearchOptions = (SequenceSearchOptions) options;
        // The search runs off the calling thread so performOperation can return at once; run
        // catches its own errors because nothing it throws reaches the caller.
        Thread searchThread = new Thread("Sequence search") {
            @Override
            public void run() {
                
                // Stays null until the callback is built, which tells reportFailure whether there
                // is a search to finish.
                SequenceSearchRetrieveCallback callback = null;
                try {
                    final DatabaseService database = sequenceSearchOptions.getSelectedDatabase();

                    List<AnnotatedPluginDocument> documents = sequenceSearchOptions.getQueryDocuments();
                    Options consensusOptions = sequenceSearchOptions.getConsensusOptions();
                    if (consensusOptions != null) {
                        // With consensus settings, each query is replaced by its consensus, which
                        // keeps the original query's name.
                        documents = generateConsensus(documents, consensusOptions); // TODO: Generate a progress listener... somehow
                    }
                    String programName = sequenceSearchOptions.getSelectedProgramCode();
                    Options searchOptions = sequenceSearchOptions.getSearchOptions();

                    String searchName = sequenceSearchOptions.getSearchName();
                    List<AnnotatedPluginDocument> temporarySequences = new ArrayList<AnnotatedPluginDocument>();

                    WritableDatabaseService resultsFolder = (WritableDatabaseService) PluginUtilities.getGeneiousService("SearchResults");
                    // Create a unique folder to put the results into
                    List<String> documentNames = new ArrayList<String>();
                    // Several queries get a new subfolder of their own and numbered names; a
                    // single query writes straight into SearchResults under the search name.
                    if (documents.size() > 1) {
                        String folderName = searchName;
                        int count = 2;
                        // Takes the first unused folder name: if "Search" exists, "Search 2" is
                        // tried, then "Search 3", and so on.
                        while (resultsFolder.getChildService(folderName) != null) {
                            folderName = (searchName + " ") + (count++);
                        }
                        resultsFolder = resultsFolder.createChildFolder(folderName);

                        int x = 1;
                        for (AnnotatedPluginDocument document : documents) {
                            // Example: with 9 queries the width comes from 10, giving two digits,
                            // so names run from 01.name to 09.name; the prefix keeps results in
                            // query order when sorted by name.
                            String newName = padNumber(x++, documents.size() + 1) + "." + document.getName();
                            documentNames.add(newName);
                        }
                    } else {
                        documentNames.add(searchName);
                    }


                    List<AnnotatedPluginDocument> queryDocuments = new ArrayList<AnnotatedPluginDocument>();
                    for (AnnotatedPluginDocument document : documents) {
                        // Queries not in the local repository are copied into the results folder
                        // and searched as copies, which are recorded for deletion once the search
                        // completes.
                        if (!document.isInLocalRepository()) {
                            AnnotatedPluginDocument newDocument = resultsFolder.addDocumentCopy(document, ProgressListener.EMPTY);
                            queryDocuments.add(newDocument);
                            temporarySequences.add(newDocument);
                        } else {
                            queryDocuments.add(document);
                        }
                    }

                    callback = new SequenceSearchRetrieveCallback(resultsFolder, documentNames, database, resumptionManager);
                    callback.setDocumentToDeleteWhenSearchComplete(temporarySequences);
                    // Registration comes before the search starts, so the store knows the search
                    // while it is still running.
                    resumptionManager.registerSearch(callback);

                    database.batchSequenceSearch(queryDocuments, programName, searchOptions, callback);
                    // Reached only when batchSequenceSearch returns without throwing.
                    callback.searchFinished(true);
                } catch (DatabaseServiceException e) {
                    reportFailure(callback, e);
                } catch (DocumentOperationException e) {
                    reportFailure(callback, e);
                } catch (SequenceSearchRetrieveCallback.CallbackException e) {
                    reportFailure(callback, e);
                }
            }
        };
        // NORM_PRIORITY - 2 is 3 on Java's 1 to 10 scale, so the search yields to normal-priority
        // threads.
        searchThread.setPriority(Thread.NORM_PRIORITY - 2); // below normal priority
        searchThread.start();

        return null;
    }

    private List<AnnotatedPluginDocument> generateConsensus(List<AnnotatedPluginDocument> documents, Options consensusOptions) throws DocumentOperationException {
        // Hands off to the operation registered under "Generate_Consensus"; results are renamed by
        // position, so the i-th consensus takes the name of the i-th input.
        DocumentOperation consensusOperation = PluginUtilities.getDocumentOperation("Generate_Consensus");
        List<AnnotatedPluginDocument> consensus = consensusOperation.performOperation(documents, ProgressListener.EMPTY, consensusOptions);
        for (int i=0; i<consensus.size(); i++) {
            AnnotatedPluginDocument document = consensus.get(i);
            AnnotatedPluginDocument oldDocument = documents.get(i);
            document.setName(oldDocument.getName());
        }
        return consensus;
    }

    private static void reportFailure(SequenceSearchRetrieveCallback callback, Exception e) {
        if(callback != null) {
            // A cancellation still finishes the callback, passing true, but shows no error; every
            // other failure passes false and shows a message.
            callback.searchFinished(e instanceof DocumentRetrievalCanceledException);
        }
        if(!(e instanceof DocumentRetrievalCanceledException)) {
            ErrorUtilities.displayExceptionMessage("Search failed.", e);
        }
    }


    @Override
    public Options getOptions(SequenceSelection selectedSequences, AnnotatedPluginDocument... selectedDocuments) throws DocumentOperationException {
        return new SequenceSearchOptions(Arrays.asList(selectedDocuments), selectedSequences, requiredServiceName);
    }

    private static String padNumber(int x, int maxValue) {
        // Counts the digits of maxValue as floor(log10(maxValue)) + 1, so 10 gives 2 and 100 gives
        // 3; the loop then pads x on the left with zeros to that width, so padNumber(7, 10)
        // returns "07".
        int paddedLength = (int)(Math.log10(maxValue)+1);
        String number = Integer.toString(x);
        StringBuilder paddedNumber = new StringBuilder();
        for(int i = 0; i < paddedLength - number.length(); i++) {
            paddedNumber.append("0");
        }
        return paddedNumber.append(number).toString();
    }
}
