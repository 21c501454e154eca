/*
 * Adds conserved-region handling to the plain sequence design run for one aligned sequence. The
 * constructor maps the alignment row through the parent's picking coordinates and builds a
 * GapMapper from that text. It then finds conserved regions of at least the region length, keeping
 * them only if the requested ends or the target still contain enough unconserved sequence, and
 * stores the kept ones after passing them through the GapMapper. toPrimer3Settings adds those
 * stored regions as the conserved-region setting on top of the parent's settings. getCoordinates
 * composes the parent mapper with the GapMapper, so inherited methods that call it see both.
 */
package com.nordedex.plugins.primerDesign.design.designrun;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.primerDesign.ConservedRegions;
import com.nordedex.plugins.primerDesign.DesignOnAlignmentOptions;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Intervals;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Settings;
import com.nordedex.plugins.primerDesign.primer3io.SequenceKeys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import unnamed.GapMapper;
import unnamed.RegionMapper;
import unnamed.RegionMappers;

public class AlignmentDesignRun extends SequenceDesignRun {

    /**
     * Parent picking mapper, read with super.getCoordinates() so that it excludes gapMapper, which
     * the override below composes in.
     */
    private final RegionMapper coordinates2;
    /**
     * Conserved regions after mapping through gapMapper; left empty when findIntervals rejects the
     * alignment, and then no conserved-region setting is produced.
     */
    private final List<Interval> intervals = new ArrayList<Interval>();
    private final GapMapper gapMapper;

    public AlignmentDesignRun(final SequenceDocument sequence, final DesignOnAlignmentOptions options) {
        super(sequence, options);
        // The explicit super call is needed because the override would compose with gapMapper,
        // which is still null at this point.
        this.coordinates2 = super.getCoordinates();
        final SequenceCharSequence gappedAlignedSequence = getDocument().getCharSequence();
        CharSequence ungappedAlignedSequence = coordinates2.mapSequence(gappedAlignedSequence);
        // Uses coordinates2 directly rather than getMappedTarget, because that method goes through
        // the overridden getCoordinates and so through the not yet built gapMapper.
        final Interval mappedTarget = this.getRawTarget() != null ? coordinates2.mapInterval(this.getRawTarget()) : null;
        // minLength is the minimum conserved-region length, and margin (the maximum primer length)
        // is trimmed off both sides of the target before the search.
        final int minLength = options.getCharacteristicsOptions().getRegionLength();
        final int margin = options.getCharacteristicsOptions().getMaxLength();

        final boolean check5primeEnd = options.getTaskOptions().isCheck5PrimeEnd();
        final boolean check3primeEnd = options.getTaskOptions().isCheck3PrimeEnd();
        final boolean checkInternalRegion = options.getTaskOptions().isCheckInternalRegion();

        SequenceGapInformation ungapped = new SequenceGapInformation(ungappedAlignedSequence);
        gapMapper = new GapMapper(ungapped);
        // This local list shadows the field; only the mapped copies are kept.
        List<Interval> intervals = findIntervals(check5primeEnd, check3primeEnd, checkInternalRegion, mappedTarget, ungappedAlignedSequence, minLength, margin);
        for (Interval unalignedInterval : intervals) {
            this.intervals.add(gapMapper.mapInterval(unalignedInterval));
        }
    }

    /**
     * Returns a new interval which has been squeezed by amount relative to the current interval.
     * If the supplied inInterval is null then null is returned.
     * If the supplied amount results in an invalid interval then null is returned.
     *
     * @param in the interval to operate on, may be null.
     * @param amount how much to trim off the interval
     * @return a trimmed version of the supplied interval
     */
    @Nullable
    protected static Interval trimInterval(@Nullable Interval in, int amount) {
        if(in == null) {
            return null;
        }
        // Example: [10,50) trimmed by 5 gives [15,45); trimmed by 20 both ends meet at 30, so the
        // result is null.
        int tempFrom = in.getFrom() + amount;
        int tempTo = in.getToExclusive() - amount;
        if(tempTo <= tempFrom) {
            return null;
        } else {
            return new Interval(tempFrom, tempTo);
        }
    }

