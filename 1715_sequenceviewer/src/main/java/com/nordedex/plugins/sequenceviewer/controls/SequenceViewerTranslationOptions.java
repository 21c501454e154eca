/*
 * Options panel for how translations are drawn: reading frame, genetic code with a button that
 * edits the code list, the relative-to frame mode, child colour options and a three-letter amino
 * acid toggle. Changes to frame, genetic code and the three-letter option notify the manager so
 * the display refreshes. A genetic code change made in the combo box also becomes a
 * SetGeneticCodeEdit. Code that sets the value itself raises suppressGeneticCodeEvents first, so
 * no edit is made.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.editing.SetGeneticCodeEdit;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrameOption;
import com.nordedex.utilities.GeneticCodeOption;

import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import jebl.evolution.sequences.GeneticCode;

import org.virion.jam.util.SimpleListener;

public class SequenceViewerTranslationOptions extends AbstractSequenceViewerOptions {

    public static final Options.OptionValue SEQUENCE_VALUE = new Options.OptionValue("sequence", "Sequence", "Frame is relative to the start of each sequence");
    public static final Options.OptionValue ALIGNMENT_VALUE = new Options.OptionValue("alignment", "Alignment", "Frame is relative to the first column in the alignment");

    public static final Options.OptionValue CONSENSUS_VALUE = new Options.OptionValue("consensus", "Consensus", "Frame for every sequence is forced to stay in frame with the consensus");
    /**
     * Unlike the three static values, this one belongs to the instance, so enabling or disabling
     * it follows only this viewer's editing state.
     */
    public final Options.OptionValue REFERENCE_VALUE = new Options.OptionValue("reference", "Reference", "Frame for every sequence is forced to stay in frame with the reference sequence");
    public final Options.ComboBoxOption<SequenceViewerTranslationFrameOption> frameOption;
    public final Options.ComboBoxOption<GeneticCodeOption> geneticCodeOption;

    public final Options.BooleanOption threeLetterOption;

    /**
     * The code restoreGeneticCode returns to; it is set from the manager at construction and by
     * setCurrentGeneticCode, never by combo box changes.
     */
    private GeneticCode currentGeneticCode = null;

    public final Options.ComboBoxOption<Options.OptionValue> relativeToOption;

    public SequenceViewerColorOptions colorOptions;

    public SequenceViewerTranslationOptions(final SequenceViewDescriptor info, final SequenceViewerManager man) {
        super(info, man);
        // Genomes, and documents whose annotations have translation changes, start in the genome
        // frame; a frame saved by the translations object overrides either choice.
        SequenceViewerTranslationFrameOption frame = info.genome || manager.annotations.hasTranslationChanges() ?
                SequenceViewerTranslationFrameOption.GENOME_FRAME : SequenceViewerTranslationFrameOption.DEFAULT_FRAME;

        frameOption = addComboBoxOption("frame", "Frame:", SequenceViewerTranslationFrameOption.getAllValues(), frame);

        frameOption.setRestorePreferenceApplies(false);
        frameOption.setFillHorizontalSpace(true);
        SequenceViewerTranslationFrameOption f = manager.translations.getSavedFrame();
        if(f != null){
            frameOption.setValue(f);
        }

        beginAlignHorizontally(null, false);
        geneticCodeOption = GeneticCodeOption.addTo(this, "geneticCode", "Genetic Code:");
        geneticCodeOption.setFillHorizontalSpace(true);
        // Runs on every value change, including suppressed ones, so the display always matches the
        // combo box.
        geneticCodeOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                notifyOptionsChanged();
                onTranslationChanged();
                manager.display.refresh();
                manager.painter.invalidate();
            }
        });

        geneticCodeOption.setRestorePreferenceApplies(false);
        addCustomComponent(new ComponentCreator() {

            @Override
            public JComponent create() {
                GButton newGeneticCode = new GButton(IconUtilities.getIcons("cog16.png", "cog24.png", "cog32.png", "cog48.png", "cog64.png").getIcon16());
                newGeneticCode.setPaintBorderOnlyOnMouseOver(true);
                newGeneticCode.addActionListener(new GeneticCodeRefreshListener(SequenceViewerTranslationOptions.this));
                return newGeneticCode;
            }
        }).setDescription("Set the current genetic code as the default genetic code for new sequences or define a new genetic code");
        endAlignHorizontally();

        GeneticCode g = manager.getGeneticCodeSetting(0);
        GeneticCode d = manager.getDefaultGeneticCode(0);
        // Combines the stored setting and the default code through choose; if that gives null, the
        // global default code is used.
        GeneticCode combined = GeneticCodeOption.choose(g, d);



        if(combined == null) {
            combined = GeneticCodeOption.getDefaultCode();
        }

        currentGeneticCode = combined;

        geneticCodeOption.setValue(new GeneticCodeOption(combined));
        // The same code becomes both the value and the default, and the option is excluded from
        // saving, preference restore and default restore, so it follows the document.
        geneticCodeOption.setDefaultValue(new GeneticCodeOption(combined));


        geneticCodeOption.setRestorePreferenceApplies(false);
        geneticCodeOption.setShouldSaveValue(false);
        geneticCodeOption.setRestoreDefaultApplies(false);

        // Registered after the initial setValue so that loading the document's own code does not
        // create an edit. An edit is made only when not suppressed and the editor allows editing.
        geneticCodeOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                if(suppressGeneticCodeEvents){
                    return;
                }
                if (manager.editor.isEditAllowed(true, false, false, false, false, false, false, false) ) {
                    manager.editor.performEdit(new SetGeneticCodeEdit(geneticCodeOption.getValue().getGeneticCode()));

                }
            }
        });

        // Contigs start relative to the consensus and other alignments relative to the alignment;
        // contig is tested first, so a document that is both gets consensus.
        OptionValue relativeToValue = SEQUENCE_VALUE;
        if(info.contig) {
            relativeToValue = CONSENSUS_VALUE;
        }else if(info.alignment) {
            relativeToValue = ALIGNMENT_VALUE;
        }

        relativeToOption = addComboBoxOption("relativeTo", "Relative to:", Arrays.<OptionValue>asList(SEQUENCE_VALUE, ALIGNMENT_VALUE, CONSENSUS_VALUE, REFERENCE_VALUE), relativeToValue);

        updateRelativeToEnabled();

        REFERENCE_VALUE.setEnabled(manager.editingEnabled.get());

        relativeToOption.addChangeListener(optionsChangeListener);
        // Shown only for alignments; SEQUENCE_VALUE is registered as the value used while
        // disabled.
        relativeToOption.setVisible(info.alignment);
        relativeToOption.setRestorePreferenceApplies(false);
        relativeToOption.setDisabledValue(SEQUENCE_VALUE);
        relativeToOption.setFillHorizontalSpace(true);

        // A frame change can turn the relative-to control on or off, so it is re-evaluated before
        // listeners and the display are told.
        frameOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                updateRelativeToEnabled();
                notifyOptionsChanged();
                onTranslationChanged();
                manager.display.refresh();
            }
        });

        colorOptions = new SequenceViewerColorOptions(info, manager, manager.colorSource, true);

        addChildOptions("translationColors", null, null, colorOptions, false);


        threeLetterOption = addBooleanOption("threeLetterNames", "Three letter amino acids", false);
        threeLetterOption.setDescription("<html>Show three letter rather than single letter amino acids.<br>" +
        "<br>" +
        "Translations which have two possibilities will always show as single<br>" +
        "letter amino acids. e.g. V/M.<br>" +
        "<br>" +
        "For stand-alone protein sequences, three letter codes are automatically<br>" +
        "displayed when the zoom level is 200% or higher and when not in editing mode.</html>");
        threeLetterOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                manager.notifyAnnotationsChanged();
            }
        });
    }

    public boolean isThreeLetterNames() {
        return threeLetterOption.getValue();
    }

    /**
     * Set around changes to the genetic code made by the code itself so the edit listener ignores
     * them; GeneticCodeRefreshListener also sets it.
     */
    boolean suppressGeneticCodeEvents = false;

    /**
     * Puts the combo box back to currentGeneticCode without creating an edit.
     */
    public void restoreGeneticCode() {
        setGeneticCodeOption(currentGeneticCode);
    }

    /**
     * Updates only the remembered code; the combo box keeps its value until restoreGeneticCode is
     * called.
     */
    public void setCurrentGeneticCode(GeneticCode geneticCode) {
        currentGeneticCode = geneticCode;
    }

    /**
     * The flag is cleared again right after, so the edit listener ignores only this one value
     * change.
     */
    public void setGeneticCodeOption(GeneticCode geneticCode) {
        suppressGeneticCodeEvents = true;
        geneticCodeOption.setValue(new GeneticCodeOption(geneticCode));
        suppressGeneticCodeEvents = false;
    }

    @Override
    protected JPanel createPanel() {
        ((JComboBox)frameOption.getComponent()).setMaximumRowCount(50);
        ((JComboBox)frameOption.getComponent()).setPrototypeDisplayValue("By Selection or Anno");

        ((JComboBox)geneticCodeOption.getComponent()).setPrototypeDisplayValue(GeneticCode.UNIVERSAL.getDescription());
        ((JComboBox)relativeToOption.getComponent()).setMaximumRowCount(50);

        return super.createPanel();
    }

    @Override
    void updateEnabledState() {
        super.updateEnabledState();
        updateRelativeToEnabled();
    }

    @Override
    public void refresh(boolean updateSource) {
        // Rechecks whether the reference mode may be chosen, since editing may have been switched
        // on or off after construction.
        REFERENCE_VALUE.setEnabled(manager.editingEnabled.get());
        super.refresh(updateSource);
    }

    /**
     * Both conditions must hold: the frame must not override relative-to, and the manager must
     * allow it.
     */
    private void updateRelativeToEnabled() {
        //disable relative to when the frame option overrides it
        relativeToOption.setEnabled(!frameOption.getValue().overridesRelativeTo() && manager.isRelativeToEnabled());
    }

    public void onTranslationChanged() {

    }

    public void repaintColorOptions() {
        ((JComboBox)colorOptions.colorsOption.getComponent()).repaint();
    }
}
