/*
 * Holds three concentration settings in millimolar: monovalent salt with a default of 50, and
 * divalent salt and dNTP with a default of 0. Each accepts any value from 0 up to
 * Double.MAX_VALUE, and the group is laid out horizontally compact.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.plugin.Options;

public class SaltConcentrationOptions extends Options {


    public SaltConcentrationOptions(Class parentClass) {
        super(parentClass);

        addDoubleOption("PRIMER_SALT_CONC", "Monovalent Salt Concentration: ", 50d, 0d, Double.MAX_VALUE)
            .setDescription("The millimolar concentration of monovalent salt cations");
        addDoubleOption("PRIMER_DIVALENT_CONC", "Divalent Salt Concentration: ", 0d, 0d, Double.MAX_VALUE)
            .setDescription("The millimolar concentration of divalent salt cations");
        addDoubleOption("PRIMER_DNTP_CONC", "DNTP Concentration: ", 0d, 0d, Double.MAX_VALUE)
            .setDescription("The millimolar concentration of deoxyribonucleotide triphosphate");
        setHorizontallyCompact(true);

    }
}
