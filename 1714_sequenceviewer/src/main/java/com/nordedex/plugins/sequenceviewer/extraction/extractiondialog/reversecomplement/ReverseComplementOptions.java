/*
 * Base for reverse-complement dialogs, built around up to three radio buttons. They choose between
 * extracting the reverse-complemented selection, reverse complementing only the selected sequences
 * in place, or reverse complementing the whole document in place. A listener maps the buttons to
 * reverseComplementMode, enables the inherited option component only in extract mode, refreshes
 * and notifies listeners. getReverseComplement, isReverseComplementEnabled, isExtractionNamed and
 * createsNewDocument all derive from that mode. Subclasses decide through isMultipleSequences
 * whether the middle button is offered, and lay out the buttons either through createOptionsPanel
 * or their own panel.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.reversecomplement;

import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.PreferenceRememberingButtonGroup;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.AbstractExtractionDialog;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata.ExtractionOptionData;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Base options for reverse complementing sequences or an alignment region.
 *
 *
 */
abstract class ReverseComplementOptions extends AbstractExtractionDialog {
    /**
     * Starts in extract mode, matching the first button's initial selection; volatile since the
     * listener writes it while other methods read it.
     */
    private volatile ExtractionOptions.ReverseComplement reverseComplementMode = ExtractionOptions.ReverseComplement.SelectionExtracted;

    /**
     * Slot positions in the buttons array; these are non-final statics, so they are shared by
     * every instance.
     */
    static int firstIndex = 0, secondIndex = 1, thirdIndex = 2;

    JRadioButton[] getButtons() {
        return buttons;
    }

    /**
     * Always three slots, and the middle one stays null when isMultipleSequences is false. The
     * returned list, by contrast, shrinks to two entries in that case.
     */
    private JRadioButton[] buttons = new JRadioButton[3];

    /**
     * Constructor.
     *
     * @param extractionOptionData Parameters for extraction.
     */
    ReverseComplementOptions(ExtractionOptionData extractionOptionData) {
        super(extractionOptionData, ExtractType.reverseComplement);
    }

    /**
     * Creates three radio buttons for extraction options: extract reverse-complemented selection, reverse complement
     * selection, and reverse complement whole document.
     *
     * @param wholeSequenceLabel Label for the "reverse complement whole document" option.
     * @return List of buttons, in the order "extract", "reverse complement selection", then
     *         "reverse complement whole document".
     */
    protected List<JRadioButton> createButtons(String wholeSequenceLabel) {
        final JRadioButton button1 = new JRadioButton("Extract and reverse complement selected " + settings.getSelectionName(), true);
        final JRadioButton button2 = new JRadioButton("Reverse complement selected sequences");
        final JRadioButton button3 = new JRadioButton(wholeSequenceLabel);
        ChangeListener listener = new ChangeListener() {
            public void stateChanged(@SuppressWarnings({"NullableProblems"}) ChangeEvent e) {
                // Checked from the whole-document button down, so any other state, including
                // nothing selected, falls back to extracting the selection. This is also why
                // button1 needs no listener: the mode follows from button2 and button3 alone.
                if (button3.isSelected()) {
                    reverseComplementMode = ExtractionOptions.ReverseComplement.AllInPlace;
                }
                else if (button2.isSelected()) {
                    reverseComplementMode = ExtractionOptions.ReverseComplement.SelectionInPlace;
                }
                else {
                    reverseComplementMode = ExtractionOptions.ReverseComplement.SelectionExtracted;
                }
                 // The option component is enabled only in extract mode, as decided by
                 // isReverseComplementEnabled.
                 if(getOptionComponent() != null) {
                    getOptionComponent().setEnabled(isReverseComplementEnabled());
                }
                refreshOptions();
                notifyListeners();
            }
        };
        // Runs before the listeners are attached so the mode and component state start from the
        // buttons' initial selection.
        listener.stateChanged(null);
        button3.addChangeListener(listener);
        button2.addChangeListener(listener);

        List<JRadioButton> buttons = new ArrayList<JRadioButton>();
        buttons.add(button1);
        this.buttons[firstIndex] = button1;
        // The middle button is always created and listened to, but it only enters the list, the
        // array and the preference group when multiple sequences are offered.
        if(isMultipleSequences()) {
            buttons.add(button2);
            this.buttons[secondIndex] = button2;
        }
        buttons.add(button3);
        new PreferenceRememberingButtonGroup(buttons, "whatToInclude", getPreferenceNode(), button1);
        
        this.buttons[thirdIndex] = button3;
        // With nothing selected, extraction is switched off: the whole-document button is
        // preselected and button1 disabled. The selected-sequences button is also disabled when
        // the selection is at the end.
        if(settings.getSelectionCount() == 0) {
            if(settings.isSelectionAtEnd()) {
                button2.setEnabled(false);
            }
            // The listeners are already attached at this point, so this selection also sets the
            // mode to AllInPlace.
            button3.setSelected(true);
            button1.setEnabled(false);
        }
        return buttons;
    }


