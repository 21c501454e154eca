/*
 * Supplies blastall-style command-line flags for a query. The base class BlastQueryOptions asks
 * these overrides for flag names, fixed arguments and default values, and this class answers with
 * short single-letter switches. The flag-name getters are also used inside loadOptions, so
 * changing one changes both the emitted argument and the default stored under it. getFixedOptions
 * reads the databaseName, program and queryFile fields held by the base class, so it depends on
 * those being set when it is called.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.BlastDatabaseFiles;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements BlastQueryOptions to provide command-line arguments that
 * relate to the legacy Blast query options.
 */
class BlastLegacyOptions extends BlastQueryOptions {

    BlastLegacyOptions(String db, List<ExtendedSearchOption> queryOptions, OptionSource optionSource,
                       BlastProgram program, BlastDatabase blastDatabase) throws DatabaseServiceException {
        super(db, queryOptions, optionSource, program, blastDatabase);
    }

    @Override
    protected String getMatrixOption() {
        return "-M";
    }

    @Override
    protected String getExpectOption() {
        return "-e";
    }

    @Override
    protected String getGapOpenOption() {
        return "-G";
    }

    @Override
    protected String getGapExtendOption() {
        return "-E";
    }

    @Override
    protected String getWordSizeOption() {
        return "-W";
    }

    @Override
    protected String getNucleotideMatchOption() {
        return "-r";
    }

    @Override
    protected String getNucleotideMismatchOption() {
        return "-q";
    }

    @Override
    protected void applyAlgorithm(Map<String, String> options, String algorithm, BlastProgram program) {
        // Only the two Megablast choices, matched by their exact HTML label text, add -n T; any
        // other label leaves the map untouched. The label must match character for character, and
        // a null algorithm throws here because equals is called on it.
        if(algorithm.equals("<html>High similarity (<b>Megablast</b>, <i>very fast, only finds similar sequences</i>)</html>")
                || algorithm.equals("<html>Some dissimilarity (<b>Discontiguous Megablast</b>, <i>very sensitive, intended for cross-species comparison</i>)</html>")) {
            options.put("-n", "T");
        }
    }

    @Override
    protected String getTemplateLengthOption() {
        return "-t";
    }

    @Override
    protected void applyTemplateType(Map<String, String> options, String templateTypeName) {
        // No template type option is passed to blastall
    }

    @Override
    protected String getMaxTargetSeqsOption() {
        return "-b";
    }

    @Override
    protected String getCpuOption() {
        return "-a";
    }

    @Override
    protected String getSequenceTypeOption() {
        return "-Y";
    }

    @Override
    protected HashMap<String, String> getFixedOptions() {
        // Builds a new map on every call through an instance initializer of an anonymous HashMap
        // subclass. That initializer reads the enclosing object's databaseName, program and
        // queryFile at that moment, and the database path goes through resolvePath and then
        // BlastDatabaseFiles for the program's database sequence type.
        return new HashMap<String, String>() {
            {
                put("-d", BlastDatabaseFiles.getDatabasePath(resolvePath(databaseName), program.databaseSequenceType));
                put("-m", "7");
                put("-p", program.programName);
                put("-i", queryFile.getAbsolutePath());
            }
        };
    }

    @Override
    protected String getExecutableName(BlastProgram program) {
        // The same executable serves every program; the program is chosen instead by the -p fixed
        // option.
        return "blastall";
    }

    @Override
    protected void applyLowComplexity(Map<String, String> options, boolean filteringEnabled, BlastProgram program, boolean keepExisting) {
        // With keepExisting true, an -F value already in the map wins; otherwise it is
        // overwritten. For example, filteringEnabled true on a map holding -F F gives -F T only
        // when keepExisting is false.
        if(!keepExisting || !options.containsKey("-F")) {
            options.put("-F", filteringEnabled ? "T" : "F");
        }
    }

    @Override
    SetMultimap<String, String> loadOptions() throws DatabaseServiceException {
        SetMultimap<String, String> map = HashMultimap.create();
        // Defaults are written as one flag-value string, with no space between flag and value, and
        // handed to parseAdvancedOptions; the concatenation gives "-r1 -q-5 -G3 -E3 -FmD -e700
        // -Y1.75e12 -W11". Each parsed entry is then copied into the multimap.
        String options = getNucleotideMatchOption() + "1 " + getNucleotideMismatchOption() + "-5 " + getGapOpenOption() + "3 "
                + getGapExtendOption() + "3 -FmD " + getExpectOption() + "700 " + getSequenceTypeOption() + "1.75e12 " + getWordSizeOption() + "11";
        for(Map.Entry<String, String> optionAndValue : parseAdvancedOptions(options).entrySet()) {
            map.put(optionAndValue.getKey(), optionAndValue.getValue());
        }
        return map;
    }

    @Override
    protected boolean supportsTemplate(BlastProgram program) {
        // Template options are turned off for BLASTN only; every other program reports support.
        return program != BlastProgram.BLASTN;
    }
}
