/*
 * Builds and holds the set of BLAST search options (algorithm, E-value, matrix, gap costs,
 * scoring, word size, templates and hit limits) that subclasses arrange into per-program lists and
 * turn into BlastSearchOptions. The constructor registers the options in a map keyed by code.
 * Dependent comboboxes are wired to the algorithm or matrix choice through static tables keyed by
 * the algorithm labels or matrix names. getOptionsByCode reads that map for subclasses.
 * getOptionsForProgram caches the five per-program lists on its first call and appends extra
 * options by code. A nested enum translates template type display names to blastall and BLAST+
 * codes.
 */
package com.nordedex.plugins.ncbi.blast;

import com.nordedex.geneious.common.CollectionHelper;
import com.nordedex.geneious.privateApi.plugin.BlastDatabase;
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

public abstract class BlastExtendedOptionsManager {

    /**
     * Keyed by the string passed to putOption, which is usually the option's own code but not
     * always. Both gap cost options carry code GAPCOSTS_KEY and both word size options carry
     * WORD_SIZE_KEY, so they are stored under GAPCOSTS_PROTEIN_KEY, GAPCOSTS_NUCLEOTIDE_KEY,
     * WORD_SIZE_PROTEIN_KEY and WORD_SIZE_NUCLEOTIDE_KEY and must be looked up by those keys.
     */
    private final Map<String, ExtendedSearchOption> optionsByCode = new HashMap<String, ExtendedSearchOption>();

    /**
     * These strings serve both as option codes and as keys into optionsByCode, so changing one
     * changes the code the option reports as well as how it is found.
     */
    public static final String EXPECT_KEY = "EXPECT";
    public static final String MAX_HITS_KEY = "maxHits";
    public static final String MAX_TARGET_SEQS_KEY = "MAX_TARGET_SEQS";
    public static final String ALIGNMENTS_KEY = "ALIGNMENTS";
    public static final String FILTER_ON_HITS_KEY = "filterOnHavingHits";
    public static final String MATRIX_NAME_KEY = "MATRIX_NAME";
    public static final String USE_EXTEND_RANGE_KEY = "useExtendRange";
    public static final String EXTEND_RANGE_KEY = "extendRange";
    public static final String GAPCOSTS_KEY = "GAPCOSTS";
    public static final String GAPCOSTS_PROTEIN_KEY = "GAPCOSTS_PROTEIN";
    public static final String GAPCOSTS_NUCLEOTIDE_KEY = "GAPCOSTS_NUCLEOTIDE";
    public static final String NUCLEOTIDE_SCORING_KEY = "NUCLEOTIDE_SCORING";
    public static final String NUCL_REWARD_KEY = "NUCL_REWARD";
    public static final String NUCL_PENALTY_KEY = "NUCL_PENALTY";
    public static final String LOW_COMPLEXITY_KEY = "LOW_COMPLEXITY";
    public static final String WORD_SIZE_KEY = "WORD_SIZE";
    public static final String WORD_SIZE_NUCLEOTIDE_KEY = "WORD_SIZE_NUCLEOTIDE";
    public static final String WORD_SIZE_PROTEIN_KEY = "WORD_SIZE_PROTEIN";
    public static final String OTHER_ADVANCED_KEY = "OTHER_ADVANCED";
    public static final String ALGORITHM_KEY = "ALGORITHM";
    public static final String TEMPLATE_LENGTH_KEY = "TEMPLATE_LENGTH";
    public static final String TEMPLATE_TYPE_KEY = "TEMPLATE_TYPE";
    /**
     * Offered as a gap cost value for the high-similarity algorithm and used as that algorithm's
     * default, in place of an open/extend pair.
     */
    public static final String LINEAR_KEY = "linear";

    /**
     * The three labels are both the items shown in the algorithm combobox and the keys of the
     * per-algorithm tables below, so dependent options find their values by exact string match;
     * the trailing space of this label is part of that key.
     */
    protected static final String MODERATE_SIMILARITY_LABEL = "<html>Moderate similarity (<b>Standard blastn</b>, <i>slower but more sensitive</i>)</html> ";
    public static final String HIGH_SIMILARITY_LABEL = "<html>High similarity (<b>Megablast</b>, <i>very fast, only finds similar sequences</i>)</html>";
    public static final String DISSIMILARITY_LABEL = "<html>Some dissimilarity (<b>Discontiguous Megablast</b>, <i>very sensitive, intended for cross-species comparison</i>)</html>";

    /**
     * Default of the matrix combobox, so it has to stay a key of PAM_MATRICES.
     */
    protected static final String BLOSUM62_NAME = "BLOSUM62";
    protected static final String NUCLEOTIDE_TYPE = "nucleotide";

