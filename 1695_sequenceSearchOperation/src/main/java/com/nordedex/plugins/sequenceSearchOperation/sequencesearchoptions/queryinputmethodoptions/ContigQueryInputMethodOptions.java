/*
 * Query choices used when the selected documents are all contigs: the consensus sequence, a
 * selected-sequences row and manual entry. The constructor builds the consensus options as a child
 * panel, and initOptions shows that panel only while consensus is chosen. Consensus is the only
 * remembered value, so createPanel always returns the radio to it.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.queryinputmethodoptions;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.ManualQueryOptions;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.AlwaysDisabledOptionValue;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.ConsensusOptionValue;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.InputMethodOptionValue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Used when the selected documents are contigs: offers the consensus sequence, a disabled
 * selected sequences choice and manual entry.
 */
class ContigQueryInputMethodOptions extends QueryInputMethodOptions {
    private final InputMethodOptionValue consensusValue;
    private final InputMethodOptionValue disabledValue;
    /**
     * Null when the consensus operation is unavailable, in which case bindVisibility does nothing.
     */
    private final Options consensusOptions;

    ContigQueryInputMethodOptions(List<AnnotatedPluginDocument> selectedDocuments, ManualQueryOptions manualQueryOptions) throws DocumentOperationException {
        super(manualQueryOptions, "(consensus sequence)", "(batch search consensus sequence)");
        consensusOptions = createConsensusOptions(selectedDocuments);
        addChildOptions("consensus", "", null, consensusOptions);
        consensusValue = new ConsensusOptionValue(consensusOptions, selectedDocuments);
        // Keeps the selected-sequences row in the list with its hint text; how it behaves comes
        // from AlwaysDisabledOptionValue.
        disabledValue = new AlwaysDisabledOptionValue("Selected sequences (select several to batch search)");
    }

    @Override
    List<InputMethodOptionValue> getSelectionValues() {
        // With consensus as the only remembered value, SelectionMemory falls back to it whatever
        // name is stored, so createPanel always selects consensus.
        return Collections.singletonList(consensusValue);
    }

    @Override
    public void initOptions() {
        super.initOptions();
        bindVisibility(consensusOptions, consensusValue);
    }

    @Override
    List<InputMethodOptionValue> getInputMethodValues() {
        // Consensus comes first, so it is also the initial value set by initRadioOptions.
        return Arrays.asList(new InputMethodOptionValue[]{consensusValue, disabledValue, specifyQueryValue});
    }
}