    /**
     * Returns the conserved regions found, or an empty list when too many were found or when an
     * enabled end or target check finds no unconserved stretch of at least minLength.
     */
    static List<Interval> findIntervals(boolean check5primeEnd, final boolean check3primeEnd, boolean checkInternalRegion,
                                        @Nullable final Interval mappedTarget, CharSequence ungappedAlignedSequence, final int minLength, int margin) {
        // The search is limited by the target trimmed by margin, which is null when there is no
        // target or when trimming leaves nothing.
        final List<Interval> conservedIntervals = ConservedRegions.find(ungappedAlignedSequence, minLength, trimInterval(mappedTarget, margin));

        final Interval fullRegion = new Interval(0, ungappedAlignedSequence.length());
        final List<List<Interval>> unconservedIntervals = new ArrayList<List<Interval>>();
        if (conservedIntervals.isEmpty()) {
            // nothing conserved: the whole sequence is unconserved
            unconservedIntervals.add(Collections.singletonList(fullRegion));
        } else {
            for (Interval interval : conservedIntervals) {
                // Each region's complement within the full range is collected, and intersecting
                // them all leaves what lies outside every region. Example: length 100 with [10,20)
                // and [50,60) gives [0,10), [20,50) and [60,100).
                unconservedIntervals.add(fullRegion.getComplement(interval));
            }
        }
        final List<Interval> unconserved = Interval.getIntersection(unconservedIntervals);

        // Is the target region or any of the two ends conserved (or NOT unconserved)? Then it's not worth looking at.
        boolean noGoodInterval;
        // More than 199 conserved regions rejects the alignment outright.
        if (conservedIntervals.size() > 199) {
            noGoodInterval = true;
        } else if (mappedTarget == null) {
            // With no target, any unconserved stretch at all is enough.
            noGoodInterval = unconserved.size() == 0;
        } else {
            // before covers everything left of the target and after everything right of it. Each
            // enabled check needs an unconserved piece of at least minLength inside its part.
            final Interval before = new Interval(0, mappedTarget.getFrom());
            final Interval after = new Interval(mappedTarget.getToExclusive(), ungappedAlignedSequence.length());

            boolean check5Ok = !check5primeEnd||(overlapsAtLeast(before, unconserved, minLength));
            boolean check3Ok = !check3primeEnd||(overlapsAtLeast(after, unconserved, minLength));
            boolean checkIntOk = !checkInternalRegion||(overlapsAtLeast(mappedTarget, unconserved, minLength));
            noGoodInterval = ! (check5Ok && check3Ok && checkIntOk);
        }
        if (noGoodInterval) {
            return Collections.emptyList();
        }
        return conservedIntervals;
    }

    /**
     * Intersects the single interval with the list and is true when any resulting piece has a
     * length of at least sign; an empty list gives false.
     */
    private static boolean overlapsAtLeast(Interval what, List<Interval> where, int sign) {
        for (Interval overlapping : Interval.getIntersection(Arrays.asList(Collections.singletonList(what), where))) {
            if (overlapping.getLength() >= sign) {
                return true;
            }
        }
        return false;
    }

    @Override
    public RegionMapper getCoordinates() {
        // Composes the parent picking mapper with gapMapper, which also changes what
        // getMappedTarget and getTargetSequence return for this run.
        return RegionMappers.compose(coordinates2, gapMapper);
    }

    @Override
    public Primer3Settings toPrimer3Settings(int targetlength) {
        final Primer3Settings primerSettings = super.toPrimer3Settings(targetlength);
        final Primer3Settings sequenceSettings = buildConservedRegionSettings();
        // null means no conserved regions were kept, so the base settings are returned unchanged.
        if (sequenceSettings != null) {
            primerSettings.addAll(sequenceSettings);
        }
        return primerSettings;
    }

    @Nullable
    private Primer3Settings buildConservedRegionSettings() {
        if (!intervals.isEmpty()) {
            final Primer3Settings settings = new Primer3Settings();
            final List<Object> list = new ArrayList<Object>();
            for (Interval interval : intervals) {
                // Each region goes in its Primer3 interval list form, and the setting holds the
                // list of these.
                list.add(Primer3Intervals.toList(interval));
            }
            settings.put(SequenceKeys.SEQUENCE_CONSERVED_REGIONS, list);
            return settings;
        }
        return null;
    }

}
