/*
 * Walks a list of documents lazily and yields each available SequenceListSummary, recording which
 * documents produced at least one. Guava's AbstractIterator calls computeNext, which runs
 * nextSummary. That loop keeps a PendingDocument between calls, so a sequence list yields its
 * nucleotide summary on one call and its amino acid summary on a later one. getEmittedDocuments
 * reports only the documents reached so far.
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

/**
 * An iterator that emits {@link SequenceListSummary SequenceListSummary} for the sequence list and alignment
 * documents in a list.  See {@link #nextSummary()} for the ordering rules.
 */
public class SummaryIterator extends AbstractIterator<SequenceListSummary> {

    private final Iterator<AnnotatedPluginDocument> documents;
    /**
     * A linked set records a sequence list that emits both summaries only once, and keeps
     * documents in the order they first produced a summary.
     */
    private final LinkedHashSet<AnnotatedPluginDocument> emittedDocuments = new LinkedHashSet<AnnotatedPluginDocument>();

    public SummaryIterator(Iterable<AnnotatedPluginDocument> documents) {
        this.documents = documents.iterator();
    }

    /*
    * Cases:
    *
    * Given a document, if it is a SequenceListDocument, the summary of its nucleotide sequences is emitted,
    * followed by the summary of its amino acid sequences.
    *
    * If it is a DefaultAlignmentDocument, its summary is emitted.
    *
    * Summaries that are not available are skipped, as are documents of any other type.
    */
    protected SequenceListSummary nextSummary() {
        while (true) {
            // A new document is read only when no sequence list is half-processed.
            if (pending == null) {
                if (!documents.hasNext()) {
                    // endOfData tells AbstractIterator that iteration is over.
                    return endOfData();
                } else {
                    try {
                        AnnotatedPluginDocument nextDocument = documents.next();
                        if (SequenceListDocument.class.isAssignableFrom(nextDocument.getDocumentClass())) {
                            pending = new PendingDocument(nextDocument);
                        } else if (DefaultAlignmentDocument.class.isAssignableFrom(nextDocument.getDocumentClass())) {
                            SequenceListSummary summary = ((DefaultAlignmentDocument) nextDocument.getDocument()).getSummary();
                            if (summary != null) {
                                emittedDocuments.add(nextDocument);
                                return summary;
                            }
                        }
                    } catch (DocumentOperationException e) {
                        // Checked exceptions from loading a document are rethrown unchecked,
                        // because computeNext cannot declare them.
                        throw new RuntimeDocumentOperationException(e);
                    }
                }
            }

            if (pending != null) {
                AnnotatedPluginDocument document = pending.document;
                SequenceListDocument dSequenceList = pending.sequenceList;
                SequenceListSummary result;

                // The first step takes the nucleotides and keeps the document pending. The second
                // step takes the amino acids and clears it, so the next loop turn reads a new
                // document. A null summary at either step just continues the loop.
                if (pending.nucleotidesPending) {
                    result = summaryOf(dSequenceList.getNucleotideSequences());
                    pending.nucleotidesPending = false;
                } else {
                    result = summaryOf(dSequenceList.getAminoAcidSequences());
                    pending = null;
                }

                if (result != null) {
                    emittedDocuments.add(document);
                    return result;
                }
            }
        }
    }


    @Nullable
    private static SequenceListSummary summaryOf(List<? extends SequenceDocument> sds) {
        // Only lists that implement SequenceListSummary.Provider give a summary; any other list
        // yields null and is skipped.
        if (sds instanceof SequenceListSummary.Provider) {
            SequenceListSummary.Provider sp = (SequenceListSummary.Provider) sds;
            return sp.getSummary();
        } else {
            return null;
        }
    }

    public List<AnnotatedPluginDocument> getEmittedDocuments() {
        return new ArrayList<AnnotatedPluginDocument>(emittedDocuments);
    }


    private static class PendingDocument {
        private AnnotatedPluginDocument document;
        private SequenceListDocument sequenceList;
        private boolean nucleotidesPending = true;

        private PendingDocument(AnnotatedPluginDocument document) throws DocumentOperationException {
            this.document = document;
            sequenceList = (SequenceListDocument) document.getDocument();
        }
    }

    /**
     * Non-null only while a sequence list still has its amino acid summary to produce.
     */
    private PendingDocument pending = null;

    @Override
    protected SequenceListSummary computeNext() {
        return nextSummary();
    }
}
