/*
 * Declares one shared Primer3Tag constant per setting, each pairing its name string with the
 * TagType that fixes the Java value type, and keeps the list tags that findByName searches.
 * Callers pass these constants to Primer3Settings.set and get, where the tag's generic type lets
 * the compiler check the value. findByName maps a name back to the very same instance, which
 * matters because settings are keyed by tag identity, so a tag found by name reads a value that
 * was set through the constant.
 */
package com.nordedex.plugins.primerDesign.primer3io;

import com.nordedex.geneious.publicapi.utilities.Interval;

import java.util.Arrays;
import java.util.List;

/**
 * Defines all of the possible Primer3 settings.
 */
public class Primer3Tags {
    /**
     * Every member is static, and the private constructor keeps the class from being instantiated.
     */
    private Primer3Tags() { }

    /**
     * Scans tags in list order with a case-sensitive equals and returns the first match, or null
     * when nothing matches, including for a null name. E.g. "PRIMER_NUM_RETURN" returns the
     * numReturn instance itself, while "primer_num_return" returns null. The result is cast to an
     * Object-valued tag, so set accepts any object for it and the caller must supply a value of
     * the tag's real class.
     */
    public static Primer3Tag<Object, ? extends TagType<Object>> findByName(String name) {
        for (Primer3Tag<?, ?> tag : tags) {
            if(tag.getName().equals(name)) {
                //noinspection unchecked
                return (Primer3Tag<Object, ? extends TagType<Object>>) tag;
            }
        }
        // A constant declared in this class but left out of tags is never found here.
        return null;
    }

    // global tag settings

