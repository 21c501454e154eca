/*
 * Builds a fixed set of BLAST search options in the constructor and stores each in a map under a
 * key, usually its own code. Options whose choices depend on another option get value lists and
 * defaults from byAlgorithm or the matrix table, keyed by the values of the option they depend on.
 * Subclasses pick options by key with getOptionsForCodes to form the lists that getSearchOptions
 * returns for each program, and turn the chosen values into BLAST flags in the buildParameters
 * methods.
 */
package com.nordedex.plugins.ncbi.blast;

import com.nordedex.geneious.publicapi.databaseservice.CheckboxSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.ComboboxSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.DependentComboboxSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.TextFieldSearchOption;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The search options of a BLAST search engine, keyed by code, and how they become BLAST parameters. Subclasses
 * choose which options each kind of search shows.
 */
public abstract class BlastSearchProvider {
    /**
     * These three texts are both the choices of the ALGORITHM combobox and the keys of every map
     * from byAlgorithm, so the dependent options look up their choices by the exact selected text;
     * a text changed in one place only would find no entry.
     */
    private static final String MEGABLAST = "<html>High similarity (<b>Megablast</b>, <i>very fast, only finds similar sequences</i>)</html>";
    private static final String DISCONTIGUOUS_MEGABLAST = "<html>Some dissimilarity (<b>Discontiguous Megablast</b>, <i>very sensitive, intended for cross-species comparison</i>)</html>";
    private static final String STANDARD_BLASTN = "<html>Moderate similarity (<b>Standard blastn</b>, <i>slower but more sensitive</i>)</html> ";

    /** Gap costs ("open extend") offered for each protein matrix; the fifth of each is the default. */
    private static final Map<String, String[]> matrixGapCosts = new LinkedHashMap<String, String[]>();
    static {
        // The LinkedHashMap keeps insertion order, so the matrix combobox lists PAM30 first and
        // BLOSUM45 last; index 4 of each array gives defaults such as "10 1" for PAM30 and "11 1"
        // for BLOSUM62.
        matrixGapCosts.put("PAM30", new String[]{"7 2", "6 2", "5 2", "10 1", "9 1", "8 1"});
        matrixGapCosts.put("PAM70", new String[]{"8 2", "7 2", "6 2", "11 1", "10 1", "9 1"});
        matrixGapCosts.put("BLOSUM80", new String[]{"8 2", "7 2", "6 2", "11 1", "10 1", "9 1"});
        matrixGapCosts.put("BLOSUM62", new String[]{"9 2", "8 2", "7 2", "12 1", "11 1", "10 1"});
        // BLOSUM45 has twelve choices rather than six, and index 4 still picks its default, "15
        // 2".
        matrixGapCosts.put("BLOSUM45", new String[]{"13 3", "12 3", "11 3", "10 3", "15 2", "14 2", "13 2", "12 2", "19 1", "18 1", "17 1", "16 1"});
    }

    /**
     * Discontiguous megablast template types and their BLAST codes.
     */
    public enum TemplateType {
        /**
         * The display names are the TEMPLATE_TYPE combobox choices; getCodeForName maps a selected
         * name back to its code.
         */
        CODING("Coding", "0"), MAXIMAL("Maximal", "1"), TWO_TEMPLATES("Two Templates", "2");

        private final String displayName;
        private final String code;

        TemplateType(String displayName, String code) {
            this.displayName = displayName;
            this.code = code;
        }

        /** @return the BLAST code for a template type name, e.g. "1" for "Maximal"; null for an unknown name */
        public static String getCodeForName(String name) {
            // Matching is exact and case-sensitive, so "maximal" gives null, not "1".
            for (TemplateType type : values()) {
                if (type.displayName.equals(name)) {
                    return type.code;
                }
            }
            return null;
        }
    }

    /**
     * Keys are storage keys, not always option codes, and putting the same key twice keeps only
     * the later option; the HashMap has no order, so list order comes only from the keys passed to
     * getOptionsForCodes.
     */
    private final Map<String, ExtendedSearchOption> options = new HashMap<String, ExtendedSearchOption>();

