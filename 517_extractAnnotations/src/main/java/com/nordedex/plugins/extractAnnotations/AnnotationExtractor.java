/*
 * Builds extracted sequence documents from one source document, with the static factory choosing
 * one of three subclasses that differ only in how annotations touching the extracted intervals are
 * carried over. All three subclasses go through the shared extract method, which fills one reused
 * options object and hands it, with the source document, to the library's extraction utility. The
 * matchers call extractWithAnnotations for interval output and getResiduesWithoutGaps for
 * whole-sequence output, and use the name and length getters to build labels and intervals.
 * adjustForGaps moves an annotation onto gap-free coordinates only when the extractor was created
 * with gapsRemoved set.
 */
package com.nordedex.plugins.extractAnnotations;

import com.nordedex.geneious.common.H;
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
 * Generates the extracted documents for a sequence, using the chosen handling of annotations that intersect the
 * extracted intervals.
 */
abstract class AnnotationExtractor {
    /**
     * One options object lives as long as the extractor and is rewritten by every extract call, so
     * each setting extract depends on has to be set there on every call rather than assumed from
     * an earlier one.
     */
    private final SequenceExtractionUtilities.ExtractionOptions extractionOptions;
    private final SequenceDocument document;
    /**
     * Read only by adjustForGaps, to decide whether annotations need moving to gap-free
     * coordinates.
     */
    private final boolean gapsRemoved;

    // returns an AnnotationExtractor responsible for extracting the correct SequenceDocument with correct intervals
    // and annotations for the given set of parameters
    static AnnotationExtractor create(SequenceDocument document, boolean gapsRemoved, Options.OptionValue intersectingOption) {
        // the matched annotations are passed on as potential annotations to extract
        if(intersectingOption.equals(ExtractAnnotationsOptions.IntersectingOptions.excludeValue())) {
            return new PotentialExtractor(document, gapsRemoved);
        }
        // annotations intersecting the extracted intervals are included
        if(intersectingOption.equals(ExtractAnnotationsOptions.IntersectingOptions.includeValue())) {
            return new IntersectingExtractor(document, gapsRemoved);
        }
        // intersecting annotations are not included
        return new ExactExtractor(document, gapsRemoved);
    }
    
    public AnnotationExtractor(SequenceDocument document, boolean gapsRemoved) {
        this.document = document;
        this.gapsRemoved = gapsRemoved;

        // Starts with an empty interval list; the real intervals are supplied per call in extract.
        extractionOptions = new SequenceExtractionUtilities.ExtractionOptions(Collections.<SequenceAnnotationInterval>emptyList());
    }

