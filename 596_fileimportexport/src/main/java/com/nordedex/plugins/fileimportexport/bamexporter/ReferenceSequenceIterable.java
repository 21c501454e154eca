/*
 * Iterable over the reference sequences of a list of alignment documents, each one resolved
 * through the ReferenceSelection. The read position lives in the index field here, so every
 * iterator it returns advances that same counter.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.Iterator;
import java.util.List;

class ReferenceSequenceIterable implements Iterable<SequenceDocument> {
    int index;
    final List documents;
    final ConsensusReference.ReferenceSelection selection;

    ReferenceSequenceIterable(ConsensusReference.ReferenceSelection selection, List documents) {
        this.selection = selection;
        this.documents = documents;
        index = 0;
    }

    @Override
    public Iterator<SequenceDocument> iterator() {
        return new ReferenceSequenceIterator(this);
    }
}
