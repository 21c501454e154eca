/*
 * Defines the melting-temperature settings. Two checkboxes select the improved Tm and
 * salt-correction methods, and both are on by default. Three millimolar concentrations must each
 * be zero or more. copyValuesTo pushes each option's value as text into a Primer3Options under the
 * "saltConcentration." prefix, the same child name that PrimerCharacteristicsOptions registers
 * these options under.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.plugin.Options;

public class SaltConcentrationOptions extends Options {
    /**
     * These constants are the option names, so they are also the key suffixes that copyValuesTo
     * writes.
     */
    static final String USE_IMPROVED_TM_METHOD = "PRIMER_TM_SANTALUCIA";
    static final String USE_IMPROVED_SALT_CORRECTION = "PRIMER_SALT_CORRECTIONS";


    public SaltConcentrationOptions(Class optionsClass) {
        super(optionsClass);

        BooleanOption option = addBooleanOption(USE_IMPROVED_TM_METHOD, "Use improved method for calculating melting temperature", true);
        option.setDescription("Use updated method from SantaLucia JR 1998 to calculate melting temperature (Recommended)");

        option = addBooleanOption(USE_IMPROVED_SALT_CORRECTION, "Use improved method for salt correction", true);
        option.setDescription("Use updated method for salt correction from SantaLucia JR 1998 (Recommended)");

        addLabel(" ");
        // Defaults are 50 mM monovalent, 0 divalent and 0 dNTP; each ranges from 0 up to
        // Double.MAX_VALUE.
        DoubleOption saltOption = addDoubleOption("PRIMER_SALT_CONC", "Monovalent Salt Concentration: ", 50.0, 0.0, Double.MAX_VALUE);
        saltOption.setDescription("The millimolar concentration of monovalent salt cations");
        DoubleOption divalentOption = addDoubleOption("PRIMER_DIVALENT_CONC", "Divalent Salt Concentration: ", 0.0, 0.0, Double.MAX_VALUE);
        divalentOption.setDescription("The millimolar concentration of divalent salt cations");
        DoubleOption dnTPoption = addDoubleOption("PRIMER_DNTP_CONC", "DNTP Concentration: ", 0.0, 0.0, Double.MAX_VALUE);
        dnTPoption.setDescription("The millimolar concentration of deoxyribonucleotide triphosphate");
        setHorizontallyCompact(true);
    }

    public void copyValuesTo(Primer3Options options) {
        for (Option option : getOptions()) {
            // Each value is written with toString: the monovalent default becomes key
            // "saltConcentration.PRIMER_SALT_CONC" with value "50.0".
            options.setValue("saltConcentration."+option.getName(), option.getValue().toString());
        }
    }
}
