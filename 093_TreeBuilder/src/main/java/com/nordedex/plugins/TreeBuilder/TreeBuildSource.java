/*
 * Wraps each sequence that feeds a tree build behind one abstract interface for reading its name,
 * its sequence and any alignment row reference, and for renaming it. createSources inspects a
 * document and returns one source for a lone sequence, one source per row for an alignment, or one
 * source per sequence of the chosen alphabet for a sequence list. For lists, createSource picks
 * the on-disk variant when the returned list is a SequenceListOnDisk, because there a rename is
 * written back through the editable list document rather than applied to the element alone.
 * setName2 acts without checking, so canRename is the test to make first.
 */
package com.nordedex.plugins.TreeBuilder;

import com.nordedex.geneious.common.H;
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

abstract class TreeBuildSource {

    /**
     * Alignment rows return their row reference from the alignment; the single-sequence and list
     * sources return null.
     */
    abstract SequenceAlignmentDocument.ReferencedSequence getReferencedSequence();

    /**
     * Read from the underlying sequence at call time, so it reflects any rename made through
     * setName2 on the same object.
     */
    abstract String getName2();

    abstract SequenceDocument getSequence();

    abstract boolean canRename();

    abstract void setName2(String name);

    public abstract AnnotatedPluginDocument getDocument();

    /**
     * Sequence is tested before alignment, and any other document is cast to SequenceListDocument.
     * The alphabet is used only for lists: NUCLEOTIDE takes getNucleotideSequences and any other
     * value takes getAminoAcidSequences. An alignment with zero rows, or a list with no sequences
     * of that alphabet, yields an empty list.
     */
    static List<TreeBuildSource> createSources(SequenceDocument.Alphabet alphabet, AnnotatedPluginDocument aDoc) throws DocumentOperationException {
        if (DocumentType.isSequence(aDoc)) {
            return Collections.singletonList(new SingleSequenceSource(aDoc));
        }
        if (DocumentType.isAlignment(aDoc)) {
            List<TreeBuildSource> sources = new ArrayList<TreeBuildSource>();
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)aDoc.getDocument();
            for (int i = 0; i < alignment.getNumberOfSequences(); i++) {
                sources.add(new AlignmentRowSource(aDoc, i));
            }
            return sources;
        }

