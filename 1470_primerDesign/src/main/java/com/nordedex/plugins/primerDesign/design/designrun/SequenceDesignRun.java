/*
 * Builds Primer3 input for designing primers on one sequence document. The constructor resolves a
 * RegionSpec, either given or read from the options' generic region settings, and turns its search
 * interval into a SearchRegion. Later calls extract the template through getRegion and translate
 * the target into that region's coordinates. buildPrimer3Settings merges base settings (return
 * count, characteristics, Tm, length limits from the bin size, mispriming) with sequence settings
 * (template, target, strand exclusion, allowed region, target size). Subclasses that override
 * getRegion change both the template and the relative target.
 */
package com.nordedex.plugins.primerDesign.design.designrun;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.primerDesign.DesignOptions;
import com.nordedex.plugins.primerDesign.OligoType;
import com.nordedex.plugins.primerDesign.PrimerSettingsUtil;
import com.nordedex.plugins.primerDesign.design.regions.CircularRegion;
import com.nordedex.plugins.primerDesign.design.regions.IntervalRegion;
import com.nordedex.plugins.primerDesign.design.regions.SearchRegion;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Intervals;
import com.nordedex.plugins.primerDesign.primer3io.Primer3SequenceTags;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Settings;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Tags;

import java.util.Arrays;

import javax.annotation.Nullable;

public class SequenceDesignRun implements DesignRun {
    private SequenceDocument document;
    private DesignOptions options;

    /**
     * Built once in the constructor from the RegionSpec's search interval; extraction and
     * translation go through getRegion, which subclasses may override.
     */
    private SearchRegion region;
    /**
     * Set in the constructor to either the given spec or one read from the options.
     */
    private RegionSpec regionSpec;

    public SequenceDesignRun(SequenceDocument document, DesignOptions options) {
        this(document, options, null);
    }

    /**
     * RegionSpec.fromOptions throws IllegalArgumentException when the generic region options
     * report a non-null getTreatAllSelectionsAsOneRegionType, so callers in that mode must pass a
     * spec.
     */
    public SequenceDesignRun(SequenceDocument document, DesignOptions options, @Nullable RegionSpec regionSpec) {
        this.document = document;
        this.options = options;
        this.regionSpec = regionSpec != null ? regionSpec : RegionSpec.fromOptions(options.getGenericRegionOptions());

        this.region = createRegion(document, this.regionSpec.getSearchInterval());
    }

    /**
     * Picks the region by case: an explicit search interval gives an IntervalRegion over the
     * document length with the circular flag passed along; no interval on a circular sequence
     * gives a CircularRegion of that length; otherwise the shared SearchRegion.LINEAR.
     */
    static SearchRegion createRegion(SequenceDocument sequence, @Nullable Interval searchInterval) {
        CharSequence sequenceText = sequence.getCharSequence();
        boolean isCircular = sequence.isCircular();
        int documentLength = sequenceText.length();

        SearchRegion result;
        if(searchInterval != null) {
            result = new IntervalRegion(isCircular, searchInterval, documentLength);
        } else {
            if(isCircular) {
                result = new CircularRegion(documentLength);
            } else {
                result = SearchRegion.LINEAR;
            }
        }

        return result;
    }

    private boolean isSearchWithinTargetOnly() {
        return options.getTaskOptions().isTargetOnly();
    }

    public DesignOptions getOptions() {
        return options;
    }

    public final SequenceDocument getDocument() {
        return document;
    }

    @Nullable
    public final Interval getIncludedInterval() {
        return regionSpec.getIncludedInterval();
    }

    @Nullable
    public final Interval getTargetRelativeInterval() {
        // Goes through getRegion, so an overriding subclass changes the coordinates of the
        // relative target.
        return getTargetInterval() == null ? null : getRegion().translate(regionSpec.getTargetInterval());
    }

    @Nullable
    public final Interval getTargetInterval() {
        return regionSpec.getTargetInterval();
    }

    @Nullable
    public final Interval getSearchInterval() {
        return regionSpec.getSearchInterval();
    }

    public final CharSequence getTargetSequence() {
        return getRegion().extract(getSequenceText());
    }

