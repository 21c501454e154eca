/*
 * Builds the choices for how a sequence search gets its query: the selected documents, the
 * sequence selection as is or concatenated, and the manually specified query inherited as
 * specifyQuery. The constructor creates each choice once from the selection and documents. Later
 * calls hand them out as a list, expose the plain selection choice, and test the chosen value
 * against the selected-documents choice.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.queryinputmethodoptions;

import com.nordedex.geneious.common.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.ManualQueryOptions;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.InputMethodOptionValue;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.SelectedSequencesOptionValue;

import java.util.List;

class SequenceQueryInputMethodOptions extends QueryInputMethodOptions {
    private final InputMethodOptionValue useSelectionNotConcatenated;
    private final SelectedSequencesOptionValue useSelectedDocuments;
    private final InputMethodOptionValue useSelectionConcatenated;

    SequenceQueryInputMethodOptions(SequenceSelection selection, List<AnnotatedPluginDocument> docs, ManualQueryOptions manualQueryOptions) throws DocumentOperationException {
        super(docs, manualQueryOptions, "", "(batch search)");

        String selectedDocumentsLabel = getUseSelectedDocumentsLabel(docs, true);
        // Without a pro licence, selecting two or more documents relabels this choice as a
        // pro-only batch search; a single document keeps the normal label.
        if(!License.isProVersion() && docs.size() > 1) {
            selectedDocumentsLabel = License.proOnlyName("Batch search");
        }

        useSelectedDocuments = new SelectedSequencesOptionValue(selectedDocumentsLabel, docs);
        useSelectionNotConcatenated = getUseSelectionOption(selection, null);
        useSelectionConcatenated = getUseSelectionConcatenatedOption(selection);
    }

    @Override
    List<InputMethodOptionValue> getInputMethodValues() {
        // The argument order sets the order of choices; the selection choices may be null and are
        // passed in regardless.
        return new NullIgnoringList<InputMethodOptionValue>(useSelectedDocuments, useSelectionNotConcatenated, useSelectionConcatenated, specifyQuery);
    }

    @Override
    InputMethodOptionValue getSelectionOptionValue() {
        return useSelectionNotConcatenated;
    }

    @Override
    public boolean needToSaveQueriesToDatabase() {
        // Compares by identity with the stored choice, so only the selected-documents choice
        // returns false.
        return queryInputMethodOption.getValue() != useSelectedDocuments;
    }

}
