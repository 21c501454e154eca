/*
 * Guava iterator that yields one contig per document by asking the selection for it, advancing the
 * iterable's shared cursor and signalling end of data when the cursor reaches the list size.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.google.common.collect.AbstractIterator;

class ContigIterator extends AbstractIterator<DocumentNameProvider> {

    final ContigIterable iterable;

    ContigIterator(ContigIterable itable) {
        this.iterable = itable;
    }

    protected DocumentNameProvider nextContig() {

        if(iterable.index == iterable.documents.size()) {
            return endOfData();
        } else {
            try {
                return iterable.selection.contigForDocument((DocumentExportItem) iterable.documents.get(iterable.index++));
            } catch (DocumentOperationException e) {
                // Checked contig-building failures are rethrown unchecked because computeNext
                // cannot declare them.
                throw new RuntimeException(e);
            }
        }
    }
    @Override
    protected DocumentNameProvider computeNext() {
        return nextContig();
    }
}
