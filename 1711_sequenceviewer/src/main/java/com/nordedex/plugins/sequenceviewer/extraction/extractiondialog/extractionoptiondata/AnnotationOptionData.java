/*
 * Describes one extraction taken from a single annotation on one sequence. It wraps that
 * annotation together with a reverse-complement choice made before construction. Interval counts,
 * the frame, the genetic code, the source name and the extraction regions are all derived from the
 * wrapped annotation. Several answers are fixed: it is always annotation-based and a region
 * selection, never alignment-based or region-based, and never offers an alignment choice. It
 * creates its namer last, after the other fields are set.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata;

import com.nordedex.geneious.common.TranslationOptions;
import com.nordedex.geneious.plugins.ExtractionFromPrimerAnnotation;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtils;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.translate.ExtractionRegions;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.List;

import jebl.evolution.sequences.GeneticCode;

/**
 * (Immutable)
 */
class AnnotationOptionData extends ExtractionOptionData {
    private final SequenceAnnotationWrapper annotationWrapper;
    private final AnnotationNamer namer;
    private final ExtractionOptions.ReverseComplement reverseComplement;

    public AnnotationOptionData(SequenceViewerContext manager, SequenceAnnotationWrapper annotationWrapper, ExtractType extractType, WritableDatabaseService resultService, ExtractionOptions.ReverseComplement reverseComplement) throws DocumentOperationException {
        super(manager, extractType, resultService);
        this.annotationWrapper = annotationWrapper;
        this.reverseComplement = reverseComplement;
        // Kept last because constructing the namer goes through the ExtractionNamer constructor,
        // which computes the extraction name at once from this object's fields.
        namer = new AnnotationNamer(this);
    }

    @Override
    public boolean isAnnotationBased() {
        return true;
    }

    /**
     * Swaps the requested direction when every interval runs right to left. A plain extract with
     * ReverseComplement.None becomes reverseComplement, and a reverseComplement request becomes
     * extract, which yields forward-reading output either way. A plain extract with another
     * reverse-complement value, or an annotation with any left-to-right interval, keeps the
     * requested type.
     */
    public ExtractType getEffectiveType() {
        ExtractType extractType = getExtractType();
        SequenceAnnotation sequenceAnnotation = getSequenceAnnotation();
        boolean isReverseComplementAdditionallyNeeded = ExtractionUtils.allRightToLeft(sequenceAnnotation.getIntervals());
        if(isReverseComplementAdditionallyNeeded) {
            if(extractType == ExtractType.extract && getReverseComplement() == ExtractionOptions.ReverseComplement.None) {
                return ExtractType.reverseComplement;
            }else if(extractType == ExtractType.reverseComplement) {
                return ExtractType.extract;
            }
        }
        return extractType;
    }

    boolean isPrimerAnnotation() {
        // Primer status matters in two places here: it forbids reverse-complementing, and it skips
        // the confirmation prompt when the data is created.
        return ExtractionFromPrimerAnnotation.isPrimerAnnotation(annotationWrapper.getSequenceAnnotation());
    }

    @Override
    public boolean isAnnotation() {
        return true;
    }

    @Override
    public AnnotationOrRegionSelectionType getSelectionType() {
        // One interval gives SingleIntervalSingleAnnotation; any other count, including zero,
        // gives MultiIntervalSingleAnnotation.
        return annotationWrapper.getNumberOfIntervals() == 1 ? AnnotationOrRegionSelectionType.SingleIntervalSingleAnnotation : AnnotationOrRegionSelectionType.MultiIntervalSingleAnnotation;
    }

    int getSequenceIndex() {
        return annotationWrapper.getSequenceIndex();
    }

    SequenceAnnotation getSequenceAnnotation() {
        return annotationWrapper.getSequenceAnnotation();
    }

    @Override
	public ExtractionNamer getNamer() {
        return namer;
    }

    @Override
	public ExtractionOptions.ReverseComplement getReverseComplement() {
        return reverseComplement;
    }

    @Override
	public boolean isRegionSelection() {
        return true;
    }

    @Override
    public boolean isReverseComplementAllowed() {
        // Reverse-complementing follows the base document checks, but is never allowed for a
        // primer annotation.
        return super.isReverseComplementAllowed() && !isPrimerAnnotation();
    }

    @Override
    public GeneticCode getGeneticCode() {
        GeneticCode code = SequenceExtractionUtilities.getGeneticCode(annotationWrapper.getSequenceAnnotation());
        // The annotation's own genetic code takes priority; without one, the viewer's translation
        // setting applies.
        return code == null ? super.getGeneticCode() : code;
    }

    @Override
    public TranslationOptions.FrameOptionValue getFrameOption() {
        int fo = annotationWrapper.getFrameIndex();
        // The list of frame values depends on direction: all right-to-left intervals select the
        // reverse set.
        List frameOptions = TranslationOptions.FrameOptionValue.getValues(ExtractionUtils.allRightToLeft(annotationWrapper.getIntervals()));
        // A frame index of -1 means no frame is set, so the first value is used; for example,
        // frame index 2 returns the third value of the list.
        return (TranslationOptions.FrameOptionValue)frameOptions.get(fo == -1 ? 0 : fo);
    }

    @Override
	public String getSourceType() {
        return "annotation";
    }

    @Override
	public boolean isSingleSource() {
        return true;
    }

    @Override
	public int getIntervalCount() {
        return annotationWrapper.getNumberOfIntervals();
    }

    @Override
	public String getSourceDocumentName(ExtractionUtils.DocumentLookup source) {
        // Looks up the document by the annotation's sequence index, so the name comes from the
        // sequence that carries the annotation.
        return source.getDocument(annotationWrapper.getSequenceIndex()).getName();
    }

    @Override
    public String getAlignmentName(boolean extension) {
        // Alignment names never apply here, since hasAlignmentChoice is false and callers that
        // check it never reach this.
        throw new UnsupportedOperationException("Can't extract alignments from an annotation!");
    }

    @Override
	public ExtractionRegions getExtractionRegions() {
        // Lists.transform gives a view that converts each annotation interval into a plain
        // Interval when it is read.
        List<Interval> annotationsAsIntervals = Lists.transform(annotationWrapper.getIntervals(), new Function<SequenceAnnotationInterval, Interval>() {
            @Override
            public Interval apply(SequenceAnnotationInterval sequenceAnnotationInterval) {
                return sequenceAnnotationInterval.asInterval();
            }
        });
        return ExtractionRegions.fromIntervals(getManager(), annotationsAsIntervals, annotationWrapper.getSequenceIndex());
    }

    @Override
	public boolean hasAlignmentChoice() {
        return false;
    }

    @Override
	public boolean hasSequenceSelection() {
        return false;
    }

    @Override
    public boolean isAlignmentBased() {
        return false;
    }

    @Override
    public boolean isRegionBased() {
        return false;
    }
}
