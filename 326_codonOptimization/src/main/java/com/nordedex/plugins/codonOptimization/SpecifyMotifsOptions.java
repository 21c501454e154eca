/*
 * Holds one user-entered forbidden motif and a flag for whether its reverse complement is
 * forbidden too. validate checks the motif and returns a message or null. getMotifs runs that
 * check, optionally reverse-complements the motif, and turns it into a list of uppercase
 * sequences. The no-argument constructor builds the input row, and the Element constructor
 * restores saved option values.
 */
package com.nordedex.plugins.codonOptimization;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.AminoAcidDocumentUtilities;

import java.util.List;
import java.util.stream.Collectors;

import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;

import org.jdom.Element;

/**
 * Options for specifying motifs
 */
public class SpecifyMotifsOptions extends Options {

    /**
     * Package-visible, unlike the minimum, so code in this package can read the length limit.
     */
    final static int maxMotifLength = 20;
    private final static int minMotifLength = 2;

    private final String sequenceOption = "sequenceOption";
    private final String alsoRcOption = "alsoRcOption";

    /**
     * Restores previously serialized option values from XML.
     */
    SpecifyMotifsOptions(Element e) throws XMLSerializationException {
        super(e);
    }

    SpecifyMotifsOptions() {
        beginAlignHorizontally();
        // The empty fixed-width label indents the motif row.
        addLabel("").setPreferredWidth(44);
        addStringOption(sequenceOption, "", "", "Enter motif to exclude from result");
        BooleanOption rcBox = addBooleanOption(alsoRcOption, "Also forbid R.C.", true);
        rcBox.setDescription("Select to exclude the motif from both forward and reverse strands");
        endAlignHorizontally();
    }

    /**
     * Checks run in this order: length, then residue validity, then the size of the ambiguity
     * expansion. The first failure's message is returned, and null means the motif is acceptable.
     */
    String validate() {
        String motif = getSequence();

        if (motif.length() > maxMotifLength) {
            return "Sequences must be " + maxMotifLength + " bases or less.";
        }

        if (motif.length() < minMotifLength) {
            return "Sequences must be at least " + minMotifLength + " bases.";
        }

        String invalidCharacters = SequenceUtilities.containsInvalidResidues(motif, SequenceDocument.Alphabet.NUCLEOTIDE, false, false);
        if (invalidCharacters != null) {
            return invalidCharacters;
        }

        // Product of the canonical-state counts per character; for example, "ACN" gives 1*1*4 = 4,
        // and seven N's give 4^7 = 16384, which is rejected.
        int nCombinations = 1;
        for (int i = 0; i < motif.length(); i++) {
            NucleotideState state = Nucleotides.getState(motif.charAt(i));
            if (state == null) {
                throw new IllegalStateException("Unknown nucleotide character: " + motif.charAt(i));
            }
            nCombinations *= state.getCanonicalStates().size();
        }

        if(nCombinations >= 10_000) {
            return "Sequence contains too many ambiguous characters, try specifying multiple sequences without ambiguities instead.";
        }

        return null;
    }

    String getSequence() {
        // The value is trimmed, so surrounding whitespace doesn't count toward the length limits.
        return getValueAsString(sequenceOption).trim();
    }

    void setSequence(String seq) {
        setValue(sequenceOption, seq);
    }

    /**
     * Returns the motif(s) described by these options.
     *
     * @param reverseComplement true iff we need to return the reverse complement of the underlying sequence
     * @return list with the forbidden motif(s)
     * @throws DocumentOperationException if the user made a mistake in the option settings.
     */
    List<SequenceCharSequence> getMotifs(boolean reverseComplement) throws DocumentOperationException {
        // Validation runs on the forward motif before any reverse complement. Its failure is
        // thrown only after the RC precondition, so an unchecked RC box raises
        // IllegalArgumentException even when the motif is invalid.
        String failureLevel = validate();

        String motif = getSequence();
        if (reverseComplement) {
            if (!isAlsoRc()) {
                throw new IllegalArgumentException("'also forbid RC' must be checked to get the reverse-complement");
            }
            motif = SequenceUtilities.reverseComplement(motif).toString();
        }

        if (failureLevel != null) {
            throw new DocumentOperationException(failureLevel);
        }
        // splitSequence turns the motif into separate sequences, and each one is uppercased before
        // it is wrapped.
        return AminoAcidDocumentUtilities.splitSequence(motif, false)
                .stream().map(seq -> SequenceCharSequence.valueOf(seq.toUpperCase())).collect(Collectors.toList());
    }

    /**
     * The cast relies on the option having been registered as a BooleanOption in the constructor.
     */
    boolean isAlsoRc() {
         return ((BooleanOption)getOption(alsoRcOption)).getValue();
    }

}
