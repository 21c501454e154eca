/*
 * Query choices for plain sequence documents: all nucleotide sequences, all amino acid sequences,
 * the selected regions, the selected regions concatenated, and manual entry. The two list values
 * take whole-document selections built per sequence type. The region values come from the caller's
 * selection through the base class helpers. Only the region values are remembered between dialogs.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.queryinputmethodoptions;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.ManualQueryOptions;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.InputMethodOptionValue;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.SequenceListOptionValue;

import java.util.List;

import jebl.evolution.sequences.SequenceType;

/**
 * These options are used when the user searches a database with a sequence or list of sequences.
 */
class SequenceListQueryInputMethodOptions extends QueryInputMethodOptions {
    /**
     * Both list values are built whatever mix of sequence types the documents hold.
     */
    private final SequenceListOptionValue nucleotideSequencesValue;
    private final SequenceListOptionValue aminoAcidSequencesValue;
    private final InputMethodOptionValue selectionValue;
    private final InputMethodOptionValue concatenatedValue;

    SequenceListQueryInputMethodOptions(List<AnnotatedPluginDocument> selectedDocuments, SequenceSelection sequenceSelection, ManualQueryOptions manualQueryOptions) throws DocumentOperationException {
        super(manualQueryOptions, null, null);
        // Two separate whole-document selections are built, one per sequence type, and each is
        // passed to the matching list value below.
        SequenceSelection nucleotideSelection = SequenceSelection.getTotalSelection(selectedDocuments, SequenceType.NUCLEOTIDE, SequenceSelection.SequenceDocumentType.Sequence);
        SequenceSelection aminoAcidSelection = SequenceSelection.getTotalSelection(selectedDocuments, SequenceType.AMINO_ACID, SequenceSelection.SequenceDocumentType.Sequence);
        nucleotideSequencesValue = SequenceListOptionValue.create(false, selectedDocuments, nucleotideSelection);
        aminoAcidSequencesValue = SequenceListOptionValue.create(true, selectedDocuments, aminoAcidSelection);
        selectionValue = createSequencesOption(selectedDocuments, sequenceSelection);
        // Null unless exactly one sequence has two or more non-empty selected regions.
        concatenatedValue = createConcatenatedOption(selectedDocuments, sequenceSelection);
    }

    @Override
    List<InputMethodOptionValue> getInputMethodValues() {
        // The nucleotide list comes first, so it is the initial value unless createPanel restores
        // a remembered region choice.
        return new NullIgnoringList(new InputMethodOptionValue[]{nucleotideSequencesValue, aminoAcidSequencesValue,
                selectionValue, concatenatedValue, specifyQueryValue});
    }

    @Override
    List<InputMethodOptionValue> getSelectionValues() {
        // Null entries, such as an absent concatenated value, are passed into NullIgnoringList as
        // they are.
        return new NullIgnoringList(new InputMethodOptionValue[]{selectionValue, concatenatedValue});
    }
}
