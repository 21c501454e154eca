/*
 * Presents an alignment document as a list whose elements are jebl sequences, converted from the
 * document's rows when they are read, so its size always follows the document's current sequence
 * count.
 */
package com.nordedex.plugins.fileimportexport.Nexus;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.AbstractList;

import jebl.evolution.sequences.Sequence;

public class AlignmentSequenceList extends AbstractList {
    private SequenceAlignmentDocument document;
    AlignmentSequenceList(SequenceAlignmentDocument alignment){
        this.document = alignment;
    }

    public Sequence getJeblSequence(int i) {
        return SequenceUtilities.asJeblSequence(document.getReferencedDocument(i), document.getSequence(i));
    }

    public int size() {
        return document.getNumberOfSequences();
    }

    /**
     * Nothing is cached here, so each read calls the conversion again.
     */
    public Object get(int i) {
        return getJeblSequence(i);
    }

}
