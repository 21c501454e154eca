/*
 * Chains two document operations, found at run time by their IDs, into one menu action: consensus
 * generation over the selected alignments, then export of the resulting consensus documents. The
 * settings from getOptions are passed straight to the consensus step. The export settings are
 * built from that step's output and then shown in a dialog. Progress is reported as two subtasks,
 * and cancelling after either step raises Canceled.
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

import java.util.Arrays;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class ExportConsensusOperation extends DocumentOperation {
    
    static final String DESCRIPTION = "Provides a single operation that extracts consensus sequences and exports them.";

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Consensus...", "Export Consensus Sequence(s)").setMainMenuLocations(
                Arrays.asList(GeneiousActionOptions.MainMenu.Export, GeneiousActionOptions.MainMenu.ToolBar_Export_Other)
                , 0.5).setToolbarPopupPosition(0.2).setToolbarName("Export Consensus").setSearchName("Export Consensus...");
    }

    @Override
    public String getHelp() {
        StringBuilder sb = new StringBuilder();
        sb.append("Provides a single operation that extracts consensus sequences and exports them. ");
        sb.append("Select 1 or more alignments or contigs to export their consensus sequences.");
        return sb.toString();
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts from one up to Integer.MAX_VALUE alignment documents, so any non-empty selection
        // of alignments or contigs enables the action.
        return new DocumentSelectionSignature[]{
            new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... pluginDocuments) throws DocumentOperationException {
        // Built from the selected documents; performOperation later passes this object unchanged
        // to Generate_Consensus as its options.
        ConsensusOptions options = new ConsensusOptions(pluginDocuments);
        options.c(true);
        return options;
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] pluginDocuments, ProgressListener progressListener, Options consensusOptions) throws DocumentOperationException {
        // The export operation is looked up before any work starts, so a missing operation fails
        // before the consensus step runs.
        DocumentOperation exportOperation = getExportOperation();

        DocumentOperation consensusOperation = getConsensusOperation();
        // Two subtasks: beginSubtask before each step moves reporting into that step's share. The
        // same listener is handed to both inner operations.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 2);
        progress.beginSubtask();
        List<AnnotatedPluginDocument> consensus = consensusOperation.performOperation(pluginDocuments, progress, consensusOptions);
        // Checked between the steps so that export is never started on a consensus run the user
        // cancelled.
        if(progress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        progress.beginSubtask();
        Options exportOptions = exportOperation.getOptions(consensus);
        // With null options the dialog is skipped and export runs directly. Otherwise export runs
        // only if the dialog call returns true, and any other result falls through to Canceled.
        if(exportOptions == null || Dialogs.showOptionsDialog(exportOptions, "Export Options", true)) {
            return exportOperation.performOperation(consensus, progress, exportOptions);    
        }
        throw new DocumentOperationException.Canceled();
    }

    private DocumentOperation getExportOperation() throws DocumentOperationException {
        // Returns null when no operation is registered under this ID, which the next check turns
        // into a DocumentOperationException.
        DocumentOperation documentOperation = PluginUtilities.getDocumentOperation("ExportDocuments");
        if(documentOperation == null) {
            throw new DocumentOperationException("Can't find 'ExportDocuments' operation");
        }
        return documentOperation;
    }
    private DocumentOperation getConsensusOperation() throws DocumentOperationException {
        DocumentOperation documentOperation = PluginUtilities.getDocumentOperation("Generate_Consensus");
        if(documentOperation == null) {
            throw new DocumentOperationException("Can't find 'Generate_Consensus' operation");
        }
        return documentOperation;
    }

}
