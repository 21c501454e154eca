/*
 * Holds the BLAST search options, keyed by string code, and the value tables behind them, for
 * subclasses that turn a Query or saved Options into BlastSearchParams. The instance initializer
 * creates every option when an instance is constructed and places each under a code in
 * searchOptions. Subclasses select options by code through getOptionsByCodes and supply one list
 * per BlastProgram, which getOptions joins with any extra codes requested. Several options take
 * their choices from the current algorithm or matrix, so the label constants are also the keys of
 * the dependent tables. Extra command-line text is split into arguments by
 * BlastSequenceSearchService.parseArguments.
 */
package com.nordedex.plugins.ncbi.blast;

import com.nordedex.geneious.common.B;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BlastExtendedOptionsManager {
    /**
     * Filled by the instance initializer, so it must stay declared above that block: field
     * initializers and initializer blocks run in textual order, and otherwise the block would find
     * this map still null. Putting a second option under the same code replaces the first.
     */
    private final Map<String, ExtendedSearchOption> searchOptions = new HashMap<String, ExtendedSearchOption>();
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
     * Both a selectable nucleotide gap cost and Megablast's default gap cost.
     */
    public static final String LINEAR_VALUE = "linear";

    /**
     * These three labels are shown in the algorithm combo box and are also the keys of the word
     * size, scoring and gap cost tables, so each must stay exactly the same, character for
     * character, in both roles.
     */
    protected static final String MODERATE_SIMILARITY_LABEL = "<html>Moderate similarity (<b>Standard blastn</b>, <i>slower but more sensitive</i>)</html> ";
    public static final String MEGABLAST_LABEL = "<html>High similarity (<b>Megablast</b>, <i>very fast, only finds similar sequences</i>)</html>";
    public static final String DISCONTIGUOUS_LABEL = "<html>Some dissimilarity (<b>Discontiguous Megablast</b>, <i>very sensitive, intended for cross-species comparison</i>)</html>";
    protected static final String BLOSUM62_VALUE = "BLOSUM62";
    protected static final String NUCLEOTIDE_VALUE = "nucleotide";

    /**
     * @param codes The codes of the options to retrieve
     * @return A list of options, in the same order as the codes given.
     */
    protected List<ExtendedSearchOption> getOptionsByCodes(String... codes) {
        // A code with no registered option adds a null entry instead of being skipped, so the
        // result always has exactly one element per code given.
        List<ExtendedSearchOption> result = new ArrayList<ExtendedSearchOption>();
        for(String code : codes) {
            result.add(searchOptions.get(code));
        }
        return result;
    }

    /**
     * Called directly where the storage key differs from the option's own code (word size, gap
     * costs) or where the description was set beforehand (E-value, matrix).
     */
    protected void addOption(String code, ExtendedSearchOption option) {
        searchOptions.put(code, option);
    }

    /**
     * Implementations build search parameters either from a database Query or from a saved Options
     * set; only the Options form takes filterOnHits.
     */
    public abstract BlastSearchParams buildQuery(final Query originalQuery, BlastProgram blastCall, BlastDatabase database, int maxHits) throws DatabaseServiceException;
    public abstract BlastSearchParams buildOptionsQuery(Options options, BlastProgram blastCall, BlastDatabase database, int maxHits, boolean filterOnHits) throws DatabaseServiceException;

    /**
     * Gap cost choices for each protein matrix, written as "open extend". The initializer takes
     * element 4 of each array as that matrix's default, e.g. "11 1" for BLOSUM62 and "15 2" for
     * BLOSUM45.
     */
    private static final Map<String, String[]> gapCostsByMatrix = B.<String, String[]>a(
            B.a("PAM30", new String[] {"7 2", "6 2", "5 2", "10 1", "9 1", "8 1"}),
            B.a("PAM70", new String[] {"8 2", "7 2", "6 2", "11 1", "10 1", "9 1"}),
            B.a("BLOSUM80", new String[] {"8 2", "7 2", "6 2", "11 1", "10 1", "9 1"}),
            B.a(BLOSUM62_VALUE, new String[] {"9 2", "8 2", "7 2", "12 1", "11 1", "10 1"}),
            B.a("BLOSUM45", new String[] {"13 3", "12 3", "11 3", "10 3", "15 2", "14 2", "13 2", "12 2", "19 1", "18 1", "17 1", "16 1"})
    );

    /**
     * Returns a new HashMap, so callers can add or remove entries without changing the static
     * table; the String arrays inside are still shared, so changing one element changes it
     * everywhere.
     */
    protected static Map<String, String[]> defaultMatrixGapCosts() {
        return new HashMap<String, String[]>(gapCostsByMatrix);
    }

    /**
     * Nucleotide word sizes keyed by algorithm label. defaultWordSizes selects 28 for Megablast
     * and 11 for the other two, and each default appears in its own list.
     */
    private static final Map<String, String[]> wordSizesByAlgorithm = B.a(
            B.a(MEGABLAST_LABEL, new String[] {"16", "20", "24", "28", "32", "48", "64"}),
            B.a(DISCONTIGUOUS_LABEL, new String[] {"11", "12"}),
            B.a(MODERATE_SIMILARITY_LABEL, new String[] {"7", "11", "15"})
    );
    private static final Map<String, String> defaultWordSizes = B.a(
            B.a(MEGABLAST_LABEL, "28"),
            B.a(DISCONTIGUOUS_LABEL, "11"),
            B.a(MODERATE_SIMILARITY_LABEL, "11")
    );

    @SuppressWarnings({"unchecked"})
    private static final Map<String, String[]> nucleotideRewards = createNucleotideRewards();

    /**
     * All three algorithms share one array of "match mismatch" pairs; only the defaults further
     * down differ.
     */
    private static Map<String, String[]> createNucleotideRewards() {
        final String[] scores = {"1 -2", "1 -3", "1 -4", "2 -3", "4 -5", "1 -1"};
        return B.<String, String[]>a(
                B.a(MEGABLAST_LABEL, scores),
                B.a(DISCONTIGUOUS_LABEL, scores),
                B.a(MODERATE_SIMILARITY_LABEL, scores)
        );
    }

    /**
     * Megablast defaults to "1 -2"; the other two algorithms default to "2 -3".
     */
    private static final Map<String, String> defaultNucleotideScoring = B.a(
            B.a(BlastExtendedOptionsManager.MEGABLAST_LABEL, "1 -2"),
            B.a(BlastExtendedOptionsManager.DISCONTIGUOUS_LABEL, "2 -3"),
            B.a(BlastExtendedOptionsManager.MODERATE_SIMILARITY_LABEL, "2 -3")
    );

    @SuppressWarnings({"unchecked"})
    private static final Map<String, String[]> nucleotideGapCosts = createNucleotideGapCosts();

    /**
     * Discontiguous and standard blastn share costArray. Megablast's choices come from
     * linearCosts, and its default further down is LINEAR_VALUE rather than an open-extend pair.
     */
    private static Map<String, String[]> createNucleotideGapCosts() {
        List<String> costs = Arrays.asList("4 4", "2 4", "0 4", "3 3", "5 2", "4 2", "2 2");
        String[] costArray = costs.toArray(new String[costs.size()]);
        List<String> linearCosts = B.a(LINEAR_VALUE, costs);
        return B.<String, String[]>a(
                B.a(BlastExtendedOptionsManager.MEGABLAST_LABEL, linearCosts.toArray(new String[linearCosts.size()])),
                B.a(BlastExtendedOptionsManager.DISCONTIGUOUS_LABEL, costArray),
                B.a(BlastExtendedOptionsManager.MODERATE_SIMILARITY_LABEL, costArray)
        );
    }

    private static final Map<String, String> defaultNucleotideGapCosts = B.a(
            B.a(BlastExtendedOptionsManager.MEGABLAST_LABEL, LINEAR_VALUE),
            B.a(BlastExtendedOptionsManager.DISCONTIGUOUS_LABEL, "5 2"),
            B.a(BlastExtendedOptionsManager.MODERATE_SIMILARITY_LABEL, "5 2")
    );

    {
        // Runs on every construction, after the fields above are set, so each instance gets its
        // own option objects. Standard blastn is the default algorithm, and through the dependent
        // tables it selects word size 11, scoring "2 -3" and gap cost "5 2".
        registerOption(
                new ComboboxSearchOption(
                        ALGORITHM_KEY,
                        new String[] {
                                MEGABLAST_LABEL,
                                MODERATE_SIMILARITY_LABEL,
                                DISCONTIGUOUS_LABEL
                        },
                        MODERATE_SIMILARITY_LABEL,
                        "Optimize for:"
                ),
                "Determines the algorithm that will be used for this search"
        );
        // "10" is the default; the choices run from there down to "1e-100" and also include "0".
        String[] expectValues = {"10", "0", "1e-1", "1e-5", "1e-10", "1e-20", "1e-50", "1e-100"};
        ComboboxSearchOption expectOption = new ComboboxSearchOption(EXPECT_KEY, expectValues, expectValues[0], "Max E-value:", true);
        expectOption.setDescription("Specify the expected E-Value for results. No matches with E-Value above this will be returned.");
        // Stored with addOption because the description is set separately on the line above.
        addOption(EXPECT_KEY, expectOption);
        // Both text fields take Integer values, default to 100 and are stored under their own
        // codes.
        registerOption(new TextFieldSearchOption(ALIGNMENTS_KEY, "Max Target Seqs: ", "100", Integer.class), "Limit to exlude HSPs in an early ungapped phase of the BLAST algorithm. A lower number might be faster but less accurate.");
        registerOption(new TextFieldSearchOption(MAX_TARGET_SEQS_KEY, "Max Target Seqs: ", "100", Integer.class), "<html>Limit to exlude HSPs in an early ungapped phase of the BLAST algorithm and number of aligned sequences to keep.<br>" +
                "Not compatible with num_descriptions or num_alignments.<br>" +
                "Will use the value of <i>Maximum Hits</i> if that is bigger.</html>");

        // The matrix choices are the keys of gapCostsByMatrix, so a matrix added there also
        // appears here together with its gap costs; BLOSUM62 is the default.
        String[] matrixNames = gapCostsByMatrix.keySet().toArray(new String[gapCostsByMatrix.size()]);
        ComboboxSearchOption matrixOption = new ComboboxSearchOption(MATRIX_NAME_KEY, matrixNames, BLOSUM62_VALUE, "Matrix:");
        matrixOption.setDescription("Substitution matrix used by BLAST");
        addOption(MATRIX_NAME_KEY, matrixOption);

        @SuppressWarnings({"unchecked"})
        Map<String, String[]> defaultMatrixGapCosts = defaultMatrixGapCosts();
        // Each matrix's default gap cost is element 4 of its list, e.g. PAM30 gives "9 1" and
        // BLOSUM80 gives "11 1".
        Map<String, String> defaultGapCosts = new HashMap<String, String>();
        for (Map.Entry<String, String[]> entry : defaultMatrixGapCosts.entrySet()) {
            defaultGapCosts.put(entry.getKey(), entry.getValue()[4]);
        }
        // Protein gap costs follow the matrix option and nucleotide gap costs follow the algorithm
        // option. Both report GAPCOSTS_KEY as their code but are stored under separate keys, so
        // whichever one a subclass includes is read back under the same code.
        addGapCostsOption(GAPCOSTS_PROTEIN_KEY, MATRIX_NAME_KEY, defaultMatrixGapCosts, defaultGapCosts);

        addGapCostsOption(GAPCOSTS_NUCLEOTIDE_KEY, ALGORITHM_KEY, nucleotideGapCosts, defaultNucleotideGapCosts);

        registerOption(new DependentComboboxSearchOption(
                NUCLEOTIDE_SCORING_KEY,
                ALGORITHM_KEY,
                nucleotideRewards,
                defaultNucleotideScoring,
                "Scoring (Match Mismatch):"),
                "The scoring (for matches and mismatches respectively) used by BLAST");

        // The low-complexity filter is on by default.
        registerOption(new CheckboxSearchOption(LOW_COMPLEXITY_KEY, "Low Complexity Filter", true), "Mask off segments of the query sequence that have low compositional complexity");

        // Both word size options report WORD_SIZE_KEY as their code and differ only in storage
        // key. The nucleotide choices follow the algorithm; e.g. Megablast offers 16 to 64, with
        // 28 selected.
        DependentComboboxSearchOption wordSizeNucleotideOption = new DependentComboboxSearchOption(WORD_SIZE_KEY, ALGORITHM_KEY, wordSizesByAlgorithm, defaultWordSizes, "Word Size:");
        wordSizeNucleotideOption.setDescription("<html>An exact match of the entire word is required before an extension is initiated,<br>so that one normally regulates the sensitivity and speed of the search by changing the word-size.</html>");
        addOption(WORD_SIZE_NUCLEOTIDE_KEY, wordSizeNucleotideOption);

        // Protein word size has the fixed choices 2, 3 and 6, with 6 as default, whatever the
        // algorithm.
        ComboboxSearchOption wordSizeProteinOption = new ComboboxSearchOption(WORD_SIZE_KEY, new String[]{"2", "3", "6"}, "6", "Word Size:");
        wordSizeProteinOption.setDescription("<html>A non-exact match of the entire word is required before an extension is initiated,<br>so that one normally regulates the sensitivity and speed of the search by changing the word-size.</html>");
        addOption(WORD_SIZE_PROTEIN_KEY, wordSizeProteinOption);

        // Defaults to empty text, which parseExtraArguments turns into an empty argument array.
        registerOption(new TextFieldSearchOption(OTHER_ADVANCED_KEY, "              Other Arguments: ", "", String.class), "Additional command line arguments for the blast executable");
        // "None" is a selectable template length; 18 is the default.
        registerOption(new ComboboxSearchOption(TEMPLATE_LENGTH_KEY, new String[] {"None", "16", "18", "21"}, "18", "Template length:"), "Discontiguous megablast will use a seed of this length");
        // The choices are TemplateType display names; TemplateType's lookups turn the chosen name
        // back into the blastall or BLAST+ code.
        registerOption(
                new ComboboxSearchOption(
                        TEMPLATE_TYPE_KEY,
                        new String[] {
                                TemplateType.CODING.name,
                                TemplateType.MAXIMAL.name,
                                TemplateType.TWO_TEMPLATES.name
                        },
                        TemplateType.CODING.name,
                        "Template Type:"),
                "Discontiguous megablast will ignore theses types of bases when scanning the database"
        );
        // An Integer text field defaulting to 100, the value used as the hit limit.
        registerOption(new TextFieldSearchOption(MAX_HITS_KEY, "Maximum Hits: ", "100", Integer.class), "The maximum number of hits that will be returned.");
    }

    /**
     * Wraps a gap cost table in a combo box whose choices follow the current value of the option
     * named by changesOnOptionCode. Every such option reports GAPCOSTS_KEY as its code but is
     * stored under optionCode.
     */
    private void addGapCostsOption(final String optionCode, String changesOnOptionCode, Map<String, String[]> optionsMap, Map<String, String> defaultValues) {
        DependentComboboxSearchOption option = new DependentComboboxSearchOption(
                GAPCOSTS_KEY,
                changesOnOptionCode,
                optionsMap,
                defaultValues,
                "Gap cost (Open Extend):"
        );
        option.setDescription("The gap costs (open and extend respectively) used by BLAST");
        addOption(optionCode, option);
    }

    /**
     * Sets the description and stores the option under its own code, so a later option with the
     * same code replaces this one.
     */
    protected void registerOption(ExtendedSearchOption option, String description) {
        option.setDescription(description);
        addOption(option.getCode(), option);
    }

    /**
     * Filled on the first getOptions call rather than in the initializer, so the abstract
     * per-program methods are not called while this class's initializer runs; their lists are
     * reused on later calls.
     */
    private Map<BlastProgram, List<ExtendedSearchOption>> optionsByProgram = null;

    /**
     *
     * @param blastProgram the blast program to get options for
     * @param codes the codes of other options to include
     * @return the list of ExtendedSearchOptions to be used for this program
     */
    @SuppressWarnings("unchecked")
    public List<ExtendedSearchOption> getOptions(BlastProgram blastProgram, String... codes) {
        List<ExtendedSearchOption> result = new ArrayList<ExtendedSearchOption>();
        if(optionsByProgram == null) {
            optionsByProgram = B.a(
                    B.a(BlastProgram.BLASTN, blastnOptions()),
                    B.a(BlastProgram.BLASTP, blastpOptions()),
                    B.a(BlastProgram.TBLASTN, tblastnOptions()),
                    B.a(BlastProgram.TBLASTX, tblastxOptions()),
                    B.a(BlastProgram.BLASTX, blastxOptions())
            );
        }
        // The cached list's elements are copied into result, so callers that add to the returned
        // list leave the cache unchanged.
        result.addAll(optionsByProgram.get(blastProgram));
        // Extra codes are appended after the program's own options, in the order given; unlike
        // getOptionsByCodes, unknown codes are skipped here.
        for (String code : codes) {
            ExtendedSearchOption option = searchOptions.get(code);
            if(option != null) {
                result.add(option);
            }
        }

        return result;

    }

    /**
     * Each returns the options for one program and is called at most once per instance, when
     * optionsByProgram is first built.
     */
    abstract protected List<ExtendedSearchOption> blastnOptions();
    abstract protected List<ExtendedSearchOption> blastpOptions();
    abstract protected List<ExtendedSearchOption> tblastnOptions();
    abstract protected List<ExtendedSearchOption> tblastxOptions();
    abstract protected List<ExtendedSearchOption> blastxOptions();

    /**
     * Links each combo box display name to its code for the blastall tool and for BLAST+.
     */
    public static enum TemplateType {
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
         * Linear search by display name; e.g. "Maximal" gives "1". Any unknown name, including
         * null, returns null.
         */
        public static String getBlastallCodeForName(String name) {
            for (TemplateType type : values()) {
                if(type.name.equals(name)) {
                    return type.blastallCode;
                }
            }
            return null;
        }
        /**
         * The same lookup for BLAST+; e.g. "Two Templates" gives "optimal".
         */
        public static String getBlastPlusCodeForName(String name) {
            for (TemplateType type : values()) {
                if(type.name.equals(name)) {
                    return type.blastPlusCode;
                }
            }
            return null;
        }
    }

    /**
     * Returns an empty array for null or empty text and when parseArguments returns null;
     * otherwise returns the parsed arguments.
     */
    protected String[] parseExtraArguments(final String extraParams) {
        String[] extraParamArray = new String[0];
        if(extraParams != null && !extraParams.isEmpty()) {
            BlastSequenceSearchService.ParsedArguments parsed = BlastSequenceSearchService.parseArguments(extraParams);
            if(parsed != null) {
                extraParamArray = parsed.getArguments();
            }
        }
        return extraParamArray;
    }
}
