/*
 * Extracts the intervals of one sequence annotation from a sequence in a source list, and records
 * a ligation step describing how the result was made. The constructor builds a DirectionAdjuster
 * from the options and from the annotation's shared direction, and hands it to the base class as
 * the interval transform. `extract` clips the annotation's intervals to the sequence. It then
 * makes either one document from all intervals (ConcatenateEach) or one document per interval.
 * Oligo results become standalone primer documents; other results are gathered into a sequence
 * list. MultipleAnnotationExtraction runs many of these: primer extractions go through `extract`,
 * and all others feed one shared list through `splitIntoDocuments`.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractors;

import com.nordedex.fileimportexport.builder.SequenceListBuilder;
import com.nordedex.geneious.common.TranslationOptions;
import com.nordedex.geneious.plugins.ExtractionFromPrimerAnnotation;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.pointligation.LigationStep;
import com.nordedex.plugins.pointligation.ConcatenatedLigation;
import com.nordedex.plugins.pointligation.IntervalLigation;
import com.nordedex.plugins.pointligation.TranslationLigation;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtilities;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata.ExtractionOptionHelper;
import com.nordedex.plugins.sequenceviewer.extraction.extractors.sequences.ExtractionSettings;
import com.nordedex.utilities.OligoUtilities;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Works on one annotation of the sequence at sequenceIndex, where -1 selects the reference
 * sequence of the source list (see the naming in MultipleAnnotationExtraction).
 */
class AnnotationExtraction extends BaseExtraction {
    /**
     * When true, createExtractionDocument maps the annotation through
     * ExtractionUtilities.mapAnnotation before the primer extraction step.
     */
    private final boolean reverseComplement;
    private final int sequenceIndex;
    private final SequenceAnnotation annotation;
    /**
     * Stops the "No Documents Extracted" dialog in extract, and together with a translate extract
     * type makes the interval transform a pass-through.
     */
    private final boolean suppressMessage;
    /**
     * Forwarded unchanged to every ligation step built by createLigationOperation.
     */
    private final boolean useDirection;

    /**
     * Runs several annotation extractions together. Primer extractions produce their own documents,
     * all other extracted sequences are collected into a single sequence list.
     */
    static class MultipleAnnotationExtraction implements Extractor {
        private List<AnnotationExtraction> extractions;
        private final ExtractionOptions extractionOptions;
        private final ExtractType extractType;
        private final ExtractionSettings extractionSettings;
        /**
         * Filled by extract: primer documents in the order of the extractions, then the combined
         * sequence list, if any, last.
         */
        private final List<AnnotatedPluginDocument> documents = new ArrayList<>();

        MultipleAnnotationExtraction(List<AnnotationExtraction> extractions, ExtractionOptions extractionOptions, ExtractType extractType, ExtractionSettings extractionSettings) {
            this.extractions = extractions;
            this.extractionOptions = extractionOptions;
            this.extractType = extractType;
            this.extractionSettings = extractionSettings;
        }

