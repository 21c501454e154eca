/*
 * Maps the option hooks of LocalBlastArguments to BLAST+ command-line flags, where each program
 * runs as its own binary named after it. Algorithm labels become a -task value, low-complexity
 * filtering picks -dust or -seg by sequence type, and template type is written as a code. Default
 * options name the database, output format and query file. loadDatabaseOptions supplies a fixed
 * set of flag values in a multimap.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.plugins.ncbi.blast.BlastExtendedOptionsManager;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.LocalDatabaseManager;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.SequenceType;

public class BlastPlusOptions extends LocalBlastArguments {

    BlastPlusOptions(String databaseName, List<ExtendedSearchOption> extendedSearchOptions,
                     OptionSource source, BlastProgram program, BlastDatabase blastDb) throws DatabaseServiceException {
        super(databaseName, extendedSearchOptions, source, program, blastDb);
    }

    @Override
    protected String getMatrixOption() {
        return "-matrix";
    }

    @Override
    protected String getExpectOption() {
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
    protected String getMatchScoreOption() {
        return "-reward";
    }

    @Override
    protected String getMismatchScoreOption() {
        return "-penalty";
    }

    @Override
    protected void putAlgorithm(Map<String, String> options, String blastAlgorithm, BlastProgram program) {
        String algorithmName;
        // Labels are compared as exact HTML strings; any other label, null included, falls to the
        // default branch.
        if ("<html>High similarity (<b>Megablast</b>, <i>very fast, only finds similar sequences</i>)</html>".equals(blastAlgorithm)) {
            algorithmName = "megablast";
        } else if ("<html>Some dissimilarity (<b>Discontiguous Megablast</b>, <i>very sensitive, intended for cross-species comparison</i>)</html>".equals(blastAlgorithm)) {
            algorithmName = "dc-megablast";
        } else {
            // The task becomes whatever programName holds for the chosen program.
            algorithmName = program.programName; // "default" choice
        }
        options.put("-task", algorithmName);
    }

    @Override
    protected String getTemplateLengthOption() {
        return "-template_length";
    }

    @Override
    protected void putTemplateType(Map<String, String> options, String templateType) {
        // A name with no BLAST+ code gives null, and then no -template_type flag is added.
        String templateTypeCode = BlastExtendedOptionsManager.TemplateType.getBlastPlusCodeForName(templateType);
        if (templateTypeCode != null) {
            options.put("-template_type", templateTypeCode);
        }
    }

    @Override
    protected String getMaxTargetSeqsOption() {
        return "-max_target_seqs";
    }

    @Override
    protected String getCpuOption() {
        return "-num_threads";
    }

    @Override
    protected void putLowComplexity(Map<String, String> args, boolean filterLowComplexity, BlastProgram program, boolean ifAbsent) {
        // Nucleotide programs filter with -dust, all others with -seg. Example: args already holds
        // -dust=yes, ifAbsent is true and filtering is off, so yes is kept.
        String filterOption = program.summarySequenceType == SequenceType.NUCLEOTIDE ? "-dust" : "-seg";
        if(ifAbsent && args.containsKey(filterOption)) {
            return;
        }
        args.put(filterOption, filterLowComplexity ? "yes" : "no");
    }

    @Override
    protected String getTemplateTypeOption() {
        // The same flag carries the fixed value 1750000000000 in loadDatabaseOptions.
        return "-searchsp";
    }

    @Override
    protected String getBinaryName(BlastProgram program) {
        return program.programName;
    }

    @Override
    protected HashMap<String, String> getDefaultOptions() {
        // The initializer reads databaseName, program and tempQueryFile from the enclosing
        // instance at call time, so those must be set before this runs. A new map is built on each
        // call.
        return new HashMap<String, String>() {{
            put("-db", LocalDatabaseManager.getDatabaseRelativePath(getDatabasePath(databaseName), program.databaseSequenceType));
            put("-outfmt", "5");
            put("-query", tempQueryFile.getAbsolutePath());
        }};
    }

    @Override
    SetMultimap<String, String> loadDatabaseOptions() throws DatabaseServiceException {
        // A HashMultimap stores a repeated key-value pair once but allows several values per key.
        // -dust and -soft_masking are written literally because no hook exists for them.
        SetMultimap<String, String> settings = HashMultimap.create();

        settings.put(getMatchScoreOption(), "1");
        settings.put(getMismatchScoreOption(), "-5");
        settings.put(getGapOpenOption(), "3");
        settings.put(getGapExtendOption(), "3");
        settings.put("-dust", "yes");
        settings.put("-soft_masking", "true");
        settings.put(getExpectOption(), "700");
        settings.put(getTemplateTypeOption(), "1750000000000");
        settings.put(getWordSizeOption(), "11");

        return settings;
    }

    @Override
    protected boolean usesTemplate(BlastProgram program) {
        // Every program uses a template here.
        return true;
    }

}
