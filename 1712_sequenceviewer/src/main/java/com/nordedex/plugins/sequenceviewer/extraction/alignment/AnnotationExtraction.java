/*
 * Extracts the regions covered by one sequence annotation into new documents, and through
 * CombinedExtraction runs many such extractions as one job. execute transforms the annotation's
 * intervals for the source document. It then extracts either one document spanning all intervals
 * or one per interval. Oligo results go to separate outputs, and the rest are merged into a
 * sequence list by buildDocument. extractInterval and extractIntervals are the shared static path
 * that performs the cut. DirectionAdjuster, chosen by createIntervalAdjuster, is handed to the
 * base task as its interval transform. Results land in the inherited outputDocuments list, which
 * CombinedExtraction reads after calling execute.
 */
package com.nordedex.plugins.sequenceviewer.extraction.alignment;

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
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.callback.SequenceSourceBase;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata.AnnotationNameFormatter;
import com.nordedex.utilities.OligoUtilities;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * This class encapsulates the extraction operation for a single annotation
 */
class AnnotationExtraction extends ExtractionTask{

    /**
     * Index of the source sequence, passed to loadDocument and sourceList; -1 makes
     * CombinedExtraction name primer results after the viewer's whole document.
     */
    private final int documentIndex;
    /**
     * Annotation whose intervals are extracted; ensureAnnotated adds it to a copy of the source
     * when the source lacks it.
     */
    private final SequenceAnnotation annotation;
    /**
     * Supplied by the caller and forwarded to extractInterval; separate from the
     * isPrimerExtraction() method, which CombinedExtraction uses to route extractors.
     */
    private final boolean isPrimerExtraction;
    /**
     * When true, execute shows no empty-result dialog, and for translations createIntervalAdjuster
     * leaves intervals as stitched.
     */
    private final boolean suppressWarning;
    /**
     * Forwarded to every point ligation that createPointLigation builds.
     */
    private final boolean truncateEnds;

    /**
     * Runs several annotation extractions, collecting primer results separately and combining the other
     * extracted sequences into one list.
     */
    static class CombinedExtraction implements ExtractionJob {
        private List<AnnotationExtraction> annotationExtractors;
        private final ExtractionOptions options;
        private final ExtractType extractType;
        /**
         * Receives primer documents during the loop and the combined list last, in the order
         * getDocuments returns them.
         */
        private final List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
        private final SequenceSourceBase settings;

        CombinedExtraction(List<AnnotationExtraction> annotationExtractors, ExtractionOptions options, ExtractType extractType, SequenceSourceBase settings) {
            this.annotationExtractors = annotationExtractors;
            this.options = options;
            this.extractType = extractType;
            this.settings = settings;
        }

