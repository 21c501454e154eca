/*
 * Helpers that add Luma's set-name and genetic-code options to an Options panel and compute the
 * default set name.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.GeneticCodeOption;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class LumaOptionsUtils {
    static final String SET_NAME_OPTION_NAME = "name";
    public static final String GENETIC_CODE_OPTION_NAME = "geneticCode";

    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * Preference restoring is turned off, so each new dialog starts from a freshly computed
     * default name instead of the value entered last time.
     */
    static void addSetNameOption(Options options) {
        final Options.StringOption nameOption = options.addStringOption(SET_NAME_OPTION_NAME, "Set Name:", getDefaultSetName());
        nameOption.setRestorePreferenceApplies(false);
    }

    public static Options.ComboBoxOption<GeneticCodeOption> addGeneticCodeOption(Options options) {
        final Options.ComboBoxOption<GeneticCodeOption> geneticCodeOption =
                GeneticCodeOption.addComboBoxOptionTo(
                        options,
                        LumaOptionsUtils.GENETIC_CODE_OPTION_NAME,
                        "Genetic Code: "
                );
        geneticCodeOption.setFillHorizontalSpace(true);

        return geneticCodeOption;
    }

    /**
     * Joins the document-history user name and today's local date, in four-digit year, month and
     * day form, with a space, so the default changes each day.
     */
    public static String getDefaultSetName() {
        return DocumentHistory.getUserName() + " " + LocalDate.now().format(DATE_FORMAT);
    }
}
