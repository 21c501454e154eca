/*
 * A fixed lookup table from primer design option keys to the human-readable text that explains
 * each option. The table is filled once by the static initializer when the class loads, and
 * getDescription only reads it afterwards. Keys are matched exactly and are case-sensitive, so a
 * key with no entry here gets no description text.
 */
package com.nordedex.plugins.primerDesign;

import java.util.HashMap;
import java.util.Map;

final class PrimerOptionDescriptions {
    /**
     * Maps an option key to its description. It is written only in the static block below. Because
     * it is a HashMap, the entries have no iteration order.
     */
    private static Map<String, String> DESCRIPTIONS = new HashMap<String, String>();
    static {
        // Inverse PCR is described as having no target, so this option stands apart from the
        // TARGET_FROM/TARGET_TO pair that follows.
        DESCRIPTIONS.put("INVERSE_PRIMERS", "Conduct inverse PCR so that primers point outward, no target is specified");
        // The FROM and TO ends of a region share one sentence, so both spinners of a range show
        // identical text.
        DESCRIPTIONS.put("TARGET_FROM", "Region of the sequence (bp from start) that the primer pair must surround");
        DESCRIPTIONS.put("TARGET_TO", "Region of the sequence (bp from start) that the primer pair must surround");
        DESCRIPTIONS.put("INCLUDED_REGION_FROM", "Region of the sequence (bp from start) that primers are allowed to bind to");
        DESCRIPTIONS.put("INCLUDED_REGION_TO", "Region of the sequence (bp from start) that primers are allowed to bind to");
        DESCRIPTIONS.put("PRIMER_PRODUCT_SIZE_RANGE_FROM", "Range of sizes (in bp) that the primer pair product can be");
        DESCRIPTIONS.put("PRIMER_PRODUCT_SIZE_RANGE_TO", "Range of sizes (in bp) that the primer pair product can be");
        // The text is wrapped in html tags with br line breaks. A component that renders HTML will
        // therefore show it on three lines rather than one long line.
        DESCRIPTIONS.put("PRIMER_PRODUCT_OPT_SIZE", "<html>Preferred size of the primer pair product.<br>Setting this can cause a significant increase in<br>the time taken to complete primer design</html>");
        DESCRIPTIONS.put("PRIMER_NUM_RETURN", "Number of candidate primer pairs to design");

        // From here to PRIMER_WT_COMPL_END are weights for a single primer's penalty. Each
        // quantity has separate GT and LT weights, for deviation above and below the optimum.
        DESCRIPTIONS.put("PRIMER_WT_TM_GT", "Penalty weight to use if melting point is greater than optimal");
        DESCRIPTIONS.put("PRIMER_WT_TM_LT", "Penalty weight to use if melting point is less than optimal");
        DESCRIPTIONS.put("PRIMER_WT_GC_PERCENT_GT", "Penalty weight to use if GC content is greater than optimal");
        DESCRIPTIONS.put("PRIMER_WT_GC_PERCENT_LT", "Penalty weight to use if GC content point is less than optimal");
        DESCRIPTIONS.put("PRIMER_WT_SIZE_GT", "Penalty weight to use if size of primer is greater than optimal");
        DESCRIPTIONS.put("PRIMER_WT_SIZE_LT", "Penalty weight to use if Size of primer is less than optimal");
        DESCRIPTIONS.put("PRIMER_WT_COMPL_ANY", "Penalty weight for non optimal hairpin score");
        DESCRIPTIONS.put("PRIMER_WT_COMPL_END", "Penalty weight for non optimal Primer-Dimer score");

        // The PRIMER_PAIR_ entries below reuse some sentences from the single-primer group. The
        // key prefix, not the text, tells the two groups apart.
        DESCRIPTIONS.put("PRIMER_WT_END_STABILITY", "Penalty for non optimal 3' stability");
        DESCRIPTIONS.put("PRIMER_PAIR_WT_COMPL_ANY", "Penalty weight for non optimal hairpin score");
        DESCRIPTIONS.put("PRIMER_PAIR_WT_COMPL_END", "Penalty weight for non optimal Primer-Dimer score");
        DESCRIPTIONS.put("PRIMER_PAIR_WT_DIFF_TM", "Penalty for non optimal melting point difference between forward and reverse");
        // The IO and PR weights set how much the probe penalty and the primer penalty each count
        // toward the overall pair penalty.
        DESCRIPTIONS.put("PRIMER_PAIR_WT_IO_PENALTY", "Weight of the DNA Probe penalty in determining overall pair penalty");
        DESCRIPTIONS.put("PRIMER_PAIR_WT_PR_PENALTY", "Weight of the Primer penalty in determining overall pair penalty");
        DESCRIPTIONS.put("PRIMER_PAIR_WT_PRODUCT_SIZE_GT", "Penalty weight to use if size of product greater than optimal");
        DESCRIPTIONS.put("PRIMER_PAIR_WT_PRODUCT_SIZE_LT", "Penalty weight to use if size of product less than optimal");
        DESCRIPTIONS.put("PRIMER_PAIR_WT_PRODUCT_TM_GT", "Penalty weight to use if melting point of product greater than optimal");
        DESCRIPTIONS.put("PRIMER_PAIR_WT_PRODUCT_TM_LT", "Penalty weight to use if melting point of product less than optimal");
        // The PRIMER_IO_ keys are the probe's counterparts of the primer weights above, as the
        // SIZE texts that mention a probe show.
        DESCRIPTIONS.put("PRIMER_IO_WT_TM_GT", "Penalty weight to use if melting point is greater than optimal");
        DESCRIPTIONS.put("PRIMER_IO_WT_TM_LT", "Penalty weight to use if melting point is less than optimal");
        DESCRIPTIONS.put("PRIMER_IO_WT_GC_PERCENT_GT", "Penalty weight to use if GC content is greater than optimal");
        DESCRIPTIONS.put("PRIMER_IO_WT_GC_PERCENT_LT", "Penalty weight to use if GC content is less than optimal");
        DESCRIPTIONS.put("PRIMER_IO_WT_SIZE_GT", "Penalty weight to use if size of probe is greater than optimal");
        DESCRIPTIONS.put("PRIMER_IO_WT_SIZE_LT", "Penalty weight to use if size of probe is less than optimal");
        DESCRIPTIONS.put("PRIMER_IO_WT_COMPL_ANY", "Penalty for non optimal hairpin score");


        // The value key and its _ENABLE switch carry the same description, so the checkbox and the
        // number field explain the same setting.
        DESCRIPTIONS.put("MAXIMUM_DEGENERACY", "Allow ambiguities in primers. Degeneracy = Number of possible primers represented by the ambiguous primer sequence");
        DESCRIPTIONS.put("MAXIMUM_DEGENERACY_ENABLE", "Allow ambiguities in primers. Degeneracy = Number of possible primers represented by the ambiguous primer sequence");
        DESCRIPTIONS.put("MAXIMUM_NUMBER_OF_NON_MATCHING_SEQUENCES", "Maximum number of bases in primers that don't match the target");
        DESCRIPTIONS.put("MAXIMUM_NUMBER_OF_NON_MATCHING_SEQUENCES_ENABLE", "Allow primers to contain bases that don't match the target.");
    }

    /**
     * Returns the stored text for an exact key match. An unknown or null key yields null from
     * HashMap.get, and callers get no default string.
     */
    public static String getDescription(String option) {
        return DESCRIPTIONS.get(option);
    }
}
