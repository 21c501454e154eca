/*
 * Builds a RetrieveFromSummariesTask from a CLI retrieve request, reusing the request's BLAST
 * program as the task name and wrapping the imported documents with no extra import info.
 */
package com.nordedex.iseek.application.cli;

import com.nordedex.geneious.cli.jto.CliRetrieveFromSummariesRequest;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

import org.jdom.JDOMException;

public class RetrieveFromSummariesRequestHandler extends CliTaskHandler<CliRetrieveFromSummariesRequest, RetrieveFromSummariesTask> {

    public RetrieveFromSummariesRequestHandler() {
        super(CliRetrieveFromSummariesRequest.class, RetrieveFromSummariesTask.class);
    }

    @Override
    public RetrieveFromSummariesTask createTask(CliRetrieveFromSummariesRequest request,
                                                @Nullable List<AnnotatedPluginDocument> importedDocuments,
                                                @Nullable List<File> cliFiles,
                                                ExportSettings exportSettings) throws DatabaseServiceException, JDOMException,
            DocumentOperationException, IOException {

        // The task is always given an empty URN array, and cliFiles is not passed on.
        return new RetrieveFromSummariesTask(request.getBlastProgram(),
                new ImportedDocuments(importedDocuments, null), exportSettings, createTaskFiles(request),
                new URN[0]);
    }
}
