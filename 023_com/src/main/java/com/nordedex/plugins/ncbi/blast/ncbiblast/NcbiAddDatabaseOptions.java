/*
 * Dialog options for adding a custom NCBI BLAST database: a display name, a description and
 * nucleotide and protein flags, which are checked by verifyOptionsAreValid and turned into a
 * BlastDatabase by createDatabase.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;

class NcbiAddDatabaseOptions extends Options {

    private StringOption niceNameOption;
    private StringOption descriptionOption;
    private BooleanOption nucleotideOption;
    private BooleanOption proteinOption;

    public NcbiAddDatabaseOptions() {
        super(NcbiAddDatabaseOptions.class);
        niceNameOption = addStringOption("niceName", "Display Name:", "");
        descriptionOption = addStringOption("description", "Description:", "");
        nucleotideOption = addBooleanOption("isNucleotide", "Nucleotide", false);
        proteinOption = addBooleanOption("isProtein", "Protein", false);
    }

    @Override
    public String verifyOptionsAreValid() {
        // The database name is given as null because it is only known later, when createDatabase
        // receives it.
        return BlastDatabase.validate(niceNameOption.getValue(), null, descriptionOption.getValue(), (Boolean) proteinOption.getValue(), (Boolean) nucleotideOption.getValue());
    }

    /**
     * The name comes from the caller and the other fields from the form, with the protein flag
     * passed before the nucleotide flag.
     */
    BlastDatabase createDatabase(String name) {
        return new BlastDatabase(niceNameOption.getValue(), name, (Boolean)proteinOption.getValue(), (Boolean)nucleotideOption.getValue(), descriptionOption.getValue());
    }
}
