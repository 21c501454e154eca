/*
 * Builds the full set of BLAST search options once per instance and stores each one under a string
 * key in a single map. Subclasses use that map to pick per-program subsets and to turn the chosen
 * values into query parameters. The constructor creates every option, and the static tables supply
 * the choices. Several dependent comboboxes offer values that vary with the ALGORITHM or
 * MATRIX_NAME selection. Subclasses call getOptions with keys to assemble the lists returned by
 * the five abstract per-program getters, which getProgramOptions caches on first use.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.nordedex.geneious.common.j.a;

/**
 * Constructs the search options for BLAST searches.
 */
public abstract class BlastSearchOptions {

    /**
     * Keyed by the name given to putOption, which is usually the option's code; options that share
     * a code are stored under distinct keys so neither replaces the other.
     */
    private final Map<String, ExtendedSearchOption> searchOptions = new HashMap<String, ExtendedSearchOption>();

    /**
     * Returns options in the order the names are given; a name that was never put yields a null
     * entry because HashMap.get returns null for it, and a repeated name adds the same option
     * twice.
     */
    protected List<ExtendedSearchOption> getOptions(String... optionNames) {
        List<ExtendedSearchOption> options = new ArrayList<ExtendedSearchOption>();
        for(String opName : optionNames) {
            options.add(searchOptions.get(opName));
        }

        return options;
    }

    /**
     * A later put with the same name replaces the earlier option.
     */
    protected void putOption(String name, ExtendedSearchOption option) {
        searchOptions.put(name, option);
    }

    /**
     * Builds the parameters for a query.
     * @return a map of parameters including their value.
     * @throws DatabaseServiceException if the parameters can't be built
     */
    public abstract Map<String, String> getQueryParameters(Query query, BlastProgram blastProgram) throws DatabaseServiceException;

    /**
     * Builds the parameters for the given options.
     * @return a map of parameters including their value.
     * @throws DatabaseServiceException if the parameters can't be built
     */
    public abstract Map<String, String> getOptionParameters(Options options, BlastProgram blastProgram) throws DatabaseServiceException;

    /**
     * Each substitution matrix maps to its offered gap costs as "open extend" pairs; the
     * constructor reuses these as the protein gap-cost choices and takes the fifth entry of each
     * as the default.
     */
    private static final Map<String, String[]> matrixScores = a(
            a("PAM30", new String[]{"7 2", "6 2", "5 2", "10 1", "9 1", "8 1"}),
            a("PAM70", new String[]{"8 2", "7 2", "6 2", "11 1", "10 1", "9 1"}),
            a("BLOSUM80", new String[]{"8 2", "7 2", "6 2", "11 1", "10 1", "9 1"}),
            a("BLOSUM62", new String[]{"9 2", "8 2", "7 2", "12 1", "11 1", "10 1"}),
            a("BLOSUM45", new String[]{"13 3", "12 3", "11 3", "10 3", "15 2", "14 2", "13 2", "12 2", "19 1", "18 1", "17 1", "16 1"})
    );

    /**
     * Returns a new HashMap so callers can add or remove entries without touching matrixScores,
     * though the String arrays inside are the same instances.
     */
    protected static Map<String, String[]> getMatrixScores() {
        return new HashMap<String, String[]>(matrixScores);
    }

    /**
     * Keyed by the exact ALGORITHM choice labels, including the trailing space after the Standard
     * blastn label; the other algorithm-dependent tables below use the same keys.
     */
    private static final Map<String, String[]> wordSizes = a(
            a("<html>High similarity (<b>Megablast</b>, <i>very fast, only finds similar sequences</i>)</html>", new String[]{"16", "20", "24", "28", "32", "48", "64"}),
            a("<html>Some dissimilarity (<b>Discontiguous Megablast</b>, <i>very sensitive, intended for cross-species comparison</i>)</html>", new String[]{"11", "12"}),
            a("<html>Moderate similarity (<b>Standard blastn</b>, <i>slower but more sensitive</i>)</html> ", new String[]{"7", "11", "15"})
    );

