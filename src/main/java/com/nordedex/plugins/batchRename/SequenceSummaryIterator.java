/*
 * Lazily walks the given documents and yields sequence list summaries: one from an alignment
 * document, and up to two from a sequence list document, nucleotide first and then amino acid.
 * Documents of other types, and lists or alignments that give no summary, are skipped. A list can
 * yield its two summaries across separate calls, so a PendingList holds the half-finished document
 * between calls to computeNext. Each document that yielded at least one summary is recorded once,
 * in first-seen order, for getProcessedDocuments.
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
 * Iterator that returns SequenceListSummaries for all sequence list and alignment documents in an Iterable of AnnotatedPluginDocuments
 */
public class SequenceSummaryIterator extends AbstractIterator<SequenceListSummary> {
    /**
     * A set, so a list that yields two summaries is recorded only once.
     */
    private final LinkedHashSet<AnnotatedPluginDocument> seenDocuments = new LinkedHashSet<AnnotatedPluginDocument>();
    private final Iterator<AnnotatedPluginDocument> documents;
    /**
     * Non-null only while a sequence list document still has a summary to try.
     */
    private PendingList pending = null;

    public SequenceSummaryIterator(Iterable<AnnotatedPluginDocument> documents) {
        this.documents = documents.iterator();
    }

    protected SequenceListSummary nextSummary() {
        SequenceListSummary summary;
        while (true) {
            // Iteration ends only when no list is pending and the source is exhausted.
            if (pending == null && !documents.hasNext()) {
                return endOfData();
            }

            try {
                if (pending == null) {
                    AnnotatedPluginDocument doc = documents.next();
                    // The type is checked from the document class before getDocument is called.
                    if (SequenceListDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                        pending = new PendingList(doc);
                    } else if (DefaultAlignmentDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                        summary = ((DefaultAlignmentDocument)doc.getDocument()).getSummary();
                        if (summary != null) {
                            seenDocuments.add(doc);
                            return summary;
                        }
                    }
                }
                if (pending != null) {
                    AnnotatedPluginDocument doc = pending.document;
                    SequenceListDocument can = pending.listDocument;
                    // Nucleotides are tried first; if they give no summary, the loop goes straight
                    // on to amino acids in the same call.
                    if (pending.nucleotidesPending) {
                        summary = summaryOf(can.getNucleotideSequences());
                        pending.nucleotidesPending = false;
                    } else {
                        summary = summaryOf(can.getAminoAcidSequences());
                        // Clearing pending after the amino-acid step moves on to the next
                        // document.
                        pending = null;
                    }
                    if (summary != null) {
                        // Success!
                        seenDocuments.add(doc);
                        return summary;
                    }
                }
            } catch (DocumentOperationException e) {
                // Checked exceptions are wrapped because computeNext cannot declare them.
                throw new RuntimeDocumentOperationException(e);
            }
        }
    }

    /**
     * Returns the summary a sequence list provides, if it provides one.
     *
     * @param sequences Sequences to get summary of
     * @return The summary, shared across all sequences, if available
     */
    @Nullable
    private static SequenceListSummary summaryOf(List<? extends SequenceDocument> sequences) {
        // Only a list that implements the Provider interface carries a summary; any other list
        // gives null.
        if (sequences instanceof SequenceListSummary.Provider) {
            return ((SequenceListSummary.Provider)sequences).getSummary();
        }
        return null;
    }

    /**
     * Returns a copy that covers only the documents reached so far; changing the copy does not
     * affect the iterator.
     */
    public List<AnnotatedPluginDocument> getProcessedDocuments() {
        return new ArrayList<AnnotatedPluginDocument>(seenDocuments);
    }

    @Override
    protected SequenceListSummary computeNext() {
        return nextSummary();
    }

    private static class PendingList {
        private AnnotatedPluginDocument document;
        private SequenceListDocument listDocument;
        /**
         * Starts true, so the nucleotide summary is tried before the amino-acid one.
         */
        private boolean nucleotidesPending = true;

        private PendingList(AnnotatedPluginDocument document) throws DocumentOperationException {
            this.document = document;
            this.listDocument = (SequenceListDocument) document.getDocument();
        }
    }
}