    public static final Primer3Tag<Integer, TagType.IntegerType> firstBaseIndex
            = new Primer3Tag<Integer, TagType.IntegerType>("PRIMER_FIRST_BASE_INDEX", TagType.INTEGER);
    /**
     * String-typed, so the compiler accepts any text; nothing in this class restricts which
     * strings are stored.
     */
    public static final Primer3Tag<String, TagType.StringType> task
            = new Primer3Tag<String, TagType.StringType>("PRIMER_TASK", TagType.STRING);
    /**
     * Integer-typed: set(numReturn, 5) compiles while set(numReturn, 5L) does not, since a long
     * literal boxes to Long. Counts in results are read back through OutputTag.NUM_RETURNED in
     * Primer3Output, a separate tag from this one.
     */
    public static final Primer3Tag<Integer, TagType.IntegerType> numReturn
            = new Primer3Tag<Integer, TagType.IntegerType>("PRIMER_NUM_RETURN", TagType.INTEGER);
    /**
     * Boolean-typed; Primer3Settings.get returns null for it until it is set, and unboxing that
     * null into a primitive boolean throws NullPointerException, so check for null or set it
     * first.
     */
    public static final Primer3Tag<Boolean, TagType.BooleanType> pickAnyway
            = new Primer3Tag<Boolean, TagType.BooleanType>("PRIMER_PICK_ANYWAY", TagType.BOOLEAN);
    /**
     * Held as a String rather than a file object, so the path is stored exactly as given and
     * nothing here checks that it exists.
     */
    public static final Primer3Tag<String, TagType.StringType> misprimingLibrary
            = new Primer3Tag<String, TagType.StringType>("PRIMER_MISPRIMING_LIBRARY", TagType.STRING);
    /**
     * Integer-typed although several neighbouring switches are Boolean, so set(lowercaseMasking,
     * true) does not compile and an int must be passed.
     */
    public static final Primer3Tag<Integer, TagType.IntegerType> lowercaseMasking
            = new Primer3Tag<Integer, TagType.IntegerType>("PRIMER_LOWERCASE_MASKING", TagType.INTEGER);
    /**
     * String-typed like misprimingLibrary; the two are separate keys, so setting one leaves the
     * other unset.
     */
    public static final Primer3Tag<String, TagType.StringType> internalMishybLibrary
            = new Primer3Tag<String, TagType.StringType>("PRIMER_INTERNAL_MISHYB_LIBRARY", TagType.STRING);
    /**
     * Boolean; set(thermodynamicOligoAlignment, Boolean.TRUE) and set(thermodynamicOligoAlignment,
     * true) both compile, the second through autoboxing.
     */
    public static final Primer3Tag<Boolean, TagType.BooleanType> thermodynamicOligoAlignment
            = new Primer3Tag<Boolean, TagType.BooleanType>("PRIMER_THERMODYNAMIC_OLIGO_ALIGNMENT", TagType.BOOLEAN);
    /**
     * A separate Boolean key from the oligo alignment flag above; each must be set on its own.
     */
    public static final Primer3Tag<Boolean, TagType.BooleanType> thermodynamicTemplateAlignment
            = new Primer3Tag<Boolean, TagType.BooleanType>("PRIMER_THERMODYNAMIC_TEMPLATE_ALIGNMENT", TagType.BOOLEAN);
    /**
     * A String path; Primer3Settings.set stores the reference it is handed, and no check on the
     * path happens in this class.
     */
    public static final Primer3Tag<String, TagType.StringType> thermodynamicParametersPath
            = new Primer3Tag<String, TagType.StringType>("PRIMER_THERMODYNAMIC_PARAMETERS_PATH", TagType.STRING);
    public static final Primer3Tag<Boolean, TagType.BooleanType> explainFlag
            = new Primer3Tag<Boolean, TagType.BooleanType>("PRIMER_EXPLAIN_FLAG", TagType.BOOLEAN);
    /**
     * The three pick flags are independent Boolean keys; nothing in this class or in
     * Primer3Settings requires any of them to be set or checks their combination.
     */
    public static final Primer3Tag<Boolean, TagType.BooleanType> pickLeftPrimer
            = new Primer3Tag<Boolean, TagType.BooleanType>("PRIMER_PICK_LEFT_PRIMER", TagType.BOOLEAN);
    public static final Primer3Tag<Boolean, TagType.BooleanType> pickRightPrimer
            = new Primer3Tag<Boolean, TagType.BooleanType>("PRIMER_PICK_RIGHT_PRIMER", TagType.BOOLEAN);
    public static final Primer3Tag<Boolean, TagType.BooleanType> pickInternalOligo
            = new Primer3Tag<Boolean, TagType.BooleanType>("PRIMER_PICK_INTERNAL_OLIGO", TagType.BOOLEAN);
    /**
     * qualityRangeMin and qualityRangeMax are stored independently as Integers, so a min above the
     * max is accepted here without error.
     */
    public static final Primer3Tag<Integer, TagType.IntegerType> qualityRangeMin
            = new Primer3Tag<Integer, TagType.IntegerType>("PRIMER_QUALITY_RANGE_MIN", TagType.INTEGER);
    public static final Primer3Tag<Integer, TagType.IntegerType> qualityRangeMax
            = new Primer3Tag<Integer, TagType.IntegerType>("PRIMER_QUALITY_RANGE_MAX", TagType.INTEGER);
    /**
     * Integer-typed; the class places no range on the stored number, so any int, including a
     * negative one, is accepted by set.
     */
    public static final Primer3Tag<Integer, TagType.IntegerType> tmFormula
            = new Primer3Tag<Integer, TagType.IntegerType>("PRIMER_TM_FORMULA", TagType.INTEGER);
    /**
     * Also an Integer with no range check here; set(saltCorrections, 1) compiles,
     * set(saltCorrections, 1.0) does not.
     */
    public static final Primer3Tag<Integer, TagType.IntegerType> saltCorrections
            = new Primer3Tag<Integer, TagType.IntegerType>("PRIMER_SALT_CORRECTIONS", TagType.INTEGER);
    /**
     * Boolean-typed switch; an unset value reads back as null from Primer3Settings.get.
     */
    public static final Primer3Tag<Boolean, TagType.BooleanType> liberalBase
            = new Primer3Tag<Boolean, TagType.BooleanType>("PRIMER_LIBERAL_BASE", TagType.BOOLEAN);
    /**
     * Integer-typed; left and right variants are declared further down as their own keys, and
     * setting this one does not fill them in.
     */
    public static final Primer3Tag<Integer, TagType.IntegerType> minThreePrimeDistance
            = new Primer3Tag<Integer, TagType.IntegerType>("PRIMER_MIN_THREE_PRIME_DISTANCE", TagType.INTEGER);
    /**
     * The 3 and 5 variants are two distinct Integer keys whose names differ only in the digit, so
     * findByName needs the exact string.
     */
    public static final Primer3Tag<Integer, TagType.IntegerType> min3PrimeOverlapOfJunction
            = new Primer3Tag<Integer, TagType.IntegerType>("PRIMER_MIN_3_PRIME_OVERLAP_OF_JUNCTION", TagType.INTEGER);
    public static final Primer3Tag<Integer, TagType.IntegerType> min5PrimeOverlapOfJunction
            = new Primer3Tag<Integer, TagType.IntegerType>("PRIMER_MIN_5_PRIME_OVERLAP_OF_JUNCTION", TagType.INTEGER);
    public static final Primer3Tag<Boolean, TagType.BooleanType> libAmbiguityCodesConsensus
            = new Primer3Tag<Boolean, TagType.BooleanType>("PRIMER_LIB_AMBIGUITY_CODES_CONSENSUS", TagType.BOOLEAN);
    /**
     * The four sequencing tags from here on are all Integer-typed; each is a separate key and none
     * depends on another in this code.
     */
    public static final Primer3Tag<Integer, TagType.IntegerType> sequencingInterval
            = new Primer3Tag<Integer, TagType.IntegerType>("PRIMER_SEQUENCING_INTERVAL", TagType.INTEGER);
    public static final Primer3Tag<Integer, TagType.IntegerType> sequencingLead
            = new Primer3Tag<Integer, TagType.IntegerType>("PRIMER_SEQUENCING_LEAD", TagType.INTEGER);
    public static final Primer3Tag<Integer, TagType.IntegerType> sequencingAccuracy
            = new Primer3Tag<Integer, TagType.IntegerType>("PRIMER_SEQUENCING_ACCURACY", TagType.INTEGER);
    public static final Primer3Tag<Integer, TagType.IntegerType> sequencingSpacing
            = new Primer3Tag<Integer, TagType.IntegerType>("PRIMER_SEQUENCING_SPACING", TagType.INTEGER);

