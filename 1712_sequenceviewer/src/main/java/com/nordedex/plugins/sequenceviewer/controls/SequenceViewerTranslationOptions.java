/*
 * Builds the viewer's translation controls: reading frame, genetic code with a cog button, the
 * frame's reference point for alignments, child colour options and a three-letter amino acid
 * toggle. Frame and genetic code changes refresh the manager's sequence list and display. A second
 * genetic code listener turns user choices into a SetGeneticCodeAction edit. The package-visible
 * updatingGeneticCode flag mutes that edit listener whenever code sets the value, both in
 * setGeneticCode and in GeneticCodeMenuListener.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.editing.SetGeneticCodeAction;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrameOption;
import com.nordedex.utilities.GeneticCodeOption;

import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JPanel;

import jebl.evolution.sequences.GeneticCode;

import org.virion.jam.util.SimpleListener;

/**
 * Holds and controls the values of the sequence translation options.
 */
public class SequenceViewerTranslationOptions extends AbstractSequenceViewerOptions {

    public static final OptionValue relativeToSequence = new OptionValue("sequence", "Sequence", "Frame is relative to the start of each sequence");
    public static final OptionValue relativeToAlignment = new OptionValue("alignment", "Alignment", "Frame is relative to the first column in the alignment");
    public static final OptionValue relativeToConsensus = new OptionValue("consensus", "Consensus", "Frame for every sequence is forced to stay in frame with the consensus");
    /**
     * Unlike the three static values, this one belongs to each instance, so enabling or disabling
     * it for one viewer's reference availability touches no other viewer.
     */
    public final Options.OptionValue relativeToReference = new Options.OptionValue("reference", "Reference", "Frame for every sequence is forced to stay in frame with the reference sequence");

    public final Options.ComboBoxOption<SequenceViewerTranslationFrameOption> frameOption;
    public final Options.ComboBoxOption<GeneticCodeOption> geneticCodeOption;

    public final Options.BooleanOption threeLetterNamesOption;

    private GeneticCode defaultGeneticCode = null;

    public final Options.ComboBoxOption<Options.OptionValue> relativeToOption;

    public SequenceViewerColorOptions colorOptions;


