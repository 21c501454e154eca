/*
 * Holds one design request, made of a sequence document, its design options and the target
 * regions, and turns it into Primer3 settings. The constructor fixes the sequence mapping from the
 * included interval, and the template, target interval and off-site regions are all produced
 * through that same mapping. buildSettings merges core settings with search settings and adds the
 * options' own Primer3 settings last. The core settings are the task, pair count, primer
 * characteristics, melting and mispriming entries; the search settings are the template, target,
 * regions and limit position. The other providers here wrap an instance and reuse its mapping,
 * sequences and intervals.
 */
package com.nordedex.plugins.primerDesign.design.designrun;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.primerDesign.DesignOptions;
import com.nordedex.plugins.primerDesign.OligoType;
import com.nordedex.plugins.primerDesign.PrimerDesignUtils;
import com.nordedex.plugins.primerDesign.TmSettingsConverter;
import com.nordedex.plugins.primerDesign.design.transform.CircularTransform;
import com.nordedex.plugins.primerDesign.design.transform.RegionTransform;
import com.nordedex.plugins.primerDesign.design.transform.Transform;
import com.nordedex.plugins.primerDesign.offsiteChecker.OffsiteChecker;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Settings;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Tags;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Tags2;
import com.nordedex.plugins.primerDesign.primer3io.TagType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Provides the design information used to generate the Primer3 input.
 *
 */
public class PrimerDesignRun implements Primer3InputProvider {
    private SequenceDocument document;
    private DesignOptions options;
    /**
     * Assigned only in the constructor; it converts document coordinates into those of the
     * sequence given to Primer3.
     */
    private Transform mapping;
    private DesignRunOptionsHolder targetRegions;

    public PrimerDesignRun(SequenceDocument document, DesignOptions options) {
        this(document, options, null);
    }

    public PrimerDesignRun(SequenceDocument document, DesignOptions options, @Nullable DesignRunOptionsHolder targetRegions) {
        this.document = document;
        this.options = options;
        // When no regions are passed, the holder is built from the options' generic region
        // settings. The mapping is then built from that holder's included interval.
        this.targetRegions = targetRegions == null ? DesignRunOptionsHolder.fromOptions(options.getGenericRegionOptions()) : targetRegions;
        this.mapping = buildMapping(
                document, this.targetRegions.getIncludedInterval()
        );
    }

    public DesignRunOptionsHolder getTargetRegions() {
        return targetRegions;
    }

    /**
     * An included interval gives a RegionTransform built from it, the circular flag and the
     * sequence length. With no included interval, a circular document gets a CircularTransform
     * over its full length and a linear one gets the identity.
     */
    static Transform buildMapping(SequenceDocument document, @Nullable Interval included) {
        CharSequence originalSeq = document.getCharSequence();
        boolean circular = document.isCircular();
        int length = originalSeq.length();
        Transform mapping;
        if (included != null) {
            mapping = new RegionTransform(circular, included, length);
        } else {
            if (circular) {
                mapping = new CircularTransform(length);
            } else {
                mapping = Transform.identity;
            }
        }
        return mapping;
    }

    private boolean isRegionLimited() {
        return options.getTaskOptions().isRegionLimited();
    }

    public DesignOptions getOptions() {
        return options;
    }

    public final SequenceDocument getDocument() {
        return document;
    }

    /**
     * @return the outer interval of the target regions
     */
    @Nullable
    public final Interval getOuterInterval() {
        return targetRegions.getOuterInterval();
    }

    /**
     * @return the inner interval after the sequence mapping, or null if there is no inner interval
     * @see #getMappedSequence()
     */
    @Nullable
    public final Interval getMappedInterval() {
        // A missing inner interval gives null; otherwise the raw inner interval is converted
        // through the sequence mapping.
        return getInnerInterval() == null ? null : getSequenceMapping().mapInterval(targetRegions.getInnerInterval());
    }

    /**
     * Returns the inner region on the raw sequence, without the sequence mapping applied.
     *
     * @return the raw inner region
     */
    @Nullable
    public final Interval getInnerInterval() {
        return targetRegions.getInnerInterval();
    }


    @Nullable
    public final Interval getIncludedInterval() {
        return targetRegions.getIncludedInterval();
    }

    public final CharSequence getMappedSequence() {
        // Mapped on each call rather than stored.
        return getSequenceMapping().mapSequence(getRawSequence());
    }

    public final CharSequence getRawSequence() {
        return getDocument().getCharSequence();
    }

