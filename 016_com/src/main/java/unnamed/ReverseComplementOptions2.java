/*
 * A reverse-complement dialog panel that shows a radio layout when names are being modified, and
 * the shared options panel otherwise. In the radio layout, an "entire" choice has two exclusive
 * sub-choices, as the sequence type or as a list, next to a selected-region choice. The
 * sub-choices and the name panel are enabled only while "entire" is selected. isTranslating
 * reports a flag that listeners set to true only while the "As <type>" sub-choice is both enabled
 * and selected.
 */
package unnamed;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ReverseComplementOptions2 extends ReverseComplementPanel {
    public ReverseComplementOptions2(SequenceViewerController sequenceViewer, SelectedRegions selectedRegions, SequenceAnnotation annotation) {
        super(sequenceViewer, selectedRegions, annotation);
    }

    /**
     * Written by Swing change listeners and read through isTranslating.
     */
    private volatile boolean reverseComplementSelected;
    private JRadioButton[] radioButtons2 = null;
    @Override
    protected Component createDialogComponent() {
        if(dialogOptions.isModifyingNames()) {
            return createRadioPanel();
        } else {
            return createOptionsPanel(false);
        }
    }

    private OptionsPanel createRadioPanel() {
        OptionsPanel result = new OptionsPanel(false, false);
        List<JRadioButton> radioButtons = createRadioButtons("Reverse complement entire " + getSequenceTypeLabel(false));
        JRadioButton revCompEntity = radioButtons.get(0);
        JRadioButton revCompSelectedRegion = radioButtons.get(1);

        // This group holds only the two sub-choices, so they exclude each other but not the two
        // outer buttons.
        ButtonGroup revCompGroup = new ButtonGroup();

        final JRadioButton revCompAsTypeOfSeq = new JRadioButton("As " + getSequenceTypeLabel(true), true);
        final JRadioButton revCompAsListOfSeqs = new JRadioButton("As list of sequences");
        radioButtons2 = new JRadioButton[] {revCompAsTypeOfSeq, revCompAsListOfSeqs};
        revCompGroup.add(revCompAsTypeOfSeq);
        revCompGroup.add(revCompAsListOfSeqs);

        // Disabling the button clears the flag even though its selection stays the same.
        final ChangeListener toggleTypeOfSeqHandler = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                reverseComplementSelected = revCompAsTypeOfSeq.isEnabled() && revCompAsTypeOfSeq.isSelected();
            }
        };

         // After changing the enabled state, the flag is recomputed, because enablement is part of
         // its condition.
         final ChangeListener toggleRadioButtons = new ChangeListener() {
             public void stateChanged(ChangeEvent e) {
                 revCompAsTypeOfSeq.setEnabled(revCompEntity.isSelected());
                 revCompAsListOfSeqs.setEnabled(revCompEntity.isSelected());
                 toggleTypeOfSeqHandler.stateChanged(e);

                 namePanel.setChildrenEnabled(revCompEntity.isSelected());
             }
        };
        revCompEntity.addChangeListener(toggleRadioButtons);
        // Run once with a null event to set the initial enabled state and flag. Neither listener
        // reads the event.
        toggleRadioButtons.stateChanged(null);


        revCompAsTypeOfSeq.addChangeListener(toggleTypeOfSeqHandler);


        // Indents the name panel 50 pixels, placing it under the sub-choices, which are indented
        // 25.
        namePanel.setBorder(new EmptyBorder(0, 50, 0, 0));

        GPanel revCompTypePanel = new GPanel(new BorderLayout());
        revCompTypePanel.setBorder(new EmptyBorder(0, 25, 0, 0));
        revCompTypePanel.add(revCompAsTypeOfSeq);

        GPanel reverseComplementAsListPanel = new GPanel(new BorderLayout());
        reverseComplementAsListPanel.setBorder(new EmptyBorder(0, 25, 0, 0));
        reverseComplementAsListPanel.add(revCompAsListOfSeqs);

        result.addSpanningComponent(revCompEntity);
        result.addSpanningComponent(revCompTypePanel);
        result.addSpanningComponent(reverseComplementAsListPanel);

        // The namePanel is only added if the sequences will be translated
        if(dialogOptions.isTranslating()) {
            result.addSpanningComponent(namePanel);
        }
        result.addSpanningComponent(revCompSelectedRegion);

        addConcatenateOption(result, null);
        addModifyNamesOption(result);

        return result;
    }

    /**
     * Always false: this panel never treats the operation as a partial extraction.
     */
    @Override
    protected boolean isExtractingPartialSequence() {
        return false;
    }

    @Override
    public boolean isTranslating() {
        return reverseComplementSelected;
    }
}
