/*
 * Defines the penalty weights for probes, keyed with Primer3's PRIMER_IO_WT_ tags. Compared with
 * the primer weighting options, it passes a single prefix and declares no pair-product criteria
 * and no primer-dimer option. It also gives no divider label and adds no extra options or
 * components.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.components.OptionsPanel;

public class ObjectiveProbeInput extends WeightingOptions {

    public static final String TM_LT = "PRIMER_IO_WT_TM_LT";
    public static final String TM_GT = "PRIMER_IO_WT_TM_GT";
    public static final String SIZE_LT = "PRIMER_IO_WT_SIZE_LT";
    public static final String SIZE_GT = "PRIMER_IO_WT_SIZE_GT";
    public static final String GC_PERCENT_LT = "PRIMER_IO_WT_GC_PERCENT_LT";
    public static final String GC_PERCENT_GT = "PRIMER_IO_WT_GC_PERCENT_GT";
    public static final String COMPL_ANY = "PRIMER_IO_WT_COMPL_ANY";

    public ObjectiveProbeInput() {
        super("probe", "PRIMER_IO");
    }

    protected boolean forPairProduct(int type) {
        return false;
    }

    @Override
    protected boolean shouldIncludePrimerDimerPenaltyOption(int criteriaType) {
        return false;
    }

    protected void addExtraOptions() {

    }

    protected String getDividerLabel(int type) {
        return null;
    }

    protected void addExtraComponents(OptionsPanel primerPanel, int type) {}
}
