/*
 * Options row for one DNA motif to exclude, with a flag to also forbid its reverse complement.
 * validate checks the length, the residues and how many concrete sequences the ambiguity codes
 * would expand to. getSequences runs that check, optionally reverse-complements the motif, and
 * wraps each string from q.a as an upper-case sequence. The two key fields tie the constructor,
 * the accessors and the validation to the same stored values.
 */
package com.nordedex.plugins.codonOptimization;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.q;

import java.util.List;
import java.util.stream.Collectors;

import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;

import org.jdom.Element;

public class SpecifyMotifsOptions extends Options {

    static final int MAX_MOTIF_LENGTH = 20;
    private static final int MIN_MOTIF_LENGTH = 2;
    private final String sequenceOptionKey = "sequenceOption";
    private final String alsoRcOptionKey = "alsoRcOption";

    /**
     * Restores saved values from XML; the no-argument constructor is the one that builds the
     * fields.
     */
    SpecifyMotifsOptions(Element e) throws XMLSerializationException {
        super(e);
    }

    SpecifyMotifsOptions() {
        beginAlignHorizontally();
        // An empty label with a fixed width pads the start of the row before the motif field.
        addLabel("").setPreferredWidth(44);
        addStringOption(sequenceOptionKey, "", "", "Enter motif to exclude from result");
        addBooleanOption(alsoRcOptionKey, "Also forbid R.C.", true).setDescription("Select to exclude the motif from both forward and reverse strands");
        endAlignHorizontally();
    }

    /**
     * Returns an error message, or null when the motif is usable. Length is measured after
     * trimming, so surrounding spaces don't count towards the 2 to 20 base range.
     */
    String validate() {
        String seq = getValueAsString(sequenceOptionKey).trim();
        if (seq.length() > MAX_MOTIF_LENGTH) {
            return "Sequences must be " + MAX_MOTIF_LENGTH + " bases or less.";
        }
        if (seq.length() < MIN_MOTIF_LENGTH) {
            return "Sequences must be at least " + MIN_MOTIF_LENGTH + " bases.";
        }
        String error = SequenceUtilities.containsInvalidResidues(seq, SequenceDocument.Alphabet.NUCLEOTIDE, false, false);
        if (error != null) {
            return error;
        }
        // Multiplies together the number of canonical bases each character stands for. For
        // example, "ANN" gives 1×4×4 = 16, and seven Ns give 4^7 = 16384, which reaches the 10000
        // limit. With length capped at 20, the product stays within a long.
        long possibleSequences = 1;
        for (int i = 0; i < seq.length(); i++) {
            NucleotideState state = Nucleotides.getState(seq.charAt(i));
            // Reached only if a character passed the residue check but still has no nucleotide
            // state.
            if (state == null) {
                throw new IllegalStateException("Unknown nucleotide character: " + seq.charAt(i));
            }
            possibleSequences *= state.getCanonicalStates().size();
        }
        if (possibleSequences >= 10000) {
            return "Sequence contains too many ambiguous characters, try specifying multiple sequences without ambiguities instead.";
        }
        return null;
    }

    String getSequence() {
        return getValueAsString(sequenceOptionKey);
    }

    void setSequence(String seq) {
        setValue(sequenceOptionKey, seq);
    }

    List<SequenceCharSequence> getSequences(boolean reverseStrand) throws DocumentOperationException {
        // The error is computed here but thrown only after the reverse-strand check. Asking for
        // the reverse complement with the flag off therefore fails with IllegalArgumentException
        // even when the motif is invalid.
        String error = validate();
        String seq = getValueAsString(sequenceOptionKey);
        if(reverseStrand) {
            if(!isAlsoReverseComplement()) {
                throw new IllegalArgumentException("'also forbid RC' must be checked to get the reverse-complement");
            }
            seq = SequenceUtilities.reverseComplement(seq).toString();
        }

        if (error != null) {
            throw new DocumentOperationException(error);
        }

        return q.a(seq, false).stream()
                .map(s -> SequenceCharSequence.valueOf(s.toUpperCase()))
                .collect(Collectors.toList());
    }

    boolean isAlsoReverseComplement() {
        return ((BooleanOption)getOption(alsoRcOptionKey)).getValue();
    }
}
