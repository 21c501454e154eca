/*
 * Defines which search options each BLAST program offers and turns the chosen values into the
 * name/value arguments sent with a search. The five per-program methods pick option codes from a
 * shared pool, and the constructor registers the options this class adds: genetic code,
 * composition adjustment, PHI pattern, extra filters and hit annotation. getArgumentsForQuery and
 * getArgumentsForOptions both walk the options for a program and pass each value through
 * addExtendedOption. That method drops client-side codes and empty values and maps labels and
 * checkboxes to server codes, using static tables filled at class load.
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
import com.nordedex.plugins.ncbi.blast.AbstractBlastSearchOptions;
import com.nordedex.plugins.ncbi.blast.BlastProgram;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlastSearchOptions extends AbstractBlastSearchOptions {

    /**
     * Of the five lists, only blastn has ALGORITHM, HUMAN_REPEATS and the nucleotide word size,
     * gap cost and scoring codes.
     */
    @Override
    protected List<ExtendedSearchOption> getBlastnOptions() {
        return getOptionsByCodes(
                "ALGORITHM",
                "LOW_COMPLEXITY",
                "WORD_SIZE_NUCLEOTIDE",
                "HUMAN_REPEATS",
                "EXPECT",
                "MASK_LOOKUP_TABLE",
                "OTHER_ADVANCED",
                "ENTREZ_QUERY",
                "GAPCOSTS_NUCLEOTIDE",
                "LCASE_MASK",
                "NUCLEOTIDE_SCORING",
                "useExtendRange",
                "extendRange",
                "maxHits",
                "getHitAnnos"
        );
    }

    /**
     * Only blastp offers PHI_PATTERN, and it uses the blastp copy of the composition adjustment
     * option.
     */
    @Override
    protected List<ExtendedSearchOption> getBlastpOptions() {
        return getOptionsByCodes(
                "LOW_COMPLEXITY",
                "EXPECT",
                "MASK_LOOKUP_TABLE",
                "WORD_SIZE_PROTEIN",
                "LCASE_MASK",
                "MATRIX_NAME",
                "COMPOSITION_BASED_STATISTICS_BLASTP",
                "GAPCOSTS_PROTEIN",
                "ENTREZ_QUERY",
                "OTHER_ADVANCED",
                "PHI_PATTERN",
                "maxHits",
                "useExtendRange",
                "extendRange",
                "getHitAnnos"
        );
    }

    /**
     * Same codes as blastp without PHI_PATTERN, using the tblastn copy of the composition
     * adjustment option.
     */
    @Override
    protected List<ExtendedSearchOption> getTblastnOptions() {
        return getOptionsByCodes(
                "LOW_COMPLEXITY",
                "EXPECT",
                "MASK_LOOKUP_TABLE",
                "WORD_SIZE_PROTEIN",
                "LCASE_MASK",
                "MATRIX_NAME",
                "COMPOSITION_BASED_STATISTICS_TBLASTN",
                "GAPCOSTS_PROTEIN",
                "ENTREZ_QUERY",
                "OTHER_ADVANCED",
                "maxHits",
                "useExtendRange",
                "extendRange",
                "getHitAnnos"
        );
    }
    /**
     * The translating programs take GENETIC_CODE where blastp and tblastn have a composition
     * adjustment option.
     */
    @Override
    protected List<ExtendedSearchOption> getTblastxOptions() {
        return getOptionsByCodes(
                "LOW_COMPLEXITY",
                "EXPECT",
                "MASK_LOOKUP_TABLE",
                "WORD_SIZE_PROTEIN",
                "LCASE_MASK",
                "MATRIX_NAME",
                "GENETIC_CODE",
                "GAPCOSTS_PROTEIN",
                "ENTREZ_QUERY",
                "OTHER_ADVANCED",
                "maxHits",
                "useExtendRange",
                "extendRange",
                "getHitAnnos"
        );
    }

    /**
     * Same codes as the tblastx list.
     */
    @Override
    protected List<ExtendedSearchOption> getBlastxOptions() {
        return getOptionsByCodes(
                "LOW_COMPLEXITY",
                "EXPECT",
                "MASK_LOOKUP_TABLE",
                "WORD_SIZE_PROTEIN",
                "LCASE_MASK",
                "MATRIX_NAME",
                "GENETIC_CODE",
                "GAPCOSTS_PROTEIN",
                "ENTREZ_QUERY",
                "OTHER_ADVANCED",
                "maxHits",
                "useExtendRange",
                "extendRange",
                "getHitAnnos"
        );
    }

    /**
     * Reads each program option's value from the query by its code, so an option the query never
     * set arrives as null and addExtendedOption drops it.
     */
    @Override
    public Map<String, String> getArgumentsForQuery(Query q, BlastProgram program) {
        Map<String, String> result = new HashMap<String, String>();
        for(ExtendedSearchOption cur : getOptions(program)) {
            String code = cur.getCode();
            addExtendedOption(result, code, q.getExtendedOptionValue(code));
        }
        // A BasicSearchQuery without a linnaeusBlast value always ends with FILTER=L, replacing
        // any FILTER the loop set; other queries keep what the options produced.
        if(q instanceof BasicSearchQuery && q.getExtendedOptionValue("linnaeusBlast") == null) {
            result.put("FILTER", getFilterCode("LOW_COMPLEXITY"));
        }
        return result;
    }

    /**
     * Codes used on the client side only; addExtendedOption returns before sending any of them.
     */
    private final List<String> ignoredOptionCodes = Arrays.asList("maxHits",
            "extendRange", "useExtendRange", "getHitAnnos");

    /**
     * The checks form one if/else chain, so at most one branch applies per code. A null or
     * empty-string value adds nothing. Checkbox codes add an entry only when true, so an unchecked
     * box leaves the map unchanged. FILTER holds a single letter, so when several filter
     * checkboxes are true, the one processed last wins.
     */
    private void addExtendedOption(
            Map<String, String> result, String code, Object value
    ) {
        if(ignoredOptionCodes.contains(code)) {
            return;
        }
        if(value == null || value.equals("")) {
            return;
        }
        if(code.equals("LCASE_MASK")) {
            if((Boolean)value) {
                result.put("LCASE_MASK", "on");
            }
        } else if(filterCodes.keySet().contains(code)) {
            if((Boolean)value) {
                result.put("FILTER", getFilterCode(code));
            }
        }
        else if(code.equals("COMPOSITION_BASED_STATISTICS")) {
            // Adjustment labels become "0" to "3"; for example, "Composition-based statistics"
            // becomes "1", and an unknown label throws IllegalArgumentException.
            result.put(code, getAdjustmentCode(value.toString()));
        } else if(code.equals("GENETIC_CODE")) {
            // Names map through geneticCodeIds, for example "Bacterial" to "11"; a name missing
            // from the table stores null.
            result.put(code, getGeneticCodeId(value.toString()));
        } else if(code.equals("NUCLEOTIDE_SCORING")) {
            // The value is a reward and a penalty separated by one space: "2 -3" gives
            // NUCLEOTIDE_REWARD=2 and NUCLEOTIDE_PENALTY=-3. The assert runs only with assertions
            // enabled, and a value with no space throws ArrayIndexOutOfBoundsException when the
            // second part is read.
            String[] reward_penalty = ((String)value).split(" ");
            assert reward_penalty.length == 2;
            result.put("NUCLEOTIDE_REWARD", reward_penalty[0]);
            result.put("NUCLEOTIDE_PENALTY", reward_penalty[1]);
        }
        else if(code.equals("ALGORITHM")) {
            // MEGABLAST=yes is sent only for these two exact labels; any other algorithm label
            // sends nothing for this code.
            if(value.equals("<html>High similarity (<b>Megablast</b>, <i>very fast, only finds similar sequences</i>)</html>")
                    || value.equals("<html>Some dissimilarity (<b>Discontiguous Megablast</b>, <i>very sensitive, intended for cross-species comparison</i>)</html>")) {
                result.put("MEGABLAST", "yes");
            }
        } else if(code.equals("GAPCOSTS") && value.equals("linear")) {
            // don't set this
        } else if (code.equals("TEMPLATE_TYPE")) {
            // Names that TemplateType does not recognise are left out of the map.
            String type = TemplateType.getCodeForName(value.toString());
            if (type != null) {
                result.put("TEMPLATE_TYPE", type);
            }
        }
        else {
            // Any other code is sent under its own name with the value's string form.
            result.put(code, value.toString());
        }
    }

    /**
     * Values come from an Options object rather than a query, and option-value objects become
     * strings first so the string comparisons in addExtendedOption see a String.
     */
    @Override
    public Map<String, String> getArgumentsForOptions(Options options, BlastProgram program) throws DatabaseServiceException {
        HashMap<String, String> result = new HashMap<String, String>();
        for(ExtendedSearchOption cur : getOptions(program)) {
            String code = cur.getCode();
            Object value = options.getValue(code);
            if(value instanceof Options.OptionValue) {
                value = value.toString();
            }

            addExtendedOption(result, code, value);
        }
        return result;
    }

    BlastSearchOptions() {
        // The choices are the names in geneticCodeIds, which the static initializer fills before
        // any instance exists; "Standard" is preselected.
        addOptionWithDescription(new ComboboxSearchOption("GENETIC_CODE",
                                    geneticCodeIds.keySet().toArray(new String[geneticCodeIds.size()]), "Standard", "Genetic Code:"),
                "Genetic code to use for translation"
        );

        // Two separate instances share the code COMPOSITION_BASED_STATISTICS and depend on
        // MATRIX_NAME. They are stored under program-specific keys, so the blastp and tblastn
        // lists each reference their own copy. Choices and defaults per matrix come from
        // adjustmentOptions and defaultAdjustment.
        DependentComboboxSearchOption compOption = new DependentComboboxSearchOption(
                "COMPOSITION_BASED_STATISTICS", "MATRIX_NAME", adjustmentOptions, defaultAdjustment, "Adjustment");
        compOption.setDescription("Method used to adjust the subsititution matrix");
        putOption("COMPOSITION_BASED_STATISTICS_BLASTP", compOption);

        compOption = new DependentComboboxSearchOption(
                "COMPOSITION_BASED_STATISTICS", "MATRIX_NAME", adjustmentOptions, defaultAdjustment, "Adjustment");
        compOption.setDescription("Method used to adjust the subsititution matrix");
        putOption("COMPOSITION_BASED_STATISTICS_TBLASTN", compOption);

        addOptionWithDescription(
                new TextFieldSearchOption("PHI_PATTERN", "PHI Pattern: ", "", String.class),
                "PHI-Blast search regular expression"
        );

        addOptionWithDescription(
                new CheckboxSearchOption("HUMAN_REPEATS", "Human Repeats Filter", true),
                "Mask human repeats (LINE's, SINE's, plus retroviral repeats)"
        );

        addOptionWithDescription(
                new CheckboxSearchOption("MASK_LOOKUP_TABLE", "Mask for lookup table", false),
                "<html>Mask only for purposes of constructing the lookup table used by BLAST so that no hits are found based<br>" +
                        "upon low-complexity sequence or repeats (if repeat filter is checked)</html>"
        );

        addOptionWithDescription(
                new TextFieldSearchOption("ENTREZ_QUERY", "Entrez Query: ", "", String.class),
                "Entrez query to limit search results by"
        );

        addOptionWithDescription(
                new CheckboxSearchOption("getHitAnnos", "Fully annotate hit summaries (slow)", false),
                "<html>Retrieve the feature annotations and field values (such as organism and taxonomy) for the " +
                "initial hit document.<br>This option will have a significant effect on the speed at which BLAST " +
                        "results are retrieved.</html>"
        );

    }

    /**
     * Maps each filter checkbox code to the single letter sent as FILTER; its keys also decide
     * which codes addExtendedOption treats as filters.
     */
    private static final Map<String, String> filterCodes = Collections.unmodifiableMap(new HashMap<String, String>() {{
        put("LOW_COMPLEXITY", "L");
        put("HUMAN_REPEATS", "R");
        put("MASK_LOOKUP_TABLE", "m");
    }});

    /**
     * Throws IllegalStateException for any code outside filterCodes instead of returning null.
     */
    private String getFilterCode(String filterType) {
        String result = filterCodes.get(filterType);
        if(result == null) {
            throw new IllegalStateException("Unknown filter code: " + filterType);
        }
        return result;
    }


    /**
     * Maps a display name to a numeric genetic code id; the names also serve as the combo box
     * choices.
     */
    private static final Map<String, String> geneticCodeIds = new HashMap<String, String>();
    /**
     * Keyed by substitution matrix name; both maps are filled once in the static block below.
     */
    private static final Map<String, String[]> adjustmentOptions;
    private static final Map<String, String> defaultAdjustment;

    static {
        geneticCodeIds.put("Standard", "1");
        geneticCodeIds.put("Vertebrate Mitochondrial", "2");
        geneticCodeIds.put("Yeast Mitochondrial", "3");
        geneticCodeIds.put("Mold Mitochondrial", "4");
        geneticCodeIds.put("Invertebrate Mitochondrial", "5");
        geneticCodeIds.put("Ciliate Nuclear", "6");
        geneticCodeIds.put("Echinoderm Mitochondrial", "9");
        geneticCodeIds.put("Euplotid Nuclear", "10");
        geneticCodeIds.put("Bacterial", "11");
        geneticCodeIds.put("Alternative Yeast Nuclear", "12");
        geneticCodeIds.put("Ascidian Mitochondrial", "13");
        geneticCodeIds.put("Flatworm Mitochondrial", "14");
        geneticCodeIds.put("Blepharisma Macronuclear", "15");

        adjustmentOptions = new HashMap<String, String[]>();
        defaultAdjustment = new HashMap<String, String>();
        // One entry per matrix from getGapCostsByMatrix: BLOSUM62 gets four adjustment choices,
        // every other matrix gets the first two, and every matrix gets the same default label.
        for(String matrixName : getGapCostsByMatrix().keySet()) {
            if (matrixName.equals("BLOSUM62")) {
                adjustmentOptions.put(matrixName, new String[]{"No adjustment", "Composition-based statistics",
                    "Conditional compositional score matrix adjustment", "Universal compositional score matrix adjustment"});
            } else {
                adjustmentOptions.put(matrixName, new String[]{"No adjustment", "Composition-based statistics"});
            }
            defaultAdjustment.put(matrixName, "Conditional compositional score matrix adjustment");
        }
    }

    /**
     * Returns null for a name that is not in the table.
     */
    private static String getGeneticCodeId(String geneticCodeName) {
        return geneticCodeIds.get(geneticCodeName);
    }

    /**
     * Labels must match exactly, including case.
     */
    private static String getAdjustmentCode(String adjustmentLabel) {
        if(adjustmentLabel.equals("No adjustment")) {
            return "0";
        }
        else if(adjustmentLabel.equals("Composition-based statistics")) {
            return "1";
        }
        else if(adjustmentLabel.equals("Conditional compositional score matrix adjustment")) {
            return "2";
        }
        else if(adjustmentLabel.equals("Universal compositional score matrix adjustment")) {
            return "3";
        }
        throw new IllegalArgumentException("Unknown label: " + adjustmentLabel);
    }

}
