package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastQueryParameters;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.DatabasePathResolver;
import com.nordedex.utilities.Utils;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Base for the legacy and BLAST+ option sets. User options are merged once at construction, and
 * the subclass's fixed options are overlaid each time the command line is built.
 */
public abstract class BlastQueryOptions extends BlastQueryParameters {
    protected final File queryFile;
    protected final BlastProgram program;
    protected final String databaseName;
    private Multimap<String, String> options;
    private final int maxHits;
    private static final String QUERY_FILE_PREFIX = "blastIn";

    @Override
    public int getMaxHits() {
        return maxHits;
    }

    @Override
    public Multimap<String, String> getCommandLineOptions() {
        return combineOptions();
    }

    /**
     * @param advancedOptions The advanced options - may be {@code null}.
     * @param extendedOptions An ordered list of options specific to local BLAST (not the command line tool, but the
     *                        plugin).
     * @param optionSource    For getting the option values where they're required.
     * @param program         The program to run
     * @param database        The database to BLAST against
     * @throws DatabaseServiceException If the custom option string could not be parsed.
     */
    BlastQueryOptions(String advancedOptions, List<ExtendedSearchOption> extendedOptions, OptionSource optionSource, BlastProgram program, BlastDatabase database) throws DatabaseServiceException {
        // maxHits is taken from the option source's thread count, which both option sources fill
        // with the requested maximum number of hits.
        this.maxHits = optionSource.getThreadCount();
        // Must run before the query file is created, so a parse error in the advanced options
        // throws before any temp file exists.
        this.options = mergeOptions(program, optionSource, advancedOptions, extendedOptions);
        this.databaseName = getDatabaseNameFor(database);
        this.program = program;
        this.queryFile = createQueryFile();
    }

    private static File createQueryFile() throws DatabaseServiceException {
        try {
            return FileUtilities.createTempFile(QUERY_FILE_PREFIX, ".txt", false);
        } catch (IOException e) {
            throw new DatabaseServiceException("Could not write query file: " + e.getMessage(), false);
        }
    }

    void refreshOptions() throws DatabaseServiceException {
        options = loadOptions();
    }

    public Multimap<String, String> getOptions() {
        return options;
    }

    /**
     * @return The array of strings (with the first element being the path to the executable) to be executed.
     * @throws DatabaseServiceException If the executable could not be found
     */
    String[] buildCommandLine() throws DatabaseServiceException {
        // Built as <install dir>/bin/<name>, with ".exe" added on Windows.
        String executablePath = LocalBlastInstallation.getInstance().getInstallDirectory() + File.separator + "bin" + File.separator + getExecutableName(program) + (SystemUtilities.isWindows() ? ".exe" : "");
        if (!FileUtilities.exists(executablePath)) {
            throw new DatabaseServiceException(executablePath + " does not exist.  Please reinstall local BLAST", false);
        }

        // The executable goes first because the argument list holds only flag/value pairs.
        LinkedList<String> args = buildArgumentList();
        args.addFirst(executablePath);
        return args.toArray(new String[args.size()]);
    }

    protected LinkedList<String> buildArgumentList() {
        LinkedList<String> args = new LinkedList<String>();
        // Each entry becomes two arguments, the flag then its value, e.g. "-evalue", "10".
        for (Map.Entry<String, String> pair : combineOptions().entries()) {
            args.add(pair.getKey());
            args.add(pair.getValue());
        }
        return args;
    }

    protected abstract String getExecutableName(BlastProgram program);

    /**
     * @return a mapping of the options that always replace any user supplied values for the same keys.
     */
    protected abstract HashMap<String, String> getFixedOptions();

    /**
     * Fixed options are applied last, so they replace every user value for the same key instead of
     * adding a second one.
     */
    private Multimap<String, String> combineOptions() {
        Multimap<String, String> mergedOptions = ArrayListMultimap.create();
        for (String key : options.keySet()) {
            // replaceValues keeps all values of a key, so a multimap loaded through loadOptions
            // can pass repeated flags.
            mergedOptions.replaceValues(key, options.get(key));
        }
        Map<String, String> fixedOptions = getFixedOptions();
        for (String key : fixedOptions.keySet()) {
            mergedOptions.replaceValues(key, Collections.singletonList(fixedOptions.get(key)));
        }
        return mergedOptions;
    }