    /**
     * Each default is one of the choices in wordSizes for the same label: 28 for Megablast, 11 for
     * both other algorithms.
     */
    private static final Map<String, String> defaultWordSizes = a(
            a("<html>High similarity (<b>Megablast</b>, <i>very fast, only finds similar sequences</i>)</html>", "28"),
            a("<html>Some dissimilarity (<b>Discontiguous Megablast</b>, <i>very sensitive, intended for cross-species comparison</i>)</html>", "11"),
            a("<html>Moderate similarity (<b>Standard blastn</b>, <i>slower but more sensitive</i>)</html> ", "11")
    );

    private static final Map<String, String[]> nucleotideScores;
    static {
        // One array backs all three algorithms, so every algorithm offers the same match/mismatch
        // pairs.
        String[] defaultScoring = {"1 -2", "1 -3", "1 -4", "2 -3", "4 -5", "1 -1"};
        nucleotideScores = a(
                a("<html>High similarity (<b>Megablast</b>, <i>very fast, only finds similar sequences</i>)</html>", defaultScoring),
                a("<html>Some dissimilarity (<b>Discontiguous Megablast</b>, <i>very sensitive, intended for cross-species comparison</i>)</html>", defaultScoring),
                a("<html>Moderate similarity (<b>Standard blastn</b>, <i>slower but more sensitive</i>)</html> ", defaultScoring)
        );
    }

    /**
     * Megablast defaults to "1 -2" and the other two algorithms to "2 -3"; both values are in
     * defaultScoring.
     */
    private static final Map<String, String> defaultNucleotideScores = a(
            a("<html>High similarity (<b>Megablast</b>, <i>very fast, only finds similar sequences</i>)</html>", "1 -2"),
            a("<html>Some dissimilarity (<b>Discontiguous Megablast</b>, <i>very sensitive, intended for cross-species comparison</i>)</html>", "2 -3"),
            a("<html>Moderate similarity (<b>Standard blastn</b>, <i>slower but more sensitive</i>)</html> ", "2 -3")
    );

    private static final Map<String, String[]> gapCosts;
    static {
        // Each entry is an "open extend" gap cost pair; the default "5 2" used for the two
        // non-Megablast algorithms is among them.
        List<String> gapValues = Arrays.asList("4 4", "2 4", "0 4", "3 3", "5 2", "4 2", "2 2");
        String[] defaultGapCosts = gapValues.toArray(new String[gapValues.size()]);
        // megablast additionally offers "linear" ahead of the other gap costs
        List<String> megablastGapCosts = a("linear", new Collection[]{gapValues});
        gapCosts = a(
                a("<html>High similarity (<b>Megablast</b>, <i>very fast, only finds similar sequences</i>)</html>", megablastGapCosts.toArray(new String[megablastGapCosts.size()])),
                a("<html>Some dissimilarity (<b>Discontiguous Megablast</b>, <i>very sensitive, intended for cross-species comparison</i>)</html>", defaultGapCosts),
                a("<html>Moderate similarity (<b>Standard blastn</b>, <i>slower but more sensitive</i>)</html> ", defaultGapCosts)
        );
    }

    /**
     * Megablast defaults to "linear", the choice that only its list offers.
     */
    private static final Map<String, String> defaultGapCosts = a(
            a("<html>High similarity (<b>Megablast</b>, <i>very fast, only finds similar sequences</i>)</html>", "linear"),
            a("<html>Some dissimilarity (<b>Discontiguous Megablast</b>, <i>very sensitive, intended for cross-species comparison</i>)</html>", "5 2"),
            a("<html>Moderate similarity (<b>Standard blastn</b>, <i>slower but more sensitive</i>)</html> ", "5 2")
    );