        @Override
        public void execute(ProgressListener progress) throws DocumentOperationException {
            // Half the progress goes to running the extractors and half to building the combined
            // list; innerProgress splits the first half evenly, one subtask per extractor.
            final CompositeProgressListener outerProgress = new CompositeProgressListener(progress, 2);

            outerProgress.beginSubtask();

            int max = annotationExtractors.size();

            final CompositeProgressListener innerProgress = new CompositeProgressListener(outerProgress, max);
            
            final SequenceListBuilder combinedListBuilder = new SequenceListBuilder(SequenceListBuilder.CreateSequenceListAction.CreateSequenceList);
            // Records the source index of each non-primer sequence; the documents it returns
            // become the history sources of the combined list.
            DocumentCollector collector = DocumentCollector.create(settings);
            for (int i = 0; i < max; i++) {
                AnnotationExtraction annotationExtraction = annotationExtractors.get(i);
                innerProgress.beginSubtask();
                // Cancellation is checked once per extractor, before it runs, and aborts the whole
                // job.
                if(innerProgress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                // Primer extractions bypass the combined list: each runs its own execute, and only
                // its first output is kept, renamed from the annotation and the source name.
                if(annotationExtraction.isPrimerExtraction()) {
                    annotationExtraction.execute(innerProgress);
                    if(!annotationExtraction.outputDocuments.isEmpty()) {
                        AnnotatedPluginDocument primerDocument = annotationExtraction.outputDocuments.get(0);
                        // documentIndex -1 takes the name of the viewer's document; any other
                        // index takes the name of the sequence at that index.
                        String name = annotationExtraction.documentIndex == -1 ? annotationExtraction.sourceList.getViewer().getDocument().getName() : annotationExtraction.sourceList.getSequence(annotationExtraction.documentIndex).getName();
                        primerDocument.setName(AnnotationNameFormatter.format(annotationExtraction.annotation, ExtractType.extract, name));
                        documents.add(primerDocument);
                    }
                    continue;
                }

                // Non-primer extractors return one document for all intervals or one per interval,
                // and each is added to the single shared list.
                for (DefaultSequenceDocument doc : annotationExtraction.extractDocuments()) {
                    collector.collect(annotationExtraction.documentIndex);
                    combinedListBuilder.addSequence(doc);
                }
            }

            outerProgress.beginSubtask();
            // Second half of progress builds the list; a null result means nothing was added, so
            // history and output are skipped.
            AnnotatedPluginDocument extractedDoc = buildDocument(outerProgress, combinedListBuilder, options.getName());

            if (extractedDoc != null) {
                addHistory(collector.getDocuments(), extractedDoc, extractType);
                documents.add(extractedDoc);
            }

            // The dialog appears only outside tests, after a run that wasn't cancelled and
            // produced neither primers nor a list.
            if (!TestGeneious.isRunningTest() && documents.isEmpty() && !progress.isCanceled()) {
                Dialogs.showMessageDialog("No documents were extracted because these annotations cover only gaps", "No Documents Extracted");
            }
        }

        @Override
        public List<AnnotatedPluginDocument> getDocuments() {
            return documents;
        }

        /**
         * No point ligation for the combined job; its results are carried by getDocuments, while
         * getOutputDocuments stays empty.
         */
        @Override
        public com.nordedex.plugins.pointligation.PointLigation getExtractor() {
            return null;
        }

        @Override
        public List<AnnotatedPluginDocument> getOutputDocuments() {
            return Collections.emptyList();
        }
    }

    /**
     * Builds the added sequences into at most one document, as asserted below; only a
     * sequence-list result takes the given name, and any other result keeps the name the builder
     * gave it. Returns null when the builder produced nothing.
     */
    protected static AnnotatedPluginDocument buildDocument(CompositeProgressListener outerProgress, SequenceListBuilder combinedListBuilder, String name) throws DocumentOperationException {
        List<AnnotatedPluginDocument> docs = combinedListBuilder.build(false, "extracted annotations", SequenceListBuilder.BuildOptions.getDefault(), null, outerProgress, "");
        assert docs.size() <= 1;
        if (docs.size() == 1) {
            AnnotatedPluginDocument doc = docs.get(0);
            if(DocumentType.isSequenceList(doc)) {
                doc.setName(name);
            }
            return doc;
        }
        return null;
    }

    /**
     * Extracts without creating output documents, for CombinedExtraction. ConcatenateEach yields
     * one document spanning every interval. Other methods yield one per interval, named with "
     * interval N" when there are several. Intervals whose extraction is empty come back from
     * extractInterval as null and are added to the NullIgnoringList.
     */
    List<DefaultSequenceDocument> extractDocuments() throws DocumentOperationException {
        List<SequenceAnnotationInterval> intervals = settings.transformForDocument(annotation.getIntervals(), loadDocument(documentIndex));
        if (extractionOptions.getConcatenationMethod() == ExtractionOptions.ConcatenationMethod.ConcatenateEach) {
            DefaultSequenceDocument document = extractInterval(isPrimerExtraction, extractionOptions, annotation, parentComponent, extractionOptions.getName(), intervals, loadDocument(documentIndex));
            return Collections.singletonList(document);
        } else {
            List<DefaultSequenceDocument> documents = new NullIgnoringList<DefaultSequenceDocument>();
            for (int i = 0; i < intervals.size(); i++) {
                String name = intervalName(extractionOptions.getName(), intervals, i);
                DefaultSequenceDocument doc = extractInterval(isPrimerExtraction, extractionOptions, annotation, parentComponent, name, Collections.singletonList(intervals.get(i)), loadDocument(documentIndex));
                documents.add(doc);
            }
            return documents;
        }
    }

