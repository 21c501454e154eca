/*
 * Supplies the penalty weight options for primer objective functions, spread over two tabs: tab 0
 * for individual primers and tab 1 for primer pairs. The overrides answer per-tab questions for
 * WeightingOptions: the title, whether the tab holds pair options, whether it is enabled, and how
 * its rows are laid out.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.components.OptionsPanel;

/**
 * Class for the weighting options into Primer's objective functions
 */
public class ObjectivePrimerInput extends WeightingOptions {

    public ObjectivePrimerInput(){
        super("primer", "PRIMER", "PRIMER_PAIR");
    }

    @Override
    protected boolean isPairTab(int tabNum){
        // Only tab 1 holds pair weights; every other index is treated as an individual tab.
        if(tabNum == 1) return true;
        return false;
    }

    @Override
    protected boolean isTabEnabled(int tabNum){
        return true;
    }

    @Override
    protected String getTabTitle(int tabNum){
        switch(tabNum){
            case 0:
                return "Individual Primer Penalty Weights";
            case 1:
                return "Primer Pair Penalty Weights";
            // Indexes other than 0 and 1 have no title.
            default:
                return null;
        }
    }

    @Override
    protected void addWeightOptions() {
        // Each weight is a double with a floor of 0 and no practical ceiling. Only the pair's
        // primer penalty defaults to 1; the others default to 0.
        addDoubleOption("PRIMER_WT_END_STABILITY", "3' Stability:", 0D, 0D, Double.MAX_VALUE);
        addDoubleOption("PRIMER_PAIR_WT_DIFF_TM", "Melting Point Diff:", 0D, 0D, Double.MAX_VALUE);
        addDoubleOption("PRIMER_PAIR_WT_PR_PENALTY", "Primer Penalty:", 1D, 0D, Double.MAX_VALUE);
        addDoubleOption("PRIMER_PAIR_WT_IO_PENALTY", "DNA Probe penalty:", 0D, 0D,Double.MAX_VALUE);
    }

    @Override
    protected void layoutTab(OptionsPanel panel, int i) {
        // Tab 0 shows the end stability weight on its own row. Tab 1 puts the primer and probe
        // penalties on one row and the Tm difference weight on the row below.
        if(i == 0){
            addOptionRow(panel, "PRIMER_WT_END_STABILITY", null);
        }else if(i == 1){
            addOptionRow(panel, "PRIMER_PAIR_WT_PR_PENALTY", "PRIMER_PAIR_WT_IO_PENALTY");
            addOptionRow(panel, "PRIMER_PAIR_WT_DIFF_TM", null);
        }
    }
}
