/*
 * Supplies the BLAST+ command-line spellings for the shared BLAST search options, where each BLAST
 * program is its own executable named by programName. The put methods write BLAST+ entries into a
 * given argument map. buildArguments seeds the database, query file and XML output format.
 * getDefaultParameters fills a multimap directly with the same reward, penalty, gap, e-value,
 * search space and word size values as the blastall variant. Unlike that variant, every program is
 * supported and -task is always written.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.plugins.ncbi.blast.BlastExtendedOptionsManager;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.DatabaseFiles;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.SequenceType;

public class BlastPlusSearchOptions extends BlastSearchOptions {

    BlastPlusSearchOptions(String optionDescription, List<ExtendedSearchOption> options, BlastSearchContext context, BlastProgram program, BlastDatabase database) throws DatabaseServiceException {
        super(optionDescription, options, context, program, database);
    }

    @Override
    protected String matrixOption() {
        return "-matrix";
    }

    @Override
    protected String evalueOption() {
        return "-evalue";
    }

    @Override
    protected String gapOpenOption() {
        return "-gapopen";
    }

    @Override
    protected String gapExtendOption() {
        return "-gapextend";
    }

    @Override
    protected String wordSizeOption() {
        return "-word_size";
    }

    @Override
    protected String rewardOption() {
        return "-reward";
    }

    @Override
    protected String penaltyOption() {
        return "-penalty";
    }

    @Override
    protected void putTask(Map<String, String> args, String task, BlastProgram blastProgram) {
        String taskToUse;
        // The labels are compared by calling equals on the constants, so a null task falls through
        // to the program name; every path writes -task, using programName for any label other than
        // the two megablast ones.
        if("<html>High similarity (<b>Megablast</b>, <i>very fast, only finds similar sequences</i>)</html>".equals(task)) {
            taskToUse = "megablast";
        }
        else if("<html>Some dissimilarity (<b>Discontiguous Megablast</b>, <i>very sensitive, intended for cross-species comparison</i>)</html>".equals(task)) {
            taskToUse = "dc-megablast";
        }
        else {
            taskToUse = blastProgram.programName;
        }
        args.put("-task", taskToUse);
    }

    @Override
    protected String templateLengthOption() {
        return "-template_length";
    }

    @Override
    protected void putTemplateType(Map<String, String> args, String templateType) {
        // A template type with no BLAST+ code yields null and leaves the map without a
        // -template_type entry.
        String code = BlastExtendedOptionsManager.TemplateType.getBlastPlusCodeForName(templateType);
        if(code != null) {
            args.put("-template_type", code);
        }
    }

    @Override
    protected String maxTargetSeqsOption() {
        return "-max_target_seqs";
    }

    @Override
    protected String numThreadsOption() {
        return "-num_threads";
    }

    @Override
    protected void putLowComplexityFilter(Map<String, String> argsToPutIn, boolean value, BlastProgram program, boolean keepExisting) {
        // NUCLEOTIDE as the summary sequence type selects -dust and any other type selects -seg;
        // keepExisting true leaves an existing entry for that flag untouched.
        String filterName = (program.summarySequenceType == SequenceType.NUCLEOTIDE ? "-dust" : "-seg");
        if(!keepExisting || !argsToPutIn.containsKey(filterName)) {
            argsToPutIn.put(filterName, value ? "yes" : "no");
        }
    }

    @Override
    protected String searchSpaceOption() {
        return "-searchsp";
    }

    @Override
    protected String getProgramName(BlastProgram program) {
        // Each program runs as its own executable named by programName, so no program flag is
        // needed in buildArguments.
        return program.programName;
    }

    @Override
    protected HashMap<String, String> buildArguments() {
        // The same double-brace map as the blastall variant, reading the inherited database,
        // program and queryFile; -outfmt 5 asks for XML output.
        return new HashMap<String, String>() {{
            put("-db", DatabaseFiles.resolveDatabaseArgument(getDatabasePath(database), program.databaseSequenceType));
            put("-outfmt", "5");
            put("-query", queryFile.getAbsolutePath());
        }};
    }

    @Override
    SetMultimap<String, String> getDefaultParameters() throws DatabaseServiceException {
        SetMultimap<String, String> map = HashMultimap.create();
        
        // Values are put one by one rather than parsed; the search space is written as the integer
        // 1750000000000, which equals 1.75e12, and -dust and -soft_masking are set where the
        // blastall variant passes -FmD.
        map.put(rewardOption(), "1");
        map.put(penaltyOption(), "-5");
        map.put(gapOpenOption(), "3");
        map.put(gapExtendOption(), "3");
        map.put("-dust", "yes");
        map.put("-soft_masking", "true");
        map.put(evalueOption(), "700");
        map.put(searchSpaceOption(), "1750000000000");
        map.put(wordSizeOption(), "11");
        return map;
    }

    @Override
    protected boolean supportsProgram(BlastProgram program) {
        // Every program is accepted, so no BlastProgram is refused by this variant.
        return true;
    }

}
