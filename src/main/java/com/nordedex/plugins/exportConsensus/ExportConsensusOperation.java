/*
 * Builds consensus sequences from selected alignments and exports them in a single step, by
 * chaining two operations looked up by id at run time: "Generate_Consensus" and then
 * "ExportDocuments". The options the user first sees belong to the consensus operation, while the
 * export options are built and shown only after the consensus sequences exist. Progress is split
 * evenly between the two stages.
 */
package com.nordedex.plugins.exportConsensus;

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

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Adds the operation to the Export main menu rather than to a toolbar.
        return new GeneiousActionOptions("Consensus Sequence(s)...").setMainMenuLocation(GeneiousActionOptions.MainMenu.Export);
    }

    @Override
    public String getHelp() {
        return "Provides a single operation that extracts consensus sequences and exports them. Select 1 or more alignments or contigs to export their consensus sequences.";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Enables the operation for one or more selected alignment documents, with no upper limit.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... inputDocuments) throws DocumentOperationException {
        // The consensus options are returned with the "appendText" value forced to false before
        // the user sees them.
        Options consensusOptions = getConsensusOperation().getOptions(inputDocuments);
        consensusOptions.setValue("appendText", false);
        return consensusOptions;
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] docs, ProgressListener listener, Options op) throws DocumentOperationException {
        DocumentOperation exportOperation = getExportOperation();
        DocumentOperation consensusOperation = getConsensusOperation();
        // Two equal subtasks: the first beginSubtask covers consensus generation and the second
        // covers export.
        CompositeProgressListener compositeP = new CompositeProgressListener(listener, 2);
        compositeP.beginSubtask();
        List<AnnotatedPluginDocument> consensusSequences = consensusOperation.performOperation(docs, compositeP, op);
        compositeP.beginSubtask();
        // Export options depend on the consensus output, so they can only be built here. The
        // dialog appears only when options exist, and declining it throws Canceled, so nothing is
        // exported.
        Options exportOptions = exportOperation.getOptions(consensusSequences);
        if(exportOptions != null) {
            if(!Dialogs.showOptionsDialog(exportOptions, "Export Options", true)) {
                throw new DocumentOperationException.Canceled();
            }
        }
        // A null exportOptions is passed through unchanged when the export operation has no
        // options.
        return exportOperation.performOperation(consensusSequences, compositeP, exportOptions);
    }

    /**
     * Each call looks the operation up by id again and throws DocumentOperationException if it is
     * not registered.
     */
    private DocumentOperation getExportOperation() throws DocumentOperationException {
        DocumentOperation exportOperation = PluginUtilities.getDocumentOperation("ExportDocuments");
        if(exportOperation == null) {
            throw new DocumentOperationException("Can't find 'ExportDocuments' operation");
        }
        return exportOperation;
    }

    /**
     * Called from both getOptions and performOperation, so a missing consensus operation fails
     * before any dialog or work.
     */
    private DocumentOperation getConsensusOperation() throws DocumentOperationException {
        DocumentOperation consensusOperation = PluginUtilities.getDocumentOperation("Generate_Consensus");
        if(consensusOperation == null) {
            throw new DocumentOperationException("Can't find 'Generate_Consensus' operation");
        }
        return consensusOperation;
    }
}