    /**
     * @param optionsString Advanced options string to be parsed
     * @return List of options taken from the supplied advanced options string.
     * @throws DatabaseServiceException If the advanced options could not be parsed due to illegal syntax.
     */
    static Map<String, String> parseAdvancedOptions(String optionsString) throws DatabaseServiceException {
        Map<String, String> map = new HashMap<String, String>();
        // The "VectorTrim" marker is not a flag string, so it yields no options here; its settings
        // come from loadOptions.
        if (BlastOptionsManager.VECTOR_TRIM.equals(optionsString)) {
            return Collections.emptyMap();
        }
        if (optionsString == null || optionsString.trim().equals("")) {
            return map;
        }
        optionsString = optionsString.trim();

        // Tokens are read in pairs, e.g. "-e 10 -W 11" gives {-e=10, -W=11}. Repeating a flag
        // keeps only its last value.
        List<String> parts = Utils.split(Pattern.compile("\\s+"), optionsString);
        for (int i = 0; i < parts.size(); i += 2) {
            String option = parts.get(i);
            String value;
            if (!option.startsWith("-")) {
                throw new DatabaseServiceException("All advanced options for local blast should start with a hyphen. The specified option \"" + option + "\" does not.", false);
            }
            //Support the option being specified as -a42 instead of -a 42
            if (!LocalBlastInstallation.isBlastPlus() && option.length() > 2) {
                value = option.substring(2);
                option = option.substring(0, 2);
                --i;
            } else {
                // A flag as the last token has no value and is rejected.
                if (i == parts.size() - 1) {
                    throw new DatabaseServiceException("All advanced options for local blast take a parameter. The specified option \"" + option + "\" does not.", false);
                }
                value = parts.get(i + 1);
            }
            map.put(option, value);
        }
        return map;
    }

    /**
     * Later sources win. The advanced options string overrides the values from the form, and
     * applyLowComplexity runs last with allowSeg set.
     */
    Multimap<String, String> mergeOptions(BlastProgram program, OptionSource optionSource, String advancedOptions, List<ExtendedSearchOption> allExtendedOptions) throws DatabaseServiceException {
        Map<String, String> options = new HashMap<String, String>();
        options.putAll(getSearchOptions(program, optionSource, allExtendedOptions));
        options.putAll(parseAdvancedOptions(advancedOptions));
        applyLowComplexity(options, false, program, true);
        // Read-only view. Callers who want different options must use setOptions rather than
        // change it.
        return Multimaps.forMap(Collections.unmodifiableMap(options));
    }

