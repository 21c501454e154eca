/*
 * Restricts a primer design run to allowed parts of a sequence by handing primer3 a list of
 * excluded regions. The constructor narrows the included interval by the optional visible region
 * and maps the sequence through a transform built from that region. It then finds excluded
 * intervals on the mapped sequence with findDesignIntervals and passes each through a gap
 * transform before storing it. buildSettings adds the stored intervals as the EXCLUDED_REGION tag,
 * and getSequenceMapping composes both transforms. findDesignIntervals returns nothing when too
 * many intervals are found, or when an allowed region lacks a free stretch of at least the minimum
 * primer size.
 */
package com.nordedex.plugins.primerDesign.design.designrun;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.primerDesign.DesignOnAlignmentUtilities;
import com.nordedex.plugins.primerDesign.DesignOptions;
import com.nordedex.plugins.primerDesign.design.transform.CompositeTransform;
import com.nordedex.plugins.primerDesign.design.transform.GapTransform;
import com.nordedex.plugins.primerDesign.design.transform.Transform;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Settings;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Tags2;
import com.nordedex.plugins.primerDesign.primer3io.TagType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A PrimerDesignRun limited to a region of the sequence. The intervals found for the mapped sequence are
 * passed to primer3 as excluded regions.
 */
public class IntervalDesignRun extends PrimerDesignRun {

    /**
     * Built once by buildMapping from the document and the combined visible region; it maps the
     * sequence and the inner interval into the coordinates findDesignIntervals works in.
     */
    private final Transform sequenceMapping;
    /**
     * Excluded intervals after gap mapping; when this stays empty, buildSettings adds no excluded
     * regions at all.
     */
    private final List<Interval> intervals = new ArrayList<Interval>();
    /**
     * Built from gap information of the mapped sequence, so it translates intervals found on that
     * sequence; it is composed after sequenceMapping in getSequenceMapping.
     */
    private final GapTransform gapIntervalMapper;

    public IntervalDesignRun(SequenceDocument seq, DesignOptions options, @Nullable Interval realVisibleRegion) throws DocumentOperationException {
        this(seq, options, null, realVisibleRegion);
    }

    public IntervalDesignRun(SequenceDocument seq, DesignOptions options, @Nullable DesignRunOptionsHolder holder, @Nullable Interval realVisibleRegion) throws DocumentOperationException {
        super(seq, options, holder);

        SequenceCharSequence sequenceString = getDocument().getCharSequence();

        // The included interval and the visible region are combined: either one alone is used as
        // is, and both together give their intersection, e.g. 100..200 with 150..300 gives
        // 150..200.
        Interval visibleRegion = getIncludedInterval();
        if(realVisibleRegion != null) {
            if(visibleRegion == null) {
                visibleRegion = realVisibleRegion;
            } else {
                visibleRegion = visibleRegion.getIntersectionWith(realVisibleRegion);
            }
            // This check is reached only when a visible region was passed, so a disjoint
            // intersection throws; with neither region set, visibleRegion stays null and
            // buildMapping receives null.
            if(visibleRegion == null) {
                throw new DocumentOperationException("Your included region would prevent any primers from being found outside of those in end gap regions. Either relax your included region, or enable \"Allow design over end gaps\"");
            }
        }
        sequenceMapping = buildMapping(seq, visibleRegion);
        CharSequence unshiftedSequence = sequenceMapping.mapSequence(sequenceString);

        // The inner interval is mapped into the same coordinates as unshiftedSequence so that it
        // lines up with the intervals found there; it stays null when there is none.
        final Interval innerInterval = getInnerInterval() == null ? null : sequenceMapping.mapInterval(getInnerInterval());

        CharSequence shiftedSequence = unshiftedSequence;

        final int minPrimerSize = options.getPrimerOptions().getMinPrimerSize();
        int edgeDist = options.getPrimerOptions().getEdgeDistance();

        boolean allowLeftEnd = options.getRegionOptions().isLeftEndAllowed();
        boolean allowRightEnd = options.getRegionOptions().isRightEndAllowed();
        boolean allowIncluded = options.getRegionOptions().isIncludedRegionAllowed();

        final SequenceGapInformation info = new SequenceGapInformation(unshiftedSequence);
        gapIntervalMapper = new GapTransform(info);

        final List<Interval> designIntervals = findDesignIntervals(allowLeftEnd, allowRightEnd, allowIncluded, innerInterval, shiftedSequence, minPrimerSize, edgeDist);

        // Each design interval is gap mapped and kept in order; an empty result from
        // findDesignIntervals leaves intervals empty.
        for(Interval interval : designIntervals) {
            intervals.add(gapIntervalMapper.mapInterval(interval));
        }
    }