    public BlastSearchOptions() {
        // The middle label is the default; it matches the keys of the algorithm-dependent tables
        // only with its trailing space intact.
        addOption(new ComboboxSearchOption("ALGORITHM",
                new String[]{"<html>High similarity (<b>Megablast</b>, <i>very fast, only finds similar sequences</i>)</html>",
                        "<html>Moderate similarity (<b>Standard blastn</b>, <i>slower but more sensitive</i>)</html> ",
                        "<html>Some dissimilarity (<b>Discontiguous Megablast</b>, <i>very sensitive, intended for cross-species comparison</i>)</html>"},
                "<html>Moderate similarity (<b>Standard blastn</b>, <i>slower but more sensitive</i>)</html> ", "Optimize for:"), "Determines the algorithm that will be used for this search");

        String[] eValues = new String[]{ "10", "0", "1e-1", "1e-5", "1e-10", "1e-20", "1e-50", "1e-100"};

        // Defaults to eValues[2], which is "1e-1".
        ComboboxSearchOption expectValues = new ComboboxSearchOption("EXPECT", eValues, eValues[2], "Max E-value:", true);
        expectValues.setDescription("Specify the expected E-Value for results. No matches with E-Value above this will be returned.");
        putOption("EXPECT", expectValues);


        // The matrix names become the choices, with BLOSUM62 as the default.
        String[] scores = matrixScores.keySet().toArray(new String[matrixScores.size()]);
        ComboboxSearchOption score = new ComboboxSearchOption("MATRIX_NAME", scores, "BLOSUM62", "Matrix:");
        score.setDescription("Substitution matrix used by BLAST");
        putOption("MATRIX_NAME", score);

        addOption(new CheckboxSearchOption("useExtendRange", "Use Hit Context Size:", false),
                "Retrieves the blast hit and a number of bases/residues on either side of it rather than the full sequence");

        // Holds the number of residues kept on each side of a hit, entered as an Integer with
        // default "0".
        TextFieldSearchOption option = new TextFieldSearchOption("extendRange", "", "0", Integer.class);
        addOption(option, "When retrieving the full document for a blast hit, only the blast hit and this many residues " +
                "either side of it are retrieved. If this setting is not specified, the entire sequence is retrieved.");

        // A copy of matrixScores, so the protein gap-cost choices follow the selected matrix.
        Map<String, String[]> proteinGapCosts = new HashMap<String, String[]>(matrixScores);
        Map<String, String> defaultProteinGapCosts = new HashMap<String, String>();
        // For example, BLOSUM62 gets "11 1" and BLOSUM45 gets "15 2" as the default protein gap
        // costs.
        for(Map.Entry<String, String[]> entry : matrixScores.entrySet()) {
            defaultProteinGapCosts.put(entry.getKey(), entry.getValue()[4]); // the fifth gap cost of each matrix is its default
        }

        // Both options carry the code GAPCOSTS, so they are put under separate keys; addOption
        // keys by code and would let the second replace the first.
        addGapCostOption("GAPCOSTS_PROTEIN", "MATRIX_NAME", proteinGapCosts, defaultProteinGapCosts);
        addGapCostOption("GAPCOSTS_NUCLEOTIDE", "ALGORITHM", gapCosts, defaultGapCosts);

        addOption(new DependentComboboxSearchOption("NUCLEOTIDE_SCORING", "ALGORITHM", nucleotideScores, defaultNucleotideScores,
                "Scoring (Match Mismatch):"), "The scoring (for matches and mismatches respectively) used by BLAST");

        addOption(new CheckboxSearchOption("LOW_COMPLEXITY", "Low Complexity Filter", true), "Mask off segments of the query sequence that have low compositional complexity");

        addOption(new CheckboxSearchOption("LCASE_MASK", "Mask lower case", false), "Filter out regions of the query which are in lower case");

        // Nucleotide and protein word sizes also share the code WORD_SIZE, which is why they are
        // put under the separate keys WORD_SIZE_NUCLEOTIDE and WORD_SIZE_PROTEIN.
        DependentComboboxSearchOption wordSize = new DependentComboboxSearchOption("WORD_SIZE", "ALGORITHM", wordSizes, defaultWordSizes, "Word Size:");
        wordSize.setDescription("<html>An exact match of the entire word is required before an extension is initiated,<br>so that one normally regulates the sensitivity and speed of the search by changing the word-size.</html>");
        putOption("WORD_SIZE_NUCLEOTIDE",wordSize);

        // Protein searches choose between word sizes 2 and 3, defaulting to 3.
        ComboboxSearchOption protWordSize = new ComboboxSearchOption("WORD_SIZE", new String[]{"2", "3"}, "3", "Word Size:");
        protWordSize.setDescription("<html>A non-exact match of the entire word is required before an extension is initiated,<br>so that one normally regulates the sensitivity and speed of the search by changing the word-size.</html>");
        putOption("WORD_SIZE_PROTEIN",protWordSize);

        // Free text with an empty default.
        addOption(new TextFieldSearchOption("OTHER_ADVANCED", "              Other Arguments: ", "", String.class), "Additional command line arguments for the blast executable");

        // Offers "None" alongside three seed lengths and defaults to 18.
        addOption(new ComboboxSearchOption("TEMPLATE_LENGTH", new String[]{"None", "16", "18", "21"}, "18", "Seed length:"),
                "Discontiguous megablast will use a seed of this length");

        // The choices come from TemplateType display names, and the default "Coding" equals
        // CODING.name; getCodeForName turns a chosen name back into its code.
        addOption(new ComboboxSearchOption("TEMPLATE_TYPE", new String[]{TemplateType.CODING.name, TemplateType.MAXIMAL.name, TemplateType.TWO_TEMPLATES.name}, "Coding", "Type to ignore:"),
                "Discontiguous megablast will ignore theses types of bases when scanning the database");

        // Defaults to a limit of 100 hits, entered as an Integer.
        addOption(new TextFieldSearchOption("maxHits", "Maximum Hits: ", "100", Integer.class), "The maximum number of hits that will be returned.");
    }

