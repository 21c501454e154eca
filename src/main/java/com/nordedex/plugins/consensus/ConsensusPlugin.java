/*
 * Registers one document operation that turns each selected sequence alignment into a consensus
 * sequence document. The plugin's description reuses that operation's help text, and
 * getDocumentOperations hands the host the same operation instance. Inside the operation,
 * getOptions builds the ConsensusOptions that performOperation later casts back, and the selection
 * signature restricts inputs to alignments.
 */
package com.nordedex.plugins.consensus;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.consensusSequence.ConsensusGenerator;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

public class ConsensusPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Generate consensus sequence";
    }

    public String getDescription() {
        // Works because the consensusOperation field initializer runs during construction, before
        // any caller can reach this method.
        return consensusOperation.getHelp();
    }

    public String getVersion() {
        return "3.0.6";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "3.2";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // A new array each call, but always wrapping the same single operation instance.
        return new DocumentOperation[]{consensusOperation};
    }

    public DocumentOperation consensusOperation = new DocumentOperation() {
        public List performOperation(AnnotatedPluginDocument[] documents, ProgressListener progress, Options moreOptions) throws DocumentOperationException {
            // One consensus per input, in input order, so selecting three alignments yields three
            // output documents.
            List documentList = new ArrayList();
            for (AnnotatedPluginDocument document : documents) {
                // Both casts lean on the rest of this operation: the selection signature admits
                // SequenceAlignmentDocument inputs, and moreOptions is expected to be the
                // ConsensusOptions built by getOptions.
                documentList.add(ConsensusGenerator.generateConsensus((SequenceAlignmentDocument) document.getDocument(), (ConsensusOptions) moreOptions, progress));
                // Checked only after each alignment finishes, so cancelling discards every
                // consensus built so far and returns null instead of a partial list.
                if (progress.isCanceled()) {
                    return null;
                }
            }
            return DocumentUtilities.createAnnotatedPluginDocuments(documentList);
        }

        public Options getOptions(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
            // Receives the current selection, so the options are built per invocation.
            return new ConsensusOptions(documents);
        }

        public GeneiousActionOptions getActionOptions() {
            return new GeneiousActionOptions(
                "Generate Consensus Sequence",
                "Generates the consensus sequences for selected alignments",
                null,
                GeneiousActionOptions.Category.None,
                GeneiousActionOptions.MainMenu.Tools,
                true,
                false,
                null,
                false
            );
        }

        @Override
        public String getUniqueId() {
            return "Generate_Consensus"; // looked up by this ID (Export Consensus)
        }

        @Override
        public String getHelp() {
            return "Generates a single sequence representing the most common residues at each position in an alignment";
        }

        public DocumentSelectionSignature[] getSelectionSignatures() {
            // Requires at least one alignment, with Integer.MAX_VALUE acting as no practical upper
            // limit.
            return new DocumentSelectionSignature[]{
                    new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, Integer.MAX_VALUE)
            };
        }
    };

}
