/*
 * Supplies Blast+ command-line arguments for a query. The base class BlastQueryOptions asks these
 * overrides for long-form flag names, the executable, fixed arguments and default values. Unlike
 * the legacy variant, the executable is the program's own name, and the algorithm choice becomes a
 * -task value. Low-complexity filtering uses -dust or -seg depending on the program's sequence
 * type. The flag-name getters double as keys in loadOptions, so renaming a flag also moves its
 * default.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.privateApi.plugin.BlastDatabase;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.plugins.ncbi.blast.BlastExtendedOptionsManager;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.BlastDatabaseFiles;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.SequenceType;

/**
 * Implements BlastQueryOptions to provide command-line arguments that
 * relate to the Blast+ query options.
 */
public class BlastPlusOptions extends BlastQueryOptions {

    BlastPlusOptions(String db, List<ExtendedSearchOption> queryOptions, OptionSource optionSource,
                     BlastProgram program, BlastDatabase blastDatabase) throws DatabaseServiceException {
        super(db, queryOptions, optionSource, program, blastDatabase);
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
    protected String getNucleotideMatchOption() {
        return "-reward";
    }

    @Override
    protected String getNucleotideMismatchOption() {
        return "-penalty";
    }

    @Override
    protected void applyAlgorithm(Map<String, String> options, String algorithm, BlastProgram program) {
        // The task defaults to the program name, so a label that matches neither Megablast choice
        // still yields a -task entry. That includes a null label, since the literals are the ones
        // calling equals. The Megablast label overrides it, leaving -task megablast.
        String task = program.programName;
        if("<html>High similarity (<b>Megablast</b>, <i>very fast, only finds similar sequences</i>)</html>".equals(algorithm)) {
            task = "megablast";
        }
        else if("<html>Some dissimilarity (<b>Discontiguous Megablast</b>, <i>very sensitive, intended for cross-species comparison</i>)</html>".equals(algorithm)) {
            task = "dc-megablast";
        }

        // -task is written on every call, replacing any earlier value.
        options.put("-task", task);
    }

    @Override
    protected String getTemplateLengthOption() {
        return "-template_length";
    }

    @Override
    protected void applyTemplateType(Map<String, String> options, String templateTypeName) {
        // When the lookup returns null, no -template_type is added and any earlier value stays in
        // the map.
        String codeForName = BlastExtendedOptionsManager.TemplateType.getBlastPlusCodeForName(templateTypeName);
        if(codeForName != null) {
            options.put("-template_type", codeForName);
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
    protected String getSequenceTypeOption() {
        return "-searchsp";
    }

    @Override
    protected void applyLowComplexity(Map<String, String> options, boolean filteringEnabled, BlastProgram program, boolean keepExisting) {
        String lowComomplexityOptionName;
        // Nucleotide programs filter with -dust and every other summary sequence type with -seg;
        // the value is yes or no rather than the legacy T or F.
        if(program.summarySequenceType == SequenceType.NUCLEOTIDE) {
            lowComomplexityOptionName = "-dust";
        }
        else {
            lowComomplexityOptionName = "-seg";
        }
        // keepExisting true keeps a value already stored under the chosen flag; false always
        // overwrites it.
        if(!keepExisting || !options.containsKey(lowComomplexityOptionName)) {
            options.put(lowComomplexityOptionName, filteringEnabled ? "yes" : "no");
        }
    }

    @Override
    protected String getExecutableName(BlastProgram program) {
        // Each program runs its own executable, named by programName.
        return program.programName;
    }

    @Override
    protected HashMap<String, String> getFixedOptions() {
        // A fresh map per call, filled by an instance initializer that reads the enclosing
        // databaseName, program and queryFile at call time. No program-selecting entry is added
        // here because the executable already selects the program.
        return new HashMap<String, String>(){
            {
                put("-db", BlastDatabaseFiles.getDatabasePath(resolvePath(databaseName), program.databaseSequenceType));
                put("-outfmt", "5");
                put("-query", queryFile.getAbsolutePath());
            }
        };
    }

    @Override
    SetMultimap<String, String> loadOptions() throws DatabaseServiceException {
        // Defaults go straight into the multimap instead of through parseAdvancedOptions. The
        // -searchsp value is the legacy 1.75e12 written out in full, and -dust and -soft_masking
        // are keyed by literal strings rather than by getters.
        SetMultimap<String, String> map = HashMultimap.create();
        map.put(getNucleotideMatchOption(), "1");
        map.put(getNucleotideMismatchOption(), "-5");
        map.put(getGapOpenOption(), "3");
        map.put(getGapExtendOption(), "3");
        map.put("-dust", "yes");
        map.put("-soft_masking", "true");
        map.put(getExpectOption(), "700");
        map.put(getSequenceTypeOption(), "1750000000000");
        map.put(getWordSizeOption(), "11");
        return map;
    }

    @Override
    protected boolean supportsTemplate(BlastProgram program) {
        // Every Blast+ program reports template support, unlike the legacy variant, which excludes
        // BLASTN.
        return true;
    }
}
