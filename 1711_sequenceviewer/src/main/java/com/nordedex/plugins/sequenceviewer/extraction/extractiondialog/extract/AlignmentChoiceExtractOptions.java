/*
 * Builds the extract dialog's options for data that offers a choice between extracting as an
 * alignment or as separate sequences. When that choice exists, it adds two radio buttons whose
 * selection is remembered as a preference. A shared listener copies the current choice into a
 * field and refreshes the dialog. The rest of the dialog reads that field through
 * isAlignmentSelected and isAnnotationBased. Without the choice, building falls back to the base
 * class.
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

public class AlignmentChoiceExtractOptions extends BaseExtractOptions {
    private volatile boolean alignmentSelected = false;
    /**
     * Stays null until buildOptionsPanel2 runs, so getRadioButtons returns null for data without
     * an alignment choice.
     */
    private JRadioButton[] radioButtons = null;

    JRadioButton[] getRadioButtons() {
        return radioButtons;
    }

    public AlignmentChoiceExtractOptions(ExtractionOptionData data) {
        super(data);
    }

    @Override
    protected Component buildOptionsComponent() {
        // When no alignment choice exists, this class has no radio buttons and behaves like the
        // base options.
        if (data.hasAlignmentChoice()) {
            return buildOptionsPanel2();
        } else {
            return super.buildOptionsComponent();
        }
    }

    private OptionsPanel buildOptionsPanel2() {
        OptionsPanel panel = new OptionsPanel(false, false);

        final String alignmentName = getAlignmentName(true);
        // The suffix pluralises the button labels, for example "Extract regions as ..." when there
        // are two intervals and "Extract region as ..." when there is one.
        final String plural = data.getIntervalCount() == 1 ? "" : "s";

        final JRadioButton asAlignmentButton = new JRadioButton("As " + alignmentName, true);
        final JRadioButton asSequencesButton = new JRadioButton("As sequences");
        radioButtons = new JRadioButton[]{asAlignmentButton, asSequencesButton};
        final String regionLabel = "region" + plural;
        asAlignmentButton.setText("Extract " + regionLabel + " as " + alignmentName);
        asSequencesButton.setText("Extract " + regionLabel + " as list of sequences");

        // The buttons are created with the alignment option selected; the group receives that same
        // button, along with the preference key.
        new PreferenceRememberingButtonGroup(
                Arrays.asList(asAlignmentButton, asSequencesButton),
                "asAlignment",
                getPreferenceKey(),
                asAlignmentButton
        );

        panel.addSpanningComponent(asAlignmentButton);
        panel.addSpanningComponent(asSequencesButton);

        // One listener serves both buttons, so whichever one toggles, the field is recomputed from
        // the alignment button alone.
        ChangeListener listener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                alignmentSelected = asAlignmentButton.isSelected();
                refreshOptions();
            }
        };

        asAlignmentButton.addChangeListener(listener);
        asSequencesButton.addChangeListener(listener);

        // Called once by hand so alignmentSelected and the refreshed options match whatever button
        // is selected once the group is set up, before any user click.
        listener.stateChanged(null);

        if (data.isAnnotation()) {
            nameField.setLabel("Extraction name:");
            panel.addSpanningComponent(nameField);
        }
        addExtractionOptions(panel, null);
        addDirectionOptions(panel);
        addSequenceOptions(panel);

        return panel;
    }

    @Override
    protected boolean isAnnotationBased() {
        // With alignment output chosen, the extraction counts as annotation-based only for a
        // single interval; two or more intervals give false here, whatever the data says.
        if (alignmentSelected) {
            return data.getIntervalCount() == 1;
        }
        return super.isAnnotationBased();
    }

    @Override
    public boolean isAlignmentSelected() {
        return alignmentSelected;
    }
}
