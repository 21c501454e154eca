/*
 * Extraction options for an alignment selection, adding a choice between extracting the selected
 * regions as the alignment unit or as a list of sequences. createOptionsComponent builds this
 * panel when the settings describe an alignment and otherwise falls back to the base panel. One
 * change listener on both buttons copies the first button's state into the aligned flag and
 * refreshes the options. isAsAlignment and isExtractionNamed then read that flag.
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

/**
 * Options for extraction an alignment to a new alignment document or list of sequences.
 *
 *
 */
public class AlignmentExtractOptions extends BaseExtractOptions {
    /**
     * Written by the button listener and read from other methods, hence volatile; stays false when
     * the base panel is used instead.
     */
    private volatile boolean aligned = false;

    JRadioButton[] getAlignmentButtons() {
        return alignmentButtons;
    }

    /**
     * Null until createAlignmentPanel runs, and stays null for non-alignment settings.
     */
    private JRadioButton[] alignmentButtons = null;

    public AlignmentExtractOptions(ExtractionOptionData extractionOptionData) {
        super(extractionOptionData);
    }


    @Override
    protected Component createOptionsComponent() {
        if (settings.isAlignment()) {
             return createAlignmentPanel();
        }
        return super.createOptionsComponent();
    }


    private OptionsPanel createAlignmentPanel() {
        OptionsPanel panel = new OptionsPanel(false, false);
        String unitName = getUnitName(true);
        // One selection gives "region"; zero or several give "regions".
        String plural = settings.getSelectionCount() == 1 ? "" : "s";
        // These initial labels are replaced a few lines below; only the order and the first
        // button's default selection carry over.
        final JRadioButton button = new JRadioButton("As " + unitName, true);
        final JRadioButton button2 = new JRadioButton("As sequences");

        alignmentButtons = new JRadioButton[]{button, button2};
        String regionName = "region"+plural;
        button.setText("Extract " +regionName+" as "+ unitName);
        button2.setText("Extract "+regionName+" as list of sequences");
        new PreferenceRememberingButtonGroup(Arrays.asList(button, button2), "asAlignment", getPreferenceNode(), button);
        panel.addSpanningComponent(button);
        panel.addSpanningComponent(button2);

        ChangeListener listener = new ChangeListener() {

            public void stateChanged(@SuppressWarnings({"NullableProblems"}) ChangeEvent e) {
                aligned = button.isSelected();
                refreshOptions();
            }

        };
        button.addChangeListener(listener);
        button2.addChangeListener(listener);
        // Invoked once by hand so aligned and the option state match the preselected button before
        // any real change; the listener ignores the null event.
        listener.stateChanged(null);
        if(settings.isNamed()) {
            extractionNameOption.setLabel("Extraction name:");
            // The name field follows the two output buttons and precedes the radio, trailing and
            // lower options.
            panel.addSpanningComponent(extractionNameOption);
        }
        addRadioOptions(panel, null);
        addTrailingOptions(panel);
        addLowerOptions(panel);
        return panel;
    }

    @Override
    protected boolean isExtractionNamed() {
        // As an alignment, the extraction is named only when exactly one region is selected; as
        // sequences, the base rule of settings.isNamed() applies.
        return aligned ? settings.getSelectionCount() == 1 : super.isExtractionNamed();
    }

    @Override
    public boolean isAsAlignment() {
        return aligned;
    }
}
