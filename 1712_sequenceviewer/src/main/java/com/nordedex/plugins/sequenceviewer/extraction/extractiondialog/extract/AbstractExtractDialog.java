/*
 * Base for the extract dialogs; it fixes the type to extract and keeps the reverse-complement
 * option given by optionData. createComponent picks one of three outcomes: the full name panel
 * when the name is generic, only the append-name checkbox when optionData has no sequence source,
 * or null to confirm without a dialog.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extract;

import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.BaseExtractionDialog;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata.ExtractionOptionData;

import java.awt.Component;

abstract class AbstractExtractDialog extends BaseExtractionDialog {
    private final ExtractionOptions.ReverseComplement reverseComplementOption;

    AbstractExtractDialog(ExtractionOptionData optionData) {
        super(optionData, ExtractType.extract);
        this.reverseComplementOption = optionData.getReverseComplement();
    }

    @Override
    public ExtractionOptions.ReverseComplement getReverseComplement() {
        return reverseComplementOption;
    }


    @Override
    protected boolean isChildrenEnabled() {
        // The name panel's controls are enabled only when optionData uses a generic name.
        return optionData.isGenericName();
    }

    protected OptionsPanel createOptionsPanel() {
        OptionsPanel optionsPanel = new OptionsPanel(false, false);
        // Passing null means no radio button is bound; only the concatenation controls are added,
        // if any.
        bindRadioButton(optionsPanel, null);

        optionsPanel.addSpanningComponent(namePanel);

        addAppendCheckbox(optionsPanel);

        addActiveLinkRow(optionsPanel);

        return optionsPanel;
    }

    @Override
    protected boolean isSelectionEmpty() {
        // A single-sequence extraction also counts as empty, so no append-name checkbox is built
        // for it.
        return isSingleSequence() || super.isSelectionEmpty();
    }

    @Override
    protected Component createComponent() {
        // The local holds the negation of optionData.hasSequenceSource(), despite its name.
        boolean hasSequenceSource = !optionData.hasSequenceSource();

        if (optionData.isGenericName()) {
            return createOptionsPanel();
        }else if (hasSequenceSource) {
            // This may be null when updateAppendNameCheckbox made no checkbox, which
            // confirmExtraction treats as confirmation.
            return getAppendNameCheckbox();
        } else {
            return null;
        }
    }
}//end class AbstractExtractDialog
