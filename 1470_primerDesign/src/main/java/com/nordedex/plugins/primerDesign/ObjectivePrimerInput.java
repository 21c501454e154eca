package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.components.OptionsPanel;

/**
 * An utility class that handles the optimization criteria for primers.
 */
public class ObjectivePrimerInput extends WeightingOptions {

    // Option key for the optimization criterion Melting Temperature less than.
    public static final String TM_LT_WEIGHT = "PRIMER_WT_TM_LT";

    // Option key for the optimization criterion Melting Temperature greater than.
    public static final String TM_GT_WEIGHT = "PRIMER_WT_TM_GT";

    // Option key for the optimization criterion Primer Size less than.
    public static final String SIZE_LT_WEIGHT = "PRIMER_WT_SIZE_LT";

    // Option key for the optimization criterion Primer Size greater than.
    public static final String SIZE_GT_WEIGHT = "PRIMER_WT_SIZE_GT";

    // Option key for the optimization criterion GC % less than.
    public static final String GC_PERCENT_LT_WEIGHT = "PRIMER_WT_GC_PERCENT_LT";

    // Option key for the optimization criterion GC % greater than.
    public static final String GC_PERCENT_GT_WEIGHT = "PRIMER_WT_GC_PERCENT_GT";

    // Option key for the optimization criterion 3' stability.
    public static final String END_STABILITY_WEIGHT = "PRIMER_WT_END_STABILITY";

    // Option key for the optimization criterion Product Size less than.
    public static final String PRODUCT_SIZE_LT_PAIR_WEIGHT = "PRIMER_PAIR_WT_PRODUCT_SIZE_LT";

    // Option key for the optimization criterion Product Size greater than.
    public static final String PRODUCT_SIZE_GT_PAIR_WEIGHT = "PRIMER_PAIR_WT_PRODUCT_SIZE_GT";

    // Option key for the optimization criterion Product Tm less than.
    public static final String PRODUCT_TM_LT_PAIR_WEIGHT = "PRIMER_PAIR_WT_PRODUCT_TM_LT";

    // Option key for the optimization criterion Product Tm greater than.
    public static final String PRODUCT_TM_GT_PAIR_WEIGHT = "PRIMER_PAIR_WT_PRODUCT_TM_GT";

    // Option key for the optimization criterion Tm difference.
    public static final String DIFF_TM_PAIR_WEIGHT = "PRIMER_PAIR_WT_DIFF_TM";

    // Option key for the optimization criterion Primer pair generic penalty.
    public static final String PR_PENALTY_PAIR_WEIGHT = "PRIMER_PAIR_WT_PR_PENALTY";

    // Option key for the optimization criterion DNA probe penalty.
    public static final String IO_PENALTY_PAIR_WEIGHT = "PRIMER_PAIR_WT_IO_PENALTY";

    // key used to store primer dimer tendencies
    static final String PRIMER_DIMER_KEY = "PRIMER_DIMER_WT";

    // key used to store pair dimer tendencies
    static final String PAIR_DIMER_KEY = "PAIR_DIMER_WT";

    private DoubleOption probePenaltyOption;
    private DoubleOption primerDimerOption;
    private DoubleOption pairDimerOption;



    /**
     * Constructs an instance of the class
     */
    public ObjectivePrimerInput() {
        // "PRIMER" and "PRIMER_PAIR" are the key prefixes for groups 0 and 1; group 1 is the pair
        // group, as isPairIndex shows.
        super("primer", "PRIMER", "PRIMER_PAIR");
    }

    @Override
    protected boolean isPairIndex(int i) {
        return i == 1;
    }

    @Override
    protected String getGroupTitle(int i) {
        switch(i){
            case 0:
                return "Individual Primer Penalty Weights";
            case 1:
                return "Primer Pair Penalty Weights";
            default:
                return null;
        }
    }

    @Override
    protected void addOptions() {
        addDoubleOption(END_STABILITY_WEIGHT, "3' Stability:", 0.0, 0.0, Double.MAX_VALUE);
        addDoubleOption(DIFF_TM_PAIR_WEIGHT, "Melting Point Diff:", 0.0, 0.0, Double.MAX_VALUE);
        addDoubleOption(PR_PENALTY_PAIR_WEIGHT, "Primer Penalty:", 1.0, 0.0, Double.MAX_VALUE);
        probePenaltyOption = addDoubleOption(IO_PENALTY_PAIR_WEIGHT, "DNA Probe penalty:", 0.0, 0.0, Double.MAX_VALUE);
        // The probe penalty weight reads as 0.0 while disabled, so it has no effect when no probe
        // is designed.
        probePenaltyOption.setDisabledValue(0.0);
        // Both dimer options share the label "Dimer Tm:" but have different keys. Each is placed
        // in its own group by addGroupFields.
        primerDimerOption = addDoubleOption(PRIMER_DIMER_KEY, "Dimer Tm:", 0.0, 0.0, Double.MAX_VALUE);
        pairDimerOption = addDoubleOption(PAIR_DIMER_KEY, "Dimer Tm:", 0.0, 0.0, Double.MAX_VALUE);
    }

    public DoubleOption getProbePenaltyOption() {
        return probePenaltyOption;
    }

    public DoubleOption getPrimerDimerOption() {
        return primerDimerOption;
    }

    public DoubleOption getPairDimerOption() {
        return pairDimerOption;
    }

    @Override
    protected void addGroupFields(OptionsPanel panel, int group) {
        if(group == 0) {
            // Pairs the individual dimer weight with 3' stability on one row, in the
            // individual-primer group.
            addOptionRow(panel, primerDimerOption.getName(), END_STABILITY_WEIGHT);
        } else if (group == 1) {
            // Pair-level rows go to group 1; any other group index adds no extra fields.
            addOptionRow(panel, pairDimerOption.getName(), DIFF_TM_PAIR_WEIGHT);
            addOptionRow(panel, PR_PENALTY_PAIR_WEIGHT, IO_PENALTY_PAIR_WEIGHT);
        }
    }
}
