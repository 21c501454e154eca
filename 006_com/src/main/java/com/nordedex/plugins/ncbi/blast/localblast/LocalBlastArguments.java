/*
 * Turns BLAST search settings into a map from command-line flag to value for a local BLAST run.
 * Both entry points read each option code the program offers, from either a Query or an Options
 * object, and pass it to putOption, which maps the known codes to flags. The free-text
 * OTHER_ADVANCED string is then parsed, and its entries overwrite any flag already set. -F
 * defaults to F when nothing set it, and the map is returned unmodifiable.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastSearchOptions;
import com.nordedex.utilities.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

 public class LocalBlastArguments extends BlastSearchOptions {

    /**
     * Get the blast arguments for a query
     * @param query - the query
     * @param blastProgram - what blast program we are to run
     * @return a collection of the arguments. in our case it will be <code>argument=value</code> pairs
     */
    @Override
    public Map<String,String> getArgumentsForQuery(Query query, BlastProgram blastProgram) throws DatabaseServiceException {
        // Built fresh on each call; the standard options go in first and the advanced options
        // second.
        Map<String, String> args = new HashMap<String, String>();
        // Advanced options are added after the standard ones, so a flag set by both, such as -e,
        // ends up with the advanced value.
        args.putAll(extractQueryOptions(blastProgram, query));
        args.putAll(parseAdvancedOptions((String) query.getExtendedOptionValue("OTHER_ADVANCED")));
        // Adds -F F only when neither LOW_COMPLEXITY nor the advanced string set -F.
        if (!args.containsKey("-F")) {
            args.put("-F", "F");
        }

        return Collections.unmodifiableMap(args);
    }

    @Override
    public Map<String,String> getArgumentsForOptions(Options options, BlastProgram blastProgram) throws DatabaseServiceException {
        // Works the same way as getArgumentsForQuery, but the values come from an Options object.
        Map<String, String> args = new HashMap<String, String>();
        args.putAll(extractOptions(blastProgram, options));
        // The advanced text is read with getValueAsString, while every other code goes through
        // getValue in extractOptions.
        args.putAll(parseAdvancedOptions((String) options.getValueAsString("OTHER_ADVANCED")));
        if (!args.containsKey("-F")) {
            args.put("-F", "F");
        }

        return Collections.unmodifiableMap(args);
    }

    /**
     * If the user specifies a string of additional options, parse them and make sure they are all valid.
     */
    static Map<String,String> parseAdvancedOptions(String otherOptions) throws DatabaseServiceException {
        // Null, empty or all-whitespace input returns this empty map without error.
        Map<String, String> result = new HashMap<String, String>();
        if (otherOptions != null && !otherOptions.trim().equals("")) {
            List<String> advancedOptions = Utils.tokenizeAllowingQuotedBlocks(Pattern.compile("\\s+"), otherOptions.trim());
            // Steps two tokens at a time, flag then value. A joined token such as -e10 carries
            // both, so the loop backs up one place. Example: "-e10 -W 7" gives the tokens [-e10,
            // -W, 7]. At i=0 it puts -e=10 and i ends at 1. At i=1 it puts -W=7 and i ends at 3.
            for (int i=0; i < advancedOptions.size(); i+=2) {
                String argument = advancedOptions.get(i);
                // Any token in a flag position without a leading hyphen aborts the whole parse.
                // For example, "-e 10 5" fails on 5 at i=2.
                if(!argument.startsWith("-")) {
                    throw new DatabaseServiceException("All advanced options for local blast should start with a hyphen. The specified option \"" + argument + "\" does not.", false);
                }
                String value;
                if(argument.length() > 2) { //Fix to remove this argument so that it is of the correct form
                    // The first two characters are taken as the flag and the rest as its value, so
                    // "-e10" becomes -e with value 10.
                    value = argument.substring(2);
                    argument = argument.substring(0, 2);
                    i--;
                } else {
                    // A two-character flag that is the last token has no value to pair with and is
                    // rejected.
                    if(i == advancedOptions.size() - 1) {
                        throw new DatabaseServiceException("All advanced options for local blast take a parameter. The specified option \"" + argument + "\" does not.", false);
                    }
                    value = advancedOptions.get(i+1);
                }
                // A flag given twice keeps its last value.
                result.put(argument, value);
            }
        }
        return result;
    }

    /**
     * @param query - the query

     */
	private Map<String, String> extractQueryOptions(BlastProgram program, Query query) {
		HashMap<String, String> args = new HashMap<String, String>();
		// Only the codes in this program's option list are read, so a code not offered for a
		// program never reaches putOption.
		for (ExtendedSearchOption option : getOptions(program)) {
			String code = option.getCode();
			Object val = query.getExtendedOptionValue(code);
			putOption(args, code, val);
        }

        return args;
	}

    /**
     * @param options - the options passed in by the user
     */
	private Map<String, String> extractOptions(BlastProgram program, Options options) {
		HashMap<String, String> args = new HashMap<String, String>();

        // Codes are read from the program's option list, just as in extractQueryOptions.
        for (ExtendedSearchOption option : getOptions(program)) {
			String code = option.getCode();
			Object val = options.getValue(code);
            // Choice values arrive as OptionValue objects and are turned into text, so putOption's
            // string comparisons and splits work on them.
            if(val instanceof Options.OptionValue) {
                val = val.toString();
            }
			putOption(args, code, val);
        }

        return args;
	}

	/**
	 * Maps one option code and its value into args. Null or empty-string values are skipped, and
	 * codes not listed here add nothing. Some codes set two flags from one space-separated value,
	 * and boolean codes are cast straight to Boolean.
	 */
	private void putOption(Map<String, String> args, String code, Object val) {
		if (val != null && !val.equals("")) {
			if (code.equals("MATRIX_NAME")) {
				args.put("-M", val.toString());
			} else if (code.equals("EXPECT")) {
				args.put("-e", val.toString());
			} else if (code.equals("GAPCOSTS")) {
				// The linear choice adds no gap flags. Any other value is split on a space: the
				// first number goes to -G and the second to -E, so "11 1" gives -G 11 and -E 1.
				if (!val.equals("linear")) {
                    String[] split = ((String)val).split(" ");
					args.put("-G", split[0]);
					args.put("-E", split[1]);
				}
			} else if (code.equals("LOW_COMPLEXITY")) {
				// A present LOW_COMPLEXITY always sets -F to T or F, so the later default applies
				// only when this value is missing or empty.
				if ((Boolean)val) {
					args.put("-F", "T");
				} else {
                    args.put("-F", "F");
                }
			} else if (code.equals("LCASE_MASK")) {
				// Only true adds -U T; false leaves -U unset.
				if ((Boolean)val) {
					args.put("-U", "T");
				}
			} else if (code.equals("WORD_SIZE")) {
				args.put("-W", val.toString());
			} else if (code.equals("OTHER_ADVANCED")) {
				//do nothing
			} else if (code.equals("NUCLEOTIDE_SCORING")) {
                // Expects two space-separated numbers, the first to -r and the second to -q, so "1
                // -2" gives -r 1 and -q -2.
                String[] split = ((String)val).split(" ");
                assert split.length == 2;
				args.put("-r", split[0]);
				args.put("-q", split[1]);
			} else if (code.equals("ALGORITHM")) {
				// Only these two choices, matched by exact equality with their full display text,
				// add -n T. Any other ALGORITHM value adds nothing.
				if (val.equals("<html>High similarity (<b>Megablast</b>, <i>very fast, only finds similar sequences</i>)</html>") || val.equals("<html>Some dissimilarity (<b>Discontiguous Megablast</b>, <i>very sensitive, intended for cross-species comparison</i>)</html>")) {
					args.put("-n", "T");
				}
			} else if (code.equals("TEMPLATE_LENGTH")) {
				args.put("-t", val.toString());
			} else if (code.equals("TEMPLATE_TYPE")) {
                // A name that TemplateType does not map gives null, and no -N flag is added.
                String templateCode = TemplateType.getCodeForName(val.toString());
                if(templateCode != null) {
                    args.put("-N", templateCode);
                }
            } else if (code.equals("maxHits")) {
                // Concatenating with an empty string turns a value of any type into text for -b.
                args.put("-b", val + "");
            }
		}
	}

    @Override
    protected List<ExtendedSearchOption> getBlastnOptions() {
        // blastn alone offers ALGORITHM and NUCLEOTIDE_SCORING. The four protein-side lists below
        // are identical and add MATRIX_NAME with the protein word size and gap costs.
        return getOptionsByCodes(new String[] {"ALGORITHM", "EXPECT", "WORD_SIZE_NUCLEOTIDE", "LOW_COMPLEXITY", "GAPCOSTS_NUCLEOTIDE", "LCASE_MASK", "NUCLEOTIDE_SCORING", "OTHER_ADVANCED", "maxHits"});
    }

    @Override
    protected List<ExtendedSearchOption> getBlastpOptions() {
        return getOptionsByCodes(new String[] {"LOW_COMPLEXITY", "EXPECT", "WORD_SIZE_PROTEIN", "LCASE_MASK", "MATRIX_NAME", "GAPCOSTS_PROTEIN", "OTHER_ADVANCED", "maxHits"});
    }

    @Override
    protected List<ExtendedSearchOption> getTblastnOptions() {
        return getOptionsByCodes(new String[] {"LOW_COMPLEXITY", "EXPECT", "WORD_SIZE_PROTEIN", "LCASE_MASK", "MATRIX_NAME", "GAPCOSTS_PROTEIN", "OTHER_ADVANCED", "maxHits"});
    }

    @Override
    protected List<ExtendedSearchOption> getTblastxOptions() {
        return getOptionsByCodes(new String[] {"LOW_COMPLEXITY", "EXPECT", "WORD_SIZE_PROTEIN", "LCASE_MASK", "MATRIX_NAME", "GAPCOSTS_PROTEIN", "OTHER_ADVANCED", "maxHits"});
    }

    @Override
    protected List<ExtendedSearchOption> getBlastxOptions() {
        return getOptionsByCodes(new String[] {"LOW_COMPLEXITY", "EXPECT", "WORD_SIZE_PROTEIN", "LCASE_MASK", "MATRIX_NAME", "GAPCOSTS_PROTEIN", "OTHER_ADVANCED", "maxHits"});
    }
}