    @Override
    protected boolean isExtractionNamed() {
        // In-place modes are never named. In extract mode, exactly one selection is always named;
        // otherwise output as an alignment or zero selections give no name, and settings decide
        // the rest. For example, three regions extracted as sequences with named settings gives
        // true.
        if(getReverseComplement() != ExtractionOptions.ReverseComplement.SelectionExtracted) {
           return false;
        }
        if (settings.getSelectionCount() == 1)
        {
            return true;
        }
        if(isAsAlignment())
        {
            return false;
        }
        if(settings.getSelectionCount() == 0)
        {
            return false;
        }
        return settings.isNamed();
    }

    @Override
    protected boolean isReverseComplementEnabled() {

        // The inherited condition must hold and the mode must be extract; both in-place modes
        // disable reverse complementing of the extracted result.
        return super.isReverseComplementEnabled() && reverseComplementMode == ExtractionOptions.ReverseComplement.SelectionExtracted;


    }

    /**
     * Creates options panel for sequence or alignment region, with extraction options as described in
     * {@link #createButtons(String)}.
     *
     * @param forSequences True if for sequence extraction, false for alignment extraction
     * @return The options panel.
     */
    protected OptionsPanel createOptionsPanel(boolean forSequences) {
        OptionsPanel panel = new OptionsPanel(false, false);
        // Several sequences give "Reverse complement all sequences", a single one gives "Reverse
        // complement entire sequence", and alignments give "Reverse complement entire alignment".
        String unitName = forSequences ? (sequenceSelection.getSequenceCount() > 1 ? "all sequences" : "entire sequence") : "entire alignment";
        List<JRadioButton> buttons = createButtons("Reverse complement "+unitName);
        JRadioButton button1 = buttons.get(0);
        
        panel.addSpanningComponent(button1);
        // Radio options are tied to button1 and placed right beneath it, before the name field and
        // the remaining mode buttons.
        addRadioOptions(panel, button1);
        if(settings.isNamed()) {
            panel.addSpanningComponent(extractionNameOption);
        }
        // Starts at 1 because button1 was already added above; this adds one or two remaining
        // buttons depending on isMultipleSequences.
        for(int i = 1; i < buttons.size(); i++) {
            panel.addSpanningComponent((JComponent) buttons.get(i));
        }

        addTrailingOptions(panel);
        addLowerOptions(panel);
        return panel;
    }

    @Override
    public ExtractionOptions.ReverseComplement getReverseComplement() {
        return reverseComplementMode;
    }

    /**
     *
     * @return True if the option to reverse complement only the selected sequences is offered, false otherwise.
     */
    protected abstract boolean isMultipleSequences();

    @Override
    public boolean createsNewDocument() {
        // Only extract mode yields a new document; in-place modes and a null mode report false.
        return super.createsNewDocument() && getReverseComplement() != null && !getReverseComplement().isInPlace();
    }
}
