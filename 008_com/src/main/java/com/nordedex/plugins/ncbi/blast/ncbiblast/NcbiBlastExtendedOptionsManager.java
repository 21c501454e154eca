/*
 * Turns BLAST search settings, whether from a search query or from an options panel, into the flat
 * string map of parameters sent with an NCBI search. Each program override names the option codes
 * that program offers, and both conversion entry points walk those options and pass every value
 * through one shared converter. That converter maps labels, checkboxes and combined fields to
 * parameter values using the static lookup tables at the end of the class. The constructor
 * registers the extra options, such as genetic code and matrix adjustment, that these code lists
 * refer to.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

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

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NcbiBlastExtendedOptionsManager extends BlastExtendedOptionsManager {

    @Override
    protected List<ExtendedSearchOption> getBlastnOptions() {
        // Only blastn gets the algorithm choice, repeat filter and nucleotide scoring; the
        // protein-side programs take matrix and word-size codes instead.
        return getOptions("ALGORITHM", "LOW_COMPLEXITY", "WORD_SIZE_NUCLEOTIDE", KEY_HUMAN_REPEATS, "EXPECT", KEY_LOOKUP_TABLE_MASK, "OTHER_ADVANCED", KEY_ENTREZ_QUERY, "GAPCOSTS_NUCLEOTIDE", "LCASE_MASK", "NUCLEOTIDE_SCORING", "useExtendRange", "extendRange", "maxHits", KEY_GET_HIT_ANNOS);
    }

    @Override
    protected List<ExtendedSearchOption> getBlastpOptions() {
        // blastp is the only program given the PHI pattern, and it uses its own adjustment option
        // key, separate from tblastn's.
        return getOptions("LOW_COMPLEXITY", "EXPECT", KEY_LOOKUP_TABLE_MASK, "WORD_SIZE_PROTEIN", "LCASE_MASK", "MATRIX_NAME", ADJUSTMENT_BLASTP, "GAPCOSTS_PROTEIN", KEY_ENTREZ_QUERY, "OTHER_ADVANCED", KEY_PHI_PATTERN, "maxHits", "useExtendRange", "extendRange", KEY_GET_HIT_ANNOS);
    }

    @Override
    protected List<ExtendedSearchOption> getTblastnOptions() {
        return getOptions("LOW_COMPLEXITY", "EXPECT", KEY_LOOKUP_TABLE_MASK, "WORD_SIZE_PROTEIN", "LCASE_MASK", "MATRIX_NAME", ADJUSTMENT_TBLASTN, "GAPCOSTS_PROTEIN", KEY_ENTREZ_QUERY, "OTHER_ADVANCED", "maxHits", "useExtendRange", "extendRange", KEY_GET_HIT_ANNOS);
    }

    @Override
    protected List<ExtendedSearchOption> getTblastxOptions() {
        return getOptions("LOW_COMPLEXITY", "EXPECT", KEY_LOOKUP_TABLE_MASK, "WORD_SIZE_PROTEIN", "LCASE_MASK", "MATRIX_NAME", KEY_GENETIC_CODE, "GAPCOSTS_PROTEIN", KEY_ENTREZ_QUERY, "OTHER_ADVANCED", "maxHits", "useExtendRange", "extendRange", KEY_GET_HIT_ANNOS);
    }

    @Override
    protected List<ExtendedSearchOption> getBlastxOptions() {
        return getOptions("LOW_COMPLEXITY", "EXPECT", KEY_LOOKUP_TABLE_MASK, "WORD_SIZE_PROTEIN", "LCASE_MASK", "MATRIX_NAME", KEY_GENETIC_CODE, "GAPCOSTS_PROTEIN", KEY_ENTREZ_QUERY, "OTHER_ADVANCED", "maxHits", "useExtendRange", "extendRange", KEY_GET_HIT_ANNOS);
    }

    @Override
    public Map<String, String> getOptionsFromQuery(Query query, BlastProgram program) {
        Map<String, String> queryOptions = new HashMap<String, String>();
        List<ExtendedSearchOption> options = getOptions(program);
        for(ExtendedSearchOption option : options) {
            String code = option.getCode();
            queryOptions = addValueToOptions(queryOptions, code, query.getExtendedOptionValue(code));
        }

        // This runs after the loop, so for a basic query it replaces any FILTER value the loop
        // wrote with the low-complexity letter.
        if (query instanceof BasicSearchQuery && query.getExtendedOptionValue("linnaeusBlast") == null) {
            //default the filter to low complexity unless this is a Linnaeus BLAST query
            queryOptions.put(KEY_FILTER, getFilterValueForCode("LOW_COMPLEXITY"));
        }
        return queryOptions;
    }

    /**
     * maxHits, extend range and hit annotation retrieval are not BLAST server parameters, so the
     * converter drops them and the caller reads them on its own.
     */
    private final List<String> manuallyHandledKeys = Arrays.asList("maxHits", "extendRange", "useExtendRange", KEY_GET_HIT_ANNOS);

    static final String KEY_PHI_PATTERN = "PHI_PATTERN";
    public static final String KEY_HUMAN_REPEATS = "HUMAN_REPEATS";
    public static final String KEY_LOOKUP_TABLE_MASK = "MASK_LOOKUP_TABLE";
    static final String KEY_ENTREZ_QUERY = "ENTREZ_QUERY";
    public static final String KEY_GET_HIT_ANNOS = "getHitAnnos";
    static final String KEY_FILTER = "FILTER";
    static final String LOWER_CASE_MASK_ON = "on";

      /**
       * Returns the same map it was given, after adding zero, one or two entries for this code;
       * null or empty values add nothing.
       */
      private Map<String, String> addValueToOptions(Map<String, String> currentOptions, String code, Object value) {
        if(manuallyHandledKeys.contains(code)) {
            //these options are handled separately
            return currentOptions;
        }
        if(value != null && !value.equals("")) {
            if (code.equals("LCASE_MASK")) {
                // Checkbox codes hold Boolean values, so this cast assumes the option for
                // LCASE_MASK is a checkbox; an unchecked box adds no entry.
                if ((Boolean) value) {
                    currentOptions.put("LCASE_MASK", LOWER_CASE_MASK_ON);
                }
            } else if (filterKeys.keySet().contains(code)) {
                // All filter codes write to the one FILTER key, so when several filter boxes are
                // checked only the letter from the last one processed remains.
                if ((Boolean) value) { //if not set, don't bother adding
                    currentOptions.put(KEY_FILTER, getFilterValueForCode(code));
                }
            } else if (code.equals(KEY_ADJUSTMENT)) {
                // Throws IllegalArgumentException if the label is not one of the four adjustment
                // labels defined below.
                String adjustmentValue = getAdjustmentValue(value.toString());
                currentOptions.put(code, adjustmentValue);
            } else if (code.equals(KEY_GENETIC_CODE)) {
                // An unknown label makes the lookup return null, which is still stored under the
                // GENETIC_CODE key.
                String geneticCode = getGeneticCodeIndex(value.toString());
                currentOptions.put(code, geneticCode);
            } else if(code.equals("NUCLEOTIDE_SCORING")) {
                // One field holds reward and penalty separated by a space, e.g. "1 -2" becomes
                // NUCLEOTIDE_REWARD "1" and NUCLEOTIDE_PENALTY "-2".
                String[] parts = ((String)value).split(" ");
                assert parts.length == 2;
                currentOptions.put("NUCLEOTIDE_REWARD", parts[0]);
                currentOptions.put("NUCLEOTIDE_PENALTY", parts[1]);
            } else if (code.equals("ALGORITHM")) {
                // The match is on the exact HTML label text, so editing either label elsewhere
                // without editing it here stops MEGABLAST from being sent.
                if (value.equals("<html>High similarity (<b>Megablast</b>, <i>very fast, only finds similar sequences</i>)</html>")
                        || value.equals("<html>Some dissimilarity (<b>Discontiguous Megablast</b>, <i>very sensitive, intended for cross-species comparison</i>)</html>")) {
                    currentOptions.put("MEGABLAST", "yes");
                }
            } else if (code.equals("GAPCOSTS") && value.equals("linear")){
                //linear gap costs are not sent
            } else if (code.equals("TEMPLATE_TYPE")) {
                String typeCode = TemplateType.getCodeForName(value.toString());
                // A name with no known template code is dropped instead of being sent as text.
                if (typeCode != null) {
                    currentOptions.put("TEMPLATE_TYPE", typeCode);
                }
            } else {
                // Every other code is sent under its own name with the value's string form, e.g.
                // EXPECT or an Entrez query.
                currentOptions.put(code, value.toString());
            }
        }
        return currentOptions;
    }

    @Override
    public Map<String, String> getOptionsFromOptions(Options options, BlastProgram program) throws DatabaseServiceException {
        Map<String, String> optionsMap = new HashMap<String, String>();
        List<ExtendedSearchOption> advancedOptions = getOptions(program);
        for(ExtendedSearchOption option : advancedOptions) {
            String code = option.getCode();
            Object value = options.getValue(code);
            // Combobox values come as OptionValue objects; turning them into their text first lets
            // the converter compare labels the same way it does for query values.
            if (value instanceof Options.OptionValue) {
                value = value.toString();
            }
            optionsMap = addValueToOptions(optionsMap, code, value);
        }
        return optionsMap;
    }

    NcbiBlastExtendedOptionsManager() {
        // The combobox choices come from a HashMap key set, so they appear in hash order rather
        // than genetic code number order.
        addOption(new ComboboxSearchOption("GENETIC_CODE", geneticCodeToIndex.keySet().toArray(new String[geneticCodeToIndex.size()]), STANDARD, "Genetic Code:"), "Genetic code to use for translation");
        // Both adjustment options use the same code and depend on the chosen matrix, but they are
        // stored under separate keys so blastp and tblastn can each list their own.
        DependentComboboxSearchOption blastpOption = new DependentComboboxSearchOption(KEY_ADJUSTMENT, "MATRIX_NAME", adjustmentValues, defaultAdjustment, "Adjustment");
        blastpOption.setDescription("Method used to adjust the subsititution matrix");
        addOption(ADJUSTMENT_BLASTP, blastpOption);
        DependentComboboxSearchOption tblastn = new DependentComboboxSearchOption(KEY_ADJUSTMENT, "MATRIX_NAME", adjustmentValues, defaultAdjustment, "Adjustment");
        tblastn.setDescription("Method used to adjust the subsititution matrix");
        addOption(ADJUSTMENT_TBLASTN, tblastn);
        addOption(new TextFieldSearchOption(KEY_PHI_PATTERN, "PHI Pattern: ", "", String.class), "PHI-Blast search regular expression");
        addOption(new CheckboxSearchOption(KEY_HUMAN_REPEATS, "Human Repeats Filter", true), "Mask human repeats (LINE's, SINE's, plus retroviral repeats)");
        addOption(new CheckboxSearchOption(KEY_LOOKUP_TABLE_MASK, "Mask for lookup table", false), "<html>Mask only for purposes of constructing the lookup table used by BLAST so that no hits are found based<br>upon low-complexity sequence or repeats (if repeat filter is checked)</html>");
        addOption(new TextFieldSearchOption(KEY_ENTREZ_QUERY, "Entrez Query: ", "", String.class), "Entrez query to limit search results by");
        // Default is off because fetching full annotations for each hit slows result retrieval.
        addOption(new CheckboxSearchOption(KEY_GET_HIT_ANNOS, "Fully annotate hit summaries (slow)", false), "<html>Retrieve the feature annotations and field values (such as organism and taxonomy) for the initial hit document.<br>This option will have a significant effect on the speed at which BLAST results are retrieved.</html>");
    }

    /**
     * Maps each filter checkbox code to the single letter sent as FILTER: low complexity L, human
     * repeats R, lookup table mask m.
     */
    private static final Map<String, String> filterKeys = Collections.unmodifiableMap(new HashMap<String, String>() {{
        put("LOW_COMPLEXITY", "L");
        put(KEY_HUMAN_REPEATS, "R");
        put(KEY_LOOKUP_TABLE_MASK, "m");
    }});

    /**
     * Throws instead of returning null, so a code missing from filterKeys fails loudly rather than
     * sending an empty filter.
     */
    private String getFilterValueForCode(String code) {
        String value = filterKeys.get(code);
        if (value == null) {
            throw new IllegalStateException("Unknown filter code: " + code);
        }
        return value;
    }

    private static final String KEY_GENETIC_CODE = "GENETIC_CODE";

    private static final String STANDARD = "Standard";
    /**
     * Keys are the labels shown in the combobox and values are the numeric codes sent to the
     * server, e.g. "Bacterial" sends "11".
     */
    private static final Map<String, String> geneticCodeToIndex = new HashMap<String, String>();
    static {
        geneticCodeToIndex.put(STANDARD, "1");
        geneticCodeToIndex.put("Vertebrate Mitochondrial", "2");
        geneticCodeToIndex.put("Yeast Mitochondrial", "3");
        geneticCodeToIndex.put("Mold Mitochondrial", "4");
        geneticCodeToIndex.put("Invertebrate Mitochondrial", "5");
        geneticCodeToIndex.put("Ciliate Nuclear", "6");
        geneticCodeToIndex.put("Echinoderm Mitochondrial", "9");
        geneticCodeToIndex.put("Euplotid Nuclear", "10");
        geneticCodeToIndex.put("Bacterial", "11");
        geneticCodeToIndex.put("Alternative Yeast Nuclear", "12");
        geneticCodeToIndex.put("Ascidian Mitochondrial", "13");
        geneticCodeToIndex.put("Flatworm Mitochondrial", "14");
        geneticCodeToIndex.put("Blepharisma Macronuclear", "15");
    }

    /**
     * Returns null for a label not in the table.
     */
    private static String getGeneticCodeIndex(String code) {
        return geneticCodeToIndex.get(code);
    }

    public static final String KEY_ADJUSTMENT = "COMPOSITION_BASED_STATISTICS";
    protected static final String ADJUSTMENT_BLASTP = "COMPOSITION_BASED_STATISTICS_BLASTP";
    protected static final String ADJUSTMENT_TBLASTN = "COMPOSITION_BASED_STATISTICS_TBLASTN";

    private static final String NO_ADJUSTMENT = "No adjustment";
    private static final String ADJUSTMENT = "Composition-based statistics";
    private static final String CONDITIONAL_COMPOSITIONAL = "Conditional compositional score matrix adjustment";
    private static final String UNIVERSAL_COMPOSITIONAL = "Universal compositional score matrix adjustment";
    /**
     * Per matrix name, the adjustment labels offered once that matrix is chosen.
     */
    private static final Map<String, String[]> adjustmentValues = new HashMap<String, String[]>();
    /**
     * Per matrix name, the adjustment label selected by default.
     */
    private static final Map<String, String> defaultAdjustment = new HashMap<String, String>();
    static {
        // Fills both maps once per matrix known to the base class: BLOSUM62 offers all four
        // adjustment methods, other matrices offer only none or composition-based statistics.
        for (String matrix : getMatrices().keySet()) {
            if (matrix.equals("BLOSUM62")) {
                adjustmentValues.put(matrix, new String[]{NO_ADJUSTMENT, ADJUSTMENT, CONDITIONAL_COMPOSITIONAL, UNIVERSAL_COMPOSITIONAL});
            } else {
                adjustmentValues.put(matrix, new String[]{NO_ADJUSTMENT, ADJUSTMENT});
            }
            defaultAdjustment.put(matrix, CONDITIONAL_COMPOSITIONAL);
        }
    }

    /**
     * Turns a displayed label into the numeric code sent to the server: no adjustment 0,
     * composition-based statistics 1, conditional 2, universal 3.
     */
    private static String getAdjustmentValue(String adjustment) {
        if (adjustment.equals(NO_ADJUSTMENT)) {
            return "0";
        } else if (adjustment.equals(ADJUSTMENT)) {
            return "1";
        } else if (adjustment.equals(CONDITIONAL_COMPOSITIONAL)) {
            return "2";
        } else if (adjustment.equals(UNIVERSAL_COMPOSITIONAL)) {
            return "3";
        }
        throw new IllegalArgumentException("Unknown label: " + adjustment);
    }
}
