/*
 * Supplies legacy blastall flag names, per-flag handling and default values to the shared
 * BlastCommandBuilder. Flags are short letters, the executable is always "blastall", and the BLAST
 * program travels as -p in the base arguments next to database path, XML output and query file.
 * Defaults are written as one flag string and parsed by the inherited parseArguments instead of
 * being entered one by one.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastEngine;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.DatabasePaths;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class BlastallCommandBuilder extends BlastCommandBuilder {

    BlastallCommandBuilder(String currentOs, List<ExtendedSearchOption> loadedOptions, BlastOptions options, BlastProgram search, BlastDatabase database)
            throws DatabaseServiceException {
        super(currentOs, loadedOptions, options, search, database);
    }

    @Override
    protected String getMatrixOption() {
        return "-M";
    }

    @Override
    protected String getEvalueOption() {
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
    protected String getRewardOption() {
        return "-r";
    }

    @Override
    protected String getPenaltyOption() {
        return "-q";
    }

    @Override
    protected void applyTaskOption(Map<String, String> params, String task, BlastProgram program) {
        // Either Megablast label turns on -n T; any other label adds nothing, since -p already
        // picks the program.
        if (task.equals("<html>High similarity (<b>Megablast</b>, <i>very fast, only finds similar sequences</i>)</html>")
                || task.equals("<html>Some dissimilarity (<b>Discontiguous Megablast</b>, <i>very sensitive, intended for cross-species comparison</i>)</html>")) {
            params.put("-n", "T");
        }
    }

    @Override
    protected String getMaxIntronLengthOption() {
        return "-t";
    }

    @Override
    protected void applyTemplateType(Map<String, String> params, String templateType) {
        // A template name with no blastall code gives null and adds no -N flag.
        String code = BlastEngine.TemplateType.getBlastallCodeForName(templateType);
        if(code != null) {
            params.put("-N", code);
        }
    }

    @Override
    protected String getNumAlignmentsOption() {
        return "-b";
    }

    @Override
    protected String getNumThreadsOption() {
        return "-a";
    }

    @Override
    protected void applyFilterOption(
            Map<String, String> params, boolean value, BlastProgram search, boolean isDefault) {
        // One -F flag for every program, unlike the split by sequence type in BLAST+; a default
        // never replaces an -F already present.
        if(isDefault && params.containsKey("-F")) {
            return;
        }
        // T or F, the blastall form of a boolean flag.
        params.put("-F", (value ? "T" : "F"));
    }

    @Override
    protected String getSearchSpaceOption() {
        return "-Y";
    }

    @Override
    protected HashMap<String, String> getBaseArguments() {
        // Same initializer pattern as BLAST+; database, program and queryFile must be set before
        // this is called.
        return new HashMap<String, String>() {{
            put("-d", DatabasePaths.getPath(resolveDatabase(database), program.databaseSequenceType));
            put("-m", "7"); // tells BLAST to output results in XML format
            // The program name goes here because the executable name is fixed as blastall.
            put("-p", program.programName);
            put("-i", queryFile.getAbsolutePath());
        }};
    }


    @Override
    protected String getProgramName(BlastProgram search) {
        return "blastall";
    }

    @Override
    SetMultimap<String,String> getDefaultParameters() throws DatabaseServiceException {
        SetMultimap<String, String> defaults = HashMultimap.create();


        // Flag and value are joined with no space, giving "-r1 -q-5 -G3 -E3 -FmD -e700 -Y1.75e12
        // -W11"; parseArguments turns that string into the map used below.
        Map<String, String> defaultOptions = parseArguments(getRewardOption() + "1 " +
                getPenaltyOption() + "-5 " +
                getGapOpenOption() + "3 " +
                getGapExtendOption() + "3 -FmD " +
                getEvalueOption() + "700 " +
                getSearchSpaceOption() + "1.75e12 " +
                getWordSizeOption() + "11");

        // Copied entry by entry into a SetMultimap to match the declared return type.
        for(Map.Entry<String, String> entry: defaultOptions.entrySet()) {
            defaults.put(entry.getKey(), entry.getValue());
        }

        return defaults;
    }
    
}
