/*
 * ExtractionOptionData is the abstract model behind the extraction options dialog, and create
 * picks a concrete subclass from how many annotations are passed: one, several, or none, where
 * none falls back to the selected regions. For a single annotation the reverse-complement choice
 * is settled up front and may prompt the user. For several annotations it comes from interval
 * direction alone, with no prompt. The base class holds the viewer manager, the extract type and a
 * result store wrapping the output database service, while subclasses supply selection, labels,
 * frame and reverse-complement details through the abstract methods.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata;

import com.nordedex.geneious.common.TranslationOptions;
import com.nordedex.geneious.plugins.ExtractionFromPrimerAnnotation;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.IntervalUtils;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptionsModel;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.frame.CodonFrame;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegionsFactory;
import com.nordedex.plugins.sequenceviewer.extraction.task.ExtractionResultStore;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import jebl.evolution.sequences.GeneticCode;
import jebl.evolution.sequences.SequenceType;

/**
 * A model for ExtractionOptions.
 */
public abstract class ExtractionOptionData implements ExtractionOptionsModel {
    private final SequenceViewerManager viewer;
    private final ExtractType extractType;
    private final ExtractionResultStore resultStore;
    /**
     * Preference key handed to the yes/no dialog so a remembered answer for the reverse-complement
     * prompt is stored and looked up under this name.
     */
    private static final String AUTO_REVERSE_KEY = "autoReverseExtraction";

    /**
     * @param manager The manager for this Viewer
     * @param extractType The kind of extraction
     * @param resultService The WritableDatabaseService to create results in
     */
    protected ExtractionOptionData(SequenceViewerManager manager, ExtractType extractType, WritableDatabaseService resultService) {
        this.viewer = manager;
        this.extractType = extractType;
        // The service is only kept inside the store; getResultService reads it back through
        // getResultStore.
        resultStore = new ExtractionResultStore(resultService);
    }

    /**
     *
     * @param manager The manager for this Viewer
     * @param selectedRegions The selected regions, used when {@code annotations} is empty
     * @param annotations The annotations to extract. May be empty, but must not be null.
     * @param extractType The kind of extraction
     * @param resultService The WritableDatabaseService to create results in
     * @return An ExtractionOptionData
     */
    public static ExtractionOptionData create(SequenceViewerManager manager,
                                              SelectedRegions selectedRegions,
                                              List<SequenceAnnotationWrapper> annotations,
                                              ExtractType extractType,
                                              WritableDatabaseService resultService) throws DocumentOperationException {
        // The list must be non-null, and its size alone chooses the subclass, for example an empty
        // list gives a region-based model built from selectedRegions.
        if(annotations.size() == 1) {
            SequenceAnnotation annotation = annotations.get(0).getSequenceAnnotation();
            // This can be null when extractType is not extract, and it may show a dialog for a
            // reverse, non-primer annotation.
            final ExtractionOptions.ReverseComplement reverseComplement = reverseComplementFor(annotation,
                    extractType,
                    manager);

            return new AnnotationExtractionOptionData(manager, annotations.get(0),
                    extractType, resultService, reverseComplement);
        } else if(annotations.size() > 1) {
            // Unlike the single-annotation path, no dialog is shown here and the extract type and
            // sequence type are not checked; each reverse annotation gets SelectionExtracted and
            // every other annotation gets None.
            List<AnnotationExtractionOptionData> primerExtractionOptionDatas = new ArrayList<>();
            for (SequenceAnnotationWrapper annotation : annotations) {
                primerExtractionOptionDatas.add(new AnnotationExtractionOptionData(manager,
                        annotation,
                        extractType, resultService, IntervalUtils.isReverse(annotation.getIntervals())
                    ? ExtractionOptions.ReverseComplement.SelectionExtracted
                    : ExtractionOptions.ReverseComplement.None));
            }
            return new MultiAnnotationExtractionOptionData(manager, extractType, resultService, primerExtractionOptionDatas);
        } else {
            return new RegionExtractionOptionData(manager, selectedRegions, extractType, resultService);
        }
    }

    /**
     * Non-extract types give null, and non-nucleotide sequences give None. Otherwise
     * SelectionExtracted is chosen only when a display component exists, the annotation intervals
     * are reverse, and the annotation is either a primer or the user confirms.
     */
    private static ExtractionOptions.ReverseComplement reverseComplementFor(SequenceAnnotation annotation,
                                                                            ExtractType extractType,
                                                                            SequenceViewerManager viewer) {
        if (extractType != ExtractType.extract) {
            return null;
        }

        if (viewer.getSequenceType() !=  SequenceType.NUCLEOTIDE) {
            return ExtractionOptions.ReverseComplement.None;
        }
        boolean canBeReverseComplemented;

        // Without a display component there is no parent for the dialog, so the answer falls back
        // to None without asking.
        if (viewer.getDisplayComponent() == null || !IntervalUtils.isReverse(annotation.getIntervals())){
            canBeReverseComplemented = false;
        } else {
            // The primer check comes first and the || short-circuits, so primer annotations never
            // trigger the prompt.
            canBeReverseComplemented = ExtractionFromPrimerAnnotation.isPrimerAnnotation(annotation) ||
                    confirmReverseComplement(viewer.getDisplayComponent());
        }
        
        if (canBeReverseComplemented) {
            return ExtractionOptions.ReverseComplement.SelectionExtracted;
        } else {
            return ExtractionOptions.ReverseComplement.None;
        }
    }

