/*
 * Defines combo-box option values for two species, each passing imgtName as the first superclass
 * argument and niceName as the second. A helper adds a "species" choice that defaults to HUMAN.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Arrays;
import java.util.List;

public class Species extends Options.OptionValue {
    public Species(String niceName, String imgtName) {
        super(imgtName, niceName);
    }

    public static final Species HUMAN = new Species("Human", "Homo+sapiens");
    public static final Species MOUSE = new Species("Mouse", "Mus");

    public static final List<Species> SPECIES = Arrays.asList(HUMAN, MOUSE);

    public static Options.ComboBoxOption<Species> addSpeciesOption(Options options) {
        return options.addComboBoxOption(
                "species", "Species:", SPECIES, HUMAN
        );
    }
}
