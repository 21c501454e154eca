/*
 * Base for jobs that extract, translate or reverse-complement sequence regions from the viewer,
 * plus the static factory that chooses which job to build. createExtraction first checks for
 * in-place reverse complement, then handles annotation-driven extraction, giving each annotation
 * its own options and transform when the annotations are not being concatenated. After that it
 * chooses an annotation-preserving alignment task, a referenced-alignment task in alignment view,
 * or a plain region task. Subclasses implement execute and fill resultDocuments. They use
 * extractRegion, which turns a selection into annotation intervals, applies the interval transform
 * and extracts, and createDocument, which wraps each result and records its history.
 */
package com.nordedex.plugins.sequenceviewer.extraction.alignment;

import com.nordedex.geneious.common.LabelPlacement;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntry;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.PairedReadManager;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.pointligation.PointLigationResult;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.extraction.CantLoadDocumentException;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.callback.CachedSequenceSource;
import com.nordedex.plugins.sequenceviewer.extraction.output.task.ReferencedAlignmentExtraction;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata.ExtractionNameBuilder;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtils;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;

import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

public abstract class ExtractionTask implements ExtractionJob {

    /**
     * Supplies the sequences to extract by sequence number; getSequence turns a missing sequence
     * into an exception.
     */
    protected final com.nordedex.plugins.sequenceviewer.extraction.callback.SequenceSourceBase source;
    protected final Component parentComponent;
    protected final IntervalTransform settings;
    private PairedReadManager pairedReadManager;
    protected final ExtractionOptions extractionOptions;
    /**
     * Returned by getDocuments, separate from resultDocuments, which getOutputDocuments returns;
     * no code in this class assigns it.
     */
    protected List<AnnotatedPluginDocument> outputDocuments;

    /**
     * The threshold comes from the on-disk sequence list builder's suggested minimum contig size.
     */
    public static int getMinimumContigSize() {
        return SequenceListOnDisk.Builder.getMinimumSuggestedContigSizeForCreatingContigsOnDisk();
    }

    protected List<AnnotatedPluginDocument> resultDocuments = new ArrayList<>();

    protected final ExtractType extractType;
    private final SelectedRegions selectedRegions;
    protected final ExtractedNameGenerator resultNamer;
    /**
     * Stays null until setPointLigation runs; getExtractor returns whatever is current.
     */
    private PointLigationResult pointLigationResult;

    ExtractionTask(SelectedRegions selectedRegions,
                          ExtractType extractType,
                          ExtractionOptions extractionOptions,
                          com.nordedex.plugins.sequenceviewer.extraction.callback.SequenceSourceBase source,
                          Component parentComponent, IntervalTransform settings, PairedReadManager pairedReadManager, ExtractedNameGenerator resultNamer) {
        this.extractionOptions = extractionOptions;
        this.extractType = extractType;
        this.source = source;
        this.parentComponent = parentComponent;
        this.settings = settings;
        this.pairedReadManager = pairedReadManager;
        this.selectedRegions = selectedRegions;
        this.resultNamer = resultNamer;
    }

    @Override
    public abstract void execute(ProgressListener progressListener) throws DocumentOperationException;

    /**
     * The task's own options object builds the extraction options from the options, name,
     * intervals and aligned flag passed in, and SequenceExtractionUtilities.extractOrThrow
     * produces the result.
     */
    protected SequenceDocument extractSequence(SequenceDocument pluginDocument, ExtractionOptions extractionOptions, String extractionName, List<SequenceAnnotationInterval> extractionIntervals, boolean alignedSequences) throws DocumentOperationException {
        return SequenceExtractionUtilities.extractOrThrow(pluginDocument, this.extractionOptions.buildExtractionOptions(extractionOptions, extractionName, extractionIntervals, alignedSequences));
    }

    /**
     * The static variant uses the passed options both to build and as the argument, so it can be
     * called without a task instance.
     */
    protected static SequenceDocument extractWith(SequenceDocument pluginDocument, ExtractionOptions extractionOptions, String extractionName, List<SequenceAnnotationInterval> extractionIntervals, boolean alignedSequences) throws DocumentOperationException {
        return SequenceExtractionUtilities.extractOrThrow(pluginDocument, extractionOptions.buildExtractionOptions(extractionOptions, extractionName, extractionIntervals, alignedSequences));
    }