    /**
     * Returns the registered options in the order of the codes given; a code with no registered
     * option adds null to the list rather than being skipped, unlike getOptionsForProgram.
     */
    protected List<ExtendedSearchOption> getOptionsByCode(String... codes) {
        List<ExtendedSearchOption> options = new ArrayList<ExtendedSearchOption>();
        for(String code : codes) {
            options.add(optionsByCode.get(code));
        }
        return options;
    }

    protected void putOption(String code, ExtendedSearchOption option) {
        optionsByCode.put(code, option);
    }

    public abstract BlastSearchOptions createQueryOptions(Query query, BlastProgram blastProgram, BlastDatabase database, int maxHits)
            throws DatabaseServiceException;

    public abstract BlastSearchOptions createOptions(Options options, BlastProgram blastProgram, BlastDatabase database, int maxHits, boolean filterOnHits)
            throws DatabaseServiceException;


    //Constants for the options list
    private static final Map<String, String[]> PAM_MATRICES;
    static {
        // Each substitution matrix name maps to its allowed gap cost pairs, written as open then
        // extend, for example "11 1" under BLOSUM62. The matrix combobox takes its items from
        // these keys, and the protein gap cost option takes its values from a copy of this map.
        PAM_MATRICES = CollectionHelper.mergeMaps(new Map[]{
                CollectionHelper.singletonMap("PAM30", new String[]{"7 2", "6 2", "5 2", "10 1", "9 1", "8 1"}),
                CollectionHelper.singletonMap("PAM70", new String[]{"8 2", "7 2", "6 2", "11 1", "10 1", "9 1"}),
                CollectionHelper.singletonMap("BLOSUM80", new String[]{"8 2", "7 2", "6 2", "11 1", "10 1", "9 1"}),
                CollectionHelper.singletonMap("BLOSUM62", new String[]{"9 2", "8 2", "7 2", "12 1", "11 1", "10 1"}),
                CollectionHelper.singletonMap("BLOSUM45", new String[]{"13 3", "12 3", "11 3", "10 3", "15 2", "14 2", "13 2", "12 2", "19 1", "18 1", "17 1", "16 1"})});
    }

    /**
     * Returns a new HashMap with the same entries, so callers can add or remove matrices without
     * touching the static table; the String arrays inside are shared, not copied.
     */
    protected static Map<String, String[]> getPamMatrices() {
        return new HashMap<String, String[]>(PAM_MATRICES);
    }

    /**
     * Word sizes offered per algorithm label, read by the nucleotide word size option once an
     * algorithm is chosen.
     */
    private static final Map<String, String[]> WORD_SIZES_BY_ALGORITHM = CollectionHelper.mergeMaps(new Map[]{
            CollectionHelper.singletonMap(HIGH_SIMILARITY_LABEL, new String[]{"16", "20", "24", "28", "32", "48", "64"}),
            CollectionHelper.singletonMap(DISSIMILARITY_LABEL, new String[]{"11", "12"}),
            CollectionHelper.singletonMap(MODERATE_SIMILARITY_LABEL, new String[]{"7", "11", "15"})});

    /**
     * Each default is one of the values listed for the same label in WORD_SIZES_BY_ALGORITHM: 28
     * for high similarity, 11 for the other two.
     */
    private static final Map<String, String> DEFAULT_WORD_SIZES = CollectionHelper.mergeMaps(new Map[]{
            CollectionHelper.singletonMap(HIGH_SIMILARITY_LABEL, "28"),
            CollectionHelper.singletonMap(DISSIMILARITY_LABEL, "11"),
            CollectionHelper.singletonMap(MODERATE_SIMILARITY_LABEL, "11")});

    private static final Map<String, String[]> SCORING_PAIRS = createScoringMap();
    private static Map<String, String[]> createScoringMap() {
        // One array is shared by all three labels, so every algorithm offers the same
        // match/mismatch pairs and only the defaults in DEFAULT_SCORING differ.
        String[] scoringPairs = new String[]{"1 -2", "1 -3", "1 -4", "2 -3", "4 -5", "1 -1"};
        return CollectionHelper.mergeMaps(new Map[]{
                CollectionHelper.singletonMap(HIGH_SIMILARITY_LABEL, scoringPairs),
                CollectionHelper.singletonMap(DISSIMILARITY_LABEL, scoringPairs),
                CollectionHelper.singletonMap(MODERATE_SIMILARITY_LABEL, scoringPairs)});
    }

