/*
 * Static lookup of hover text keyed by option name, filled once in the static initializer when the
 * class loads and read through getTooltip. Texts that need several lines are wrapped in <html> and
 * broken with <br>.
 */
package com.nordedex.plugins.primerDesign;

import java.util.HashMap;
import java.util.Map;

/**
 * This class holds the tooltips that are used when the user hovers the mouse over an option.
 */
public final class Tooltips {

   /**
    * Raw, mutable static map from option name to tooltip text; every value put into it is a
    * String.
    */
   private static Map tooltips = new HashMap();

   static {
       // Paired FROM and TO keys carry identical text because both fields describe the same single
       // region or range.
       tooltips.put("INVERSE_PRIMERS", "Conduct inverse PCR so that primers point outward, no target is specified");
       tooltips.put("TARGET_FROM", "Region of the sequence (bp from start) that the primer pair must surround");
       tooltips.put("TARGET_TO", "Region of the sequence (bp from start) that the primer pair must surround");
       tooltips.put("INCLUDED_REGION_FROM", "Region of the sequence (bp from start) that primers are allowed to bind to");
       tooltips.put("INCLUDED_REGION_TO", "Region of the sequence (bp from start) that primers are allowed to bind to");
       tooltips.put("PRIMER_PRODUCT_SIZE_RANGE_FROM", "Range of sizes (in bp) that the primer pair product can be");
       tooltips.put("PRIMER_PRODUCT_SIZE_RANGE_TO", "Range of sizes (in bp) that the primer pair product can be");
       // HTML text splits the warning about run time over three lines.
       tooltips.put("PRIMER_PRODUCT_OPT_SIZE", "<html>Preferred size of the primer pair product.<br>Setting this can cause a significant increase in<br>the time taken to complete primer design</html>");
       tooltips.put("PRIMER_NUM_RETURN", "Number of candidate primer pairs to design");
       tooltips.put("PRIMER_MIN_TM", "Minimum melting point (deg. celcius) a primer can have");
       tooltips.put("PRIMER_MAX_TM", "Maiximum melting point (deg. celcius) a primer can have");
       tooltips.put("PRIMER_OPT_TM", "Preferred melting point (deg. celcius) for primers");
       // For the product melting-point options, the text tells the user that 0 means no value is
       // specified.
       tooltips.put("PRIMER_PRODUCT_MIN_TM", "Minimum melting point (deg. celcius) the product can have, 0 indicates do not specify");
       tooltips.put("PRIMER_PRODUCT_MAX_TM", "Maiximum melting point (deg. celcius) the product can have, 0 indicates do not specify");
       tooltips.put("PRIMER_PRODUCT_OPT_TM", "Preferred melting point (deg. celcius) for the product, 0 indicates do not specify");
       tooltips.put("PRIMER_INTERNAL_OLIGO_MIN_TM", "Minimum melting (deg. celcius) point a DNA probe can have");
       tooltips.put("PRIMER_INTERNAL_OLIGO_MAX_TM", "Maiximum melting point (deg. celcius) a DNA probe can have");
       tooltips.put("PRIMER_INTERNAL_OLIGO_OPT_TM", "Preferred melting point (deg. celcius) for DNA probes");
       // GC entries are percentages and size entries are base pairs, as stated in each text.
       tooltips.put("PRIMER_MIN_GC", "Minimum GC base content (%) a primer can have");
       tooltips.put("PRIMER_MAX_GC", "Maiximum GC base content (%) a primer can have");
       tooltips.put("PRIMER_OPT_GC_PERCENT", "Preferred GC base content (%) for primers");
       tooltips.put("PRIMER_INTERNAL_OLIGO_MIN_GC", "Minimum GC base content (%) a DNA probe can have");
       tooltips.put("PRIMER_INTERNAL_OLIGO_MAX_GC", "Maiximum GC base content (%) a DNA probe can have");
       tooltips.put("PRIMER_INTERNAL_OLIGO_OPT_GC_PERCENT", "Preferred GC base content (%) for DNA probes");
       tooltips.put("PRIMER_MIN_SIZE", "Minimum size (bp) a primer can be");
       tooltips.put("PRIMER_MAX_SIZE", "Maiximum size (bp) a primer can be");
       tooltips.put("PRIMER_OPT_SIZE", "Preferred size (bp) for primers");
       tooltips.put("PRIMER_INTERNAL_OLIGO_MIN_SIZE", "Minimum size (bp) a DNA probe can be");
       tooltips.put("PRIMER_INTERNAL_OLIGO_MAX_SIZE", "Maiximum size (bp) a DNA probe can be");
       tooltips.put("PRIMER_INTERNAL_OLIGO_OPT_SIZE", "Preferred size (bp) for DNA probes");
       // HTML-wrapped entries keep long explanations on separate lines, with the key term in bold
       // where given.
       tooltips.put("PRIMER_MAX_DIFF_TM", "<html>Maximum difference (deg. celcius) between<br>the forward and reverse primer melting points</html>");
       tooltips.put("PRIMER_GC_CLAMP", "Primers must have this number of consecutive Gs and Cs at the 3' end");
       tooltips.put("PRIMER_MAX_END_STABILITY", "Maximum stability for the five 3' bases of a primer: A bigger number means a more stable 3' end.");
       // The self-complementarity scores are labelled here as hairpin and primer-dimer measures,
       // the same terms Oligo uses for its qualifier names.
       tooltips.put("PRIMER_SELF_ANY", "<html>Maximum allowable local alignment score for a primer to itself<br>and forward primer to reverse primer<br>A measure of a primer's tendency to form <b>hairpins</b></html>");
       tooltips.put("PRIMER_SELF_END", "<html>Maximum allowable 3'-anchored global alignment score for a primer to itself<br>and forward primer to reverse primer<br>A measure of a primer's tendency to form <b>primer dimers</b></html>");
       tooltips.put("PRIMER_MAX_POLY_X", "Maximum allowable length (bp) of a mononucleotide repeat in primers");
       tooltips.put("PRIMER_INSIDE_PENALTY", "Penalty given to a primer which overlaps the target based on the extent of the overlap");
       tooltips.put("PRIMER_INTERNAL_OLIGO_SELF_ANY", "<html>Maximum allowable local alignment score for a DNA probe to itself<br>A measure of a DNA probe's tendency to form <b>hairpins</b></html>");
       tooltips.put("PRIMER_INTERNAL_OLIGO_SELF_END", "<html>Maximum allowable 3'-anchored global alignment score for a DNA probe to itself<br>A measure of a DNA probe's tendency to form <b>primer dimers</b></html>");
       tooltips.put("PRIMER_INTERNAL_OLIGO_MAX_POLY_X", "Maximum allowable length (bp) of a mononucleotide repeat in DNA probes");
       // PRIMER_WT_* entries describe primer penalty weights; the PRIMER_IO_WT_* entries below
       // repeat their wording, with the size entries naming the probe.
       tooltips.put("PRIMER_WT_TM_GT", "Penalty weight to use if melting point is greater than optimal");
       tooltips.put("PRIMER_WT_TM_LT", "Penalty weight to use if melting point is less than optimal");
       tooltips.put("PRIMER_WT_GC_PERCENT_GT", "Penalty weight to use if GC content is greater than optimal");
       tooltips.put("PRIMER_WT_GC_PERCENT_LT", "Penalty weight to use if GC content point is less than optimal");
       tooltips.put("PRIMER_WT_SIZE_GT", "Penalty weight to use if size of primer is greater than optimal");
       tooltips.put("PRIMER_WT_SIZE_LT", "Penalty weight to use if Size of primer is less than optimal");
       tooltips.put("PRIMER_WT_COMPL_ANY", "Penalty weight for non optimal hairpin score");
       tooltips.put("PRIMER_WT_COMPL_END", "Penalty weight for non optimal Primer-Dimer score");
       tooltips.put("PRIMER_WT_END_STABILITY", "Penalty for non optimal 3' stability");
       // Pair weights reuse the hairpin and Primer-Dimer wording of the single-primer weights
       // above.
       tooltips.put("PRIMER_PAIR_WT_COMPL_ANY", "Penalty weight for non optimal hairpin score");
       tooltips.put("PRIMER_PAIR_WT_COMPL_END", "Penalty weight for non optimal Primer-Dimer score");
       tooltips.put("PRIMER_PAIR_WT_DIFF_TM", "Penalty for non optimal melting point difference between forward and reverse");
       tooltips.put("PRIMER_PAIR_WT_IO_PENALTY", "Weight of the DNA Probe penalty in determining overall pair penalty");
       tooltips.put("PRIMER_PAIR_WT_PR_PENALTY", "Weight of the Primer penalty in determining overall pair penalty");
       tooltips.put("PRIMER_PAIR_WT_PRODUCT_SIZE_GT", "Penalty weight to use if size of product greater than optimal");
       tooltips.put("PRIMER_PAIR_WT_PRODUCT_SIZE_LT", "Penalty weight to use if size of product less than optimal");
       tooltips.put("PRIMER_PAIR_WT_PRODUCT_TM_GT", "Penalty weight to use if melting point of product greater than optimal");
       tooltips.put("PRIMER_PAIR_WT_PRODUCT_TM_LT", "Penalty weight to use if melting point of product less than optimal");
       tooltips.put("PRIMER_IO_WT_TM_GT", "Penalty weight to use if melting point is greater than optimal");
       tooltips.put("PRIMER_IO_WT_TM_LT", "Penalty weight to use if melting point is less than optimal");
       tooltips.put("PRIMER_IO_WT_GC_PERCENT_GT", "Penalty weight to use if GC content is greater than optimal");
       tooltips.put("PRIMER_IO_WT_GC_PERCENT_LT", "Penalty weight to use if GC content is less than optimal");
       tooltips.put("PRIMER_IO_WT_SIZE_GT", "Penalty weight to use if size of probe is greater than optimal");
       tooltips.put("PRIMER_IO_WT_SIZE_LT", "Penalty weight to use if size of probe is less than optimal");
       tooltips.put("PRIMER_IO_WT_COMPL_ANY", "Penalty for non optimal hairpin score");
       // The _ENABLE keys describe checkboxes, so their text starts with "Tick".
       tooltips.put("MAXIMUM_AMBIGUITIES_ALLOWED", "The maximum number of ambiguities in the primer regions");
       tooltips.put("MAXIMUM_AMBIGUITIES_ALLOWED_ENABLE", "Tick to design/test with sequences that contain ambiguous residues");
       tooltips.put("MAXIMUM_NUMBER_OF_NON_MATCHING_SEQUENCES_ENABLE", "Tick to specify the number of residues within a primer or probe that do not match");
    }


    /**
     * Returns null for any option name that has no entry; the cast succeeds because only String
     * values are put into the map.
     */
    public static String getTooltip(String optionName) {
        return (String)tooltips.get(optionName);
    }
}
