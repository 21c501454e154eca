/*
 * Turns BLAST search settings into a map of local command-line flags and their values, taken
 * either from a search Query or from an Options object. Both entry points first map each of the
 * program's option codes to a flag through addValueToOptions. They then parse the free-text
 * OTHER_ADVANCED string with getAdvancedArgs, so flags typed there replace the mapped ones.
 * Finally they set -F to "F" when neither source set it. The per-program lists of option codes
 * decide which codes are looked up.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.common.Maps;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.ncbi.blast.BlastExtendedOptionsManager;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.utilities.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Handles extraction of options for Local BLAST searches from extended options.
 *
 */
public class LocalBlastExtendedOptionsManager extends BlastExtendedOptionsManager {

    /**
     * The put order matters because putAll of the advanced arguments overwrites any flag already
     * produced from the compulsory options. For example, EXPECT giving -e 10 followed by
     * OTHER_ADVANCED "-e 1" leaves -e as "1". The result is unmodifiable.
     */
    @Override
    public Map<String, String> getOptionsFromQuery(Query query, BlastProgram program) throws DatabaseServiceException {
        Map<String, String> params = new HashMap<String, String>();
        params.putAll(getCompulsoryArgs(program, query));
        String otherAdvanced = (String)query.getExtendedOptionValue("OTHER_ADVANCED");

        params.putAll(getAdvancedArgs(otherAdvanced));
        if(!params.containsKey("-F")) {
            params.put("-F", "F");
        }

        return Collections.unmodifiableMap(params);
    }

    /**
     * Exact OTHER_ADVANCED value that makes getOptionsFromOptions return a fixed flag set instead
     * of reading the other options.
     */
    public static String VECTOR_TRIM_FLAG = "VectorTrim";
    @Override
    public Map<String, String> getOptionsFromOptions(Options options, BlastProgram program) throws DatabaseServiceException {
        // When the advanced field equals VECTOR_TRIM_FLAG, the compulsory options and the -F
        // default are skipped. The fixed string parses to -q "-5", -G "3", -E "3", -F "mD", -e
        // "700" and -Y "1.75e12", because each token carries its value fused after the
        // two-character flag.
        if(options.getValue("OTHER_ADVANCED").equals(VECTOR_TRIM_FLAG)) {
            return Maps.map(getAdvancedArgs("-q-5 -G3 -E3 -FmD -e700 -Y1.75e12"));
        }
        Map<String, String> params = new HashMap<String, String>();
        params.putAll(getCompulsoryArgs(program, options));
        String otherAdvanced = (String) options.getValueAsString("OTHER_ADVANCED");

        params.putAll(getAdvancedArgs(otherAdvanced));

        if(!params.containsKey("-F")) {
            params.put("-F", "F");
        }

        return Collections.unmodifiableMap(params);
    }

    /**
     * Parses whitespace-separated flags, keeping quoted blocks together, into flag-to-value pairs.
     * A flag is either followed by its value as the next token ("-e 10") or fused with it
     * ("-e10"); for the fused form only the first two characters count as the flag. Blank or null
     * input gives an empty map, and a repeated flag keeps its last value. A token without a
     * leading hyphen where a flag is expected, or a lone two-character flag at the end, throws
     * DatabaseServiceException.
     */
    static Map<String, String> getAdvancedArgs(String otherAdvanced) throws DatabaseServiceException {
        Map<String, String> params = new HashMap<String, String>();

        if(otherAdvanced == null || otherAdvanced.trim().equals("")) {
            return params;
        }

        List<String> paramList = Utils.tokenizeAllowingQuotedBlocks(Pattern.compile("\\s+"), otherAdvanced.trim());

        for(int i = 0; i < paramList.size(); i+=2) {
            String param = paramList.get(i);
            if(!param.startsWith("-")) {
                throw new DatabaseServiceException("All advanced options for local blast should start with a hyphen. The specified option \"" + param + "\" does not.", false);
            }
            String value;
            if(param.length() > 2) {
                value = param.substring(2);
                param = param.substring(0, 2);
                // The loop adds 2 each pass, so stepping back one makes the next pass start at the
                // very next token. For "-W11 -e 10", i goes from 0 to 1, so "-e" is read as a flag
                // and "10" as its value.
                i--;
            }
            else if(i == paramList.size()-1) {
                throw new DatabaseServiceException("All advanced options for local blast take a parameter. The specified option \"" + param + "\" does not.", false);
            }
            else {
                // The value is taken verbatim, so a value that itself starts with a hyphen, such
                // as "-3", is accepted.
                value = paramList.get(i+1);
            }
            params.put(param, value);
        }

        return params;
    }

    /**
     * Looks up each of the program's option codes on the query and maps the values to flags; a
     * code whose value is null or empty adds nothing.
     */
    private Map<String, String> getCompulsoryArgs(BlastProgram program, Query query) {
        Map<String, String> commandLineArgs = new HashMap<String, String>();
        for(ExtendedSearchOption option : getOptions(program)) {
            String code = option.getCode();
            Object value = query.getExtendedOptionValue(code);
            addValueToOptions(commandLineArgs, code, value);
        }
        return commandLineArgs;
    }

    /**
     * Same as the Query variant, but Options.OptionValue values are turned into their string form
     * first, so the string comparisons in addValueToOptions see the option's text.
     */
    private Map<String, String> getCompulsoryArgs(BlastProgram program, Options options) {
        Map<String, String> commandLineArgs = new HashMap<String, String>();
        for(ExtendedSearchOption option : getOptions(program)) {
            String code = option.getCode();
            Object value = options.getValue(code);
            if(value instanceof Options.OptionValue) {
                value = value.toString();
            }
            addValueToOptions(commandLineArgs, code, value);
        }
        return commandLineArgs;
    }

