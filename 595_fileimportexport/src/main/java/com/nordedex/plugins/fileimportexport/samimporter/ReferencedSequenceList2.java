/*
 * Builds a flat, index-addressable list of sequences from added sequence, sequence-list and
 * alignment documents, without copying the sequences themselves. addDocument loads each document
 * and appends one entry per contained sequence to two parallel int lists: which added document it
 * comes from, and its position within that document, or -1 for a standalone sequence. The document
 * is stored last, so the recorded index equals its final slot. getSequence2, get and
 * getReferencedSequence resolve entries back through these lists. putDocument registers the
 * annotated document to report for a list's entries.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.utilities.IntArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * A specialization of ReferencedSequenceList for when all of the elements come from Sequences, SequenceLists or SequenceAlignments.
 */
public class ReferencedSequenceList2 extends ReferencedSequenceList {
    /**
     * Loaded documents in the order they were added; the values in sequenceIndexes point into this
     * list.
     */
    List<PluginDocument> addDocument = new ArrayList<PluginDocument>();
    List<String> names = new ArrayList<String>();

    /**
     * Keyed by index into addDocument, so one registration covers every entry drawn from that
     * document.
     */
    Map<Integer, AnnotatedPluginDocument> annotatedDocuments = new HashMap<Integer, AnnotatedPluginDocument>();

    /**
     * Parallel to positionIndexes: entry i gives the added document for sequence i, and
     * positionIndexes gives its position, where -1 means the document itself is the sequence.
     */
    IntArrayList sequenceIndexes = new IntArrayList();
    IntArrayList positionIndexes = new IntArrayList();
    private static final int MAX_NAMES = 100;

    /**
     *
     * @param annotatedPluginDocument A Sequence, SequenceList or SequenceAlignment annotatedPluginDocument, you'll get an exception if it isn't.
     */
    public void addDocument(AnnotatedPluginDocument annotatedPluginDocument) throws DocumentOperationException {
        addDocument(annotatedPluginDocument, ProgressListener.EMPTY);
    }
    /**
     *
     * @param annotatedPluginDocument A Sequence, SequenceList or SequenceAlignment annotatedPluginDocument, you'll get an exception if it isn't.
     */
    public void addDocument(AnnotatedPluginDocument annotatedPluginDocument, ProgressListener progressListener) throws DocumentOperationException {
        // Progress is split evenly between loading the document and indexing its sequences.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 2);
        compositeProgressListener.beginSubtask();
        PluginDocument document = annotatedPluginDocument.getDocumentOrThrow(true, compositeProgressListener, DocumentOperationException.class);
        compositeProgressListener.beginSubtask();

        boolean needsNames = true;

        if(document instanceof SequenceDocument) {
            // addDocument.size() is the slot this document will take when it is appended at the
            // end of the method.
            sequenceIndexes.add(addDocument.size());
            positionIndexes.add(-1);
            addName(document);
        } else if(document instanceof SequenceListDocument) {
            // Uses getNucleotideSequences, the same call getSequence2 uses for lists, so the
            // stored positions match on lookup.
            List<NucleotideSequenceDocument> sequences = ((SequenceListDocument)document).getNucleotideSequences();
            int size = sequences.size();
            sequenceIndexes.ensureCapacity(sequenceIndexes.size() + size);
            positionIndexes.ensureCapacity(positionIndexes.size() + size);
            for (int i = 0; i < size; i++) {
                sequenceIndexes.add(addDocument.size());
                positionIndexes.add(i);
                // Once addName returns false, it is not called again for the rest of this
                // document.
                if(needsNames) {
                    needsNames = addName(sequences.get(i));    
                }
                // Progress is reported every 256 elements, at i = 0, 256, 512 and so on.
                if((i & 255) == 0) {
                    compositeProgressListener.setProgress(i, size);
                }
            }
        } else {
            // Any document that is neither a sequence nor a list reaches this cast, so a document
            // of another type fails with ClassCastException.
            List<SequenceDocument> sequences = ((SequenceAlignmentDocument)document).getSequences();
            int size = sequences.size();
            sequenceIndexes.ensureCapacity(sequenceIndexes.size() + size);
            positionIndexes.ensureCapacity(positionIndexes.size() + size);
            for (int i = 0; i < size; i++) {
                sequenceIndexes.add(addDocument.size());
                positionIndexes.add(i);
                if(needsNames) {
                    needsNames = addName(sequences.get(i));
                }
                if((i & 255) == 0) {
                    compositeProgressListener.setProgress(i, size);
                }
            }
        }
        addDocument.add(document);
    }

    /**
     * Appends names and returns true while fewer than MAX_NAMES are held. The call made after the
     * 100th name sets names to null, and every later call returns false, so names holds the first
     * names only while there are at most 100 of them.
     */
    private boolean addName(PluginDocument doc) {
        if(names != null) {
            if(names.size() < MAX_NAMES) {
                String name = doc.getName();
                names.add(name);
                return true;
            } else {
                names = null;
            }
        }
        return false;
    }

    public SequenceDocument getSequence2(int i) {
        PluginDocument addedDocument = addDocument.get(sequenceIndexes.get(i));
        int positionIndex = positionIndexes.get(i);
        if(positionIndex == -1) {
            return (SequenceDocument)addedDocument;
        } else {
            // Alignment positions are read with getSequence rather than through a nucleotide list.
            if(DocumentType.isSequenceList(addedDocument)) {
                return ((SequenceListDocument)addedDocument).getNucleotideSequences().get(positionIndex);
            } else {
                return ((SequenceAlignmentDocument)addedDocument).getSequence(positionIndex);
            }
        }
    }

    @Override
    public int size() {
        return sequenceIndexes.size();
    }

    @Override
    public com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument.ReferencedSequence getReferencedSequence(int i) {
        AnnotatedPluginDocument document = getAnnotatedDocument(i);
        // The position is -1 when the entry is a standalone sequence document.
        return new com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument.ReferencedSequence(document, positionIndexes.get(i));
    }

    private AnnotatedPluginDocument getAnnotatedDocument(int i) {
        int index = sequenceIndexes.get(i);
        AnnotatedPluginDocument annotatedDocument = annotatedDocuments.get(index);
        if(annotatedDocument != null) {
            return annotatedDocument;
        }
        // Without a registered document, falls back to the annotated document that contains the
        // loaded one.
        return DocumentUtilities.getAnnotatedPluginDocumentThatContains(addDocument.get(index));
    }

    @Override
    void putDocument(int i, AnnotatedPluginDocument doc) {
        // Nothing is stored for sequences, so getAnnotatedDocument uses its fallback lookup for
        // them.
        if(DocumentType.isSequence(doc)) {
            return;
        }
        assert DocumentType.isSequenceList(doc);
        annotatedDocuments.put(sequenceIndexes.get(i), doc);
    }

    @Override
    public Object get(int i) {
        return getSequence2(i);
    }
}
