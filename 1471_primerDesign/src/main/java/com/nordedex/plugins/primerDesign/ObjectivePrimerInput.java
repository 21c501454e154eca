/*
 * Defines the penalty weight options for designing primers. The keys follow the Primer3 PRIMER_WT_
 * and PRIMER_PAIR_WT_ tag names. The class overrides WeightingOptions hooks that take a criteria
 * type; getDividerLabel shows that type 0 means individual primers and type 1 means primer pairs.
 * addExtraOptions registers four weights beyond the shared ones, and addExtraComponents lays them
 * out in the panel section for the matching type.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.components.OptionsPanel;

public class ObjectivePrimerInput extends WeightingOptions{

    //Individual Primers
    public static final String TM_LT = "PRIMER_WT_TM_LT";
    public static final String TM_GT = "PRIMER_WT_TM_GT";
    public static final String SIZE_LT = "PRIMER_WT_SIZE_LT";
    public static final String SIZE_GT = "PRIMER_WT_SIZE_GT";
    public static final String GC_PERCENT_LT = "PRIMER_WT_GC_PERCENT_LT";
    public static final String GC_PERCENT_GT = "PRIMER_WT_GC_PERCENT_GT";
    public static final String COMPL_ANY = "PRIMER_WT_COMPL_ANY";
    public static final String COMPL_END = "PRIMER_WT_COMPL_END";
    public static final String END_STABILITY = "PRIMER_WT_END_STABILITY";

    //Pairs of Primers
    public static final String PAIR_PRODUCT_SIZE_LT = "PRIMER_PAIR_WT_PRODUCT_SIZE_LT";
    public static final String PAIR_PRODUCT_SIZE_GT = "PRIMER_PAIR_WT_PRODUCT_SIZE_GT";

    public static final String PAIR_PRODUCT_TM_LT = "PRIMER_PAIR_WT_PRODUCT_TM_LT";
    public static final String PAIR_PRODUCT_TM_GT = "PRIMER_PAIR_WT_PRODUCT_TM_GT";
    public static final String PAIR_DIFF_TM = "PRIMER_PAIR_WT_DIFF_TM";

    public static final String PAIR_COMPL_ANY = "PRIMER_PAIR_WT_COMPL_ANY";
    public static final String PAIR_COMPL_END = "PRIMER_PAIR_WT_COMPL_END";

    public static final String PAIR_PR_PENALTY = "PRIMER_PAIR_WT_PR_PENALTY";
    public static final String PAIR_IO_PENALTY = "PRIMER_PAIR_WT_IO_PENALTY";

    /**
     * Passes the name "primer" and two prefixes, one for single primers and one for pairs. The
     * probe variant passes a single prefix.
     */
    public ObjectivePrimerInput() {
        super("primer", "PRIMER", "PRIMER_PAIR");
    }

    /**
     * Only type 1, the pair section, counts as having pair-product criteria.
     */
    protected boolean forPairProduct(int criteriaType) {
        return criteriaType == 1;
    }

    protected boolean shouldIncludePrimerDimerPenaltyOption(int criteriaType) {
        return true;
    }

    /**
     * Any type other than 0 or 1 gets null, meaning no label.
     */
    protected String getDividerLabel(int criteriaType) {
        switch(criteriaType) {
            case 0:
                return "Individual Primer Penalty Weights";
            case 1:
                return "Primer Pair Penalty Weights";
        }
        return null;
    }

    protected void addExtraOptions() {
        // All four weights are non-negative with no upper bound. The primer penalty defaults to
        // 1.0 and the other three default to 0.0.
        addDoubleOption(END_STABILITY, "3' Stability:", 0.0, 0, Double.MAX_VALUE);
        addDoubleOption(PAIR_DIFF_TM, "Melting Point Diff:", 0.0, 0, Double.MAX_VALUE);

        addDoubleOption(PAIR_PR_PENALTY, "Primer Penalty:", 1.0, 0, Double.MAX_VALUE);
        addDoubleOption(PAIR_IO_PENALTY, "DNA Probe penalty:", 0.0, 0, Double.MAX_VALUE);
    }

    /**
     * The 3' stability weight goes in the individual-primer section. In the pair section, the
     * primer and probe penalties share one row, followed by a row for the melting point
     * difference. Other types add nothing.
     */
    protected void addExtraComponents(OptionsPanel optionsPanel, int type) {
        if(type == 0) {
            addComponentRowForPenaltyOptions(optionsPanel, END_STABILITY, null);
        } else if(type == 1) {
            addComponentRowForPenaltyOptions(optionsPanel, PAIR_PR_PENALTY, PAIR_IO_PENALTY);
            addComponentRowForPenaltyOptions(optionsPanel, PAIR_DIFF_TM, null);
        }

    }
}