    // "chemistry" (salt, primer concentration etc.)

    public static final Primer3Tag<Double, TagType.DoubleType> dntpConc
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_DNTP_CONC", TagType.DOUBLE);
    /**
     * Double-typed, like every tag in this section: set(dnaConc, 50) does not compile because the
     * int literal boxes to Integer, so write 50.0 or 50d.
     */
    public static final Primer3Tag<Double, TagType.DoubleType> dnaConc
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_DNA_CONC", TagType.DOUBLE);
    /**
     * saltMonovalent and saltDivalent are independent Double keys; neither is derived from the
     * other.
     */
    public static final Primer3Tag<Double, TagType.DoubleType> saltMonovalent
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_SALT_MONOVALENT", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> saltDivalent
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_SALT_DIVALENT", TagType.DOUBLE);
    /**
     * The internal variants are their own keys: setting dntpConc leaves internalDntpConc unset,
     * and findByName tells them apart only by the full name.
     */
    public static final Primer3Tag<Double, TagType.DoubleType> internalDntpConc
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_INTERNAL_DNTP_CONC", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> internalDnaConc
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_INTERNAL_DNA_CONC", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> internalSaltMonovalent
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_INTERNAL_SALT_MONOVALENT", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> internalSaltDivalent
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_INTERNAL_SALT_DIVALENT", TagType.DOUBLE);

    // general primer options

    public static final Primer3Tag<Integer, TagType.IntegerType> minSize
            = new Primer3Tag<Integer, TagType.IntegerType>("PRIMER_MIN_SIZE", TagType.INTEGER);
    /**
     * minSize, optSize and maxSize are Integer keys stored independently; nothing here enforces
     * min <= opt <= max, so e.g. 18, 25 and 20 are accepted as given.
     */
    public static final Primer3Tag<Integer, TagType.IntegerType> optSize
            = new Primer3Tag<Integer, TagType.IntegerType>("PRIMER_OPT_SIZE", TagType.INTEGER);
    public static final Primer3Tag<Integer, TagType.IntegerType> maxSize
            = new Primer3Tag<Integer, TagType.IntegerType>("PRIMER_MAX_SIZE", TagType.INTEGER);
    /**
     * The Tm bounds are Double where the size bounds are Integer, so set(minTm, 57) fails to
     * compile while set(minTm, 57.0) works.
     */
    public static final Primer3Tag<Double, TagType.DoubleType> minTm
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_MIN_TM", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> optTm
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_OPT_TM", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> maxTm
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_MAX_TM", TagType.DOUBLE);
    /**
     * minGc and maxGc go with optGcPercent, whose name adds Percent; all three are Double, and
     * findByName must be given each exact name.
     */
    public static final Primer3Tag<Double, TagType.DoubleType> minGc
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_MIN_GC", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> optGcPercent
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_OPT_GC_PERCENT", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> maxGc
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_MAX_GC", TagType.DOUBLE);
    /**
     * Integer-typed, unlike the Double GC bounds around it.
     */
    public static final Primer3Tag<Integer, TagType.IntegerType> gcClamp
            = new Primer3Tag<Integer, TagType.IntegerType>("PRIMER_GC_CLAMP", TagType.INTEGER);

