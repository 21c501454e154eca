package com.nordedex.plugins.primerDesign.design.designrun;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.primerDesign.DesignOptions;
import com.nordedex.plugins.primerDesign.OligoType;
import com.nordedex.plugins.primerDesign.TmSettings;
import com.nordedex.plugins.primerDesign.design.template.CircularTemplate;
import com.nordedex.plugins.primerDesign.design.template.RegionTemplate;
import com.nordedex.plugins.primerDesign.design.template.SequenceTemplate;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Intervals;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Tag;
import com.nordedex.plugins.primerDesign.primer3io.PrimerSettings;
import com.nordedex.plugins.primerDesign.primer3io.SequenceTag;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Contains the document and general user settings. This implements PrimerSettingsSource, but will generally be used to generate settings to give to Primer3.
 * If any of the primers have already been defined via a DesignWithExistingOptions, that should be used instead.
 */
public class DesignRunContext implements PrimerSettingsSource {
    /**
     * Holds the document, the user options and the region settings for one design run.
     */
    private SequenceDocument sequenceDocument;
    private DesignOptions options;

    private SequenceTemplate template;

    private RegionSettings existingPrimers;

    public DesignRunContext(SequenceDocument sequenceDocument, DesignOptions options) {
        this(sequenceDocument, options, null);
    }

    /**
     * With no region settings given, they are read from the generic region options; the template
     * is built from their flanking interval.
     */
    public DesignRunContext(SequenceDocument sequenceDocument, DesignOptions options, @Nullable RegionSettings targetMapping) {
        this.sequenceDocument = sequenceDocument;
        this.options = options;
        this.existingPrimers = targetMapping != null ? targetMapping : RegionSettings.fromOptions(options.getGenericRegionOptions());

        this.template = createTemplate(sequenceDocument, this.existingPrimers.getFlankingInterval());
    }

    /**
     * A flanking interval gives a region template, a circular sequence without one gets a circular
     * template, and otherwise the sequence is used unchanged. Overlap is the full sequence length.
     */
    static SequenceTemplate createTemplate(SequenceDocument documentRegion, @Nullable Interval enclosingInterval) {
        CharSequence fullSequence = documentRegion.getCharSequence();
        boolean circular = documentRegion.isCircular();
        int overlap = fullSequence.length();
        return enclosingInterval != null
                ? new RegionTemplate(circular, enclosingInterval, overlap)
                : (circular
                    ? new CircularTemplate(overlap)
                    : SequenceTemplate.IDENTITY);
    }

    /**
     * True when designing a pair, not a single primer.
     */
    private boolean usesPrimerFlag() {
        return options.getDesignTaskOptions().isDesigningPair();
    }

    public final SequenceDocument getSequenceDocument() {
        return sequenceDocument;
    }

    @Nullable
    public final Interval getTargetInterval() {
        return existingPrimers.getTargetInterval();
    }

    @Nullable
    public final Interval getMappedInterval() {
        // Null when there is no region interval; otherwise the region is mapped into template
        // coordinates.
        return getRegionInterval() == null ? null : getTemplate().mapInterval(existingPrimers.getRegionInterval());
    }

    @Nullable
    public final Interval getRegionInterval() {
        return existingPrimers.getRegionInterval();
    }

    @Nullable
    public final Interval getFlankingInterval() {
        return existingPrimers.getFlankingInterval();
    }

    public final CharSequence getTargetSequence() {
        return getTemplate().mapSequence(getSequenceChars());
    }

    public final CharSequence getSequenceChars() {
        return getSequenceDocument().getCharSequence();
    }

    @Override
    public SequenceTemplate getTemplate() {
        return template;
    }

    /**
     * get primer3 settings from the run context
     *
     * @param seqLength The length of the sequence to generate the settings for
     * @return PrimerSettings object with the relevant settings set with them
     */
    @Override
    public PrimerSettings getSettings(int seqLength) {
        PrimerSettings settings = new PrimerSettings();
        settings.addAll(createPrimerSettings(seqLength));
        // The padding length is passed into createSequenceSettings as its seqLength argument.
        settings.addAll(createSequenceSettings(options.getCharacteristicsOptions().getPaddingLength()));
        return settings;
    }

    private PrimerSettings createPrimerSettings(int seqLength) {
        PrimerSettings pairSettings = new PrimerSettings();
        // Set generic settings
        pairSettings.set(Primer3Tag.TASK, options.getDesignRegionType().getPrimer3String());
        int max = (Integer) options.getNumPairsOption().getValue();
        pairSettings.set(Primer3Tag.NUM_RETURN, max);
        pairSettings.addAll(options.getCharacteristicsOptions().toPrimerSettings());
        pairSettings.addAll(TmSettings.toPrimerSettings(options.getTmOptions()));

        // Cap the max sub-sequence lengths for self_any and self_end at ceil(log_2(length)).
        int maxSelfAnyLen = options.getCharacteristicsOptions().getMaxSelfAnyLength();
        int maxSelfThreePrimeLen = options.getCharacteristicsOptions().getMaxSelfEndLength();
        // Example: a 1000-base sequence gives ceil(log2 1000) = 10. Only positive lengths give a
        // useful value.
        int bestLength = ceilLog2(seqLength);
        // keep the user's max if it is shorter
        maxSelfAnyLen = Math.min(maxSelfAnyLen, bestLength);
        maxSelfThreePrimeLen = Math.min(maxSelfThreePrimeLen, bestLength);
        pairSettings.set(Primer3Tag.MAX_SELF_ANY_LENGTH, maxSelfAnyLen);
        pairSettings.set(Primer3Tag.MAX_SELF_END_LENGTH, maxSelfThreePrimeLen);

        pairSettings.addAll(createOptionalSettings());
        return pairSettings;
    }