    // extracts the given intervals into a new document with the given name
    protected SequenceDocument extract(List<SequenceAnnotationInterval> intervals,
                                       String name,
                                       @Nullable List<SequenceAnnotation> potentialAnnotations,
                                       boolean includeIntersecting,
                                       ProgressListener progessListener) throws DocumentOperationException {
        extractionOptions.setIntervals(intervals);
        // Forcing a default sequence document is what lets the cast after extraction hold.
        extractionOptions.setMustGenerateDefaultSequenceDocument(true);
        extractionOptions.setResiduesOnly(false);
        extractionOptions.setOverrideName(name);
        extractionOptions.setIncludeIntersectingAnnotations(includeIntersecting);
        extractionOptions.setProgressListener(progessListener);
        // A null list stays null, so no candidates are given; otherwise the list is copied into an
        // insertion-ordered set, which drops duplicate annotations but keeps their order.
        extractionOptions.setPotentialAnnotationsToExtract(potentialAnnotations == null ? null : new LinkedHashSet<SequenceAnnotation>(potentialAnnotations));

        DefaultSequenceDocument doc = (DefaultSequenceDocument)SequenceExtractionUtilities.extractOrThrow(document, extractionOptions);
        // Cancellation is checked after the utility returns and is turned into a Canceled
        // exception, so callers never receive a document from a cancelled run.
        if(progessListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        return doc;
    }

    String getName() {
        return document.getName();
    }

    /**
     * Used for whole-sequence output: gaps are removed from the full source document, not from any
     * interval selection.
     */
    SequenceDocument getResiduesWithoutGaps() {
        SequenceDocument ret = SequenceExtractionUtilities.removeGaps(document, false);
        if(!(ret instanceof ImmutableSequence) && !com.nordedex.geneious.common.privateapi.p.a(document)) {
            ret = H.a(ret);
        }
        return ret;
    }

    int getLength() {
        return document.getSequenceLength();
    }

    /**
     * Null for linear sequences; for circular ones the full length, which the matchers pass to
     * intervalsFor when an annotation's intervals are rebuilt.
     */
    @Nullable
    Integer getCircularLength() {
        if(document.isCircular()) {
            return getLength();
        }
        return null;
    }

    // extracts the given intervals of the given annotations into a new document with the given name
    protected abstract SequenceDocument extractWithAnnotations(List<SequenceAnnotation> annotations,
                                                               List<SequenceAnnotationInterval> intervals,
                                                               String name,
                                                               ProgressListener progressListener) throws DocumentOperationException;

    /**
     * Returns the annotation untouched when gaps were kept; otherwise wraps it in a one-element
     * list for the utility and returns the single adjusted result.
     */
    SequenceAnnotation adjustForGaps(SequenceAnnotation sequenceAnnotation) {
        if(!gapsRemoved) {
            return sequenceAnnotation;
        }
        return SequenceExtractionUtilities.adjustAnnotationsForGapRemoval(document, Collections.singletonList(sequenceAnnotation)).get(0);
    }

    /**
     * Ignores the annotation list and switches on the inclusion of annotations that intersect the
     * intervals.
     */
    static class IntersectingExtractor extends AnnotationExtractor {
        public IntersectingExtractor(SequenceDocument document, boolean gapsRemoved) {
            super(document, gapsRemoved);
        }

        @Override
        protected SequenceDocument extractWithAnnotations(List<SequenceAnnotation> annotations, List<SequenceAnnotationInterval> intervals, String name, ProgressListener progressListener) throws DocumentOperationException {
            return extract(intervals, name, null, true, progressListener);
        }
    }

    /**
     * Like IntersectingExtractor, but also hands the matched annotations to extraction as the
     * potential annotations to extract.
     */
    static class PotentialExtractor extends AnnotationExtractor {
        public PotentialExtractor(SequenceDocument document, boolean gapsRemoved) {
            super(document, gapsRemoved);
        }

        @Override
        protected SequenceDocument extractWithAnnotations(List<SequenceAnnotation> annotations, List<SequenceAnnotationInterval> intervals, String name, ProgressListener progressListener) throws DocumentOperationException {
            return extract(intervals, name, annotations, true, progressListener);
        }
    }

    /**
     * Switches intersecting inclusion off and gives no candidate list; the annotation list is
     * ignored.
     */
    static class ExactExtractor extends AnnotationExtractor {
        public ExactExtractor(SequenceDocument document, boolean gapsRemoved) {
            super(document, gapsRemoved);
        }

        @Override
        protected SequenceDocument extractWithAnnotations(List<SequenceAnnotation> annotations, List<SequenceAnnotationInterval> intervals, String name, ProgressListener progressListener) throws DocumentOperationException {
            return extract(intervals, name, null, false, progressListener);
        }
    }

    /**
     * Pairs a document with an annotation list; the fields are final, but the list is stored as
     * given, not copied.
     */
    public static class AnnotatedDocument {
        public final SequenceDocument document;
        public final List<SequenceAnnotation> annotations;

        public AnnotatedDocument(SequenceDocument document, List<SequenceAnnotation> annotations) {
            this.document = document;
            this.annotations = annotations;
        }
    }
}