    protected BlastSearchProvider() {
        String[] algorithms = {MEGABLAST, STANDARD_BLASTN, DISCONTIGUOUS_MEGABLAST};
        // STANDARD_BLASTN is the default, so the options that depend on it start with the standard
        // values: word size 11, scoring "2 -3", gap costs "5 2".
        addOptionWithDescription(new ComboboxSearchOption("ALGORITHM", algorithms, STANDARD_BLASTN, "Optimize for:"),
                "Determines the algorithm that will be used for this search");

        String[] eValues = {"10", "0", "1e-1", "1e-5", "1e-10", "1e-20", "1e-50", "1e-100"};
        // eValues[2] makes "1e-1" the default maximum E-value.
        addOptionWithDescription(new ComboboxSearchOption("EXPECT", eValues, eValues[2], "Max E-value:"),
                "Specify the expected E-Value for results. No matches with E-Value above this will be returned.");

        addOptionWithDescription(new ComboboxSearchOption("MATRIX_NAME", matrixGapCosts.keySet().toArray(new String[0]), "BLOSUM62", "Matrix:"),
                "Substitution matrix used by BLAST");

        // Maps each matrix to its default gap cost, e.g. PAM70 to "10 1", so the gap cost option
        // can reset when the matrix changes.
        Map<String, String> defaultProteinGapCosts = new HashMap<String, String>();
        for (Map.Entry<String, String[]> entry : matrixGapCosts.entrySet()) {
            defaultProteinGapCosts.put(entry.getKey(), entry.getValue()[4]);
        }
        addGapCostOption("GAPCOSTS_PROTEIN", "MATRIX_NAME", new HashMap<String, String[]>(matrixGapCosts), defaultProteinGapCosts);

        String[] gapCosts = {"4 4", "2 4", "0 4", "3 3", "5 2", "4 2", "2 2"};
        // Megablast gets eight choices: "linear" followed by the seven costs, e.g. "linear", "4
        // 4", …, "2 2", with "linear" as its default; the other two algorithms get the seven costs
        // with "5 2" as default.
        String[] megablastGapCosts = new String[gapCosts.length + 1];
        megablastGapCosts[0] = "linear";
        System.arraycopy(gapCosts, 0, megablastGapCosts, 1, gapCosts.length);
        addGapCostOption("GAPCOSTS_NUCLEOTIDE", "ALGORITHM",
                byAlgorithm(megablastGapCosts, gapCosts, gapCosts), byAlgorithm("linear", "5 2", "5 2"));

        // All three algorithms offer the same six pairs; only the defaults differ: "1 -2" for
        // megablast, "2 -3" for the other two.
        String[] scoring = {"1 -2", "1 -3", "1 -4", "2 -3", "4 -5", "1 -1"};
        addOptionWithDescription(new DependentComboboxSearchOption("NUCLEOTIDE_SCORING", "ALGORITHM",
                        byAlgorithm(scoring, scoring, scoring), byAlgorithm("1 -2", "2 -3", "2 -3"), "Scoring (Match Mismatch):"),
                "The scoring (for matches and mismatches respectively) used by BLAST");

        addOptionWithDescription(new CheckboxSearchOption("LOW_COMPLEXITY", "Low Complexity Filter", true),
                "Mask off segments of the query sequence that have low compositional complexity");

        // Megablast offers 16 to 64 with default 28, standard blastn offers 7, 11 or 15, and
        // discontiguous megablast offers 11 or 12; both of the latter default to 11.
        DependentComboboxSearchOption wordSize = new DependentComboboxSearchOption("WORD_SIZE", "ALGORITHM",
                byAlgorithm(new String[]{"16", "20", "24", "28", "32", "48", "64"}, new String[]{"7", "11", "15"}, new String[]{"11", "12"}),
                byAlgorithm("28", "11", "11"), "Word Size:");
        wordSize.setDescription("An exact match of the entire word is required before an extension is initiated");
        // Stored under its own key because the protein word size has the same code, WORD_SIZE;
        // adding both by code would let the second replace the first.
        addOption("WORD_SIZE_NUCLEOTIDE", wordSize);

        // The protein word size does not depend on the algorithm: 2 or 3, default 3.
        ComboboxSearchOption proteinWordSize = new ComboboxSearchOption("WORD_SIZE", new String[]{"2", "3"}, "3", "Word Size:");
        proteinWordSize.setDescription("A non-exact match of the entire word is required before an extension is initiated");
        addOption("WORD_SIZE_PROTEIN", proteinWordSize);

        addOptionWithDescription(new TextFieldSearchOption("OTHER_ADVANCED", "Other Arguments: ", "", String.class),
                "Additional command line arguments for the blast executable");
        addOptionWithDescription(new ComboboxSearchOption("TEMPLATE_LENGTH", new String[]{"None", "16", "18", "21"}, "18", "Seed length:"),
                "Discontiguous megablast will use a seed of this length");
        addOptionWithDescription(new ComboboxSearchOption("TEMPLATE_TYPE",
                        new String[]{TemplateType.CODING.displayName, TemplateType.MAXIMAL.displayName, TemplateType.TWO_TEMPLATES.displayName},
                        TemplateType.CODING.displayName, "Type to ignore:"),
                "Discontiguous megablast will ignore these types of bases when scanning the database");
        // The Integer value type makes the field numeric, with 100 hits as the default.
        addOptionWithDescription(new TextFieldSearchOption("maxHits", "Maximum Hits: ", "100", Integer.class),
                "The maximum number of hits that will be returned.");
    }

