/*
 * Chains two operations found by id at run time: consensus generation over the selected
 * alignments, then document export of the resulting consensus documents. performOperation resolves
 * both operations first, so a missing one fails before any work starts. It then runs consensus in
 * the first half of a two-part progress listener and stops on cancel. Next it shows the exporter's
 * own options dialog for the new documents and runs the export in the second half. The options
 * passed in come from getOptions for the same selection and go unchanged to the consensus step.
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

/**
 * Provides a single operation that extracts consensus sequences and exports them
 *
 */
public class ExportConsensusOperation extends DocumentOperation {
    final static String DESCRIPTION = "Provides a single operation that extracts consensus sequences and exports them.";

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Consensus...", "Export Consensus Sequence(s)")
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Export)
                .setSearchName("Export Consensus...");
    }

    public String getHelp() {
        return "Provides a single operation that extracts consensus sequences and exports them. " +
                "Select 1 or more alignments or contigs to export their consensus sequences.";
    }

    /**
     * Any selection of at least one sequence alignment document enables the operation, with no
     * practical upper bound.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    public Options getOptions(AnnotatedPluginDocument... annotatedDocument) throws DocumentOperationException {
        // Built from the selected documents so the options match that selection; performOperation
        // later passes them straight to the consensus operation.
        ConsensusOptions options = new ConsensusOptions(annotatedDocument);
        options.c(true);
        return options;
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progress, Options consensusOptions) throws DocumentOperationException {
        DocumentOperation exportOperation = getExportDocumentsOperation();
        DocumentOperation consensusOperation = getGenerateConsensusOperation();
        // Splits progress into two equal subtasks, consensus then export; each beginSubtask call
        // moves to the next share, so the calls must stay in this order.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progress, 2);
        compositeProgressListener.beginSubtask();
        List<AnnotatedPluginDocument> consensusDocuments = consensusOperation.performOperation(annotatedDocuments, compositeProgressListener, consensusOptions);
        // Checked before the export dialog, so a cancel during consensus generation never prompts
        // the user or exports anything.
        if(compositeProgressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        compositeProgressListener.beginSubtask();
        // Export options are requested for the generated consensus documents rather than the
        // original alignments, so this can only happen after step one.
        Options options = exportOperation.getOptions(consensusDocuments);
        // A null result skips the dialog, and null is then passed on to the exporter's
        // performOperation.
        if(options != null) {
            if(!Dialogs.showOptionsDialog(options, "Export Options", true)) {
                throw new DocumentOperationException.Canceled();
            }
        }
        // The result is whatever the exporter returns, not the consensus documents themselves.
        return exportOperation.performOperation(consensusDocuments, compositeProgressListener, options);
    }

    private DocumentOperation getExportDocumentsOperation() throws DocumentOperationException {
        // Looked up on every call; a null result becomes a DocumentOperationException, so the user
        // sees a clear error instead of a null dereference later.
        DocumentOperation operation = PluginUtilities.getDocumentOperation("ExportDocuments");
        if(operation == null) {
            throw new DocumentOperationException("Can't find 'ExportDocuments' operation");
        }
        return operation;
    }

    private DocumentOperation getGenerateConsensusOperation() throws DocumentOperationException {
        // Same pattern as the export lookup, but performOperation calls it second, so an absent
        // exporter is reported before an absent consensus operation.
        DocumentOperation operation = PluginUtilities.getDocumentOperation("Generate_Consensus");
        if(operation == null) {
            throw new DocumentOperationException("Can't find 'Generate_Consensus' operation");
        }
        return operation;
    }
}