    static int ceilLog2(int value) {
        return (int) Math.ceil(logBase(2, value));
    }

    static double logBase(int base, int value) {
        return (Math.log(value) / Math.log(base));
    }

    private PrimerSettings createOptionalSettings() {
        PrimerSettings optionalSettings = new PrimerSettings();

        String libPath = options.getMisprimingLibraryPath();
        if (libPath != null) {
            optionalSettings.set(Primer3Tag.MISPRIMING_LIBRARY, libPath);
            if (usesPrimerFlag()) {
                // Pair mispriming only applies when designing a pair
                optionalSettings.set(Primer3Tag.PAIR_MAX_LIBRARY_MISPRIMING, options.getMaxMisprimingPair());
            }
            optionalSettings.set(Primer3Tag.MAX_LIBRARY_MISPRIMING, options.getMaxMispriming());
        }
        return optionalSettings;
    }

    private PrimerSettings createSequenceSettings(int seqLength) {
        PrimerSettings sequenceSettings = new PrimerSettings();
        CharSequence templateChars = getTemplate().mapSequence(getSequenceDocument().getCharSequence());
        sequenceSettings.set(SequenceTag.TEMPLATE, templateChars.toString().toUpperCase());

        // Set the included region (ie, the region to be amplified by any pair of primers).
        Interval mappedInterval = getMappedInterval();
        if (mappedInterval != null) {
            List<?> included = Arrays.asList(Primer3Intervals.toPrimer3(mappedInterval));
            sequenceSettings.set(SequenceTag.INCLUDED_REGION, included);
        }

        // Set the primer region when designing a single primer.
        Interval primerMappedInterval = getPrimerInterval(mappedInterval, templateChars);
        if (primerMappedInterval != null) {
            sequenceSettings.set(SequenceTag.PRIMER_REGION, Primer3Intervals.toPrimer3(primerMappedInterval));
        }

        // Use the user's target region, or the whole sequence if none; on circular sequences it is clipped
        // to the padded sequence length.
        Interval primer3target = clipInterval(existingPrimers.getTargetInterval(), getSequenceDocument().getSequenceLength(), getSequenceDocument().isCircular(), templateChars.length(), seqLength);

        // When no target is set, a target from 1 to Integer.MAX_VALUE is sent, clipped only for
        // circular sequences.
        sequenceSettings.set(Primer3Tag.TARGET, Arrays.asList(primer3target));

        Integer productSize = existingPrimers.getProductSize();
        if (productSize != null) {
            if (primer3target != null) {
                // Keeps the optimal product size inside the target; example: 50 with target
                // [100,200] becomes 100.
                productSize = clampToInterval(productSize, primer3target);
            }
            sequenceSettings.set(Primer3Tag.PRODUCT_OPT_SIZE, productSize);
            sequenceSettings.set(Primer3Tag.PRODUCT_SIZE_WEIGHT_LT, 1.0);
            sequenceSettings.set(Primer3Tag.PRODUCT_SIZE_WEIGHT_GT, 1.0);
        } else {
            // Zero weights stop Primer3 from penalising product size when no size was given.
            sequenceSettings.set(Primer3Tag.PRODUCT_SIZE_WEIGHT_LT, 0.0);
            sequenceSettings.set(Primer3Tag.PRODUCT_SIZE_WEIGHT_GT, 0.0);
        }


        // add primer3 settings
        sequenceSettings.addAll(options.getPrimer3Settings());
        return sequenceSettings;
    }

    /**
     * left and right padding is for circular templates, where paddings should be maintained.
     */
    static Interval clipInterval(@Nullable Interval primer3target, int sequenceLength, boolean isCircular, int templateLength, int padding) {
        if (primer3target == null) {
            primer3target = new Interval(1, Integer.MAX_VALUE);
        }
        if (isCircular) {
            int maxTargetEnd = Math.min(sequenceLength + 2 * padding, templateLength);
            primer3target = new Interval(primer3target.getMin(), Math.min(primer3target.getMaxExclusive(), maxTargetEnd + 1));
        }
        return primer3target;
    }

    /**
     * @return the region in which a single primer is designed, or null when designing a pair, when there is no
     * mapped interval, or for a circular sequence without a flanking interval.
     */
    @Nullable
    private Interval getPrimerInterval(@Nullable Interval mappedInterval, CharSequence templateChars) {
        Interval flankWindow = existingPrimers.getFlankingInterval();
        if (usesPrimerFlag()
                || mappedInterval == null
                || (getSequenceDocument().isCircular() && flankWindow == null)) {
            return null;
        }

        OligoType designForA = options.getDesignTaskOptions().getSingleOligoType();
        if (designForA == OligoType.Forward) {
            // A forward primer may sit anywhere from the start up to the end of the mapped region;
            // a reverse primer anywhere from its start to the template end.
            return new Interval(0, mappedInterval.getToExclusive());
        } else if (designForA == OligoType.Reverse) {
            return new Interval(mappedInterval.getFrom(), templateChars.length());
        }

        return null;
    }

    /**
     * Values outside the interval are moved to its nearest inclusive end.
     */
    private static int clampToInterval(int value, Interval interval) {
        if (interval.contains(value)) {
            return value;
        }
        return Math.max(interval.getMin(), Math.min(value, interval.getMaxInclusive()));
    }
}
