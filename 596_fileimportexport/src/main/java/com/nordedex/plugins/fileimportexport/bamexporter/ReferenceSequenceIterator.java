/*
 * Guava AbstractIterator that resolves one document per step. computeNext reads the iterable's
 * shared index and signals endOfData once the index reaches the list size; otherwise it turns the
 * next document into its reference through ReferenceSelection.getSequence.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.google.common.collect.AbstractIterator;

class ReferenceSequenceIterator extends AbstractIterator<SequenceDocument> {
    final ReferenceSequenceIterable iterable;

    ReferenceSequenceIterator(ReferenceSequenceIterable iterable)
    {
        super();
        this.iterable = iterable;
    }

    protected SequenceDocument nextSequence() {
        if(this.iterable.index == this.iterable.documents.size()){
            return endOfData();
        }

        try {
            // The post-increment moves the shared index past the document even if getSequence then
            // throws. The checked DocumentOperationException is rethrown unchecked because
            // computeNext cannot declare it.
            return this.iterable.selection.getSequence((AnnotatedPluginDocument)this.iterable.documents.get(this.iterable.index++));
        } catch (DocumentOperationException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected SequenceDocument computeNext()
    {
        return this.nextSequence();
    }
}