    // primer penalty weights

    public static final Primer3Tag<Double, TagType.DoubleType> wtTmLt
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_WT_TM_LT", TagType.DOUBLE);
    /**
     * Every tag in this section is Double-typed, so integral values need a decimal, e.g.
     * set(wtTmGt, 1.0), not set(wtTmGt, 1).
     */
    public static final Primer3Tag<Double, TagType.DoubleType> wtTmGt
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_WT_TM_GT", TagType.DOUBLE);
    /**
     * wtSizeLt and wtSizeGt are two keys; setting one does not copy its value into the other.
     */
    public static final Primer3Tag<Double, TagType.DoubleType> wtSizeLt
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_WT_SIZE_LT", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> wtSizeGt
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_WT_SIZE_GT", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> wtGcPercentLt
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_WT_GC_PERCENT_LT", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> wtGcPercentGt
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_WT_GC_PERCENT_GT", TagType.DOUBLE);
    /**
     * The plain and Th forms, e.g. wtSelfAny and wtSelfAnyTh further down, are separate keys with
     * separate values.
     */
    public static final Primer3Tag<Double, TagType.DoubleType> wtSelfAny
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_WT_SELF_ANY", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> wtSelfEnd
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_WT_SELF_END", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> wtHairpinTh
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_WT_HAIRPIN_TH", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> wtNumNs
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_WT_NUM_NS", TagType.DOUBLE);
    /**
     * wtLibraryMispriming and wtTemplateMispriming are distinct keys even though they share the
     * Double type.
     */
    public static final Primer3Tag<Double, TagType.DoubleType> wtLibraryMispriming
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_WT_LIBRARY_MISPRIMING", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> wtSeqQual
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_WT_SEQ_QUAL", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> wtEndQual
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_WT_END_QUAL", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> wtPosPenalty
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_WT_POS_PENALTY", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> wtTemplateMispriming
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_WT_TEMPLATE_MISPRIMING", TagType.DOUBLE);
    /**
     * The Th tags from here are independent of their non-Th counterparts above; neither falls back
     * to the other.
     */
    public static final Primer3Tag<Double, TagType.DoubleType> wtSelfAnyTh
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_WT_SELF_ANY_TH", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> wtSelfEndTh
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_WT_SELF_END_TH", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> wtTemplateMisprimingTh
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_WT_TEMPLATE_MISPRIMING_TH", TagType.DOUBLE);
    /**
     * maxEndStability, which shares part of this name, is a separate Double key in the next
     * section.
     */
    public static final Primer3Tag<Double, TagType.DoubleType> wtEndStability
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_WT_END_STABILITY", TagType.DOUBLE);

    // primer3 maximum and minimum settings

