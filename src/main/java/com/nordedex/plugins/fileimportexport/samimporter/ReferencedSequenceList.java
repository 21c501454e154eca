/*
 * Flattens the sequences inside added documents into one indexed list. Each added document is
 * loaded once and kept in documents. Two parallel IntLists map each flat index to the document's
 * position and to the sequence's index within it, with -1 for a standalone sequence document. get
 * resolves entries from the loaded documents on demand. getReferencedSequence pairs the index with
 * the containing annotated document, taken from a cache filled by addDocument(int, ...) or looked
 * up. The names of up to 100 sequences are also recorded.
 */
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
 * SequenceDocumentList containing SequenceDocument objects that may actually be inside other
 * documents like SequenceListDocuments.  getReferencedSequence() returns ReferencedSequence objects
 * containing the AnnotatedPluginDocument objects that actually contain the referenced sequences.
 * get() simply returns the sequences directly as SequenceDocuments.
 */
public class ReferencedSequenceList extends SequenceDocumentList {

    /**
     * Loaded documents in the order they were added; their positions are the values stored in
     * documentIndexes.
     */
    List<PluginDocument> documents = new ArrayList<PluginDocument>();
    /**
     * Names of the first sequences, dropped entirely (set to null) once more than MAX_NAMES would
     * be needed.
     */
    List<String> names
            = new ArrayList<String>();
    /**
     * Containing annotated documents keyed by document position, filled by the package-level
     * addDocument.
     */
    Map<Integer, AnnotatedPluginDocument> annotatedDocuments
            = new HashMap<Integer, AnnotatedPluginDocument>();
    // correlates the i'th element returned by this list with
    // documents.get(documentIndexes.get(i)).getSequence(sequenceIndexes.get(i))
    IntList documentIndexes = new IntList();
    IntList sequenceIndexes = new IntList();


    public void addDocument(AnnotatedPluginDocument annotatedDocument) throws DocumentOperationException {
        addDocument(annotatedDocument, ProgressListener.EMPTY);
    }

    public void addDocument(AnnotatedPluginDocument annotatedDocument, ProgressListener progressListener) throws DocumentOperationException {
        // Progress is split into two equal halves, loading the document and then indexing its
        // sequences.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 2);
        progress.beginSubtask();
        PluginDocument document = annotatedDocument.getDocumentOrThrow(true, progress, DocumentOperationException.class);

        progress.beginSubtask();

        // Once recordName returns false it is not called again for this document.
        boolean recordingNames = true;
        if (document instanceof SequenceDocument) {
            // documents.size() is the position this document takes at the documents.add below, so
            // the indexes must be added before that add.
            documentIndexes.add(documents.size());
            sequenceIndexes.add(-1);

            recordName(document);
        } else if (document instanceof SequenceListDocument) {
            List<? extends SequenceDocument> sequences = ((SequenceListDocument) document).getNucleotideSequences();
            int count = sequences.size();
            documentIndexes.ensureCapacity(documentIndexes.size() + count);
            sequenceIndexes.ensureCapacity(sequenceIndexes.size() + count);
            for (int i = 0; i < count; i++) {
                documentIndexes.add(documents.size());
                sequenceIndexes.add(i);
                if (recordingNames) {
                    recordingNames = recordName(sequences.get(i));
                }
                // Reports progress only every 256 sequences: i & 0xff is zero at 0, 256, 512 and
                // so on.
                if ((i & 0x000000ff) == 0) {
                    progress.setProgress(i, count);
                }
            }

        } else {
            // Any document that is neither a sequence nor a sequence list is cast as an alignment,
            // so any other type throws ClassCastException.
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)document;
            List<SequenceDocument> sequences = alignment.getSequences();
            int count = sequences.size();
            documentIndexes.ensureCapacity(documentIndexes.size() + count);
            sequenceIndexes.ensureCapacity(sequenceIndexes.size() + count);
            for (int i = 0; i < count; i++) {
                documentIndexes.add(documents.size());
                sequenceIndexes.add(i);
                if (recordingNames) {
                    recordingNames = recordName(sequences.get(i));                    
                }

                if ((i & 0x000000ff) == 0) {
                    progress.setProgress(i, count);
                }
            }

        }
        documents.add(document);

    }

    private static final int MAX_NAMES = 100;

    /**
     * Returns true while names are still recorded. The call after 100 names discards the list and
     * returns false, so a document with 150 sequences leaves names null.
     */
    private boolean recordName(PluginDocument document) {
        if (names != null) {
            if (names.size() < MAX_NAMES) {
                names.add(document.getName());
                return true;
            } else {
                names = null;
            }
        }
        return false;
    }

    public SequenceDocument getSequence2(int index) {
        PluginDocument document = documents.get(documentIndexes.get(index));
        int sequenceIndex = sequenceIndexes.get(index);
        // -1 marks an entry that is a standalone sequence document.
        if (sequenceIndex == -1) {
            return (SequenceDocument) document;
        }
        // Lists are read through getNucleotideSequences, the same view addDocument indexed, so
        // sequence indexes line up.
        if (DocumentType.isSequenceList(document)) {
            return ((SequenceListDocument) document).getNucleotideSequences().get(sequenceIndex);
        } else {
            return ((SequenceAlignmentDocument) document).getSequence(sequenceIndex);
        }
    }


    @Override
    public SequenceDocument get(int index) {
        return getSequence2(index);
    }

    @Override
    public int size() {
        return documentIndexes.size();
    }


    @Override
    public SequenceAlignmentDocument.ReferencedSequence getReferencedSequence(int index) {
        AnnotatedPluginDocument annotatedPluginDocument = getAnnotatedDocument(index);
        // A standalone sequence passes -1 as its sequence index.
        return new SequenceAlignmentDocument.ReferencedSequence(annotatedPluginDocument, sequenceIndexes.get(index));
    }

    private AnnotatedPluginDocument getAnnotatedDocument(int index) {
        int documentIndex = documentIndexes.get(index);
        AnnotatedPluginDocument annotatedDocument = annotatedDocuments.get(documentIndex);
        // Uses the cached container when present; otherwise it searches with DocumentUtilities,
        // and that result is not cached.
        if (annotatedDocument != null) return annotatedDocument;
        annotatedDocument = DocumentUtilities.getAnnotatedPluginDocumentThatContains(documents.get(documentIndex));
        return annotatedDocument;
    }
    

    @Override
    void addDocument(int matchStart, AnnotatedPluginDocument doc) {
        // Standalone sequences need no cache entry, because the container lookup handles them.
        if (DocumentType.isSequence(doc)) return;

        assert DocumentType.isSequenceList(doc);
        // matchStart is a flat index, so it is turned into the document position that serves as
        // the key.
        annotatedDocuments.put(documentIndexes.get(matchStart), doc);
    }


}
