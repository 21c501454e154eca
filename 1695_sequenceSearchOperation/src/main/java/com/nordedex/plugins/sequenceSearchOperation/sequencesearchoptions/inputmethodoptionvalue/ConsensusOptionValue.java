/*
 * Search input that uses a consensus sequence built from the selected alignment documents. The
 * constructor stores the shared consensus Options, adjusts them through a ConsensusOptions cast,
 * and marks the choice pro-only when more than one document is selected. A button from
 * createConfigComponent lets the user edit a fresh copy of those options in a dialog and writes
 * accepted values back into the stored Options. On the first extractSelection call, the
 * "Generate_Consensus" document operation runs with the stored options, and its output is cached.
 * Option edits made after that point do not change an already generated consensus.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue;

import com.nordedex.fileimportexport.builder.SequenceListBuilder;
import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.plugins.sequenceSearchOperation.SequenceSearchUtilities;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.queryinputmethodoptions.QueryInputMethodOptions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

public class ConsensusOptionValue extends InputMethodOptionValue {
    private final Options consensusOptions;
    private final List<AnnotatedPluginDocument> selectedDocuments;
    /**
     * Null until generateConsensus runs; after that it is reused by every extractSelection call.
     */
    private List<AnnotatedPluginDocument> consensusDocuments;

    public ConsensusOptionValue(Options consensusOptions, List<AnnotatedPluginDocument> selectedDocuments) throws DocumentOperationException {
        // The label and query type are computed from the documents in static helpers, because the
        // super call must come before any field is set.
        super("useConsensus", buildLabel(selectedDocuments), "", true, queryTypeFor(selectedDocuments));
        this.consensusOptions = consensusOptions;
        ConsensusOptions consensus;
        // The constructor requires consensusOptions to be a ConsensusOptions instance; any other
        // Options type fails here with ClassCastException.
        consensus = (ConsensusOptions)this.consensusOptions;
        consensus.e(false);
        this.selectedDocuments = selectedDocuments;
        // More than one selected document means a batch of consensus queries, which is marked
        // pro-only.
        setProOnly(selectedDocuments.size() > 1);
    }

    public boolean isConsensusQuery() {
        return true;
    }

    /**
     * One document gives "<name> consensus sequence"; otherwise the count is formatted with
     * grouping, e.g. 1500 documents give "Batch search of 1,500 consensus sequences".
     */
    private static String buildLabel(List<AnnotatedPluginDocument> selectedDocuments) {
        if(selectedDocuments.size() == 1) {
            return selectedDocuments.get(0).getName() + " consensus sequence";
        } else {
            return String.format("Batch search of %,d consensus sequences", selectedDocuments.size());
        }
    }

    private static DatabaseService.SequenceSearchQueryType queryTypeFor(List<AnnotatedPluginDocument> selectedDocuments) throws DocumentOperationException {
        // Only the first document is inspected, and it must hold a SequenceAlignmentDocument with
        // at least one sequence; false is passed as the second argument, while ProfileOptionValue
        // passes true.
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) selectedDocuments.get(0).getDocument();
        return SequenceSearchUtilities.queryTypeFor(alignment.getSequence(0), false);
    }

    @Override
    public JComponent createConfigComponent() {
        JButton button = new JButton("Consensus Options");
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The dialog edits a fresh copy, so cancelling leaves the stored options
                // unchanged; only a confirmed dialog copies values back.
                Options options = buildOptions();
                if (Dialogs.showOptionsDialog(options, "Consensus Options", true)) {
                    copyOptions(options, consensusOptions);
                }
            }
        });
        return button;
    }

    private Options buildOptions() {
        Options options;
        try {
            // The checked DocumentOperationException is wrapped because actionPerformed cannot
            // throw it.
            options = QueryInputMethodOptions.createConsensusOptions(selectedDocuments);
        } catch (DocumentOperationException e) {
            throw new RuntimeException(e);
        }
        copyOptions(consensusOptions, options);
        return options;
    }

    /**
     * Copies the value of each option in from onto the option of the same name in to; it is used
     * in both directions, to seed the dialog and to keep its result.
     */
    private static void copyOptions(Options from, Options to) {
        for (Options.Option option : from.getOptions()) {
            to.setValue(option.getName(), option.getValue());
        }
    }

    public Options getConsensusOptions() {
        return consensusOptions;
    }

    @Override
    public SequenceSelectionWithDocuments extractSelection(SequenceSelectionWithDocuments.ExtractionStrategy extractionStrategy) throws DocumentOperationException {
        // Lazy generation: the consensus operation runs at most once per instance, on the first
        // call.
        if(consensusDocuments == null) {
            generateConsensus();
        }
        // Only the first generated document decides the sequence type used for the whole
        // selection.
        SequenceDocument consensusDocument = (SequenceDocument) consensusDocuments.get(0).getDocument();
        SequenceType type = consensusDocument instanceof AminoAcidSequenceDocument ? SequenceType.AMINO_ACID : SequenceType.NUCLEOTIDE;
        SequenceSelection selection = SequenceSelection.getTotalSelection(consensusDocuments, type, SequenceSelection.SequenceDocumentType.Sequence);
        return new SequenceSelectionWithDocuments(consensusDocuments, selection, extractionStrategy);
    }

    @Override
    public boolean usesDocumentSelection() {
        return true;
    }

    private void generateConsensus() throws DocumentOperationException {
        if(consensusOptions == null) {
            throw new DocumentOperationException("Cannot search using consensus because the \"Generate consensus sequence\" plugin is not enabled. Please turn it on under Tools -> Plugins -> Customize Feature Set.");
        }
        // configureConsensus is applied right before the operation runs, after any dialog values
        // were copied in, so its setting is the one in force when the operation uses the options.
        configureConsensus((ConsensusOptions) consensusOptions);
        // Looks up the document operation by its id and runs it on the selected documents with no
        // progress reporting; the returned list becomes the cache.
        consensusDocuments = PluginUtilities.getDocumentOperation("Generate_Consensus").performOperation(selectedDocuments, ProgressListener.EMPTY, consensusOptions);
    }

    /**
     * Public and static so other code can apply the same setting, passing
     * CreateStandAloneSequences from SequenceListBuilder.
     */
    public static void configureConsensus(ConsensusOptions options) {
        options.a(SequenceListBuilder.CreateSequenceListAction.CreateStandAloneSequences);
    }
}
