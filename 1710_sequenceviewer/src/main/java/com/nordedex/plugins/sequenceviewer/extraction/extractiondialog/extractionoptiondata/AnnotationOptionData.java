/*
 * Holds the option data for extracting one annotation; ExtractionOptionData.create builds it with
 * the reverse-complement choice already made. It reads interval count, sequence index, reading
 * frame and genetic code from the wrapped annotation, and gives fixed answers to the capability
 * queries the dialog asks. Its AnnotationNamer is created last in the constructor and computes the
 * name at once, so everything the name needs must already be set by then. getEffectiveExtractType
 * folds the annotation's direction into the requested type, and the namer uses that type to pick
 * the name's suffix.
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
import com.nordedex.plugins.sequenceviewer.extraction.SequenceExtractionUtils;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.readingframe.FrameOffsets;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.List;

import jebl.evolution.sequences.GeneticCode;

class AnnotationOptionData extends ExtractionOptionData {
    private final SequenceAnnotationWrapper wrapper;
    private final AnnotationNamer namer;
    /**
     * May be null, because create passes null for any extract type other than extract.
     */
    private final ExtractionOptions.ReverseComplement reverseComplement;

    public AnnotationOptionData(SequenceViewerContext manager, SequenceAnnotationWrapper wrapper, ExtractType extractType, WritableDatabaseService resultService, ExtractionOptions.ReverseComplement reverseComplement) throws DocumentOperationException {
        super(manager, extractType, resultService);
        this.wrapper = wrapper;
        this.reverseComplement = reverseComplement;
        // The namer's constructor calls generateName at once, which reads wrapper and
        // reverseComplement through getAnnotation, getSequenceIndex and getEffectiveExtractType,
        // so this assignment has to stay after both fields are set.
        this.namer = new AnnotationNamer(this);
    }

    @Override
    public boolean isRegionOfAnnotation() {
        return true;
    }


    /**
     * When all intervals run right to left, this swaps extract and reverseComplement so the type
     * describes the strand actually produced. A plain extract with no reverse complement chosen
     * counts as reverseComplement, and a reverseComplement request counts as extract. An extract
     * with SelectionExtracted, or any other type such as translate, comes back unchanged, as does
     * every type for forward or mixed annotations.
     */
    public ExtractType getEffectiveExtractType() {
        ExtractType type = getExtractType();
        if (SequenceExtractionUtils.allRightToLeft(getAnnotation().getIntervals())) {
            if (type == ExtractType.extract && getReverseComplement() == ExtractionOptions.ReverseComplement.None) {
                type = ExtractType.reverseComplement;
            } else if (type == ExtractType.reverseComplement) {
                type = ExtractType.extract;
            }
        }
        return type;
    }



    boolean isPrimerAnnotation() {
        return ExtractionFromPrimerAnnotation.isPrimerAnnotation(wrapper.getSequenceAnnotation());
    }

    @Override
    public boolean isAnnotationBased() {
        return true;
    }

    @Override
    public AnnotationOrRegionSelectionType getSelectionType() {
        if(wrapper.getNumberOfIntervals() == 1){
            return AnnotationOrRegionSelectionType.SingleIntervalSingleAnnotation;
        }
        return AnnotationOrRegionSelectionType.MultiIntervalSingleAnnotation;
    }

    int getSequenceIndex() {
        return wrapper.getSequenceIndex();
    }

    SequenceAnnotation getAnnotation(){
        return wrapper.getSequenceAnnotation();
    }

    @Override
    public AnnotationNamer getNamer() {
        return namer;
    }

    @Override
    public ExtractionOptions.ReverseComplement getReverseComplement() {
        return reverseComplement;
    }


    @Override
    public boolean isWholeSequence() {
        return true;
    }

    /**
     * Primer annotations cannot be extracted as a region, even when the document itself would
     * allow it.
     */
    @Override
    public boolean canExtractRegion() {
        return super.canExtractRegion() && !isPrimerAnnotation();
    }

    // annotation based
    @Override
    public GeneticCode getGeneticCode() {
        // This should come from the annotation, not preferences
        GeneticCode geneticCode = SequenceExtractionUtilities.getGeneticCode(wrapper.getSequenceAnnotation());

        // When the annotation yields no code, this falls back to the translation preference held
        // by the viewer context.
        return geneticCode == null ? super.getGeneticCode() : geneticCode;
    }

   @Override
    public TranslationOptions.FrameOptionValue getFrameOption() {
        // A reading frame of -1 maps to the first frame value, and the list of frame values itself
        // depends on whether all intervals run right to left.
        int firstInterval = wrapper.getReadingFrame();

        return TranslationOptions.FrameOptionValue.valuesFor(SequenceExtractionUtils.allRightToLeft(wrapper.getIntervals())).get(firstInterval == -1 ? 0 : firstInterval);
    }

    // annotation
    @Override
    public String getSourceLabel() {
        return "annotation";
    }

    // annotation
    @Override
    public boolean isSingleSource() {
        return true;
    }

    // annotation
    @Override
    public int getIntervalCount() {
        return wrapper.getNumberOfIntervals();
    }

    @Override
    public String getNameFrom(final SequenceExtractionUtils.DocumentLookup documentLookup) {
        // Returns the name of the document at the annotation's own sequence index, as resolved by
        // the given lookup.
        return documentLookup.getDocument(wrapper.getSequenceIndex()).getName();
    }

    // annotation
    @Override
    public String getAlignment(boolean forcePairwise) {
        throw new UnsupportedOperationException("Can't extract alignments from an annotation!");
    }


    // maybe annotation
    @Override
    public FrameOffsets getFrameOffsets() {
        // Lists.transform gives a lazy view, so each annotation interval is converted as
        // FrameOffsets reads it instead of being copied into a new list first.
        List<Interval> intervals = Lists.transform(wrapper.getIntervals(), new Function<SequenceAnnotationInterval, Interval>() {
            @Override
            public Interval apply(SequenceAnnotationInterval sequenceAnnotationInterval) {
                return sequenceAnnotationInterval.asInterval();
            }
        });

        return FrameOffsets.forIntervals(getManager(), intervals, wrapper.getSequenceIndex());

    }

    // annotation
    @Override
    public boolean isSplittable() {
        return false;
    }

    // annotation
    @Override
    public boolean isMultiSequence() {
        return false;
    }
    // annotation
    @Override
    public boolean isMultiInterval() {
        return false;
    }

    @Override
    public boolean isReadOnlyTarget() {
        return false;
    }


}
