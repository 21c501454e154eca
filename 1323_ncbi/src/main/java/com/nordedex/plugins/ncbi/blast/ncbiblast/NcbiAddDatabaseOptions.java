/*
 * Holds the inputs for adding a BLAST database: a display name, a description and nucleotide and
 * protein flags. verifyOptionsAreValid checks these values with BlastDatabase.validate, passing
 * null as the user name, and createDatabase builds the database from the same values plus the
 * caller's user name.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;

class NcbiAddDatabaseOptions extends Options {
    private StringOption displayNameOption = addStringOption("niceName", "Display Name:", "");
    private StringOption descriptionOption = addStringOption("description", "Description:", "");

    private BooleanOption isNucleotideOption = addBooleanOption("isNucleotide", "Nucleotide", false);
    private BooleanOption isProteinOption = addBooleanOption("isProtein", "Protein", false);

    public NcbiAddDatabaseOptions() {
        super(NcbiAddDatabaseOptions.class);
    }

    public String verifyOptionsAreValid() {
        // Note the flag order: protein is passed before nucleotide here and in createDatabase
        // below.
        return BlastDatabase.validate(displayNameOption.getValue(), null, descriptionOption.getValue(), isProteinOption.getValue(), isNucleotideOption.getValue());
    }

    BlastDatabase createDatabase(String userName) {
        return new BlastDatabase(displayNameOption.getValue(), userName, isProteinOption.getValue(), isNucleotideOption.getValue(), descriptionOption.getValue());
    }
}
