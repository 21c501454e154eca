/*
 * Supplies the blastall command-line spellings for the BLAST search options shared with the
 * superclass. Each override either returns a blastall flag name or writes blastall entries into
 * the argument map it is given. buildArguments seeds the map with the database, program, query
 * file and XML output flags. getDefaultParameters parses a fixed flag string into a multimap of
 * default values. The executable is always blastall, with the BLAST program chosen through -p, and
 * BLASTN is the one program this variant refuses.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.DatabaseFiles;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parameters supported by the command line version of blastall
 *
 */
class BlastAllSearchOptions extends BlastSearchOptions {

    BlastAllSearchOptions(String optionDescription, List<ExtendedSearchOption> options, BlastSearchContext context, BlastProgram program, BlastDatabase database) throws DatabaseServiceException {
        super(optionDescription, options, context, program, database);
    }

    @Override
    protected String matrixOption() {
        return "-M";
    }

    @Override
    protected String evalueOption() {
        return "-e";
    }

    @Override
    protected String gapOpenOption() {
        return "-G";
    }

    @Override
    protected String gapExtendOption() {
        return "-E";
    }

    @Override
    protected String wordSizeOption() {
        return "-W";
    }

    @Override
    protected String rewardOption() {
        return "-r";
    }

    @Override
    protected String penaltyOption() {
        return "-q";
    }

    @Override
    protected void putTask(Map<String, String> args, String task, BlastProgram blastProgram) {
        // Only the two megablast display labels add anything, and both set -n T; any other task
        // string leaves the map unchanged. equals is called on task, so a null task throws
        // NullPointerException.
        if(task.equals("<html>High similarity (<b>Megablast</b>, <i>very fast, only finds similar sequences</i>)</html>")
                || task.equals("<html>Some dissimilarity (<b>Discontiguous Megablast</b>, <i>very sensitive, intended for cross-species comparison</i>)</html>")) {
            args.put("-n", "T");
        }
    }

    @Override
    protected String templateLengthOption() {
        return "-t";
    }

    @Override
    protected void putTemplateType(Map<String, String> args, String templateType) {
        //not supported
    }

    @Override
    protected String maxTargetSeqsOption() {
        return "-b";
    }

    @Override
    protected String numThreadsOption() {
        return "-a";
    }

    @Override
    protected void putLowComplexityFilter(Map<String, String> argsToPutIn, boolean value, BlastProgram program, boolean keepExisting) {
        // An existing -F entry survives only when keepExisting is true; otherwise it is replaced,
        // e.g. value false writes -F F.
        if(!keepExisting || !argsToPutIn.containsKey("-F")) {
            argsToPutIn.put("-F", value ? "T" : "F");
        }
    }

    @Override
    protected String searchSpaceOption() {
        return "-Y";
    }

    @Override
    protected HashMap<String, String> buildArguments() {
        // Double-brace initialisation builds an anonymous HashMap subclass whose initialiser reads
        // the inherited database, program and queryFile, so those must be set before this is
        // called.
        return new HashMap<String, String>() {{
            // The argument is resolved from the database path together with the sequence type of
            // the database the program searches.
            put("-d", DatabaseFiles.resolveDatabaseArgument(getDatabasePath(database), program.databaseSequenceType));
            put("-m", "7"); //return in xml format
            put("-p", program.programName);
            put("-i", queryFile.getAbsolutePath());
        }};
    }

    @Override
    protected String getProgramName(BlastProgram program) {
        // The name is fixed whatever program is passed; the program itself is given through -p in
        // buildArguments.
        return "blastall";
    }

    @Override
    SetMultimap<String, String> getDefaultParameters() throws DatabaseServiceException {
        SetMultimap<String, String> map = HashMultimap.create();
        // Each flag is joined to its value with no space, e.g. rewardOption()+"1" gives "-r1", and
        // pairs are separated by spaces; -FmD is written literally, as putLowComplexityFilter also
        // hard-codes -F.
        Map<String, String> parsed = parseArguments(
                rewardOption()+"1 " +
                penaltyOption()+"-5 " +
                gapOpenOption()+"3 " +
                gapExtendOption()+"3 " +
                "-FmD " +
                evalueOption()+"700 " +
                searchSpaceOption()+"1.75e12 " +
                wordSizeOption()+"11");
        // parseArguments returns a plain Map, so each key enters the multimap with exactly one
        // value.
        for(Map.Entry<String, String> entry : parsed.entrySet()) {
            map.put(entry.getKey(), entry.getValue());
        }
        return map;
    }

    @Override
    protected boolean supportsProgram(BlastProgram program) {
        // Every BlastProgram except BLASTN, null included, returns true.
        return program != BlastProgram.BLASTN;
    }

}
