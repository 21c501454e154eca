/*
 * Shared base for extract-type dialogs: it fixes the extract type and takes the reverse-complement
 * mode once from the extraction data. createOptionsComponent chooses the layout from the settings.
 * Named settings get the named panel, multi-sequence selections get the inherited option
 * component, and a sequence-only selection gets null.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extract;

import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.AbstractExtractionDialog;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata.ExtractionOptionData;

import java.awt.Component;

/**
 * Base class for extractiondialog items.
 *
 *
 */
abstract class BaseExtractOptions extends AbstractExtractionDialog {
    /**
     * Final, so an extract dialog always reports the mode it was created with; nothing in the UI
     * changes it.
     */
    private final ExtractionOptions.ReverseComplement reverseComplement;

    BaseExtractOptions(ExtractionOptionData extractionOptionData) {
        super(extractionOptionData, ExtractType.extract);
        reverseComplement = extractionOptionData.getReverseComplement();
    }

    @Override
    public ExtractionOptions.ReverseComplement getReverseComplement() {
         return reverseComplement;
    }

    @Override
    protected boolean isExtractionNamed() {
        return settings.isNamed();
    }

    /**
     * Layout order is radio options, region options, the name field, then trailing and lower
     * options.
     */
    protected OptionsPanel createNamedOptionsPanel() {
        OptionsPanel panel = new OptionsPanel(false, false);
        addRadioOptions(panel, null);
        addRegionOptions(panel);

        panel.addSpanningComponent(extractionNameOption);
        addTrailingOptions(panel);
        addLowerOptions(panel);

        return panel;
    }

    @Override
    protected boolean isAvailable() {
        // A named extraction keeps the dialog available even when the inherited availability check
        // would reject it.
        return isNamedExtraction() || super.isAvailable();
    }

    @Override
    protected Component createOptionsComponent() {
        // Named settings win over multiple sequences; with neither, no component is returned.
        boolean multipleSequences = !settings.isSequenceOnly();
        if(settings.isNamed()) {
            return createNamedOptionsPanel();
        }
        else if(multipleSequences) {
            return getOptionComponent();
        }
        return null;
    }
}
