/*
 * Turns a BLAST search request into the argument array for a local BLAST executable. The
 * constructor merges option values from a SearchOptionSource with a free-text advanced option
 * string into an unmodifiable key/value map. It also records the database name without its
 * duplicate marker and creates an empty temporary query file. Concrete subclasses, chosen by
 * create, supply the flag spellings, executable name and fixed options. buildCommandLine then puts
 * the executable path in front of the flag/value pairs, and fixed options override any flag of the
 * same name. The stored map can be swapped later through setOptions or reloadOptions.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BaseBlastOptions;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.DatabaseNames;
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

public abstract class LocalBlastCommand extends BaseBlastOptions {

    private final int maxHits;
    private Multimap<String, String> optionMap;
    protected final String databaseName;
    protected final BlastProgram program;
    protected final File queryFile;
    private static final String QUERY_FILE_PREFIX = "blastIn";
    /**
     * getDatabaseBaseName matches this text literally with indexOf and drops everything from its
     * first occurrence onward; names without it are returned unchanged.
     */
    public static final String DUPLICATE_DB_NAME_PATTERN = "_Geneious_says_duplicate_DBNAME_#[0123456789]";

    LocalBlastCommand(String advancedOptions, List<ExtendedSearchOption> searchOptions, SearchOptionSource searchOptionSource, BlastProgram program, BlastDatabase db) throws DatabaseServiceException {
        // This must be assigned before buildOptions runs, because putOption reads getMaxHits when
        // it handles MAX_TARGET_SEQS.
        maxHits = searchOptionSource.getMaxHits();
        // The result is an unmodifiable view, so later changes go through setOptions or
        // reloadOptions, which replace the whole map rather than editing it.
        optionMap = buildOptions(program, searchOptionSource, advancedOptions, searchOptions);
        this.databaseName = getDatabaseBaseName(db);
        this.program = program;
        // A new temporary file is created for every command; nothing in this class writes to it.
        this.queryFile = createQueryFile();
    }

    @Override
    public int getMaxHits() {
        return maxHits;
    }

    @Override
    public Multimap<String, String> getCommandOptions() {
        // A fresh multimap is built on every call, so callers can modify the result without
        // touching the stored options.
        return collectOptions();
    }

    private static File createQueryFile() throws DatabaseServiceException {
        try {
            // The file gets a "blastIn" prefix and a ".txt" suffix; an IOException becomes a
            // DatabaseServiceException carrying its message.
            return FileUtilities.createTempFile(QUERY_FILE_PREFIX, ".txt", false);
        } catch (IOException e) {
            throw new DatabaseServiceException("Could not write query file: " + e.getMessage(), false);
        }
    }

    void reloadOptions() throws DatabaseServiceException {
        optionMap = readOptions();
    }

    public Multimap<String, String> getOptions() {
        return optionMap;
    }

    String[] buildCommandLine() throws DatabaseServiceException {
        // The path is the install path, then "bin", then the executable name, with ".exe" appended
        // on Windows; the file's existence is checked before any arguments are assembled.
        String toolPath = LocalBlast.getInstance().getInstallPath() + File.separator + "bin" + File.separator + getExecutableName(program);
        if (SystemUtilities.isWindows()) {
            toolPath += ".exe";
        }

        File file = new File(toolPath);
        if (!file.exists()) {
            throw new DatabaseServiceException(toolPath + " does not exist.  Please reinstall local BLAST", false);
        }

        LinkedList<String> arguments = getOptionPairs();
        // The executable comes first, followed by alternating flags and values, e.g. {tool, flag1,
        // value1, flag2, value2}.
        arguments.addFirst(toolPath);
        return arguments.toArray(new String[arguments.size()]);
    }

    protected LinkedList<String> getOptionPairs() {
        LinkedList<String> result = new LinkedList<String>();

        // Each multimap entry yields one flag followed by its value, so a key with several values
        // is repeated once per value.
        for (Map.Entry<String, String> option : collectOptions().entries()) {
            result.add(option.getKey());
            result.add(option.getValue());
        }
        return result;
    }

    protected abstract String getExecutableName(BlastProgram program);

    protected abstract HashMap<String, String> getFixedOptions();

    private Multimap<String, String> collectOptions() {
        Multimap<String, String> collectedOptions = ArrayListMultimap.create();

        // The values are copied into a new ArrayListMultimap so the stored map, which may be
        // unmodifiable, is never altered.
        for (String key : optionMap.keySet()) {
            collectedOptions.replaceValues(key, optionMap.get(key));
        }

        Map<String, String> fixedOptions = getFixedOptions();
        for (String key : fixedOptions.keySet()) {
            // Fixed options are applied last and replace every value a user or search option gave
            // for the same key, leaving exactly one value.
            collectedOptions.replaceValues(key, Collections.singletonList(fixedOptions.get(key)));
        }

        return collectedOptions;
    }

    static Map<String, String> parseAdvancedOptions(String advancedOptions) throws DatabaseServiceException {
        Map<String, String> toReturn = new HashMap<String, String>();
        // The sentinel yields an immutable empty map, while null or blank input yields a new
        // mutable empty map.
        if (LocalBlastOptions.NO_ADVANCED_OPTIONS.equals(advancedOptions)) {
            return Collections.emptyMap();
        }
        if (advancedOptions == null || advancedOptions.trim().equals("")) {
            return toReturn;
        }
        // Atoms are read in flag/value pairs, so "-a 1 -b 2" gives {-a=1, -b=2}; a repeated flag
        // keeps its last value.
        List<String> optionAtoms = Utils.splitToList(Pattern.compile("\\s+"), advancedOptions.trim());
        for (int i = 0; i < optionAtoms.size(); i += 2) {
            String option = optionAtoms.get(i);
            if (!option.startsWith("-")) {
                throw new DatabaseServiceException("All advanced options for local blast should start with a hyphen. The specified option \"" + option + "\" does not.", false);
            }
            String value;
            // The value is everything after the two-character flag; i-- cancels half of the loop's
            // +2 step, so the next atom is read as a flag, not a value.
            if (!LocalBlast.isBlastPlus() && option.length() > 2) { // Legacy options may be written without a space before the value, e.g. -e10
                value = option.substring(2);
                option = option.substring(0, 2);
                i--;
            } else if (i != optionAtoms.size() - 1) {
                value = optionAtoms.get(i + 1);
            }
            else {
                // A trailing flag with no value, e.g. "-a 1 -b", fails here rather than being
                // dropped.
                throw new DatabaseServiceException("All advanced options for local blast take a parameter. The specified option \"" + option + "\" does not.", false);
            }
            toReturn.put(option, value);
        }
        return toReturn;
    }

    Multimap<String, String> buildOptions(BlastProgram program, SearchOptionSource searchOptionSource, String advancedOptions, List<ExtendedSearchOption> searchOptions) throws DatabaseServiceException {
        Map<String, String> options = new HashMap<String, String>();

        Map<String, String> searchOptionsMap = collectSearchOptions(program, searchOptionSource, searchOptions);
        // Advanced options are added after search options, so a flag given in both takes the
        // advanced value; putLowComplexity is then called on the merged map with defaultValue
        // true.
        options.putAll(searchOptionsMap);
        options.putAll(parseAdvancedOptions(advancedOptions));
        putLowComplexity(options, false, program, true);

        return Multimaps.forMap(Collections.unmodifiableMap(options));
    }

    public File getQueryFile() {
        return queryFile;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setOptions(Multimap<String, String> options) {
        this.optionMap = options;
    }

    private Map<String, String> collectSearchOptions(BlastProgram program, SearchOptionSource searchOptions, List<ExtendedSearchOption> openSearchOptions) {
        HashMap<String, String> map = new HashMap<String, String>();

        // Only the options listed in openSearchOptions are looked up; an OptionValue is reduced to
        // its string form before putOption maps it.
        for (ExtendedSearchOption searchOption : openSearchOptions) {
            String optionCode = searchOption.getCode();
            Object value = searchOptions.getOptionValue(optionCode);
            if (value instanceof Options.OptionValue) {
                value = value.toString();
            }
            putOption(map, optionCode, value, program);
        }

        return map;
    }

    private void putOption(Map<String, String> optionsMap, String optionCode, Object value, BlastProgram program) {

        // Missing or empty values add no flag, so the executable's own default stays in effect.
        if (value == null || value.equals("")) {
            return;
        }

        if (optionCode.equals("MATRIX_NAME")) {
            optionsMap.put(getMatrixOption(), value.toString());
        } else if (optionCode.equals("EXPECT")) {
            optionsMap.put(getExpectOption(), value.toString());
        } else if (optionCode.equals("GAPCOSTS")) {
            // Any other value is expected as two space-separated numbers, e.g. "11 1" gives gap
            // open "11" and gap extend "1"; "linear" adds neither flag.
            if (!value.equals("linear")) {
                String[] valuesArray = ((String) value).split(" ");
                optionsMap.put(getGapOpenOption(), valuesArray[0]);
                optionsMap.put(getGapExtendOption(), valuesArray[1]);
            }
        } else if (optionCode.equals("LOW_COMPLEXITY")) {

            putLowComplexity(optionsMap, (Boolean) value, program, false);

        } else if (optionCode.equals("WORD_SIZE")) {
            optionsMap.put(getWordSizeOption(), value.toString());
        } else if (optionCode.equals("MAX_TARGET_SEQS")) {
            // With maxHits 500 and a value of 100, for example, the flag gets "500".
            optionsMap.put(getMaxTargetSeqsOption(), "" + Math.max(getMaxHits(), (Integer) value)); // Never fewer target sequences than the maximum number of hits
        } else if (optionCode.equals("OTHER_ADVANCED")) {
            // Nothing to add for this option here.
        }
        else if (optionCode.equals("NUCLEOTIDE_SCORING")) {
            // This uses the same two-part form as gap costs: "2 -3" gives match reward "2" and
            // mismatch penalty "-3".
            String[] valuesArray = ((String) value).split(" ");
            assert valuesArray.length == 2;
            optionsMap.put(getMatchRewardOption(), valuesArray[0]);
            optionsMap.put(getMismatchPenaltyOption(), valuesArray[1]);
        } else if (optionCode.equals("ALGORITHM")) {
            putAlgorithm(optionsMap, value.toString(), program);
        } else if (optionCode.equals("TEMPLATE_LENGTH") && supportsTemplate(program)) {
            optionsMap.put(getTemplateLengthOption(), value.toString());
        } else if (optionCode.equals("TEMPLATE_TYPE") && supportsTemplate(program)) {
            putTemplateType(optionsMap, value.toString());
        } else if (optionCode.equals("NUMBER_OF_CPUS")) {
            Integer cpuCount;
            // The value may arrive as a String or an Integer; a non-numeric string throws
            // IllegalStateException.
            if(value instanceof String) {
                try {
                    cpuCount = Integer.parseInt((String) value);
                }
                catch (NumberFormatException e) {
                    throw new IllegalStateException("Number of CPUs set to a string: " + value);
                }
            }
            else {
                cpuCount = (Integer) value;
            }
            // A count of 1 or less adds no flag; otherwise the original value, not the parsed
            // number, is written.
            if (cpuCount > 1) {
                optionsMap.put(getCpuOption(), "" + value);
            }
        }


    }

    protected abstract boolean supportsTemplate(BlastProgram program);

    protected abstract String getCpuOption();

    protected abstract void putLowComplexity(Map<String, String> optionsMap, boolean enabled, BlastProgram program, boolean defaultValue);

    protected abstract String getMaxTargetSeqsOption();

    protected abstract void putTemplateType(Map<String, String> optionsMap, String value);

    protected abstract String getTemplateLengthOption();

    protected abstract void putAlgorithm(Map<String, String> optionsMap, String value, BlastProgram program);

    protected abstract String getMismatchPenaltyOption();

    protected abstract String getMatchRewardOption();

    protected abstract String getWordSizeOption();

    protected abstract String getGapExtendOption();

    protected abstract String getGapOpenOption();

    protected abstract String getExpectOption();

    protected abstract String getMatrixOption();

    protected abstract String getOtherOption();

    protected String toDatabaseFileName(String databaseName) {
        return DatabaseNames.toFileName(databaseName);
    }

    static LocalBlastCommand create(String advancedOptions, BlastDatabase db, List<ExtendedSearchOption> searchOptions, SearchOptionSource searchOptionSource, BlastProgram program, boolean writingToGeneiousDir) throws DatabaseServiceException {
        // The extended command is used whenever output goes to the Geneious directory, even when
        // LocalBlast.isBlastPlus() is false.
        if(writingToGeneiousDir || LocalBlast.isBlastPlus()) {
            return new ExtendedLocalBlast(advancedOptions, searchOptions, searchOptionSource, program, db);
        }
        else {
            return new LegacyLocalBlast(advancedOptions, searchOptions, searchOptionSource, program, db);
        }
    }

    abstract SetMultimap<String, String> readOptions() throws DatabaseServiceException;

    static String getDatabaseBaseName(BlastDatabase db) {
        String databaseName = db.databaseName;
        int indexOfExtra = databaseName.indexOf(DUPLICATE_DB_NAME_PATTERN);
        if (indexOfExtra != -1) {
            databaseName = databaseName.substring(0, indexOfExtra);
        }
        return databaseName;
    }

    /**
     * The source supplies per-search values keyed by ExtendedSearchOption code, plus the hit limit
     * that also raises MAX_TARGET_SEQS.
     */
    interface SearchOptionSource {
        Object getOptionValue(String option);

        int getMaxHits();
    }
}
