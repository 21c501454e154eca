/*
 * A list whose element 0 is a single held sequence, followed by an on-disk list: get(i) for i > 0
 * returns rest.get(i - 1), and size is one more than rest's size. setFirst replaces only the head.
 * Because AbstractList is used without add or set, structural changes throw
 * UnsupportedOperationException.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;

import java.util.AbstractList;

public class PrependedSequenceList  extends AbstractList<SequenceDocument> {

    private SequenceDocument first;
    private final SequenceListOnDisk<SequenceDocument> rest;

    public PrependedSequenceList(SequenceDocument first, SequenceListOnDisk<SequenceDocument> rest) {
        this.first = first;
        this.rest = rest;
    }

    @Override
    public SequenceDocument get(int index) {
        if(index == 0) {
            return first;
        }
        return rest.get(index-1);
    }

    @Override
    public int size() {
        return 1 + rest.size();
    }

    public void setFirst(SequenceDocument first) {
        this.first = first;
    }
}