        List<TreeBuildSource> sources = new ArrayList<TreeBuildSource>();
        SequenceListDocument seqList = (SequenceListDocument) aDoc.getDocument();
        List<? extends SequenceDocument> sequences = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? seqList.getNucleotideSequences() : seqList.getAminoAcidSequences();
        for (int i = 0; i < sequences.size(); i++) {
            sources.add(createSource(alphabet, aDoc, sequences, i));
        }
        return sources;
    }

    /**
     * The on-disk test is made on the list returned by the getter, not on the document, so the
     * kind of source follows what that getter hands back.
     */
    private static TreeBuildSource createSource(SequenceDocument.Alphabet alphabet, AnnotatedPluginDocument apd, List<? extends SequenceDocument> sequences, int index) throws DocumentOperationException{
        if (sequences instanceof SequenceListOnDisk) {
            return new OnDiskSequenceSource(apd, sequences, index, alphabet);
        }
        return new ListSequenceSource(apd, sequences, index);
    }

    /**
     * The sequence is fetched once in the constructor and held, so every later call and rename
     * works on that same object.
     */
    static class SingleSequenceSource extends TreeBuildSource {
        private final AnnotatedPluginDocument document;
        private final SequenceDocument sequence;

        SingleSequenceSource(AnnotatedPluginDocument aDoc) throws DocumentOperationException {
            this.document = aDoc;
            sequence = (SequenceDocument) aDoc.getDocument();
        }

        SequenceAlignmentDocument.ReferencedSequence getReferencedSequence() {
            return null;
        }

        String getName2() {
            return sequence.getName();
        }

        SequenceDocument getSequence() {
            return sequence;
        }

        /**
         * Renaming is possible only when the held sequence itself implements Renamable, and
         * setName2 casts to that interface.
         */
        boolean canRename() {
            return sequence instanceof Renamable;
        }

        void setName2(String name) {
            ((Renamable)sequence).setName(name);
        }

        @Override
        public AnnotatedPluginDocument getDocument() {
            return document;
        }
    }

    /**
     * Keeps only the alignment and the row index, asking the alignment for the row on each call
     * instead of caching its sequence.
     */
    static class AlignmentRowSource extends TreeBuildSource {
        private final AnnotatedPluginDocument document;
        private final SequenceAlignmentDocument alignment;
        private final int rowIndex;

        AlignmentRowSource(AnnotatedPluginDocument aDoc, int rowIndex) throws DocumentOperationException {
            this.document = aDoc;
            this.rowIndex = rowIndex;
            alignment = (SequenceAlignmentDocument)aDoc.getDocument();
        }

        SequenceAlignmentDocument.ReferencedSequence getReferencedSequence() {
            return alignment.getReferencedSequence(rowIndex);
        }

        String getName2() {
            return getSequence().getName();
        }

        SequenceDocument getSequence() {
            return alignment.getSequence(rowIndex);
        }

        boolean canRename() {
            return alignment.canSetSequenceNames();
        }

        /**
         * The rename is applied by the alignment for this row index, not by calling a setter on
         * the row's sequence object.
         */
        void setName2(String name) {
            alignment.setSequenceName(rowIndex, name, true);
        }

        @Override
        public AnnotatedPluginDocument getDocument() {
            return document;
        }
    }

    /**
     * Holds the list and an index and looks the element up on each call, so it follows whatever
     * the list holds at that position.
     */
    static class ListSequenceSource extends TreeBuildSource {
        private final AnnotatedPluginDocument document;
        private final List<? extends SequenceDocument> sequences;
        private final int index;

        ListSequenceSource(AnnotatedPluginDocument aDoc, List<? extends SequenceDocument> sequences, int index) {
            this.document = aDoc;
            this.sequences = sequences;
            this.index = index;
        }

        SequenceAlignmentDocument.ReferencedSequence getReferencedSequence() {
            return null;
        }

        String getName2() {
            return getSequence().getName();
        }

        SequenceDocument getSequence() {
            return sequences.get(index);
        }

        /**
         * Decided per element, so in one list some sources may be renamable and others not.
         */
        boolean canRename() {
            return getSequence() instanceof Renamable;
        }

        void setName2(String name) {
            ((Renamable)getSequence()).setName(name);
        }

        @Override
        public AnnotatedPluginDocument getDocument() {
            return document;
        }
    }

    /**
     * Rename support depends on the document class: only an ExtendedEditableSequenceListDocument
     * fills editableList, otherwise it stays null and canRename returns false.
     */
    static class OnDiskSequenceSource extends TreeBuildSource {
        private final AnnotatedPluginDocument document;
        private final ExtendedEditableSequenceListDocument editableList;
        private final List<? extends SequenceDocument> sequences;
        private final int index;
        private final SequenceDocument.Alphabet alphabet;

        OnDiskSequenceSource(AnnotatedPluginDocument aDoc, List<? extends SequenceDocument> sequences, int index, SequenceDocument.Alphabet alphabet) throws DocumentOperationException {
            this.document = aDoc;
            // isAssignableFrom on getDocumentClass checks the type before getDocument is called
            // and cast.
            this.editableList = ExtendedEditableSequenceListDocument.class.isAssignableFrom(aDoc.getDocumentClass()) ? (ExtendedEditableSequenceListDocument)aDoc.getDocument() : null;
            this.sequences = sequences;
            this.index = index;
            this.alphabet = alphabet;
        }

        SequenceAlignmentDocument.ReferencedSequence getReferencedSequence() {
            return null;
        }

        String getName2() {
            return getSequence().getName();
        }

        SequenceDocument getSequence() {
            return sequences.get(index);
        }

        boolean canRename() {
            return editableList != null;
        }

        /**
         * Takes the result of H.a on the current sequence as a DefaultSequenceDocument, renames
         * it, then stores it back at the same index through the editable list. The alphabet given
         * at creation chooses both the cast and the replace method, matching the getter
         * createSources used to build this list.
         */
        void setName2(String name) {
            DefaultSequenceDocument sequence = H.a(getSequence());
            sequence.setName(name);
            if (alphabet == SequenceDocument.Alphabet.NUCLEOTIDE) {
                editableList.replaceNucleotideSequence(index, (NucleotideSequenceDocument)sequence);
            } else {
                editableList.replaceAminoAcidSequence(index, (AminoAcidSequenceDocument)sequence);
            }
        }

        @Override
        public AnnotatedPluginDocument getDocument() {
            return document;
        }
    }
}