    /**
     * Shows a yes/no question with a remember-my-preference choice keyed by AUTO_REVERSE_KEY and
     * returns true for yes; the extra log lines are written only under tests.
     */
    public static boolean confirmReverseComplement(Component dialogParent) {
        //The following log messages bracket the dialog interaction when running tests.
        if(TestGeneious.isRunningTest()) {
            Logs.info("Showing dialog to RC or not...");
        }

        boolean reverseComplement = Dialogs.showYesNoDialogWithRememberMyPreference(
                dialogParent,
                AUTO_REVERSE_KEY,
                "The selected annotation is in the reverse direction.\nDo you wish to reverse complement?",
                "Reverse Complement");

        if(TestGeneious.isRunningTest()) {
            Logs.info("Button " + (reverseComplement ? "yes" : "no") + " has been clicked");
        }
        return reverseComplement;
    }

    /**
     * Defaults for the base model; subclasses may override them.
     */
    public boolean isMultiSequence() {
        return false;
    }

    public boolean allowsSelection(boolean singleSequence) {
        return false;
    }

    /**
     * Classifies what the user selected: non-annotation regions, annotations with one interval,
     * annotations with several intervals, or several primer annotations.
     */
    public enum AnnotationOrRegionSelectionType {
        SingleSequenceMultiIntervalNonAnnotation,
        OtherNonAnnotation,
        
        SingleIntervalSingleAnnotation,
        SingleIntervalMultiAnnotationsSingleSequence,
        SingleIntervalMultiAnnotationsMultiSequence,

        MultiIntervalSingleAnnotation,
        MultiIntervalMultiAnnotations,

        MultiPrimerAnnotations,
    }

    public abstract AnnotationOrRegionSelectionType getSelectionType();

    public abstract boolean isSingleSequence();

    /**
     * Read from the viewer's translation settings on every call, so changes to those settings show
     * up at once.
     */
    public GeneticCode getGeneticCode() {
        return viewer.controls.translationSettings.getGeneticCode();
    }

    public abstract ExtractionTarget getOptionsSelection();
    public abstract ExtractionOptions.ReverseComplement getReverseComplement();
    public abstract TranslationOptions.FrameOptionValue getFrameOption();
    public abstract String getLabel();
    public abstract boolean hasIntervals();
    
    public abstract boolean isPrimerBased();

    public abstract boolean isAnnotationBased();

    public abstract boolean isCircularRegion();

    public abstract int getSequenceCount();

    public abstract String getDescription(IntervalUtils.DescriptionKind forBatchChooser);

    /**
     * Returns the name of the selected row only when the selected range covers exactly one row,
     * using the range's minimum as the sequence index, for example a range of length 2 gives null.
     */
    protected String getPrimerLabel(SequenceViewerManager manager) {
        if (manager.selectionManager.getSelectedRange().getLength() != 1) {
            return null;
        } else {
            return manager.sequenceNames.getName(manager.selectionManager.getSelectedRange().getMin());
        }
    }

    public abstract String getOutputName(boolean fullName);

    /**
     * The count check comes before the getDocument(0) calls and && short-circuits, so document 0
     * is only inspected when the viewer holds exactly one sequence.
     */
    public boolean canReverseComplement() {
        return !viewer.editing.isActive()
                && viewer.getSequenceCount() == 1
                && DocumentType.isSequence(viewer.getDocument(0))
                && !viewer.getDocument(0).isReadOnly();

    }

    public abstract boolean hasAnnotations();

    public abstract boolean isPartial();

    public abstract boolean isGapped();

    public abstract CodonFrame getFrame();

    /**
     * Ignores this model's own selection; each call builds a new region-based model from the
     * viewer's current selection and returns that model's name.
     */
    @Override
    public String extractSequence() throws DocumentOperationException {
        SelectedRegions selectedRegions = SelectedRegionsFactory.fromViewer(getManager());
        return new RegionExtractionOptionData(getManager(), selectedRegions,
                                    getType(), getResultService()).getName();
    }

    /**
     * Depends on the subclass, since the label comes from whatever getOptionsSelection returns.
     */
    @Override
    public String getName() {
        return getOptionsSelection().getLabel();
    }

    public WritableDatabaseService getResultService() {
        return getResultStore().getService();
    }

    public SequenceViewerManager getManager() {
        return viewer;
    }

    public ExtractType getType() {
        return extractType;
    }

    /** Same as {@link #getType()}. */
    public ExtractType getExtractType() {
        return getType();
    }

    public ExtractionResultStore getResultStore() {
        return resultStore;
    }
}
