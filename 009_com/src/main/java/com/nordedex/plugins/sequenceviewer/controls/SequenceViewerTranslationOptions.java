/*
 * Builds the translation section of the sequence viewer options. It has a frame combo, a genetic
 * code combo with its button factory, a "Relative to" combo, a child colour options panel, and two
 * display toggles. Frame and genetic code changes apply the options and refresh the graphs. A
 * user-chosen genetic code is also recorded through the manager's editing as a GeneticCodeEdit.
 * updatingGeneticCode lets updateGeneticCodeOption and the refresh listener change the combo
 * without producing that edit. The genetic code starts from the first document's own code, or the
 * default code, and is never saved, restored from preferences or reset to a default.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.editing.GeneticCodeEdit;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrameOption;
import com.nordedex.utilities.GeneticCodeOption;

import javax.swing.JComboBox;
import javax.swing.JPanel;

import jebl.evolution.sequences.GeneticCode;

import org.virion.jam.util.SimpleListener;

public class SequenceViewerTranslationOptions extends AbstractSequenceViewerOptions {

    public final Options.ComboBoxOption<SequenceViewerTranslationFrameOption> frameOption;
    public final Options.ComboBoxOption<GeneticCodeOption> geneticCodeOption;

    public final Options.BooleanOption threeLetterNames;

    public final Options.BooleanOption aminoAcidNumbering;

    /**
     * The document's code, used by restoreGeneticCode. Only the constructor and setGeneticCode
     * change it; combo changes do not.
     */
    private GeneticCode geneticCode = null;
    
    public final Options.ComboBoxOption<Options.OptionValue> relativeToOption;

    public SequenceViewerColorOptions translationColors;

    private DefaultsForDocumentSpecificOptions documentDefaults;
    /**
     * Set by the first frame change after construction. Nothing in this class resets it.
     */
    private boolean frameChanged = false;

    public SequenceViewerTranslationOptions(SequenceDocumentInfo info, SequenceViewerManager man, DefaultsForDocumentSpecificOptions defaultsForDocumentSpecificOptions) {
        super(info, man);
        this.documentDefaults = defaultsForDocumentSpecificOptions;
        beginAlignHorizontally();
        frameOption = addComboBoxOption("frame", "Frame:",
                SequenceViewerTranslationFrameOption.getValues(), defaultsForDocumentSpecificOptions.getDefaultFrame(manager.annotationsManager.isTranslationChanged()));
        // Preference restore is turned off, so the frame comes from the default or, when present,
        // the layout state below.
        frameOption.setRestorePreferenceApplies(false);
        frameOption.setFillHorizontalSpace(true);
        endAlignHorizontally();
        SequenceViewerTranslationFrameOption frameValue = manager.layoutState.getTranslationFrame();
        if(frameValue != null) {
            frameOption.setValue(frameValue);
        }

        beginAlignHorizontally(null, false);
        geneticCodeOption = GeneticCodeOption.addOption(this, "geneticCode", "Genetic Code:");
        geneticCodeOption.setFillHorizontalSpace(true);
        // Registered before the initial value is set, so it also fires for the setValue calls that
        // follow in this constructor. It does not check updatingGeneticCode, so programmatic
        // updates still apply and refresh.
        geneticCodeOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                applyChanges();
                onGeneticCodeChanged();
                manager.graphs.refresh();
                manager.layoutHelper.update();
            }
        });
        geneticCodeOption.setRestorePreferenceApplies(false);
        addCustomComponent(new GeneticCodeButtonFactory(this)).setDescription(
                "Set the current genetic code as the default genetic code for new sequences or define a new genetic code");
        endAlignHorizontally();

        // Only the first document is consulted. When it carries no genetic code, the application
        // default is used.
        GeneticCode docCode = GeneticCodeOption.getGeneticCode(manager.getDocument(0), manager.getOriginalSequence(0));
        if(docCode == null) {
            docCode = GeneticCodeOption.getDefaultCode();
        }
        geneticCode = docCode;
        geneticCodeOption.setValue(new GeneticCodeOption(docCode));
        geneticCodeOption.setDefaultValue(new GeneticCodeOption(docCode));
        geneticCodeOption.setRestorePreferenceApplies(false);
        geneticCodeOption.setShouldSaveValue(false);
        geneticCodeOption.setRestoreDefaultApplies(false);
        // Added after the initial setValue, so loading the document's code never creates an edit.
        // It skips programmatic updates that raise updatingGeneticCode. When editing is not
        // allowed, the combo keeps the new value but no edit is recorded.
        geneticCodeOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                if(updatingGeneticCode) {
                return;
               }
                if(!manager.editing.canEdit(true, false, false, false, false, false, false, false, false)) {
                    return;
                }
                manager.editing.performEdit(new GeneticCodeEdit(geneticCodeOption.getValue().getCode()));
            }
        });

        beginAlignHorizontally();
        relativeToOption = addComboBoxOption("relativeTo",
                "Relative to:",
                defaultsForDocumentSpecificOptions.getRelativeToValues(), // values
                defaultsForDocumentSpecificOptions.getDefaultRelativeTo()     // default value
        );
        // Needs frameOption, so it runs after the frame combo exists. It is run again on frame
        // changes and on markInitialized.
        updateRelativeToEnabled();
        defaultsForDocumentSpecificOptions.referenceFrame.setEnabled(manager.referenceSequence.isAvailable());
        relativeToOption.addChangeListener(changeListener);
        // The combo is only shown for alignments, and updateRelativeToEnabled additionally
        // requires a frame other than none.
        relativeToOption.setVisible(info.isAlignment);
        relativeToOption.setRestorePreferenceApplies(false);
        relativeToOption.setDisabledValue(DefaultsForDocumentSpecificOptions.SEQUENCE_FRAME);
        relativeToOption.setFillHorizontalSpace(true);
        endAlignHorizontally();

        // Re-evaluates the "Relative to" enable state first, then applies the options and marks
        // the frame as changed.
        frameOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                updateRelativeToEnabled();
                applyChanges();
                onGeneticCodeChanged();
                manager.graphs.refresh();
                frameChanged = true;
            }
        });

        translationColors = new SequenceViewerColorOptions(info, manager, manager.subColors, true);
        addChildOptions("translationColors", null, null, translationColors, false);

        threeLetterNames = addBooleanOption("threeLetterNames", "Three letter amino acids", false);
        threeLetterNames.setDescription("<html>Show three letter rather than single letter amino acids.<br><br>Translations " +
                "which have two possibilities will always show as single<br>letter amino acids. e.g. V/M.<br><br>For stand-alone " +
                "protein sequences, three letter codes are automatically<br>displayed when the zoom level is 200% or higher and when " +
                "not in editing mode.</html>");
        threeLetterNames.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                applyChanges();
                manager.repaintAll();
            }
        });
        aminoAcidNumbering = addBooleanOption("aminoAcidNumbering", "Show amino acid numbering", false);
        aminoAcidNumbering.setDescription("Show amino acid numbering below translation (disabled at low zoom levels for performance reasons)");
        // During manager initialisation it only applies and repaints. Otherwise, turning numbering
        // on while the viewport does not show individual residues shows a message. That check is
        // deferred with invokeLater so it runs after the current change handling.
        aminoAcidNumbering.addChangeListener(() -> {
            applyChanges();
            manager.repaintAll();
            if(!manager.isInitializing()) {
                ThreadUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if(aminoAcidNumbering.getValue()) {
                            if (!manager.viewportLayout.isShowingIndividualResidues()) {
                                Dialogs.showMessageDialog("Amino acid numbering will appear once you are zoomed in enough to see individual amino acids.");
                            }
                        }
                    }
                });
            }
        });
    }

    public boolean isThreeLetterNames() {
        return threeLetterNames.getValue();
    }

    public boolean isAminoAcidNumbering() {
        return aminoAcidNumbering.getValue();
    }

    /**
     * Raised around programmatic setValue calls so the edit-recording listener ignores them.
     */
    boolean updatingGeneticCode = false;

    /**
     * Puts the stored document code back into the combo without recording an edit.
     */
    public void restoreGeneticCode() {
        updateGeneticCodeOption(geneticCode);
    }

    public void setGeneticCode(GeneticCode gCode) {
        this.geneticCode = gCode;
    }

    /**
     * The flag is cleared after setValue returns, so only listeners that run during that call see
     * it raised.
     */
    public void updateGeneticCodeOption(GeneticCode gCode) {
        updatingGeneticCode = true;
        geneticCodeOption.setValue(new GeneticCodeOption(gCode));
        updatingGeneticCode = false;
    }

    /**
     * The row counts and prototype values are set before the superclass builds the panel, so the
     * combo sizes come from the prototypes rather than the current items.
     */
    @Override
    protected JPanel createPanel() {
        ((JComboBox)frameOption.getComponent()).setMaximumRowCount(50);
        frameOption.setPrototypeDisplayValueWithVariableHeight(SequenceViewerTranslationFrameOption.PROTOTYPE_VALUE);
        geneticCodeOption.setPrototypeDisplayValue(new GeneticCodeOption(GeneticCode.UNIVERSAL));
        ((JComboBox)relativeToOption.getComponent()).setMaximumRowCount(50);
        return super.createPanel();
    }

    @Override
    void markInitialized() {
        super.markInitialized();
        // Repeated here because the manager's alignment state may only be settled once
        // initialisation is complete.
        updateRelativeToEnabled();
    }

    @Override
    public void propagateDisplayFlag(boolean initialDisplay) {
        // The reference frame choice is re-enabled or disabled each time the display flag is
        // propagated, following whether a reference sequence is available.
        documentDefaults.referenceFrame.setEnabled(manager.referenceSequence.isAvailable());
        super.propagateDisplayFlag(initialDisplay);
    }

    private void updateRelativeToEnabled() {
        // Enabled only when a frame is chosen and the viewer shows an alignment.
        relativeToOption.setEnabled(!frameOption.getValue().isNone() && manager.isAlignment());
    }
    /**
     * Empty here. The genetic code and frame listeners call it after applyChanges, so subclasses
     * can react by overriding it.
     */
    public void onGeneticCodeChanged() {
    }

    public void repaintColorPreview() {
        ((JComboBox)translationColors.colorOption.getComponent()).repaint();
    }

    public boolean hasFrameChanged() {
        return frameChanged;
    }
}
