/*
 * Asks the headless BLAST service to retrieve documents for the imported documents and the given
 * URNs, then exports them. run collects what the service returns in a DocumentCollector and hands
 * it to GeneiousCli.exportResults. Any failure is written to the task's exception file when one is
 * set.
 */
package com.nordedex.iseek.application.cli;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;

import java.io.File;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class RetrieveFromSummariesTask extends SearchTaskBase implements ProgressTask {

    private final ExportSettings resultHandler;
    private final URN[] urns;

    public RetrieveFromSummariesTask(String name, ImportedDocuments input, ExportSettings resultHandler,
                                     TaskFiles output, URN[] urns) {
        super(name, input, output);
        this.resultHandler = resultHandler;
        this.urns = urns;
    }

    @Override
    public void run(ProgressListener progress) {
        // Progress is split 0.80 for retrieval and 0.10 for export, but only the first subtask is
        // opened; the export call below reports to the outer progress listener directly.
        CompositeProgressListener progressListener = new CompositeProgressListener(progress, 0.80, 0.10);

        progressListener.beginSubtask("Performing retrieval");
        DocumentCollector documentCollector = new DocumentCollector(progressListener);

        try {
            blastService.retrieve(
                    input.documents.toArray(new AnnotatedPluginDocument[input.documents.size()]), documentCollector, urns);

            GeneiousCli.exportResults(documentCollector.getDocuments(), output, input.info, resultHandler,
                    progress);
        } catch (Exception e) {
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