    public static final Primer3Tag<Double, TagType.DoubleType> maxEndStability
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_MAX_END_STABILITY", TagType.DOUBLE);
    /**
     * Types are mixed in this section: most limits are Double, but maxEndGc, maxPolyX,
     * maxNsAccepted and the quality and three-prime-distance tags are Integer, so check the
     * declaration before choosing a literal.
     */
    public static final Primer3Tag<Double, TagType.DoubleType> maxLibraryMispriming
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_MAX_LIBRARY_MISPRIMING", TagType.DOUBLE);
    /**
     * Single and pair limits are separate keys: a value set for maxLibraryMispriming does not
     * bound or fill pairMaxLibraryMispriming, nor the other way round.
     */
    public static final Primer3Tag<Double, TagType.DoubleType> pairMaxLibraryMispriming
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_PAIR_MAX_LIBRARY_MISPRIMING", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> maxTemplateMispriming
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_MAX_TEMPLATE_MISPRIMING", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> pairMaxTemplateMispriming
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_PAIR_MAX_TEMPLATE_MISPRIMING", TagType.DOUBLE);
    /**
     * maxTemplateMisprimingTh is a distinct key from maxTemplateMispriming; each is read and
     * written on its own.
     */
    public static final Primer3Tag<Double, TagType.DoubleType> maxTemplateMisprimingTh
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_MAX_TEMPLATE_MISPRIMING_TH", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> pairMaxTemplateMisprimingTh
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_PAIR_MAX_TEMPLATE_MISPRIMING_TH", TagType.DOUBLE);
    /**
     * Integer-typed, so set(maxEndGc, 5) compiles and set(maxEndGc, 5.0) does not.
     */
    public static final Primer3Tag<Integer, TagType.IntegerType> maxEndGc
            = new Primer3Tag<Integer, TagType.IntegerType>("PRIMER_MAX_END_GC", TagType.INTEGER);
    /**
     * Integer like maxEndGc; the class imposes no lower or upper bound on it.
     */
    public static final Primer3Tag<Integer, TagType.IntegerType> maxPolyX
            = new Primer3Tag<Integer, TagType.IntegerType>("PRIMER_MAX_POLY_X", TagType.INTEGER);
    /**
     * The self and pair complementarity limits from here are all Double, in plain and Th forms
     * that are separate keys.
     */
    public static final Primer3Tag<Double, TagType.DoubleType> maxSelfAny
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_MAX_SELF_ANY", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> maxSelfEnd
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_MAX_SELF_END", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> pairMaxComplAny
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_PAIR_MAX_COMPL_ANY", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> pairMaxComplEnd
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_PAIR_MAX_COMPL_END", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> maxSelfAnyTh
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_MAX_SELF_ANY_TH", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> maxSelfEndTh
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_MAX_SELF_END_TH", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> pairMaxComplAnyTh
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_PAIR_MAX_COMPL_ANY_TH", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> pairMaxComplEndTh
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_PAIR_MAX_COMPL_END_TH", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> maxHairpinTh
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_MAX_HAIRPIN_TH", TagType.DOUBLE);
    /**
     * Integer-typed among mostly Double limits.
     */
    public static final Primer3Tag<Integer, TagType.IntegerType> maxNsAccepted
            = new Primer3Tag<Integer, TagType.IntegerType>("PRIMER_MAX_NS_ACCEPTED", TagType.INTEGER);
    public static final Primer3Tag<Double, TagType.DoubleType> pairMaxDiffTm
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_PAIR_MAX_DIFF_TM", TagType.DOUBLE);
    /**
     * minQuality and minEndQuality are Integer keys; no check here ties them to qualityRangeMin or
     * qualityRangeMax.
     */
    public static final Primer3Tag<Integer, TagType.IntegerType> minQuality
            = new Primer3Tag<Integer, TagType.IntegerType>("PRIMER_MIN_QUALITY", TagType.INTEGER);
    public static final Primer3Tag<Integer, TagType.IntegerType> minEndQuality
            = new Primer3Tag<Integer, TagType.IntegerType>("PRIMER_MIN_END_QUALITY", TagType.INTEGER);
    /**
     * The left and right variants are separate Integer keys beside the general
     * minThreePrimeDistance declared earlier; in this code none falls back to another.
     */
    public static final Primer3Tag<Integer, TagType.IntegerType> minLeftThreePrimeDistance
            = new Primer3Tag<Integer, TagType.IntegerType>("PRIMER_MIN_LEFT_THREE_PRIME_DISTANCE", TagType.INTEGER);
    public static final Primer3Tag<Integer, TagType.IntegerType> minRightThreePrimeDistance
            = new Primer3Tag<Integer, TagType.IntegerType>("PRIMER_MIN_RIGHT_THREE_PRIME_DISTANCE", TagType.INTEGER);

    // internal oligo specific settings (analogues of those listed above for primer)

