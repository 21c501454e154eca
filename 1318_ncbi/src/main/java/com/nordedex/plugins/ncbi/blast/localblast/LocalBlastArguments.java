/*
 * Turns BLAST search settings into the command line for a local BLAST binary, with subclasses
 * supplying the binary name, each setting's flag spelling and the default options. The constructor
 * merges extended search options, free-text advanced options and a low-complexity default into a
 * read-only option map. combineOptions() then overlays getDefaultOptions(), and getArgumentList()
 * flattens the result into flag/value pairs placed after the binary path. create() picks the
 * BLAST+ or blastall subclass, and refreshOptions() or setOptions() can later replace the option
 * map as a whole.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastSearchOptions;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.DatabaseTypeResolver;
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

public abstract class LocalBlastArguments extends BlastSearchOptions {
    /**
     * Replaced, never mutated here: buildOptions() returns a read-only view, so changes go through
     * setOptions() or refreshOptions().
     */
    private Multimap<String, String> options;
    protected final String databaseName;
    protected final BlastProgram program;
    protected final File tempQueryFile;
    private final int maxHits;

    /**
     * Matched literally with indexOf, not as a pattern; getDatabaseBaseName() cuts a database name
     * at its first occurrence.
     */
    public static final String DUPLICATE_NAME_MARKER = "_Geneious_says_duplicate_DBNAME_#[0123456789]";
    
    LocalBlastArguments(String advancedOptions, List<ExtendedSearchOption> options, OptionSource optionSource, BlastProgram program, BlastDatabase database) throws DatabaseServiceException {
        // Must be set before buildOptions(), because addOption() reads getMaxHits() when it
        // handles MAX_TARGET_SEQS.
        this.maxHits = optionSource.getMaxHits();
        this.options = buildOptions(program, optionSource, advancedOptions, options);
        this.databaseName = getDatabaseBaseName(database);
        this.program = program;
        // Each instance creates its own temporary file with the blastIn prefix and a .txt suffix.
        this.tempQueryFile = createTempQueryFile();
    }

    @Override
    public int getMaxHits() {
        return maxHits;
    }

    @Override
    public Multimap<String, String> getCommandParameters() {
        return combineOptions();
    }

    private static final String TEMP_FILE_PREFIX = "blastIn";

    private static File createTempQueryFile() throws DatabaseServiceException {
        try {
            return FileUtilities.createTempFile(TEMP_FILE_PREFIX, ".txt", false);
        } catch (IOException e) {
            throw new DatabaseServiceException("Could not write query file: " + e.getMessage(), false);
        }
    }

    void refreshOptions() throws DatabaseServiceException {
        options = loadDatabaseOptions();
    }

    public Multimap<String, String> getOptions() {
        return options;
    }

    /**
     * Builds installDirectory/bin/<binary name>, adding .exe on Windows, and fails with a
     * reinstall message when that file is absent; the returned array is the binary followed by
     * getArgumentList().
     */
    String[] getCommandLine() throws DatabaseServiceException {
        String binary = BlastInstallSettings.getInstance().getInstallDirectory()
                + File.separator + "bin" + File.separator + getBinaryName(program)
                + (SystemUtilities.isWindows() ? ".exe" : "");
        if (!new File(binary).exists()) {
            throw new DatabaseServiceException(binary + " does not exist.  Please reinstall local BLAST", false);
        }
        LinkedList<String> arguments = getArgumentList();
        arguments.addFirst(binary);
        String[] argArray = new String[arguments.size()];
        arguments.toArray(argArray);
        return argArray;

    }

    /**
     * Each multimap entry becomes a flag followed by its value, so a key with two values repeats,
     * e.g. {-x=[1,2]} gives -x 1 -x 2; the order follows the multimap's iteration.
     */
    protected LinkedList<String> getArgumentList() {
        LinkedList<String> arguments = new LinkedList<String>();
        for(Map.Entry<String, String> option : combineOptions().entries()) {
            arguments.add(option.getKey());
            arguments.add(option.getValue());
        }
        return arguments;
    }

    protected abstract String getBinaryName(BlastProgram program);

    protected abstract HashMap<String, String> getDefaultOptions();

    /**
     * Copies the current options, then lets each entry of getDefaultOptions() replace whatever
     * values the same key had, so defaults win over user settings on shared keys.
     */
    private Multimap<String,String> combineOptions() {
        Multimap<String, String> commands = ArrayListMultimap.create();
        for(String addition : options.keySet()) {
            commands.replaceValues(addition, options.get(addition));
        }
        Map<String, String> additionalCommands = getDefaultOptions();
        for(String newCommand : additionalCommands.keySet()) {
            commands.replaceValues(newCommand, Collections.singletonList(additionalCommands.get(newCommand)));
        }

        return commands;
    }

    /**
     * Splits the text on whitespace into flag/value tokens. Null, blank text or the vector-trim
     * marker give an empty map, and a later duplicate flag overwrites an earlier one.
     */
    static Map<String, String> parseAdvancedOptions(String otherAdvanced) throws DatabaseServiceException {
        Map<String, String> options = new HashMap<String, String>();

        if (LocalBlastOptionsManager.VECTOR_TRIM_MARKER.equals(otherAdvanced)) {
            return Collections.emptyMap();
        }

        if(otherAdvanced != null && !otherAdvanced.trim().equals("")) {
            List<String> temp = Utils.split(Pattern.compile("\\s+"), otherAdvanced.trim());
            for(int i = 0; i < temp.size(); i += 2) {
                String param = temp.get(i);
                // Checked at every flag position, so text such as "10 -e" fails at "10".
                if(!param.startsWith("-")) {
                    throw new DatabaseServiceException("All advanced options for local blast should start with a hyphen. The " +
                            "specified option \"" + param + "\" does not.", false);
                }
                String value;
                // Without BLAST+ an option may carry its value directly, e.g. -e10
                if (!BlastInstallSettings.isBlastPlus() && param.length() > 2) {
                    value = param.substring(2);
                    param = param.substring(0, 2);
                    // Stepping back one makes the loop's +2 advance a single token, e.g. "-e10 -v
                    // 5" reads -e=10 at index 0, then -v=5 from indices 1 and 2.
                    i--;
                } else if(i == temp.size() -1) {
                    throw new DatabaseServiceException("All advanced options for local blast take a parameter. The " +
                            "specified option \"" + param + "\" does not.", false);
                } else {
                    value = temp.get(i + 1);
                }
                options.put(param, value);
            }
        }

        return options;
    }

    /**
     * Later sources override earlier ones on the same flag: advanced text beats extended options.
     * putLowComplexity() is then called with value false and defaultValue true, and the subclass
     * decides what it stores.
     */
    Multimap<String, String> buildOptions(BlastProgram program, OptionSource optionSource, String otherAdvanced, List<ExtendedSearchOption> options) throws DatabaseServiceException {
        Map<String,String> map = new HashMap<String,String>();
        map.putAll(collectExtendedOptions(program, optionSource, options));
        map.putAll(parseAdvancedOptions(otherAdvanced));
        putLowComplexity(map, false, program, true);
        return Multimaps.forMap(Collections.unmodifiableMap(map));
    }

    public File getTempQueryFile() {
        return tempQueryFile;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setOptions(Multimap<String, String> options) {
        this.options = options;
    }

    interface OptionSource {
        public Object getOptionValue(String code);
        public int getMaxHits();
    }

    /**
     * Options.OptionValue values are turned into their string form before addOption() sees them;
     * other values pass through as given.
     */
    private Map<String,String> collectExtendedOptions(BlastProgram program, OptionSource optionSource, List<ExtendedSearchOption> options) {
        Map<String,String> map = new HashMap<String, String>();
        for(ExtendedSearchOption option : options) {
            String code = option.getCode();
            Object value = optionSource.getOptionValue(code);
            if(value instanceof Options.OptionValue) {
                value = value.toString();
            }
            addOption(map, code, value, program);
        }
        return map;
    }

    private void addOption(Map<String,String> map, String code, Object rawValue, BlastProgram program) {
        // Null or empty-string values add nothing, and codes not matched below are ignored.
        if(rawValue == null || rawValue.equals("")) {
            return;
        }
        if(code.equals("MATRIX_NAME")) {
            map.put(getMatrixOption(), rawValue.toString());
        } else if(code.equals("EXPECT")) {
            map.put(getExpectOption(), rawValue.toString());
        } else if(code.equals("GAPCOSTS")) {
            if(!rawValue.equals("linear")) {
                // Expects "open extend", e.g. "11 1" gives gap open 11 and gap extend 1; the value
                // "linear" adds neither.
                String[] parts = ((String)rawValue).split(" ");
                map.put(getGapOpenOption(), parts[0]);
                map.put(getGapExtendOption(), parts[1]);
            }
        } else if(code.equals("LOW_COMPLEXITY")) {
            putLowComplexity(map, (Boolean)rawValue, program, false);
        } else if(code.equals("WORD_SIZE")) {
            map.put(getWordSizeOption(), rawValue.toString());
        } else if(code.equals("MAX_TARGET_SEQS")) {
            // Never asks for fewer targets than the requested hit count, e.g. maxHits 500 with an
            // option value of 100 gives "500".
            map.put(getMaxTargetSeqsOption(), "" + Math.max(getMaxHits(), (Integer)rawValue));
        } else if(code.equals("OTHER_ADVANCED")) {
            //do nothing, we have already handled this.
        } else if(code.equals("NUCLEOTIDE_SCORING")) {
            String[] s = ((String)rawValue).split(" ");
            assert s.length == 2;
            map.put(getMatchScoreOption(), s[0]);
            map.put(getMismatchScoreOption(), s[1]);
        } else if(code.equals("ALGORITHM")) {
            putAlgorithm(map, rawValue.toString(), program);
        } else if (code.equals("TEMPLATE_LENGTH") && usesTemplate(program)) {
            map.put(getTemplateLengthOption(), rawValue.toString());
        } else if (code.equals("TEMPLATE_TYPE") && usesTemplate(program)) {
            putTemplateType(map, rawValue.toString());
        } else if (code.equals("NUMBER_OF_CPUS")) {
            Integer numberCpusValue;
            // Accepts a numeric string or an Integer; a non-numeric string throws
            // IllegalStateException.
            if (rawValue instanceof String) {
                try {
                    numberCpusValue = Integer.parseInt((String) rawValue);
                } catch (NumberFormatException e) {
                    throw new IllegalStateException("Number of CPUs set to a string: " + rawValue);
                }
            } else {
                numberCpusValue = (Integer) rawValue;
            }
            // A count of 1 or less adds no flag; otherwise the raw value is written as text.
            if (numberCpusValue > 1)
                map.put(getCpuOption(), "" + rawValue);
        }
    }

    protected abstract boolean usesTemplate(BlastProgram program);

    protected abstract String getCpuOption();

    protected abstract void putLowComplexity(Map<String, String> map, boolean value, BlastProgram program, boolean defaultValue);

    protected abstract String getMaxTargetSeqsOption();

    protected abstract void putTemplateType(Map<String, String> map, String value);

    protected abstract String getTemplateLengthOption();

    protected abstract void putAlgorithm(Map<String, String> map, String value, BlastProgram program);

    protected abstract String getMismatchScoreOption();

    protected abstract String getMatchScoreOption();

    protected abstract String getWordSizeOption();

    protected abstract String getGapExtendOption();

    protected abstract String getGapOpenOption();

    protected abstract String getExpectOption();

    protected abstract String getMatrixOption();

    protected abstract String getTemplateTypeOption();

    protected String getDatabasePath(String databaseName) {
        return DatabaseTypeResolver.toInternalName(databaseName);
    }

    static LocalBlastArguments create(String otherAdvanced, BlastDatabase database, List<ExtendedSearchOption> options,
                               OptionSource optionSource, BlastProgram program, boolean useBlastPlus) throws DatabaseServiceException {
        // The flag forces the BLAST+ form even when the install is not detected as BLAST+; without
        // it the install setting decides.
        if (useBlastPlus || BlastInstallSettings.isBlastPlus()) {
            return new BlastPlusOptions(otherAdvanced, options, optionSource, program, database);
        }
        return new BlastallOptions(otherAdvanced, options, optionSource, program, database);
    }

    abstract SetMultimap<String, String> loadDatabaseOptions() throws DatabaseServiceException;

    /**
     * e.g. a name of "mydb" followed by the marker and a suffix yields "mydb"; names without the
     * marker come back unchanged.
     */
    static String getDatabaseBaseName(BlastDatabase database) {
        String dbName = database.databaseName;
        int markerIndex = dbName.indexOf(DUPLICATE_NAME_MARKER);
        if (markerIndex != -1) {
            dbName = dbName.substring(0, markerIndex);
        }
        return dbName;
    }
}