    /**
     * This constructor will put together a bunch of default values
     */
    public SequenceViewerTranslationOptions(SequenceViewerDescriptor descriptor, SequenceViewerManager viewerManager) {
        super(descriptor, viewerManager);

        // Genomes and documents with translation annotations default to SEQUENCE_OR_ANNOTATION;
        // everything else starts on FRAME1.
        SequenceViewerTranslationFrameOption defaultRelativeTo = descriptor.genome || manager.annotations.hasTranslationAnnotations() ? SequenceViewerTranslationFrameOption.SEQUENCE_OR_ANNOTATION : SequenceViewerTranslationFrameOption.FRAME1;

        frameOption = addComboBoxOption("frame", "Frame:", SequenceViewerTranslationFrameOption.getAll(), defaultRelativeTo);
        frameOption.setRestorePreferenceApplies(false);
        frameOption.setFillHorizontalSpace(true);

        // Restoring preferences is off for this option, so a frame stored in viewerStatistics,
        // when present, replaces the computed default.
        SequenceViewerTranslationFrameOption storedValue = manager.viewerStatistics.getTranslationFrame();
        if (storedValue != null) {
            frameOption.setValue(storedValue);
        }

        beginAlignHorizontally(null, false);

        geneticCodeOption = GeneticCodeOption.addGeneticCodeOption(this, "geneticCode", "Genetic Code:");
        geneticCodeOption.setFillHorizontalSpace(true);

        // Display listener: it has no updatingGeneticCode check, so it runs for every value
        // change, including ones set by code.
        geneticCodeOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                onOptionsChanged();
                onGeneticCodeChanged();
                manager.sequenceListState.refresh();
                manager.treeSelection.update();
            }
        });

        geneticCodeOption.setRestorePreferenceApplies(false);

        addCustomComponent(new GeneticCodeButtonCreator(this)).setDescription("Set the current genetic code as the default genetic code for new sequences or define a new genetic code");

        endAlignHorizontally();

        // The starting code comes from the first document and its first original sequence; a null
        // result falls back to the application default.
        GeneticCode geneticCode = GeneticCodeOption.getGeneticCodeForSequence(manager.getDocument(0), manager.getOriginalSequence(0));

        // Fall back to the default genetic code.
        if (geneticCode == null) {
            geneticCode = GeneticCodeOption.getDefaultGeneticCode();
        }

        // Remembered so that restoreGeneticCode can return to it later.
        defaultGeneticCode = geneticCode;

        // The edit-applying listener is only added below, so this initial value cannot trigger a
        // SetGeneticCodeAction.
        geneticCodeOption.setValue(new GeneticCodeOption(geneticCode));
        geneticCodeOption.setDefaultValue(new GeneticCodeOption(geneticCode));

        geneticCodeOption.setRestorePreferenceApplies(false);
        // The value follows the loaded sequence, so it is neither saved as a preference nor reset
        // by restore defaults.
        geneticCodeOption.setShouldSaveValue(false);
        geneticCodeOption.setRestoreDefaultApplies(false);
        geneticCodeOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                // Values set by code return here first, so only user choices become edits; a
                // viewer that cannot edit applies nothing either.
                if(updatingGeneticCode) {
                    return;
                }
                if(!manager.editing.canEdit(true, false, false, false, false, false, false, false)) {
                    return;
                }
                GeneticCode geneticCode = geneticCodeOption.getValue().getGeneticCode();
                manager.editing.applyEdit(new SetGeneticCodeAction(geneticCode));
            }
        });

        // Contig is tested before alignment, so a contig that is also an alignment defaults to
        // consensus; anything else defaults to sequence.
        OptionValue defaultRelativeToValue = relativeToSequence;
        if (descriptor.contig) {
            defaultRelativeToValue = relativeToConsensus;
        }
        else if (descriptor.alignment) {
            defaultRelativeToValue = relativeToAlignment;
        }

        relativeToOption = addComboBoxOption("relativeTo", "Relative to:",
                Arrays.asList(relativeToSequence, relativeToAlignment, relativeToConsensus, relativeToReference), defaultRelativeToValue);
        updateRelativeToEnabled();
        // The reference entry is selectable only while the manager has a reference sequence;
        // setChildrenEnabled checks this again.
        relativeToReference.setEnabled(manager.referenceSequence.isAvailable());
        relativeToOption.addChangeListener(changeListener);
        relativeToOption.setVisible(descriptor.alignment);
        relativeToOption.setRestorePreferenceApplies(false);
        relativeToOption.setDisabledValue(relativeToSequence);
        relativeToOption.setFillHorizontalSpace(true);

        // Recomputes whether relativeToOption is enabled for the new frame, then refreshes like
        // the genetic code display listener, minus the tree selection update.
        frameOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                updateRelativeToEnabled();
                onOptionsChanged();
                onGeneticCodeChanged();
                manager.sequenceListState.refresh();
            }
        });

        colorOptions = new SequenceViewerColorOptions(descriptor, manager, manager.backgroundColors, true);
        addChildOptions("translationColors", null, null, colorOptions, false);

        threeLetterNamesOption = addBooleanOption("threeLetterNames", "Three letter amino acids", false);
        threeLetterNamesOption.setDescription("<html>" +
                "Show three letter rather than single letter amino acids.<br><br>" +
                "Translations which have two possibilities will always show as single<br>" +
                "letter amino acids. e.g. V/M.<br><br>" +
                "For stand-alone protein sequences, three letter codes are automatically<br>" +
                "displayed when the zoom level is 200% or higher and when not in editing mode." +
                "</html>");
        threeLetterNamesOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                manager.repaintCanvas();
            }
        });
    }

    public boolean isThreeLetterNames() {
        return threeLetterNamesOption.getValue();
    }

    boolean updatingGeneticCode = false;

    /**
     * Goes through setGeneticCode, so returning to the remembered code never creates an edit.
     */
    public void restoreGeneticCode() {
        setGeneticCode(defaultGeneticCode);
    }

    public void setDefaultGeneticCode(GeneticCode geneticCode) {
        defaultGeneticCode = geneticCode;
    }

    /**
     * Wraps setValue in the updatingGeneticCode flag, so the display listener still runs but the
     * edit listener returns early.
     */
    public void setGeneticCode(GeneticCode geneticCode) {
        updatingGeneticCode = true;
        geneticCodeOption.setValue(new GeneticCodeOption(geneticCode));
        updatingGeneticCode = false;
    }

    /**
     * Sizes the combo boxes before the base class lays out the panel: up to 50 rows show before a
     * scroll bar appears, and the prototype strings fix the preferred widths.
     */
    @Override
    protected JPanel createPanel() {
        ((JComboBox)frameOption.getComponent()).setMaximumRowCount(50);
        ((JComboBox)frameOption.getComponent()).setPrototypeDisplayValue("By Selection or Anno");
        ((JComboBox)geneticCodeOption.getComponent()).setPrototypeDisplayValue(GeneticCode.UNIVERSAL.getDescription());

        ((JComboBox)relativeToOption.getComponent()).setMaximumRowCount(50);

        return super.createPanel();
    }

    @Override
    void markInitialized() {
        super.markInitialized();
        updateRelativeToEnabled();
    }

    @Override
    public void setChildrenEnabled(boolean b) {
        // Refreshes reference availability before the base class applies the new enabled state to
        // the children.
        relativeToReference.setEnabled(manager.referenceSequence.isAvailable());
        super.setChildrenEnabled(b);
    }

    private void updateRelativeToEnabled() {
        // Enabled only inside an alignment whose frame is not SEQUENCE_OR_ANNOTATION; e.g. FRAME1
        // in an alignment enables it, while SEQUENCE_OR_ANNOTATION or a non-alignment viewer
        // disables it.
        relativeToOption.setEnabled(!frameOption.getValue().equals(SequenceViewerTranslationFrameOption.SEQUENCE_OR_ANNOTATION) && manager.isAlignment());
    }

    /**
     * Empty hook called after each frame or genetic code change; subclasses may override it.
     */
    public void onGeneticCodeChanged() {
    }

    /**
     * Repaints the colour scheme combo of the child colour options so that its preview is redrawn.
     */
    public void repaintColorPreview() {
        ((JComboBox)colorOptions.colorSchemeOption.getComponent()).repaint();
    }
}