    public final CharSequence getSequenceText() {
        return getDocument().getCharSequence();
    }

    @Override
    public SearchRegion getRegion() {
        return region;
    }

    @Override
    public Primer3Settings buildPrimer3Settings(int binSize) {
        Primer3Settings settings = new Primer3Settings();
        settings.putAll(buildBaseSettings(binSize));
        settings.putAll(buildSequenceSettings(options.getCharacteristicsOptions().getGapTolerance()));
        return settings;
    }

    private Primer3Settings buildBaseSettings(int binSize) {
        Primer3Settings settings = new Primer3Settings();
        settings.put(Primer3Tags.SETTINGS_STRING, options.getRegionType().getPrimer3String());

        // The option value is cast to Integer, so it must hold an Integer.
        int numPairs = ((Integer)options.getNumPairsOption().getValue());
        settings.put(Primer3Tags.NUM_RETURN, numPairs);
        settings.putAll(options.getCharacteristicsOptions().getSettings());
        settings.putAll(PrimerSettingsUtil.fromTmOptions(options.getTmOptions()));


        // Primer lengths are capped at ceil(log2(binSize))
        int minLength = options.getCharacteristicsOptions().getEndMargin();
        int maxLength = options.getCharacteristicsOptions().getMaxLength();
        // Example: binSize 1000 gives binExp 10, so a maximum length of 30 becomes 10 while an end
        // margin of 5 stays 5 as the minimum.
        int binExp = ceilLog2(binSize);

        int relativeMinLength = Math.min(minLength, binExp);
        int relativeMaxLength = Math.min(maxLength, binExp);
        settings.put(Primer3Tags.MIN_PRIMER_LENGTH, relativeMinLength);
        settings.put(Primer3Tags.MAX_PRIMER_LENGTH, relativeMaxLength);
        settings.put(Primer3Tags.MAX_POLY_X, options.getCharacteristicsOptions().getMaxPolyX());
        settings.putAll(buildThermoSettings());
        return settings;
    }

    /**
     * Rounds the base-2 logarithm up: 100 gives 7 and 1 gives 0. Zero yields negative infinity,
     * which the int cast turns into Integer.MIN_VALUE, and a negative input yields NaN, which
     * casts to 0.
     */
    static int ceilLog2(int num) {
        return (int)Math.ceil(logBase(2, num));
    }

    static double logBase(int base, int num) {
        // Change of base through natural logarithms; the quotient is a double and may carry
        // rounding error.
        return (Math.log(num) / Math.log(base));
    }

    /**
     * Mispriming settings are written only when a library path is set, and the pair limit only for
     * target-only tasks.
     */
    private Primer3Settings buildThermoSettings() {
        Primer3Settings settings = new Primer3Settings();
        String misprimingLibraryPath = options.getMisprimingLibraryPath();
        if(misprimingLibraryPath != null) {
            settings.put(Primer3Tags.MISPRIMING_LIBRARY, misprimingLibraryPath);
            if(isSearchWithinTargetOnly()) {
                settings.put(Primer3Tags.MAX_MISPRIMING_PAIR, options.getMaxMisprimingPair());
            }
            settings.put(Primer3Tags.MAX_MISPRIMING, options.getMaxMispriming());
        }
        return settings;
    }