        @Override
        public void extract(ProgressListener progress) throws DocumentOperationException {
            // Two equal halves of progress: running every extraction, then building the combined
            // list.
            CompositeProgressListener overallProgress = new CompositeProgressListener(progress, 2);
            overallProgress.beginSubtask();
            // One progress slot per extraction, so a list of 4 extractions gives each a quarter of
            // the first half.
            CompositeProgressListener extractionProgress = new CompositeProgressListener(overallProgress, extractions.size());
            SequenceListBuilder sequenceListBuilder = new SequenceListBuilder(SequenceListBuilder.CreateSequenceListAction.CreateSequenceList);
            // Records the source sequence index of every sequence added to the list, so
            // applyExtractType can be given the documents the list came from.
            SourceDocumentCollector sourceDocuments = SourceDocumentCollector.create(extractionSettings);
            for (AnnotationExtraction extraction : extractions) {
                extractionProgress.beginSubtask();
                // Cancellation is checked before each extraction, so a cancel stops the loop
                // before any list is built.
                if (extractionProgress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                // Primer extractions do not go through splitIntoDocuments. They run their own
                // extract, and only the first document they produce is kept, renamed after the
                // annotation and its source sequence.
                if (extraction.isPrimerExtraction()) {
                    extraction.extract(extractionProgress);
                    if (!extraction.documents.isEmpty()) {
                        AnnotatedPluginDocument document = extraction.documents.get(0);
                        String sourceName = extraction.sequenceIndex == -1
                                ? extraction.sourceList.getReferenceSource().getReferenceDocument().getName()
                                : extraction.sourceList.getSequence(extraction.sequenceIndex).getName();
                        document.setName(ExtractionOptionHelper.createName(extraction.annotation, ExtractType.extract, sourceName));
                        documents.add(document);
                    }
                    continue;
                }
                // The source index is added once per document, so a sequence that yields three
                // interval documents is recorded three times.
                for (DefaultSequenceDocument document : extraction.splitIntoDocuments()) {
                    sourceDocuments.add(extraction.sequenceIndex);
                    sequenceListBuilder.addSequence(document);
                }
            }
            overallProgress.beginSubtask();
            // A null result means the builder produced no document, for example when every
            // extraction was a primer extraction.
            AnnotatedPluginDocument document = AnnotationExtraction.buildDocument(overallProgress, sequenceListBuilder, extractionOptions.getLabel());
            if (document != null) {
                BaseExtraction.applyExtractType(sourceDocuments.getDocuments(), document, extractType);
                documents.add(document);
            }
            // The dialog appears only outside tests, when nothing at all was extracted and the
            // user did not cancel.
            if (!TestGeneious.isRunningTest() && documents.isEmpty() && !progress.isCanceled()) {
                Dialogs.showMessageDialog("No documents were extracted because these annotations cover only gaps",
                        "No Documents Extracted");
            }
        }

        @Override
        public List<AnnotatedPluginDocument> getDocuments() {
            return documents;
        }

        @Override
        public List<AnnotatedPluginDocument> getAdditionalDocuments() {
            return Collections.emptyList();
        }

        /**
         * This combined extractor carries no ligation step, options or extract type of its own;
         * callers get null for each.
         */
        @Override
        public LigationStep getLigationStep() {
            return null;
        }

        @Override
        public Options getOptions() {
            return null;
        }

        @Override
        public ExtractType getExtractType() {
            return null;
        }
    }

    /**
     * Builds the list and expects at most one document back. The label is applied only when that
     * document is a sequence list, and null is returned when nothing was built.
     */
    protected static AnnotatedPluginDocument buildDocument(CompositeProgressListener progress, SequenceListBuilder b, String label) throws DocumentOperationException {
        List<AnnotatedPluginDocument> docs = b.build(false, "extracted annotations", SequenceListBuilder.Settings.createDefault(), null, progress, "");
        assert docs.size() <= 1;
        if (docs.size() == 1) {
            AnnotatedPluginDocument doc = docs.get(0);
            if (DocumentType.isSequenceList(doc)) {
                doc.setName(label);
            }
            return doc;
        }
        return null;
    }

    /**
     * Treated as a primer extraction when the annotation can be extracted as a primer and either
     * the type is plain extract, or it is reverseComplement and the first interval runs
     * rightToLeft. For example, a rightToLeft primer with reverseComplement qualifies; a
     * leftToRight one with reverseComplement does not.
     */
    private boolean isPrimerExtraction() {
        return ExtractionFromPrimerAnnotation.canExtract(annotation) && (
                extractType == ExtractType.extract ||
                        (extractType == ExtractType.reverseComplement &&
                                annotation.getIntervals().get(0).getDirection() == SequenceAnnotationInterval.Direction.rightToLeft)
        );
    }

    /**
     * Clips the intervals to the sequence, then returns one document of all intervals for
     * ConcatenateEach, or one document per interval labelled by intervalLabel otherwise.
     * createExtractionDocument yields null for empty extractions, and those results are added to a
     * NullIgnoringList.
     */
    List<DefaultSequenceDocument> splitIntoDocuments() throws DocumentOperationException {
        List<SequenceAnnotationInterval> intervals = RegionSource.clipToSequence(annotation.getIntervals(), getSequence(sequenceIndex));

        if (extractionSettings.getConcatenationMethod() == ExtractionOptions.ConcatenationMethod.ConcatenateEach) {
            return Collections.singletonList(createExtractionDocument(
                    reverseComplement, extractionSettings, annotation, component, extractionSettings.getLabel(), intervals, getSequence(sequenceIndex)
            ));
        } else {
            List<DefaultSequenceDocument> result = new NullIgnoringList<>();
            for (int i = 0; i < intervals.size(); i++) {
                String label = intervalLabel(extractionSettings.getLabel(), intervals, i);
                result.add(createExtractionDocument(reverseComplement, extractionSettings, annotation, component, label, Collections.singletonList(intervals.get(i)), getSequence(sequenceIndex)));
            }
            return result;
        }
    }

