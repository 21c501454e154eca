/*
 * Holds the options for describing a new BLAST database: display name, description, and nucleotide
 * and protein checkboxes. verifyOptionsAreValid passes these values to
 * BlastDatabase.checkDatabaseDetails with null in the second slot. getNewDatabaseForOptions builds
 * a BlastDatabase from the same values plus an id supplied by the caller.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;

class NcbiAddDatabaseOptions extends Options {
    private StringOption niceNameOption;
    private StringOption descriptionOption;
    private BooleanOption isNucleotide;
    private BooleanOption isProtein;
    public NcbiAddDatabaseOptions() {
        super(NcbiAddDatabaseOptions.class);
        niceNameOption = addStringOption("niceName", "Display Name:", "");
        descriptionOption = addStringOption("description", "Description:", "");
        isNucleotide = addBooleanOption("isNucleotide", "Nucleotide", false);
        isProtein = addBooleanOption("isProtein", "Protein", false);
    }

    @Override
    public String verifyOptionsAreValid() {
        // Returns whatever checkDatabaseDetails returns. No id is known during validation, so null
        // is passed for it.
        return BlastDatabase.checkDatabaseDetails(niceNameOption.getValue(), null, descriptionOption.getValue(), isProtein.getValue(), isNucleotide.getValue());
    }

    BlastDatabase getNewDatabaseForOptions(String id) {
        // The argument order differs from checkDatabaseDetails: this constructor takes the id
        // second, protein before nucleotide, and the description last.
        return new BlastDatabase(niceNameOption.getValue(), id, isProtein.getValue(), isNucleotide.getValue(), descriptionOption.getValue());
    }
}
