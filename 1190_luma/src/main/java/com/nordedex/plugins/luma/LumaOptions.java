package com.nordedex.plugins.luma;

import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.GeneticCodeOption;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * Common options shared by Luma operations.
 */
public class LumaOptions {

    /**
     * Package-private key used by Luma operations to read the set name back from the options.
     */
    static final String NAME_KEY = "name";

    public static final String GENETIC_CODE_KEY = "geneticCode";

    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    static void addNameOption(Options options) {
        // Not restored from saved preferences, so each run gets a fresh, date-stamped default.
        options.addStringOption(NAME_KEY, "Set Name:", defaultSetName()).setRestorePreferenceApplies(false);
    }

    public static Options.ComboBoxOption<GeneticCodeOption> addGeneticCodeOption(Options options) {
        Options.ComboBoxOption<GeneticCodeOption> geneticCodeOption = GeneticCodeOption.addComboBoxOptionTo(options, GENETIC_CODE_KEY, "Genetic Code: ");
        geneticCodeOption.setFillHorizontalSpace(true);
        return geneticCodeOption;
    }

    /**
     * The default name for a set created from the current user name and the current date.
     *
     * @return The default name
     */
    public static String defaultSetName() {
        // For example, user "alex" on 2 March gives "alex 2024-03-02"; the date uses the local
        // time zone.
        return DocumentHistory.getUserName() + " " + LocalDate.now().format(DATE_FORMAT);
    }
}
