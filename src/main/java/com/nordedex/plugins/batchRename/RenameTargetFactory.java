/*
 * Expands the selected documents into rename targets. When sequence renaming is on, an alignment
 * yields one target per row, and a sequence list yields one target per sequence, nucleotides first
 * and then amino acids. Every other document yields a single DocumentTarget. Targets come out in
 * the same order as the input documents.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RenameTargetFactory {
    private RenameTargetFactory(){}

    /**
     * Returns the targets of each document in input order. An empty documents array gives an empty
     * list.
     */
    public static List<RenameTarget> createRenameTargets(boolean renameSequences, AnnotatedPluginDocument[] documents, boolean renameGraphItems) throws DocumentOperationException{
        List<RenameTarget> targets = new ArrayList<RenameTarget>();
        for (AnnotatedPluginDocument document : documents) {
            targets.addAll(createTargets(renameSequences, document, renameGraphItems));
        }
        return targets;
    }

    private static List<RenameTarget> createTargets(boolean renameSequences, AnnotatedPluginDocument document, boolean renameGraphItems) throws DocumentOperationException {
        // The alignment test runs before the sequence list test, so any document that passes it
        // takes the per-row path.
        if(renameSequences && DocumentType.isAlignmentAndNotSequence(document)) {
            return createAlignmentTargets(document, renameGraphItems);
        }
        else if(renameSequences && DocumentType.isSequenceList(document)) {
            List<RenameTarget> targets = new ArrayList<RenameTarget>();
            SequenceListDocument sequenceListDocument = (SequenceListDocument)document.getDocument();
            List<? extends SequenceDocument> nucleotideSequences = sequenceListDocument.getNucleotideSequences();
            // Nucleotide indexes are counted from 0 within the nucleotide list only. This matches
            // how SequenceTarget looks the sequence up by alphabet.
            for(int i = 0; i < nucleotideSequences.size(); i++) {
                targets.add(new RenameTarget.SequenceTarget(document, SequenceDocument.Alphabet.NUCLEOTIDE, i));
            }
            List<? extends SequenceDocument> aminoSequences = sequenceListDocument.getAminoAcidSequences();
            // Amino acid indexes start again at 0, because SequenceTarget selects the protein list
            // for PROTEIN.
            for(int i = 0; i < aminoSequences.size(); i++) {
                targets.add(new RenameTarget.SequenceTarget(document, SequenceDocument.Alphabet.PROTEIN, i));
            }
            return targets;
        }
        else {
            return Collections.<RenameTarget>singletonList(new RenameTarget.DocumentTarget(document));
        }
    }

    /**
     * Row i of the alignment is paired with referenced document i. A row backed by a sequence list
     * becomes a SequenceTarget when its referenced sequence is Renamable. A row backed by any
     * other non-null document becomes a DocumentTarget that carries the alignment as its tree.
     * Every remaining row is renamed inside the alignment.
     */
    private static List<RenameTarget> createAlignmentTargets(AnnotatedPluginDocument document, boolean renameGraphItems) throws DocumentOperationException {
        SequenceAlignmentDocument alignment  = (SequenceAlignmentDocument)document.getDocument();
        List<AnnotatedPluginDocument> referencedDocuments = alignment.getReferencedDocuments();
        // This check runs before any target is built, so an alignment that cannot set names is
        // rejected as a whole.
        if(!alignment.canSetSequenceNames()) {
            throw new DocumentOperationException("The sequences in the selected alignment/tree can be renamed");
        }
        List<RenameTarget> targets = new ArrayList<RenameTarget>();
        SequenceDocument.Alphabet alphabet = null;
        for(int i = 0; i < referencedDocuments.size(); i++) {
            AnnotatedPluginDocument doc = referencedDocuments.get(i);
            if(DocumentType.isSequenceList(doc)) {
                // The alphabet is taken from the first row backed by a sequence list and then
                // reused for all later rows.
                if(alphabet == null) {
                    alphabet = SequenceUtilities.getAlphabet(alignment.getSequence(i));
                }
                SequenceAlignmentDocument.ReferencedSequence sequence = alignment.getReferencedSequence(i);
                if(sequence.getSequenceDocument(alphabet) instanceof Renamable) {
                    targets.add(new RenameTarget.SequenceTarget(doc, alphabet, sequence.getIndexInSequenceListDocument(), document));
                }
            }
            else if(doc != null) {
                targets.add(new RenameTarget.DocumentTarget(doc, document));
            }
            // No target was added for this sequence, so rename it within the alignment itself
            if(targets.size() == i) {
                targets.add(new RenameTarget.AlignmentTarget(document, i));
            }
        }
        return targets;
    }

}
