/*
 * Splits an edit history into a contiguous leading run, a contiguous trailing run and the
 * remaining middle segments. The leading run must start at base 1, and the trailing run must end
 * at the base offset plus the total interval length. Each run's bases are merged into one piece of
 * sequence data, and removing the runs mutates the passed list, which is kept as the segments. The
 * leading offset and run lengths later drive trace shifting and the trim annotations.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.alignmentimporter;

import com.nordedex.geneious.common.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class TrimmedAlignment {
    private final SequenceData leading;
    private final SequenceData trailing;
    private final int offset;
    private final List<EditHistoryAnnotation> segments;

    TrimmedAlignment(List<EditHistoryAnnotation> editHistory, int baseSequenceLeftOffset) {
        // Computed before any removal, so the trailing end covers every entry of the original
        // history.
        int cumulativeLength = totalLength(editHistory);

        List<SequenceData> leading = collectLeadingRuns(editHistory);
        // Sums the edit indices of the leading entries, not their interval lengths.
        offset = sumSegmentLengths(editHistory, leading.size());
        removeRange(editHistory, 0, leading.size());

        this.leading = SequenceData.merge(leading);

        // Example: base offset 0 and total length 40 means the last entry must end at 40.
        List<SequenceData> trailing = collectTrailingRuns(editHistory, baseSequenceLeftOffset + cumulativeLength);
        removeRange(editHistory, editHistory.size() - trailing.size(), editHistory.size());
        this.trailing = SequenceData.merge(trailing);
        segments = editHistory;
    }

    int totalLength(List<EditHistoryAnnotation> editHistory) {
        int cumulativeLength = 0;
        for (EditHistoryAnnotation variant : editHistory) {
            cumulativeLength += variant.interval.getLength();
        }
        return cumulativeLength;
    }

    private static int sumSegmentLengths(List<EditHistoryAnnotation> editHistory, int size) {
        int sum = 0;
        for (int i = 0; i < size; i++) {
            sum += editHistory.get(i).editIndex;
        }
        return sum;
    }

    /**
     * Each pass removes at fromInclusive, so later elements slide down and toExclusive minus
     * fromInclusive entries go.
     */
    private static void removeRange(List<EditHistoryAnnotation> editHistory, int fromInclusive, int toExclusive) {
        for(int i = fromInclusive; i < toExclusive; i++) {
            editHistory.remove(fromInclusive);
        }
    }

    /**
     * Walks backward from the end; each entry's maximum must be one less than the previous entry's
     * minimum, and the first stop ends the run. The collected bases are reversed back into forward
     * order.
     */
    private static List<SequenceData> collectTrailingRuns(List<EditHistoryAnnotation> editHistory, int end) {
        List<SequenceData> trailing = new ArrayList<SequenceData>();
        int lastMaxIndex = end + 1;
        List<EditHistoryAnnotation> reverse = new ArrayList<EditHistoryAnnotation>(editHistory);
        Collections.reverse(reverse);
        for (EditHistoryAnnotation variant : reverse) {
            SequenceAnnotationInterval interval = variant.interval;
            int minimumIndex = interval.getMaximumIndex();
            if(minimumIndex != lastMaxIndex - 1) {
                break;
            }
            trailing.add(variant.bases);
            lastMaxIndex = interval.getMinimumIndex();
        }
        Collections.reverse(trailing);
        return trailing;
    }

    /**
     * Example: intervals 1-5, 6-9, 12-15 give a run of the first two, since 12 is not 10.
     */
    private static List<SequenceData> collectLeadingRuns(List<EditHistoryAnnotation> editHistory) {
        List<SequenceData> leading = new ArrayList<SequenceData>();
        int maxIndex = 0;
        for (EditHistoryAnnotation variant : editHistory) {
            SequenceAnnotationInterval interval = variant.interval;
            if(interval.getMinimumIndex() != maxIndex + 1) {
                break;
            }
            leading.add(variant.bases);
            maxIndex = interval.getMaximumIndex();
        }
        return leading;
    }

    SequenceData getLeading() {
        return leading;
    }

    SequenceData getTrailing() {
        return trailing;
    }

    int getOffset() {
        return offset;
    }

    /**
     * Example: leading length 5, trailing length 3, sequence length 100 give trimmed 1-5 and
     * 98-100; an empty run yields null, which the NullIgnoringList is given.
     */
    List<SequenceAnnotation> buildTrimAnnotations(int sequenceLength) {
        return new NullIgnoringList<SequenceAnnotation>(
                leading.sequence.length() == 0 ? null : trimmedAnnotation(1,
                        leading.sequence.length()),
                trailing.sequence.length() == 0 ? null : trimmedAnnotation(sequenceLength -
                        trailing.sequence.length() + 1, sequenceLength));
    }

    private static SequenceAnnotation trimmedAnnotation(int from, int to) {
        SequenceAnnotationInterval interval =
                new SequenceAnnotationInterval(from, to, SequenceAnnotationInterval.Direction.none);
        return new SequenceAnnotation("trimmed", "trimmed", new SequenceAnnotationInterval[]{interval});
    }
}
