/*
 * Builds the base-range option for a region. The full range is always 1 to the sequence length.
 * The starting value comes first from the user's current selection if it is not empty, then from
 * the first interval of the first matching annotation, and otherwise from the whole sequence.
 * Intervals that run past the end of a circular sequence are wrapped, so the end can be lower than
 * the start.
 */
package com.nordedex.plugins.cloning.regionoptions;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.options.Range;
import com.nordedex.options.RangeOption;

import java.util.List;

/**
 * Factory class that can be used to create {@link RangeOption}s.
 */
class RangeOptionFactory {
    /**
     * Sets the value explicitly after adding the option, so it shows the derived default range and
     * not a stored setting.
     */
    static RangeOption createRangeOption(Options options, SequenceSelection sequenceSelection, List<SequenceAnnotation> matchingAnnotations, NucleotideSequenceDocument doc, String label) {
        Range defaultRange = getDefaultRange(sequenceSelection, matchingAnnotations, doc);
        Range fullRange = getFullRange(doc);
        RangeOption range = (RangeOption) options.addCustomOption(new RangeOption("range", label, " to ", " (inclusive)", fullRange, defaultRange, true));
        range.setValue(defaultRange);
        return range;
    }


    private static Range getFullRange(NucleotideSequenceDocument doc) {
        return new Range(1, doc.getSequenceLength());
    }

    private static Range getDefaultRange(SequenceSelection sequenceSelection, List<SequenceAnnotation> matchingAnnotations, NucleotideSequenceDocument doc) {
        // Only the first selected interval is used. A selection of zero length falls through to
        // the annotation or full-length defaults.
        if (!sequenceSelection.getIntervals().isEmpty()) {
            // try to set the range as the currently selected nucleotides
            SequenceAnnotationInterval interval = getSelectionInterval(sequenceSelection);
            if (interval != null) {
                return getIntervalRange(interval, doc);
            }
        }
        if (matchingAnnotations.isEmpty()) {
            // there are no matching annotations.  Set it to the full length
            return getFullRange(doc);
        } else {
            return getIntervalRange(getFirstAnnotationInterval(matchingAnnotations), doc);
        }
    }

    /**
     * Converts the first selection to a 1-based inclusive interval by adding 1 to the minimum
     * only. For example, minimum residue 4 and maximum residue 9 give the interval 5..9.
     */
    private static SequenceAnnotationInterval getSelectionInterval(SequenceSelection sequenceSelection) {
        SequenceSelection.SelectionInterval selection = sequenceSelection.getIntervals().get(0);
        final int min = selection.getMinResidue() + 1; //+1 for counting starting at 1
        final int max = selection.getMaxResidue();
        // An empty selection gives min equal to max + 1. For example, minimum and maximum residue
        // 4 give 5 and 4, and the method returns null.
        if (min == max + 1) {
            // a little hack to make sure we don't add a zero-length selection
            return null;
        }
        return new SequenceAnnotationInterval(min, max);
    }

    private static SequenceAnnotationInterval getFirstAnnotationInterval(List<SequenceAnnotation> matchingAnnotations) {
        // Assumes the first matching annotation has at least one interval.
        return matchingAnnotations.get(0).getIntervals().get(0);
    }

    private static Range getIntervalRange(SequenceAnnotationInterval interval, NucleotideSequenceDocument doc) {
        int intervalStart = interval.getMinimumIndex();
        int seqLength = doc.getSequenceLength();
        int intervalEnd = getIntervalEnd(interval, seqLength);
        return new Range(intervalStart, intervalEnd);
    }

    /**
     * An end beyond the sequence length is wrapped around the origin. For example, with length
     * 100, an interval 90..110 gives the range 90..10.
     */
    private static int getIntervalEnd(SequenceAnnotationInterval interval, int seqLength) {
        int intervalEnd = interval.getMaximumIndex();
        if (intervalEnd > seqLength) {
            intervalEnd = intervalEnd - seqLength;
        }
        return intervalEnd;
    }

}
