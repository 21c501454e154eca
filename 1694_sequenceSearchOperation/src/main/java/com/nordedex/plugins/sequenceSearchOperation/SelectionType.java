/*
 * Sorts a list of selected documents into one kind: all nucleotide sequences, all protein
 * sequences, all nucleotide alignments, all protein alignments, all contigs, a mixture, or no
 * selection. get starts from NO_SELECTION and lets the first document set the kind. Each later
 * document must match that kind; if it does not, the result becomes MIXTURE and the scan stops at
 * once.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.List;

public enum SelectionType {
    ALL_NUCLEOTIDE, ALL_PROTEIN, ALL_PROTEIN_ALIGNMENTS, ALL_NUCLEOTIDE_ALIGNMENTS, ALL_CONTIGS, MIXTURE, NO_SELECTION;

    public static SelectionType get(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        // An empty list leaves this starting value, so get returns NO_SELECTION.
        SelectionType type = NO_SELECTION;
        for(AnnotatedPluginDocument annotatedDocument: documents) {
            PluginDocument selectedDocument = annotatedDocument.getDocument();
            // Example: [nucleotide, nucleotide] yields ALL_NUCLEOTIDE, while [nucleotide, protein]
            // reaches the else branch on the second document and yields MIXTURE.
            if(selectedDocument instanceof NucleotideSequenceDocument) {
                if(type == NO_SELECTION || type == ALL_NUCLEOTIDE) {
                    type = ALL_NUCLEOTIDE;
                }
                else {
                    type = MIXTURE;
                    break;
                }
            }else if(selectedDocument instanceof AminoAcidSequenceDocument) {
                if(type == NO_SELECTION || type == ALL_PROTEIN) {
                    type = ALL_PROTEIN;
                }
                else {
                    type = MIXTURE;
                    break;
                }
            }
            else if(selectedDocument instanceof SequenceAlignmentDocument) {
                // Contigs are checked before sequence type, so a contig is never counted as a
                // nucleotide or protein alignment.
                if(((SequenceAlignmentDocument)selectedDocument).isContig()) {
                    if(type == NO_SELECTION || type == ALL_CONTIGS) {
                        type = ALL_CONTIGS;
                    }
                    else {
                        type = MIXTURE;
                        break;
                    }
                }
                else if(((SequenceAlignmentDocument)selectedDocument).getSequence(0) instanceof NucleotideSequenceDocument) {
                    if(type == NO_SELECTION || type == ALL_NUCLEOTIDE_ALIGNMENTS) {
                        type = ALL_NUCLEOTIDE_ALIGNMENTS;
                    }
                    else {
                        type = MIXTURE;
                        break;
                    }
                }
                else {
                    if(type == NO_SELECTION || type == ALL_PROTEIN_ALIGNMENTS) {
                        type = ALL_PROTEIN_ALIGNMENTS;
                    }
                    else {
                        type = MIXTURE;
                        break;
                    }
                }
            }
            else {
                // Any other document type makes the whole selection MIXTURE, even when it is the
                // first document.
                type = MIXTURE;
                break;
            }

        }
        return type;
    }
}
