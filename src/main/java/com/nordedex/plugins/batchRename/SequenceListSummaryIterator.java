/*
 * Turns a sequence of documents into a lazy stream of sequence list summaries, and records which
 * documents produced at least one summary. An alignment document yields at most one summary. A
 * sequence list document is held as pending across calls so that its nucleotide summary and then
 * its amino acid summary can each be returned in turn. Documents of other types, and any null
 * summaries, are skipped. getReturnedDocuments reflects only what iteration has reached so far, so
 * it is complete only once the iterator is exhausted.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.google.common.collect.AbstractIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import javax.annotation.Nullable;

public class SequenceListSummaryIterator extends AbstractIterator<SequenceListSummary> {
    private final Iterator<AnnotatedPluginDocument> documents;
    /**
     * A linked set keeps the order in which documents first gave a summary, and lists a sequence
     * list document once even when both of its summaries are returned.
     */
    private final LinkedHashSet<AnnotatedPluginDocument> returnedDocuments = new LinkedHashSet<AnnotatedPluginDocument>();

    public SequenceListSummaryIterator(Iterable<AnnotatedPluginDocument> documents) {
        this.documents = documents.iterator();
    }

    /**
     * A sequence list document whose nucleotide and amino acid summaries are still to be checked.
     */
    private static class PendingDocument {
        private AnnotatedPluginDocument document;
        private SequenceListDocument listDocument;
        /**
         * Stays true until the nucleotide summary has been taken; the following step checks the
         * amino acid summary and clears the pending document.
         */
        private boolean nucleotidesPending = true;

        private PendingDocument(AnnotatedPluginDocument document) throws DocumentOperationException {
            this.document = document;
            // The cast relies on the caller having checked getDocumentClass first; a failure in
            // getDocument surfaces as DocumentOperationException.
            listDocument = (SequenceListDocument) document.getDocument();
        }
    }

    /**
     * Carries a sequence list document across calls so its second summary can come from the next
     * call.
     */
    private PendingDocument currentPending = null;

    protected SequenceListSummary nextSummary() {
        // Loops until a summary is found or the input runs out, so unsupported documents and null
        // summaries never end iteration early.
        for(;;) {
            if(currentPending == null) {
                if(!documents.hasNext()) {
                    return endOfData();
                }
                try {
                    AnnotatedPluginDocument annotatedDocument = documents.next();
                    SequenceListSummary summary;
                    if(SequenceListDocument.class.isAssignableFrom(annotatedDocument.getDocumentClass())) {
                        currentPending = new PendingDocument(annotatedDocument);
                    } else if(DefaultAlignmentDocument.class.isAssignableFrom(annotatedDocument.getDocumentClass())) {
                        DefaultAlignmentDocument document = (DefaultAlignmentDocument) annotatedDocument.getDocument();
                        summary = document.getSummary();
                        if(summary != null) {
                            returnedDocuments.add(annotatedDocument);
                            return summary;
                        }
                    }
                } catch (DocumentOperationException e) {
                    // computeNext cannot throw checked exceptions, so load failures are rethrown
                    // unchecked.
                    throw new RuntimeDocumentOperationException(e);
                }
            }
            if(currentPending != null) {
                AnnotatedPluginDocument document = currentPending.document;
                SequenceListDocument listDocument = currentPending.listDocument;
                SequenceListSummary summary;
                if(currentPending.nucleotidesPending) {
                    summary = summaryOf(listDocument.getNucleotideSequences());
                    currentPending.nucleotidesPending = false;
                } else {
                    summary = summaryOf(listDocument.getAminoAcidSequences());
                    currentPending = null;
                }
                if(summary != null) {
                    returnedDocuments.add(document);
                    return summary;
                }
            }
        }
    }

    @Nullable
    private static SequenceListSummary summaryOf(List<? extends SequenceDocument> sequences) {
        // Only lists that implement the provider interface can give a summary; any other list
        // yields null and is skipped.
        if(sequences instanceof SequenceListSummary.Provider) {
            return ((SequenceListSummary.Provider)sequences).getSummary();
        }
        return null;
    }

    /**
     * A <code>List</code> of all the documents for which summaries have been returned so far.
     *
     * @return a <code>List</code> of all the documents for which summaries have been returned.
     */
    public List<AnnotatedPluginDocument> getReturnedDocuments() {
        // Returns a copy, so later iteration does not change a list already handed out.
        return new ArrayList<AnnotatedPluginDocument>(returnedDocuments);
    }


    @Override
    protected SequenceListSummary computeNext() {
        // AbstractIterator calls this lazily from hasNext and next; endOfData marks the end.
        return nextSummary();
    }
}
