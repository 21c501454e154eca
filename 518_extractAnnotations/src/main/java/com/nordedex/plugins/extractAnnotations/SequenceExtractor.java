/*
 * Wraps one sequence document and extracts new documents from it for given intervals.
 * createExtractor picks a subclass from the intersecting-annotations option value, falling back to
 * NonIntersectingExtractor for any value other than exclude or include-all. The subclasses differ
 * only in which annotations and which include-intersecting flag they hand to extract. extract
 * reuses a single ExtractionOptions object, overwriting its settings on every call, so calls on
 * one extractor must run one at a time. Helpers also expose the name, length, circular length, a
 * gapless copy of the whole document and annotations adjusted for gap removal.
 */
package com.nordedex.plugins.extractAnnotations;

import com.nordedex.geneious.common.K;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

/**
 * Encapsulates a document and provides convenience methods for extraction.
 */
abstract class SequenceExtractor {

    /**
     * Created once per extractor and reconfigured by each extract call.
     */
    private final SequenceExtractionUtilities.ExtractionOptions extractionOptions;
    private final SequenceDocument document;
    /**
     * When true, adjustAnnotation maps annotations to coordinates after gap removal; when false it
     * returns them unchanged.
     */
    private final boolean gapsRemoved;


    static SequenceExtractor createExtractor(SequenceDocument document, boolean gapsRemoved, Options.OptionValue excludeIntersecting) {
        if (excludeIntersecting.equals(ExtractAnnotationsOptions.IntersectingOptions.createExcludeValue())) {
            return new AnnotatedExtractor(document, gapsRemoved);
        }
        if (excludeIntersecting.equals(ExtractAnnotationsOptions.IntersectingOptions.createIncludeAllValue())) {
            return new IntersectingExtractor(document, gapsRemoved);
        }
        return new NonIntersectingExtractor(document, gapsRemoved);
    }


    public SequenceExtractor(SequenceDocument document, boolean gapsRemoved) {
        this.document = document;
        this.gapsRemoved = gapsRemoved;
        this.extractionOptions = new SequenceExtractionUtilities.ExtractionOptions(Collections.emptyList());
    }

    /**
     * Extract a single document
     *
     * @param intervals to extract
     * @param name of the resulting document
     * @param availableAnnotationsToExtract can be null to include all annotations.
     * @throws DocumentOperationException
     */
    protected SequenceDocument extract(List<SequenceAnnotationInterval> intervals,
                                              String name, @Nullable List<SequenceAnnotation> availableAnnotationsToExtract,
                                              boolean includeIntersectingAnnotations,
                                              ProgressListener progressListener) throws DocumentOperationException {
        // Each setting is written on every call, so nothing from a previous extraction carries
        // over.
        extractionOptions.setIntervals(intervals);
        extractionOptions.setMustGenerateDefaultSequenceDocument(true);
        extractionOptions.setResiduesOnly(false);
        extractionOptions.setOverrideName(name);
        extractionOptions.setIncludeIntersectingAnnotations(includeIntersectingAnnotations);
        extractionOptions.setProgressListener(progressListener);
        // Null is passed through, meaning all annotations per the parameter doc; otherwise the
        // list becomes an insertion-ordered set, which drops duplicates.
        extractionOptions.setPotentialAnnotationsToExtract(availableAnnotationsToExtract == null ? null : new LinkedHashSet<SequenceAnnotation>(availableAnnotationsToExtract));
        // The cast relies on the must-generate-default-document setting made above.
        DefaultSequenceDocument extracted = (DefaultSequenceDocument) SequenceExtractionUtilities.extractOrThrow(document, extractionOptions);
        // A cancel during extraction surfaces as DocumentOperationException.Canceled rather than
        // as a returned document.
        if (progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        return extracted;
    }

    String getName() {
        return document.getName();
    }

    SequenceDocument getGaplessDocument() {
        SequenceDocument gapless = SequenceExtractionUtilities.removeGaps(document, false);

        // The gapless result is passed through K.a only when it is not an ImmutableSequence and
        // the privateapi check on the original document is false.
        if (!(gapless instanceof ImmutableSequence) && !com.nordedex.geneious.common.privateapi.p.a(document)) {
            gapless = K.a(gapless);
        }
        return gapless;
    }

    int getLength() {
        return document.getSequenceLength();
    }

    @Nullable
    Integer getCircularLength() {
        // Null for linear sequences; getIntervals receives this as its length.
        return document.isCircular() ? getLength() : null;
    }

    protected abstract SequenceDocument extractDocument(List<SequenceAnnotation> annotations, List<SequenceAnnotationInterval> intervals, String name, ProgressListener progressListener) throws DocumentOperationException;

    /**
     * Maps the annotation to gapless coordinates when gaps have been removed.
     * @param annotation that might contain gapped coordinates
     * @return the annotation, adjusted for gap removal if needed
     */
    SequenceAnnotation adjustAnnotation(SequenceAnnotation annotation) {
        if (!gapsRemoved) {
            return annotation;
        }
        // Wraps the annotation in a one-element list and takes the single adjusted entry back.
        return SequenceExtractionUtilities.adjustAnnotationsForGapRemoval(document, Collections.singletonList(annotation)).get(0);
    }

    static class IntersectingExtractor extends SequenceExtractor {


        public IntersectingExtractor(SequenceDocument document, boolean gapsRemoved) {
            super(document, gapsRemoved);
        }
        @Override
        protected SequenceDocument extractDocument(List<SequenceAnnotation> annotations, List<SequenceAnnotationInterval> intervals, String name, ProgressListener progressListener) throws DocumentOperationException {
            // Null offers all annotations, and intersecting ones are kept.
            return extract(intervals, name, null, true, progressListener);
        }
    }

    static class AnnotatedExtractor extends SequenceExtractor {
        public AnnotatedExtractor(SequenceDocument document, boolean gapsRemoved) {
            super(document, gapsRemoved);
        }
        @Override
        protected SequenceDocument extractDocument(List<SequenceAnnotation> annotations, List<SequenceAnnotationInterval> intervals, String name, ProgressListener progressListener) throws DocumentOperationException {
            // Only the annotations passed in are offered, with intersecting ones kept.
            return extract(intervals, name, annotations, true, progressListener);
        }
    }

    static class NonIntersectingExtractor extends SequenceExtractor {
        public NonIntersectingExtractor(SequenceDocument document, boolean gapsRemoved) {
            super(document, gapsRemoved);
        }
        @Override
        protected SequenceDocument extractDocument(List<SequenceAnnotation> annotations, List<SequenceAnnotationInterval> intervals, String name, ProgressListener progressListener) throws DocumentOperationException {
            // All annotations are offered, with the include-intersecting flag off.
            return extract(intervals, name, null, false, progressListener);
        }
    }

    /**
     * A document paired with a list of its annotations.
     */
    public static class AnnotatedDocument {
        /**
         * Plain holder; the list is stored as given.
         */
        public final SequenceDocument document;
        public final List<SequenceAnnotation> annotations;

        public AnnotatedDocument(SequenceDocument document, List<SequenceAnnotation> annotations) {
            this.document = document;
            this.annotations = annotations;
        }
    }
}