    public File getQueryFile() {
        return queryFile;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * @param options The new set of options to use with blast.  The old ones are simply replaced.  It is the caller's
     *                responsibility to create this object based on the existing options if necessary.
     */
    public void setOptions(Multimap<String, String> options) {
        this.options = options;
    }

    interface OptionSource {
        Object getOptionValue(String key);
        int getThreadCount();
    }

    private Map<String, String> getSearchOptions(BlastProgram program, OptionSource optionSource, List<ExtendedSearchOption> allExtendedOptions) {
        // Take all options we need and populate the map of command line options
        HashMap<String, String> returnOptions = new HashMap<String, String>();
        for (ExtendedSearchOption option : allExtendedOptions) {
            String optionCode = option.getCode();
            Object optionValue = optionSource.getOptionValue(optionCode);
            if (optionValue instanceof Options.OptionValue) {
                optionValue = optionValue.toString();
            }
            applyOption(returnOptions, optionCode, optionValue, program);
        }
        return returnOptions;
    }

    /**
     * Applies the specified option to the given map of command line flags and parameter values
     *
     * @param searchOptions The map of options to add keys and values to
     * @param optionCode    code for the option
     * @param optionValue   value of the option
     * @param program       The blast program that is to be executed (i.e. blastn, blastp etc...)
     */
    private void applyOption(Map<String, String> searchOptions, String optionCode, Object optionValue, BlastProgram program) {
        // Null or empty values leave the map unchanged, so BLAST uses its own default for that
        // flag.
        if (optionValue == null || optionValue.equals("")) {
            return;
        }
        if (optionCode.equals("MATRIX_NAME")) {
            searchOptions.put(getMatrixOption(), optionValue.toString());
        } else if (optionCode.equals("EXPECT")) {
            searchOptions.put(getExpectOption(), optionValue.toString());
        } else if (optionCode.equals("GAPCOSTS")) {
            // "linear" adds no gap flags. Any other value must be two space-separated numbers,
            // opening cost then extension cost, e.g. "11 1".
            if (!optionValue.equals("linear")) {
                String[] values = ((String)optionValue).split(" ");
                searchOptions.put(getGapOpenOption(), values[0]);
                searchOptions.put(getGapExtendOption(), values[1]);
            }
        } else if (optionCode.equals("LOW_COMPLEXITY")) {
            applyLowComplexity(searchOptions, (Boolean)optionValue, program, false);
        } else if (optionCode.equals("WORD_SIZE")) {
            searchOptions.put(getWordSizeOption(), optionValue.toString());
        } else if (optionCode.equals("MAX_TARGET_SEQS")) {
            //never request fewer target sequences than the maximum number of hits
            searchOptions.put(getMaxTargetSeqsOption(), "" + Math.max(getMaxHits(), (Integer)optionValue));
        } else if (optionCode.equals("OTHER_ADVANCED")) {
            //do nothing as this is processed elsewhere
        } else if (optionCode.equals("NUCLEOTIDE_SCORING")) {
            // Expects "match mismatch", e.g. "2 -3".
            String[] bits = ((String)optionValue).split(" ");
            assert bits.length == 2;
            searchOptions.put(getNucleotideMatchOption(), bits[0]);
            searchOptions.put(getNucleotideMismatchOption(), bits[1]);
        } else if (optionCode.equals("ALGORITHM")) {
            applyAlgorithm(searchOptions, optionValue.toString(), program);
        } else if (optionCode.equals("TEMPLATE_LENGTH") && supportsTemplate(program)) {
            searchOptions.put(getTemplateLengthOption(), optionValue.toString());
        } else if (optionCode.equals("TEMPLATE_TYPE") && supportsTemplate(program)) {
            applyTemplateType(searchOptions, optionValue.toString());
        } else if (optionCode.equals(BlastOptionsManager.NUMBER_OF_CPUS_KEY)) {
            Integer threads;
            // The value may come from a text field as a String or from a query as an Integer. Both
            // are handled.
            if(optionValue instanceof String) {
                try {
                    threads = Integer.parseInt((String)optionValue);
                } catch (NumberFormatException e) {
                    throw new IllegalStateException("Number of CPUs set to a string: " + optionValue);
                }
            } else {
                threads = (Integer)optionValue;
            }
            // The CPU flag is left out for one thread, so BLAST's own default applies.
            if(threads > 1) {
                searchOptions.put(getCpuOption(), ""+optionValue);
            }
        }
    }

    protected abstract boolean supportsTemplate(BlastProgram program);

    protected abstract String getCpuOption();

    protected abstract void applyLowComplexity(Map<String, String> searchOptions, boolean lowComplexity, BlastProgram program, boolean allowSeg);

    protected abstract String getMaxTargetSeqsOption();

    protected abstract void applyTemplateType(Map<String, String> searchOptions, String templateType);

    protected abstract String getTemplateLengthOption();

    protected abstract void applyAlgorithm(Map<String, String> searchOptions, String option, BlastProgram program);

    protected abstract String getNucleotideMismatchOption();

    protected abstract String getNucleotideMatchOption();

    protected abstract String getWordSizeOption();

    protected abstract String getGapExtendOption();

    protected abstract String getGapOpenOption();

    protected abstract String getExpectOption();

    protected abstract String getMatrixOption();

    protected abstract String getSequenceTypeOption();

    protected String resolvePath(String dbPath) {
        return DatabasePathResolver.resolve(dbPath);
    }

    /**
     * Creates a new {@link BlastQueryOptions} object based on a combination of the options supplied in the parameters.
     *
     * @param advancedOptions   The advanced options - may be {@code null}.
     * @param database          The database to BLAST against.
     * @param extendedOptions   An ordered list of options specific to local BLAST (not the command line tool, but the
     *                          plugin).
     * @param optionSource      For getting the option values where they're required.
     * @param program           The program to run
     *
     * @return a new {@link BlastLegacyOptions} or {@link BlastPlusOptions} depending on the supplied parameters
     *
     * @throws DatabaseServiceException If the custom option string could not be parsed.
     */
    static BlastQueryOptions create(String advancedOptions, BlastDatabase database, List<ExtendedSearchOption> extendedOptions, OptionSource optionSource, BlastProgram program, boolean forceBlastPlus) throws DatabaseServiceException {
        if(forceBlastPlus || LocalBlastInstallation.isBlastPlus()) {
            return new BlastPlusOptions(advancedOptions, extendedOptions, optionSource, program, database);
        }
        return new BlastLegacyOptions(advancedOptions, extendedOptions, optionSource, program, database);
    }

    abstract SetMultimap<String, String> loadOptions() throws DatabaseServiceException;

    /**
     * Marker text added to database names so duplicates stay apart. getDatabaseNameFor cuts it off
     * along with everything after it.
     */
    public static final String DUPLICATE_NAME_SUFFIX = "_Geneious_says_duplicate_DBNAME_#[0123456789]";

    /**
     * A name without the marker is returned as it is.
     */
    static String getDatabaseNameFor(BlastDatabase database) {
        String databaseName = database.databaseName;

        int suffixIndex = databaseName.indexOf(DUPLICATE_NAME_SUFFIX);
        if(suffixIndex != -1) {
            databaseName = databaseName.substring(0, suffixIndex);
        }
        return databaseName;
    }
}