    protected SequenceDocument getSequence(int seqNumber) throws DocumentOperationException {
        // A null from the source is turned into CantLoadDocumentException, so callers never
        // receive null.
        SequenceDocument sequenceDocument = source.getSequence(seqNumber);
        if (sequenceDocument == null) {
            throw new CantLoadDocumentException();
        }
        return sequenceDocument;
    }

    /**
     * Returns the single direction shared by all annotations, treating "none" as leftToRight, or
     * null when any annotation is bothWays, when two directions differ, or when the list is empty.
     * For example, [none, leftToRight] gives leftToRight and [leftToRight, rightToLeft] gives
     * null.
     */
    private static SequenceAnnotationInterval.Direction commonDirection(List<SequenceAnnotationWrapper> annotations) {
        SequenceAnnotationInterval.Direction direction = null;
        for (SequenceAnnotationWrapper annotation : annotations) {
            SequenceAnnotationInterval.Direction newDirection = annotation.getEffectiveDirection();
            if (newDirection == SequenceAnnotationInterval.Direction.bothWays) {
                return null;
            }
            if (newDirection == SequenceAnnotationInterval.Direction.none) {
                newDirection = SequenceAnnotationInterval.Direction.leftToRight;
            }
            if (direction == null) {
                direction = newDirection;
            } else if (direction != newDirection) {
                return null;
            }
        }
        return direction;
    }

    public static ExtractionJob createExtraction(final SequenceViewerManager sequenceViewer, final SelectedRegions selectedRegions, List<SequenceAnnotationWrapper> annotations, final ExtractionOptions extractionOptions, ExtractType extractType, IntervalTransform transform) throws DocumentOperationException {
        ExtractedNameGenerator resultNamer = extractionOptions.getSourceFactory();

        // In-place reverse complement takes priority and ignores annotations and regions entirely.
        if (extractionOptions.getReverseComplement().isInPlace()) {
            return new InPlaceReverseComplement(sequenceViewer, extractionOptions.getReverseComplement());
        }

        if (!annotations.isEmpty()) {
            if(extractionOptions.getConcatenationMethod() != ExtractionOptions.ConcatenationMethod.ConcatenateAll) {
                // One cached source is shared by every per-annotation extraction and by the batch
                // that groups them.
                CachedSequenceSource sequences = new CachedSequenceSource(sequenceViewer, selectedRegions.getPositionCount());

                if (annotations.size() == 1) {
                    // A single annotation's result name does not get the sequence name added; in
                    // the batch case it does (true), so names from different sequences can be told
                    // apart.
                    return createSingleExtraction(sequenceViewer, sequences, extractionOptions, extractType, transform, resultNamer, false, annotations.get(0));
                } else {
                    List<AnnotationExtraction> extractions = new ArrayList<>();
                    for (int i = 0, annotationsSize = annotations.size(); i < annotationsSize; i++) {
                        SequenceAnnotationWrapper wrapper = annotations.get(i);

                        // Each annotation gets its own options from forIndex(i), and its transform
                        // is rebuilt from that option's extract type, so annotations in one batch
                        // can differ in type.
                        ExtractionOptions newOptions = extractionOptions.forIndex(i);
                        ExtractType newExtractType = newOptions.getExtractType();

                        AnnotationExtraction extraction = createSingleExtraction(sequenceViewer, sequences, newOptions, newExtractType, IntervalTransform.forType(extractionOptions, newExtractType), resultNamer, true, wrapper);
                        extractions.add(extraction);
                    }
                    return new AnnotationExtraction.Batch(extractions, extractionOptions, extractType, sequences);
                }
            } else {
                // ConcatenateAll does not return here; once the direction check passes, control
                // falls through to the region-based tasks below.
                SequenceAnnotationInterval.Direction commonDirection = commonDirection(annotations);
                if (commonDirection == null) {
                    Dialogs.showMessageDialog("To concatenate when " + extractType.getVerb().toLowerCase() + ", annotations must be all directed left or all directed right",
                            "Cannot " + extractType.getName());
                    // A null job means nothing is run; the dialog has already explained why.
                    return null;
                }
                if(commonDirection == SequenceAnnotationInterval.Direction.rightToLeft && (extractType == ExtractType.extract || extractType == ExtractType.translate)) {
                    // When every annotation points right-to-left and the operation is extract or
                    // translate, only the transform is replaced by the reverse-complement one;
                    // extractType itself is left unchanged.
                    transform = IntervalTransform.forType(extractionOptions, ExtractType.reverseComplement);
                }
            }
        }

        if (extractionOptions.isIncludingAnnotations()) {
            // Including annotations always selects the alignment task, whatever the view type.
            return new AlignmentExtractionTask(extractType, extractionOptions, new AlignmentSource(sequenceViewer, selectedRegions), sequenceViewer.getViewComponent(), transform, sequenceViewer.pairedReads, resultNamer);
        } else if (sequenceViewer.isAlignmentView()) {
            SimpleListener updateDocumentListener = new SimpleListener() {
                @Override
                public void objectChanged() {
                    // Saves the viewer's referenced document each time the extraction reports a
                    // change.
                    sequenceViewer.saveReferencedDocument();
                }
            };

            // Because of short-circuit evaluation, requestEditing(true) is only called when
            // editing is enabled and the operation is not a translation.
            boolean referenceEditAllowed = !sequenceViewer.editing.isEditingDisabled() && extractType != ExtractType.translate && sequenceViewer.editing.requestEditing(true);

            SequenceAlignmentDocument resultAlignment = sequenceViewer.getAlignmentDocumentField();
            // buildDescription returns null for a single region, so only multi-region extractions
            // get a combined name here.
            String alignmentName = buildDescription(selectedRegions, extractType, extractionOptions, resultAlignment, resultNamer);
            final ReferencedAlignmentExtraction alignmentExtraction = new ReferencedAlignmentExtraction(extractionOptions, updateDocumentListener, resultAlignment, alignmentName, selectedRegions.hasMultipleRegions(), resultNamer);

            return new SequenceExtractionTask(new AlignmentSource(sequenceViewer, selectedRegions), extractionOptions, extractType, alignmentExtraction, sequenceViewer.getViewComponent(),
                        transform, sequenceViewer.pairedReads, referenceEditAllowed, resultNamer);
        } else {
            boolean shouldExtract = ExtractionUtils.shouldExtract(extractType, sequenceViewer, selectedRegions);
            // Over 10000 sequences, and only when shouldExtract is true, the user must confirm;
            // answering no returns null and no job is created.
            if(shouldExtract && sequenceViewer.getSequenceCount() > 10000 && !Dialogs.showYesNoDialog("<p><B>Extracting this many sequences to stand-alone sequences is likely to cause performance problems.</b></p>" +
                    "<p>Ideally you should be able to do what you want without extracting them to stand-alone sequences. " +
                    "If you can't, " +
                    "please use the Support button in the Geneious toolbar to contact us and let us know what functionality you require.</p>" +
                    "<p>Do you want to continue?</p>", "Extracting Many Sequences", sequenceViewer.getViewComponent(), Dialogs.DialogIcon.WARNING)) {
                return null;
            }

            return new SequenceRegionExtractionTask(selectedRegions, extractionOptions, new CachedSequenceSource(sequenceViewer, selectedRegions.getPositionCount()), sequenceViewer.getViewComponent(), extractType, transform, shouldExtract, sequenceViewer.pairedReads, resultNamer, true);
        }
    }

