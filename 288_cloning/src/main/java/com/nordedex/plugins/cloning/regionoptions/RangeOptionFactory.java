/*
 * Adds the base-range option to an Options panel and picks its starting value. The start comes
 * from the user's current selection if it is non-empty. Otherwise it comes from the first interval
 * of the first annotation, and if there are no annotations it is the whole sequence. The option's
 * bounds are always 1 to the sequence length. An interval end beyond that length is wrapped back
 * to the start, so the starting range can end before it begins.
 */
package com.nordedex.plugins.cloning.regionoptions;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.options.RangeOption;
import com.nordedex.options.IntRange;

import java.util.List;

/**
 * Creates the RangeOption, choosing its initial value from the selection or the annotations.
 */
class RangeOptionFactory {

    /**
     * Returns the added RangeOption with its value set to the chosen default; helpText is used as
     * the option's text.
     */
    static RangeOption createRangeOption(
            Options options, SequenceSelection selection, List<SequenceAnnotation> annotations,
            NucleotideSequenceDocument document, String helpText
    ) {
        // Starting value shown to the user, which may be narrower than the whole sequence.
        IntRange defaultValue = defaultRange(
                selection, annotations, document
        );
        // Allowed bounds of the option, always 1 to the sequence length.
        IntRange defaultRange = wholeSequenceRange(
                document
        );
        RangeOption rangeOption = (RangeOption) options.addCustomOption(
                new RangeOption(
                        "range", helpText, " to ", " (inclusive)",
                        defaultRange, defaultValue, true
                )
        );
        rangeOption.setValue(
                defaultValue
        );
        return rangeOption;
    }

    private static IntRange wholeSequenceRange(NucleotideSequenceDocument document) {
        return new IntRange(
                1, document.getSequenceLength()
        );
    }

    private static IntRange defaultRange(
            SequenceSelection selection, List<SequenceAnnotation> annotations,
            NucleotideSequenceDocument document
    ) {
        // A selection takes precedence over any annotation, but an empty first selection interval
        // falls through to the annotation or whole-sequence cases.
        if (!selection.getIntervals().isEmpty()) {
            SequenceAnnotationInterval interval = selectionInterval(
                    selection
            );
            if (interval != null) {
                return rangeForInterval(
                        interval, document
                );
            }
        }

        // Only the first annotation in the list is used for the default.
        if (annotations.isEmpty()) {
            return wholeSequenceRange(
                    document
            );
        }
        return rangeForInterval(
                annotationInterval(annotations), document
        );
    }

    /**
     * Returns null when the first selection interval is empty.
     */
    private static SequenceAnnotationInterval selectionInterval(SequenceSelection selection) {
        SequenceSelection.SelectionInterval interval = selection.getIntervals().get(0);
        // Adds one to the minimum residue and keeps the maximum as the end. Residues 4 and 9 give
        // interval 5..9; equal residues give min == max + 1, which means an empty selection.
        int min = interval.getMinResidue() + 1;
        int max = interval.getMaxResidue();
        if (min == max + 1) {
            return null;
        }
        return new SequenceAnnotationInterval(min, max);
    }

    private static SequenceAnnotationInterval annotationInterval(List<SequenceAnnotation> annotations) {
        // Requires the first annotation to have at least one interval.
        return annotations.get(0).getIntervals().get(0);
    }

    private static IntRange rangeForInterval(SequenceAnnotationInterval interval, NucleotideSequenceDocument doc) {
        return new IntRange(
                interval.getMinimumIndex(), clampEnd(
                interval, doc.getSequenceLength()
        )
        );
    }

    /**
     * An end past the sequence length wraps around to the start.
     */
    private static int clampEnd(SequenceAnnotationInterval interval, int length) {
        int end = interval.getMaximumIndex();
        // Sequence length 100 and interval end 105 give 5, so the range becomes start..5 with the
        // end before the start.
        return end > length ? (end - length) : end;
    }

}