    /**
     * True only for a primer annotation under plain extraction, or under reverseComplement when
     * its first interval runs rightToLeft. A primer whose first interval runs leftToRight under
     * reverseComplement, or any primer under translate, gives false.
     */
    private boolean isPrimerExtraction() {
        return ExtractionFromPrimerAnnotation.isPrimerAnnotation(annotation)
                && (
                    extractType == ExtractType.extract
                    ||
                    (
                            extractType == ExtractType.reverseComplement
                            &&
                            ((SequenceAnnotationInterval)annotation.getIntervals().get(0)).getDirection() == SequenceAnnotationInterval.Direction.rightToLeft
                    )
        );
    }

    AnnotationExtraction(boolean isPrimerExtraction, int documentIndex, SequenceAnnotation annotation, ExtractionOptions options,
                         SequenceSourceBase settings, ExtractType extractType, Component parentComponent, IntervalTransform intervalTransform,
                         boolean reverseRegion, ExtractedNameGenerator nameGenerator, boolean suppressWarning, boolean truncateEnds) {
        
        // The first and sixth base arguments are null; the interval transform comes from
        // createIntervalAdjuster.
        super(null, extractType, options, settings, parentComponent, createIntervalAdjuster(options, intervalTransform, reverseRegion, suppressWarning), null, nameGenerator);
        // extractionOptions comes from the base class, so this check must follow super; the
        // branches in execute and extractDocuments handle only ConcatenateEach and per-interval
        // extraction.
        if(extractionOptions.getConcatenationMethod() == ExtractionOptions.ConcatenationMethod.ConcatenateAll) {
            throw new IllegalStateException("Cannot concatenate all when treating as annotation extraction");
        }
        this.isPrimerExtraction = isPrimerExtraction;
        this.documentIndex = documentIndex;
        this.annotation = annotation;
        this.suppressWarning = suppressWarning;
        this.truncateEnds = truncateEnds;
    }
    
    /**
     * A suppressed-warning translation gets an adjuster that neither reverses nor delegates and
     * keeps the stitched order. Otherwise, intervals are reversed when the options ask for any
     * reverse complement. The caller's transform handles single-direction lists, and reverseRegion
     * decides whether the stitched order is kept.
     */
    private static DirectionAdjuster createIntervalAdjuster(ExtractionOptions options, IntervalTransform intervalTransform, boolean reverseRegion, boolean suppressWarning) {
        if(suppressWarning && options.getExtractType() == ExtractType.translate) {
            return new DirectionAdjuster(false, null, true);
        }

        ExtractionOptions.ReverseComplement reverseComplement = options.getReverseComplement();
        return new DirectionAdjuster(reverseComplement != ExtractionOptions.ReverseComplement.None, intervalTransform, reverseRegion);
    }

    /**
     * Returns the source unchanged when the annotation is already on it, either directly or on one
     * of its tracks; otherwise returns an editable copy carrying the annotation, so the source
     * itself gains nothing.
     */
    private SequenceDocument ensureAnnotated(final SequenceDocument original, final SequenceAnnotation annotation) {
        if(original.getSequenceAnnotations().contains(annotation)) {
            return original;
        }
        SequenceTrack.Manager manager = SequenceTrack.getTrackManager(original);
        if(manager != null) {
            for (SequenceTrack track : manager.getTracks()) {
                // The type count is checked first, so tracks without this annotation type are
                // skipped before their annotations are fetched.
                if (track.getSequenceAnnotationTypeCount(annotation.getType()) > 0 && track.getSequenceAnnotations(ProgressListener.EMPTY).contains(annotation)) {
                    return original;
                }
            }
        }

        DefaultSequenceDocument copy = SequenceUtilities.createSequenceCopyEditable(original);
        copy.addSequenceAnnotation(annotation);
        return copy;
    }

