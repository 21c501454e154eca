/*
 * Offers the consensus of one or more selected alignments as a sequence-search query. The
 * constructor derives the label and query type from the documents and keeps the shared Options
 * object. The button from createComponent lets the user edit a copy of those options, and
 * confirmed values are written back. On the first extractSelection, generateConsensus runs the
 * Generate_Consensus operation with those options, renames each result after its alignment and
 * caches the results. Every later call builds a whole-sequence selection from the cached
 * documents.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue;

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

import unnamed.yUNoOb;

public class ConsensusOptionValue extends InputMethodOptionValue {
    private final Options options;
    private final List<AnnotatedPluginDocument> documents;
    private List<AnnotatedPluginDocument> resultDocuments;

    /**
     * Requires a non-empty list whose first document is a SequenceAlignmentDocument, because
     * getQueryType casts it and reads its sequence 0; options may be null here and only fails
     * later, in generateConsensus.
     */
    public ConsensusOptionValue(Options options, List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        super("useConsensus", createLabel(documents), "", true, getQueryType(documents));
        this.options = options;
        this.documents = documents;
        // Pro-only applies to batches of two or more alignments, not to a single one.
        this.setProOnly(documents.size() > 1);
    }

    public boolean isAvailable() {
        return true;
    }

    /**
     * With one alignment named COI this gives "COI consensus sequence"; with 1234 alignments it
     * gives "Batch search of 1,234 consensus sequences", grouped by the default locale.
     */
    private static String createLabel(List<AnnotatedPluginDocument> documents) {
        if(documents.size() == 1) {
            return documents.get(0).getName() + " consensus sequence";
        }
        return String.format("Batch search of %,d consensus sequences", documents.size());
    }

    /**
     * The query type comes from the first alignment's first sequence only, so a whole batch is
     * typed by that one sequence.
     */
    private static DatabaseService.SequenceSearchQueryType getQueryType(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument) documents.get(0).getDocument();
        SequenceDocument document = alignmentDocument.getSequence(0);

        return SequenceSearchUtilities.queryTypeFor(document, false);
    }

    @Override
    public JComponent createComponent() {
        JButton button = new JButton("Consensus Options");
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Options o = createOptions();
                if(Dialogs.showOptionsDialog(o, "Consensus Options", true)) {
                    copyOptions(o, options);
                }
            }
        });
        return button;
    }
    
    private Options createOptions() {
        Options o;
        // Defaults are built from the documents and then overlaid with the current values, so the
        // dialog opens with the user's earlier choices; the checked exception is wrapped because
        // actionPerformed cannot throw it.
        try {
            o = QueryInputMethodOptions.createDefaultOptions(documents);
        } catch (DocumentOperationException e) {
            throw new RuntimeException(e);
        }
        copyOptions(options, o);
        return o;
    }

    /**
     * Copies every option of from into to, matching by option name.
     */
    private static void copyOptions(Options from, Options to) {
        for(Options.Option option : from.getOptions()) {
            to.setValue(option.getName(), option.getValue());
        }
    }

    @Override
    public SequenceSelectionWithDocuments extractSelection(SequenceSelectionWithDocuments.ExtractionStrategy extractionStrategy) throws DocumentOperationException {
        // The consensus is generated once and cached, so later option edits do not regenerate it
        // while resultDocuments is set.
        if(resultDocuments == null) {
            generateConsensus();
        }
        SequenceDocument sequenceDocument = (SequenceDocument) resultDocuments.get(0).getDocument();
        // The sequence type is taken from the first result only, and the selection covers every
        // result document in full.
        SequenceSelection selection = SequenceSelection.getTotalSelection(resultDocuments, sequenceDocument instanceof AminoAcidSequenceDocument ? SequenceType.AMINO_ACID : SequenceType.NUCLEOTIDE, SequenceSelection.SequenceDocumentType.Sequence);
        return new SequenceSelectionWithDocuments(resultDocuments, selection, extractionStrategy);
    }

    @Override
    public boolean isDocumentBased() {
        return true;
    }

    private void generateConsensus() throws DocumentOperationException {
        if (options == null) {
            throw new DocumentOperationException("Cannot search using consensus because the \"Generate consensus sequence\" plugin is not enabled. Please turn it on under Tools -> Plugins -> Customize Feature Set.");
        }
        // The cast requires options to be a ConsensusOptions, otherwise a ClassCastException is
        // thrown.
        configure((ConsensusOptions) options);
        // Runs the operation with no progress reporting.
        List<AnnotatedPluginDocument> results = (PluginUtilities.getDocumentOperation("Generate_Consensus").performOperation(documents, ProgressListener.EMPTY, options));
        // Pairs result i with alignment i by position; more results than alignments would throw
        // IndexOutOfBoundsException.
        for (int i = 0; i < results.size(); i++) {
            AnnotatedPluginDocument resultDoc = results.get(i);
            // this results in the consensus sequence taking the same name as the alignment from which it's derived
            resultDoc.setName(documents.get(i).getName());
        }
        // Assigned only after the operation and the renaming succeed, so a failed run leaves
        // resultDocuments null and the next extractSelection tries again.
        resultDocuments = results;
    }

    public static void configure(ConsensusOptions options) {
        options.a(yUNoOb.CreateSequenceListAction.CreateStandAloneSequences);
    }
}
