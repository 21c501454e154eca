/*
 * Builds the whole-sequence options for a reverse-complement action, using the inherited panel
 * when the regions are trivial and a custom panel otherwise. The custom panel nests a choice
 * between "as sequences" and "as list of sequences" under the "entire" radio button. Two change
 * listeners keep those choices and the name panel enabled only while "entire" is selected. The
 * resulting choice is cached in a flag that isTrimmed reports.
 */
package unnamed;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtils;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ReverseComplementOptionsPanel extends ReverseComplementOptions {
    /**
     * True only while the combine button is both enabled and selected; it is written by the change
     * listener and read by isTrimmed.
     */
    private volatile boolean reverseComplementSelected;

    public ReverseComplementOptionsPanel(SequenceViewer2 owner, List<SequenceRegion> sequenceRegions, SequenceAnnotation defaultName) {
        super(owner, sequenceRegions, defaultName);
    }

    @Override
    protected JPanel createWholeSequenceRegion() {
        if(ExtractionUtils.isTrivial(regions)) {
            return createOptionsPanel(false);
        }
        return getDefaultName();
    }

    private OptionsPanel getDefaultName() {
        OptionsPanel result = new OptionsPanel(false, false);
        // The code takes index 0 as the entire-sequence button and index 1 as the selection
        // button.
        List<JRadioButton> buttons = createRadioButtons("Reverse complement entire "+getSequenceKindName());
        final JRadioButton entireButton = buttons.get(0);
        final JRadioButton selectionButton = buttons.get(1);
        final ButtonGroup innerGroup = new ButtonGroup();
        // The label pluralizes the sequence kind when there is more than one region, and this
        // button starts selected.
        final JRadioButton combineButton = new JRadioButton("As "+getSequenceKindName()+(regions.size() == 1 ? "" : "s"), true);
        final JRadioButton listButton = new JRadioButton("As list of sequences");
        innerGroup.add(combineButton);
        innerGroup.add(listButton);
        final ChangeListener listener = new ChangeListener() {
            public void stateChanged(ChangeEvent ignore) {
                reverseComplementSelected = combineButton.isEnabled() && combineButton.isSelected();
            }
        };
        // Sets the enabled state of the nested buttons and the name panel from the entire button,
        // then recomputes the flag through listener. So deselecting the entire button clears the
        // flag even though combine stays selected.
        final ChangeListener listener1 = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent event) {
                combineButton.setEnabled(entireButton.isSelected());
                listButton.setEnabled(entireButton.isSelected());
                listener.stateChanged(event);
                namePanel.setChildrenEnabled(entireButton.isSelected());
            }
        };
        entireButton.addChangeListener(listener1);
        // Called once by hand with a null event, before the combine listener is attached, so the
        // enabled states and the flag match the buttons' starting selection.
        listener1.stateChanged(null); // Set initial state

        combineButton.addChangeListener(listener);
        // The 50-pixel inset places the name panel under the nested buttons, which are indented 25
        // pixels.
        namePanel.setBorder(new EmptyBorder(0, 50, 0, 0));
        final GPanel p1 = new GPanel(new BorderLayout());
        p1.setBorder(new EmptyBorder(0, 25, 0, 0));
        p1.add(combineButton);
        final GPanel p2 = new GPanel(new BorderLayout());
        p2.setBorder(new EmptyBorder(0, 25, 0, 0));
        p2.add(listButton);
        result.addSpanningComponent(entireButton);
        result.addSpanningComponent(p1);
        result.addSpanningComponent(p2);
        // The name panel is shown only for a single region.
        if(regions.size() == 1) {
            result.addSpanningComponent(namePanel);
        }
        result.addSpanningComponent(selectionButton);
        if(concatenateCheckBox != null) {
            result.addSpanningComponent(concatenateCheckBox);
        }
        return result;
    }

    @Override
    protected boolean hasRegionSelection() {
        return false;
    }

    @Override
    public boolean isTrimmed() {
        return reverseComplementSelected;
    }
}
