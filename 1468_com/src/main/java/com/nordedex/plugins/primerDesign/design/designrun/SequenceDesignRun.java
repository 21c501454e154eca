/*
 * Turns the design options for one sequence document into Primer3 settings. The constructor picks
 * a coordinate mapper: a CircularRegion over the picking region when one is set, a CircularMapper
 * for a circular sequence without one, and the identity otherwise. The template text and the
 * target interval are mapped through getCoordinates, which subclasses may override.
 * toPrimer3Settings joins the task, count, characteristic and Tm settings, oligo size limits
 * capped by a rounded-up log2 of the target length, optional mispriming settings, and the sequence
 * settings, adding the options' own Primer3 settings last.
 */
package com.nordedex.plugins.primerDesign.design.designrun;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.primerDesign.DesignOptions;
import com.nordedex.plugins.primerDesign.OligoType;
import com.nordedex.plugins.primerDesign.TmSettings;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Intervals;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Keys;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Settings;
import com.nordedex.plugins.primerDesign.primer3io.SequenceKeys;

import java.util.Arrays;

import javax.annotation.Nullable;

import unnamed.CircularMapper;
import unnamed.CircularRegion;
import unnamed.RegionMapper;

public class SequenceDesignRun implements PrimerSettingsSource {
    private SequenceDocument document;
    private DesignOptions options;
    private RegionMapper coordinates;

    public SequenceDesignRun(SequenceDocument sequence, DesignOptions options) {
        this.document = sequence;
        this.options = options;
        // The picking region may be null, which selects the circular or identity mapper.
        this.coordinates = createCoordinates(sequence, options.getGenericRegionOptions().getPickingRegion());
    }

    private static RegionMapper createCoordinates(final SequenceDocument mappedSequence, @Nullable final Interval included) {
        final CharSequence sequence = mappedSequence.getCharSequence();
        final boolean isCircular = mappedSequence.isCircular();
        final int numBases = sequence.length();
        final RegionMapper coordinates;
        if (included != null) {
            coordinates = new CircularRegion(isCircular, included, numBases);
        } else if (isCircular) {
            coordinates = new CircularMapper(numBases);
        } else {
            coordinates = RegionMapper.IDENTITY;
        }
        return coordinates;
    }

    private boolean usesCheckSecondary() {
        return options.getTaskOptions().isCheckSecondary();
    }

    public final SequenceDocument getDocument() {
        return document;
    }

    @Nullable
    public final Interval getIncludedRegion() {
        return options.getGenericRegionOptions().getIncludedRegion();
    }

    /**
     * Does the same as <tt>getRawTarget</tt> but in the right coordinate system.
     *
     * @return the target region.
     */
    @Nullable
    public final Interval getMappedTarget() {
        // Checks the raw target for null, then maps it with getCoordinates(), whose result depends
        // on any subclass override.
        return getRawTarget() != null ? getCoordinates().mapInterval(options.getGenericRegionOptions().getTarget()) : null;
    }

    @Nullable
    public final Interval getRawTarget() {
        return options.getGenericRegionOptions().getTarget();
    }

    public final CharSequence getTargetSequence() {
        // Mapped through the possibly overridden coordinates, so a subclass's extra mapping is
        // included.
        return getCoordinates().mapSequence(this.getSequenceText());
    }

    public final CharSequence getSequenceText() {
        return this.getDocument().getCharSequence();
    }

    @Override
    public RegionMapper getCoordinates() {
        return this.coordinates;
    }

    @Override
    public Primer3Settings toPrimer3Settings(int targetLength) {
        Primer3Settings primer3Settings = new Primer3Settings();
        primer3Settings.addAll(buildPrimerSettings(targetLength));
        int windowSize = options.getCharacteristicsOptions().getRegionLength();
        primer3Settings.addAll(buildSequenceSettings(windowSize));
        return primer3Settings;
    }

    private Primer3Settings buildPrimerSettings(int targetLength) {
        Primer3Settings settings = new Primer3Settings();
        settings.put(Primer3Keys.PRIMER_TASK, options.getDesignRegionType().getPrimer3String());
        // The cast requires the pairs option to hold an Integer.
        int numPrimerPairs = (Integer)options.getNumPairsOption().getValue();
        settings.put(Primer3Keys.PRIMER_NUM_RETURN, numPrimerPairs);

        settings.addAll(options.getCharacteristicsOptions().getSettings());
        settings.addAll(TmSettings.create(options.getTmOptions()));

        int maxLength_ = options.getCharacteristicsOptions().getMaxLength();
        int minLength_ = options.getCharacteristicsOptions().getMinLength();
        // Both size limits are capped by log2Ceil of targetLength. Example: 300 gives log2 ≈ 8.23,
        // rounded up to 9, so a maximum of 30 becomes 9.
        int maxOligoLengthLog = log2Ceil(targetLength);
        maxLength_ = Math.min(maxLength_, maxOligoLengthLog);
        minLength_ = Math.min(minLength_, maxOligoLengthLog);
        settings.put(Primer3Keys.PRIMER_MAX_SIZE, maxLength_);
        settings.put(Primer3Keys.PRIMER_MIN_SIZE, minLength_);

        settings.addAll(buildOptionalSettings());
        return settings;
    }

    /**
     * Rounds the base-2 logarithm up; for example, 17 gives ≈ 4.09, which becomes 5.
     */
    static int log2Ceil(int bits) {
        return (int) Math.ceil(logBase(2, bits));
    }

    static double logBase(int base, int x) {
        return Math.log(x) / Math.log(base);
    }