    private static final Map<String, String> DEFAULT_SCORING = CollectionHelper.mergeMaps(new Map[]{
            CollectionHelper.singletonMap(HIGH_SIMILARITY_LABEL, "1 -2"),
            CollectionHelper.singletonMap(DISSIMILARITY_LABEL, "2 -3"),
            CollectionHelper.singletonMap(MODERATE_SIMILARITY_LABEL, "2 -3")});

    private static final Map<String, String[]> GAP_COST_VALUES = createGapCostMap();
    private static Map<String, String[]> createGapCostMap() {
        // Arrays.asList gives a fixed-size list, so the high-similarity variant is built as a new
        // list by CollectionHelper.listOf instead of adding to this one. otherCombos copies the
        // plain pairs before that reassignment.
        List<String> linearCombo = Arrays.asList("4 4","2 4","0 4","3 3","5 2","4 2","2 2");
        String[] otherCombos = linearCombo.toArray(new String[linearCombo.size()]);
        // The result, built from LINEAR_KEY and the pairs, is used only for the high-similarity
        // entry, whose default in DEFAULT_GAP_COSTS is LINEAR_KEY.
        linearCombo = CollectionHelper.listOf(LINEAR_KEY, new Collection[]{linearCombo});

        return CollectionHelper.mergeMaps(new Map[]{
                CollectionHelper.singletonMap(HIGH_SIMILARITY_LABEL, linearCombo.toArray(new String[linearCombo.size()])),
                CollectionHelper.singletonMap(DISSIMILARITY_LABEL, otherCombos),
                CollectionHelper.singletonMap(MODERATE_SIMILARITY_LABEL, otherCombos)});
    }

    /**
     * High similarity defaults to the linear choice; the other two default to "5 2", which is
     * among otherCombos.
     */
    private static final Map<String, String> DEFAULT_GAP_COSTS = CollectionHelper.mergeMaps(new Map[]{
            CollectionHelper.singletonMap(HIGH_SIMILARITY_LABEL, LINEAR_KEY),
            CollectionHelper.singletonMap(DISSIMILARITY_LABEL, "5 2"),
            CollectionHelper.singletonMap(MODERATE_SIMILARITY_LABEL, "5 2")});

