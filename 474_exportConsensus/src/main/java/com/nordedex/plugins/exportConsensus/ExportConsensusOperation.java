/*
 * Extracts consensus sequences from one or more selected alignments or contigs and exports them,
 * by chaining two operations looked up by id. performOperation first runs the consensus operation
 * with the consensus options the user filled in. It then asks for export options built from the
 * new consensus documents, and passes those documents to the export operation. A two-part progress
 * listener gives each stage one subtask, and a cancel in either stage ends the run with
 * DocumentOperationException.Canceled.
 */
package com.nordedex.plugins.exportConsensus;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class ExportConsensusOperation extends DocumentOperation {

    /**
     * The plugin class reuses this text as its description and help, and getHelp here appends
     * selection advice to it.
     */
    static final String DESCRIPTION = "Provides a single operation that extracts consensus sequences and exports them.";

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Consensus Sequence(s)...").setMainMenuLocation(GeneiousActionOptions.MainMenu.Export);
    }

    public String getHelp() {
        return DESCRIPTION + " Select 1 or more alignments or contigs to export their consensus sequences.";
    }

    /**
     * Accepts any number of SequenceAlignmentDocument from 1 up to Integer.MAX_VALUE, so an empty
     * selection never reaches performOperation.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        // These options go unchanged into the consensus operation in performOperation, so they
        // must be the options that operation expects.
        return new ConsensusOptions(annotatedDocuments);
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {

        // Both lookups run before any work, so a missing operation fails before consensus
        // documents are generated.
        DocumentOperation exportOperation = getExportOperation();
        DocumentOperation consensusOperation = getConsensusOperation();

        // Splits progress into 2 subtasks: the first covers consensus generation and the second
        // covers export.
        CompositeProgressListener consensusProgressListener = new CompositeProgressListener(progressListener, 2);
        consensusProgressListener.beginSubtask();
        List<AnnotatedPluginDocument> consensusDocuments = consensusOperation.performOperation(annotatedDocuments, consensusProgressListener, options);
        // Stops here after a cancel, so the user is not shown the export dialog.
        if(consensusProgressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }

        consensusProgressListener.beginSubtask();

        // Export options come from the consensus results, not the original selection; a null
        // result skips the dialog.
        Options exportOptions = exportOperation.getOptions(consensusDocuments);
        // The dialog returning false means the user dismissed it, which is treated as a cancel.
        if(exportOptions != null && !Dialogs.showOptionsDialog(exportOptions, "Export Options", true)){
            throw new DocumentOperationException.Canceled();
        }
        return exportOperation.performOperation(consensusDocuments, consensusProgressListener, exportOptions);
    }

    private DocumentOperation getExportOperation() throws DocumentOperationException {
        // getDocumentOperation yields null when no operation with this id is registered, and that
        // becomes a descriptive exception.
        DocumentOperation operation = PluginUtilities.getDocumentOperation("ExportDocuments");
        if(operation == null) {
            throw new DocumentOperationException("Can't find 'ExportDocuments' operation");
        }
        return operation;
    }

    private DocumentOperation getConsensusOperation() throws DocumentOperationException {
        DocumentOperation operation = PluginUtilities.getDocumentOperation("Generate_Consensus");
        if(operation == null) {
            throw new DocumentOperationException("Can't find 'Generate_Consensus' operation");
        }
        return operation;
    }
}