    /**
     * Interval transform that orders the intervals for the requested strand and, for intervals of
     * mixed direction, rewrites each one's direction instead of calling the inner adjuster.
     */
    private static class DirectionAdjuster extends IntervalAdjuster {
        private final boolean reverse;
        private final IntervalAdjuster inner;
        private final SequenceAnnotationInterval.Direction direction;
        /**
         * When true, filterIntervals returns its input unchanged; createTransform pairs this with
         * a null inner adjuster, so transformIntervals is unchanged too.
         */
        private final boolean passThrough;

        DirectionAdjuster(boolean reverse, IntervalAdjuster inner, SequenceAnnotationInterval.Direction direction, boolean passThrough) {
            this.reverse = reverse;
            this.inner = inner;
            this.direction = direction;
            this.passThrough = passThrough;
        }

        @Override
        protected List<SequenceAnnotationInterval> filterIntervals(List<SequenceAnnotationInterval> intervalsInDocumentOrder, int length) {
            if (passThrough) {
                return intervalsInDocumentOrder;
            }
            // Document order is kept when there is no common direction and no reversal, or when
            // the reverse flag equals whether the common direction points left. Examples:
            // leftToRight with reverse false keeps the order; rightToLeft with reverse false, or
            // no common direction with reverse true, reverses it.
            if ((direction == null && !reverse) || direction != null && (reverse == direction.isDirectedLeft())) {
                return intervalsInDocumentOrder;
            } else {
                // Reverses a copy, so the caller's list is left as it was.
                List<SequenceAnnotationInterval> result = new ArrayList<SequenceAnnotationInterval>(intervalsInDocumentOrder);
                Collections.reverse(result);
                return result;
            }
        }

        @Override
        List<SequenceAnnotationInterval> transformIntervals(List<SequenceAnnotationInterval> transformedIntervals) {
            if (inner == null) {
                return transformedIntervals;
            }
            // Uniform directions are handed to the inner adjuster; only mixed lists are rewritten
            // here.
            if (allSameDirection(transformedIntervals)) {
                return inner.transformIntervals(transformedIntervals);
            }
            List<SequenceAnnotationInterval> result = new ArrayList<SequenceAnnotationInterval>();
            for (SequenceAnnotationInterval interval : transformedIntervals) {
                SequenceAnnotationInterval.Direction effectiveDirection = effectiveDirection(interval);
                // With reversal, each effective direction is flipped, so leftToRight becomes
                // rightToLeft and the reverse.
                if (reverse) {
                    effectiveDirection = effectiveDirection == SequenceAnnotationInterval.Direction.rightToLeft ? SequenceAnnotationInterval.Direction.leftToRight : SequenceAnnotationInterval.Direction.rightToLeft;
                }
                // The bounds and truncation flags are carried over, and only the direction
                // changes.
                result.add(new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex(), effectiveDirection, interval.isTruncatedAtMinimumIndex(), interval.isTruncatedAtMaximumIndex()));
            }
            return result;
        }

        /**
         * Every direction other than rightToLeft counts as leftToRight, so intervals with no
         * direction group with forward ones.
         */
        private static SequenceAnnotationInterval.Direction effectiveDirection(SequenceAnnotationInterval interval) {
            SequenceAnnotationInterval.Direction result = interval.getDirection();
            if (result != SequenceAnnotationInterval.Direction.rightToLeft) {
                result = SequenceAnnotationInterval.Direction.leftToRight;
            }
            return result;
        }

