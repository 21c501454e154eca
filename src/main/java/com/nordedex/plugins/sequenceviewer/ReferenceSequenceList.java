package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;

import java.util.AbstractList;

/**
 * A list for containing a reference sequence and the sequences onDisk.  The reference sequence is the first sequence in the list.
 */
public class ReferenceSequenceList extends AbstractList {

    private SequenceDocument reference;
    /**
     * The sequences onDisk
     */
    private final SequenceListOnDisk<SequenceDocument> sequenceList;

    /**
     *
     * @param sequenceList the sequence list onDisk that follows this reference sequence.
     * @param reference the reference sequence, the first in this list
     */
    public ReferenceSequenceList(SequenceDocument reference, SequenceListOnDisk<SequenceDocument> sequenceList) {
        this.reference = reference;
        this.sequenceList = sequenceList;
    }

    public SequenceDocument getSequence(int index){
        // Index 0 is always the reference; the rest shift down by one into the on-disk list.
        if(index == 0) {
            return reference;
        }
        //noinspection RedundantCast
        return (SequenceDocument)sequenceList.get(index - 1);
    }

    @Override
    public int size() {
        // Size counts the reference slot, so it is at least 1 even when the on-disk list is empty.
        return sequenceList.size() + 1;
    }

    /**
     * Set the reference sequence.
     * @param reference the new reference sequence.
     */
    public void setReference(SequenceDocument reference) {
        this.reference = reference;
    }

    @Override
    public Object get(int index) {
        return getSequence(index);
    }
}
