/*
 * Holds a fixed table from primer-design option keys to the description text shown for them. The
 * table is filled once in the static initialiser and is only read afterwards, through
 * getDescription. Range options are stored under a base key plus _FROM and _TO, and switchable
 * options are also stored under the base key plus _ENABLE.
 */
package com.nordedex.plugins.primerDesign;

import java.util.HashMap;
import java.util.Map;

/**
 * This class provides descriptions for primer design options. For options that are included in multiple different primary design
 * options groups, this ensures that all of the option groups provide the same information to the user.
 */
final class PrimerOptionDescriptions {
    /**
     * Appended to a base key to name the checkbox that switches that option on; unlike the range
     * suffixes, it is private.
     */
    private static final String ENABLE_SUFFIX = "_ENABLE";
    /**
     * Appended to a range's base key, so "TARGET" plus FROM_SUFFIX gives "TARGET_FROM"; being
     * public, it lets callers build the same keys.
     */
    public static final String FROM_SUFFIX = "_FROM";
    public static final String TO_SUFFIX = "_TO";

    private static final String INCLUDED_REGION_KEY = "INCLUDED_REGION";
    private static final String TARGET_KEY = "TARGET";
    private static final String PRIMER_NUM_RETURN_KEY = "PRIMER_NUM_RETURN";
    private static final String PRIMER_PRODUCT_OPT_SIZE_KEY = "PRIMER_PRODUCT_OPT_SIZE";
    private static final String PRIMER_PRODUCT_SIZE_RANGE_KEY = "PRIMER_PRODUCT_SIZE_RANGE";
    private static final String INVERSE_PRIMERS_KEY = "INVERSE_PRIMERS";
    private static final String MAXIMUM_DEGENERACY_KEY = "MAXIMUM_DEGENERACY";
    private static final String CALCULATE_DIMERIZATION_KEY = "CALCULATE_DIMERIZATION";
    private static final String MAXIMUM_NON_MATCHING_SEQUENCES_KEY = "MAXIMUM_NUMBER_OF_NON_MATCHING_SEQUENCES";
    /**
     * Filled only by the static block below; getDescription never writes to it.
     */
    private static final Map<String, String> OPTION_DESCRIPTIONS = new HashMap<String, String>();
    /**
     * Shared by the degeneracy value key and its _ENABLE key, so both show identical text.
     */
    private static final String DEGENERACY_DESCRIPTION = "Allow ambiguities in primers. Degeneracy = Number of possible primers represented by the ambiguous primer sequence";