    private static AnnotationExtraction createSingleExtraction(SequenceViewerManager sequenceViewer, com.nordedex.plugins.sequenceviewer.extraction.callback.SequenceSourceBase source, ExtractionOptions extractionOptions, ExtractType extractType, IntervalTransform transform, ExtractedNameGenerator resultNamer, boolean addSequenceNameToName, SequenceAnnotationWrapper combinedAnnotation) {
        int seqIndex = combinedAnnotation.getSequenceIndex();
        SequenceAnnotation annotation = combinedAnnotation.getSequenceAnnotation();

        return new AnnotationExtraction(sequenceViewer.isAlignment(), seqIndex, annotation, extractionOptions, source, extractType, sequenceViewer.getViewComponent(), transform, sequenceViewer.isCircularSequence(seqIndex), resultNamer, addSequenceNameToName, true);
    }

    private static String buildDescription(SelectedRegions selectedRegions, ExtractType extractType, ExtractionOptions extractionOptions, SequenceAlignmentDocument resultAlignment, ExtractedNameGenerator resultNamer) throws DocumentOperationException {
        // Multi-region names are built from the alignment's name, with hasGaps false and no
        // reverse flag.
        return selectedRegions.isSingleRegion() ? null : resultNamer.createExtractedName(false, resultAlignment.getName(), extractType, extractionOptions.isCircular(), null);
    }


