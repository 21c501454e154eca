package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.utilities.IntList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * A list of sequences or reference-assemblies based around a referencing scheme.
 *
 */
public class SamReader extends ReferencedSequenceList {
    /**
     * Holds one entry per added document. A list or alignment counts as one entry, even though it
     * contributes many indexes.
     */
    List<PluginDocument> documents = new ArrayList<PluginDocument>();
    List<String> names = new ArrayList<String>();
    Map<Integer, AnnotatedPluginDocument> replacedDocuments = new HashMap<Integer, AnnotatedPluginDocument>();

    /**
     * Translates an index into this list to a {@link #documents} index. Entries here will point to sequence
     * documents; however, in cases where the index refers to a {@link SequenceListDocument} or
     * {@link SequenceAlignmentDocument}, there may be many such indexes that map to the same documents entry. The
     * {@link #documentIndex} specifies this as the same document.  That said, so long as the documents are
     * sequences (as expected to be added by {@link #add(com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument)})
     * then the element will be the sequence itself.
     */
    IntList documentIndex = new IntList();

    /**
     * Translates a sequence index into the {@link #documentIndex} to an index within that document, or -1 if the
     * document is itself a sequence.
     */
    IntList sequenceIndex = new IntList();

    /**
     * Adds a document to this list.
     *
     * @param docName documents that this object will delegate to when
     * @throws DocumentOperationException if the document URN was invalid or the sequences could not be listed
     */
    public void add(AnnotatedPluginDocument docName) throws DocumentOperationException {
        add(docName, ProgressListener.EMPTY);
    }

    /**
     * Adds a document to this list.

     * @param docName documents that this object will delegate to when
     * @param progress the progress for fetching the document
     * @throws DocumentOperationException if the document URN was invalid or the sequences could not be listed
     */
    public void add(AnnotatedPluginDocument docName, ProgressListener progress) throws DocumentOperationException {
        // Progress is split into two halves: fetching the document, then listing its sequences.
        CompositeProgressListener composite = new CompositeProgressListener(progress, 2);
        composite.beginSubtask();
        PluginDocument doc = docName.getDocumentOrThrow(true, composite, DocumentOperationException.class);

        composite.beginSubtask();
        // A single sequence gets -1 in sequenceIndex, which get() uses to return the document
        // itself.
        if (doc instanceof SequenceDocument) {
            documentIndex.add(documents.size());
            sequenceIndex.add(-1);
            recordName(doc);
        } else if(doc instanceof SequenceListDocument){
            List<? extends PluginDocument> sequences = ((SequenceListDocument) doc).getNucleotideSequences();
            int sequenceSize = sequences.size();
            for (int i = 0; i < sequenceSize; i++) {
                documentIndex.add(documents.size());
                sequenceIndex.add(i);
                recordName(sequences.get(i));
                composite.setProgress(i, sequenceSize);
            }
        } else {
            // Anything that is neither a sequence nor a sequence list is cast as an alignment. Any
            // other document type fails here with ClassCastException.
            List<SequenceDocument> sequences = ((SequenceAlignmentDocument) doc).getSequences();
            int sequenceSize = sequences.size();
            for (int i = 0; i < sequenceSize; i++) {
                documentIndex.add(documents.size());
                sequenceIndex.add(i);
                recordName(sequences.get(i));
                composite.setProgress(i, sequenceSize);
            }
        }
        // Added after the loops, so every index recorded above is the position this document now
        // occupies.
        documents.add(doc);
    }

    /**
     * Keeps at most 100 names. Once a 101st arrives, the list is set to null and stays null.
     */
    private void recordName(PluginDocument doc) {
        if (names != null) {
            if (names.size() < 100) {
                names.add(doc.getName());
            } else {
                names = null;
            }
        }
    }

    @Override
    public SequenceDocument get(int index) {
        PluginDocument doc = documents.get(documentIndex.get(index));
        int sequenceIndex = this.sequenceIndex.get(index);
        if (sequenceIndex == -1) {
            return (SequenceDocument) doc;
        }
        if(DocumentType.isSequenceList(doc)){
            List<? extends PluginDocument> nucleotideSequences = ((SequenceListDocument) doc).getNucleotideSequences();
            return (SequenceDocument) nucleotideSequences.get(sequenceIndex);
        }
        return ((SequenceAlignmentDocument) doc).getSequence(sequenceIndex);
    }

    @Override
    public int size() {
        return documentIndex.size();
    }

    @Override
    public SequenceAlignmentDocument.ReferencedSequence getReferencedSequence(int index) {
        AnnotatedPluginDocument document = getAnnotatedDocument(index);
        return new SequenceAlignmentDocument.ReferencedSequence(document, sequenceIndex.get(index));
    }

    private AnnotatedPluginDocument getAnnotatedDocument(int index) {
        int docIndex = documentIndex.get(index);
        // A document registered through setDocument takes precedence over looking up the original
        // document's container.
        AnnotatedPluginDocument replacedDoc = replacedDocuments.get(docIndex);
        if(replacedDoc != null) {
            return replacedDoc;
        }
        return DocumentUtilities.getAnnotatedPluginDocumentThatContains(documents.get(docIndex));
    }

    @Override
    void addDocument(int index, AnnotatedPluginDocument annotatedDocument) {
        // Replacements are stored only for list documents; a plain sequence keeps its original
        // document.
        if (DocumentType.isSequence(annotatedDocument)) {
            return;
        }
        assert DocumentType.isSequenceList(annotatedDocument);
        // Keyed by document index, so the replacement applies to every sequence index that maps to
        // that document.
        replacedDocuments.put(documentIndex.get(index), annotatedDocument);
    }
}
