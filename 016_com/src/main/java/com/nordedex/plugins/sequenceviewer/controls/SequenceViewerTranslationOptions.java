/*
 * Builds the translation settings for a sequence viewer: a reading frame, a genetic code, what the
 * frame is relative to, and nested translation color options. Starting values come from the
 * viewer's data: annotations and stats pick the frame, the first document picks the genetic code,
 * and the descriptor picks the relative-to value. Changes to the frame or the genetic code call
 * settingsChanged and then the geneticCodeOrSequencesChanged hook. The relative-to choice is
 * rechecked on construction, in completeInitialization and on each frame change.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrameOption;
import com.nordedex.utilities.GeneticCodeOption;

import java.util.Arrays;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import jebl.evolution.sequences.GeneticCode;

import org.virion.jam.util.SimpleListener;

public class SequenceViewerTranslationOptions extends AbstractSequenceViewerOptions {
    public static final OptionValue Sequence = new OptionValue("sequence", "Sequence", "Frame is relative to the start of each sequence");
    public static final OptionValue Alignment = new OptionValue("alignment", "Alignment", "Frame is relative to the first column in the alignment");
    public static final OptionValue Consensus = new OptionValue("consensus", "Consensus", "Frame for every sequence is forced to stay in frame with the consensus");
    /**
     * Unlike the three shared values above, this one belongs to each instance, because its enabled
     * state is switched per options object from whether the viewer has a reference sequence.
     */
    public final OptionValue reference = new OptionValue("reference", "Reference", "Frame for every sequence is forced to stay in frame with the reference sequence");

    public final ComboBoxOption<SequenceViewerTranslationFrameOption> frame;
    public final ComboBoxOption<GeneticCodeOption> geneticCode;
    public final ComboBoxOption<OptionValue> relativeTo;
    public SequenceViewerColorOptions colors;

    public SequenceViewerTranslationOptions(SequenceDescriptor descriptor, SequenceViewerController controller) {
        super(descriptor, controller);
        // Defaults to the selection-or-annotation frame when the viewer has a selection or
        // annotation, otherwise frame 1.
        SequenceViewerTranslationFrameOption defaultValue = manager.annotationManager.hasSelectionOrAnnotation() ? SequenceViewerTranslationFrameOption.SelectionOrAnnotation : SequenceViewerTranslationFrameOption.Frame1;
        frame = addComboBoxOption("frame", "Frame:", SequenceViewerTranslationFrameOption.getAllFrames(), defaultValue);
        frame.getComponent().setMaximumRowCount(50);
        // The combo box width is sized from this text rather than from its list entries.
        frame.getComponent().setPrototypeDisplayValue("By Selection or Anno");
        frame.setRestorePreferenceApplies(false);
        // A default frame from the viewer's stats, when present, overrides the choice above; it is
        // set before the frame listener is added further down, so it triggers no settings change.
        SequenceViewerTranslationFrameOption frameOption = manager.stats.getDefaultFrame();
        if (frameOption != null) {
            frame.setValue(frameOption);
        }

        geneticCode = GeneticCodeOption.addComboBoxOptionTo(this, "geneticCode", "Genetic Code:");
        geneticCode.getComponent().setPrototypeDisplayValue(GeneticCode.UNIVERSAL.getDescription());
        geneticCode.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                SequenceViewerTranslationOptions.this.settingsChanged();
                geneticCodeOrSequencesChanged();
            }
        });
        geneticCode.setRestorePreferenceApplies(false);
        //set initial value to genetic code of first sequence.
        AnnotatedPluginDocument document = manager.getDocument(0);
        // Any step may come up empty (no first document, no field value, or a name GeneticCode
        // does not recognise), and the option then keeps the default it was created with.
        if (document != null) {
            Object gc = document.getFieldValue(DocumentField.GENETIC_CODE_FIELD);
            if (gc != null) {
                GeneticCode geneticCode1 = GeneticCode.valueOf(gc.toString());
                if (geneticCode1 != null) {
                    geneticCode.setValue(new GeneticCodeOption(geneticCode1));
                }
            }
        }
        // Contig is checked before alignment, so a descriptor flagged as both starts as Consensus.
        OptionValue relativeToDefault = Sequence;
        if (descriptor.contig) {
            relativeToDefault = Consensus;
        } else if (descriptor.alignment) {
            relativeToDefault = Alignment;
        }
        relativeTo = addComboBoxOption("relativeTo", "Relative to:", Arrays.asList(
                Sequence,
                Alignment,
                Consensus,
                reference), relativeToDefault);
        // Must come after relativeTo is created, since the check reads both it and frame.
        checkRelativeToEnabled();

        relativeTo.getComponent().setMaximumRowCount(50);
        reference.setEnabled(manager.contigReference.hasReference());
        relativeTo.addChangeListener(basicChangeListener);
        relativeTo.setVisible(descriptor.alignment);
        relativeTo.setRestorePreferenceApplies(false);

        // relativeTo does nothing if not alignment (always acts as if it was set to 'Sequence')
        relativeTo.setDisabledValue(Sequence);

        // Registered only after relativeTo exists, because the listener calls
        // checkRelativeToEnabled, which reads it.
        frame.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                checkRelativeToEnabled();
                settingsChanged();
                geneticCodeOrSequencesChanged();
            }
        });

        colors = new SequenceViewerColorOptions(descriptor, manager, manager.secondaryColorScheme, true);
        addChildOptions("translationColors", null, null, colors, false);
    }

    @Override
    protected JPanel createPanel() {
        JPanel customPane = super.createPanel();
        // Indents the panel 15 pixels on the left only.
        customPane.setBorder(new EmptyBorder(0, 15, 0, 0));
        return customPane;
    }

    /**
     * Rechecks the relative-to state once the base class has finished its own setup.
     */
    @Override
    void completeInitialization() {
        super.completeInitialization();
        checkRelativeToEnabled();
    }

    /**
     * Updates whether the reference value can be picked before the base class handles the change.
     */
    @Override
    public void referenceSequenceChanged(boolean notifyListeners) {
        reference.setEnabled(manager.contigReference.hasReference());
        super.referenceSequenceChanged(notifyListeners);
    }

    /**
     * Example: frame 1 in an alignment enables the choice, while the selection-or-annotation
     * frame, or any view that is not an alignment, disables it.
     */
    private void checkRelativeToEnabled() {
        relativeTo.setEnabled(
                !frame.getValue().equals(SequenceViewerTranslationFrameOption.SelectionOrAnnotation)
                        && manager.isAlignment()
        );
    }

    /**
     * Empty here; called after settingsChanged whenever the frame or the genetic code changes.
     */
    public void geneticCodeOrSequencesChanged() {
    }

    /**
     * Repaints only the color scheme combo of the nested color options, without changing any
     * setting.
     */
    public void repaintColorsCombo() {
        colors.colorsCombo.getComponent().repaint();
    }
}