    /**
     * Shrinks both ends by trimLength and returns null for a null input or an empty result, e.g.
     * [10,30) trimmed by 5 gives [15,25), while trimming by 10 gives end 20 <= start 20 and so
     * null.
     */
    @Nullable
    protected static Interval trimInterval(@Nullable Interval interval, int trimLength) {
        if(interval == null) {
            return null;
        }
        int newStart = interval.getFrom() + trimLength;
        int newEnd = interval.getToExclusive() - trimLength;
        if(newEnd <= newStart) {
            return null;
        }
        return new Interval(newStart, newEnd);
    }

    static List<Interval> findDesignIntervals(boolean allowLeftEnd, boolean allowRightEnd, boolean allowIncluded, @Nullable Interval innerInterval, CharSequence sequenceString, int minPrimerSize, int edgeDist) {
        // The inner interval is first trimmed by the edge distance on both sides before it is used
        // to find excluded intervals.
        final List<Interval> possibleIntervals1 = DesignOnAlignmentUtilities.findExcludedIntervals(sequenceString,
                minPrimerSize, trimInterval(innerInterval, edgeDist));
        Interval wholeInterval = new Interval(0, sequenceString.length());
        List<List<Interval>> lists = new ArrayList<List<Interval>>();
        // With no excluded intervals the whole sequence counts as free; otherwise each interval
        // contributes its complement within the whole sequence.
        if(possibleIntervals1.isEmpty()) {
            lists.add(Collections.singletonList(wholeInterval));
        } else {
            for(Interval interval : possibleIntervals1) {
                lists.add(wholeInterval.getComplement(interval));
            }
        }
        // Intersecting the complements leaves the stretches lying outside every found interval,
        // despite the name.
        List<Interval> rejected = Interval.getIntersection(lists);
        boolean shouldWarn = false;
        // More than 199 found intervals always yields an empty result, whatever the region options
        // are.
        if (possibleIntervals1.size() > 199) {
            shouldWarn = true;
        } else if(innerInterval != null) {
            final Interval firstEnd = new Interval(0, innerInterval.getFrom());
            final Interval lastEnd = new Interval(innerInterval.getToExclusive(), sequenceString.length());

            // Each check passes trivially when that region is not allowed; otherwise it needs a
            // free stretch of at least minPrimerSize inside the region, e.g. with minPrimerSize 18
            // a 17-base stretch fails.
            final boolean topEndOK = !allowLeftEnd || hasIntervalOfLength(firstEnd, rejected, minPrimerSize);
            final boolean bottomEndOK = !allowRightEnd || hasIntervalOfLength(lastEnd, rejected, minPrimerSize);
            final boolean includedOK = !allowIncluded || hasIntervalOfLength(innerInterval, rejected, minPrimerSize);

            shouldWarn = !topEndOK || !bottomEndOK || !includedOK;
        } else if(rejected.size() == 0) {
            shouldWarn = true;
        }

        // An empty return leaves the run's intervals empty, so buildSettings adds no excluded
        // regions.
        if(shouldWarn) {
            return Collections.emptyList();
        }
        return possibleIntervals1;
    }

    /**
     * Intersects the single interval with the free stretches and reports whether any overlap piece
     * reaches minPrimerSize.
     */
    private static boolean hasIntervalOfLength(Interval interval, List<Interval> rejected2, int minPrimerSize) {
        List<List<Interval>> temp = Arrays.asList(Collections.singletonList(interval), rejected2);
        for(Interval outputInterval : Interval.getIntersection(temp)) {
            if(outputInterval.getLength() >= minPrimerSize) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Transform getSequenceMapping() {
        // Composes sequenceMapping with gapIntervalMapper in that argument order, matching the
        // order in which the constructor applied them to the intervals.
        return CompositeTransform.compose(sequenceMapping, gapIntervalMapper);
    }

    @Override
    public Primer3Settings buildSettings(int counter) {
        // The base settings are extended with the excluded regions only when this run found any.
        Primer3Settings settings = super.buildSettings(counter);

        Primer3Settings regionSettings = isRegionLimited();
        if(regionSettings != null) {
            settings.applyTargetRegion(regionSettings);
        }
        return settings;
    }

    /**
     * Returns settings holding only the EXCLUDED_REGION list, with one tag value per stored
     * interval, or null when there are none.
     */
    @Nullable
    private Primer3Settings isRegionLimited() {
        if (!intervals.isEmpty()) {
            Primer3Settings s = new Primer3Settings();
            List excludedRegions = new ArrayList();
            for (Interval interval : intervals) {
                excludedRegions.add(TagType.fromInterval(interval));
            }
            s.setTag(Primer3Tags2.EXCLUDED_REGION, excludedRegions);
            return s;
        }
        return null;
    }
}
