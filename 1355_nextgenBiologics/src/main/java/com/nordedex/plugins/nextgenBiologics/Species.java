/*
 * Offers a fixed choice of species, human or mouse, as a combo box option that defaults to human.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Arrays;

public class Species extends Options.OptionValue {
    private Species(String name) {
        super(name, name);
    }

    public static final Species HUMAN = new Species("Human");
    public static final Species MOUSE = new Species("Mouse");

    /**
     * Adds the option under the key "species" and returns it.
     */
    public static Options.ComboBoxOption<Species> addSpeciesOption(Options options) {
        return options.addComboBoxOption("species", "Species:", Arrays.asList(HUMAN, MOUSE), Species.HUMAN);
    }
}
