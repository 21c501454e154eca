/*
 * Maps the option hooks of LocalBlastArguments to the legacy single-binary blastall tool, which
 * uses short single-letter flags. It selects the program through -p. Both Megablast labels
 * collapse to one -n flag, and template type is not supported. loadDatabaseOptions writes its
 * fixed settings as one option string, parses it with the inherited parseAdvancedOptions, and
 * copies the resulting map into a multimap.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.LocalDatabaseManager;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class BlastallOptions extends LocalBlastArguments {

    BlastallOptions(String databaseName, List<ExtendedSearchOption> extendedSearchOptions,
                    OptionSource source, BlastProgram program, BlastDatabase blastDb) throws DatabaseServiceException {
        super(databaseName, extendedSearchOptions, source, program, blastDb);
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
    protected String getMatchScoreOption() {
        return "-r";
    }

    @Override
    protected String getMismatchScoreOption() {
        return "-q";
    }

    @Override
    protected void putAlgorithm(Map<String, String> options, String blastAlgorithm, BlastProgram program) {
        // equals is called on blastAlgorithm, so it must not be null. Both Megablast labels set
        // the same flag, and any other label adds nothing.
        if(blastAlgorithm.equals("<html>High similarity (<b>Megablast</b>, <i>very fast, only finds similar sequences</i>)</html>")
                || blastAlgorithm.equals("<html>Some dissimilarity (<b>Discontiguous Megablast</b>, <i>very sensitive, intended for cross-species comparison</i>)</html>")) {
            options.put("-n", "T");
        }
    }

    @Override
    protected String getTemplateLengthOption() {
        return "-t";
    }

    /**
     * Leaves the map untouched, so a chosen template type never reaches the blastall command line.
     */
    @Override
    protected void putTemplateType(Map<String, String> options, String templateType) {
        // only supported by Blast+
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
    protected void putLowComplexity(Map<String, String> options, boolean filterLowComplexity, BlastProgram program, boolean ifAbsent) {
        // With ifAbsent, an existing -F value is kept; otherwise it is overwritten with T or F.
        if(ifAbsent && options.containsKey("-F")) {
            return;
        }
        options.put("-F", filterLowComplexity ? "T" : "F");
    }

    @Override
    protected String getTemplateTypeOption() {
        return "-Y";
    }

    @Override
    protected HashMap<String, String> getDefaultOptions() {
        // Unlike BLAST+, one binary serves every program, so the program name goes in -p. A new
        // map is built on each call from the enclosing instance's fields.
        return new HashMap<String, String>() {{
            put("-d", LocalDatabaseManager.getDatabaseRelativePath(getDatabasePath(databaseName), program.databaseSequenceType));
            put("-m", "7");
            put("-p", program.programName);
            put("-i", tempQueryFile.getAbsolutePath());
        }};
    }

    @Override
    protected String getBinaryName(BlastProgram program) {
        return "blastall";
    }

    @Override
    SetMultimap<String, String> loadDatabaseOptions() throws DatabaseServiceException {
        SetMultimap<String, String> settings = HashMultimap.create();

        // Flag and value are joined without a space, giving "-r1 -q-5 -G3 -E3 -FmD -e700 -Y1.75e12
        // -W11" as the string passed to parseAdvancedOptions.
        String optionString = getMatchScoreOption() + "1 " +
                getMismatchScoreOption() + "-5 " +
                getGapOpenOption() + "3 " +
                getGapExtendOption() + "3 " +
                "-FmD " +
                getExpectOption() + "700 " +
                getTemplateTypeOption() + "1.75e12 " +
                getWordSizeOption() + "11";
        final Map<String, String> advancedOptionMap = parseAdvancedOptions(optionString);

        // The source is a Map, so each key gets at most one value in the multimap.
        for(Map.Entry<String, String> mapEntry : advancedOptionMap.entrySet()) {
            settings.put(mapEntry.getKey(), mapEntry.getValue());
        }

        return settings;
    }

    @Override
    protected boolean usesTemplate(BlastProgram program) {
        // Every program except BLASTN uses a template.
        return program != BlastProgram.BLASTN;
    }
}
