package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog;

import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata.ExtractionOptionData;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.translate.TranslationExtractionDialog;

import javax.swing.JCheckBox;

/**
 * Asks the user how to extract, translate or reverse complement: shows the options dialog made
 * for the extraction and gives its answers.
 */
public class ExtractionDialog {
    private final BaseExtractionDialog dialog;
    private Boolean forcedAnswer;

    protected ExtractionDialog(ExtractionOptionData data) {
        dialog = BaseExtractionDialog.create(data);
    }

    /** @return the dialog for the extraction: a translation dialog when translating */
    public static ExtractionDialog create(ExtractionOptionData data) {
        return data.getType() == ExtractType.translate ? new TranslationExtractionDialog(data) : new ExtractionDialog(data);
    }

    /** @return the options chosen in the dialog */
    public BaseExtractionDialog getOptions() {
        return dialog;
    }

    /**
     * Shows the dialog, unless an answer was set.
     *
     * @return whether to go ahead with the extraction
     */
    public boolean confirm() {
        return forcedAnswer != null ? forcedAnswer : dialog.confirmExtraction();
    }

    /** Sets the answer {@link #confirm} gives without showing the dialog, for tests. */
    public void setAnswer(Boolean answer) {
        forcedAnswer = answer;
    }

    public void setConcatenationMethod(ExtractionOptions.ConcatenationMethod method) {
        dialog.setConcatenationMethod(method);
    }

    /** @return the check box that joins all regions into one sequence */
    public JCheckBox concatenateAll() {
        return dialog.getAltConcatenateBox();
    }

    /** @return the check box that joins the intervals of each annotation */
    public JCheckBox concatenateEach() {
        return dialog.getConcatenateBox();
    }

    /** @return whether the whole sequence is extracted rather than the selection */
    public boolean usesWholeSequence() {
        return !dialog.isSelectionOnly();
    }
}
