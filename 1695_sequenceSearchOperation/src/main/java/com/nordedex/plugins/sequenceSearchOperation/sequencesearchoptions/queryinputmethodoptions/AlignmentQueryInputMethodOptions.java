/*
 * Builds the query choices offered when the selected documents form a nucleotide or protein
 * alignment: profile search when the caller enables it, consensus, selected regions, concatenated
 * regions and manual entry. The constructor prepares each value along with a child consensus
 * options panel. initOptions then ties that panel's visibility to the consensus choice. Only the
 * two region-based values are handed to the selection memory, so a remembered choice can restore
 * only one of those.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.queryinputmethodoptions;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.ManualQueryOptions;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.ConsensusOptionValue;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.InputMethodOptionValue;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.ProfileOptionValue;

import java.util.List;

/**
 * Offers a selection between profile, consensus and selection of sequences
 */
class AlignmentQueryInputMethodOptions extends QueryInputMethodOptions {
    private final InputMethodOptionValue profileValue;
    private final InputMethodOptionValue consensusValue;
    private final InputMethodOptionValue sequencesValue;
    private final InputMethodOptionValue concatenatedValue;
    /**
     * Options of the consensus operation, null when that operation cannot be found; registered
     * below as the child named consensus.
     */
    private final Options consensusOptions;

    AlignmentQueryInputMethodOptions(SequenceSelection selection, List<AnnotatedPluginDocument> selectedDocuments, ManualQueryOptions manualQueryOptions, boolean profileAlignmentSupported) throws DocumentOperationException {
        super(manualQueryOptions, "(profile search)", "(batch profile search)");
        // Built first because both the child options registration and the consensus value take it.
        consensusOptions = createConsensusOptions(selectedDocuments);
        addChildOptions("consensus", "", null, consensusOptions);
        // The flag comes from create, which passes whether the search database is filtered.
        profileValue = createProfileOption(selectedDocuments, profileAlignmentSupported);
        consensusValue = new ConsensusOptionValue(consensusOptions, selectedDocuments);
        sequencesValue = createSequencesOption(selectedDocuments, selection);
        concatenatedValue = createConcatenatedOption(selectedDocuments, selection);
    }

    @Override
    List<InputMethodOptionValue> getSelectionValues() {
        return new NullIgnoringList(new InputMethodOptionValue[]{concatenatedValue, sequencesValue});
    }

    private ProfileOptionValue createProfileOption(List<AnnotatedPluginDocument> selectedDocuments, boolean profileAlignmentSupported) throws DocumentOperationException {
        // Returning null leaves the profile entry as a null element in the value array below.
        if(!profileAlignmentSupported) {
            return null;
        }
        // Label example: one document gives its name followed by " (profile search)", and three
        // documents give "3 documents (batch profile search)".
        return new ProfileOptionValue(describeDocuments(selectedDocuments, true), selectedDocuments);
    }

    @Override
    public void initOptions() {
        super.initOptions();
        // Must follow super.initOptions, because the radio it listens to exists only after that
        // call.
        bindVisibility(consensusOptions, consensusValue);
    }

    @Override
    List<InputMethodOptionValue> getInputMethodValues() {
        // Array order is the radio button order, and the first entry becomes the initial value in
        // initRadioOptions.
        return new NullIgnoringList(new InputMethodOptionValue[]{profileValue, consensusValue, sequencesValue, concatenatedValue, specifyQueryValue});
    }
}
