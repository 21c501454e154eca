package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.components.OptionsPanel;

/**
 * An utility class that handles the optimization criteria for probes.
 */
public class ObjectiveProbeInput extends WeightingOptions {

    // Option key for the optimization criterion Melting Temperature less than.
    public static final String IO_TM_LT_WEIGHT = "PRIMER_IO_WT_TM_LT";

    // Option key for the optimization criterion Melting Temperature greater than.
    public static final String IO_TM_GT_WEIGHT = "PRIMER_IO_WT_TM_GT";

    // Option key for the optimization criterion Probe Size less than.
    public static final String IO_SIZE_LT_WEIGHT = "PRIMER_IO_WT_SIZE_LT";

    // Option key for the optimization criterion Probe Size greater than.
    public static final String IO_SIZE_GT_WEIGHT = "PRIMER_IO_WT_SIZE_GT";

    // Option key for the optimization criterion GC % less than.
    public static final String IO_GC_PERCENT_LT_WEIGHT = "PRIMER_IO_WT_GC_PERCENT_LT";

    // Option key for the optimization criterion GC % greater than.
    public static final String IO_GC_PERCENT_GT_WEIGHT = "PRIMER_IO_WT_GC_PERCENT_GT";

    // key used to store probe dimer tendencies
    static final String PROBE_DIMER_KEY = "PROBE_DIMER_WT";

    private DoubleOption probeDimerOption;


    public ObjectiveProbeInput() {
        // There is a single prefix, so there is only one group, and isPairIndex always returns
        // false.
        super("probe", "PRIMER_IO");
    }

    @Override
    protected boolean isPairIndex(int i) {
        return false;
    }

    @Override
    protected void addOptions() {
        probeDimerOption = addDoubleOption(PROBE_DIMER_KEY, "Dimer Tm", 0.0, 0.0, Double.MAX_VALUE);
    }

    public DoubleOption getProbeDimerOption() {
        return probeDimerOption;
    }

    @Override
    protected String getGroupTitle(int group) {
        // With only one group, no group title is shown.
        return null;
    }

    @Override
    protected void addGroupFields(OptionsPanel p, int group) {
        // The probe dimer weight sits alone on its row; null leaves the second column empty.
        addOptionRow(p, probeDimerOption.getName(), null);
    }
}