    /**
     * Generic, so one helper builds both the choice maps (String[]) and the default maps (String)
     * for the three algorithm texts.
     */
    private static <T> Map<String, T> byAlgorithm(T megablast, T standard, T discontiguous) {
        Map<String, T> map = new HashMap<String, T>();
        map.put(MEGABLAST, megablast);
        map.put(STANDARD_BLASTN, standard);
        map.put(DISCONTIGUOUS_MEGABLAST, discontiguous);
        return map;
    }

    /**
     * Both gap cost options have the code GAPCOSTS and differ only by key and by dependsOn:
     * MATRIX_NAME for protein, ALGORITHM for nucleotide.
     */
    private void addGapCostOption(String key, String dependsOn, Map<String, String[]> values, Map<String, String> defaults) {
        DependentComboboxSearchOption gapCosts = new DependentComboboxSearchOption("GAPCOSTS", dependsOn, values, defaults, "Gap cost (Open Extend):");
        gapCosts.setDescription("The gap costs (open and extend respectively) used by BLAST");
        addOption(key, gapCosts);
    }

    /** Stores an option under a key (the same option code may be stored under several keys). */
    protected void addOption(String key, ExtendedSearchOption option) {
        options.put(key, option);
    }

    /** Stores an option under its code, with the given description. */
    protected void addOptionWithDescription(ExtendedSearchOption option, String description) {
        option.setDescription(description);
        // Uses the option's code as key, so it suits only options whose code no other stored
        // option shares.
        addOption(option.getCode(), option);
    }

    /** @return the options stored under the keys, in that order; unknown keys are skipped */
    protected List<ExtendedSearchOption> getOptionsForCodes(String... keys) {
        // A key with no stored option is skipped silently, e.g. ("ALGORITHM", "X", "EXPECT") gives
        // two options.
        List<ExtendedSearchOption> result = new ArrayList<ExtendedSearchOption>();
        for (String key : keys) {
            ExtendedSearchOption option = options.get(key);
            if (option != null) {
                result.add(option);
            }
        }
        return result;
    }

    /** @return the options shown for searches with the program */
    public List<ExtendedSearchOption> getSearchOptions(BlastProgram program) {
        // The default branch serves every program other than BLASTN and BLASTP; a null program
        // makes the switch throw NullPointerException.
        switch (program) {
            case BLASTN:
                return getNucleotideSearchOptions();
            case BLASTP:
                return getProteinSearchOptionsForBlastp();
            default:
                return getProteinSearchOptions();
        }
    }

    /** @return BLAST parameters (flag to values) from the option values of a query */
    public abstract Multimap<String, String> buildParameters(Query query, BlastProgram type) throws DatabaseServiceException;

    /** @return BLAST parameters (flag to values) from options */
    public abstract Multimap<String, String> buildParametersFromOptions(Options options, BlastProgram type) throws DatabaseServiceException;

    /**
     * Options for BLASTN searches, usually assembled by key with getOptionsForCodes.
     */
    protected abstract List<ExtendedSearchOption> getNucleotideSearchOptions();

    /**
     * Options for every program that getSearchOptions does not treat on its own.
     */
    protected abstract List<ExtendedSearchOption> getProteinSearchOptions();

    protected abstract List<ExtendedSearchOption> getProteinSearchOptionsForBlastp();

    protected abstract List<ExtendedSearchOption> getProteinSearchOptionsForPsiBlast();

    protected abstract List<ExtendedSearchOption> getProteinSearchOptionsForPhiBlast();
}
