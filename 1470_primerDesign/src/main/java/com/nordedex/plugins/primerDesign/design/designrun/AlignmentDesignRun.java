/*
 * Prepares a primer design run over an aligned sequence, limiting Primer3 to stretches whose gaps
 * stay within the gap tolerance. The constructor narrows the search interval with an optional
 * caller interval and extracts the aligned text for that region. It then finds gap-free intervals
 * around the target and passes each through a GapMapper before storing it. getRegion combines the
 * search region with that same GapMapper, and buildPrimer3Settings adds the stored intervals as
 * SEQUENCE_INTERVALS on top of the settings built by SequenceDesignRun. All state is fixed once
 * the constructor finishes.
 */
package com.nordedex.plugins.primerDesign.design.designrun;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.primerDesign.DesignOnAlignmentUtilities;
import com.nordedex.plugins.primerDesign.DesignOptions;
import com.nordedex.plugins.primerDesign.design.regions.GapMapper;
import com.nordedex.plugins.primerDesign.design.regions.RegionMerger;
import com.nordedex.plugins.primerDesign.design.regions.SearchRegion;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Intervals;
import com.nordedex.plugins.primerDesign.primer3io.Primer3SequenceTags;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public class AlignmentDesignRun extends SequenceDesignRun {

    /**
     * Region built from the search interval as narrowed by the constructor; getRegion merges this
     * one, not the superclass region, with the gap mapper.
     */
    private final SearchRegion searchRegion;
    /**
     * Gap-free oligo intervals after passing through gapMapper; empty when findValidOligoIntervals
     * rejects the alignment, in which case no SEQUENCE_INTERVALS setting is written.
     */
    private final List<Interval> intervals = new ArrayList<Interval>();
    /**
     * Built from the gaps of the extracted aligned region, so it works on positions inside
     * searchRegion, not the whole document.
     */
    private final GapMapper gapMapper;

    /**
     * Creates a design run for finding gap free intervals in an alignment.
     *
     * @param document an alignment document to design primers against
     * @param options Options to be used while designing primers
     * @param interval an interval to intersect with the search interval. If null, the search interval is used as is.
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     *          If the interval does not intersect the search interval
     */
    public AlignmentDesignRun(SequenceDocument document, DesignOptions options, @Nullable Interval interval)
    throws DocumentOperationException {
        this(document, options, null, interval);
    }

    /**
     * The super constructor has already resolved the RegionSpec and built its own region; this
     * constructor builds a second region from the possibly narrowed search interval.
     */
    public AlignmentDesignRun(SequenceDocument document, DesignOptions options, @Nullable RegionSpec regionInfo,
                              @Nullable Interval interval) throws DocumentOperationException {
        super(document, options, regionInfo);

        SequenceCharSequence charSequence = getDocument().getCharSequence();
        Interval mappedSearchInterval = getSearchInterval();
        // With no search interval the caller's interval is used as is; with both, only their
        // overlap is searched. Example: search [100,500) and interval [400,900) give [400,500);
        // when the intersection comes back null the exception below is thrown.
        if(interval != null) {
            if(mappedSearchInterval == null) {
                mappedSearchInterval = interval;
            } else {
                mappedSearchInterval = mappedSearchInterval.getIntersectionWith(interval);
            }
            if(mappedSearchInterval == null) {
                throw new DocumentOperationException("Your included region would prevent any primers from being found " +
                        "outside of those in end gap regions. Either relax your included region, or enable \"" +
                        "Allow design over end gaps\"");
            }
        }
        searchRegion = createRegion(document, mappedSearchInterval);

        CharSequence alignedRegion = searchRegion.extract(charSequence);
        // The target is translated by searchRegion so that it lines up with alignedRegion, which
        // is the text findValidOligoIntervals scans.
        Interval mappedTargetInterval = getTargetInterval() != null ? searchRegion.translate(getTargetInterval()) :
                null;

        int gapTolerance = options.getCharacteristicsOptions().getGapTolerance();
        int endMargin = options.getCharacteristicsOptions().getEndMargin();

        boolean allowLeftEndGap = options.getTaskOptions().allowsLeftEndGaps();
        boolean allowRightEndGap = options.getTaskOptions().allowsRightEndGaps();
        boolean allowIncludedEndGap = options.getTaskOptions().allowsIncludedEndGaps();

        SequenceGapInformation gapInformation = new SequenceGapInformation(alignedRegion);
        
        // Must exist before the loop, since each interval found in alignedRegion coordinates is
        // passed through it.
        gapMapper = new GapMapper(gapInformation);
        // The translated target is passed as the included interval, so the end-gap checks look at
        // the stretches left and right of the target.
        for(Interval intervalResult : findValidOligoIntervals(allowLeftEndGap, allowRightEndGap,
                allowIncludedEndGap, mappedTargetInterval, alignedRegion, gapTolerance, endMargin)) {
            intervals.add(gapMapper.mapInterval(intervalResult));
        }
    }

    /**
     * Pulls both ends inward by amount, returning null for a null input or when nothing is left.
     * Example: [10,30) with 5 gives [15,25); with 10, from and to both become 20 and the result is
     * null.
     */
    @Nullable
    protected static Interval shrinkInterval(@Nullable Interval interval, int amount) {
        if(interval == null) {
            return null;
        }
        int from = interval.getFrom() + amount;
        int to = interval.getToExclusive() - amount;
        if(to <= from) {
            return null;
        }
        return new Interval(from, to);
    }

    /**
     * Searches contig for stretches getUngappedIntervals accepts under gapTolerance, only inside
     * included shrunk by endMargin, then keeps all of them or none. The list is dropped when 200
     * or more are found, when an enabled end-gap flag has no long enough piece of gapIntersection
     * in its part, or, with no included interval, when gapIntersection is empty.
     */
    static List<Interval> findValidOligoIntervals(boolean allowLeftEndGap, boolean allowRightEndGap,
                                                  boolean allowIncludedEndGap, @Nullable Interval included,
                                                  CharSequence contig, int gapTolerance, int endMargin) {
        List<Interval> gapFreeIntervals = DesignOnAlignmentUtilities.getUngappedIntervals(contig, gapTolerance,
                shrinkInterval(included, endMargin));
            // Get valid oligo positions
            Interval whole = new Interval(0, contig.length());

        // One complement per gap-free interval; intersecting them leaves the positions covered by
        // none. Example: length 100 with gap-free [10,40) and [60,90) gives [0,10), [40,60) and
        // [90,100).
        List<List<Interval>> gapIntervals = new ArrayList<>();
        if(gapFreeIntervals.isEmpty()) {
            gapIntervals.add(Collections.singletonList(whole));
        } else {
            for(Interval interval : gapFreeIntervals) {
                gapIntervals.add(whole.getComplement(interval));
            }
        }
        List<Interval> gapIntersection = Interval.getIntersection(gapIntervals);

        boolean shouldExclude;
        // 200 or more gap-free intervals reject all of them regardless of the end-gap flags.
        if(gapFreeIntervals.size() > 199) {
            shouldExclude = true;
        } else {
            if(included != null) {
                // These end parts use the unshrunk included interval, while the gap search above
                // used the shrunk one.
                Interval leftEnd = new Interval(0, included.getFrom());
                Interval rightEnd = new Interval(included.getToExclusive(), contig.length());

                // A disabled flag passes its check outright; an enabled one needs a piece of
                // gapIntersection at least gapTolerance long inside that part.
                boolean canIncludeLeftEndGap = !allowLeftEndGap || hasIntersectionOfLength(leftEnd,
                        gapIntersection, gapTolerance);
                boolean canIncludeRightEndGap = !allowRightEndGap || hasIntersectionOfLength(rightEnd,
                        gapIntersection, gapTolerance);
                boolean canIncludeIntersectionGap = !allowIncludedEndGap || hasIntersectionOfLength(
                        included, gapIntersection, gapTolerance);
                shouldExclude = !(canIncludeLeftEndGap && canIncludeRightEndGap && canIncludeIntersectionGap);
            } else {
                shouldExclude = gapIntersection.size() == 0;
            }
        }

        // An empty result leaves the interval settings out of the Primer3 input.
        return shouldExclude ? Collections.<Interval>emptyList() : gapFreeIntervals;
    }

    /**
     * Returns true if the intersection of the given interval with the given intervals has a contiguous part of at
     * least tolerance bases.
     *
     * @param interval the interval to intersect
     * @param intervals2 the intervals to intersect with
     * @param tolerance the minimum length of an intersecting part for this method to return true
     * @return true if any part of the intersection is at least tolerance long
     */
    private static boolean hasIntersectionOfLength(Interval interval, List<Interval> intervals2, int tolerance) {
        // With tolerance 0 or less, any piece returned by the intersection passes; no overlap at
        // all gives false.
        List<List<Interval>> inputs = Arrays.asList(Collections.singletonList(interval), intervals2);
        List<Interval> intersection = Interval.getIntersection(inputs);
        for(Interval intersect : intersection) {
            if(intersect.getLength() >= tolerance) {
                return true;
            }
        }
        return false;
    }

    @Override
    public SearchRegion getRegion() {
        // The superclass extracts the template and translates the target through getRegion, so
        // both come from this merged region rather than the superclass region.
        return RegionMerger.merge(searchRegion, gapMapper);
    }

    @Override
    public Primer3Settings buildPrimer3Settings(int binSize) {
        // Interval settings are added after the base and sequence settings, so they are applied
        // last.
        Primer3Settings primer3Settings = super.buildPrimer3Settings(binSize);
        Primer3Settings intervals = buildIntervalSettings();
        if(intervals != null) {
            primer3Settings.putAll(intervals);
        }
        return primer3Settings;
    }

    @Nullable
    private Primer3Settings buildIntervalSettings() {
        if (!intervals.isEmpty()) {
            Primer3Settings settings = new Primer3Settings();
            List<List<Integer>> toAdd = new ArrayList<>();
            for(Interval interval : intervals) {
                toAdd.add(Primer3Intervals.fromInterval(interval));
            }

            settings.put(Primer3SequenceTags.SEQUENCE_INTERVALS, toAdd);
            return settings;
        }
        return null;
    }
}