    /**
     * Dependent options name ALGORITHM_KEY or MATRIX_NAME_KEY as their dependency, so those
     * strings must match the codes of the algorithm and matrix comboboxes registered here.
     */
    public BlastExtendedOptionsManager() {

        // Moderate similarity is the default, so the dependent word size, scoring and nucleotide
        // gap cost options start at 11, "2 -3" and "5 2".
        ComboboxSearchOption algorithmOption = new ComboboxSearchOption(ALGORITHM_KEY, new String[]{HIGH_SIMILARITY_LABEL, MODERATE_SIMILARITY_LABEL, DISSIMILARITY_LABEL,}, MODERATE_SIMILARITY_LABEL, "Optimize for:");
        addOption(algorithmOption, "Determines the algorithm that will be used for this search");

        String[] expectMenuItems = new String[]{"10", "0", "1e-1", "1e-5", "1e-10", "1e-20", "1e-50", "1e-100"};
        ComboboxSearchOption expectOption = new ComboboxSearchOption(EXPECT_KEY, expectMenuItems, expectMenuItems[0], "Max E-value:", true);
        expectOption.setDescription("Specify the expected E-Value for results. No matches with E-Value above this will be returned.");
        putOption(EXPECT_KEY, expectOption);

        addOption(new TextFieldSearchOption(ALIGNMENTS_KEY, "Max Target Seqs: ", "100", Integer.class), "Limit to exlude HSPs in an early ungapped phase of the BLAST algorithm. A lower number might be faster but less accurate.");

        addOption(new TextFieldSearchOption(MAX_TARGET_SEQS_KEY, "Max Target Seqs: ", "100", Integer.class), "<html>Limit to exlude HSPs in an early ungapped phase of the BLAST algorithm and number of aligned sequences to keep.<br>Not compatible with num_descriptions or num_alignments.<br>Will use the value of <i>Maximum Hits</i> if that is bigger.</html>");

        // Items come from the key set of PAM_MATRICES, so their order follows that map's iteration
        // order.
        ComboboxSearchOption blosumOption = new ComboboxSearchOption(MATRIX_NAME_KEY, PAM_MATRICES.keySet().toArray(new String[PAM_MATRICES.size()]), BLOSUM62_NAME, "Matrix:");
        blosumOption.setDescription("Substitution matrix used by BLAST");
        putOption(MATRIX_NAME_KEY, blosumOption);

        // Picks the fifth pair (index 4) of each matrix as its default gap cost: BLOSUM62 gets "11
        // 1", PAM30 "9 1", PAM70 and BLOSUM80 "10 1", and BLOSUM45 "15 2". Every array in
        // PAM_MATRICES needs at least five entries or this throws ArrayIndexOutOfBoundsException.
        Map<String, String> defaultProteinGapCosts = new HashMap<String, String>();
        for(Map.Entry<String, String[]> entry : PAM_MATRICES.entrySet()) {
            defaultProteinGapCosts.put(entry.getKey(), entry.getValue()[4]);
        }

        // Protein gap costs follow the chosen matrix and nucleotide gap costs follow the chosen
        // algorithm; both options share the code GAPCOSTS_KEY and differ only in their map key.
        addGapCostsOption(GAPCOSTS_PROTEIN_KEY, MATRIX_NAME_KEY, getPamMatrices(), defaultProteinGapCosts);
        addGapCostsOption(GAPCOSTS_NUCLEOTIDE_KEY, ALGORITHM_KEY, GAP_COST_VALUES, DEFAULT_GAP_COSTS);

        // Values and default switch with the algorithm combobox through SCORING_PAIRS and
        // DEFAULT_SCORING.
        DependentComboboxSearchOption option1 = new DependentComboboxSearchOption(NUCLEOTIDE_SCORING_KEY, ALGORITHM_KEY, SCORING_PAIRS, DEFAULT_SCORING, "Scoring (Match Mismatch):");
        addOption(option1, "The scoring (for matches and mismatches respectively) used by BLAST");

        CheckboxSearchOption option2 = new CheckboxSearchOption(LOW_COMPLEXITY_KEY, "Low Complexity Filter", true);
        addOption(option2, "Mask off segments of the query sequence that have low compositional complexity");

        // Nucleotide word size follows the algorithm: choosing high similarity offers 16 to 64
        // with default 28.
        DependentComboboxSearchOption depend1 = new DependentComboboxSearchOption(WORD_SIZE_KEY, ALGORITHM_KEY, WORD_SIZES_BY_ALGORITHM, DEFAULT_WORD_SIZES, "Word Size:");
        depend1.setDescription("<html>An exact match of the entire word is required before an extension is initiated,<br>so that one normally regulates the sensitivity and speed of the search by changing the word-size.</html>");
        putOption(WORD_SIZE_NUCLEOTIDE_KEY, depend1);

        // Protein word size is a fixed list with default 6 and no dependency. It shares its code
        // with the nucleotide word size option, which is why both are stored with putOption under
        // separate keys.
        ComboboxSearchOption option3 = new ComboboxSearchOption(WORD_SIZE_KEY, new String[]{"2", "3", "6"}, "6", "Word Size:");
        option3.setDescription("<html>A non-exact match of the entire word is required before an extension is initiated,<br>so that one normally regulates the sensitivity and speed of the search by changing the word-size.</html>");
        putOption(WORD_SIZE_PROTEIN_KEY, option3);

        addOption(new TextFieldSearchOption(OTHER_ADVANCED_KEY, "              Other Arguments: ", "", String.class), "Additional command line arguments for the blast executable");

        // Default seed length is 18; "None" is also one of the values offered.
        ComboboxSearchOption templateLengthOption = new ComboboxSearchOption(TEMPLATE_LENGTH_KEY, new String[] {"None", "16", "18", "21"}, "18", "Template length:");
        addOption(templateLengthOption, "Discontiguous megablast will use a seed of this length");

        // Items are the enum's display names, and the default "Coding" equals
        // TemplateType.CODING.name, so the chosen value can be passed directly to
        // getBlastallCodeForName or getBlastPlusCodeForName.
        ComboboxSearchOption templateTypeOption = new ComboboxSearchOption(TEMPLATE_TYPE_KEY, new String[]{TemplateType.CODING.name, TemplateType.MAXIMAL.name, TemplateType.TWO_TEMPLATES.name}, "Coding", "Template Type:");
        addOption(templateTypeOption, "Discontiguous megablast will ignore theses types of bases when scanning the database");

        addOption(new TextFieldSearchOption(MAX_HITS_KEY, "Maximum Hits: ", "100", Integer.class), "The maximum number of hits that will be returned.");
    }

    /**
     * Stores the option under key while giving it the shared code GAPCOSTS_KEY; dependencyCode
     * names the option whose value selects an entry of values and defaultValues.
     */
    private void addGapCostsOption(String key, String dependencyCode, Map<String, String[]> values, Map<String, String> defaultValues) {
        DependentComboboxSearchOption option = new DependentComboboxSearchOption(GAPCOSTS_KEY, dependencyCode, values, defaultValues, "Gap cost (Open Extend):");
        option.setDescription("The gap costs (open and extend respectively) used by BLAST");
        putOption(key, option);
    }

