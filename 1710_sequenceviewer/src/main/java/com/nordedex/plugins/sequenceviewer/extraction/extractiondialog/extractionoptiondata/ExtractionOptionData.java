/*
 * Serves as the base for the state behind the extraction dialog: the viewer context, the requested
 * extract type and a ResultStore over the target database service. The static create picks the
 * subclass from what is selected. One annotation gives AnnotationOptionData, several give one
 * AnnotationOptionData each wrapped in MultiAnnotationOptionData, and none gives RegionOptionData
 * over the selected regions. Subclasses answer the abstract queries the dialog uses to decide what
 * it can offer, and each supplies an ExtractionNamer whose cached name getName returns. Only the
 * single-annotation path of create may ask the user about reverse complementing.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata;

import com.nordedex.geneious.common.TranslationOptions;
import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.plugins.ExtractionFromPrimerAnnotation;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.SequenceExtractionUtils;
import com.nordedex.plugins.sequenceviewer.extraction.results.ResultStore;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptionDataSource;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.readingframe.FrameOffsets;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegionFactory;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import jebl.evolution.sequences.GeneticCode;
import jebl.evolution.sequences.SequenceType;

/**
 * Encapsulates option data for options extraction dialog.
 * <p/>
 * Something wrapping options dialog...
 * <p/>
 * Do dialogs result in values in extraction options?
 */
public abstract class ExtractionOptionData implements ExtractionOptionDataSource {
    /**
     * Lists the shapes of selection the dialog can be working on; AnnotationOptionData reports one
     * of the two single-annotation values, depending on its interval count.
     */
    public enum AnnotationOrRegionSelectionType {
        SingleSequenceMultiIntervalNonAnnotation,
        OtherNonAnnotation,
        SingleIntervalSingleAnnotation,
        SingleIntervalMultiAnnotationsSingleSequence,
        SingleIntervalMultiAnnotationsMultiSequence, // What can you do with multiple annotations on a different sequence, to a region, but you can't merge them into one!
        MultiIntervalSingleAnnotation,
        MultiIntervalMultiAnnotations,

        MultiPrimerAnnotations;

    }

    private final SequenceViewerContext manager;
    private final ExtractType extractType;
    /**
     * Built once from the service given to the constructor; getResultService reads the service
     * back through it.
     */
    private final ResultStore resultStore;

    protected ExtractionOptionData(SequenceViewerContext manager, ExtractType extractType, WritableDatabaseService resultService) {
        this.manager = manager;
        this.extractType = extractType;
        this.resultStore = new ResultStore(resultService);

    }

    /**
     * The default genetic code comes from the viewer's translation options; annotation-based
     * subclasses may override it with the annotation's own code.
     */
    public GeneticCode getGeneticCode() {
        return manager.options.translation.getGeneticCode();
    }

    public abstract TranslationOptions.FrameOptionValue getFrameOption();

    public abstract String getSourceLabel();

    public abstract boolean isSingleSource();

    public abstract boolean isWholeSequence();

    public abstract int getIntervalCount();

    public abstract String getNameFrom(SequenceExtractionUtils.DocumentLookup documentLookup);

    /**
     * Name of the selected sequence, or null unless exactly one sequence is selected.
     */
    protected String getSingleSelectedSequenceName(SequenceViewerContext context) {
        if (context.rowSelection.getSelectedRows().getLength() != 1) {
            return null;
        }
        return context.sequenceNames.getName(context.rowSelection.getSelectedRows().getMin());
    }

    public abstract String getAlignment(boolean forcePairwise);

    public abstract FrameOffsets getFrameOffsets();

    public abstract boolean isMultiSequence();

    public abstract boolean isMultiInterval();

    public abstract boolean isSplittable();


    public boolean isAlignment() {
        return false;
    }

    /**
     * The base answer is false whatever consensus flag is passed; RegionNamer asks this with false
     * to decide on the digested-fragment name.
     */
    public boolean acceptsReverse(boolean canGetConsensus) {
        return false;
    }


    public abstract AnnotationOrRegionSelectionType getSelectionType();

    public abstract boolean isAnnotationBased();


    public abstract boolean isRegionOfAnnotation();

    public abstract ExtractionNamer getNamer();

    public abstract ExtractionOptions.ReverseComplement getReverseComplement();

    /**
     * Allowed only when the view is unlocked and holds exactly one document that is a writable
     * sequence. The count check comes before getDocument(0), so that call is never made on an
     * empty context.
     */
    public boolean canExtractRegion() {
        return !(manager.viewState.isLocked()) &&
                manager.getDocumentCount() == 1 && DocumentType.isSequence(manager.getDocument(0))
                && !manager.getDocument(0).isReadOnly();
    }

