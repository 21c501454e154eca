/*
 * Query choices that create uses when no documents are selected: a row carrying the given label,
 * followed by manual entry. No value is remembered, so createPanel leaves the radio on its initial
 * value, which is the labelled row.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.queryinputmethodoptions;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.ManualQueryOptions;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.AlwaysDisabledOptionValue;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.InputMethodOptionValue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class InvalidOptions extends QueryInputMethodOptions {
    private final InputMethodOptionValue disabledValue;

    InvalidOptions(String label, ManualQueryOptions manualQueryOptions) throws DocumentOperationException {
        super(manualQueryOptions, null, null);
        disabledValue = new AlwaysDisabledOptionValue(label);
    }

    @Override
    List<InputMethodOptionValue> getInputMethodValues() {
        return Arrays.asList(new InputMethodOptionValue[]{disabledValue, specifyQueryValue});
    }

    @Override
    List<InputMethodOptionValue> getSelectionValues() {
        // Empty, so getPreferredValue returns null and no memory listener is added in createPanel.
        return Collections.emptyList();
    }
}
