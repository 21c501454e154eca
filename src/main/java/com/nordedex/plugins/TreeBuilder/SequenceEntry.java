/*
 * Wraps each sequence a tree build can draw on behind one interface for reading, comparing and
 * renaming it: a single sequence document, an alignment row, or an item of a sequence list.
 * listFor picks the kind of entry and the count from the document type. Every entry keeps its
 * owning document so callers can save it after a rename. List and alignment entries look their
 * sequence up by position on each call, so a rename shows in later reads. The single-sequence
 * entry keeps the object it fetched when built.
 */
package com.nordedex.plugins.TreeBuilder;

import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ExtendedEditableSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

abstract class SequenceEntry {
    /**
     * Only alignment rows return a reference; every other kind returns null, which limits how
     * isSameSequence can match them.
     */
    abstract SequenceAlignmentDocument.ReferencedSequence getReferencedSequence();

    abstract String getName2();

    abstract SequenceDocument getSequenceDocument();

    abstract boolean isRenamable();

    /**
     * Call only when isRenamable is true; each implementation casts or uses its editing target
     * without checking.
     */
    abstract void setName2(String newName2);

    /**
     * A document that is neither a sequence nor an alignment is cast to SequenceListDocument. Only
     * the sequences of the requested alphabet are taken: nucleotide for NUCLEOTIDE, amino acid for
     * any other alphabet.
     */
    static List<SequenceEntry> listFor(SequenceDocument.Alphabet alphabet, AnnotatedPluginDocument pluginDoc) throws DocumentOperationException {
        if (DocumentType.isSequence(pluginDoc)) {
            return Collections.<SequenceEntry>singletonList(new SingleSequenceEntry(pluginDoc));
        }
        if (DocumentType.isAlignment(pluginDoc)) {
            final List<SequenceEntry> entries = new ArrayList<SequenceEntry>();
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)pluginDoc.getDocument();
            // One entry per row, each referring to its row by position.
            for (int i = 0; i < alignment.getNumberOfSequences(); i++) {
                entries.add(new AlignmentRowEntry(pluginDoc, i));
            }
            return entries;
        }
        final List<SequenceEntry> entries = new ArrayList<SequenceEntry>();
        SequenceListDocument list = (SequenceListDocument)pluginDoc.getDocument();
        List<? extends SequenceDocument> sequences = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? list.getNucleotideSequences() : list.getAminoAcidSequences();
        for (int i = 0; i < sequences.size(); i++) {
            entries.add(createEntry(alphabet, pluginDoc, sequences, i));
        }
        return entries;
    }

    private static SequenceEntry createEntry(SequenceDocument.Alphabet alphabet, AnnotatedPluginDocument pluginDoc, List<? extends SequenceDocument> sequences, int i) throws DocumentOperationException {
        // On-disk lists get their own entry kind, which renames by replacing the stored sequence
        // rather than calling setName on it.
        if(sequences instanceof SequenceListOnDisk) {
            return new OnDiskListEntry(pluginDoc, sequences, i, alphabet);
        }
        return new ListSequenceEntry(pluginDoc, sequences, i);
    }

    /**
     * The document to save after setName2 changes this entry.
     */
    public abstract AnnotatedPluginDocument getDocument();

    static class SingleSequenceEntry extends SequenceEntry {
        private final AnnotatedPluginDocument doc;
        private final SequenceDocument seq;

        SingleSequenceEntry(AnnotatedPluginDocument pluginDoc) throws DocumentOperationException {
            doc = pluginDoc;
            // Fetched once here and reused by every later call.
            seq = (SequenceDocument)pluginDoc.getDocument();
        }

        @Override
        SequenceAlignmentDocument.ReferencedSequence getReferencedSequence() {
            return null;
        }

        @Override
        String getName2() {
            return seq.getName();
        }

        @Override
        SequenceDocument getSequenceDocument() {
            return seq;
        }

        @Override
        boolean isRenamable() {
            // Renaming needs the sequence object itself to implement Renamable.
            return seq instanceof Renamable;
        }

        @Override
        void setName2(String newName2) {
            ((Renamable)seq).setName(newName2);
        }

        @Override
        public AnnotatedPluginDocument getDocument() {
            return doc;
        }
    }

    static class AlignmentRowEntry extends SequenceEntry {
        private final AnnotatedPluginDocument doc;
        private final SequenceAlignmentDocument alignment;
        private final int rowIndex;

        AlignmentRowEntry(AnnotatedPluginDocument pluginDoc, int rowIndx) throws DocumentOperationException {
            doc = pluginDoc;
            rowIndex = rowIndx;
            alignment = (SequenceAlignmentDocument)pluginDoc.getDocument();
        }

        @Override
        SequenceAlignmentDocument.ReferencedSequence getReferencedSequence() {
            return alignment.getReferencedSequence(rowIndex);
        }

        @Override
        String getName2() {
            return getSequenceDocument().getName();
        }

        @Override
        SequenceDocument getSequenceDocument() {
            return alignment.getSequence(rowIndex);
        }

        @Override
        boolean isRenamable() {
            // The alignment decides for all its rows at once, so every row of one alignment gives
            // the same answer.
            return alignment.canSetSequenceNames();
        }

        @Override
        void setName2(String newName2) {
            // Renames the row in place through the alignment.
            alignment.setSequenceName(rowIndex, newName2, true);
        }

        @Override
        public AnnotatedPluginDocument getDocument() {
            return doc;
        }
    }

    static class ListSequenceEntry extends SequenceEntry {

        private final AnnotatedPluginDocument doc;
        private final List<? extends SequenceDocument> list;
        private final int index;

        ListSequenceEntry(AnnotatedPluginDocument pluginDoc, List<? extends SequenceDocument> sequences, int indx) {
            doc = pluginDoc;
            list = sequences;
            index = indx;
        }

        @Override
        SequenceAlignmentDocument.ReferencedSequence getReferencedSequence() {
            return null;
        }

        @Override
        String getName2() {
            return getSequenceDocument().getName();
        }

        @Override
        SequenceDocument getSequenceDocument() {
            // Looked up by index on every call rather than stored.
            return list.get(index);
        }

        @Override
        boolean isRenamable() {
            return getSequenceDocument() instanceof Renamable;
        }

        @Override
        void setName2(String newName2) {
            ((Renamable)getSequenceDocument()).setName(newName2);
        }

        @Override
        public AnnotatedPluginDocument getDocument() {
            return doc;
        }
    }

    static class OnDiskListEntry extends SequenceEntry {

        private final AnnotatedPluginDocument doc;
        private final ExtendedEditableSequenceListDocument editable;
        private final List<? extends SequenceDocument> list;
        private final int index;
        private final SequenceDocument.Alphabet alphabet;

        OnDiskListEntry(AnnotatedPluginDocument pluginDoc, List<? extends SequenceDocument> sequences, int indx, SequenceDocument.Alphabet alpha) throws DocumentOperationException {
            doc = pluginDoc;
            // Stays null unless the document class is an extended editable sequence list, which
            // makes isRenamable false.
            editable = ExtendedEditableSequenceListDocument.class.isAssignableFrom(doc.getDocumentClass()) ? (ExtendedEditableSequenceListDocument)pluginDoc.getDocument() : null;
            list = sequences;
            index = indx;
            alphabet = alpha;
        }

        @Override
        SequenceAlignmentDocument.ReferencedSequence getReferencedSequence() {
            return null;
        }

        @Override
        String getName2() {
            return getSequenceDocument().getName();
        }

        @Override
        SequenceDocument getSequenceDocument() {
            return list.get(index);
        }

        @Override
        boolean isRenamable() {
            return editable != null;
        }

        @Override
        void setName2(String newName2) {
            // Makes an editable copy with the new name and swaps it in at the same index of the
            // list matching the alphabet.
            DefaultSequenceDocument copy = SequenceUtilities.createSequenceCopyEditable(getSequenceDocument());
            copy.setName(newName2);
            if(alphabet == SequenceDocument.Alphabet.NUCLEOTIDE) {
                editable.replaceNucleotideSequence(index, (NucleotideSequenceDocument) copy);
            }else {
                editable.replaceAminoAcidSequence(index, (AminoAcidSequenceDocument) copy);
            }

        }

        @Override
        public AnnotatedPluginDocument getDocument() {
            return doc;
        }
    }
}
