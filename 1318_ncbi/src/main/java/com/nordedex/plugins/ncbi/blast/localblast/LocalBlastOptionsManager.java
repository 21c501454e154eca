/*
 * Declares which search options each local BLAST program offers and turns either a search Query or
 * an Options panel into LocalBlastArguments. Both entry points wrap their source in an
 * OptionSource that reads values by code and reports the maximum hits, then call
 * LocalBlastArguments.create(). The constructor adds a number-of-CPUs text field to the inherited
 * options. A vector-trim marker in the advanced field switches to a path that uses no extended
 * options and reloads the options through refreshOptions().
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.TextFieldSearchOption;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.ncbi.blast.BlastExtendedOptionsManager;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastSearchOptions;

import java.util.Collections;
import java.util.List;

public class LocalBlastOptionsManager extends BlastExtendedOptionsManager {

    protected static final String CPU_COUNT_OPTION = "NUMBER_OF_CPUS";

    public LocalBlastOptionsManager() {
        // Text field with default "1" and an Integer value class; LocalBlastArguments adds a CPU
        // flag only when the value exceeds 1.
        ExtendedSearchOption option = new TextFieldSearchOption(CPU_COUNT_OPTION, "Number of CPUs: ", "1", Integer.class);
        option.setDescription("The number of CPU's (processors) to use when running your " +
                "BLAST search.  It is recommended that you set this value to one less than the total number of CPU's" +
                " present on your computer.");
        putOption(CPU_COUNT_OPTION, option);
    }

    @Override
    public BlastSearchOptions createQueryOptions(final Query searchQuery, final BlastProgram blastProgram,
                            BlastDatabase selectedDatabase, final int maximumHits) throws DatabaseServiceException {
        LocalBlastArguments.OptionSource optionSource = new LocalBlastArguments.OptionSource() {
            @Override
            public Object getOptionValue(String code) {
                return searchQuery.getExtendedOptionValue(code);
            }

            @Override
            public int getMaxHits() {
                return maximumHits;
            }
        };
        // Passes false for useBlastPlus, so whether the BLAST+ or blastall form is used here
        // depends only on the install setting.
        return LocalBlastArguments.create(
                (String) searchQuery.getExtendedOptionValue("OTHER_ADVANCED"), selectedDatabase, getOptionsForProgram(
                blastProgram, new String[0]), optionSource, blastProgram, false);
    }

    public static String VECTOR_TRIM_MARKER = "VectorTrim";

    @Override
    public BlastSearchOptions createOptions(final Options searchOptions, final BlastProgram blastProgram,
                                            BlastDatabase selectedDatabase, final int maximumHits, boolean useBlastPlus) throws DatabaseServiceException {
        LocalBlastArguments.OptionSource optionSource = new LocalBlastArguments.OptionSource() {
            @Override
            public Object getOptionValue(String code) {
                return searchOptions.getValue(code);
            }

            @Override
            public int getMaxHits() {
                return maximumHits;
            }
        };
        String otherOptions = searchOptions.getValueAsString("OTHER_ADVANCED");

        // With the marker, parseAdvancedOptions() yields no flags and the empty list adds no
        // extended options, so after refreshOptions() the option map is whatever
        // loadDatabaseOptions() supplies.
        if(VECTOR_TRIM_MARKER.equals(searchOptions.getValue("OTHER_ADVANCED"))) {
            LocalBlastArguments arguments = LocalBlastArguments.create(otherOptions, selectedDatabase, Collections.<ExtendedSearchOption>emptyList(), optionSource, blastProgram, useBlastPlus);
            arguments.refreshOptions();
            return arguments;
        } else {
            // When no ALGORITHM option exists, null is passed on to parseDatabaseNames().
            String algorithm = null;
            Options.Option algorithmOption = searchOptions.getOption("ALGORITHM");
            if (algorithmOption != null) {
                algorithm = algorithmOption.getValueAsString();
            }
            return LocalBlastArguments.create(otherOptions, selectedDatabase, getOptionsForProgram(blastProgram, parseDatabaseNames(algorithm)), optionSource, blastProgram, useBlastPlus);
        }
    }

    @Override
    protected List<ExtendedSearchOption> getBlastnOptions() {
        // Only blastn gets nucleotide scoring and the ALGORITHM choice; the protein-based programs
        // get MATRIX_NAME instead.
        return getOptionsByCode("LOW_COMPLEXITY", "EXPECT", "NUCLEOTIDE_SCORING",
                "WORD_SIZE_NUCLEOTIDE", "GAPCOSTS_NUCLEOTIDE", "MAX_TARGET_SEQS", CPU_COUNT_OPTION, "OTHER_ADVANCED", "maxHits", "ALGORITHM");
    }

    @Override
    protected List<ExtendedSearchOption> getBlastpOptions() {
        return buildOptionList(true);
    }

    @Override
    protected List<ExtendedSearchOption> getTblastnOptions() {
        return buildOptionList(true);
    }

    @Override
    protected List<ExtendedSearchOption> getTblastxOptions() {
        return buildOptionList(false);
    }

    @Override
    protected List<ExtendedSearchOption> getBlastxOptions() {
        return buildOptionList(true);
    }

    /**
     * tblastx passes false and so gets no GAPCOSTS_PROTEIN option, while blastp, tblastn and
     * blastx pass true.
     */
    private List<ExtendedSearchOption> buildOptionList(boolean includeGapCosts) {
        if(includeGapCosts) {
            return getOptionsByCode("LOW_COMPLEXITY", "EXPECT", "MATRIX_NAME",
                "WORD_SIZE_PROTEIN", "GAPCOSTS_PROTEIN", "MAX_TARGET_SEQS", CPU_COUNT_OPTION, "OTHER_ADVANCED", "maxHits");
        } else {
            return getOptionsByCode("LOW_COMPLEXITY", "EXPECT", "MATRIX_NAME",
                "WORD_SIZE_PROTEIN", CPU_COUNT_OPTION, "MAX_TARGET_SEQS", "OTHER_ADVANCED", "maxHits");
        }
    }
}