    @Override
    public Transform getSequenceMapping() {
        return mapping;
    }

    @Override
    public Primer3Settings buildSettings(int taskCount) {
        // Core settings are merged before search settings, and the search settings receive the
        // sequencing include-region start from the characteristics options.
        Primer3Settings orSettings = new Primer3Settings();
        orSettings.putAll(buildCoreSettings(taskCount));
        orSettings.putAll(buildSearchSettings(options.getCharacteristicsOptions().getSequencingIncludeRegionStart()));

        return orSettings;
    }


    private Primer3Settings buildCoreSettings(int taskCount) {
        Primer3Settings orSettings = new Primer3Settings();
        orSettings.put(Primer3Tags.TASK, options.getRegionType().getPrimer3String());

        // The option value is cast to Integer, so a value of any other type fails here with
        // ClassCastException.
        int maxPairs = (Integer) options.getNumPairsOption().getValue();
        orSettings.put(Primer3Tags.MAX_PAIRS, Integer.valueOf(maxPairs));

        orSettings.putAll(options.getCharacteristicsOptions().toPrimer3Settings());
        orSettings.putAll(TmSettingsConverter.toPrimer3Settings(options.getTmOptions()));

        int shortestPrimerLength = options.getCharacteristicsOptions().getMinPrimerLength();
        int longestPrimerLength = options.getCharacteristicsOptions().getMaxPrimerLength();

        // both values are capped at ceil(log2(taskCount))
        int defaultDb = ceilLog2(taskCount);
        shortestPrimerLength = Math.min(shortestPrimerLength, defaultDb);
        longestPrimerLength = Math.min(longestPrimerLength, defaultDb);
        orSettings.put(Primer3Tags.MIN_PRIMER_LENGTH, Integer.valueOf(shortestPrimerLength));
        orSettings.put(Primer3Tags.MAX_PRIMER_LENGTH, Integer.valueOf(longestPrimerLength));
        orSettings.put(Primer3Tags.CHARACTERISTIC_SETTING, Integer.valueOf(options.getCharacteristicsOptions().getCharacteristicSetting()));


        orSettings.putAll(buildOptionalSettings());
        return orSettings;
    }

    /**
     * Example: a taskCount of 5 gives log2 5 ≈ 2.32, which rounds up to 3. A taskCount of 1 gives
     * 0. A taskCount of 0 gives negative infinity, which the int cast turns into
     * Integer.MIN_VALUE.
     */
    static int ceilLog2(int length) {
        return (int) Math.ceil(logBase(2, length));
    }

    static double logBase(int base, int value) {
        // Change of base through natural logarithms.
        return Math.log(value) / Math.log(base);
    }

    private Primer3Settings buildOptionalSettings() {
        Primer3Settings orSettings = new Primer3Settings();

        String misprimingLibrary = options.getMisprimingLibrary();
        // Mispriming entries are added only when a library is set. The pair limit is added only
        // for region-limited tasks, while the single-primer limit comes with any library.
        if (misprimingLibrary != null) {
            orSettings.put(Primer3Tags.MISPRIMING_LIBRARY, misprimingLibrary);
            if (isRegionLimited()) {
                orSettings.put(Primer3Tags.MAX_MISPRIMING_PAIR, Double.valueOf(options.getMaxMisprimingPair()));
            }
            orSettings.put(Primer3Tags.MAX_MISPRIMING, Double.valueOf(options.getMaxMispriming()));
        }

        return orSettings;
    }

