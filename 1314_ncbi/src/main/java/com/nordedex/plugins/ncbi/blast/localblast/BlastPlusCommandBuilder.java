/*
 * Supplies BLAST+ flag names, per-flag handling and default values to the shared
 * BlastCommandBuilder, which receives the OS, loaded options, BlastOptions, program and database
 * through the constructor. Most overrides return one flag name; the apply methods write task,
 * template type and filter flags into a parameter map. getBaseArguments fills in the database
 * path, XML output format 5 and the query file path, and the executable name is the program's own
 * name.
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

import jebl.evolution.sequences.SequenceType;

public class BlastPlusCommandBuilder extends BlastCommandBuilder {

    BlastPlusCommandBuilder(String currentOs, List<ExtendedSearchOption> loadedOptions, BlastOptions options, BlastProgram search, BlastDatabase database)
            throws DatabaseServiceException {
        super(currentOs, loadedOptions, options, search, database);
    }

    @Override
    protected String getMatrixOption() {
        return "-matrix";
    }

    @Override
    protected String getEvalueOption() {
        return "-evalue";
    }

    @Override
    protected String getGapOpenOption() {
        return "-gapopen";
    }

    @Override
    protected String getGapExtendOption() {
        return "-gapextend";
    }

    @Override
    protected String getWordSizeOption() {
        return "-word_size";
    }


    @Override
    protected String getRewardOption() {
        return "-reward";
    }

    @Override
    protected String getPenaltyOption() {
        return "-penalty";
    }

    @Override
    protected void applyTaskOption(Map<String, String> params, String task, BlastProgram program) {
        String taskName;
        // The task is matched against the exact HTML label text; any other label, null included,
        // falls back to the program name, so a plain program label maps to that program's task.
        if ("<html>High similarity (<b>Megablast</b>, <i>very fast, only finds similar sequences</i>)</html>".equals(task)) {
            taskName = "megablast";
        } else if ("<html>Some dissimilarity (<b>Discontiguous Megablast</b>, <i>very sensitive, intended for cross-species comparison</i>)</html>".equals(task)) {
            taskName = "dc-megablast";
        } else {
            taskName = program.programName;
        }
        params.put("-task", taskName);
    }

    @Override
    protected String getMaxIntronLengthOption() {
        return "-max_intron_length";
    }

    @Override
    protected void applyTemplateType(Map<String, String> params, String templateType) {
        // A template name with no BLAST+ code gives null, and then no -template_type flag is
        // added.
        String code = BlastEngine.TemplateType.getBlastPlusCodeForName(templateType);
        if(code != null) {
            params.put("-template_type", code);
        }
    }

    @Override
    protected String getNumAlignmentsOption() {
        return "-num_alignments";
    }

    @Override
    protected String getNumThreadsOption() {
        return "-num_threads";
    }

    @Override
    protected void applyFilterOption(
            Map<String, String> params, boolean value, BlastProgram program, boolean isDefault) {
        // Nucleotide summary types filter with -dust, all others with -seg.
        String flagKey = (program.summarySequenceType == SequenceType.NUCLEOTIDE ? "-dust" : "-seg");

        // A default value never replaces a flag already in the map, while an explicit value always
        // overwrites it.
        if(isDefault && params.containsKey(flagKey)) {
            return;
        }

        params.put(flagKey, (value ? "yes" : "no"));
    }

    @Override
    protected String getSearchSpaceOption() {
        return "-searchsp";
    }

    @Override
    protected String getProgramName(BlastProgram search) {
        return search.programName;
    }

    @Override
    protected HashMap<String, String> getBaseArguments() {
        // An instance initializer on an anonymous HashMap subclass; it reads database, program and
        // queryFile from the base class at call time, so those must be set first.
        return new HashMap<String, String>() {{
            put("-db", DatabasePaths.getPath(resolveDatabase(database), program.databaseSequenceType));
            put("-outfmt", "5");
            put("-query", queryFile.getAbsolutePath());
        }};
    }

    @Override
    SetMultimap<String, String> getDefaultParameters() throws DatabaseServiceException {
        // Keys come from the flag getters, so defaults use the same names as the rest of the
        // builder; the search space is written as the integer 1750000000000, the same number
        // blastall writes as 1.75e12.
        SetMultimap<String, String> defaults = HashMultimap.create();
        defaults.put(getRewardOption(), "1");
        defaults.put(getPenaltyOption(), "-5");
        defaults.put(getGapOpenOption(), "3");
        defaults.put(getGapExtendOption(), "3");
        defaults.put("-dust", "yes");
        defaults.put("-soft_masking", "true");
        defaults.put(getEvalueOption(), "700");
        defaults.put(getSearchSpaceOption(), "1750000000000");
        defaults.put(getWordSizeOption(), "11");
        return defaults;
    }


}
