/*
 * Supplies the NCBI-specific extended BLAST options and turns chosen option values into a multimap
 * of BLAST request parameters. Each get*Options method names the option codes offered for one
 * program. createQueryOptions reads values from a search Query and createOptions reads them from a
 * dialog's Options, and both pass every code and value through addOptionValue, which converts
 * labels, checkboxes and combined fields into parameter pairs. The constructor registers the
 * options only this service adds, using static tables of genetic codes, filter letters and matrix
 * adjustments that the static initializers fill before any instance exists.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.CheckboxSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.ComboboxSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.DependentComboboxSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.TextFieldSearchOption;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.ncbi.blast.BlastExtendedOptionsManager;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastSearchOptions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NcbiBlastExtendedOptions extends BlastExtendedOptionsManager {

    /**
     * Of the five lists here, only this one names ALGORITHM, HUMAN_REPEATS and NUCLEOTIDE_SCORING,
     * so only blastn choices can lead addOptionValue to emit MEGABLAST, the R filter letter, or
     * NUCL_REWARD and NUCL_PENALTY.
     */
    @Override
    protected List<ExtendedSearchOption> getBlastnOptions() {
        return getOptionsByCode("ALGORITHM",
                "LOW_COMPLEXITY",
                "EXPECT",
                "MASK_LOOKUP_TABLE",
                "WORD_SIZE_NUCLEOTIDE",
                "HUMAN_REPEATS",
                "GAPCOSTS_NUCLEOTIDE",
                "NUCLEOTIDE_SCORING",
                "ALIGNMENTS",
                "ENTREZ_QUERY",
                "OTHER_ADVANCED",
                "maxHits",
                "getHitAnnos");
    }

    /**
     * This is the only list with PHI_PATTERN; its text goes through addOptionValue unchanged under
     * its own code and is left out while blank.
     */
    @Override
    protected List<ExtendedSearchOption> getBlastpOptions() {
        return getOptionsByCode("LOW_COMPLEXITY",
                "EXPECT",
                "MASK_LOOKUP_TABLE",
                "WORD_SIZE_PROTEIN",
                "MATRIX_NAME",
                "COMPOSITION_BASED_STATISTICS_BLAST",
                "GAPCOSTS_PROTEIN",
                "ALIGNMENTS",
                "ENTREZ_QUERY",
                "OTHER_ADVANCED",
                "PHI_PATTERN",
                "maxHits",
                "getHitAnnos");
    }

    @Override
    protected List<ExtendedSearchOption> getTblastnOptions() {
        return getOptionsByCode("LOW_COMPLEXITY",
                "EXPECT",
                "MASK_LOOKUP_TABLE",
                "WORD_SIZE_PROTEIN",
                "MATRIX_NAME",
                "COMPOSITION_BASED_STATISTICS_BLAST",
                "GAPCOSTS_PROTEIN",
                "ALIGNMENTS",
                "ENTREZ_QUERY",
                "OTHER_ADVANCED",
                "maxHits",
                "getHitAnnos");
    }

    /**
     * Unlike the other matrix-based lists, this one has neither composition-based statistics nor
     * protein gap costs, but like blastx it offers GENETIC_CODE.
     */
    @Override
    protected List<ExtendedSearchOption> getTblastxOptions() {
        return getOptionsByCode("LOW_COMPLEXITY",
                "EXPECT",
                "MASK_LOOKUP_TABLE",
                "WORD_SIZE_PROTEIN",
                "MATRIX_NAME",
                "ALIGNMENTS",
                "GENETIC_CODE",
                "ENTREZ_QUERY",
                "OTHER_ADVANCED",
                "maxHits",
                "getHitAnnos");
    }

    @Override
    protected List<ExtendedSearchOption> getBlastxOptions() {
        return getOptionsByCode("LOW_COMPLEXITY",
                "EXPECT",
                "MASK_LOOKUP_TABLE",
                "WORD_SIZE_PROTEIN",
                "MATRIX_NAME",
                "COMPOSITION_BASED_STATISTICS_BLAST",
                "GAPCOSTS_PROTEIN", 
                "ALIGNMENTS",
                "GENETIC_CODE",
                "ENTREZ_QUERY",
                "OTHER_ADVANCED",
                "maxHits",
                "getHitAnnos");
    }

    /**
     * Builds parameters from a search Query's extended option values. Codes missing from the
     * program's list are never read, and null entries in that list are skipped. The returned
     * object hands back this same multimap from getParameters.
     */
    @Override
    public BlastSearchOptions createQueryOptions(Query q, BlastProgram program, BlastDatabase database, final int maxHits) {
        Multimap<String, String> optionsMap = ArrayListMultimap.create();

        List<ExtendedSearchOption> optionList = getOptionsForProgram(program);
        for (ExtendedSearchOption option : optionList) {
            if(option != null) {
                String code = option.getCode();
                Object obj = q.getExtendedOptionValue(code);
                addOptionValue(optionsMap, code, obj);
            }
        }

        // Basic queries without the linnaeusBlast option always filter low-complexity regions
        if(q instanceof BasicSearchQuery && q.getExtendedOptionValue("linnaeusBlast") == null) {
            // ArrayListMultimap keeps repeated pairs, so if LOW_COMPLEXITY was already checked
            // this adds a second FILTER L entry.
            optionsMap.put(FILTER_KEY, getFilterCode("LOW_COMPLEXITY"));
        }

        return new BlastSearchOptions() {
            @Override
            public Multimap<String, String> getParameters() {
                return optionsMap;
            }

            @Override
            public int getMaxHits() {
                return maxHits;
            }
        };
    }

    /**
     * addOptionValue drops these codes before any other check, so they never become request
     * parameters whatever their value.
     */
    private final List<String> filterOptionNames = Arrays.asList("maxHits", "extendRange", "useExtendRange", "getHitAnnos");

    static final String PHI_PATTERN_KEY = "PHI_PATTERN";
    public static final String HUMAN_REPEATS_KEY = "HUMAN_REPEATS";
    public static final String MASK_LOOKUP_TABLE_KEY = "MASK_LOOKUP_TABLE";
    static final String ENTREZ_QUERY_KEY = "ENTREZ_QUERY";
    public static final String GET_HIT_ANNOS_KEY = "getHitAnnos";

    /**
     * Maps one option value onto zero or more parameter pairs. Null and empty-string values add
     * nothing, so a blank Entrez query or PHI pattern is left out. Other values are routed by
     * code, and a code not matched below is put under itself in its toString form; for example, a
     * value printing as 10 gives that code mapped to "10".
     */
    private void addOptionValue(Multimap<String, String> optionsMap, String code, Object value) {
        if (filterOptionNames.contains(code)) {
            return;
        }

        if (value != null && !value.equals("")) {
            // Filter options must hold a Boolean, or the cast throws ClassCastException. A true
            // value adds its letter under FILTER, so LOW_COMPLEXITY and HUMAN_REPEATS both checked
            // give FILTER L and FILTER R; false adds nothing.
            if (filterCodes.keySet().contains(code)) {
                Boolean bValue = (Boolean) value;
                if (bValue) {
                    optionsMap.put(FILTER_KEY, getFilterCode(code));
                }
            } else if (code.equals("COMPOSITION_BASED_STATISTICS")) {
                optionsMap.put(code, getCompositionCode(value.toString()));
            } else if (code.equals("GENETIC_CODE")) {
                optionsMap.put(code, getGeneticCodeId(value.toString()));
            } else if (code.equals("NUCLEOTIDE_SCORING")) {
                // The value must be a String of space-separated parts: "2 -3" gives NUCL_REWARD 2
                // and NUCL_PENALTY -3. With a single part, scoring[1] throws
                // ArrayIndexOutOfBoundsException, whether or not assertions are enabled.
                String[] scoring = ((String) value).split(" ");
                assert scoring.length == 2;
                optionsMap.put("NUCL_REWARD", scoring[0]);
                optionsMap.put("NUCL_PENALTY", scoring[1]);
            } else if (code.equals("ALGORITHM")) {
                // Only the Megablast and Discontiguous Megablast labels set MEGABLAST to yes; any
                // other algorithm value adds no parameter.
                if (value.equals("<html>High similarity (<b>Megablast</b>, <i>very fast, only finds similar sequences</i>)</html>") || value.equals("<html>Some dissimilarity (<b>Discontiguous Megablast</b>, <i>very sensitive, intended for cross-species comparison</i>)</html>")) {
                    optionsMap.put("MEGABLAST", "yes");
                }
            } else if (code.equals("GAPCOSTS") && value.equals("linear")) {
                // Linear gap costs add no parameter
            } else if (code.equals("TEMPLATE_TYPE")) {
                // A name with no blastall code gives null, and the option is then left out.
                String blastCode = TemplateType.getBlastallCodeForName(value.toString());
                if (blastCode != null) {
                    optionsMap.put("TEMPLATE_TYPE", blastCode);
                }
            } else {
                optionsMap.put(code, value.toString());
            }
        }
    }

    @Override
    public BlastSearchOptions createOptions(Options dialogOptions, BlastProgram program, final BlastDatabase database, final int maxHits, boolean loggedIn) throws DatabaseServiceException {
        final Multimap<String, String> optionsMap = ArrayListMultimap.create();

        String algorithm = null;
        Options.Option algorithmOption = dialogOptions.getOption("ALGORITHM");
        if(algorithmOption != null) {
            algorithm = algorithmOption.getValueAsString();
        }

        List<ExtendedSearchOption> optionList = getOptionsForProgram(program,parseDatabaseNames(algorithm));

        for (ExtendedSearchOption option : optionList) {
            String code = option.getCode();
            Object obj = dialogOptions.getValue(code);
            if (obj instanceof Options.OptionValue) {
                // Option values are passed on in their string form
                obj = obj.toString();
            }
            addOptionValue(optionsMap, code, obj);
        }

        return new BlastSearchOptions() {
            @Override
            public Multimap<String, String> getParameters() {
                return optionsMap;
            }

            @Override
            public int getMaxHits() {
                return maxHits;
            }
        };
    }

    /**
     * Registers the options this service adds on top of the base manager's. GENETIC_CODE defaults
     * to Standard and offers the geneticCodes names, which the static block has filled before any
     * instance is built. Those names are listed in HashMap iteration order, not by numeric id.
     */
    NcbiBlastExtendedOptions() {

        ComboboxSearchOption geneticCode = new ComboboxSearchOption("GENETIC_CODE", geneticCodes.keySet().toArray(new String[geneticCodes.size()]), STANDARD_CODE_NAME, "Genetic Code:");
        addOption(geneticCode, "Genetic code to use for translation");

        // Built from MATRIX_NAME, the per-matrix label lists in matrixAdjustments and the
        // per-matrix defaults in defaultAdjustments. It is stored under COMPOSITION_BLAST_KEY, the
        // code the program lists use, while its own code is COMPOSITION_STATISTICS_KEY, which is
        // the code addOptionValue converts to a digit.
        DependentComboboxSearchOption compStatistics = new DependentComboboxSearchOption(COMPOSITION_STATISTICS_KEY,
                                                                                         "MATRIX_NAME",
                                                                                            matrixAdjustments, defaultAdjustments, "Adjustment");
        compStatistics.setDescription("Method used to adjust the subsititution matrix");
        putOption(COMPOSITION_BLAST_KEY, compStatistics);

        TextFieldSearchOption phiPattern = new TextFieldSearchOption(PHI_PATTERN_KEY, "PHI Pattern: ", "", String.class);
        addOption(phiPattern, "PHI-Blast search regular expression");

        // Human repeat masking starts checked and lookup-table masking starts unchecked. Both are
        // filter options, so a checked box becomes FILTER R or FILTER m.
        CheckboxSearchOption humanRepeat = new CheckboxSearchOption(HUMAN_REPEATS_KEY, "Human Repeats Filter", true);
        addOption(humanRepeat, "Mask human repeats (LINE's, SINE's, plus retroviral repeats)");

        CheckboxSearchOption maskLookupTable = new CheckboxSearchOption(MASK_LOOKUP_TABLE_KEY, "Mask for lookup table", false);
        addOption(maskLookupTable, "<html>Mask only for purposes of constructing the lookup table used by BLAST so that no hits are found based<br>upon low-complexity sequence or repeats (if repeat filter is checked)</html>");

        TextFieldSearchOption entrezQuery = new TextFieldSearchOption(ENTREZ_QUERY_KEY, "Entrez Query: ", "", String.class);
        addOption(entrezQuery, "<html>Entrez query to limit search results. For example, you can limit to human by<br>putting <b>human[orgn]</b> in this box, or you can limit the result to all but human<br>by putting <b>all[filter] NOT human[orgn]</b>.  Full details can be found by doing a<br>Google search for <b>Entrez help</b> and the first hit will be the NCBI bookshelf<br>result and then look up the section on searching options.</html>");

        CheckboxSearchOption getHitAnnos = new CheckboxSearchOption(GET_HIT_ANNOS_KEY, "Fully annotate hit summaries (slow)", false);
        addOption(getHitAnnos, "<html>Retrieve the feature annotations and field values (such as organism and taxonomy) for the initial hit document.<br>This option will have a significant effect on the speed at which BLAST results are retrieved.</html>");

    }


    /**
     * Maps each option code to the single letter sent under FILTER. getFilterCode throws
     * IllegalStateException for any code outside these three, and the unmodifiable wrapper keeps
     * the table fixed after class initialization.
     */
    private static final Map<String, String> filterCodes = Collections.unmodifiableMap(new HashMap<String, String>() {{
        put("LOW_COMPLEXITY", "L");
        put("HUMAN_REPEATS", "R");
        put("MASK_LOOKUP_TABLE", "m");
    }});

    private String getFilterCode(String name) {
        String value = filterCodes.get(name);
        if (value == null) {
            throw new IllegalStateException("Unknown filter code: " + name);
        }
        return value;
    }

    public static final String FILTER_KEY = "FILTER";
    static final String ON_VALUE = "on";

    public static final String GENETIC_CODE_KEY = "GENETIC_CODE";
    /**
     * Maps a genetic code's display name to its numeric id as a string; for example, Bacterial
     * gives 11. getGeneticCodeId returns null for a name not in this table, and ArrayListMultimap
     * accepts that null as the GENETIC_CODE value.
     */
    private static final Map<String, String> geneticCodes = new HashMap<>();
    private static final String STANDARD_CODE_NAME = "Standard";

    static {
        geneticCodes.put(STANDARD_CODE_NAME, "1");
        geneticCodes.put("Vertebrate Mitochondrial", "2");
        geneticCodes.put("Yeast Mitochondrial", "3");
        geneticCodes.put("Mold Mitochondrial", "4");
        geneticCodes.put("Invertebrate Mitochondrial", "5");
        geneticCodes.put("Ciliate Nuclear", "6");
        geneticCodes.put("Echinoderm Mitochondrial", "9");
        geneticCodes.put("Euplotid Nuclear", "10");
        geneticCodes.put("Bacterial", "11");
        geneticCodes.put("Alternative Yeast Nuclear", "12");
        geneticCodes.put("Ascidian Mitochondrial", "13");
        geneticCodes.put("Flatworm Mitochondrial", "14");
        geneticCodes.put("Blepharisma Macronuclear", "15");
    }

    private static String getGeneticCodeId(String name) {
        return geneticCodes.get(name);
    }

    public static final String COMPOSITION_STATISTICS_KEY = "COMPOSITION_BASED_STATISTICS";

    private static final String COMPOSITION_BLAST_KEY = "COMPOSITION_BASED_STATISTICS_BLAST";
    private static final String NO_ADJUSTMENT_LABEL = "No adjustment";
    private static final String COMPOSITION_ADJUSTMENT_LABEL = "Composition-based statistics";
    private static final String CONDITIONAL_ADJUSTMENT_LABEL = "Conditional compositional score matrix adjustment";
    private static final String UNIVERSAL_ADJUSTMENT_LABEL = "Universal compositional score matrix adjustment";

    private static final Map<String, String[]> matrixAdjustments;
    private static final Map<String, String> defaultAdjustments;

    static {
        // Every matrix name from getPamMatrices gets an adjustment list. BLOSUM62 gets all four
        // labels, and every other matrix gets only No adjustment and Composition-based statistics.
        // Each matrix's default is the conditional label.
        matrixAdjustments = new HashMap<String, String[]>();
        defaultAdjustments = new HashMap<String, String>();
        for (String matrixName : getPamMatrices().keySet()) {
            if (matrixName.equals("BLOSUM62")) {
                matrixAdjustments.put(matrixName, new String[]{
                        NO_ADJUSTMENT_LABEL,
                        COMPOSITION_ADJUSTMENT_LABEL,
                        CONDITIONAL_ADJUSTMENT_LABEL,
                        UNIVERSAL_ADJUSTMENT_LABEL});
            } else {
                matrixAdjustments.put(matrixName, new String[]{
                        NO_ADJUSTMENT_LABEL,
                        COMPOSITION_ADJUSTMENT_LABEL});
            }
            defaultAdjustments.put(matrixName, CONDITIONAL_ADJUSTMENT_LABEL);
        }
    }

    /**
     * Turns an adjustment label into the digit sent for COMPOSITION_BASED_STATISTICS, from 0 for
     * No adjustment up to 3 for the universal adjustment. The conditional label gives 2, and any
     * other text throws IllegalArgumentException.
     */
    private static String getCompositionCode(String name) {
        String value;
        if (name.equals(NO_ADJUSTMENT_LABEL)) {
            value = "0";
        } else if (name.equals(COMPOSITION_ADJUSTMENT_LABEL)) {
            value = "1";
        } else if (name.equals(CONDITIONAL_ADJUSTMENT_LABEL)) {
            value = "2";
        } else if (name.equals(UNIVERSAL_ADJUSTMENT_LABEL)) {
            value = "3";
        } else {
            throw new IllegalArgumentException("Unknown label: " + name);
        }
        return value;
    }
}