    /**
     * @param progress Used to indicate progress of the sequence extraction and report if canceled
     * @throws DocumentOperationException if an error occurs
     */
    @Override
    public void execute(ProgressListener progress) throws DocumentOperationException {
        String name = extractionOptions.getName();

        // The same transformed intervals drive both branches and the point ligation at the end.
        List<SequenceAnnotationInterval> intervals = settings.transformForDocument(annotation.getIntervals(), loadDocument(documentIndex));
        SequenceDocument document = loadDocument(documentIndex);

        outputDocuments = new NullIgnoringList<AnnotatedPluginDocument>();
        AnnotatedPluginDocument outputDocument;
        boolean lastIsOligo = false;
        boolean isWholeSequence;

        // ConcatenateEach gives one output document covering every interval, and canUsePairedReads
        // alone decides whether it counts as whole-sequence.
        if (extractionOptions.getConcatenationMethod() == ExtractionOptions.ConcatenationMethod.ConcatenateEach) {
            isWholeSequence = canUsePairedReads(document, intervals);

            if(!isWholeSequence) {
                //if document does not contain the annotation then we add it.
                document = ensureAnnotated(document, annotation);
            }

            outputDocument = extractNamed(name, intervals, document, progress);
            outputDocuments.add(outputDocument);
        } else {
            // Per-interval extraction can count as whole-sequence only with exactly one interval,
            // so two or more intervals never reach setPointLigation.
            isWholeSequence = intervals.size() == 1 && canUsePairedReads(document, intervals);

            if(!isWholeSequence) {
                //if document does not contain the annotation then we add it.
                document = ensureAnnotated(document, annotation);
            }

            SequenceListBuilder combinedListBuilder = new SequenceListBuilder(SequenceListBuilder.CreateSequenceListAction.CreateSequenceList);
            // One subtask per interval plus a final one for building the list; for example, 3
            // intervals give 4 subtasks.
            CompositeProgressListener outerProgress = new CompositeProgressListener(progress, intervals.size() + 1);
            lastIsOligo = false;
            for (int i = 0; i < intervals.size(); i++) {
                outerProgress.beginSubtask();
                SequenceAnnotationInterval interval = intervals.get(i);
                String intervalName = intervalName(name, intervals, i);
                DefaultSequenceDocument doc = extractInterval(isPrimerExtraction, extractionOptions, annotation, parentComponent, intervalName, Collections.singletonList(interval), document);
                // Oligo results become separate outputs with primer notes, and other non-null
                // results are merged into one list. lastIsOligo ends up describing only the final
                // interval, which is the value setPointLigation receives.
                lastIsOligo = doc instanceof OligoSequenceDocument;
                if(lastIsOligo) {
                    OligoUtilities.prepareOligo((OligoSequenceDocument)doc);
                    outputDocuments.add(extractWithNotes(outerProgress, doc));
                }
                else if(doc != null) {
                    combinedListBuilder.addSequence(doc);
                }
            }
            outerProgress.beginSubtask();

            outputDocument = buildDocument(outerProgress, combinedListBuilder, name);

            if (outputDocument != null) {
                // The list's history names the single source document as its parent.
                addHistory(Collections.singletonList(sourceList.getAnnotatedDocument(documentIndex)), outputDocument, extractType);
                outputDocuments.add(outputDocument);
            }
        }

        if (isWholeSequence) {
            setPointLigation(intervals, SequenceUtilities.getAlphabet(document), lastIsOligo);
        }

        // The dialog is skipped in tests, when warnings are suppressed, and for primer_bind and
        // primer_bind_reverse annotations. Alignments report gap-only coverage; other documents
        // report an annotation outside the sequence bounds.
        if (!TestGeneious.isRunningTest() && outputDocuments.isEmpty() && !suppressWarning) {
            if(annotation.getType().equals("primer_bind") || annotation.getType().equals("primer_bind_reverse")) {
                return;
            }
            String message = DocumentType.isAlignment(sourceList.getAnnotatedDocument(documentIndex)) ? "No documents were extracted because this annotation covers only gaps" : "No documents were extracted because this annotation falls outside the bounds of the sequence.";
            Dialogs.showMessageDialog(message, "No Documents Extracted");
        }
    }

    /**
     * Appends a 1-based interval number only when there are several intervals: "Gene" with 3
     * intervals and i = 0 gives "Gene interval 1", and with 1 interval stays "Gene".
     */
    private String intervalName(String name, List<SequenceAnnotationInterval> intervals, int i) {
        name += intervals.size() == 1 ? "" : " interval " + (i + 1);
        return name;
    }

