/*
 * Extracts the intervals of one sequence annotation into new documents: one document per
 * annotation, or one per interval. It can also run many such extractions as a batch that ends in a
 * single sequence list. Intervals come from strategy.apply, using the ReversingIntervalFilter
 * built in the constructor, which may reverse their order or reset their directions.
 * extractDocument then cuts the intervals out with SequenceExtractionUtilities and passes the
 * piece through ExtractionFromPrimerAnnotation. buildResult turns the pieces into named documents
 * linked to their source, and createLigationTask chooses an oligo, translated or plain annotation
 * ligation task. AnnotationBatch uses splitIntoDocuments for ordinary annotations and buildResult
 * for primer extractions, then merges the ordinary ones through collectExtractedDocument.
 */
package com.nordedex.plugins.sequenceviewer.extraction.method;

import com.nordedex.fileimportexport.sequencelist.SequenceListBuilder;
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
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.pointligation.AnnotationLigationTask;
import com.nordedex.plugins.pointligation.LigationTask;
import com.nordedex.plugins.pointligation.OligoLigationTask;
import com.nordedex.plugins.pointligation.TranslatedLigationTask;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtils;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata.ExtractionNamer;
import com.nordedex.plugins.sequenceviewer.extraction.method.sequenceproperties.SequenceProperties;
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
 * Each instance covers one annotation on the sequence at sequenceIndex; AnnotationBatch treats an
 * index of -1 as the whole source document when naming.
 */
class AnnotationExtraction extends AbstractExtraction {

    /**
     * When true, extractDocument maps the annotation onto the full sequence before the primer step
     * instead of passing the annotation as given.
     */
    private final boolean useWholeSequence;
    private final int sequenceIndex;
    private final SequenceAnnotation annotation;
    /**
     * Silences the empty-result dialog in buildResult; combined with a translate extract type it
     * also makes the interval filter leave intervals untouched.
     */
    private final boolean suppressEmptyMessage;
    /**
     * Passed unchanged to whichever ligation task createLigationTask builds.
     */
    private final boolean keepOriginalOrientation;

    /**
     * Runs a group of annotation extractions as one job, so that ordinary results land in one
     * combined document while primer extractions stay separate. Of its accessors only getDocuments
     * carries data, and it is filled only by run.
     */
    static class AnnotationBatch implements ExtractionJob {
        private List<AnnotationExtraction> extractions;
        private final ExtractionOptions options;
        private final ExtractType type;
        private final SequenceProperties sequenceProperties;
        private final List<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();

        AnnotationBatch(List<AnnotationExtraction> extractions, ExtractionOptions options, ExtractType type, SequenceProperties sequenceProperties) {
            this.extractions = extractions;
            this.options = options;
            this.type = type;
            this.sequenceProperties = sequenceProperties;
        }