    @Override
    public List<AnnotatedPluginDocument> getDocuments() {
        return outputDocuments;
    }

    @Override
    public List<AnnotatedPluginDocument> getOutputDocuments() {
        return resultDocuments;
    }

    @Override
    public PointLigationResult getExtractor() {
        return pointLigationResult;
    }

    protected AnnotatedPluginDocument createDocument(PluginDocument resultDocument, ProgressListener progress, List<AnnotatedPluginDocument> originals) throws DocumentOperationException {
        AnnotatedPluginDocument result = createAnnotatedDocument(resultDocument, progress);
        // Cancellation is checked after wrapping but before history is added, so a canceled run
        // throws Canceled and returns no document.
        if(progress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        addHistory(originals, result, extractType);
        return result;
    }

    protected AnnotatedPluginDocument createAnnotatedDocument(PluginDocument resultDocument, ProgressListener progress) {
        return DocumentUtilities.createAnnotatedPluginDocument(resultDocument, progress);
    }

    public static void addHistory(List<AnnotatedPluginDocument> originals, AnnotatedPluginDocument resultDocument, ExtractType extractType) throws DocumentOperationException {
        // Label placement is copied only when there is exactly one original; with several there is
        // no single source to copy from.
        if(originals.size() == 1) {
            LabelPlacement.copy(originals.get(0), resultDocument);
        }
        try {
            DocumentHistory documentHistory = resultDocument.getDocumentHistory();
            DocumentHistoryEntry documentHistoryEntry = documentHistory.createDocumentHistoryEntry();
            
            // The history description is the extract type's extracted-sequence name with its first
            // letter upper-cased.
            String entryDescription = capitalize(extractType.getExtractedSequenceName());
            documentHistoryEntry.addField("description", entryDescription, "");
            if(!originals.isEmpty()) {
                documentHistoryEntry.setReferencedAnnotatedDocuments("From ", originals);
            }
            documentHistory.addHistoryEntry(documentHistoryEntry, true);
        }
        catch (IOException e) {
            // An IOException from history writing is printed and not rethrown, so the result
            // document is still returned, possibly without the entry.
            e.printStackTrace();
        }
    }

    private static String capitalize(String str) {
        // Needs a non-empty string; charAt(0) throws on an empty one.
        char first = str.charAt(0);
        return Character.toUpperCase(first) + str.substring(1);
    }
    
    /**
     * Returns null instead of a document when the source sequence is empty, when the transformed
     * intervals are empty, or when extraction yields a zero-length sequence; callers must skip
     * null results.
     */
    protected SequenceDocument extractRegion(ExtractType extractType, SequenceDocument pluginDocument, List<Interval> selection, String placedResultName, boolean disableOptionConfirmation, boolean allowGaps) throws DocumentOperationException {
        if(pluginDocument.getSequenceLength() == 0) {
            // Don't produce empty sequences.
            return null;
        }
        
        List<SequenceAnnotationInterval> intervals = ExtractionUtils.toAnnotationIntervals(selection, pluginDocument.getSequenceLength(), pluginDocument.isCircular());

        // The transform may rewrite or drop intervals for this document, so the emptiness check
        // below must come after it.
        intervals = settings.transformForDocument(intervals, pluginDocument);
        
        if(intervals.isEmpty()) {
            return null;
        }

        // Option confirmation applies only when the source holds exactly one sequence and the
        // caller has not disabled it.
        if (source.getSequenceCount() == 1 && !disableOptionConfirmation) {
            confirmOption(placedResultName);
        }

        // Shortcut for very large selections: with more than 10000 selected positions, a
        // whole-sequence reverse complement of an ImmutableSequence with gaps not allowed skips
        // the general extraction and calls reverseComplement directly.
        if(selectedRegions.getPositions().size() > 10000 && isWholeReverseComplement(extractType, pluginDocument, intervals) && !allowGaps) {
            return ((ImmutableSequence)pluginDocument).reverseComplement();
        }
        
        SequenceDocument extractedDocument = extractSequence(pluginDocument, extractionOptions, placedResultName, intervals, allowGaps);
        if(extractedDocument.getSequenceLength() == 0) {
            return null;
        }
        return extractedDocument;
    }

    /**
     * True only for a reverse-complement of an ImmutableSequence given as one interval running
     * from the last base to the first. For a sequence of length 500, that is from 500 to 1.
     */
    private static boolean isWholeReverseComplement(ExtractType extractType, SequenceDocument pluginDocument, List<SequenceAnnotationInterval> intervals) {
        if (extractType != ExtractType.reverseComplement) {
            return false;
        }

        if(!(pluginDocument instanceof ImmutableSequence) || intervals.size() != 1) {
            return false;
        }

        SequenceAnnotationInterval interval = intervals.get(0);
        return interval.getTo() == 1 && interval.getFrom() == pluginDocument.getSequenceLength();
    }

    protected static SequenceAnnotationInterval.Direction directionOf(boolean isRightToLeft) {
        return isRightToLeft ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight;
    }

    public String nameFor(SequenceDocument documentBeingExtractedFrom, Interval extractedInterval, Boolean reverse) throws DocumentOperationException {
        // The gap flag passed to the namer depends on whether the sequence has gaps outside the
        // extracted interval.
        boolean hasGaps = ExtractionUtils.hasGapsOutside(extractedInterval, documentBeingExtractedFrom.getCharSequence());
        return resultNamer.createExtractedName(hasGaps, documentBeingExtractedFrom.getName(), extractType, extractionOptions.isCircular(), reverse);
    }

    protected boolean confirmOption(String placedResultName) throws DocumentOperationException {
        return consumeOption(placedResultName, extractionOptions);
    }

    static boolean consumeOption(String placedResultName, ExtractionOptions extractionOptions) throws DocumentOperationException {
        // Returns true only when the placed result name equals the option data's name.
        ExtractionNameBuilder myOptionData = extractionOptions.getOptionData();
        if (placedResultName.equals(myOptionData.getName())) {
            // the value is only read when the name is in use
            myOptionData.getNameOrDefault();
            return true;
        }
        return false;
    }

    protected MateRangeCalculator createPairedReadExtraction(SelectedRegions.IndexedRegion region, FrameMapper mapper, ExtractType extractType) {
        // Returns null when there is no paired-read manager or it has no paired reads, so callers
        // must handle null.
        if(pairedReadManager != null && pairedReadManager.hasAnyPairedReads()) {
            return new MateRangeCalculator(pairedReadManager, region.getInterval(), mapper, source, extractType);
        } else {
            return null;
        }
    }

    protected boolean isConcatenating() {
        // Requires exactly one selected position, plus either a single region or a concatenation
        // method other than NoConcatenation. One position with three regions and NoConcatenation
        // gives false.
        return selectedRegions.hasSinglePosition() &&
                (selectedRegions.isSingleRegion() ||
                extractionOptions.getConcatenationMethod() != ExtractionOptions.ConcatenationMethod.NoConcatenation);
    }

    protected CompositeProgressListener createProgress(ProgressListener parent, List<SelectedRegions.IndexedRegion> taskRegions) {
        // Each region's share of progress is weighted by its number of positions; regions with 2
        // and 6 positions get 25% and 75%.
        double[] progressWeightings = new double[taskRegions.size()];
        for (int i = 0; i < progressWeightings.length; i++) {
            progressWeightings[i] = taskRegions.get(i).getPositions().size();
        }
        return new CompositeProgressListener(parent, progressWeightings);
    }

    protected void setPointLigation(List<SequenceAnnotationInterval> intervals, SequenceDocument.Alphabet alphabet, boolean isLeftToright) throws DocumentOperationException {
        // Always uses sequence 0 and the URN of annotated document 0; the result is null unless a
        // subclass overrides createPointLigation.
        pointLigationResult = createPointLigation(0, source.getAnnotatedDocument(0).getURN(), intervals, alphabet, isLeftToright);
    }

    protected boolean canUsePairedReads(SequenceDocument pluginDocument, List<SequenceAnnotationInterval> fullIntervals) throws DocumentOperationException {
        // True only when the aligned option is on, the viewer shows exactly one sequence, document
        // 0 is a sequence, and the source supports linking.
        if(extractionOptions.isAligned() && source.getViewerSequenceCount() == 1 && DocumentType.isSequence(source.getAnnotatedDocument(0))) {
            return source.isLinkingSupported();
        }

        return false;
    }

    /**
     * Returns null in this class; subclasses that produce point-ligation results override it.
     */
    protected PointLigationResult createPointLigation(int sequenceNumber, URN urn, List<SequenceAnnotationInterval> intervals, SequenceDocument.Alphabet alphabet, boolean isLeftToRight) throws DocumentOperationException {
        return null;
    }
}