    public static final Primer3Tag<Integer, TagType.IntegerType> internalMinSize
            = new Primer3Tag<Integer, TagType.IntegerType>("PRIMER_INTERNAL_MIN_SIZE", TagType.INTEGER);
    /**
     * Each internal size tag is Integer like its primer counterpart, so set(internalOptSize, 20)
     * compiles; the internal and primer keys hold separate values.
     */
    public static final Primer3Tag<Integer, TagType.IntegerType> internalOptSize
            = new Primer3Tag<Integer, TagType.IntegerType>("PRIMER_INTERNAL_OPT_SIZE", TagType.INTEGER);
    public static final Primer3Tag<Integer, TagType.IntegerType> internalMaxSize
            = new Primer3Tag<Integer, TagType.IntegerType>("PRIMER_INTERNAL_MAX_SIZE", TagType.INTEGER);
    /**
     * Internal Tm bounds are Double, matching minTm, optTm and maxTm.
     */
    public static final Primer3Tag<Double, TagType.DoubleType> internalMinTm
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_INTERNAL_MIN_TM", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> internalOptTm
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_INTERNAL_OPT_TM", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> internalMaxTm
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_INTERNAL_MAX_TM", TagType.DOUBLE);
    /**
     * Double-typed GC bounds; as with the primer versions, nothing checks min <= opt <= max.
     */
    public static final Primer3Tag<Double, TagType.DoubleType> internalMinGc
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_INTERNAL_MIN_GC", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> internalOptGcPercent
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_INTERNAL_OPT_GC_PERCENT", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> internalMaxGc
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_INTERNAL_MAX_GC", TagType.DOUBLE);
    /**
     * The internal weights from here to internalWtEndQual are all Double, so set(internalWtTmLt,
     * 1) does not compile while set(internalWtTmLt, 1.0) does.
     */
    public static final Primer3Tag<Double, TagType.DoubleType> internalWtTmLt
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_INTERNAL_WT_TM_LT", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> internalWtTmGt
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_INTERNAL_WT_TM_GT", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> internalWtSizeLt
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_INTERNAL_WT_SIZE_LT", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> internalWtSizeGt
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_INTERNAL_WT_SIZE_GT", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> internalWtGcPercentLt
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_INTERNAL_WT_GC_PERCENT_LT", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> internalWtGcPercentGt
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_INTERNAL_WT_GC_PERCENT_GT", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> internalWtSelfAny
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_INTERNAL_WT_SELF_ANY", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> internalWtSelfEnd
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_INTERNAL_WT_SELF_END", TagType.DOUBLE);
    /**
     * The Th and non-Th internal weights are separate keys with separate values.
     */
    public static final Primer3Tag<Double, TagType.DoubleType> internalWtSelfAnyTh
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_INTERNAL_WT_SELF_ANY_TH", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> internalWtSelfEndTh
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_INTERNAL_WT_SELF_END_TH", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> internalWtHairpinTh
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_INTERNAL_WT_HAIRPIN_TH", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> internalWtNumNs
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_INTERNAL_WT_NUM_NS", TagType.DOUBLE);
    /**
     * internalWtLibraryMishyb shares part of its name with internalMaxLibraryMishyb and
     * internalMishybLibrary; the three are separate keys, two Double and one String.
     */
    public static final Primer3Tag<Double, TagType.DoubleType> internalWtLibraryMishyb
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_INTERNAL_WT_LIBRARY_MISHYB", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> internalWtSeqQual
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_INTERNAL_WT_SEQ_QUAL", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> internalWtEndQual
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_INTERNAL_WT_END_QUAL", TagType.DOUBLE);
    /**
     * Integer, matching maxPolyX for primers.
     */
    public static final Primer3Tag<Integer, TagType.IntegerType> internalMaxPolyX
            = new Primer3Tag<Integer, TagType.IntegerType>("PRIMER_INTERNAL_MAX_POLY_X", TagType.INTEGER);
    public static final Primer3Tag<Double, TagType.DoubleType> internalMaxSelfAny
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_INTERNAL_MAX_SELF_ANY", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> internalMaxSelfEnd
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_INTERNAL_MAX_SELF_END", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> internalMaxSelfAnyTh
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_INTERNAL_MAX_SELF_ANY_TH", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> internalMaxSelfEndTh
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_INTERNAL_MAX_SELF_END_TH", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> internalMaxHairpinTh
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_INTERNAL_MAX_HAIRPIN_TH", TagType.DOUBLE);
    /**
     * Integer-typed, matching maxNsAccepted.
     */
    public static final Primer3Tag<Integer, TagType.IntegerType> internalMaxNsAccepted
            = new Primer3Tag<Integer, TagType.IntegerType>("PRIMER_INTERNAL_MAX_NS_ACCEPTED", TagType.INTEGER);
    public static final Primer3Tag<Double, TagType.DoubleType> internalMaxLibraryMishyb
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_INTERNAL_MAX_LIBRARY_MISHYB", TagType.DOUBLE);
    /**
     * Integer-typed, matching minQuality.
     */
    public static final Primer3Tag<Integer, TagType.IntegerType> internalMinQuality
            = new Primer3Tag<Integer, TagType.IntegerType>("PRIMER_INTERNAL_MIN_QUALITY", TagType.INTEGER);

