/*
 * Builds, once in a static initializer, the advanced search options offered for each BlastProgram,
 * and turns a query's chosen values into BLAST parameter pairs. Option objects are shared between
 * the program lists, so the same expect or complexFilter instance appears under several programs.
 * getExtendedOptions walks a program's list and reads each option's value from the query, then
 * maps it to a {code, value} String array. Checked boxes become FILTER letters or "on", combobox
 * labels go through codeValues to numeric codes, and other values use toString.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.CheckboxSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.ComboboxSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.DependentComboboxSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.TextFieldSearchOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlastExtendedOptions {
    /**
     * Keyed by BlastProgram; the map is written only in the static block.
     */
    private static Map optionsByProgram = new HashMap();

    /**
     * The three masking checkboxes share BLAST's single FILTER parameter and every other code
     * passes through unchanged. For example, HUMAN_REPEATS becomes FILTER, while CDD_SEARCH stays
     * CDD_SEARCH.
     */
    public static String toFilterCode(String code) {
        return (code.equals("LOW_COMPLEXITY") || code.equals("HUMAN_REPEATS") || code.equals("MASK_LOOKUP_TABLE")) ? "FILTER" : code;
    }

    /**
     * Value sent for a checked box: a letter for each masking filter and "on" for everything else,
     * so a checked LCASE_MASK yields LCASE_MASK=on.
     */
    public static String filterValue(String code) {
        if(code.equals("LOW_COMPLEXITY")) {
            return "L";
        } else if(code.equals("HUMAN_REPEATS")) {
            return "R";
        } else if(code.equals("MASK_LOOKUP_TABLE")) {
            return "m";
        } else {
            return "on";
        }
    }

    /**
     * Maps combobox display labels (genetic code names and adjustment labels) to the numeric
     * strings sent as values; it is filled at the end of the static block.
     */
    private static Map codeValues = new HashMap();

    /**
     * Order matters, because the loop at the end of the static block derives each code's number
     * from its index.
     */
    private static final String[] geneticCodes = new String[] {
        "Standard",
        "Vertebrate Mitochondrial",
        "Yeast Mitochondrial",
        "Mold Mitochondrial",
        "Invertebrate Mitochondrial",
        "Ciliate Nuclear",
        "Echinoderm Mitochondrial",
        "Euplotid Nuclear",
        "Bacterial",
        "Alternative Yeast Nuclear",
        "Ascidian Mitochondrial",
        "Flatworm Mitochondrial",
        "Blepharisma Macronuclear",
    };
    /**
     * These names are the keys of gapCostOptions, gapCostDefaults and the composition maps below,
     * which the dependent comboboxes use for the selected MATRIX_NAME.
     */
    private static final String[] matrixNames = new String[] {"PAM30", "PAM70", "BLOSUM80", "BLOSUM62", "BLOSUM45"};

    /**
     * Each entry is "open extend"; the preselected entry for each matrix comes from
     * gapCostDefaults.
     */
    private static final String[] gapCostsPam30 = new String[] { "7 2", "6 2", "5 2", "10 1", "9 1", "8 1" };
    private static final String[] gapCostsPam70 = new String[] { "8 2", "7 2", "6 2", "11 1", "10 1", "9 1" };
    private static final String[] gapCostsBlosum80 = new String[] { "8 2", "7 2", "6 2", "11 1", "10 1", "9 1" };
    private static final String[] gapCostsBlosum62 = new String[] { "9 2", "8 2", "7 2", "12 1", "11 1", "10 1" };
    private static final String[] gapCostsBlosum45 = new String[] { "13 3", "12 3", "11 3", "10 3", "15 2", "14 2", "13 2", "12 2", "19 1", "18 1", "17 1", "16 1" };

    private static final String[] adjustmentsBlosum62 = new String[] {"No adjustment", "Composition-based statistics", "Conditional compositional score matrix adjustment", "Universal compositional score matrix adjustment"};
    private static final String[] adjustmentsDefault = new String[] {"No adjustment", "Composition-based statistics"};

    static {
        // Each option is built once here, and the same instance is added to every program list
        // that needs it.
        TextFieldSearchOption expect = new TextFieldSearchOption("EXPECT", "Max E-value:", "10", Double.class);
        expect.setDescription("Specify the expected E-Value for results. No matches with E-Value above this will be returned.");
        CheckboxSearchOption complexFilter = new CheckboxSearchOption("LOW_COMPLEXITY", "Low Complexity Filter", true);
        complexFilter.setDescription("Mask off segments of the query sequence that have low compositional complexity");
        CheckboxSearchOption humanRepeats = new CheckboxSearchOption("HUMAN_REPEATS", "Human Repeats Filter", false);
        humanRepeats.setDescription("Mask human repeats (LINE's, SINE's, plus retroviral repeasts)");
        CheckboxSearchOption maskForLookup = new CheckboxSearchOption("MASK_LOOKUP_TABLE", "Mask for lookup table", false);
        maskForLookup.setDescription("<html>Mask only for purposes of constructing the lookup table used by BLAST so that no hits are found based<br>" +
                "upon low-complexity sequence or repeats (if repeat filter is checked)</html>");
        CheckboxSearchOption maskLowerCase = new CheckboxSearchOption("LCASE_MASK", "Mask lower case", false);
        maskLowerCase.setDescription("Filter out regions of the query which are in lower case");
        TextFieldSearchOption other = new TextFieldSearchOption("OTHER_ADVANCED", "Other Advanced:", "", String.class);
        other.setDescription("Specify other advanced parameters to BLAST");
        ComboboxSearchOption wordSizeBlastN = new ComboboxSearchOption("WORD_SIZE", new String[]{"7", "11", "15"}, "11", "Word Size:");
        wordSizeBlastN.setDescription("<html>An exact match of the entire word is required before an extension is initiated,<br>so that one normally regulates the sensitivity and speed of the search by changing the word-size.</html>");

        List<ExtendedSearchOption> blastnAdvancedOptions = new ArrayList<ExtendedSearchOption>();
        blastnAdvancedOptions.add(complexFilter);
        blastnAdvancedOptions.add(wordSizeBlastN);
        blastnAdvancedOptions.add(humanRepeats);
        blastnAdvancedOptions.add(expect);
        blastnAdvancedOptions.add(maskForLookup);
        blastnAdvancedOptions.add(other);
        blastnAdvancedOptions.add(maskLowerCase);
        // blastn gets its own nucleotide word sizes (7, 11 and 15) and no matrix, gap cost,
        // adjustment or genetic code options.
        optionsByProgram.put(BlastProgram.BLASTN, blastnAdvancedOptions);

        ComboboxSearchOption wordSizeBlastP = new ComboboxSearchOption("WORD_SIZE", new String[]{"2", "3"}, "3", "Word Size:");
        wordSizeBlastP.setDescription("<html>A non-exact match of the entire word is required before an extension is initiated,<br>so that one normally regulates the sensitivity and speed of the search by changing the word-size.</html>");
        ComboboxSearchOption matrixBlastP = new ComboboxSearchOption("MATRIX_NAME", matrixNames, "BLOSUM62", "Matrix:");
        matrixBlastP.setDescription("Substitution matrix used by BLAST");

        Map gapCostOptions = new HashMap();
        gapCostOptions.put("PAM30", gapCostsPam30);
        gapCostOptions.put("PAM70", gapCostsPam70);
        gapCostOptions.put("BLOSUM45", gapCostsBlosum45);
        gapCostOptions.put("BLOSUM62", gapCostsBlosum62);
        gapCostOptions.put("BLOSUM80", gapCostsBlosum80);
        Map gapCostDefaults = new HashMap();
        gapCostDefaults.put("PAM30", "9 1");
        gapCostDefaults.put("PAM70", "10 1");
        gapCostDefaults.put("BLOSUM80", "10 1");
        gapCostDefaults.put("BLOSUM62", "11 1");
        gapCostDefaults.put("BLOSUM45", "15 2");
        // Gap-cost choices follow the MATRIX_NAME option: choosing PAM30 offers gapCostsPam30 with
        // "9 1" preselected, and BLOSUM45 offers its twelve entries with "15 2".
        DependentComboboxSearchOption gapCosts = new DependentComboboxSearchOption("GAPCOSTS", "MATRIX_NAME", gapCostOptions, gapCostDefaults, "Gap cost(Open Extend):");
        gapCosts.setDescription("The gap costs (open and extend respectively) used by BLAST");

        Map compPossibleOptions = new HashMap();
        compPossibleOptions.put("PAM30", adjustmentsDefault);
        compPossibleOptions.put("PAM70", adjustmentsDefault);
        compPossibleOptions.put("BLOSUM45", adjustmentsDefault);
        compPossibleOptions.put("BLOSUM62", adjustmentsBlosum62);
        compPossibleOptions.put("BLOSUM80", adjustmentsDefault);
        Map compDefaults = new HashMap();
        compDefaults.put("PAM30", "Composition-based statistics");
        compDefaults.put("PAM70", "Composition-based statistics");
        compDefaults.put("BLOSUM80", "Composition-based statistics");
        compDefaults.put("BLOSUM62", "Composition-based statistics");
        compDefaults.put("BLOSUM45", "Composition-based statistics");
        // Only BLOSUM62 offers the conditional and universal adjustments, and every matrix
        // defaults to composition-based statistics here.
        DependentComboboxSearchOption compAdjustments = new DependentComboboxSearchOption("COMPOSITION_BASED_STATISTICS", "MATRIX_NAME", compPossibleOptions, compDefaults, "Adjustment");
        compAdjustments.setDescription("Method used to adjust the subsititution matrix");

        CheckboxSearchOption cddSearch = new CheckboxSearchOption("CDD_SEARCH", "CDD Search", true);
        cddSearch.setDescription("Search the input protein sequences against the Conserved Domain Database (CDD) at the same time");
        TextFieldSearchOption phiPattern = new TextFieldSearchOption("PHI_PATTERN", "PHI Pattern:", "", String.class);
        phiPattern.setDescription("PHI-Blast search regular expression");

        List<ExtendedSearchOption> blastpAdvancedOptions = new ArrayList<ExtendedSearchOption>();
        blastpAdvancedOptions.add(complexFilter);

        blastpAdvancedOptions.add(expect);
        blastpAdvancedOptions.add(maskForLookup);
        blastpAdvancedOptions.add(wordSizeBlastP);
        blastpAdvancedOptions.add(maskLowerCase);
        blastpAdvancedOptions.add(matrixBlastP);
        blastpAdvancedOptions.add(cddSearch);
        blastpAdvancedOptions.add(gapCosts);
        blastpAdvancedOptions.add(other);
        blastpAdvancedOptions.add(compAdjustments);
        blastpAdvancedOptions.add(phiPattern);
        // BLASTP is the only list that holds cddSearch and phiPattern.
        optionsByProgram.put(BlastProgram.BLASTP, blastpAdvancedOptions);

        ComboboxSearchOption geneticCode = new ComboboxSearchOption("GENETIC_CODE", geneticCodes, "Standard", "Genetic Code:");
        geneticCode.setDescription("Genetic code to use for translation");

        List<ExtendedSearchOption> blastxAdvancedOptions = new ArrayList<ExtendedSearchOption>();
        // blastx and tblastn use the protein word size, matrix and gap costs plus a genetic code;
        // neither has an adjustment option.
        blastxAdvancedOptions.add(complexFilter);

        blastxAdvancedOptions.add(expect);
        blastxAdvancedOptions.add(maskForLookup);
        blastxAdvancedOptions.add(wordSizeBlastP);
        blastxAdvancedOptions.add(maskLowerCase);
        blastxAdvancedOptions.add(matrixBlastP);
        blastxAdvancedOptions.add(gapCosts);
        blastxAdvancedOptions.add(geneticCode);
        blastxAdvancedOptions.add(other);
        optionsByProgram.put(BlastProgram.BLASTX, blastxAdvancedOptions);

        // Same protein options as BLASTP but without CDD or PHI, and with an adjustment option
        // that defaults to "No adjustment" for every matrix.
        List<ExtendedSearchOption> blastpAdvancedOptionsGiven3a = new ArrayList<ExtendedSearchOption>();
        Map compDefaultsForBlast3 = new HashMap();
        compDefaultsForBlast3.put("PAM30", "No adjustment");
        compDefaultsForBlast3.put("PAM70", "No adjustment");
        compDefaultsForBlast3.put("BLOSUM80", "No adjustment");
        compDefaultsForBlast3.put("BLOSUM62", "No adjustment");
        compDefaultsForBlast3.put("BLOSUM45", "No adjustment");
        DependentComboboxSearchOption compAdjustments2 = new DependentComboboxSearchOption("COMPOSITION_BASED_STATISTICS", "MATRIX_NAME", compPossibleOptions, compDefaultsForBlast3, "Adjustment");

        compAdjustments2.setDescription("Method used to adjust the subsititution matrix");
        blastpAdvancedOptionsGiven3a.add(complexFilter);
        blastpAdvancedOptionsGiven3a.add(expect);
        blastpAdvancedOptionsGiven3a.add(maskForLookup);
        blastpAdvancedOptionsGiven3a.add(wordSizeBlastP);
        blastpAdvancedOptionsGiven3a.add(maskLowerCase);
        blastpAdvancedOptionsGiven3a.add(matrixBlastP);
        blastpAdvancedOptionsGiven3a.add(gapCosts);
        blastpAdvancedOptionsGiven3a.add(compAdjustments2);
        blastpAdvancedOptionsGiven3a.add(other);
        optionsByProgram.put(BlastProgram.BLASTP_NO_CDD, blastpAdvancedOptionsGiven3a);

        List<ExtendedSearchOption> tblastnAdvancedOptions = new ArrayList<ExtendedSearchOption>();
        tblastnAdvancedOptions.add(complexFilter);

        tblastnAdvancedOptions.add(expect);
        tblastnAdvancedOptions.add(maskForLookup);
        tblastnAdvancedOptions.add(wordSizeBlastP);
        tblastnAdvancedOptions.add(maskLowerCase);
        tblastnAdvancedOptions.add(matrixBlastP);
        tblastnAdvancedOptions.add(gapCosts);
        tblastnAdvancedOptions.add(geneticCode);
        tblastnAdvancedOptions.add(other);
        optionsByProgram.put(BlastProgram.TBLASTN, tblastnAdvancedOptions);

        // genetic code numbers 7 and 8 are unused, so later codes are offset
        for(int i=0; i<geneticCodes.length; i++) {
            String s = geneticCodes[i];
            // Worked values: index 0 ("Standard") gives "1" and index 5 gives "6"; index 6
            // (Echinoderm Mitochondrial) gives "9" and index 12 (Blepharisma Macronuclear) gives
            // "15".
            if(i < 6) {
                codeValues.put(s, ""+(i+1));
            } else {
                codeValues.put(s, ""+(i+3));
            }
        }

        // Adjustment labels live in the same map; these numbers are the values sent for
        // COMPOSITION_BASED_STATISTICS.
        codeValues.put("No adjustment", "0");
        codeValues.put("Composition-based statistics", "1");
        codeValues.put("Conditional compositional score matrix adjustment", "2");
        codeValues.put("Universal compositional score matrix adjustment", "3");
    }

    /**
     * Returns {code, value} pairs, or an empty list for a BasicSearchQuery. blastProgram must be
     * one of the five programs registered in the static block, since getOptionsFor has no
     * fallback.
     */
    public static List getExtendedOptions(Query query, BlastProgram blastProgram, boolean testing) {
        List<String[]> options = new ArrayList<String[]>();
        if(query instanceof BasicSearchQuery) {
            return options;
        }

        List<ExtendedSearchOption> advancedOptions = BlastExtendedOptions.getOptionsFor(blastProgram);
        for (ExtendedSearchOption advancedOption : advancedOptions) {
            String code = advancedOption.getCode();
            Object value = query.getExtendedOptionValue(code);

            if (value == null || value.equals("")) {
                continue;
            }

            String paramValue;
            if(value instanceof Boolean) {
                boolean b = ((Boolean)value);
                // Unchecked boxes add nothing. A checked masking box adds FILTER with its letter,
                // so HUMAN_REPEATS gives {"FILTER","R"}, and several checked filters yield several
                // FILTER pairs.
                if(!b) {
                    continue;
                }
                code = toFilterCode(code);
                // filterValue is given the option's original code, because code has just been
                // rewritten to FILTER.
                paramValue = filterValue(advancedOption.getCode());
            } else if(advancedOption instanceof ComboboxSearchOption || advancedOption instanceof DependentComboboxSearchOption) {
                // Labels with no entry in codeValues are sent as shown: "BLOSUM62" or "11 1" stay
                // as they are, while "Vertebrate Mitochondrial" becomes "2".
                final String s = codeValue(value);
                paramValue = s != null ? s : value.toString();
            } else {
                paramValue = value.toString();
            }
            options.add(new String[] { code, paramValue });
        }

        // Outside testing, {"FILTER","L"} is always appended even when its checkbox is unticked,
        // and BLASTP always gets CDD_SEARCH=on. Either may repeat a pair that was added above.
        if(!testing) {
            options.add(new String[] { toFilterCode("LOW_COMPLEXITY"), filterValue("LOW_COMPLEXITY") });
            if(blastProgram == BlastProgram.BLASTP) {
                options.add(new String[] { "CDD_SEARCH", "on" });
            }
        }
        return options;
    }

    /**
     * Returns the stored list itself, or null for a program with no entry.
     */
    public static List getOptionsFor(BlastProgram program) {
        return (List) optionsByProgram.get(program);
    }

    /**
     * Looks up by toString, so any value whose text is a known label maps; unknown labels give
     * null.
     */
    public static String codeValue(Object value) {
        return (String)codeValues.get(value.toString());
    }
}
