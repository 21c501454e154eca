/*
 * Iterable over the contigs of a ConsensusSelection's documents; the cursor lives here rather than
 * in the iterator, so every iterator from one instance shares and advances it.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import java.util.Iterator;
import java.util.List;

class ContigIterable implements Iterable<DocumentNameProvider> {
    final ConsensusReference.ConsensusSelection selection;
    final List documents;
    int index;

    ContigIterable(ConsensusReference.ConsensusSelection selection, List docs) {
        this.selection = selection;
        this.documents = docs;
        index = 0;
    }

    @Override
    public Iterator<DocumentNameProvider> iterator() {
        return new ContigIterator(this);
    }
}
