/*
 * Extract dialog for alignment view. When the data comes from a sequence, it offers a choice
 * between extracting as an alignment or as a list of sequences, remembered under "asAlignment";
 * otherwise it falls back to the parent's panel. alignmentSelected follows the choice and drives
 * isChildrenEnabled and isIncludingAnnotations.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extract;

import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.PreferenceRememberingButtonGroup;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata.ExtractionOptionData;

import java.awt.Component;
import java.util.Arrays;

import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ExtractAsAlignmentDialog extends AbstractExtractDialog {
    /**
     * Written by the radio listener; stays false until createRadioPanel runs, so the parent's
     * rules apply before then.
     */
    private volatile boolean alignmentSelected = false;
    /**
     * Null until createRadioPanel runs.
     */
    private JRadioButton[] radioButtons = null;

    JRadioButton[] getRadioButtons() {
        return radioButtons;
    }

    public ExtractAsAlignmentDialog(ExtractionOptionData optionData) {
        super(optionData);
    }

    @Override
    protected Component createComponent() {
        if (!optionData.isFromSequence()) {
            return super.createComponent();
        }

        return createRadioPanel();
    }

    private OptionsPanel createRadioPanel() {
        OptionsPanel optionsPanel = new OptionsPanel(false, false);
        String extractionLabel = getExtractionLabel(true);
        // The plural suffix is empty for one interval, giving "region", and "s" for any other
        // count, for example 3 gives "regions".
        String s = optionData.getIntervalCount() == 1 ? "" : "s";

        final JRadioButton alignmentButton = new JRadioButton("As " + extractionLabel, true);
        final JRadioButton sequenceButton = new JRadioButton("As sequences");

        radioButtons = new JRadioButton[]{
                alignmentButton, sequenceButton
        };

        String regionLabelPattern = "region" + s;
        // Replaces the constructor label set above.
        alignmentButton.setText("Extract " + regionLabelPattern + " as " + extractionLabel);
        sequenceButton.setText("Extract " + regionLabelPattern + " as list of sequences");

        // Restores the saved choice from preferences, with alignmentButton as the default.
        new PreferenceRememberingButtonGroup(Arrays.asList(alignmentButton, sequenceButton), "asAlignment", preferences(), alignmentButton);

        optionsPanel.addSpanningComponent(alignmentButton);
        optionsPanel.addSpanningComponent(sequenceButton);
        ChangeListener radioListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                alignmentSelected = alignmentButton.isSelected();
                updateChildrenEnabled();
            }
        };
        alignmentButton.addChangeListener(radioListener);
        sequenceButton.addChangeListener(radioListener);
        // Syncs alignmentSelected and the name panel with the restored selection before the dialog
        // is shown.
        radioListener.stateChanged(null);

        if (optionData.isGenericName()) {
            namePanel.setLabel("Extraction name:");
            optionsPanel.addSpanningComponent(namePanel);
        }

        bindRadioButton(optionsPanel, null);
        addAppendCheckbox(optionsPanel);
        addActiveLinkRow(optionsPanel);

        return optionsPanel;
    }

    

    @Override
    protected boolean isChildrenEnabled() {
        if (alignmentSelected) {
            // With the alignment choice, naming is enabled only for a single interval; for
            // example, 2 intervals disable it.
            return optionData.getIntervalCount() == 1;
        }
        return super.isChildrenEnabled();
    }



    @Override
    public boolean isIncludingAnnotations() {
        // Annotations are included only when extracting as an alignment.
        return alignmentSelected;
    }
}//end class ExtractAsAlignmentDialog
