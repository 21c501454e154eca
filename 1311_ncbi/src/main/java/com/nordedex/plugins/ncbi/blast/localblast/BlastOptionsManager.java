/*
 * Supplies the local BLAST option set and turns either a query or an options panel into
 * BlastQueryOptions. The constructor adds a CPU count text field next to the inherited options,
 * and every per-program list below selects options by code and includes that field. Both factory
 * methods wrap their value source in an OptionSource and defer to BlastQueryOptions.create, which
 * picks the BLAST+ or legacy flavour. createFromOptions takes a separate path when the advanced
 * option holds the vector trim marker.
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
import com.nordedex.plugins.ncbi.blast.BlastQueryParameters;

import java.util.Collections;
import java.util.List;

public class BlastOptionsManager extends BlastExtendedOptionsManager {
    protected static final String NUMBER_OF_CPUS_KEY = "NUMBER_OF_CPUS";

    public BlastOptionsManager() {
        // The default is "1"; applyOption in BlastQueryOptions adds a CPU flag only for values
        // above 1, so the default adds no CPU flag to the command line.
        ExtendedSearchOption numberOfCpus = new TextFieldSearchOption(NUMBER_OF_CPUS_KEY, "Number of CPUs: ", "1", Integer.class);
        numberOfCpus.setDescription("The number of CPU's (processors) to use when running your BLAST search.  It is recommended that you set this value to one less than the total number of CPU's present on your computer.");
        addOption(NUMBER_OF_CPUS_KEY, numberOfCpus);
    }

    @Override
    public BlastQueryParameters createFromQuery(final Query query, final BlastProgram program, BlastDatabase database, final int maxHits) throws DatabaseServiceException {
        BlastQueryOptions.OptionSource optionSource = new BlastQueryOptions.OptionSource() {
            @Override
            public Object getOptionValue(String key) {
                return query.getExtendedOptionValue(key);
            }

            @Override
            public int getThreadCount() {
                // The value returned here is maxHits; BlastQueryOptions stores it as getMaxHits()
                // and uses it as the lower bound for the MAX_TARGET_SEQS value.
                return maxHits;
            }
        };
        // The OTHER_ADVANCED value is cast to String; null yields no advanced flags.
        // forceBlastPlus is false here, so the installation alone decides which option flavour is
        // built.
        return BlastQueryOptions.create((String) query.getExtendedOptionValue("OTHER_ADVANCED"), database, getProgramOptions(program), optionSource, program, false);
    }

    /**
     * Marker value for OTHER_ADVANCED; parseAdvancedOptions in BlastQueryOptions returns an empty
     * map for it, so it never reaches BLAST as flags.
     */
    public static String VECTOR_TRIM = "VectorTrim";
    @Override
    public BlastQueryParameters createFromOptions(final Options options, final BlastProgram program, BlastDatabase database, final int maxHits, boolean forceBlastPlus) throws DatabaseServiceException {
        BlastQueryOptions.OptionSource optionSource = new BlastQueryOptions.OptionSource() {
            @Override
            public Object getOptionValue(String key) {
                return options.getValue(key);
            }

            @Override
            public int getThreadCount() {
                return maxHits;
            }
        };
        String otherOptions = options.getValueAsString("OTHER_ADVANCED");
        // With the marker, no extended options are read at all; refreshOptions() then replaces the
        // merged options with those from the chosen subclass's loadOptions().
        if(VECTOR_TRIM.equals(options.getValue("OTHER_ADVANCED"))) {
            BlastQueryOptions queryOptions = BlastQueryOptions.create(otherOptions, database, Collections.<ExtendedSearchOption>emptyList(), optionSource, program, forceBlastPlus);
            queryOptions.refreshOptions();
            return queryOptions;
        }
        // ALGORITHM may be absent from this Options object, in which case a null algorithm is
        // passed on to getAlgorithmOptionCodes.
        Options.Option optionsOption = options.getOption("ALGORITHM");
        String algorithm = null;
        if (optionsOption != null) {
            algorithm = optionsOption.getValueAsString();
        }
        return BlastQueryOptions.create(otherOptions, database, getProgramOptions(program, getAlgorithmOptionCodes(algorithm)), optionSource, program, forceBlastPlus);
    }

    @Override
    protected List<ExtendedSearchOption> getNucleotideSearchOptions() {
        // Only this nucleotide list carries NUCLEOTIDE_SCORING and ALGORITHM; the protein-style
        // lists built below have neither.
        return getOptionsByCode(
                "LOW_COMPLEXITY",
                "EXPECT",
                "NUCLEOTIDE_SCORING",
                "WORD_SIZE_NUCLEOTIDE",
                "GAPCOSTS_NUCLEOTIDE",
                "MAX_TARGET_SEQS",
                NUMBER_OF_CPUS_KEY,
                "OTHER_ADVANCED",
                "maxHits",
                "ALGORITHM");
    }

    @Override
    protected List<ExtendedSearchOption> getProteinSearchOptions() {
        return buildSearchOptions(true);
    }

    @Override
    protected List<ExtendedSearchOption> getNucleotideDiscontiguousOptions() {
        return buildSearchOptions(true);
    }

    @Override
    protected List<ExtendedSearchOption> getLegacyOptions() {
        return buildSearchOptions(false);
    }

    @Override
    protected List<ExtendedSearchOption> getProteinOptionsAlt() {
        return buildSearchOptions(true);
    }

    /**
     * true gives the list with gap costs and is shared by the protein, discontiguous nucleotide
     * and alternative protein lists; false drops GAPCOSTS_PROTEIN and serves only the legacy list.
     */
    private List<ExtendedSearchOption> buildSearchOptions(boolean proteinOptions) {
        if (proteinOptions) {
            return getOptionsByCode(
                    "LOW_COMPLEXITY",
                    "EXPECT",
                    "MATRIX_NAME",
                    "WORD_SIZE_PROTEIN",
                    "GAPCOSTS_PROTEIN",
                    "MAX_TARGET_SEQS",
                    NUMBER_OF_CPUS_KEY,
                    "OTHER_ADVANCED",
                    "maxHits");
        } else {
            return getOptionsByCode(
                    "LOW_COMPLEXITY",
                    "EXPECT",
                    "MATRIX_NAME",
                    "WORD_SIZE_PROTEIN",
                    NUMBER_OF_CPUS_KEY,
                    "MAX_TARGET_SEQS",
                    "OTHER_ADVANCED",
                    "maxHits"
            );
        }

    }
}