    @Override
    protected com.nordedex.plugins.pointligation.PointLigation createPointLigation(int outputIndex, URN urn, List<SequenceAnnotationInterval> intervals, SequenceDocument.Alphabet alphabet, boolean toAllOutputs) throws DocumentOperationException {
        if (toAllOutputs) {
            return new com.nordedex.plugins.pointligation.AllOutputsAnnotationPointLigation(
                            urn,
                            annotation,
                            !settings.transformForDocument(intervals, loadDocument(documentIndex)).equals(annotation.getIntervals()),
                            truncateEnds
                    );
        }
        else if(extractType.equals(ExtractType.translate)) {
            TranslationOptions.FrameOptionValue frameOption = extractionOptions.getFrameOption();
            return new com.nordedex.plugins.pointligation.TranslatedPointLigation(
                            urn,
                            annotation,
                            frameOption.isForward() == (annotation.getIntervals().get(0).getDirection() == SequenceAnnotationInterval.Direction.leftToRight),
                            extractionOptions.getGeneticCode(),
                            frameOption.isForward(), extractionOptions.isReversed()
                            , truncateEnds
                    );
        }
        else {
            return new com.nordedex.plugins.pointligation.AnnotationPointLigation(
                            urn,
                            annotation,
                            !settings.transformForDocument(intervals, loadDocument(documentIndex)).equals(annotation.getIntervals()),
                            truncateEnds
                    );
        }
    }

    /**
     * Returns null when the intervals yield an empty sequence, and execute adds that null to its
     * output list; otherwise the result is wrapped as an output document.
     */
    private AnnotatedPluginDocument extractNamed(String name, List<SequenceAnnotationInterval> intervals, SequenceDocument document, ProgressListener progress) throws DocumentOperationException {
        DefaultSequenceDocument doc = extractInterval(this.isPrimerExtraction, extractionOptions, annotation, parentComponent, name, intervals, document);

        if(doc == null) {
            return null;
        }

        return extractWithNotes(progress, doc);
    }

    /**
     * Creates the output document with the source document as its only parent. Oligo results also
     * get a fresh primerInfo note when getNoteType finds that type, and saveNotes stores it on the
     * output.
     */
    private AnnotatedPluginDocument extractWithNotes(ProgressListener progress, SequenceDocument doc) throws DocumentOperationException {
        AnnotatedPluginDocument outputDocument = extractDocument(doc, progress, Collections.singletonList(sourceList.getAnnotatedDocument(documentIndex)));

        if(doc instanceof OligoSequenceDocument) {
            DocumentNoteType infoType = DocumentNoteUtilities.getNoteType("primerInfo");
            if(infoType != null) {
                AnnotatedPluginDocument.DocumentNotes notes = outputDocument.getDocumentNotes(true);

                notes.setNote(infoType.createDocumentNote());

                notes.saveNotes();
            }
        }
        return outputDocument;
    }

    /**
     * Shared by execute and extractDocuments. Extracts with annotation truncation on, returns null
     * for a zero-length result, and otherwise passes the result and the annotation through
     * ExtractionFromPrimerAnnotation. For primer extractions, the annotation is first adjusted for
     * gap removal against the source document.
     */
    static DefaultSequenceDocument extractInterval(boolean isPrimerExtraction, ExtractionOptions options, SequenceAnnotation annotationToExtract, Component parentComponent, String name, List<SequenceAnnotationInterval> intervals, SequenceDocument document) throws DocumentOperationException {
        DefaultSequenceDocument doc = extractIntervals(document, options, name, intervals, true);
        if(doc.getSequenceLength() == 0) {
            return null;
        }
        return new ExtractionFromPrimerAnnotation().extract(doc, isPrimerExtraction ? adjustForGapRemoval(document, annotationToExtract) : annotationToExtract, parentComponent);
    }

    private static SequenceAnnotation adjustForGapRemoval(SequenceDocument document, SequenceAnnotation annotationToExtract) {
        return (SequenceAnnotation) SequenceExtractionUtilities.adjustAnnotationsForGapRemoval(document, Collections.singletonList(annotationToExtract)).get(0);
    }

