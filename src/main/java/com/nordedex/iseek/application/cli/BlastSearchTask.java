/*
 * Runs a BLAST search from the CLI through the headless BLAST service inherited from
 * SearchTaskBase and exports what it finds. getOptions and exportOptions prepare the search
 * options for the program held in name. runWithOptions then searches the imported documents,
 * optionally restricted to a sequence selection, gathers hits in a DocumentCollector and hands
 * them to GeneiousCli.exportResults. Failures are written to the task's exception file when one is
 * set.
 */
package com.nordedex.iseek.application.cli;

import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.privateApi.GeneiousServerOperationUtilities;
import com.nordedex.geneious.publicapi.databaseservice.SequenceSearchDatabaseService;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nullable;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.JDOMException;

public class BlastSearchTask extends SearchTaskBase implements OptionsTask {

    @Nullable
    private final SequenceSelection selection;
    private final ExportSettings resultHandler;

    public BlastSearchTask(String name, ImportedDocuments input, @Nullable SequenceSelection selection,
                           ExportSettings resultHandler, TaskFiles output) {
        super(name, input, output);
        this.selection = selection;
        this.resultHandler = resultHandler;
    }

    @Override
    public Options getOptions() {
        return blastService.getSequenceSearchOptions(name);
    }

    @Override
    public void exportOptions(Options optionsToExport, File destination) throws DocumentOperationException, JDOMException, IOException {
        GeneiousServerOperationUtilities.restoreOptionsValuesFromFile(destination, optionsToExport, name,
                AppBuild.getVersion());
    }

    @Override
    public void runWithOptions(Options options, ProgressListener progress) {
        try {
            // Two subtasks weighted 0.80 and 0.10, the search and then the export, each opened in
            // order by a beginSubtask call below.
            CompositeProgressListener progressListener = new CompositeProgressListener(progress, 0.80, 0.10);

            progressListener.beginSubtask("Performing retrieval");
            DocumentCollector documentCollector = new DocumentCollector(progressListener);

            // Without a selection the whole imported documents are searched; with one the search
            // input carries that selection as well.
            SequenceSelectionWithDocuments selectionWithDocuments = selection == null ?
                    new SequenceSelectionWithDocuments(input.documents) :
                    new SequenceSelectionWithDocuments(input.documents, selection);

            SequenceSearchDatabaseService.SequenceSearchInput searchInput = new SequenceSearchDatabaseService.SequenceSearchInput(
                    selectionWithDocuments, name, options, documentCollector);
            // Hits are delivered to documentCollector and read back below once the search returns.
            blastService.sequenceSearch(searchInput);

            progressListener.beginSubtask();
            GeneiousCli.exportResults(documentCollector.getDocuments(), output, input.info, resultHandler,
                    progressListener);

            progressListener.setComplete();
        } catch (Exception e) {
            // Stack traces are printed only under tests; otherwise the failure goes only to the
            // exception file, if one is set.
            if (TestGeneious.isRunningTest()) {
                e.printStackTrace();
            }
            File exceptionFile = output.exceptionFile;
            if (exceptionFile != null) {
                GeneiousCli.writeFatalException(exceptionFile, e);
            }
        }
    }
}
