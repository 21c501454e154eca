/*
 * Builds the reverse-complement options for alignments. When the data comes from a sequence, it
 * adds two indented sub-options, as alignment or as list, under the extract button; they are
 * enabled only while extract is chosen. Otherwise it uses the base class's plain panel labelled
 * for an entire alignment. A flag kept up to date by the sub-option listeners records whether
 * extracting as an alignment is in effect, and isIncludingAnnotations reports it. The shared base
 * class tracks which of the main buttons is selected.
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
 * JPanel to configure reverse-complementing an alignment
 */
public class AlignmentReverseComplementPanel extends ReverseComplementPanelBase {

    public AlignmentReverseComplementPanel(final ExtractionOptionData ed) {
        super(ed);
    }

    /**
     * Holds the as-alignment and as-list buttons in that order. It stays null until
     * createAlignmentPanel runs, and that only happens when the data is from a sequence.
     */
    private JRadioButton[] alignmentRadioButtons = null;
    JRadioButton[] getAlignmentRadioButtons() {
        return alignmentRadioButtons;
    }

    /**
     * True only while the as-alignment button is both enabled and selected. Swing listeners write
     * it and isIncludingAnnotations reads it.
     */
    private volatile boolean reverseComplementSelected;

    @Override
    protected Component createOptionsComponent() {
        // only Add the "As alignment or sequences" option if it is from a sequence
        if (optionData.isFromSequence())
            return createAlignmentPanel();
        else
            return createReverseComplementPanel(false);
    }

    private OptionsPanel createAlignmentPanel() {
        final OptionsPanel op = new OptionsPanel(false, false);
        // The returned list has three buttons (extract, selected sequences, entire) when
        // includesSelectedSequences is true, and two otherwise. The index of the entire button
        // below therefore depends on that check giving the same answer again.
        List<JRadioButton> radioButtons = createReverseComplementButtons("Reverse complement entire " + getExtractionLabel(false));
        final JRadioButton extractAlignmentButton = radioButtons.get(0);
        final JRadioButton selectedSequencesButton = includesSelectedSequences() ? radioButtons.get(1) : null;
        final JRadioButton entireAlignmentButton = radioButtons.get(includesSelectedSequences() ? 2 : 1);

        final JRadioButton asAlignmentButton = new JRadioButton("As " + getExtractionLabel(true), true);
        final JRadioButton asListButton = new JRadioButton("As list of sequences");

        alignmentRadioButtons = new JRadioButton[]{asAlignmentButton, asListButton};

        // Restores the last as-alignment or as-list choice from preferences under the key
        // asAlignment, with as-alignment as the default.
        new PreferenceRememberingButtonGroup(Arrays.asList(asAlignmentButton, asListButton), "asAlignment", preferences(), asAlignmentButton); // default is alignment

        final ChangeListener selectionListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                reverseComplementSelected = asAlignmentButton.isEnabled() && asAlignmentButton.isSelected();
                updateChildrenEnabled();
            }
        };

        // Enables both sub-options only while the extract button is selected, then reruns
        // selectionListener so the flag drops to false when they are disabled. For example,
        // choosing the entire alignment leaves as-alignment selected but disabled, which gives
        // false.
        final ChangeListener subListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                asAlignmentButton.setEnabled(extractAlignmentButton.isSelected());
                asListButton.setEnabled(extractAlignmentButton.isSelected());
                selectionListener.stateChanged(e);
                updateChildrenEnabled();
            }
        };

        extractAlignmentButton.addChangeListener(subListener);
        // Called once with a null event so that the sub-option enablement and the flag match the
        // initial selection; neither listener reads the event.
        subListener.stateChanged(null);

        asAlignmentButton.addChangeListener(selectionListener);
        asListButton.addChangeListener(selectionListener);

        // indent a bit
        namePanel.setBorder(new EmptyBorder(0, 50, 0, 0));
        GPanel t1 = new GPanel(new BorderLayout());
        t1.setBorder(new EmptyBorder(0, 25, 0, 0));
        t1.add(asAlignmentButton);

        GPanel t2 = new GPanel(new BorderLayout());
        t2.setBorder(new EmptyBorder(0, 25, 0, 0));
        t2.add(asListButton);

        // Order on screen: extract, its two sub-options, the name field for generic names,
        // selected sequences when offered, then the entire alignment.
        op.addSpanningComponent(extractAlignmentButton);
        op.addSpanningComponent(t1);
        op.addSpanningComponent(t2);
        if (optionData.isGenericName())
            op.addSpanningComponent(namePanel);
        if (selectedSequencesButton != null)
            op.addSpanningComponent(selectedSequencesButton);
        op.addSpanningComponent(entireAlignmentButton);

        bindRadioButton(op, null);
        addAppendCheckbox(op);
        addActiveLinkRow(op);
        return op;
    }

    @Override
    protected boolean includesSelectedSequences() {
        // Offers the in-place selected-sequences option only for a contig whose selection position
        // count has length 1.
        return viewer.isContig() && viewer.selectionManager.getPositionCount().getLength() == 1;
    }

    @Override
    public boolean isIncludingAnnotations() {
        return reverseComplementSelected;
    }
}
