/*
 * Gathers the primer and probe characteristic inputs, their penalty weights and the degeneracy
 * settings as child options. It shows them as two tabs with the degeneracy panel underneath.
 * toPrimer3Options translates the values into Primer3Settings by building Primer3 tag names from
 * option keys and renaming where the two naming schemes differ. The constructor creates and
 * registers both penalty inputs before the ObjectiveButtons that wrap them. Those buttons are in
 * turn handed to the advanced inputs. The numbered getters and setters forward to single fields of
 * the primer or probe input.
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

public class DesignCharacteristicsOptions extends Options{

    private final AdvancedPrimerInput primerInput;
    private final AdvancedProbeInput probeInput;

    /**
     * The primer penalty input is created at field initialisation, while the probe penalty input
     * is created in the constructor. Both exist before any ObjectiveButton uses them.
     */
    private final ObjectivePrimerInput primerPenaltyInput = new ObjectivePrimerInput();
    private final ObjectiveProbeInput probePenaltyInput;

    private final DegeneracyOptions degeneracyOptions;

    private static final String PRIMER_TAG = "PRIMER";
    private static final String PRIMER_INTERNAL_OLIGO_TAG = "PRIMER_INTERNAL_OLIGO";

    /**
     * Characteristics options for a design
     */
    public DesignCharacteristicsOptions() {
        // The penalty inputs are added without labels, and createPanel never lays them out
        // directly. Each is handed to an ObjectiveButton placed in the matching advanced input.
        addChildOptions("primerPenaltyWeights", null, null, primerPenaltyInput);
        probePenaltyInput = new ObjectiveProbeInput();
        addChildOptions("probePenaltyWeights", null, null, probePenaltyInput);

        ObjectiveButton primerObjectiveFn = new ObjectiveButton("Primer", primerPenaltyInput);
        primerInput = new AdvancedPrimerInput(this, Arrays.asList(new JComponent[]{primerObjectiveFn}));
        addChildOptions("advancedPrimerInputOptions", "Primer", "", primerInput);

        ObjectiveButton probeObjectiveFn = new ObjectiveButton("Probe", probePenaltyInput);
        probeInput = new AdvancedProbeInput(Arrays.asList(new JComponent[]{probeObjectiveFn}));
        addChildOptions("advancedProbeInputOptions", "DNA Probe", "", probeInput);

        degeneracyOptions = new DegeneracyOptions();
        addChildOptions("degeneracy", "", "", degeneracyOptions);
    }

    public Options.DoubleOption getPrimerPenaltyOption() {
        return primerPenaltyInput.getProbePenaltyOption();
    }

    @Override
    protected JPanel createPanel() {
        // The tabs take the top (NORTH) of the border layout and the degeneracy panel the bottom
        // (SOUTH).
        JTabbedPane panel = new JTabbedPane();

        panel.add("Primer", primerInput.getPanel());
        panel.add("DNA Probe", probeInput.getPanel());

        JPanel containingPanel = new JPanel(new BorderLayout());
        containingPanel.add(panel, BorderLayout.NORTH);
        containingPanel.add(degeneracyOptions.getPanel(), BorderLayout.SOUTH);

        return containingPanel;
    }

    public Primer3Settings toPrimer3Options() {

        Primer3Settings options = new Primer3Settings();

        // The loop covers two oligo types. PRIMER reads from the primer input and keeps its prefix
        // for Primer3. PRIMER_INTERNAL_OLIGO reads from the probe input and becomes
        // PRIMER_INTERNAL on the Primer3 side.
        for(String oligoTypeTag : new String[] {PRIMER_TAG, PRIMER_INTERNAL_OLIGO_TAG}) {
            String primer3Primertag =  oligoTypeTag.equals(PRIMER_INTERNAL_OLIGO_TAG) ? "PRIMER_INTERNAL" : oligoTypeTag;
            AdvancedInput advancedInput = (oligoTypeTag.equals(PRIMER_TAG) ? primerInput : probeInput);

            // The loop builds a 3 by 3 grid, nine settings per oligo type. For example,
            // PRIMER_INTERNAL_OLIGO_MIN_TM is read from the probe input and written as
            // PRIMER_INTERNAL_MIN_TM.
            for(String optionGroup : new String[]{ "MIN", "OPT", "MAX"}) {
                 for(String optionType : new String[] { "SIZE", "TM", "GC" }) {
                     // Only the optimum GC key ends in GC_PERCENT, giving PRIMER_OPT_GC_PERCENT
                     // but PRIMER_MIN_GC and PRIMER_MAX_GC. Reassigning the loop variable affects
                     // only this iteration.
                     if(optionGroup.equals("OPT") && optionType.equals("GC")) {
                         optionType = "GC_PERCENT";
                     }
                     String geneiousTag =
                             StringUtilities.join("_", Arrays.asList(oligoTypeTag, optionGroup, optionType));
                     String primer3Tag =
                             StringUtilities.join("_", Arrays.asList(primer3Primertag, optionGroup, optionType));
                     // Every built name must be known to Primer3Tags.forName, and every Geneious
                     // tag must exist as an option on the advanced input.
                     options.set(Primer3Tags.forName(primer3Tag), advancedInput.getOption(geneiousTag).getValue());
                 }
            }

            // This adds one max-poly-X setting per oligo type. For example,
            // PRIMER_INTERNAL_OLIGO_MAX_POLY_X maps to PRIMER_INTERNAL_MAX_POLY_X.
            String maxPolyX = "MAX_POLY_X";
            String geneiousTag =
                    StringUtilities.join("_", Arrays.asList(oligoTypeTag, maxPolyX));
            String primer3Tag =
                    StringUtilities.join("_", Arrays.asList(primer3Primertag, maxPolyX));
            options.set(Primer3Tags.forName(primer3Tag), advancedInput.getOption(geneiousTag).getValue());

        }
        //dimer melting temperature limits
        for(Primer3Tag tag : new Primer3Tag[] { Primer3Tags.PRIMER_MAX_HAIRPIN_TH, Primer3Tags.PRIMER_MAX_SELF_ANY_TH,
                Primer3Tags.PRIMER_MAX_SELF_END_TH, Primer3Tags.PRIMER_PAIR_MAX_COMPL_ANY_TH,
                Primer3Tags.PRIMER_PAIR_MAX_COMPL_END_TH}) {
            // A single maximum dimer Tm from the primer input fills all five primer and pair
            // thermodynamic limits. The probe input's value likewise fills the three
            // internal-oligo limits.
            Double value =  primerInput.getMaxPrimerDimerTm().getValue();
            options.set(tag, value);
        }
        for(Primer3Tag tag : new Primer3Tag[] { Primer3Tags.PRIMER_INTERNAL_MAX_HAIRPIN_TH,
                Primer3Tags.PRIMER_INTERNAL_MAX_SELF_ANY_TH, Primer3Tags.PRIMER_INTERNAL_MAX_SELF_END_TH}) {
            Double value =  probeInput.getMaxPrimerDimerTm().getValue();
            options.set(tag, value);
        }

        // The inside penalty is written only when ALLOW_INSIDE is on. Otherwise the settings carry
        // no PRIMER_INSIDE_PENALTY at all.
        if((Boolean) ((Options.BooleanOption) getOption("ALLOW_INSIDE")).getValue()) {
            Double value = (Double) ((Options.DoubleOption) getOption("PRIMER_INSIDE_PENALTY")).getValue();
            options.set(Primer3Tags.PRIMER_INSIDE_PENALTY, value);
        }
        for(String key : new String[] { "PRIMER_PRODUCT_MIN_TM", "PRIMER_PRODUCT_OPT_TM", "PRIMER_PRODUCT_MAX_TM",
                "PRIMER_GC_CLAMP", "PRIMER_MAX_DIFF_TM", "PRIMER_MAX_END_STABILITY"}) {

            //primer3 names this differently
            String primer3Key = key;
            if(key.equals("PRIMER_MAX_DIFF_TM")) {
                primer3Key = "PRIMER_PAIR_MAX_DIFF_TM";
            }

            Primer3Tag primer3Tag = Primer3Tags.forName(primer3Key);
            // A product Tm of zero is left out of the settings. The other three keys in this list
            // are always copied.
            if(!Arrays.asList("PRIMER_PRODUCT_MIN_TM", "PRIMER_PRODUCT_OPT_TM", "PRIMER_PRODUCT_MAX_TM").contains(key) ||
                    (Double)primerInput.getOption(key).getValue() != 0) {
                options.set(primer3Tag, primerInput.getOption(key).getValue());
            }
        }

        //weights
        for(String key : new String[] { "PRIMER_WT_TM_LT", "PRIMER_WT_TM_GT", "PRIMER_WT_SIZE_LT",
                "PRIMER_WT_SIZE_GT", "PRIMER_WT_GC_PERCENT_LT", "PRIMER_WT_GC_PERCENT_GT", "PRIMER_WT_END_STABILITY",
                "PRIMER_PAIR_WT_PRODUCT_SIZE_LT", "PRIMER_PAIR_WT_PRODUCT_SIZE_GT", "PRIMER_PAIR_WT_PRODUCT_TM_LT",
                "PRIMER_PAIR_WT_PRODUCT_TM_GT", "PRIMER_PAIR_WT_DIFF_TM", "PRIMER_PAIR_WT_PR_PENALTY",
                "PRIMER_PAIR_WT_IO_PENALTY"}) {


            // The two product Tm weights are copied only when the optimum product Tm is nonzero.
            // This matches the loop above, which leaves out a zero product Tm.
            if(!Arrays.asList("PRIMER_PAIR_WT_PRODUCT_TM_LT", "PRIMER_PAIR_WT_PRODUCT_TM_GT").contains(key) ||
                    (Double)primerInput.getValue("PRIMER_PRODUCT_OPT_TM") != 0) {
                options.set(Primer3Tags.forName(key), primerPenaltyInput.getOption(key).getValue());
            }
        }

        //probe
        for(String key : new String[] { "PRIMER_IO_WT_TM_LT", "PRIMER_IO_WT_TM_GT", "PRIMER_IO_WT_SIZE_LT",
                "PRIMER_IO_WT_SIZE_GT", "PRIMER_IO_WT_GC_PERCENT_LT", "PRIMER_IO_WT_GC_PERCENT_GT"}) {
           // Probe weight keys are renamed for Primer3, so PRIMER_IO_WT_TM_LT becomes
           // PRIMER_INTERNAL_WT_TM_LT. The regex has no special characters, so it matches the
           // literal text.
           options.set(Primer3Tags.forName(key.replaceAll("_IO_", "_INTERNAL_")), probePenaltyInput.getOption(key).getValue());
        }

        //primer dimer
        for(Primer3Tag tag : new Primer3Tag[] { Primer3Tags.PRIMER_WT_SELF_ANY_TH, Primer3Tags.PRIMER_WT_SELF_END_TH }) {
            // A single primer-dimer weight is used for both the self-any and self-end weights. The
            // pair and probe loops below do the same with their own option.
            options.set(tag, primerPenaltyInput.getPrimerDimerOption().getValue());
        }
        //pair dimer
        for(Primer3Tag tag : new Primer3Tag[] { Primer3Tags.PRIMER_PAIR_WT_COMPL_ANY_TH, Primer3Tags.PRIMER_PAIR_WT_COMPL_END_TH }) {
            options.set(tag, primerPenaltyInput.getPairDimerOption().getValue());
        }
        //probe dimer
        for(Primer3Tag tag : new Primer3Tag[] { Primer3Tags.PRIMER_INTERNAL_WT_SELF_ANY_TH, Primer3Tags.PRIMER_INTERNAL_WT_SELF_END_TH }) {
            options.set(tag, probePenaltyInput.getProbeDimerOption().getValue());
        }

        return options;
    }

    public DegeneracyOptions getDegeneracyOptions() {
        return degeneracyOptions;
    }

    /**
     * The numbered primer getters map as follows: DoubleOne to DoubleThree are the minimum,
     * optimum and maximum Tm. DoubleFour to DoubleSix are the minimum, optimum and maximum GC.
     */
    public double getPrimerDoubleOne() {
        return primerInput.getMinTm();
    }

    public double getPrimerDoubleTwo() {
        return primerInput.getOptTm();
    }

    public double getPrimerDoubleThree() {
        return primerInput.getMaxTm();
    }
    
    /**
     * IntOne is the maximum size, IntTwo the optimum and IntThree the minimum. The probe getter
     * follows the same numbering.
     */
    public int getPrimerIntOne() {
        return primerInput.getMaxSize();
    }

    public int getProbeIntOne() {
        return probeInput.getMaxSize();
    }

    public int getPrimerIntTwo() {
        return primerInput.getOptSize();
    }

    public int getPrimerIntThree() {
        return primerInput.getMinSize();
    }

    public double getPrimerDoubleFour() {
        return primerInput.getMinGc();
    }

    public double getPrimerDoubleFive() {
        return primerInput.getOptGc();
    }

    public double getPrimerDoubleSix() {
        return primerInput.getMaxGc();
    }

    public void setPrimerDoubleOne(double value) {
        primerInput.setMinTm(value);
    }

    /**
     * This writes the maximum Tm, the value read back by getPrimerDoubleThree.
     */
    public void setPrimerDoubleTwo(double value) {
        primerInput.setMaxTm(value);
    }

    public void setPrimerIntOne(int value) {
        primerInput.setMaxSize(value);    
    }

    public void setPrimerIntTwo(int value) {
        primerInput.setOptSize(value);        
    }

    public void setPrimerIntThree(int value) {
        primerInput.setMinSize(value);          
    }

    public void setProbeIntOne(int value) {
        probeInput.setMaxSize(value);
    }

    public void setProbeIntTwo(int value) {
        probeInput.setOptSize(value);
    }

    public void setProbeIntThree(int value) {
        probeInput.setMinSize(value);
    }

    /**
     * IntFour is the GC clamp and IntFive the minimum three-prime distance.
     */
    public int getPrimerIntFour() {
        return primerInput.getGcClamp();
    }

    public int getPrimerIntFive() {
        return primerInput.getMinThreePrimeDistance();
    }

    /**
     * The flag switches whether the minimum distance setting is enabled on the primer input.
     */
    public void setPrimerFlag(boolean value) {
        primerInput.setMinDistanceEnabled(value);
    }
}