    // primer pairs

    public static final Primer3Tag<Double, TagType.DoubleType> productOptTm
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_PRODUCT_OPT_TM", TagType.DOUBLE);
    /**
     * productOptTm, productMinTm and productMaxTm are Double keys stored independently, with no
     * ordering checked between them.
     */
    public static final Primer3Tag<Double, TagType.DoubleType> productMinTm
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_PRODUCT_MIN_TM", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> productMaxTm
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_PRODUCT_MAX_TM", TagType.DOUBLE);
    /**
     * The only list-valued tag in this class: the value is a List of Interval, and
     * Primer3Settings.set keeps the very list passed in, so changing that list afterwards changes
     * the stored setting. E.g. set(productSizeRange, Arrays.asList(a, b)) stores a fixed-size
     * list, which get then returns as is.
     */
    public static final Primer3Tag<List<Interval>, TagType.IntervalListType> productSizeRange
            = new Primer3Tag<List<Interval>, TagType.IntervalListType>("PRIMER_PRODUCT_SIZE_RANGE", TagType.INTERVAL_LIST);
    /**
     * Integer, while the product Tm tags above are Double.
     */
    public static final Primer3Tag<Integer, TagType.IntegerType> productOptSize
            = new Primer3Tag<Integer, TagType.IntegerType>("PRIMER_PRODUCT_OPT_SIZE", TagType.INTEGER);
    /**
     * The pair tags from here to pairWtPrPenalty are all Double, so each needs a decimal literal.
     */
    public static final Primer3Tag<Double, TagType.DoubleType> pairWtComplAny
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_PAIR_WT_COMPL_ANY", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> pairWtComplEnd
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_PAIR_WT_COMPL_END", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> pairWtComplAnyTh
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_PAIR_WT_COMPL_ANY_TH", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> pairWtComplEndTh
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_PAIR_WT_COMPL_END_TH", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> pairWtDiffTm
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_PAIR_WT_DIFF_TM", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> pairWtLibraryMispriming
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_PAIR_WT_LIBRARY_MISPRIMING", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> pairWtTemplateMispriming
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_PAIR_WT_TEMPLATE_MISPRIMING", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> pairWtTemplateMisprimingTh
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_PAIR_WT_TEMPLATE_MISPRIMING_TH", TagType.DOUBLE);
    /**
     * pairWtIoPenalty and pairWtPrPenalty are separate Double keys; each reads as null from a new
     * Primer3Settings, which starts empty.
     */
    public static final Primer3Tag<Double, TagType.DoubleType> pairWtIoPenalty
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_PAIR_WT_IO_PENALTY", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> pairWtProductSizeLt
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_PAIR_WT_PRODUCT_SIZE_LT", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> pairWtProductSizeGt
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_PAIR_WT_PRODUCT_SIZE_GT", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> pairWtProductTmLt
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_PAIR_WT_PRODUCT_TM_LT", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> pairWtProductTmGt
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_PAIR_WT_PRODUCT_TM_GT", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> pairWtPrPenalty
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_PAIR_WT_PR_PENALTY", TagType.DOUBLE);

    /**
     * outsidePenalty and insidePenalty sit outside the commented sections but are Double keys like
     * the rest and appear in tags, so findByName reaches them.
     */
    public static final Primer3Tag<Double, TagType.DoubleType> outsidePenalty
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_OUTSIDE_PENALTY", TagType.DOUBLE);
    public static final Primer3Tag<Double, TagType.DoubleType> insidePenalty
            = new Primer3Tag<Double, TagType.DoubleType>("PRIMER_INSIDE_PENALTY", TagType.DOUBLE);


