/*
 * Builds the reverse-complement dialog, whose radio buttons choose between extracting the
 * selection, reverse complementing the selected sequences in place, or reverse complementing
 * everything in place. Change listeners keep reverseComplementMode in step with the chosen button,
 * and getReverseComplement returns it. createOptionsPanel lays the buttons out around the
 * concatenate box and the name panel, which follow the extract button's state. Subclasses supply
 * the panel shown by isMultiRegion and decide through hasRegionSelection whether the in-place
 * selection option is offered.
 */
package unnamed;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtils;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.BaseExtractionDialog;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionSettings;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

abstract class ReverseComplementOptions extends BaseExtractionDialog {
    /**
     * Volatile, so a value written by the button listeners is visible to any thread that later
     * calls getReverseComplement. It starts at SelectionExtracted to match the extract button,
     * which is selected at first.
     */
    private volatile ExtractionSettings.ReverseComplement reverseComplementMode = ExtractionSettings.ReverseComplement.SelectionExtracted;

    ReverseComplementOptions(SequenceViewer2 parent, List<SequenceRegion> regions, SequenceAnnotation annotation) {
        super(parent, regions, annotation, ExtractType.reverseComplement);
    }

    @Override
    public boolean isMultiRegion() {
        // Returns true only when the dialog built from the subclass panel closes with OK.
        return Dialogs.showDialog(dialogOptions, createWholeSequenceRegion()).equals(Dialogs.OK);
    }

    protected abstract JPanel createWholeSequenceRegion();

    protected List<JRadioButton> createRadioButtons(String wholeSequenceName) {
        ButtonGroup bg = new ButtonGroup();
        // The label says annotation when there is one, otherwise region or regions depending on
        // the count; for example, two regions give "Extract and reverse complement selected
        // regions".
        final JRadioButton extractButton = new JRadioButton("Extract and reverse complement selected " + (annotation != null ? "annotation" : "region" + (regions.size() == 1 ? "" : "s")), true);
        final JRadioButton regionButton = new JRadioButton("Reverse complement selected sequences");
        final JRadioButton wholeSequenceButton = new JRadioButton(wholeSequenceName);

        // Only the region and whole-sequence buttons carry this listener. Because all the buttons
        // share a ButtonGroup, choosing extract deselects one of those two, and that button's
        // change event falls through to SelectionExtracted.
        ChangeListener listener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if (wholeSequenceButton.isSelected()) {
                    reverseComplementMode = ExtractionSettings.ReverseComplement.AllInPlace;
                } else if (regionButton.isSelected()) {
                    reverseComplementMode = ExtractionSettings.ReverseComplement.SelectionInPlace;
                } else {
                    reverseComplementMode = ExtractionSettings.ReverseComplement.SelectionExtracted;
                }
            }
        };

        wholeSequenceButton.addChangeListener(listener);
        regionButton.addChangeListener(listener);

        List<JRadioButton> buttons = new ArrayList<JRadioButton>();

        // The order is extract, then region if offered, then whole sequence; createOptionsPanel
        // relies on extract being at index 0.
        addToGroup(bg, extractButton, buttons);
        if (hasRegionSelection()) {
            addToGroup(bg, regionButton, buttons);
        }
        addToGroup(bg, wholeSequenceButton, buttons);

        // With an empty selection, the whole-sequence option is preselected, which fires the
        // listener and sets AllInPlace, and extract is disabled.
        if (ExtractionUtils.isEmptySelection(regions)) {
            if (regions.isEmpty()) {
                regionButton.setEnabled(false);
            }
            wholeSequenceButton.setSelected(true);
            extractButton.setEnabled(false);
        }
        return buttons;
    }

    private static void addToGroup(ButtonGroup bg, JRadioButton dnaButton, List<JRadioButton> buttons) {
        bg.add(dnaButton);
        buttons.add(dnaButton);
    }

    protected OptionsPanel createOptionsPanel(boolean dna) {
        final OptionsPanel panel = new OptionsPanel(false, false);

        // For DNA, the label says all sequences or entire sequence depending on how many sequences
        // there are; otherwise it says entire alignment.
        String alignmentOrDocs = dna ? (viewerModel.getSequenceCount() > 1 ? "all sequences" : "entire sequence") : "entire alignment";
        List<JRadioButton> buttons = createRadioButtons("Reverse complement " + alignmentOrDocs);


        final JRadioButton dnaButton = buttons.get(0);
        panel.addSpanningComponent(dnaButton);

        // The concatenate box is enabled only while extract is chosen. The name panel additionally
        // needs concatenation ticked.
        if (concatenateCheckBox != null) {
            panel.addSpanningComponent(concatenateCheckBox);
            dnaButton.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    concatenateCheckBox.setEnabled(dnaButton.isSelected());
                    namePanel.setChildrenEnabled(dnaButton.isSelected() && concatenateCheckBox.isSelected());
                }
            });
            concatenateCheckBox.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    namePanel.setChildrenEnabled(dnaButton.isSelected() && concatenateCheckBox.isSelected());
                }
            });
        } else {
            ChangeListener concatenateEnabler = new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    namePanel.setChildrenEnabled(dnaButton.isSelected());
                }
            };
            dnaButton.addChangeListener(concatenateEnabler);
            // Runs the listener once by hand so the name panel starts in the right state; the
            // listener ignores its event, so null is accepted.
            concatenateEnabler.stateChanged(null);
        }
        // The name panel is shown only for a single region or a single column.
        if (regions.size() == 1 || ExtractionUtils.isSingleColumn(regions)) {
            panel.addSpanningComponent(namePanel);
        }
        // Starts at 1 because the extract button was already placed first.
        for (int i = 1; i < buttons.size(); i++) {
            panel.addSpanningComponent(buttons.get(i));
        }
        return panel;
    }

    @Override
    public ExtractionSettings.ReverseComplement getReverseComplement() {
        return reverseComplementMode;
    }

    protected abstract boolean hasRegionSelection();
}
