/*
 * Holds two free-text fields, both empty by default, for bases to add at the 5' end of the forward
 * and reverse primers. verifyOptionsAreValid rejects the input when either field contains a
 * residue the sequence utilities do not accept as nucleotide, and returns a message; null means
 * the input is accepted.
 */
package com.nordedex.plugins.primerDesign.extractpcrproduct;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import jebl.evolution.sequences.SequenceType;

class FivePrimeExtensionOptions extends Options {
    private final StringOption forward;
    private final StringOption reverse;

    FivePrimeExtensionOptions() {
        forward = addStringOption("forward", "Forward primer:", "");
        forward.setDescription("Enter bases to appear at the 5' end of the forward primer");
        reverse = addStringOption("reverse", "Reverse primer:", "");
        reverse.setDescription("Enter bases to appear at the 5' end of the reverse primer, ie the 3' end of the PCR product");
    }

    String getForward() {
        return forward.getValue();
    }

    String getReverse() {
        return reverse.getValue();
    }

    @Override
    public String verifyOptionsAreValid() {
        // Both fields are checked together, so the one message covers a bad value in either field.
        if(containsInvalidResidues(forward.getValue()) ||
                containsInvalidResidues(reverse.getValue())) {
            return "Forward and reverse primers must be valid nucleotide sequences";
        }
        return null;
    }

    private static boolean containsInvalidResidues(String sequence) {
        // The utility returns null when no invalid residue is found, so any non-null result means
        // the text is rejected.
        return SequenceUtilities.containsInvalidResidues(sequence, SequenceType.NUCLEOTIDE, false, false) != null;
    }

}
