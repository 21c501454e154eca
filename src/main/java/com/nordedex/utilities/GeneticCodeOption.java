package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.List;

import jebl.evolution.sequences.GeneticCode;

public class GeneticCodeOption extends Options.OptionValue {
    private GeneticCode geneticCode;
    public GeneticCodeOption(GeneticCode geneticCode) {
        super(geneticCode.getName(), geneticCode.getDescription());
        this.geneticCode = geneticCode;
    }
    
    public GeneticCode getGeneticCode() {
        return geneticCode;
    }

    /**
     * One option per entry of GeneticCode.GENETIC_CODES, built once at class load.
     */
    private static List allOptions = new ArrayList();
    static {
        for (GeneticCode code : GeneticCode.GENETIC_CODES) {
            allOptions.add(new GeneticCodeOption(code));
        }
    }
    /**
     * The default is its own instance wrapping UNIVERSAL, built apart from the list.
     */
    private static GeneticCodeOption defaultOption = new GeneticCodeOption(GeneticCode.UNIVERSAL);
    public static Options.ComboBoxOption addGeneticCodeOption(Options options, String optionName) {
        return options.addComboBoxOption(optionName, "Genetic code:", (Options.OptionValue[])allOptions.toArray(new GeneticCodeOption[0]), defaultOption);
    }

    /**
     * Adds a genetic code combo box with the given label (every code, the universal code chosen) to options.
     */
    @SuppressWarnings("unchecked")
    public static Options.ComboBoxOption<GeneticCodeOption> addGeneticCodeOption(Options options, String optionName, String label) {
        return options.addComboBoxOption(optionName, label, (GeneticCodeOption[]) allOptions.toArray(new GeneticCodeOption[0]), defaultOption);
    }

    /**
     * Adds a genetic code combo box (every code, the universal code chosen) to options.
     */
    @SuppressWarnings("unchecked")
    public static Options.ComboBoxOption<GeneticCodeOption> a(Options options, String optionName, String label) {
        return options.addComboBoxOption(optionName, label, (GeneticCodeOption[]) allOptions.toArray(new GeneticCodeOption[0]), defaultOption);
    }

    /** @return the genetic code of this option */
    public GeneticCode a() {
        return geneticCode;
    }

    /**
     * Adds a "Genetic code:" combo box (every code, the universal code chosen) to options under the given id.
     */
    @SuppressWarnings("unchecked")
    public static Options.ComboBoxOption<GeneticCodeOption> addComboBoxOptionTo(Options options, String id) {
        return addGeneticCodeOption(options, id, "Genetic code:");
    }
}
