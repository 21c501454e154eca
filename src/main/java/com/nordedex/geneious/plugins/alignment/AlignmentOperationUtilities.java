package com.nordedex.geneious.plugins.alignment;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.utilities.AlignmentUtilities;

import java.util.List;

/**
 * What the document operations built from an alignment method share: ids, selection signatures, names and
 * the links from the aligned sequences to their source documents. Ids and signatures come from
 * {@link AlignmentUtilities}.
 */
public final class AlignmentOperationUtilities {
    private AlignmentOperationUtilities() {
    }

    /**
     * @param alphabetSpecific whether the operation's name says its alphabet, e.g. "X Nucleotide Alignment"
     * @return e.g. "X_NUCLEOTIDE_with_sequence_type_in_name" for an alphabet-specific operation, "X_NUCLEOTIDE_" otherwise
     */
    public static String getUniqueId(String prefix, SequenceDocument.Alphabet alphabet, boolean alphabetSpecific) {
        return AlignmentUtilities.getUniqueId(prefix, alphabet, alphabetSpecific);
    }

    /**
     * @return the selections of at least minimumSequences sequences of the alphabet that the operation accepts
     */
    public static DocumentSelectionSignature[] getSelectionSignatures(SequenceDocument.Alphabet alphabet, boolean alphabetSpecific, int minimumSequences) {
        return AlignmentUtilities.getSelectionSignatures(alphabet, alphabetSpecific, minimumSequences);
    }

    /**
     * Drops (sets to null) the source references of aligned sequences whose residues no longer match their source,
     * which can happen when realigning an alignment whose source sequences were edited since.
     *
     * @param referencedSequences the source of each new sequence, in the same order; entries may be null
     * @param aligned             whether the sequences came from an existing alignment
     */
    public static void adjustReferencedSequences(List<SequenceAlignmentDocument.ReferencedSequence> referencedSequences,
                                                 SequenceDocument[] newSequences, boolean aligned) throws DocumentOperationException {
        if (aligned) {
            AlignmentUtilities.removeNonMatchingReferencedSequences(referencedSequences, newSequences);
        }
    }

    /**
     * @param refine whether an existing alignment is being refined rather than realigned from scratch
     * @return the name of the new alignment: after the alignment or document it was made from if there is one
     * (e.g. "X (refined)", "X (realigned)", "X alignment"), otherwise "Alignment of n documents"
     */
    public static String getAlignmentName(boolean refine, AnnotatedPluginDocument[] documents) {
        if (documents.length == 1) {
            String name = documents[0].getName();
            if (DocumentType.isAlignment(documents[0])) {
                return name + (refine ? " (refined)" : " (realigned)");
            }
            return name + " alignment";
        }
        return "Alignment of " + documents.length + " documents";
    }
}
