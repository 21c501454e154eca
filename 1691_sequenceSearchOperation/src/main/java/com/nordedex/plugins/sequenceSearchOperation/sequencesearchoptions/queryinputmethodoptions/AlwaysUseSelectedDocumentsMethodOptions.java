/*
 * Supplies the input-method choices for a query that always comes from the selected documents.
 * There are exactly two values, nucleotide then protein, built from shared constants, and there
 * are no preference-backed values.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.queryinputmethodoptions;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.ManualQueryOptions;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.InputMethodOptionValue;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.SelectedDocumentsOptionValue;

import java.util.Collections;
import java.util.List;

public class AlwaysUseSelectedDocumentsMethodOptions extends QueryInputMethodOptions {
    /**
     * These are shared singletons created once at class load, so every instance returns these same
     * two objects from createValues.
     */
    public static final SelectedDocumentsOptionValue NUCLEOTIDE_VALUE = SelectedDocumentsOptionValue.create(false);
    public static final SelectedDocumentsOptionValue PROTEIN_VALUE = SelectedDocumentsOptionValue.create(true);


    AlwaysUseSelectedDocumentsMethodOptions(ManualQueryOptions manualOptions) throws DocumentOperationException {
        super(manualOptions, null, null);
    }

    @Override
    List<InputMethodOptionValue> createValues() {
        // Lists nucleotide before protein, wrapped in a NullIgnoringList.
        return new NullIgnoringList<InputMethodOptionValue>(new InputMethodOptionValue[]{NUCLEOTIDE_VALUE, PROTEIN_VALUE});
    }

    @Override
    List<InputMethodOptionValue> createPreferenceValues() {
        // The list returned by Collections.emptyList is immutable, so callers cannot add
        // preference values to it.
        return Collections.emptyList();
    }
}