    /**
     * Truncating annotations where necessary is set after the options are built, on only for
     * NoConcatenation; failures surface as exceptions from extractIntervalsOrThrow.
     */
    protected static DefaultSequenceDocument extractIntervals(SequenceDocument toExtractFrom, ExtractionOptions extractionOptions, String name, List<SequenceAnnotationInterval> intervals, boolean truncateAnnotations) throws DocumentOperationException {
        SequenceExtractionUtilities.ExtractionOptions options = extractionOptions.buildExtractionOptions(extractionOptions, name, intervals, truncateAnnotations);
        options.setTruncateAnnotationsIfNecessary(extractionOptions.getConcatenationMethod() == ExtractionOptions.ConcatenationMethod.NoConcatenation);
        return SequenceExtractionUtilities.extractIntervalsOrThrow(toExtractFrom, options);
    }

    /**
     * Orders and orients intervals for extraction, optionally flipping every interval's direction
     * and delegating to another transform when all intervals share one direction.
     */
    private static class DirectionAdjuster extends IntervalTransform {

        /**
         * Flips interval directions in mixed lists and selects descending order in
         * applyCircularRule.
         */
        private final boolean reverse;
        /**
         * Transform used when all intervals share one direction; when null, transform returns its
         * input unchanged.
         */
        private final IntervalTransform delegate;
        /**
         * When true, applyCircularRule returns the stitched intervals in their existing order.
         */
        private final boolean keepOriginal;

        DirectionAdjuster(boolean reverse, IntervalTransform delegate, boolean keepOriginal) {
            this.reverse = reverse;
            this.delegate = delegate;
            this.keepOriginal = keepOriginal;
        }

        @Override
        protected List<SequenceAnnotationInterval> applyCircularRule(List<SequenceAnnotationInterval> stitched, int length) {
            if(keepOriginal) {
                return stitched;
            }

            // Only the first two minimum indexes decide order: with reverse true the list ends
            // descending, with false ascending. For example, [10-20, 40-50] becomes [40-50, 10-20]
            // under reverse and stays as is otherwise. A single interval under reverse yields an
            // equal copy.
            if(reverse == (stitched.size() < 2 || stitched.get(0).getMinimumIndex() < stitched.get(1).getMinimumIndex())) {
                List<SequenceAnnotationInterval> copy = new ArrayList<SequenceAnnotationInterval>(stitched);
                Collections.reverse(copy);
                return copy;
            }

            return stitched;
        }

        @Override
        List<SequenceAnnotationInterval> transform(List<SequenceAnnotationInterval> intervals) {
            if(delegate == null) {
                return intervals;
            }
            if(allSameDirection(intervals)) {
                return delegate.transform(intervals);
            }
            else {
                List<SequenceAnnotationInterval> modified = new ArrayList<SequenceAnnotationInterval>();
                for (SequenceAnnotationInterval interval : intervals) {
                    SequenceAnnotationInterval.Direction direction = getNormalizedDirection(interval);
                    if(reverse) {
                        direction = direction == SequenceAnnotationInterval.Direction.rightToLeft ? SequenceAnnotationInterval.Direction.leftToRight : SequenceAnnotationInterval.Direction.rightToLeft;
                    }
                    modified.add(new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex(), direction, interval.isTruncatedAtMinimumIndex(), interval.isTruncatedAtMaximumIndex()));
                }
                return modified;
            }
        }

        /**
         * Any direction other than rightToLeft counts as leftToRight.
         */
        private static SequenceAnnotationInterval.Direction getNormalizedDirection(SequenceAnnotationInterval interval) {
            SequenceAnnotationInterval.Direction direction = interval.getDirection();
            if(direction != SequenceAnnotationInterval.Direction.rightToLeft) {
                direction = SequenceAnnotationInterval.Direction.leftToRight;
            }
            return direction;
        }

        /**
         * True for empty and single-interval lists; returns false at the first interval whose
         * normalized direction differs from the first one's.
         */
        private static boolean allSameDirection(List<SequenceAnnotationInterval> intervals) {
            SequenceAnnotationInterval.Direction direction = null;
            for (SequenceAnnotationInterval interval : intervals) {
                SequenceAnnotationInterval.Direction intervalDirection = getNormalizedDirection(interval);
                if (direction == null) {
                    direction = intervalDirection;
                } else if (direction != intervalDirection) {
                    return false;
                }
            }
            return true;
        }
    }
}
