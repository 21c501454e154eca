package com.nordedex.geneious.plugins.alignment;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * The sequences of one alphabet in the documents selected for an alignment, each with the document it came
 * from. Sequences of other alphabets are left out, and so are empty sequences, which are only counted.
 */
public final class SelectedSequences {
    private final List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
    private final List<SequenceAlignmentDocument.ReferencedSequence> referencedSequences = new ArrayList<SequenceAlignmentDocument.ReferencedSequence>();
    private final boolean aligned;
    private int emptySequenceCount = 0;

    public SelectedSequences(AnnotatedPluginDocument[] documents, SequenceDocument.Alphabet alphabet) throws DocumentOperationException {
        aligned = documents.length == 1 && DocumentType.isAlignment(documents[0]);
        for (AnnotatedPluginDocument document : documents) {
            PluginDocument pluginDocument = document.getDocumentOrThrow(DocumentOperationException.class);
            if (DocumentType.isAlignment(pluginDocument)) {
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) pluginDocument;
                List<? extends SequenceDocument> alignedSequences = alignment.getSequences();
                for (int i = 0; i < alignedSequences.size(); i++) {
                    add(alignedSequences.get(i), alphabet, alignment.getReferencedSequence(i));
                }
            } else if (DocumentType.isSequence(pluginDocument)) {
                add((SequenceDocument) pluginDocument, alphabet, new SequenceAlignmentDocument.ReferencedSequence(document));
            } else if (DocumentType.isSequenceList(pluginDocument)) {
                SequenceListDocument list = (SequenceListDocument) pluginDocument;
                List<? extends SequenceDocument> listSequences = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ?
                        list.getNucleotideSequences() : list.getAminoAcidSequences();
                for (int i = 0; i < listSequences.size(); i++) {
                    add(listSequences.get(i), alphabet, new SequenceAlignmentDocument.ReferencedSequence(document, i));
                }
            }
        }
    }

    private void add(SequenceDocument sequence, SequenceDocument.Alphabet alphabet, SequenceAlignmentDocument.ReferencedSequence source) {
        if (SequenceUtilities.getAlphabet(sequence) != alphabet) {
            return;
        }
        if (SequenceUtilities.removeGaps(sequence.getCharSequence()).length() == 0) {
            emptySequenceCount++;
            return;
        }
        sequences.add(sequence);
        referencedSequences.add(source);
    }

    /**
     * @return the number of non-empty sequences
     */
    public int getSequenceCount() {
        return sequences.size();
    }

    public int getEmptySequenceCount() {
        return emptySequenceCount;
    }

    /**
     * @return whether the sequences are the rows of a single selected alignment
     */
    public boolean isAligned() {
        return aligned;
    }

    /**
     * @return the residues of the non-empty sequences, with their gaps if they come from an alignment
     */
    public List<CharSequence> getSequences() {
        List<CharSequence> result = new ArrayList<CharSequence>(sequences.size());
        for (SequenceDocument sequence : sequences) {
            result.add(sequence.getCharSequence());
        }
        return result;
    }

    public SequenceDocument getSequenceDocument(int index) {
        return sequences.get(index);
    }

    /**
     * @return the document the sequence came from, or null if that is not known
     */
    public SequenceAlignmentDocument.ReferencedSequence getReferencedSequence(int index) {
        return referencedSequences.get(index);
    }
}
