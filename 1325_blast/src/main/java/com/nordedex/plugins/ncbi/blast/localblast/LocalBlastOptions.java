/*
 * Turns BLAST search settings, taken either from a Query or from an Options object, into
 * single-letter command-line flags for a local BLAST run. Both paths walk the search options
 * offered for the chosen program, convert each value into flags through addParameter, then lay
 * flags parsed from the free-text advanced string on top, so typed flags win over option-derived
 * ones. Low complexity filtering is switched off when neither source set -F. The constructor
 * registers a CPU count field and a hit-annotation checkbox, which every per-program option list
 * then includes.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.publicapi.databaseservice.CheckboxSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.TextFieldSearchOption;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastSearchProvider;
import com.nordedex.utilities.Utils;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class LocalBlastOptions extends BlastSearchProvider {

    protected static final String NUMBER_OF_CPUS_KEY = "NUMBER_OF_CPUS";
    public static final String HIT_ANNOTATIONS_KEY = "getHitAnnos";

    public LocalBlastOptions() {
        // The field is typed as Integer, and its default of 1 yields no -a flag, because
        // addParameter only emits -a for counts above 1.
        ExtendedSearchOption cpuOpt = new TextFieldSearchOption(NUMBER_OF_CPUS_KEY, "Number of CPUs: ", "1", Integer.class);
        cpuOpt.setDescription("The number of CPU's (processors) to use when running your BLAST search.  It is recommended that you set this value to one less than the total number of CPU's present on your computer.");
        addOption(NUMBER_OF_CPUS_KEY, cpuOpt);

        // Hit annotations
        CheckboxSearchOption annoOpt = new CheckboxSearchOption(HIT_ANNOTATIONS_KEY, "Fully annotate hit summaries (slow)", false);
        addOptionWithDescription(annoOpt, "<html>Retrieve the feature annotations and field values (such as organism and taxonomy) for the initial hit document.<br>" +
                "This option will have a significant effect on the speed at which BLAST results are retrieved.</html>");
    }

    /**
     * Builds the local BLAST command-line parameters from the query's option values.
     */
    @Override
    public Multimap<String, String> buildParameters(Query query, BlastProgram type) throws DatabaseServiceException {
        Map<String, String> parameters = new HashMap<String, String>();
        // Option-derived flags go in first and advanced flags second, so putAll lets typed flags
        // replace them; an EXPECT of 10 gives -e 10, but an advanced "-e 1" leaves -e 1.
        parameters.putAll(collectQueryParameters(type, query));
        parameters.putAll(parseAdvancedOptions((String) query.getExtendedOptionValue("OTHER_ADVANCED")));

        // This check runs after both merges, so an -F from either the LOW_COMPLEXITY checkbox or
        // the advanced string is kept.
        if(!parameters.containsKey("-F")) {
            // unless low complexity filtering is set previously, it is off by default.
            parameters.put("-F", "F");
        }
        // The result is read-only and holds one value per flag.
        return Multimaps.forMap(Collections.unmodifiableMap(parameters));
    }

    public static String vectorTrimValue = "VectorTrim";

    /**
     * Builds the local BLAST command-line parameters from the given options.
     */
    @Override
    public Multimap<String, String> buildParametersFromOptions(Options options, BlastProgram type) throws DatabaseServiceException {

        // An advanced string equal to vectorTrimValue replaces every other setting with a fixed
        // preset; it is parsed by parseAdvancedOptions into -q -5, -G 3, -E 3, -F mD, -e 700 and
        // -Y 1.75e12. No default -F is added because the preset sets its own.
        if(options.getValue("OTHER_ADVANCED").equals(vectorTrimValue)) {
            return Multimaps.forMap(com.nordedex.geneious.common.MapUtilities.mergeMaps(new Map[]{parseAdvancedOptions("-q-5 -G3 -E3 -FmD -e700 -Y1.75e12")}));
        }
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.putAll(collectOptionParameters(type, options));
        parameters.putAll(parseAdvancedOptions(options.getValueAsString("OTHER_ADVANCED")));

        if(!parameters.containsKey("-F")) {
            // unless low complexity filtering is set previously, it is off by default.
            parameters.put("-F", "F");
        }
        return Multimaps.forMap(Collections.unmodifiableMap(parameters));
    }


    /**
     * Parses flag/value pairs into a map, returning an empty map for null or blank input. Flags
     * are taken as two characters, and a longer token carries its value glued on, so "-e 1e-5
     * -W11" becomes -e 1e-5 and -W 11. A repeated flag keeps its last value.
     */
    static Map<String, String> parseAdvancedOptions(String otherAdvancedOptionsString) throws DatabaseServiceException {
        Map<String, String> parameters = new HashMap<String, String>();
        if (otherAdvancedOptionsString != null && !otherAdvancedOptionsString.trim().equals("")) {
            // Splitting on runs of whitespace; the Utils call is what keeps quoted blocks together
            // as one token.
            List<String> tokens = Utils.tokenizeAllowingQuotedBlocks(Pattern.compile("\\s+"), otherAdvancedOptionsString.trim());
            for (int i = 0; i < tokens.size(); i += 2) {
                String key = tokens.get(i);
                // Any token in a flag position must start with a hyphen, so "-e 10 20" fails on
                // "20".
                if(!key.startsWith("-")) {
                    throw new DatabaseServiceException("All advanced options for local blast should start with a hyphen."
                            + " The specified option \"" + key + "\" does not.", false);
                }
                String value;
                if (key.length() > 2) {
                    value = key.substring(2);
                    key = key.substring(0, 2);
                    // The loop steps by two, so stepping back one here means this attached-value
                    // token moves it forward by only one.
                    i--; // "unconsume" i.
                } else if(i == tokens.size() - 1) {
                    throw new DatabaseServiceException("All advanced options for local blast take a parameter."
                            + " The specified option \"" + key + "\" does not.", false);
                } else {
                    value = tokens.get(i + 1);
                }
                parameters.put(key, value);
            }
        }
        return parameters;
    }

    private Map<String, String> collectQueryParameters(BlastProgram type, Query query) {
        Map<String, String> result = new HashMap<String, String>();
        for (ExtendedSearchOption option : getSearchOptions(type)) {
            String key = option.getCode();
            Object value = query.getExtendedOptionValue(key);
            // Text-field strings are converted to the field's declared type, which is how the CPU
            // count reaches addParameter as the Integer it casts to.
            if(option instanceof TextFieldSearchOption && value instanceof String) {
                value = ((TextFieldSearchOption)option).convertStringToInputType((String) value);
            }
            addParameter(result, key, value);
        }
        return result;
    }

    private Map<String, String> collectOptionParameters(BlastProgram type, Options options) {
        Map<String, String> result = new HashMap<String, String>();
        for (ExtendedSearchOption option : getSearchOptions(type)) {
            String key = option.getCode();
            Object value = options.getValue(key);
            // Choice values become their string form, so the string comparisons in addParameter
            // for ALGORITHM and TEMPLATE_TYPE can match.
            if (value instanceof Options.OptionValue) {
                value = value.toString();
            }
            addParameter(result, key, value);
        }
        return result;
    }

    /**
     * Maps one option code to zero or more flags; null or empty values are skipped, and codes not
     * matched below, such as the hit-annotation checkbox, add nothing.
     */
    private void addParameter(Map<String, String> parameters, String key, Object value) {
        if (value == null || value.equals("")) {
            return;
        }

        if (key.equals("MATRIX_NAME")) {
            parameters.put("-M", value.toString());
        } else if (key.equals("EXPECT")) {
            parameters.put("-e", value.toString());
        } else if (key.equals("GAPCOSTS")) {
            // A "linear" choice adds no gap flags; otherwise the value is "open extend", so "11 1"
            // gives -G 11 and -E 1.
            if (!value.equals("linear")) {
                String[] elements = ((String) value).split(" ");
                parameters.put("-G", elements[0]);
                parameters.put("-E", elements[1]);
            }
        } else if (key.equals("LOW_COMPLEXITY")) {
            // The value must be a Boolean here; the checkbox always produces an explicit T or F.
            if((Boolean) value) {
                parameters.put("-F", "T");
            } else {
                parameters.put("-F", "F");
            }
        } else if (key.equals("WORD_SIZE")) {
            parameters.put("-W", value.toString());
        } else if (key.equals("OTHER_ADVANCED")) {
            // advanced options are parsed separately
        } else if (key.equals("NUCLEOTIDE_SCORING")) {
            // the value holds the match reward and mismatch penalty separated by a space
            String[] elements = ((String) value).split(" ");
            // The assert is only checked when the JVM runs with assertions enabled; otherwise a
            // one-part value fails on the index.
            assert (elements.length == 2);
            parameters.put("-r", elements[0]);
            parameters.put("-q", elements[1]);
        } else if (key.equals("ALGORITHM")) {
            // Only these two exact labels turn -n on; any other algorithm choice adds no flag.
            if (value.equals("<html>High similarity (<b>Megablast</b>, <i>very fast, only finds similar sequences</i>)</html>")
                    || value.equals("<html>Some dissimilarity (<b>Discontiguous Megablast</b>, <i>very sensitive, intended for cross-species comparison</i>)</html>")) {
                parameters.put("-n", "T");
            }
        } else if (key.equals("TEMPLATE_LENGTH")) {
            parameters.put("-t", value.toString());
        } else if (key.equals("TEMPLATE_TYPE")) {
            // A name with no matching code gives null, and then no -N flag is sent.
            String blastParam = BlastSearchProvider.TemplateType.getCodeForName(value.toString());
            if(blastParam != null) {
                parameters.put("-N", blastParam);
            }
        } else if(key.equals("maxHits")) {
            parameters.put("-b", "" + value);
        }  else if(key.equals(NUMBER_OF_CPUS_KEY)) {
            // One CPU is left implicit; a value of 4 gives -a 4.
            if((Integer)value > 1)  {
                parameters.put("-a", ""+value);
            }
        }
    }

    @Override
    protected List<ExtendedSearchOption> getNucleotideSearchOptions() {
        // The nucleotide list adds the algorithm choice and nucleotide scoring, which the protein
        // lists lack, and omits the matrix name.
        return getOptionsForCodes("ALGORITHM", "EXPECT", "WORD_SIZE_NUCLEOTIDE", "LOW_COMPLEXITY",
                    "GAPCOSTS_NUCLEOTIDE", "NUCLEOTIDE_SCORING", "OTHER_ADVANCED", "maxHits", NUMBER_OF_CPUS_KEY, HIT_ANNOTATIONS_KEY);
    }

    @Override
    protected List<ExtendedSearchOption> getProteinSearchOptions() {
        // All four protein variants share this same list, so the flags for blastp, PSI-BLAST and
        // PHI-BLAST are built identically.
        return getOptionsForCodes("LOW_COMPLEXITY", "EXPECT", "WORD_SIZE_PROTEIN", "MATRIX_NAME",
                    "GAPCOSTS_PROTEIN", "OTHER_ADVANCED", "maxHits", NUMBER_OF_CPUS_KEY, HIT_ANNOTATIONS_KEY);

    }

    @Override
    protected List<ExtendedSearchOption> getProteinSearchOptionsForBlastp() {
        return getOptionsForCodes("LOW_COMPLEXITY", "EXPECT", "WORD_SIZE_PROTEIN", "MATRIX_NAME",
                    "GAPCOSTS_PROTEIN", "OTHER_ADVANCED", "maxHits", NUMBER_OF_CPUS_KEY, HIT_ANNOTATIONS_KEY);
    }

    @Override
    protected List<ExtendedSearchOption> getProteinSearchOptionsForPsiBlast() {
         return getOptionsForCodes("LOW_COMPLEXITY", "EXPECT", "WORD_SIZE_PROTEIN", "MATRIX_NAME",
                    "GAPCOSTS_PROTEIN", "OTHER_ADVANCED", "maxHits", NUMBER_OF_CPUS_KEY, HIT_ANNOTATIONS_KEY);
    }

    @Override
    protected List<ExtendedSearchOption> getProteinSearchOptionsForPhiBlast() {
        return getOptionsForCodes("LOW_COMPLEXITY", "EXPECT", "WORD_SIZE_PROTEIN", "MATRIX_NAME",
                    "GAPCOSTS_PROTEIN", "OTHER_ADVANCED", "maxHits", NUMBER_OF_CPUS_KEY, HIT_ANNOTATIONS_KEY);
    }
}