    @Override
    public String extractSequence() throws DocumentOperationException {
        // Builds a fresh RegionOptionData over the whole sequence and returns only the name it
        // computed on construction; nothing is extracted or stored here.
        SelectedRegions regions = SelectedRegionFactory.createWholeSequenceSelection(getManager());
        RegionOptionData optionData = new RegionOptionData(getManager(), regions, getExtractType(), getResultService());
        return optionData.getName();
    }

    @Override
    public String getName() {
        // Returns the value the namer cached when it was built; a recomputed name has to come from
        // regenerateName instead.
        return getNamer().getName();
    }

    /**
     * Retrieve the underlying database service where the resultant documents will be placed.
     *
     * @return The results database service.
     */
    public WritableDatabaseService getResultService() {
        return getResultStore().getService();
    }

    public SequenceViewerContext getManager() {
        return manager;
    }

    public ExtractType getExtractType() {
        return extractType;
    }

    public ResultStore getResultStore() {
        return resultStore;
    }

    public abstract boolean isReadOnlyTarget();

    public static boolean confirmReverseComplement(Component parentComponent) {
        // Logging around the dialog happens only under the test harness, recording that the prompt
        // was reached and which answer came back.
        if (TestGeneious.isRunningTest()) {
            DebugLog.log("Showing dialog to RC or not...");
        }
        boolean buttonResult = Dialogs.showYesNoDialogWithRememberMyPreference(parentComponent, REVERSE_PREFERENCE_KEY, "The selected annotation is in the reverse direction.\nDo you wish to reverse complement?", "Reverse Complement");
        if (TestGeneious.isRunningTest()) {
            String button = buttonResult ? "yes" : "no";
            DebugLog.log("Button " + button + " has been clicked");
        }
        return buttonResult;
    }

    private static final String REVERSE_PREFERENCE_KEY = "autoReverseExtraction";

    public static ExtractionOptionData create(SequenceViewerContext manager, SelectedRegions regions, List<SequenceAnnotationWrapper> annotations, ExtractType extractType, WritableDatabaseService resultService) throws DocumentOperationException {

        // Only the single-annotation case goes through reverseComplementFor, which may prompt the
        // user. With several annotations, each one gets SelectionExtracted when all its intervals
        // run right to left and None otherwise, with no prompt and whatever the extract type.
        if (annotations.size() == 1) {
            SequenceAnnotation annotation = annotations.get(0).getSequenceAnnotation();
            ExtractionOptions.ReverseComplement reverseComplement = reverseComplementFor(annotation, extractType, manager);
            return new AnnotationOptionData(manager, annotations.get(0), extractType, resultService, reverseComplement);
        } else if (annotations.size() > 1) {
            List<ExtractionOptionData> options = new ArrayList<ExtractionOptionData>();
            for (SequenceAnnotationWrapper annotation : annotations) {
                options.add(new AnnotationOptionData(manager, annotation, extractType, resultService, SequenceExtractionUtils.allRightToLeft(annotation.getIntervals()) ? ExtractionOptions.ReverseComplement.SelectionExtracted : ExtractionOptions.ReverseComplement.None));
            }
            return new MultiAnnotationOptionData(manager, extractType, resultService, options);
        } else {
            // With no annotations the regions argument is used; the annotation branches ignore it.
            return new RegionOptionData(manager, regions, extractType, resultService);
        }

    }

    /**
     * Returns null for any type other than extract. For a nucleotide sequence with a parent
     * component and an annotation whose intervals all run right to left, a primer annotation is
     * reverse complemented without asking, because the || short-circuits before the dialog; any
     * other such annotation asks the user. Forward or mixed annotations, protein sequences and
     * contexts without a parent component give None.
     */
    private static ExtractionOptions.ReverseComplement reverseComplementFor(SequenceAnnotation annotation, ExtractType extractType, SequenceViewerContext context) {
        if (extractType != ExtractType.extract) {
            return null;
        }
        boolean reverseComplement;
        if (context.getSequenceType() == SequenceType.NUCLEOTIDE) {
            if (context.getParentComponent() != null && SequenceExtractionUtils.allRightToLeft(annotation.getIntervals())) {

                // Prompt user or show a message?
                boolean isReversePrimerAnnotation = ExtractionFromPrimerAnnotation.isPrimerAnnotation(annotation);
                reverseComplement = isReversePrimerAnnotation || confirmReverseComplement(context.getParentComponent());
            } else {
                reverseComplement = false;
            }

        } else {
            reverseComplement = false;
        }
        return reverseComplement ? ExtractionOptions.ReverseComplement.SelectionExtracted : ExtractionOptions.ReverseComplement.None;
    }

}
