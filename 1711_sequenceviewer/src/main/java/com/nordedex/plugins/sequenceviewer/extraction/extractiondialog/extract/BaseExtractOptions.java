/*
 * Holds the behaviour shared by the plain extract dialogs. It fixes the dialog type to extract and
 * captures the reverse-complement choice from the option data once, at construction. It picks
 * which component to show: a full annotation panel, region options, or nothing.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extract;

import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionDialog;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata.ExtractionOptionData;

import java.awt.Component;

abstract class BaseExtractOptions extends ExtractionDialog {
    private final ExtractionOptions.ReverseComplement reverseComplement;

    BaseExtractOptions(ExtractionOptionData data) {
        super(data, ExtractType.extract);
        // Read once here, so later calls to getReverseComplement return this value, not a fresh
        // one from data.
        reverseComplement = data.getReverseComplement();
    }

    @Override
    public ExtractionOptions.ReverseComplement getReverseComplement() {
        return reverseComplement;
    }

    @Override
    protected boolean isAnnotationBased() {
        return data.isAnnotation();
    }

    /**
     * The order of the add calls sets the order of the panel rows: extraction options, extra
     * options, name field, direction, then sequence options.
     */
    protected OptionsPanel buildOptionsPanel() {
        OptionsPanel panel = new OptionsPanel(false, false);
        addExtractionOptions(panel, null);
        addOptions(panel);
        panel.addSpanningComponent(nameField);
        addDirectionOptions(panel);
        addSequenceOptions(panel);
        return panel;
    }

    @Override
    protected boolean hasExtraOptions() {
        return isAnnotation() || super.hasExtraOptions();
    }

    @Override
    protected Component buildOptionsComponent() {
        // For annotation data the first branch wins even though such data also reports a region
        // selection; non-annotation region selections get no options component and return null.
        boolean annotationSelected = data.isRegionSelection();
        boolean showOptions = !annotationSelected;
        if (data.isAnnotation()) {
            return buildOptionsPanel();
        } else if (showOptions) {
            return buildRegionOptions();
        }
        return null;
    }
}
