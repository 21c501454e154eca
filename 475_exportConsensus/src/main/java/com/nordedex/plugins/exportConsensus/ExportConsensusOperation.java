/*
 * Adds an Export menu action that runs the host's consensus-generation operation on one or more
 * selected alignments and then passes the resulting consensus documents to the host's document
 * export operation. The options shown before the run are ConsensusOptions built over the selection
 * and go unchanged to the consensus step, while export options are collected afterwards in a
 * dialog. Both operations are looked up by id at the start of each run, and the caller's progress
 * is split into two equal subtasks, one per step.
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
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Consensus Sequence(s)...").setMainMenuLocation(GeneiousActionOptions.MainMenu.Export);
    }

    public String getHelp() {
        return "Provides a single operation that extracts consensus sequences and exports them. " +
                "Select 1 or more alignments or contigs to export their consensus sequences.";
    }

    /**
     * Accepts a selection of any size from one upward, as long as every document is a
     * SequenceAlignmentDocument.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {

                new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    /**
     * The options built here are what performOperation later receives and hands straight to the
     * consensus operation.
     */
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return new ConsensusOptions(documents);
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // Both operations are looked up before any work starts, so a missing one fails the run
        // before consensus is computed.
        DocumentOperation exportOperation = getExportOperation();
        DocumentOperation consensusOperation = getConsensusOperation();
        // First half of the progress: consensus generation; second half: export
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, 2);
        // Opens the first half of the progress bar; the composite listener itself is passed to the
        // consensus operation.
        compositeProgress.beginSubtask();
        List<AnnotatedPluginDocument> consensusList = consensusOperation.performOperation(annotatedDocuments, compositeProgress, options);
        // Checked before the export dialog opens, so a cancel during consensus generation never
        // shows the dialog.
        if(compositeProgress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        compositeProgress.beginSubtask();
        // Export options can only be built now, because they depend on the consensus documents
        // produced in the first step.
        Options exportOptions = exportOperation.getOptions(consensusList);
        // Null options skip the dialog and export runs at once. Declining the dialog cancels the
        // whole operation, and the consensus documents already made are discarded.
        if(exportOptions != null && !Dialogs.showOptionsDialog(exportOptions, "Export Options", true)) {
            throw new DocumentOperationException.Canceled();
        }
        // The caller gets whatever the export returns, not the consensus documents.
        return exportOperation.performOperation(consensusList, compositeProgress, exportOptions);
    }

    private DocumentOperation getExportOperation() throws DocumentOperationException {
        // Looked up by its string id; a missing operation becomes an exception rather than a null
        // return.
        DocumentOperation exportOperation = PluginUtilities.getDocumentOperation("ExportDocuments");
        if(exportOperation == null) {
            throw new DocumentOperationException("Can't find 'ExportDocuments' operation");
        }
        return exportOperation;
    }

    private DocumentOperation getConsensusOperation() throws DocumentOperationException {
        DocumentOperation consensusOperation = PluginUtilities.getDocumentOperation("Generate_Consensus");
        if(consensusOperation == null) {
            throw new DocumentOperationException("Can't find 'Generate_Consensus' operation");
        }
        return consensusOperation;
    }


}
