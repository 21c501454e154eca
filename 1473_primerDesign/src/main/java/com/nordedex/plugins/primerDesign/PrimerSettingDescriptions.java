/*
 * Holds a fixed table of help texts for primer design settings, keyed by setting name, and returns
 * the text for a given key. The table is filled once by a static initializer when the class is
 * first used, and getDescription only reads it, so callers need no set-up call. A key that was
 * never put yields null rather than an error.
 */
package com.nordedex.plugins.primerDesign;

import java.util.HashMap;
import java.util.Map;

/**
 * Declared final and holds only static members, so it serves purely as a lookup table.
 */
final class PrimerSettingDescriptions {
    /**
     * Written only by the static block below, during class initialization; the language's
     * class-initialization rules mean any caller of getDescription sees every entry already in
     * place.
     */
    private static Map<String,String> descriptions = new HashMap<String,String>();

    static {
        // Each key is put once, and a second put with the same key would silently replace the
        // earlier text.
        descriptions.put("INVERSE_PRIMERS", "Conduct inverse PCR so that primers point outward, no target is specified");
        // The FROM and TO halves of a range share one text, so either field of the pair shows the
        // same help.
        descriptions.put("TARGET_FROM", "Region of the sequence (bp from start) that the primer pair must surround");
        descriptions.put("TARGET_TO", "Region of the sequence (bp from start) that the primer pair must surround");
        descriptions.put("INCLUDED_REGION_FROM", "Region of the sequence (bp from start) that primers are allowed to bind to");
        descriptions.put("INCLUDED_REGION_TO", "Region of the sequence (bp from start) that primers are allowed to bind to");

        // These keys cover the size of the amplified product and how many candidate pairs to
        // return.
        descriptions.put("PRIMER_PRODUCT_SIZE_RANGE_FROM", "Range of sizes (in bp) that the primer pair product can be");
        descriptions.put("PRIMER_PRODUCT_SIZE_RANGE_TO", "Range of sizes (in bp) that the primer pair product can be");
        // The html wrapper and br tags let a component that renders HTML text, such as a Swing
        // label or tooltip, show this over three lines; a plain-text consumer would show the tags
        // literally.
        descriptions.put("PRIMER_PRODUCT_OPT_SIZE", "<html>Preferred size of the primer pair product.<br>Setting this can cause a significant increase in<br>the time taken to complete primer design</html>");
        descriptions.put("PRIMER_NUM_RETURN", "Number of candidate primer pairs to design");

        // Each GT/LT pair holds separate weights for overshooting and for undershooting the
        // optimum of the same quantity.
        descriptions.put("PRIMER_WT_TM_GT", "Penalty weight to use if melting point is greater than optimal");
        descriptions.put("PRIMER_WT_TM_LT", "Penalty weight to use if melting point is less than optimal");
        descriptions.put("PRIMER_WT_GC_PERCENT_GT", "Penalty weight to use if GC content is greater than optimal");
        descriptions.put("PRIMER_WT_GC_PERCENT_LT", "Penalty weight to use if GC content point is less than optimal");
        descriptions.put("PRIMER_WT_SIZE_GT", "Penalty weight to use if size of primer is greater than optimal");
        descriptions.put("PRIMER_WT_SIZE_LT", "Penalty weight to use if Size of primer is less than optimal");
        descriptions.put("PRIMER_WT_COMPL_ANY", "Penalty weight for non optimal hairpin score");
        descriptions.put("PRIMER_WT_COMPL_END", "Penalty weight for non optimal Primer-Dimer score");
        descriptions.put("PRIMER_WT_END_STABILITY", "Penalty for non optimal 3' stability");

        // Pair-level weights; the two COMPL entries reuse the wording of the single-primer entries
        // above.
        descriptions.put("PRIMER_PAIR_WT_COMPL_ANY", "Penalty weight for non optimal hairpin score");
        descriptions.put("PRIMER_PAIR_WT_COMPL_END", "Penalty weight for non optimal Primer-Dimer score");
        descriptions.put("PRIMER_PAIR_WT_DIFF_TM", "Penalty for non optimal melting point difference between forward and reverse");
        descriptions.put("PRIMER_PAIR_WT_IO_PENALTY", "Weight of the DNA Probe penalty in determining overall pair penalty");
        descriptions.put("PRIMER_PAIR_WT_PR_PENALTY", "Weight of the Primer penalty in determining overall pair penalty");
        descriptions.put("PRIMER_PAIR_WT_PRODUCT_SIZE_GT", "Penalty weight to use if size of product greater than optimal");
        descriptions.put("PRIMER_PAIR_WT_PRODUCT_SIZE_LT", "Penalty weight to use if size of product less than optimal");
        descriptions.put("PRIMER_PAIR_WT_PRODUCT_TM_GT", "Penalty weight to use if melting point of product greater than optimal");
        descriptions.put("PRIMER_PAIR_WT_PRODUCT_TM_LT", "Penalty weight to use if melting point of product less than optimal");

        // IO entries apply to the probe, mirroring the single-primer weights above.
        descriptions.put("PRIMER_IO_WT_TM_GT", "Penalty weight to use if melting point is greater than optimal");
        descriptions.put("PRIMER_IO_WT_TM_LT", "Penalty weight to use if melting point is less than optimal");
        descriptions.put("PRIMER_IO_WT_GC_PERCENT_GT", "Penalty weight to use if GC content is greater than optimal");
        descriptions.put("PRIMER_IO_WT_GC_PERCENT_LT", "Penalty weight to use if GC content is less than optimal");
        descriptions.put("PRIMER_IO_WT_SIZE_GT", "Penalty weight to use if size of probe is greater than optimal");
        descriptions.put("PRIMER_IO_WT_SIZE_LT", "Penalty weight to use if size of probe is less than optimal");
        descriptions.put("PRIMER_IO_WT_COMPL_ANY", "Penalty for non optimal hairpin score");

        // The value key and its _ENABLE switch share one text, so the switch and the number it
        // enables explain the same feature.
        descriptions.put("MAXIMUM_DEGENERACY", "Allow ambiguities in primers. Degeneracy = Number of possible primers represented by the ambiguous primer sequence");
        descriptions.put("MAXIMUM_DEGENERACY_ENABLE", "Allow ambiguities in primers. Degeneracy = Number of possible primers represented by the ambiguous primer sequence");
        descriptions.put("MAXIMUM_NUMBER_OF_NON_MATCHING_SEQUENCES", "Maximum number of bases in primers that don't match the target");
        // Unlike the degeneracy pair, this switch has its own shorter text apart from its value
        // key.
        descriptions.put("MAXIMUM_NUMBER_OF_NON_MATCHING_SEQUENCES_ENABLE", "Allow primers to contain bases that don't match the target.");
        descriptions.put("CALCULATE_DIMERIZATION", "Calculate dimerization characteristics, such as primer-dimer, that require exhaustive computation of all degeneracies");
    }

    /**
     * Returns the stored text, or null for an unknown key or a null key, since HashMap allows a
     * null lookup and finds no entry for it.
     */
    public static String getDescription(String key) {
        return descriptions.get(key);
    }
}