    /**
     * Every gap-cost option gets the code GAPCOSTS; searchCode is only the map key, and
     * dependentOn names the option whose value picks the list from values.
     */
    private void addGapCostOption(String searchCode, String dependentOn, Map<String, String[]> values, Map<String, String> defaultValues) {
        DependentComboboxSearchOption gapCosts = new DependentComboboxSearchOption("GAPCOSTS", dependentOn, values, defaultValues, "Gap cost (Open Extend):");
        gapCosts.setDescription("The gap costs (open and extend respectively) used by BLAST");
        putOption(searchCode, gapCosts);
    }

    /**
     * Keys the option by its own code, so it suits only options whose code is unique among those
     * added.
     */
    protected void addOption(ExtendedSearchOption toAdd, String description) {
        toAdd.setDescription(description);
        putOption(toAdd.getCode(), toAdd);
    }

    /**
     * Built on the first call to getProgramOptions, so the subclass getters run after construction
     * rather than from this class's constructor, when subclass fields would not yet be set.
     */
    private Map<BlastProgram, List<ExtendedSearchOption>> optionsByProgram = null;
    /**
     * Each program's list is fetched once; later calls return the cached lists, so options put
     * into the map afterwards do not appear in them.
     */
    public List<ExtendedSearchOption> getProgramOptions(BlastProgram program) {
        if(optionsByProgram == null) {
            optionsByProgram = a(a(BlastProgram.BLASTN, getBlastnOptions()), a(BlastProgram.BLASTP, getBlastpOptions()),
                    a(BlastProgram.TBLASTN, getTblastnOptions()), a(BlastProgram.TBLASTX, getTblastxOptions()), a(BlastProgram.BLASTX, getBlastxOptions())
            );
        }

        return optionsByProgram.get(program);
    }

    /**
     * Subclasses supply one list per program, and getProgramOptions calls each of these getters
     * once.
     */
    protected abstract List<ExtendedSearchOption> getBlastnOptions();
    protected abstract List<ExtendedSearchOption> getBlastpOptions();
    protected abstract List<ExtendedSearchOption> getTblastnOptions();
    protected abstract List<ExtendedSearchOption> getTblastxOptions();
    protected abstract List<ExtendedSearchOption> getBlastxOptions();

    /**
     * Pairs the label shown in TEMPLATE_TYPE with the code string for it.
     */
    protected enum TemplateType {
        CODING("Coding", "0"), MAXIMAL("Maximal", "1"), TWO_TEMPLATES("Two Templates", "2");

        String name;
        String code;

        TemplateType(String name, String code) {
            this.name = name;
            this.code = code;
        }

        /**
         * Searches the types by display name; for example, "Maximal" yields "1", and a name that
         * matches no type yields null.
         */
        public static String getCodeForName(String name) {
            for(TemplateType type : values()) {
                if(type.name.equals(name)) {
                    return type.code;
                }
            }
            return null;
        }
    }
}