        @Override
        public void run(ProgressListener progressListener) throws DocumentOperationException {
            // Progress is split in two halves: the loop over extractions, then the build of the
            // combined list.
            CompositeProgressListener overallProgress = new CompositeProgressListener(progressListener, 2);
            overallProgress.beginSubtask();

            CompositeProgressListener sequencesProgress = new CompositeProgressListener(overallProgress, extractions.size());

            SequenceListBuilder documents = new SequenceListBuilder(ImportUtilities.CreateSequenceListAction.CreateSequenceList);
            // Receives one sequence index per document added to the list, so the combined document
            // can afterwards be linked back to every source it drew from.
            DocumentCollector collector = DocumentCollector.create(sequenceProperties);
            for (AnnotationExtraction extraction : extractions) {
                sequencesProgress.beginSubtask();
                // Cancellation is checked before each extraction and aborts the whole batch with
                // an exception rather than returning partial results.
                if(sequencesProgress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                if(extraction.usesPrimerExtraction()) {
                    // Primer extractions are generated individually and added directly.
                    extraction.buildResult(sequencesProgress);
                    // buildResult can leave results empty. Only the first result is kept, and it
                    // is renamed with ExtractType.extract whatever the batch type is; an index of
                    // -1 takes the document's name instead of a member sequence's name.
                    if(!extraction.results.isEmpty()) {
                        AnnotatedPluginDocument onlyResult = extraction.results.get(0);
                        String originalName = extraction.sequenceIndex == -1 ? extraction.source.getContext().getDocument().getName() : extraction.source.getSequence(extraction.sequenceIndex).getName();
                        onlyResult.setName(ExtractionNamer.buildExtractionName(extraction.annotation, ExtractType.extract, originalName));
                        results.add(onlyResult);
                    }
                } else {
                    // An extraction that yields three interval documents adds its sequence index
                    // to the collector three times, once per document.
                    for(DefaultSequenceDocument document : extraction.splitIntoDocuments()) {
                        collector.add(extraction.sequenceIndex);
                        documents.addSequence(document);
                    }
                }
            }
            overallProgress.beginSubtask();
            // Yields null when the builder produced no document, and then nothing is linked or
            // added.
            AnnotatedPluginDocument collectionDocument = collectExtractedDocument(overallProgress, documents, options.getDocumentName());
            if(collectionDocument != null) {
                AbstractExtraction.linkToSources(collector.getDocuments(), collectionDocument, type);
                results.add(collectionDocument);
            }

            // The dialog appears only outside tests, when nothing at all was produced and the user
            // did not cancel.
            if(!TestGeneious.isRunningTest() && results.isEmpty() && !progressListener.isCanceled()) {
                Dialogs.showMessageDialog("No documents were extracted because these annotations cover only gaps", "No Documents Extracted");
            }
        }

        @Override
        public List<AnnotatedPluginDocument> getDocuments() {
            return results;
        }

        /**
         * The batch reports no saved documents, ligation task, options or extract type; callers
         * should read only getDocuments.
         */
        @Override
        public List<AnnotatedPluginDocument> getSavedDocuments() {
            return Collections.emptyList();
        }

        @Override
        public LigationTask getLigationTask() {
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
     * Builds the accumulated sequences into at most one document. A sequence list is renamed to
     * name, while any other single document keeps the name it already has. Returns null when the
     * builder returns no document.
     */
    protected static AnnotatedPluginDocument collectExtractedDocument(CompositeProgressListener seqProgress,
                                                                          SequenceListBuilder docs, String name)
            throws DocumentOperationException {
        List<AnnotatedPluginDocument> collectionDocuments = docs.build(
                false, "extracted annotations", SequenceListBuilder.DocumentFilter.acceptAll(),
                null, seqProgress, "");
        assert collectionDocuments.size() <= 1;
        if (collectionDocuments.size() == 1) {
            AnnotatedPluginDocument collectionDocument = collectionDocuments.get(0);
            if(DocumentType.isSequenceList(collectionDocument)) {
                collectionDocument.setName(name);
            }
            return collectionDocument;
        }
        return null;
    }

    /**
     * Produces plain sequence documents without wrapping them as plugin documents. With
     * ConcatenateEach it returns one document spanning all filtered intervals; otherwise it
     * returns one per interval, named by intervalName. Empty pieces come back from extractDocument
     * as null.
     */
    List<DefaultSequenceDocument> splitIntoDocuments() throws DocumentOperationException {
        List<SequenceAnnotationInterval> intervals = strategy.apply(annotation.getIntervals(), sequenceAt(sequenceIndex));
        if(sequenceProperties.getConcatenationMethod() == ExtractionOptions.ConcatenationMethod.ConcatenateEach) {
            return Collections.singletonList(extractDocument(useWholeSequence, this.sequenceProperties, annotation, contig, sequenceProperties.getDocumentName(), intervals, sequenceAt(sequenceIndex)));
        }
        else {
            List<DefaultSequenceDocument> documents = new NullIgnoringList();
            for (int i = 0; i < intervals.size(); i++) {
                String name = intervalName(sequenceProperties.getDocumentName(), intervals, i);
                documents.add(extractDocument(useWholeSequence, this.sequenceProperties, annotation, contig, name, Collections.singletonList(intervals.get(i)), sequenceAt(sequenceIndex)));
            }
            return documents;
        }

    }

    /**
     * True for a primer annotation on a plain extract, or on a reverse complement whose first
     * interval runs right to left; AnnotationBatch sends only these through buildResult.
     */
    private boolean usesPrimerExtraction() {
        return ExtractionFromPrimerAnnotation.isPrimerExtraction(annotation) &&
                    (extractType == ExtractType.extract ||
                        (extractType == ExtractType.reverseComplement && annotation.getIntervals().get(0).getDirection() == SequenceAnnotationInterval.Direction.rightToLeft));
    }
    /**
     * The interval filter is built from the options and the annotation's common direction before
     * any field here is set. ConcatenateAll is refused because the code paths below handle only
     * one document per annotation or per interval.
     */
    AnnotationExtraction(boolean useWholeSequence, int sequenceIndex,
                         SequenceAnnotation annotation, ExtractionOptions options,
                         SequenceProperties extractionOptions, ExtractType type, Component dialog, ExtractionStrategy delegate, ExtractedNameGenerator namer, boolean suppressEmptyMessage, boolean keepOriginalOrientation) {
        super(null,
                type,
                options,
                extractionOptions,
                dialog,
                createIntervalFilter(options, delegate, commonDirection(annotation), suppressEmptyMessage),
                null,
                namer);
        if(sequenceProperties.getConcatenationMethod() == ExtractionOptions.ConcatenationMethod.ConcatenateAll) {
            throw new IllegalStateException("Cannot concatenate all when treating as annotation extraction");
        }

        this.useWholeSequence = useWholeSequence;
        this.sequenceIndex = sequenceIndex;
        this.annotation = annotation;
        this.suppressEmptyMessage = suppressEmptyMessage;
        this.keepOriginalOrientation = keepOriginalOrientation;
    }

    /**
     * Returns the direction shared by every interval, or null when directions differ or there are
     * no intervals. For example, two leftToRight intervals give leftToRight, while one leftToRight
     * and one rightToLeft give null.
     */
    private static SequenceAnnotationInterval.Direction commonDirection(SequenceAnnotation annotation) {
        Set<SequenceAnnotationInterval.Direction> directions = annotation.getIntervals().stream().map(SequenceAnnotationInterval::getDirection).collect(Collectors.toSet());
        if(directions.size() == 1) {
            return directions.iterator().next();
        }
        return null;
    }

    /**
     * A suppressed translation gets a filter with no delegate and skipReversal set, so both
     * resolve and process return their input as is. Otherwise the filter reverses whenever any
     * reverse-complement option other than None is chosen.
     */
    private static ReversingIntervalFilter createIntervalFilter(ExtractionOptions options, ExtractionStrategy delegate, SequenceAnnotationInterval.Direction direction, boolean suppressEmptyMessage) {
        if(suppressEmptyMessage && options.getExtractType() == ExtractType.translate) {
            return new ReversingIntervalFilter(false, null, direction, true);
        }
        ExtractionOptions.ReverseComplement reverse = options.getReverseComplement();
        boolean reversed = reverse != ExtractionOptions.ReverseComplement.None;
        return new ReversingIntervalFilter(reversed, delegate, direction, false);
    }

    /**
     * Fills results with this annotation's documents. ConcatenateEach gives a single named
     * document; otherwise each oligo interval becomes its own document and the rest are gathered
     * into one list document.
     */
    @Override
    public void buildResult(ProgressListener progress) throws DocumentOperationException {
        String documentName = sequenceProperties.getDocumentName();
        List<SequenceAnnotationInterval> intervals = strategy.apply(annotation.getIntervals(), sequenceAt(sequenceIndex));
        boolean applyAlphabet;
        SequenceDocument sequence = sequenceAt(sequenceIndex);
        results = new NullIgnoringList();
        boolean oligoSeqs = false;
        if (sequenceProperties.getConcatenationMethod() == ExtractionOptions.ConcatenationMethod.ConcatenateEach) {
            // Containment decides whether a ligation task is added. When the intervals are not
            // contained, sequence is replaced by whatever ensureAnnotationInDocument returns for
            // this annotation.
            applyAlphabet = containsIntervals(sequence, intervals);
            if (!applyAlphabet) {
                sequence = ExtractionUtils.ensureAnnotationInDocument(sequence, annotation);
            }
            AnnotatedPluginDocument document = extractNamedDocument(documentName, intervals, sequence, progress);
            results.add(document);
        } else {
            // A split into several intervals never gets a ligation task, because applyAlphabet
            // also requires exactly one interval.
            applyAlphabet = intervals.size() == 1 && containsIntervals(sequence, intervals);
            if (!applyAlphabet) {
                sequence = ExtractionUtils.ensureAnnotationInDocument(sequence, annotation);
            }
            SequenceListBuilder documents = new SequenceListBuilder(ImportUtilities.CreateSequenceListAction.CreateSequenceList);
            // One subtask per interval plus one for building the list; for example, three
            // intervals give four subtasks.
            CompositeProgressListener seqProgress = new CompositeProgressListener(progress, intervals.size() + 1);

            for (int i = 0; i < intervals.size(); i++) {
                seqProgress.beginSubtask();
                SequenceAnnotationInterval interval = intervals.get(i);
                String name = intervalName(documentName, intervals, i);
                DefaultSequenceDocument doc = extractDocument(useWholeSequence,
                        sequenceProperties,
                        annotation,
                        contig,
                        name,
                        Collections.singletonList(interval),
                        sequence);
                // oligoSeqs is overwritten on every pass, so after the loop it reflects only the
                // last interval's document, and that value goes to addLigationTask.
                oligoSeqs = doc instanceof OligoSequenceDocument;
                if (oligoSeqs)
                {
                    // Oligo documents bypass the list builder and become standalone documents
                    // carrying the primer note.
                    OligoUtilities.prepareOligo((OligoSequenceDocument) doc);
                    results.add(createDocumentWithNotes(seqProgress, doc));
                }
                else if (doc != null) {
                    documents.addSequence(doc);
                }
            }

            seqProgress.beginSubtask();
            AnnotatedPluginDocument document = collectExtractedDocument(seqProgress, documents, documentName);
            if (document != null) {
                // The list document is linked to the single source document at sequenceIndex.
                AbstractExtraction.linkToSources(Collections.singletonList(source.getAnnotatedDocument(sequenceIndex)), document, extractType);
                results.add(document);
            }
        }
        // applyAlphabet is true only when ensureAnnotationInDocument was skipped, so the alphabet
        // always comes from the sequence returned by sequenceAt.
        if (applyAlphabet) {
            addLigationTask(intervals, SequenceUtilities.getAlphabet(sequence), oligoSeqs);
        }

        if(!TestGeneious.isRunningTest() && results.isEmpty() && !suppressEmptyMessage) {
            // Empty results for primer-binding annotations end silently without a dialog.
            if (annotation.getType().equals("primer_bind") || annotation.getType().equals("primer_bind_reverse")) {
                return;
            }
            String message;
            // The wording depends on the source: for an alignment, empty output means the
            // annotation covers only gaps; for anything else it means the annotation lies outside
            // the sequence bounds.
            if(DocumentType.isAlignment(source.getAnnotatedDocument(sequenceIndex))) {
                message = "No documents were extracted because this annotation covers only gaps";
            }
            else {
                message = "No documents were extracted because this annotation falls outside the bounds of the sequence.";
            }
            Dialogs.showMessageDialog(message, "No Documents Extracted");
        }

    }

    /**
     * A single interval keeps the plain name; otherwise the position is appended counting from 1,
     * so "Gene" with three intervals and i = 1 gives "Gene interval 2".
     */
    private String intervalName(String name, List<SequenceAnnotationInterval> intervals, int i) {
        return name + (intervals.size() == 1 ? "" : " interval " + (i + 1));
    }
    /**
     * Chooses the ligation task type: oligo documents first, then translations, and a plain
     * annotation task for everything else.
     */
    @Override
    protected LigationTask createLigationTask(
            int sequenceIndex,
            URN sequenceURN,
            List<SequenceAnnotationInterval> intervals,
            SequenceDocument.Alphabet alphabet,
            boolean oligoSeqs) throws DocumentOperationException {

        if (oligoSeqs) {
            // The flag is true when re-filtering the intervals with strategy gives a list
            // different from the annotation's own intervals.
            return new OligoLigationTask(sequenceURN, annotation, !strategy.apply(intervals, sequenceAt(this.sequenceIndex)).equals(annotation.getIntervals()), keepOriginalOrientation);
        }

        if (extractType.equals(ExtractType.translate)) {
            TranslationOptions.FrameOptionValue frame = sequenceProperties.getFrame();

            // The boolean is true when the frame's strand matches the annotation's: a forward
            // frame on a leftToRight annotation gives true, and a forward frame on a rightToLeft
            // annotation gives false.
            return new TranslatedLigationTask(
                    sequenceURN,
                    annotation,
                    frame.isForward() ==
                            (annotation.getIntervals().get(0).getDirection() ==
                                    SequenceAnnotationInterval.Direction.leftToRight),
                    sequenceProperties.getGeneticCode(),
                    frame.getOffset(),
                    sequenceProperties.getTranslationOptions(), keepOriginalOrientation);

        }
        return new AnnotationLigationTask(sequenceURN,
                annotation,
                !strategy.apply(intervals, sequenceAt(this.sequenceIndex)).equals(annotation.getIntervals()), keepOriginalOrientation);
    }

    /**
     * Passes a null from extractDocument straight back instead of creating a document.
     */
    private AnnotatedPluginDocument extractNamedDocument(String documentName,
                                                         List<SequenceAnnotationInterval> intervals,
                                                         SequenceDocument sequence,
                                                         ProgressListener progressListener) throws DocumentOperationException {
        DefaultSequenceDocument doc = extractDocument(useWholeSequence,
                sequenceProperties,
                annotation,
                contig,
                documentName,
                intervals,
                sequence);
        if (doc == null) {
            return null;
        }
        return createDocumentWithNotes(progressListener, doc);
    }
    /**
     * Wraps the sequence as a plugin document derived from the source at sequenceIndex. For oligos
     * it also saves a primerInfo note, but only if that note type is registered.
     */
    private AnnotatedPluginDocument createDocumentWithNotes(ProgressListener progressListener, SequenceDocument document) throws DocumentOperationException {
        AnnotatedPluginDocument apd = createDocument(document, progressListener, Collections.singletonList(source.getAnnotatedDocument(sequenceIndex)));
        if(document instanceof OligoSequenceDocument) {
            DocumentNoteType primerInfo = DocumentNoteUtilities.getNoteType("primerInfo");
            if (primerInfo != null) {
                AnnotatedPluginDocument.DocumentNotes documentNotes = apd.getDocumentNotes(true);
                documentNotes.setNote(primerInfo.createDocumentNote());
                documentNotes.saveNotes();
            }
        }
        return apd;
    }

    /**
     * Cuts the intervals out with their annotations, then hands the piece and the annotation to
     * ExtractionFromPrimerAnnotation, whose result is returned and may be null.
     */
    static DefaultSequenceDocument extractDocument(boolean useWholeSequence,
                                                   ExtractionOptions options,
                                                   SequenceAnnotation annotation,
                                                   Component component,
                                                   String name,
                                                   List<SequenceAnnotationInterval> intervals,
                                                   SequenceDocument sequence) throws DocumentOperationException {
        DefaultSequenceDocument extracted = extractIntervals(sequence, options, name, intervals, true);
        // An empty cut yields null, which callers either skip or return as is.
        if (extracted.getSequenceLength() == 0) {
            return null;
        }
        // Only a forward primer being reverse-complemented asks the primer step to reverse it.
        boolean reverseForwardPrimer = options.getExtractType().equals(ExtractType.reverseComplement) && isForwardPrimer(annotation);
        DefaultSequenceDocument primerDocument = new ExtractionFromPrimerAnnotation()
                .extract(extracted,
                        useWholeSequence ? ExtractionUtils.mapAnnotationToSequence(sequence, annotation) : annotation,
                        component,
                        reverseForwardPrimer);
        // Only primer annotations get a description naming the source sequence.
        if (annotation.isPrimer() && primerDocument != null) {
            primerDocument.setDescription("Primer extracted from " + sequence.getName());
        }
        return primerDocument;
    }

    /**
     * A primer with no intervals counts as not forward.
     */
    private static boolean isForwardPrimer(SequenceAnnotation annotation) {
        if (annotation.isPrimer() && annotation.getNumberOfIntervals() > 0) {
            return annotation.getInterval(0).getDirection().isDirectedRight();
        }
        return false;
    }

    protected static DefaultSequenceDocument extractIntervals(SequenceDocument sequence,
                                                              ExtractionOptions options,
                                                              String name,
                                                              List<SequenceAnnotationInterval> intervals,
                                                              boolean extractAnnotations) throws DocumentOperationException {
        SequenceExtractionUtilities.ExtractionOptions extractionOptions = options.createUtilityOptions(options, name, intervals, extractAnnotations);
        // Annotations that overhang the extracted intervals are truncated to fit instead of being
        // rejected.
        extractionOptions.setTruncateAnnotationsIfNecessary(true);
        return SequenceExtractionUtilities.extractIntervalsOrThrow(sequence, extractionOptions);
    }

    /**
     * Orders and re-directs annotation intervals according to the reverse-complement choice and
     * the annotation's own direction, and optionally defers to a delegate strategy.
     */
    private static class ReversingIntervalFilter extends ExtractionStrategy {
        private final boolean reversed;
        private final ExtractionStrategy delegate;
        private final boolean skipReversal;
        private final SequenceAnnotationInterval.Direction direction;

        ReversingIntervalFilter(boolean reversed, ExtractionStrategy delegate, SequenceAnnotationInterval.Direction direction, boolean skipReversal) {
            this.reversed = reversed;
            this.delegate = delegate;
            this.direction = direction;
            this.skipReversal = skipReversal;
        }

        /**
         * Order is kept when reversal is skipped, or when there is no common direction and no
         * reversal, or when reversed matches isDirectedLeft. For example, leftToRight with
         * reversed false keeps the order, while rightToLeft with reversed false reverses it.
         */
        @Override
        protected List<SequenceAnnotationInterval> resolve(List<SequenceAnnotationInterval> unfiltered, int i) {
            if(skipReversal) {
                return unfiltered;
            }
            if(direction == null && !reversed) {
                return unfiltered;
            }
            if (direction != null && reversed == direction.isDirectedLeft()) {
                return unfiltered;
            }
            ArrayList<SequenceAnnotationInterval> reversed1 = new ArrayList<SequenceAnnotationInterval>(unfiltered);
            Collections.reverse(reversed1);
            return reversed1;
        }

        /**
         * Without a delegate the intervals pass through unchanged. When all intervals share one
         * effective direction, the delegate alone decides.
         */
        @Override
        List<SequenceAnnotationInterval> process(List<SequenceAnnotationInterval> intervals) {
            if(delegate == null) {
                return intervals;
            }
            if(allSameDirection(intervals)) {
                return delegate.process(intervals);
            }

            // With mixed directions the delegate is not used. Each interval is copied with its
            // normalized direction, flipped when reversed, keeping its bounds and truncation
            // flags.
            List<SequenceAnnotationInterval> effective = new ArrayList<SequenceAnnotationInterval>();
            for (SequenceAnnotationInterval interval : intervals) {
                SequenceAnnotationInterval.Direction intervalDirection = effectiveDirection(interval);
                if (reversed) {
                    intervalDirection = intervalDirection == SequenceAnnotationInterval.Direction.rightToLeft ? SequenceAnnotationInterval.Direction.leftToRight : SequenceAnnotationInterval.Direction.rightToLeft;
                }
                effective.add(new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex(), intervalDirection, interval.isTruncatedAtMinimumIndex(), interval.isTruncatedAtMaximumIndex()));
            }
            return effective;
        }

        /**
         * Treats every direction other than rightToLeft as leftToRight.
         */
        private static SequenceAnnotationInterval.Direction effectiveDirection(SequenceAnnotationInterval interval) {
            SequenceAnnotationInterval.Direction intervalDirection = interval.getDirection();
            if(intervalDirection != SequenceAnnotationInterval.Direction.rightToLeft) {
                intervalDirection = SequenceAnnotationInterval.Direction.leftToRight;
            }
            return intervalDirection;
        }

        /**
         * An empty or single-interval list counts as all the same direction.
         */
        private static boolean allSameDirection(List<SequenceAnnotationInterval> intervals) {
            SequenceAnnotationInterval.Direction firstDirection = null;
            for (SequenceAnnotationInterval interval : intervals) {
                SequenceAnnotationInterval.Direction intervalDirection = effectiveDirection(interval);

                if(firstDirection == null) {
                    firstDirection = intervalDirection;
                } else if(firstDirection != intervalDirection) {
                    return false;
                }
            }
            return true;
        }
    }
}