    private Primer3Settings buildOptionalSettings() {
        final Primer3Settings settings = new Primer3Settings();
        final String misprimingLibraryPath = options.getMisprimingLibraryPath();
        // Mispriming settings are added only when a library path is set, and the pair limit
        // additionally needs the check-secondary option.
        if (misprimingLibraryPath != null) {
            settings.put(Primer3Keys.PRIMER_MISPRIMING_LIBRARY, misprimingLibraryPath);
            if (usesCheckSecondary()) {
                settings.put(Primer3Keys.PRIMER_PAIR_MAX_LIBRARY_MISPRIMING, options.getMaxMisprimingPair());
            }
            settings.put(Primer3Keys.PRIMER_MAX_LIBRARY_MISPRIMING, options.getMaxMispriming());
        }
        return settings;
    }

    private Primer3Settings buildSequenceSettings(final int windowSize) {
        final Primer3Settings settings = new Primer3Settings();

        // The template is the document text mapped into picking coordinates and upper-cased.
        final CharSequence coordinatesTargetSequence = this.getCoordinates().mapSequence(this.getDocument().getCharSequence());
        settings.put(SequenceKeys.SEQUENCE_TEMPLATE,
                coordinatesTargetSequence.toString().toUpperCase()
        );

        Interval targetInterval = getMappedTarget();
        if (targetInterval != null) {
            settings.put(SequenceKeys.SEQUENCE_TARGET,
                        Arrays.asList(Primer3Intervals.toList(targetInterval))
                );
        }

        Interval oligoRegion = buildOligoRegion(targetInterval, coordinatesTargetSequence);
        if (oligoRegion != null) {
            settings.put(SequenceKeys.SEQUENCE_INCLUDED_REGION, Primer3Intervals.toList(oligoRegion));
        }

        Interval includedRegion = this.options.getGenericRegionOptions().getIncludedRegion();
        // Passes both the document's own length and the length of the mapped text, since circular
        // mapping can make the second differ.
        final Interval region = resolveRegion(includedRegion, getDocument().getSequenceLength(), getDocument().isCircular(), coordinatesTargetSequence.length(), windowSize);
        settings.put(Primer3Keys.PRIMER_PRODUCT_SIZE_RANGE, Arrays.asList(region));

        Integer designSize = options.getGenericRegionOptions().getDesignSize();
        // With a design size, it sets the optimum product size and weights both size penalties at
        // 1.0; without one, both weights are 0.0.
        if (designSize != null) {
            if (region != null) {
                // The design size is clamped into the product size range before it is used.
                designSize = clampToInterval(designSize, region);
            }
            settings.put(Primer3Keys.PRIMER_PRODUCT_OPT_SIZE, designSize);
            settings.put(Primer3Keys.PRIMER_PAIR_WT_PRODUCT_SIZE_LT, 1.0);
            settings.put(Primer3Keys.PRIMER_PAIR_WT_PRODUCT_SIZE_GT, 1.0);
        } else {
            settings.put(Primer3Keys.PRIMER_PAIR_WT_PRODUCT_SIZE_LT, 0.0);
            settings.put(Primer3Keys.PRIMER_PAIR_WT_PRODUCT_SIZE_GT, 0.0);
        }

        // The options' own Primer3 settings are added last.
        settings.addAll(options.getPrimer3Settings());
        return settings;
    }

    /**
     * Product size range: the included region, or [1, Integer.MAX_VALUE) when there is none. For a
     * circular sequence, the exclusive maximum is capped at one past min(sequenceLength + 2 ×
     * windowSize, toBeDesignedOn). Example: length 1000, window 50, 1200 designed on gives
     * min(1100, 1200) + 1 = 1101, so [1,1101).
     */
    static Interval resolveRegion(@Nullable Interval includedRegion, int sequenceLength, boolean circular, int toBeDesignedOn, int windowSize) {
        Interval region = includedRegion;
        if (region == null) {
            region = new Interval(1, Integer.MAX_VALUE);
        }
        if (circular) {
            int maxPrime3End = Math.min(sequenceLength + 2 * windowSize, toBeDesignedOn);
            region = new Interval(region.getMin(), Math.min(region.getMaxExclusive(), maxPrime3End + 1));
        }
        return region;
    }

    /**
     * Builds the interval to use for the {@link SequenceKeys#SEQUENCE_INCLUDED_REGION} primer3 setting.
     *
     * @param targetInterval the target interval, may be null.
     * @param coordinatesTargetSequence target sequence, in the coordinates after picking coordinate system.
     * @return the region for a forced forward or reverse oligo, or null
     */
    @Nullable
    private Interval buildOligoRegion(@Nullable Interval targetInterval, CharSequence coordinatesTargetSequence) {
        final Interval includedRegion = options.getGenericRegionOptions().getPickingRegion();

        // No forced region is used when checking secondary, when there is no target, or for a
        // circular sequence without a picking region.
        if (usesCheckSecondary() || targetInterval == null || (getDocument().isCircular() && includedRegion == null)) {
            return null;
        }

        final OligoType forceOligoType = options.getTaskOptions().getForcedOligoType();

        // Forward covers from 0 to the target end, so target [100,150) gives [0,150); Reverse
        // covers from the target start to the end of the mapped sequence.
        if (forceOligoType == OligoType.Forward) {
            return new Interval(0, targetInterval.getToExclusive());
        } else if (forceOligoType == OligoType.Reverse) {
            return new Interval(targetInterval.getFrom(), coordinatesTargetSequence.length());
        } else {
            return null;
        }
    }

    /**
     * Example: for a range whose minimum is 100 and inclusive maximum is 500, 600 becomes 500, 50
     * becomes 100, and 300 is left unchanged.
     */
    private static int clampToInterval(int designSize, Interval interval) {
        if (interval.contains(designSize)) {
            return designSize;
        } else {
            return Math.max(interval.getMin(), Math.min(designSize, interval.getMaxInclusive()));
        }
    }
}