    static {
        OPTION_DESCRIPTIONS.put(INVERSE_PRIMERS_KEY, "Conduct inverse PCR so that primers point outward, no target is specified");

        // Both ends of each range get the same text, so the user sees one explanation whichever
        // end field is described.
        OPTION_DESCRIPTIONS.put(TARGET_KEY + FROM_SUFFIX, "Region of the sequence (bp from start) that the primer pair must surround");
        OPTION_DESCRIPTIONS.put(TARGET_KEY + TO_SUFFIX, "Region of the sequence (bp from start) that the primer pair must surround");
        OPTION_DESCRIPTIONS.put(INCLUDED_REGION_KEY + FROM_SUFFIX, "Region of the sequence (bp from start) that primers are allowed to bind to");
        OPTION_DESCRIPTIONS.put(INCLUDED_REGION_KEY + TO_SUFFIX, "Region of the sequence (bp from start) that primers are allowed to bind to");
        OPTION_DESCRIPTIONS.put(PRIMER_PRODUCT_SIZE_RANGE_KEY + FROM_SUFFIX, "Range of sizes (in bp) that the primer pair product can be");
        OPTION_DESCRIPTIONS.put(PRIMER_PRODUCT_SIZE_RANGE_KEY + TO_SUFFIX, "Range of sizes (in bp) that the primer pair product can be");
        // Written as HTML with <br> breaks, so a Swing component that renders HTML shows it on
        // three lines.
        OPTION_DESCRIPTIONS.put(PRIMER_PRODUCT_OPT_SIZE_KEY, "<html>Preferred size of the primer pair product.<br>Setting this can cause a significant increase in<br>the time taken to complete primer design</html>");
        OPTION_DESCRIPTIONS.put(PRIMER_NUM_RETURN_KEY, "Number of candidate primer pairs to design");

        // Weight keys are literals rather than named constants; the GT and LT entries form pairs
        // for values above and below the optimum.
        OPTION_DESCRIPTIONS.put("PRIMER_WT_TM_GT", "Penalty weight to use if melting point is greater than optimal");
        OPTION_DESCRIPTIONS.put("PRIMER_WT_TM_LT", "Penalty weight to use if melting point is less than optimal");
        OPTION_DESCRIPTIONS.put("PRIMER_WT_GC_PERCENT_GT", "Penalty weight to use if GC content is greater than optimal");
        OPTION_DESCRIPTIONS.put("PRIMER_WT_GC_PERCENT_LT", "Penalty weight to use if GC content point is less than optimal");
        OPTION_DESCRIPTIONS.put("PRIMER_WT_SIZE_GT", "Penalty weight to use if size of primer is greater than optimal");
        OPTION_DESCRIPTIONS.put("PRIMER_WT_SIZE_LT", "Penalty weight to use if Size of primer is less than optimal");
        // PRIMER_DIMER_WT, PAIR_DIMER_WT and PROBE_DIMER_WT all carry the same text.
        OPTION_DESCRIPTIONS.put("PRIMER_DIMER_WT", "Penalty weight to use if hairpin/dimer Tm is greater than optimal");
        OPTION_DESCRIPTIONS.put("PRIMER_WT_END_STABILITY", "Penalty for non optimal 3' stability");
        OPTION_DESCRIPTIONS.put("PAIR_DIMER_WT", "Penalty weight to use if hairpin/dimer Tm is greater than optimal");
        OPTION_DESCRIPTIONS.put("PRIMER_PAIR_WT_DIFF_TM", "Penalty for non optimal melting point difference between forward and reverse");

        // Keys in this group start with PRIMER_PAIR_WT_ and apply to the pair as a whole rather
        // than to single primers.
        OPTION_DESCRIPTIONS.put("PRIMER_PAIR_WT_IO_PENALTY", "Weight of the DNA Probe penalty in determining overall pair penalty. Disabled when not designing a probe.");
        OPTION_DESCRIPTIONS.put("PRIMER_PAIR_WT_PR_PENALTY", "Weight of the Primer penalty in determining overall pair penalty");
        OPTION_DESCRIPTIONS.put("PRIMER_PAIR_WT_PRODUCT_SIZE_GT", "Penalty weight to use if size of product greater than optimal");
        OPTION_DESCRIPTIONS.put("PRIMER_PAIR_WT_PRODUCT_SIZE_LT", "Penalty weight to use if size of product less than optimal");
        OPTION_DESCRIPTIONS.put("PRIMER_PAIR_WT_PRODUCT_TM_GT", "Penalty weight to use if melting point of product greater than optimal");
        OPTION_DESCRIPTIONS.put("PRIMER_PAIR_WT_PRODUCT_TM_LT", "Penalty weight to use if melting point of product less than optimal");

        // Probe weights use the PRIMER_IO_WT_ prefix and mirror the primer group above, with probe
        // size in place of primer size.
        OPTION_DESCRIPTIONS.put("PRIMER_IO_WT_TM_GT", "Penalty weight to use if melting point is greater than optimal");
        OPTION_DESCRIPTIONS.put("PRIMER_IO_WT_TM_LT", "Penalty weight to use if melting point is less than optimal");
        OPTION_DESCRIPTIONS.put("PRIMER_IO_WT_GC_PERCENT_GT", "Penalty weight to use if GC content is greater than optimal");
        OPTION_DESCRIPTIONS.put("PRIMER_IO_WT_GC_PERCENT_LT", "Penalty weight to use if GC content is less than optimal");
        OPTION_DESCRIPTIONS.put("PRIMER_IO_WT_SIZE_GT", "Penalty weight to use if size of probe is greater than optimal");
        OPTION_DESCRIPTIONS.put("PRIMER_IO_WT_SIZE_LT", "Penalty weight to use if size of probe is less than optimal");
        OPTION_DESCRIPTIONS.put("PROBE_DIMER_WT", "Penalty weight to use if hairpin/dimer Tm is greater than optimal");

        OPTION_DESCRIPTIONS.put(MAXIMUM_DEGENERACY_KEY, DEGENERACY_DESCRIPTION);
        OPTION_DESCRIPTIONS.put(MAXIMUM_DEGENERACY_KEY + ENABLE_SUFFIX, DEGENERACY_DESCRIPTION);
        // The non-matching key is paired with an _ENABLE key as degeneracy is, but the two get
        // different texts.
        OPTION_DESCRIPTIONS.put(MAXIMUM_NON_MATCHING_SEQUENCES_KEY, "Maximum number of bases in primers that don't match the target");
        OPTION_DESCRIPTIONS.put(MAXIMUM_NON_MATCHING_SEQUENCES_KEY + ENABLE_SUFFIX, "Allow primers to contain bases that don't match the target.");
        OPTION_DESCRIPTIONS.put(CALCULATE_DIMERIZATION_KEY, "Calculate dimerization characteristics, such as primer-dimer, that require exhaustive computation of all degeneracies");
    }

    /**
     * Exact, case-sensitive lookup that returns null for any key not stored; "TARGET" alone gives
     * null, since only "TARGET_FROM" and "TARGET_TO" are present.
     */
    public static String getDescription(String key) {
        return OPTION_DESCRIPTIONS.get(key);
    }
}
