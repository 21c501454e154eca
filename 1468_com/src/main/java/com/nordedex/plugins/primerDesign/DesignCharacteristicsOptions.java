/*
 * Gathers primer and probe characteristic inputs, their penalty-weight objectives and the
 * degeneracy settings into one options tree. toPrimer3Settings converts that tree into
 * Primer3Settings. The constructor registers the two objective option sets, then builds the primer
 * and probe inputs, giving each a button tied to its objective. createPanel shows the two inputs
 * as tabs above the degeneracy panel. toPrimer3Settings reads values by option key and maps each
 * to a Primer3 tag, renaming where the option key and the tag name differ. The remaining getters
 * and setters forward to the primer or probe input.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.primerDesign.advancedinput.AdvancedInput;
import com.nordedex.plugins.primerDesign.advancedinput.AdvancedPrimerInput;
import com.nordedex.plugins.primerDesign.advancedinput.AdvancedProbeInput;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Settings;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Tag;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Tags;

import java.awt.BorderLayout;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class DesignCharacteristicsOptions extends Options {
    private final AdvancedPrimerInput primerInput;
    private final AdvancedProbeInput probeInput;
    /**
     * Built at declaration, unlike probeObjective, so it exists before the constructor registers
     * it and hands it to the primer button.
     */
    private final ObjectivePrimerInput primerObjective = new ObjectivePrimerInput();
    private final ObjectiveProbeInput probeObjective;
    private final DegeneracyOptions degeneracyOptions;

    private static final String primerKey = "PRIMER";
    private static final String internalOligoKey = "PRIMER_INTERNAL_OLIGO";

    public DesignCharacteristicsOptions() {
        // Objectives are added with no label or description; the buttons passed to the advanced
        // inputs give access to them.
        addChildOptions("primerPenaltyWeights", null, null, primerObjective);
        probeObjective = new ObjectiveProbeInput();
        addChildOptions("probePenaltyWeights", null, null, probeObjective);
        ObjectiveButton primerObjectiveButton = new ObjectiveButton("Primer", primerObjective);
        // Only the primer input receives this options object as well as its button list; the probe
        // input gets the button list alone.
        primerInput = new AdvancedPrimerInput(this, Arrays.<JComponent>asList(primerObjectiveButton));
        addChildOptions("advancedPrimerInputOptions", "Primer", "", primerInput);
        ObjectiveButton probeObjectiveButton = new ObjectiveButton("Probe", probeObjective);
        probeInput = new AdvancedProbeInput(Arrays.<JComponent>asList(probeObjectiveButton));
        addChildOptions("advancedProbeInputOptions", "DNA Probe", "", probeInput);
        degeneracyOptions = new DegeneracyOptions();
        addChildOptions("degeneracy", "", "", degeneracyOptions);
    }

    public DoubleOption getPrimerPenaltyOption() {
        return primerObjective.getPenaltyOption();
    }

    @Override
    protected JPanel createPanel() {
        // Primer and probe inputs share a tab pane placed north, with degeneracy options fixed
        // below it.
        JTabbedPane result = new JTabbedPane();
        result.add("Primer", primerInput.getPanel());
        result.add("DNA Probe", probeInput.getPanel());
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(result, BorderLayout.NORTH);
        panel.add(degeneracyOptions.getPanel(), BorderLayout.SOUTH);
        return panel;
    }

    public Primer3Settings toPrimer3Settings() {
        Primer3Settings settings = new Primer3Settings();
        for(String base : new String[] {primerKey, internalOligoKey}) {
            // Probe option keys keep the PRIMER_INTERNAL_OLIGO prefix but their tags use
            // PRIMER_INTERNAL; for example, key PRIMER_INTERNAL_OLIGO_MIN_TM becomes tag
            // PRIMER_INTERNAL_MIN_TM.
            String tagBase = base.equals(internalOligoKey) ? "PRIMER_INTERNAL" : base;
            AdvancedInput source = base.equals(primerKey) ? primerInput : probeInput;
            for(String minMaxOpt : new String[]{"MIN", "OPT", "MAX"}) {
                for(String tmPropType : new String[]{"SIZE", "TM", "GC"}) {
                    // Only the optimum GC uses GC_PERCENT, so PRIMER_OPT_GC_PERCENT sits beside
                    // PRIMER_MIN_GC and PRIMER_MAX_GC. Reassigning the loop variable affects only
                    // this iteration.
                    if(minMaxOpt.equals("OPT") && tmPropType.equals("GC")) {
                        tmPropType = "GC_PERCENT";
                    }
                    String key = StringUtilities.join("_", Arrays.asList(base, minMaxOpt, tmPropType));
                    String tagString;
                    tagString = StringUtilities.join("_", Arrays.asList(tagBase, minMaxOpt, tmPropType));
                    // Resolves the joined name to a tag; the option is read from the matching
                    // input under the same base key.
                    Primer3Tag tag = Primer3Tags.forName(tagString);
                    settings.set(tag, source.getOption(key).getValue());
                }
            }
            {
                // Max poly-X has no min/opt/max variants, so it is set once per base outside the
                // nested loops.
                String maxPolyX = "MAX_POLY_X";
                String key = StringUtilities.join("_", Arrays.asList(base, maxPolyX));
                String tagString = StringUtilities.join("_", Arrays.asList(tagBase, maxPolyX));
                Primer3Tag tag = Primer3Tags.forName(tagString);
                settings.set(tag, source.getOption(key).getValue());
            }
        }
        // One primer threshold value fills all five primer hairpin and complementarity limits.
        for(Primer3Tag primerTag : new Primer3Tag[] {Primer3Tags.MAX_HAIRPIN, Primer3Tags.MAX_SELF_ANY, Primer3Tags.MAX_SELF_END, Primer3Tags.PAIR_MAX_COMPL_ANY, Primer3Tags.PAIR_MAX_COMPL_END}) {
            settings.set(primerTag, primerInput.getThresholdOption().getValue());
        }
        // The probe threshold likewise fills the three internal-oligo limits.
        for(Primer3Tag probeTag : new Primer3Tag[]{Primer3Tags.INTERNAL_MAX_HAIRPIN, Primer3Tags.INTERNAL_MAX_SELF_ANY, Primer3Tags.INTERNAL_MAX_SELF_END}) {
            settings.set(probeTag, probeInput.getThresholdOption().getValue());
        }
        // The inside penalty tag is set only when ALLOW_INSIDE is true; otherwise it stays unset
        // in the settings.
        boolean primersCanBeInternal = (Boolean)((BooleanOption)getOption("ALLOW_INSIDE")).getValue();
        if(primersCanBeInternal) {
            Double insidePenalty = ((DoubleOption) getOption("PRIMER_INSIDE_PENALTY")).getValue();
            settings.set(Primer3Tags.INSIDE_PENALTY, insidePenalty);
        }

        for(String base : new String[] {"PRIMER_PRODUCT_MIN_TM", "PRIMER_PRODUCT_OPT_TM", "PRIMER_PRODUCT_MAX_TM",
                "PRIMER_GC_CLAMP", "PRIMER_MAX_DIFF_TM", "PRIMER_MAX_END_STABILITY"}) {
            // The option key PRIMER_MAX_DIFF_TM maps to tag PRIMER_PAIR_MAX_DIFF_TM; the other
            // keys map to tags with the same name.
            String base2 = base.equals("PRIMER_MAX_DIFF_TM") ? "PRIMER_PAIR_MAX_DIFF_TM" : base;
            Primer3Tag tag = Primer3Tags.forName(base2);
            // product Tm values of 0 are not passed on
            if(Arrays.asList("PRIMER_PRODUCT_MIN_TM", "PRIMER_PRODUCT_OPT_TM", "PRIMER_PRODUCT_MAX_TM").contains(base)) {
                if(((Double) primerInput.getOption(base).getValue()) == 0.0) {
                    continue;
                }
            }
            settings.set(tag, primerInput.getOption(base).getValue());
        }

        // Weight keys are read from the primer objective and already match their tag names.
        for(String base : new String[]{"PRIMER_WT_TM_LT", "PRIMER_WT_TM_GT", "PRIMER_WT_SIZE_LT", "PRIMER_WT_SIZE_GT",
                "PRIMER_WT_GC_PERCENT_LT", "PRIMER_WT_GC_PERCENT_GT", "PRIMER_WT_END_STABILITY", "PRIMER_PAIR_WT_PRODUCT_SIZE_LT",
                "PRIMER_PAIR_WT_PRODUCT_SIZE_GT", "PRIMER_PAIR_WT_PRODUCT_TM_LT", "PRIMER_PAIR_WT_PRODUCT_TM_GT", "PRIMER_PAIR_WT_DIFF_TM",
                "PRIMER_PAIR_WT_PR_PENALTY", "PRIMER_PAIR_WT_IO_PENALTY"}) {
            // product Tm weights are only passed on when an optimal product Tm is set
            if(Arrays.asList("PRIMER_PAIR_WT_PRODUCT_TM_LT", "PRIMER_PAIR_WT_PRODUCT_TM_GT").contains(base)) {
                // With an optimal product Tm of 0, both product Tm weights are skipped even if the
                // min or max product Tm was set above.
                if(((Double) primerInput.getValue("PRIMER_PRODUCT_OPT_TM")) == 0.0) {
                    continue;
                }
            }
            settings.set(Primer3Tags.forName(base), primerObjective.getOption(base).getValue());
        }

        for(String base : new String[]{"PRIMER_IO_WT_TM_LT", "PRIMER_IO_WT_TM_GT", "PRIMER_IO_WT_SIZE_LT", "PRIMER_IO_WT_SIZE_GT",
                "PRIMER_IO_WT_GC_PERCENT_LT", "PRIMER_IO_WT_GC_PERCENT_GT"}) {
            // Probe weight keys use _IO_ while tags use _INTERNAL_; for example,
            // PRIMER_IO_WT_TM_LT becomes PRIMER_INTERNAL_WT_TM_LT.
            settings.set(Primer3Tags.forName(base.replaceAll("_IO_", "_INTERNAL_")), probeObjective.getOption(base).getValue());
        }

        // One self-complementarity weight covers both the SELF_ANY and SELF_END tags.
        for(Primer3Tag primerTag : new Primer3Tag[] {Primer3Tags.WT_SELF_ANY, Primer3Tags.WT_SELF_END}) {
            settings.set(primerTag, primerObjective.getSelfComplementarityWeightOption().getValue());
        }
        // One pair-complementarity weight covers both the COMPL_ANY and COMPL_END pair tags.
        for(Primer3Tag primerTag : new Primer3Tag[] {Primer3Tags.PAIR_WT_COMPL_ANY, Primer3Tags.PAIR_WT_COMPL_END}) {
            settings.set(primerTag, primerObjective.getPairComplementarityWeightOption().getValue());
        }
        // The probe objective's single self-complementarity weight feeds both internal self tags.
        for(Primer3Tag probeTag : new Primer3Tag[]{Primer3Tags.INTERNAL_WT_SELF_ANY, Primer3Tags.INTERNAL_WT_SELF_END}) {
            settings.set(probeTag, probeObjective.getSelfComplementarityWeightOption().getValue());
        }

        return settings;
    }

    public DegeneracyOptions getDegeneracyOptions() {
        return degeneracyOptions;
    }

    public double getPrimerMinTm() {
        return primerInput.getMinTm();
    }

    public double getPrimerMaxTm() {
        return primerInput.getMaxTm();
    }

    public double getPrimerOptTm() {
        return primerInput.getOptTm();
    }

    public int getPrimerMinSize() {
        return primerInput.getMinSize();
    }

    public int getProbeMinSize() {
        return probeInput.getMinSize();
    }

    public int getPrimerMaxSize() {
        return primerInput.getMaxSize();
    }

    public int getPrimerMaxGc() {
        return primerInput.getMaxGc();
    }

    public double getPrimerMinGc() {
        return primerInput.getMinGc();
    }

    public double getPrimerOptGc() {
        return primerInput.getOptGc();
    }

    public double getPrimerMaxGcPercent() {
        return primerInput.getMaxGcPercent();
    }

    /**
     * This is the same threshold that toPrimer3Settings writes to the five primer complementarity
     * limits, so the setter below changes those limits too.
     */
    public double getPrimerPenaltyValue() {
        return primerInput.getThresholdOption().getValue();
    }

    public void setPrimerPenaltyValue(double value) {
        primerInput.getThresholdOption().setValue(value);
    }

    public void setPrimerMinTm(double value) {
        primerInput.setMinTm(value);
    }

    public void setPrimerMaxTm(double value) {
        primerInput.setMaxTm(value);
    }

    public void setPrimerMinSize(int value) {
        primerInput.setMinSize(value);
    }

    public void setPrimerOptSize(int size) {
        primerInput.setOptSize(size);
    }

    public void setPrimerMaxSize(int size) {
        primerInput.setMaxSize(size);
    }

    public void setProbeMinSize(int value) {
        probeInput.setMinSize(value);
    }

    public void setProbeOptSize(int size) {
        probeInput.setOptSize(size);
    }

    public void setProbeMaxSize(int size) {
        probeInput.setMaxSize(size);
    }

    public int getPrimerMaxPolyX() {
        return primerInput.getMaxPolyX();
    }

    public int getPrimerMaxSelfAny() {
        return primerInput.getMaxSelfAny();
    }

    public void setAllowInside(boolean inside) {
        primerInput.setAllowInside(inside);
    }
}
