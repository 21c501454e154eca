/*
 * Query choices for callers that must search the selected documents as they are. Only two shared
 * values are offered, without and with trimming; there is no manual entry and no remembered
 * choice.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.queryinputmethodoptions;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.ManualQueryOptions;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.InputMethodOptionValue;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.SelectedDocumentsOptionValue;

import java.util.Collections;
import java.util.List;

/**
 * Offers only the selected documents as query input.
 */
public class AlwaysUseSelectedDocumentsMethodOptions extends QueryInputMethodOptions {
    /**
     * Static, so every instance shares the same two value objects; they differ only in the flag
     * given to create.
     */
    public static final SelectedDocumentsOptionValue defaultSelectedDocumentsValue =
            SelectedDocumentsOptionValue.create(false);
    public static final SelectedDocumentsOptionValue trimmingSelectedDocumentsValue =
            SelectedDocumentsOptionValue.create(true);

    AlwaysUseSelectedDocumentsMethodOptions(ManualQueryOptions manualQueryOptions) throws DocumentOperationException {
        // Both suffixes are null because nothing in this class builds a document label.
        super(manualQueryOptions, null, null);
    }

    @Override
    List<InputMethodOptionValue> getInputMethodValues() {
        return new NullIgnoringList(new InputMethodOptionValue[]{defaultSelectedDocumentsValue, trimmingSelectedDocumentsValue});
    }

    @Override
    List<InputMethodOptionValue> getSelectionValues() {
        // With an empty list, SelectionMemory returns no preferred value, so createPanel keeps the
        // initial choice.
        return Collections.emptyList();
    }
}