    /**
     * Maps one option code and its value to one or two command-line flags; codes not handled here
     * are ignored. The casts require LOW_COMPLEXITY and LCASE_MASK values to be Boolean, and
     * GAPCOSTS and NUCLEOTIDE_SCORING values to be Strings.
     */
    private void addValueToOptions(Map<String, String> commandLineArgs, String code, Object value) {
        if(value == null || value.equals("")) {
            return;
        }

        if (code.equals("MATRIX_NAME")) {
            commandLineArgs.put("-M", value.toString());
        } else if (code.equals("EXPECT")) {
            commandLineArgs.put("-e", value.toString());
        } else if (code.equals("GAPCOSTS")) {
            if (!value.equals("linear")) {
                // The value must be a space-separated pair: "11 1" gives -G "11" and -E "1".
                String[] gapCosts = ((String) value).split(" ");

                commandLineArgs.put("-G", gapCosts[0]);
                commandLineArgs.put("-E", gapCosts[1]);
            }
        } else if (code.equals("LOW_COMPLEXITY")) {
            if ((Boolean) value) {
                commandLineArgs.put("-F", "T");
            }
            else {
                commandLineArgs.put("-F", "F");
            }
        } else if (code.equals("LCASE_MASK")) {
            // Only a true value sets -U; false leaves it unset, unlike LOW_COMPLEXITY, which
            // always writes -F.
            if ((Boolean) value) {
                commandLineArgs.put("-U", "T");
            }
        } else if (code.equals("WORD_SIZE")) {
            commandLineArgs.put("-W", value.toString());
        } else if (code.equals("OTHER_ADVANCED")) {
            //nothing needs to be done
        } else if (code.equals("NUCLEOTIDE_SCORING")) {
            // A value such as "2 -3" gives -r "2" and -q "-3". The assert checks the pair count
            // only when assertions are enabled.
            String[] scoring = ((String) value).split(" ");

            assert scoring.length == 2;

            commandLineArgs.put("-r", scoring[0]);
            commandLineArgs.put("-q", scoring[1]);
        }
        else if (code.equals("ALGORITHM")) {
            // Only the two exact HTML labels set -n T; any other algorithm label adds no flag.
            if (value.equals("<html>High similarity (<b>Megablast</b>, <i>very fast, only finds similar sequences</i>)</html>")
                    || value.equals("<html>Some dissimilarity (<b>Discontiguous Megablast</b>, <i>very sensitive, intended for cross-species comparison</i>)</html>")) {
                commandLineArgs.put("-n", "T");
            }
        } else if (code.equals("TEMPLATE_LENGTH")) {
            commandLineArgs.put("-t", value.toString());
        } else if (code.equals("TEMPLATE_TYPE")) {
            // Names that TemplateType does not know give null and no -N flag.
            String code1 = TemplateType.getCodeForName(value.toString());
            if (code1 != null) {
                commandLineArgs.put("-N", code1);
            }
        } else if(code.equals("maxHits")) {
            // String concatenation turns any value type, such as an Integer, into its text.
            commandLineArgs.put("-b", ""+value);
        }
    }

    @Override
    protected List<ExtendedSearchOption> getBlastnOptions() {
         // blastn uses the nucleotide word-size and gap-cost codes and adds the algorithm and
         // nucleotide-scoring codes.
         return getOptions(
             "ALGORITHM",
             "EXPECT",
             "WORD_SIZE_NUCLEOTIDE",
             "LOW_COMPLEXITY",
             "GAPCOSTS_NUCLEOTIDE",
             "LCASE_MASK",
             "NUCLEOTIDE_SCORING",
             "OTHER_ADVANCED",
             "maxHits"
         );
    }

    @Override
    protected List<ExtendedSearchOption> getBlastpOptions() {
        // blastp, tblastn, tblastx and blastx all return this same protein list, including the
        // matrix name.
        return getOptions(
             "LOW_COMPLEXITY",
             "EXPECT",
             "WORD_SIZE_PROTEIN",
             "LCASE_MASK",
             "MATRIX_NAME",
             "GAPCOSTS_PROTEIN",
             "OTHER_ADVANCED",
             "maxHits"
        );
    }

    @Override
    protected List<ExtendedSearchOption> getTblastnOptions() {
        return getOptions(
             "LOW_COMPLEXITY",
             "EXPECT",
             "WORD_SIZE_PROTEIN",
             "LCASE_MASK",
             "MATRIX_NAME",
             "GAPCOSTS_PROTEIN",
             "OTHER_ADVANCED",
             "maxHits"
        );
    }

    @Override
    protected List<ExtendedSearchOption> getTblastxOptions() {
        return getOptions(
             "LOW_COMPLEXITY",
             "EXPECT",
             "WORD_SIZE_PROTEIN",
             "LCASE_MASK",
             "MATRIX_NAME",
             "GAPCOSTS_PROTEIN",
             "OTHER_ADVANCED",
             "maxHits"
        );
    }

    @Override
    protected List<ExtendedSearchOption> getBlastxOptions() {
        return getOptions(
             "LOW_COMPLEXITY",
             "EXPECT",
             "WORD_SIZE_PROTEIN",
             "LCASE_MASK",
             "MATRIX_NAME",
             "GAPCOSTS_PROTEIN",
             "OTHER_ADVANCED",
             "maxHits"
        );
    }
}