    private Primer3Settings buildSearchSettings(
            int sequencingIncludeRegionStart) {
        Primer3Settings orSettings = new Primer3Settings();

        // The template, off-site regions, target and sequencing region all use this one mapping,
        // so their coordinates agree.
        Transform transform = getSequenceMapping();
        CharSequence seq = transform.mapSequence(getRawSequence());
        if (options.getOffsiteOptions().isEnabled()) {
            try {
                List<Interval> iterator = options.getOffsiteOptions().getRegionSource().getRegions(getDocument());

                List<Interval> offSiteRegions = new ArrayList<Interval>();
                for (Interval interval : iterator) {
                    // Each document region is mapped on its own, and every interval the mapping
                    // returns for it is collected.
                    offSiteRegions.addAll(transform.mapIntervals(interval));
                }
                List<List<Integer>> viableRegionList = OffsiteChecker.findViableRegions(
                        offSiteRegions,
                        seq.length(),
                        sequencingIncludeRegionStart
                );

                // If there are off-site regions but no viable region, the whole template is
                // excluded; for example, a 500-base template gets the span 0 to 499. If viable
                // regions exist, they become the pair OK region list. If neither case holds, no
                // tag is set.
                if (!offSiteRegions.isEmpty() && viableRegionList.isEmpty()) {
                    orSettings.put(
                            Primer3Tags2.EXCLUDED_REGION, List.of(List.of(Integer.valueOf(0), Integer.valueOf(seq.length() - 1))));
                } else if (viableRegionList.size() > 0) {
                    orSettings.put(
                            Primer3Tags2.PRIMER_PAIR_OK_REGION_LIST, viableRegionList
                    );
                }
            } catch (DocumentOperationException e) {
                // A failure reading the off-site regions is rethrown unchecked, since
                // buildSettings declares no checked exceptions.
                throw new IllegalStateException(e);
            }
        }

        orSettings.put(Primer3Tags2.TEMPLATE, seq.toString().toUpperCase());
        Interval mappedInterval = getMappedInterval();
        if (mappedInterval != null) {
            orSettings.put(Primer3Tags2.TARGET, Arrays.asList(TagType.fromInterval(mappedInterval)));
        }

        // An included region is only produced for forward or reverse sequencing tasks; see
        // getSequencingRegion.
        Interval excludedGeaneiousRegion = getSequencingRegion(mappedInterval, seq);
        if (excludedGeaneiousRegion != null) {
            orSettings.put(Primer3Tags2.INCLUDED_REGION, TagType.fromInterval(excludedGeaneiousRegion));
        }

        // The outer interval is limited by the document length, circularity, template length and
        // include-region start. The result can be null, and it is still wrapped in a one-element
        // list.
        Interval region = PrimerDesignUtils.limitIntervalToRegion(targetRegions.getOuterInterval(), getDocument().getSequenceLength(), getDocument().isCircular(), seq.length(), sequencingIncludeRegionStart);
        orSettings.put(Primer3Tags.DESIGN_REGIONS, Arrays.asList(region));


        Integer mappedLimit = targetRegions.getLimitPosition();
        // When a limit position is set, it is clamped into the design region if there is one, and
        // both target fractions become 1.0. Without a limit position, both fractions are 0.
        if (mappedLimit != null) {
            if (region != null) {
                mappedLimit = clampToInterval(mappedLimit, region);
            }
            orSettings.put(Primer3Tags.LIMIT_POSITION, mappedLimit);

            orSettings.put(Primer3Tags.PAIR_TARGET_FRACTION, 1.0);
            orSettings.put(Primer3Tags.PROBE_TARGET_FRACTION, 1.0);
        } else {
            orSettings.put(Primer3Tags.PAIR_TARGET_FRACTION, 0.);
            orSettings.put(Primer3Tags.PROBE_TARGET_FRACTION, 0.);
        }


        // The options' own Primer3 settings are merged after every computed entry.
        orSettings.putAll(
                    options.getPrimer3Settings()
            );
        return orSettings;
    }

    /**
     * @param target the mapped target interval
     * @param seq    the mapped sequence
     * @return the region to design sequencing primers in, or null if there is none
     */
    @Nullable
    private Interval getSequencingRegion(@Nullable Interval target, CharSequence seq) {

        Interval included = targetRegions.getIncludedInterval();
        // A region is given only when the task is not region-limited, a target exists, and the
        // document is linear or has an included interval. For a target from 100 with exclusive end
        // 150 on a 400-base template, forward gives Interval(0, 150) and reverse gives
        // Interval(100, 400). Any other oligo type gives null.
        if (!isRegionLimited() && target != null && (!getDocument().isCircular() || included != null)) {
            OligoType sequencingOptions = options.getTaskOptions().getOligoType();
            if (sequencingOptions == OligoType.Forward) {
                return new Interval(0, target.getToExclusive());
            } else if (sequencingOptions == OligoType.Reverse) {
                return new Interval(target.getFrom(), seq.length());
            }
        }
        return null;
    }

    private static int clampToInterval(int ntch, Interval minInterval) {
        // A value inside the interval is returned as it is; any other value is pulled to the
        // nearer end. For example, with min 10 and inclusive max 50, 5 becomes 10 and 70 becomes
        // 50.
        if (minInterval.contains(ntch)) {
            return ntch;
        }
        return Math.max(minInterval.getMin(), Math.min(ntch, minInterval.getMaxInclusive()));
    }
}