    /**
     * Declared after every constant it names because static fields initialise in textual order;
     * placed above them, it would capture nulls. Arrays.asList gives a fixed-size list, so a new
     * constant must be added here too to be found by name, and list order only decides which tag
     * findByName meets first.
     */
    private static final List<Primer3Tag<?, ? extends TagType<?>>> tags = Arrays.asList(
            dnaConc,
            dntpConc,
            explainFlag,
            firstBaseIndex,
            gcClamp,
            insidePenalty,
            internalDnaConc,
            internalDntpConc,
            internalMaxGc,
            internalMaxHairpinTh,
            internalMaxLibraryMishyb,
            internalMaxNsAccepted,
            internalMaxPolyX,
            internalMaxSelfAny,
            internalMaxSelfAnyTh,
            internalMaxSelfEnd,
            internalMaxSelfEndTh,
            internalMaxSize,
            internalMaxTm,
            internalMinGc,
            internalMinQuality,
            internalMinSize,
            internalMinTm,
            internalMishybLibrary,
            internalOptGcPercent,
            internalOptSize,
            internalOptTm,
            internalSaltDivalent,
            internalSaltMonovalent,
            internalWtEndQual,
            internalWtGcPercentGt,
            internalWtGcPercentLt,
            internalWtHairpinTh,
            internalWtLibraryMishyb,
            internalWtNumNs,
            internalWtSelfAny,
            internalWtSelfAnyTh,
            internalWtSelfEnd,
            internalWtSelfEndTh,
            internalWtSeqQual,
            internalWtSizeGt,
            internalWtSizeLt,
            internalWtTmGt,
            internalWtTmLt,
            liberalBase,
            libAmbiguityCodesConsensus,
            lowercaseMasking,
            maxEndGc,
            maxEndStability,
            maxGc,
            maxHairpinTh,
            maxLibraryMispriming,
            maxNsAccepted,
            maxPolyX,
            maxSelfAny,
            maxSelfAnyTh,
            maxSelfEnd,
            maxSelfEndTh,
            maxSize,
            maxTemplateMispriming,
            maxTemplateMisprimingTh,
            maxTm,
            min3PrimeOverlapOfJunction,
            min5PrimeOverlapOfJunction,
            minEndQuality,
            minGc,
            minLeftThreePrimeDistance,
            minQuality,
            minRightThreePrimeDistance,
            minSize,
            minThreePrimeDistance,
            minTm,
            misprimingLibrary,
            numReturn,
            optGcPercent,
            optSize,
            optTm,
            outsidePenalty,
            pairMaxComplAny,
            pairMaxComplAnyTh,
            pairMaxComplEnd,
            pairMaxComplEndTh,
            pairMaxDiffTm,
            pairMaxLibraryMispriming,
            pairMaxTemplateMispriming,
            pairMaxTemplateMisprimingTh,
            pairWtComplAny,
            pairWtComplAnyTh,
            pairWtComplEnd,
            pairWtComplEndTh,
            pairWtDiffTm,
            pairWtIoPenalty,
            pairWtLibraryMispriming,
            pairWtProductSizeGt,
            pairWtProductSizeLt,
            pairWtProductTmGt,
            pairWtProductTmLt,
            pairWtPrPenalty,
            pairWtTemplateMispriming,
            pairWtTemplateMisprimingTh,
            pickAnyway,
            pickInternalOligo,
            pickLeftPrimer,
            pickRightPrimer,
            productMaxTm,
            productMinTm,
            productOptSize,
            productOptTm,
            productSizeRange,
            qualityRangeMax,
            qualityRangeMin,
            saltCorrections,
            saltDivalent,
            saltMonovalent,
            sequencingAccuracy,
            sequencingInterval,
            sequencingLead,
            sequencingSpacing,
            task,
            thermodynamicOligoAlignment,
            thermodynamicTemplateAlignment,
            thermodynamicParametersPath,
            tmFormula,
            wtEndQual,
            wtEndStability,
            wtGcPercentGt,
            wtGcPercentLt,
            wtHairpinTh,
            wtLibraryMispriming,
            wtNumNs,
            wtPosPenalty,
            wtSelfAny,
            wtSelfAnyTh,
            wtSelfEnd,
            wtSelfEndTh,
            wtSeqQual,
            wtSizeGt,
            wtSizeLt,
            wtTemplateMispriming,
            wtTemplateMisprimingTh,
            wtTmGt,
            wtTmLt
    );
}