    /**
     * Sets the description and stores the option under its own code, so a later option with the
     * same code replaces an earlier one in the map.
     */
    protected void addOption(ExtendedSearchOption option, String description) {
        option.setDescription(description);
        putOption(option.getCode(), option);
    }

    /**
     * Filled on the first call to getOptionsForProgram and kept afterwards, so the subclass
     * getters run once per instance and only after the constructor has finished.
     */
    private Map<BlastProgram, List<ExtendedSearchOption>> optionsByProgram = null;
    /**
     * Returns a new list with the program's cached options first, then the registered options for
     * any extra codes in the order given. Unknown codes are skipped, and there is no check against
     * the program's list, so an option already in it can appear twice. The program must be one of
     * the five mapped ones, since addAll throws NullPointerException when the map returns null.
     */
    public List<ExtendedSearchOption> getOptionsForProgram(BlastProgram blastProgram, String... codes) {
        List<ExtendedSearchOption> toReturn = new ArrayList<ExtendedSearchOption>();
        if(optionsByProgram == null) {
            optionsByProgram = CollectionHelper.mergeMaps(new Map[]{
                    CollectionHelper.singletonMap(BlastProgram.BLASTN, getBlastnOptions()),
                    CollectionHelper.singletonMap(BlastProgram.BLASTP, getBlastpOptions()),
                    CollectionHelper.singletonMap(BlastProgram.TBLASTN, getTblastnOptions()),
                    CollectionHelper.singletonMap(BlastProgram.TBLASTX, getTblastxOptions()),
                    CollectionHelper.singletonMap(BlastProgram.BLASTX, getBlastxOptions())
            });
        }
        toReturn.addAll(optionsByProgram.get(blastProgram));

        for(String code : codes) {
            ExtendedSearchOption option = optionsByCode.get(code);
            if(option != null) {
                toReturn.add(option);
            }
        }
        return toReturn;
    }

    /**
     * Each program getter is called at most once per instance, from getOptionsForProgram; the list
     * it returns is cached and its elements are added to every later result.
     */
    protected abstract List<ExtendedSearchOption> getBlastnOptions();

    protected abstract List<ExtendedSearchOption> getBlastpOptions();

    protected abstract List<ExtendedSearchOption> getTblastnOptions();

    protected abstract List<ExtendedSearchOption> getTblastxOptions();

    protected abstract List<ExtendedSearchOption> getBlastxOptions();

    /**
     * Type of the templates used by Discontiguous Megablast.
     */
    public enum TemplateType {
        /**
         * Each constant holds a display name shown in the template type combobox, a code for
         * blastall and a code for BLAST+.
         */
        CODING("Coding", "0", "coding"),
        MAXIMAL("Maximal", "1", "coding_and_optimal"),
        TWO_TEMPLATES("Two Templates", "2", "optimal");

        String name;
        String blastallCode;
        private final String blastPlusCode;

        TemplateType(String name, String blastallCode, String blastPlusCode) {
            this.name = name;
            this.blastallCode = blastallCode;
            this.blastPlusCode = blastPlusCode;
        }

        /**
         * Scans the constants for an exact, case-sensitive match on the display name and returns
         * its blastall code, for example "Maximal" gives "1". Any other name, including null,
         * gives null.
         */
        public static String getBlastallCodeForName(String name) {
            for(TemplateType value : values()) {
                if(value.name.equals(name)) {
                    return value.blastallCode;
                }
            }
            return null;
        }

        /**
         * Same lookup as getBlastallCodeForName but returns the BLAST+ code, so "Two Templates"
         * gives "optimal".
         */
        public static String getBlastPlusCodeForName(String name) {
            for(TemplateType value : values()) {
                if(value.name.equals(name)) {
                    return value.blastPlusCode;
                }
            }
            return null;
        }
    }

    /**
     * Null or empty input gives an empty array without a lookup. Otherwise the string is matched
     * as an algorithm against the BlastSequenceSearchService presets, and the matching preset's
     * algorithms are returned, or an empty array when none matches.
     */
    protected String[] parseDatabaseNames(String databaseNamesString) {
        String[] databases = new String[0];
        if(databaseNamesString != null && (!databaseNamesString.isEmpty())) {
            BlastSequenceSearchService.ProgramPreset preset = BlastSequenceSearchService.findPresetByAlgorithm(databaseNamesString);
            if(preset != null) {
                databases = preset.getAlgorithms();
            }
        }
        return databases;
    }
}