        /**
         * Compares effective directions, so an empty or one-element list counts as all the same.
         */
        private static boolean allSameDirection(List<SequenceAnnotationInterval> intervals) {
            SequenceAnnotationInterval.Direction expected = null;
            for (SequenceAnnotationInterval interval : intervals) {
                SequenceAnnotationInterval.Direction actual = effectiveDirection(interval);
                if (expected == null) {
                    expected = actual;
                } else if (expected != actual) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * The transform is built inside the super call from the annotation's common direction, before
     * any field of this object is set. ConcatenateAll settings are rejected here, because extract
     * only handles ConcatenateEach or one output per interval.
     */
    AnnotationExtraction(boolean reverseComplement, int sequenceIndex, SequenceAnnotation annotation, ExtractionOptions extractionOptions, ExtractionSettings extractionSettings, ExtractType extractType, Component component, IntervalAdjuster intervalAdjuster, ExtractionPlan plan, boolean suppressMessage, boolean useDirection) {
        super(null, extractType, extractionOptions, extractionSettings, component, createTransform(extractionOptions, intervalAdjuster, commonDirection(annotation), suppressMessage), null, plan);
        if (this.extractionSettings.getConcatenationMethod() == ExtractionOptions.ConcatenationMethod.ConcatenateAll) {
            throw new IllegalStateException("Cannot concatenate all when treating as annotation extraction");
        }
        this.reverseComplement = reverseComplement;
        this.sequenceIndex = sequenceIndex;
        this.annotation = annotation;
        this.suppressMessage = suppressMessage;
        this.useDirection = useDirection;
    }

    /**
     * Returns the single direction shared by every interval, or null when the directions differ or
     * there are no intervals, since the set size is then not 1.
     */
    private static SequenceAnnotationInterval.Direction commonDirection(SequenceAnnotation annotation) {
        Set<SequenceAnnotationInterval.Direction> directions = annotation.getIntervals().stream()
                .map(SequenceAnnotationInterval::getDirection)
                .collect(Collectors.toSet());
        if (directions.size() == 1) {
            return directions.iterator().next();
        }
        return null;
    }

    /**
     * With suppressMessage and a translate extract type, intervals pass through untouched.
     * Otherwise the reverse flag is set by any ReverseComplement option other than None, and the
     * given adjuster handles uniform-direction lists.
     */
    private static DirectionAdjuster createTransform(ExtractionOptions extractionOptions, IntervalAdjuster intervalAdjuster, SequenceAnnotationInterval.Direction dir, boolean suppressMessage) {
        if (suppressMessage && extractionOptions.getExtractType() == ExtractType.translate) {
            return new DirectionAdjuster(false, null, dir, true);
        }
        ExtractionOptions.ReverseComplement reverseComplement = extractionOptions.getReverseComplement();
        return new DirectionAdjuster(reverseComplement != ExtractionOptions.ReverseComplement.None, intervalAdjuster, dir, false);
    }

    @Override
    public void extract(ProgressListener progress) throws DocumentOperationException {
        String label = extractionSettings.getLabel();
        // Intervals are clipped against the untrimmed sequence, before any trimming below replaces
        // originalSequence.
        List<SequenceAnnotationInterval> intervals = RegionSource.clipToSequence(annotation.getIntervals(), getSequence(sequenceIndex));
        SequenceDocument originalSequence = getSequence(sequenceIndex);
        // Each call starts a fresh document list, so documents from an earlier run are dropped.
        documents = new NullIgnoringList<AnnotatedPluginDocument>();
        boolean oligoExtraction = false;
        boolean coversWholeSequence;

        // ConcatenateEach builds a single document from all clipped intervals, trimming the source
        // to the annotation unless the intervals already cover the whole sequence.
        if (extractionSettings.getConcatenationMethod() == ExtractionOptions.ConcatenationMethod.ConcatenateEach) {
            coversWholeSequence = coversWholeSequence(originalSequence, intervals);
            if (!coversWholeSequence) {
                originalSequence = ExtractionUtilities.trimToAnnotation(originalSequence, annotation);
            }
            AnnotatedPluginDocument result = createDocument(label, intervals, originalSequence, progress);
            documents.add(result);
        } else {
            // Per-interval output counts as covering the whole sequence only when there is exactly
            // one interval and it spans the sequence.
            coversWholeSequence = intervals.size() == 1 && coversWholeSequence(originalSequence, intervals);
            if (!coversWholeSequence) {
                originalSequence = ExtractionUtilities.trimToAnnotation(originalSequence, annotation);
            }
            SequenceListBuilder sequenceListBuilder = new SequenceListBuilder(SequenceListBuilder.CreateSequenceListAction.CreateSequenceList);
            // One progress slot per interval plus one for building the list; for 3 intervals each
            // step gets a quarter.
            CompositeProgressListener sublistProgress = new CompositeProgressListener(progress, intervals.size() + 1);
            for (int i = 0; i < intervals.size(); i++) {
                sublistProgress.beginSubtask();
                SequenceAnnotationInterval interval = intervals.get(i);
                String intervalLabel = intervalLabel(label, intervals, i);
                DefaultSequenceDocument document = createExtractionDocument(reverseComplement, extractionSettings, annotation, component, intervalLabel, Collections.singletonList(interval), originalSequence);
                // Overwritten on each pass, so after the loop it reflects the last interval's
                // document, which is what applyAlphabet receives.
                oligoExtraction = document instanceof OligoSequenceDocument;
                if (oligoExtraction) {
                    // Oligo results are annotated and finished as standalone primer documents
                    // instead of joining the sequence list.
                    OligoUtilities.annotate((OligoSequenceDocument) document);
                    documents.add(createPrimerDocument(sublistProgress, document));
                } else if (document != null) {
                    sequenceListBuilder.addSequence(document);
                }
            }

            sublistProgress.beginSubtask();
            AnnotatedPluginDocument seqList = buildDocument(sublistProgress, sequenceListBuilder, label);
            if (seqList != null) {
                // The list's extract type is applied with the single source document this
                // annotation came from.
                applyExtractType(Collections.singletonList(sourceList.getAnnotatedDocument(sequenceIndex)), seqList, extractType);
                documents.add(seqList);
            }
        }
        // The alphabet is applied only when the extraction spans the whole original sequence.
        if (coversWholeSequence) {
            applyAlphabet(intervals, SequenceUtilities.getAlphabet(originalSequence), oligoExtraction);
        }
        if (!TestGeneious.isRunningTest() && documents.isEmpty() && !suppressMessage) {
            // Primer binding annotations return silently even when nothing was extracted.
            if (annotation.getType().equals("primer_bind") || annotation.getType().equals("primer_bind_reverse")) {
                return;
            }

            String message;
            // The wording depends on the source: with an alignment, an empty result is reported as
            // a gap-only annotation, and otherwise as an annotation outside the sequence bounds.
            if (DocumentType.isAlignment(sourceList.getAnnotatedDocument(sequenceIndex))) {
                message = "No documents were extracted because this annotation covers only gaps";
            } else {
                message = "No documents were extracted because this annotation falls outside the bounds of the sequence.";
            }
            Dialogs.showMessageDialog(message, "No Documents Extracted");
        }
    }

    /**
     * For example, label "gene" with 3 intervals and i = 1 gives "gene interval 2"; a single
     * interval keeps "gene".
     */
    private String intervalLabel(String label, List<SequenceAnnotationInterval> sequenceAnnotationIntervals, int i) {
        return label + (sequenceAnnotationIntervals.size() == 1 ? "" : " interval " + (i+1));
    }

    @Override
    protected LigationStep createLigationOperation(int sequenceIndex, URN docUrn, List<SequenceAnnotationInterval> intervals, SequenceDocument.Alphabet alphabet, boolean concatenatedCollection) throws DocumentOperationException {
        // The ConcatenatedLigation and IntervalLigation flags are true when clipping to the
        // sequence changed the annotation's intervals, that is, when the annotation reaches past
        // the sequence.
        if(concatenatedCollection) {
            return new ConcatenatedLigation(docUrn,
                    annotation,
                    !RegionSource.clipToSequence(intervals, getSequence(this.sequenceIndex)).equals(annotation.getIntervals()),
                    useDirection
            );
        } else if(extractType.equals(ExtractType.translate)) {
            TranslationOptions.FrameOptionValue frameOptionValue = extractionSettings.getFrameOptions();
            return new TranslationLigation(docUrn,
                    annotation,
                    (frameOptionValue.isForwardFrame() == (annotation.getIntervals().get(0).getDirection() == SequenceAnnotationInterval.Direction.leftToRight)),
                    extractionSettings.getGeneticCode(),
                    frameOptionValue.getFrame(),
                    extractionSettings.getTranslationSetting(),
                    useDirection);

        } else {
            return new IntervalLigation(docUrn,
                    annotation,
                    !RegionSource.clipToSequence(intervals, getSequence(this.sequenceIndex)).equals(annotation.getIntervals()),
                    useDirection
            );
        }
    }

    /**
     * Returns null when the extraction is empty; otherwise the sequence is finished through
     * createPrimerDocument, which adds the primer note only for oligo sequences.
     */
    private AnnotatedPluginDocument createDocument(String label, List<SequenceAnnotationInterval> intervals, SequenceDocument sequence, ProgressListener progress) throws DocumentOperationException {
        DefaultSequenceDocument extractionDocument = createExtractionDocument(reverseComplement, extractionSettings, annotation, component, label, intervals, sequence);
        if (extractionDocument == null) {
            return null;
        }
        return createPrimerDocument(progress, extractionDocument);
    }

    /**
     * Finishes the document against its single source, then adds a primerInfo note to oligo
     * sequences, but only when that note type is registered.
     */
    private AnnotatedPluginDocument createPrimerDocument(ProgressListener progress, SequenceDocument extractionDocument) throws DocumentOperationException {
        AnnotatedPluginDocument annotatedPluginDocument = finishDocument(extractionDocument, progress, Collections.singletonList(sourceList.getAnnotatedDocument(sequenceIndex)));
        if(extractionDocument instanceof OligoSequenceDocument) {
            DocumentNoteType documentNoteType = DocumentNoteUtilities.getNoteType("primerInfo");
            if(documentNoteType != null) {
                AnnotatedPluginDocument.DocumentNotes documentNotes = annotatedPluginDocument.getDocumentNotes(true);
                documentNotes.setNote(documentNoteType.createDocumentNote());
                documentNotes.saveNotes();
            }
        }

        return annotatedPluginDocument;
    }

    /**
     * Extracts the intervals with overlaps joined and returns null for a zero-length result.
     * Otherwise it passes the sequence through the primer extraction step, which can also return
     * null, and gives primer results a description naming the source.
     */
    static DefaultSequenceDocument createExtractionDocument(boolean reverseComplement, ExtractionOptions extractionOptions, SequenceAnnotation annotation, Component component, String label, List<SequenceAnnotationInterval> intervals, SequenceDocument sourceSequence) throws DocumentOperationException {
        DefaultSequenceDocument sequence = extractIntervals(sourceSequence, extractionOptions, label, intervals, true);
        if (sequence.getSequenceLength() == 0) return null;
        // True only for a reverseComplement extract type on a primer annotation that passes
        // isReverseDirected.
        boolean lastIntervalRightToLeftDirected = extractionOptions.getExtractType().equals(ExtractType.reverseComplement)
                && isReverseDirected(annotation);
        sequence = new ExtractionFromPrimerAnnotation().extract(sequence, reverseComplement ? ExtractionUtilities.mapAnnotation(sourceSequence, annotation) : annotation, component, lastIntervalRightToLeftDirected);

        if(annotation.isPrimer() && sequence != null) {
            sequence.setDescription("Primer extracted from " + sourceSequence.getName());
        }
        return sequence;
    }

    /**
     * Requires a primer with at least one interval and checks only the first interval's direction,
     * which must point right.
     */
    private static boolean isReverseDirected(SequenceAnnotation annotation) {
        return (annotation.isPrimer() && annotation.getNumberOfIntervals() > 0 && annotation.getInterval(0).getDirection().isDirectedRight());
    }

    protected static DefaultSequenceDocument extractIntervals(SequenceDocument sequence, ExtractionOptions extractionOptions, String label, List<SequenceAnnotationInterval> intervals, boolean joinOverlaps) throws DocumentOperationException {
        SequenceExtractionUtilities.ExtractionOptions extractionUtilitiesOptions = extractionOptions.toSequenceExtractionOptions(extractionOptions, label, intervals, joinOverlaps);
        // Annotations that overlap the edges of the extracted intervals are allowed to be
        // truncated rather than excluded from the result.
        extractionUtilitiesOptions.setTruncateAnnotationsIfNecessary(true);
        return SequenceExtractionUtilities.extractIntervalsOrThrow(sequence, extractionUtilitiesOptions);
    }
}
