/*
 * Converts TmOptions into Primer3Settings. The Tm formula and salt corrections are set once, then
 * the four concentration values are written under both the PRIMER_ and PRIMER_INTERNAL_ tags.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.plugins.primerDesign.primer3io.Primer3Settings;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Tags;

import java.util.Arrays;

public class Primer3SettingsBuilder {


    public static Primer3Settings toPrimer3Settings(TmOptions tmOptions) {
        Primer3Settings settings = new Primer3Settings();

        settings.put(Primer3Tags.TM_FORMULA, tmOptions.getTmFormula());
        settings.put(Primer3Tags.SALT_CORRECTIONS, tmOptions.getSaltCorrections());

        // Tag names are built by prefixing, e.g. "PRIMER_INTERNAL_DNA_CONC", and resolved with
        // Primer3Tags.forName in setPrimerParameter.
        for(String bindingType : Arrays.asList("PRIMER", "PRIMER_INTERNAL")) {
            setPrimerParameter(settings, bindingType, "SALT_MONOVALENT", tmOptions.getMonovalentSaltConcentration());
            setPrimerParameter(settings, bindingType, "DNA_CONC", tmOptions.getDnaConcentration());
            setPrimerParameter(settings, bindingType, "SALT_DIVALENT", tmOptions.getDivalentSaltConcentration());
            setPrimerParameter(settings, bindingType, "DNTP_CONC", tmOptions.getDntpConcentration());
        }

        return settings;
    }

    private static void setPrimerParameter(Primer3Settings settings, String primerType, String parameterName, Double value) {
        settings.put(Primer3Tags.forName(primerType + "_" + parameterName), value);
    }
}
