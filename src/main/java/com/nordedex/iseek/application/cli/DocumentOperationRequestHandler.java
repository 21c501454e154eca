/*
 * Builds a DocumentOperationTask from a CLI document-operation request, looking the operation up
 * in OperationRegistry by the request's unique id. Unlike the other handlers it requires imported
 * documents. It also reads an optional sequence selection file into a selection before
 * construction.
 */
package com.nordedex.iseek.application.cli;

import com.nordedex.geneious.cli.jto.CliDocumentOperationRequest;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.iseek.plugin.operations.OperationRegistry;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

import org.jdom.JDOMException;

public class DocumentOperationRequestHandler extends CliTaskHandler<CliDocumentOperationRequest, DocumentOperationTask> {
    public DocumentOperationRequestHandler() {
        super(CliDocumentOperationRequest.class, DocumentOperationTask.class);
    }

    @Override
    public DocumentOperationTask createTask(CliDocumentOperationRequest request, List<AnnotatedPluginDocument> importedDocs,
                                            @Nullable List<File> cliFiles, ExportSettings exportSettings) throws DatabaseServiceException,
            JDOMException, DocumentOperationException, IOException {
        // A null document list is rejected here, before any operation lookup or selection file
        // read.
        if(importedDocs == null) {
            throw new IllegalArgumentException("Cannot supply null import results for CLI Document Operations");
        }
        String sequenceSelectionFilePath = request.getSequenceSelectionFile();
        // No LocalImportResult callback is supplied, so the task exports its results with no
        // import info.
        return new DocumentOperationTask(OperationRegistry.getOperation(request.getUniqueId()), importedDocs,
                null, GeneiousCli.readSequenceSelection(sequenceSelectionFilePath == null ? null : new File
                (sequenceSelectionFilePath)), exportSettings, createTaskFiles(request));
    }
}
