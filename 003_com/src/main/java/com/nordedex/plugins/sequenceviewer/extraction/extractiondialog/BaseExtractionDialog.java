/*
 * Base class for the dialogs that collect settings for extracting, reverse complementing or
 * translating regions selected in the sequence viewer. The constructor groups the selected regions
 * with RegionGroup, builds OK/Cancel dialog options titled by the extract type, and fills a name
 * panel with a generated default name. A concatenate checkbox is added only when
 * ExtractionUtils.isSingleColumn accepts the groups and there are at least two of them. The
 * checkbox's state is kept in user preferences and turns the name field on and off. Subclasses
 * override the default setting getters, and create picks the subclass from the viewer kind and the
 * extract type.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog;

import com.nordedex.components.GCheckBox;
import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtils;
import com.nordedex.plugins.sequenceviewer.extraction.RegionGroup;

import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jebl.evolution.sequences.GeneticCode;

import unnamed.ReverseComplementExtraction;
import unnamed.SequenceRegion;
import unnamed.ReverseComplementOptionsPanel;
import unnamed.ExtractionDialog;
import unnamed.ConfirmedExtraction;
import unnamed.TranslateExtraction;

public abstract class BaseExtractionDialog implements ExtractionSettings {
    protected final SequenceViewer2 viewerModel;
    private final ExtractType extractType;
    protected final Dialogs.DialogOptions dialogOptions;
    protected final NamePanel namePanel;
    protected final List<RegionGroup> regions;
    protected final SequenceAnnotation annotation;
    protected final JCheckBox concatenateCheckBox;
    /**
     * Per-user preferences node for this package, shared by every dialog built from this class, so
     * a saved concatenate choice carries over to the next dialog.
     */
    Preferences preferences = Preferences.userNodeForPackage(BaseExtractionDialog.class);

    protected BaseExtractionDialog(SequenceViewer2 viewerModel, List<SequenceRegion> regions, SequenceAnnotation annotation, ExtractType extractType) {
        this.viewerModel = viewerModel;
        this.extractType = extractType;
        // Must run before getDefaultName and createConcatenateCheckBox, because both read the
        // grouped regions rather than the raw selection.
        this.regions = RegionGroup.groupAndMergeGaps(regions, viewerModel);
        this.annotation = annotation;
        dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, extractType.getName(), null, Dialogs.DialogIcon.QUESTION);
        // The name panel has to exist before the checkbox is created, because
        // createConcatenateCheckBox calls its listener at once and that listener touches
        // namePanel.
        namePanel = new NamePanel(getDefaultName());
        this.concatenateCheckBox = createConcatenateCheckBox();
        if(concatenateCheckBox != null) {
            // annotation extractions remember their own concatenate setting
            final String preferenceKey = "concatenate" + (annotation == null ? "" : "Annotation");
            // The default is selected when an annotation is given and unselected otherwise.
            // Because the enabling listener is already attached, restoring the value here also
            // updates the name field's enabled state.
            concatenateCheckBox.setSelected(preferences.getBoolean(preferenceKey, annotation != null));
            // Writes every later change back under the same key, so the next dialog of the same
            // kind, annotation or not, starts from the last choice.
            concatenateCheckBox.addChangeListener(new ChangeListener() {

                public void stateChanged(ChangeEvent e) {
                    preferences.putBoolean(preferenceKey, concatenateCheckBox.isSelected());
                }
            });
        }
    }

    /**
     * Returns null when there is no choice to offer. Callers treat a null checkbox as "not
     * concatenated" and leave it out of the panel.
     */
    private JCheckBox createConcatenateCheckBox() {
        if(!ExtractionUtils.isSingleColumn(regions) || regions.size() <= 1) {
            return null;
        }
        final GCheckBox toReturn = new GCheckBox("Concatenate extracted regions", false, false);
        ChangeListener concatenateListener = new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                namePanel.setChildrenEnabled(toReturn.isSelected());
            }
        };
        toReturn.addChangeListener(concatenateListener);
        // Runs the listener once with a null event to set the starting state: the box starts
        // unchecked, so the name field starts disabled.
        concatenateListener.stateChanged(null);
        return toReturn;
    }

    public abstract boolean isMultiRegion();

    protected String getSequenceKindName() {
        return viewerModel.isContig() ? "contig" : "alignment";
    }

    /**
     * Defaults for settings that only some subclasses offer; subclasses that support them override
     * these.
     */
    public boolean isInPlace2() {
        return false;
    }

    public int getTranslationFrame() {
        return 0;
    }

    public GeneticCode getGeneticCode() {
        return null;
    }

    public boolean isTrimmed() {
        return false;
    }

    /**
     * Builds the name shown when the dialog opens. Single-column selections are named from the
     * first group's sequence; other selections get a common document name or a generic result
     * name.
     */
    String getDefaultName() {
        if (ExtractionUtils.isSingleColumn(regions)) {
            RegionGroup group = regions.get(0);
            int sequenceRow = group.getPositions().get(0);
            SequenceDocument sequence = viewerModel.getSequenceDocument(sequenceRow);
            Interval regionInterval = group.getInterval();
            // A region counts as the full sequence only when it starts at 0 and is at least as
            // long as the sequence. For example, a region of length 500 from 0 on a 500-residue
            // sequence counts; the same region starting at 1 does not.
            boolean fullSequence = regionInterval.getMin() == 0 && regionInterval.getLength() >= sequence.getSequenceLength();
            String defaultName;
            // row -1 is the consensus
            if(viewerModel.isAlignment() && sequenceRow == -1 && fullSequence) {
                ConsensusOptions options = new ConsensusOptions(new AnnotatedPluginDocument[] {viewerModel.getAnnotatedDocument(0)});
                options.restorePreferences();
                defaultName = viewerModel.getFirstDocument().getName() + options.getTextToAppendToGeneratedConsensusName();
                if(extractType != ExtractType.extract) {
                    defaultName += " " + extractType.getExtractedSequenceName();
                }
            }
            else {
                // Because && binds tighter than ||, this is true only when there is no annotation
                // and the type is either translate or a partial-range extraction. A full-sequence
                // extract without an annotation gets false, and any annotation gives false.
                boolean appendSequenceName = extractType != ExtractType.translate && !fullSequence && annotation == null || (extractType == ExtractType.translate && annotation == null);
                String label = ExtractionUtils.labelFor(annotation, extractType == ExtractType.translate);
                defaultName = SequenceExtractionUtilities.getExtractionName(extractType.getExtractedSequenceName(), label, sequence.getName(), appendSequenceName);
            }
            // Only partial, unannotated extractions are made unique at this step.
            if (annotation == null && !fullSequence) {
                defaultName = DocumentUtilities.getUniqueNameForDocument(defaultName);
            }
            String suffix = extractType.getExtractedSequenceNameSuffix();
            if(suffix != null) {
                // The suffixed name is made unique again, since adding the suffix may collide with
                // an existing document name.
                return DocumentUtilities.getUniqueNameForDocument(defaultName + suffix);
            }
            return defaultName;
        } else {
            // With several groups the name is worked out over a region spanning the whole sequence
            // instead of any one group.
            RegionGroup group = regions.size() == 1 ? regions.get(0) : createWholeSequenceRegion();
            String name = ExtractionUtils.commonDocumentName(createAnnotationResolver(viewerModel), group);
            String documentResultName = ExtractionUtils.resultName(group.getPositions().size(), name, extractType);
            if(documentResultName != null) {
                return documentResultName;
            }
            String resultName = extractType.getExtractedSequenceName();
             // Falls back to the extracted-sequence name with its first letter capitalised, so
             // "abc" becomes "Abc".
             return Character.toUpperCase(resultName.charAt(0)) + resultName.substring(1);
        }
    }

    private static ExtractionUtils.DocumentSource createAnnotationResolver(final SequenceViewer2 viewerModel) {
        return new ExtractionUtils.DocumentSource() {
          public AnnotatedPluginDocument getDocument(int row) {
              // Row -1 is resolved to the document at row 0, so naming code can pass the consensus
              // row like any other row.
              if(row == -1) {
                  return viewerModel.toAnnotatedDocument(0, false);
              }
              return viewerModel.toAnnotatedDocument(row, false);
          }
      };
    }

    /**
     * Wraps a single region from 0 to the viewer's sequence length and column count in a group, so
     * the multi-group case can be named like a single group.
     */
    private RegionGroup createWholeSequenceRegion() {
        return RegionGroup.groupSegments(Collections.singletonList(new SequenceRegion(new Interval(0, viewerModel.getSequenceLength()), new Interval(0, viewerModel.getColumnCount())))).get(0);
    }

    public String getExtractionName() {
        // Returns whatever text is in the field, even while the field is disabled.
        return namePanel.getText();
    }

    public ReverseComplement getReverseComplement() {
        return ReverseComplement.None;
    }

    protected OptionsPanel createOptionsPanel() {
        OptionsPanel panel = new OptionsPanel(false,false);
        // The checkbox, when present, sits above the name panel it enables.
        if(concatenateCheckBox != null) {
            panel.addSpanningComponent(concatenateCheckBox);
        }
        panel.addSpanningComponent(namePanel);
        return panel;
    }

    public boolean isConcatenated() {
        return concatenateCheckBox != null && concatenateCheckBox.isSelected();
    }

    /**
     * Settings in this class come only from the dialog's widgets, so the setters are not
     * supported.
     */
    public void setTranslationFrame(int translationFrame) {
        throw new UnsupportedOperationException();
    }

    public void setConcatenated(boolean concatenated) {
        throw new UnsupportedOperationException();
    }

    /**
     * Alignment viewers and other viewers use different classes for extract and reverse
     * complement. Both kinds use TranslateExtraction.
     */
    public static BaseExtractionDialog create(SequenceViewer2 viewer, List<SequenceRegion> selections, SequenceAnnotation extractHits, ExtractType extractType) {
        if (viewer.isAlignment()) {
            switch (extractType) {
                case extract:
                    return new ExtractionDialog(viewer, selections, extractHits);
                case reverseComplement:
                    return new ReverseComplementOptionsPanel(viewer, selections, extractHits);
                case translate:
                    return new TranslateExtraction(viewer, selections, extractHits);
            }
        } else {
            switch (extractType) {
                case extract:
                    return new ConfirmedExtraction(viewer, selections, extractHits);
                case reverseComplement:
                  return new ReverseComplementExtraction(viewer, selections, extractHits);
                case translate:
                    return new TranslateExtraction(viewer, selections, extractHits);
            }
        }
        // Reached only when extractType matches none of the cases in the switch that applies.
        throw new IllegalStateException("enum only has 3 values");
    }
}
