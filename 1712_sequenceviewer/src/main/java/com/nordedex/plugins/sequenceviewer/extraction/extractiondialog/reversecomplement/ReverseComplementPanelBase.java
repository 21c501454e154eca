/*
 * Supplies the shared radio buttons and state for reverse-complement panels: extract and reverse
 * complement the selection, reverse complement the selected sequences in place, or reverse
 * complement everything in place. Subclasses call createReverseComplementButtons or
 * createReverseComplementPanel from createOptionsComponent, and through includesSelectedSequences
 * they decide whether the in-place selection option appears. A listener turns the chosen button
 * into a ReverseComplement value. That value then decides whether child options, the append-name
 * checkbox and concatenation are enabled.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.reversecomplement;

import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.PreferenceRememberingButtonGroup;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.BaseExtractionDialog;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata.ExtractionOptionData;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Common superclass for panels that allow the user to reverse-complement either all or a selection
 * of sequences
 */
abstract class ReverseComplementPanelBase extends BaseExtractionDialog {
    /**
     * Starts as SelectionExtracted and is rewritten by the button listener on every change event.
     */
    private volatile ExtractionOptions.ReverseComplement reverseComplement;

    static int extractButtonIndex = 0;
    static int inPlaceButtonIndex = 1;
    static int labelButtonIndex = 2;

    /**
     * Slots follow the three index constants. The in-place slot stays null when
     * includesSelectedSequences is false, and the array is filled only once
     * createReverseComplementButtons has run.
     */
    private JRadioButton[] radioButtons = new JRadioButton[3];

    JRadioButton[] getRadioButtons() {
        return radioButtons;
    }

    ReverseComplementPanelBase(final ExtractionOptionData data) {
        super(data, ExtractType.reverseComplement);
        reverseComplement = ExtractionOptions.ReverseComplement.SelectionExtracted;
    }

    /**
     * When creating the UI, create these radio buttons and put them in an exclusive selection group
     *
     * @param entireLabel text of the button that reverse complements everything
     */
    protected List<JRadioButton> createReverseComplementButtons(String entireLabel) {
        final JRadioButton extractSelectedSequencesAndReverseComplement = new JRadioButton("Extract and reverse complement selected " + optionData.getKindName(), true);
        final JRadioButton selectedSequences = new JRadioButton("Reverse complement selected sequences");
        final JRadioButton entire = new JRadioButton(entireLabel);

        // Maps the selection to an action: entire takes precedence, then selected sequences, and
        // otherwise extraction. The listener is attached only to the entire and selected-sequences
        // buttons; choosing extract deselects one of them, which fires this listener as well.
        ChangeListener l = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if (entire.isSelected()) {
                    reverseComplement = ExtractionOptions.ReverseComplement.AllInPlace;
                } else if (selectedSequences.isSelected()) {
                    reverseComplement = ExtractionOptions.ReverseComplement.SelectionInPlace;
                } else {
                    reverseComplement = ExtractionOptions.ReverseComplement.SelectionExtracted;
                }

                if (getAppendNameCheckbox() != null) {
                    getAppendNameCheckbox().setEnabled(isNotConcatenated());
                }
                updateChildrenEnabled();
                updateActiveLinkEnabled();
            }
        };

        // Run once before the listeners are attached, so the state matches the initially selected
        // extract button.
        l.stateChanged(null);

        entire.addChangeListener(l);
        selectedSequences.addChangeListener(l);

        List<JRadioButton> radioButtons = new ArrayList<JRadioButton>();
        radioButtons.add(extractSelectedSequencesAndReverseComplement);
        ReverseComplementPanelBase.this.radioButtons[extractButtonIndex] = extractSelectedSequencesAndReverseComplement;
        // When the selected-sequences button is not offered, it is left out of both the list and
        // the button group, so it never appears and is never selected.
        if (includesSelectedSequences()) {
            radioButtons.add(selectedSequences);
            ReverseComplementPanelBase.this.radioButtons[inPlaceButtonIndex] = selectedSequences;
        }
        radioButtons.add(entire);
        // Restores the last choice under the key whatToInclude, with extraction as the default.
        new PreferenceRememberingButtonGroup(radioButtons, "whatToInclude", preferences(), extractSelectedSequencesAndReverseComplement);
        ReverseComplementPanelBase.this.radioButtons[labelButtonIndex] = entire;

        // This runs after the preference group, so selecting entire here overrides a remembered
        // choice and fires the listener, which sets AllInPlace.
        if (optionData.getIntervalCount() == 0) { //if there is no selection, you can't select it...
            if (optionData.isAlignment()) {
                //in an alignment, the "Reverse complement selected sequences" option isn't available either.
                selectedSequences.setEnabled(false);
            }

            entire.setSelected(true);
            extractSelectedSequencesAndReverseComplement.setEnabled(false);
        }

        return radioButtons;
    }

    @Override
    protected boolean isChildrenEnabled() {
        // Child options stay enabled only when extracting. Example: extracting with two intervals,
        // no annotations and a generic name gives true; the same case with annotations included
        // gives false; exactly one interval always gives true.
        if (getReverseComplement() != ExtractionOptions.ReverseComplement.SelectionExtracted) {
            return false;
        } else if (optionData.getIntervalCount() == 1) {
            return true; //Can always have naming and concatenation options if there is selection and it is extracted.
        } else if (isIncludingAnnotations()) {
            return false;
        } else if (optionData.getIntervalCount() == 0) {
            return false;
        } else {
            return optionData.isGenericName();
        }
    }

    @Override
    protected boolean isNotConcatenated() {
        // Returns false for any in-place choice, so the append-name checkbox is disabled whenever
        // nothing is extracted.
        return super.isNotConcatenated() && reverseComplement == ExtractionOptions.ReverseComplement.SelectionExtracted;
    }

    /**
     * when creating the UI, use this option set
     *
     * @param extractingWholeSequenceOrAlignment true when extracting from sequences, false for an alignment
     */
    protected OptionsPanel createReverseComplementPanel(boolean extractingWholeSequenceOrAlignment) {
        final OptionsPanel op = new OptionsPanel(false, false);

        // Label choice: a whole sequence with more than one sequence gives "all sequences", a
        // whole sequence with one sequence gives "entire sequence", and false gives "entire
        // alignment".
        String item = extractingWholeSequenceOrAlignment ?
                (viewer.getSequenceCount() > 1) ?
                        "all sequences" : "entire sequence" :
                "entire alignment";

        List<JRadioButton> radioButtons = createReverseComplementButtons("Reverse complement " + item);
        final JRadioButton extractSelectedSequencesAndReverseComplement = radioButtons.get(0);
        op.addSpanningComponent(extractSelectedSequencesAndReverseComplement);
        bindRadioButton(op, extractSelectedSequencesAndReverseComplement);

        if (optionData.isGenericName())
            op.addSpanningComponent(namePanel);

        // Starts at 1 because the extract button was already placed, so the name field falls
        // between it and the in-place buttons.
        for (int i = 1; i < radioButtons.size(); ++i) {
            op.addSpanningComponent(radioButtons.get(i));
        }
        addAppendCheckbox(op);
        addActiveLinkRow(op);
        return op;
    }

    @Override
    public ExtractionOptions.ReverseComplement getReverseComplement() {
        return reverseComplement;
    }

    protected abstract boolean includesSelectedSequences();

    @Override
    public boolean isConcatenating() {
        // Never concatenates for a null or in-place choice, whatever the superclass allows.
        return super.isConcatenating() && getReverseComplement() != null && !getReverseComplement().isInPlace();
    }
}
