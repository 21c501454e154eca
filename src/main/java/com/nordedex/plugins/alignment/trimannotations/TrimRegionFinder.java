/*
 * Finds how many bases to trim from the ends of a sequence, using counters that each tally the
 * bases their criterion rejects and report when a limit is exceeded. With one trimmable end, it
 * walks the sequence through SequenceTrimIterator and cuts at the first position where any counter
 * goes over its limit. With both ends, it slides a window and keeps the longest stretch in which
 * no counter exceeds its limit, then trims everything outside that stretch. Positions are 1-based,
 * and the counters change during the scan, so each call needs freshly built criteria.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;

import java.util.ArrayList;
import java.util.List;

class TrimRegionFinder {
    static TrimOffsets findTrimRange(
            TrimOffsets previouslyTrimmedRegion,
            NucleotideSequenceDocument sequence,
            TrimmableEnds trimmableEnds,
            List<BoundedCounter> criteria) {

        if(trimmableEnds == TrimmableEnds.Both) {
            return findTrimRangeBothEnds(previouslyTrimmedRegion, sequence, criteria);
        }
        return findTrimRangeOneEnd(previouslyTrimmedRegion, sequence, trimmableEnds, criteria);
    }

    /**
     * Counts are cumulative from the start of the walk and never reset, so the cut falls where the
     * total of rejected bases first passes a limit. If no counter ever exceeds its limit, zero
     * offsets are returned rather than previouslyTrimmedRegion.
     */
    private static TrimOffsets findTrimRangeOneEnd(
            TrimOffsets previouslyTrimmedRegion,
            NucleotideSequenceDocument sequence,
            TrimmableEnds trimmableEnds,
            List<BoundedCounter> criteria) {
        SequenceTrimIterator trimIterator = SequenceTrimIterator.create(previouslyTrimmedRegion, sequence, trimmableEnds);

        while (trimIterator.hasNext()) {
            for (BoundedCounter criterion : getCriteriaRejecting(criteria, trimIterator.advance())) {
                criterion.increment();
                if (criterion.exceedsLimit()) {
                    return SequenceTrimIterator.trimRange(sequence, trimmableEnds, trimIterator.getTrimPosition());
                }
            }
        }
        return TrimOffsets.ZERO;
    }

    /**
     * Keeps a window [from, to] of 1-based positions whose counts match the bases inside it; the
     * best window starts empty, with to one below from. Each step adds base to, drops bases from
     * the left until no counter exceeds its limit, and keeps the window if it is strictly longer
     * than the best so far, so the leftmost wins among equal lengths. For length 100 and a best
     * window of 11..90, the result is (10, 10).
     */
    private static TrimOffsets findTrimRangeBothEnds(
            TrimOffsets previouslyTrimmedRegion,
            NucleotideSequenceDocument sequence,
            List<BoundedCounter> criteria) {
        SequenceCharSequence charSequence = sequence.getCharSequence();
        int leadingLimit = getLeadingLimit(previouslyTrimmedRegion, charSequence);
        int trailingLimit = getTrailingLimit(previouslyTrimmedRegion, charSequence);
        SequenceAnnotationInterval intervalToValidate = new SequenceAnnotationInterval(leadingLimit, leadingLimit);
        SequenceAnnotationInterval bestUnscreenedRegion = new SequenceAnnotationInterval(leadingLimit, leadingLimit-1);
        while(intervalToValidate.getTo() <= trailingLimit) {
            for (BoundedCounter criterion : getCriteriaRejecting(criteria, intervalToValidate.getTo())) {
                criterion.increment();
            }
            SequenceAnnotationInterval unscreenedSubsequence = extendInterval(intervalToValidate, criteria);
            if(unscreenedSubsequence.getLength() > bestUnscreenedRegion.getLength()) {
                bestUnscreenedRegion = unscreenedSubsequence;
            }
            intervalToValidate = incrementTo(unscreenedSubsequence);
        }

        return new TrimOffsets(bestUnscreenedRegion.getFrom()-1, charSequence.length() - bestUnscreenedRegion.getTo());
    }

    /**
     * Last 1-based position that may be kept: the lower of the position just before the
     * already-trimmed end and the trailing-gap start index.
     */
    static int getTrailingLimit(TrimOffsets previouslyTrimmedRegion, SequenceCharSequence charSequence) {
        return Math.min(charSequence.length() - previouslyTrimmedRegion.end, charSequence.getTrailingGapsStartIndex());
    }

    /**
     * First 1-based position to scan, just past both the already-trimmed start and any leading
     * gaps. For example, a start trim of 5 with 3 leading gaps gives 6.
     */
    static int getLeadingLimit(TrimOffsets previouslyTrimmedRegion, SequenceCharSequence charSequence) {
        return Math.max(previouslyTrimmedRegion.start, charSequence.getLeadingGapsLength()) + 1;
    }

    /**
     * Removes bases from the left and undoes their counts until no counter exceeds its limit. The
     * window can end up empty, with from one past to, when the newest base alone breaks a limit.
     */
    private static SequenceAnnotationInterval extendInterval(
            SequenceAnnotationInterval interval, List<BoundedCounter> criteria) {
        while (!getSatisfiedCriteria(criteria).isEmpty()) {
            for (BoundedCounter criterion : getCriteriaRejecting(criteria, interval.getFrom())) {
                criterion.decrement();
            }
            interval = incrementFrom(interval);
        }
        return interval;
    }

    private static List<BoundedCounter> getSatisfiedCriteria(List<BoundedCounter> criteria) {
        List<BoundedCounter> satisfied = new ArrayList<BoundedCounter>();
        for (BoundedCounter criterion : criteria) {
            if (criterion.exceedsLimit()) {
                satisfied.add(criterion);
            }
        }
        return satisfied;
    }

    /**
     * Returns every counter that rejects the given 1-based base, so one base can count against
     * several criteria.
     */
    private static List<BoundedCounter> getCriteriaRejecting(
            List<BoundedCounter> criteria, int base) {
        List<BoundedCounter> criteriaRejectingBase = new ArrayList<BoundedCounter>();
        for (BoundedCounter criterion : criteria) {
            if (!criterion.accepts(base)) {
                criteriaRejectingBase.add(criterion);
            }
        }
        return criteriaRejectingBase;
    }

    private static SequenceAnnotationInterval incrementFrom(SequenceAnnotationInterval interval) {
        return new SequenceAnnotationInterval(interval.getFrom()+1, interval.getTo());
    }

    private static SequenceAnnotationInterval incrementTo(SequenceAnnotationInterval interval) {
        return new SequenceAnnotationInterval(interval.getFrom(), interval.getTo()+1);
    }
}
