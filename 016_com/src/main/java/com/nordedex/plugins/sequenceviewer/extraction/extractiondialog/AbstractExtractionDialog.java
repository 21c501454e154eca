/*
 * Holds the options shared by the extract, reverse-complement and translate dialogs for a sequence
 * viewer selection, and gives callers the user's choices through the ExtractionOptions getters.
 * The constructor builds the name generator, the name panel and, for some selections, a
 * concatenate checkbox whose state is kept in user preferences. create chooses a concrete subclass
 * from the viewer mode and extract type. showDialog calls buildDialogComponent, which creates the
 * modify-names checkbox, asks the subclass for its component, and only then ties the modify-names
 * checkbox to the concatenate checkbox. Subclasses place these controls with addModifyNamesOption
 * and addConcatenateOption.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog;

import com.nordedex.components.GCheckBox;
import com.nordedex.geneious.common.TranslationOptions;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtilities;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;

import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jebl.evolution.sequences.GeneticCode;

import unnamed.ListExtractionOptions;
import unnamed.RegionExtractionPanel;
import unnamed.ReverseComplementOptions2;
import unnamed.ExtractionOptionsPanel;
import unnamed.TranslationExtractionPanel;

public abstract class AbstractExtractionDialog implements ExtractionOptions {

    protected final SequenceViewerController sequenceViewer;
    private final ExtractType extractType;
    protected final Dialogs.DialogOptions dialogOptions;
    protected final NamePanel namePanel;
    protected final SelectedRegions selectedRegions;
    protected final SequenceAnnotation annotation;
    private final boolean largeSelection;

    private final JCheckBox concatenateCheckBox;
    private JCheckBox modifyNamesCheckBox;
    protected final ExtractionNameGenerator nameGenerator;
    /**
     * Preferences node for this package; the concatenate choice is stored under "concatenate" or,
     * for annotation extractions, "concatenateAnnotation".
     */
    Preferences preferences = Preferences.userNodeForPackage(AbstractExtractionDialog.class);
    private Component dialogComponent;

    protected AbstractExtractionDialog(final SequenceViewerController sequenceViewer, SelectedRegions selectedRegions, SequenceAnnotation annotation, ExtractType extractType) {
        this.sequenceViewer = sequenceViewer;
        this.extractType = extractType;
        this.selectedRegions = selectedRegions;
        this.annotation = annotation;
        dialogOptions = new Dialogs.DialogOptions(
                Dialogs.OK_CANCEL, extractType.getName(), null, Dialogs.DialogIcon.NO_ICON
        );

        // getEffectiveExtractType can call the subclass's getReverseComplement here, before the
        // subclass constructor has run, so that method must not depend on subclass fields.
        nameGenerator = new ExtractionNameGenerator(sequenceViewer, this.selectedRegions, annotation, getEffectiveExtractType());
        // The generator must exist first; the default name it gives may be null, for example when
        // a selection across several sequences produces several documents.
        this.namePanel = new NamePanel(getGeneratedName(false));

        // Must follow the name panel, because createConcatenateCheckBox fires its listener at once
        // and that listener enables or disables the name panel.
        concatenateCheckBox = createConcatenateCheckBox();
        if(concatenateCheckBox != null) {
            // Without an annotation the key is "concatenate" and defaults to false; with one it is
            // "concatenateAnnotation" and defaults to true.
            final String prefKey = "concatenate" + (annotation == null ? "" : "Annotation");
            // Restoring the saved value fires the name-panel listener, but not the saving
            // listener, which is added only on the next line.
            concatenateCheckBox.setSelected(preferences.getBoolean(prefKey, annotation != null));
            concatenateCheckBox.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    preferences.putBoolean(prefKey, concatenateCheckBox.isSelected());
                }
            });
        }
        // Computed once: true only for a contig selection with more than 1000 regions, e.g. 1001.
        // It hides the modify-names option and turns isModifyingNames off.
        largeSelection = sequenceViewer.isContig() && (selectedRegions.getRegions().size() > 1000);
    }

    /**
     * Rebuilt on each buildDialogComponent call and left null when names can't change or the
     * selection is large. Example label for a partial extraction giving several documents: "Modify
     * partial sequence and document names to indicate that they represent an extraction". The
     * checkbox starts selected.
     */
    private void initModifyNamesCheckBox(SelectedRegions selectedRegions, ExtractType extractType) {
        if (shouldDisableNameChange() || isLargeSelection()) {
            modifyNamesCheckBox = null;
        } else {
            String checkBoxLabel = "Modify"
                    + (isExtractingPartialSequence() ? " partial" : "")
                    + " sequence"
                    + (selectedRegions.producesMultipleDocuments() ? " and document" : "")
                    + " names to indicate that they represent " + describeExtractType(extractType);
            modifyNamesCheckBox = new GCheckBox(
                    checkBoxLabel, true
            ) {
                @Override
                public void setEnabled(boolean enabled) {
                    super.setEnabled(enabled);
                }
            };
        }
    }

    /**
     * Calling the listener once with null makes the starting state match; while concatenation is
     * checked, modify-names is disabled, so isModifyingNames returns false.
     */
    private void linkModifyNamesToConcatenate() {
        if (concatenateCheckBox != null && modifyNamesCheckBox != null) {
            ChangeListener listener = new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    modifyNamesCheckBox.setEnabled(isNotConcatenating());
                }
            };
            listener.stateChanged(null);
            concatenateCheckBox.addChangeListener(listener);
        }
    }

    /**
     * Requires a concatenate checkbox; linkModifyNamesToConcatenate checks for one before calling
     * this.
     */
    protected boolean isNotConcatenating() {
        return !concatenateCheckBox.isSelected();
    }

    /**
     * True only for a plain extraction whose selection covers some, but not the whole, of the
     * sequence.
     */
    private boolean isExtractingPartialSequence() {
        SelectedRegions.WholeSequence whole = selectedRegions.getWholeSequence(sequenceViewer);
        return extractType == ExtractType.extract && whole == SelectedRegions.WholeSequence.Some;
    }

    /**
     * Names stay unchanged for whole-document selections, annotation extractions, and a single
     * region inside one sequence.
     */
    protected boolean shouldDisableNameChange() {
        return selectedRegions.isWholeDocumentSelection() || annotation != null || (selectedRegions.isWithinSingleSequence() && selectedRegions.isSingleSelection());
    }

    public boolean isLargeSelection() {
        return largeSelection;
    }

    private static String describeExtractType(ExtractType extractType) {
        if(extractType == ExtractType.extract) {
            return "an extraction";
        } else if(extractType == ExtractType.reverseComplement) {
            return "a reverse complement";
        } else {
            assert extractType == ExtractType.translate;
            return "a translation";
        }
    }

    /**
     * Offered only when the selection lies in one sequence but would give several documents. The
     * name field is enabled only while the box is checked, since a concatenated result is one
     * document with one name.
     */
    private JCheckBox createConcatenateCheckBox() {
        if(selectedRegions.isWithinSingleSequence() && selectedRegions.producesMultipleDocuments()) {
            final GCheckBox checkBox = new GCheckBox("Concatenate extracted regions", false, false);
            ChangeListener listener = new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    namePanel.setChildrenEnabled(checkBox.isSelected());
                }
            };
            checkBox.addChangeListener(listener);
            listener.stateChanged(null);
            return checkBox;
        }

        return null;
    }

    /**
     * Alignment mode and other modes map extract and reverseComplement to different subclasses,
     * and both use TranslationExtractionPanel for translate. The final throw is reached only if
     * extractType matches none of the three cases.
     */
    public static AbstractExtractionDialog create(SequenceViewerController sequenceViewer, SelectedRegions selectedRegions, SequenceAnnotation annotation, ExtractType extractType) {
        if(sequenceViewer.isAlignmentMode()) {
            switch (extractType) {
                case extract:
                    return new ExtractionOptionsPanel(sequenceViewer, selectedRegions, annotation);
                case reverseComplement:
                    return new ReverseComplementOptions2(sequenceViewer, selectedRegions, annotation);
                case translate:
                    return new TranslationExtractionPanel(sequenceViewer, selectedRegions, annotation);
            }
        } else {
            switch (extractType) {
                case extract:
                    return new RegionExtractionPanel(sequenceViewer, selectedRegions, annotation);
                case reverseComplement:
                    return new ListExtractionOptions(sequenceViewer, selectedRegions, annotation);
                case translate:
                    return new TranslationExtractionPanel(sequenceViewer, selectedRegions, annotation);
            }
        }

        throw new IllegalStateException("enum only has 3 values");
    }

    /**
     * Adds "s" to each name when mixing is allowed and there is more than one selection, e.g. a
     * mixed multi-region selection gives "contigs/alignments".
     */
    protected String getSequenceTypeLabel(boolean allowMixed) {
        List<String> names = new ArrayList<String>(getSequenceTypeNames(allowMixed));
        if(allowMixed && !selectedRegions.isSingleSelection()) {
            for (int i = 0; i < names.size(); i++) {
                names.set(i, names.get(i) + "s");
            }
        }
        return StringUtilities.join("/", names);
    }

    /**
     * Both names are returned only when mixing is allowed and the selection mixes both kinds;
     * otherwise the single name follows detectContigOrAlignment.
     */
    protected List<String> getSequenceTypeNames(boolean allowMixed) {
        Boolean isContig;
        if(allowMixed) {
            isContig = detectContigOrAlignment();
            if(isContig == null) {
                return Arrays.asList("contig", "alignment");
            }
        } else{
            isContig = detectContigOrAlignment();
        }
        return Collections.singletonList(isContig ? "contig" : "alignment");


    }

    /**
     * Returns null when the selection mixes regions on the contig reference with other regions.
     */
    private Boolean detectContigOrAlignment() {
        // A viewer that is not a contig always gives false. Otherwise each region group counts as
        // reference when its only index is the contig reference. The method returns true when
        // every group includes other sequences, and false when every group is reference-only or
        // there are no groups.
        if(!sequenceViewer.isContig()) {
            return false;
        }
        int reference = sequenceViewer.contigReference.getIndex();
        boolean isAlignment = false;
        boolean isReference = false;
        for (SelectedRegions.RegionGroup group : selectedRegions.getRegionGroups()) {
            if(ExtractionUtilities.containsOnlySelectedIndex(group.getSequenceIndices(), reference)) {
                isReference = true;
            } else {
                isAlignment = true;
            }
        }
        if(isAlignment && isReference) {
            return null;
        }
        return isAlignment;
    }

    /**
     * Defaults for dialogs that don't translate: no default frame, the first forward frame, no
     * genetic code, not translating. The setters below throw, so only subclasses that override
     * them can be asked to change these.
     */
    public boolean usesDefaultFrame() {
        return false;
    }

    public TranslationOptions.FrameOptionValue getFrameOption() {
        return TranslationOptions.FrameOptionValue.FORWARD_FRAMES.get(0);
    }

    public GeneticCode getGeneticCode() {
        return null;
    }

    public boolean isTranslating() {
        return false;
    }

    /**
     * allowMoreSignificantSuffix is passed to the generator, which uses it as its forDisplay flag.
     */
    public String getGeneratedName(boolean allowMoreSignificantSuffix) {
        return nameGenerator.generateName(allowMoreSignificantSuffix);
    }


    public String getExtractionName() {
        return namePanel.getText();
    }

    /**
     * False when the selection never offered a concatenate checkbox.
     */
    public boolean isConcatenating() {
        return concatenateCheckBox != null && concatenateCheckBox.isSelected();
    }

    public void setFrameOption(TranslationOptions.FrameOptionValue val) {
        throw new UnsupportedOperationException();
    }

    public void setTranslating(boolean translating) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns true for an empty list, because no interval fails the check.
     */
    protected static boolean allIntervalsRightToLeft(List<SequenceAnnotationInterval> intervals) {
        for (SequenceAnnotationInterval interval : intervals) {
            if (interval.getDirection() != SequenceAnnotationInterval.Direction.rightToLeft) {
                return false;
            }
        }

        return true;
    }

    /**
     * When an annotation has only right-to-left intervals, extract with ReverseComplement.None
     * becomes reverseComplement, reverseComplement becomes extract, and translate stays as it is.
     * With no annotation, or any interval in another direction, the requested type is returned. An
     * empty interval list counts as all right-to-left.
     */
    protected ExtractType getEffectiveExtractType() {
        if(annotation == null || !allIntervalsRightToLeft(annotation.getIntervals())) {
            return extractType;
        }else{
            if(extractType == ExtractType.extract && (getReverseComplement() == ReverseComplement.None)) {
                return ExtractType.reverseComplement;
            } else {
                if(extractType == ExtractType.reverseComplement) {
                    return ExtractType.extract;
                } else {
                    return extractType;
                }
            }
        }
    }

    /**
     * All four must hold; a checkbox disabled by concatenation counts as not modifying, even if it
     * is still ticked.
     */
    public boolean isModifyingNames() {
        return !isLargeSelection() && modifyNamesCheckBox != null && modifyNamesCheckBox.isEnabled() && modifyNamesCheckBox.isSelected();
    }

    /**
     * Returns true without showing anything when the subclass builds no component. A
     * DocumentOperationException is shown to the user as a message and treated like a cancel.
     */
    public boolean showDialog() {
        try {
            dialogComponent = buildDialogComponent();
            return dialogComponent == null || Dialogs.showDialog(dialogOptions, dialogComponent).equals(Dialogs.OK);
        }
        catch (DocumentOperationException e) {
            Dialogs.showMessageDialog(e.getMessage(), "Can't Extract", sequenceViewer.canvas, Dialogs.DialogIcon.INFORMATION);
            return false;
        }
    }

    /**
     * Relies on dialogComponent, which showDialog sets; nothing happens until the component is
     * inside a window.
     */
    protected void packWindow() {
        Window window = SwingUtilities.getWindowAncestor(dialogComponent);
        if (window != null) {
            window.pack();
        }
    }

    /**
     * The order matters: the modify-names checkbox must exist before the subclass builds its
     * layout, so it can be added there, and it can be linked to concatenation only afterwards.
     */
    public Component buildDialogComponent() throws DocumentOperationException {
        initModifyNamesCheckBox(selectedRegions, extractType);

        Component component = createDialogComponent();

        linkModifyNamesToConcatenate();

        return component;
    }

    protected abstract Component createDialogComponent() throws DocumentOperationException;

    public JCheckBox getConcatenateCheckBox() {
        return concatenateCheckBox;
    }

    public JCheckBox getModifyNamesCheckBox() {
        return modifyNamesCheckBox;
    }

    /**
     * Adds nothing when the checkbox was left null.
     */
    protected void addModifyNamesOption(OptionsPanel panel) {
        if(modifyNamesCheckBox != null) {
            panel.addSpanningComponent(modifyNamesCheckBox);
        }
    }

    /**
     * With a concatenate checkbox and a radio button, the checkbox is enabled only while the
     * button is selected, and a change to either re-runs isNameFieldEnabledFor. Without the
     * checkbox, isEnabledFor runs at once and on each button change. Subclasses passing a radio
     * button must override the matching method, since the base versions throw.
     */
    protected void addConcatenateOption(OptionsPanel panel, final JRadioButton radioButton) {
        if(concatenateCheckBox != null) {
            panel.addSpanningComponent(concatenateCheckBox);

            if(radioButton != null) {
                radioButton.addChangeListener(new ChangeListener() {
                    @Override
                    public void stateChanged(ChangeEvent e) {
                        getConcatenateCheckBox().setEnabled(radioButton.isSelected());
                        namePanel.setChildrenEnabled(isNameFieldEnabledFor(radioButton));
                    }
                });

                getConcatenateCheckBox().addChangeListener(new ChangeListener() {
                    @Override
                    public void stateChanged(ChangeEvent e) {
                        namePanel.setChildrenEnabled(isNameFieldEnabledFor(radioButton));
                    }
                });

            }
        } else if(radioButton != null) {
            ChangeListener listener = new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    namePanel.setChildrenEnabled(isEnabledFor(radioButton));
                }
            };
            radioButton.addChangeListener(listener);
            listener.stateChanged(null);
        }
    }

    /**
     * Called only by addConcatenateOption when there is no concatenate checkbox.
     */
    protected boolean isEnabledFor(JRadioButton radioButton) {
        throw new UnsupportedOperationException();
    }

    protected boolean isNameFieldEnabledFor(JRadioButton radioButton) {
        throw new UnsupportedOperationException();
    }

    /**
     * Translation is offered only for a single-sequence list, alignment mode, or an alignment
     * list.
     */
    public boolean isTranslatable() {
        return sequenceViewer.isSingleSequenceList() || sequenceViewer.isAlignmentMode() || sequenceViewer.isAlignmentList();
    }
}
