package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.translate;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionDialog;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata.ExtractionOptionData;

/**
 * The dialog asking how to translate.
 */
public class TranslationExtractionDialog extends ExtractionDialog {
    private Boolean translateFlag;

    public TranslationExtractionDialog(ExtractionOptionData data) {
        super(data);
    }

    /** Builds the dialog's options without showing it, so they can be set directly. */
    public void prepare() throws DocumentOperationException {
        getOptions().createDialogComponent();
    }

    /** Sets whether to translate, in place of the user's choice; null leaves the choice to the dialog. */
    public void setTranslateFlag(Boolean translate) {
        translateFlag = translate;
    }

    /** @return whether to translate, or null if the dialog decides */
    public Boolean getTranslateFlag() {
        return translateFlag;
    }
}
