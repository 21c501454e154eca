/*
 * Builds a BlastSearchTask from a CLI BLAST request, using the request's BLAST program as the task
 * name. The imported documents are wrapped with no extra import info, and an optional sequence
 * selection file named by the request is read into a selection.
 */
package com.nordedex.iseek.application.cli;

import com.nordedex.geneious.cli.jto.CliBlastSearchRequest;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

import org.jdom.JDOMException;

/**
 * Initializes blast search task
 */
public class BlastSearchRequestHandler extends CliTaskHandler<CliBlastSearchRequest, BlastSearchTask> {
    public BlastSearchRequestHandler() {
        super(CliBlastSearchRequest.class, BlastSearchTask.class);
    }

    @Override
    public BlastSearchTask createTask(CliBlastSearchRequest request, @Nullable List<AnnotatedPluginDocument> importedDocuments,
                                      @Nullable List<File> cliFiles, ExportSettings exportSettings) throws DatabaseServiceException,
            JDOMException, DocumentOperationException, IOException {
        // A missing selection file path is passed on as a null File; a given path string is used
        // as is, so java.io.File resolves a relative one against the working directory.
        String sequenceSelectionFilePath = request.getSequenceSelectionFile();
        return new BlastSearchTask(request.getBlastProgram(), new ImportedDocuments(importedDocuments, null),
                GeneiousCli.readSequenceSelection(sequenceSelectionFilePath == null ? null : new File(sequenceSelectionFilePath)),
                exportSettings, createTaskFiles(request));
    }
}
