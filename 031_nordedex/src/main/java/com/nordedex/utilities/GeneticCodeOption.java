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
}