    private Primer3Settings buildSequenceSettings(int gapTolerance) {
        Primer3Settings settings = new Primer3Settings();

        // Template is the region's text in upper case; the target and excluded intervals below are
        // relative to it, while the included interval is passed untranslated.
        CharSequence targetSequence = getRegion().extract(getDocument().getCharSequence());
        settings.put(Primer3SequenceTags.SEQUENCE_TEMPLATE, targetSequence.toString().toUpperCase());

        Interval relativeTarget = getTargetRelativeInterval();
        if(relativeTarget != null) {
            // The target is wrapped in a one-element list of Primer3 intervals.
            settings.put(Primer3SequenceTags.SEQUENCE_TARGET,
                    Arrays.asList(Primer3Intervals.fromInterval(relativeTarget)));
        }

        Interval excludedRegion = restrictToStrand(relativeTarget, targetSequence);
        if(excludedRegion != null) {
            settings.put(Primer3SequenceTags.SEQUENCE_EXCLUDED_REGION,
                    Primer3Intervals.fromInterval(excludedRegion));
        }

        // With no included interval, positions from 1 upward are allowed.
        Interval allowedRegion = computeAllowedInterval(regionSpec.getIncludedInterval(),
                getDocument().getSequenceLength(), getDocument().isCircular(), targetSequence.length(), gapTolerance);
        // Stored as a one-element list holding the Interval itself, not converted through
        // Primer3Intervals.
        settings.put(Primer3Tags.ALLOWED_REGION, Arrays.asList(allowedRegion));

        Integer targetSize = regionSpec.getTargetSize();
        // computeAllowedInterval returns an interval in every branch, so the target size is
        // clamped whenever one is given; both enable flags follow whether a target size exists.
        if(targetSize != null) {
            if(allowedRegion != null) {
                targetSize = clampToInterval(targetSize, allowedRegion);
            }
            settings.put(Primer3Tags.TARGET_LENGTH, targetSize);
            settings.put(Primer3Tags.ENABLE_TARGET, 1.0);
            settings.put(Primer3Tags.ENABLE_EXCLUDE, 1.0);
        } else {
            settings.put(Primer3Tags.ENABLE_TARGET, 0.0);
            settings.put(Primer3Tags.ENABLE_EXCLUDE, 0.0);
        }

        // The options' own Primer3 settings are added last.
        settings.putAll(options.getPrimer3Settings());
        return settings;
    }

    /**
     * Gets the interval in which primers are allowed. Without an included interval, everything from 1 on is allowed.
     * On circular sequences the end of the interval is limited to the original sequence length plus twice the gap
     * tolerance, but no further than the extracted sequence length.
     * @param included The included interval, if known. Otherwise null.
     * @param originalSequenceLength The length of the original sequence before extraction.
     */
    static Interval computeAllowedInterval(@Nullable Interval included, int originalSequenceLength, boolean isCircular, int targetLength, int gapTolerance) {
        // Example on a circular sequence: length 1000, gap tolerance 5 and extracted length 1200
        // give relativeBinEnd 1010, so with no included interval the result is [1,1011); linear
        // sequences return the included interval or [1, Integer.MAX_VALUE) unchanged.
        Interval allowedRegion = included != null ? included : new Interval(1, Integer.MAX_VALUE);
        if(isCircular) {
            int relativeBinEnd = Math.min(originalSequenceLength + 2 * gapTolerance, targetLength);
            Interval intersection = new Interval(allowedRegion.getMin(), Math.min(allowedRegion.getMaxExclusive(), relativeBinEnd + 1));
            allowedRegion = intersection;
        }
        return allowedRegion;
    }

    /**
     * Gets the region to exclude when only forward or only reverse oligos are designed.
     * @param rt relative target interval
     * @param sequenceRegion the region that was extracted from the template
     * @return the region to exclude, or null if none
     */
    @Nullable
    private Interval restrictToStrand(@Nullable Interval rt, CharSequence sequenceRegion) {
        // Exclusion applies only outside target-only tasks, with a target, on linear sequences or
        // circular ones with an explicit search interval; oligo types other than Forward and
        // Reverse exclude nothing. Example: target [200,250) in a 600-long template gives [0,250)
        // for Forward and [200,600) for Reverse.
        Interval searchInterval = regionSpec.getSearchInterval();
        if(!isSearchWithinTargetOnly()) {
            if(rt != null && (!getDocument().isCircular() || searchInterval != null)) {
                OligoType oligoType = options.getTaskOptions().getOligoType();
                if(oligoType == OligoType.Forward) {
                    return new Interval(0, rt.getToExclusive());
                } else if(oligoType == OligoType.Reverse) {
                    return new Interval(rt.getFrom(), sequenceRegion.length());
                }
            }
        }
        return null;
    }

    /**
     * Values inside pass through and others move to the nearest bound. Example: allowed [1,1011)
     * turns 1500 into 1010 and 0 into 1.
     */
    private static int clampToInterval(int number, Interval interval) {
        if(interval.contains(number)) {
            return number;
        }
        return Math.max(interval.getMin(), Math.min(number, interval.getMaxInclusive()));
    }
}
