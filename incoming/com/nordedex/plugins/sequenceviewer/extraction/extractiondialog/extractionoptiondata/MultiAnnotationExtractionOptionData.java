/*
 * Merges the extraction data of several selected annotations into one answer for the dialog. The
 * constructor copies the annotations into a list, and getExtraction later pairs one entry with the
 * dialog's choices to build that annotation's own options. Answers that depend on every annotation
 * (selection type, single sequence, primer based, gapped, sequence count) loop over the list.
 * Target, reverse complement, frame and output name come from the first entry. Several answers are
 * fixed constants.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata;

import com.nordedex.geneious.common.TranslationOptions;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.IntervalUtils;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.frame.CodonFrame;

import java.util.ArrayList;
import java.util.List;

/**
 * What to extract when several annotations are selected: one extraction per annotation. Settings
 * shared by all of them are those of the first.
 */
public class MultiAnnotationExtractionOptionData extends ExtractionOptionData {
    private final List<AnnotationExtractionOptionData> annotations;

    public MultiAnnotationExtractionOptionData(SequenceViewerManager manager, ExtractType extractType, WritableDatabaseService resultService,
                                               List<AnnotationExtractionOptionData> annotations) {
        super(manager, extractType, resultService);
        // The copy means later changes to the caller's list do not change which annotations are
        // extracted.
        this.annotations = new ArrayList<AnnotationExtractionOptionData>(annotations);
    }

    /** @return the options for extracting annotation i with the choices made in the dialog */
    public MultipleAnnotationExtractionOptions getExtraction(int i, ExtractionOptions dialogChoices) {
        // i counts in the order the list was given; an index outside the list throws
        // IndexOutOfBoundsException.
        return new MultipleAnnotationExtractionOptions(dialogChoices, annotations.get(i), getType());
    }

    private AnnotationExtractionOptionData first() {
        // Needs at least one annotation: on an empty list get(0) throws, and so does every getter
        // that delegates here.
        return annotations.get(0);
    }

    @Override
    public AnnotationOrRegionSelectionType getSelectionType() {
        // The primer check comes first, so an all-primer selection reports MultiPrimerAnnotations
        // even when some annotations have several intervals.
        if (isPrimerBased()) {
            return AnnotationOrRegionSelectionType.MultiPrimerAnnotations;
        }
        for (AnnotationExtractionOptionData annotation : annotations) {
            // One annotation with several intervals is enough to make the whole selection
            // multi-interval.
            if (annotation.hasIntervals() && annotation.getSelectionType() == AnnotationOrRegionSelectionType.MultiIntervalSingleAnnotation) {
                return AnnotationOrRegionSelectionType.MultiIntervalMultiAnnotations;
            }
        }
        // Reached only when no annotation has several intervals; the result then splits on whether
        // all of them lie on one sequence.
        return isSingleSequence() ? AnnotationOrRegionSelectionType.SingleIntervalMultiAnnotationsSingleSequence
                : AnnotationOrRegionSelectionType.SingleIntervalMultiAnnotationsMultiSequence;
    }

    @Override
    public boolean isSingleSequence() {
        // Every annotation must be on a single sequence; an empty list counts as single.
        for (AnnotationExtractionOptionData annotation : annotations) {
            if (!annotation.isSingleSequence()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ExtractionTarget getOptionsSelection() {
        return first().getOptionsSelection();
    }

    @Override
    public ExtractionOptions.ReverseComplement getReverseComplement() {
        return first().getReverseComplement();
    }

    @Override
    public TranslationOptions.FrameOptionValue getFrameOption() {
        return first().getFrameOption();
    }

    @Override
    public String getLabel() {
        // For example, three annotations give "3 annotations".
        return annotations.size() + " annotations";
    }

    @Override
    public boolean hasIntervals() {
        return true;
    }

    @Override
    public boolean isPrimerBased() {
        // True only when every annotation is primer based; an empty list gives true.
        for (AnnotationExtractionOptionData annotation : annotations) {
            if (!annotation.isPrimerBased()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isAnnotationBased() {
        return true;
    }

    @Override
    public boolean isCircularRegion() {
        return false;
    }

    @Override
    public int getSequenceCount() {
        int count = 0;
        for (AnnotationExtractionOptionData annotation : annotations) {
            // Sums per annotation, so annotations on 2 and 3 sequences give 5, even if they share
            // a sequence.
            count += annotation.getSequenceCount();
        }
        return count;
    }

    @Override
    public String getDescription(IntervalUtils.DescriptionKind kind) {
        // kind is ignored, so the dialog and the batch chooser show the same text.
        return annotations.size() + " selected annotations";
    }

    @Override
    public String getOutputName(boolean fullName) {
        return first().getOutputName(fullName);
    }

    @Override
    public boolean hasAnnotations() {
        return true;
    }

    @Override
    public boolean isPartial() {
        return false;
    }

    @Override
    public boolean isGapped() {
        for (AnnotationExtractionOptionData annotation : annotations) {
            // A single gapped annotation makes the whole selection gapped.
            if (annotation.isGapped()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public CodonFrame getFrame() {
        return first().getFrame();
    }
}
