/*
 * Reverse-complement options for an alignment selection. They nest a choice of output, either as
 * the alignment unit or as a list of sequences, under the extract-selection mode button. The first
 * listener enables the nested buttons only while that mode is selected and then runs the second
 * listener. The second listener turns the nested state into the aligned flag that isAsAlignment
 * reports. For non-alignment settings, the inherited panel is built without the nested choice.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.reversecomplement;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.PreferenceRememberingButtonGroup;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata.ExtractionOptionData;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Arrays;
import java.util.List;

import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Options for reverse complementing and extracting an alignment region.
 *
 *
 */
public class ReverseComplementAlignmentOptions extends ReverseComplementOptions {
    /**
     * True only while the nested "as alignment" button is both enabled and selected; defaults to
     * false, including when no alignment panel is built.
     */
    private volatile boolean aligned;

    public ReverseComplementAlignmentOptions(ExtractionOptionData extractionOptionData) {
        super(extractionOptionData);
    }

    private JRadioButton[] alignmentButtons = null;

    JRadioButton[] getAlignmentButtons() {
        return alignmentButtons;
    }

    @Override
    protected Component createOptionsComponent() {
        if (settings.isAlignment()) {
            return createAlignmentPanel();
        }
        return createOptionsPanel(false);
    }

    private OptionsPanel createAlignmentPanel() {
        OptionsPanel panel = new OptionsPanel(false, false);
        List<JRadioButton> buttons = createButtons("Reverse complement entire "+getUnitName(false));
        final JRadioButton button1 = buttons.get(0);
        // createButtons returns three buttons when isMultipleSequences is true and two otherwise,
        // so the whole-document button sits at index 2 or 1. The selected-sequences button exists
        // only in the first case.
        final JRadioButton button2 = isMultipleSequences() ? buttons.get(1) : null;
        final JRadioButton button3 = buttons.get(isMultipleSequences() ? 2 : 1);

        final JRadioButton button4 = new JRadioButton("As " + getUnitName(true), true);
        final JRadioButton button5 = new JRadioButton("As list of sequences");

        alignmentButtons = new JRadioButton[]{button4, button5};
        new PreferenceRememberingButtonGroup(Arrays.asList(button4, button5), "asAlignment", getPreferenceNode(), button4);

        final ChangeListener listener2 = new ChangeListener() {
            public void stateChanged(@SuppressWarnings({"NullableProblems"}) ChangeEvent e) {
                // Checking enabled makes a remembered "as alignment" choice count only while the
                // extract mode is active.
                aligned = button4.isEnabled() && button4.isSelected();
                refreshOptions();
            }
        };

        ChangeListener listener = new ChangeListener() {
            public void stateChanged(@SuppressWarnings({"NullableProblems"}) ChangeEvent e) {
                // The nested choice applies only when extracting, so both nested buttons follow
                // button1's selected state; listener2 then recomputes aligned from the new enabled
                // state.
                button4.setEnabled(button1.isSelected());
                button5.setEnabled(button1.isSelected());
                listener2.stateChanged(e);
                refreshOptions();
            }
        };

        // Only button1 is watched, because the nested buttons depend solely on whether it is
        // selected.
        button1.addChangeListener(listener);
        // Runs once before listener2 is attached to the nested buttons, so enabled state and
        // aligned already match the current mode; the nested listener is invoked directly through
        // this call.
        listener.stateChanged(null);
        button4.addChangeListener(listener2);
        button5.addChangeListener(listener2);

        // Indent the extraction name option.
        extractionNameOption.setBorder(new EmptyBorder(0, 50, 0, 0));

        GPanel panelb = new GPanel(new BorderLayout());
        // The nested buttons are indented 25 and the name field 50, placing them visually under
        // the extract option.
        panelb.setBorder(new EmptyBorder(0, 25, 0, 0));
        panelb.add(button4);

        GPanel panelc = new GPanel(new BorderLayout());
        panelc.setBorder(new EmptyBorder(0, 25, 0, 0));
        panelc.add(button5);

        panel.addSpanningComponent(button1);
        panel.addSpanningComponent(panelb);
        panel.addSpanningComponent(panelc);

        if(settings.isNamed()) {
            panel.addSpanningComponent(extractionNameOption);
        }
        // The selected-sequences mode is only offered for multiple sequences, so it is added only
        // when createButtons built it into the list.
        if (button2 != null) {
            panel.addSpanningComponent(button2);
        }
        panel.addSpanningComponent(button3);
        addRadioOptions(panel, null);
        addTrailingOptions(panel);
        addLowerOptions(panel);
        return panel;
    }

    @Override
    protected boolean isMultipleSequences() {
        return sequenceSelection.isAlignment() && sequenceSelection.document.getSequence().getLength() == 1;
    }

    @Override
    public boolean isAsAlignment() {
        return aligned;
    }
}
